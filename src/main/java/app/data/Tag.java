/*
 * Holds a name and an int list read from the first two tab-separated cells of a row.
 */
package app.data;

import game.GameState;
import ralrarex.android.util.StringUtil;

public final class Tag extends GameObject {
	public String name;
	public int[] values;

	public Tag(int i, String line) {
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");
		this.name = cells[0];
		this.values = GameState.parseInts(cells[1]);
	}
}
