package ball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Board rules, on an endless-mode board (no clock, no stage clear, no game over). */
public class BoardRulesTest {

    static final int A = 5, B = 6;

    /** The no-move stripes with a run of A from (3, 0) to (3, n - 1), B at (3, gap). */
    static int[][] row(int n, int gap) {
        int[][] kinds = Play.stuck();
        for (int c = 0; c < n; c++) {
            kinds[3][c] = c == gap ? B : A;
        }
        return kinds;
    }

    /** Lays the kinds and lets the check after a refill score them as a cascade. */
    static int cascade(int[][] kinds, int combo) throws Exception {
        Play.lay(kinds);
        Play.set(Play.board(), "comboCount", (byte) combo);
        int score = Play.game().score;
        Play.board().setState(Play.REFILL);
        Emulator.waitFor(() -> Play.game().score != score, 3000);
        return Play.game().score - score;
    }

    @Test
    public void runsScoreByLengthAndCombo() throws Exception {
        Emulator.startToMenu(Emulator.RSK);
        for (int i = 0; i < 12; i++) {
            LevelProgress.getInstance().advanceProgress(0);
        }
        Play.menu(3);
        Play.press('1', () -> TutorialPanel.page < 0);

        // a swap that makes no run is undone
        Play.lay(Play.stuck());
        Play.swap(2, 2, Emulator.RIGHT);
        Play.idle();
        assertEquals(0, Play.game().score);
        assertEquals(2, Play.get("cursorCol"));
        byte[][] stuck = new byte[7][7];
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                stuck[r][c] = (byte) ((r + c) % 5);
            }
        }
        assertArrayEquals(stuck, Play.grid());

        // a swap that makes a run of 5: 70 points, shown ×10
        int[][] five = row(5, 2);
        five[2][2] = A;
        Play.lay(five);
        Play.swap(2, 2, Emulator.DOWN);
        assertEquals(700, Play.game().score);

        // runs of 3, 4, 5, 6 in a cascade: 30, 50, 70, 90; the combo count raises the multiplier
        int[] points = {300, 500, 700, 900};
        for (int n = 3; n <= 6; n++) {
            assertEquals(points[n - 3], cascade(row(n, -1), 0));
        }
        assertEquals(450, cascade(row(3, -1), 3));
        assertEquals(600, cascade(row(3, -1), 6));
    }
}
