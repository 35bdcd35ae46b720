/*
 * Draws a 16x16 frame from a horizontal image strip, anchored bottom-centre at (x, y), with a
 * bounding box that matches the drawn area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemSprite extends Sprite {
    private Image image;
    private byte state;
    public byte frameCount;
    public byte frameIndex;
    public short offsetX;
    public short rowOffset;
    public byte[] frameSeq;
    public byte[] frameMap;

    public ItemSprite(Image image, int width, int height) {
        this.image = image;
        this.width = 16;
        this.height = 16;
    }

    public ItemSprite(int width, int height) {
        this.width = 16;
        this.height = 16;
    }

    public void reset() {
        state = 0;
    }

    public Rect getBounds() {
        // Example: at (40, 100) the box is (32, 84, 16, 16), the area above the anchor point.
        return new Rect(x - width / 2, y - height, width, height);
    }

    public void paint(Graphics graphics) {
        if (!visible || image == null) return;
        // frameIndex times the width picks the column, and the source row is always the top one.
        graphics.drawRegion(image, frameIndex * width, 0 * height,
                width, height, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }
}
