/*
 * Shows three pages of instructions, then drives the round's timer bar. While page is 0 to 2,
 * update only advances pages on a key press and paint overlays the text box. Once page is -1,
 * update adds to totalTime and, in state 1, feeds updateTimer, which sets barWidth and
 * gameScreen.barPercent and ends a timed round when the bar empties. reset derives the limits from
 * level progress, and start calls it together with the start sound.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TutorialPanel extends BaseScreen implements GameConstants {
	private final byte MODE_TIME = 0;
	private final byte MODE_POWER = 1;
	private int timeLimit;
	private MainCanvas game;
	private GameScreen gameScreen;
	private int remaining;
	private int barWidth;
	private int lastBarWidth;
	public long elapsed;
	private boolean resetPending; // 等待重置
	private Image[] barImages;
	private Image textImage;
	// 最后更新帧
	int lastTick;
	// 帧动画索引
	int animFrame;
	// 构成3帧的亮度动画
	private static final int[] FRAME_ORDER = { 0, 1, 1, 2, 2, 1, 1, 0 };
	private static final int[] BAR_ORDER = { 3, 4, 4, 5, 5, 4, 4, 3, 3, 5, 5, 4,
			4, 3 };
	String[] messages;
	/**
	 * Static, so every panel shares it; -1 means the pages are done.
	 */
	static byte page = 0;

	TutorialPanel(MainCanvas game, GameScreen gameScreen) {
		messages = new String[] {
				"用方向键或数字键“2、4、6、8”来移动光标。按确定键或“5”键选定一个污染物，然后使用方向键来和临",
				"近的污染物交换位置。“*、0、#”键可使用屏幕下方的三种道具，其中蓝宝石可提示能够移动的污染物，红宝石",
				"为随机清除污染物，青色宝石为随即清除某种类型的污染物。左软键可暂停游戏并调出菜单。" };
		this.game = game;
		this.gameScreen = gameScreen;
	}

	void reset(boolean play) {
		setState((byte) 1);

		lastTick = 0;
		totalTime = 0;

		if (gameScreen.getMode() == MODE_TIME) {
			// Time mode counts in ms. Progress 3 gives 150000, so remaining starts at 75000 and
			// elapsed at -75000. update then passes totalTime + 75000, and the bar starts half
			// full and empties after another 75 s.
			timeLimit = 180000 - LevelProgress.getInstance().getProgress(
					MODE_TIME) * 10000;
			remaining = getTimeLimit() / 2;
			elapsed = totalTime - remaining;
		} else if (gameScreen.getMode() == MODE_POWER) {
			// Power mode counts plain units: progress 1 gives 80, and the bar starts empty.
			timeLimit = 60 + LevelProgress.getInstance().getProgress(
					MODE_POWER) * 20;
			remaining = timeLimit;
			elapsed = 0;
		}

		if (play) {
			resetPending = true;
			game.playSound(MusicPlayer.TRACK_START);
		}

	}

	void addTime(int secs) {
		if (gameScreen.getMode() == MODE_TIME) {
			// Both modes grow the bar by raising elapsed: in time mode addTime(1) adds 3000 ms,
			// and in power mode adding 20 at a limit of 80 fills a quarter.
			elapsed += (secs + 2) * 1000;
		} else if (gameScreen.getMode() == MODE_POWER) {
			elapsed += secs;
		}
	}

	void updateTimer(int deltaMillis) {
		if (gameScreen.getMode() == MODE_TIME) {
			// A jump over one second since the last tick is clamped to 100 ms so a pause does not
			// drain the time; elapsed takes up the rest, so later ticks count on from there.
			if (lastTick > 0 && deltaMillis - lastTick > 1000) {
				// Example: lastTick 5000 and deltaMillis 8000 add 2900 to elapsed and count the
				// tick as 5100.
				elapsed += deltaMillis - lastTick - 100;
				deltaMillis = lastTick + 100;
			}
			lastTick = deltaMillis;
		}

		remaining = deltaMillis;

		barWidth = (getTimeLimit() - remaining) * boundsWidth / getTimeLimit();

		if (barWidth != lastBarWidth || resetPending) {
			lastBarWidth = barWidth;
		}

		gameScreen.barPercent = Math.min(Math.max(barWidth * 100
				/ boundsWidth, 0), 100);

		// resetPending lets the first update after reset(true) pass without ending the round; only
		// time mode finishes on an empty bar.
		if (!resetPending && gameScreen.barPercent <= 0) {
			if (gameScreen.getMode() == MODE_TIME)
				gameScreen.finishRound();
		}

		resetPending = false;
	}

	public void loadImages() {
		barImages = null;
		textImage = null;
		textImage = GameUtils.loadImage("text.png");
		if (gameScreen.getMode() == MODE_TIME) {
			barImages = new Image[6];

			for (int i = 0; i < 3; i++) {
				barImages[i] = GameUtils.loadImage("time" + (i + 1) + ".png");
			}
		} else if (gameScreen.getMode() == MODE_POWER) {
			barImages = new Image[6];

			for (int i = 0; i < 3; i++) {
				barImages[i] = GameUtils.loadImage("power" + (i + 1) + ".png");
			}
		}
	}

	public void releaseImages() {
	}

	public void start() {
		setState((byte) 0);

		barWidth = 0;
		reset(true);
	}

	public void paint(Graphics g) {
		if (gameScreen.getMode() == MODE_TIME
				|| gameScreen.getMode() == MODE_POWER) {
			g
					.setClip(boundsX, boundsY, barWidth, boundsHeight);
			// Clipping to barWidth shows only the filled part, and animFrame cycles through
			// FRAME_ORDER as 0,1,1,2,2,1,1,0 over the three loaded bar images.
			g.drawImage(barImages[FRAME_ORDER[animFrame % 8]], boundsX,
					boundsY, 0);

			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(textImage, 30, boundsY, 0);

			g.setClip(boundsX, boundsY, boundsWidth, boundsHeight);

			animFrame++;
		}
		if (page >= 0) {
			drawMessage(g);
		}
	}

	public void drawMessage(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		int MARGIN_X = 22;
		int MARGIN_Y = 27;

		g.setColor(0xFFFFFF);
		// On the 176 x 220 layout this draws a 2 px white border around a black 132 x 166 box at
		// (22, 27).
		g.fillRect(MARGIN_X - 2, MARGIN_Y - 2, 176 - MARGIN_X * 2 + 4,
				220 - MARGIN_Y * 2 + 4);
		g.setColor(0x000000);
		g.fillRect(MARGIN_X, MARGIN_Y, 176 - MARGIN_X * 2, 220 - MARGIN_Y * 2);
		g.setColor(0xFFFFFF);
		switch (page) {
		case 0:
			IntroTextScreen.drawWrappedText(g, messages[page], MARGIN_X, MARGIN_Y,
					176 - MARGIN_X * 2, smallFont.getHeight(), 0, true);
			break;
		case 1:
			IntroTextScreen.drawWrappedText(g, messages[page], MARGIN_X, MARGIN_Y,
					176 - MARGIN_X * 2, smallFont.getHeight(), 0, true);
			break;
		case 2:
			IntroTextScreen.drawWrappedText(g, messages[page], MARGIN_X, MARGIN_Y,
					176 - MARGIN_X * 2, smallFont.getHeight(), 0, true);
			break;
		}
	}

	public void advancePage() {
		// Any key steps page from 0 to 1 to 2 to -1, and -1 ends the instructions for both update
		// and paint.
		if (game.isKeyPressed(flagAllKeys)) {

			if (page == 0) {
				page = 1;
			} else if (page == 1) {
				page = 2;
			} else if (page == 2) {
				page = -1;

			}
		}
	}

	public void update(long delta) {
		// The timer doesn't run while pages show, since totalTime grows only once page is
		// negative.
		if (page >= 0) {
			advancePage();
		} else {
			totalTime += delta;
			stateTime += delta;

			if (getState() == 1) {
				if (gameScreen.getMode() == MODE_TIME) {
					updateTimer((int) (totalTime - elapsed));
				} else if (gameScreen.getMode() == MODE_POWER) {
					updateTimer((int) (timeLimit - elapsed));
				}
			}
		}
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	private long totalTime;
}
