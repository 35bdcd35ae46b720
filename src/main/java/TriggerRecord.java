/**
 * Holds three key bytes for a trigger.
 */
public final class TriggerRecord {
    public byte keyOne;
    public byte keyTwo;
    public byte keyThree;
}
