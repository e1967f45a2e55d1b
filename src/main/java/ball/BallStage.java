/*
 * Runs one play screen of the ball game. enter builds the launcher and the ball sprite, so it must
 * run before loadResources, reset, paint or update, which all use them. loadResources then loads
 * images and can restart the counters, and update and paint are called each frame. While playing,
 * update drives the ball and launcher. In the finishing state it waits until the timer passes
 * 3500, then records the score and shows the result screen. A return other than -1 is passed back
 * to the caller.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BallStage extends BaseScreen implements GameConstants {
	static final int PHASE_0 = 0;
	static final int PHASE_1 = 1;
	static final int PHASE_2 = 2;
	static final int PHASE_3 = 3;

	public BallSprite ball;
	private GameSettings launcher;


	private Image background;

	private Image[] itemImages;
	private Image numberImage;


	/**
	 * Milliseconds added up by update; reset and checkLevelEnd set it back to zero.
	 */
	private long elapsed;

	/**
	 * -1 means no background has been loaded yet, which forces the first load in loadResources.
	 */
	int backgroundIndex = -1;

	int score;
	int hits;
	int misses;
	int clears;
	int bonus;
	int streak;
	int tries;
	int lives;

	int level;

	private int stage;
	private MainCanvas canvas;

	public final static byte STATE_IDLE = 1;

	public final static byte STATE_PLAYING = 2;

	public final static byte STATE_FINISHING = 3;
	public final static byte STATE_RECORD = 4;

	public final static byte STATE_RESULT = 100;

	public BallStage(MainCanvas g) {
		canvas = g;

	}

	int getScore() {
		return this.score;
	}

	/**
	 * Points are stored times ten and capped at 9999999, e.g. 3 points adds 30; when the stage is
	 * 2 the score does not change.
	 */
	void addScore(int points) {
		if (this.getStage() != 2) {
			this.score += points * 10;
			if (this.score > 9999999) {
				this.score = 9999999;
			}

		}
	}

	/**
	 * Acts only in the playing state (2): it plays sound 512 and moves to finishing (3), so
	 * calling it again later does not replay the sound.
	 */
	void checkLevelEnd() {
		if (this.state == 2) {
			this.canvas.playSoundIfEnabled(512);
			this.elapsed = 0;
			this.setState(((byte) 3));
		}

	}

	/**
	 * The title is drawn just above BOX_RECT, with the label at its left edge and the score
	 * right-aligned 13 px in from its right edge; anchors 16|1, 16|4 and 16|8 match MIDP's
	 * TOP|HCENTER, TOP|LEFT and TOP|RIGHT.
	 */
	private void drawResult(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		MainCanvas.getGameManager().drawBook(g);
		g.setColor(0xffffff);
		StringRes.drawText(LARGE_FONT, g, StringRes.TITLE_TEXT,
				BOX_RECT[0] + (BOX_RECT[2] >> 1), BOX_RECT[1] - LARGE_FONT.getHeight() - 2,
				16 | 1);
		int left = this.BOX_RECT[0] + 2;
		int right = (this.BOX_RECT[0] + this.BOX_RECT[2]) - 13;
		int top = this.BOX_RECT[1] + 1;
		StringRes.drawText(GameConstants.NUMBER_FONT, g, StringRes.LABEL_TEXT,
				left, top, 16 | 4);
		StringRes.drawText(GameConstants.NUMBER_FONT, g,
				String.valueOf(this.score), right, top, 16 | 8);
	}

	public void enter() {
		this.canvas.initSettings();
		this.setBounds(0, 0, 320, 240);
		this.launcher = new GameSettings(this.canvas, this);
		this.launcher.setBounds(LAUNCHER_X, LAUNCHER_Y, LAUNCHER_WIDTH, LAUNCHER_HEIGHT);
		this.ball = new BallSprite(this.canvas, this, launcher);
		// Centres the 210-wide ball area horizontally: with width 320, x = (320 - 210) >> 1 = 55.
		this.ball.setBounds(((width - 210) >> 1), 15,
				210, 210);
		this.ball.init();
	}

	/**
	 * Clears every counter except score, which only resetScore or setScore change, so the score
	 * carries over between resets.
	 */
	public void reset() {
		this.misses = 0;
		this.hits = 0;
		this.clears = 0;
		this.bonus = 0;
		this.streak = 0;
		this.tries = 0;
		this.lives = 0;
		this.level = 0;
		this.setState(STATE_PLAYING);
		this.elapsed = 0;
		this.ball.reset();
		this.launcher.reset();
	}

	public void resetScore() {
		this.score = 0;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public void paint(Graphics g) {
		if (this.background != null) {
			g.drawImage(this.background, 0, 0, 0);
		}
		this.drawItem(g, 0, ITEM_X, ITEM_Y);
		// States 2 to 4 draw the play field and state 100 draws the result screen; any other state
		// shows only the background and item.
		if (this.state >= STATE_PLAYING && this.state <= STATE_RECORD) {
			drawScore(g);

			this.ball.draw(g);

			this.launcher.draw(g);
		} else if (this.getState() == STATE_RESULT) {
			this.drawResult(g);
			this.canvas.drawSoftKey(g, 0, 0);
		}
	}

	/**
	 * The visible width shrinks as ball.progress nears ball.duration, e.g. ITEM_WIDTH 60 with
	 * progress 15 of 60 shows 60 - 15 = 45 px; afterwards the clip is set to the whole screen.
	 */
	public void drawItem(Graphics g, int index, int x, int y) {
		g.setClip(x, y, ITEM_WIDTH - (ITEM_WIDTH * this.ball.progress)
				/ this.ball.duration, ITEM_HEIGHT);
		g.drawImage(this.itemImages[index], x, y, 0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	// draws the score right-aligned, digit by digit from the number strip
	private void drawScore(Graphics g) {
		// The caller's clip is saved here and restored at the end, because each digit needs its
		// own clip.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		// Digits are drawn from x = 313 leftward, lowest digit first; NUMBER_GLYPHS columns 0, 2
		// and 3 give each glyph's x in the strip, its width and its height. For a score of 120 the
		// code draws 0, then 2, then 1.
		int right = 313;
		int firstGlyph = 0;
		int value = this.score;
		// Zero needs its own branch because the while loop would draw nothing for it.
		if (value == 0) {

			int left = right - NUMBER_GLYPHS[0][2];
			g.setClip(left, 92, NUMBER_GLYPHS[0][2],
					NUMBER_GLYPHS[firstGlyph][3]);
			g.drawImage(this.numberImage, left - NUMBER_GLYPHS[0][0], 92, 0);
		} else {
			while (value > 0) {
				int digit = value % 10;

				int digitLeft = right - NUMBER_GLYPHS[digit][2];
				g.setClip(digitLeft, 92, NUMBER_GLYPHS[digit][2],
						NUMBER_GLYPHS[digit][3]);
				g.drawImage(this.numberImage, digitLeft - NUMBER_GLYPHS[digit][0],
						92, 0);
				value /= 0xa;
				right = digitLeft;
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public int update(long elapsedMs) {
		this.elapsed += elapsedMs;
		this.timer += elapsedMs;
		if (this.state == STATE_PLAYING) {
			int result = this.ball.update(elapsedMs);
			if (result == -1) {
				// When the ball is in state 15 the launcher is not updated.
				if (this.ball.getState() != 15) {
					this.launcher.update(elapsedMs);
				}
			} else {
				return result;
			}
		} else if (this.state == STATE_RECORD) {
			// Runs for only one frame: the score is recorded, then the state moves straight to
			// result.
			GameText.resultState = GameText.defaultState;
			GameText.recordResult(this.score, getStage());
			setState(STATE_RESULT);

		} else if (this.state == STATE_FINISHING) {
			if ((this.timer > 3500)) {
				setState(STATE_RECORD);
			}
		}

		// KEY_BIT_19 returns 13 only while playing (state 2) and returns 3 on the result screen.
		if (this.state >= STATE_PLAYING && this.state < STATE_FINISHING) {
			if (this.canvas.isKeyPressed(KEY_BIT_19)) {
				return 13;
			}
		} else if (this.state == STATE_RESULT) {
			if (this.canvas.isKeyPressed(KEY_BIT_19)) {
				return 3;
			}
		}

		return -1;
	}

	public void loadResources(boolean reset) {
		System.gc();

		try { // Call Thread.sleep
		    Thread.sleep( 100 );
		  } // Catch and handle the InterruptedException
		  catch (InterruptedException ex) {
		    ex.printStackTrace();
		  }
		
		
		// Levels are grouped by four, e.g. level 9 is group 2; the image name uses backgroundIndex
		// + 1, so backgroundIndex 0 loads "bg1.png".
		int levelGroup = (WorldMap.getInstance().getLevel(this.getStage())) / 4;
		if ((this.backgroundIndex == -1 || this.backgroundIndex != levelGroup
				|| this.background == null)) {
			// The old image is released and memory collected before the new one loads, so both are
			// never held at once.
			this.background = null;
			System.gc();
			this.backgroundIndex = this.getStage();
			
			this.background = ImageLoader.loadImage("bg"
					+ (this.backgroundIndex + 1) + ".png");
		}

		// The number strip and item images load only when null, so they stay loaded until
		// unloadResources clears them.
		if (this.numberImage == null) {
			this.numberImage = ImageLoader.loadImage("number.png");
		}

		if (this.itemImages == null) {
			this.itemImages = new Image[1];
			for (int i = 0; i < this.itemImages.length; ++i) {
				this.itemImages[i] = ImageLoader.loadImage("daoju" + i
						+ ".png");
			}
		}

		this.ball.load();
		this.launcher.load();

		// Counters are reset only after every asset is in place.
		if (reset) {
			this.reset();
		}
	}

	public void unloadResources() {
		this.background = null;
		this.numberImage = null;
		this.itemImages = null;
		this.ball.unload();
		this.launcher.unload();
	}

	public int getStage() {
		return this.stage;
	}

	public void setStage(int stage) {
		this.stage = stage;
	}

	/**
	 * Only the ball is paused; the launcher gets no call.
	 */
	public void pause() {
		this.ball.pause();
	}
}
