package app.game;

import battle.Assignment;
import battle.Battlefield;
import battle.Expedition;
import battle.Tile;
import battle.Unit;
import app.data.Character;
import app.data.Mission;
import app.data.Mood;
import app.data.Project;
import app.data.Skill;
import state.BoardState;

import java.io.IOException;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.geom.Rects;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Text;

public final class MapScreen extends BaseScreen {
	public static int viewWidth = 240;

	public static int viewHeight = 216;

	public long timeStamp;

	public boolean animating;

	public int mode;

	private int removeKind;

	private int dragStartX;

	private int dragStartY;

	private Expedition battleMap;

	private data.Unit currentRoute;

	private int stageIndex;

	private Unit selectedUnit;

	private boolean dragging;

	private int cooldown;

	private Unit followTarget;

	private Tile cursorTile;

	private int animStep;

	private int animX;

	private int animY;

	private int cityIndex;

	private boolean[][] reachable;

	private PageScreen dialog;

	private PageScreen lastDialog;

	private int frameCount;

	private int blinkFrame;

	private int actionPoints;

	private boolean flagged;

	private int renderStage;

	public int lastBuildX;

	public int lastBuildY;

	public int buildProgress;

	public Vector enemyList;

	public Vector commands;

	public int valueT;

	public int valueW;

	public int valueX;

	int index;

	private BoardState game;

	private KeyInput canvasWrapper;

	private ScreenNavigator navigator;

