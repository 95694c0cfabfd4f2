package battle;

/**
 * Mutable record of public fields; -1 in state or target is the default.
 */
public final class Assignment {
	public int state, id, count, target;
	public String label;

	public Assignment() {
		state = -1;
		id = 0;
		count = 0;
		target = -1;
		label = "";
	}

	public Assignment( final int s, final int i, final int c, final int t, final String l ) {
		id = i;
		count = c;
		target = t;
		label = l;
		state = s;
	}
}
