/*
 * Loads a map file through ResourceLoader and turns its cell records into TileMap layers. load
 * must run first: it runs every loader step in a fixed order, then copies the map size, tile size,
 * tile sheets, tile definitions, cells, obstacle rectangles and attributes into fields.
 * buildLayers then makes one TileMap per cell group, and loadTileImages fills in each tile sheet's
 * icon.
 */
import javax.microedition.lcdui.Image;

public final class MapData2
{
	public TileMap[] layers;

	public short mapWidth;
	public short mapHeight;
	private byte tileWidth;
	private byte tileHeight;

	public SpriteData[] tileImages;
	private HitBox[] tileDefs;
	private TriggerRecord[][] cells;

	public byte[] attributes;

	public Rect[][] obstacles;

	/**
	 * Fields are copied only after every loader step has run. Tile size comes from the header's
	 * tileWidth and tileHeight.
	 */
	public final void load(String filePath)
	{
		ResourceLoader reader = new ResourceLoader();
		reader.setResourcePath(filePath);

		reader.loadHeader();
		reader.loadTileSheets();
		reader.loadTileDefs();
		reader.loadAnimations();
		reader.loadCells();
		reader.loadActions();
		reader.loadMarkers();
		reader.loadRectangles();

		this.mapWidth = reader.width;
		this.mapHeight = reader.height;
		this.tileWidth = reader.tileWidth;
		this.tileHeight = reader.tileHeight;

		this.tileImages = reader.tileSheets;
		this.tileDefs = reader.tileDefs;
		this.cells = reader.cells;
		this.obstacles = reader.rectangles;

		this.attributes = reader.paletteIndices;
	}

	public final void buildLayers()
	{
		Image[] buffer = null;
		short[] ids = null;

		if (cells != null && cells.length > 0)
		{
			layers = new TileMap[cells.length];

			for (int i = 0; cells != null && i < cells.length; i++ )
			{
				// Columns and rows round up so a partial tile at the edge still gets a cell: a
				// width of 100 with 16-pixel tiles gives 6 remainder 4, so 7 columns.
				int cols = 0;
				if ((mapWidth % tileWidth) > 0)
					cols = mapWidth / tileWidth + 1;
				else
					cols = mapWidth / tileWidth;

				int rows = 0;
				if ((mapHeight % tileHeight) > 0)
					rows = mapHeight / tileHeight + 1;
				else
					rows = mapHeight / tileHeight;

				layers[i] = new TileMap(tileDefs, tileImages, cols, rows, tileWidth, tileHeight, cells[i].length);

				for (int k = 0; cells[i] != null && k < cells[i].length; k++ )
				{
					// Each cell record places one tile value at its column and row.
					layers[i].setTile(cells[i][k].column, cells[i][k].row, cells[i][k].value);
				}

				if (GameMIDlet.self.cutMapImg)
				{
					// With cutMapImg set, the first layer loads its images and its images and
					// imageIds arrays are kept; each later layer gets those same arrays before its
					// own loadImages call.
					if (buffer == null)
					{
						layers[i].loadImages();

						buffer = layers[i].images;
						ids = layers[i].imageIds;
					}
					else
					{
						layers[i].images = buffer;
						layers[i].imageIds = ids;

						layers[i].loadImages();
					}
				}
			}

		}
	}

	public final void loadTileImages()
	{
		for (int i = 0; tileImages != null && i < tileImages.length; i++ )
		{
			// Each icon is loaded from the /map/ directory, using the sheet's text as the file
			// name.
			tileImages[i].icon = RectUtil.loadImage("/map/" + tileImages[i].text);
		}
	}

}
