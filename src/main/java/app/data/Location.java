package app.data;

import ralrarex.android.util.StringUtil;

public final class Location extends GameObject {
	public String name;
	public int kind;

	/**
	 * Expects at least three cells: name, kind and flag bits.
	 */
	public Location(int i, String line) {
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");

		this.name = cells[0];
		this.kind = Integer.parseInt(cells[1]);
		this.flagBits = Integer.parseInt(cells[2]);
	}
}
