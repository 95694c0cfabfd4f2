package app.data;

import game.GameState;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one character-table row plus the per-save state that readFrom and writeTo carry.
 */
public final class Character extends GameObject {
	private static GameState database;

	public String name;
	public int kind;
	public int health;
	public int mana;
	public int motionSet;
	public int level;
	public int vitality;
	public int planet;
	public int recruitCost;
	public int fixedAttack;
	public int fixedDefense;
	public int maxDamage;
	public int armor;
	public int shield;
	public int evasion;
	public int endurance;
	public int maxEndurance;
	public int mastery;
	public int maxMastery;
	public int labor;
	public int maxLabor;
	public int exploration;
	public int maxExploration;
	public int[] growthTable;
	public int primaryItem;
	public int secondaryItem;
	public String portrait;
	public String voiceLine;
	public String quote;
	public int unlockLevel;
	public int maxLevel;
	public int learnedTalent;
	public int growthBaseLevel;
	public int status;
	public int stance;
	public boolean alive;

	public Character(int i, String line) {
		this.id = i;
		if (database == null) {
			database = GameState.getInstance();
		}

		String[] cells = StringUtil.split(line, "\t");
		this.name = cells[0];
		this.kind = Integer.parseInt(cells[1]);
		this.health = Integer.parseInt(cells[2]);
		this.mana = Integer.parseInt(cells[3]);
		this.motionSet = Integer.parseInt(cells[4]);
		this.level = Integer.parseInt(cells[5]);
		this.vitality = Integer.parseInt(cells[6]);
		this.planet = Integer.parseInt(cells[7]);
		this.recruitCost = Integer.parseInt(cells[8]);
		this.fixedAttack = Integer.parseInt(cells[9]);
		this.fixedDefense = Integer.parseInt(cells[10]);
		this.maxDamage = Integer.parseInt(cells[11]);
		this.armor = Integer.parseInt(cells[12]);
		this.shield = Integer.parseInt(cells[13]);
		this.evasion = Integer.parseInt(cells[14]);
		this.endurance = Integer.parseInt(cells[15]);
		this.maxEndurance = Integer.parseInt(cells[16]);
		this.mastery = Integer.parseInt(cells[17]);
		this.maxMastery = Integer.parseInt(cells[18]);
		this.labor = Integer.parseInt(cells[19]);
		this.maxLabor = Integer.parseInt(cells[20]);
		this.exploration = Integer.parseInt(cells[21]);
		this.maxExploration = Integer.parseInt(cells[22]);
		this.growthTable = GameState.parseInts(cells[23]);
		this.primaryItem = Integer.parseInt(cells[24]);
		this.secondaryItem = Integer.parseInt(cells[25]);
		this.portrait = cells[26];
		this.voiceLine = cells[27];
		this.quote = cells[28];
		this.unlockLevel = Integer.parseInt(cells[29]);
		this.maxLevel = Integer.parseInt(cells[30]);
		this.flagBits = Integer.parseInt(cells[31]);
		// A learnedTalent of -1 makes getNextGrowth use growthTable. growthBaseLevel starts equal to
		// level and serves as that method's offset.
		this.learnedTalent = -1;
		this.growthBaseLevel = this.level;
		this.status = 0;
		this.stance = 0;
		this.alive = false;
	}

	/**
	 * Indexed by status in isResident, so status must stay within 0..5. Only statuses 3 and 4 are
	 * residents.
	 */
	public static final boolean[] RESIDENT_STATUSES = new boolean[] {
			false,
			false,
			false,
			true,
			true,
			false,
	};

	public final int getEndurance() {
		return this.endurance;
	}

	/**
	 * Skips name, kind, vitality, planet, recruitCost, the level bounds, status, stance and alive.
	 * The growthTable array is shared rather than copied.
	 */
	public final void copyFrom(Character other) {
		this.health = other.health;
		this.mana = other.mana;
		this.motionSet = other.motionSet;
		this.level = other.level;
		this.fixedAttack = other.fixedAttack;
		this.fixedDefense = other.fixedDefense;
		this.maxDamage = other.maxDamage;
		this.armor = other.armor;
		this.shield = other.shield;
		this.evasion = other.evasion;
		this.endurance = other.endurance;
		this.maxEndurance = other.maxEndurance;
		this.mastery = other.mastery;
		this.maxMastery = other.maxMastery;
		this.labor = other.labor;
		this.maxLabor = other.maxLabor;
		this.exploration = other.exploration;
		this.maxExploration = other.maxExploration;
		this.growthTable = other.growthTable;
		this.primaryItem = other.primaryItem;
		this.secondaryItem = other.secondaryItem;
		this.flagBits = other.flagBits;
		this.learnedTalent = -1;
		// Uses the level just copied, so this must stay after that assignment.
		this.growthBaseLevel = this.level;
	}

