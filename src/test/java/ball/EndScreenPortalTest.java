package ball;

import org.junit.Test;

/** The end screen's left soft key asks the host for the portal and ends the MIDlet. */
public class EndScreenPortalTest {

    @Test
    public void leftSoftOpensThePortalAndEnds() {
        Menu.open(9);
        Emulator.waitState(10, 3000);
        Emulator.key(Emulator.RSK);
        Emulator.waitState(103, 3000);
        Menu.lastKey(Emulator.LSK);
        Menu.waitEnded(true);
    }
}
