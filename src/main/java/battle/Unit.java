package battle;

import java.util.Vector;

import app.data.Character;
import app.data.Item;
import app.data.Mood;
import game.GameState;
import ralrarex.android.ui.SpriteSet;

/**
 * A person on the map (a resident, a guest, an intruder) or a fighter on the battle board.
 * side 0 = resident / ally, 1 = enemy, 3 = guest, 5 = intruder. On the map it works through the
 * orders in actionQueue and walks between tiles; in battle its formation slot drives it.
 */
public final class Unit {
	// Orders in actionQueue: int[]{code, args...}
	public static final int ORDER_WAIT = 0, ORDER_ANIMATION = 1, ORDER_EFFECT = 2, ORDER_DELAY = 3, ORDER_DESCEND = 4,
			ORDER_MOVE = 5, ORDER_MOVE_TILE = 6, ORDER_ARRIVE = 17, ORDER_STATE = 18;

	public int side, unitIndex, direction, state;
	public float posX, posY, height;
	public int offsetX, offsetY;
	public boolean fleeing;
	public int hp;
	public Formation squad;
	public Vector hitList = new Vector();
	public Tile homeTile, targetTile;
	public int cooldown, currentValue, frameCounter;
	public int balloon = -1, popupSkill = -1, popupTimer;
	public int speciesId = -1;
	// Capture gear already used this battle; size 0 small, 1 large (enemies).
	public boolean captureUsed;
	public int size;
	public boolean onScreen;
	public int idleTicks, progress, timer, carriedResources;
	public Vector actionQueue = new Vector();

	private int animation, waitTicks, balloonTicks, descendStep, buffTime, debuffTime, range = 2, restTicks;
	private float moveX, moveY;
	private boolean moving, inBattle;

	public Unit() {
	}

	public Unit( final int side, final int id ) {
		this.side = side;
		unitIndex = id;
		hp = getUnitDef().getEndurance();
		speciesId = getUnitDef().id;
		size = side == 1 && hp >= 100 ? 1 : 0;
	}

	/**
	 * The character row behind the unit: an enemy of kind k is the k-th of the foes' rows (kind 1,
	 * in a block), any other unit has its own row (an intruder: its planet's, of kind 2).
	 */
	public final Character getUnitDef() {
		final Character[] characters = GameState.getInstance().characters;
		int first = 0;
		while ( side == 1 && characters[first].kind != 1 )
			first++;
		return characters[first + unitIndex];
	}

	public final SpriteSet getSprites() {
		return GameState.getInstance().characterSprites;
	}

	/** Sprite of the current animation: four per animation, one per facing direction. */
	public final int getAnimation() {
		final int count = getSprites().animations.length;
		return count == 0 ? 0 : ( animation * 4 + direction ) % count;
	}

	public final int getScreenX() {
		return (int)posX;
	}

	public final int getScreenY() {
		return (int)posY;
	}

	public final boolean isActive() {
		return hp > 0 && state != 13;
	}

	/** Inside a building (working, away, boarded with nothing left to do) the unit is not drawn. */
	public final boolean isDrawn() {
		return state != 8 && state != 13 && ( state != 10 || moving || actionQueue.size() > 0 );
	}

	public final boolean isMoving() {
		return moving;
	}

	public final void setState( final int state ) {
		this.state = state;
		progress = 0;
	}

	public final int getBuffTime() {
		return buffTime;
	}

	public final int getDebuffTime() {
		return debuffTime;
	}

	/** Battle: the distance it shoots from; map: how near a walk has to end. */
	public final int getRange() {
		if ( !inBattle && squad == null )
			return range;
		final Item bullet = getBullet();
		return bullet.kind == 4 ? 60 : bullet.kind == 1 || bullet.kind == 3 ? 160 : 100;
	}

	public final void resetCooldown() {
		cooldown = 20 + 200 / ( 10 + GameState.max( getUnitDef().getMastery(), 0 ) );
	}

	public final void queueTimer( final int ticks ) {
		actionQueue.addElement( new int[] { ORDER_WAIT, ticks } );
	}

	public final void queueAnimation( final int animation ) {
		actionQueue.addElement( new int[] { ORDER_ANIMATION, animation } );
	}

