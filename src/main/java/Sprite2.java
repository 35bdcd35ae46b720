/*
 * Draws the 16x32 cell at frame×16 of an image strip, anchored bottom-centre at x,y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//精灵，包含图像数据
public final class Sprite2 extends Sprite {
	private Image image;
	public byte frame;

	public static byte STATE_OFF = 0;// 关闭
	public static byte STATE_ON = 1;// 打开

	public short state;

	public Sprite2(Image img) {
		this.image = img;
	}

	// 获取精灵的包容盒子
	public final Rect getBounds() {
		// Covers the lower 16 pixels, e.g. x=40,y=100 gives (32,84,16,16).
		return (new Rect((x - 8), (y - 16), 16, 16));
	}

	// 绘制自己
	public final void paint(Graphics g) {
		if (visible && image != null)
			g.drawRegion(image, frame << 4, 0, 16, 32, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
