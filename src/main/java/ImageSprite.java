/*
 * Draws one 12x15 frame from a horizontal image strip, with frameIndex choosing the column and the
 * frame anchored bottom-centre at (x, y).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {
    private Image image;
    public byte frameIndex;

    public static byte MODE_IDLE = 0;

    public static byte MODE_ACTIVE = 1;

    public short delay;
    public short tag;

    public ImageSprite(Image image) {
        this.image = image;
    }

    public Rect getBounds() {
        // The box spans 6 pixels either side of x and 15 above y, the same area paint covers.
        return new Rect(x - 6, y - 15, 12, 15);
    }

    public void paint(Graphics graphics) {
        if (!visible || image == null) return;
        graphics.drawRegion(image, frameIndex * 12, 0, 12, 15, 0, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }
    
}
