/*
 * A sprite that draws one image with its bottom centre at x,y. It reports a 16 by 32 box standing
 * on that point, and draws nothing while invisible or without an image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup extends Sprite {
 public short originX;
 private Image image;
 public byte state;

 public Pickup(Image image) {
    this.image = image;
 }

 public final Rect getBounds() {
    return new Rect(this.x - 8, this.y - 32, 16, 32);
 }

 public final void paint(Graphics graphics) {
    if(this.visible && this.image != null) {
       graphics.drawImage(this.image, this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
    }

 }
}
