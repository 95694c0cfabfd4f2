/*
 * Plain mutable record of five public fields; the no-argument constructor starts state and target
 * at -1 and id and count at 0.
 */
package battle;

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

	public Assignment( final int state, final int id, final int count, final int target, final String label ) {
		this.id = id;
		this.count = count;
		this.target = target;
		this.label = label;
		this.state = state;
	}
}
