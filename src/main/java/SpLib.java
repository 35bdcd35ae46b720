import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite library read from a tagged block file: cut rectangles into source images, frames built
 * from positioned parts, per-frame hitboxes and animations as runs of frame ids.
 */
final class SpLib
{
	// Raw data arrays
	short[] cutRects;            // image cutting data: [index][6] format
	private short[] frameOffset; // frame info: offset into pointXY array
	private byte[] frameCount;   // frame info: number of points in this frame
	private short[] boxIndex;    // frame info: start index in boxFlag/boxRects
	private byte[] boxCount;     // frame info: number of hitboxes

	private short[] pointXY;     // part data: [x, y] pairs (2 shorts per part)
	private short[] boxRects;    // hitbox data: [x, y, w, h] (4 shorts per box)
	private byte[] partImage;    // part data: cut rect index used by each part
	private byte[] boxFlag;      // hitbox data: flag per box

	// Animation data
	short[] animStart;           // animation info: start index in frameIndex array
	short[] animLength;          // animation info: number of frames in animation
	private byte[] frameIndex;   // frame index data: sequence of frame IDs

	// Resources
	Image[] images;              // loaded source images
	String[] imageNames;
	private byte imageNameCount;

	public boolean flipped;
	public String fileName;

	private Image[] cutImages;   // cut frame images (if using separate frames)
	private boolean cutReady;
	private ImageDataReader reader;

	public SpLib()
	{
	}

	/**
	 * Each block is a tag byte and a size short. Unknown tags and the image block use the size to
	 * skip; the other known blocks read their contents field by field.
	 */
	public final void load(String filename)
	{
		reader = new ImageDataReader(filename);

		// Read number of blocks
		byte numBlocks = reader.readByte();

		for (byte i = 0; i < numBlocks; i++ )
		{
			byte tag = reader.readByte();
			short size = reader.readShort();

			switch (tag)
			{
			case (byte)0xa0: // Images
				readImages(size);
				// readImages reads through its own stream, so the reader moves past the block here.
				reader.skip(size);
				break;

			case (byte)0xa1: // CutRects
			{
				// Six shorts per rect: image index, source x, source y, width, height, transform.
				// Only x and y may be shorts (isLarge == 1); the rest are unsigned bytes, so width
				// and height stay within 0..255. One rect is 6 bytes in the file, or 8 when large.
				int len = reader.readShort() * 6;
				byte isLarge = reader.readByte();
				cutRects = new short[len];
				for (short k = 0; k < len; k++ )
				{
					if (k % 6 == 1 || k % 6 == 2)
					{
						// source x and y (1, 2)
						if (isLarge == 1)
						{
							cutRects[k] = reader.readShort();
						}
						else
						{
							cutRects[k] = (short)(reader.readByte() & 0xff);
						}
					}
					else
					{
						cutRects[k] = (short)(reader.readByte() & 0xff);
					}
				}
				break;
			}

			case (byte)0xa2: // PartData
			{
				short count = reader.readShort();
				frameOffset = new short[count];
				frameCount = new byte[count];
				boxIndex = new short[count];
				boxCount = new byte[count];

				for (int k = 0; k < count; k++ )
				{
					frameOffset[k] = reader.readShort();
					frameCount[k] = reader.readByte();
					boxIndex[k] = reader.readShort();
					boxCount[k] = reader.readByte();
				}

				//PointData
				short pcount = reader.readShort();
				// Two shorts per point, so point k sits at k << 1. Each point is 5 bytes in the
				// file: x short, y short, rect index byte.
				pointXY = new short[pcount << 1];
				partImage = new byte[pcount];

				for (int k = 0; k < pcount; k++ )
				{
					pointXY[k << 1] = reader.readShort();
					pointXY[(k << 1) + 1] = reader.readShort();
					partImage[k] = reader.readByte();
				}

				// HitboxData
				short bcount = reader.readShort();
				// Four shorts per box at k << 2. Width and height are unsigned bytes. Each box is
				// 7 bytes in the file.
				boxRects = new short[bcount << 2];
				boxFlag = new byte[bcount];

				for (int k = 0; k < bcount; k++ )
				{
					boxRects[k << 2] = reader.readShort();
					boxRects[(k << 2) + 1] = reader.readShort();
					boxRects[(k << 2) + 2] = (short)(reader.readByte() & 0xff);
					boxRects[(k << 2) + 3] = (short)(reader.readByte() & 0xff);
					boxFlag[k] = reader.readByte();
				}
				break;
			}

			case (byte)0xa3: // Animations
			{
				short numAnims = reader.readShort();
				animStart = new short[numAnims];
				animLength = new short[numAnims];

				for (int k = 0; k < numAnims; k++ )
				{
					animStart[k] = reader.readShort();
					animLength[k] = reader.readShort();
				}

				short numFrameIdx = reader.readShort();
				// Frame ids are bytes, read back with & 0xff, so up to 256 frames can be
				// addressed.
				frameIndex = new byte[numFrameIdx];

				for (int k = 0; k < numFrameIdx; k++ )
				{
					frameIndex[k] = reader.readByte();
				}
				break;
			}

			default:
				reader.skip(size);
			}
		}

		// Cleanup reader
		reader.reset();
		reader = null;
		this.fileName = filename;
	}

