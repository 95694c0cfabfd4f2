package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import org.junit.Test;

import battle.Tile;
import battle.Unit;
import effects.Effect;
import effects.EffectRegistry;
import game.GameState;

/**
 * The map from the start: panning, fling, pinch zoom, keys and the header (job 3), following a
 * resident (job 4), tapping a tile or an area (job 5) and the map's effects (job 21).
 */
public class MapTest extends GameTestCase {

	/** Taps the pages over the map away (a talk page needs its text shown first). */
	private void closePages() {
		for (int k = 0; k < 10 && driver.screen() instanceof PageScreen && Board.getInstance().get(0) instanceof MapScreen; k++) {
			driver.frames(10);
			driver.tap(160, 200);
		}
	}

	private static int viewWidth(MapScreen m) {
		return Screen.getWidth() * 100 / m.zoom;
	}

	/** The game pixel of world point (x, y). */
	private static int[] screenOf(MapScreen m, float x, float y) {
		return new int[] { (int) ((x - m.cameraX) * m.zoom / 100), 24 + (int) ((y - m.cameraY) * m.zoom / 100) };
	}

	/** The middle of a resident's hit box. */
	private static int[] screenOf(MapScreen m, Unit u) {
		return screenOf(m, u.posX, u.posY - 7 - u.height);
	}

	private static boolean visible(int[] p) {
		return p[0] > 20 && p[0] < Screen.getWidth() - 20 && p[1] > 50 && p[1] < Screen.getHeight() - 50;
	}

	/** Whether no other walking resident overlaps u's hit box (a tap takes the first one listed). */
	private static boolean alone(Unit u) {
		GameState g = GameState.getInstance();
		for (int i = 0; i < g.units.size(); i++) {
			Unit o = (Unit) g.units.elementAt(i);
			if (o != u && o.isMoving() && Math.abs(o.posX - u.posX) < 30 && Math.abs(o.posY - o.height - u.posY + u.height) < 36) {
				return false;
			}
		}
		return true;
	}

	/** Waits for a resident walking on screen, with no other walking over it. */
	private Unit walker(MapScreen m) {
		GameState g = GameState.getInstance();
		for (int k = 0; k < 400; k++) {
			for (int i = 0; i < g.units.size(); i++) {
				Unit u = (Unit) g.units.elementAt(i);
				if (u.isMoving() && visible(screenOf(m, u)) && alone(u)) {
					return u;
				}
			}
			driver.frames(1);
		}
		return null;
	}

	private static boolean residentNear(int x, int y, boolean walking) {
		GameState g = GameState.getInstance();
		for (int i = 0; i < g.units.size(); i++) {
			Unit u = (Unit) g.units.elementAt(i);
			if ((u.isMoving() || !walking) && Math.abs(u.posX - x) < 40 && Math.abs(u.posY - y) < 50) {
				return true;
			}
		}
		return false;
	}

	/** Taps world point (x, y) once no resident walks near it (a walking one would be followed instead). */
	private void tapWorld(MapScreen m, int x, int y) {
		for (int k = 0; k < 300 && residentNear(x, y, true); k++) {
			driver.frames(1);
		}
		int[] p = screenOf(m, x, y);
		driver.tap(p[0], p[1]);
		driver.frames(2);
	}

	/** A visible cell of that state with no resident near; a building (not land) when building is set. */
	private static int[] cell(MapScreen m, int state, boolean building, int minCol) {
		GameState g = GameState.getInstance();
		for (int r = 0; r < g.map.getRows(); r++) {
			for (int c = minCol; c < g.map.getCols(); c++) {
				int[] w = g.cellToWorld(c, r);
				Tile t = g.map.tiles[r][c];
				if (g.map.getState(c, r) == state && (!building || t.hasFlag(64)) && visible(screenOf(m, w[0], w[1]))
						&& !residentNear(w[0], w[1], false)) {
					return new int[] { c, r, w[0], w[1] };
				}
			}
		}
		return null;
	}

