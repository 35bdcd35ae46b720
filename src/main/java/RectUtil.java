import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Shared helpers: the UI font and its line pitches, resource loading, the section parsers of the
 * /txt/ files, text wrapping and drawing, rectangle tests and small byte-array operations.
 */
public final class RectUtil {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    // 文本行距
    public static int lineHeight = font.getHeight() + 2;
    // 列表行距，容纳 13 像素的图标
    public static int rowHeight = font.getHeight() + 4;
    public static int fontAscent = font.getBaselinePosition();
    // 右软键文字的宽度
    public static int pad = font.stringWidth("\u5b57") * 2;

    private static Random random = new Random();

    /**
     * Reads a .ps image through ImageDataReader.
     */
    public static Image loadImage(String path) {
        return new ImageDataReader(path).decodeImage();
    }

    /**
     * The whole UTF-8 text resource, or null when it is missing.
     */
    public static String readText(String path) {
        InputStream in = RectUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] chunk = new char[256];
            int count;
            while ((count = reader.read(chunk)) != -1) {
                text.append(chunk, 0, count);
            }
            reader.close();
        } catch (IOException e) {
            // Text read before an IOException is still returned.
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * The text between the first start marker and the end marker after it, without the line
     * breaks around it; null when a marker is missing.
     */
    public static String sectionText(String text, String start, String end) {
        int from = text == null ? -1 : text.indexOf(start);
        if (from == -1) {
            return null;
        }
        from += start.length();
        // The end marker is searched only after the start marker.
        int to = text.indexOf(end, from);
        if (to == -1) {
            return null;
        }
        // Only line breaks are stripped here; spaces and tabs stay.
        while (from < to && (text.charAt(from) == '\r' || text.charAt(from) == '\n')) {
            from++;
        }
        while (to > from && (text.charAt(to - 1) == '\r' || text.charAt(to - 1) == '\n')) {
            to--;
        }
        return text.substring(from, to);
    }

    /**
     * The pieces of text between the separators.
     */
    private static Vector split(String text, String sep) {
        Vector pieces = new Vector();
        int from = 0;
        int to;
        while ((to = text.indexOf(sep, from)) != -1) {
            // Adjacent separators give an empty piece: "a,,b" splits into "a", "", "b".
            pieces.addElement(text.substring(from, to));
            from = to + sep.length();
        }
        pieces.addElement(text.substring(from));
        return pieces;
    }

    /**
     * Splits at sep, then breaks every piece into lines no wider than width pixels of font. An
     * empty piece stays an empty line, so the result has at least one line.
     */
    public static String[] wrapText(String text, String sep, int width) {
        // Null text wraps as a single empty line.
        Vector pieces = split(text == null ? "" : text, sep);
        Vector lines = new Vector();
        for (int p = 0; p < pieces.size(); p++) {
            String piece = (String) pieces.elementAt(p);
            int start = 0;
            // Starting at i = 2 keeps at least one character per line, so a character wider than
            // width still gets its own line.
            for (int i = 2; i <= piece.length(); i++) {
                // When start..i is too wide, the line ends before character i - 1, which then
                // starts the next line.
                if (font.substringWidth(piece, start, i - start) > width && i - start > 1) {
                    lines.addElement(piece.substring(start, i - 1));
                    start = i - 1;
                }
            }
            lines.addElement(piece.substring(start));
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static String[] wrapText(String text, int width) {
        return wrapText(text, "\r\n", width);
    }

    /**
     * The lines of a data section: from the line that is key to the line that is end. Null when
     * the section is missing.
     */
    private static Vector sectionLines(String raw, String key, String end) {
        int at = raw == null ? -1 : raw.indexOf(key);
        // A match counts only at the start of raw or right after a newline, so the key inside
        // another line is skipped.
        while (at > 0 && raw.charAt(at - 1) != '\n') {
            at = raw.indexOf(key, at + 1);
        }
        if (at == -1) {
            return null;
        }
        Vector lines = new Vector();
        // Starts at the newline ending the key line, so the key line itself is not returned; with
        // no newline after it the result is empty.
        int from = raw.indexOf('\n', at);
        while (from != -1) {
            int to = raw.indexOf('\n', from + 1);
            // Lines are trimmed before the end test, blank lines are dropped, and without an end
            // line the section runs to the end of raw.
            String line = (to == -1 ? raw.substring(from + 1) : raw.substring(from + 1, to)).trim();
            if (line.equals(end)) {
                break;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            from = to;
        }
        return lines;
    }

    /**
     * Each entry's value: the text after sep.
     */
    public static String[] parseStrings(String raw, String key, String end, String sep) {
        Vector lines = sectionLines(raw, key, end);
        if (lines == null) {
            return null;
        }
        String[] values = new String[lines.size()];
        for (int i = 0; i < values.length; i++) {
            String line = (String) lines.elementAt(i);
            // With a one-character sep, a line without it yields the whole line.
            values[i] = line.substring(line.indexOf(sep) + sep.length()).trim();
        }
        return values;
    }

    /**
     * Each entry's value between sep and sep2, as in "1=木剑,1" read with "=" and ",".
     */
    public static String[] parseStrings(String raw, String key, String end, String sep, String sep2) {
        String[] values = parseStrings(raw, key, end, sep);
        for (int i = 0; values != null && i < values.length; i++) {
            // Only the part before the first sep2 is kept; values without sep2 stay whole.
            int cut = values[i].indexOf(sep2);
            if (cut != -1) {
                values[i] = values[i].substring(0, cut).trim();
            }
        }
        return values;
    }

    public static byte[] parseBytes(String raw, String key, String end, String sep) {
        String[] values = parseStrings(raw, key, end, sep);
        if (values == null) {
            return null;
        }
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Byte.parseByte throws NumberFormatException for text that is not a number from -128
            // to 127.
            result[i] = Byte.parseByte(values[i]);
        }
        return result;
    }

    public static short[] parseShorts(String raw, String key, String end, String sep) {
        String[] values = parseStrings(raw, key, end, sep);
        if (values == null) {
            return null;
        }
        short[] result = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Short.parseShort(values[i]);
        }
        return result;
    }

    /**
     * Each entry's value split at "," into a row, as in "1=3,4,30".
     */
    public static byte[][] parseByteRows(String raw, String key, String end, String sep) {
        String[] values = parseStrings(raw, key, end, sep);
        if (values == null) {
            return null;
        }
        byte[][] rows = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            Vector cells = split(values[i], ",");
            rows[i] = new byte[cells.size()];
            for (int j = 0; j < rows[i].length; j++) {
                // Cells are trimmed, but an empty cell such as in "3,,4" throws
                // NumberFormatException.
                rows[i][j] = Byte.parseByte(((String) cells.elementAt(j)).trim());
            }
        }
        return rows;
    }

    /**
     * Draws s in color with a one-pixel outline in outline.
     */
    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        // The outline goes first so the colored text is drawn over it.
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws v with pre-cut digit frames, digitWidth apart; frame 10 is the minus sign. The anchor
     * is LEFT or RIGHT with TOP.
     */
    public static void drawNumber(Graphics g, int v, int x, int y, Image[] frames, int digitWidth, int anchor) {
        String digits = String.valueOf(v);
        if ((anchor & Graphics.RIGHT) != 0) {
            // RIGHT moves x left by the whole width so the last digit ends at x: -42 with
            // digitWidth 8 starts at x - 24.
            x -= digits.length() * digitWidth;
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            g.drawImage(frames[c == '-' ? 10 : c - '0'], x + i * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Same as above, cutting the digits from a strip of cells digitWidth by digitHeight.
     */
    public static void drawNumber(Graphics g, int v, int x, int y, Image strip, int digitWidth, int digitHeight, int anchor) {
        String digits = String.valueOf(v);
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= digits.length() * digitWidth;
        }
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            // The minus sign is the eleventh cell of the strip, at 10 * digitWidth.
            g.drawRegion(strip, (c == '-' ? 10 : c - '0') * digitWidth, 0, digitWidth, digitHeight, 0, x + i * digitWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Overlap test; a zero-size rectangle counts when it lies inside the other one.
     */
    public static boolean intersects(Rect a, Rect b) {
        return intersects(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are half-open, so rectangles that only touch do not overlap; the later terms let a
        // point inside the other rectangle count.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1
                || w1 == 0 && h1 == 0 && x2 <= x1 && x1 < x2 + w2 && y2 <= y1 && y1 < y2 + h2
                || w2 == 0 && h2 == 0 && x1 <= x2 && x2 < x1 + w1 && y1 <= y2 && y2 < y1 + h1;
    }

    /**
     * A tile's transform: mirror is 1 for a mirrored tile, turns the quarter turns clockwise.
     */
    public static byte toTransform(byte mirror, byte turns) {
        final byte[] plain = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
                Sprite.TRANS_ROT270};
        final byte[] mirrored = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
                Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};
        // turns & 3 wraps any count to 0..3: 5 gives ROT90, -1 gives ROT270.
        return mirror == 1 ? mirrored[turns & 3] : plain[turns & 3];
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static int randomInt(int lo, int hi) {
        // The remainder lies in -(n-1)..n-1 for n = hi - lo + 1, and abs folds it to 0..n-1; lo =
        // 3, hi = 5 gives 3 to 5.
        return lo + Math.abs(random.nextInt() % (hi - lo + 1));
    }

    public static boolean contains(byte[] values, byte v) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == v) {
                return true;
            }
        }
        return false;
    }

    public static byte[] append(byte[] values, int v) {
        // Null is treated as an empty array.
        byte[] grown = new byte[values == null ? 1 : values.length + 1];
        if (values != null) {
            System.arraycopy(values, 0, grown, 0, values.length);
        }
        // v keeps only its low 8 bits.
        grown[grown.length - 1] = (byte) v;
        return grown;
    }

    /**
     * Removes the first v; an array left empty becomes null.
     */
    public static byte[] remove(byte[] values, byte v) {
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == v) {
                // Callers get null rather than an empty array, which contains and append accept.
                if (values.length == 1) {
                    return null;
                }
                byte[] shrunk = new byte[values.length - 1];
                System.arraycopy(values, 0, shrunk, 0, i);
                System.arraycopy(values, i + 1, shrunk, i, values.length - i - 1);
                return shrunk;
            }
        }
        return values;
    }

    /**
     * The target of the row {from, key, target}, or 0 when no row matches.
     */
    public static byte navigate(byte[][] table, byte from, byte key) {
        for (int i = 0; table != null && i < table.length; i++) {
            if (table[i][0] == from && table[i][1] == key) {
                return table[i][2];
            }
        }
        // A row whose target is 0 cannot be told apart from no match.
        return 0;
    }
}
