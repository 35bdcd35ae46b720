/**
 * Holds one map's size, layer, version, tiles, flags and palette.
 */
public final class MapData {
    public short rows;
    public short columns;
    public byte layer;
    public byte version;
    public byte[] tiles;
    public byte[] flags;
    public int[] palette;
}
