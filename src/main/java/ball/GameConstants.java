/*
 * Shared constants for the game's screens, mixed into classes that implement this interface. They
 * cover screen size, sequential state and key codes, bit flags for pressed keys, font handles,
 * layout sizes, sprite source rectangles and per-stage map positions. The fonts and
 * smallFontHeight are set up once, when the interface is first initialised, rather than being
 * compile-time constants.
 */
package ball;

import javax.microedition.lcdui.Font;

public interface GameConstants {

	public static final int screenWidth = 176, screenHeight = 220;
	public static final int invalidValue = -1;

	/**
	 * States count up by one from stateIdle = 0, so stateTransition is 18; adding one in the
	 * middle renumbers every state after it.
	 */
	public static final int stateIdle = 0, stateStart = stateIdle + 1, stateMenu = stateStart + 1, statePlay = stateMenu + 1,
			statePause = statePlay + 1, stateOver = statePause + 1, stateWin = stateOver + 1, stateSave = stateWin + 1,
			stateLoad = stateSave + 1, stateMap = stateLoad + 1, stateShop = stateMap + 1, stateSetting = stateShop + 1,
			stateHelp = stateSetting + 1, stateAbout = stateHelp + 1, stateExit = stateAbout + 1, stateLevelSelect = stateExit + 1,
			stateResult = stateLevelSelect + 1, stateBonus = stateResult + 1, stateTransition = stateBonus + 1;

	/**
	 * Logical key codes start at 100 and count up by one.
	 */
	public static final int keyLeft = 100, keyRight = keyLeft + 1, keyUp = keyRight + 1, keyDown = keyUp + 1, keyFire = keyDown + 1, keyBack = keyFire + 1;

	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
			plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
			titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	public static final int smallFontHeight = GameConstants.smallFont.getHeight();

	/**
	 * Each key flag is its own power of two, so several can be OR-ed into one mask and tested
	 * together. flagAllKeys is 2^21 - 2 = 2097150, the sum of every flag from flagNum0 (2) to
	 * flagSoftRight (1048576).
	 */
	public static final int flagNone = 0, flagNum0 = 2,
			flagNum1 = 4, flagNum2 = 8, flagNum3 = 16, flagNum4 = 32,
			flagNum5 = 64, flagNum6 = 128,
			flagNum7 = 256, flagNum8 = 512, flagNum9 = 1024, flagStar = 2048, flagPound = 4096, flagUp = 8192, flagDown = 16384, flagLeft = 32768, flagRight = 65536, flagFire = 131072, flagClear = 262144, flagSoftLeft = 524288, flagSoftRight = 1048576,
			flagAllKeys = 2097150, flagNum0Alias = 2; // same flag as 0

	/**
	 * maxItems caps how many items a screen may hold.
	 */
	public static final int maxItems = 20;

	/**
	 * Image paths are relative to the application's resources.
	 */
	public static final String imagePaths[] = { "LOGO/gameLogo.png", "LOGO/soundAsk.png" };

	/**
	 * Byte-sized mode codes from 0 to 9, one for each phase of a round.
	 */
	public static final byte modeInit = 0, modeReady = 1, modeRun = 2, modePaused = 3,
			modeOver = 4, modeWin = 5, modeEnd = 6, modeMenu = 7, modeCredits = 8, modeLoading = 9;

	public static final int levelCount = 10;

	public static final long timeLimitMs = 100;

	public static final byte dirUp = 0, dirDown = 1, dirLeft = 2, dirRight = 3;
	public static final byte animFrameA = 4, animFrameB = 4, animFrameC = 5;

	public static final int tileWidthA = 46, tileHeightA = 82, tileWidthB = 46, tileHeightB = 112, tileWidthC = 46, tileHeightC = 142;

	public static final int iconWidth = 52, iconHeight = 172, iconOffsetY = 84;
	public static final int marginSmall = 29, marginMedium = 18;
	public static final int digitWidth = 7, digitHeight = 14;
	public static final int gaugeWidth = 52, gaugeHeight = 90;
	public static final int buttonWidth = 30, buttonHeight = 34;
	public static final int panelWidth = 114, panelHeight = 130;
	public static final int boardWidth = 114;

	public static final int zeroOffset = 0;
	public static final int cellSize = 12;
	public static final int cellPadding = 49;
	public static final int rowSpacing = 26;
	public static final int columnSpacing = 15;
	public static final int firstIndex = 0;

	public static final int bannerWidth = 156;
	public static final int bannerHeight = 19;
	public static final int textWidth = 93;
	public static final int textLimit = 200;
	public static final int scoreY = 77;
	public static final int scoreGap = 12;

	/**
	 * One {x, y, width, height} source rectangle per digit inside the number strip, indexed by
	 * digit value. Digits 1 to 9 start at x = 11 * (d - 1), and 0 sits last at x = 99; GameScreen
	 * clips to this rectangle and shifts the strip left by x to show one digit.
	 */
	public static final int digitSprites[][] = { { 99, 0, 11, 12 }, { 0, 0, 11, 12 }, { 11, 0, 11, 12 }, { 22, 0, 11, 12 }, { 33, 0, 11, 12 }, { 44, 0, 11, 12 }, { 55, 0, 11, 12 }, { 66, 0, 11, 12 }, { 77, 0, 11, 12 }, { 88, 0, 11, 12 } };
	public static final int spriteSize = 12;

	public static final int hudHeight = 18;
	public static final int hudTop = 22;
	public static final int hudGap = 21;
	public static final int hudPad = 21;

	public static final int moveStep = 45;
	public static final int moveRange = 63;
	public static final int speedA = 7;
	public static final int speedB = 7;

	public static final int helpY = 194;
	public static final int helpGap = 14;

	public static final int menuItemHeight = 42;
	public static final int menuItemWidth = 80;
	public static final int menuTop = 64;

	/**
	 * Highest stage index that can be selected: 11, one less than LevelProgress.stageCount.
	 */
	public static final int maxProgress = 11;

	/**
	 * Twelve {x, y} centre pairs, one per map stage, read at index 2 * stage and 2 * stage + 1; 24
	 * values match stageCount = 12.
	 */
	public static final int bubblePositions[] = { 88, 190, 63, 187, 38, 181, 29, 160, 64, 105, 88, 101, 113, 106, 142, 100, 138, 39, 124, 22, 99, 16, 75, 22 };

	/**
	 * Result panel rectangle as {x, y, width, height}; GameScreen centres the title over it and
	 * places score labels inside it.
	 */
	public static final int panelBounds[] = { 10, 90, bannerWidth, 110 };

	public static final boolean soundOnDefault = false;
	public static final boolean vibrateOnDefault = false;
	public static final int volumeDefault = 0x10;
	public static final int volumeStep = 10;
	public static final boolean debugMode = false;

}