	/**
	 * Must mirror writeTo field for field, or existing saves load shifted. Only kind 0 stores
	 * anything, and only id 1 stores the name and base stats.
	 */
	public final void readFrom(InputStream stream) throws IOException {
		if (this.kind == 0) {
			if (this.id == 1) {
				this.name = StreamUtil.readString(stream);
				this.health = StreamUtil.readShort(stream);
				this.mana = StreamUtil.readShort(stream);
				this.motionSet = StreamUtil.readShort(stream);
				this.fixedAttack = StreamUtil.readShort(stream);
				this.fixedDefense = StreamUtil.readShort(stream);
				this.maxDamage = StreamUtil.readShort(stream);
				this.armor = StreamUtil.readShort(stream);
				this.shield = StreamUtil.readShort(stream);
				this.evasion = StreamUtil.readShort(stream);
				this.growthTable = new int[StreamUtil.readShort(stream)];
				for (int i = 0; i < this.growthTable.length; i++) {
					this.growthTable[i] = StreamUtil.readShort(stream);
				}
				this.flagBits = StreamUtil.readShort(stream);
			}
			this.level = StreamUtil.readShort(stream);
			this.endurance = StreamUtil.readShort(stream);
			this.mastery = StreamUtil.readShort(stream);
			this.labor = StreamUtil.readShort(stream);
			this.exploration = StreamUtil.readShort(stream);
			this.primaryItem = StreamUtil.readShort(stream);
			this.secondaryItem = StreamUtil.readShort(stream);
			this.status = StreamUtil.readShort(stream);
			this.stance = StreamUtil.readShort(stream);
			this.learnedTalent = StreamUtil.readShort(stream);
			this.growthBaseLevel = StreamUtil.readShort(stream);
			this.alive = StreamUtil.readByte(stream) == 1;
		}
	}

	/**
	 * Every number is written as a short, so values outside -32768..32767 wrap on reload.
	 */
	public final void writeTo(OutputStream stream) throws IOException {
		if (this.kind == 0) {
			if (this.id == 1) {
				StreamUtil.writeString(stream, this.name);
				StreamUtil.writeShort(stream, (short) this.health);
				StreamUtil.writeShort(stream, (short) this.mana);
				StreamUtil.writeShort(stream, (short) this.motionSet);
				StreamUtil.writeShort(stream, (short) this.fixedAttack);
				StreamUtil.writeShort(stream, (short) this.fixedDefense);
				StreamUtil.writeShort(stream, (short) this.maxDamage);
				StreamUtil.writeShort(stream, (short) this.armor);
				StreamUtil.writeShort(stream, (short) this.shield);
				StreamUtil.writeShort(stream, (short) this.evasion);
				StreamUtil.writeShort(stream, (short) this.growthTable.length);
				for (int i = 0; i < this.growthTable.length; i++) {
					StreamUtil.writeShort(stream, (short) this.growthTable[i]);
				}
				StreamUtil.writeShort(stream, (short) this.flagBits);
			}
			StreamUtil.writeShort(stream, (short) this.level);
			StreamUtil.writeShort(stream, (short) this.endurance);
			StreamUtil.writeShort(stream, (short) this.mastery);
			StreamUtil.writeShort(stream, (short) this.labor);
			StreamUtil.writeShort(stream, (short) this.exploration);
			StreamUtil.writeShort(stream, (short) this.primaryItem);
			StreamUtil.writeShort(stream, (short) this.secondaryItem);
			StreamUtil.writeShort(stream, (short) this.status);
			StreamUtil.writeShort(stream, (short) this.stance);
			StreamUtil.writeShort(stream, (short) this.learnedTalent);
			StreamUtil.writeShort(stream, (short) this.growthBaseLevel);
			stream.write((byte) (this.alive ? 1 : 0));
		}
	}

	public final int getMastery() {
		return this.mastery;
	}

	/**
	 * A positive fixedAttack overrides the calculation. Otherwise the base is the item's stats[4], or 5
	 * with no item (-1), raised by mastery percent and kept at least 1. A base of 40 with
	 * mastery 25 gives 50.
	 */
	public final int getAttackWith(int item) {
		return this.fixedAttack > 0 ? this.fixedAttack : GameState.max(
				(item == -1 ? 5 : database.skills[item].targets[4])
						+ this.mastery
						* (item == -1 ? 5 : database.skills[item].targets[4])
						/ 100, 1);
	}

	public final int getLabor() {
		return this.labor;
	}

	/**
	 * A positive fixedDefense overrides the calculation. Otherwise the item's stats[1] is capped at
	 * 99, and no item gives 0.
	 */
	public final int getDefenseWith(int item) {
		return this.fixedDefense > 0 ? this.fixedDefense : GameState
				.min(
						(item == -1 ? 0
								: database.skills[item].targets[1]),
						99);
	}

	public final int getExploration() {
		return this.exploration;
	}

