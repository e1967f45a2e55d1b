/*
 * Runs the in-level game screen and its end-of-game result page. `initComponents` must run first,
 * because it creates the config panel and the board that every later call uses. `load` fetches the
 * background, digit and item images and then loads the board and panel, optionally finishing with
 * `reset`. Each frame, `update` advances the timers and the board and turns key presses into
 * return codes, and `paint` draws either the HUD or the result page. The screen state lives in
 * `ScreenBase`, so each `setState` also restarts `stateTime`, which the 3500 ms pause countdown
 * relies on.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景类
 * 管理游戏主界面的显示和逻辑
 */
final class GameScene extends ScreenBase implements GameConstants {
    // 游戏阶段常量
    static final int PHASE_INIT = 0,PHASE_PLAY = 1,PHASE_PAUSE = 2,PHASE_END = 3;
    // 游戏结果常量
    public static final byte RESULT_WIN = 1,RESULT_LOSE = 2,RESULT_DRAW = 3,RESULT_BONUS = 4,RESULT_FINAL = 100;
    
    public Progress board; // 游戏面板
    private GameConfig panel; // 配置面板
    private Image background; // 背景图片
    private Image[] itemImages; // 道具图片
    private Image numberImage; // 数字图片
    private long elapsedTime; // 已用时间
    int backgroundIndex = -1; // 背景索引
    int score; // 得分
    int comboCount; // 连击数
    int coinCount; // 金币数
    int lifeCount; // 生命数
    int keyCount; // 钥匙数
    int moveCount; // 移动数
    int bonusCount; // 奖励数
    int hitCount; // 击中数
    int resetCount; // 重置数
    private int level; // 关卡
    private GameView game; // 游戏视图

    /**
     * 构造方法
     * @param game 游戏视图
     */
    public GameScene(GameView game) {
        this.game = game;
    }

    /**
     * 获取得分
     * @return 得分
     */
    int getScore() {
        return score;
    }

    /**
     * 添加得分
     * @param score 得分
     */
    void addScore(int score) {
        // Level 2 never gains score. Other levels add ten times the points and clamp at 9999999;
        // for example, adding 5 to 9999990 gives 10000040, which is clamped back to 9999999.
        if (getLevel() != 2) {
            this.score += score * 10;
            if (this.score > 9999999) {
                this.score = 9999999;
            }
        }
    }

    /**
     * 超时处理
     */
    void onTimeout() {
        // Only a running game reacts to the timeout. Switching to paused zeroes `stateTime`, from
        // which `update` counts 3500 ms before moving to game over.
        if (state == STATE_RUNNING) {
            game.playSound(256);
            elapsedTime = 0L;
            setState((byte) STATE_PAUSED);
        }
    }

    /**
     * 绘制结果
     * @param g 图形对象
     */
    private void drawResult(Graphics g) {
        g.setColor(ANCHOR_NONE);
        g.fillRect(ANCHOR_NONE, ANCHOR_NONE, SCREEN_WIDTH, SCREEN_HEIGHT);
        GameView.getGameScene().drawBook(g);
        g.setColor(16777215);
        // The title is centred over `TITLE_RECT` and sits above it by the font height plus
        // `KEY_PAIR`.
        Labels.drawString(boldLargeFont, g, Labels.TITLE_TEXT, TITLE_RECT[0] + (TITLE_RECT[2] >> 1),
        TITLE_RECT[1] - boldLargeFont.getHeight() - KEY_PAIR, 1 | ANCHOR_TOP);
        int x = TITLE_RECT[0] + KEY_PAIR;
        int x2 = TITLE_RECT[0] + TITLE_RECT[2] - 13;
        int y = TITLE_RECT[1] + 1;
        Labels.drawString(plainFont, g, Labels.SCORE_TEXT, x, y, ANCHOR_TOP|ANCHOR_LEFT);
        // The score is right-anchored at `x2`, 13 pixels in from the right edge of `TITLE_RECT`,
        // so longer numbers grow leftward.
        Labels.drawString(plainFont, g, String.valueOf(score), x2, y, ANCHOR_TOP|ANCHOR_RIGHT);
    }

