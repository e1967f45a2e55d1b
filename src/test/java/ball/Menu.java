package ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper for the menu jobs: reaches a carousel entry, reads the text a screen draws, and
 * sees what the host does with platformRequest and notifyDestroyed.
 */
class Menu {
    /** Messages of the host; its headless platformRequest only posts "...URL: " + url here. */
    static final Vector messages = new Vector();
    private static boolean started;

    /** Starts the MIDlet to the main menu once (sound on); later calls expect the menu. */
    static void ready() {
        if (!started) {
            started = true;
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    messages.addElement(text);
                }
            });
            Emulator.startToMenu(Emulator.LSK);
        }
        Emulator.waitState(3, 3000);
    }

    /** From the menu, which opens on entry 0, slides the short way to an entry and confirms it. */
    static void open(final int entry) {
        ready();
        int code = entry < 5 ? Emulator.DOWN : Emulator.UP;
        // the carousel turns on a key still held at a frame; a slow frame misses it, so press again
        for (int i = 0; i < 20 && MenuScreen.selectedIndex != entry; i++) {
            Emulator.key(code);
            Emulator.waitFor(new Emulator.Check() {
                public boolean ok() {
                    return !MenuScreen.slideActive;
                }
            }, 3000);
        }
        assertEquals(entry, MenuScreen.selectedIndex);
        Emulator.key(Emulator.FIRE);
    }

    /** Presses a key that ends the MIDlet; the host then has no MIDlet to take the release. */
    static void lastKey(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    /** The strings the current screen draws, one a line. */
    static String text() {
        final StringBuffer out = new StringBuffer();
        MainMIDlet.gameCanvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                out.append(s).append('\n');
            }
            public void drawImage(Image img, int x, int y, int anchor) {
            }
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            }
            public void setClip(int x, int y, int w, int h) {
            }
            public void setColor(int rgb) {
            }
            public void setFont(Font font) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void drawRect(int x, int y, int w, int h) {
            }
            public void drawLine(int x1, int y1, int x2, int y2) {
            }
            public int getClipX() {
                return 0;
            }
            public int getClipY() {
                return 0;
            }
            public int getClipWidth() {
                return 176;
            }
            public int getClipHeight() {
                return 220;
            }
        });
        return out.toString();
    }

    /** notifyDestroyed has run: the host dropped the MIDlet's context. */
    static boolean ended() {
        return MIDletBridge.getMIDletContext(MainMIDlet.instance) == null;
    }

    /** Waits for the end, with or without a request for a URL, which must be the portal. */
    static void waitEnded(final boolean withUrl) {
        Emulator.waitFor(new Emulator.Check() {
            public boolean ok() {
                return ended() && messages.isEmpty() != withUrl;
            }
        }, 3000);
        if (withUrl) {
            assertTrue(((String) messages.elementAt(0)).endsWith(MainCanvas.portalUrl));
        }
    }
}