	/**
	 * Status 3 marks both equipped items unlocked in the shared GameState; -1 means an empty slot.
	 */
	public final void setStatus(int status) {
		this.status = status;
		if (this.status == 3) {
			if (this.primaryItem != -1
					&& !database.skillActive[this.primaryItem]) {
				database.skillActive[this.primaryItem] = true;
			}
			if (this.secondaryItem != -1
					&& !database.skillActive[this.secondaryItem]) {
				database.skillActive[this.secondaryItem] = true;
			}
		}
	}

	public final int getEquippedAttack() {
		return this.getAttackWith(this.primaryItem);
	}

	public final int getPortraitIndex(int index) {
		return database.motionSets[this.motionSet].values[index];
	}

	public final int getEquippedDefense() {
		return this.getDefenseWith(this.secondaryItem);
	}

	/**
	 * Steps are (level - growthBaseLevel) / 3, so level 10 with growthBaseLevel 1 gives 3. Without a learned talent
	 * this indexes growthTable, capped at its last entry and walking down past -1 entries. If level is
	 * below growthBaseLevel the loop does not run and entry 0 is returned.
	 */
	public final int getNextGrowth(int level) {
		if (this.learnedTalent == -1) {
			for (int step = GameState
					.min(
							(level - this.growthBaseLevel)
									/ 3,
							this.growthTable.length - 1); step >= 0; step--) {
				if (this.growthTable[step] != -1) {
					return this.growthTable[step];
				}
			}
			return this.growthTable[0];
		} else {
			// Count the following entries that share the current entry's group
			Talent current = database.skillDefs[this.learnedTalent];
			int groupSize = 0;
			int next = this.learnedTalent + 1;
			while (next < database.skillDefs.length
					&& current.group == database.skillDefs[next].group) {
				next++;
				groupSize++;
			}
			// Advances the learned talent index by the same step count, but never past the last
			// consecutive entry of the same group.
			return this.learnedTalent
					+ GameState
							.min(
									(level - this.growthBaseLevel)
											/ 3,
									groupSize);
		}
	}

	public final int getStamina() {
		return 3;
	}

	public final int getStrengthValue() {
		// Falls back from the primary item's stats[2] to armor, and when armor is -1 to stat-table
		// entry 12.
		return this.primaryItem != -1 ? database.skills[this.primaryItem].targets[2] : this.armor != -1 ? this.armor : this.getPortraitIndex(12);
	}

	public final int getInitiative() {
		int initiative = this.primaryItem != -1 ? database.skills[this.primaryItem].targets[5] : 1;
		// Any shield other than -1 forces 2, whatever the item says.
		return this.shield != -1 ? 2 : initiative;
	}

	public final int getLevelUpCost() {
		if (this.isMaxed()) {
			return -1;
		} else {
			// Computes 50(a-1)^2 + 500(a-1) + 1000, then counts only half of any excess over
			// 20000. Level 21 gives 31000, which becomes 25500. Level 255 and above returns
			// -1.
			long result = (this.level - 1) * (this.level - 1) * 500 / 10
					+ (this.level - 1) * 500
					+ 1000;
			return (int) (result > 20000 ? (result - 20000) / 2 + 20000 : result);
		}
	}

	public final boolean isMaxed() {
		return this.level >= 255;
	}

	public final boolean isInTown() {
		return this.status == 3;
	}

	public final boolean isResident() {
		return RESIDENT_STATUSES[this.status];
	}

	/**
	 * status is the resident's status, the one setStatus sets (3 = living in town).
	 */
	public final boolean hasStatus(int status) {
		return this.status == status;
	}

	/**
	 * True when the character's condition is met: its row's flag word holds the condition bit
	 * (BootForm unlocks the characters that meet 1).
	 */
	public final boolean meetsCondition(int condition) {
		return this.hasFlag(condition);
	}

	/**
	 * Each battle turn: alive is whether a unit of this row still stands among the units (hit
	 * points above 0).
	 */
	public final void refresh() {
		this.alive = false;
		for (int i = 0; i < database.units.size(); i++) {
			battle.Unit unit = (battle.Unit) database.units.elementAt(i);
			if (unit.getUnitDef() == this && unit.hp > 0) {
				this.alive = true;
			}
		}
	}

	public final int getDefense() {
		return this.primaryItem != -1 ? database.skills[this.primaryItem].targets[3] : this.evasion;
	}

	public final int getGrowth() {
		return this.getNextGrowth(this.level);
	}

	public final int getRecovery() {
		// Gives 0 for level 1-3, 1 for 4-6, and 2 from 7 up.
		return GameState.min(
				(this.level - 1) / 3,
				2);
	}

	public final int getRequiredGold() {
		// Computes 100 + 25(a-1)^2, capped at 300000. Level 11 gives 2600.
		return GameState.min(100 + (this.level - 1) * (this.level - 1) * 100 / 4, 300000);
	}

	public final int getCourage() {
		// Follows the same fallback chain as getStrengthValue, using stats[1], maxDamage and entry
		// 11.
		return this.primaryItem != -1 ? database.skills[this.primaryItem].targets[1] : this.maxDamage != -1 ? this.maxDamage : this.getPortraitIndex(11);
	}
}
