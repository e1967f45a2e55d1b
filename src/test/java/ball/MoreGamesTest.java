package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games (entry 4): left soft back to the menu; right soft asks for the portal and ends. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensThePortalAndEnds() {
        Menu.open(4);
        Emulator.waitState(10, 3000);
        assertEquals(1, MainMIDlet.gameCanvas.exitChoice);
        assertTrue(Menu.text().contains("你确定要访问游戏频"));
        Emulator.key(Emulator.LSK);
        Emulator.waitState(3, 3000);

        Menu.open(4);
        Emulator.waitState(10, 3000);
        Menu.lastKey(Emulator.RSK);
        Menu.waitEnded(true);
    }
}
