/**
 * Image reference of a SpriteInfo.
 */
public final class ImageRef {
}