    /**
     * 初始化组件
     */
    public void initComponents() {
        game.initSoundManager();
        setBounds(ANCHOR_NONE, ANCHOR_NONE, SCREEN_WIDTH, SCREEN_HEIGHT);
        // The panel is built before the board because the `Progress` constructor takes it as an
        // argument.
        panel = new GameConfig(game, this);
        panel.setBounds(22, 6, HUD_X, HUD_WIDTH);
        board = new Progress(game, this, panel);
        // Minus binds tighter than shift, so this is `(width - 210) >> 1`, which centres the
        // 210-pixel board; a width of 240 gives x = 15.
        board.setBounds(width - 210 >> 1, 50, 210, 210);
        board.init();
    }

    /**
     * 重置游戏
     */
    public void reset() {
        coinCount = ANCHOR_NONE;
        comboCount = ANCHOR_NONE;
        lifeCount = ANCHOR_NONE;
        keyCount = ANCHOR_NONE;
        moveCount = ANCHOR_NONE;
        bonusCount = ANCHOR_NONE;
        hitCount = ANCHOR_NONE;
        resetCount = ANCHOR_NONE;
        // `setState` also clears `stateTime`, so a new game starts with a fresh state timer.
        setState((byte) STATE_RUNNING);
        elapsedTime = 0L;
        board.reset();
        panel.reset();
    }

    /**
     * 重置得分
     */
    public void resetScore() {
        score = ANCHOR_NONE;
    }

    /**
     * 设置得分
     * @param score 得分
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * 绘制游戏画面
     * @param g 图形对象
     */
    public void paint(Graphics g) {
        if (background != null) {
            g.drawImage(background, ANCHOR_NONE, ANCHOR_NONE, ANCHOR_NONE);
        }
        // The item gauge is drawn in every state, before the state-specific parts.
        drawItem(g, ANCHOR_NONE, 20, SCORE_Y);
        // States from running through over show the HUD, board and panel; `RESULT_FINAL` shows
        // only the result page and a soft key.
        if (state >= STATE_RUNNING && state <= STATE_OVER) {
            drawScore(g);
            board.paint(g);
            panel.paint(g);
        } else if (getState() == RESULT_FINAL) {
            drawResult(g);
            game.drawSoftKey(g, ANCHOR_NONE, ANCHOR_NONE);
        }
    }

