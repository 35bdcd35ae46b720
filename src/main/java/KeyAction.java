/*
 * Holds the current key bindings as raw key codes. They default to -1 through -7, and
 * KeySetupScreen.loadKeySet and the setup wizard overwrite them. mapKeyCode turns a raw code into
 * a Canvas game action or a pass-through code.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyAction {
    public static byte upKey = (byte) -1;         //上键
    public static byte downKey = (byte) -2;         //下键
    public static byte leftKey = (byte) -3;         //左键
    public static byte rightKey = (byte) -4;        //右键
    public static byte fireKey = (byte) -5;        //确认键
    public static byte softLeftKey = (byte) -6;        //左软键
    public static byte softRightKey = (byte) -7;       //右软键

    /**
     * Bound keys are checked before the keypad codes, so a binding that equals a keypad code wins;
     * e.g. with upKey rebound to 50, pressing 50 returns Canvas.UP, not 50.
     */
    public static int mapKeyCode(int keyCode) {

        // 方向键和确认键映射为 Canvas 的游戏动作码
        if (keyCode == upKey) {
            return Canvas.UP;
        } else if (keyCode == downKey) {
            return Canvas.DOWN;
        } else if (keyCode == leftKey) {
            return Canvas.LEFT;
        } else if (keyCode == rightKey) {
            return Canvas.RIGHT;
        } else if (keyCode == fireKey) {
            return Canvas.FIRE;
        } else if (keyCode == softLeftKey) {
            // Soft keys have no Canvas game action, so their stored binding code is returned
            // instead.
            return softLeftKey;
        } else if (keyCode == softRightKey) {
            return softRightKey;
        }


        // Keypad codes pass through unchanged: 48–57 are the digit keys, 42 is star and 35 is
        // pound in MIDP.
        switch (keyCode) {
            case 48:
                return 48;

            case 49:
                return 49;

            case 50:
                return 50;

            case 51:
                return 51;

            case 52:
                return 52;

            case 53:
                return 53;

            case 54:
                return 54;

            case 55:
                return 55;

            case 56:
                return 56;

            case 57:
                return 57;

            case 42:
                return 42;

            case 35:
                return 35;
        }
        // Any other code maps to 0.
        return 0;
    }
}
