package data;

import java.util.Hashtable;

import battle.Expedition;
import game.GameState;

/**
 * Counts the outcomes of recruiting on each mission: result 0 = declined, 1 = recruited. The
 * mission keeps the last outcome as its score: a declined recruit (score 0) stays on the planet's
 * unrecruited list and its event can come again; a recruited one (score 1) does not. The
 * expedition keeps the outcome in its schedules: a recruit comes home with it.
 */
public final class Tracker {
	private static final Hashtable counts = new Hashtable();

	private Tracker() {
	}

	public static void record(int missionId, int result) {
		Integer key = Integer.valueOf(missionId);
		int[] tally = (int[]) counts.get(key);
		if (tally == null) {
			tally = new int[2];
			counts.put(key, tally);
		}
		tally[result]++;
		GameState game = GameState.getInstance();
		game.missions[missionId].score = result;
		if (game.expeditions.size() > 0) {
			((Expedition) game.expeditions.firstElement()).addSchedule(missionId, result);
		}
	}
}
