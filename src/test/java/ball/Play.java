package ball;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

/** Helpers of the mode and rule tests: menu entries, the nickname form, moves on the board. */
class Play {
    static final byte CURSOR = 5, MOVE = 6, REFILL = 10, WIN = 15;

    static GameScreen game() {
        return MainCanvas.getGameScreen();
    }

    static BoardPanel board() {
        return game().boardPanel;
    }

    /** Presses a key until the check holds; a key that lands while a frame loads images is lost. */
    static void press(int code, Emulator.Check done) {
        for (int i = 0; i < 8 && !done.ok(); i++) {
            Emulator.key(code);
        }
        assertTrue("state " + MainCanvas.state + ", board " + board().getState(), done.ok());
    }

    /** From the main menu: turns the carousel to the entry and confirms it. */
    static void menu(final int entry) {
        Emulator.waitState(3, 10000);
        Emulator.sleep(500);
        while (MenuScreen.selectedIndex != entry) {
            Emulator.key(Emulator.DOWN);
            Emulator.waitFor(() -> !MenuScreen.slideActive, 2000);
        }
        press(Emulator.LSK, () -> MainCanvas.state != 3);
    }

    /** Stage map → stage intro → board, and pages through the help that covers the board. */
    static void startStage() {
        Emulator.sleep(400);
        press(Emulator.LSK, () -> MainCanvas.state == 101);
        Emulator.sleep(400);
        press('1', () -> MainCanvas.state == 12);
        Emulator.sleep(400);
        press('1', () -> TutorialPanel.page < 0);
        idle();
    }

    /** Types the name into the nickname Form and gives its OK command, as the phone's soft key. */
    static Form nickname(String name) throws Exception {
        Form form = (Form) Display.getDisplay(MainMIDlet.instance).getCurrent();
        ((TextField) form.get(0)).setString(name);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(form)) {
            if (((Command) c).getCommandType() == Command.OK) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, form);
            }
        }
        Emulator.sleep(300);
        return form;
    }

    static void idle() {
        Emulator.waitFor(() -> board().getState() == CURSOR, 20000);
    }

    /** Plays the move BoardPanel.findHint finds: cursor there, fire picks, the direction swaps. */
    static void playHint() throws Exception {
        idle();
        Method findHint = BoardPanel.class.getDeclaredMethod("findHint");
        findHint.setAccessible(true);
        int[] hint = (int[]) findHint.invoke(board());
        swap(hint[1], hint[2], hint[0] == 2 ? Emulator.DOWN : Emulator.RIGHT);
    }

    /** Walks the cursor to the cell, picks it and swaps it in the direction. */
    static void swap(final int row, final int col, int direction) throws Exception {
        press(Emulator.DOWN, () -> (Integer) get("cursorRow") == row);
        press(Emulator.RIGHT, () -> (Integer) get("cursorCol") == col);
        press(Emulator.FIRE, () -> board().getState() == MOVE);
        press(direction, () -> board().getState() != MOVE);
    }

    /** Lays kinds on the idle board, as a deal would. */
    static void lay(int[][] kinds) throws Exception {
        idle();
        byte[][] grid = grid();
        SkillBall[][] tiles = (SkillBall[][]) get("tiles");
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                grid[r][c] = (byte) kinds[r][c];
                tiles[r][c].init((byte) kinds[r][c], (byte) 2);
                tiles[r][c].resetEffect();
            }
        }
    }

    /** Kinds in diagonal stripes: no run and no move. */
    static int[][] stuck() {
        int[][] kinds = new int[7][7];
        for (int r = 0; r < 7; r++) {
            for (int c = 0; c < 7; c++) {
                kinds[r][c] = (r + c) % 5;
            }
        }
        return kinds;
    }

    static byte[][] grid() throws Exception {
        return (byte[][]) get("gridKinds");
    }

    static Object get(String name) {
        try {
            Field f = BoardPanel.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(board());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static TutorialPanel bar() throws Exception {
        Field f = GameScreen.class.getDeclaredField("timeBar");
        f.setAccessible(true);
        return (TutorialPanel) f.get(game());
    }
}
