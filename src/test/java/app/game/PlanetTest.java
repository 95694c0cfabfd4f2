package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.data.Mission;
import app.data.Mood;
import battle.Expedition;
import battle.Tile;
import battle.Unit;

/**
 * Planets (page 30) and their expeditions, from the space port to a new resident; changing a
 * building's production (36). Played through input from a new game.
 */
public class PlanetTest extends GameTestCase {

	/** アクア星, the resident met there (ソラ, 30 research points); the shop's, lab's, space port's and exploration base's projects */
	private static final int PLANET = 1, SORA = 3, SHOP = 1, LAB = 6, PORT = 12, BASE = 11;

	private int page() {
		BaseScreen top = driver.screen();
		return top instanceof PageScreen ? ((PageScreen) top).screenId : -1;
	}

	/** Plays on, closing talk and announcement pages (select key), until the map (-1) or page id is on top. */
	private void closeUntil(int id) {
		for (int i = 0; i < 100 && page() != id; i++) {
			driver.frames(12);
			if (page() != -1 && page() != id) {
				driver.key(23);
			}
		}
		assertEquals(id, page());
	}

	/** Presses the keys one by one, a few frames apart. */
	private void keys(int... codes) {
		for (int code : codes) {
			driver.key(code);
			driver.frames(3);
		}
	}

	/** The request code of the dialog on top (-1: none) */
	private int dialog() {
		return page() == -1 ? -1 : ((PageScreen) driver.screen()).lastIndex;
	}

	/** Main menu (back key), then its second row: 惑星 once a space port stands. */
	private void openPlanets() {
		driver.key(4);
		driver.frames(3);
		driver.tap(45, 62);
		driver.frames(3);
		assertEquals(30, page());
	}

	/**
	 * Builds a project from the palette on the build cursor's cell, moved first by the keys given: the
	 * keys of cell pick its palette cell (right: the next column, then the next tab); returns the cell.
	 */
	private int[] build(int project, int[] moves, int... cell) {
		driver.key(4);
		driver.frames(3);
		driver.tap(45, 40); // 建築: the palette (17), after its first talk
		closeUntil(17);
		driver.frames(5);
		keys(cell);
		driver.key(23);
		closeUntil(-1);
		int before = game.map.itemLists[project].size();
		keys(moves);
		keys(23);
		assertEquals(before + 1, game.map.itemLists[project].size());
		Tile t = (Tile) game.map.itemLists[project].lastElement();
		keys(4); // out of the build mode
		back();
		assertEquals(0, game.mapScreen.mode);
		return new int[] { t.col, t.row };
	}

	/**
	 * From page 30 (cursor on the dispatch row) or 24: setup 37 (where a place explored before first
	 * offers its start point, 38), the first residents on 33, pay.
	 */
	private void dispatch(boolean again, int members) {
		driver.key(23);
		closeUntil(37);
		if (again) {
			keys(20);
		}
		driver.key(23);
		driver.frames(5);
		assertEquals(33, page());
		for (int i = 0; i < members; i++) {
			driver.key(23);
			driver.key(20);
		}
		driver.key(4);
		driver.key(20); // the depart row
		driver.key(23);
		driver.frames(12);
		driver.key(23); // はい: paid
		driver.frames(2);
		assertEquals(1, game.expeditions.size());
		back(); // to the map, where time passes
	}

	/** Back key until the map is on top. */
	private void back() {
		for (int i = 0; i < 5 && page() != -1; i++) {
			keys(4);
		}
	}

