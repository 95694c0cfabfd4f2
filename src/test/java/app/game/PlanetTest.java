package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.data.Mission;
import battle.Expedition;
import battle.Tile;
import game.GameState;

/**
 * Planets (page 30), the unrecruited list (32), recruiting a planet's resident (35) and changing
 * a building's production (36), played through input from the start.
 */
public class PlanetTest extends GameTestCase {

	/** アクア星 and the resident met there (ソラ, 30 research points) */
	private static final int PLANET = 1, SORA = 3;

	private int page() {
		BaseScreen top = driver.screen();
		return top instanceof PageScreen ? ((PageScreen) top).screenId : -1;
	}

	/** Closes talk and announcement pages (select key) until the map or page id is on top. */
	private void closeUntil(int id) {
		for (int i = 0; i < 30 && page() != id && !(id == -1 && driver.screen() instanceof MapScreen); i++) {
			driver.key(23);
			driver.frames(2);
		}
	}

	/** Starts the game and closes the first talk, so the map is on top. */
	private GameState boot() {
		driver.start();
		for (int i = 0; i < 600 && !(Board.getInstance().size() > 0 && Board.getInstance().get(0) instanceof MapScreen); i++) {
			driver.frames(1);
		}
		driver.frames(10);
		closeUntil(-1);
		driver.frames(5);
		assertTrue(String.valueOf(driver.screen()), driver.screen() instanceof MapScreen);
		return GameState.getInstance();
	}

	/** Main menu (soft key), then its second row: 惑星 once a spaceport stands. */
	private void openPlanets() {
		driver.key(4);
		driver.frames(3);
		driver.tap(45, 62);
		driver.frames(3);
		assertEquals(30, page());
	}

	/** The step of the planet's root mission that meets character id. */
	private static Mission recruitStep(GameState game, int id) {
		Mission root = game.findMission(0, PLANET);
		for (int i = 0; i < root.steps.size(); i++) {
			if (((Mission) root.steps.elementAt(i)).minLevel == id) {
				return (Mission) root.steps.elementAt(i);
			}
		}
		throw new AssertionError("no recruit step");
	}

	/** An expedition on the planet reaches the step that meets ソラ: page 35 opens. */
	private Mission meetOnExpedition(GameState game) {
		Mission step = recruitStep(game, SORA);
		game.dispatchTo(game.moods[PLANET], new int[] { 0 }, 0);
		Expedition e = (Expedition) game.expeditions.firstElement();
		e.mode = 3;
		e.state = 2;
		e.pendingEvents = new int[] { step.id };
		e.timer = 39;
		driver.frames(3);
		closeUntil(35);
		assertEquals(35, page());
		return step;
	}

	private void tapCell(GameState game, int col, int row) {
		MapScreen map = game.mapScreen;
		int[] w = game.cellToWorld(col, row);
		driver.tap((w[0] - map.cameraX) * map.zoom / 100, (w[1] - map.cameraY) * map.zoom / 100 + 24);
		driver.frames(3);
	}

	@Test
	public void spaceportEventListsThePlanet() {
		GameState game = boot();
		// a spaceport stands and the event roll is due (minutes of play)
		game.map.placeTile(12, 1, 1, true);
		game.vars.values[22] = 1;
		for (int i = 0; i < 600 && page() != 42; i++) {
			driver.frames(1);
			if (page() == 0) {
				driver.key(23);
			}
		}
		assertEquals(42, page());
		driver.frames(20);
		closeUntil(-1);

		openPlanets();
		assertArrayEquals(new int[] { PLANET }, ((PageScreen) driver.screen()).entryIds);
		assertEquals(1, game.moods[PLANET].mode);
	}

	@Test
	public void recruitOnAPlanetJoins() {
		GameState game = boot();
		game.vars.values[19] = 50;
		Mission step = meetOnExpedition(game);
		driver.key(23);
		driver.frames(12);
		assertEquals(1, page());
		driver.key(23);
		driver.frames(3);

		assertEquals(2, game.characters[SORA].turnCount);
		assertEquals(20, game.vars.values[19]);
		assertEquals(1, step.score);

		// saved and continued on the next start: she stays recruited, the step stays done
		game.saveGame();
		driver.restart();
		for (int i = 0; i < 600 && (Board.getInstance().size() == 0 || Board.getInstance().get(0) instanceof BootForm); i++) {
			driver.frames(1);
		}
		driver.frames(5);
		driver.key(23);
		driver.frames(5);
		game = GameState.getInstance();
		assertEquals(2, game.characters[SORA].turnCount);
		assertEquals(1, game.missions[step.id].score);
	}

	@Test
	public void recruitRefusedWithoutPointsAndDeclinedStaysUnrecruited() {
		GameState game = boot();
		game.map.placeTile(12, 1, 1, true);
		game.moods[PLANET].mode = 2;
		game.vars.values[19] = 10;
		Mission step = meetOnExpedition(game);

		// too few research points: a message, nothing changes
		driver.key(23);
		driver.frames(12);
		assertEquals(1, page());
		driver.key(23);
		driver.frames(3);
		assertEquals(35, page());
		assertEquals(1, game.characters[SORA].turnCount);
		assertEquals(10, game.vars.values[19]);

		// back: "今回は勧誘しません" confirmed
		driver.key(4);
		driver.frames(12);
		driver.key(23);
		driver.frames(3);
		closeUntil(-1);
		assertEquals(1, game.characters[SORA].turnCount);
		assertEquals(0, step.score);

		// the planet's unrecruited list (row 0 of page 30) holds her
		openPlanets();
		driver.key(23);
		driver.frames(3);
		assertEquals(32, page());
		assertArrayEquals(new int[] { SORA }, ((PageScreen) driver.screen()).entryIds);
	}

	@Test
	public void shopProductIsChanged() {
		GameState game = boot();
		// a shop stands next to the town (building it is the build job's)
		game.map.placeTile(1, 5, 3, true);
		Tile shop = game.map.tiles[3][5];
		tapCell(game, 5, 3);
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
