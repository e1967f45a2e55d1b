package ball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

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

        // a swap that makes no run is undone: the tile slides to the cell edge, then back
        Play.lay(Play.stuck());
        SkillBall tile = ((SkillBall[][]) Play.get("tiles"))[2][2];
        List<Integer> offsets = new Vector<>();
        Thread watch = new Thread(() -> {
            while (offsets.size() < 400) {
                offsets.add(Math.abs(field(tile, "posX") - field(tile, "boundsX"))
                        + Math.abs(field(tile, "posY") - field(tile, "boundsY")));
                Emulator.sleep(5);
            }
        });
        Play.press(Emulator.DOWN, () -> (Integer) Play.get("cursorRow") == 2);
        Play.press(Emulator.RIGHT, () -> (Integer) Play.get("cursorCol") == 2);
        Play.press(Emulator.FIRE, () -> Play.board().getState() == Play.MOVE);
        watch.start();
        Emulator.key(Emulator.RIGHT);
        watch.join();
        Play.idle();
        List<Integer> back = offsets.subList(offsets.indexOf(Collections.max(offsets)), 400);
        assertTrue(offsets.toString(), back.stream().anyMatch(d -> d > 0 && d < Collections.max(offsets)));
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

        // a bomb that another bomb's blast takes fires too, also on the top-left cell
        int[][] kinds = Play.stuck();
        kinds[0][1] = kinds[0][2] = kinds[0][3] = A;
        Play.lay(kinds);
        SkillBall[][] tiles = (SkillBall[][]) Play.get("tiles");
        tiles[0][1].setEffect((byte) 1); // its blast takes the eight cells around it
        tiles[0][0].setEffect((byte) 3); // row 0 and column 0
        Method resolve = BoardPanel.class.getDeclaredMethod("resolveMatches", boolean.class);
        resolve.setAccessible(true);
        resolve.invoke(Play.board(), true);
        assertTrue(((byte[][]) Play.get("matchMask"))[6][0] != 100);
    }

    static int field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.getInt(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }
}
