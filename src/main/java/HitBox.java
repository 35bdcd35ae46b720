/**
 * One tile definition of a map: tile value kind, cut from the tile sheet whose type is groupId at
 * x,y,width,height. zOrder and state are the two bits RectUtil.toTransform turns into a transform.
 */
public final class HitBox {
    public byte kind;
    public byte groupId;
    public short x;
    public short y;
    public short width;
    public short height;
    public byte zOrder;
    public byte state;
}
