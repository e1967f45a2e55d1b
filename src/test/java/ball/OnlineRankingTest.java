package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.ranking.Bootstrap;
import app.ranking.Md5;
import app.ranking.RecordText;
import app.ranking.ScoreSyncThread;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The online ranking against the stand-in score server (stubs/ScoreServer.java), started here
 * on a free port of 127.0.0.1: phone entry, upload of the number, the network ranking, the
 * saved account, a refused request and the server down.
 */
public class OnlineRankingTest {

    static Process server;
    static String url;

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void phoneEntryUploadRankingAndServerDown() throws Exception {
        startServer();
        Emulator.startToMenu(Emulator.RSK);

        // a saved empty number, read back as at a start, counts as none: 未输入手机号
        Bootstrap.saveScores();
        Bootstrap.loadScores();
        menuTo(6);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(5, 3000);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        assertEquals(4, field(MainCanvas.getMenuScreen(), "subState"));
        Emulator.key(Emulator.FIRE);
        assertEquals(0, field(MainCanvas.getMenuScreen(), "subState"));
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);

        // phone entry: options row 1, fire; a non-digit is refused, 11 digits are taken
        menuTo(5);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(4, 3000);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(104, 3000);
        Object phone = field(MainMIDlet.gameCanvas, "phoneInput");
        Emulator.key('*');
        assertEquals(1, field(phone, "state")); // 请正确输入手机号！
        Emulator.key('0'); // closes the notice, is not taken
        Emulator.type("139");
        // a call in the middle: the pause screen, then any key returns to the entry
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(105, MainCanvas.state);
        Emulator.key(Emulator.FIRE);
        assertEquals(104, MainCanvas.state);
        Emulator.type("12345678");
        assertEquals(0, field(phone, "state"));
        Emulator.key('0');
        assertEquals(2, field(phone, "state")); // 手机号输入成功！
        assertEquals("13912345678", RecordText.mobile);
        Emulator.key('0');
        Emulator.waitState(4, 3000);

        // upload the number: left soft on row 1, an id is fetched first
        Emulator.key(Emulator.LSK);
        waitFor("uploadState", 2);
        assertEquals("连接成功", RecordText.instance.statusText);
        assertFalse(RecordText.playerId.length() == 0);
        Emulator.key(Emulator.FIRE);
        assertFalse(RecordText.instance.hasStatus());
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);

        // another player with a better score, then ours: the best time-mode entry
        String other = get("getid.jsp?gameid=GAME_ID");
        String id = tag(other, "id"), key = tag(other, "key");
        get("updateranking.jsp?id=" + id + "&gameid=GAME_ID&score=9999&username=zzz&time=7&md5=" + new Md5().hash(key + ":7"));
        HighScores.scores[0] = 1234;
        HighScores.names[0] = "张 abc"; // a space and a Chinese character reach the server as typed
        menuTo(6);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(5, 3000); // still on the network page
        Emulator.key(Emulator.FIRE);
        waitFor("subState", 2);
        assertEquals("连接成功", RecordText.instance.statusText);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(6, 3000);
        String shown = field(field(MainCanvas.getMenuScreen(), "infoBox"), "lines").toString();
        assertTrue(shown, shown.contains("zzz") && shown.contains("9999") && shown.contains("张 abc") && shown.contains("1234"));
        assertTrue(shown, shown.contains("---") && shown.contains("5678"));
        assertTrue(shown, shown.contains("您的排名：2") && shown.contains("最后上传时间："));
        assertTrue(RecordText.lastUploadTime, RecordText.lastUploadTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("13912345678", RecordText.phones[1]);

        // the account is saved and read back at a start
        String[] saved = {RecordText.playerId, RecordText.key, RecordText.mobile, RecordText.ranking};
        RecordText.playerId = RecordText.key = RecordText.mobile = RecordText.ranking = "";
        Bootstrap.loadScores();
        assertEquals(saved[0] + saved[1] + saved[2] + saved[3], RecordText.playerId + RecordText.key + RecordText.mobile + RecordText.ranking);

        // a refused request (bad signature) is a failure
        RecordText.key = "0";
        ScoreSyncThread refused = new ScoreSyncThread();
        refused.setMode(ScoreSyncThread.MODE_CHANGE_MOBILE);
        refused.run();
        assertEquals("1", RecordText.state);
        assertEquals(ScoreSyncThread.STATUS_FAILURE, refused.result);
        assertEquals("连接失败", RecordText.instance.statusText);
        RecordText.key = saved[1];
        RecordText.instance.clearStatus();

        // server down: 连接失败, and the menu still answers keys
        server.destroy();
        server.waitFor();
        Emulator.key(Emulator.RSK);
        Emulator.waitState(5, 3000);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        waitFor("subState", 3);
        assertEquals("连接失败", RecordText.instance.statusText);
        Emulator.key(Emulator.FIRE);
        assertEquals(0, field(MainCanvas.getMenuScreen(), "subState"));
        Emulator.key(Emulator.RSK);
        Emulator.waitState(3, 3000);
    }

    /** Starts the stand-in as its README command does, on a free port; score.url points at it. */
    static void startServer() throws Exception {
        File log = new File("target/ScoreServer.log");
        log.delete();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "0")
                .redirectErrorStream(true).redirectOutput(log).start();
        Matcher m = Pattern.compile("http://\\S+").matcher("");
        for (int i = 0; i < 300 && !m.find(); i++) {
            Emulator.sleep(100);
            m = m.reset(log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "");
        }
        url = m.group();
        System.setProperty("score.url", url);
    }

    static String get(String request) throws Exception {
        InputStream in = new URL(url + request).openStream();
        String reply = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return reply;
    }

    static String tag(String xml, String name) {
        return xml.substring(xml.indexOf("<" + name + ">") + name.length() + 2, xml.indexOf("</" + name + ">"));
    }

    /** Turns the main-menu carousel down to the given entry. */
    static void menuTo(int index) {
        while (MenuScreen.selectedIndex != index) {
            Emulator.key(Emulator.DOWN);
            Emulator.sleep(500);
        }
    }

    static void waitFor(final String name, final int value) {
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return field(MainCanvas.getMenuScreen(), name).equals(value);
            }
        }, 10000);
    }

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
