/*
 * Keeps the state of one party sent out from the game: its member indices, schedule entries,
 * drops, logs and timers. It also scores parties from the characters' exploration or mastery
 * values. The static score helpers and the instance getScore and getPower all pass their sums
 * through scaleBySize, which averages the sum and adds 25% per extra member. load and save read
 * and write the persisted fields through StreamUtil in one fixed order, so the two must change
 * together. getMission maps phase to a mission kind looked up in GameState, and returnHome resets
 * the timers and, unless phase is 1, clears each member unit's orders.
 */
package battle;

import app.data.Character;
import app.data.Mission;
import game.GameState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.util.StreamUtil;

public final class Expedition {
	/**
	 * Every field declared here is written by save and read back by load.
	 */
	public int mode, phase, rank, distance, destination, timeLimit, elapsed, bonus, cost, penalty;
	public long progress;
	/**
	 * speed and morale start at 100; frame, timer, pose, direction and blink are neither saved nor
	 * loaded, so they keep their current values across load.
	 */
	public int state, speed = 100, morale = 100, frame, timer, pose, direction, blink, areaX, areaY, totalTime, leader;
	public int[] pendingEvents = new int[0];
	/**
	 * Holds Integer values, since save casts each element to Integer.
	 */
	public Vector seenEvents = new Vector();
	public int maxRate = 100;
	public int[] weights = new int[0];
	public long timestamp;
	/**
	 * members holds Integer indices into GameState.characters, reserves and drops hold Integer,
	 * schedules holds int[3] and logs holds Long; save casts to these types, so any other element
	 * throws ClassCastException.
	 */
	public Vector members = new Vector(), schedules = new Vector(), reserves = new Vector(), drops = new Vector(), logs = new Vector();

	/**
	 * Sums getExploration over the characters at the given indices of GameState.characters; an
	 * empty array gives 0 through scaleBySize.
	 */
	public static final int computeScore( final int[] indices ) {
		final GameState state = GameState.getInstance();
		int total = 0;
		for ( int i = 0; i < indices.length; i++ )
			total += state.characters[indices[ i ]].getExploration();
		return scaleBySize( total, indices.length );
	}

	/**
	 * Only positions whose selected flag is set count toward both the sum and the size, so
	 * selected must be at least as long as indices; with none selected, scaleBySize returns 0.
	 */
	public static final int computeSelectedScore( final int[] indices, final boolean[] selected ) {
		final GameState state = GameState.getInstance();
		if ( indices.length == 0 )
			return 0;
		int total = 0;
		int count = 0;
		for ( int i = 0; i < indices.length; i++ )
			if ( selected[ i ] ) {
				total += state.characters[indices[ i ]].getExploration();
				count++;
			}
		return scaleBySize( total, count );
	}

	/*
	 * Each member beyond the first adds 25% to the averaged value.
	 */
	private static final int scaleBySize( final int total, final int size ) {
		// For example, a total of 300 over 3 members gives 300*150/300+1 = 151; the +1 makes any
		// non-empty party score at least 1, and size 0 returns 0 before any division.
		return size == 0 ? 0 : total * ( 100 + ( size - 1 ) * 25 ) / ( size * 100 ) + 1;
	}

	public static final int computeReturnTime() {
		return 43200 + GameState.random( 57600 );
	}

	/**
	 * Phase 0 looks up kind 1, phase 1 kind 0 and phase 2 kind 2, each with destination as id; any
	 * other phase asks for kind -1 with id -1.
	 */
	public final Mission getMission() {
		int kind = 1;
		int id = -1;
		if ( phase == 0 )
			id = destination;
		else if ( phase == 1 ) {
			kind = 0;
			id = destination;
		} else if ( phase == 2 ) {
			id = destination;
			kind = 2;
		} else
			kind = -1;
		return GameState.getInstance().findMission( kind, id );
	}

	/**
	 * Entries are int[3] because load and save stream exactly three ints per schedule.
	 */
	public final void addSchedule( final int missionId, final int result ) {
		// Third element is elapsed*7/86400 + 1, e.g. 0 gives 1 and 86400 gives 8; elapsed
		// above about 306 million overflows the product.
		schedules.addElement( new int[] {
			missionId, result, elapsed * 7 / 86400 + 1
		} );
	}

