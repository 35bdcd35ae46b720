/*
 * Holds, in public fields with no methods, per-sprite values other code reads and writes: origin,
 * size, kind, frame index, label, flags, a string table and an image.
 */
import javax.microedition.lcdui.Image;

public final class SpriteInfo {

    public short originX;

    public short originY;

    public short width;

    public short height;

    public byte kind;

    public short frameIndex;

    public String label;

    public boolean visible;

    public boolean enabled;

    public String[][] stringTable;

    public Image imageRef;

    public boolean flipped;
}
