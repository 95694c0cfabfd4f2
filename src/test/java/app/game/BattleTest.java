package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.data.Character;
import app.data.Mission;
import battle.Expedition;
import battle.Tile;
import battle.Unit;

/**
 * Expeditions (region info 24 -> setup 37 -> members 33 -> departure, travel, return) and the
 * battle an expedition event starts (formation, start, automatic battle, retreat, loot 29).
 */
public class BattleTest extends GameTestCase {

	private MapScreen map() {
		return (MapScreen) Board.getInstance().get(0);
	}

	private Expedition expedition() {
		return (Expedition) game.expeditions.firstElement();
	}

	/** runs frames, closing pages with the select key, until the map is in this mode */
	private void untilMode(int mode, int tries) {
		for (int i = 0; i < tries && !(driver.screen() == map() && map().mode == mode); i++) {
			driver.frames(10);
			if (driver.screen() instanceof PageScreen) {
				driver.frames(10);
				driver.key(23);
			}
		}
		assertEquals(mode, map().mode);
	}

	/**
	 * Taps a cell of an unexplored area whose exploration holds a battle (panning the map to it
	 * first), opens the setup, takes the first resident and departs.
	 */
	private void dispatch() {
		int[] at = fightArea();
		driver.drag(160, 150, 160 + (160 - at[0]) / 2, 150 + (150 - at[1]) / 2, 10);
		driver.frames(20);
		at = fightArea();
		driver.tap(at[0], at[1]);
		driver.frames(5);
		assertEquals("SubForm:24,1,0", String.valueOf(driver.screen()));
		driver.key(23); // 探索隊を向かわせる: setup 37 (and its first talk)
		driver.frames(5);
		while (!String.valueOf(driver.screen()).startsWith("SubForm:37")) {
			driver.key(23);
			driver.frames(5);
		}
		driver.key(23); // members row: page 33
		driver.frames(5);
		assertTrue(String.valueOf(driver.screen()).startsWith("SubForm:33"));
		driver.key(23); // take the first listed
		driver.key(4); // back to 37
		driver.key(20); // depart row
		driver.key(23);
		driver.frames(12);
		driver.key(23); // はい
		driver.frames(2);
	}

	private int[] fightArea() {
		for (int r = 0; r < game.map.getRows(); r++) {
			for (int c = 0; c < game.map.getCols(); c++) {
				Mission m = game.findMissionAt(1, c / 3, r / 3);
				boolean fight = false;
				for (int k = 0; m != null && k < m.steps.size(); k++) {
					Mission step = (Mission) m.steps.elementAt(k);
					fight |= step.effects.length > 0 && step.effects[0][0] == 20;
				}
				if (fight && game.map.getState(c, r) == 1) {
					Tile t = game.map.getTile(c, r);
					return new int[] { (t.screenX + 20 - map().cameraX) * map().zoom / 100, (t.screenY + 10 - map().cameraY) * map().zoom / 100 + 24 };
				}
			}
		}
		return null;
	}

	/** dispatches, lets the members walk out, then skips the travel to its first checkpoint: the battle's formation */
	private void toFormation() {
		toMap();
		formation();
	}

	private void formation() {
		dispatch();
		untilMode(0, 1);
		for (int i = 0; i < 100 && expedition().mode != 3; i++) {
			driver.frames(10);
		}
		expedition().progress = ((Long) expedition().logs.firstElement()).longValue() - 1;
		untilMode(6, 60);
	}

	@Test
	public void expeditionDepartsTravelsAndReturns() {
		toMap();
		long funds = game.vars.funds[0];
		dispatch();
		assertEquals(1, game.expeditions.size());
		Expedition e = expedition();
		int member = ((Integer) e.members.firstElement()).intValue();
		assertEquals(funds - game.characters[member].getRequiredGold(), game.vars.funds[0]);
		assertFalse(e.logs.isEmpty());
		// the member walks out to the area (mode 1), then the expedition travels (mode 3) as time passes
		for (int i = 0; i < 100 && e.mode != 3; i++) {
			driver.frames(10);
		}
		assertEquals(3, e.mode);
		assertEquals(13, game.findUnit(member).state);
		long progress = e.progress;
		driver.frames(10);
		assertTrue(e.progress > progress);
		// a long way on: the exploration completes, the area opens and the member comes home
		e.logs.removeAllElements();
		e.progress = e.getMission().getTotalTime() - 1;
		for (int i = 0; i < 60 && game.expeditions.size() > 0; i++) {
			driver.frames(10);
			if (driver.screen() instanceof PageScreen) {
				driver.frames(10);
				driver.key(23);
			}
		}
		assertEquals(0, game.expeditions.size());
		assertEquals(2, game.map.getState(e.areaX * 3 + 1, e.areaY * 3 + 1));
		assertEquals(0, game.findUnit(member).state);
	}

