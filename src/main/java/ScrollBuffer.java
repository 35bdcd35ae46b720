/*
 * Keeps an off-screen image of a sprite list seen through a scrolling window and draws it to the
 * screen. setScroll stores the new position beside the old one. redraw then either repaints the
 * whole image or, when the image is clean and area copy is enabled, shifts the still-valid pixels
 * by the scroll change and repaints only the newly exposed strips. Because sprites are drawn at
 * their coordinates minus the scroll, redraw has to run after setScroll and before paint for the
 * image to match the position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBuffer {
    private short scrollX;
    private short scrollY;
    /**
     * Position before the latest setScroll; redraw measures the shift from it, so two setScroll
     * calls without a redraw between them lose the first step.
     */
    private short previousScrollX;
    private short previousScrollY;
    public short width;
    public short height;
    /**
     * Created on the first redraw at width × height, not in the constructor.
     */
    public Image buffer;
    private Graphics bufferGraphics;
    /**
     * Each sprite is painted at its x, y minus the scroll position.
     */
    public Sprite[] sprites;
    /**
     * Subtracted from the drawing position in paint only.
     */
    public short offsetX;
    public short offsetY;
    /**
     * While true, redraw repaints everything instead of shifting; a newly created buffer sets it,
     * and a full repaint clears it.
     */
    boolean dirty;

    public ScrollBuffer(int w, int h) {
        this.width = (short)w;
        this.height = (short)h;
    }

    public final void setScroll(int x, int y) {
        this.previousScrollX = this.scrollX;
        this.previousScrollY = this.scrollY;
        this.scrollX = (short)x;
        this.scrollY = (short)y;
    }

    public final int getScrollX() {
        return this.scrollX;
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    public final void redraw() {
        // A new image has no valid content, so it is marked dirty to force a full repaint.
        if (this.buffer == null) {
            this.buffer = Image.createImage(this.width, this.height);
            this.bufferGraphics = null;
            this.bufferGraphics = this.buffer.getGraphics();
            this.dirty = true;
        }

        // Copy mode; when the flag is off or the image is dirty, control falls through to the full
        // repaint below.
        if (!this.dirty && GameMIDlet.self.useAreaCopy) {
            if (GameMIDlet.self.useAreaCopy) {
                if (GameMIDlet.self.debug) {
                    System.out.println("\u590d\u5236");
                }

                this.bufferGraphics.setColor(0);
                // Shift the still-valid part of the buffer by the scroll delta.
                short regionX;
                short regionWidth;
                // The source area comes from the change in X: at width 240, going from 0 to 8
                // copies X 8 to 239 (width 232) to X 0, and going back from 8 to 0 copies X 0 to
                // 231 to X 8. With no change the whole width is copied in place, and Y follows the
                // same rule.
                if (this.scrollX > this.previousScrollX) {
                    regionX = (short)(this.scrollX - this.previousScrollX);
                    regionWidth = (short)(this.previousScrollX + this.width - this.scrollX);
                } else {
                    regionX = 0;
                    regionWidth = (short)(this.scrollX + this.width - this.previousScrollX);
                }

                short regionY;
                short regionHeight;
                if (this.scrollY > this.previousScrollY) {
                    regionY = (short)(this.scrollY - this.previousScrollY);
                    regionHeight = (short)(this.previousScrollY + this.height - this.scrollY);
                } else {
                    regionY = 0;
                    regionHeight = (short)(this.scrollY + this.height - this.previousScrollY);
                }

                short targetX;
                // The target is the opposite side of the shift, so content moves against the
                // scroll direction.
                if (this.scrollX > this.previousScrollX) {
                    targetX = 0;
                } else {
                    targetX = (short)(this.previousScrollX - this.scrollX);
                }

                short targetY;
                if (this.scrollY > this.previousScrollY) {
                    targetY = 0;
                } else {
                    targetY = (short)(this.previousScrollY - this.scrollY);
                }

                // The Graphics keeps the strip clip left by an earlier redraw, so it is opened to
                // the whole buffer before the copy.
                this.bufferGraphics.setClip(0, 0, this.width, this.height);
                // With moreSleep set, the program collects garbage and pauses 100 ms before and
                // after the temporary copy.
                if (GameMIDlet.self.moreSleep) {
                    System.gc();

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The copy goes through a temporary image of the region's size, since an image
                // cannot be the source of drawRegion on its own Graphics.
                Image scrollCopyImage = Image.createImage(regionWidth, regionHeight);
                scrollCopyImage.getGraphics().drawRegion(this.buffer, regionX, regionY, regionWidth, regionHeight, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                this.bufferGraphics.drawImage(scrollCopyImage, targetX, targetY, Graphics.TOP | Graphics.LEFT);
                if (GameMIDlet.self.moreSleep) {
                    System.gc();

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Compute the newly exposed strips that have to be repainted.
                short dirtyRegionX = 0;
                short dirtyRegionY = 0;
                short dirtyRegionWidth = 0;
                short dirtyRegionHeight = 0;
                // Two strips can be repainted: region, a full-width band for vertical scrolling,
                // and dirtyRegion, a full-height band for horizontal scrolling; a zero-size band
                // paints nothing. Straight moves widen the band by 16 pixels beyond the shift.
                // With no change at all, no case matches and nothing is repainted.
                boolean drawDirtyRegion = false;
                if (this.scrollX == this.previousScrollX && this.scrollY < this.previousScrollY) {
                    regionX = 0;
                    regionY = 0;
                    regionWidth = this.width;
                    regionHeight = (short)(this.previousScrollY - this.scrollY + 16);
                    dirtyRegionX = 0;
                    dirtyRegionY = 0;
                    dirtyRegionWidth = 0;
                    dirtyRegionHeight = 0;
                    drawDirtyRegion = true;
                } else if (this.scrollX == this.previousScrollX && this.scrollY > this.previousScrollY) {
                    regionX = 0;
                    regionY = (short)(this.height - (this.scrollY - this.previousScrollY) - 16);
                    regionWidth = this.width;
                    regionHeight = (short)(this.scrollY - this.previousScrollY + 16);
                    dirtyRegionX = 0;
                    dirtyRegionY = 0;
                    dirtyRegionWidth = 0;
                    dirtyRegionHeight = 0;
                    drawDirtyRegion = true;
                } else if (this.scrollX < this.previousScrollX && this.scrollY == this.previousScrollY) {
                    regionX = 0;
                    regionY = 0;
                    regionWidth = 0;
                    regionHeight = 0;
                    dirtyRegionX = 0;
                    dirtyRegionY = 0;
                    dirtyRegionWidth = (short)(this.previousScrollX - this.scrollX + 16);
                    dirtyRegionHeight = this.height;
                    drawDirtyRegion = true;
                } else if (this.scrollX > this.previousScrollX && this.scrollY == this.previousScrollY) {
                    regionX = 0;
                    regionY = 0;
                    regionWidth = 0;
                    regionHeight = 0;
                    dirtyRegionX = (short)(this.width - (this.scrollX - this.previousScrollX) - 16);
                    dirtyRegionY = 0;
                    dirtyRegionWidth = (short)(this.scrollX - this.previousScrollX + 16);
                    dirtyRegionHeight = this.height;
                    drawDirtyRegion = true;
                } else if (this.scrollX < this.previousScrollX && this.scrollY < this.previousScrollY) {
                    regionX = 0;
                    regionY = 0;
                    regionWidth = this.width;
                    regionHeight = (short)(this.previousScrollY - this.scrollY + 16);
                    dirtyRegionX = 0;
                    dirtyRegionY = (short)(this.previousScrollY - this.scrollY);
                    dirtyRegionWidth = (short)(this.previousScrollX - this.scrollX + 16);
                    dirtyRegionHeight = (short)(this.height - (this.previousScrollY - this.scrollY));
                    drawDirtyRegion = true;
                } else if (this.scrollX < this.previousScrollX && this.scrollY > this.previousScrollY) {
                    regionX = 0;
                    regionY = (short)(this.height - (this.scrollY - this.previousScrollY));
                    regionWidth = this.width;
                    regionHeight = (short)(this.scrollY - this.previousScrollY);
                    dirtyRegionX = 0;
                    dirtyRegionY = 0;
                    dirtyRegionWidth = (short)(this.previousScrollX - this.scrollX + 16);
                    dirtyRegionHeight = (short)(this.height - (this.scrollY - this.previousScrollY));
                    drawDirtyRegion = true;
                } else if (this.scrollX > this.previousScrollX && this.scrollY < this.previousScrollY) {
                    regionX = 0;
                    regionY = 0;
                    regionWidth = this.width;
                    regionHeight = (short)(this.previousScrollY - this.scrollY);
                    dirtyRegionX = (short)(this.width - (this.scrollX - this.previousScrollX));
                    dirtyRegionY = (short)(this.previousScrollY - this.scrollY);
                    dirtyRegionWidth = (short)(this.scrollX - this.previousScrollX);
                    dirtyRegionHeight = (short)(this.height - (this.previousScrollY - this.scrollY));
                    drawDirtyRegion = true;
                } else if (this.scrollX > this.previousScrollX && this.scrollY > this.previousScrollY) {
                    regionX = 0;
                    regionY = (short)(this.height - (this.scrollY - this.previousScrollY));
                    regionWidth = this.width;
                    regionHeight = (short)(this.scrollY - this.previousScrollY);
                    dirtyRegionX = (short)(this.width - (this.scrollX - this.previousScrollX));
                    dirtyRegionY = 0;
                    dirtyRegionWidth = (short)(this.scrollX - this.previousScrollX);
                    dirtyRegionHeight = (short)(this.height - (this.scrollY - this.previousScrollY));
                    drawDirtyRegion = true;
                }

                if (drawDirtyRegion) {
                    // Each band is cleared to black and every sprite is repainted under its clip,
                    // so only that band changes.
                    this.bufferGraphics.setClip(regionX, regionY, regionWidth, regionHeight);
                    this.bufferGraphics.fillRect(regionX, regionY, regionWidth, regionHeight);

                    for(int idx1 = 0; this.sprites != null && idx1 < this.sprites.length; ++idx1) {
                        // Translating to the sprite's position minus the scroll, then back, leaves
                        // the Graphics origin unchanged for the next sprite.
                        this.bufferGraphics.translate(this.sprites[idx1].x - this.scrollX, this.sprites[idx1].y - this.scrollY);
                        this.sprites[idx1].paint(this.bufferGraphics);
                        this.bufferGraphics.translate(-(this.sprites[idx1].x - this.scrollX), -(this.sprites[idx1].y - this.scrollY));
                    }

                    this.bufferGraphics.setClip(dirtyRegionX, dirtyRegionY, dirtyRegionWidth, dirtyRegionHeight);
                    this.bufferGraphics.fillRect(dirtyRegionX, dirtyRegionY, dirtyRegionWidth, dirtyRegionHeight);

                    for(int idx1 = 0; this.sprites != null && idx1 < this.sprites.length; ++idx1) {
                        this.bufferGraphics.translate(this.sprites[idx1].x - this.scrollX, this.sprites[idx1].y - this.scrollY);
                        this.sprites[idx1].paint(this.bufferGraphics);
                        this.bufferGraphics.translate(-(this.sprites[idx1].x - this.scrollX), -(this.sprites[idx1].y - this.scrollY));
                    }
                }
            }

            // Copy mode ends here; dirty is already false on this path.
            return;
        }

        if (GameMIDlet.self.debug) {
            System.out.println("\u91cd\u7ed8");
        }

        // Full repaint: the whole buffer is cleared to black and every sprite is drawn, which also
        // replaces any clip left by copy mode.
        this.bufferGraphics.setClip(0, 0, this.width, this.height);
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, this.width, this.height);

        for(int idx = 0; this.sprites != null && idx < this.sprites.length; ++idx) {
            this.bufferGraphics.translate(this.sprites[idx].x - this.scrollX, this.sprites[idx].y - this.scrollY);
            this.sprites[idx].paint(this.bufferGraphics);
            this.bufferGraphics.translate(-(this.sprites[idx].x - this.scrollX), -(this.sprites[idx].y - this.scrollY));
        }

        // From now on, redraw may shift the image when area copy is enabled.
        this.dirty = false;
    }

    /**
     * Sprites sit in the image at their position minus the scroll, so drawing it at the scroll
     * position plus x, y and minus the offset puts each sprite at its own coordinates plus x, y
     * minus the offset. Nothing is drawn before the first redraw.
     */
    public final void paint(Graphics g, int x, int y) {
        if (this.buffer != null) {
            g.translate(-this.offsetX, -this.offsetY);
            // The image is drawn at the scroll position, moved by x and y.
            g.drawImage(this.buffer, this.scrollX + x, this.scrollY + y, Graphics.TOP | Graphics.LEFT);
            g.translate(this.offsetX, this.offsetY);
        }

    }
}
