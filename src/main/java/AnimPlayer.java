import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Role that plays one action of an SpLib sprite at its position.
 */
final class AnimPlayer extends Role {

	public AnimPlayer() {
		super(0, 0);
		resetState();
	}

	public SpLib sprite;    // The SpLib instance defining this animation
	public byte action;     // Current action index
	public short currentFrame;      // Current frame index in the animation sequence

	// Paint the animation
	public void paint(Graphics g) {
		if (sprite != null) {
			sprite.drawFrame(g, action, currentFrame, x, y);
		}
	}

	/**
	 * Takes the frame's first hitbox as the attack box. Without one, it uses a 14x14 box centred
	 * on x with its bottom at y. The role's size follows the box.
	 */
	public void setDefaultBox(boolean onGround) {
		if (sprite != null) {
			// Get attack box data for current frame
			short[] attackBox = sprite.getBox(action, currentFrame, 0, 0, 0);
			short boxX = 0;
			short boxY = 0;
			short boxWidth = 0;
			short boxHeight = 0;

			if (attackBox != null) {
				boxX = attackBox[0];
				boxY = attackBox[1];
				boxWidth = attackBox[2];
				boxHeight = attackBox[3];
			}

			if (attackBox != null) {
				setAttackBox(boxX, boxY, boxWidth, boxHeight);
			} else {
				boxWidth = 14;
				boxHeight = 14;
				setAttackBox(-7, -14, 14, 14);
			}

			// Update hit area
			width = boxWidth;
			height = boxHeight;
		}
	}

	public int frameCountOf(int action) {
		return sprite.animLength[action];
	}

	/**
	 * Only actions 0 to 3 are accepted; each sets action and direction to the same value. The
	 * frame number is not reset.
	 */
	public void initAnimation(int action) {
		// Initialize animation state according to given event
		if (action == 1) {
			this.action = 1;
			this.direction = 1;
		} else if (action == 2) {
			this.action = 2;
			this.direction = 2;
		} else if (action == 3) {
			this.action = 3;
			this.direction = 3;
		} else if (action == 0) {
			this.action = 0;
			this.direction = 0;
		}
	}

	public void setDirection(int direction) {
		initAnimation(direction);
	}

	/**
	 * Wraps to frame 0 after the last frame.
	 */
	public void advanceFrame() {
		if (currentFrame < frameCountOf(action) - 1) {
			currentFrame ++ ;
		} else {
			currentFrame = 0;
		}
	}

	/**
	 * Resets to frame 0 only when the current action has at least one frame; otherwise it logs.
	 */
	public void resetFrame(int action) {
		if (0 <= frameCountOf(this.action) - 1) {
			currentFrame = 0;
		} else {
			System.out.println("动画" + sprite.fileName + "帧越界");
		}
	}

	public void replaceImage(String path, String oldImageName, String newImageName) {
		// Load new image
		Image newImage = RectUtil.loadImage(path + newImageName);

		int oldIndex = -1;
		// Find index of old image by name
		for (int i = 0; i < this.sprite.imageNames.length; i++ ) {
			if (oldImageName.equals(this.sprite.imageNames[i])) {
				oldIndex = i;
				break;
			}
		}

		// Count frames that use this image
		int maxFrames = 0;
		// Counting starts at rect 1, matching cutAll, which never cuts rect 0.
		for (short k = 1; k < sprite.cutRects.length / 6; k++ ) {
			if (sprite.cutRects[k * 6] == oldIndex) {
				maxFrames++ ;
			}
		}

		System.out.println("图片编号：" + oldIndex);
		System.out.println("最大切片数：" + maxFrames);

		// If the old name is not found, only the log lines run and the sprite is unchanged.
		if (oldIndex != -1) {
			// When cut images are in use, the rects that use the old image are recut from the new
			// one. Otherwise only the source image is swapped.
			if (GameMIDlet.self.cutSpLibImg) {
				// Collect frame indices
				int[] indices = new int[maxFrames];
				int count = 0;
				for (short k = 1; k < sprite.cutRects.length / 6; k++ ) {
					if (sprite.cutRects[k * 6] == oldIndex) {
						indices[count] = k;
						count++;
					}
				}
				// Cut frames
				sprite.cutFrames(newImage, indices);
			} else {
				sprite.images[oldIndex] = null;
				sprite.images[oldIndex] = newImage;
			}
			
			sprite.imageNames[oldIndex] = newImageName;
			// Update global shared image name list
			GameData.sharedImageNames = sprite.imageNames;
		}
	}
}
