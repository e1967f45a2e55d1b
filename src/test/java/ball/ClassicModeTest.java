package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ranking.RecordText;

/** Classic mode from the menu: the bar fills by runs to a stage clear; no move left ends the game. */
public class ClassicModeTest {

    @Test
    public void clearsAStageThenEndsWithNoMoveLeft() throws Exception {
        Emulator.startToMenu(Emulator.RSK);
        RecordText.nick = "abc"; // a nickname saved in an earlier session
        Play.menu(1);
        assertEquals(11, MainCanvas.state);
        Play.startStage();
        assertEquals(0, Play.game().barPercent);
        long power = Play.bar().elapsed;
        Play.playHint();
        assertTrue(Play.game().score >= 300);
        assertTrue("a run of n fills n - 2", Play.bar().elapsed > power);

        Play.idle();
        Play.bar().addTime(60);
        Play.playHint();
        Emulator.waitFor(() -> Play.board().getState() == Play.WIN, 10000);
        int cleared = Play.game().score;
        assertEquals(cleared, HighScores.scores[5]);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 11);
        assertEquals(1, LevelProgress.getInstance().unlockedStages[1]);

        // stage 2: no move left after a fall ends the round, unlike time mode's new deal
        Play.startStage();
        Play.playHint();
        Play.idle();
        int score = Play.game().score;
        Play.lay(Play.stuck());
        Play.board().setState(Play.REFILL);
        Emulator.waitFor(() -> Play.game().getState() == GameScreen.modeEnding, 5000);
        Emulator.waitFor(() -> Play.game().getState() == GameScreen.modeResult, 5000);
        assertEquals(score, HighScores.scores[5]);
        assertEquals(cleared, HighScores.scores[6]);
        assertEquals("abc", HighScores.names[5]);
        assertEquals("abc", HighScores.names[6]);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 3);
    }
}
