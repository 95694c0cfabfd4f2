package battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.data.Skill;
import game.GameState;
import ralrarex.android.util.StreamUtil;

/**
 * The map: a grid of tiles in rows, the control state of every cell, the 3x3-cell areas that
 * expeditions open, and the lookups the map screen runs over them.
 */
public final class Battlefield {
	// tiles[row][col]
	public Tile[][] tiles = new Tile[0][0];
	// 0 = outside the town, 1 = seen, 2 = controlled
	public int[][] states = new int[0][0];
	// connected[row][col]: reached from the town centre over built cells
	public boolean[][] connected = new boolean[0][0];
	public int[][] markers = new int[0][0];
	// Per cell [row][col]: owner (-1 none) and the name of the area the cell lies in
	public int[][] owners = new int[0][0];
	public String[][] names = new String[0][0];
	// Per area [areaRow][areaCol]
	public String[][] areaNames = new String[0][0];
	// World pixel bounds of the whole map, and the shift that makes world pixels non-negative.
	public int left, top, width, height;
	public int originX, originY;
	// 20-pixel buckets [by][bx] of the tiles whose top-left corner falls in them.
	public Vector[][] zones = new Vector[0][0];
	// Tiles of each project index.
	public Vector[] itemLists = new Vector[0];
	public int mode;

	public Battlefield() {
	}

	/**
	 * Makes an empty map of cols x rows bare cells; area (0,0) is controlled.
	 */
	public final void setSize( final int cols, final int rows ) {
		tiles = new Tile[rows][cols];
		states = new int[rows][cols];
		connected = new boolean[rows][cols];
		markers = new int[rows][cols];
		for ( int r = 0; r < rows; r++ )
			for ( int c = 0; c < cols; c++ )
				tiles[r][c] = new Tile( c, r );
		final int areaRows = ( rows + 2 ) / 3, areaCols = ( cols + 2 ) / 3;
		// owners and names are per area, as the region page (24) reads them
		owners = new int[areaRows][areaCols];
		names = new String[areaRows][areaCols];
		areaNames = new String[areaRows][areaCols];
		for ( int r = 0; r < areaRows; r++ )
			for ( int c = 0; c < areaCols; c++ )
				areaNames[r][c] = ( (char)( 'A' + r ) ) + "-" + ( c + 1 );
		for ( int r = 0; r < areaRows; r++ )
			for ( int c = 0; c < areaCols; c++ ) {
				owners[r][c] = -1;
				names[r][c] = areaNames[r][c];
			}
		final int count = GameState.getInstance().projects.length;
		itemLists = new Vector[count];
		for ( int i = 0; i < count; i++ )
			itemLists[i] = new Vector();
		openArea( 0, 0 );
		recalculate();
	}

	/**
	 * Lays out a map from text rows: one line per map row, the cells separated by ",", each the
	 * project index standing there (-1 = bare land).
	 */
	public final void load( final String[] lines ) {
		int cols = 0;
		for ( int r = 0; r < lines.length; r++ )
			cols = GameState.max( cols, GameState.parseInts( lines[r] ).length );
		setSize( cols, lines.length );
		for ( int r = 0; r < lines.length; r++ ) {
			final int[] cells = GameState.parseInts( lines[r] );
			for ( int c = 0; c < cells.length; c++ )
				if ( cells[c] >= 0 ) {
					placeTile( cells[c], c, r, true );
					tiles[r][c].setStage( 3 );
					// the town's buildings (palette projects) stand on controlled areas, built on
					// their first weight (land, water), which demolishing gives back
					if ( tiles[r][c].hasFlag( 64 ) ) {
						openArea( c / 3, r / 3 );
						tiles[r][c].history.addElement( new short[] { (short)tiles[r][c].getProject().weights[0], 3 } );
					}
				}
		}
		recalculate();
	}

	public final int getCols() {
		return tiles.length == 0 ? 0 : tiles[0].length;
	}

	public final int getRows() {
		return tiles.length;
	}

	public final boolean isInside( final int x, final int y ) {
		return y >= 0 && y < tiles.length && x >= 0 && x < tiles[y].length;
	}

	public final int getState( final int x, final int y ) {
		return isInside( x, y ) ? states[y][x] : 0;
	}

	public final Tile getTile( final int x, final int y ) {
		return isInside( x, y ) ? tiles[y][x] : null;
	}

	/** The first (top-left) tile of area (ax, ay): the region page (24) draws the 3x3 cells from it. */
	public final Tile tileAt( final int ax, final int ay ) {
		return getTile( ax * 3, ay * 3 );
	}

	public final Tile[] findTiles( final int flag ) {
		final Vector found = new Vector();
		for ( int r = 0; r < tiles.length; r++ )
			for ( int c = 0; c < tiles[r].length; c++ )
				if ( tiles[r][c].hasFlag( flag ) )
					found.addElement( tiles[r][c] );
		final Tile[] result = new Tile[found.size()];
		found.copyInto( result );
		return result;
	}

