/*
 * Plays puzzle mode through the emulator: it starts stage 0 from menu entry 2 and checks the board
 * against the stored layout. After one hint move it picks retry from the pause menu and expects
 * the layout back, then plays hints until the board wins. It then checks that the score stayed 0
 * and that index 2 of the stage progress is set.
 */
package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Puzzle mode from the menu: a fixed layout, retry from the pause menu, an empty board clears. */
public class PuzzleModeTest {

    /** True when the board holds stage 0's layout, placed against the bottom, and nothing else. */
    static boolean layoutShown() throws Exception {
        byte[][] layout = BoardPanel.LEVEL_LAYOUTS[0];
        byte[][] grid = Play.grid();
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                // The layout fills only rows 4 and below, so r=5, c=2 reads layout[1][2]; the top
                // rows and columns past the layout's width must be empty.
                int v = r < 4 || c >= layout[0].length ? 0 : layout[r - 4][c];
                // A layout 0 is an empty cell, stored as 100 in the grid; any other value v is
                // stored as v-1.
                if (grid[r][c] != (v == 0 ? 100 : v - 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void retriesThenEmptiesTheBoard() throws Exception {
        Emulator.startToMenu(Emulator.RSK);
        Play.menu(2);
        Play.startStage();
        assertTrue(layoutShown());

        Play.playHint();
        Play.idle();
        assertTrue(!layoutShown());
        Play.press(Emulator.LSK, () -> MainCanvas.state == 13);
        Play.press(Emulator.DOWN, () -> MenuScreen.selectedIndex == 3);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 12);
        assertTrue("重试 restores the layout", layoutShown());

        // At most ten hint moves; each waits up to 10 s for the cursor to return or the win.
        for (int i = 0; i < 10 && Play.board().getState() != Play.WIN; i++) {
            Play.playHint();
            Emulator.waitFor(() -> Play.board().getState() == Play.CURSOR
                    || Play.board().getState() == Play.WIN, 10000);
        }
        assertEquals(Play.WIN, Play.board().getState());
        assertEquals(0, Play.game().score);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 11);
        assertEquals(1, LevelProgress.getInstance().unlockedStages[2]);
        assertEquals(1, LevelProgress.getInstance().getProgress(2));
        Play.press(Emulator.RSK, () -> MainCanvas.state == 3);
    }
}
