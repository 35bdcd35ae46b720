import javax.microedition.lcdui.Graphics;

/**
 * Base of everything drawn on the map. x,y is the anchor point in world pixels; collisionKind is
 * what Role.isBlocked tests (1 role, 2 and 3 obstacle, 5 door).
 */
public abstract class Sprite {
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible;
    public byte collisionKind;
    // 1-based index into GameData.roleLibs
    public byte libIndex;

    /**
     * += on a short narrows implicitly, so a move past the short range wraps round.
     */
    public void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * The casts keep only the low 16 bits, so positions outside -32768..32767 wrap.
     */
    public void setPosition(int px, int py) {
        this.x = (short) px;
        this.y = (short) py;
    }

    public abstract void paint(Graphics g);

    public abstract Rect getBounds();
}
