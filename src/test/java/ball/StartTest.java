package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The start: sound question, logo, loading screen, main menu. */
public class StartTest {

    @Test
    public void leftSoftKeyTurnsSoundOnAndReachesTheMenu() throws Exception {
        Emulator.start();
        // keys within the splash's first 2 s are ignored
        Emulator.key(Emulator.LSK);
        Emulator.sleep(300);
        assertEquals(0, MainCanvas.state);

        Emulator.sleep(2000);
        Emulator.key(Emulator.LSK);
        assertTrue(MusicPlayer.enabled);
        assertTrue(HighScores.getFlag(HighScores.soundFlag));
        Emulator.waitState(1, 2000);
        Emulator.waitState(102, 15000);
        Emulator.waitState(3, 30000);
        assertEquals(0, MenuScreen.selectedIndex);

        // a frame each 100 ms: the carousel paints about 30 frames in 3 s
        Field frames = MenuScreen.class.getDeclaredField("frameCounter");
        frames.setAccessible(true);
        int first = frames.getInt(null);
        Emulator.sleep(3000);
        int painted = frames.getInt(null) - first;
        assertTrue("frames in 3 s: " + painted, painted <= 33);
    }
}
