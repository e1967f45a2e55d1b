/*
 * Keeps level progress for three slots as a singleton and draws the level-select map. `maxLevels`
 * holds each slot's unlocked count, with 12 meaning fully cleared, and `currentLevels` holds the
 * selection in the range 0..11. `attach` stores the view and derives the selections, `update`
 * moves the selection with keys and returns a command code, and `advance` steps forward after a
 * level and saves through `Settings` when the unlock count grows. `load` must precede `paint`, and
 * `release` frees the images.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 进度管理类
 * 管理游戏关卡进度和动画显示
 */
public class ProgressManager implements GameConstants {
    private GameView game; // 游戏视图
    private Image mapImage; // 地图图片
    private Image[] planetImages = new Image[4]; // 星球图片
    private Image[] bubbleImages; // 气泡图片
    private int[] currentLevels = new int[3]; // 当前关卡
    public int[] maxLevels = new int[3]; // 最大关卡
    public static final int MAX_LEVEL = 12; // 最大关卡数
    private int slot; // 槽位
    /**
     * The instance is created eagerly, so `getInstance` never returns null.
     */
    private static ProgressManager INSTANCE = new ProgressManager(); // 进度管理器实例
    public long frameCounter; // 帧计数器
    int scrollX; // X轴滚动
    int scrollY; // Y轴滚动
    long startTime; // 开始时间
    long elapsed; // 已用时间

    /**
     * 私有构造方法
     */
    private ProgressManager() {}

    /**
     * 附加游戏视图
     * @param game 游戏视图
     */
    public void attach(GameView game) {
        this.game = game;
        syncCurrent();
    }

    /**
     * 同步当前关卡
     */
    public void syncCurrent() {
        for (int i = 0; i < 3; i++) {
            // A fully cleared slot restarts the selection at the first level; otherwise the
            // selection is set to the unlocked count. For example, max 5 gives current 5.
            if (maxLevels[i] == 12) {
                currentLevels[i] = 0;
            } else {
                currentLevels[i] = maxLevels[i];
            }
        }
    }

    /**
     * 获取进度管理器实例
     * @return 进度管理器实例
     */
    public static ProgressManager getInstance() {
        return INSTANCE;
    }

    /**
     * 设置当前关卡
     * @param index 索引
     * @param level 关卡
     */
    public void setCurrent(int index, int level) {
        this.currentLevels[index] = level;
    }

    /**
     * 获取当前关卡
     * @param index 索引
     * @return 关卡
     */
    public int getCurrentLevel(int index) {
        // Index 3 always reports 12 and does not read the arrays, which makes its background group
        // 12 / 4 = 3.
        if (index == 3) {
            return 12;
        }
        return this.currentLevels[index];
    }

    /**
     * 进度推进
     * @param index 索引
     */
    public void advance(int index) {
        // Below the last level, the selection moves forward and unlocks one more level (saving it)
        // when it passes the max; for example, current 4 with max 4 becomes 5 and 5. From level
        // 11, the selection wraps to 0 and the slot is marked fully cleared at 12.
        if (currentLevels[index] < 11) {
            currentLevels[index]++;
            if (currentLevels[index] > maxLevels[index]) {
                maxLevels[index]++;
                Settings.save();
            }
        } else {
            currentLevels[index] = 0;
            if (maxLevels[index] < 12) {
                maxLevels[index] = 12;
                Settings.save();
            }
        }
    }

    /**
     * 设置槽位
     * @param slot 槽位
     */
    public void setSlot(int slot) {
        this.slot = slot;
    }

    /**
     * 更新进度管理逻辑
     * @param deltaTime 增量时间
     * @return 状态码
     */
    public int update(long deltaTime) {
        // Keys are tested in order, and the first match returns.
        if (game.isPressed(655424)) {
            return CMD_BACK;
        }
        if (this.game.isPressed(GameConstants.KEY_MENU)) {
            return STATE_PAUSED;
        }
        // Stepping down from 0 wraps to the last reachable level: 11 when the slot is cleared,
        // otherwise the unlocked count.
        if (this.game.isPressed(16896)) {
            if (currentLevels[slot] > 0) {
                currentLevels[slot]--;
            } else if (maxLevels[slot] == 12) {
                currentLevels[slot] = maxLevels[slot] - 1;
            } else {
                currentLevels[slot] = maxLevels[slot];
            }
        } else if (this.game.isPressed(8200)) {
            // Stepping up stops at the smaller of the max and 11 and then wraps to 0; for example,
            // max 3 with current 3 wraps to 0.
            if (currentLevels[slot] < maxLevels[slot] && currentLevels[slot] < 11) {
                currentLevels[slot]++;
            } else {
                currentLevels[slot] = 0;
            }
        }
        // `NONE_INDEX` tells the caller to stay on this screen.
        return NONE_INDEX;
    }

