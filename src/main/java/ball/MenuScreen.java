/*
 * Draws the game's front-end menus and turns key input into action codes for the caller. A
 * ten-entry carousel of mode buttons slides one entry per seven painted frames, and panel screens
 * show scrolling text, a bulleted list or a check list. A show method sets mode, title and rows,
 * then paint renders each frame and handleKey either drives the carousel or forwards to
 * updateState, returning an int, -1 when nothing was chosen. Much state is static and shared:
 * selectedIndex is both the carousel position and the focused list row, and setItems resets it to
 * 0. Network ranking and phone upload are polled each update through subState and uploadState.
 */
package ball;

import app.ranking.Bootstrap;
import app.ranking.InputForm;
import app.ranking.PhoneInputCanvas;
import app.ranking.RecordText;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Unqualified names such as screenWidth, screenHeight and flagSoftRight resolve through the
 * implemented GameConstants interface, as nothing else here declares them.
 */
public class MenuScreen implements GameConstants {
    /**
     * These values match the literal cases in paint, handleKey and updateState, which switch on
     * mode with 1 to 4 rather than these names. Mode 0 paints nothing, and handleKey treats it
     * like the carousel.
     */
    public static final int MODE_IDLE = 0;
    public static final int MODE_CAROUSEL = 1;
    public static final int MODE_TEXT = 2;
    public static final int MODE_LIST = 3;
    public static final int MODE_CHECK_LIST = 4;
    /**
     * Chooses whether the ranking list shows local scores or drives the network request flow held
     * in subState.
     */
    public static final int PAGE_LOCAL = 0;
    public static final int PAGE_NETWORK = 1;
    /**
     * Rows of the option check list. Row 1 gets the phone box and upload handling when the canvas
     * is in state 4.
     */
    public static final int ROW_SOUND = 0;
    public static final int ROW_PHONE = 1;
    /**
     * Static, so an upload result survives leaving and reopening the options screen. It only
     * returns to UPLOAD_IDLE on a key press while it is OK or FAILED.
     */
    public static int uploadState = MenuScreen.UPLOAD_IDLE;
    /**
     * The carousel keeps it in 0..9 by wrapping. The list screens keep it within the current items
     * through moveSelection, and setItems puts it back to 0.
     */
    public static int selectedIndex = 0;

    /**
     * While true, carousel input is ignored and each carousel paint advances slideStep. After
     * seven steps the selection moves back when slideDirection is 0 and forward when it is 1.
     */
    public static boolean slideActive = false;
    public static int slideStep = 0;
    public static int slideDirection = 0;
    /**
     * Ranking page (PAGE_LOCAL or PAGE_NETWORK). It survives between showRankingMenu calls because
     * only the page-switch key changes it.
     */
    private int rankingPage = 0;
    /**
     * Network ranking progress: 0 waits for confirm, 1 waits on the request, 2 and 3 show success
     * or failure, 4 shows the missing-phone message and 5 lets the list be browsed.
     */
    private int subState = 0;
    /**
     * Follows selectedIndex on the option screen. paintMenu uses it to choose between the phone
     * box and the soft keys, and updateState uses it to route key handling.
     */
    public static int optionRow = 0;
    /**
     * Set outside this class and consumed by paintMenu in canvas state 4, which moves focus to the
     * phone row and then clears it.
     */
    public static boolean pendingSelect = false;
    /**
     * Cleared when time mode is chosen, just before the name form is shown.
     */
    public static boolean nameEntered = false;
    /**
     * Carousel positions, used as indices into menuNames. Positions 6 to 9 have no constant and
     * appear as literals in handleKey.
     */
    public static final int MENU_TIME_MODE = 0;
    public static final int MENU_CLASSIC_MODE = 1;
    public static final int MENU_PUZZLE_MODE = 2;
    public static final int MENU_ENDLESS_MODE = 3;
    public static final int MENU_MORE_GAMES = 4;
    public static final int MENU_OPTIONS = 5;
    /**
     * States of the phone upload on the option screen. PENDING is left only when
     * RecordText.connecting goes false.
     */
    public static final int UPLOAD_IDLE = 0;
    public static final int UPLOAD_PENDING = 1;
    public static final int UPLOAD_OK = 2;
    public static final int UPLOAD_FAILED = 3;
    /**
     * Each entry is both a carousel label and the base of two image names, for example
     * "timemode.png" and "timemodeB.png". Its length of ten sets where the carousel wraps.
     */
    public static final String[] menuNames = new String[]{"timemode", "classicmode", "puzzmode", "endlessmode", "moregame", "options", "highsocre", "help", "about", "exit"};
    /**
     * Picks both the painter and the key handler. The show and load methods set it, and setItems
     * reads it to decide whether rows are checkable.
     */
    private int mode;
    private MainCanvas canvas;
    /**
     * Static and reset by both load methods. It only advances in paint while in carousel mode, so
     * the arrow frames freeze on the other screens.
     */
    private static int frameCounter;
    private boolean unusedFlag;
    /**
     * Remembered from showPauseMenu so that row 3 of the pause list can refresh the board instead
     * of returning 17.
     */
    private boolean puzzleMode;
    private ScrollingText titleItem;
    /**
     * Row widgets for list modes. selectedFlags and checkedFlags run in parallel with the same
     * length, and all three are nulled together when setItems gets no texts.
     */
    private ScrollingText[] items;
    private ScrollingText infoBox;
    private boolean[] selectedFlags;
    private boolean[] checkedFlags;
    private Image bulletImage;
    private Image checkImage;
    private Image reflushImage;
    private Image bookImage;
    /**
     * Static, so one copy is shared by every MenuScreen. The load methods fill these only when
     * they are null.
     */
    private static Image backgroundImage;
    private static Image[] boxImages;
    private static Image[] animFrames;
    private static Image[] selectedNameImages;
    private static Image[] nameImages;
    private static Image logoImage;
    int[] scores;
    int startY;
    int scrollOffset;
    int itemX;
    /**
     * showOptions sets this to 10 pixels right of row 1's left edge. paintMenu draws the stored
     * phone number at that x inside the phone box.
     */
    int textX;
    boolean pressed;
    /**
     * Seven entries, so a slide lasts seven carousel paints. Each entry times 5 gives the arrow
     * inset for that step, peaking at 20 in the middle.
     */
    private static final int[] slideSteps = new int[]{1, 2, 3, 4, 3, 2, 1};
    /**
     * Created once in the constructor. Its state is set to 0 before updateState returns 104 for
     * phone entry.
     */
    private PhoneInputCanvas phoneCanvas;
    /**
     * The eight one-pixel neighbour offsets that drawOutlinedString uses to stamp the outline
     * around the text.
     */
    int[][] outlineOffsets = new int[][]{{1, 1}, {1, -1}, {1, 0}, {0, 1}, {0, -1}, {-1, 1}, {-1, -1}, {-1, 0}};

