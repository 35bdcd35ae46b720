/**
 * Pairs a screen rectangle with a byte kind, with no behaviour.
 */
public final class TouchButton {
    public Rect area;
    public byte kind;
}
