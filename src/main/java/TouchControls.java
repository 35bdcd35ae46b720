/*
 * Holds the on-screen touch buttons in a static Vector and does nothing unless
 * GameMIDlet.self.touchScreen is set. setMode swaps the set for at most one button, and
 * findButtonAt looks up which button lies under a touch point.
 */
import java.util.Vector;

public final class TouchControls {
    private static Vector buttons;

    public TouchControls() {
    }

    /**
     * Mode 0 clears the buttons; modes 1, 2 and 3 each leave one 26 × 26 button in the
     * bottom-right corner, with kind 1, 3 and 2 respectively; any other mode keeps the current
     * buttons. On a 240 × 320 screen the area is (214, 294, 26, 26).
     */
    public static void setMode(int mode) {
        if (GameMIDlet.self.touchScreen) {
            if (mode == 0) {
                clearButtons();
                return;
            }

            if (mode == 1) {
                clearButtons();
                TouchButton button1 = new TouchButton();
                button1.kind = 1;
                button1.area = new Rect(GameData.screenWidth - 26, GameData.screenHeight - 26, 26, 26);
                addButton(button1);
                return;
            }

            if (mode == 2) {
                clearButtons();
                TouchButton button2 = new TouchButton();
                button2.kind = 3;
                button2.area = new Rect(GameData.screenWidth - 26, GameData.screenHeight - 26, 26, 26);
                addButton(button2);
                return;
            }

            if (mode == 3) {
                clearButtons();
                TouchButton button3 = new TouchButton();
                button3.kind = 2;
                button3.area = new Rect(GameData.screenWidth - 26, GameData.screenHeight - 26, 26, 26);
                addButton(button3);
            }
        }

    }

    private static void addButton(TouchButton button) {
        if (GameMIDlet.self.touchScreen) {
            if (buttons == null) {
                // Starts with room for one button and grows one slot at a time.
                buttons = new Vector(1, 1);
            }

            buttons.addElement(button);
        }
    }

    public static TouchButton findButtonAt(int x, int y) {
        if (!GameMIDlet.self.touchScreen) {
            return null;
        } else {
            TouchButton result = null;

            for(int idx = 0; buttons != null && idx < buttons.size(); ++idx) {
                Rect buttonArea = ((TouchButton)buttons.elementAt(idx)).area;
                // The point is a zero-size rectangle, and the loop does not stop at a hit, so the
                // last matching button wins.
                Rect pointArea = new Rect(x, y, 0, 0);
                if (RectUtil.intersects(buttonArea, pointArea)) {
                    result = (TouchButton)buttons.elementAt(idx);
                }
            }

            return result;
        }
    }

    private static void clearButtons() {
        if (GameMIDlet.self.touchScreen) {
            buttons = null;
        }
    }
}