	/**
	 * Reads fields in the exact order save writes them, so a new field must take the same slot in
	 * both; each collection is replaced by a new Vector, so no element from the previous state
	 * survives.
	 */
	public final void load( final InputStream in ) throws IOException {
		phase = StreamUtil.readInt( in );
		mode = StreamUtil.readInt( in );
		rank = StreamUtil.readInt( in );
		distance = StreamUtil.readInt( in );
		destination = StreamUtil.readInt( in );
		progress = StreamUtil.readLong( in );
		elapsed = StreamUtil.readInt( in );
		timeLimit = StreamUtil.readInt( in );
		members = new Vector();
		int count = StreamUtil.readInt( in );
		for ( int i = 0; i < count; i++ )
			members.addElement( new Integer( StreamUtil.readInt( in ) ) );
		reserves = new Vector();
		count = StreamUtil.readInt( in );
		for ( int i = 0; i < count; i++ )
			reserves.addElement( new Integer( StreamUtil.readInt( in ) ) );
		schedules = new Vector();
		count = StreamUtil.readInt( in );
		for ( int i = 0; i < count; i++ ) {
			final int entry[] = new int[3];
			entry[0] = StreamUtil.readInt( in );
			entry[1] = StreamUtil.readInt( in );
			entry[2] = StreamUtil.readInt( in );
			schedules.addElement( entry );
		}
		bonus = StreamUtil.readInt( in );
		penalty = StreamUtil.readInt( in );
		cost = StreamUtil.readInt( in );
		maxRate = StreamUtil.readInt( in );
		// The length is read first; a negative value here throws NegativeArraySizeException.
		weights = new int[StreamUtil.readInt( in )];
		for ( int i = 0; i < weights.length; i++ )
			weights[i] = StreamUtil.readInt( in );
		drops = new Vector();
		count = StreamUtil.readInt( in );
		for ( int i = 0; i < count; i++ )
			drops.addElement( new Integer( StreamUtil.readInt( in ) ) );
		timestamp = StreamUtil.readLong( in );
		logs = new Vector();
		count = StreamUtil.readInt( in );
		for ( int i = 0; i < count; i++ )
			logs.addElement( new Long( StreamUtil.readLong( in ) ) );
		state = StreamUtil.readInt( in );
		speed = StreamUtil.readInt( in );
		leader = StreamUtil.readInt( in );
		areaX = StreamUtil.readInt( in );
		areaY = StreamUtil.readInt( in );
		totalTime = StreamUtil.readInt( in );
		morale = StreamUtil.readInt( in );
		pendingEvents = new int[StreamUtil.readInt( in )];
		for ( int i = 0; i < pendingEvents.length; i++ )
			pendingEvents[i] = StreamUtil.readInt( in );
		seenEvents = new Vector();
		count = StreamUtil.readInt( in );
		for ( int i = 0; i < count; i++ )
			seenEvents.addElement( new Integer( StreamUtil.readInt( in ) ) );
	}