	/**
	 * Puts project index idx on cell (x, y). The cell's earlier building leaves the project lists.
	 * A new building starts at stage 0 unless ready is set.
	 */
	public final void placeTile( final int idx, final int x, final int y, final boolean ready ) {
		final Tile tile = tiles[y][x];
		if ( tile.projectIndex >= 0 )
			itemLists[tile.projectIndex].removeElement( tile );
		tile.projectIndex = idx;
		tile.stage = ready ? 3 : 0;
		tile.hp = ready ? 0 : 1;
		// a farm, mine or workshop (flag 128) makes its project's one product from the start
		tile.target = idx >= 0 && tile.hasFlag( 128 ) ? tile.getProject().effects[0] : -1;
		tile.progress = 0;
		tile.stock = new int[0];
		tile.dirty = true;
		if ( idx >= 0 )
			itemLists[idx].addElement( tile );
		if ( states[y][x] == 0 )
			states[y][x] = 1;
		recalculate();
	}

	/**
	 * Takes an item's materials (its rows {item, count}) from the stocks of the buildings; false,
	 * with nothing taken, when any is short.
	 */
	public final boolean takeMaterials( final Skill item ) {
		for ( int pass = 0; pass < 2; pass++ )
			for ( int i = 0; i < item.effects.length; i++ ) {
				int need = item.effects[i][1];
				for ( int r = 0; r < tiles.length; r++ )
					for ( int c = 0; c < tiles[r].length && need > 0; c++ ) {
						final int n = GameState.min( need, tiles[r][c].getStock( item.effects[i][0] ) );
						need -= n;
						if ( pass == 1 && n > 0 )
							tiles[r][c].stock[item.effects[i][0]] -= n;
					}
				if ( need > 0 )
					return false;
			}
		return true;
	}

	/**
	 * Takes the building off a tile; the last entry of its history comes back, or else the land
	 * (project 5, the map's bare ground), so a cell is never left without a project. Ground that no
	 * building stands on (land, water: no flag 32) stays as it is.
	 */
	public static final void clearTile( final Tile tile ) {
		final Battlefield map = GameState.getInstance().map;
		if ( tile.history.size() > 0 ) {
			final short[] last = (short[])tile.history.elementAt( 0 );
			tile.history.removeElementAt( 0 );
			map.placeTile( last[0], tile.col, tile.row, true );
			tile.stage = last[1];
		} else if ( tile.hasFlag( 32 ) )
			map.placeTile( 5, tile.col, tile.row, true );
		tile.popupTimer = 0;
	}

	/** Shows a tile that an expedition has found. */
	public static final void uncover( final Tile tile ) {
		final Battlefield map = GameState.getInstance().map;
		map.states[tile.row][tile.col] = GameState.max( map.states[tile.row][tile.col], 1 );
		map.markers[tile.row][tile.col] = 1;
		tile.dirty = true;
	}

	/** Every cell of area (ax, ay) becomes controlled. */
	public final void openArea( final int ax, final int ay ) {
		for ( int r = ay * 3; r < ay * 3 + 3 && r < tiles.length; r++ )
			for ( int c = ax * 3; c < ax * 3 + 3 && c < tiles[r].length; c++ ) {
				states[r][c] = 2;
				markers[r][c] = 0;
				owners[ay][ax] = 0;
				tiles[r][c].dirty = true;
			}
	}

	/**
	 * Recomputes connected: a flood over controlled cells from the first building of project 0
	 * (the town centre), or from cell (0,0) without one. Then the pixel bounds and the buckets.
	 */
	public final void recalculate() {
		final int rows = tiles.length, cols = getCols();
		connected = new boolean[rows][cols];
		if ( rows == 0 || cols == 0 )
			return;
		Tile start = tiles[0][0];
		if ( itemLists.length > 0 && itemLists[0].size() > 0 )
			start = (Tile)itemLists[0].firstElement();
		final Vector open = new Vector();
		open.addElement( start );
		connected[start.row][start.col] = true;
		while ( open.size() > 0 ) {
			final Tile t = (Tile)open.elementAt( 0 );
			open.removeElementAt( 0 );
			for ( int k = 0; k < 4; k++ ) {
				final int c = t.col + ( k == 0 ? 1 : k == 1 ? -1 : 0 ), r = t.row + ( k == 2 ? 1 : k == 3 ? -1 : 0 );
				if ( isInside( c, r ) && !connected[r][c] && states[r][c] == 2 ) {
					connected[r][c] = true;
					if ( !tiles[r][c].isLand() || t == start )
						open.addElement( tiles[r][c] );
				}
			}
		}
		updateBorders();
	}

	/** Ways between buildings follow the connected cells; a change marks the cells for redraw. */
	public final void updateRoutes() {
		for ( int r = 0; r < tiles.length; r++ )
			for ( int c = 0; c < tiles[r].length; c++ )
				if ( connected[r][c] )
					tiles[r][c].dirty = true;
	}

