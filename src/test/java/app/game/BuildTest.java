package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import battle.Tile;

/**
 * Building from the palette (main menu 2 -> palette 17 -> map modes 1 and 4), demolishing (mode 2)
 * and the clear points page (13), played through the game's own input.
 */
public class BuildTest extends GameTestCase {

	// project indices of chips.txt and palette cells of the first tab: 道, 撤去, 住宅, 広場, 橋
	private static final int ROAD = 0, HOUSE = 7, LAND = 5, WATER = 14, SQUARE = 13, BRIDGE = 46;
	private static final int CELL_ROAD = 0, CELL_DEMOLISH = 1, CELL_HOUSE = 2, CELL_SQUARE = 3;

	private PageScreen page() {
		BaseScreen top = Board.getInstance().getTop();
		return top instanceof PageScreen ? (PageScreen) top : null;
	}

	/** taps through the talk pages (0) on top */
	private void closeTalks() {
		for (int i = 0; i < 40 && page() != null && page().screenId == 0; i++) {
			driver.tap(160, 250);
			driver.frames(2);
		}
	}

	/** a new game, on the map, with no chance events (talk pages) while the test plays */
	private void quietMap() {
		toMap();
		game.vars.values[22] = Integer.MAX_VALUE;
	}

	/** sets the money; the map's two warnings about low money (events 133, 134) are tapped away */
	private void setFunds(long amount) {
		game.vars.funds[0] = amount;
		for (int i = 0; i < 3; i++) {
			driver.frames(2);
			closeTalks();
		}
	}

	/** right soft key: the main menu (2); its first row 建築: the build palette (17) */
	private void openPalette() {
		driver.key(4);
		assertEquals(2, page().screenId);
		driver.tap(45, 40);
		driver.frames(3);
		closeTalks();
		assertEquals(17, page().screenId);
	}

	/** taps a palette cell twice: the first moves the cursor, the second chooses */
	private void pick(int cell) {
		int x = (Screen.getWidth() - 240) / 2 + 82 + cell % 2 * 72;
		int y = (Screen.getHeight() - 240) / 2 + 69 + cell / 2 * 41;
		driver.tap(x, y);
		driver.frames(2);
		driver.tap(x, y);
		driver.frames(3);
		closeTalks();
	}

	/** where the centre of a cell shows on the screen */
	private int[] at(int col, int row) {
		int[] w = game.cellToWorld(col, row);
		MapScreen map = game.mapScreen;
		return new int[] { (w[0] - map.cameraX) * map.zoom / 100, 24 + (w[1] - map.cameraY) * map.zoom / 100 };
	}

	/** a tap on a cell: the cursor glides there, or, on the cursor, the mode's action */
	private void tapCell(int col, int row) {
		int[] p = at(col, row);
		driver.tap(p[0], p[1]);
		driver.frames(10);
	}

	private int[] cursor() {
		return game.toCell(game.vars.values[14], game.vars.values[15]).clone();
	}

	private int projectAt(int col, int row) {
		return game.map.tiles[row][col].projectIndex;
	}

	@Test
	public void buildsAHouseChosenInThePalette() {
		quietMap();
		openPalette();
		pick(CELL_HOUSE);
		assertEquals(1, game.mapScreen.mode);
		int[] c = cursor();
		assertEquals(LAND, projectAt(c[0], c[1]));
		int houses = game.map.itemLists[HOUSE].size();

		tapCell(c[0], c[1]);

		assertEquals(HOUSE, projectAt(c[0], c[1]));
		assertEquals(houses + 1, game.map.itemLists[HOUSE].size());
		assertEquals(3000 - 50, game.vars.funds[0]);
		backLeavesTheMode();
	}

	@Test
	public void lineBuildPaysPerCellThatTakesARoad() {
		quietMap();
		openPalette();
		pick(CELL_ROAD);
		assertEquals(4, game.mapScreen.mode);
		tapCell(5, 5);
		int[] a = at(5, 5), b = at(9, 5);
		// drag from the cursor: the line starts there and runs to (9,5), whose cell is water
		driver.drag(a[0], a[1], b[0], b[1], 8);
		driver.frames(3);
		assertEquals(9, cursor()[0]);
		assertEquals(WATER, projectAt(9, 5));

		setFunds(3);
		tapCell(9, 5);
		assertEquals("資金が足りません", page().title);
		assertEquals(LAND, projectAt(5, 5));
		driver.tap(160, 250);
		driver.frames(3);
		assertNull(page());

		game.vars.funds[0] = 100;
		tapCell(9, 5);
		for (int col = 5; col <= 8; col++) {
			assertEquals(ROAD, projectAt(col, 5));
		}
		assertEquals(WATER, projectAt(9, 5));
		// four land cells at 1 each; the water cell takes no road and costs nothing
		assertEquals(100 - 4, game.vars.funds[0]);
		backLeavesTheMode();
	}