	private static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	/** Job 3: a drag pans, a fling glides on, a pinch zooms, arrow keys move; the header shows the money. */
	@Test
	public void dragFlingPinchKeysAndHeader() {
		MapScreen m = toMap();
		int x0 = m.cameraX;
		driver.drag(200, 300, 120, 300, 4);
		int dragged = m.cameraX;
		assertTrue("camera follows the finger: " + x0 + " -> " + dragged, dragged - x0 >= 80 * 100 / m.zoom - 4);
		driver.frames(10);
		assertTrue("the fling glides on", m.cameraX > dragged);
		int glided = m.cameraX;
		driver.frames(5);
		assertEquals("and stops", glided, m.cameraX);

		int zoom = m.zoom;
		driver.pinch(160, 300, 40, 240, 8);
		assertTrue("pinch out zooms in", m.zoom > zoom);

		int x1 = m.cameraX;
		driver.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue("left key", m.cameraX < x1);
		int y1 = m.cameraY;
		driver.key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue("down key", m.cameraY > y1);

		GameState g = GameState.getInstance();
		int[] header = pixels(g.headerImage.getBitmap());
		g.vars.funds[0] += 12345;
		driver.frames(1);
		assertFalse("the header shows the new money", Arrays.equals(header, pixels(g.headerImage.getBitmap())));
	}

	/** Job 4: a tap on a walking resident makes the camera follow it; a second tap opens its page (25). */
	@Test
	public void followAResidentThenOpenItsPage() {
		MapScreen m = toMap();
		Unit u = walker(m);
		assertNotNull("a resident walks", u);
		int[] p = screenOf(m, u);
		driver.tap(p[0], p[1]);
		closePages();
		assertTrue(driver.screen() instanceof MapScreen);
		driver.frames(10);
		assertEquals("the camera centres on the resident", (int) u.posX, m.cameraX + viewWidth(m) / 2, 3);

		// a resident that stops walking just as it is tapped is not taken: the tap falls on the
		// tile under it, whose page is closed before the resident is tapped again
		for (int tries = 0; tries < 5 && !(driver.screen() instanceof PageScreen && ((PageScreen) driver.screen()).screenId == 25); tries++) {
			if (driver.screen() instanceof PageScreen) {
				driver.key(KeyEvent.KEYCODE_BACK);
			}
			closePages();
			for (int k = 0; k < 800 && !(u.isMoving() && visible(screenOf(m, u)) && alone(u)); k++) {
				driver.frames(1);
			}
			p = screenOf(m, u);
			driver.tap(p[0], p[1]);
			driver.frames(2);
		}
		assertTrue(driver.screen() instanceof PageScreen);
		PageScreen page = (PageScreen) driver.screen();
		assertEquals(25, page.screenId);
		assertSame(u, page.selectedUnit);
	}

	/** Job 5: a tap on a building of the town opens its info (19), on an area not yet taken the area's (24). */
	@Test
	public void tapABuildingOrAnArea() throws Exception {
		MapScreen m = toMap();
		GameState g = GameState.getInstance();
		int[] house = cell(m, 2, true, 0);
		assertNotNull(house);
		tapWorld(m, house[2], house[3]);
		PageScreen page = (PageScreen) driver.screen();
		assertEquals(19, page.screenId);
		assertSame(GameState.getInstance().map.tiles[house[1]][house[0]], page.selectedTile);
		driver.key(KeyEvent.KEYCODE_BACK);
		driver.frames(2);

		// an area of the last column, at the right edge of the map
		for (int i = 0; i < 6; i++) {
			driver.drag(280, 300, 40, 300, 3);
		}
		driver.frames(10);
		int[] area = cell(m, 1, false, g.map.getCols() / 3 * 3 - 3);
		assertNotNull(area);
		tapWorld(m, area[2], area[3]);
		page = (PageScreen) driver.screen();
		assertEquals(24, page.screenId);
		// the page draws the area's 3x3 cells from its first one, its name and its exploration rate
		assertSame(g.map.tiles[area[1] / 3 * 3][area[0] / 3 * 3], page.selectedTile);
		StringBuilder shown = new StringBuilder();
		page.draw(new ralrarex.android.ui.Graphics(new android.graphics.Canvas(
				Bitmap.createBitmap(Screen.getWidth(), Screen.getHeight(), Bitmap.Config.ARGB_8888))) {
			@Override
			public void drawString(ralrarex.android.ui.Font f, String text, float x, float y, int anchor) {
				shown.append(text).append('\n');
				super.drawString(f, text, x, y, anchor);
			}
		});
		String name = g.map.names[area[1] / 3][area[0] / 3];
		assertTrue(shown.toString(), name.length() > 0 && shown.indexOf(name + "\n") >= 0);
		assertTrue(shown.toString(), shown.indexOf("探索率\n") >= 0);
	}

