/*
 * Stores a grid of tile kinds and draws the tiles that fall inside the graphics clip at the
 * sprite's x,y position. The constructor chooses dense storage (a columns-by-rows array) or sparse
 * storage (one column,row,value triple per tile) from the expected tile count, and setTile fills
 * whichever was chosen. Tiles larger than one cell are also recorded as overlays and drawn whole
 * in a separate pass after the grid. Until loadImages succeeds, paint cuts each tile from its
 * resource image on every draw; afterwards it draws pre-cut images found by kind.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Sprite {
	private byte cellWidth;

	private byte cellHeight;

	private byte[][] tiles;

	private byte columns;

	private byte rows;

	private HitBox[] tileDefs;

	private SpriteData[] resources;

	// 切割后的图块图像，与 imageIds 下标对应
	public Image[] images;

	public short[] imageIds;

	private boolean imagesLoaded;

	// 超过单元格的地图块列表序列索引
	private byte[] overlays;

	private byte mode;

	private short tileCount;

	private int tileIndex = 0;

	public TileMap(HitBox[] tileDefs, SpriteData[] resources, int cols,
			int rows, int cw, int ch, int tilesLength) {
		this.columns = (byte) cols;
		this.rows = (byte) rows;
		this.width = (short) (cols * cw);
		this.height = (short) (rows * ch);
		this.tileDefs = tileDefs;
		this.resources = resources;

		this.cellWidth = (byte) cw;
		this.cellHeight = (byte) ch;
		// In sparse mode this is a fixed capacity, because each setTile call fills the next row of
		// the triple array.
		tileCount = (short) tilesLength;
		// 如果将缓存大小<列*行，则采用稀疏压缩方式
		if (tileCount * 3 < this.columns * this.rows) {
			tiles = new byte[tileCount][3]; // x,y,value
			mode = 1;
		} else {
			tiles = new byte[this.columns][this.rows];
			mode = 0;
		}
		imagesLoaded = false;
		tileIndex = 0;
	}

	/**
	 * 切割图块
	 */
	public final void loadImages() {
		// Images are cut only once, and a later call goes straight to marking them loaded.
		if (images == null) {
			System.gc();
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				if (GameMIDlet.self.debug)
					System.out.println("切割图块" + tileDefs.length);
				// Each definition gets one cut image, and imageIds keeps its kind at the same
				// index so findImageIndex can map a kind back to its image.
				this.images = new Image[tileDefs.length];
				this.imageIds = new short[tileDefs.length];
				for (int i = 0; tileDefs != null && i < tileDefs.length; i++) {
					short sx = tileDefs[i].x;
					short sy = tileDefs[i].y;
					short sw = tileDefs[i].width;
					short sh = tileDefs[i].height;
					byte f = RectUtil.toTransform(tileDefs[i].mirror,
							tileDefs[i].turns);
					SpriteData res = findResource(tileDefs[i].groupId);
					images[i] = Image.createImage(res.icon, sx, sy, sw, sh, f);
					imageIds[i] = tileDefs[i].kind;
				}
			} catch (Exception e) {
				// On any failure imagesLoaded stays false, so paint keeps cutting regions from the
				// resources on each draw.
				System.out.println(e.getMessage());
				return;
			}
		}
		imagesLoaded = true;
		// 释放切割临时变量
		this.resources = null;
		System.gc();
	}

	// 查找图像
	private short findImageIndex(int kind) {
		// Returns -1 when no kind matches or when the images were never cut.
		for (int i = 0; this.imageIds != null && i < this.imageIds.length; i++) {
			if (imageIds[i] == kind) {
				return (short) i;
			}
		}
		return -1;
	}

	/**
	 * 注意：此处不考虑热区范围
	 */
	public final void setTile(byte column, byte row, byte value) {
		// Dense mode indexes by column then row, while sparse mode appends a triple at tileIndex,
		// so setting the same cell twice stores two entries.
		if (mode == 0) {
			// 将图块放置到合适位置
			tiles[column][row] = value;
		} else if (mode == 1) {
			tiles[tileIndex][0] = column;
			tiles[tileIndex][1] = row;
			tiles[tileIndex][2] = value;
			tileIndex++;
		}
		HitBox def = findTileDef(value);
		// 判断图块大小是否与当前单元格尺寸一致,不一致时，将其住到overlays中
		if (def != null && ((def.width > this.cellWidth) || (def.height > this.cellHeight))) {
			if (this.overlays == null) {
				this.overlays = new byte[3];
			} else {
				byte[] newList = new byte[overlays.length + 3];
				System.arraycopy(overlays, 0, newList, 0, overlays.length);
				overlays = newList;
			}
			overlays[overlays.length - 3] = column;
			overlays[overlays.length - 2] = row;
			overlays[overlays.length - 1] = value;
		}
	}

	// 是否覆盖图块
	private boolean hasOverlay(int col, int row) {
		// Steps three bytes at a time and compares only the column and row of each triple.
		for (int i = 0; overlays != null && i < overlays.length; i += 3) {
			if (overlays[i] == col && overlays[i + 1] == row) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 绘制图块
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		try {
			short cx = (short) g.getClipX();
			short cy = (short) g.getClipY();
			short cw = (short) g.getClipWidth();
			short ch = (short) g.getClipHeight();
			int col = 0;
			int row = 0;
			int tx = 0;
			int ty = 0;
			// 绘制地图
			// 根据可视范围计算可视的图块列
			short startCol = 0;
			short startRow = 0;
			short endCol = columns;
			short endRow = rows;
			// 左横坐标上溢
			if (x < cx) {
				startCol = (short) ((cx - x) / cellWidth);
			}
			// 上纵坐标上溢
			if (y < cy) {
				startRow = (short) ((cy - y) / cellHeight);
			}
			// 右横坐标下溢
			if (x + width > cx + cw) {
				// The +1 keeps the partly visible last column; for example, x=0, clip right edge
				// 100 and cellWidth 16 give endCol 100/16+1 = 7.
				endCol = (short) (((cx + cw) - x) / cellWidth + 1);
			}
			// 下纵坐标下溢
			if (y + height > cy + ch) {
				endRow = (short) (((cy + ch) - y) / cellHeight + 1);
			}
			// Drawing starts at the pixel of the first visible cell, and ty is reset to this value
			// for each column.
			short starty = (short) (y + startRow * cellHeight);
			short startx = (short) (x + startCol * cellWidth);

			ty = starty;
			tx = startx;
			if (this.mode == 0) {
				// 绘制有地图块内容的块
				for (col = startCol; col < endCol; col++) {
					for (row = startRow; row < endRow; row++) {
						// Cells holding an overlay are skipped here and drawn whole in the overlay
						// pass, so large tiles are not drawn twice.
						if (!hasOverlay(col, row)) {
							byte tileType = this.tiles[col][row];
							// Zero marks an empty cell, and both positive and negative kinds are
							// drawn.
							if (tileType > 0 || tileType < 0) {
								if (imagesLoaded) {
									short ri = findImageIndex(tileType);
									if (ri >= 0) {
										if (images != null) {
											g.drawImage(images[ri], tx, ty,
													Graphics.TOP
															| Graphics.LEFT);
										} else {
											System.out.println("323行resImgs==null");
										}

									} else {
										System.out.println("图块" + tileType
												+ "未找到");
									}
								} else {
									// This path is used before images are cut: the tile's region
									// is cut from its resource image with the definition's
									// transform on every draw.
									HitBox def = findTileDef(tileType);
									short sx = def.x;
									short sy = def.y;
									short sw = def.width;
									short sh = def.height;
									byte f = RectUtil.toTransform(def.mirror,
											def.turns);
									SpriteData res = findResource(def.groupId);
									g.drawRegion(res.icon, sx, sy, sw, sh, f,
											tx, ty, Graphics.TOP
													| Graphics.LEFT);
								}
							}
						}
						// Rows advance inside each column, so the grid is drawn column by column.
						ty += cellHeight;
					}
					ty = starty;
					tx += cellWidth;
				}
			} else if (this.mode == 1) {
				// 绘制稀疏方式存储的地图块
				for (int i = 0; this.tiles != null && i < tiles.length; i++) {
					// Sparse storage walks every stored triple and keeps only those inside the
					// visible column and row range computed above.
					col = tiles[i][0];
					row = tiles[i][1];
					int tileType = tiles[i][2];
					tx = x + col * cellWidth;
					ty = y + row * cellHeight;
					if (col >= startCol && col < endCol && row >= startRow && row < endRow) {
						if (!hasOverlay(col, row)) {
							if (tileType > 0 || tileType < 0) {
								if (imagesLoaded) {
									short ri = findImageIndex(tileType);
									if (ri >= 0) {
										if (images != null) {
											g.drawImage(images[ri], tx, ty,
													Graphics.TOP
															| Graphics.LEFT);
										} else {
											System.out.println("resImgs==null");
										}
									} else {
										System.out.println("图块" + tileType
												+ "未找到");
									}
								} else {
									HitBox def = findTileDef(tileType);
									short sx = def.x;
									short sy = def.y;
									short sw = def.width;
									short sh = def.height;
									byte f = RectUtil.toTransform(def.mirror,
											def.turns);
									SpriteData res = findResource(def.groupId);
									g.drawRegion(res.icon, sx, sy, sw, sh, f,
											tx, ty, Graphics.TOP
													| Graphics.LEFT);
								}
							}
						}
					}
				}
			}
			// 绘制当前坐标系超出此范围的地图块
			for (int i = 0; overlays != null && i < overlays.length; i += 3) {
				col = overlays[i];
				row = overlays[i + 1];
				int tileType = overlays[i + 2];
				HitBox def = findTileDef(tileType);
				short tox = (short) (x + col * cellWidth);
				short toy = (short) (y + row * cellHeight);
				// 判断是否在可视范围内
				if (RectUtil.intersects(tox, toy, def.width, def.height, cx, cy,
						cw, ch)) {
					if (tileType > 0 || tileType < 0) {
						if (imagesLoaded) {
							short ri = findImageIndex(tileType);
							if (ri >= 0) {
								if (images != null) {
									g.drawImage(images[ri], tox, toy,
											Graphics.TOP | Graphics.LEFT);
								} else {
									System.out.println("474行resImgs==null");
								}
							}
						} else {
							short sx = def.x;
							short sy = def.y;
							short sw = def.width;
							short sh = def.height;
							byte f = RectUtil.toTransform(def.mirror,
									def.turns);
							SpriteData res = findResource(def.groupId);
							if (res != null && res.icon != null) {
								g.drawRegion(res.icon, sx, sy, sw, sh, f, tox,
										toy, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception while drawing is printed, and the rest of the frame is skipped.
			ex.printStackTrace();
		}
	}

	// 查找图块定义
	private HitBox findTileDef(int tileKind) {
		// Kind 0 marks an empty cell and never has a definition.
		if (tileKind == 0) {
			return null;
		}
		for (int i = 0; this.tileDefs != null && i < this.tileDefs.length; i++) {
			if (tileDefs[i].kind == tileKind) {
				return tileDefs[i];
			}
		}
		return null;
	}

	// 查找资源
	private SpriteData findResource(int kind) {
		// Matches a SpriteData by type against a definition's groupId.
		if (kind == 0) {
			return null;
		}
		for (int i = 0; this.resources != null && i < this.resources.length; i++) {
			if (resources[i].type == kind) {
				return resources[i];
			}
		}
		return null;
	}

	// 获取热区
	public final Rect getBounds() {
		return null;
	}
}