	/** one back press leaves the mode for the map, and opens nothing else (no main menu) */
	private void backLeavesTheMode() {
		driver.key(4);
		driver.frames(3);
		assertEquals(0, game.mapScreen.mode);
		assertNull(page());
	}

	@Test
	public void demolishTakesBuildingsDownForHalfTheirPriceAndLeavesTheGround() {
		quietMap();
		Tile house = (Tile) game.map.itemLists[HOUSE].firstElement();
		Tile bridge = (Tile) game.map.itemLists[BRIDGE].firstElement();
		openPalette();
		pick(CELL_DEMOLISH);
		assertEquals(2, game.mapScreen.mode);

		tapCell(house.col, house.row);
		tapCell(house.col, house.row);
		assertEquals(LAND, house.projectIndex);
		assertEquals(3000 - 25, game.vars.funds[0]);
		tapCell(bridge.col, bridge.row);
		tapCell(bridge.col, bridge.row);
		assertEquals(WATER, bridge.projectIndex);
		assertEquals(3000 - 25 - 10, game.vars.funds[0]);
		// the ground left is not taken off: land and water stay, free, and the map draws on
		for (int i = 0; i < 3; i++) {
			tapCell(house.col, house.row);
		}
		for (int i = 0; i < 3; i++) {
			tapCell(bridge.col, bridge.row);
		}
		assertEquals(LAND, house.projectIndex);
		assertEquals(WATER, bridge.projectIndex);
		assertEquals(3000 - 25 - 10, game.vars.funds[0]);
		assertNull(driver.lastError());
		backLeavesTheMode();
	}

	@Test
	public void paletteRefusesWithoutFundsAndPastTheLimit() {
		quietMap();
		setFunds(10);
		openPalette();
		pick(CELL_HOUSE);
		assertEquals("資金が足りません", page().title);
		assertEquals(0, game.mapScreen.mode);

		// 広場 may stand twice: one is there, the second is built, then the palette refuses
		driver.tap(160, 250);
		for (int i = 0; i < 3 && page() != null; i++) {
			driver.key(4);
		}
		assertNull(page());
		game.vars.funds[0] = 3000;
		game.map.placeTile(SQUARE, 6, 5, true);
		openPalette();
		pick(CELL_SQUARE);
		assertEquals(1, game.mapScreen.mode);
		int[] c = cursor();
		tapCell(c[0], c[1]);
		assertEquals(SQUARE, projectAt(c[0], c[1]));
		assertEquals(0, game.mapScreen.mode);

		openPalette();
		pick(CELL_SQUARE);
		assertTrue(page().title, page().title.startsWith("これ以上建てられません"));
		assertEquals(0, game.mapScreen.mode);
	}

	@Test
	public void clearPointsCountUpAndKeepTheBestScore() {
		quietMap();
		game.vars.funds[0] = 12345;
		// MapScreen opens it at year 16; the trial ends at year 2, so the page is opened here
		Board.getInstance().showPage(null, new PageScreen(13), false);
		for (int i = 0; i < 20 && page() != null && page().screenId == 13; i++) {
			driver.tap(160, 250);
			driver.frames(2);
		}
		// page A: money / 10 + development rate x 800; page B: techs x 5000, residents, goods x 1000
		long score = 1234 + game.getDevelopmentRate() * 800L + 5000 + 4000 + 2000;
		assertEquals(score, game.getHighScore());
		assertEquals(game.vars.names[0], game.saveRecord.names[0]);
		assertNotNull(page());
		assertEquals(0, page().screenId);

		// a lower score leaves the best one
		closeTalks();
		game.vars.funds[0] = 0;
		Board.getInstance().showPage(null, new PageScreen(13), false);
		for (int i = 0; i < 20 && page() != null && page().screenId == 13; i++) {
			driver.tap(160, 250);
			driver.frames(2);
		}
		assertEquals(score, game.getHighScore());
	}
}
