/*
 * Parses a project row of 29 tab-separated cells into public fields. Unlike most rows here, the id
 * comes from the first cell, while the constructor's argument is kept as index, the list position.
 * Integer lists go through GameState.parseInts and nested lists through Pattern.parseGrid. A
 * progress of -1 marks the project inactive.
 */
package app.data;

import game.GameState;
import ralrarex.android.util.StringUtil;

public final class Project extends GameObject {
	public String name;
	public String category;
	public int turns;
	public int imageId;
	public int progress;
	public int height;
	public int tier;
	public int frameIndex;
	public String description;
	public int capacity;
	public int appeal;
	public int price;
	public int upkeep;
	public int reward;
	public int bonusRate;
	public int timeLimit;
	public int stage;
	public int level;
	public int[] effects;
	public int count;
	public int[][] links;
	public int[] weights;
	public int owner;
	public int target;
	public int[] prerequisites;
	public int[][] rules;
	public int maxCount;
	public boolean active;
	public int index;

	public Project(int projectIndex, String data) {
		this.index = projectIndex;
		String[] fields = StringUtil.split(data, "\t");
		this.id = Integer.parseInt(fields[0]);
		this.name = fields[1];
		this.category = fields[2];
		this.turns = Integer.parseInt(fields[3]);
		this.imageId = Integer.parseInt(fields[4]);
		this.progress = Integer.parseInt(fields[5]);
		this.height = Integer.parseInt(fields[6]);
		this.tier = Integer.parseInt(fields[7]);
		this.frameIndex = Integer.parseInt(fields[8]);
		// Substitutes one fixed substring for another in the description before storing it.
		this.description = StringUtil.replace(fields[9], "文化", "研究");
		this.capacity = Integer.parseInt(fields[10]);
		this.appeal = Integer.parseInt(fields[11]);
		this.price = Integer.parseInt(fields[12]);
		this.upkeep = Integer.parseInt(fields[13]);
		this.reward = Integer.parseInt(fields[14]);
		this.bonusRate = Integer.parseInt(fields[15]);
		this.timeLimit = Integer.parseInt(fields[16]);
		this.stage = Integer.parseInt(fields[17]);
		this.level = Integer.parseInt(fields[18]);
		this.effects = GameState.parseInts(fields[19]);
		this.count = Integer.parseInt(fields[20]);
		this.links = Pattern.parseGrid(fields[21]);
		this.weights = GameState.parseInts(fields[22]);
		this.owner = Integer.parseInt(fields[23]);
		this.target = Integer.parseInt(fields[24]);
		this.prerequisites = GameState.parseInts(fields[25]);
		this.rules = Pattern.parseGrid(fields[26]);
		this.maxCount = Integer.parseInt(fields[27]);
		this.flagBits = Integer.parseInt(fields[28]);
		// active must be set before progress is clamped, since the clamp erases the -1 marker; a
		// progress of -1 leaves active false and progress 0, while any other negative leaves
		// active true and progress 0.
		this.active = (this.progress != -1);
		if (this.progress < 0) {
			this.progress = 0;
		}
	}
}
