package battle;

import java.util.Vector;

import app.data.Project;
import game.GameState;
import ralrarex.android.ui.SpriteSet;

/**
 * One cell of the map. It holds the project (building) placed on it, the build stage, the
 * production running in it and the units living or standing on it.
 */
public final class Tile {
	public int col, row;
	// World pixel position of the cell's top-left corner (GameState.cellX/cellY).
	public int screenX, screenY;
	public int popupValue, popupTimer;
	// Balloon frame shown over the tile on the map, -1 none.
	public int label = -1;
	public int hp;
	public boolean dirty, visible;
	// Units living on the tile (house) or working in it.
	public Vector residents = new Vector();
	// Earlier occupants, newest first: short[]{project index, stage}.
	public Vector history = new Vector();
	public int buildingId = -1, layer, spawnCooldown, spawnWait;

	// Index into GameState.projects, -1 for bare land.
	public int projectIndex = -1;
	public int stage, terrain, owner = -1;
	public int target = -1, progress;
	public int[] stock = new int[0];

	public Tile() {
	}

	public Tile( final int col, final int row ) {
		this.col = col;
		this.row = row;
		screenX = GameState.cellX( col, row );
		screenY = GameState.cellY( col, row );
	}

	public final Project getProject() {
		return projectIndex < 0 ? null : GameState.getInstance().projects[projectIndex];
	}

	/** Project id of the building, -1 for bare land. */
	public final int getCellType() {
		final Project project = getProject();
		return project == null ? -1 : project.id;
	}

	public final boolean hasFlag( final int mask ) {
		final Project project = getProject();
		return project != null && project.hasFlag( mask );
	}

	public final boolean isOccupied() {
		return residents.size() > 0;
	}

	public final int getFrame() {
		return stage;
	}

	public final boolean isLand() {
		return projectIndex < 0;
	}

	public final int getLandFrame() {
		return terrain;
	}

	public final int getProjectIndex() {
		return projectIndex;
	}

	public final int getStage() {
		return stage;
	}

	/** Cell (c, r) lies within reach of this tile's building: the eight cells around it. */
	public final boolean inRange( final int c, final int r ) {
		return Math.abs( c - col ) <= 1 && Math.abs( r - row ) <= 1;
	}

	/** The building here works on cell (c, r): in reach, and the cell is joined to the town. */
	public final boolean canAffect( final int c, final int r ) {
		return inRange( c, r ) && GameState.getInstance().map.connected[r][c];
	}

	public final int getOwnerIndex() {
		return owner;
	}

	public final void setStage( final int stage ) {
		this.stage = stage;
		dirty = true;
	}

	/** The price of taking the building down: half its build price. */
	public final int getRemovalCost() {
		final Project project = getProject();
		return project == null ? 0 : project.price / 2;
	}

	public final int getUpkeep() {
		final Project project = getProject();
		return project == null ? 0 : project.upkeep;
	}

	/**
	 * The tile's own appeal: its project's appeal plus half the appeal of every building in the
	 * eight cells around it.
	 */
	public final int getAppeal() {
		final Project project = getProject();
		int appeal = project == null ? 0 : project.appeal;
		final Battlefield map = GameState.getInstance().map;
		for ( int dy = -1; dy <= 1; dy++ )
			for ( int dx = -1; dx <= 1; dx++ )
				if ( ( dx != 0 || dy != 0 ) && map.isInside( col + dx, row + dy ) ) {
					final Project near = map.tiles[row + dy][col + dx].getProject();
					if ( near != null )
						appeal += near.appeal / 2;
				}
		return appeal;
	}

	/** The item the building produces, -1 when it stands idle. */
	public final int getProductId() {
		return target;
	}

	public final void setTarget( final int id ) {
		target = id;
		progress = 0;
	}

	public final int getStock( final int id ) {
		return id >= 0 && id < stock.length ? stock[id] : 0;
	}

	public final int getCurrentProduct() {
		return target;
	}

	public final int getProgressFor( final int id ) {
		return id == target ? progress : 0;
	}

	/** The sheet holding the building's picture: sprite codes below 100 and from 100 up. */
	public final SpriteSet getTileData() {
		final GameState state = GameState.getInstance();
		final Project project = getProject();
		return project != null && project.imageId >= 100 ? state.projectIconsEx : state.projectIcons;
	}

	/**
	 * One game tick: the popup counts down, the spawn timers run, the first tick of a week brings
	 * visitors, sells the stock and yields a lab's research points, and a producing building makes
	 * its item.
	 */
	public final void update() {
		if ( popupTimer > 0 && --popupTimer == 0 )
			popupValue = 0;
		if ( spawnCooldown > 0 )
			spawnCooldown--;
		else if ( spawnWait > 0 )
			spawnWait--;
		final Project project = getProject();
		// The first tick of a week brings visitors to a building with appeal: they are counted and
		// pay 1 (万) each as tourism income (ledger row 0; row 7 of the income side counts them).
		final GameState state = GameState.getInstance();
		if ( project != null && project.appeal > 0 && state.vars.values[3] < 240 ) {
			final int visitors = getAppeal() / 5 + 1;
			state.vars.values[29] += visitors;
			state.recordStat( 0, 7, visitors );
			state.earn( visitors );
			state.recordStat( 0, 0, visitors );
		}
		// It also sells what the building holds at each item's price (other income, ledger row 6),
		// and a lab (flag 2048) yields its reward in hundredths of a point: 150 gives 1 or 2 (page 19).
		if ( project != null && state.vars.values[3] < 240 ) {
			int sales = 0;
			for ( int id = 0; id < stock.length; id++ ) {
				sales += stock[id] * state.skills[id].cost;
				stock[id] = 0;
			}
			if ( sales > 0 ) {
				state.earn( sales );
				state.recordStat( 0, 6, sales );
			}
			if ( project.hasFlag( 2048 ) )
				state.gainPoints( project.reward / 100 + ( GameState.random( 100 ) < project.reward % 100 ? 1 : 0 ) );
		}
		// A producing building makes one unit of its item every project level ticks while it holds
		// less than its capacity, each from the item's materials (page 36) in the town's stocks.
		if ( project != null && target >= 0 && getStock( target ) < project.capacity ) {
			if ( progress < GameState.max( project.level, 1 ) )
				progress++;
			if ( progress >= GameState.max( project.level, 1 ) && state.map.takeMaterials( state.skills[target] ) ) {
				progress = 0;
				if ( stock.length <= target ) {
					final int[] grown = new int[target + 1];
					System.arraycopy( stock, 0, grown, 0, stock.length );
					stock = grown;
				}
				stock[target]++;
				popupValue = 1;
				popupTimer = 20;
			}
		}
	}
}
