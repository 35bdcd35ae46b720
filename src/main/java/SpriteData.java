import javax.microedition.lcdui.Image;

/**
 * A tile sheet of a map: its type, its file name under /map/ and the loaded image.
 */
public final class SpriteData {
    public byte type;
    public String text;
    public Image icon;
}