	public final void queueEffect( final int balloon ) {
		actionQueue.addElement( new int[] { ORDER_EFFECT, balloon } );
	}

	public final void queueDelay( final int balloon, final int ticks ) {
		actionQueue.addElement( new int[] { ORDER_DELAY, balloon, ticks } );
	}

	public final void queueDescend( final int ticks, final int step ) {
		actionQueue.addElement( new int[] { ORDER_DESCEND, ticks, step } );
	}

	public final void queueMoveTo( final int x, final int y, final int range ) {
		actionQueue.addElement( new int[] { ORDER_MOVE, x, y, range } );
	}

	public final void moveToTile( final int animation, final int col, final int row ) {
		actionQueue.addElement( new int[] { ORDER_MOVE_TILE, animation, col, row } );
	}

	public final void moveTo( final int animation, final int col, final int row, final int delay, final int state ) {
		if ( delay > 0 )
			queueTimer( delay );
		moveToTile( animation, col, row );
		if ( state != -1 )
			actionQueue.addElement( new int[] { ORDER_STATE, state } );
	}

	/** Drops what the unit is doing now (work, walk, absence); queued orders stay. */
	public final void cancelOrders( final boolean keepTarget ) {
		moving = false;
		waitTicks = 0;
		state = 0;
		if ( !keepTarget )
			targetTile = null;
	}

	/** Takes the nearest free house (flag 32768) as home and walks there. */
	public final void findNearestTile() {
		final Tile[] houses = GameState.getInstance().map.findTiles( 32768 );
		Tile best = null;
		int bestDist = Integer.MAX_VALUE;
		for ( int i = 0; i < houses.length; i++ ) {
			final int dist = Math.abs( houses[i].screenX + 20 - (int)posX ) + Math.abs( houses[i].screenY + 10 - (int)posY );
			if ( houses[i].residents.size() == 0 && dist < bestDist ) {
				best = houses[i];
				bestDist = dist;
			}
		}
		if ( best != null ) {
			homeTile = best;
			best.residents.addElement( this );
			moveTo( 0, best.col, best.row, 0, -1 );
		}
	}

	public final void takeDamage( final int amount, final Object source ) {
		hp = GameState.max( hp - amount, 0 );
		popupTimer = 0;
		if ( hp == 0 && squad != null )
			leaveBattle();
	}

	/** Per drawn frame: the animation moves on. */
	public final void update() {
		frameCounter++;
	}

	/**
	 * Decides this tick's step. slot is the unit's index in its formation, -1 outside one (the map,
	 * or fleeing from the board).
	 */
	public final void act( final int slot ) {
		if ( squad != null || fleeing )
			actInBattle( slot );
		else
			actOnMap();
	}

	/** Carries out this tick's step: movement, timers. */
	public final void update( final int slot ) {
		if ( balloonTicks > 0 && --balloonTicks == 0 )
			balloon = -1;
		if ( buffTime > 0 )
			buffTime--;
		if ( debuffTime > 0 )
			debuffTime--;
		timer++;
		if ( moving ) {
			final float dx = moveX - posX, dy = moveY - posY;
			final float dist = (float)Math.sqrt( dx * dx + dy * dy );
			final float speed = fleeing ? 3f : inBattle ? 1.5f : 1f;
			if ( dist <= speed ) {
				posX = moveX;
				posY = moveY;
				moving = false;
			} else {
				posX += dx * speed / dist;
				posY += dy * speed / dist;
			}
			// On the map the unit faces its way (0 up, 1 left, 2 down, 3 right); in battle its
			// formation set the facing.
			if ( !inBattle ) {
				if ( Math.abs( dx ) > Math.abs( dy ) )
					direction = dx < 0 ? 1 : 3;
				else
					direction = dy < 0 ? 0 : 2;
			}
		}
		if ( descendStep > 0 )
			height = GameState.max( (int)height - descendStep, 0 );
		if ( state == 8 ) {
			progress += 50;
			if ( progress >= 10000 )
				setState( 0 );
		} else if ( squad == null && !inBattle && hp < getUnitDef().getEndurance() && timer % ( state == 4 ? 20 : 200 ) == 0 )
			hp++;
		if ( fleeing && ( posX < -240f || posX > 240f ) )
			leaveBattle();
	}

