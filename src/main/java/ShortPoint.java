/**
 * Mutable pair of shorts; the int constructor keeps the low 16 bits.
 */
public final class ShortPoint {
    public short x;
    public short y;

    public ShortPoint() {
    }

    public ShortPoint(int px, int py) {
        this.x = (short)px;
        this.y = (short)py;
    }
}
