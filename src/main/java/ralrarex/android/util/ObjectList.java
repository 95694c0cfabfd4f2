package ralrarex.android.util;

/**
 * A growable list of int[] records; items[0..size-1] hold them in order.
 */
public final class ObjectList {
	public int[][] items = new int[8][];
	public int size;

	public void add(int[] item) {
		insert(item, this.size);
	}

	/**
	 * Inserts item before position index (0..size).
	 */
	public void insert(int[] item, int index) {
		if (this.size == this.items.length) {
			int[][] grown = new int[this.items.length * 2][];
			System.arraycopy(this.items, 0, grown, 0, this.size);
			this.items = grown;
		}
		System.arraycopy(this.items, index, this.items, index + 1, this.size - index);
		this.items[index] = item;
		this.size++;
	}

	public void remove(int index) {
		System.arraycopy(this.items, index + 1, this.items, index, this.size - index - 1);
		this.size--;
		this.items[this.size] = null;
	}

	/**
	 * The last record, or null when empty.
	 */
	public int[] peek() {
		return this.size == 0 ? null : this.items[this.size - 1];
	}

	public void clear() {
		for (int i = 0; i < this.size; i++) {
			this.items[i] = null;
		}
		this.size = 0;
	}
}
