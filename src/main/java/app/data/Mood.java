/*
 * Tracks one mood row: table data from ten tab-separated cells plus runtime value, stress,
 * fatigue, recovery and mode, which readFrom loads and writeTo saves in the same order. addValue
 * keeps value within 0..maxValue*10. getLevel maps value to one of four levels through
 * getLevelLimit's percent thresholds, and getColorIndex and getRecoveryValue derive from that
 * level. The static refresh instead rewrites GameState.rumors from the battle units on each call.
 */
package app.data;

import data.Rumor;
import game.GameState;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.ui.Graphics;

public final class Mood extends GameObject {
	public static GameState database;

	/**
	 * Indexed by getLevel, so its length of four sets the level range 0..3.
	 */
	public static final String[] levelNames = new String[] {
			"疎遠",
			"普通",
			"良好",
			"親密", };
	/**
	 * getColorIndex maps levels 0..3 to entries 1..4, so it never picks entry 0.
	 */
	public static final int[] colorValues = new int[] {
			Graphics.rgb(64, 64, 64),
			Graphics.rgb(30, 30, 30),
			Graphics.rgb(0, 64, 64),
			Graphics.rgb(0, 128, 128),
			Graphics.rgb(0, 200, 200), };

	public static int getDefaultLevel() {
		return 30;
	}

	public String name;
	public int spriteIndex;
	public int maxValue;
	public int step;
	public int base;
	public int bonus;
	public int decay;
	public int limit;
	public int[][] table;
	public String description;

	public int value;
	public int stress;
	public int fatigue;
	public int recovery;
	public int mode;

	public Mood(int i, String line) {
		if (database == null) {
			database = GameState.getInstance();
		}
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");

		this.name = cells[0];
		this.spriteIndex = Integer.parseInt(cells[1]);
		this.maxValue = Integer.parseInt(cells[2]);
		this.step = Integer.parseInt(cells[3]);
		this.base = Integer.parseInt(cells[4]);
		this.bonus = Integer.parseInt(cells[5]);
		this.decay = Integer.parseInt(cells[6]);
		this.limit = Integer.parseInt(cells[7]);
		this.table = Pattern.parseGrid(cells[8]);
		this.description = cells[9];
	}

	public final void reset() {
		this.value = 0;
		this.fatigue = 0;
		this.recovery = 0;
		// Runs after value is zeroed, so the stress roll always uses level 0.
		this.stress = this.getRecoveryValue();
		this.mode = 0;
	}

	public final void readFrom(InputStream stream) throws IOException {
		this.value = StreamUtil.readInt(stream);
		this.fatigue = StreamUtil.readInt(stream);
		this.recovery = StreamUtil.readInt(stream);
		this.stress = StreamUtil.readInt(stream);
		this.mode = StreamUtil.readInt(stream);
	}

	public final void writeTo(OutputStream stream) throws IOException {
		StreamUtil.writeInt(stream, this.value);
		StreamUtil.writeInt(stream, this.fatigue);
		StreamUtil.writeInt(stream, this.recovery);
		StreamUtil.writeInt(stream, this.stress);
		StreamUtil.writeInt(stream, this.mode);
	}

	public final int getLevel() {
		int adjustedValue = this.value;
		for (int i = levelNames.length - 1; i >= 0; i--) {
			// Returns the highest level whose threshold is reached; for an id other than 0 with
			// maxValue 100, the thresholds are 0, 250, 600 and 1000, so value 700 gives 2. Level 0
			// needs only 0, so just a negative value reaches the final return.
			if (adjustedValue >= this.maxValue * 10 * getLevelLimit(i) / 100) {
				return i;
			}
		}

		return 0;
	}

	public final void addValue(int amount) {
		this.value = GameState.clamp(this.value + amount, 0, this.maxValue * 10);
	}

	public final int getMaxValue() {
		return this.maxValue * 10;
	}

	public final int getLevelLimit(int level) {
		return this.id == 0 ? new int[] {
				0,
				1,
				40,
				100 }[level]
				: new int[] {
						0,
						25,
						60,
						100 }[level];
	}

	public final int getRecoveryValue() {
		int baseRecovery = 120 - this.getLevel() * 10;
		// Level 2 gives a base of 100 and a base/6 of 16, so the result is 84 plus
		// GameState.random(32).
		return baseRecovery - baseRecovery / 6 + GameState.random(baseRecovery / 6 * 2);
	}

	public final int getColorIndex() {
		return new int[] {
				1,
				2,
				3,
				4 }[this.getLevel()];
	}

	/**
	 * Moves the residents' states on the map (GameState.rumors, one per character). A resident
	 * healing on a heal tile (unit state 4..6) has its hit points as progress, 3000 when full, and
	 * two residents healing on the same tile show an emote between them there (state 0 on the
	 * first one's). Every other state is cleared (col -1).
	 */
	public static void refresh() {
		Rumor[] rumors = database.rumors;
		for (int i = 0; i < rumors.length; i++) {
			Rumor rumor = rumors[i];
			battle.Unit unit = database.findUnit(i);
			rumor.state = 1;
			rumor.col = -1;
			rumor.progress = 0;
			if (unit == null || unit.state < 4 || unit.state > 6 || unit.targetTile == null) {
				continue;
			}
			// hp 50 with endurance 100 gives 1500; the max keeps a zero endurance from dividing by
			// zero.
			rumor.progress = unit.hp * 3000 / GameState.max(unit.getUnitDef().getEndurance(), 1);
			rumor.col = unit.targetTile.col;
			rumor.row = unit.targetTile.row;
			rumor.speaker = i;
			// Only later indices are checked and the loop breaks on the first match, so a pair is
			// recorded once, on the lower index.
			for (int j = i + 1; j < rumors.length; j++) {
				battle.Unit other = database.findUnit(j);
				if (other != null && other.state >= 4 && other.state <= 6 && other.targetTile == unit.targetTile) {
					rumor.target = j;
					rumor.state = 0;
					break;
				}
			}
		}
	}

}
