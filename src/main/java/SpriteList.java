/**
 * The world's list of map objects. items is null or exactly as long as its content, so callers can
 * walk it without null checks.
 */
public final class SpriteList {
    public Sprite[] items;

    public void add(Sprite s) {
        // The array grows by exactly one on each add, so items never holds an empty slot.
        Sprite[] grown = new Sprite[items == null ? 1 : items.length + 1];
        if (items != null) {
            System.arraycopy(items, 0, grown, 0, items.length);
        }
        grown[grown.length - 1] = s;
        items = grown;
    }

    public void remove(Sprite s) {
        // Only the first occurrence, matched by identity, is removed; a sprite not in the list
        // leaves it unchanged.
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i] == s) {
                if (items.length == 1) {
                    // Removing the last sprite leaves items null, never an empty array.
                    items = null;
                } else {
                    Sprite[] shrunk = new Sprite[items.length - 1];
                    System.arraycopy(items, 0, shrunk, 0, i);
                    System.arraycopy(items, i + 1, shrunk, i, items.length - i - 1);
                    items = shrunk;
                }
                return;
            }
        }
    }
}
