package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import battle.Tile;

/**
 * Time's work on the map: a lab's research points levelling a technology up (page 22), and
 * buildings producing up to their capacity from materials, sold at their price as a week begins.
 */
public class ProductionTest extends GameTestCase {

	private static final int DOWN = 20, RIGHT = 22, OK = 23, BACK = 4;

	/** projects of chips.txt; items of items.txt */
	private static final int FARM = 2, WORKSHOP = 3, MINE = 4, LAB = 6, ORE = 1, BREAD = 2, TOOL = 3;

	private PageScreen page() {
		return driver.screen() instanceof PageScreen ? (PageScreen) driver.screen() : null;
	}

	/** Presses the keys one by one, a few frames apart; returns the page on top (null: the map). */
	private PageScreen keys(int... codes) {
		for (int code : codes) {
			driver.key(code);
			driver.frames(3);
		}
		return page();
	}

	/** Runs a frame, first closing a talk or message page on top (they take a key after a while). */
	private void frame() {
		PageScreen p = page();
		if (p != null && (p.screenId == 0 || p.screenId == 1 || p.screenId == 41)) {
			driver.frames(18);
			keys(OK);
		}
		driver.frames(1);
	}

	/**
	 * Builds a project from the palette's second tab (cells: 商店 畑 工房 鉱山 研究所 倉庫) at the
	 * build cursor, moved first by the keys given; back on the map, returns its tile.
	 */
	private Tile build(int project, int cell, int... moves) {
		keys(BACK, OK);
		for (int i = 0; i < 5 && page() != null && page().screenId != 17; i++) {
			frame();
		}
		assertEquals(17, page().screenId);
		keys(RIGHT, RIGHT);
		for (int i = 0; i < cell / 2; i++) {
			keys(DOWN);
		}
		if (cell % 2 == 1) {
			keys(RIGHT);
		}
		keys(OK);
		for (int i = 0; i < 40 && page() != null; i++) {
			frame();
		}
		int before = game.map.itemLists[project].size();
		keys(moves);
		keys(OK);
		assertEquals(before + 1, game.map.itemLists[project].size());
		keys(BACK);
		for (int i = 0; i < 3 && page() != null && page().screenId == 2; i++) {
			keys(BACK);
		}
		assertNull(page());
		assertEquals(0, game.mapScreen.mode);
		return (Tile) game.map.itemLists[project].lastElement();
	}

	@Test
	public void aLabsResearchPointsLevelATechnologyUp() {
		toMap();
		build(LAB, 4);
		// as the next week begins the lab yields its reward (2050 hundredths: 20 or 21 points, as
		// page 19 shows); its event (192) opens 技術 in the main menu and shows the points
		for (int i = 0; i < 500 && game.vars.values[19] == 0; i++) {
			frame();
		}
		int points = game.vars.values[19];
		assertTrue(String.valueOf(points), points == 20 || points == 21);
		assertEquals(points, game.counters[0][0][8]);
		assertEquals(8 | 32, game.vars.values[18] & (8 | 32));
		for (int i = 0; i < 40 && page() != null; i++) {
			frame();
		}
		points = game.vars.values[19];
		PageScreen tech = keys(BACK, DOWN, DOWN, OK);
		assertEquals(22, tech.screenId);
		assertEquals(1, game.techLevels[tech.entryIds[0]]);
		keys(OK);
		driver.frames(12);
		keys(OK);
		assertEquals(2, game.techLevels[tech.entryIds[0]]);
		assertEquals(points - 20, game.vars.values[19]);
		assertNull(driver.lastError());
	}

	@Test
	public void buildingsProduceUpToCapacityFromMaterialsAndSellAtThePrice() {
		toMap();
		Tile farm = (Tile) game.map.itemLists[FARM].firstElement();
		assertEquals(BREAD, farm.getProductId());
		// a workshop makes tools from ore only: none while no mine has made any
		Tile workshop = build(WORKSHOP, 2);
		assertEquals(TOOL, workshop.getProductId());
		for (int i = 0; i < 2 * game.projects[WORKSHOP].level; i++) {
			frame();
		}
		assertEquals(0, workshop.getStock(TOOL));
		Tile mine = build(MINE, 3, 19);
		for (int i = 0; i < 200 && workshop.getStock(TOOL) == 0; i++) {
			frame();
		}
		// the mine's first ore went into the first tool
		assertEquals(0, mine.getStock(ORE));

		// the farm fills up to its capacity; as the week begins all stocks are sold at the price
		int capacity = game.projects[FARM].capacity, most = 0;
		for (int i = 0; i < 800; i++) {
			int sales = farm.getStock(BREAD) * game.skills[BREAD].cost + mine.getStock(ORE) * game.skills[ORE].cost
					+ workshop.getStock(TOOL) * game.skills[TOOL].cost;
			frame();
			assertTrue(farm.getStock(BREAD) <= capacity);
			most = Math.max(most, farm.getStock(BREAD));
			if (game.vars.values[3] < 240 && most == capacity) {
				assertEquals(sales, game.counters[0][0][6]);
				assertEquals(0, farm.getStock(BREAD));
				break;
			}
		}
		assertEquals(capacity, most);
		assertEquals(0, farm.getStock(BREAD));
		assertNull(driver.lastError());
	}
}
