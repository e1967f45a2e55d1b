package ball;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The right soft key at the sound question turns sound off. */
public class StartSoundOffTest {

    @Test
    public void rightSoftKeyTurnsSoundOff() {
        Emulator.start();
        Emulator.sleep(2300);
        Emulator.key(Emulator.RSK);
        Emulator.waitState(1, 2000);
        assertFalse(MusicPlayer.enabled);
        assertFalse(HighScores.getFlag(HighScores.soundFlag));
    }
}
