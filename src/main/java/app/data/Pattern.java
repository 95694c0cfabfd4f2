/*
 * Parses a pattern row whose first cell is its id, and supplies parseGrid, which the other rows
 * use to read nested int lists.
 */
package app.data;

import ralrarex.android.util.StringUtil;

public final class Pattern extends GameObject {
	public String label;
	public int count;
	public int[][] upper;
	public int[][] lower;

	public Pattern() {
	}

	public Pattern(String line) {
		String[] cells = StringUtil.split(line, "\t");

		this.id = Integer.parseInt(cells[0]);
		this.label = cells[1];
		this.count = Integer.parseInt(cells[2]);
		this.upper = parseGrid(cells[3]);
		this.lower = parseGrid(cells[4]);
	}

	public static int[][] parseGrid(String line) {
		if (line == null || line.length() == 0) {
			return new int[0][];
		} else {
			// Rows split on "&" and columns on ",", so "1,2&3" becomes {{1,2},{3}}; a non-numeric
			// cell throws NumberFormatException.
			String[] rows = StringUtil.split(line, "&");
			int[][] grid = new int[rows.length][];
			for (int row = 0; row < rows.length; row++) {
				String[] cols = StringUtil.split(rows[row], ",");
				grid[row] = new int[cols.length];
				for (int col = 0; col < cols.length; col++) {
					grid[row][col] = Integer.parseInt(cols[col]);
				}
			}
			return grid;
		}
	}
}
