package ball;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host (in-memory record stores)
 * and drives it by key codes, as a player would. One MIDlet per JVM; surefire forks one JVM per
 * test class.
 */
public class Emulator {
    public static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean started;

    /** Starts the MIDlet once; the game loop then runs on its own thread. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "ball.MainMIDlet"});
            waitFor(new Check() {
                public boolean ok() {
                    return MainCanvas.state == 0;
                }
            }, 10000);
        }
    }

    /** Starts the MIDlet and answers the sound question with the given soft key, to the main menu. */
    public static void startToMenu(int soundKey) {
        start();
        sleep(2300);
        key(soundKey);
        waitState(3, 60000);
    }

    /** A key press and release, each held long enough for one frame of the 100 ms game loop. */
    public static void key(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        sleep(160);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        sleep(160);
    }

    public static void keys(int code, int times) {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    /** Types the digits of a string on the keypad. */
    public static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(Check check, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; state " + MainCanvas.state);
            }
            sleep(50);
        }
    }

    public static void waitState(final int state, long timeoutMs) {
        waitFor(new Check() {
            public boolean ok() {
                return MainCanvas.state == state;
            }
        }, timeoutMs);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
