/*
 * The first startApp stores the instance, then creates, shows and starts the game canvas. Later
 * calls only store the instance again, and destroyApp stops the canvas if one exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpidermanPursuit extends MIDlet {

    static SpidermanPursuit instance = null;
    private GameCanvas canvas = null;

    protected void startApp() {
        instance = this;
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            this.canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            this.canvas.stop();
        }
    }
}
