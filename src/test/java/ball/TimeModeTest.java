package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.ranking.RecordText;

/**
 * Time mode from the menu: nickname, stage map, intro, board, stage clear, reshuffle, round over,
 * result screen, and the records saved in "swophy" and read back.
 */
public class TimeModeTest {

    /** Record 1 of "swophy": nickname, 11 scores with their names, the unlocked stages. */
    static DataInputStream saved() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("swophy", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }

    @Test
    public void playsTwoStagesAndKeepsTheRecords() throws Exception {
        Emulator.startToMenu(Emulator.RSK);
        Play.menu(0);
        Display display = Display.getDisplay(MainMIDlet.instance);

        // a 2-character name is refused and the form stays
        Form form = Play.nickname("ab");
        assertSame(form, display.getCurrent());
        assertEquals("名称输入失败，请输入3位数字或字母昵称", ((TextField) form.get(0)).getLabel());
        assertEquals("", RecordText.nick);
        Play.nickname("abc");
        Emulator.waitFor(() -> display.getCurrent() == MainMIDlet.gameCanvas, 3000);
        assertEquals("abc", RecordText.nick);
        assertEquals(11, MainCanvas.state);

        Play.startStage();
        long time = Play.bar().elapsed;
        Play.playHint();
        assertTrue(Play.game().score >= 300);
        assertTrue("a run of n adds n s", Play.bar().elapsed - time >= 3000);

        // the bar filled: the check after the next move clears the stage
        Play.idle();
        Play.bar().addTime(100);
        Play.playHint();
        Emulator.waitFor(() -> Play.board().getState() == Play.WIN, 10000);
        int cleared = Play.game().score;
        assertEquals(cleared, HighScores.scores[0]);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 11);
        assertEquals(1, LevelProgress.getInstance().unlockedStages[0]);
        assertEquals(1, LevelProgress.getInstance().getProgress(0));
        DataInputStream in = saved();
        in.skipBytes(2 + 3 + 4 + 2 + 3 + 10 * (4 + 2)); // "abc", the record with "abc", ten empty slots
        assertEquals(1, in.readInt());

        // no move left in time mode: the board is dealt again and the round goes on
        Play.startStage();
        int bar = Play.game().barPercent;
        Play.lay(Play.stuck());
        Play.board().setState(Play.REFILL);
        Emulator.waitFor(() -> Play.board().getState() == Play.CURSOR, 8000);
        assertEquals(1, Play.game().noMoveCount);
        assertEquals(GameScreen.modePlaying, Play.game().getState());
        assertTrue("the time bar drains", Play.game().barPercent < bar);

        // round over (the bar empty): recorded after 3.5 s, result screen, left soft key to menu
        Play.playHint();
        Play.idle();
        int score = Play.game().score;
        Play.game().finishRound();
        Emulator.sleep(3000);
        assertEquals(cleared, HighScores.scores[0]);
        Emulator.waitFor(() -> Play.game().getState() == GameScreen.modeResult, 5000);
        assertEquals(score, HighScores.scores[0]);
        assertEquals(cleared, HighScores.scores[1]);
        assertEquals("abc", HighScores.names[0]);
        assertEquals("abc", HighScores.names[1]);
        Play.game().paint(Image.createImage(176, 220).getGraphics());
        Play.press(Emulator.LSK, () -> MainCanvas.state == 3);

        // saved in record store "swophy", and read back by the game's own load after a restart
        in = saved();
        assertEquals("abc", in.readUTF());
        for (int i = 0; i < HighScores.MAX_SCORES; i++) {
            assertEquals(HighScores.scores[i], in.readInt());
            assertEquals(HighScores.names[i], in.readUTF());
        }
        assertEquals(1, in.readInt());
        RecordText.nick = "";
        HighScores.scores = new int[HighScores.MAX_SCORES];
        Arrays.fill(HighScores.names, "");
        LevelProgress.getInstance().unlockedStages[0] = 0;
        HighScores.loadScores();
        assertEquals("abc", RecordText.nick);
        assertEquals(score, HighScores.scores[0]);
        assertEquals("abc", HighScores.names[1]);
        assertEquals(1, LevelProgress.getInstance().unlockedStages[0]);

        // a save that finds no store rebuilds it with the scores kept
        RecordStore.deleteRecordStore("swophy");
        HighScores.saveSafely();
        assertEquals(score, HighScores.scores[0]);
        in = saved();
        in.readUTF();
        assertEquals(score, in.readInt());
    }
}
