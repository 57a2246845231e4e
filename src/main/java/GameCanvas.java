/*
 * Sets up a full-screen canvas, reads the list of language codes and builds a GameEngine around
 * itself. It then runs that engine on its own thread, one update and one repaint every 40 ms at
 * most. loadLanguage picks one language's string block, and getText reads entries from it.
 * showNotify and hideNotify start and stop the thread by replacing the loop reference. Key presses
 * set or clear a fire flag and are passed to the engine.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    public static int screenWidth;
    public static int screenHeight;
    static final int leftSoftKey = -6;
    static final int rightSoftKey = -7;
    private GameEngine engine;
    /**
     * Volatile so that run, on the loop thread, sees the null or new thread that stop or start
     * writes from another thread.
     */
    private volatile Thread loop = null;
    /**
     * Bit 0x10 is set while a fire key is held down; press and release handlers keep it in step.
     */
    public int keyFlags = 0;
    public String[] languageCodes;
    public DataInputStream languageData = null;
    public InputStream charTable = null;

    GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            this.languageCodes = readCodes(new DataInputStream(new ByteArrayInputStream(GameEngine.readResource("/language"))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.engine = new GameEngine(this);
    }

    /**
     * The format is one unsigned byte holding the count, then that many modified-UTF-8 strings, so
     * at most 255 codes.
     */
    private static String[] readCodes(DataInputStream dis) throws IOException {
        String[] codes = new String[dis.readUnsignedByte()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = dis.readUTF();
        }
        return codes;
    }

    // Points languageData at the string block of language id
    public void loadLanguage(String path, String charTablePath, int id) {
        try {
            byte[] data = GameEngine.readResource(path);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // After the code table comes one int length per language; the loop reads every length
            // so the stream ends up at the first block.
            int count = readCodes(dis).length;
            int start = 0;
            int length = 0;
            for (int i = 0; i < count; i++) {
                int blockLength = dis.readInt();
                // Blocks lie in order, so the start is the sum of all earlier lengths; with
                // lengths 100, 80, 120 and id 1, start is 100 and length 80.
                if (i < id) {
                    start += blockLength;
                } else if (i == id) {
                    length = blockLength;
                }
            }
            // Adds the header size, the bytes already consumed (data.length minus what is left),
            // since the blocks follow the header.
            start += data.length - dis.available();
            // A ByteArrayInputStream built with an offset has its mark at that offset, so reset in
            // getText returns to the block start.
            this.languageData = new DataInputStream(new ByteArrayInputStream(data, start, length));
            if (charTablePath != null) {
                this.charTable = getClass().getResourceAsStream(charTablePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getText(int id) {
        try {
            // Each call starts over at the block start, reads the 4-byte entry at id times 4, then
            // skips that offset plus two bytes. Any read error, including a null languageData,
            // gives an empty string.
            this.languageData.reset();
            this.languageData.skip(id << 2);
            int offset = this.languageData.readInt();
            this.languageData.skip(offset + 2);
            return this.languageData.readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    public void start() {
        this.loop = new Thread(this);
        this.loop.start();
    }

    public void stop() {
        this.loop = null;
    }

    // Hidden by another screen, or by the host once the game has called notifyDestroyed()
    protected void hideNotify() {
        stop();
    }

    protected void showNotify() {
        if (this.loop == null) {
            start();
        }
    }

    public void run() {
        // The loop ends as soon as loop no longer names this thread, after stop or after start has
        // made a newer thread.
        while (this.loop == Thread.currentThread()) {
            long frameStart = System.currentTimeMillis();
            this.engine.update();
            repaint();
            serviceRepaints();
            // Each step gets a 40 ms budget; if update and paint took 15 ms it sleeps 25, and a
            // step that overruns does not sleep.
            long wait = 40 - (System.currentTimeMillis() - frameStart);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void paint(Graphics g) {
        this.engine.paint(g);
    }

    protected void keyPressed(int keyCode) {
        if (GameEngine.isFireKey(keyCode, false)) {
            this.keyFlags |= 0x10;
        }
        this.engine.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        if (GameEngine.isFireKey(keyCode, false)) {
            this.keyFlags &= ~0x10;
        }
    }
}
