/*
 * Runs a 7-by-7 match-three board: gridKinds holds each cell's kind, the SkillBall tiles mirror it
 * for drawing, and matchMask marks cells to clear, with 100 meaning unmarked or empty. Each
 * advance call steps a state machine. The player picks a tile and a direction, trySwap exchanges
 * kinds and scores runs through resolveMatches, clearMatches starts the clear, and collapseColumns
 * drops the survivors. refillColumns then tops up the board, except in sub-state 2, and cascades
 * repeat until no run is left. findHint tries every adjacent swap to decide reshuffles and
 * endings, and createTiles must run before startLevel, loadLayout or advance.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ranking.RecordText;

final class BoardPanel extends BaseScreen implements GameConstants {

    /**
     * The delays here are compared with stateTime, which advance grows by each dt. IDLE_DELAY,
     * WAIT_DELAY, NO_MOVES_DELAY and SHOW_DELAY derive from READY_DELAY as 800, 800, 2000 and 2000.
     */
    static final int READY_DELAY = 100;
    /**
     * advance uses this value as the wait in state 3 before selectStartTile shows the cursor.
     */
    static final int START_DELAY = 1;
    static final int TIME_LIMIT = 15000;
    static final int SWAP_DELAY = 200;
    static final int SETTLE_DELAY = 150;
    static final int IDLE_DELAY = READY_DELAY * 8;
    static final int WAIT_DELAY = READY_DELAY * 8;
    static final int COMBO_STEP = 50;
    static final int CLEAR_DELAY = 100;
    static final int NO_MOVES_DELAY = READY_DELAY * 20;
    static final int SHOW_DELAY = READY_DELAY * 20;
    /**
     * Points per run, indexed by run length minus one. A run of 3 reads 30 and a run of 5 reads
     * 70, before scanRun applies its combo multiplier.
     */
    private static final byte[] SCORE_TABLE = {0, 0, 30, 50, 70, 90};
    private static final byte HINT_COST = 10;
    private static final byte MIN_MATCH = 3;
    /**
     * Board states passed to setState; advance switches on them.
     */
    private static final byte STATE_INIT = 0;
    private static final byte STATE_SHUFFLE = 1;
    private static final byte STATE_READY = 2;
    private static final byte STATE_SWAP = 4;
    /**
     * Direction codes stored in the first slot of findHint's result; DIR_NONE means no move was
     * found.
     */
    private static final byte DIR_NONE = 0;
    private static final byte DIR_HORIZONTAL = 1;
    private static final byte DIR_VERTICAL = 2;
    /**
     * Effect codes kept on each SkillBall. swapCells and collapseColumns move them together with
     * the cell's kind.
     */
    private static final byte TILE_PLAIN = 0;
    private static final byte TILE_AREA_BOMB = 1;
    private static final byte TILE_ROW_BOMB = 2;
    private static final byte TILE_CROSS_BOMB = 3;
    public static final byte STATE_CURSOR = 5;
    private static final byte STATE_MOVE = 6;
    /**
     * This value is also handed to tiles as their clearing state, and drawBoard uses it to paint
     * those tiles last.
     */
    private static final byte STATE_CLEAR = 7;
    private static final byte STATE_SCAN = 8;
    public static final byte STATE_CHECK_FALL = 9;
    private static final byte STATE_REFILL = 10;
    private static final byte STATE_NO_MOVES = 11;
    private static final byte STATE_HAMMER = 13;
    private static final byte STATE_KIND_CLEAR = 14;
    public static final byte STATE_WIN = 15;
    private static final byte STATE_LOSE = 16;
    /**
     * Fixed boards for sub-state 2, picked by LevelProgress progress. Each pattern is placed
     * bottom-aligned and left-aligned, and each entry packs kind and effect as loadLayout decodes
     * them.
     */
    public static final byte[][][] LEVEL_LAYOUTS = {
        {{0,1,7,2,3,4,5},{0,7,1,3,2,5,4},{0,7,1,3,2,5,4}},
        {{0,0,0,5,7,0,0},{0,0,0,2,3,0,0},{0,0,0,3,2,0,0},{0,5,5,3,2,7,7}},
        {{3,2,5,6,7,4,1},{1,3,2,5,6,7,4},{3,2,5,6,7,4,1}},
        {{3,0,0,0},{2,5,0,0},{2,5,0,0},{5,2,1,7},{2,4,2,7},{4,2,7,2},{4,3,3,7}},
        {{0,0,0,7,7,0},{0,0,0,6,3,6},{0,0,0,3,6,3},{0,0,0,6,3,6},{0,0,0,3,6,3},{0,0,2,6,3,6},{2,2,7,3,6,3}},
        {{0,1,1,2,1},{0,2,2,1,2},{0,1,1,2,1},{0,2,2,1,2},{0,1,1,2,1}},
        {{0,0,0,0,0,2,0},{0,0,0,0,0,1,2},{0,0,0,0,0,1,2},{2,6,4,5,1,2,7},{23,2,6,4,5,1,2},{2,6,4,5,1,2,7}},
        {{0,0,7,0,0,0,0},{0,0,7,0,0,0,0},{0,6,5,6,0,0,0},{0,2,6,2,0,0,0},{0,6,2,6,0,0,0},{5,5,6,5,5,0,0},{6,5,6,5,6,0,7}},
        {{0,3,0,0,0,0},{0,3,0,0,0,0},{0,1,0,0,0,0},{0,3,1,1,0,0},{4,5,2,6,7,3},{7,3,5,2,6,7},{2,3,5,2,6,7}},
        {{0,0,0,0,0},{0,0,5,1,5},{0,0,1,5,1},{0,0,5,1,5},{0,0,5,1,5},{0,0,1,4,1},{0,0,6,1,7}},
        {{0,3,3,0,0,0,0},{7,7,6,0,0,0,0},{6,6,2,0,0,0,0},{2,2,5,0,0,0,0},{5,5,1,0,5,1,4},{1,1,4,0,5,1,4},{4,4,7,5,1,4,3}},
        {{2,1,0,1,2},{1,2,1,2,1},{2,1,2,1,2},{1,2,1,2,1},{2,1,2,1,2}}
    };
    /**
     * Index of the last score threshold passed in sub-state 3. It is static, so it persists across
     * boards, and starting at -1 makes the first check compare against SCORE_THRESHOLDS[0].
     */
    public static int levelIndex = -1;
    /**
     * Counts drawBoard calls while the threshold caption shows; past 30 the caption images are
     * dropped.
     */
    private int captionFrame;
    private boolean captionShowing;
    private Image[] captionImages;
    /**
     * Win or lose overlay, loaded on first paint of that state and set to null when the state is
     * left, so the other overlay can load.
     */
    private Image overlayImage;
    /**
     * Scores compared in advance, one entry past levelIndex at a time.
     */
    private static final int[] SCORE_THRESHOLDS = {
        500000, 1000000, 5000000, 9999999, 10000000
    };
    private MainCanvas host;
    private GameScreen screen;
    private TutorialPanel tutorial;
    private int cursorRow;
    private int cursorCol;
    private int sourceRow;
    private int sourceCol;
    /**
     * Drawable tiles indexed [row][col], created once by createTiles.
     */
    private SkillBall[][] tiles;
    private SkillBall selectedTile;
    /**
     * Kind per cell, with 100 for an empty cell; matching and hints read this grid, not the tiles.
     */
    private byte[][] gridKinds;
    /**
     * Cells marked for clearing hold their kind; 100 means unmarked. Every matching and clearing
     * step reads or rewrites this shared grid.
     */
    private byte[][] matchMask;
    /**
     * True when the last trySwap produced at least one run; it picks the CLEAR wait and the clear
     * sound.
     */
    private boolean swapped;
    /**
     * Per column, the number of cells cleared in the last collapse, which is also how many rows
     * refillColumns fills from the top.
     */
    private byte[] columnHeights;
    /**
     * Largest entry of columnHeights; fall waits scale with it at 50 per row.
     */
    private int maxColumnHeight;
    private boolean needsRefill;
    /**
     * Run starts accumulated over a move and its cascades; drawBoard shows it as the hit counter,
     * and scanRun raises the multiplier once it passes 2 and 5.
     */
    private byte comboCount;
    /**
     * Number of clear waves in the current move; cascades record its maximum in screen.bestCascade.
     */
    private byte cascadeCount;
    /**
     * Key repeat timing; inputCooldown counts down by one per advance call, and helper keys work
     * only once it reaches zero or below.
     */
    public int repeatDelay = 500;
    public int hintCooldown = 100;
    public int hammerCooldown = 500;
    public int kindClearCooldown = 500;
    public int inputCooldown;
    private Image hitImage;
    private Image hitNumberImage;
    private static Image lightImage;
    /**
     * Frame of the combo animation; -1 hides it, clearMatches restarts it at 0, and drawComboCount
     * stops it after 16.
     */
    private int hitDisplayTimer = -1;
    /**
     * Set to 10 each time a bomb fires in resolveMatches.
     */
    public int animTimer;
    /**
     * When true, a newly made bomb tile gets a random kind different from the one it had.
     */
    public static boolean shuffleOnMatch = false;
    /**
     * Lose-menu choice: 0 restarts the level and 1 leaves the board.
     */
    private int menuSelection;
    private static final byte STATE_OVER = 16;
    private long elapsedTime;
    /**
     * Remaining automatic clears: 10 for the hammer and 1 for the kind clear. advance performs one
     * per call while the count is positive.
     */
    int pendingHelpCount;

    /**
     * Puts every tile into the same tile state; these numbers are SkillBall states, not board
     * states.
     */
    private void setAllTileState(byte state) {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                tiles[i][j].setState(state);
            }
        }
    }

    /**
     * Places the highlight at column 2, on the bottom row in sub-state 2 (where layouts sit
     * bottom-aligned) and on row 2 otherwise.
     */
    private void selectStartTile() {
        setState(STATE_CURSOR);
        int mode = screen.getMode();
        if (mode == 2) {
            cursorCol = 2;
            cursorRow = 6;
        } else {
            cursorCol = 2;
            cursorRow = 2;
        }
        selectedTile = tiles[cursorRow][cursorCol];
        selectedTile.setAnimating(true);
    }

    /**
     * Returns a kind in the range 0 to SkillBall.kindCount minus one, so kindCount must be set before
     * dealing.
     */
    private byte randomKind() {
        return (byte) GameUtils.randomInt(SkillBall.kindCount);
    }

    /**
     * Retries until the kind differs, which needs at least two kinds available or the loop cannot
     * end.
     */
    private byte randomKindExcept(byte exclude) {
        byte kind;
        do {
            kind = randomKind();
        } while (kind == exclude);
        return kind;
    }

    /**
     * Entered when no move is left after a refill; advance waits NO_MOVES_DELAY here, then ends the
     * round in sub-state 1 or reshuffles.
     */
    private void enterEndTurn() {
        setState(STATE_NO_MOVES);
        setAllTileState((byte) 6);
        if (selectedTile != null) {
            selectedTile.setAnimating(false);
        }
    }

    public void shuffleBoard() {
        setState(STATE_SHUFFLE);
        // Deal again until the board has no ready-made match but at least one possible move
        for (;;) {
            for (int r = 0; r < 7; r++) {
                for (int c = 0; c < 7; c++) {
                    byte kind = randomKind();
                    tiles[r][c].init(kind, DIR_HORIZONTAL);
                    tiles[r][c].resetEffect();
                    gridKinds[r][c] = kind;
                }
            }
            // Passing false scores nothing, but it still fills matchMask. A deal is kept only if
            // it has no run and findHint reports at least one move.
            if (resolveMatches(false) <= 0) {
                int[] hint = findHint();
                if (hint[0] != 0) {
                    break;
                }
            } else {
                continue;
            }
        }
        setState(STATE_READY);
    }

    /**
     * Tests for a run of three or more starting at (row, col). With vertical true the walk goes
     * down the column as the row grows; otherwise it goes along the row. With mark set, it writes
     * the kind into matchMask over the run, adds score, feeds tutorial time and records the
     * longest run in screen.longestRun.
     */
    private boolean scanRun(int row, int col, boolean vertical, boolean mark) {
        int run = 1;
        byte kind = gridKinds[row][col];
        // Empty cells never start a run.
        if (kind == 100) {
            return false;
        }
        boolean found = false;
        for (int k = (vertical ? row : col) + 1; k < (vertical ? 7 : 7); k++) {
            int rr = vertical ? k : row;
            int cc = vertical ? col : k;
            // The walk stops at a different kind, or when the start cell is already marked with
            // the same value as the next cell. findHint and resolveMatches clear matchMask first,
            // so the second test only matters within a commit.
            if (gridKinds[rr][cc] != kind || matchMask[row][col] != 100 &&
                    matchMask[row][col] == matchMask[rr][cc]) {
                break;
            }
            run++;
        }
        if (run >= MIN_MATCH) {
            found = true;
            if (mark) {
                for (int k = 0; k < run; k++) {
                    int rr = vertical ? row + k : row;
                    int cc = vertical ? col : col + k;
                    matchMask[rr][cc] = kind;
                }
                int mult = 2;
                if (comboCount > 5) {
                    mult = 4;
                } else if (comboCount > 2) {
                    mult = 3;
                }
                // Example: a run of 3 gives SCORE_TABLE[2] = 30; with comboCount 3 the multiplier
                // is 3, so 30 * 3 / 2 = 45 points.
                screen.addScore(SCORE_TABLE[run - 1] * mult / 2);
                // Runs longer than three add time, so a run of 3 adds 1 and a run of 5 adds 3.
                tutorial.addTime(run - 2);
                if (run > screen.longestRun) {
                    screen.longestRun = run;
                }
            }
        }
        return found;
    }

    /**
     * Clears matchMask and marks every run in both directions. count grows once per starting cell
     * that begins any run, not once per matched cell. Bomb spreading then adds one for each extra
     * cell it marks. With commit false nothing is scored, so shuffleBoard can use it as a plain
     * test.
     */
    private int resolveMatches(boolean commit) {
        clearGrid(matchMask);
        int count = 0;
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                boolean horizontal = scanRun(r, c, false, commit);
                boolean vertical = scanRun(r, c, true, commit);
                if (vertical || horizontal) {
                    count++;
                }
            }
        }
        if (commit) {
            // Only committing calls grow the hit counter, so test calls leave comboCount
            // untouched.
            comboCount = (byte)(count + comboCount);
        }
        if (count > 0) {
            // Matched special tiles take their neighbours along, then the scan restarts
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    if (matchMask[i][j] == 100) {
                        continue;
                    }
                    byte effect = tiles[i][j].getEffect();
                    if (effect == TILE_PLAIN || tiles[i][j].isDirty()) {
                        continue;
                    }
                    switch (effect) {
                        case TILE_AREA_BOMB:
                            // A TILE_AREA_BOMB marks the up-to-eight cells around it, with the
                            // board edges checked at 0 and 6.
                            if (i > 0) {
                                if (matchMask[i - 1][j] == 100) {
                                    count++;
                                    matchMask[i - 1][j] = gridKinds[i - 1][j];
                                }
                                if (j > 0 && matchMask[i - 1][j - 1] == 100) {
                                    count++;
                                    matchMask[i - 1][j - 1] = gridKinds[i - 1][j - 1];
                                }
                                if (j < 6 && matchMask[i - 1][j + 1] == 100) {
                                    count++;
                                    matchMask[i - 1][j + 1] = gridKinds[i - 1][j + 1];
                                }
                            }
                            if (i < 6) {
                                if (matchMask[i + 1][j] == 100) {
                                    count++;
                                    matchMask[i + 1][j] = gridKinds[i + 1][j];
                                }
                                if (j > 0 && matchMask[i + 1][j - 1] == 100) {
                                    count++;
                                    matchMask[i + 1][j - 1] = gridKinds[i + 1][j - 1];
                                }
                                if (j < 6 && matchMask[i + 1][j + 1] == 100) {
                                    count++;
                                    matchMask[i + 1][j + 1] = gridKinds[i + 1][j + 1];
                                }
                            }
                            if (j > 0 && matchMask[i][j - 1] == 100) {
                                count++;
                                matchMask[i][j - 1] = gridKinds[i][j - 1];
                            }
                            if (j < 6 && matchMask[i][j + 1] == 100) {
                                count++;
                                matchMask[i][j + 1] = gridKinds[i][j + 1];
                            }
                            break;
                        case TILE_ROW_BOMB:
                            // A TILE_ROW_BOMB marks every cell of its own row i.
                            for (int k = 0; k < 7; k++) {
                                if (matchMask[i][k] == 100) {
                                    count++;
                                    matchMask[i][k] = gridKinds[i][k];
                                }
                            }
                            break;
                        case TILE_CROSS_BOMB:
                            // A TILE_CROSS_BOMB marks its whole row and then its whole column.
                            for (int k = 0; k < 7; k++) {
                                if (matchMask[i][k] == 100) {
                                    count++;
                                    matchMask[i][k] = gridKinds[i][k];
                                }
                            }
                            for (int j2 = 0; j2 < 7; j2++) {
                                if (matchMask[j2][j] == 100) {
                                    count++;
                                    matchMask[j2][j] = gridKinds[j2][j];
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The dirty flag keeps a bomb from firing twice; resetting the indices rescans
                    // the board from (0, 0), after the loop's j++, so bombs marked by this one also
                    // fire.
                    if (!tiles[i][j].isDirty()) {
                        tiles[i][j].markDirty();
                        i = 0;
                        j = -1;
                        animTimer = 10;
                    }
                }
            }
        }
        if (commit) {
            screen.matchCount += count;
        }
        return count;
    }

    /**
     * Moves from STATE_MOVE after the cursor has stepped one cell away from (sourceRow,
     * sourceCol). It commits the swap only if a run results. Otherwise the kinds are put back, and
     * the tiles animate a swap and return.
     */
    private void trySwap() {
        setState(STATE_CLEAR);
        screen.moveCount++;
        // Each player move starts a fresh combo and cascade count.
        comboCount = cascadeCount = 0;
        needsRefill = true;
        // A step off the board does not swap and goes straight back to the cursor.
        if (cursorRow < 0 || cursorRow >= 7 ||
                cursorCol < 0 || cursorCol >= 7) {
            cursorRow = sourceRow;
            cursorCol = sourceCol;
            cancelSwap();
            return;
        }
        // The swap is applied to gridKinds first, so resolveMatches can score the board as it
        // would stand after the move.
        swapCells(gridKinds, sourceRow, sourceCol, cursorRow, cursorCol);
        swapped = resolveMatches(true) > 0;
        // Both tiles learn whether the swap holds and which cell they trade with, so they can
        // animate it.
        tiles[sourceRow][sourceCol].setDirection(swapped, cursorRow, cursorCol);
        tiles[cursorRow][cursorCol].setDirection(swapped, sourceRow, sourceCol);
        if (!swapped) {
            swapCells(gridKinds, cursorRow, cursorCol, sourceRow, sourceCol);
            host.playSound(257);
            return;
        }
        // A run of four makes an area or row bomb, five or a cross makes a cross bomb
        int run = 0;
        byte kind = gridKinds[sourceRow][sourceCol];
        if (tiles[sourceRow][sourceCol].getEffect() == TILE_PLAIN) {
            // The longest same-kind stretch is measured over the source's whole column and whole
            // row, not only through the moved cell.
            int maxVert = 0;
            int maxHorz = 0;
            for (int row = 0; row < 7; row++) {
                if (gridKinds[row][sourceCol] == kind) {
                    run++;
                } else {
                    if (maxVert < run) {
                        maxVert = run;
                    }
                    run = 0;
                }
            }
            if (maxVert < run) {
                maxVert = run;
            }
            int horzRun = 0;
            for (int col = 0; col < 7; col++) {
                if (gridKinds[sourceRow][col] == kind) {
                    horzRun++;
                } else {
                    if (maxHorz < horzRun) {
                        maxHorz = horzRun;
                    }
                    horzRun = 0;
                }
            }
            if (maxHorz < horzRun) {
                maxHorz = horzRun;
            }
            run = 0;
            // A line of five, or lines of three or more in both the row and the column (an L or T
            // shape), make a cross bomb. For example, maxHorz 3 with maxVert 3 qualifies, while
            // maxHorz 4 alone does not.
            if (maxHorz >= 5 || maxVert >= 5 || maxHorz >= 3 && maxVert >= 3) {
                tiles[sourceRow][sourceCol].setEffect(TILE_CROSS_BOMB);
                if (shuffleOnMatch) {
                    byte newKind = randomKindExcept(gridKinds[sourceRow][sourceCol]);
                    gridKinds[sourceRow][sourceCol] = newKind;
                }
                // Unmarking the cell keeps the new bomb on the board while the rest of its run
                // clears.
                matchMask[sourceRow][sourceCol] = 100;
            } else if (maxHorz == 4 || maxVert == 4) {
                int mode = screen.getMode();
                // Sub-state 2 always makes an area bomb, while other modes choose area or row with
                // equal chance.
                if (mode == 2) {
                    tiles[sourceRow][sourceCol].setEffect(TILE_AREA_BOMB);
                } else if (GameUtils.randomInt(2) == 0) {
                    tiles[sourceRow][sourceCol].setEffect(TILE_AREA_BOMB);
                } else {
                    tiles[sourceRow][sourceCol].setEffect(TILE_ROW_BOMB);
                }
                if (shuffleOnMatch) {
                    byte newKind = randomKindExcept(gridKinds[sourceRow][sourceCol]);
                    gridKinds[sourceRow][sourceCol] = newKind;
                }
                matchMask[sourceRow][sourceCol] = 100;
            }
        }
        // The same bomb rule is applied to the destination cell, which holds the other moved kind.
        int maxHorz = 0;
        int maxVert = 0;
        if (tiles[cursorRow][cursorCol].getEffect() == TILE_PLAIN) {
            kind = gridKinds[cursorRow][cursorCol];
            for (int row = 0; row < 7; row++) {
                if (gridKinds[row][cursorCol] == kind) {
                    run++;
                } else {
                    if (maxVert < run) {
                        maxVert = run;
                    }
                    run = 0;
                }
            }
            if (maxVert < run) {
                maxVert = run;
            }
            int horzRun = 0;
            for (int col = 0; col < 7; col++) {
                if (gridKinds[cursorRow][col] == kind) {
                    horzRun++;
                } else {
                    if (maxHorz < horzRun) {
                        maxHorz = horzRun;
                    }
                    horzRun = 0;
                }
            }
            if (maxHorz < horzRun) {
                maxHorz = horzRun;
            }
            run = 0;
            if (maxHorz >= 5 || maxVert >= 5 || maxHorz >= 3 && maxVert >= 3) {
                tiles[cursorRow][cursorCol].setEffect(TILE_CROSS_BOMB);
                if (shuffleOnMatch) {
                    byte newKind = randomKindExcept(gridKinds[cursorRow][cursorCol]);
                    gridKinds[cursorRow][cursorCol] = newKind;
                }
                matchMask[cursorRow][cursorCol] = 100;
            } else if (maxHorz == 4 || maxVert == 4) {
                int mode = screen.getMode();
                if (mode == 2) {
                    tiles[cursorRow][cursorCol].setEffect(TILE_AREA_BOMB);
                } else if (GameUtils.randomInt(2) == 0) {
                    tiles[cursorRow][cursorCol].setEffect(TILE_AREA_BOMB);
                } else {
                    tiles[cursorRow][cursorCol].setEffect(TILE_ROW_BOMB);
                }
                if (shuffleOnMatch) {
                    byte newKind = randomKindExcept(gridKinds[cursorRow][cursorCol]);
                    gridKinds[cursorRow][cursorCol] = newKind;
                }
                matchMask[cursorRow][cursorCol] = 100;
            }
        }
    }

    /**
     * Returns to cursor selection after a rejected or off-board swap, resets both tiles to the
     * idle tile state and counts it in screen.cancelledSwaps.
     */
    private void cancelSwap() {
        setState(STATE_CURSOR);
        tiles[cursorRow][cursorCol].setState((byte) 2);
        selectedTile.setState((byte) 2);
        selectedTile.setAnimating(true);
        screen.cancelledSwaps++;
    }

    /**
     * Sets every marked cell's tile clearing and finds the strongest effect among them to choose
     * the sound. playerMove is false for cascades, which then update the best cascade
     * (screen.bestCascade) and screen.cascadeClears.
     */
    private void clearMatches(boolean playerMove) {
        setState(STATE_SCAN);
        byte maxEffect = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (matchMask[row][col] != 100) {
                    if (maxEffect < tiles[row][col].getEffect()) {
                        maxEffect = tiles[row][col].getEffect();
                    }
                    tiles[row][col].setState(STATE_CLEAR);
                    int mode = screen.getMode();
                    if (mode == 2) {
                        // Only sub-state 2 empties cleared kinds here, since it has no refill.
                        // Other modes keep them until collapseColumns overwrites them.
                        gridKinds[row][col] = 100;
                    }
                }
            }
        }
        cascadeCount++;
        // Restarts the combo animation read by drawComboCount.
        hitDisplayTimer = 0;
        if (!playerMove) {
            if (cascadeCount > screen.bestCascade) {
                screen.bestCascade = cascadeCount;
            }
            screen.cascadeClears++;
        }
        if (maxEffect > 0) {
            switch (maxEffect) {
                case TILE_AREA_BOMB:
                    host.playSound(264);
                    break;
                case TILE_ROW_BOMB:
                    host.playSound(258);
                    break;
                case TILE_CROSS_BOMB:
                    host.playSound(260);
                    break;
                default:
                    break;
            }
        } else if (swapped) {
            host.playSound(263);
        }
    }

    /**
     * Per column, walking up from the bottom: unmarked cells below any gap stay put, marked cells
     * add to gap, and unmarked cells above shift down by gap together with their effect. Example:
     * if rows 5 and 6 are cleared, gap is 2, rows 0 to 4 drop two places, rows 0 and 1 become
     * empty and columnHeights is 2.
     */
    private void collapseColumns() {
        setState(STATE_CHECK_FALL);
        maxColumnHeight = 0;
        for (int col = 0; col < 7; col++) {
            int row = 6;
            byte gap = 0;
            while (row >= 0) {
                while (row >= 0 && matchMask[row][col] == 100) {
                    row--;
                }
                for (; row >= 0 && matchMask[row][col] != 100; row--) {
                    gap++;
                }
                while (row >= 0 && matchMask[row][col] == 100) {
                    int target = row + gap;
                    byte kind = gridKinds[row][col];
                    tiles[target][col].startDrop(gap, kind);
                    if (tiles[row][col].getEffect() != 0) {
                        tiles[target][col].setEffect(tiles[row][col].getEffect());
                        tiles[row][col].resetEffect();
                    } else {
                        tiles[target][col].resetEffect();
                    }
                    gridKinds[target][col] = kind;
                    row--;
                }
            }
            // The top gap rows of the column are left empty for refillColumns, or stay empty in
            // sub-state 2.
            for (int r2 = 0; r2 < gap; r2++) {
                tiles[r2][col].init((byte) 100, TILE_PLAIN);
                gridKinds[r2][col] = 100;
            }
            columnHeights[col] = gap;
            if (gap > maxColumnHeight) {
                maxColumnHeight = gap;
            }
        }
        needsRefill = false;
    }

    /**
     * Deals new random kinds into the rows that collapseColumns emptied. Each tile gets the
     * column's drop height so it falls the same distance as the gap.
     */
    private void refillColumns() {
        setState(STATE_REFILL);
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < columnHeights[col]; row++) {
                byte kind = randomKind();
                tiles[row][col].startDrop(columnHeights[col], kind);
                tiles[row][col].resetEffect();
                gridKinds[row][col] = kind;
            }
        }
    }

    /**
     * Tests one adjacent swap without keeping it. With vertical true the partner is the cell
     * below; otherwise it is the cell to the right. Cells on the last row or column have no
     * partner in that direction and return false. A window within two or three cells of the swap
     * is scanned for runs in both directions with marking off.
     */
    private boolean canMakeMatch(boolean vertical, int row, int col) {
        boolean found = false;
        int r2 = vertical ? row + 1 : row;
        int c2 = vertical ? col : col + 1;
        if (r2 >= 7 || c2 >= 7) {
            return false;
        }
        int reach = 2;
        int last = 6;
        // Try the swap, look for a run near it, then undo it
        swapCells(gridKinds, row, col, r2, c2);
        int minRow = Math.max(row - reach, 0);
        int maxRow = Math.min(row + (vertical ? 3 : reach), last);
        int maxCol = Math.min(col + (vertical ? 1 : reach), last);
        for (int r = minRow; r <= maxRow; r++) {
            for (int c = col; c <= maxCol; c++) {
                if (scanRun(r, c, true, false)) {
                    found = true;
                    break;
                }
            }
        }
        if (!found) {
            int minCol = Math.max(col - reach, 0);
            int maxCol2 = Math.min(col + (vertical ? reach : 3), last);
            int maxRow2 = Math.min(row + (vertical ? reach : 1), last);
            for (int r = row; r <= maxRow2; r++) {
                for (int c = minCol; c <= maxCol2; c++) {
                    if (scanRun(r, c, false, false)) {
                        found = true;
                        break;
                    }
                }
            }
        }
        swapCells(gridKinds, r2, c2, row, col);
        return found;
    }

    /**
     * Returns [direction, row, col] for the first workable swap in row-major order, or 0 in the
     * first slot when none exists. matchMask is cleared first, so leftover marks cannot stop
     * scanRun's walks early.
     */
    private int[] findHint() {
        clearGrid(matchMask);
        int[] hint = new int[3];
        hint[0] = 0;
        hint[1] = 0;
        while (hint[1] < 7) {
            hint[2] = 0;
            while (hint[2] < 7) {
                if (canMakeMatch(true, hint[1], hint[2])) {
                    // A swap with the cell below is reported as DIR_VERTICAL, and a swap with the
                    // cell to the right as DIR_HORIZONTAL; useHint reads them back the same way.
                    hint[0] = 2;
                    return hint;
                }
                if (canMakeMatch(false, hint[1], hint[2])) {
                    hint[0] = 1;
                    return hint;
                }
                hint[2]++;
            }
            hint[1]++;
        }
        return hint;
    }

    /**
     * Exchanges the two kinds in the given grid and always exchanges the two tiles' effects too,
     * whatever grid is passed.
     */
    private void swapCells(byte[][] grid, int r1, int c1, int r2, int c2) {
        byte tmp = grid[r1][c1];
        grid[r1][c1] = grid[r2][c2];
        grid[r2][c2] = tmp;
        byte effect1 = tiles[r1][c1].getEffect();
        byte effect2 = tiles[r2][c2].getEffect();
        tiles[r1][c1].resetEffect();
        tiles[r2][c2].resetEffect();
        if (effect1 != TILE_PLAIN) {
            tiles[r2][c2].setEffect(effect1);
        }
        if (effect2 != TILE_PLAIN) {
            tiles[r1][c1].setEffect(effect2);
        }
    }

    /**
     * Fills with 100, the value the rest of the class treats as empty or unmarked.
     */
    private void clearGrid(byte[][] grid) {
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                grid[r][c] = 100;
            }
        }
    }

    BoardPanel(MainCanvas host, GameScreen screen, TutorialPanel tutorial) {
        this.host = host;
        this.screen = screen;
        this.tutorial = tutorial;
    }

    /**
     * Builds the 7-by-7 tiles at 22-pixel steps from the panel's bounds and allocates the kind,
     * mask and height arrays. It must run before any other method that touches the board.
     */
    public void createTiles() {
        tiles = new SkillBall[7][7];
        boolean offset = false;
        for (byte r = 0; r < 7; r = (byte)(r + 1)) {
            offset = r % 2 == 0;
            for (byte c = 0; c < 7; c++) {
                SkillBall tile = new SkillBall(r, c);
                tile.setBounds(boundsX + c * 22, boundsY + r * 22, 22, 22);
                tile.loadImages();
                tiles[r][c] = tile;
                offset = offset ? false : true;
            }
        }
        gridKinds = new byte[7][7];
        matchMask = new byte[7][7];
        columnHeights = new byte[7];
    }

    /**
     * Sub-state 2 loads a fixed layout and goes straight to the cursor. Other modes size the kind
     * set from progress and deal a fresh board.
     */
    public void startLevel() {
        setState(STATE_INIT);
        setAllTileState((byte) 1);
        clearGrid(gridKinds);
        if (screen.getMode() == 2) {
            loadLayout();
            setState(STATE_CURSOR);
            selectStartTile();
        } else {
            // Example: progress 9 gives 5 + 9 / 4 = 7 kinds, and progress 12 would give 8, which
            // is capped at 7.
            SkillBall.kindCount = (byte)(5 + LevelProgress.getInstance().getProgress(screen.getMode()) / 4);
            if (SkillBall.kindCount > 7) {
                SkillBall.kindCount = 7;
            }
            shuffleBoard();
        }
        comboCount = 0;
        inputCooldown = 0;
        elapsedTime = 0L;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                tiles[row][col].loadImages();
                tiles[row][col].now = 0L;
            }
        }
    }

    /**
     * Picks the pattern from progress in sub-state 2, empties every tile and places the pattern
     * against the bottom. A 3-row pattern fills rows 4 to 6, and only as many columns as
     * pattern[0] has.
     */
    public void loadLayout() {
        LevelProgress progress = LevelProgress.getInstance();
        int layout = progress.getProgress(2);
        byte[][] pattern = LEVEL_LAYOUTS[layout];
        int topOffset = 7 - pattern.length;
        clearGrid(gridKinds);
        int row = 0;
        while(row < 7) {
            for (int col = 0; col < 7; col++) {
                tiles[row][col].init((byte) 100, (byte) 2);
                tiles[row][col].resetEffect();
            }
            row++;
        }
        // Low nibble: kind + 1 (0 = empty), high nibble: tile effect
        for (int r = topOffset; r < 7; r++) {
            for (int c = 0; c < pattern[0].length; c++) {
                // Example: an entry of 0x13 gives kind 3 - 1 = 2 and effect 1, TILE_AREA_BOMB. A
                // low nibble of 0 gives -1, which becomes the empty value.
                byte kind = (byte)((pattern[r - topOffset][c] & 15) - 1);
                byte effect = (byte)((pattern[r - topOffset][c] & 240) >> 4);
                if (kind == -1) {
                    kind = 100;
                }
                tiles[r][c].init(kind, (byte) 2);
                if (effect != TILE_PLAIN) {
                    tiles[r][c].setEffect(effect);
                }
                gridKinds[r][c] = kind;
            }
        }
    }

    /**
     * Called in sub-state 2 once a fall leaves no run. An empty board wins. Otherwise the level
     * reloads when findHint finds no move, and the method returns after checking once, since
     * findHint covers the whole board.
     */
    public void reshuffleBoard() {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (gridKinds[row][col] != 100) {
                    int[] hint = findHint();
                    if (hint[0] == 0) {
                        selectedTile.setAnimating(false);
                        setState(STATE_INIT);
                        setAllTileState((byte) 1);
                        clearGrid(gridKinds);
                        loadLayout();
                        setState(STATE_CURSOR);
                        selectStartTile();
                        menuSelection = 0;
                    }
                    return;
                }
            }
        }
        selectedTile.setAnimating(false);
        setState(STATE_WIN);
    }

    /**
     * Paints idle tiles first and clearing tiles in a second pass so they appear on top, then the
     * combo counter, cursor highlight, end overlays and the threshold caption.
     */
    public void drawBoard(Graphics g) {
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                if (tiles[i][j].getState() == STATE_CLEAR) {
                    continue;
                }
                tiles[i][j].paint(g);
            }
        }
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 7; j++) {
                if (tiles[i][j].getState() == STATE_CLEAR) {
                    tiles[i][j].paint(g);
                }
            }
        }
        int mode = screen.getMode();
        if (mode != 2) {
            if (comboCount > 0) {
                drawComboCount(g);
            }
        }
        if (selectedTile != null && selectedTile.isAnimating()) {
            // The highlight image is a strip of 21-pixel frames, and the tile's frameIndex picks
            // the frame.
            GameUtils.drawClippedImage(g, lightImage,
                    selectedTile.boundsX - 1 - -1,
                    selectedTile.boundsY - 1,
                    21, 21, selectedTile.frameIndex * 21, 0);
        }
        if (getState() == STATE_WIN) {
            if (overlayImage == null) {
                overlayImage = GameUtils.loadImage("gongxiguoguan.png");
            }
            g.drawImage(overlayImage, boundsX + boundsWidth / 2,
                    boundsY + boundsHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            host.drawSoftKey(g, 0, 0);
        }
        if (getState() == STATE_LOSE) {
            if (overlayImage == null) {
                overlayImage = GameUtils.loadImage("tuichuchonglai.png");
            }
            int buttonW = 50;
            int buttonH = 29;
            // The selected lose-menu button is filled green and the other red, side by side left
            // and right of centre.
            g.setColor(menuSelection == 0 ? 0x00FF00 : 0xFF0000);
            g.fillRect(boundsX + boundsWidth / 2 - buttonW, boundsY + boundsHeight / 2 - buttonH,
                    buttonW, buttonH);
            g.setColor(menuSelection == 1 ? 0x00FF00 : 0xFF0000);
            g.fillRect(boundsX + boundsWidth / 2, boundsY + boundsHeight / 2 - buttonH,
                    buttonW, buttonH);
            g.drawImage(overlayImage, boundsX + boundsWidth / 2,
                    boundsY + boundsHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
            host.drawSoftKey(g, 0, 0);
        }
        if (captionShowing) {
            if (captionFrame > 30) {
                captionImages = null;
                captionShowing = false;
            } else if (captionFrame < 10) {
                // Frames 0 to 9 drop the first caption image in steps of 10 pixels. Frames 10 to
                // 19 slide the second image in from the left at 12 pixels per frame. Frames 20 to
                // 30 hold both images still.
                g.drawImage(captionImages[0], 88, captionFrame * 10, Graphics.TOP | Graphics.HCENTER);
            } else if (captionFrame < 20) {
                g.drawImage(captionImages[0], 88, 100, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(captionImages[1], (captionFrame - 10) * 12, 135, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawImage(captionImages[0], 88, 100, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(captionImages[1], 88, 135, Graphics.TOP | Graphics.HCENTER);
            }
            captionFrame++;
        }
    }

    /**
     * Shows the hit count only when it is above 1 and the animation is running. The animation
     * advances one frame per call.
     */
    public void drawComboCount(Graphics g) {
        if (comboCount > 1 && hitDisplayTimer >= 0) {
            int combo = comboCount;
            int x;
            int y;
            if (hitDisplayTimer <= 4) {
                // During frames 0 to 4 the counter slides right, reaching the centre position at
                // frame 4, since boundsWidth * 4 / 4 / 2 is half the width.
                x = boundsX + boundsWidth * hitDisplayTimer / 4 / 2 + (hitImage.getWidth() + 12) / 2;
                y = boundsY + (boundsHeight >> 1) - 20;
            } else {
                x = boundsX + (boundsWidth >> 1) + (hitImage.getWidth() + 12) / 2;
                y = boundsY + (boundsHeight >> 1) - 20;
            }
            // Digits are drawn right to left from the digit strip
            while (combo > 0) {
                // Each digit shows through a 12-by-18 clip window over the digit strip, shifted
                // left by digit * 12. For a combo of 12, the 2 is drawn first and the 1 to its
                // left, and the hit image ends at the final x.
                int digit = combo % 10;
                x -= 12;
                g.setClip(x, y, 12, 18);
                g.drawImage(hitNumberImage, x - digit * 12, y, 0);
                combo /= 10;
            }
            // Restores a full-screen clip so later drawing is not cut off.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(hitImage, x, y, Graphics.RIGHT | Graphics.TOP);
            if (hitDisplayTimer >= 16) {
                hitDisplayTimer = -1;
            } else {
                hitDisplayTimer++;
            }
        }
    }

    /**
     * Advances timers, handles keys for the current state and updates every tile by dt. It returns
     * 11 when the board is left, from a confirmed win or from quitting on the lose menu, and -1
     * otherwise.
     */
    public int advance(long dt) {
        elapsedTime += dt;
        stateTime += dt;
        // Sub-state 3 shows a caption each time the score passes the next threshold. Example: at
        // levelIndex -1 a score of 600000 exceeds 500000, so levelIndex becomes 0 and ec0.png is
        // loaded.
        if (screen.getMode() == 3 && screen.getScore() > SCORE_THRESHOLDS[levelIndex + 1]) {
            levelIndex++;
            captionShowing = true;
            captionFrame = 0;
            captionImages = new Image[2];
            captionImages[0] = GameUtils.loadImage("caption.png");
            captionImages[1] = GameUtils.loadImage(new StringBuffer().append("ec").append(levelIndex).append(".png").toString());
            host.playSound(265);
        }
        if (inputCooldown >= 0) {
            inputCooldown--;
        }
        int mode = screen.getMode();
        // Helper keys are ignored in sub-state 2, during cooldown and outside cursor or move
        // selection.
        if (mode != 2 && inputCooldown <= 0 &&
                (getState() == STATE_CURSOR || getState() == STATE_MOVE)) {
            if (host.isKeyPressed(flagStar)) {
                useHint();
                repeatDelay = hintCooldown;
                inputCooldown = repeatDelay;
            } else if (host.isKeyPressed(flagNum0) && getState() != STATE_HAMMER &&
                    getState() != STATE_KIND_CLEAR) {
                // The hammer clears 10 random single cells, one per advance call, through
                // clearRandomCell.
                pendingHelpCount = 10;
                setState(STATE_HAMMER);
                repeatDelay = inputCooldown = hammerCooldown;
            } else if (host.isKeyPressed(flagPound) && getState() != STATE_HAMMER &&
                    getState() != STATE_KIND_CLEAR) {
                // The kind clear runs once and removes every cell of one random kind through
                // clearRandomKind.
                pendingHelpCount = 1;
                setState(STATE_KIND_CLEAR);
                repeatDelay = inputCooldown = kindClearCooldown;
            }
        }
        switch (getState()) {
            case STATE_READY:
                if (stateTime > READY_DELAY) {
                    setState((byte) 3);
                    setAllTileState((byte) 2);
                }
                break;
            case 3:
                if (stateTime > START_DELAY) {
                    selectStartTile();
                }
                break;
            case STATE_CURSOR:
                if (host.isKeyPressed(32800)) {
                    // Cursor movement wraps around the board edges in both axes.
                    cursorCol = cursorCol == 0 ? 6 : cursorCol - 1;
                } else if (host.isKeyPressed(65664)) {
                    cursorCol = (cursorCol + 1) % 7;
                } else if (host.isKeyPressed(8200)) {
                    cursorRow = cursorRow == 0 ? 6 : cursorRow - 1;
                } else if (host.isKeyPressed(16896)) {
                    cursorRow = (cursorRow + 1) % 7;
                }
                selectedTile.setAnimating(false);
                selectedTile = tiles[cursorRow][cursorCol];
                selectedTile.setAnimating(true);
                // Tiles that report dead cannot be picked up.
                if (host.isKeyPressed(131136) && !selectedTile.isDead()) {
                    selectedTile.setState((byte) 3);
                    setState(STATE_MOVE);
                }
                break;
            case STATE_MOVE:
                // The same key in move mode drops the tile and returns to free cursor movement.
                if (host.isKeyPressed(131136)) {
                    setState(STATE_CURSOR);
                    selectedTile.setState((byte) 2);
                } else {
                    // The pick-up cell is saved before the cursor steps, and trySwap handles a
                    // step off the edge.
                    sourceRow = cursorRow;
                    sourceCol = cursorCol;
                    selectedTile.setAnimating(false);
                    if (host.isKeyPressed(32800)) {
                        cursorCol--;
                        trySwap();
                    } else if (host.isKeyPressed(65664)) {
                        cursorCol++;
                        trySwap();
                    } else if (host.isKeyPressed(8200)) {
                        cursorRow--;
                        trySwap();
                    } else if (host.isKeyPressed(16896)) {
                        cursorRow++;
                        trySwap();
                    }
                }
                break;
            case STATE_CLEAR:
                int swapDelay = 350;
                // A rejected swap waits twice as long, 700 against 350, so the tiles can travel
                // out and back.
                if (stateTime > (swapped ? swapDelay : swapDelay * 2)) {
                    if (swapped) {
                        SkillBall sourceTile = tiles[sourceRow][sourceCol];
                        selectedTile = tiles[cursorRow][cursorCol];
                        // Both tiles are reset to the kinds now in gridKinds before the clear
                        // begins.
                        sourceTile.init(gridKinds[sourceRow][sourceCol], (byte) 2);
                        selectedTile.init(gridKinds[cursorRow][cursorCol], (byte) 2);
                        clearMatches(true);
                    } else {
                        cancelSwap();
                        cursorRow = sourceRow;
                        cursorCol = sourceCol;
                    }
                }
                break;
            case STATE_SCAN:
                int idleDelay;
                idleDelay = needsRefill ? IDLE_DELAY : IDLE_DELAY;
                if (stateTime > idleDelay) {
                    collapseColumns();
                }
                break;
            case STATE_CHECK_FALL:
                // The fall waits 50 per row of the tallest drop plus 100. Sub-state 2 then checks
                // for new runs instead of refilling.
                if (stateTime > maxColumnHeight * 50 + 100) {
                    if (screen.getMode() == 2) {
                        setState(STATE_CURSOR);
                        selectedTile.setAnimating(true);
                        if (resolveMatches(true) > 0) {
                            clearMatches(false);
                        } else {
                            reshuffleBoard();
                        }
                    } else {
                        refillColumns();
                    }
                }
                break;
            case STATE_REFILL:
                int refillDelay = maxColumnHeight * 50;
                if (stateTime > refillDelay) {
                    // New runs from the refill become a cascade. With none, a further 150 passes
                    // before checking for a move, a win past 98 hits, or a return to the cursor.
                    if (resolveMatches(true) > 0) {
                        clearMatches(false);
                    } else if (stateTime > refillDelay + 150) {
                        clearGrid(matchMask);
                        int[] hint = findHint();
                        if (hint[0] == 0) {
                            screen.noMoveCount++;
                            enterEndTurn();
                        } else if (screen.barPercent > 98) {
                            setState(STATE_WIN);
                            HighScores.initials = RecordText.nick;
                            HighScores.maybeRecordScore(
                                    MainCanvas.getGameScreen().getScore(),
                                    MainCanvas.getGameScreen().getMode());
                        } else {
                            setState(STATE_CURSOR);
                            selectedTile.setAnimating(true);
                        }
                    }
                }
                break;
            case STATE_NO_MOVES:
                if (stateTime > NO_MOVES_DELAY) {
                    if (screen.getMode() == 1) {
                        screen.finishRound();
                    } else {
                        shuffleBoard();
                    }
                }
                break;
            case STATE_HAMMER:
                // One automatic clear per call; once all are done, the combo display is reset and
                // the board collapses after IDLE_DELAY.
                if (pendingHelpCount > 0) {
                    clearRandomCell();
                } else {
                    comboCount = cascadeCount = 0;
                    hitDisplayTimer = -1;
                    if (stateTime > IDLE_DELAY) {
                        tutorial.addTime(6);
                        collapseColumns();
                    }
                }
                break;
            case STATE_KIND_CLEAR:
                if (pendingHelpCount > 0) {
                    clearRandomKind();
                } else {
                    comboCount = cascadeCount = 0;
                    hitDisplayTimer = -1;
                    if (stateTime > IDLE_DELAY) {
                        collapseColumns();
                    }
                }
                break;
            case STATE_WIN:
                // Confirming a win advances stored progress for this sub-state before leaving.
                if (host.isKeyPressed(655360)) {
                    overlayImage = null;
                    LevelProgress.getInstance().advanceProgress(screen.getMode());
                    return 11;
                }
                break;
            case STATE_LOSE:
                if (host.isKeyPressed(655360)) {
                    if (menuSelection == 0) {
                        restartLevel();
                        overlayImage = null;
                    } else {
                        return 11;
                    }
                } else if (host.isKeyPressed(32800)) {
                    menuSelection = 0;
                } else if (host.isKeyPressed(65664)) {
                    menuSelection = 1;
                }
                break;
            default:
                break;
        }
        // Tiles animate every call, whatever the board state.
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                tiles[row][col].update(dt);
            }
        }
        return -1;
    }

    /**
     * Reloads tile images and loads the combo and highlight images once. lightImage is static, so
     * all instances share it.
     */
    public void loadImages() {
        elapsedTime = 0L;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                tiles[row][col].loadImages();
            }
        }
        if (hitImage == null) {
            hitImage = GameUtils.loadImage("hit.png");
        }
        if (hitNumberImage == null) {
            hitNumberImage = GameUtils.loadImage("hitnum.png");
        }
        if (lightImage == null) {
            lightImage = GameUtils.loadImage("light.png");
        }
    }

    public void onExit() {
    }

    /**
     * Marks every unmarked cell of one random kind for clearing at 10 points each. The tutorial
     * gets cleared minus 2 time units, which is -2 when no cell matches.
     */
    public void clearRandomKind() {
        int kind = GameUtils.randomInt(SkillBall.kindCount);
        int cleared = 0;
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
                if (gridKinds[row][col] == kind && matchMask[row][col] == 100) {
                    matchMask[row][col] = gridKinds[row][col];
                    cleared++;
                    tiles[row][col].setState(STATE_CLEAR);
                    screen.addScore(10);
                }
            }
        }
        tutorial.addTime(cleared - 2);
        pendingHelpCount--;
    }

    /**
     * Starts at a random cell and walks down rows, wrapping into the next column and back to
     * column 0, until it finds an unmarked cell or returns to the start. If all cells are already
     * marked, nothing is cleared, but the pending count still drops.
     */
    public void clearRandomCell() {
        setState(STATE_HAMMER);
        int startRow = GameUtils.randomInt(7);
        int startCol = GameUtils.randomInt(7);
        int row = startRow;
        int col = startCol;
        // Walk from a random cell to the next one not yet marked
        for (;;) {
            if (matchMask[row][col] != 100) {
                row++;
                if (row >= 7) {
                    row = 0;
                    col++;
                    if (col >= 7) {
                        col = 0;
                    }
                }
                if (row != startRow || col != startCol) {
                    continue;
                }
            }
            break;
        }
        if (matchMask[row][col] == 100) {
            matchMask[row][col] = gridKinds[row][col];
            tiles[row][col].setState(STATE_CLEAR);
            screen.addScore(10);
        }
        pendingHelpCount--;
    }

    /**
     * Makes the two cells of the first found swap blink, using the direction mapping from
     * findHint. Input then returns to cursor selection whether or not a move was found.
     */
    public void useHint() {
        int[] hint = findHint();
        int dir = hint[0];
        if (dir != 0) {
            int row = hint[1];
            int col = hint[2];
            tiles[row][col].setBlinkStart(true);
            switch (dir) {
                default:
                    break;
                case DIR_HORIZONTAL:
                    tiles[row][col + 1].setBlinkStart(true);
                    break;
                case DIR_VERTICAL:
                    tiles[row + 1][col].setBlinkStart(true);
                    break;
            }
        }
        setState(STATE_CURSOR);
    }

    /**
     * Resets the board to the current sub-state 2 layout and puts the cursor back at its start
     * cell.
     */
    public void restartLevel() {
        overlayImage = null;
        setState(STATE_INIT);
        setAllTileState((byte) 1);
        clearGrid(gridKinds);
        loadLayout();
        setState(STATE_CURSOR);
        selectStartTile();
    }
}