	/**
	 * Plays until the expedition is home: talks closed, the battle started from its formation.
	 * Page 35 gets the select key (recruit) or, without the points (spent: none left when it
	 * opens), back and yes (decline). Returns the states of the ship (vars.values[10]) in the order seen.
	 */
	private String travel(boolean spent) {
		StringBuilder ship = new StringBuilder("0");
		for (int i = 0; i < 600 && game.expeditions.size() > 0; i++) {
			driver.frames(4);
			char state = (char) ('0' + game.vars.values[10]);
			if (ship.charAt(ship.length() - 1) != state) {
				ship.append(state);
			}
			if (page() == 35 && spent) {
				game.vars.values[19] = 0;
			}
			if (page() == 35 && game.vars.values[19] < 30) {
				driver.key(23);
				driver.frames(2);
				assertEquals(1, page()); // 研究ポイントが足りません
				closeUntil(35);
				driver.key(4);
				driver.frames(12);
				driver.key(23); // 今回は勧誘しません: はい
			} else if (page() == 35) {
				int points = game.vars.values[19];
				driver.key(23);
				driver.frames(12);
				driver.key(23); // 研究ﾎﾟｲﾝﾄを 30 渡し勧誘します: はい (time stands still while a page is open)
				assertEquals(points - 30, game.vars.values[19]);
			} else if (page() != -1 || game.mapScreen.mode == 6) {
				driver.frames(12);
				driver.key(23);
			}
		}
		assertEquals(0, game.expeditions.size());
		closeUntil(-1);
		return ship.toString();
	}

	@Test
	public void planetIsBefriendedAndItsResidentMovesIn() {
		toMap();
		// the space port waits for the lab: the lab's event (192) announces it on page 41
		build(LAB, new int[] { 19 }, 22, 22, 20, 20); // the second tab's fifth cell: 商店, 畑 / 工房, 鉱山 / 研究所
		assertFalse(game.buildable[PORT]);
		closeUntil(41);
		assertEquals(PORT, ((PageScreen) driver.screen()).project.id);
		for (int i = 0; i < 100 && !game.buildable[PORT]; i++) {
			closeUntil(-1);
			driver.frames(4);
		}
		assertTrue(game.buildable[PORT]);
		closeUntil(-1);
		build(PORT, new int[] { 20 }, 22, 22, 22, 22, 20); // below the lab; the third tab's third cell: 公園, 宿屋 / 宇宙港 (探索拠点 waits for the telescope)
		closeUntil(42); // the port's event: アクア星 can be explored
		closeUntil(-1);
		openPlanets();
		assertArrayEquals(new int[] { PLANET }, ((PageScreen) driver.screen()).entryIds);
		assertEquals(1, game.moods[PLANET].mode);

		// the first expedition: launch, landing, ソラ met but not recruited (the lab's points spent),
		// the pirates beaten
		long funds = game.vars.funds[0];
		dispatch(false, 3);
		assertTrue(game.vars.funds[0] < funds);
		assertEquals("012340", travel(true));
		assertEquals(2, game.moods[PLANET].mode);
		assertEquals(1, game.characters[SORA].status);

		// befriended: its unrecruited list (32) holds ソラ
		openPlanets();
		driver.key(23);
		driver.frames(3);
		assertEquals(32, page());
		assertArrayEquals(new int[] { SORA }, ((PageScreen) driver.screen()).entryIds);
		back();

		// the second expedition: ソラ recruited with the research points of the lab's next weeks
		for (int i = 0; i < 500 && game.vars.values[19] < 30; i++) {
			driver.frames(4);
			closeUntil(-1);
		}
		openPlanets();
		keys(20); // the dispatch row
		dispatch(true, 3);
		travel(false);
		for (int i = 0; i < 100 && game.characters[SORA].status != 3; i++) {
			driver.frames(5);
		}
		assertEquals(3, game.characters[SORA].status);
		assertNotNull(game.findUnit(SORA));

		// the residents' list (21) holds her; the planet's page lists her as recruited (31)
		keys(4);
		driver.tap(45, 84); // main menu's 住民 row (3), then its ｽﾃｰﾀｽ
		keys(23);
		assertEquals(21, page());
		boolean listed = false;
		for (int id : ((PageScreen) driver.screen()).entryIds) {
			listed |= id == SORA;
		}
		assertTrue(listed);
		back();
		openPlanets();
		driver.key(23);
		driver.frames(3);
		assertEquals(31, page());
		assertArrayEquals(new int[] { SORA }, ((PageScreen) driver.screen()).entryIds);
	}

