package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.data.Character;

/**
 * Residents (list, sort, info, equipment, skills, level up), development and technology, played
 * from the main menu (page 2, the map's right soft key) by keys as a player would.
 */
public class ResidentTest extends GameTestCase {

	private static final int DOWN = 20, RIGHT = 22, OK = 23, BACK = 4, MENU = 82;

	/** item rows of items.txt */
	private static final int SWORD = 4, BOOK = 8;

	/** Presses the keys one by one, a few frames apart; returns the page on top (null: the map). */
	private PageScreen keys(int... codes) {
		for (int code : codes) {
			driver.key(code);
			driver.frames(3);
		}
		return driver.screen() instanceof PageScreen ? (PageScreen) driver.screen() : null;
	}

	/** A message or yes/no page takes a key only after 10 frames: waits, then presses select. */
	private PageScreen confirm() {
		driver.frames(12);
		return keys(OK);
	}

	/** From the map: main menu (2), 住民 (3) and the row of that submenu. */
	private PageScreen residents(int row) {
		PageScreen page = keys(BACK, DOWN, OK);
		assertEquals(3, page.screenId);
		for (int i = 0; i < row; i++) {
			keys(DOWN);
		}
		return keys(OK);
	}

	private static String message(PageScreen page) {
		assertEquals(1, page.screenId);
		return page.title;
	}

	@Test
	public void residentListSortsByTheChosenKey() {
		toMap();
		PageScreen list = residents(0);
		assertEquals(21, list.screenId);
		// command 41 (left soft key) opens the sort menu; 熟練 is its third row
		PageScreen sort = keys(RIGHT, MENU);
		assertEquals(43, sort.screenId);
		keys(DOWN, DOWN, OK);
		assertSorted(list.entryIds, -1);
		keys(OK);
		assertSorted(list.entryIds, 1);
		assertEquals(21, keys(BACK).screenId);
	}

	private void assertSorted(int[] ids, int direction) {
		for (int i = 1; i < ids.length; i++) {
			int a = game.characters[ids[i - 1]].getMastery(), b = game.characters[ids[i]].getMastery();
			assertTrue(a + " then " + b, direction < 0 ? a >= b : a <= b);
		}
	}

	@Test
	public void residentInfoChangesEquipmentAndLearnsASkillFromABook() {
		toMap();
		game.stock[BOOK] = 1;
		game.skillActive[BOOK] = true;
		residents(0);
		PageScreen info = keys(OK);
		assertEquals(25, info.screenId);
		Character resident = info.selectedUnit.getUnitDef();
		assertEquals(SWORD, resident.primaryItem);
		int swords = game.stock[SWORD];

		// row 0 (weapon): the equipment page; select takes the sword off into stock, as does a
		// tap beside its one row (the pages beneath, whose rows lie there, take no touches)
		assertEquals(26, keys(OK).screenId);
		driver.tap(157, 286);
		driver.frames(3);
		assertEquals(-1, resident.primaryItem);
		assertEquals(swords + 1, game.stock[SWORD]);
		keys(OK);
		assertEquals(SWORD, resident.primaryItem);
		assertEquals(swords, game.stock[SWORD]);

		// row 2 (skill): the resident's skill page, then the skill change with the book
		assertEquals(25, keys(BACK).screenId);
		assertEquals(39, keys(DOWN, DOWN, OK).screenId);
		assertEquals(47, keys(OK).screenId);
		keys(OK);
		confirm();
		assertEquals(0, game.stock[BOOK]);
		assertEquals(game.skills[BOOK].targets[0], resident.getGrowth());
	}