	/** Brings every tile's world pixel position up to date and marks it for redraw. */
	public final void refreshTiles() {
		for ( int r = 0; r < tiles.length; r++ )
			for ( int c = 0; c < tiles[r].length; c++ ) {
				tiles[r][c].screenX = GameState.cellX( c, r );
				tiles[r][c].screenY = GameState.cellY( c, r );
				tiles[r][c].dirty = true;
			}
	}

	/** Pixel bounds of the map and the 20-pixel buckets of its tiles. */
	public final void updateBorders() {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for ( int r = 0; r < tiles.length; r++ )
			for ( int c = 0; c < tiles[r].length; c++ ) {
				minX = GameState.min( minX, tiles[r][c].screenX );
				minY = GameState.min( minY, tiles[r][c].screenY );
				maxX = GameState.max( maxX, tiles[r][c].screenX + 40 );
				maxY = GameState.max( maxY, tiles[r][c].screenY + 20 );
			}
		left = minX;
		top = minY;
		width = maxX - minX;
		height = maxY - minY;
		originX = -minX;
		originY = -minY;
		zones = new Vector[height / 20 + 1][width / 20 + 1];
		for ( int y = 0; y < zones.length; y++ )
			for ( int x = 0; x < zones[y].length; x++ )
				zones[y][x] = new Vector();
		for ( int r = 0; r < tiles.length; r++ )
			for ( int c = 0; c < tiles[r].length; c++ )
				zones[( tiles[r][c].screenY + originY ) / 20][( tiles[r][c].screenX + originX ) / 20].addElement( tiles[r][c] );
	}

	/**
	 * Marks in grid[row][col] the cells within range steps of (col, row): [0] = 1 inside, and
	 * [1..4] = 1 where the right, left, lower or upper neighbour lies outside (the border to draw).
	 */
	public final void computeRange( final int col, final int row, final int range, final int[][][] grid ) {
		for ( int r = 0; r < grid.length; r++ )
			for ( int c = 0; c < grid[r].length; c++ )
				grid[r][c][0] = Math.abs( c - col ) + Math.abs( r - row ) <= range ? 1 : 0;
		for ( int r = 0; r < grid.length; r++ )
			for ( int c = 0; c < grid[r].length; c++ ) {
				grid[r][c][1] = grid[r][c][0] == 1 && ( c + 1 >= grid[r].length || grid[r][c + 1][0] == 0 ) ? 1 : 0;
				grid[r][c][2] = grid[r][c][0] == 1 && ( c == 0 || grid[r][c - 1][0] == 0 ) ? 1 : 0;
				grid[r][c][3] = grid[r][c][0] == 1 && ( r + 1 >= grid.length || grid[r + 1][c][0] == 0 ) ? 1 : 0;
				grid[r][c][4] = grid[r][c][0] == 1 && ( r == 0 || grid[r - 1][c][0] == 0 ) ? 1 : 0;
			}
	}

	/**
	 * The cells around (col, row) by ring: result[d] holds {col,row} of every cell inside the map
	 * at distance d+1 (d = 0..2).
	 */
	public final int[][][] tilesAround( final int col, final int row ) {
		final int[][][] rings = new int[3][][];
		for ( int d = 1; d <= 3; d++ ) {
			final Vector cells = new Vector();
			for ( int r = row - d; r <= row + d; r++ )
				for ( int c = col - d; c <= col + d; c++ )
					if ( GameState.max( Math.abs( c - col ), Math.abs( r - row ) ) == d && isInside( c, r ) )
						cells.addElement( new int[] { c, r } );
			rings[d - 1] = new int[cells.size()][];
			cells.copyInto( rings[d - 1] );
		}
		return rings;
	}

	/** Moves the map screen's camera onto the tile. */
	public final void focus( final Tile tile ) {
		GameState.getInstance().mapScreen.startMoveTo( tile );
	}

	/** Stores the map (size, then per cell: project, stage, state, hp, target) after the save. */
	public final void write( final OutputStream out ) throws IOException {
		StreamUtil.writeInt( out, getCols() );
		StreamUtil.writeInt( out, getRows() );
		for ( int r = 0; r < tiles.length; r++ )
			for ( int c = 0; c < tiles[r].length; c++ ) {
				final Tile t = tiles[r][c];
				StreamUtil.writeInt( out, t.projectIndex );
				StreamUtil.writeInt( out, t.stage );
				StreamUtil.writeInt( out, states[r][c] );
				StreamUtil.writeInt( out, t.hp );
				StreamUtil.writeInt( out, t.target );
			}
	}

	public final void read( final InputStream in ) throws IOException {
		final int cols = StreamUtil.readInt( in );
		setSize( cols, StreamUtil.readInt( in ) );
		for ( int r = 0; r < tiles.length; r++ )
			for ( int c = 0; c < tiles[r].length; c++ ) {
				placeTile( StreamUtil.readInt( in ), c, r, true );
				tiles[r][c].stage = StreamUtil.readInt( in );
				states[r][c] = StreamUtil.readInt( in );
				tiles[r][c].hp = StreamUtil.readInt( in );
				tiles[r][c].target = StreamUtil.readInt( in );
			}
		recalculate();
	}
}
