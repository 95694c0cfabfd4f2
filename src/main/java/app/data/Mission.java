/*
 * Holds one mission row parsed from 19 tab-separated cells and derives time and progress from it.
 * getTotalTime turns stage into a duration, and getPercent and getTimeAt convert between elapsed
 * time and percent through it. getAverageProgress blends the mission's own percent with its child
 * missions in steps. The GameState singleton is cached in a static field on first construction and
 * serves the title, goal, battlefield and topic lookups.
 */
package app.data;

import data.Topic;
import game.GameState;
import ralrarex.android.util.StringUtil;

import java.util.Vector;

public final class Mission extends GameObject {
	public static GameState database;

	public int kind;
	public int target;
	public int reward;
	public int stage;
	public int goal;
	public int status;
	public String summary;
	public int minLevel;
	public int maxLevel;
	public int priority;
	public int[] dependencies;
	public int[][] unlocks;
	public int[][] successes;
	public int[][] failures;
	public int[][] triggers;
	public int[][] effects;
	public int[][] rewards;
	public int[][] penalties;
	public boolean finished;
	public Mission parent;
	/**
	 * Holds Mission objects; steps with status -1 are left out of both progress and linked-unit
	 * lookups.
	 */
	public Vector steps;
	public int score;
	public long elapsed;

	public Mission(int i, String line) {
		if (database == null) {
			database = GameState.getInstance();
		}
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");

		this.kind = Integer.parseInt(cells[0]);
		this.target = Integer.parseInt(cells[1]);
		this.reward = Integer.parseInt(cells[2]);
		this.stage = Integer.parseInt(cells[3]);
		this.goal = Integer.parseInt(cells[4]);
		this.status = Integer.parseInt(cells[5]);
		this.summary = cells[6];
		this.minLevel = Integer.parseInt(cells[7]);
		this.maxLevel = Integer.parseInt(cells[8]);
		this.priority = Integer.parseInt(cells[9]);
		this.dependencies = GameState.parseInts(cells[10]);
		this.unlocks = Pattern.parseGrid(cells[11]);
		this.successes = Pattern.parseGrid(cells[12]);
		this.failures = Pattern.parseGrid(cells[13]);
		this.triggers = Pattern.parseGrid(cells[14]);
		this.effects = Pattern.parseGrid(cells[15]);
		this.rewards = Pattern.parseGrid(cells[16]);
		this.penalties = Pattern.parseGrid(cells[17]);
		this.flagBits = Integer.parseInt(cells[18]);
		this.steps = new Vector();
	}

	public final long getTotalTime() {
		int[] durations = new int[] {
				1,
				20,
				60,
				120,
				200 };
		// stage must be 0..4 or the array lookup throws; stage 2 gives 60 * 345600 = 20736000.
		return durations[this.stage] * 345600;
	}

	public final int getPercent(long time) {
		// Multiplies as long before dividing; with stage 0, a time of 172800 gives 50, and any
		// time past the total stays at 100.
		return GameState.clamp((int) (100L * time / this.getTotalTime()), 0, 100);
	}

	public final String getTitle() {
		// Targets 2, 0 and 1 pick the projects, moods or names table by kind; any other target
		// gives an empty title.
		return this.target == 2 ? database.projects[this.kind].name
				: this.target == 0 ? database.moods[this.kind].name
						: this.target == 1 ? database.names.getName(this.kind) : "";
	}

	public final long getTimeAt(int percent) {
		return GameState.clamp(percent * this.getTotalTime() / 100L, 0L, this.getTotalTime());
	}

	public final int getGoalStage() {
		// A goal of 0 falls back to the shared value at vars.values[12].
		return this.goal == 0 ? database.vars.values[12] : this.goal;
	}

	public final int getAverageProgress() {
		int currentProgress = this.getPercent(this.elapsed);
		int completedCount = 0;
		int totalSteps = 0;
		for (int i = 0; i < this.steps.size(); i++) {
			Mission step = (Mission) this.steps.elementAt(i);
			if (step.status != -1) {
				totalSteps++;
				if (step.score > 0) {
					completedCount++;
				}
			}
		}
		// Averages the mission's percent with the share of counted steps whose score is above 0:
		// 50 percent with 1 of 4 steps scored gives (50 + 25) / 2 = 37.
		return totalSteps > 0 ? (currentProgress + completedCount * 100 / totalSteps) / 2
				: currentProgress;
	}

	public final Unit getLinkedUnit() {
		Unit linkedUnit = null;
		if (this.steps != null && this.steps.size() != 0) {
			// Walks from the last step back, so the latest matching step wins; the battlefield
			// comes from the first effect row starting with 20, and null is returned when none
			// matches.
			for (int i = this.steps.size() - 1; i >= 0; i--) {
				Mission step = (Mission) this.steps.elementAt(i);
				if (step.status != -1 && step.hasFlag(2)) {
					for (int k = 0; k < step.effects.length; k++) {
						if (step.effects[k][0] == 20) {
							return database.battleFields[step.effects[k][1]];
						}
					}
				}
			}
		}
		return linkedUnit;
	}

	/**
	 * The topic this mission raises, found by its kind; null when there is none.
	 */
	public final Topic getTopic() {
		return this.kind >= 0 && this.kind < database.topics.length ? database.topics[this.kind] : null;
	}
}
