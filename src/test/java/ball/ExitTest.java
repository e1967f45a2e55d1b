package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit (entry 9): left soft back to the menu; right soft to the end screen, then the MIDlet ends. */
public class ExitTest {

    @Test
    public void exitConfirmThenEndScreenEndsTheMIDlet() {
        Menu.open(9);
        Emulator.waitState(10, 3000);
        assertEquals(0, MainMIDlet.gameCanvas.exitChoice);
        assertTrue(Menu.text().contains("确认退出"));
        Emulator.key(Emulator.LSK);
        Emulator.waitState(3, 3000);

        Menu.open(9);
        Emulator.waitState(10, 3000);
        Emulator.key(Emulator.RSK);
        Emulator.waitState(103, 3000);
        assertTrue(Menu.text().contains("更多精彩游戏"));
        assertFalse(Menu.ended());
        Menu.lastKey(Emulator.RSK);
        // state 100 stops the loop, and only then does run() call notifyDestroyed (with no URL)
        Menu.waitEnded(false);
        // the host then shows its launcher, whose hideNotify pauses the ended canvas in state 100
        assertEquals(100, MainMIDlet.gameCanvas.returnState);
    }
}