    /**
     * 绘制道具
     * @param g 图形对象
     * @param index 索引
     * @param x X坐标
     * @param y Y坐标
     */
    public void drawItem(Graphics g, int index, int x, int y) {
        // The visible height shrinks as `board.current` approaches `board.total`, using integer
        // arithmetic: current 5 of total 10 gives 14 - 70/10 = 7 rows. At current == total,
        // nothing shows. `total` must be non-zero.
        g.setClip(x, y, 87, 14 - 14 * board.current / board.total);
        g.drawImage(itemImages[index], x, y, ANCHOR_NONE);
        g.setClip(ANCHOR_NONE, ANCHOR_NONE, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * 绘制得分
     * @param g 图形对象
     */
    private void drawScore(Graphics g) {
        // The caller's clip is saved here because each digit below narrows the clip, and it is
        // restored at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int digit = 0;
        int x = 232;
        int number = score;
        if (number == 0) {
            // A score of 0 would skip the loop below, so the zero glyph is drawn on its own.
            x -= DIGIT_RECTS[0][2];
            g.setClip(x, HUD_Y, DIGIT_RECTS[0][2], DIGIT_RECTS[digit][3]);
            g.drawImage(numberImage, x - DIGIT_RECTS[0][0], HUD_Y, ANCHOR_NONE);
        } else {
            // Digits are laid out right to left from x = 232, least significant first. Each glyph
            // is cut from `numberImage` by clipping to its width and shifting the image left by
            // its source offset. For 305, the digits 5, 0 and 3 are drawn moving leftward.
            while (number > 0) {
                digit = number % 10;
                x -= DIGIT_RECTS[digit][2];
                g.setClip(x, HUD_Y, DIGIT_RECTS[digit][2], DIGIT_RECTS[digit][3]);
                g.drawImage(numberImage, x - DIGIT_RECTS[digit][0], HUD_Y, ANCHOR_NONE);
                number /= 10;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * 更新游戏逻辑
     * @param deltaTime 增量时间
     * @return 状态码
     */
    public int update(long deltaTime) {
        // Both timers advance before the state checks, so the pause countdown sees this frame's
        // time.
        elapsedTime += deltaTime;
        stateTime += deltaTime;
        if (state == STATE_RUNNING) {
            int status = board.update(deltaTime);
            // Any code other than -1 from the board is returned at once, skipping the panel update
            // and the key checks.
            if (status != -1) {
                return status;
            }
            // While the board reports state 15, the panel is not updated.
            if (board.getState() != 15) {
                panel.update(deltaTime);
            }
        } else if (state == STATE_OVER) {
            // On game over, the selected level and the score are saved once, and the screen
            // switches to the result page, so this branch does not run again.
            Settings.selectedLevel = Settings.currentLevel;
            Settings.saveScore(score, getLevel());
            setState(RESULT_FINAL);
        } else if (state == STATE_PAUSED && stateTime > 3500L) {
            setState((byte) STATE_OVER);
        }
        // Back returns 13 in states from running up to, but not including, paused, and returns 3
        // on the result page. A result of -1 means stay on this screen.
        if (state >= STATE_RUNNING && state < STATE_PAUSED) {
            if (game.isPressed(KEY_BACK)) {
                return 13;
            }
        } else if (state == RESULT_FINAL && game.isPressed(KEY_BACK)) {
            return 3;
        }
        return -1;
    }

    /**
     * 加载资源
     * @param reset 是否重置
     */
    public void load(boolean reset) {
        // The collector is run and given a short pause before large images are allocated.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Every four levels share one background.
        int backgroundGroup = ProgressManager.getInstance().getCurrentLevel(getLevel()) / 4;
        // The background is reloaded only when its group changes or the image is missing. The old
        // image is released and collected first, so two backgrounds are never held at once. Level
        // index 3 returns 12 from `ProgressManager`, which gives group 3 and loads "bg4.png".
        if (backgroundIndex == NONE_INDEX || backgroundIndex != backgroundGroup || background == null) {
            background = null;
            System.gc();
            backgroundIndex = backgroundGroup;
            background = ImageLoader.loadImage(new StringBuffer().append("bg").append(backgroundIndex + 1).append(".png").toString());
        }
        if (numberImage == null) {
            numberImage = ImageLoader.loadImage("number.png");
        }
        if (itemImages == null) {
            // Only one item image exists, loaded from "daoju0.png".
            itemImages = new Image[1];
            for (int i = ANCHOR_NONE; i < itemImages.length; i++) {
                itemImages[i] = ImageLoader.loadImage(new StringBuffer().
                append("daoju").append(i).append(".png").toString());
            }
        }
        board.load();
        panel.load();
        // `reset` comes after loading because it resets the board and panel, which must already be
        // loaded.
        if (reset) {
            reset();
        }
    }

    /**
     * 卸载资源
     */
    public void unload() {
        // Dropped images are reloaded by the next `load`, which checks each one for null.
        background = null;
        numberImage = null;
        itemImages = null;
        board.unload();
        panel.unload();
    }

    /**
     * 获取关卡
     * @return 关卡
     */
    public int getLevel() {
        return level;
    }

    /**
     * 设置关卡
     * @param level 关卡
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 处理恢复
     */
    public void onResume() {
        board.onResume();
    }
}
