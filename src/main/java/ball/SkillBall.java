/*
 * Models one ball on the game grid. setState prepares position, frame and timing fields for each
 * state, update advances them by the elapsed milliseconds, and paint draws the ball through
 * drawSkill from sprite sheets shared by all balls. State 6 turns into 7 by itself after a random
 * delay, and state 5 turns into 2 once the ball lands. Entering state 7 sets facing to -1, which
 * makes drawSkill draw a scatter burst and the boom, line or cross effect instead of the ball
 * sprite. The static images must be loaded by loadImages before any ball paints.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid ball with per-state motion and animation; state 0 or kind 100 counts as dead, and a
 * non-zero effect overlays a skill sprite or plays a clear effect.
 */
final class SkillBall extends BaseScreen implements GameConstants {

	private byte effect;
	/**
	 * 特效是否会改变,false-不会改变 true-会改变
	 */
	private boolean dirty;

	public void setEffect(byte effect) {
		this.effect = effect;
		dirty = false;
	}

	public byte getEffect() {
		return effect;
	}

	public void markDirty() {
		this.dirty = true;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Clearing the effect marks the ball dirty, while setEffect clears the mark, so isDirty tells
	 * whether the effect was last removed rather than assigned.
	 */
	public void resetEffect() {
		this.effect = 0;
		markDirty();
	}

	// 帧动画的间隔
	private static final int BLINK_PERIOD = 125;

	// 时间闪烁的间隔
	private static final int BLINK_INTERVAL = 250;

	private static final int STEP_SIZE = 4;

	private static final int MOVE_DISTANCE = 125;

	static final byte STATE_PICKED = 3;
	static final byte STATE_SHAKE = 6;
	static final byte DIR_UP = 0;
	static final byte DIR_RIGHT = 1;
	static final byte DIR_DOWN = 2;
	static final byte DIR_LEFT_ALT = 3;
	static final byte FRAME_COUNT = 4;
	static final byte FRAME_LAST = 5;
	static final byte STATE_MOVE = 6;
	static final byte STATE_CLEARING = 7;

	static final byte EFFECT_NONE = 0;
	static final byte EFFECT_BOOM = 1;
	static final byte EFFECT_LINE = 2;
	static final byte EFFECT_CROSS = 3;

	static byte kindCount = 7;
	static final byte MAX_TIME = 100;

	private byte kind;

	private byte facing;

	private byte row;
	private byte col;

	public byte frameIndex;
	private long lastFrameTime;

	private boolean selected;
	private boolean bounced;

	private byte dropCells;

	/**
	 * Sprite column of the current animation: 0 to 2 while picked, 0 to 6 while clearing.
	 */
	private byte frame;
	private long lastStepTime;

	/**
	 * Counts paints of the effect overlay; shifted right by 2 it selects the overlay column.
	 */
	private byte skillFrame;

	private int posX, posY;
	private int startPosY;
	private int travelDistance;
	private int travelTime;
	private int timeout;
	private boolean blinkOn;
	private long blinkStart;
	private long lastBlinkTime;

	/**
	 * 移动方向, true-向右或向下，false-向左或向上
	 */
	private boolean forward;

	/**
	 * 移动方向，true-竖向移动 false-横向移动
	 */
	private boolean vertical;

	public static Image starImage;
	public static Image starImages[];
	public static Image skillImages[];
	public static Image boomImages[];
	public static Image lightImages[];
	public static Image lightBar;

	public long now;

	/**
	 * Eight burst directions rebuilt from OFFSETS by initOffsets; columns 1 and 2 hold the x and y
	 * step per frame.
	 */
	private static byte scatterOffsets[][] = new byte[8][3];
	private static final byte OFFSET_BASE = 16;
	private static byte OFFSETS[][] = {
			{ 0, OFFSET_BASE }, { 0, -OFFSET_BASE },
			{ OFFSET_BASE, 0 }, { -OFFSET_BASE, 0 }, { -12, 12 },
			{ -12, -12 }, { 12, 12 }, { 12, -12 },

	};

	/**
	 * Burst colours indexed by ball kind, so drawBlock needs a kind below 7.
	 */
	private static final int[] colors = { 0xFAFA44, 0x36FF0A, 0xFAFA99,
			0xFF2A2A, 0x141CF5, 0xCFCFCF, 0x431B43 };

	private static final int palette[] = { 0x25ED27, 0x82FA00, 0xBBFF4A,
			0xFFFFFF };

	SkillBall(byte row, byte col) {
		this.row = row;
		this.col = col;


	}

	/**
	 * Kind 100 is a sentinel as well: paint skips such a ball entirely.
	 */
	boolean isDead() {
		return getState() == 0 || kind == 100;
	}

	private boolean animating;

	void setAnimating(boolean animating) {
		this.animating = animating;
	}

	public boolean isAnimating() {
		return animating;
	}

	/**
	 * 
	 * @param kind
	 *            球的种类
	 * @param state
	 *            初始状态
	 */
	void init(byte kind, byte state) {
		this.kind = kind;
		setState(state);
	}

	byte getKind() {
		return kind;
	}

	void setDirection(boolean sel, int toRow, int toCol) {
		selected = sel;
		// Positive direction when the target row is greater than row or the target column is
		// greater than col.
		forward = toRow > row || toCol > col;
		// Any row change moves along posY in update, any column-only change along posX.
		vertical = (toRow != row);
		// State 4 puts posX and posY on the cell and sets travelDistance to the cell width; update
		// does the sliding.
		setState((byte) 4);
	}

	void startDrop(int cells, byte kind) {
		dropCells = (byte) cells;
		init(kind, (byte) 5);
	}

	/**
	 * Starting opens a 2000 ms blink window from now; stopping moves blinkStart to -2000, so now -
	 * blinkStart is at least 2000 for any non-negative now and the window stays closed.
	 */
	void setBlinkStart(boolean set) {
		if (set) {
			blinkOn = true;
			blinkStart = now;
			lastBlinkTime = now;
		} else {
			blinkOn = false;
			blinkStart = -2000;
		}
	}

	public void setState(byte state) {
		super.setState(state);
		switch (state) {
		case 1:
			setAnimating(false);
			break;
		case 2:
		case STATE_PICKED:
		case STATE_CLEARING:
			posX = boundsX;
			posY = boundsY;
			frame = 0;
			lastStepTime = now;
			lastFrameTime = now;
			break;
		case 4:
			posX = boundsX;
			posY = boundsY;

			travelDistance = boundsWidth;
			bounced = false;
			break;
		case 5:
			// Does not change the initial position.
			frame = 0;

			// Drop duration is 50 ms per cell and the distance is that many cell heights,
			// so the ball starts that far above boundsY.
			travelTime = dropCells * 50;
			travelDistance = dropCells * boundsHeight;
			// For dropCells 3 and a boundsHeight of 22: travelTime is 150, travelDistance 66, and
			// posY starts at boundsY - 66; at stateTime 75, update puts the ball at boundsY - 33.
			posY = startPosY = boundsY - travelDistance;

			break;
		case STATE_SHAKE:
			// Shake lasts a random time, then update switches to STATE_CLEARING.
			timeout = GameUtils.randomInt(1200);
			break;
		}
		setBlinkStart(false);

		// facing is the sprite row and equals the kind; -1 tells drawSkill to draw the clearing
		// burst instead.
		if (state == STATE_CLEARING) {
			facing = -1;
		} else {
			facing = kind;
		}
	}

	public void paint(Graphics g) {

		byte state = getState();
		if (kind == 100) {
			return;
		}

		switch (state) {

		case 0:
		case 1:
			break;

		case 4:
			drawSkill(g, posX, posY, facing, frame);
			break;

		case STATE_CLEARING:
			if (frame < 6) {
				drawSkill(g, posX, posY, facing, frame);
			}
			break;
		case STATE_SHAKE:
			// 随机颤抖
			int x = posX - 2 + GameUtils.randomInt(4);
			int y = posY - 2 + GameUtils.randomInt(4);

			drawSkill(g, x, y, facing, frame);
			break;
		default:
			// States 2, 3 and 5 land here; while blinkOn holds, the fixed frame 2 replaces the
			// animated one.
			if (blinkOn) {
				drawSkill(g, posX, posY, facing, 2);
			} else {
				drawSkill(g, posX, posY, facing, frame);
			}
			break;
		}
	}

	public void update(long delta) {
		// 时间增量无限累加
		now += delta;
		stateTime += delta;

		// 时间闪烁
		if (now - blinkStart < 2000L) {
			if (now - lastBlinkTime > BLINK_INTERVAL) {
				blinkOn = !blinkOn;
				lastBlinkTime = now;
			}
		} else {
			setBlinkStart(false);
		}

		// 清除延时
		if (animating && now - lastFrameTime > BLINK_PERIOD) {
			// frameIndex wraps through 0 to 3, one step after each 125 ms passes, and only while
			// animating.
			frameIndex = (byte) ((frameIndex + 1) % FRAME_COUNT);
			lastFrameTime = now;
		}

		switch (getState()) {
		case STATE_CLEARING:
		case STATE_PICKED:
			// Advances a frame every 125 ms; picked loops back to 0 after 3 frames, clearing stops
			// at 6, which paint no longer draws.
			if (now - lastStepTime > BLINK_PERIOD) {
				frame++;
				if ((getState() == STATE_PICKED && frame >= FRAME_COUNT - 1)
						|| (getState() == STATE_CLEARING && frame >= 6)) {
					if (getState() == STATE_CLEARING) {
						frame = 6;
					} else {
						frame = 0;
					}
				}
				lastStepTime = now;
			}
			break;
		case 4: {
			boolean doBound = false;
			// Progress is linear and covers a full cell in 200 ms. With a width of 22, stateTime
			// 100 gives 11, and from 200 on the value clamps to ±22 and sets doBound. After a
			// bounce, ww is -22, so the position is bounds + 22 - stateTime*22/200, which is back
			// at the origin at 200 ms.
			int deltaX = (int) (stateTime * travelDistance / 200 * ((forward) ? 1
					: -1));
			int ww = boundsWidth * ((forward) ? 1 : -1);

			if (Math.abs(deltaX) >= boundsWidth) {
				deltaX = ww;
				doBound = true;
			}

			if (vertical) {
				posY = boundsY + deltaX - (bounced ? ww : 0);
			} else {
				posX = boundsX + deltaX - (bounced ? ww : 0);
			}

			// An unselected ball reverses once at the cell edge and slides back from there over
			// the same time; bounced subtracts the full width so it returns to its origin.
			if (doBound && !selected && !bounced) {
				bounced = true;
				forward = !forward;
				stateTime = 0;
			}
			break;
		}

		case 5:
			// Interpolates linearly from startPosY by stateTime over travelTime; landing snaps to
			// boundsY and moves the ball to state 2.
			posY = (int) (startPosY + stateTime * travelDistance / travelTime);
			if (posY >= boundsY) {
				posY = boundsY;
				setState((byte) 2);
			}
			break;
		case STATE_SHAKE:
			if (stateTime > timeout) {
				setState(STATE_CLEARING);
			}
			break;
		}
	}

	public void loadImages() {

		// Each image set loads only while null, so calls from every ball load it once; after
		// releaseImages the next call reloads.
		if (starImage == null) {
			starImage = GameUtils.loadImage("stars.png");
		}
		if (skillImages == null) {
			skillImages = new Image[3];
			for (int i = 0; i < skillImages.length; i++) {
				skillImages[i] = GameUtils.loadImage("skill" + i + ".png");
			}
		}
		if (boomImages == null) {
			boomImages = new Image[4];
			for (int i = 0; i < boomImages.length; i++) {
				boomImages[i] = GameUtils.loadImage("boom" + i + ".png");
			}
		}
		if (lightImages == null) {
			lightImages = new Image[2];
			for (int i = 0; i < lightImages.length; i++) {
				lightImages[i] = GameUtils.loadImage("jiguang" + i + ".png");
			}
		}
		if (lightBar == null) {
			lightBar = GameUtils.loadImage("skill_light.png");
		}
	}

	public static void releaseImages() {
		starImage = null;
		starImages = null;
		skillImages = null;
		boomImages = null;
		lightImages = null;
		lightBar = null;
	}

	/**
	 * Called at burst frame 0, so each clearing burst starts from the base offsets.
	 */
	private static void initOffsets() {
		for (int i = 0; i < scatterOffsets.length; i++) {
			scatterOffsets[i][0] = OFFSET_BASE;
			scatterOffsets[i][1] = OFFSETS[i][0];
			scatterOffsets[i][2] = OFFSETS[i][1];
		}
	}

	/**
	 * Fills a square with side index centred on (axis, side), coloured colors[arg].
	 */
	private void drawBlock(Graphics g, int axis, int side, int index, int arg) {
		g.setColor(colors[arg]);
		g.fillRect(axis - (index >> 1), side - (index >> 1), index, index);
	}

	private void drawSkill(Graphics g, int x, int y, int orientation, int index) {
		// 临时屏幕尺寸
		int size = 0;

		if (orientation == -1) {
			// 特效
			x += 11;
			y += 11;

			if (index < FRAME_COUNT) {

				if (index == 0) {
					initOffsets();
				}

				// At frame n each of the eight squares moves n times its offset and shrinks to 16
				// >> n, so sides run 16, 8, 4, 2, and the straight pieces reach 48 px from the
				// centre at frame 3.
				for (int i = 0; i < scatterOffsets.length; i++) {
					drawBlock(g, x + index * scatterOffsets[i][1], y + index
							* scatterOffsets[i][2], OFFSET_BASE >> index, getKind());
				}

			}
			if (effect > 0) {
				GameScreen p;
				int h;

				switch (effect) {
				case EFFECT_BOOM:
					if (index < FRAME_COUNT) {
						g.drawImage(boomImages[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				case EFFECT_LINE:
					int lightWidth = lightBar.getWidth();
					// Tiles the bar across a 176 px width, starting 8 px further left each frame
					// (frame 2 starts at -16), so the strip scrolls leftward.
					for (size = -(index << 2) << 1; size <= 176; size += lightWidth) {
						g.drawImage(lightBar, size, y, Graphics.LEFT | Graphics.VCENTER);
					}

					break;
				case EFFECT_CROSS:
					// For frames 0 to 2, one clipped band tiles lightImages[0] across the game
					// screen at the ball's row, and another tiles lightImages[1] down it, centred
					// on the ball's column; the full-screen clip is restored after this case.
					if (index < 3) {
						p = MainCanvas.getGameScreen();
						h = lightImages[0].getHeight();
						int w;
						g.setClip(p.boundsX, y - (h >> 1), p.boundsWidth, h);
						for (w = p.boundsX; w < p.boundsX + p.boundsWidth; w += lightImages[0]
								.getWidth()) {
							g.drawImage(lightImages[0], w, y - (h >> 1), 0);
						}
						x -= lightImages[1].getWidth() >> 1;
						g.setClip(x, p.boundsY, lightImages[1].getWidth(), p.boundsHeight);
						for (h = p.boundsY; h < p.boundsY + p.boundsHeight; h += lightImages[1]
								.getHeight()) {
							g.drawImage(lightImages[1], x, h, 0);
						}
					}
					g.setClip(0, 0, screenWidth, screenHeight);
					break;

				}
			}

			return;
		}

		// 球的底色
		size = 21;

		// The star sheet holds 21 px cells, with frame as column and kind as row; (22 - 21) >> 1
		// is 0, so the sprite sits at the cell's top-left corner.
		GameUtils.drawClippedImage(g, starImage, x
				+ ((22 - size) >> 1), y
				+ ((22 - size) >> 1), size, size,
				index * size, orientation * size);

		int width = 21;
		int xx = x + 0;
		int yy = y + 0;
		int ww = width;

		// 技能球特效
		if (effect > 0) {
			if (getState() == 4) {
				return;
			}
			// Effect 1 to 3 picks skillImages 0 to 2. skillFrame shows columns 0 to 3 once, four
			// paints each, then wraps from 16 back to 8 so columns 2 and 3 loop. No overlay is
			// drawn during the swap in state 4, and a ball without an effect restarts the counter.
			GameUtils.drawClippedImage(g, skillImages[effect - 1], xx, yy, ww,
					ww, (skillFrame >> 2) * ww, 0);
			skillFrame++;

			if (skillFrame == 16) {
				skillFrame = 8;
			}
		} else {
			skillFrame = 0;
		}
	}

}
