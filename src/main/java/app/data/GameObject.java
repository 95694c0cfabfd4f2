package app.data;

/**
 * Base of the data-table rows: the row id and the flag word of the row's last column.
 */
public class GameObject {
	public int id;
	public int flagBits;

	/**
	 * True when any bit of mask is set in the row's flag word.
	 */
	public final boolean hasFlag(int mask) {
		return (this.flagBits & mask) != 0;
	}
}
