/**
 * A rectangle in short pixels; the int constructor narrows its arguments.
 */
public final class Rect {
    public short x;
    public short y;
    public short width;
    public short height;

    public Rect() {
    }

    /**
     * Each cast keeps only the low 16 bits, so 40000 becomes -25536.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