	/** Job 21: placing a building shows its effect on the map, which ends after its 400 ms. */
	@Test
	public void placedBuildingShowsAnEffectFor400ms() {
		MapScreen m = toMap();
		GameState g = GameState.getInstance();
		// build mode for the farm (the palette's job); the placing goes through taps
		m.prepareBuild(2);
		driver.frames(2);
		int[] w = g.cellToWorld(5, 3);
		tapWorld(m, w[0], w[1]);
		driver.frames(8);
		long t0 = System.currentTimeMillis();
		tapWorld(m, w[0], w[1]);
		assertEquals("placed", 2, g.map.tiles[3][5].projectIndex);
		Effect shown = null;
		for (int i = 0; i < EffectRegistry.getInstance().items.size(); i++) {
			Effect e = (Effect) EffectRegistry.getInstance().items.elementAt(i);
			if (e.kind == 3) {
				shown = e;
			}
		}
		assertNotNull("an effect shows", shown);
		assertSame(m.effectLayer, shown.host);
		assertTrue(Arrays.equals(new int[] { 5, 3, 2 }, (int[]) shown.payload));
		while (EffectRegistry.getInstance().items.contains(shown) && System.currentTimeMillis() - t0 < 3000) {
			driver.frames(1);
		}
		long lasted = System.currentTimeMillis() - t0;
		assertFalse("it ends", EffectRegistry.getInstance().items.contains(shown));
		assertTrue("not before 400 ms: " + lasted, lasted >= 400);
	}

	/** The zoom stays between the view that fits the map and 200 %; the camera stops at the map's edges. */
	@Test
	public void zoomAndCameraStayOnTheMap() {
		MapScreen m = toMap();
		GameState g = GameState.getInstance();
		driver.pinch(160, 300, 20, 300, 6);
		driver.pinch(160, 300, 20, 300, 6);
		assertEquals(200, m.zoom);

		for (int i = 0; i < 6; i++) {
			driver.drag(40, 100, 280, 340, 3);
		}
		driver.frames(10);
		assertEquals("left edge", g.map.left, m.cameraX);
		assertEquals("top edge", g.map.top, m.cameraY);
		for (int i = 0; i < 6; i++) {
			driver.drag(280, 340, 40, 100, 3);
		}
		driver.frames(10);
		assertEquals("right edge", g.map.left + g.map.width - MapScreen.viewWidth * 100 / m.zoom, m.cameraX);
		assertEquals("bottom edge", g.map.top + g.map.height - MapScreen.viewHeight * 100 / m.zoom, m.cameraY);

		driver.pinch(160, 300, 300, 20, 6);
		driver.pinch(160, 300, 300, 20, 6);
		int fit = Math.max(60, Math.max(MapScreen.viewWidth * 100 / g.map.width, MapScreen.viewHeight * 100 / g.map.height));
		assertEquals(fit, m.zoom);
	}