	/** a befriended planet's intruders are its own row (its id in planet), never more at once than its cap */
	@Test
	public void intrudersOfABefriendedPlanetLandByABaseUpToTheCap() {
		toMap();
		game.vars.values[22] = Integer.MAX_VALUE;
		Mood planet = game.moods[PLANET];
		planet.mode = 2;
		Tile site = null;
		for (int r = 1; r < game.map.getRows() - 1 && site == null; r++) {
			for (int c = 1; c < game.map.getCols() - 1 && site == null; c++) {
				if (game.map.getState(c, r) == 2 && game.findOpenTile(c, r) != null) {
					site = game.map.getTile(c, r);
				}
			}
		}
		game.map.placeTile(BASE, site.col, site.row, true);
		for (int wave = 0; wave < 3; wave++) {
			planet.stress = 1;
			for (int i = 0; i < 100 && planet.stress <= 1; i++) {
				driver.frames(1); // until the planet's countdown ran out and started again
			}
			int intruders = 0;
			for (int i = 0; i < game.units.size(); i++) {
				Unit u = (Unit) game.units.elementAt(i);
				if (u.side == 5) {
					assertEquals(PLANET, u.getUnitDef().planet);
					assertFalse(u.getUnitDef().isResident());
					intruders++;
				}
			}
			assertEquals(planet.getColorIndex(), intruders);
		}
	}

	/** Where an unexplored area without a battle shows on screen (the map panned to it). */
	private int[] quietArea() {
		for (int r = 0; r < game.map.getRows(); r++) {
			for (int c = 0; c < game.map.getCols(); c++) {
				Mission m = game.findMissionAt(1, c, r);
				boolean fight = m == null || m.stage == 0;
				for (int k = 0; m != null && k < m.steps.size(); k++) {
					fight |= ((Mission) m.steps.elementAt(k)).effects.length > 0;
				}
				if (!fight && game.map.getState(c, r) == 1) {
					Tile t = game.map.getTile(c, r);
					MapScreen map = game.mapScreen;
					return new int[] { (t.screenX + 20 - map.cameraX) * map.zoom / 100, (t.screenY + 10 - map.cameraY) * map.zoom / 100 + 24 };
				}
			}
		}
		throw new AssertionError("no quiet area");
	}

	@Test
	public void longExpeditionContinuedIsChargedOnce() {
		toMap();
		int[] at = quietArea();
		driver.drag(160, 150, 160 + (160 - at[0]) / 2, 150 + (150 - at[1]) / 2, 10);
		driver.frames(20);
		at = quietArea();
		driver.tap(at[0], at[1]);
		driver.frames(5);
		assertEquals(24, page());
		dispatch(false, 1);
		// about two days on: "continue?" (dialog 102), yes
		for (int i = 0; i < 400 && dialog() != 102; i++) {
			driver.frames(4);
			if (page() != -1 && dialog() != 102) {
				driver.frames(12);
				driver.key(23);
			}
		}
		assertEquals(102, dialog());
		// the year's expedition expenses (a week's income may come in meanwhile)
		long spent = game.counters[2][1][1];
		driver.frames(12);
		driver.key(23);
		Expedition e = (Expedition) game.expeditions.firstElement();
		int member = ((Integer) e.members.firstElement()).intValue();
		assertEquals(spent + game.characters[member].getRequiredGold(), game.counters[2][1][1]);
		// it goes on, not asked again
		for (int i = 0; i < 30; i++) {
			driver.frames(4);
			assertTrue(dialog() != 102);
			closeUntil(-1);
		}
		assertEquals(3, e.mode);
		assertEquals(spent + game.characters[member].getRequiredGold(), game.counters[2][1][1]);
	}

	@Test
	public void shopProductIsChanged() {
		toMap();
		int[] c = build(SHOP, new int[0], 22, 22); // the second tab's first cell
		Tile shop = game.map.tiles[c[1]][c[0]];
		MapScreen map = game.mapScreen;
		int[] w = game.cellToWorld(c[0], c[1]);
		driver.tap((w[0] - map.cameraX) * map.zoom / 100, (w[1] - map.cameraY) * map.zoom / 100 + 24);
		driver.frames(3);
		assertEquals(19, page());
		driver.key(23);
		driver.frames(3);
		assertEquals(36, page());
		int[] products = ((PageScreen) driver.screen()).entryIds;
		assertEquals(-1, products[0]);

		driver.key(20);
		driver.key(23);
		driver.frames(12);
		driver.key(23);
		driver.frames(3);
		assertEquals(products[1], shop.getProductId());
	}
}
