/*
 * Static, growable list of rectangles shared across the program, tested for overlap with another
 * rectangle and drawn as red outlines; clear empties it.
 */
import javax.microedition.lcdui.Graphics;

public final class HitBoxList {
    private static Rect[] boxes;
    private static short count;

    public static void add(Rect r) {
        if (boxes == null) {
            boxes = new Rect[10];
        } else if (count > boxes.length - 1) {
            Rect[] expanded = new Rect[boxes.length + 10];
            System.arraycopy(boxes, 0, expanded, 0, boxes.length);
            boxes = null;
            boxes = expanded;
        }

        boxes[count] = r;
        ++count;
    }

    public static void clear() {
        boxes = null;
        count = 0;
    }

    public static boolean intersects(Rect r) {
        if (r == null) {
            return false;
        } else {
            boolean result = false;

            // Returns true at the first overlap; an empty or cleared list gives false.
            for(int idx = 0; boxes != null && idx < boxes.length && idx < count; ++idx) {
                if (RectUtil.intersects(r, boxes[idx])) {
                    result = true;
                    break;
                }
            }

            return result;
        }
    }

    public static void drawBoxes(Graphics g) {
        for(int idx = 0; boxes != null && idx < boxes.length && idx < count; ++idx) {
            // 16711680 is 0xFF0000, pure red.
            g.setColor(16711680);
            g.drawRect(boxes[idx].x, boxes[idx].y, boxes[idx].width, boxes[idx].height);
        }

    }
}