	@Test
	public void battleInFormationIsFoughtToItsEndWithLoot() {
		toFormation();
		assertEquals(1, game.friendlyUnits.size());
		assertTrue(game.hostileUnits.size() > 0);
		key(4, 8); // enemy view
		key(4, 6); // back to the formation
		for (int i = 0; i < game.hostileUnits.size(); i++) {
			((Unit) game.hostileUnits.elementAt(i)).hp = 1; // a weak foe and a strong member, so the member wins
		}
		((Unit) game.friendlyUnits.firstElement()).hp = 9999;
		driver.key(23); // 戦闘開始
		driver.frames(12);
		driver.key(23); // はい: transition (9), then the battle (3)
		untilMode(3, 10);
		boolean shot = false;
		boolean loot = false;
		for (int i = 0; i < 300 && map().mode == 3; i++) {
			driver.frames(2);
			shot |= game.projectiles.size() > 0;
			loot |= shown("SubForm:29");
		}
		loot |= shown("SubForm:29");
		assertTrue(shot);
		assertTrue(loot);
		assertEquals(0, map().mode);
		for (int i = 0; i < 20 && shown("SubForm:29"); i++) {
			driver.frames(10);
			driver.key(23);
		}
		// the cave's loot holds a skill book: owned and in stock, page 39 offers the skill change
		assertTrue(game.skillActive[8]);
		assertTrue(game.stock[8] > 0);
		Expedition e = expedition();
		// each turn refreshed the fighters' rows: the member's stood to the end
		assertTrue(game.characters[((Integer) e.members.firstElement()).intValue()].alive);
		int[] won = (int[]) e.schedules.firstElement();
		assertEquals(1, won[1]);
		assertEquals(3, e.mode); // the expedition goes on
	}

	/** a foe is its kind's own row (kind 1, no resident): a resident levelled up and armed leaves the foes as they were */
	@Test
	public void foesKeepTheirOwnStrengthWhenAResidentLevelsUp() {
		toMap();
		Unit foe = new Unit(1, 0);
		int hp = foe.hp, damage = foe.getUnitDef().getStrengthValue();
		for (int i = 0; i < game.characters.length; i++) {
			Character resident = game.characters[i];
			if (resident.isResident()) {
				resident.level += 2;
				resident.endurance += 100;
				resident.armor = 10;
			}
		}
		formation();
		assertTrue(game.hostileUnits.size() > 0);
		for (int i = 0; i < game.hostileUnits.size(); i++) {
			Unit u = (Unit) game.hostileUnits.elementAt(i);
			assertEquals(1, u.getUnitDef().kind);
			assertFalse(u.getUnitDef().isResident());
			assertEquals(hp, u.hp);
			assertEquals(damage, u.getUnitDef().getStrengthValue());
		}
	}

