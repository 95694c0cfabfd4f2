/*
 * Parses a unit row into per-stat and per-skill value arrays. The pair tables in cells 4 to 7 hold
 * [index, value] rows spread into arrays sized from the GameState stat and skill tables, so those
 * tables must be loaded first. getValuesAt then returns either a shared lookup or per-stat values
 * tweened from base to bonus over the scaled range.
 */
package app.data;

import game.GameState;
import ralrarex.android.anim.Tween;
import ralrarex.android.util.StringUtil;

public final class Unit extends GameObject {
	public String name;
	public String description;
	public int cost;
	public int duration;
	public int range;
	public int delay;
	public int[][] patterns;
	public int[] baseValues;
	public int[] bonusValues;
	public int[] startValues;
	public int[] endValues;
	public int level;
	public int power;

	public Unit(int index, String line) {
		this.id = index;
		String[] cells = StringUtil.split(line, "\t");

		this.name = cells[0];
		this.description = cells[1];
		this.cost = Integer.parseInt(cells[2]);
		this.duration = Integer.parseInt(cells[3]);
		int[][] stats = GameState.parseTable(cells[4]);
		int[][] modifiers = GameState.parseTable(cells[5]);
		int[][] bonuses = GameState.parseTable(cells[6]);
		int[][] randoms = GameState.parseTable(cells[7]);
		this.range = Integer.parseInt(cells[8]);
		this.delay = Integer.parseInt(cells[9]);
		this.patterns = Pattern.parseGrid(cells[10]);
		this.flagBits = Integer.parseInt(cells[11]);

		GameState state = GameState.getInstance();
		this.baseValues = new int[state.statTypes.length];
		this.bonusValues = new int[state.statTypes.length];

		for (int i = 0; i < stats.length; i++) {
			// A stats row [2, 15] sets baseValues[2] to 15; an index past statTypes throws.
			this.baseValues[stats[i][0]] = stats[i][1];
		}

		for (int i = 0; i < bonuses.length; i++) {
			this.bonusValues[bonuses[i][0]] = bonuses[i][1];
		}

		// Indices in these tables are shifted by two slots
		this.startValues = new int[state.skills.length + 2];
		this.endValues = new int[state.skills.length + 2];

		for (int i = 0; i < modifiers.length; i++) {
			// A modifier row [3, 7] stores 7 at startValues[5].
			this.startValues[1 + modifiers[i][0] + 1] = modifiers[i][1];
		}

		for (int i = 0; i < randoms.length; i++) {
			this.endValues[1 + randoms[i][0] + 1] = randoms[i][1];
		}

		this.range *= 100;
		// Together these scale range by 200, so 5 becomes 1000.
		this.range *= 2;

		for (int i = 0; i < this.bonusValues.length; i++) {
			// Doubling happens after filling, so only bonusValues and endValues are doubled, while
			// baseValues and startValues keep the row's numbers.
			this.bonusValues[i] *= 2;
		}

		for (int i = 0; i < this.endValues.length; i++) {
			this.endValues[i] *= 2;
		}
	}

	public final int getAdjustedPower(boolean winter) {
		// Winter keeps 68 percent, so power 100 gives 68.
		return winter ? this.power * 68 / 100 : this.power;
	}

	public final int[] getValuesAt(int time) {
		GameState state = GameState.getInstance();
		if (hasFlag(1)) {
			// Flag 1 skips the per-stat values and uses the lookup keyed by vars.values[34].
			return state.lookupValues(state.vars.values[34]);
		} else {
			int[] adjusted = new int[this.baseValues.length];
			for (int i = 0; i < adjusted.length; i++) {
				adjusted[i] = this.baseValues[i];
				// A range of 0 or less leaves the base value unchanged.
				if (this.range > 0) {
					adjusted[i] = Tween.interpolate(
							this.baseValues[i],
							this.bonusValues[i],
							this.range,
							time,
							0);
				}
			}
			return adjusted;
		}
	}
}
