/**
 * Holds an array of FrameInfo entries in a public field, with no behavior.
 */
public final class FrameSet {
	public FrameInfo[] frames;

}
