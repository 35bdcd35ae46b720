/**
 * Plain holder of two public string arrays and an int index.
 */
public final class TextEntry {
    public String[] names;
    public String[] values;
    public int index;

    public TextEntry() {
    }
}