    /**
     * 释放资源
     */
    public void release() {
        mapImage = null;
        for (int i = 0; i < planetImages.length; i++) {
            planetImages[i] = null;
        }
        bubbleImages = null;
        System.gc();
    }

    /**
     * 加载资源
     */
    public void load() {
        // The collector is run and given a short pause before the map images are loaded.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (mapImage == null) {
            mapImage = ImageLoader.loadImage("map.png");
        }
        // Images are loaded only where missing, so calling `load` again reuses those already held.
        for (int i = FIRST_INDEX; i < planetImages.length; i++) {
            if (planetImages[i] == null) {
                planetImages[i] = ImageLoader.loadImage(new StringBuffer().append("xingqiu_").append(i).append(".png").toString());
            }
        }
        if (bubbleImages == null) {
            bubbleImages = new Image[3];
            for (int i = FIRST_INDEX; i < bubbleImages.length; i++) {
                bubbleImages[i] = ImageLoader.loadImage(new StringBuffer().append("bo").append(i).append(".png").toString());
            }
        }
    }

    /**
     * 绘制进度管理画面
     * @param g 图形对象
     */
    public void paint(Graphics g) {
        int width = mapImage.getWidth();
        int height = mapImage.getHeight();
        // The map is tiled `KEY_PAIR` by `KEY_PAIR`, so the shifted copies still cover the screen
        // while it scrolls.
        int tilesY = KEY_PAIR;
        int tilesX = KEY_PAIR;
        elapsed = System.currentTimeMillis() - startTime;
        // The map scrolls one pixel diagonally only when the elapsed milliseconds divide evenly by
        // `KEY_PAIR`. Each axis snaps back to 0 after moving one tile short of the grid.
        if (elapsed % KEY_PAIR == 0L) {
            scrollX--;
            if (scrollX < -((tilesY - 1) * width)) {
                scrollX = 0;
            }
            scrollY--;
            if (scrollY < -((tilesX - 1) * height)) {
                scrollY = 0;
            }
        }
        for (int j = FIRST_INDEX; j < tilesY; j++) {
            for (int k = FIRST_INDEX; k < tilesX; k++) {
                g.drawImage(mapImage, scrollX + k * width, scrollY + j * height, ANCHOR_NONE);
            }
        }
        g.drawImage(planetImages[0], 2, 6, ANCHOR_NONE);
        g.drawImage(planetImages[1], 167, 70, ANCHOR_NONE);
        g.drawImage(planetImages[2], 13, 144, ANCHOR_NONE);
        g.drawImage(planetImages[3], 137, 212, ANCHOR_NONE);
        // All 12 level bubbles are drawn, centred on the x,y pairs in `BUBBLE_POSITIONS`. Levels
        // below the slot's max use the unlocked image.
        for (int i = FIRST_INDEX; i < 12; i++) {
            int bubble = FIRST_INDEX;
            if (i < maxLevels[slot]) {
                bubble = STATE_READY;
            }
            g.drawImage(bubbleImages[bubble], BUBBLE_POSITIONS[i * KEY_PAIR], BUBBLE_POSITIONS[i * KEY_PAIR + 1], 1|ANCHOR_VCENTER);
        }
        // The selection marker blinks: it is drawn on 5 of every 10 paints because `frameCounter`
        // increases on each call.
        if (frameCounter++ % 10L < 5L) {
            g.drawImage(bubbleImages[2],BUBBLE_POSITIONS[currentLevels[slot] * KEY_PAIR],
            BUBBLE_POSITIONS[currentLevels[slot] * KEY_PAIR + 1],1|ANCHOR_VCENTER);
        }
        game.drawSoftKey(g, 0, 0);
        game.drawSoftKey(g, 1, STATE_READY);
    }
}
