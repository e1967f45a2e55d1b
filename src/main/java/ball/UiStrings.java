/*
 * Holds the game's user-facing captions and resource file names as constants, plus two thin
 * text-drawing helpers. Most captions are read from textTable by fixed position, so the named
 * constants, and the menu arrays built from them, depend on the table's order. All of these values
 * are fixed when the class initializes.
 */
package ball;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class UiStrings {

    /**
     * Resource names carry no leading slash; soundAskLogoFile and gameLogoFile sit under a LOGO
     * subfolder, joined with the same character as pathSeparator.
     */
    public static final String helpTextFile = "help.txt";
    public static final String soundIconFile = "sound.png";
    public static final String nameIconFile = "name.png";
    public static final String starsIconFile = "stars.png";
    public static final String dialogLogoFile = "dlglogo.png";
    public static final String bulletIconFile = "bullet.png";
    public static final String checkIconFile = "check.png";
    public static final String sfntIconFile = "sfnt.png";
    public static final String helpIconFile = "help.png";
    public static final String exitIconFile = "exit.png";
    public static final String bonusIconFile = "bonus.png";
    public static final String soundAskLogoFile = "LOGO/soundAsk.png";
    public static final String gameLogoFile = "LOGO/gameLogo.png";
    public static final String moreGameIconFile = "moregame.png";
    public static final String pathSeparator = "/";
    /**
     * The font is set on g before drawing and stays set after return, so later drawing on the same
     * Graphics uses it too.
     */
    public static void drawText(Font font, Graphics g, String s, int x, int y,
            int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws length characters of s from offset, leaving the font set on g as drawText does; offset
     * and length must lie within s or drawSubstring throws StringIndexOutOfBoundsException.
     */
    public static void drawSubText(Font font, Graphics g, String s, int offset, int length,
            int x, int y, int anchor) {
        g.setFont(font);
        g.drawSubstring(s, offset, length, x, y, anchor);
    }

    public static final String storageKey = "swophy";
    /**
     * Captions are looked up by position, so inserting or removing an entry shifts every constant
     * below it; the empty strings at 5 to 7, 11 to 13 and 38 still take up slots. Indices 13 and
     * 48 to 51 have no named constant in this class.
     */
    public static final String textTable[] = {
        "准备开始！", "没有可移动的了！", "游戏结束！", "游戏结束", "得分", "", "", "",
        "错误", "请等待", "加载，请稍后…", "", "", "",
        "确定", "取消", "是", "否", "选择", "后退", "保存", "帮助", "退出", "购买",
        "复位", "菜单", "你确定要把最高分还原吗？", "游戏目标", "游戏模式", "游戏控制", "得分规则",
        "支持", "帮助", "失败-开始", "退出", "你确定要返回主菜单吗?", "关于", "试玩结束",
        "", "音效开启", "进入输入手机号界面", "输入过的手机号为", "选项", "继续", "帮助",
        "返回主菜单", "游戏暂停", "暂停","。", "。", "再继续", "按确定键再继续",
        "高分榜", "<<本地排行榜>>","<<网络排行榜>>"
    };
    /**
     * Each constant copies its element once at class initialization, so a later write into
     * textTable, whose elements are writable despite the final array reference, does not change
     * these fields.
     */
    public static final String readyText = textTable[0];
    public static final String noMovesText = textTable[1];
    public static final String gameOverText = textTable[2];
    public static final String gameEndedText = textTable[3];
    public static final String scoreText = textTable[4];
    public static final String emptyTextOne = textTable[5];
    public static final String emptyTextTwo = textTable[6];
    public static final String emptyTextThree = textTable[7];
    public static final String errorText = textTable[8];
    public static final String waitText = textTable[9];
    public static final String loadingText = textTable[10];
    public static final String emptyTextFour = textTable[11];
    public static final String emptyTextFive = textTable[12];
    public static final String confirmText = textTable[14];
    public static final String cancelText = textTable[15];
    public static final String yesText = textTable[16];
    public static final String noText = textTable[17];
    /**
     * negativeText and noText both read index 17, so they hold the same caption.
     */
    public static final String negativeText = textTable[17];
    public static final String selectText = textTable[18];
    public static final String backText = textTable[19];
    public static final String saveText = textTable[20];
    public static final String helpTitleText = textTable[21];
    public static final String exitTitleText = textTable[22];
    public static final String buyText = textTable[23];
    public static final String resetText = textTable[24];
    public static final String menuText = textTable[25];
    public static final String restoreScoreText = textTable[26];
    public static final String goalText = textTable[27];
    public static final String modeText = textTable[28];
    public static final String controlsText = textTable[29];
    public static final String scoringRulesText = textTable[30];
    public static final String supportText = textTable[31];
    public static final String helpText = textTable[32];
    public static final String failStartText = textTable[33];
    public static final String exitText = textTable[34];
    public static final String returnMenuConfirmText = textTable[35];
    public static final String aboutTitleText = textTable[36];
    public static final String trialEndText = textTable[37];
    public static final String blankTextTwo = textTable[38];
    public static final String soundOnText = textTable[39];
    public static final String enterPhoneText = textTable[40];
    public static final String phoneEnteredText = textTable[41];
    public static final String optionsText = textTable[42];
    public static final String continueText = textTable[43];
    public static final String helpMenuText = textTable[44];
    public static final String returnMainMenuText = textTable[45];
    public static final String pausedText = textTable[46];
    public static final String pauseText = textTable[47];
    public static final String highScoresText = textTable[52];
    public static final String localRankingText = textTable[53];
    public static final String networkRankingText = textTable[54];
    
    /**
     * retryText is a literal rather than a textTable entry, and among the arrays here only
     * pauseMenuWithRetryItems uses it.
     */
    public static final String retryText = "重试";
    public static final String itemKey = "xxxitm";
    /**
     * Static initializers run in textual order, so these arrays can only use constants declared
     * above them; the retry variant below is this list with retryText inserted before
     * returnMainMenuText.
     */
    public static final String pauseMenuItems[] = {
        continueText, optionsText, helpMenuText, returnMainMenuText
    };
    public static final String pauseMenuWithRetryItems[] = {
        continueText, optionsText, helpMenuText, retryText,returnMainMenuText
    };
    /**
     * All three option lists start with soundOnText; optionItems and phoneOptionItems differ only
     * in their second item.
     */
    public static final String optionItems[] = {
        soundOnText, enterPhoneText
    };
    public static final String phoneOptionItems[] = {
        soundOnText, phoneEnteredText
    };
    public static final String soundOptionItems[] = {
        soundOnText
    };
    /**
     * Repeats the captions at textTable 27 to 30 as separate literals, so editing one copy leaves
     * the other unchanged.
     */
    public static final String gameHelpItems[] = {
        "游戏目标", "游戏模式", "游戏控制", "得分规则"
    };
    public static final String timeModeRankingItems[] = {
          "时间模式排行榜"
    };
    public static final String aboutText = ("游戏名称：\n"
            + "钻石迷阵-闪电风暴\n"
            + "版本号：1.0\n"
            + "发行商：\n"
            + "示例发行方\n"
            + "客服电话：\n"
            + "000-0000000\n"
            + "客服邮箱:\n"
            + "service@publisher.example");
    /**
     * One entry per gameHelpItems caption in the same order, so the two arrays are read in
     * parallel; line breaks are embedded as \n characters.
     */
    public static final String helpTexts[] = {
        "在我们生存的星球上，大地、海洋、天空都存在许多有害污染物，越来越多的污染物侵蚀着这个世界，危害着人类的健康，为了一个绿色环保的家园大家一起来努力吧~\n移动相邻的污染物，当三个及三个以上的同类污染物横向或者纵向排列在一起时就可以将它们清除。",
        "时间模式\n时间模式中屏幕上方的清洁度槽会逐渐减少，玩家需要不断清除污染物来增加清洁度，当清洁度槽填满后即可过关，而如果清洁度耗尽则游戏结束，如果玩家没有可移动的污染物游戏会自动刷新。\n\n经典模式\n经典模式中屏幕上方会有一条清洁度槽，玩家需要不断清除污染物将其填满才能过关，此模式中不限清洁，但是如果玩家没有可移动的污染物游戏将会自动刷新。\n\n解谜模式\n玩家需要在限定的步数内清除所有污染物，否则游戏自动刷新。\n\n无尽模式\n无尽模式需要在打通时间模式后解锁，但是其中没有任何限制，当玩家取得一定的分数后将会获得不同的称号，请努力争取吧！",
        "用方向键或数字键“2、4、6、8”来移动光标。按确定键或“5”键选定一个污染物，然后使用方向键来和临近的污染物交换位置。“*、0、#”键可使用屏幕下方的三种道具，其中蓝宝石可提示能够移动的污染物，红宝石为随机清除污染物，青色宝石为随即清除某种类型的污染物。左软键可暂停游戏并调出菜单。",
        "消去3个或者3个以上的污染物可以获得分数，一次性清除4个污染物可随机获得一个炸弹或者横向清除装置，一次性清除5个或以上的污染物可以获得十字激光武器。\n\n连续消除2次以上时开始计算连击，每次连击得分x1.5倍，超过5次连击得分将x2倍。"
    };
}
