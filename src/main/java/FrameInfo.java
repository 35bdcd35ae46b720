/**
 * One frame record of a map animation; code tells the type of the value that follows it.
 */
public final class FrameInfo {
    /**
     * Stored as a signed byte, so codes run from -128 to 127.
     */
    public byte code;
}