	/**
	 * Only a formation's first unit runs this: it keeps 20 px between itself and the enemy
	 * formation in its column.
	 */
	public final void avoidCollision() {
		final Formation enemy = GameState.getInstance().findFormation( side == 0 ? 1 : 0, 0, squad.column );
		if ( enemy == null || enemy.slots.size() == 0 )
			return;
		final Unit front = (Unit)enemy.slots.firstElement();
		final int dir = side == 0 ? 1 : -1;
		if ( ( front.posX - posX ) * dir < 20f ) {
			posX = front.posX - 20f * dir;
			moving = false;
		}
	}

	private void actOnMap() {
		if ( waitTicks > 0 ) {
			waitTicks--;
			return;
		}
		if ( moving )
			return;
		descendStep = 0;
		if ( actionQueue.size() > 0 ) {
			final int[] order = (int[])actionQueue.firstElement();
			actionQueue.removeElementAt( 0 );
			runOrder( order );
			return;
		}
		if ( state == 13 || state == 10 || state == 8 )
			return;
		if ( state == 4 ) {
			// Healing on a heal tile until the hit points are full; then the residents' states move on.
			if ( hp < getUnitDef().getEndurance() )
				return;
			setState( 0 );
			targetTile = null;
			Mood.refresh();
		}
		if ( side == 5 ) {
			// An intruder that reached its tile takes it over and wears it down.
			final Tile tile = targetTile != null ? targetTile : findTileUnder();
			if ( tile != null && !tile.isLand() ) {
				tile.owner = unitIndex;
				tile.hp = GameState.min( tile.hp + 1, 49 );
			}
			return;
		}
		// A resident rests a while, then goes to work in its tile or strolls to a nearby cell.
		if ( ++restTicks < 40 + GameState.random( 80 ) )
			return;
		restTicks = 0;
		// A hurt resident goes to heal on a heal tile (flag 4194304: a park, a square).
		final Tile[] healTiles = side == 0 && hp < getUnitDef().getEndurance() ? GameState.getInstance().map.findTiles( 4194304 ) : new Tile[0];
		if ( healTiles.length > 0 ) {
			targetTile = healTiles[GameState.random( healTiles.length )];
			moveTo( 0, targetTile.col, targetTile.row, 0, 4 );
			return;
		}
		if ( homeTile != null && GameState.random( 3 ) == 0 ) {
			if ( Math.abs( homeTile.screenX + 20 - posX ) + Math.abs( homeTile.screenY + 10 - posY ) < 4 )
				setState( 8 );
			else
				walkTo( homeTile.screenX + 20, homeTile.screenY + 10 );
			return;
		}
		final Battlefield map = GameState.getInstance().map;
		final Tile here = findTileUnder();
		if ( here == null )
			return;
		final int col = here.col + GameState.random( 3 ) - 1, row = here.row + GameState.random( 3 ) - 1;
		if ( map.isInside( col, row ) && map.getState( col, row ) == 2 )
			walkTo( map.tiles[row][col].screenX + 20, map.tiles[row][col].screenY + 10 );
	}

	private void runOrder( final int[] order ) {
		switch ( order[0] ) {
		case ORDER_WAIT:
			waitTicks = order[1];
			break;
		case ORDER_ANIMATION:
			animation = order[1];
			break;
		case ORDER_EFFECT:
			balloon = order[1];
			balloonTicks = 40;
			break;
		case ORDER_DELAY:
			balloon = order[1];
			balloonTicks = order[2];
			waitTicks = order[2];
			break;
		case ORDER_DESCEND:
			waitTicks = order[1];
			descendStep = order[2];
			break;
		case ORDER_MOVE:
			range = order[3];
			walkTo( order[1], order[2] );
			break;
		case ORDER_MOVE_TILE: {
			final Tile tile = GameState.getInstance().map.getTile( order[2], order[3] );
			animation = order[1];
			if ( tile != null )
				walkTo( tile.screenX + 20, tile.screenY + 10 );
			break;
		}
		case ORDER_ARRIVE:
			setState( 0 );
			balloon = -1;
			// a recruit off the ship (side 3) moves in: a resident of the town
			if ( side == 3 ) {
				side = 0;
				getUnitDef().setStatus( 3 );
			}
			break;
		case ORDER_STATE:
			setState( order[1] );
			break;
		}
	}