    /**
     * Keeps the canvas for key queries, sounds and soft keys. Images are not loaded here, so a
     * load or show method must run before the first paint.
     */
    public MenuScreen(MainCanvas mainCanvas) {
        this.unusedFlag = false;
        // Eleven score slots, reset to -1 by showOptions.
        this.scores = new int[11];
        this.canvas = mainCanvas;
        this.phoneCanvas = new PhoneInputCanvas();
    }

    /**
     * Mode 0 draws nothing. Modes 2 to 4 share paintMenu, which switches on mode again inside.
     */
    public void paint(Graphics g) {
        switch (this.mode) {
            case 1:
                this.paintCarousel(g);
                // Counted after painting, so the first carousel frame uses arrow frame 0.
                ++frameCounter;
                break;
            case 2:
            case 3:
            case 4:
                this.paintMenu(g);
                break;
            default:
        }
    }

    /**
     * Order matters: the buttons are drawn before the slide step advances, which keeps slideStep a
     * valid index into slideSteps while paintMenuButtons reads it.
     */
    public void paintCarousel(Graphics g) {
        paintBackground(g);
        // Centres the logo horizontally at y 18. For example, a 100-pixel logo on a 176-pixel
        // screen gets x 38.
        g.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 18, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        this.paintMenuButtons(g);
        this.canvas.paintExtra(g);
        // advance the slide animation and wrap the selection once it ends
        if (slideActive) {
            // The step only advances on painted frames, so the slide speed follows the paint rate,
            // not elapsed time.
            ++slideStep;
            if (slideStep >= slideSteps.length) {
                slideActive = false;
                // Direction 0 steps back and wraps 0 to 9. Direction 1 steps forward and wraps 9
                // to 0.
                if (slideDirection == 0) {
                    --selectedIndex;
                    if (selectedIndex < 0) {
                        selectedIndex = menuNames.length - 1;
                    }
                } else {
                    ++selectedIndex;
                    if (selectedIndex > this.menuNames.length - 1) {
                        selectedIndex = 0;
                    }
                }
            }
        }

        // The carousel draws only soft key 0. The clip is still the button band set in
        // paintMenuButtons.
        canvas.drawSoftKey(g, 0, 0);
    }

    public static void paintBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Draws the blinking side arrows and two stacked buttons, the current entry at y 112 and the
     * next at y 142, inside a 59-pixel band from y 112. During a slide, all of them shift by
     * slideOffsetY.
     */
    public void paintMenuButtons(Graphics g) {
        g.setClip(0, 112, screenWidth, 59);
        int slideOffsetY = 0;
        int arrowInset = 0;
        if (slideActive) {
            if (slideDirection == 0) {
                // Integer division truncates toward zero. At step 3 the offset is 90 / 7 = 12
                // going back and -12 going forward, and at step 6 it is 25 or -25.
                slideOffsetY = slideStep * 30 / slideSteps.length;
            } else {
                slideOffsetY = -slideStep * 30 / slideSteps.length;
            }
        }

        if (slideActive) {
            // slideStep is 0..6 here because paintCarousel calls this before it advances the step and
            // clears slideActive at 7. Moving the advance above this call would index
            // slideSteps[7]. The arrows pinch in by 5, 10, 15, 20, 15, 10, 5 pixels over the
            // slide.
            arrowInset = 5 * slideSteps[slideStep];
        }

        // frameCounter only advances while paintCarousel runs, so the arrow animation cycles through
        // the four frames at one frame per paint.
        g.drawImage(animFrames[frameCounter % 4], 34 - arrowInset, 114, 0);
        // Transform 2 is the MIDP horizontal mirror, so the same frame faces the other way at x
        // 130 plus the inset, while the left arrow sits at 34 minus the inset.
        g.drawRegion(animFrames[frameCounter % 4], 0, 0, animFrames[frameCounter % 4].getWidth(), animFrames[frameCounter % 4].getHeight(), 2, 130 + arrowInset, 114, 0);
        int j = 0;
        int k = 0;
        int prevIndex = selectedIndex <= 0 ? menuNames.length - 1 : selectedIndex - 1;
        int current = selectedIndex;
        // While still, the current entry uses boxImages[1] with its nameImages label. While
        // sliding, it switches to boxImages[0] with the "B" label moved 1 pixel right, matching
        // the row below.
        g.drawImage(boxImages[slideActive ? 0 : 1], 46 + j, 112 + slideOffsetY, 0);
        g.drawImage(slideActive ? selectedNameImages[current] : nameImages[current], 64 + j + (slideActive ? 1 : 0), 119 + slideOffsetY, 0);
        // Wraps from 9 to 0, so the last entry is followed by the first.
        int nextIndex = selectedIndex >= menuNames.length - 1 ? 0 : selectedIndex + 1;
        g.drawImage(boxImages[0], 46 + j, 142 + slideOffsetY, 0);
        g.drawImage(selectedNameImages[nextIndex], 64 + j + 1, 149 + slideOffsetY, 0);
        // Two more empty boxes, 60 pixels above and 30 pixels below the visible pair, drawn only
        // while sliding. Whether they show depends on the offset and the band clip.
        if (slideActive) {
            g.drawImage(boxImages[0], 46 + j, 52 + slideOffsetY, 0);
            g.drawImage(boxImages[0], 46 + j, 172 + slideOffsetY, 0);
        }
    }