	/** Job 15: a member dragged to an empty slot moves there, and nothing of the drag stays */
	@Test
	public void aDraggedMemberMovesAndLeavesNothingBehind() {
		toFormation();
		Unit member = (Unit) game.friendlyUnits.firstElement();
		Unit[][] grid = map().allyGrid;
		int[] from = null, to = null;
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[r].length; c++) {
				if (grid[r][c] == member) {
					from = new int[] { c, r };
				} else if (grid[r][c] == null && to == null) {
					to = new int[] { c, r };
				}
			}
		}
		int[] a = slot(grid.length, from), b = slot(grid.length, to);
		driver.drag(a[0], a[1], b[0], b[1], 5);
		driver.frames(3);
		assertSame(member, grid[to[1]][to[0]]);
		assertEquals(6, map().mode);
		assertFalse(game.selectedUnits.contains(member));
	}

	/** the middle of a formation slot {col, row} on the screen */
	private static int[] slot(int rows, int[] at) {
		return new int[] { (Screen.getWidth() - 240) / 2 + 175 + rows * 10 - at[1] * 15 - at[0] * 50, (Screen.getHeight() - 240) / 2 + 143 - at[1] * 24 - 12 };
	}

	/** a lost battle: the log's result line and the talk after it (event 116) say so, naming the field */
	@Test
	public void lostBattleSaysSoInTheLogAndTheTalk() throws Exception {
		toFormation();
		for (int i = 0; i < game.hostileUnits.size(); i++) {
			((Unit) game.hostileUnits.elementAt(i)).hp = 9999;
		}
		((Unit) game.friendlyUnits.firstElement()).hp = 1; // a strong foe and a weak member, so the member falls
		driver.key(23); // 戦闘開始
		driver.frames(12);
		driver.key(23);
		untilMode(3, 10);
		boolean logLine = false;
		for (int i = 0; i < 300 && map().mode == 3; i++) {
			driver.frames(2);
			logLine |= game.messages.contains("\u6226\u3044\u306b\u6557\u308c\u307e\u3057\u305f\u2026"); // 戦いに敗れました…
		}
		assertTrue(logLine);
		// the talks after it: the team turns home (131) and the lost battle (116)
		Field lines = PageScreen.class.getDeclaredField("lines");
		lines.setAccessible(true);
		List<String> talks = new ArrayList<String>();
		for (int i = 0; i < 4 && String.valueOf(driver.screen()).startsWith("SubForm:0"); i++) {
			talks.add(((String[]) lines.get(driver.screen()))[0]);
			driver.frames(18);
			driver.key(23);
		}
		// 洞窟の戦いに敗れました…。
		assertTrue(talks.toString(), talks.contains("\u6d1e\u7a9f\u306e\u6226\u3044\u306b\u6557\u308c\u307e\u3057\u305f\u2026\u3002"));
	}

	@Test
	public void retreatEndsTheBattleWithoutRewards() {
		toFormation();
		driver.key(23);
		driver.frames(12);
		driver.key(23);
		untilMode(3, 10);
		key(4, 3); // retreat: dialog 104
		assertTrue(String.valueOf(driver.screen()).startsWith("SubForm:1"));
		driver.frames(12);
		driver.key(23);
		assertTrue(game.friendlyUnits.isEmpty());
		boolean loot = false;
		for (int i = 0; i < 300 && map().mode == 3; i++) {
			driver.frames(2);
			loot |= shown("SubForm:29");
		}
		assertFalse(loot || shown("SubForm:29"));
		assertEquals(0, map().mode);
		Expedition e = expedition();
		int[] lost = (int[]) e.schedules.firstElement();
		assertEquals(0, lost[1]);
		assertEquals(4, e.mode); // on the way home
		assertNotNull(game.findUnit(((Integer) e.members.firstElement()).intValue()));
		// home again; the next expedition there may start where this one got to (page 38)
		untilMode(0, 10);
		for (int i = 0; i < 20 && game.expeditions.size() > 0; i++) {
			driver.frames(10);
		}
		driver.frames(20);
		int[] at = fightArea();
		driver.tap(at[0], at[1]);
		driver.frames(5);
		driver.key(23);
		driver.frames(5);
		assertTrue(String.valueOf(driver.screen()).startsWith("SubForm:37"));
		driver.key(23); // start point row
		driver.frames(5);
		assertTrue(String.valueOf(driver.screen()).startsWith("SubForm:38"));
	}

	@Test
	public void pitBattleWonAsksForTheNextFloorAndGoesOn() {
		toMap();
		game.map.openArea(3, 0); // the first fight area explored: the next one is the pit (area 12, flag 8)
		formation();
		assertTrue(expedition().getMission().hasFlag(8));
		for (int i = 0; i < game.hostileUnits.size(); i++) {
			((Unit) game.hostileUnits.elementAt(i)).hp = 1;
		}
		((Unit) game.friendlyUnits.firstElement()).hp = 9999;
		driver.key(23); // 戦闘開始
		driver.frames(12);
		driver.key(23);
		untilMode(3, 10);
		for (int i = 0; i < 300 && !(driver.screen() instanceof PageScreen && ((PageScreen) driver.screen()).lastIndex == 103); i++) {
			driver.frames(2);
			if (driver.screen() instanceof PageScreen && ((PageScreen) driver.screen()).lastIndex != 103) {
				driver.frames(10);
				driver.key(23); // the loot and the floor's messages
			}
		}
		assertEquals(103, ((PageScreen) driver.screen()).lastIndex); // 次の階層へ進みますか？
		assertEquals(1, game.vars.values[34]);
		// the pit's field counts floors (flag 1): the first floor's loot is its gold, 5000
		int[] gold = (int[]) expedition().schedules.lastElement();
		assertEquals(-1, gold[1]);
		assertEquals(5000, gold[2]);
		driver.frames(12);
		driver.key(23); // はい: the next floor's formation, with fresh foes
		driver.frames(4);
		assertEquals(6, map().mode);
		assertEquals(1, game.friendlyUnits.size());
		assertTrue(game.hostileUnits.size() > 0);
		assertEquals(1, game.expeditions.size());
	}

	/** a page of this kind is open */
	private static boolean shown(String page) {
		for (int i = 0; i < Board.getInstance().size(); i++) {
			if (String.valueOf(Board.getInstance().get(i)).startsWith(page)) {
				return true;
			}
		}
		return false;
	}

	private void key(int code, int mode) {
		driver.key(code);
		driver.frames(2);
		if (mode != 3) {
			assertEquals(mode, map().mode);
		}
	}
}
