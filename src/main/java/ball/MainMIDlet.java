/*
 * The application entry point. On the first start it creates the game canvas, shows it and starts
 * it; on later starts it resumes that canvas, and pausing is passed on to the canvas as well.
 */
package ball;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    static MainMIDlet instance;
    public static MainCanvas gameCanvas;

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        gameCanvas.pauseGame();
    }

    protected void startApp() throws MIDletStateChangeException {
        if (gameCanvas == null) {
            gameCanvas = new MainCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.start();
        } else {
            gameCanvas.onResume();
        }
    }

    public MainMIDlet() {
        instance = this;
    }

}