	private void readImages(short length)
	{
		// Reads the image block through its own stream over the reader's bytes, starting at the
		// reader's current position.
		ByteArrayInputStream bais = new ByteArrayInputStream(reader.data, reader.position, length);
		DataInputStream dis = new DataInputStream(bais);

		try
		{
			this.imageNameCount = dis.readByte();
			this.imageNames = new String[imageNameCount];
			this.images = new Image[imageNameCount];
			for (byte k = 0; k < imageNameCount; k++ )
			{
				imageNames[k] = dis.readUTF();

			}

			for (byte i = 0; i < this.imageNames.length; i++ )
			{
				// A sprite that names "g1.ps" takes the shared name list instead of its own and
				// returns at once. The images array keeps the length read from the file, and
				// loadImages reads only that many names, so the shared list needs at least that
				// many.
				if (this.imageNames[i].equals("g1.ps"))
				{
					if (GameData.sharedImageNames == null)
					{
						if (GameData.sharedNamesEnabled)
						{
							String[] sharedNames = GameData.loadSharedNames();
							if (sharedNames != null)
							{
								imageNames = sharedNames;
							}
						}
					}
					else
					{
						this.imageNames = GameData.sharedImageNames;
					}
					return;
				}
			}
			// Close streams
			bais.close();
			dis.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void loadImages(String prefix)
	{
		for (byte k = 0; k < imageNameCount; k++ )
		{
			images[k] = RectUtil.loadImage(prefix + imageNames[k]);
		}
	}

	/**
	 * cutImages must already exist (cutAll creates it). Every listed rect is cut from the given
	 * image, whatever image index the rect holds.
	 */
	public final void cutFrames(Image image, int[] indices)
	{
		if (GameMIDlet.self.debug)
		{
			System.out.println("切割精灵图片:" + fileName);
		}

		for (int i = 0; i < indices.length; i++ )
		{
			int idx = indices[i] * 6;
			cutImages[indices[i]] = Image.createImage(image, cutRects[idx + 1], cutRects[idx + 2], cutRects[idx + 3], cutRects[idx + 4], cutRects[idx + 5]);
		}
		images = null;
		System.gc();
	}

	public final void cutAll()
	{
		if (GameMIDlet.self.debug)
		{
			System.out.println("切割精灵图片:" + fileName);
		}

		int rectCount = cutRects.length / 6;
		cutImages = new Image[rectCount];

		// Rect 0 is never cut, so cutImages[0] stays null.
		for (short k = 1; k < rectCount; k++ )
		{
			int base = k * 6;
			// XOR with TRANS_MIRROR toggles the mirror bit of the stored transform: plain rects
			// come out mirrored and mirrored rects come out plain.
			if (flipped)
			{
				cutImages[k] = Image.createImage(images[cutRects[base]], cutRects[base + 1], cutRects[base + 2], cutRects[base + 3], cutRects[base + 4], cutRects[base + 5] ^ Sprite.TRANS_MIRROR);
			}
			else
			{
				if (images == null)
				{
					System.out.println("aaaaaaaaaaaaaaaaaa   =" + fileName);
				}
				else
				{
					cutImages[k] = Image.createImage(images[cutRects[base]], cutRects[base + 1], cutRects[base + 2], cutRects[base + 3], cutRects[base + 4], cutRects[base + 5]);
				}
			}
		}

		// Free source images
		images = null;
		this.cutReady = true;
		System.gc();
	}

	/**
	 * Draws one frame of an action at (x, y). Returns the next frame number, or -1 when the
	 * animation has ended or the action is out of range. The frame number itself is not checked
	 * against animLength.
	 */
	public final int drawFrame(Graphics g, int action, int frame, int x, int y)
	{
		if (action < animStart.length)
		{
			int frameIdx = frameIndex[animStart[action] + frame] & 0xff;
			for (byte p = 0; p < frameCount[frameIdx]; p++ )
			{
				int pointIdx = frameOffset[frameIdx] + p;
				int dx, dy;

				if (flipped)
				{
					// When flipped, the part offset is mirrored about x and the image is anchored
					// at its right edge, so it extends leftward from the mirrored point.
					dx = -pointXY[pointIdx << 1] + x;
					dy = pointXY[(pointIdx << 1) + 1] + y;
				}
				else
				{
					dx = pointXY[pointIdx << 1] + x;
					dy = pointXY[(pointIdx << 1) + 1] + y;
				}

				if (cutReady)
				{
					int imgIdx = partImage[pointIdx] & 0xff;
					if (flipped)
					{
						g.drawImage(cutImages[imgIdx], dx, dy, Graphics.RIGHT | Graphics.TOP);
					}
					else
					{
						if (cutImages == null)
						{
							System.out.println(this.fileName);
						}
						else
						{
							g.drawImage(cutImages[imgIdx], dx, dy, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
				else
				{
					int cutBase = (partImage[pointIdx] & 0xff) * 6;
					if (flipped)
					{
						g.drawRegion(images[cutRects[cutBase]], cutRects[cutBase + 1], cutRects[cutBase + 2], cutRects[cutBase + 3], cutRects[cutBase + 4], cutRects[cutBase + 5] ^ Sprite.TRANS_MIRROR, dx, dy, Graphics.RIGHT | Graphics.TOP);
					}
					else
					{
						if (images == null)
						{
							System.out.println(this.fileName);
						}
						else
						{
							g.drawRegion(images[cutRects[cutBase]], cutRects[cutBase + 1], cutRects[cutBase + 2], cutRects[cutBase + 3], cutRects[cutBase + 4], cutRects[cutBase + 5], dx, dy, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}

			frame++ ;
			if (frame >= animLength[action])
			{
				return -1;
			}
			return frame;
		}
		return -1;
	}

	/**
	 * Only the first box of the frame is returned, as {x, y, w, h, flag} in a new array. Returns
	 * null when the frame index runs past frameIndex or the frame has no box.
	 */
	public final short[] getBox(int action, int frame, int x, int y, int flipX)
	{
		if (action < animStart.length)
		{
			short[] box = new short[5];
			if (animStart[action] + frame > frameIndex.length - 1)
			{
				return null;
			}
			int frameIdx = frameIndex[animStart[action] + frame] & 0xff;
			if (0 < boxCount[frameIdx])
			{
				int boxIdx = boxIndex[frameIdx];
				box[4] = boxFlag[boxIdx];
				box[0] = boxRects[boxIdx << 2];
				box[1] = boxRects[(boxIdx << 2) + 1];
				box[2] = boxRects[(boxIdx << 2) + 2];
				box[3] = boxRects[(boxIdx << 2) + 3];
				return box;
			}
		}
		return null;
	}

}
