/*
 * Draws one frame index from each of its sheets at the sprite position, moved by that sheet's dx,
 * dy layout entry. Before drawing, a colour scale is set on SpriteSheet for all drawing that
 * follows: the tint when tinted is set, otherwise 256 for each channel. Width and height come from
 * the first sheet alone.
 */
import javax.microedition.lcdui.Graphics;

// Frames of one or more sheets placed by layouts of 4 shorts a frame: dx, dy, ax, ay
public class Sprite {

    private SpriteSheet[] sheets;
    private short[][] cells;
    private int x;
    private int y;
    private int frame = 0;
    private boolean visible = true;
    boolean tinted = false;
    int tintRed;
    int tintGreen;
    int tintBlue;

    Sprite(SpriteSheet sheet, int frames) {
        // A zeroed layout of four shorts per frame, so every frame is drawn at the sprite position
        // itself.
        this(sheet, new short[frames << 2]);
    }

    Sprite(SpriteSheet sheet, short[] cells) {
        this(new SpriteSheet[]{sheet}, new short[][]{cells});
    }

    Sprite(SpriteSheet[] sheets, short[][] cells) {
        this.sheets = sheets;
        this.cells = cells;
    }

    public void draw(Graphics g) {
        if (!this.visible) {
            return;
        }
        if (this.tinted) {
            // Each tint component is shifted left by 3, so a component of 32 gives 256, the scale
            // used when not tinted.
            SpriteSheet.setScale(this.tintRed << 3, this.tintGreen << 3, this.tintBlue << 3);
        } else {
            SpriteSheet.setScale(256, 256, 256);
        }
        // Frame times 4 indexes that frame's layout; only dx and dy are read here.
        int i = this.frame << 2;
        for (int k = 0; k < this.sheets.length; k++) {
            this.sheets[k].drawFrame(g, this.x + this.cells[k][i], this.y + this.cells[k][i + 1], this.frame, 0);
        }
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getWidth() {
        // In drawMode 0 the sheet's own size is used, otherwise the size of the current frame.
        return this.sheets[0].drawMode == 0 ? this.sheets[0].getWidth() : this.sheets[0].getFrameWidth(this.frame);
    }

    public int getHeight() {
        return this.sheets[0].drawMode == 0 ? this.sheets[0].getHeight() : this.sheets[0].getFrameHeight(this.frame);
    }

    public void hide() {
        this.visible = false;
    }

    public void show() {
        this.visible = true;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Position and tint are kept; only visibility and the frame go back to the start.
     */
    public void reset() {
        this.visible = true;
        this.frame = 0;
    }

    public short[] getCells() {
        return this.cells[0];
    }

    public void setSource(SpriteSheet sheet, short[] cells, int part) {
        this.sheets[part] = sheet;
        this.cells[part] = cells;
    }
}
