/*
 * Parses a skill row of 14 tab-separated cells and caches the GameState singleton for lookups.
 * Each effect is an int list whose second entry adds to a total weight, which is used when
 * duration is -1. getCategory finds the category by type, canUse reads that category's flag 1, and
 * refresh stores getBaseDamage as the cost that getCost returns.
 */
package app.data;

import game.GameState;
import ralrarex.android.util.StringUtil;

public final class Skill extends GameObject {
	public static GameState database;

	public String name;
	public int type;
	public int power;
	public int range;
	public int damage;
	public int cooldown;
	public int cost;
	public int[][] effects;
	public int duration;
	public int[] targets;
	public int[][] modifiers;
	public int[][] flags;
	public String description;
	/**
	 * Stays 0 until refresh runs.
	 */
	private int developmentCost;

	public Skill(int index, String line) {
		if (database == null) {
			database = GameState.getInstance();
		}
		this.id = index;
		String[] cells = StringUtil.split(line, "\t");

		this.name = cells[0];
		this.type = Integer.parseInt(cells[1]);
		this.power = Integer.parseInt(cells[2]);
		this.range = Integer.parseInt(cells[3]);
		this.damage = Integer.parseInt(cells[4]);
		this.cooldown = Integer.parseInt(cells[5]);
		this.cost = Integer.parseInt(cells[6]);
		String[] effectsChunk = StringUtil.split(cells[7], "&");

		this.effects = new int[effectsChunk.length][];

		int totalWeight = 0;
		for (int i = 0; i < effectsChunk.length; i++) {
			this.effects[i] = GameState.parseInts(effectsChunk[i]);
			// Every effect chunk needs at least two ints or this index throws.
			totalWeight += this.effects[i][1];
		}

		this.duration = Integer.parseInt(cells[8]);
		this.targets = GameState.parseInts(cells[9]);
		this.modifiers = Pattern.parseGrid(cells[10]);
		this.flags = Pattern.parseGrid(cells[11]);
		this.description = cells[12];
		this.flagBits = Integer.parseInt(cells[13]);

		if (this.duration == -1) {
			// Effects with weights 3 and 2 give a duration of 100.
			this.duration = totalWeight * 20;
		}
	}

	public final Location getCategory() {
		return database.categories[this.type];
	}

	public final String getName() {
		return this.name;
	}

	public final boolean canUse(int caster) {
		// The result comes from the category's flag 1 alone.
		return this.getCategory().hasFlag(1);
	}

	public final int getBaseDamage() {
		// Types 3 and 4 take power; every other type takes damage.
		return this.type == 3 || this.type == 4 ? this.power : this.damage;
	}

	/**
	 * Fixes the development cost at the base value the list shows, when the development is offered.
	 */
	public final void refresh() {
		this.developmentCost = this.getBaseDamage();
	}

	/**
	 * The development cost fixed by the last refresh, charged when the offer is accepted.
	 */
	public final int getCost() {
		return this.developmentCost;
	}

}