    /**
     * Leaves the graphics colour set to color when it returns, not to what it was before.
     */
    public void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int color, int outlineColor) {
        g.setColor(outlineColor);

        for (int i = 0; i < this.outlineOffsets.length; ++i) {
            g.drawString(str, x + this.outlineOffsets[i][0], y + this.outlineOffsets[i][1], anchor);
        }

        // The main text is drawn last so it covers the centre of the eight offset copies.
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * deltaTime is not read. In carousel or idle mode it handles confirm and the slide keys, and
     * in modes 2 to 4 the result comes from updateState.
     */
    public int handleKey(long deltaTime) {
        if (this.mode != 2 && this.mode != 3 && this.mode != 4) {
            // Input is dropped during a slide, so a second move cannot start before selectedIndex
            // has been updated.
            if (slideActive) {
                return -1;
            } else {
                int action = -1;
                // Each carousel position maps to a fixed action code. Only the three play modes,
                // endless and the two exit paths change other state first.
                if (this.canvas.isKeyPressed(655424)) {
                    this.canvas.playSound(262);
                    switch (selectedIndex) {
                        case MENU_TIME_MODE:
                        case MENU_CLASSIC_MODE:
                        case MENU_PUZZLE_MODE:
                            switch (selectedIndex) {
                                case MENU_TIME_MODE:
                                    // Time and classic modes start at tutorial page 0 with
                                    // shuffleOnMatch on. Puzzle uses page -1 and turns shuffling
                                    // off, and each mode passes its own index to LevelProgress and
                                    // the game screen.
                                    TutorialPanel.page = 0;
                                    BoardPanel.shuffleOnMatch = true;
                                    LevelProgress.getInstance().setModeIndex(0);
                                    MainCanvas.getGameScreen().setMode(0);
                                    MenuScreen.nameEntered = false;
                                    // After the form is shown, skipNextPause is set so the canvas
                                    // does not paint over the form.
                                    InputForm form = new InputForm(MainMIDlet.instance);
                                    form.showDisplayable(null,form.getForm());
                                    form = null;
                                    MainCanvas.skipNextPause = true;
                                    break;
                                case MENU_CLASSIC_MODE:
                                    TutorialPanel.page = 0;
                                    BoardPanel.shuffleOnMatch = true;
                                    LevelProgress.getInstance().setModeIndex(1);
                                    MainCanvas.getGameScreen().setMode(1);
                                    break;
                                case MENU_PUZZLE_MODE:
                                    TutorialPanel.page = -1;
                                    BoardPanel.shuffleOnMatch = false;
                                    LevelProgress.getInstance().setModeIndex(2);
                                    MainCanvas.getGameScreen().setMode(2);
                                    break;
                                default:
                            }

                            // The score is reset for all three play modes before 11 is returned.
                            this.canvas.resetScore();
                            action = 11;
                            break;
                        case MENU_ENDLESS_MODE:
                            BoardPanel.shuffleOnMatch = true;
                            // Endless stays locked (action 18) while the first unlocked-stage
                            // counter is below stageCount. Otherwise the canvas starts endless
                            // mode and 12 is returned.
                            if (LevelProgress.getInstance().unlockedStages[0] < LevelProgress.stageCount) {
                                action = 18;
                            } else {
                                this.canvas.startEndlessMode();
                                action = 12;
                            }
                            break;
                        case MENU_MORE_GAMES:
                            // More games and exit both return 10 and differ only in exitChoice: 1
                            // here, 0 for the exit entry.
                            this.canvas.exitChoice = 1;
                            action = 10;
                            break;
                        case MENU_OPTIONS:
                            action = 4;
                            break;
                        case 6:
                            action = 5;
                            break;
                        case 7:
                            action = 7;
                            break;
                        case 8:
                            action = 9;
                            break;
                        case 9:
                            this.canvas.exitChoice = 0;
                            action = 10;
                    }
                } else if (this.canvas.isKeyHeld(8200)) {
                    this.canvas.playSound(262);
                    slideActive = true;
                    slideStep = 0;
                    slideDirection = 0;
                } else if (this.canvas.isKeyHeld(16896)) {
                    this.canvas.playSound(262);
                    slideActive = true;
                    slideStep = 0;
                    slideDirection = 1;
                } else if (this.canvas.isKeyPressed(flagSoftRight)) {
                }

                return action;
            }
        } else {
            return this.updateState();
        }
    }

    /**
     * Only the carousel images are dropped. The logo and background stay loaded. loadMenuImages
     * reloads each array because it checks it for null.
     */
    public void releaseImages() {
        // Must be called only when carousel mode will not be painted again before loadMenuImages
        // runs, since paintMenuButtons reads these arrays.
        boxImages = null;
        animFrames = null;
        selectedNameImages = null;
        nameImages = null;
        System.gc();
    }

    /**
     * Enters mode 0, where paint draws nothing and handleKey still reacts to the carousel keys.
     * selectedIndex is not reset here.
     */
    public void loadMainImages() {
        frameCounter = 0;
        this.mode = 0;
        frameCounter = 0;

        try {
            // The logo and background load together, keyed on the background alone. A failed load
            // is swallowed and leaves the fields null.
            if (backgroundImage == null) {
                logoImage = GameUtils.loadImage("name.png");
                backgroundImage = GameUtils.loadImage("sound.png");
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * Enters carousel mode at entry 0 and loads whatever images are still null, so it can follow
     * releaseImages or a first start.
     */
    public void loadMenuImages() {
        frameCounter = 0;
        this.mode = 1;
        selectedIndex = 0;
        frameCounter = 0;

        // An exception stops loading at the failing image. Arrays already allocated stay non-null
        // with null slots and are not retried on later calls, because each group is keyed on its
        // array being null.
        try {
            if (logoImage == null) {
                logoImage = GameUtils.loadImage("name.png");
            }

            if (backgroundImage == null) {
                backgroundImage = GameUtils.loadImage("sound.png");
            }

            int i;
            // Both label arrays are created together, so checking selectedNameImages alone decides
            // whether both are loaded.
            if (selectedNameImages == null) {
                selectedNameImages = new Image[menuNames.length];
                nameImages = new Image[menuNames.length];

                for (i = 0; i < menuNames.length; ++i) {
                    selectedNameImages[i] = GameUtils.loadImage(menuNames[i] + "B.png");
                    nameImages[i] = GameUtils.loadImage(menuNames[i] + ".png");
                }
            }

            if (boxImages == null) {
                boxImages = new Image[2];

                for (i = 0; i < boxImages.length; ++i) {
                    // Loads box00.png and box01.png, and below shan1.png to shan4.png, because the
                    // frame number is i + 1.
                    boxImages[i] = GameUtils.loadImage("box0" + i + ".png");
                }
            }

            if (animFrames == null) {
                animFrames = new Image[4];

                for (i = 0; i < animFrames.length; ++i) {
                    animFrames[i] = GameUtils.loadImage("shan" + (i + 1) + ".png");
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * mode is set to 4 before setItems so the rows become checkable and pick up the saved flags.
     * Row 1 must exist, because itemX and textX read it.
     */
    public void showOptions() {
        this.mode = 4;
        this.loadIcons();
        this.setTitle(UiStrings.optionsText);
        if (RecordText.mobile.length() == 0) {
            this.setItems(UiStrings.optionItems, HighScores.getFlags());
        } else {
            this.setItems(UiStrings.optionItems, HighScores.getFlags());
        }

        optionRow = ROW_SOUND;
        this.startY = 0;
        this.pressed = false;
        this.itemX = this.items[1].left + 10;
        this.textX = this.items[1].left + 10;
        this.scrollOffset = 0;

        // Fills every slot with -1, for example all eleven after the constructor.
        for (int i = 0; i < this.scores.length; ++i) {
            this.scores[i] = -1;
        }

    }

    /**
     * Shows the same check list as showOptions but with the sound items. It resets neither
     * optionRow nor textX.
     */
    public void showSoundOptions() {
        this.mode = 4;
        this.loadIcons();
        this.setTitle(UiStrings.optionsText);
        this.setItems(UiStrings.soundOptionItems, HighScores.getFlags());
    }

    /**
     * The title follows the current rankingPage, so reopening the menu returns to the last page
     * shown.
     */
    public void showRankingMenu() {
        this.mode = 3;
        this.loadIcons();
        switch (this.rankingPage) {
            case PAGE_LOCAL:
                this.setTitle(UiStrings.localRankingText);
                break;
            case PAGE_NETWORK:
                this.setTitle(UiStrings.networkRankingText);
        }

        // Ranking rows have no check flags, so null is passed. In mode 3 setItems never reads it.
        this.setItems(UiStrings.timeModeRankingItems, null);
    }

    /**
     * Must be called while selectedIndex still holds the row chosen in the ranking list, because
     * the title and text both read it.
     */
    public void showRankingPage() {
        this.mode = 2;
        this.setTitle(UiStrings.timeModeRankingItems[selectedIndex]);
        switch (this.rankingPage) {
            case PAGE_LOCAL:
                // On both pages the chosen row picks the ranking under its own title: indices 0
                // and 1 pass through and any higher index maps to 3. On the main page
                // selectedIndex is then reset to 0.
                this.setInfoText(HighScores.getScoreText(selectedIndex < 2 ? selectedIndex : 3));
                selectedIndex = 0;
                break;
            case PAGE_NETWORK:
                // The network page keeps selectedIndex, so the same row stays chosen when the list
                // is shown again.
                this.setInfoText(HighScores.buildSummaryText(selectedIndex < 2 ? selectedIndex : 3));
        }

    }

    /**
     * The help list feeds showHelpPage, which reads selectedIndex as the index into both
     * gameHelpItems and helpTexts, so those arrays must line up.
     */
    public void showHelpMenu() {
        this.mode = 3;
        this.loadIcons();
        this.setTitle(UiStrings.helpText);
        this.setItems(UiStrings.gameHelpItems, null);
    }

    public void showHelpPage() {
        this.mode = 2;
        this.setTitle(UiStrings.gameHelpItems[selectedIndex]);
        this.setInfoText(UiStrings.helpTexts[selectedIndex]);
    }

    /**
     * Shows fixed info text in the scrolling box. The up and down keys in updateState scroll it.
     */
    public void showAboutPage() {
        this.mode = 2;
        this.loadIcons();
        this.setTitle(UiStrings.aboutTitleText);
        this.setInfoText("游戏名称：\n钻石迷阵-闪电风暴\n版本号：1.0\n发行商：\n示例娱乐\n客服电话：\n000-00000000\n客服邮箱:\nsupport@publisher.example");
    }

    /**
     * Exit and back confirmations share the exit title and differ only in the body text. What
     * confirm does depends on the canvas state that updateState sees.
     */
    public void showExitConfirm() {
        this.mode = 2;
        this.loadIcons();
        this.setTitle(UiStrings.exitText);
        this.setInfoText("你确定退出游戏吗?");
    }

    public void showBackConfirm() {
        this.mode = 2;
        this.loadIcons();
        this.setTitle(UiStrings.exitText);
        this.setInfoText(UiStrings.returnMenuConfirmText);
    }

    /**
     * Puzzle mode gets the list with the extra row, and the flag is kept so updateState can treat
     * row 3 differently.
     */
    public void showPauseMenu(boolean puzzle) {
        this.puzzleMode = puzzle;
        this.mode = 3;
        this.loadIcons();
        this.setTitle(UiStrings.pausedText);
        if (puzzle) {
            this.setItems(UiStrings.pauseMenuWithRetryItems, null);
        } else {
            this.setItems(UiStrings.pauseMenuItems, null);
        }

    }

    /**
     * Text screen shown for the locked endless mode. updateState returns 3 from it on the right
     * soft key when the canvas is in state 18.
     */
    public void showUnlockTip() {
        this.mode = 2;
        this.loadIcons();
        this.setTitle("无尽模式");
        this.setInfoText("未解锁！\n完成时间模式以解锁。");
    }

    /**
     * Loads each panel image only while its field is null. The icon fields are per instance, while
     * the background is static and shared with the carousel.
     */
    private void loadIcons() {
        if (backgroundImage == null) {
            backgroundImage = GameUtils.loadImage("sound.png");
        }

        if (this.bulletImage == null) {
            this.bulletImage = GameUtils.loadImage("bullet.png");
        }

        if (this.checkImage == null) {
            this.checkImage = GameUtils.loadImage("check.png");
        }

        if (this.bookImage == null) {
            this.bookImage = GameUtils.loadImage("book.png");
        }

        if (this.reflushImage == null) {
            this.reflushImage = GameUtils.loadImage("reflush.png");
        }

    }

    /**
     * Centres the upper-cased title over the panel and places it 2 pixels above it. With panel x
     * 10, width 156 and a 40-pixel title, x is 10 + 78 - 20 = 68. A null title leaves x at the
     * panel centre.
     */
    private void setTitle(String title) {
        int pad = 2;
        int x = GameConstants.panelBounds[0] + (GameConstants.panelBounds[2] >> 1) - (title == null ? 0 : GameConstants.titleFont.stringWidth(title) >> 1);
        int y = GameConstants.panelBounds[1] - GameConstants.titleFont.getHeight() - pad;
        this.titleItem = new ScrollingText(GameConstants.titleFont, title != null ? title.toUpperCase() : null, false, x, y, screenWidth - x, GameConstants.titleFont.getHeight());
    }

    /**
     * The text box covers the whole panel rectangle and is replaced on every call, so the scroll
     * position starts over each time.
     */
    private void setInfoText(String text) {
        this.infoBox = new ScrollingText(GameConstants.plainFont, text, true, GameConstants.panelBounds[0], GameConstants.panelBounds[1], GameConstants.panelBounds[2], GameConstants.panelBounds[3]);
    }

    /**
     * When texts is null or empty, all three arrays become null, and the list painters and key
     * handlers then skip the rows.
     */
    void setItems(String[] texts, boolean[] checked) {
        if (texts != null && texts.length != 0) {
            // Reads the current mode, so callers must set mode before calling. Only in mode 4 is
            // checked read, and it must then have at least texts.length entries.
            boolean checkable = this.mode == 4;
            Image marker = this.bulletImage;
            if (checkable) {
                marker = this.checkImage;
            }

            this.selectedFlags = new boolean[texts.length];
            this.checkedFlags = new boolean[texts.length];
            this.items = new ScrollingText[texts.length];
            int indent = 12;
            int markH = 12;
            int textH = GameConstants.plainFont.getHeight();
            // Rows are as tall as the larger of the 12-pixel marker and the font. With a 16-pixel
            // font, rowH is 16 and textY is 0, so row i starts at panel top plus 16 times i.
            int rowH = Math.max(markH, textH);
            int markY = (rowH - markH) / 2;
            int textY = (rowH - textH) / 2;

            for (int i = 0; i < texts.length; ++i) {
                // Only true flags are copied. The rest stay false from the new array.
                if (checkable && checked[i]) {
                    this.checkedFlags[i] = true;
                }

                this.items[i] = new ScrollingText(GameConstants.plainFont, texts[i], false, GameConstants.panelBounds[0] + indent + 1, GameConstants.panelBounds[1] + rowH * i + textY, GameConstants.panelBounds[2] - indent - 1, textH);
            }

            // The first row always starts focused, and the shared selectedIndex goes back to 0,
            // which also moves the carousel position.
            this.selectedFlags[0] = true;
            this.items[0].focus();
            selectedIndex = 0;
        } else {
            this.selectedFlags = null;
            this.checkedFlags = null;
            this.items = null;
        }

    }

    /**
     * The book image is anchored at its bottom-left corner to the bottom of the screen, so its
     * height decides how far up it reaches.
     */
    public void paintBook(Graphics g) {
        paintBackground(g);
        if (this.bookImage == null) {
            this.bookImage = GameUtils.loadImage("book.png");
        }

        g.drawImage(this.bookImage, 0, screenHeight, Graphics.BOTTOM|Graphics.LEFT);
    }

    /**
     * Draws, in order: the panel background, a focus fix-up for the option screen, the title, the
     * body for the current mode, then status boxes and soft keys chosen by the canvas state.
     */
    private void paintMenu(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        this.paintBook(g);
        switch (this.canvas.getState()) {
            case 4:
                // This runs once after pendingSelect is set: focus moves from row 0 to row 1 and
                // optionRow follows. It needs at least two items. When a phone number exists,
                // the items are rebuilt first, and setItems puts focus back on row 0 before it is
                // moved here.
                if (pendingSelect) {
                    if (RecordText.mobile.length() > 0) {
                        this.setItems(UiStrings.optionItems, HighScores.getFlags());
                    }

                    this.selectedFlags[0] = false;
                    this.items[0].unfocus();
                    this.selectedFlags[1] = true;
                    this.items[1].focus();
                    selectedIndex = 1;
                    optionRow = ROW_PHONE;
                }

                pendingSelect = false;
        }

        // setTitle must have run before painting, because titleItem is used without a null check.
        this.titleItem.paintText(g);
        switch (this.mode) {
            case 2:
                this.infoBox.paintText(g);
                // Scores are drawn over the text only for local ranking and only while the
                // canvas's static state is 6.
                if (MainCanvas.state == 6 && this.rankingPage == PAGE_LOCAL) {
                    this.infoBox.paintScores(g);
                }
                break;
            case 3:
                if (this.items != null) {
                    for (int i = 0; i < this.items.length; ++i) {
                        this.items[i].paintText(g);
                        if (this.selectedFlags != null) {
                            int iconLeft = this.items[i].left - 2;
                            this.bulletImage.getWidth();
                            this.bulletImage.getHeight();
                            // Shift binds looser than minus, so this is (row height - bullet
                            // height) >> 1. A 16-pixel row with a 12-pixel bullet gets 2, centring
                            // it.
                            int iconTop = this.items[i].top + (this.items[i].height - this.bulletImage.getHeight() >> 1);
                            g.drawImage(this.bulletImage, iconLeft, iconTop, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
                break;
            case 4:
                if (this.items != null) {
                    for (int i = 0; i < this.items.length; ++i) {
                        this.items[i].paintText(g);
                        if (this.selectedFlags != null) {
                            int iconTop;
                            int iconLeft;
                            int iconW;
                            int iconH;
                            if (this.mode == 4) {
                                iconLeft = this.items[i].left - 2;
                                iconW = this.checkImage.getWidth() >> 1;
                                iconH = this.checkImage.getHeight();
                                iconTop = this.items[i].top + (this.items[i].height - this.checkImage.getHeight() >> 1);
                                // the check image holds two frames side by side; clip to one of them
                                g.setClip(iconLeft - iconW, iconTop, iconW, iconH);
                                // In canvas state 4, row 0 draws a check icon and row 1 draws the
                                // bullet through the same half-width clip, and rows beyond 1 get
                                // no icon. Other states draw check icons on every row.
                                switch (this.canvas.getState()) {
                                    case 4:
                                        switch (i) {
                                            case 0:
                                                // The image is right-anchored at iconLeft and the
                                                // clip covers iconW pixels to its left. A checked
                                                // row shows the image's right half, while an
                                                // unchecked row is shifted iconW right and shows its
                                                // left half.
                                                g.drawImage(this.checkImage, iconLeft + (this.checkedFlags[i] ? 0 : iconW), iconTop, Graphics.TOP | Graphics.RIGHT);
                                                break;
                                            case 1:
                                                g.drawImage(this.bulletImage, iconLeft + (this.checkedFlags[i] ? 0 : iconW), iconTop, Graphics.TOP | Graphics.RIGHT);
                                        }
                                        break;
                                    default:
                                        g.drawImage(this.checkImage, iconLeft + (this.checkedFlags[i] ? 0 : iconW), iconTop, Graphics.TOP | Graphics.RIGHT);
                                }

                                // Restores the full-screen clip so the next row's text and the
                                // soft keys are not cut to the icon cell.
                                g.setClip(0, 0, screenWidth, screenHeight);
                            } else {
                                iconLeft = this.items[i].left - 2;
                                this.bulletImage.getWidth();
                                this.bulletImage.getHeight();
                                iconTop = this.items[i].top + (this.items[i].height - this.bulletImage.getHeight() >> 1);
                                g.drawImage(this.bulletImage, iconLeft, iconTop, Graphics.TOP | Graphics.RIGHT);
                            }
                        }
                    }
                }
        }

        // In canvas state 5, the soft keys and overlays follow the ranking page and, on the
        // network page, the request progress in subState.
        switch (this.canvas.getState()) {
            case 5:
                switch (this.rankingPage) {
                    case 0:
                        canvas.drawSoftKey(g, 0, 0);
                        canvas.drawSoftKey(g, 1, 1);
                        break;
                    case 1:
                        switch (this.subState) {
                            case 0:
                                // While waiting for confirm, the reflush image is drawn at the
                                // bottom-left corner in place of soft key 0.
                                g.drawImage(this.reflushImage, 0, screenHeight - this.reflushImage.getHeight(), 0);
                                canvas.drawSoftKey(g, 1, 1);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                if (RecordText.instance.hasStatus()) {
                                    RecordText.instance.drawStatus(g);
                                }
                                break;
                            case 4:
                                // White band 5 pixels above and below a small-font line ending at
                                // y 110. With a 12-pixel font it spans y 93 to 115 and the black
                                // text starts at y 98.
                                g.setColor(16777215);
                                g.fillRect(0, 110 - GameConstants.smallFont.getHeight() - 5, screenWidth, GameConstants.smallFont.getHeight() + 10);
                                g.setColor(0);
                                g.drawString("未输入手机号", 88, 110 - GameConstants.smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                                break;
                            case 5:
                                canvas.drawSoftKey(g, 0, 0);
                                canvas.drawSoftKey(g, 1, 1);
                        }
                }
        }
        // The phone box is drawn only when row 1 has focus in canvas state 4. Its position comes
        // from row 1 and the check image height, so both must be loaded.
        switch (this.canvas.getState()) {
            case 4:
                switch (optionRow) {
                    case ROW_PHONE:
                        int boxH = 30;
                        int boxW = 120;
                        int boxX = this.items[1].left - 2;
                        int boxY = this.items[1].top + (this.items[1].height - this.checkImage.getHeight() >> 1) + GameConstants.smallFont.getHeight() + 2;
                        g.setColor(3355647);
                        g.drawRect(boxX, boxY, boxW, boxH);
                        // The stored number is shown in yellow while idle or after a successful
                        // upload. The request status is drawn while pending, after failure, and
                        // after success.
                        switch (uploadState) {
                            case UPLOAD_IDLE:
                                if (RecordText.mobile.length() > 0) {
                                    g.setColor(16776960);
                                    g.drawString(RecordText.mobile, this.textX, boxY + 10, 0);
                                }
                                break;
                            case UPLOAD_PENDING:
                            case UPLOAD_FAILED:
                                if (RecordText.instance.hasStatus()) {
                                    RecordText.instance.drawStatus(g);
                                }
                                break;
                            case UPLOAD_OK:
                                if (RecordText.mobile.length() > 0) {
                                    g.setColor(16776960);
                                    g.drawString(RecordText.mobile, this.textX, boxY + 10, 0);
                                }

                                if (RecordText.instance.hasStatus()) {
                                    RecordText.instance.drawStatus(g);
                                }
                                break;
                        }
                }
        }

        // Soft keys follow the canvas state. On the phone row, only the idle upload state draws
        // any, and the upload label appears only when a number is stored.
        switch (this.canvas.getState()) {
            case 4:
                switch (optionRow) {
                    case ROW_SOUND:
                        this.canvas.drawSoftKey(g, 1, 1);
                        break;
                    case ROW_PHONE:
                        switch (uploadState) {
                            case UPLOAD_IDLE:
                                if (RecordText.mobile.length() == 0) {
                                    this.canvas.drawSoftKey(g, 1, 1);
                                    break;
                                }

                                if (this.canvas.getState() != 14) {
                                    g.drawString("上传手机号", 0, screenHeight - GameConstants.smallFont.getHeight(), 0);
                                }

                                this.canvas.drawSoftKey(g, 1, 1);
                                break;
                            default:
                        }
                        break;
                    default:
                }
                break;
            case 6:
                this.canvas.drawSoftKey(g, 1, 1);
                break;
            case 7:
            case 14:
            case 15:
            case 17:
                this.canvas.drawSoftKey(g, 0, 0);
                this.canvas.drawSoftKey(g, 1, 1);
                break;
            case 8:
            case 9:
            case 16:
                this.canvas.drawSoftKey(g, 1, 1);
                break;
            case 13:
                this.canvas.drawSoftKey(g, 0, 0);
                break;
            case 18:
                this.canvas.drawSoftKey(g, 1, 1);
        }
    }

    /**
     * Wraps both ways: with 3 rows, -1 becomes 2 and 3 becomes 0, and any negative value goes to
     * the last row. Rows and flags must be non-null, and the old selectedIndex must be within
     * them.
     */
    public void moveSelection(int newIndex) {
        if (newIndex < 0) {
            newIndex = this.items.length - 1;
        } else {
            newIndex %= this.items.length;
        }

        // When the index does not change, for example on a one-row list, focus is not cycled.
        if (selectedIndex != newIndex) {
            this.selectedFlags[selectedIndex] = false;
            this.items[selectedIndex].unfocus();
            selectedIndex = newIndex;
            this.selectedFlags[selectedIndex] = true;
            this.items[selectedIndex].focus();
        }

    }

    /**
     * Returns the shared static index, which is the carousel position in carousel mode.
     */
    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Handles one frame of input for the panel modes. The result depends on mode, the canvas state
     * and, for some screens, subState, optionRow or uploadState. Several branches return early, so
     * later checks in the same frame are skipped.
     */
    public int updateState() {
        int action = -1;
        switch (this.mode) {
            case 2:
                // Uses held keys, so the text keeps scrolling while the key stays down, unlike the
                // pressed-key list navigation.
                if (this.canvas.isKeyHeld(8200)) {
                    this.infoBox.scrollUp();
                } else if (this.canvas.isKeyHeld(16896)) {
                    this.infoBox.scrollDown();
                } else if (this.canvas.isKeyPressed(655424)) {
                    // On the state-17 text screen, confirm records the current score under
                    // RecordText.nick unless the game mode is 2, then returns 3.
                    if (this.canvas.getState() == 17) {
                        if (MainCanvas.getGameScreen().getMode() != 2) {
                            HighScores.initials = RecordText.nick;
                            HighScores.maybeRecordScore(MainCanvas.getGameScreen().getScore(), MainCanvas.getGameScreen().getMode());
                        }

                        action = 3;
                    }
                } else if (this.canvas.isKeyPressed(flagSoftRight)) {
                    if (this.canvas.getState() == 8) {
                        action = 7;
                    } else if (this.canvas.getState() == 9) {
                        action = 3;
                    } else if (this.canvas.getState() == 18) {
                        action = 3;
                    } else if (this.canvas.getState() == 6) {
                        action = 5;
                    } else if (this.canvas.getState() == 17) {
                        action = 13;
                    } else if (this.canvas.getState() == 16) {
                        action = 15;
                    }
                }
                break;
            case 3:
                // Lists with no rows ignore all keys, including the soft keys.
                if (this.items != null && this.items.length > 0) {
                    switch (this.canvas.getState()) {
                        case 4:
                            if (this.canvas.isKeyPressed(flagSoftRight)) {
                                action = 3;
                            } else if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            } else if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                            break;
                        case 5:
                            switch (this.rankingPage) {
                                case 0:
                                    // Key 98464 flips between the pages within this frame. The
                                    // rest of the frame then runs the handling for the page that
                                    // was current when the switch was entered.
                                    if (this.canvas.isKeyPressed(98464)) {
                                        this.subState = 0;
                                        this.setTitle(UiStrings.networkRankingText);
                                        this.rankingPage = PAGE_NETWORK;
                                    }

                                    if (this.canvas.isKeyPressed(655424)) {
                                        return 6;
                                    } else if (this.canvas.isKeyPressed(8200)) {
                                        this.moveSelection(selectedIndex - 1);
                                    } else if (this.canvas.isKeyPressed(16896)) {
                                        this.moveSelection(selectedIndex + 1);
                                    }
                                    break;
                                case 1:
                                    if (this.canvas.isKeyPressed(98464)) {
                                        this.setTitle(UiStrings.localRankingText);
                                        this.rankingPage = PAGE_LOCAL;
                                    }

                                    // Network page flow: confirm with no stored number goes to 4.
                                    // Otherwise the request starts and 1 polls
                                    // RecordText.connecting until it ends, then moves to 2 or 3 by
                                    // Bootstrap.isSuccess.
                                    switch (this.subState) {
                                        case 0:
                                            if (this.canvas.isKeyPressed(655424)) {
                                                if (RecordText.mobile.length() == 0) {
                                                    this.subState = 4;
                                                } else {
                                                    Bootstrap.startConnect(3);
                                                    this.subState = 1;
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (!RecordText.connecting) {
                                                if (Bootstrap.isSuccess()) {
                                                    this.subState = 2;
                                                } else {
                                                    this.subState = 3;
                                                }
                                            }
                                            break;
                                        case 2:
                                            // After success, any key ends the connection and
                                            // unlocks the list in subState 5. After failure, it
                                            // ends the connection and goes back to waiting for
                                            // confirm.
                                            if (this.canvas.isKeyPressed(flagAllKeys)) {
                                                this.subState = 5;
                                                RecordText.instance.cancelConnect();
                                            }
                                            break;
                                        case 3:
                                            if (this.canvas.isKeyPressed(flagAllKeys)) {
                                                this.subState = 0;
                                                RecordText.instance.cancelConnect();
                                            }
                                            break;
                                        case 4:
                                            if (this.canvas.isKeyPressed(flagAllKeys)) {
                                                this.subState = 0;
                                            }
                                            break;
                                        case 5:
                                            if (this.canvas.isKeyPressed(655424)) {
                                                return 6;
                                            } else if (this.canvas.isKeyPressed(8200)) {
                                                this.moveSelection(selectedIndex - 1);
                                            } else if (this.canvas.isKeyPressed(16896)) {
                                                this.moveSelection(selectedIndex + 1);
                                            }
                                            break;
                                    }
                                    break;
                            }

                            // Checked after the page handling whatever the subState, so the right
                            // soft key returns 3 even while a request is pending.
                            if (this.canvas.isKeyPressed(flagSoftRight)) {
                                action = 3;
                            }
                            break;
                        case 7:
                            if (this.canvas.isKeyPressed(655424)) {
                                action = 8;
                            } else if (this.canvas.isKeyPressed(flagSoftRight)) {
                                action = 3;
                            } else if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            } else if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                            break;
                        case 13:
                            // cases fall through; each one re-checks the confirm key
                            switch (selectedIndex) {
                                // For a row from 0 to 4 the result depends only on that row,
                                // because confirm is either pressed for the whole frame or not.
                                // The fall-through only reaches further checks when confirm is not
                                // pressed.
                                case 0:
                                    if (this.canvas.isKeyPressed(655424)) {
                                        return 12;
                                    }
                                case 1:
                                    if (this.canvas.isKeyPressed(655424)) {
                                        return 14;
                                    }
                                case 2:
                                    if (this.canvas.isKeyPressed(655424)) {
                                        return 15;
                                    }
                                case 3:
                                    if (this.canvas.isKeyPressed(655424)) {
                                        // In puzzle mode row 3 refreshes the board and returns 12.
                                        // Otherwise it returns 17, like row 4.
                                        if (this.puzzleMode) {
                                            MainCanvas.getGameScreen().refreshBoard();
                                            return 12;
                                        }

                                        return 17;
                                    }
                                case 4:
                                    if (this.canvas.isKeyPressed(655424)) {
                                        return 17;
                                    }
                                    break;
                            }

                            // Reached only without confirm, or for rows above 4, so moving and
                            // choosing never happen in the same frame.
                            if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            } else if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                            break;
                        case 14:
                            if (this.canvas.isKeyPressed(flagSoftRight)) {
                                action = 13;
                            } else if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            } else if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                            break;
                        case 15:
                            if (this.canvas.isKeyPressed(655424)) {
                                action = 16;
                            } else if (this.canvas.isKeyPressed(flagSoftRight)) {
                                action = 13;
                            } else if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            } else if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                    }
                }
                break;
            case 4:
                if (this.items != null && this.items.length > 0) {
                    switch (this.canvas.getState()) {
                        case 4:
                            switch (optionRow) {
                                case ROW_SOUND:
                                    // Toggles the focused row's flag, applies it to
                                    // MusicPlayer.enabled and saves it through HighScores. A sound
                                    // plays only when sound was just switched on.
                                    if (this.canvas.isKeyPressed(131136)) {
                                        this.checkedFlags[selectedIndex] = !this.checkedFlags[selectedIndex];
                                        MusicPlayer.enabled = this.checkedFlags[selectedIndex];
                                        if (MusicPlayer.enabled) {
                                            this.canvas.playSound(263);
                                        }

                                        HighScores.setFlag(HighScores.soundFlag, MusicPlayer.enabled);
                                        HighScores.saveSafely();
                                    }
                                    break;
                                case ROW_PHONE:
                                    switch (uploadState) {
                                        case UPLOAD_IDLE:
                                            // Key 131136 on the idle phone row returns 104 at
                                            // once, skipping the optionRow sync and the navigation
                                            // below for this frame.
                                            if (this.canvas.isKeyPressed(131136)) {
                                                this.phoneCanvas.state = 0;
                                                return 104;
                                            }
                                            // Upload is only offered when a phone number is set.
                                            // It then moves to UPLOAD_PENDING, which polls the
                                            // request as in the network page.
                                            if (RecordText.mobile.length() > 0 && this.canvas.isKeyPressed(flagSoftLeft)) {
                                                Bootstrap.startConnect(2);
                                                uploadState = UPLOAD_PENDING;
                                            }
                                            break;
                                        case UPLOAD_PENDING:
                                            // Polls each frame until RecordText.connecting clears,
                                            // then records the outcome. Any key in OK or FAILED
                                            // ends the connection and returns to idle.
                                            if (!RecordText.connecting) {
                                                if (Bootstrap.isSuccess()) {
                                                    uploadState = UPLOAD_OK;
                                                } else {
                                                    uploadState = UPLOAD_FAILED;
                                                }
                                            }
                                            break;
                                        case UPLOAD_OK:
                                        case UPLOAD_FAILED:
                                            if (this.canvas.isKeyPressed(flagAllKeys)) {
                                                uploadState = UPLOAD_IDLE;
                                                RecordText.instance.cancelConnect();
                                            }
                                            break;
                                    }
                                    break;
                            }

                            // optionRow follows the focused row after input is handled, so a
                            // row change takes effect on the next frame.
                            switch (selectedIndex) {
                                case ROW_SOUND:
                                    optionRow = ROW_SOUND;
                                    break;
                                case ROW_PHONE:
                                    optionRow = ROW_PHONE;
                            }

                            // Up and down are separate ifs here, not an else-if chain, so pressing
                            // both in one frame moves back and then forward again.
                            if (this.canvas.isKeyPressed(flagSoftRight)) {
                                return 3;
                            }

                            if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            }

                            if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                            break;
                        case 5:
                            if (this.canvas.isKeyPressed(flagSoftRight)) {
                                return 3;
                            }

                            if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            }

                            if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                            break;
                        case 7:
                            // In canvas state 7, the check list returns 3 on the first frame it is
                            // updated.
                            if (this.canvas.getState() == 7) {
                                return 3;
                            }

                            if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            }

                            if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                            break;
                        case 14:
                            // The state-14 screen toggles sound with key 655424 instead of 131136,
                            // with the same save and sound behaviour as the option row, and the
                            // right soft key gives 13.
                            if (this.canvas.isKeyPressed(655424)) {
                                this.checkedFlags[selectedIndex] = !this.checkedFlags[selectedIndex];
                                MusicPlayer.enabled = this.checkedFlags[selectedIndex];
                                if (MusicPlayer.enabled) {
                                    this.canvas.playSound(263);
                                }

                                HighScores.setFlag(HighScores.soundFlag, MusicPlayer.enabled);
                                HighScores.saveSafely();
                            }

                            if (this.canvas.isKeyPressed(flagSoftRight)) {
                                action = 13;
                            }
                            break;
                        case 15:
                            if (this.canvas.isKeyPressed(flagSoftRight)) {
                                return 13;
                            }

                            if (this.canvas.isKeyPressed(8200)) {
                                this.moveSelection(selectedIndex - 1);
                            }

                            if (this.canvas.isKeyPressed(16896)) {
                                this.moveSelection(selectedIndex + 1);
                            }
                    }
                }
        }

        // Reached when no branch returned early. It holds -1 unless a key chose an action above.
        return action;
    }
}
