package app.data;

import game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * A technology row of technique.txt: its name, the research-point cost of each level and a
 * description.
 */
public final class Technique extends GameObject {
	public String name;
	public int[] levelCosts;
	public String description;

	public Technique(int i, String line) {
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");
		this.name = cells[0];
		this.levelCosts = GameState.parseInts(cells[1]);
		this.description = cells[2];
	}
}
