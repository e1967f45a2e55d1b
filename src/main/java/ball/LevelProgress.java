/*
 * A single shared instance tracks, for each of three game modes, the stage currently chosen and
 * how far the player has unlocked. It also runs the scrolling stage-select map. attach must be
 * called before handleInput or paint, since both use the canvas. Progress changes save through
 * HighScores whenever the unlocked stage grows.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelProgress implements GameConstants {

	private MainCanvas canvas;

	private Image mapImage;
	private Image bubbleImages[];

	/**
	 * currentStages is the selected stage for each mode, and unlockedStages is how far each mode
	 * has been unlocked. An unlocked value of 12 means every stage is open.
	 */
	private int currentStages[] = new int[3];
	public int unlockedStages[] = new int[3];

	public static final int stageCount = 12;
	private int modeIndex;
	private static LevelProgress instance = new LevelProgress();
	public long frameCounter;
	int scrollX, scrollY;
	long startTime, elapsedTime;

	private LevelProgress() {
	}

	public void attach(MainCanvas canvas) {
		this.canvas = canvas;
		resetCurrentStages();
	}

	/**
	 * When every stage is unlocked, selection starts again at stage 0; otherwise it starts at the
	 * furthest unlocked stage.
	 */
	public void resetCurrentStages() {
		for (int i = 0; i < 3; i++) {
			if (unlockedStages[i] == stageCount) {
				currentStages[i] = 0;
			}else{
				currentStages[i] = unlockedStages[i];
			}
		}
	}

	public static LevelProgress getInstance() {
		return instance;
	}

	public void setProgress(int mode, int level) {
		currentStages[mode] = level;
	}

	/**
	 * Mode 3 has no entry of its own and always reports stageCount.
	 */
	public int getProgress(int mode) {
		if (mode == 3) {
			return stageCount;
		} else {
			return currentStages[mode];
		}
	}

	/**
	 * Below stage 11, moving on can raise the unlocked count by one: from current 4 with 4
	 * unlocked, both become 5 and the progress is saved. Clearing stage 11 wraps the selection to
	 * 0 and marks all 12 stages unlocked.
	 */
	public void advanceProgress(int mode) {
		if (currentStages[mode] < maxProgress) {
			currentStages[mode]++;
			if (currentStages[mode] > unlockedStages[mode]) {
				unlockedStages[mode]++;
				HighScores.saveSafely();
			}
		} else {
			currentStages[mode] = 0;
			if (unlockedStages[mode] < stageCount) {
				unlockedStages[mode] = stageCount;
				HighScores.saveSafely();
			}
		}
	}

	public void setModeIndex(int modeIndex) {
		this.modeIndex = modeIndex;
	}

	/**
	 * Returns 101 to confirm the stage, 3 to go back, or -1 otherwise. Down wraps from 0 to the
	 * highest reachable stage, which is 11 once all twelve are unlocked. Up wraps back to 0 past
	 * the unlocked stage or past 11.
	 */
	public int handleInput(long dtMs) {
		if (canvas.isKeyPressed(flagSoftLeft | flagFire | flagNum5)) {
			return 101;
		} else if (canvas.isKeyPressed(flagSoftRight)) {
			return 3;
		} else if (canvas.isKeyPressed(flagDown | flagNum8)) {
			if (currentStages[modeIndex] > 0) {
				currentStages[modeIndex]--;
			} else {
				if (unlockedStages[modeIndex] == stageCount){
					currentStages[modeIndex] = unlockedStages[modeIndex] - 1;
				}else{
					currentStages[modeIndex] = unlockedStages[modeIndex];
				}
				
			}
		} else if (canvas.isKeyPressed(flagUp | flagNum2)) {
			if (currentStages[modeIndex] < unlockedStages[modeIndex] && currentStages[modeIndex] < maxProgress) {
				currentStages[modeIndex]++;
			} else {
				currentStages[modeIndex] = 0;
			}
		}
		return -1;
	}

	public void release() {
		mapImage = null;
		bubbleImages = null;
		System.gc();
	}

	public void loadImages() {
		System.gc();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mapImage == null) {
			mapImage = GameUtils.loadImage("map.png");
		}

		if (bubbleImages == null) {
			bubbleImages = new Image[3];
			for (int i = 0; i < bubbleImages.length; i++) {
				bubbleImages[i] = GameUtils.loadImage("bo" + i + ".png");
			}
		}
	}

	/**
	 * Tiles the map 2×2 and shifts it one pixel up and left whenever the elapsed milliseconds are
	 * even, snapping back to 0 after one full image width or height so the scrolling seems
	 * endless.
	 */
	public void paint(Graphics g) {
		// Draw map
		int w = mapImage.getWidth();
		int h = mapImage.getHeight();
		int x = 2;
		int y = 2;
		elapsedTime = (System.currentTimeMillis() - startTime);
		if (elapsedTime % 2 == 0) {
			scrollX--;
			if (scrollX < (-(x - 1) * w)) {
				scrollX = 0;
			}
			scrollY--;
			if (scrollY < (-(y - 1) * h)) {
				scrollY = 0;
			}
		}
		int i, j;
		int ix, jy;
		for (i = 0; i < x; i++) {
			for (j = 0; j < y; j++) {
				ix = j * w;
				jy = i * h;
				g.drawImage(mapImage, ix + scrollX, jy + scrollY, 0);
			}
		}

		for (i = 0; i < stageCount; i++) {
			int index = 0;
			// Stages below the unlocked count use bubble 1, and locked stages use bubble 0.
			if (i < unlockedStages[modeIndex]) {
				index = 1;
			}
			g.drawImage(bubbleImages[index], bubblePositions[i * 2], bubblePositions[i * 2 + 1], Graphics.VCENTER | Graphics.HCENTER);
		}
		// The marker over the selected stage shows for 5 of every 10 paints, which makes it blink.
		if (frameCounter++ % 10 < 5) {
			g.drawImage(bubbleImages[2], bubblePositions[currentStages[modeIndex] * 2], bubblePositions[currentStages[modeIndex] * 2 + 1], Graphics.VCENTER | Graphics.HCENTER);
		}

		canvas.drawSoftKey(g, 0, 0);
		canvas.drawSoftKey(g, 1, 1);
	}

}
