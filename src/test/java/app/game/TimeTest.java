package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Time on the map (weeks, months, upkeep, visitors, events and their pages) and the info pages
 * (planet summary 44, upkeep 48, income report 45).
 */
public class TimeTest extends GameTestCase {

	private int top() {
		BaseScreen s = driver.screen();
		return s instanceof PageScreen ? ((PageScreen) s).screenId : -1;
	}

	/** Runs frames until a page is on top (or n frames passed); returns its id, -1 none. */
	private int waitForPage(int n) {
		for (int i = 0; i < n && top() == -1; i++) {
			driver.frames(1);
		}
		return top();
	}

	/** Confirms pages until the map is on top again; returns the ids of the pages seen. */
	private List<Integer> readPages() {
		List<Integer> seen = new ArrayList<Integer>();
		for (int i = 0; i < 60 && top() != -1; i++) {
			if (seen.isEmpty() || seen.get(seen.size() - 1) != top()) {
				seen.add(top());
			}
			driver.frames(18);
			driver.key(23);
		}
		return seen;
	}

	/** Job 8: the week ends, the month rolls over; upkeep is charged once, visitors pay. */
	@Test
	public void monthRollsOverChargingUpkeepOnceAndVisitorsPay() {
		toMap();
		game.vars.values[1] = 1;
		game.vars.values[2] = 3;
		game.vars.values[3] = 86400 - 240 * 3;
		long funds = game.vars.funds[0];
		int upkeep = game.getMonthlyUpkeep();
		assertTrue(upkeep > 0);
		driver.frames(8);
		assertEquals(2, game.vars.values[1]);
		assertEquals(0, game.vars.values[2]);
		// the month's ledger holds one upkeep charge, the new week's the visitors and their money
		assertEquals(upkeep, game.counters[1][1][3]);
		long visitors = game.counters[0][0][7];
		assertTrue(visitors > 0);
		assertEquals(visitors, game.counters[0][0][0]);
		assertEquals(funds - upkeep + visitors, game.vars.funds[0]);
		driver.frames(40);
		assertEquals(upkeep, game.counters[2][1][3]);
		assertEquals(funds - upkeep + visitors, game.vars.funds[0]);
		assertEquals(-1, top());
	}

	/** Job 8: ten weeks raise the planet level once, with its talk and reward page (46). */
	@Test
	public void tenWeeksRaiseThePlanetLevelOnceWithAReward() {
		toMap();
		int sword = game.stock[4];
		game.vars.values[1] = 2;
		game.vars.values[2] = 1;
		game.vars.values[3] = 86400 - 240 * 2;
		assertEquals(0, waitForPage(20));
		assertEquals(Arrays.asList(0, 46), readPages());
		assertEquals(1, game.vars.values[30]);
		assertEquals(sword + 1, game.stock[4]);
		assertEquals(-1, waitForPage(40));
		assertEquals(1, game.vars.values[30]);
	}

	/**
	 * Job 8: town events roll when their buildings stand, each once: newsletter (11), event
	 * pictures (7), a new facility (41), a new planet (42), each after its talk (0).
	 */
	@Test
	public void buildingsRaiseTheirTownEventsOnce() {
		toMap();
		int[][] places = { { 8, 6, 2 }, { 9, 7, 2 }, { 6, 6, 3 }, { 12, 7, 3 } };
		for (int i = 0; i < places.length; i++) {
			game.map.placeTile(places[i][0], places[i][1], places[i][2], true);
		}
		List<Integer> seen = new ArrayList<Integer>();
		for (int i = 0; i < 4; i++) {
			game.vars.values[22] = 0;
			assertEquals(0, waitForPage(10));
			seen.addAll(readPages());
		}
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList(11, 7, 41, 42)));
		assertEquals(8, seen.size());
		game.vars.values[22] = 0;
		assertEquals(-1, waitForPage(30));
	}

	/** Job 16: main menu, info, planet summary (44) -> upkeep (48); income report (45) pages. */
	@Test
	public void infoPagesShowSummaryUpkeepAndIncomeReport() {
		toMap();
		driver.key(4);
		assertEquals(2, top());
		driver.key(20);
		driver.key(20);
		driver.key(20);
		driver.key(23);
		assertEquals(5, top());
		driver.key(23);
		assertEquals(44, top());
		driver.key(23);
		assertEquals(48, top());
		driver.frames(3);
		driver.key(20); // down, on fewer rows than the page shows: they stay in place
		assertEquals(0, driver.screen().getPropertyValue(0x40000, -1));
		driver.key(4);
		driver.key(4);
		assertEquals(5, top());
		driver.key(20);
		driver.key(23);
		assertEquals(45, top());
		driver.key(22);
		driver.key(22);
		driver.frames(3);
		assertEquals(45, top());
	}
}