	private void walkTo( final float x, final float y ) {
		moveX = x;
		moveY = y;
		moving = true;
	}

	private Tile findTileUnder() {
		final Battlefield map = GameState.getInstance().map;
		for ( int r = 0; r < map.tiles.length; r++ )
			for ( int c = 0; c < map.tiles[r].length; c++ ) {
				final Tile t = map.tiles[r][c];
				if ( t.screenX <= posX && posX < t.screenX + 40 && t.screenY <= posY && posY < t.screenY + 20 )
					return t;
			}
		return null;
	}

	/**
	 * Battle step: the first unit of a formation marches on the enemy, the others keep their
	 * place behind it; within range the unit shoots once its cooldown has run out. A fleeing unit
	 * runs back off the board.
	 */
	private void actInBattle( final int slot ) {
		final GameState state = GameState.getInstance();
		final int dir = side == 0 ? 1 : -1;
		if ( !inBattle ) {
			inBattle = true;
			posX = offsetX;
			posY = offsetY;
		}
		if ( fleeing ) {
			walkTo( posX - dir * 300f, posY );
			return;
		}
		if ( squad == null || slot < 0 )
			return;
		final Unit leader = (Unit)squad.slots.firstElement();
		final float laneY = -squad.column * 10;
		final Formation enemy = state.findFormation( side == 0 ? 1 : 0, 0, squad.column );
		final Unit front = enemy == null || enemy.slots.size() == 0 ? null : (Unit)enemy.slots.firstElement();
		if ( slot == 0 ) {
			if ( front == null || ( front.posX - posX ) * dir > getRange() )
				walkTo( posX + dir * 8f, laneY );
			else
				walkTo( posX, laneY );
		} else
			walkTo( leader.posX - dir * 30f * slot, laneY - slot % 2 * 4 );
		if ( cooldown > 0 ) {
			cooldown--;
			return;
		}
		if ( front != null && ( front.posX - posX ) * dir <= getRange() + 30 * slot ) {
			fire( front );
			resetCooldown();
		}
	}

	private Item getBullet() {
		final Item[] bullets = GameState.getInstance().bullets;
		return bullets[GameState.clamp( getUnitDef().getInitiative(), 0, bullets.length - 1 )];
	}

	/** Sends a projectile at the enemy formation's first unit. */
	private void fire( final Unit front ) {
		final GameState state = GameState.getInstance();
		final Item bullet = getBullet();
		final Projectile pr = new Projectile();
		final int dir = side == 0 ? 1 : -1;
		pr.typeIndex = GameState.clamp( getUnitDef().getInitiative(), 0, state.bullets.length - 1 );
		pr.side = side;
		pr.target = squad.column;
		pr.posX = posX;
		pr.posY = posY;
		pr.height = 12f;
		pr.speedX = dir * 6f;
		pr.speedY = 0f;
		final float ticks = GameState.max( (int)( Math.abs( front.posX - posX ) / 6f ), 1 );
		if ( bullet.kind == 1 || bullet.kind == 3 )
			pr.heightSpeed = 0.35f * ticks / 2f - 12f / ticks;
		pr.damage = 5 + GameState.max( getUnitDef().getStrengthValue(), 0 );
		pr.delay = bullet.kind == 4 ? (int)ticks : 0;
		pr.phase = bullet.kind == 3 ? 1 : 0;
		state.projectiles.addElement( pr );
	}

	/** Leaves the board: out of its formation, and out of the battle lists. */
	private void leaveBattle() {
		final GameState state = GameState.getInstance();
		if ( squad != null ) {
			squad.slots.removeElement( this );
			if ( squad.slots.size() == 0 ) {
				state.leftRows.removeElement( squad );
				state.rightRows.removeElement( squad );
			}
			squad = null;
		}
		state.friendlyUnits.removeElement( this );
		state.hostileUnits.removeElement( this );
		state.units.removeElement( this );
		moving = false;
	}
}