	@Test
	public void levelUpIsPaidAndRaisesTheLevelButIsRefusedWithoutFunds() {
		toMap();
		PageScreen page = residents(1);
		assertEquals(49, page.screenId);
		page = keys(OK);
		assertEquals(50, page.screenId);
		Character resident = page.selectedUnit.getUnitDef();
		int level = resident.level, endurance = resident.getEndurance();
		int cost = resident.getLevelUpCost();
		long funds = game.vars.funds[0];
		assertTrue(funds >= cost);

		page = keys(OK);
		assertEquals(27, page.screenId);
		assertEquals(funds - cost, game.vars.funds[0]);
		driver.frames(60);
		assertEquals(level + 1, resident.level);
		assertTrue(resident.getEndurance() >= endurance + 5);
		// the page is in touch mode 2: a tap anywhere on it confirms, not only on its button
		driver.tap(160, 150);
		driver.frames(3);
		assertEquals(50, ((PageScreen) driver.screen()).screenId);

		// the next level costs more than is left: refused, nothing paid or raised
		assertTrue(game.vars.funds[0] < resident.getLevelUpCost());
		funds = game.vars.funds[0];
		assertEquals("資金が足りません", message(keys(OK)));
		assertEquals(funds, game.vars.funds[0]);
		assertEquals(level + 1, resident.level);
	}

	@Test
	public void developmentPaysAndStocksTheItemButIsRefusedWithoutFunds() {
		toMap();
		// main menu row 2: 開発 (4), its row 1: weapons (28) list the known sword
		PageScreen page = keys(BACK, DOWN, DOWN, OK);
		assertEquals(4, page.screenId);
		page = keys(DOWN, OK);
		assertEquals(28, page.screenId);
		int cost = game.skills[SWORD].getBaseDamage();
		assertTrue(cost > 0);
		long funds = game.vars.funds[0];
		int swords = game.stock[SWORD];

		keys(OK);
		assertEquals("剣を開発しました", message(confirm()));
		assertEquals(funds - cost, game.vars.funds[0]);
		assertEquals(swords + 1, game.stock[SWORD]);
		assertEquals(28, confirm().screenId);

		game.vars.funds[0] = cost - 1;
		assertEquals("資金が足りません", message(keys(OK)));
		assertEquals(swords + 1, game.stock[SWORD]);
	}

	@Test
	public void specialsAreDevelopableOnlyOnceFound() {
		toMap();
		// nothing special is known at the start: the specials row refuses
		assertEquals("開発出来る物がありません", message(keys(BACK, DOWN, DOWN, OK, OK)));
		assertEquals(4, confirm().screenId);
		assertEquals(2, keys(BACK).screenId);
		// the telescope (special) found, e.g. as loot: listed on the specials page, and its
		// development runs on the map instead of going to stock
		int telescope = 7;
		game.setReady(telescope, true);
		long funds = game.vars.funds[0];
		PageScreen page = keys(OK, OK);
		assertEquals(28, page.screenId);
		assertEquals(0, page.cursor2);
		keys(OK);
		confirm();
		assertEquals(telescope, game.vars.values[20]);
		assertEquals(funds - game.skills[telescope].getBaseDamage(), game.vars.funds[0]);
		assertEquals(0, game.stock[telescope]);
	}

	@Test
	public void technologyOpensWithTheLabEventAndLevelsUpForPoints() {
		toMap();
		// event 192 (the research lab found a new technology) opens 技術 in the main menu
		game.showEvent(192, "");
		for (int i = 0; i < 10 && !(driver.screen() instanceof MapScreen); i++) {
			confirm();
		}
		game.vars.values[19] = 25;
		PageScreen page = keys(BACK, DOWN, DOWN, OK);
		assertEquals(22, page.screenId);
		int tech = page.entryIds[0];
		int cost = game.technologies[tech].levelCosts[game.techLevels[tech]];
		int level = game.techLevels[tech];
		keys(OK);
		confirm();
		assertEquals(level + 1, game.techLevels[tech]);
		assertEquals(25 - cost, game.vars.values[19]);
		for (int i = 0; i < 10 && !(driver.screen() instanceof PageScreen && ((PageScreen) driver.screen()).screenId == 22); i++) {
			confirm();
		}

		// not enough points for the next level: refused, level kept
		assertEquals("研究ポイントが足りません", message(keys(OK)));
		assertEquals(level + 1, game.techLevels[tech]);
	}
}
