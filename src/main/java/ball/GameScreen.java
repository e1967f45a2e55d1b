/*
 * Runs one round of play and its end screen. update advances a fixed sequence of states,
 * modePlaying → modeEnding → modeRecording → modeResult, and returns a status code to the caller
 * whenever a screen change is needed. While playing, it drives the board and the time bar. paint
 * draws whichever view matches the current state. loadResources must run after buildUi, because it
 * uses the panels buildUi creates; unloadResources drops the images again.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ranking.RecordText;

final class GameScreen extends BaseScreen implements GameConstants {

	static final int labelNone = 0, labelStart = labelNone + 1, labelPlay = labelStart + 1, labelEnd = labelPlay + 1;
	/**
	 * Round states kept in the inherited state byte; modeResult is 100 so that it falls outside
	 * the 2..4 range paint uses for the board.
	 */
	public static final byte modeSetA = 1, modePlaying = modeSetA + 1, modeEnding = modePlaying + 1, modeRecording = modeEnding + 1,
			modeResult = 100;
	public BoardPanel boardPanel;
	private TutorialPanel timeBar;
	private Image backgroundImage;
	private Image itemImages[];
	private Image digitImage;
	private long elapsedMs;

	int backgroundIndex = invalidValue;
	int score, barPercent, matchCount, cascadeClears, bestCascade, moveCount, cancelledSwaps, longestRun, noMoveCount;
	private MainCanvas canvas;

	private int mode;

	public GameScreen(MainCanvas canvas) {
		this.canvas = canvas;
	}

	int getScore() {
		return score;
	}

	/**
	 * Points are scaled by 10 and the total is capped at 9,999,999, the largest seven-digit score.
	 * Nothing is added while the game mode is 2.
	 */
	void addScore(int points) {
		if (getMode() != 2) {
			score += points * 10;
			if (score > 9999999) {
				score = 9999999;
			}
		}
	}

	/**
	 * Acts only while playing, so repeated calls do not restart the ending. setState resets
	 * stateTime, which update uses to time the 3500 ms pause before the score is recorded.
	 */
	void finishRound() {
		if (state == modePlaying) {
			canvas.playSound(256);

			elapsedMs = 0;
			setState(modeEnding);
		}
	}

	private void drawResultScreen(Graphics g) {
		// Clear screen
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		canvas.getMenuScreen().paintBook(g);
		g.setColor(0xffffff);
		UiStrings.drawText(titleFont, g, UiStrings.gameEndedText, panelBounds[0] + (panelBounds[2] >> 1), panelBounds[1] - titleFont.getHeight() - 2, Graphics.HCENTER | Graphics.TOP);
		int labelX = panelBounds[0] + 2;
		int valueX = panelBounds[0] + panelBounds[2] - 13;
		int textY = panelBounds[1] + 1;
		UiStrings.drawText(plainFont, g, UiStrings.scoreText, labelX, textY, Graphics.TOP | Graphics.LEFT);
		UiStrings.drawText(plainFont, g, String.valueOf(score), valueX, textY, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * The time bar is built before the board, because BoardPanel takes it in its constructor.
	 * Since subtraction binds tighter than >>, the board's x is (176 - 154) / 2 = 11, which
	 * centres the 154-pixel board.
	 */
	public void buildUi() {
		canvas.initSound();
		setBounds(0, 0, screenWidth, screenHeight);

		timeBar = new TutorialPanel(canvas, this);
		timeBar.setBounds(15, 0, bannerWidth, bannerHeight);

		boardPanel = new BoardPanel(canvas, this, timeBar);

		boardPanel.setBounds(boundsWidth - 154 >> 1, 26, 154, 154);
		boardPanel.createTiles();
	}

	/**
	 * Clears the round statistics and enters modePlaying before the board and time bar start. The
	 * score itself is kept and is cleared only by resetScore.
	 */
	public void resetGame() {
		matchCount = 0;
		barPercent = 0;
		cascadeClears = 0;
		bestCascade = 0;
		moveCount = 0;
		cancelledSwaps = 0;
		longestRun = 0;
		noMoveCount = 0;
		setState(modePlaying);
		elapsedMs = 0;

		boardPanel.startLevel();
		timeBar.start();
	}

	public void resetScore() {
		score = 0;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void paint(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, 0);
		}
		drawItemIcon(g, 0, 14, 194);

		// The board and score are drawn from play to recording.
		if (state >= modePlaying && state <= modeRecording) {
			drawScoreDigits(g);

			boardPanel.drawBoard(g);
			timeBar.paint(g);
		} else if (getState() == modeResult) {
			drawResultScreen(g);
			canvas.drawSoftKey(g, 0, 0);
		}
	}

	/**
	 * Multiplying before dividing keeps the integer result exact. A cooldown of 0 gives the full
	 * 11-pixel height, and a cooldown equal to repeatDelay gives a height of 0.
	 */
	public void drawItemIcon(Graphics g, int item, int offsetX, int offsetY) {
		// The icon is clipped from the top down as the board's progress advances
		g.setClip(offsetX, offsetY, 64, 11 - 11 * boardPanel.inputCooldown / boardPanel.repeatDelay);
		g.drawImage(itemImages[item], offsetX, offsetY, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws digits right to left from x = 170, least significant first. For a score of 305, the 5
	 * lands at 159, the 0 at 148 and the 3 at 137. Zero needs its own branch because the loop
	 * would draw nothing; the caller's clip is saved and restored around this.
	 */
	private void drawScoreDigits(Graphics g) {
		// draw score
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int offx = 170, s = score, i;
		if (s == 0) {
			offx -= digitSprites[0][2];
			g.setClip(offx, 200, digitSprites[0][2], digitSprites[zeroOffset][3]);
			g.drawImage(digitImage, offx - digitSprites[0][0], 200, 0);
		} else {
			for (; s > 0; s /= 10) {
				i = s % 10;
				offx -= digitSprites[i][2];
				g.setClip(offx, 200, digitSprites[i][2], digitSprites[i][3]);
				g.drawImage(digitImage, offx - digitSprites[i][0], 200, 0);
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Returns invalidValue to stay on this screen. Any other value, whether passed up from the
	 * board or produced by a soft key, is a code that tells the caller to switch screens.
	 */
	public int update(long dt) {
		elapsedMs += dt;

		stateTime += dt;

		if (state == modePlaying) {
			int status = boardPanel.advance(dt);
			if (status != invalidValue) {
				return status;
			}

			// The time bar does not run while the board is in its state 15.
			if (boardPanel.getState() != 15) {
				timeBar.update(dt);
			}
		} else if (state == modeRecording) {
			// Records the score once and then leaves this state at once, so the record happens a
			// single time.
			HighScores.initials = RecordText.nick;
			HighScores.maybeRecordScore(score, getMode());
			setState(modeResult);
		} else if (state == modeEnding && stateTime > 3500) {
			setState(modeRecording);
		}

		// The range covers modePlaying alone, so soft-left returns 13 only during play; on the
		// result screen it returns 3.
		if (state >= modePlaying && state < modeEnding) {
			if (canvas.isKeyPressed(flagSoftLeft)) {
				return 13;
			}
		} else if (state == modeResult) {
			if (canvas.isKeyPressed(flagSoftLeft)) {
				return 3;
			}
		}

		return invalidValue;
	}

	public void loadResources(boolean newGame) {

		// Garbage collection
		System.gc();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Four stages share a background: progress 5 gives index 1, which loads "bg2.png". The
		// image is reloaded only when the index changes or the image is missing, and the old one
		// is released first so both are never held at once.
		int bgId = LevelProgress.getInstance().getProgress(getMode()) / 4;
		if (backgroundIndex == invalidValue || backgroundIndex != bgId || backgroundImage == null) {
			backgroundImage = null;
			System.gc();
			backgroundIndex = bgId;
			backgroundImage = GameUtils.loadImage("bg" + (backgroundIndex + 1) + ".png");
		}

		if (digitImage == null) {
			digitImage = GameUtils.loadImage("number.png");
		}
		if (itemImages == null) {
			itemImages = new Image[1];
			for (int i = 0; i < itemImages.length; i++) {
				itemImages[i] = GameUtils.loadImage("daoju" + i + ".png");
			}
		}

		boardPanel.loadImages();
		timeBar.loadImages();
		// resetGame runs after every image is loaded, so the board starts with its graphics ready.
		if (newGame)
			resetGame();
	}

	public void unloadResources() {
		backgroundImage = null;
		digitImage = null;
		itemImages = null;

		boardPanel.onExit();
		timeBar.releaseImages();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void refreshBoard() {
		boardPanel.restartLevel();
	}

}
