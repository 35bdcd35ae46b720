import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas: each frame is drawn into backBuffer. pressedKeys and releasedKeys hold
 * the world's keys as bits 1 << action.
 */
public abstract class BaseCanvas extends Canvas {
    public Image backBuffer;
    public int pressedKeys;
    /**
     * Keys let go since the last frame. update reads pressedKeys first, then clears these bits
     * from it.
     */
    public int releasedKeys;
}