	/**
	 * Each collection is written as its size followed by its elements, which is the layout load
	 * expects.
	 */
	public final void save( final OutputStream out ) throws IOException {
		StreamUtil.writeInt( out, phase );
		StreamUtil.writeInt( out, mode );
		StreamUtil.writeInt( out, rank );
		StreamUtil.writeInt( out, distance );
		StreamUtil.writeInt( out, destination );
		StreamUtil.writeLong( out, progress );
		StreamUtil.writeInt( out, elapsed );
		StreamUtil.writeInt( out, timeLimit );
		StreamUtil.writeInt( out, members.size() );
		for ( int i = 0; i < members.size(); i++ )
			StreamUtil.writeInt( out, ( (Integer)members.elementAt( i ) ).intValue() );
		StreamUtil.writeInt( out, reserves.size() );
		for ( int i = 0; i < reserves.size(); i++ )
			StreamUtil.writeInt( out, ( (Integer)reserves.elementAt( i ) ).intValue() );
		StreamUtil.writeInt( out, schedules.size() );
		for ( int i = 0; i < schedules.size(); i++ ) {
			final int entry[] = (int[])schedules.elementAt( i );
			StreamUtil.writeInt( out, entry[0] );
			StreamUtil.writeInt( out, entry[1] );
			StreamUtil.writeInt( out, entry[2] );
		}
		StreamUtil.writeInt( out, bonus );
		StreamUtil.writeInt( out, penalty );
		StreamUtil.writeInt( out, cost );
		StreamUtil.writeInt( out, maxRate );
		StreamUtil.writeInt( out, weights.length );
		for ( int i = 0; i < weights.length; i++ )
			StreamUtil.writeInt( out, weights[i] );
		StreamUtil.writeInt( out, drops.size() );
		for ( int i = 0; i < drops.size(); i++ )
			StreamUtil.writeInt( out, ( (Integer)drops.elementAt( i ) ).intValue() );
		StreamUtil.writeLong( out, timestamp );
		StreamUtil.writeInt( out, logs.size() );
		for ( int i = 0; i < logs.size(); i++ )
			StreamUtil.writeLong( out, ( (Long)logs.elementAt( i ) ).longValue() );
		StreamUtil.writeInt( out, state );
		StreamUtil.writeInt( out, speed );
		StreamUtil.writeInt( out, leader );
		StreamUtil.writeInt( out, areaX );
		StreamUtil.writeInt( out, areaY );
		StreamUtil.writeInt( out, totalTime );
		StreamUtil.writeInt( out, morale );
		StreamUtil.writeInt( out, pendingEvents.length );
		for ( int i = 0; i < pendingEvents.length; i++ )
			StreamUtil.writeInt( out, pendingEvents[i] );
		StreamUtil.writeInt( out, seenEvents.size() );
		for ( int i = 0; i < seenEvents.size(); i++ )
			StreamUtil.writeInt( out, ( (Integer)seenEvents.elementAt( i ) ).intValue() );
	}

	/**
	 * Same sum and scaling as computeScore, but over the stored members vector.
	 */
	public final int getScore() {
		final GameState state = GameState.getInstance();
		int total = 0;
		for ( int i = 0; i < members.size(); i++ ) {
			final int index = ( (Integer)members.elementAt( i ) ).intValue();
			total += state.characters[index].getExploration();
		}
		return scaleBySize( total, members.size() );
	}

	/**
	 * Like getScore but sums getMastery, so the two differ only in which character value is
	 * averaged.
	 */
	public final int getPower() {
		final GameState state = GameState.getInstance();
		int total = 0;
		for ( int i = 0; i < members.size(); i++ ) {
			final int index = ( (Integer)members.elementAt( i ) ).intValue();
			total += state.characters[index].getMastery();
		}
		return scaleBySize( total, members.size() );
	}

	/**
	 * mode, progress and elapsed are set before the phase check, so they are reset even when phase
	 * is 1.
	 */
	public final void returnHome() {
		mode = 4;
		progress = 0;
		elapsed = 0;
		GameState state = GameState.getInstance();
		// In phase 1 only a message is shown and the member units keep their queues and orders.
		if ( phase == 1 ) {
			state.showMessage( 0, "\u63a2\u7d22\u968a\u304c\u5e30\u9084\u6e96\u5099\u306b\u5165\u308a\u307e\u3057\u305f" );
			return;
		}
		// Each member's character gets status 3, and its unit has positive progress cleared, its
		// action queue emptied and its orders cancelled.
		for ( int i = 0; i < members.size(); i++ ) {
			Character character = state.characters[( (Integer)members.elementAt( i ) ).intValue()];
			Unit unit = state.findUnit( character.id );
			character.setStatus( 3 );
			if ( unit.progress > 0 )
				unit.progress = 0;
			unit.actionQueue.removeAllElements();
			// The delay grows with position, e.g. the first member gets 0 and the third gets 6.
			unit.queueTimer( i * 3 );
			unit.cancelOrders( false );
			// Checked on every pass, so event 131 is shown only while it is not yet recorded and
			// only for a character without status 1.
			if ( !state.hasEvent( 131 ) && !character.hasStatus( 1 ) )
				state.showEvent( 131, null );
		}
	}
}
