/*
 * Runs a 7x7 match-three board: gemGrid holds the gem type of each square, matchMarks marks the
 * squares due to be cleared, and a Cell per square animates and draws it. Each tick, update drives
 * a state machine: the player moves the cursor and picks a cell, trySwap swaps and scores through
 * resolveMatches and checkLine, explodeMatches flags the cleared cells, dropGems lets gems fall,
 * refillGems tops the columns up, and the loop repeats while matches keep forming. In mode 2 the
 * board is built from LAYOUTS and never refilled; other modes fill randomly. The value 100 means
 * an empty square in gemGrid and an unmarked square in matchMarks. initCells must run before
 * startGame, update or paint.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameBoard extends Scene implements Listener
{

	static final int SCORE_BASE = 100;



	static final int LEVEL_START = 1;



	static final int SCORE_GOAL_1 = 15000;



	static final int TIME_BASE = 200;



	static final int TIME_SHORT = 150;



	/**
	 * Wait in STATE_CHECK before dropGems runs; DELAY_LONG has the same value, so the dropping
	 * flag does not change the wait.
	 */
	static final int DELAY_MEDIUM = 800;



	static final int DELAY_LONG = 800;



	/**
	 * Milliseconds of drop time per row fallen; the STATE_DROP and refill waits scale with
	 * maxColumnHeight through this.
	 */
	static final int CASCADE_STEP = 50;



	static final int CASCADE_BASE = 100;



	static final int PAUSE_LONG = 2000;



	static final int PAUSE_MAX = 2000;



	/**
	 * Base points for a run, indexed by run length minus one, so a run of 3 reads 30 and a run of
	 * 4 reads 50; checkLine scales this by the combo multiplier.
	 */
	private static final byte[] COMBO_SCORES =
	{
		0, 0, 30, 50, 70, 90
	};



	/**
	 * Times 35 gives the swap animation wait in STATE_SWAP: 350 ms for a valid swap, doubled to
	 * 700 ms for one that swaps back.
	 */
	private static final byte SWAP_DELAY_UNITS = 10;



	private static final byte GEM_TYPES_MAX = 3;



	private static final byte STATE_INIT = 0;



	private static final byte STATE_SHUFFLE = 1;



	private static final byte STATE_READY = 2;



	private static final byte CURSOR_UP = 0;



	private static final byte CURSOR_DOWN = 1;



	private static final byte CURSOR_FIRE = 2;



	private static final byte DIR_NONE = 0;



	private static final byte DIR_HORIZONTAL = 1;



	private static final byte DIR_VERTICAL = 2;



	private static final byte DIR_BOTH = 3;



	/**
	 * Serves as state number 5, in which the cursor moves freely; resetCursor enters it, and
	 * cancelSwap and useHint set the same number.
	 */
	public static final byte STATE_CURSOR = 5;



	private static final byte STATE_MOVE = 6;



	private static final byte STATE_SWAP = 7;



	private static final byte STATE_CHECK = 8;



	public static final byte STATE_DROP = 9;



	private static final byte STATE_REFILL = 10;



	private static final byte STATE_HINT = 11;



	private static final byte STATE_RANDOM_CLEAR = 13;



	private static final byte STATE_TYPE_CLEAR = 14;



	/**
	 * Serves as state number 15, the level-cleared screen that paint overlays and that waits for a
	 * key before update returns STATE_HINT.
	 */
	public static final byte STATE_WIN = 15;



	private static final byte STATE_EXIT = 16;



	/**
	 * Level layouts for mode 2, one per pattern value from Settings. Rows are placed against the
	 * bottom of the board, so a layout of 4 rows fills rows 3 to 6, and columns past a row's width
	 * stay empty. A cell value of 0 gives an empty square.
	 */
	public static final byte[][][] LAYOUTS =
	{
		{
			{
				0, 1, 7, 2, 3, 4, 5
			}
			,
			{
				0, 7, 1, 3, 2, 5, 4
			}
			,
			{
				0, 7, 1, 3, 2, 5, 4
			}
		}
		,
		{
			{
				0, 0, 0, 5, 7, 0, 0
			}
			,
			{
				0, 0, 0, 2, 3, 0, 0
			}
			,
			{
				0, 0, 0, 3, 2, 0, 0
			}
			,
			{
				0, 5, 5, 3, 2, 7, 7
			}
		}
		,
		{
			{
				3, 2, 5, 6, 7, 4, 1
			}
			,
			{
				1, 3, 2, 5, 6, 7, 4
			}
			,
			{
				3, 2, 5, 6, 7, 4, 1
			}
		}
		,
		{
			{
				3, 0, 0, 0
			}
			,
			{
				2, 5, 0, 0
			}
			,
			{
				2, 5, 0, 0
			}
			,
			{
				5, 2, 1, 7
			}
			,
			{
				2, 4, 2, 7
			}
			,
			{
				4, 2, 7, 2
			}
			,
			{
				4, 3, 3, 7
			}
		}
		,
		{
			{
				0, 0, 0, 7, 7, 0
			}
			,
			{
				0, 0, 0, 6, 3, 6
			}
			,
			{
				0, 0, 0, 3, 6, 3
			}
			,
			{
				0, 0, 0, 6, 3, 6
			}
			,
			{
				0, 0, 0, 3, 6, 3
			}
			,
			{
				0, 0, 2, 6, 3, 6
			}
			,
			{
				2, 2, 7, 3, 6, 3
			}
		}
		,
		{
			{
				0, 1, 1, 2, 1
			}
			,
			{
				0, 2, 2, 1, 2
			}
			,
			{
				0, 1, 1, 2, 1
			}
			,
			{
				0, 2, 2, 1, 2
			}
			,
			{
				0, 1, 1, 2, 1
			}
		}
		,
		{
			{
				0, 0, 0, 0, 0, 2, 0
			}
			,
			{
				0, 0, 0, 0, 0, 1, 2
			}
			,
			{
				0, 0, 0, 0, 0, 1, 2
			}
			,
			{
				2, 6, 4, 5, 1, 2, 7
			}
			,
			{
				23, 2, 6, 4, 5, 1, 2
			}
			,
			{
				2, 6, 4, 5, 1, 2, 7
			}
		}
		,
		{
			{
				0, 0, 7, 0, 0, 0, 0
			}
			,
			{
				0, 0, 7, 0, 0, 0, 0
			}
			,
			{
				0, 6, 5, 6, 0, 0, 0
			}
			,
			{
				0, 2, 6, 2, 0, 0, 0
			}
			,
			{
				0, 6, 2, 6, 0, 0, 0
			}
			,
			{
				5, 5, 6, 5, 5, 0, 0
			}
			,
			{
				6, 5, 6, 5, 6, 0, 7
			}
		}
		,
		{
			{
				0, 3, 0, 0, 0, 0
			}
			,
			{
				0, 3, 0, 0, 0, 0
			}
			,
			{
				0, 1, 0, 0, 0, 0
			}
			,
			{
				0, 3, 1, 1, 0, 0
			}
			,
			{
				4, 5, 2, 6, 7, 3
			}
			,
			{
				7, 3, 5, 2, 6, 7
			}
			,
			{
				2, 3, 5, 2, 6, 7
			}
		}
		,
		{
			{
				0, 0, 0, 0, 0
			}
			,
			{
				0, 0, 5, 1, 5
			}
			,
			{
				0, 0, 1, 5, 1
			}
			,
			{
				0, 0, 5, 1, 5
			}
			,
			{
				0, 0, 5, 1, 5
			}
			,
			{
				0, 0, 1, 4, 1
			}
			,
			{
				0, 0, 6, 1, 7
			}
		}
		,
		{
			{
				0, 3, 3, 0, 0, 0, 0
			}
			,
			{
				7, 7, 6, 0, 0, 0, 0
			}
			,
			{
				6, 6, 2, 0, 0, 0, 0
			}
			,
			{
				2, 2, 5, 0, 0, 0, 0
			}
			,
			{
				5, 5, 1, 0, 5, 1, 4
			}
			,
			{
				1, 1, 4, 0, 5, 1, 4
			}
			,
			{
				4, 4, 7, 5, 1, 4, 3
			}
		}
		,
		{
			{
				2, 1, 0, 1, 2
			}
			,
			{
				1, 2, 1, 2, 1
			}
			,
			{
				2, 1, 2, 1, 2
			}
			,
			{
				1, 2, 1, 2, 1
			}
			,
			{
				2, 1, 2, 1, 2
			}
		}
	}
	;



	/**
	 * Index of the last SCORE_THRESHOLDS entry passed in mode 3, or -1 before the first; static,
	 * so it is shared by every board, and this class only increments it.
	 */
	public static int captionIndex = -1;



	/**
	 * Counts paint calls since the caption appeared: frames 0 to 9 slide the first image down, 10
	 * to 19 slide the second in from the left, and after 30 the images are released.
	 */
	private int captionFrame;



	private boolean captionVisible;



	private Image[] captionImages;



	private Image overlayImage;



	/**
	 * Mode 3 scores that trigger a caption; update compares only the next entry each tick, so a
	 * score of 600000 with captionIndex at -1 passes 500000 and shows caption 0.
	 */
	private static final int[] SCORE_THRESHOLDS =
	{
		500000, 1000000, 5000000, 9999999, 10000000
	};



	private GameCanvas canvas;



	private GameState gameState;



	private SoundPlayer soundPlayer;



	private int cursorRow;



	private int cursorCol;



	private int selectedRow;



	private int selectedCol;



	/**
	 * Cell objects in the same [row][col] order as gemGrid and matchMarks; cells carry the special
	 * and the animation state, gemGrid carries the gem type used for matching.
	 */
	private Cell[][] cells;



	/**
	 * The cell under the cursor; update keeps it in step with cursorRow and cursorCol and toggles
	 * its selected flag when it changes.
	 */
	private Cell focusCell;



	private byte[][] gemGrid;



	/**
	 * Gem type of each square marked for clearing, 100 where unmarked; resolveMatches, applyHint
	 * and addRandomHint fill it and dropGems reads it.
	 */
	private byte[][] matchMarks;



	private boolean swapValid;



	/**
	 * Number of cleared squares in each column from the last dropGems; refillGems creates that
	 * many new gems at the top of each column.
	 */
	private byte[] columnDrops;



	/**
	 * Largest entry of columnDrops, used to size the waits after a drop.
	 */
	private int maxColumnHeight;



	private boolean dropping;



	/**
	 * Number of matched runs since the last swap; it sets the score multiplier in checkLine and
	 * the number drawn by drawScore.
	 */
	private byte comboCount;



	/**
	 * Number of explodeMatches calls since the last swap; a higher count after a chain raises
	 * gameState.maxCascade.
	 */
	private byte cascadeCount;



	public int busyDelay = 500;



	public int delayMedium = 100;



	public int delayLong = 500;



	public int delayShort = 500;



	/**
	 * Tick counter that update decrements once per call; the hint, STATE_RANDOM_CLEAR and STATE_TYPE_CLEAR keys
	 * act only once it reaches zero.
	 */
	public int cooldown;



	private Image hitImage;



	private Image hitNumImage;



	private static Image lightImage;



	/**
	 * Frame of the combo label animation, -1 when hidden; explodeMatches sets it to 0 and
	 * drawScore advances it up to 16.
	 */
	private int scoreStep = -1;



	/**
	 * Set to 10 by resolveMatches whenever a special cell fires.
	 */
	public int effectTimer;



	/**
	 * When true, a cell that becomes special in trySwap also gets a new gem type different from
	 * its old one.
	 */
	public static boolean autoRefill = false;



	/**
	 * Selection in the STATE_EXIT dialog: 0 restarts the layout, 1 makes update return STATE_HINT.
	 */
	private int menuChoice;



	private static final byte HIT_SLIDE_FRAMES = 4;



	private static final byte HIT_SHOW_FRAMES = 16;



	private long elapsedTime;



	/**
	 * Remaining removal steps: STATE_RANDOM_CLEAR takes one random cell per tick for 10 ticks, STATE_TYPE_CLEAR
	 * clears one whole gem type once.
	 */
	int pendingClears;

	/**
	 * Only stores the collaborators; the grids do not exist until initCells.
	 */
	GameBoard(GameCanvas canvas, GameState gameState, SoundPlayer soundPlayer)
	{
		this.canvas = canvas;
		this.gameState = gameState;
		this.soundPlayer = soundPlayer;
	}

	/**
	 * Builds the 30-pixel cells from originX and originY and allocates the three grids; every
	 * other method indexes these arrays, so this must run first.
	 */
	public void initCells()
	{
		cells = new Cell[7][7];
		byte row;
		byte col;
		for (row = 0; row < 7; row++)
		{
			int y = row % 2 == 0 ? 1 : 0;
			for (col = 0; col < 7; col++)
			{
				Cell block = new Cell(row, col);
				block.setBounds(originX + col * 30, originY + row * 30, 30, 30);
				block.reset();
				cells[row][col] = block;
				y = y == 0 ? 1 : 0;
			}
		}
		gemGrid = new byte[7][7];
		matchMarks = new byte[7][7];
		columnDrops = new byte[7];
	}

	public void startGame()
	{
		// Cells go to state 1 and the grid is emptied before the board is filled, so no stale gems
		// remain from a previous game.
		setState((byte) 0);
		setAllState((byte)1);

		clearGrid(gemGrid);

		if (gameState.getMode() == 2)
		{
			layoutPattern();
			setState((byte)5);
			resetCursor();
		}
		else
		{
			// Gem variety grows with the level: levels 0 to 3 give 5 types, 4 to 7 give 6, and 8
			// or more are capped at 7.
			int level = Settings.instance().levelValue(gameState.getMode());
			Cell.activeGems = (byte) (5 + level / 4);
			if (Cell.activeGems > 7)
			{
				Cell.activeGems = 7;
			}
			fillBoard();
		}
		comboCount = 0;
		cooldown = 0;
		elapsedTime = 0L;
		int row, col;
		for (row = 0; row < 7; row++)
		{
			for (col = 0; col < 7; col++)
			{
				// Resetting every cell and its timer afterwards clears leftover animation,
				// whichever way the board was filled.
				cells[row][col].reset();
				cells[row][col].timer = 0L;
			}
		}
	}

	public void onExit()
	{

	}

	/**
	 * Builds a mode 2 board: every square is first set to empty so columns past the layout width
	 * stay empty, then the layout rows are decoded into cells and gemGrid.
	 */
	public void layoutPattern()
	{
		Settings settings = Settings.instance();
		int pattern = settings.levelValue(2);
		byte[][] layoutData = LAYOUTS[pattern];
		// Aligns the layout to the bottom; a 7-row layout starts at row 0.
		int startRow = 7 - layoutData.length;

		clearGrid(gemGrid);

		byte gemType;
		byte special;
		int row, col;

		for (row = 0; row < 7; row++)
		{
			for (col = 0; col < 7; col++)
			{
				cells[row][col].setGem((byte) 100, (byte) 2);
				cells[row][col].refresh();
			}
		}

		// low nibble is the gem type plus one, high nibble the special
		for (row = startRow; row < 7; row++)
		{
			for (col = 0; col < layoutData[0].length; col++)
			{
				gemType = (byte) ((layoutData[row - startRow][col] & 0xF) - 1);
				special = (byte) ((layoutData[row - startRow][col] & 0xF0) >> 4);
				if (gemType == -1)
				{
					// A stored 0 decodes to -1 and becomes the empty marker 100.
					gemType = 100;
				}
				cells[row][col].setGem(gemType, (byte) 2);
				if (special != 0)
				{
					cells[row][col].setSpecial(special);
				}
				gemGrid[row][col] = gemType;
			}
		}
	}

	/**
	 * Rerolls the whole board until it has no ready-made match and at least one playable move;
	 * resolveMatches is called without apply, so the rerolls add no score.
	 */
	public void fillBoard()
	{
		setState((byte)1);
		byte gem;
		int row, col;
		do
		{
			for (row = 0; row < 7; row++)
			{
				for (col = 0; col < 7; col++)
				{
					gem = randomGem();
					cells[row][col].setGem(gem, (byte) 1);
					cells[row][col].refresh();
					gemGrid[row][col] = gem;
				}
			}
		}
		while (resolveMatches(false) > 0 || findHint()[0] == 0);
		setState((byte)2);
	}

	/**
	 * Measures the run of equal gems starting at (row,col) and going right, or down when vertical,
	 * and reports whether it reaches 3. With apply set it marks the run, scores it and plays a
	 * sound whose index is the length minus 2. Because it only looks forward, each run is found
	 * from its first square.
	 */
	private boolean checkLine(int row, int col, boolean vertical, boolean apply)
	{
		int length = 1;
		byte gem = gemGrid[row][col];
		if (gem == 100)
		{
			return false;
		}
		boolean matched = false;
		for (int i = (vertical ? row : col) + 1; i < 7; i++)
		{
			int r = vertical ? i : row;
			int c = vertical ? col : i;
			// The second test stops a run from being counted again from inside: once cols 0 to 3
			// are marked, a scan from col 1 sees its own mark equal to the next one and stops at
			// length 1.
			if (gemGrid[r][c] != gem || matchMarks[row][col] != 100 && matchMarks[row][col] == matchMarks[r][c])
			{
				break;
			}
			length++;
		}
		if (length >= 3)
		{
			matched = true;
			if (apply)
			{
				for (int i = 0; i < length; i++)
				{
					matchMarks[vertical ? row + i : row][vertical ? col : col + i] = gem;
				}
				// Worked example for a run of 3 (base 30): combo up to 2 gives 30, combo 3 to 5
				// gives 45, combo above 5 gives 60.
				int multiplier = 2;
				if (comboCount > 5)
				{
					multiplier = 4;
				}
				else if (comboCount > 2)
				{
					multiplier = 3;
				}
				gameState.addScore(COMBO_SCORES[length - 1] * multiplier / 2);
				soundPlayer.play(length - 2);
				if (length > gameState.longestMatch)
				{
					gameState.longestMatch = (byte) length;
				}
			}
		}
		return matched;
	}

	/**
	 * Returns the number of squares that start a run plus every extra square that a special cell
	 * pulls in. Each square is checked both ways, so a cross counts once per starting square. With
	 * apply, the count goes to comboCount and gemsCleared and the runs are scored; without it,
	 * only matchMarks changes.
	 */
	private int resolveMatches(boolean apply)
	{
		clearGrid(matchMarks);
		int count = 0;
		for (int row = 0; row < 7; row++)
		{
			for (int col = 0; col < 7; col++)
			{
				boolean horizontal = checkLine(row, col, false, apply);
				boolean vertical = checkLine(row, col, true, apply);
				if (horizontal || vertical)
				{
					count++;
				}
			}
		}
		if (apply)
		{
			comboCount += count;
		}
		if (count > 0)
		{
			for (int row = 0; row < 7; row++)
			{
				for (int col = 0; col < 7; col++)
				{
					if (matchMarks[row][col] != 100)
					{
						byte special = cells[row][col].getSpecial();
						// A triggered special is skipped, so each special fires once and the
						// rescan below ends.
						if (special != 0 && !cells[row][col].isTriggered())
						{
							switch (special)
							{
								case 1:
									// clears the eight neighbours
									if (row > 0)
									{
										if (matchMarks[row - 1][col] == 100)
										{
											count++;
											matchMarks[row - 1][col] = gemGrid[row - 1][col];
										}
										if (col > 0 && matchMarks[row - 1][col - 1] == 100)
										{
											count++;
											matchMarks[row - 1][col - 1] = gemGrid[row - 1][col - 1];
										}
										if (col < 6 && matchMarks[row - 1][col + 1] == 100)
										{
											count++;
											matchMarks[row - 1][col + 1] = gemGrid[row - 1][col + 1];
										}
									}
									if (row < 6)
									{
										if (matchMarks[row + 1][col] == 100)
										{
											count++;
											matchMarks[row + 1][col] = gemGrid[row + 1][col];
										}
										if (col > 0 && matchMarks[row + 1][col - 1] == 100)
										{
											count++;
											matchMarks[row + 1][col - 1] = gemGrid[row + 1][col - 1];
										}
										if (col < 6 && matchMarks[row + 1][col + 1] == 100)
										{
											count++;
											matchMarks[row + 1][col + 1] = gemGrid[row + 1][col + 1];
										}
									}
									if (col > 0 && matchMarks[row][col - 1] == 100)
									{
										count++;
										matchMarks[row][col - 1] = gemGrid[row][col - 1];
									}
									if (col < 6 && matchMarks[row][col + 1] == 100)
									{
										count++;
										matchMarks[row][col + 1] = gemGrid[row][col + 1];
									}
									break;
								case 2:
									// clears the whole row
									for (int c = 0; c < 7; c++)
									{
										if (matchMarks[row][c] == 100)
										{
											count++;
											matchMarks[row][c] = gemGrid[row][c];
										}
									}
									break;
								case 3:
									// clears the whole row and column
									for (int c = 0; c < 7; c++)
									{
										if (matchMarks[row][c] == 100)
										{
											count++;
											matchMarks[row][c] = gemGrid[row][c];
										}
									}
									for (int r = 0; r < 7; r++)
									{
										if (matchMarks[r][col] == 100)
										{
											count++;
											matchMarks[r][col] = gemGrid[r][col];
										}
									}
									break;
								default:
									break;
							}
							if (!cells[row][col].isTriggered())
							{
								cells[row][col].trigger();
								// rescan from (0, 0), after the loop's col++, so that specials
								// caught by this effect fire as well
								row = 0;
								col = -1;
								effectTimer = 10;
							}
						}
					}
				}
			}
		}
		// Specials add squares to count after comboCount has been updated, so they raise
		// gemsCleared but not the combo.
		if (apply)
		{
			gameState.gemsCleared += count;
		}
		return count;
	}

	/**
	 * Carries out the move from (selectedRow,selectedCol) to (cursorRow,cursorCol). A move off the
	 * board restores the cursor and counts as a failed move. A move with no match is swapped back
	 * and plays a rejection effect. A valid move is scored at once by resolveMatches(true), and
	 * each of the two cells may then become special.
	 */
	private void trySwap()
	{
		setState((byte) 7);
		gameState.moveCount++;
		comboCount = 0;
		cascadeCount = 0;
		dropping = true;
		// STATE_MOVE moves the cursor without wrapping, so the target can lie one square outside
		// the board.
		if (cursorRow >= 0 && cursorRow < 7 && cursorCol >= 0 && cursorCol < 7)
		{
			swapCells(gemGrid, selectedRow, selectedCol, cursorRow, cursorCol);
			swapValid = resolveMatches(true) > 0;
			cells[selectedRow][selectedCol].startSwap(swapValid, cursorRow, cursorCol);
			cells[cursorRow][cursorCol].startSwap(swapValid, selectedRow, selectedCol);
			if (!swapValid)
			{
				swapCells(gemGrid, cursorRow, cursorCol, selectedRow, selectedCol);
				canvas.playEffect(257);
			}
			else
			{
				// a run of four makes a bomb or line gem, a longer or crossing run a cross gem
				int run = 0;
				byte gem = gemGrid[selectedRow][selectedCol];
				int longestColumn = 0;
				int longestRow = 0;
				if (cells[selectedRow][selectedCol].getSpecial() == 0)
				{
					for (int r = 0; r < 7; r++)
					{
						if (gemGrid[r][selectedCol] == gem)
						{
							run++;
						}
						else
						{
							if (longestColumn < run)
							{
								longestColumn = run;
							}
							run = 0;
						}
					}
					if (longestColumn < run)
					{
						longestColumn = run;
					}
					int rowRun = 0;
					for (int c = 0; c < 7; c++)
					{
						if (gemGrid[selectedRow][c] == gem)
						{
							rowRun++;
						}
						else
						{
							if (longestRow < rowRun)
							{
								longestRow = rowRun;
							}
							rowRun = 0;
						}
					}
					if (longestRow < rowRun)
					{
						longestRow = rowRun;
					}
					run = 0;
					// Both cells use the same rule, based on the longest run of their gem anywhere
					// in their full row and column: a run of 5 or more, or runs of 3 or more both
					// ways, gives special 3; otherwise a run of exactly 4 gives special 1, or 1 or
					// 2 at random outside mode 2. For example, row 3 and column 3 give 3, row 4
					// and column 1 give 1 or 2, and row 3 and column 1 give none.
					if (longestRow < 5 && longestColumn < 5 && (longestRow < 3 || longestColumn < 3))
					{
						if (longestRow == 4 || longestColumn == 4)
						{
							if (gameState.getMode() == 2)
							{
								cells[selectedRow][selectedCol].setSpecial((byte) 1);
							}
							else if (Util.random(2) == 0)
							{
								cells[selectedRow][selectedCol].setSpecial((byte) 1);
							}
							else
							{
								cells[selectedRow][selectedCol].setSpecial((byte) 2);
							}
							if (autoRefill)
							{
								gemGrid[selectedRow][selectedCol] = randomGemExcept(gemGrid[selectedRow][selectedCol]);
							}
							// Unmarking the square keeps the new special from being cleared along
							// with its own run.
							matchMarks[selectedRow][selectedCol] = 100;
						}
					}
					else
					{
						cells[selectedRow][selectedCol].setSpecial((byte) 3);
						if (autoRefill)
						{
							gemGrid[selectedRow][selectedCol] = randomGemExcept(gemGrid[selectedRow][selectedCol]);
						}
						matchMarks[selectedRow][selectedCol] = 100;
					}
				}
				int targetRowLength = 0;
				int targetColumnLength = 0;
				if (cells[cursorRow][cursorCol].getSpecial() == 0)
				{
					byte targetGem = gemGrid[cursorRow][cursorCol];
					for (int r = 0; r < 7; r++)
					{
						if (gemGrid[r][cursorCol] == targetGem)
						{
							run++;
						}
						else
						{
							if (targetColumnLength < run)
							{
								targetColumnLength = run;
							}
							run = 0;
						}
					}
					if (targetColumnLength < run)
					{
						targetColumnLength = run;
					}
					int rowRun = 0;
					for (int c = 0; c < 7; c++)
					{
						if (gemGrid[cursorRow][c] == targetGem)
						{
							rowRun++;
						}
						else
						{
							if (targetRowLength < rowRun)
							{
								targetRowLength = rowRun;
							}
							rowRun = 0;
						}
					}
					if (targetRowLength < rowRun)
					{
						targetRowLength = rowRun;
					}
					if (targetRowLength < 5 && targetColumnLength < 5 && (targetRowLength < 3 || targetColumnLength < 3))
					{
						if (targetRowLength == 4 || targetColumnLength == 4)
						{
							if (gameState.getMode() == 2)
							{
								cells[cursorRow][cursorCol].setSpecial((byte) 1);
							}
							else if (Util.random(2) == 0)
							{
								cells[cursorRow][cursorCol].setSpecial((byte) 1);
							}
							else
							{
								cells[cursorRow][cursorCol].setSpecial((byte) 2);
							}
							if (autoRefill)
							{
								gemGrid[cursorRow][cursorCol] = randomGemExcept(gemGrid[cursorRow][cursorCol]);
							}
							matchMarks[cursorRow][cursorCol] = 100;
						}
					}
					else
					{
						cells[cursorRow][cursorCol].setSpecial((byte) 3);
						if (autoRefill)
						{
							gemGrid[cursorRow][cursorCol] = randomGemExcept(gemGrid[cursorRow][cursorCol]);
						}
						matchMarks[cursorRow][cursorCol] = 100;
					}
				}
			}
			return;
		}
		cursorRow = selectedRow;
		cursorCol = selectedCol;
		cancelSwap();
	}

	/**
	 * Returns to cursor state 5 with both cells back in state 2 and the focus reselected, and
	 * counts a failed move; trySwap and the invalid branch of STATE_SWAP both end here.
	 */
	private void cancelSwap()
	{
		setState((byte) 5);
		cells[cursorRow][cursorCol].setState((byte) 2);
		focusCell.setState((byte) 2);
		focusCell.setSelected(true);
		gameState.failedMoves++;
	}

	/**
	 * Puts every marked cell into state 7 for its clearing animation and enters STATE_CHECK, after
	 * which update calls dropGems. In mode 2 the marked squares are emptied here, since that mode
	 * never refills. fromSwap is false for chain clears, which alone update the cascade
	 * statistics.
	 */
	private void explodeMatches(boolean fromSwap)
	{
		setState((byte) 8);
		byte strongest = 0;
		for (int row = 0; row < 7; row++)
		{
			for (int col = 0; col < 7; col++)
			{
				if (matchMarks[row][col] != 100)
				{
					if (strongest < cells[row][col].getSpecial())
					{
						strongest = cells[row][col].getSpecial();
					}
					cells[row][col].setState((byte) 7);
					if (gameState.getMode() == 2)
					{
						gemGrid[row][col] = 100;
					}
				}
			}
		}
		cascadeCount++;
		scoreStep = 0;
		if (!fromSwap)
		{
			if (cascadeCount > gameState.maxCascade)
			{
				gameState.maxCascade = cascadeCount;
			}
			gameState.cascadeTotal++;
		}
		// The strongest special among the cleared cells chooses the sound; a plain valid match
		// uses its own effect.
		if (strongest > 0)
		{
			switch (strongest)
			{
				case 1:
					canvas.playEffect(520);
					break;
				case 2:
					canvas.playEffect(514);
					break;
				case 3:
					canvas.playEffect(516);
					break;
				default:
					break;
			}
		}
		else if (swapValid)
		{
			canvas.playEffect(519);
		}
	}

	/**
	 * Shifts each column down over its marked squares, working from the bottom, and empties the
	 * top rows. For example, with rows 2 and 5 marked, rows 4 and 3 move down one to 5 and 4, rows
	 * 1 and 0 move down two to 3 and 2, and rows 0 and 1 become empty. A special moves with its
	 * gem.
	 */
	private void dropGems()
	{
		setState((byte) 9);
		maxColumnHeight = 0;
		for (int col = 0; col < 7; col++)
		{
			int row = 6;
			byte gap = 0;
			while (row >= 0)
			{
				while (row >= 0 && matchMarks[row][col] == 100)
				{
					row--;
				}
				while (row >= 0 && matchMarks[row][col] != 100)
				{
					gap++;
					row--;
				}
				// the gems above the cleared ones fall by the gap counted so far
				while (row >= 0 && matchMarks[row][col] == 100)
				{
					int target = row + gap;
					byte gem = gemGrid[row][col];
					cells[target][col].startDrop((int) gap, gem);
					if (cells[row][col].getSpecial() != 0)
					{
						cells[target][col].setSpecial(cells[row][col].getSpecial());
						cells[row][col].refresh();
					}
					else
					{
						cells[target][col].refresh();
					}
					gemGrid[target][col] = gem;
					row--;
				}
			}
			// The final gap equals the number of cleared squares in the column, which is also how
			// many squares at the top are now empty.
			for (int r = 0; r < gap; r++)
			{
				cells[r][col].setGem((byte) 100, (byte) 0);
				gemGrid[r][col] = 100;
			}
			columnDrops[col] = gap;
			if (gap > maxColumnHeight)
			{
				maxColumnHeight = gap;
			}
		}
		dropping = false;
	}

	/**
	 * Fills the top columnDrops[col] squares of each column with random gems; each new gem falls
	 * the full column gap, so it enters from above the board.
	 */
	private void refillGems()
	{
		setState((byte) 10);
		for (int col = 0; col < 7; col++)
		{
			for (int row = 0; row < columnDrops[col]; row++)
			{
				byte gem = randomGem();
				cells[row][col].startDrop((int) columnDrops[col], gem);
				cells[row][col].refresh();
				gemGrid[row][col] = gem;
			}
		}
	}

	/**
	 * Used after drops in mode 2. If any gem remains and no move exists, the layout is rebuilt
	 * from scratch. An empty board enters the STATE_WIN state instead. The scan stops at the first
	 * gem, since findHint covers the whole board.
	 */
	public void checkDeadlock()
	{
		int row, col;
		for (row = 0; row < 7; row++)
		{
			for (col = 0; col < 7; col++)
			{
				if (gemGrid[row][col] != 100)
				{
					if (findHint()[0] == 0)
					{
						focusCell.setSelected(false);
						setState((byte) 0);
						setAllState((byte)1);

						clearGrid(gemGrid);

						layoutPattern();
						setState((byte)5);
						resetCursor();

						menuChoice = 0;
					}
					return;
				}
			}
		}
		focusCell.setSelected(false);
		setState(STATE_WIN);
	}

	/**
	 * Cells not in state 7 are drawn first and those in state 7 (equal to STATE_SWAP) second, so
	 * swapping and clearing cells appear on top of their neighbours.
	 */
	public void paint(Graphics g)
	{
		int row, col;
		for (row = 0; row < 7; row++)
		{
			for (col = 0; col < 7; col++)
			{
				if (cells[row][col].getState() != 7)
				{
					cells[row][col].draw(g);
				}
			}
		}

		for (row = 0; row < 7; row++)
		{
			for (col = 0; col < 7; col++)
			{
				if (cells[row][col].getState() == STATE_SWAP)
				{
					cells[row][col].draw(g);
				}
			}
		}

		if (!(gameState.getMode() == 2 || comboCount <= 0))
		{
			drawScore(g);
		}
		if (focusCell != null && focusCell.isHighlighted())
		{
			// The highlight image is a strip of 33-pixel frames, selected by focusCell.frame.
			Util.drawRegion(g, lightImage, focusCell.x - 1 - 1, focusCell.y - 1, 33, 33, focusCell.frame * 33, 0);
		}
		if (getState() == STATE_WIN)
		{
			if (overlayImage == null)
			{
				overlayImage = Util.loadImage("gongxiguoguan.png");
			}

			g.drawImage(overlayImage, originX + width / 2, originY + height / 2, Graphics.HCENTER | Graphics.BOTTOM);
			canvas.drawOverlay(g, 0, 0);
		}

		if (getState() == STATE_EXIT)
		{
			if (overlayImage == null)
			{
				overlayImage = Util.loadImage("tuichuchonglai.png");
			}

			// The two 60x35 boxes sit left and right of centre; the chosen one is green and the
			// other red.
			int buttonW = 60;
			int buttonH = 35;
			g.setColor(menuChoice == 0 ? 0x00FF00 : 0xFF0000);
			g.fillRect(originX + width / 2 - buttonW, originY + height / 2 - buttonH, buttonW, buttonH);
			g.setColor(menuChoice == 1 ? 0x00FF00 : 0xFF0000);
			g.fillRect(originX + width / 2, originY + height / 2 - buttonH, buttonW, buttonH);

			g.drawImage(overlayImage, originX + width / 2, originY + height / 2, Graphics.HCENTER | Graphics.BOTTOM);
			canvas.drawOverlay(g, 0, 0);
		}

		if (captionVisible)
		{
			if (captionFrame > 30)
			{
				captionImages = null;
				captionVisible = false;
			}
			else
			{

				if (captionFrame < 10)
				{
					g.drawImage(captionImages[0], 120, captionFrame * 10, Graphics.HCENTER | Graphics.TOP);
				}
				else if (captionFrame < 20)
				{
					g.drawImage(captionImages[0], 120, 100, Graphics.HCENTER | Graphics.TOP);
					g.drawImage(captionImages[1], (captionFrame - 10) * 12, 135, Graphics.HCENTER | Graphics.TOP);
				}
				else
				{
					g.drawImage(captionImages[0], 120, 100, Graphics.HCENTER | Graphics.TOP);
					g.drawImage(captionImages[1], 120, 135, Graphics.HCENTER | Graphics.TOP);
				}
			}
			captionFrame++;
		}
	}

	/**
	 * Draws the combo count, only when it is above 1, right to left from a sheet of 20-pixel
	 * digits clipped one at a time, then places the label image to the left of the digits. For
	 * example, a combo of 12 draws 2, then 1 further left. The clip is reset to a fixed 240x320
	 * area afterwards.
	 */
	public void drawScore(Graphics g)
	{
		if (this.comboCount > 1 && scoreStep >= 0)
		{
			int value = this.comboCount;
			int x;
			int y;
			// the label slides in from the left during the first frames
			if (scoreStep <= 4)
			{
				// During frames 0 to 4 the x position moves from the left edge to the centre; with
				// a width of 240, frame 2 adds 60.
				x = originX + width * scoreStep / 4 / 2 + (hitImage.getWidth() + 20) / 2;
				y = originY + (height >> 1) - 20;
			}
			else
			{
				x = originX + (width >> 1) + (hitImage.getWidth() + 20) / 2;
				y = originY + (height >> 1) - 20;
			}
			for (; value > 0; value /= 10)
			{
				int digit = value % 10;
				x -= 20;
				g.setClip(x, y, 20, 24);
				g.drawImage(hitNumImage, x - digit * 20, y, 0);
			}
			g.setClip(0, 0, 240, 320);
			g.drawImage(hitImage, x, y, Graphics.RIGHT | Graphics.TOP);
			if (scoreStep >= 16)
			{
				scoreStep = -1;
			}
			else
			{
				scoreStep++;
			}
		}
	}

	/**
	 * Enters STATE_HINT with all cells in state 6; after 2000 ms update either advances the game
	 * in mode 1 or refills the board.
	 */
	private void onNoMoves()
	{
		setState((byte) 11);
		setAllState((byte)6);

		if (focusCell != null)
		{
			focusCell.setSelected(false);
		}
	}

	/**
	 * Advances the board by elapsed milliseconds and returns -1 to stay on the board, or
	 * STATE_HINT (11) to leave it. The state switch below runs first and every cell animation is
	 * updated last, in every state.
	 */
	public int update(long elapsed)
	{
		elapsedTime += elapsed;
		stateTime += elapsed;
		if (gameState.getMode() == 3)
		{
			// Only the next threshold is tested, so at most one caption starts per tick.
			if (gameState.getScore() > SCORE_THRESHOLDS[captionIndex + 1])
			{
				captionIndex++;
				captionVisible = true;
				captionFrame = 0;
				captionImages = new Image[2];
				captionImages[0] = Util.loadImage("caption.png");
				captionImages[1] = Util.loadImage("ec" + captionIndex + ".png");

				canvas.playEffect(521);
			}
		}

		if (cooldown >= 0)
		{
			cooldown--;
		}

		// Outside mode 2 and only while idle, the hint, STATE_RANDOM_CLEAR and STATE_TYPE_CLEAR keys act, and
		// each restarts the cooldown so a held key does not repeat every tick.
		if (gameState.getMode() != 2 && cooldown <= 0 && (getState() == STATE_CURSOR || getState() == STATE_MOVE))
		{
			if (canvas.isKeyPressed(2048))
			{
				useHint();
				busyDelay = delayMedium;
				cooldown = busyDelay;
			}
			else if (canvas.isKeyPressed(2) && getState() != STATE_RANDOM_CLEAR && getState() != STATE_TYPE_CLEAR)
			{
				pendingClears = 10;
				setState(STATE_RANDOM_CLEAR);
				busyDelay = delayLong;
				cooldown = busyDelay;
			}
			else if (canvas.isKeyPressed(4096) && getState() != STATE_RANDOM_CLEAR && getState() != STATE_TYPE_CLEAR)
			{
				pendingClears = 1;
				setState(STATE_TYPE_CLEAR);
				busyDelay = delayShort;
				cooldown = busyDelay;
			}
		}
		switch (getState())
		{
			case STATE_READY:
				if (stateTime > 100L)
				{
					setState((byte)3);
					setAllState((byte)2);
				}
				break;
			case 3:
				if (stateTime > 1L)
				{
					resetCursor();
				}
				break;
			case STATE_CURSOR:
				// The cursor wraps around the board edges in this state.
				if (canvas.isKeyPressed(32800))
				{
					cursorCol = cursorCol == 0 ? 6 : cursorCol - 1;
				}
				else if (canvas.isKeyPressed(65664))
				{
					cursorCol = (cursorCol + 1) % 7;
				}
				else if (canvas.isKeyPressed(8200))
				{
					cursorRow = cursorRow == 0 ? 6 : cursorRow - 1;
				}
				else if (canvas.isKeyPressed(16896))
				{
					cursorRow = (cursorRow + 1) % 7;
				}
				focusCell.setSelected(false);
				focusCell = cells[cursorRow][cursorCol];
				focusCell.setSelected(true);

				// A blocked cell cannot be picked; a picked cell goes to state 3 and the board
				// waits in STATE_MOVE for a direction.
				if (canvas.isKeyPressed(131136) && !focusCell.isBlocked())
				{
					focusCell.setState((byte)3);
					setState((byte)6);
				}
				break;

			case STATE_MOVE:
				if (canvas.isKeyPressed(131136))
				{
					setState((byte)5);
					focusCell.setState((byte)2);
					break;
				}
				// The picked square becomes the swap origin, and the move below changes only the
				// cursor, which trySwap then checks against the board bounds.
				selectedRow = cursorRow;
				selectedCol = cursorCol;
				focusCell.setSelected(false);
				if (canvas.isKeyPressed(32800))
				{
					cursorCol--;
					trySwap();
				}
				else if (canvas.isKeyPressed(65664))
				{
					cursorCol++;
					trySwap();
				}
				else if (canvas.isKeyPressed(8200))
				{
					cursorRow--;
					trySwap();
				}
				else if (canvas.isKeyPressed(16896))
				{
					cursorRow++;
					trySwap();
				}
				break;

			case STATE_SWAP:
				if(stateTime > (swapValid ? SWAP_DELAY_UNITS * 35 : SWAP_DELAY_UNITS * 35 * 2))
				{
					if(swapValid)
					{
						Cell selectedCell = cells[selectedRow][selectedCol];
						focusCell = cells[cursorRow][cursorCol];
						// After the swap animation the two cells take their new gem types from
						// gemGrid before the clear starts.
						selectedCell.setGem(gemGrid[selectedRow][selectedCol], (byte)2);
						focusCell.setGem(gemGrid[cursorRow][cursorCol], (byte)2);
						explodeMatches(true);
					}
					else
					{
						cancelSwap();
						cursorRow = selectedRow;
						cursorCol = selectedCol;
					}
				}
				break;

			case STATE_CHECK:
				if (stateTime > (dropping ? DELAY_MEDIUM : DELAY_LONG))
				{
					dropGems();
				}
				break;

			case STATE_DROP:
				// The wait covers the longest fall, for example 3 rows gives 250 ms. Mode 2 skips
				// the refill and looks for chain matches at once.
				if (stateTime > maxColumnHeight * CASCADE_STEP + CASCADE_BASE)
				{
					if (gameState.getMode() == 2)
					{
						setState((byte)5);
						focusCell.setSelected(true);
						if (resolveMatches(true) > 0)
						{
							explodeMatches(false);
						}
						else
						{
							checkDeadlock();
						}
					}
					else
					{
						refillGems();
					}
				}
				break;
			case 10:
				// Waits for the refilled gems to land, then either clears a chain or, 150 ms
				// later, settles: with no move left the board is rebuilt through onNoMoves, with
				// progress above 98 the level ends, otherwise play resumes.
				int landingTime = maxColumnHeight * CASCADE_STEP;
				if (stateTime > landingTime)
				{
					if (resolveMatches(true) > 0)
					{
						explodeMatches(false);
					}
					else if (stateTime > landingTime + 150)
					{
						// findHint relies on an empty matchMarks, since checkLine stops at marked
						// squares.
						clearGrid(matchMarks);
						if (findHint()[0] == 0)
						{
							gameState.noMoveCount++;
							onNoMoves();
						}
						else if (gameState.progress > 98)
						{
							setState(STATE_WIN);
							ResultScreen.screen = ResultScreen.winScreen;
							ResultScreen.show(GameCanvas.currentState().getScore(), GameCanvas.currentState().getMode());
						}
						else
						{
							setState((byte)5);
							focusCell.setSelected(true);
						}
					}
				}
				break;
			case STATE_HINT:
				if (stateTime > 2000L)
				{
					if (gameState.getMode() == 1)
					{
						gameState.advance();
					}
					else
					{
						fillBoard();
					}
				}
				break;
			case STATE_RANDOM_CLEAR:
				// Clears one random cell per tick until pendingClears runs out, then drops the gaps
				// after the delay.
				if (pendingClears > 0)
				{
					addRandomHint();
				}
				else
				{
					comboCount = 0;
					cascadeCount = 0;
					scoreStep = -1;
					if (stateTime > DELAY_MEDIUM)
					{
						soundPlayer.play(6);
						dropGems();
					}
				}
				break;
			case STATE_TYPE_CLEAR:
				// Clears every gem of one random type in a single step, then drops the gaps after
				// the delay.
				if(pendingClears > 0)
				{
					applyHint();
				}
				else
				{
					comboCount = 0;
					cascadeCount = 0;
					scoreStep = -1;
					if (stateTime > DELAY_MEDIUM)
					{
						dropGems();
					}
				}
				break;
			case STATE_WIN:
				if (canvas.isKeyPressed(655360))
				{
					overlayImage = null;
					Settings.instance().saveProgress(gameState.getMode());
					return STATE_HINT;
				}
				break;
			case STATE_EXIT:
				if (canvas.isKeyPressed(655360))
				{
					if (menuChoice == 0)
					{
						restart();
						overlayImage = null;
					}
					else
					{
						return STATE_HINT;
					}
				}
				else if (canvas.isKeyPressed(32800))
				{
					menuChoice = 0;
				}
				else if (canvas.isKeyPressed(65664))
				{
					menuChoice = 1;
				}
				break;
			default:
				break;
		}
		for (int row = 0; row < 7; row++)
		{
			for (int col = 0; col < 7; col++)
			{
				cells[row][col].update(elapsed);
			}
		}
		return -1;
	}

	/**
	 * Resets cell animations and loads the images that are not yet loaded; lightImage is static
	 * and stays loaded for every board.
	 */
	public void loadImages()
	{
		elapsedTime = 0L;
		int row, col;
		for (row = 0; row < 7; row++)
		{
			for (col = 0; col < 7; col++)
			{
				cells[row][col].reset();
			}
		}

		if (hitImage == null)
		{
			hitImage = Util.loadImage("hit.png");
		}

		if (hitNumImage == null)
		{
			hitNumImage = Util.loadImage("hitnum.png");
		}

		if (lightImage == null)
		{
			lightImage = Util.loadImage("light.png");
		}
	}

	private void setAllState(byte state)
	{
		for (int row = 0; row < 7; row++)
		{
			for (int col = 0; col < 7; col++)
			{
				cells[row][col].setState(state);
			}
		}
	}

	/**
	 * Enters cursor state 5 and focuses column 2: the bottom row in mode 2, where layouts sit low,
	 * and row 2 otherwise.
	 */
	private void resetCursor()
	{
		setState(STATE_CURSOR);

		if (gameState.getMode() == 2)
		{
			cursorCol = 2;
			cursorRow = 6;
		}
		else
		{
			cursorCol = 2;
			cursorRow = 2;
		}
		focusCell = cells[cursorRow][cursorCol];
		focusCell.setSelected(true);
	}

	private byte randomGem()
	{
		return (byte) Util.random(Cell.activeGems);
	}

	/**
	 * Redraws until the gem differs, so it needs at least two active gem types to end.
	 */
	private byte randomGemExcept(byte excluded)
	{
		byte gem;
		do
		{
			gem = randomGem();
		}
		while (gem == excluded);

		return gem;
	}

	/**
	 * Picks one gem type and marks every unmarked square of that type for clearing, at 10 points
	 * each; for example, 6 such squares add 60 points.
	 */
	public void applyHint()
	{
		int gemType = Util.random(Cell.activeGems);
		int count = 0;
		for (int row = 0; row < 7; row++)
		{
			for (int col = 0; col < 7; col++)
			{
				if (gemGrid[row][col] == gemType && matchMarks[row][col] == 100)
				{
					matchMarks[row][col] = gemGrid[row][col];
					count++;
					cells[row][col].setState((byte)7);

					gameState.addScore(10);
				}
			}
		}
		soundPlayer.play(count - 2);
		pendingClears--;
	}

	/**
	 * Starts at a random square and walks down each column, wrapping to the next column, until it
	 * finds an unmarked square, which it marks and scores at 10 points. The walk stops after one
	 * full lap, so if every square is marked nothing is added.
	 */
	public void addRandomHint()
	{
		setState((byte) 13);
		int startRow = Util.random(7);
		int startCol = Util.random(7);
		int row = startRow;
		int col = startCol;

		while (matchMarks[row][col] != 100)
		{
			row++;
			if (row >= 7)
			{
				row = 0;
				col++;
				if (col >= 7)
				{
					col = 0;
				}
			}
			if (row == startRow && col == startCol)
			{
				break;
			}
		}
		if (matchMarks[row][col] == 100)
		{
			matchMarks[row][col] = gemGrid[row][col];
			cells[row][col].setState((byte)7);

			gameState.addScore(10);
		}
		pendingClears--;
	}

	/**
	 * Tests one swap without scoring: when swapBelow is true the partner is the cell below,
	 * otherwise the one to the right. checkLine runs without apply over a small window around the
	 * pair, vertical runs first, then horizontal. The swap is always undone before returning, so
	 * gemGrid is unchanged.
	 */
	private boolean hasPossibleMove(boolean swapBelow, int row, int col)
	{
		boolean found = false;
		int swapRow = row + (swapBelow ? 1 : 0);
		int swapCol = col + (swapBelow ? 0 : 1);
		if (swapRow < 7 && swapCol < 7)
		{
			int reach = 2;
			int maxRow = 6;
			int maxCol = 6;

			swapCells(gemGrid, row, col, swapRow, swapCol);

			int rowStart = Math.max(row - reach, 0);
			int rowEnd = Math.min(row + (swapBelow ? 3 : reach), maxRow);
			int colEnd = Math.min(col + (swapBelow ? 1 : 2), maxCol);

			for (int r = rowStart; r <= rowEnd; r++)
			{
				for (int c = col; c <= colEnd; c++)
				{
					if (checkLine(r, c, true, false))
					{
						found = true;
						break;
					}
				}
			}

			if (!found)
			{
				int colStart = Math.max(col - reach, 0);
				int colEnd2 = Math.min(col + (swapBelow ? reach : 3), maxCol);
				int rowEnd2 = Math.min(row + (swapBelow ? 2 : 1), maxRow);

				for (int r = row; r <= rowEnd2; r++)
				{
					for (int c = colStart; c <= colEnd2; c++)
					{
						if (checkLine(r, c, false, false))
						{
							found = true;
							break;
						}
					}
				}
			}

			swapCells(gemGrid, swapRow, swapCol, row, col);
		}
		return found;
	}

	/**
	 * Returns {type,row,col}: type 2 means swapping (row,col) with the cell below makes a match, 1
	 * means swapping it with the cell to the right, and 0 means no move exists. The first move
	 * found in row-major order wins. matchMarks is cleared first so marks cannot cut runs short.
	 */
	private int[] findHint()
	{
		clearGrid(matchMarks);
		int[] hint = new int[3];
		hint[0] = 0;
		for (hint[1] = 0; hint[1] < 7; hint[1]++)
		{
			for (hint[2] = 0; hint[2] < 7; hint[2]++)
			{
				if (hasPossibleMove(true, hint[1], hint[2]))
				{
					hint[0] = 2;
					return hint;
				}
				if (hasPossibleMove(false, hint[1], hint[2]))
				{
					hint[0] = 1;
					return hint;
				}
			}
		}
		return hint;
	}

	/**
	 * Flags the hinted cell and its swap partner, using the same type codes as findHint, then
	 * returns to cursor state 5.
	 */
	public void useHint()
	{
		int[] hintData = findHint();
		int hintType = hintData[0];
		if (hintType != 0)
		{
			int row = hintData[1];
			int col = hintData[2];
			cells[row][col].setHinted(true);
			switch (hintType)
			{
				case DIR_HORIZONTAL:
					cells[row][col + 1].setHinted(true);
					break;
				case DIR_VERTICAL:
					cells[row + 1][col].setHinted(true);
					break;
			}
		}
		setState((byte) 5);
	}

	/**
	 * Swaps two gem types in the given grid and moves any special to the other cell; each cell is
	 * refreshed before the incoming special is set.
	 */
	private void swapCells(byte[][] grid, int row1, int col1, int row2, int col2)
	{
		byte temp = grid[row1][col1];
		grid[row1][col1] = grid[row2][col2];
		grid[row2][col2] = temp;
		byte special1 = cells[row1][col1].getSpecial();
		byte special2 = cells[row2][col2].getSpecial();
		cells[row1][col1].refresh();
		cells[row2][col2].refresh();
		if (special1 != 0)
		{
			cells[row2][col2].setSpecial(special1);
		}
		if (special2 != 0)
		{
			cells[row1][col1].setSpecial(special2);
		}
	}

	private void clearGrid(byte[][] grid)
	{
		for (int row = 0; row < 7; row++)
		{
			for (int col = 0; col < 7; col++)
			{
				grid[row][col] = 100;
			}
		}
	}

	/**
	 * Rebuilds the current mode 2 layout and puts the cursor back; the exit dialog uses this for
	 * its first choice.
	 */
	public void restart()
	{
		overlayImage = null;
		setState((byte)0);
		setAllState((byte)1);

		clearGrid(gemGrid);
		layoutPattern();
		setState((byte)5);
		resetCursor();
	}
}
