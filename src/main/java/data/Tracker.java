package data;

import java.util.Hashtable;

/**
 * Counts the outcomes of recruiting on each mission: result 0 = declined, 1 = recruited.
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
	}
}
