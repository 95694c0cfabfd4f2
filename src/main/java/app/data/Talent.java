package app.data;

import ralrarex.android.util.StringUtil;

/**
 * A talent (skill) row of skills.txt. Talents of one group form a chain that a resident climbs as
 * it levels up.
 */
public final class Talent extends GameObject {
	public String name;
	public int group;
	public int uses;
	public int duration;
	public int iconFrame;
	public String description;

	/**
	 * Expects seven cells: id, name, group, uses (0 or less = unlimited), duration in twentieths of
	 * a second, icon frame and description.
	 */
	public Talent(String line) {
		String[] cells = StringUtil.split(line, "\t");
		this.id = Integer.parseInt(cells[0]);
		this.name = cells[1];
		this.group = Integer.parseInt(cells[2]);
		this.uses = Integer.parseInt(cells[3]);
		this.duration = Integer.parseInt(cells[4]);
		this.iconFrame = Integer.parseInt(cells[5]);
		this.description = cells[6];
	}
}