	/**
	 * Runs one frame of the map screen. It returns false when another screen or a queued event
	 * takes over, and true otherwise. Input and the world simulation only run on calls with dt ==
	 * 0 or less; calls with dt > 0 mostly refresh state.
	 */
	private boolean updateMap(int dt) throws IOException {
		boolean result = true;
		// The view size is read again every frame. 24 pixels of the canvas height are kept out of
		// the map view.
		viewWidth = canvas.getWidth();
		viewHeight = canvas.getHeight() - 24;
		// renderStage records how far this frame got, and is updated before each major step.
		renderStage = 1;
		game.hoverX = -1;
		game.hoverY = -1;
		game.hoverState = 0;
		if (mode == 3) {
			game.setScreen(12);
		} else {
			game.setScreen(game.getCurrentMode());
		}
		renderStage = 2;
		if (dialog != null) {
			// A pending dialog result is handled only on a call with dt not above zero. Until then
			// it stays queued.
			if (dt > 0) {
				return result;
			}
			// The finally block clears the dialog, so each result is acted on exactly once, even
			// on an early return.
			try {
				int eventId = dialog.lastIndex;
				if (eventId == 100 && dialog.done == 0) {
					dialog.animator.stop();
					return result;
				}
				if (eventId == 101 && dialog.done == 0) {
					setMode(9);
					return result;
				}
				// With done == 0, this charges the summed required gold of the members, resets
				// progress and fills the log. Any other answer dispatches the expedition.
				if (eventId == 102) {
					Expedition expedition = (Expedition) game.expeditions.firstElement();
					if (dialog.done == 0) {
						int gold = 0;
						for (int i = 0; i < expedition.members.size(); i++) {
							gold += game.characters[((Integer) expedition.members.elementAt(i)).intValue()].getRequiredGold();
						}
						game.spendGold(gold);
						game.recordStat(1, 1, gold);
						game.addEvent(165, null);
						expedition.progress = 0;
						expedition.maxRate = 100;
						Mission mission = expedition.buildPanel();
						if (!mission.hasFlag(8)) {
							long time = expedition.timestamp;
							if (expedition.logs.size() > 0) {
								time = ((Long) expedition.logs.lastElement()).longValue();
							}
							// The log never grows past 4 entries. Each new entry is the previous
							// one plus score * computeReturnTime(), and the loop stops once that
							// reaches the mission's total time. For example, last 1000, score 2
							// and return time 300 give 1600, then 2200.
							for (int size = expedition.logs.size(); size < 4; size++) {
								time = expedition.getScore() * Expedition.computeReturnTime() + time;
								if (time >= mission.getTotalTime()) {
									break;
								}
								mission.getTotalTime();
								for (int i = 0; i < expedition.logs.size(); i++) {
									((Long) expedition.logs.elementAt(i)).longValue();
								}
								for (int i = 0; i < mission.steps.size(); i++) {
									int status = ((Mission) mission.steps.elementAt(i)).status;
								}
								expedition.logs.addElement(new Long(time));
							}
						}
						expedition.drops.removeAllElements();
						return result;
					}
					game.addEvent(166, null);
					expedition.dispatch();
					return result;
				}
				if (eventId == 103) {
					// Every unit list is emptied before unitList is replaced, so no unit from the
					// previous board carries over. After this, unitList and enemyList refer to the
					// same Vector.
					game.unitList.removeAllElements();
					game.activeUnits.removeAllElements();
					game.reserveUnits.removeAllElements();
					game.tempUnits.removeAllElements();
					game.deadUnits.removeAllElements();
					game.corpses.removeAllElements();
					game.unitList = enemyList;
					if (dialog.done == 0) {
						enterStage(currentRoute.id, stageIndex, true);
					} else {
						setMode(0);
						if (game.overlay != null) {
							game.overlay.close();
						}
						game.overlay = null;
						battleMap.dispatch();
					}
				} else if (eventId == 104 && dialog.done == 0) {
					// Active units are set to flee before both lists are cleared. The Unit objects
					// themselves stay in unitList.
					for (int i = 0; i < game.activeUnits.size(); i++) {
						Unit enemy = (Unit) game.activeUnits.elementAt(i);
						enemy.direction = 3;
						enemy.fleeing = true;
						enemy.setState(1);
					}
					game.deadUnits.removeAllElements();
					game.activeUnits.removeAllElements();
					flagged = true;
					placePanel(BoardState.panelPositions[0], BoardState.panelPositions[0]);
				}
			} finally {
				dialog = null;
			}
		}
		renderStage = 3;
		if (BitUtil.has(game.variables.values[18], 2)) {
			Tile towerTile = (Tile) game.battlefield.tileLists[147].firstElement();
			towerTile.buildingId = 22;
			towerTile.layer = 2;
		}
		// While gold is below 500, event 133 is added first and event 134 on a later frame. Each
		// is added only once.
		if (game.variables.gold[0] < 500L) {
			if (!game.hasEvent(133)) {
				game.addEvent(133, null);
			} else if (!game.hasEvent(134)) {
				game.addEvent(134, null);
			}
		}
		if (!game.hasEvent(135) && game.expeditions.size() == 0 && game.getUnitCount() >= 5) {
			game.addEvent(135, null);
		}
		// values[30] counts ten-day milestones. The event id starts at 168. For example, day 25
		// with values[30] = 1 gives milestone 2, event 169 and text "20\t2".
		if (game.getElapsedDays() / 10 > game.variables.values[30]) {
			int milestone = game.variables.values[30] + 1;
			game.addEvent(milestone - 1 + 168, String.valueOf(milestone * 10) + "\t" + milestone);
		}
		// The counter wraps to 0 at Integer.MAX_VALUE, so it never goes negative.
		frameCount = (frameCount + 1) % Integer.MAX_VALUE;
		renderStage = 4;
		BoardState.refreshAll();
		renderStage = 5;
		if (dt > 0 && navigator.getTop() != this) {
			result = false;
		} else if (!game.hasEvent(100)) {
			game.addEvent(100, null);
			result = false;
		} else {
			// blinkFrame cycles through 0..39.
			blinkFrame = (blinkFrame + 1) % 40;
			game.updateCursor();
			renderStage = 6;
			if (mode == 3) {
				update(dt);
			} else {
				renderStage = 7;
				if (mode != 6 && mode != 7 && mode != 8) {
					if (mode == 9 && frameCount >= 20) {
						rebuildBoard();
					}
					if (canvasWrapper.isTriggered(2)) {
						// This toggles values[16] between 0 and 1.
						game.variables.values[16] = (game.variables.values[16] + 1) % 2;
					}
					renderStage = 8;
					// The camera glides toward the followed unit or the cursor tile over six
					// frames. In mode 5 the glide ends by returning to mode 0.
					if (mode == 5 || animating) {
						int targetX;
						int targetY;
						if (followTarget != null) {
							targetX = (int) followTarget.posX;
							targetY = (int) followTarget.posY - 10;
						} else {
							targetX = cursorTile.screenX + 20;
							targetY = cursorTile.screenY + 10;
						}
						placePanel(Tween.interpolate(animX, targetX, 5, animStep, 0),
								Tween.interpolate(animY, targetY, 5, animStep, 0));
						actionPoints = 40;
						if (++animStep >= 6) {
							if (mode == 5) {
								setMode(0);
							} else {
								animating = false;
							}
						}
					}
					// While a glide is running, the simulation and all input below are skipped.
					if (!animating) {
						renderStage = 9;
						if (mode == 0) {
							renderStage = 10;
							runCommands();
							renderStage = 11;
							// If commands are still queued, or runCommands changed the mode, the
							// simulation waits for a later frame.
							if (commands.size() > 0 || mode != 0) {
								return result;
							}
							renderStage = 12;
							for (int i = 0; i < game.assignments.size(); i++) {
								Assignment request = (Assignment) game.assignments.elementAt(i);
								// A target of -1 means no hour to wait for. Once the hour matches,
								// the target is cleared so the countdown can start. values[3]
								// counts seconds, so 7200 / 3600 is hour 2.
								if (request.target != -1) {
									// waits for the requested hour
									if (game.variables.values[3] / 3600 != request.target) {
										continue;
									}
									request.target = -1;
								}
								request.count--;
								if (request.count <= 0) {
									// The request is removed before the town is entered. The
									// method returns at once, so the index shift does not matter.
									game.assignments.removeElementAt(i);
									game.enterTown(game.findTown(request.id), true, request.label, request.state);
									return false;
								}
							}
							renderStage = 13;
							if (dt == 0) {
								game.sounds.channels[0].stop();
								game.sounds.channels[1].stop();
							}
							int[] dayValues = game.variables.values;
							int[] monthValues = game.variables.values;
							int[] yearValues = game.variables.values;
							int[] timeValues = game.variables.values;
							// The clock advances 240 per frame. The checks below use values[3] +
							// 240 >= 86400 to catch the frame that ends the day.
							advanceTime(240, dt);
							renderStage = 14;
							// end of the trial period
							if (game.variables.values[0] > 0 && game.variables.values[1] >= 2 && game.variables.values[2] >= 3
									&& game.variables.values[3] + 240 >= 86400) {
								onTouch(PageScreen.fromLines(0, "おつかれさまでした。\nここでLite版は終了となります", null));
								onTouch(PageScreen.fromLines(0, "なお製品版では年数制限なく心ゆくまでゲームが遊べ、惑星のすみずみまで開拓できます。", null));
								onTouch(PageScreen.fromLines(0, "このあと正式版のサイトにアクセスすることが出来ます。", null));
								dialog = PageScreen.fromLines(0, "それではまた会いましょう。", null);
								dialog.lastIndex = 105;
								return onTouch(dialog);
							}
							if (game.variables.values[35] == 0 && game.variables.values[0] >= 15 && game.variables.values[1] >= 2
									&& game.variables.values[2] >= 3 && game.variables.values[3] + 240 >= 86400) {
								// The flag is set before autoSave, so the save already records
								// that this happened, and it fires only once.
								game.variables.values[35] = 1;
								game.stats.values[14] = 1;
								game.autoSave();
								game.addEvent(152, game.variables.texts[0] + "\t15");
								return onTouch(new PageScreen(13));
							}
							renderStage = 15;
							game.variables.values[22]--;
							// The roll is tried only when nothing is pending. While something is
							// pending, the counter keeps falling below zero. A successful roll
							// waits 60 frames and a failed one waits 20.
							if (game.variables.values[22] <= 0 && game.pending.size() == 0) {
								if (game.tryRoll(true, true)) {
									game.variables.values[22] = 60;
								} else {
									game.variables.values[22] = 20;
								}
							}
							renderStage = 16;
							// values[20] is the skill in development, with -1 meaning none.
							// values[21] counts its frames, and development completes at 600.
							if (game.variables.values[20] != -1) {
								Skill skill = game.skills[game.variables.values[20]];
								game.variables.values[21]++;
								if (game.variables.values[21] >= 600) {
									if (!skill.canUse(1) && skill.type != 2) {
										String message = StringUtil.replace(Text.resolve("『<co=000080><0></co>』が完成しました"),
												"<0>", skill.name);
										game.addLog(0, message);
										game.skillCounts[skill.id]++;
									} else {
										String message = StringUtil.replace(Text.resolve("『<co=000080><0></co>』の開発が完了"),
												"<0>", skill.name);
										game.addLog(0, message);
										game.setSkillState(skill.id, false);
									}
									game.variables.values[20] = -1;
									game.variables.values[21] = 0;
								}
							}
							renderStage = 17;
							for (int i = 0; i < game.moods.length; i++) {
								Mood essence = game.moods[i];
								if (essence.mode == 2) {
									essence.stress--;
									if (essence.stress <= 0) {
										essence.stress = essence.getRecoveryValue();
										int spawned = 0;
										for (int j = 0; j < game.unitList.size(); j++) {
											Unit e = (Unit) game.unitList.elementAt(j);
											if (e.side == 5 && e.getUnitDef().luck == essence.id) {
												spawned++;
											}
										}
										// New intruders appear only while fewer than
										// getColorIndex() of this mood's side-5 units exist.
										if (spawned < essence.getColorIndex()) {
											Tile[] spawnSites = game.getEligibleTiles();
											Tile spawnSite = null;
											Tile destination = null;
											// The first eligible tile that has an open tile nearby
											// becomes the spawn site.
											for (int j = 0; j < spawnSites.length; j++) {
												destination = game.findOpenTile(spawnSites[j].x, spawnSites[j].y);
												if (destination != null) {
													spawnSite = spawnSites[j];
													break;
												}
											}
											Tile[] occupied;
											Tile startTile;
											// As a fallback, the start is a random tile with flag
											// 2097152, shifted by random(2) * 2 - 1 on each axis
											// and clamped into the board. In this case targetTile
											// stays null.
											if (spawnSite == null && (occupied = game.battlefield.findTiles(2097152)).length > 0) {
												destination = occupied[BoardState.random(occupied.length)];
												int neighborX = BoardState.clamp(destination.x + BoardState.random(2) * 2 - 1, 0,
														game.battlefield.getWidth() - 1);
												int neighborY = BoardState.clamp(destination.y + BoardState.random(2) * 2 - 1, 0,
														game.battlefield.getHeight() - 1);
												startTile = game.battlefield.grid[neighborY][neighborX];
											} else {
												startTile = spawnSite;
											}
											if (startTile != null) {
												Unit intruder = new Unit(5, essence.base);
												int[] pos = game.screenPosition(startTile.x, startTile.y);
												intruder.setState(1);
												intruder.posX = pos[0];
												intruder.posY = pos[1];
												intruder.height = 100.0F;
												intruder.targetTile = spawnSite;
												intruder.queueFocus(50, 3);
												intruder.moveToTile(3, destination.x, destination.y);
												game.unitList.addElement(intruder);
											} else if (!game.hasEvent(155)) {
												game.addEvent(155, null);
											}
										}
									}
								}
							}
							renderStage = 18;
							// Every unit acts before any unit updates, so all units decide on the
							// same state.
							for (int i = 0; i < game.unitList.size(); i++) {
								((Unit) game.unitList.elementAt(i)).act(-1);
							}
							renderStage = 19;
							for (int i = 0; i < game.unitList.size(); i++) {
								((Unit) game.unitList.elementAt(i)).update(-1);
							}
							renderStage = 20;
							Tile[][] grid = game.battlefield.grid;
							for (int i = 0; i < grid.length; i++) {
								for (int j = 0; j < grid[i].length; j++) {
									grid[i][j].update();
								}
							}
							renderStage = 21;
							// The loop runs backwards, so removing a timer does not skip the next
							// one. A timer is dropped once timer[2] reaches 1,000,000, which is
							// 100 * 10000.
							for (int i = game.timers.size() - 1; i >= 0; i--) {
								int[] timer = (int[]) game.timers.elementAt(i);
								timer[2] += timer[3];
								if (timer[2] / 10000 >= 100) {
									game.timers.removeElementAt(i);
								}
							}
							renderStage = 22;
							int[] stateValues = game.variables.values;
							if (dt == 0 && mode == 0) {
								cooldown--;
								// When stepScroll returns true, the selection is redone. The hit
								// box is 24 x 30 pixels. For example, posX 100, posY 80 and height
								// 0 cover x 88..111 and y 58..87.
								if (stepScroll()) {
									selectedUnit = null;
									dragging = false;
									int x = game.variables.values[14];
									int y = game.variables.values[15];
									for (int i = 0; i < game.unitList.size(); i++) {
										Unit unit = (Unit) game.unitList.elementAt(i);
										Character character = unit.getUnitDef();
										if (unit.isMoving() && character.turnCount == 3 && Rects.contains(x, y, (int) unit.posX - 12,
												(int) (unit.posY - 22.0F - unit.height), 24, 30)) {
											selectedUnit = unit;
											break;
										}
									}
									if (selectedUnit != null) {
										cooldown = 6;
									}
								} else if (!dragging && actionPoints > 0) {
									int x = game.variables.values[14];
									int y = game.variables.values[15];
									Unit unit = null;
									for (int i = 0; i < game.unitList.size(); i++) {
										Unit c = (Unit) game.unitList.elementAt(i);
										Character character = c.getUnitDef();
										if (c.isMoving() && character.turnCount == 3 && Rects.contains(x, y, (int) c.posX - 12,
												(int) (c.posY - 22.0F - c.height), 24, 30)) {
											unit = c;
											break;
										}
									}
									if (selectedUnit != null) {
										selectedUnit = unit;
										cooldown = 6;
									}
								}
								// Dragging follows the selected unit and stops once the unit is
								// gone.
								if (dragging) {
									if (selectedUnit == null) {
										dragging = false;
									} else {
										placePanel((int) selectedUnit.posX, (int) (selectedUnit.posY - 10.0F - selectedUnit.height));
									}
								}
								// A tap opens, in order of priority: the selected unit's page, a
								// kind-2 cell page, or for a kind-1 cell the tile at coordinates /
								// 3.
								if (canvasWrapper.isTriggered(1048576)) {
									if (selectedUnit != null) {
										PageScreen page = new PageScreen(25);
										page.unitTarget = selectedUnit;
										return onTouch(page);
									}
									int[] coordinates = copyPosition();
									if (game.battlefield.contains(coordinates[0], coordinates[1])) {
										int cellType = game.battlefield.kindAt(coordinates[0], coordinates[1]);
										if (cellType == 2) {
											PageScreen page = new PageScreen(19);
											page.tileTarget = game.battlefield.grid[coordinates[1]][coordinates[0]];
											return onTouch(page);
										}
										if (cellType == 1) {
											PageScreen page = new PageScreen(24);
											page.tileTarget = game.battlefield.tileAt(coordinates[0] / 3, coordinates[1] / 3);
											return onTouch(page);
										}
									}
								}
							}
						} else if (mode == 1) {
							if (buildProgress > 0) {
								buildProgress--;
							}
							if (dt == 0) {
								stepScroll();
								int[] coordinates = copyPosition();
								// Moving the cursor off the last built cell cancels the remaining
								// buildProgress.
								if (buildProgress > 0 && (coordinates[0] != lastBuildX || coordinates[1] != lastBuildY)) {
									buildProgress = 0;
								}
								if (canvasWrapper.isTriggered(1048576)) {
									Project project = game.projects[cityIndex];
									String description = project.title;
									// The reachable array's size serves as the board bounds.
									boolean outOfView = coordinates[1] < 0 || reachable.length <= coordinates[1]
											|| coordinates[0] < 0 || reachable[0].length <= coordinates[0];
									boolean notOnLand = false;
									if (!outOfView) {
										notOnLand = game.battlefield.kindAt(coordinates[0], coordinates[1]) == 0;
									}
									if (!outOfView && !notOnLand) {
										// The checks run in order: area not under control, land
										// not connected, cell not reachable, then gold. Only the
										// first failure is shown.
										if (game.battlefield.kindAt(coordinates[0], coordinates[1]) != 2) {
											return onTouch(PageScreen.ofName("未制圧の区画です"));
										}
										if (!game.battlefield.linked[coordinates[1]][coordinates[0]]
												&& canPlace(cityIndex, coordinates[0], coordinates[1])) {
											return onTouch(PageScreen.ofName("陸地がつながっていないため\nそこには建てられません"));
										}
										if (!reachable[coordinates[1]][coordinates[0]]) {
											return onTouch(PageScreen.ofName("そこには建てられません"));
										}
										if (project.modifier > game.variables.gold[0]) {
											return onTouch(PageScreen.ofName("資金が足りません"));
										}
										game.spendGold(project.modifier);
										game.recordStat(1, 2, project.modifier);
										loadCells();
										Tile tile = game.battlefield.grid[coordinates[1]][coordinates[0]];
										// The tile's current variant and index are pushed to the
										// front of history before placeTile overwrites them.
										if (tile.getVariant() != -1 && !tile.hasFlag(16384)) {
											tile.history.insertElementAt(new short[] {(short) tile.getVariant(), (short) tile.getIndex()}, 0);
										}
										game.battlefield.placeTile(cityIndex, coordinates[0], coordinates[1], false);
										// For projects with flag 8, build mode ends once the limit
										// is reached. Otherwise the next placement is prepared.
										if (game.projects[cityIndex].hasFlag(8)
												&& game.limits[cityIndex] <= game.battlefield.tileLists[cityIndex].size()) {
											setMode(0);
										} else {
											prepareUnit(cityIndex);
										}
										lastBuildX = coordinates[0];
										lastBuildY = coordinates[1];
										buildProgress = 40;
										finishUnitMoves();
									}
								} else if (game.isPressed(3)) {
									setMode(0);
								}
							}
						} else if (mode == 2) {
							if (dt == 0) {
								stepScroll();
								if (canvasWrapper.isTriggered(1048576)) {
									int[] coordinates = copyPosition();
									boolean error;
									// A dragStartX other than -1 means an area removal is in
									// progress. Only cells whose project id equals removeKind are
									// cleared.
									if (dragStartX != -1) {
										int cost = sumValueOfKind(removeKind);
										if (cost > 0 && cost > game.variables.gold[0]) {
											error = true;
										} else {
											loadCells();
											Vector cutList = collectDragCells();
											for (int i = 0; i < cutList.size(); i++) {
												int[] position = (int[]) cutList.elementAt(i);
												Tile tile = game.battlefield.grid[position[1]][position[0]];
												if (tile.getProject().id == removeKind) {
													Battlefield.clearTile(tile);
												}
											}
											clearCache();
											finishUnitMoves();
											error = false;
										}
									} else {
										boolean outOfView = coordinates[1] < 0 || reachable.length <= coordinates[1]
												|| coordinates[0] < 0 || reachable[0].length <= coordinates[0];
										boolean notOnLand = false;
										if (!outOfView) {
											notOnLand = game.battlefield.kindAt(coordinates[0], coordinates[1]) == 0;
										}
										if (!outOfView && !notOnLand && reachable[coordinates[1]][coordinates[0]]) {
											Tile tile = game.battlefield.grid[coordinates[1]][coordinates[0]];
											Project project = tile.getProject();
											// Project 46 never starts an area removal and is
											// removed as a single tile.
											if (BitUtil.has(project.flags, 16384) && project.id != 46) {
												// start of an area removal
												removeKind = project.id;
												dragStartX = coordinates[0];
												dragStartY = coordinates[1];
												error = false;
											} else {
												int cost = tile.getCost();
												if (cost > 0 && cost > game.variables.gold[0]) {
													error = true;
												} else {
													loadCells();
													game.spendGold(cost);
													game.recordStat(1, 2, cost);
													Battlefield.clearTile(tile);
													clearCache();
													finishUnitMoves();
													error = false;
												}
											}
										} else {
											// A tap outside the board or on an unreachable cell
											// does nothing.
											error = false;
										}
									}
									if (error) {
										return onTouch(PageScreen.ofName("資金が足りません"));
									}
								} else if (game.isPressed(3)) {
									setMode(0);
								}
							}
						} else if (mode == 4 && dt == 0) {
							stepScroll();
							int[] coordinates = copyPosition();
							if (canvasWrapper.isTriggered(1048576)) {
								String description = game.projects[cityIndex].title;
								boolean outOfView = coordinates[1] < 0 || reachable.length <= coordinates[1]
										|| coordinates[0] < 0 || reachable[0].length <= coordinates[0];
								if (!outOfView && game.battlefield.kindAt(coordinates[0], coordinates[1]) == 0) {
									outOfView = true;
								}
								// Mode 4 uses two taps. The first anchors the area on a kind-2
								// cell, and the second pays scoreForUnit and places the tile on
								// every selectable cell.
								if (dragStartX == -1) {
									if (!outOfView) {
										if (game.battlefield.kindAt(coordinates[0], coordinates[1]) != 2) {
											return onTouch(PageScreen.ofName("探索が終わっていません"));
										}
										dragStartX = coordinates[0];
										dragStartY = coordinates[1];
										placePanel(BoardState.panelPositions[0], BoardState.panelPositions[47]);
									}
								} else {
									int cost = scoreForUnit(cityIndex);
									if (cost > game.variables.gold[0]) {
										return onTouch(PageScreen.ofName("資金が足りません"));
									}
									game.spendGold(cost);
									game.recordStat(1, 2, cost);
									loadCells();
									Vector cutList = collectDragCells();
									for (int i = 0; i < cutList.size(); i++) {
										int[] position = (int[]) cutList.elementAt(i);
										Tile tile = game.battlefield.grid[position[1]][position[0]];
										tile.getProject();
										if (isTileSelectable(game.projects[cityIndex].id, tile.x, tile.y)) {
											if (tile.getVariant() != -1 && !tile.hasFlag(16384)) {
												tile.history.insertElementAt(new short[] {(short) tile.getVariant(), (short) tile.getIndex()}, 0);
											}
											game.battlefield.placeTile(cityIndex, position[0], position[1], false);
										}
									}
									prepareUnit(cityIndex);
									finishUnitMoves();
								}
							} else if (game.isPressed(3)) {
								setMode(0);
							} else if (game.isPressed(47)) {
								game.closeEvent(100);
								dragStartX = -1;
								dragStartY = -1;
								placePanel(BoardState.panelPositions[0], BoardState.panelPositions[3]);
							}
						}
						if (dt == 0) {
							if (game.isPressed(8)) {
								return navigator.show(lastDialog);
							}
							if (game.isPressed(7)) {
								return onTouch(new PageScreen(10));
							}
							if (game.isPressed(36)) {
								switchView();
							} else if (game.isPressed(40)) {
								// toggles the yellow frames on the placeable cells
								game.variables.values[33] = (game.variables.values[33] + 1) % 2;
								if (game.variables.values[33] == 1) {
									if (mode != 1 && mode != 4) {
										game.showHint(0, "撤去出来る場所に黄枠を表示します", 100, 10, 44, 0);
									} else {
										game.showHint(0, "建築出来る場所に黄枠を表示します", 100, 10, 44, 0);
									}
								} else {
									game.closeEvent(100);
								}
							}
						}
						renderStage = 23;
						game.flush();
						renderStage = 24;
					}
				} else {
					// Modes 6, 7 and 8 skip the simulation and hand the frame to handleInput.
					handleInput(dt);
				}
			}
		}
		return result;
	}
}
