/*
 * Checks the menu jobs on one shared MIDlet, which Menu.ready starts once per JVM. Each test
 * reaches its screen through Menu.open, drives it with Emulator keys and checks MainCanvas.state
 * and the text that Menu.text captures. Every test ends by pressing back to the main menu (state
 * 3), because the next test's Menu.ready waits for that state, whatever order the tests run in.
 */
package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Options, local high scores, help, about and the system pause, from one start to the menu. */
public class MenuJobsTest {

    /**
     * Opens the store with create set to false, so it throws if nothing was ever saved; the sound
     * flag is the byte at index HighScores.soundFlag of record 2.
     */
    private static byte savedSoundFlag() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("swophy", false);
        byte b = rs.getRecord(2)[HighScores.soundFlag];
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void optionsToggleSoundAndSaveIt() throws Exception {
        Menu.open(5);
        Emulator.waitState(4, 3000);
        // Row 0 reads 音效开启 because Menu.ready answered the sound question with the left soft key.
        assertTrue(Menu.text().startsWith("选项\n音效开启\n"));
        assertTrue(MusicPlayer.enabled);
        // Fire on row 0 turns sound off and writes it at once, which is why the record already
        // holds 0.
        Emulator.key(Emulator.FIRE);
        assertFalse(MusicPlayer.enabled);
        assertEquals(0, savedSoundFlag());
        // what a restart loads: the saved flag, not the one in memory
        HighScores.setFlag(HighScores.soundFlag, true);
        // Reloading replaces the in-memory true with the stored 0.
        HighScores.loadScores();
        assertFalse(HighScores.getFlag(HighScores.soundFlag));
        // The keypad '5' also toggles row 0, here back on, and saves 1.
        Emulator.key('5');
        assertTrue(MusicPlayer.enabled);
        assertEquals(1, savedSoundFlag());
        Emulator.key(Emulator.DOWN);
        assertEquals(1, MenuScreen.selectedIndex);
        Emulator.key(Emulator.UP);
        assertEquals(0, MenuScreen.selectedIndex);
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);
    }

    @Test
    public void localHighScoresShowTimeModeNamesAndScores() {
        Menu.ready();
        HighScores.initials = "abc";
        // Mode 0 files into the time-mode table; the page must then list 2500 above 1000.
        HighScores.maybeRecordScore(2500, 0);
        HighScores.initials = "xyz";
        HighScores.maybeRecordScore(1000, 0);
        Menu.open(6);
        Emulator.waitState(5, 3000);
        assertTrue(Menu.text().startsWith("<<本地排行榜>>\n时间模式排行榜\n"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(6, 3000);
        String page = Menu.text();
        // With (?s), .* crosses lines: the rank and name lines come first, then five score lines,
        // the three unused ones as 0.
        assertTrue(page, page.matches("(?s).*名次 名称  分数\n1\\. +abc *\n2\\. +xyz *\n3\\..*\n2500\n1000\n0\n0\n0\n"));
        Emulator.key(Emulator.RSK);
        Emulator.waitState(5, 3000);
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);
    }

    @Test
    public void helpShowsFourTopicsWrappedAndScrolled() {
        Menu.open(7);
        Emulator.waitState(7, 3000);
        assertEquals("帮助\n游戏目标\n游戏模式\n游戏控制\n得分规则\n", Menu.text());
        // DOWN then FIRE opens the second topic, 游戏模式.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(8, 3000);
        String page = Menu.text();
        assertTrue(page, page.startsWith("游戏模式\n时间模式\n时间模式中"));
        // 无尽模式 lies below the wrapped first screen of the page.
        assertFalse(page.contains("无尽模式"));
        // the page scrolls while the key is held at a frame
        for (int i = 0; i < 10 && Menu.text().contains("时间模式中"); i++) {
            Emulator.key(Emulator.DOWN);
        }
        assertFalse(Menu.text().contains("时间模式中"));
        Emulator.key(Emulator.RSK);
        Emulator.waitState(7, 3000);
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);
    }

    @Test
    public void aboutPage() {
        Menu.open(8);
        Emulator.waitState(9, 3000);
        assertTrue(Menu.text().startsWith("关于\n游戏名称：\n钻石迷阵-闪电风暴\n版本号：1.0\n"));
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);
    }

    @Test
    public void systemPauseReturnsToTheSameScreen() {
        Menu.open(5);
        Emulator.waitState(4, 3000);
        Emulator.key(Emulator.DOWN);
        // pauseApp switches to state 105 on the spot, so no wait is needed.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(105, MainCanvas.state);
        assertEquals("按任意键返回游戏\n", Menu.text());
        Emulator.key('1');
        assertEquals(4, MainCanvas.state);
        // not entered again, which would put the focus back on row 0
        assertEquals(1, MenuScreen.selectedIndex);

        // another screen (a call) takes the display: hideNotify
        Display.getDisplay(MainMIDlet.instance).setCurrent(new Form("call"));
        // Gives the canvas time to get hideNotify and enter the pause state.
        Emulator.sleep(300);
        assertEquals(105, MainCanvas.state);
        Display.getDisplay(MainMIDlet.instance).setCurrent(MainMIDlet.gameCanvas);
        Emulator.key(Emulator.RSK);
        assertEquals(4, MainCanvas.state);
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);
    }
}
