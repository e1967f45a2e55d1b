/*
 * Level-select map kept as one shared instance across three stages of 12 levels each.
 * currentLevels holds each stage's selected level and maxLevels how many are unlocked, with 12
 * meaning the stage is complete. update moves the selection for the stage chosen by setIndex and
 * returns 101 to start or 3 to leave. advance moves forward after a clear and saves through
 * HighScores when the unlock count grows. load must run before paint, which draws a scrolling
 * tiled background, clouds, level markers and a blinking cursor.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WorldMap implements GameConstants {
	private MainCanvas canvas;
	private Image mapImage;
	private Image[] cloudImages = new Image[4];
	private Image[] ballImages;
	private int[] currentLevels = new int[3];

	// 拥有的关卡数
	public int[] maxLevels = new int[3];

	public final static int LEVEL_COUNT = 12;
	/**
	 * Stage that update and paint act on; set through setIndex.
	 */
	private int index;

	private WorldMap() {

	}

	public void init(MainCanvas mainCanvas) {
		canvas = mainCanvas;

		syncLevels();

	}

	/**
	 * A completed stage selects level 0; any other stage selects maxLevels, its next unplayed
	 * level (max 5 selects 5).
	 */
	public void syncLevels() {
		for (int i = 0; i < 3; i++) {
			if (maxLevels[i] == LEVEL_COUNT) {
				currentLevels[i] = 0;
			} else {
				this.currentLevels[i] = this.maxLevels[i];
			}
		}
	}

	private static WorldMap instance = new WorldMap();

	public static WorldMap getInstance() {
		return instance;
	}

	public void setLevel(int stage, int level) {
		this.currentLevels[stage] = level;
	}

	// 获取当前选择的关卡
	public int getLevel(int stage) {
		// Stage 3 returns 12 without touching the arrays, which hold only three stages.
		if (stage == 3) {
			return this.LEVEL_COUNT;
		}

		return this.currentLevels[stage];
	}

	/**
	 * From current 4 with max 4: current becomes 5, max becomes 5, and the game saves. At level 11
	 * of an unfinished stage, selection wraps to 0 and max becomes 12. If the stage is already
	 * complete, nothing changes.
	 */
	public void advance(int stage) {
		if (this.currentLevels[stage] < this.LEVEL_COUNT - 1) {
			this.currentLevels[stage]++;
			if (this.currentLevels[stage] > this.maxLevels[stage]) {
				this.maxLevels[stage]++;
				HighScores.saveSafely();
			}

		} else if (this.maxLevels[stage] < this.LEVEL_COUNT) {
			this.currentLevels[stage] = 0;
			maxLevels[stage] = this.LEVEL_COUNT;
			HighScores.saveSafely();
		}

	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Only one key acts per call, checked in order: confirm, right soft key, down, up.
	 */
	public int update(long elapsedMs) {
		if (this.canvas.isKeyPressed(
				flagSoftLeft | flagFire | flagNum5)) {
			return 101;
		} else if (canvas.isKeyPressed(flagSoftRight)) {
			return 3;
		} else if (this.canvas.isKeyPressed(flagDown | flagNum8)) {
			// previous level, wrapping to the last reachable one
			if (this.currentLevels[this.index] > 0) {
				--this.currentLevels[this.index];
			} else if (maxLevels[this.index] == this.LEVEL_COUNT) {
				this.currentLevels[this.index] = this.maxLevels[this.index] - 1;
			} else {
				this.currentLevels[this.index] = this.maxLevels[this.index];
			}
		} else if (this.canvas.isKeyPressed(flagUp | flagNum2)) {
			// next level, wrapping to the first one
			if (this.currentLevels[this.index] < this.maxLevels[this.index]
					&& this.currentLevels[this.index] < this.LEVEL_COUNT - 1) {
				++this.currentLevels[this.index];
			} else {
				// Up stops at maxLevels or level 11 and then wraps to 0.
				this.currentLevels[this.index] = 0;
			}
		}

		return -1;
	}

	public void unload() {
		this.mapImage = null;
		for (int i = 0; i < this.cloudImages.length; ++i) {
			this.cloudImages[i] = null;
		}

		this.ballImages = null;
		System.gc();
	}

	public void load() {
		System.gc();
		try { // Call Thread.sleep
		    Thread.sleep( 100 );
		  } // Catch and handle the InterruptedException
		  catch (InterruptedException ex) {
		    ex.printStackTrace();
		  }
		if (this.mapImage == null) {
			this.mapImage = GameUtils.loadImage("map.png");
		}

		// Only empty slots reload, so repeated calls to load are cheap.
		for (int i = 0; i < this.cloudImages.length; ++i) {
			if (this.cloudImages[i] == null) {
				this.cloudImages[i] = GameUtils.loadImage("xingqiu_" + i
						+ ".png");
			}
		}

		if (this.ballImages == null) {
			this.ballImages = new Image[3];
			for (int i = 0; i < this.ballImages.length; ++i) {
				this.ballImages[i] = GameUtils.loadImage("bo" + i + ".png");
			}
		}
	}

	public long frame;
	int offsetX;
	int offsetY;
	long startTime;
	long elapsed;

	public void paint(Graphics g) {
		int imgW = mapImage.getWidth();
		int imgH = mapImage.getHeight();
		int padX = 2;
		int padY = 2;

		// The scroll steps only when the elapsed milliseconds are even, so its speed depends on
		// when paint runs.
		elapsed = (System.currentTimeMillis() - this.startTime);
		// scroll the tiled background
		if ((elapsed % 2) == 0) {
			offsetX--;
			// With 2x2 tiles, an offset past one image width snaps back to 0 and the second tile
			// takes over.
			if (offsetX < -((padX - 1) * imgW)) {
				offsetX = 0;
			}

			offsetY--;
			if (offsetY < -((padY - 1) * imgH)) {
				offsetY = 0;
			}
		}

		for (int i = 0; i < padY; i++) {
			for (int j = 0; j < padX; j++) {
				int x = offsetX + j * imgW;
				int y = offsetY + i * imgH;
				g.drawImage(this.mapImage, x, y, 0);
			}

		}

		g.drawImage(this.cloudImages[0], 40, 0, 0);
		g.drawImage(this.cloudImages[1], 250, 38, 0);
		g.drawImage(this.cloudImages[2], 25, 80, 0);
		g.drawImage(this.cloudImages[3], 217, 132, 0);
		// level markers: reached levels use the second image
		for (int level = 0; level < LEVEL_COUNT; ++level) {
			int imageIndex = 0;
			if (level < this.maxLevels[this.index]) {
				++imageIndex;
			}

			g.drawImage(this.ballImages[imageIndex], this.bubblePositions[level * 2],
					this.bubblePositions[level * 2 + 1], 2 | 1);
		}

		// The cursor shows for 5 of every 10 paint calls, which makes it blink.
		if ((this.frame++ % 10) < 5) {
			g.drawImage(this.ballImages[2],
					this.bubblePositions[currentLevels[index] * 2],
					this.bubblePositions[currentLevels[index] * 2 + 1],
					2 | 1);
		}

		canvas.drawSoftKey(g, 0, 0);
		canvas.drawSoftKey(g, 1, 1);

	}
}
