/**
 * A level's tile grid, and which of its tiles are solid (GameEngine.tileTypes).
 */
public final class CollisionMap {
	public static final int tileShift = 4;
	/** A tile's side in pixels. */
	public static final int tileSize = 1 << tileShift;

	/** Tile ids, row by row. */
	public final byte[] cells;
	public final int width;
	public final int height;

	public CollisionMap(byte[] cells, int width, int height) {
		this.cells = cells;
		this.width = width;
		this.height = height;
	}

	/**
	 * Whether the sprite, moved by (dx, dy), stands on a solid tile: the tile its feet are on. Nothing
	 * outside the map is solid.
	 */
	public final boolean hasGround(Sprite s, int dx, int dy) {
		int col = (s.x + dx) >> tileShift;
		int row = (s.y + dy) >> tileShift;
		if (col < 0 || col >= width || row < 0 || row >= height)
			return false;
		return GameEngine.tileTypes[cells[row * width + col]] != 0;
	}
}