	/** Only a walking resident can be followed: a tap on one standing still opens the tile's page. */
	@Test
	public void aStandingResidentIsNotFollowed() {
		MapScreen m = toMap();
		GameState g = GameState.getInstance();
		// one that has just arrived: it rests at least 40 ticks
		Unit still = null;
		boolean[] walked = new boolean[g.units.size()];
		for (int k = 0; k < 600 && still == null; k++) {
			driver.frames(1);
			for (int i = 0; i < walked.length && still == null; i++) {
				Unit u = (Unit) g.units.elementAt(i);
				if (walked[i] && !u.isMoving() && u.isDrawn() && visible(screenOf(m, u))) {
					still = u;
				}
				walked[i] = u.isMoving();
			}
		}
		assertNotNull(still);
		tapWorld(m, (int) still.posX, (int) (still.posY - 7 - still.height));
		assertEquals(0, m.mode);
		assertTrue(driver.screen() instanceof PageScreen);
		int id = ((PageScreen) driver.screen()).screenId;
		assertTrue("tile page, not the follow hint: " + id, id == 19 || id == 24);
	}

	/**
	 * Hurt residents heal on a square: the bar over it fills as they heal, two healing there show
	 * an emote between them, and once healed they go on and the emote goes.
	 */
	@Test
	public void hurtResidentsHealOnASquareWithAnEmote() {
		MapScreen m = toMap();
		GameState g = GameState.getInstance();
		g.map.placeTile(13, 6, 5, true); // a square (広場) in the town, in view
		Unit a = g.findUnit(1), b = g.findUnit(4);
		a.hp -= 8; // as a battle sends them home
		b.hp -= 8;
		for (int k = 0; k < 3000 && (a.state != 4 || b.state != 4); k++) {
			driver.frames(1);
		}
		assertSame(g.map.tiles[5][6], a.targetTile);
		assertSame(a.targetTile, b.targetTile);
		driver.frames(2);
		assertEquals(0, g.rumors[1].state);
		assertEquals(6, g.rumors[1].col);
		assertEquals(4, g.rumors[1].target);
		int progress = g.rumors[1].progress;
		assertTrue(progress > 0);
		driver.frames(30);
		assertTrue(g.rumors[1].progress > progress);
		for (int k = 0; k < 3000 && (a.state == 4 || b.state == 4); k++) {
			driver.frames(1);
		}
		assertEquals(a.getUnitDef().getEndurance(), a.hp);
		assertEquals(-1, g.rumors[1].col);
	}

	/**
	 * Jobs 5 and 14: an exploration base (探索拠点) refuses expeditions until its event has run;
	 * then a tap on it (19) sends the first, led by the strongest resident (event 129).
	 */
	@Test
	public void anExplorationBaseSendsExpeditionsOnceItsEventRan() {
		MapScreen m = toMap();
		GameState g = GameState.getInstance();
		g.map.placeTile(11, 6, 5, true);
		int[] w = g.cellToWorld(6, 5);
		tapWorld(m, w[0], w[1]);
		assertEquals(19, ((PageScreen) driver.screen()).screenId);
		driver.key(KeyEvent.KEYCODE_DPAD_CENTER);
		driver.frames(2);
		assertEquals("まだ探索隊は組織出来ません", ((PageScreen) driver.screen()).title);
		driver.frames(18);
		driver.key(KeyEvent.KEYCODE_DPAD_CENTER);
		driver.key(KeyEvent.KEYCODE_BACK);
		for (int k = 0; k < 3000 && (g.vars.values[18] & 16) == 0; k++) {
			driver.frames(1);
		}
		closePages();
		assertEquals(0, g.expeditions.size());
		tapWorld(m, w[0], w[1]);
		driver.key(KeyEvent.KEYCODE_DPAD_CENTER);
		driver.frames(2);
		assertEquals(1, g.expeditions.size());
		assertTrue(g.hasEvent(129));
	}
}
