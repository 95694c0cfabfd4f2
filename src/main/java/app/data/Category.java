package app.data;

import ralrarex.android.util.StringUtil;

public final class Category extends GameObject {
	public String locationName;
	public int distance;

	/**
	 * Expects at least three cells: name, distance and flag bits.
	 */
	public Category(int i, String line) {
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");

		this.locationName = cells[0];
		this.distance = Integer.parseInt(cells[1]);
		this.flagBits = Integer.parseInt(cells[2]);
	}
}
