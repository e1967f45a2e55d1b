package ball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ranking.RecordText;

/**
 * Endless mode from the menu: locked until time mode is cleared, then played at once from the
 * saved score; the pause menu's rows; quitting records the score.
 */
public class EndlessModeTest {

    @Test
    public void lockedThenPlayedFromTheSavedScore() throws Exception {
        Emulator.startToMenu(Emulator.RSK);
        Play.menu(3);
        assertEquals(18, MainCanvas.state);
        Play.press(Emulator.RSK, () -> MainCanvas.state == 3);

        // the twelve stage clears of time mode
        for (int i = 0; i < 12; i++) {
            LevelProgress.getInstance().advanceProgress(0);
        }
        assertEquals(12, LevelProgress.getInstance().unlockedStages[0]);
        RecordText.nick = "end";
        Play.menu(3);
        assertEquals(12, MainCanvas.state);
        assertEquals(3, Play.game().getMode());
        Play.press('1', () -> TutorialPanel.page < 0);
        Play.playHint();
        Play.idle();
        int score = Play.game().score;
        assertTrue(score >= 300);

        // pause: 选项 toggles sound, 帮助 opens a page, 继续 resumes the same board
        byte[][] board = Play.grid().clone();
        for (int r = 0; r < 7; r++) {
            board[r] = board[r].clone();
        }
        Play.press(Emulator.LSK, () -> MainCanvas.state == 13);
        Play.press(Emulator.DOWN, () -> MenuScreen.selectedIndex == 1);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 14);
        Play.press(Emulator.FIRE, () -> MusicPlayer.enabled);
        assertTrue(HighScores.getFlag(HighScores.soundFlag));
        Play.press(Emulator.RSK, () -> MainCanvas.state == 13);
        Play.press(Emulator.DOWN, () -> MenuScreen.selectedIndex == 2);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 15);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 16);
        Play.press(Emulator.RSK, () -> MainCanvas.state == 15);
        Play.press(Emulator.RSK, () -> MainCanvas.state == 13);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 12);
        Play.idle();
        assertArrayEquals(board, Play.grid());
        assertEquals(score, Play.game().score);

        // 返回主菜单, confirmed: the score is filed in the endless slot under the nickname
        Play.press(Emulator.LSK, () -> MainCanvas.state == 13);
        Play.press(Emulator.UP, () -> MenuScreen.selectedIndex == 3);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 17);
        Play.press(Emulator.LSK, () -> MainCanvas.state == 3);
        assertEquals(score, HighScores.scores[10]);
        assertEquals("end", HighScores.names[10]);

        Play.menu(3);
        assertEquals(12, MainCanvas.state);
        assertEquals(score, Play.game().score);
    }
}
