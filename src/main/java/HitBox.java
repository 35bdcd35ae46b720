/**
 * One tile definition of a map: tile value kind, cut from the tile sheet whose type is groupId at
 * x,y,width,height. mirror and turns are what RectUtil.toTransform turns into a transform.
 */
public final class HitBox {
    public byte kind;
    public byte groupId;
    public short x;
    public short y;
    public short width;
    public short height;
    /**
     * Only meaningful together with turns. Both go to RectUtil.toTransform.
     */
    public byte mirror;
    public byte turns;
}
