package data;

import battle.Expedition;
import game.GameState;

/**
 * Keeps the outcome of recruiting on each mission (result 0 = declined, 1 = recruited) as the
 * mission's score: a declined recruit (score 0) stays on the planet's unrecruited list and its
 * event can come again; a recruited one (score 1) does not. The expedition keeps the outcome in
 * its schedules: a recruit comes home with it.
 */
public final class Tracker {

	private Tracker() {
	}

	public static void record(int missionId, int result) {
		GameState game = GameState.getInstance();
		game.missions[missionId].score = result;
		if (game.expeditions.size() > 0) {
			((Expedition) game.expeditions.firstElement()).addSchedule(missionId, result);
		}
	}
}
