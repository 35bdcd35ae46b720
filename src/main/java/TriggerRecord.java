/**
 * One cell of a map layer: its column, row and tile value.
 */
public final class TriggerRecord {
    public byte column;
    public byte row;
    public byte value;
}
