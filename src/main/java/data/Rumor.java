package data;

/**
 * A rumour shown on the map between two residents: its state (0 = shown), the tile it sits on
 * (col -1 = none), the speaker and target residents and how far it has run (3000 = full).
 */
public final class Rumor {
	public int state;
	public int col = -1;
	public int row;
	public int speaker;
	public int target;
	public int progress;
}
