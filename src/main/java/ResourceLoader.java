/*
 * Reads one binary resource into memory and fills the public fields from numbered sections inside
 * it, each section starting right after a 0xFF byte followed by its section number. Every load
 * method follows the same path: it returns false for a null path, reads and caches the resource
 * bytes on first use, locates its section with findSection, and parses it with a big-endian
 * DataInputStream. A missing section leaves the matching fields untouched, and an IOException
 * while parsing makes the method return false. The load methods share only the cached bytes, so
 * they may be called in any order; setResourcePath discards the cache so the next load reads the
 * new resource.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {
    /**
     * Section 2; one entry per listed sheet, each holding a type byte and a name.
     */
    public SpriteData[] tileSheets;
    /**
     * Section 3; one entry per tile definition.
     */
    public HitBox[] tileDefs;
    /**
     * These four fields come from section 1: width and height as shorts, then tile width and tile
     * height as single signed bytes.
     */
    public short width;
    public short height;
    public byte tileWidth;
    public byte tileHeight;
    /**
     * Section 12; keeps its earlier value, null at first, when the palette count byte is 0.
     */
    public byte[] paletteIndices;
    /**
     * Section 4; each frame keeps only its code, while names and values are read past.
     */
    public FrameSet[] animations;
    /**
     * Section 7; the first index is the group, the second the cell within it.
     */
    public TriggerRecord[][] cells;
    /**
     * Section 8; grouped like cells, each action keeping only its frame codes.
     */
    public FrameSet[][] actions;
    /**
     * Section 9; records are created but their bytes are skipped, so every field keeps its
     * default.
     */
    public TriggerRecord[][] markers;
    /**
     * Section 11; rectangles grouped like cells.
     */
    public Rect[][] rectangles;
    /**
     * Whole resource content shared by every load method; null until the first load, and again
     * after setResourcePath.
     */
    private byte[] resourceBytes;
    /**
     * Null until setResourcePath is called; every load method returns false while it is null.
     */
    private String resourcePath;

    public ResourceLoader() {
    }

    /**
     * Dropping the cached bytes makes the next load method read the new path instead of parsing
     * the old content.
     */
    public final void setResourcePath(String path) {
        this.resourcePath = path;
        this.resourceBytes = null;
    }

    /**
     * Copies the whole resource into a byte array. An IOException is printed and yields null;
     * callers then find no sections and report success, and because the cache stays null the next
     * load tries to read again.
     */
    private byte[] readResource(String path) {
        byte[] result = null;

        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            int totalBytes = 0;
            // available() may report 0, or fewer bytes than the resource holds, so the stream is
            // read in 256-byte chunks until end of stream; a positive count only sizes the output.
            if ((totalBytes = in.available()) <= 0) {
                totalBytes = 256;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(totalBytes);
            byte[] buffer = new byte[256];
            int readCount;

            while((readCount = in.read(buffer)) != -1) {
                out.write(buffer, 0, readCount);
            }

            result = out.toByteArray();

            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    // Returns the index of the byte following a 0xFF marker byte, or -1 if not found.
    private int findSection(int sectionMarker) {
        // Slides a two-byte window over the cached bytes and returns the index of the section byte
        // itself, so callers begin reading at index + 1. Example with bytes {5, -1, 3, 9} and
        // marker 3: the window holds (5, -1) at index 1 and (-1, 3) at index 2, so 2 is returned
        // and parsing starts at the 9. The first matching pair from the start of the array wins; a
        // null cache or no match gives -1.
        int index = -1;
        byte[] checkBuffer = new byte[2];
        int fillCount = 0;

        for(int i = 0; this.resourceBytes != null && i < this.resourceBytes.length; ++i) {
            byte currentByte = this.resourceBytes[i];
            // The first two bytes fill the window; after that each byte shifts it left by one.
            if (fillCount <= 1) {
                checkBuffer[fillCount] = currentByte;
                ++fillCount;
            } else {
                checkBuffer[0] = checkBuffer[1];
                checkBuffer[1] = currentByte;
            }

            // A byte of -1 is 0xFF; the marker byte is widened to int, so section numbers up to
            // 127 compare directly.
            if (checkBuffer[0] == -1 && checkBuffer[1] == sectionMarker) {
                index = i;
                break;
            }
        }

        return index;
    }

    // Consumes the value that follows a frame entry; its type depends on the frame code.
    private static void readFrameData(FrameInfo frame, DataInputStream in) throws IOException {
        // Each value is read and thrown away: code 1 takes one byte, 2 two bytes, 3 four bytes,
        // and 4 a UTF string with a two-byte length prefix; any other code takes nothing, so the
        // next frame starts right after the code byte.
        switch (frame.code) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readUTF();
        }

    }

    /**
     * Reads section 1 (width, height, tile width and height bytes) and section 12 (palette). A
     * missing section leaves its fields unchanged and still counts as success; only a read past the end or
     * a null path returns false.
     */
    public final boolean loadHeader() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                // Lazy load: only the first call since construction or setResourcePath reads the
                // resource; if reading failed, the cache stays null and the next call tries again.
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                // Both sections are located up front, and either may be absent on its own.
                int headerIndex = this.findSection(1);
                int paletteSectionIndex = this.findSection(12);
                ByteArrayInputStream headerStream = null;
                if (headerIndex > -1) {
                    // Starts just after the section byte; the length covers the rest of the array,
                    // so the end of the resource, not of the section, is what ends a read.
                    headerStream = new ByteArrayInputStream(this.resourceBytes, headerIndex + 1, this.resourceBytes.length - headerIndex - 1);
                    DataInputStream headerData = new DataInputStream(headerStream);
                    // readShort is big-endian: bytes 0x01 0x40 give 320.
                    this.width = headerData.readShort();
                    this.height = headerData.readShort();
                    this.tileWidth = headerData.readByte();
                    this.tileHeight = headerData.readByte();
                    headerData.close();
                    headerStream.close();
                }

                if (paletteSectionIndex > -1) {
                    headerStream = new ByteArrayInputStream(this.resourceBytes, paletteSectionIndex + 1, this.resourceBytes.length - paletteSectionIndex - 1);
                    DataInputStream paletteData = new DataInputStream(headerStream);
                    // Masking with 255 makes the count unsigned, so a byte of -1 means 255
                    // entries, not a negative count.
                    int paletteCount = paletteData.readByte() & 255;
                    if (paletteCount > 0) {
                        this.paletteIndices = new byte[paletteCount];

                        for(int idx1 = 0; idx1 < paletteCount; ++idx1) {
                            this.paletteIndices[idx1] = paletteData.readByte();
                        }
                    }

                    paletteData.close();
                    headerStream.close();
                }

                // Also reached when neither section was found.
                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }

    /**
     * Section 2: an unsigned count byte, then for each tile sheet a type byte and a UTF file name.
     */
    public final boolean loadTileSheets() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                int sheetSectionIndex = this.findSection(2);
                ByteArrayInputStream sheetStream = null;
                if (sheetSectionIndex > -1) {
                    sheetStream = new ByteArrayInputStream(this.resourceBytes, sheetSectionIndex + 1, this.resourceBytes.length - sheetSectionIndex - 1);
                    DataInputStream sheetData = new DataInputStream(sheetStream);
                    int sheetCount = sheetData.readByte() & 255;
                    // With a count of 0 no array is created, so tileSheets keeps any earlier value.
                    if (sheetCount > 0) {
                        this.tileSheets = new SpriteData[sheetCount];
                    }

                    for(int idx1 = 0; idx1 < sheetCount; ++idx1) {
                        // Each entry is a type byte followed by a UTF name: a two-byte length,
                        // then the encoded characters.
                        this.tileSheets[idx1] = new SpriteData();
                        this.tileSheets[idx1].type = sheetData.readByte();
                        this.tileSheets[idx1].text = sheetData.readUTF();
                    }

                    sheetData.close();
                    sheetStream.close();
                }

                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }

    /**
     * Section 3: an unsigned count byte, then 12 bytes per tile definition: kind, group, x, y,
     * width, height (shorts) and mirror and turns bytes.
     */
    public final boolean loadTileDefs() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                int tileDefSectionIndex = this.findSection(3);
                ByteArrayInputStream tileDefStream = null;
                if (tileDefSectionIndex > -1) {
                    tileDefStream = new ByteArrayInputStream(this.resourceBytes, tileDefSectionIndex + 1, this.resourceBytes.length - tileDefSectionIndex - 1);
                    DataInputStream tileDefData = new DataInputStream(tileDefStream);
                    int tileDefCount = tileDefData.readByte() & 255;
                    // As with sheets, a zero count leaves any earlier tileDefs array in place.
                    if (tileDefCount > 0) {
                        this.tileDefs = new HitBox[tileDefCount];
                    }

                    for(int idx1 = 0; idx1 < tileDefCount; ++idx1) {
                        // The field order fixes the 12-byte record: 1 + 1 + 4 × 2 + 1 + 1.
                        this.tileDefs[idx1] = new HitBox();
                        this.tileDefs[idx1].kind = tileDefData.readByte();
                        this.tileDefs[idx1].groupId = tileDefData.readByte();
                        this.tileDefs[idx1].x = tileDefData.readShort();
                        this.tileDefs[idx1].y = tileDefData.readShort();
                        this.tileDefs[idx1].width = tileDefData.readShort();
                        this.tileDefs[idx1].height = tileDefData.readShort();
                        this.tileDefs[idx1].mirror = tileDefData.readByte();
                        this.tileDefs[idx1].turns = tileDefData.readByte();
                    }

                    tileDefData.close();
                    tileDefStream.close();
                }

                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }

    /**
     * Section 4: an unsigned count byte, then per animation one skipped byte, an unsigned frame
     * count and that many frames, each a UTF name that is skipped, a code byte and a value whose
     * size readFrameData derives from the code. An animation with zero frames keeps a null frames
     * array.
     */
    public final boolean loadAnimations() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                int animationSectionIndex = this.findSection(4);
                ByteArrayInputStream animationStream = null;
                if (animationSectionIndex > -1) {
                    animationStream = new ByteArrayInputStream(this.resourceBytes, animationSectionIndex + 1, this.resourceBytes.length - animationSectionIndex - 1);
                    DataInputStream animationData = new DataInputStream(animationStream);
                    int animationCount = animationData.readByte() & 255;
                    if (animationCount > 0) {
                        this.animations = new FrameSet[animationCount];
                    }

                    for(int idx1 = 0; idx1 < animationCount; ++idx1) {
                        this.animations[idx1] = new FrameSet();
                        // One byte per animation is read only to move past it.
                        animationData.readByte();
                        int frameCount;
                        if ((frameCount = animationData.readByte() & 255) > 0) {
                            this.animations[idx1].frames = new FrameInfo[frameCount];

                            for(int idx2 = 0; idx2 < frameCount; ++idx2) {
                                this.animations[idx1].frames[idx2] = new FrameInfo();
                                // The frame name is read to advance the stream and then discarded.
                                animationData.readUTF();
                                this.animations[idx1].frames[idx2].code = animationData.readByte();
                                // Must follow the code byte, since the code decides how many bytes
                                // belong to the value.
                                readFrameData(this.animations[idx1].frames[idx2], animationData);
                            }
                        }
                    }

                    animationData.close();
                    animationStream.close();
                }

                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }

    /**
     * Section 7: an unsigned layer count, then for each layer a signed short count followed by
     * three bytes per cell: column, row and tile value.
     */
    public final boolean loadCells() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                int cellSectionIndex = this.findSection(7);
                ByteArrayInputStream cellStream = null;
                if (cellSectionIndex > -1) {
                    cellStream = new ByteArrayInputStream(this.resourceBytes, cellSectionIndex + 1, this.resourceBytes.length - cellSectionIndex - 1);
                    DataInputStream cellData = new DataInputStream(cellStream);
                    int groupCount = cellData.readByte() & 255;
                    // Unlike the single-level arrays, this one is always replaced, even by an
                    // empty array when the count is 0.
                    this.cells = new TriggerRecord[groupCount][];

                    for(int idx1 = 0; idx1 < groupCount; ++idx1) {
                        // A signed short: bytes 0x00 0x02 give 2 cells, which is 6 more bytes.
                        int cellCount = cellData.readShort();
                        this.cells[idx1] = new TriggerRecord[cellCount];

                        for(int idx2 = 0; idx2 < cellCount; ++idx2) {
                            this.cells[idx1][idx2] = new TriggerRecord();
                            this.cells[idx1][idx2].column = cellData.readByte();
                            this.cells[idx1][idx2].row = cellData.readByte();
                            this.cells[idx1][idx2].value = cellData.readByte();
                        }
                    }

                    cellData.close();
                    cellStream.close();
                }

                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }

    /**
     * Section 8: an unsigned group count; per group a signed short action count; per action two
     * shorts and a byte that are skipped, then an unsigned frame count and frames laid out as in
     * section 4. Only the frame codes are kept.
     */
    public final boolean loadActions() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                int actionSectionIndex = this.findSection(8);
                ByteArrayInputStream actionStream = null;
                if (actionSectionIndex > -1) {
                    actionStream = new ByteArrayInputStream(this.resourceBytes, actionSectionIndex + 1, this.resourceBytes.length - actionSectionIndex - 1);
                    DataInputStream actionData = new DataInputStream(actionStream);
                    int groupCount = actionData.readByte() & 255;
                    this.actions = new FrameSet[groupCount][];

                    for(int idx1 = 0; idx1 < groupCount; ++idx1) {
                        int actionCount = actionData.readShort();
                        this.actions[idx1] = new FrameSet[actionCount];

                        for(int idx2 = 0; idx2 < actionCount; ++idx2) {
                            this.actions[idx1][idx2] = new FrameSet();
                            // These five bytes are read only to reach the frame count.
                            actionData.readShort();
                            actionData.readShort();
                            actionData.readByte();
                            int frameCount;
                            if ((frameCount = actionData.readByte() & 255) > 0) {
                                this.actions[idx1][idx2].frames = new FrameInfo[frameCount];

                                for(int idx3 = 0; idx3 < frameCount; ++idx3) {
                                    this.actions[idx1][idx2].frames[idx3] = new FrameInfo();
                                    actionData.readUTF();
                                    this.actions[idx1][idx2].frames[idx3].code = actionData.readByte();
                                    readFrameData(this.actions[idx1][idx2].frames[idx3], actionData);
                                }
                            }
                        }
                    }

                    actionData.close();
                    actionStream.close();
                }

                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }

    /**
     * Section 9: laid out like section 7, with an unsigned group count, then per group a signed
     * short count and three bytes per record. The bytes are skipped, so each record is a fresh
     * TriggerRecord with default fields, and only the group sizes carry over.
     */
    public final boolean loadMarkers() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                int markerSectionIndex = this.findSection(9);
                ByteArrayInputStream markerStream = null;
                if (markerSectionIndex > -1) {
                    markerStream = new ByteArrayInputStream(this.resourceBytes, markerSectionIndex + 1, this.resourceBytes.length - markerSectionIndex - 1);
                    DataInputStream markerData = new DataInputStream(markerStream);
                    int markerCount = markerData.readByte() & 255;
                    this.markers = new TriggerRecord[markerCount][];

                    for(int idx1 = 0; idx1 < markerCount; ++idx1) {
                        int markerGroupCount = markerData.readShort();
                        this.markers[idx1] = new TriggerRecord[markerGroupCount];

                        for(int idx2 = 0; idx2 < markerGroupCount; ++idx2) {
                            this.markers[idx1][idx2] = new TriggerRecord();
                            markerData.readByte();
                            markerData.readByte();
                            markerData.readByte();
                        }
                    }

                    markerData.close();
                    markerStream.close();
                }

                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }

    /**
     * Section 11: an unsigned group count, then per group a signed short count and 9 bytes per
     * rectangle: x, y, width and height as shorts, plus one trailing byte that is skipped.
     */
    public final boolean loadRectangles() {
        if (this.resourcePath == null) {
            return false;
        } else {
            boolean succeeded = false;

            try {
                if (this.resourceBytes == null) {
                    this.resourceBytes = this.readResource(this.resourcePath);
                }

                int rectSectionIndex = this.findSection(11);
                ByteArrayInputStream rectStream = null;
                if (rectSectionIndex > -1) {
                    rectStream = new ByteArrayInputStream(this.resourceBytes, rectSectionIndex + 1, this.resourceBytes.length - rectSectionIndex - 1);
                    DataInputStream rectData = new DataInputStream(rectStream);
                    int groupCount = rectData.readByte() & 255;
                    // Replaced even when the count is 0, as in loadCells.
                    this.rectangles = new Rect[groupCount][];

                    for(int idx1 = 0; idx1 < groupCount; ++idx1) {
                        int rectCount = rectData.readShort();
                        this.rectangles[idx1] = new Rect[rectCount];

                        for(int idx2 = 0; idx2 < rectCount; ++idx2) {
                            this.rectangles[idx1][idx2] = new Rect();
                            this.rectangles[idx1][idx2].x = rectData.readShort();
                            this.rectangles[idx1][idx2].y = rectData.readShort();
                            this.rectangles[idx1][idx2].width = rectData.readShort();
                            this.rectangles[idx1][idx2].height = rectData.readShort();
                            // Skipping this byte keeps the next rectangle aligned to its 9-byte
                            // record.
                            rectData.readByte();
                        }
                    }

                    rectData.close();
                    rectStream.close();
                }

                succeeded = true;
            } catch (IOException e) {
                e.printStackTrace();
                succeeded = false;
            }

            return succeeded;
        }
    }
}
