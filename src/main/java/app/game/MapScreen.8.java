package app.game;

import app.data.Mission;
import data.Staff;
import data.Topic;
import state.GameState;
import java.util.Vector;
import ralrarex.android.ui.t;
import ralrarex.android.util.n;

public final class MapScreen extends BaseScreen {
    private static final int[][] phaseIndices;
    public int cacheIndex;
    public int mapOffsetX;
    public int anchorDepth;
    public boolean dayChanged;
    public int mode;
    private int stageIndex;
    private PageScreen dialog;
    private int animTick;
    public int cursorY2;
    public int cameraX;
    public int cameraY;
    public int cursorY3;
    /**
     * Indexed [row][column]. Null entries are skipped by unitAt.
     */
    public battle.Unit tiles[][];
    private GameState game;

    /**
     * The layout is applied before mode is updated, so placement cannot rely on the new mode
     * value.
     */
    private void setMode(int dispFlag)
    {
        applyLayout(dispFlag);
        animTick = 0;
        dialog = null;
        mode = dispFlag;
    }

    /**
     * Clamps the focus point so that a 6-cell block starting there stays inside the battlefield,
     * then centres the camera on it within the field. With left 0 and width 30, an i of 27 becomes
     * 24. If the field is shorter than the view, the final min wins and cameraY ends up above top.
     */
    private void placePanel(int i, int j)
    {
        battle.Battlefield battlefield = game.battlefield;
        int k = battlefield.left + battlefield.width;
        int l = battlefield.top + battlefield.height;
        game.vars.values[14] = GameState.clamp(i, battlefield.left, k - 6);
        game.vars.values[15] = GameState.clamp(j, battlefield.top, l - 6);
        cameraX = GameState.clamp(game.vars.values[14] - getPercentX() / 2, battlefield.left, k - getPercentX());
        cameraY = GameState.max(game.vars.values[15] - getPercentY() / 2, battlefield.top);
        cameraY = GameState.min(cameraY, l - getPercentY());
    }

    /**
     * Each row of phaseIndices holds two indices into GameState.slotIndices, one for the x focus
     * and one for the y focus. A null row leaves the camera unchanged.
     */
    private void applyLayout(int idx)
    {
        int ai[] = phaseIndices[idx];
        if (ai != null)
        {
            int k = ai[0];
            int l = ai[1];
            // Mode 3 can replace the x slot with 45 or 46, depending on values[36].
            if (idx == 3 && game.missions[stageIndex].parent.hasFlag(8) && game.vars.values[38] == 1)
                k = game.vars.values[36] != 1 ? 46 : 45;
            placePanel(GameState.slotIndices[k], GameState.slotIndices[l]);
        }
    }

    /**
     * Each call advances the clock by 240. values[3] wraps at 86400 into values[2], which runs
     * 0..3. values[2] rolls into values[1] (0..11), and that rolls into values[0]. From 86300 the
     * clock goes to 86540, wraps to 140, and the day advances.
     */
    private void advanceTime(int spin, int distance)
    {
        int previousDayTime = game.vars.values[3];
        int previousYear = game.vars.values[0];
        int previousMonth = game.vars.values[1];
        int previousDay = game.vars.values[2];
        game.vars.values[3] += 240;
        // A loop rather than a single check, so even a clock value more than one day ahead is
        // fully normalised.
        while(game.vars.values[3] >= 86400)
        {
            game.vars.values[2]++;
            game.vars.values[3] -= 86400;
            if (game.vars.values[2] >= 4)
            {
                game.vars.values[2] = 0;
                game.vars.values[1]++;
                if (game.vars.values[1] >= 12)
                {
                    game.vars.values[1] = 0;
                    game.vars.values[0]++;
                }
            }
        }
        if (previousDay != game.vars.values[2])
            dayChanged = true;
        if (previousDay != game.vars.values[2])
        {
            // counters[0], [1] and [2] are zeroed when the day, month and year change
            // respectively. A year change also changes the month, so counters[1] is cleared as
            // well.
            for (int i = 0; i < game.counters[0].length; i++)
            {
                for (int j = 0; j < game.counters[0][i].length; j++)
                    game.counters[0][i][j] = 0L;

            }

        }
        if (previousMonth != game.vars.values[1])
        {
            for (int k = 0; k < game.counters[1].length; k++)
            {
                for (int l = 0; l < game.counters[1][k].length; l++)
                    game.counters[1][k][l] = 0L;

            }

        }
        if (previousYear != game.vars.values[0])
        {
            for (int i1 = 0; i1 < game.counters[2].length; i1++)
            {
                for (int j1 = 0; j1 < game.counters[2][i1].length; j1++)
                    game.counters[2][i1][j1] = 0L;

            }

        }
        if (previousMonth != game.vars.values[1])
        {
            // Upkeep is charged once per month, and only when it is positive.
            int k1 = game.upkeepCost();
            if (k1 > 0)
            {
                game.deductGold(k1);
                game.addStat(1, 3, k1);
                String s1 = ralrarex.android.util.h.b("\u7dad\u6301\u8cbb\u304c <0> \u3072\u304b\u308c\u307e\u3057\u305f");
                s1 = n.a(s1, "<0>", formatAmount("\u4e07", k1));
                game.showMessage(0, s1);
            }
        }
        battle.Expedition expedition;
        // Only the first queued expedition is processed each tick.
        if (game.expeditions.size() > 0)
            expedition = (battle.Expedition)game.expeditions.firstElement();
        else
            expedition = null;
        if (expedition != null && expedition.phase == 1 && expedition.mode == 1)
        {
            // Members that no longer resolve to a unit do not hold back the switch to mode 2. Only
            // existing units must all have action 10.
            boolean flag = true;
            for (int l1 = 0; l1 < expedition.members.size(); l1++)
            {
                int j2 = ((Integer)expedition.members.elementAt(l1)).intValue();
                battle.Unit unit1 = game.findUnit(j2);
                if (unit1 != null && unit1.action != 10)
                    flag = false;
            }

            if (flag)
            {
                game.finishSetup();
                expedition.mode = 2;
            }
        }
        if (game.vars.values[10] == 1)
        {
            game.vars.values[6] += game.vars.values[7];
            // The float constant makes the sum a float, and += narrows it back to int. From 3000
            // the step is 3000 + 1000 + 500 = 4500.
            game.vars.values[7] += game.vars.values[7] / 3 + 500F;
            if (game.vars.values[5] - game.vars.values[6] < -1200000)
            {
                game.vars.values[10] = 2;
                expedition.mode = 2;
                game.showMessage(0, "\u63A2\u7D22\u968A\u304C\u51FA\u767A\u3057\u307E\u3057\u305F");
            }
            game.vars.values[9]++;
        }
        else
        if (game.vars.values[10] == 3)
        {
            game.vars.values[6] += game.vars.values[7];
            // In state 3, values[7] is negative and values[6] counts down to 0. Below 300000 the
            // step may shrink by 900 per tick, but never above -5000. Between 300000 and 1400000
            // it may shrink by 5000, but never above -20000. Starting at 200000 with -30000, the
            // next tick gives 170000 and -29100.
            if (game.vars.values[6] < 0)
            {
                ((battle.Tile)game.battlefield.slots[12].firstElement()).setStage(0);
                game.vars.values[6] = 0;
                game.vars.values[10] = 4;
            } else
            if (game.vars.values[6] < 300000)
            {
                game.vars.values[7] += 900;
                if (game.vars.values[7] > -5000)
                    game.vars.values[7] = -5000;
            } else
            if (game.vars.values[6] < 1400000)
            {
                game.vars.values[7] += 5000;
                if (game.vars.values[7] > -20000)
                    game.vars.values[7] = -20000;
            }
        } else
        if (game.vars.values[10] == 4)
        {
            // values[8] is a tick countdown. At zero the members are placed back around the first
            // tile of slot 12.
            game.vars.values[8]--;
            if (game.vars.values[8] <= 0)
            {
                applyStartScript();
                battle.Tile tile = (battle.Tile)game.battlefield.slots[12].firstElement();
                int ai[][][] = game.battlefield.tilesAround(tile.col, tile.row);
                battle.Tile atile[] = game.battlefield.tilesByFlag(32768);
                atile = game.filterTiles(atile, ai, false);
                int k2 = 0;
                for (int i3 = 0; i3 < expedition.members.size(); i3++)
                {
                    int k3 = ((Integer)expedition.members.elementAt(i3)).intValue();
                    battle.Unit unit2 = game.findUnit(k3);
                    if (unit2 != null)
                    {
                        int ai1[] = game.spawnPoint(tile.col, tile.row);
                        unit2.posX = ai1[0];
                        unit2.posY = ai1[1];
                        unit2.actionQueue.removeAllElements();
                        if (unit2.progress > 0)
                            unit2.progress = 0;
                        unit2.queueTimer(k2);
                        unit2.queueAnimation(1);
                        unit2.queueEffect(3);
                        unit2.cancelOrders(false);
                        // Members start 10 ticks apart. k2 is not advanced for the units spawned
                        // below, so they all share the delay that follows the last member.
                        k2 += 10;
                    }
                }

                if (expedition.phase == 1)
                {
                    for (int l3 = 0; l3 < expedition.schedules.size(); l3++)
                    {
                        int ai2[] = (int[])expedition.schedules.elementAt(l3);
                        if (ai2[0] != -1)
                        {
                            Mission mission = game.missions[ai2[0]];
                            if (mission.minLevel != -1 && ai2[1] == 1)
                            {
                                int j4 = mission.minLevel;
                                battle.Tile tile1 = null;
                                for (int l4 = 0; l4 < atile.length; l4++)
                                {
                                    // The first tile with no occupants is taken. Adding the new
                                    // unit to its occupants keeps the next spawn off the same
                                    // tile. If no tile is free, the unit looks for the nearest
                                    // tile itself.
                                    if (atile[l4].occupants.size() > 0)
                                        continue;
                                    tile1 = atile[l4];
                                    break;
                                }

                                battle.Unit unit3 = new battle.Unit(3, j4);
                                int ai3[] = game.spawnPoint(tile.col, tile.row);
                                unit3.posX = ai3[0];
                                unit3.posY = ai3[1];
                                unit3.pathTile = tile1;
                                if (tile1 != null)
                                    tile1.occupants.addElement(unit3);
                                game.spawned.addElement(unit3);
                                unit3.setState(10);
                                unit3.queueTimer(k2);
                                unit3.queueDelay(9, 20);
                                unit3.queueAnimation(1);
                                unit3.queueMoveTo((int)unit3.posX - 8, (int)unit3.posY + 4, unit3.getRange());
                                unit3.queueTimer(20);
                                unit3.actionQueue.addElement(new int[] {
                                    17
                                });
                                unit3.queueEffect(3);
                                if (tile1 != null)
                                    unit3.moveTo(0, tile1.col, tile1.row, 0, -1);
                                else
                                    unit3.findNearestTile();
                            }
                        }
                    }

                }
                // The expedition is removed, and values[10] is reset, only after the countdown
                // reaches zero.
                game.expeditions.removeElement(expedition);
                game.vars.values[10] = 0;
            }
        }
        if (expedition != null)
        {
            if ((expedition.phase == 0 || expedition.phase == 2) && expedition.mode == 1)
            {
                boolean flag1 = true;
                for (int j3 = 0; j3 < expedition.members.size(); j3++)
                {
                    int i4 = ((Integer)expedition.members.elementAt(j3)).intValue();
                    battle.Unit unit4 = game.findUnit(i4);
                    if (unit4 != null && unit4.action != 13)
                        flag1 = false;
                }

                if (flag1)
                    expedition.mode = 3;
            }
            if (expedition.state == 0)
            {
                if (expedition.mode == 2)
                {
                    if (expedition.phase == 1 && game.vars.values[10] == 2)
                    {
                        expedition.elapsed += 240;
                        // 21600 elapsed is 90 ticks of 240.
                        if (21600 <= expedition.elapsed)
                        {
                            expedition.mode = 3;
                            expedition.elapsed = 0;
                        }
                    }
                } else
                if (expedition.mode == 3)
                {
                    expedition.elapsed += 240;
                    expedition.totalTime += 240;
                    Mission mission = expedition.getMission();
                    // Gain is computed in long so the power × speed × 240 product cannot overflow
                    // int. With power 50 and speed 120: 50 × 120 / 100 = 60, × 240 = 14400
                    // progress per tick.
                    long gain = (long)expedition.getPower() * expedition.speed / 100L * 240L;
                    long previousProgress = expedition.progress;
                    // Both percentages use integer division, so they are truncated, and
                    // mission.getTotal() must not be zero.
                    long previousPercent = (expedition.progress * 100L) / mission.getTotal();
                    long newProgress = GameState.minLong(gain + expedition.progress, mission.getTotal());
                    long newPercent = (100L * newProgress) / mission.getTotal();
                    expedition.progress = newProgress;
                    if (distance == 0)
                    {
                        Staff leader = game.staff[expedition.leader];
                        t sprites = game.staffSprites;
                        t sheet = leader.hasFlag(4) ? game.specialSprites : sprites;
                        expedition.frame = (expedition.frame + 1) % sheet.b[game.staff[expedition.leader].getSpriteIndex(1)].e();
                    }
                    game.vars.values[27] = expedition.leader;
                    // events bound to a progress percentage fire when that percentage is crossed
                    boolean triggered = false;
                    for (int i5 = 0; i5 < mission.events.size(); i5++)
                    {
                        Mission event = (Mission)mission.events.elementAt(i5);
                        // A percentage event fires only while its count is 0, and only when
                        // previousPercent <= triggerPercent < newPercent. Only the first match per
                        // tick is taken.
                        if (event.triggerPercent == -1 || event.count > 0 || previousPercent > event.triggerPercent || event.triggerPercent >= newPercent)
                            continue;
                        // With flag 1 the tick's gain is dropped, so progress stays below the
                        // trigger point until the event is handled.
                        if (event.hasFlag(1))
                            expedition.progress = previousProgress;
                        expedition.state = 2;
                        expedition.pendingEvents = new int[] {
                            event.id
                        };
                        expedition.timer = 0;
                        expedition.frame = 0;
                        triggered = true;
                        break;
                    }

                    if (!triggered)
                    {
                        // passing a checkpoint rolls one of the untimed events
                        int checkpoint = -1;
                        for (int i6 = 0; i6 < expedition.checkpoints.size(); i6++)
                        {
                            long mark = ((Long)expedition.checkpoints.elementAt(i6)).longValue();
                            // A checkpoint counts as passed when it lies in [previousProgress,
                            // newProgress). Only the first one passed per tick is used.
                            if (previousProgress <= mark && mark < newProgress)
                            {
                                checkpoint = i6;
                                break;
                            }
                        }

                        if (checkpoint != -1)
                        {
                            Vector candidates = new Vector();
                            for (int i7 = 0; i7 < mission.events.size(); i7++)
                            {
                                Mission event = (Mission)mission.events.elementAt(i7);
                                if (event.triggerPercent == -1 && (event.maxCount == -1 || event.count < event.maxCount) && game.meetsConditions(event.requirements))
                                {
                                    if (event.periods.length != 0)
                                    {
                                        // Elapsed time is taken as a percentage of 172800, and
                                        // each period number covers a 30-point band. Period 1
                                        // covers 30–59, so elapsed 86400 gives 50 and matches it.
                                        int elapsedPercent = (expedition.elapsed * 100) / 172800;
                                        boolean inPeriod = false;
                                        for (int i8 = 0; i8 < event.periods.length; i8++)
                                        {
                                            if (event.periods[i8] * 30 <= elapsedPercent && elapsedPercent < event.periods[i8] * 30 + 30)
                                            {
                                                inPeriod = true;
                                                break;
                                            }
                                        }

                                        if (!inPeriod)
                                            continue;
                                    }
                                    // Once values[26] has dropped to -2 or below, events with
                                    // negative karma are no longer offered.
                                    if (game.vars.values[26] > -2 || event.karma >= 0)
                                    {
                                        boolean fresh = true;
                                        // seenEvents keeps a checkpoint roll from picking the same
                                        // event twice in one expedition.
                                        for (int i9 = 0; i9 < expedition.seenEvents.size(); i9++)
                                        {
                                            if (((Integer)expedition.seenEvents.elementAt(i9)).intValue() == event.id)
                                                fresh = false;
                                        }

                                        if (fresh)
                                            candidates.addElement(event);
                                    }
                                }
                            }

                            if (candidates.size() > 0)
                            {
                                Mission event = (Mission)candidates.elementAt(GameState.random(candidates.size()));
                                expedition.seenEvents.addElement(new Integer(event.id));
                                if (event.hasFlag(1))
                                    expedition.progress = previousProgress;
                                expedition.state = 2;
                                expedition.pendingEvents = new int[] {
                                    event.id
                                };
                                expedition.timer = 0;
                                expedition.frame = 0;
                                // The checkpoint is consumed only when an event was picked. With
                                // no candidates it stays in the list.
                                expedition.checkpoints.removeElementAt(checkpoint);
                            }
                        }
                    }
                    if (expedition.progress > mission.bestProgress)
                        mission.bestProgress = expedition.progress;
                    // Completion needs state 0, so a tick that queued an event postpones
                    // completion to a later tick.
                    if (expedition.state == 0 && expedition.progress == mission.getTotal())
                    {
                        expedition.finish();
                        if (expedition.phase == 0)
                        {
                            Mission completed = expedition.getMission();
                            game.battlefield.openArea(expedition.areaX, expedition.areaY);
                            // recalculate runs both before and after updateRoutes. Keep this order
                            // when changing the area-opening steps.
                            game.battlefield.recalculate();
                            game.battlefield.updateRoutes();
                            game.battlefield.recalculate();
                            game.battlefield.refreshTiles();
                            game.battlefield.updateBorders();
                            rebuildView();
                            game.showEvent(125, game.battlefield.areaNames[expedition.areaY][expedition.areaX]);
                            if (expedition.areaX == 0 && expedition.areaY == 0)
                                game.showEvent(124, null);
                            if (!game.hasShownEvent(141) && game.battlefield.slots[12].size() > 0)
                                game.showEvent(141, null);
                            if (completed.category == 6 && !game.hasShownEvent(150))
                                game.showEvent(150, null);
                            for (int i10 = 0; i10 < game.landmarks.length; i10++)
                            {
                                if (game.landmarks[i10].kind == 0)
                                {
                                    // Landmark cells map to areas by dividing by 3. A landmark at
                                    // (7, 4) belongs to area (2, 1).
                                    int areaX = game.landmarks[i10].x / 3;
                                    int areaY = game.landmarks[i10].y / 3;
                                    if (expedition.areaX == areaX && expedition.areaY == areaY)
                                        game.runScript(game.landmarks[i10].script, false, null, 0);
                                }
                            }

                            refreshStatus();
                        } else
                        if (expedition.phase == 2)
                        {
                            battle.Battlefield.uncover(game.battlefield.cells[expedition.areaY][expedition.areaX]);
                            if (!game.hasShownEvent(139))
                                game.showEvent(139, expedition.getMission().getName());
                        }
                        if (expedition.phase == 0 || expedition.phase == 2)
                        {
                            Topic topic = mission.getTopic();
                            if (topic != null)
                            {
                                for (int i11 = 0; i11 < game.topics.length; i11++)
                                {
                                    Topic other = game.topics[i11];
                                    if (other.maxLevel != 0)
                                    {
                                        // The mission's own topic gains 100 and has its cooldown
                                        // cleared. Every other topic with a nonzero maxLevel gains
                                        // 33, but only if its cooldown is 0; otherwise its
                                        // cooldown drops by one instead. Levels never exceed
                                        // maxLevel.
                                        int boost = 33;
                                        if (other == topic)
                                        {
                                            boost = 100;
                                            other.cooldown = 0;
                                        }
                                        if (other.cooldown == 0)
                                            other.level = GameState.min(boost + other.level, other.maxLevel);
                                        else
                                            other.cooldown = GameState.max(other.cooldown - 1, 0);
                                    }
                                }

                            }
                        }
                    } else
                    if (172800 <= expedition.elapsed)
                    {
                        int totalCost = 0;
                        for (int i12 = 0; i12 < expedition.members.size(); i12++)
                            totalCost += game.staff[((Integer)expedition.members.elementAt(i12)).intValue()].getCost();

                        game.vars.values[27] = expedition.leader;
                        game.showEvent(112, expedition.getMission().getName() + "\t" + game.staff[expedition.leader].name);
                        if (totalCost <= game.vars.funds[0])
                        {
                            game.showEvent(163, GameState.formatNumber((long)totalCost));
                            dialog = PageScreen.confirm(n.a(ralrarex.android.util.h.b("<0>\u3092\u652f\u6255\u3044\n\u63a2\u7d22\u3092\u7d9a\u884c\u3057\u307e\u3059"),
                                    "<0>", formatAmount("\u4e07\u5186", totalCost)), "\u306f\u3044\t\u3044\u3044\u3048");
                            dialog.requestCode = 102;
                            openDialog(dialog);
                        } else
                        {
                            game.showEvent(164, GameState.formatNumber((long)totalCost));
                            expedition.finish();
                        }
                    }
                } else
                if (expedition.mode == 4)
                {
                    boolean returned = false;
                    // Phase 1 returns only after 90 more ticks in values[10] state 2. Other phases
                    // return at once and clear every queued expedition.
                    if (expedition.phase == 1)
                    {
                        if (game.vars.values[10] == 2)
                        {
                            expedition.elapsed += 240;
                            if (21600 <= expedition.elapsed)
                            {
                                expedition.elapsed = 0;
                                game.beginReturn();
                                returned = true;
                            }
                        }
                    } else
                    {
                        openDialog(PageScreen.create(5));
                        applyStartScript();
                        returned = true;
                        game.expeditions.removeAllElements();
                    }
                    if (returned)
                        game.showMessage(0, "\u63a2\u7d22\u968a\u304c\u5e30\u9084\u3057\u307e\u3057\u305f");
                }
            } else
            if (expedition.state == 2)
            {
                expedition.timer++;
                // A pending event is resolved 40 ticks after it was queued.
                if (expedition.timer >= 40)
                {
                    Mission event = game.missions[expedition.pendingEvents[0]];
                    String missionName = expedition.getMission().getName();
                    String text = missionName + "\t" + game.staff[expedition.leader].name + "\t" + game.vars.names[0];
                    event.discovered = true;
                    game.currentEventId = event.id;
                    game.eventActive = 1;
                    if (!event.hasFlag(4))
                        game.showEvent(112, text);
                    if (event.startScript.length > 0)
                        game.runScript(event.startScript, false, text, 0);
                    boolean resolved;
                    // A met block condition runs blockedScript instead, leaves karma unchanged,
                    // and finishes the expedition when flag 1 is set.
                    if (event.blockConditions.length > 0 && game.meetsConditions(event.blockConditions))
                    {
                        game.runScript(event.blockedScript, false, text, 0);
                        if (!event.hasFlag(2))
                            expedition.recordResult(event.id, 0);
                        resolved = false;
                    } else
                    {
                        if (event.minLevel == -1)
                        {
                            game.runScript(event.resultScript, false, text, 0);
                            if (!event.hasFlag(2))
                            {
                                // count feeds the maxCount limit and also stops percentage events
                                // from firing again. Flag 2 skips both the count and the recorded
                                // result.
                                event.count++;
                                expedition.recordResult(event.id, 1);
                            }
                        } else
                        {
                            // In this branch minLevel is used as an index into game.staff. The
                            // recruit dialog is opened with request code 100.
                            Staff recruit = game.staff[event.minLevel];
                            if (recruit.joined == 0)
                                recruit.setStatus(1);
                            String recruitText = missionName + "\t" + recruit.name;
                            game.runScript(event.resultScript, false, recruitText, 0);
                            game.showEvent(107, recruitText);
                            dialog = new PageScreen(35);
                            dialog.requestCode = 100;
                            dialog.staff = recruit;
                            dialog.missionId = event.id;
                            dialog.expedition = expedition;
                            dialog.mission = event;
                            openDialog(dialog);
                        }
                        resolved = true;
                    }
                    game.eventActive = 0;
                    if (resolved)
                    {
                        if (event.karma > 0)
                            game.vars.values[26]++;
                        else
                        if (event.karma < 0)
                            game.vars.values[26]--;
                    } else
                    if (event.hasFlag(1))
                        expedition.finish();
                    expedition.state = 0;
                }
            }
        }

        // This runs on a day change and again when the clock crosses 43200, so twice per day.
        if (previousDay != game.vars.values[2] || previousDayTime < 43200 && 43200 <= game.vars.values[3])
        {
            battle.Tile spawnTiles[] = game.battlefield.tilesByFlag(50593920);
            for (int i2 = 0; i2 < spawnTiles.length; i2++)
            {
                // Only tiles that are unoccupied and unowned get their spawn timers reset.
                if (spawnTiles[i2].isOccupied() || spawnTiles[i2].getOwner() != -1)
                    continue;
                spawnTiles[i2].spawnCooldown = 10;
                spawnTiles[i2].spawnWait = 80;
            }
            
            battle.Tile patrolTiles[] = game.battlefield.tilesByFlag(54823040);
            for (int i2 = 0; i2 < patrolTiles.length; i2++)
            {
                if (patrolTiles[i2].isOccupied())
                    continue;
                boolean flag2 = false;
                for (int j2 = 0; j2 < GameState.neighborOffsets.length; j2++)
                {
                    int k2 = patrolTiles[i2].col + GameState.neighborOffsets[j2][0];
                    int l2 = patrolTiles[i2].row + GameState.neighborOffsets[j2][1];
                    // A tile next to a cell with flag 0x4000 keeps its current timers.
                    if (!game.battlefield.inBounds(k2, l2) || !game.battlefield.cells[l2][k2].hasFlag(0x4000))
                        continue;
                    flag2 = true;
                    break;
                }

                if (!flag2)
                {
                    patrolTiles[i2].spawnCooldown = 6;
                    patrolTiles[i2].spawnWait = 40;
                }
            }

        }
    }

    /**
     * Hit test over the tile grid. Columns step 50 to the left and rows step 15 left and 24 up.
     * Each cell is 50 × 25, and first or last rows and columns are widened by 25 toward the
     * outside. With a 240 × 240 screen and 2 rows, cell [0][0] covers x 170..244 and y 120..169.
     * The first hit in row-then-column order wins.
     */
    private battle.Unit unitAt(int i, int j)
    {
        int k = (Sprites.width() - 240) / 2;
        int l = (Sprites.height() - 240) / 2;
        int i1 = k + 175 + tiles.length * 10;
        for (int j1 = 0; j1 < tiles.length; j1++)
        {
            for (int k1 = 0; k1 < tiles[j1].length; k1++)
            {
                int l1 = i1 - (j1 * 15 + k1 * 50);
                int i2 = l + 143 - j1 * 24;
                if (tiles[j1][k1] != null)
                {
                    int j2 = 0;
                    if (j1 == 0)
                        j2 = 25;
                    int k2 = 0;
                    if (j1 == tiles.length - 1)
                    {
                        k2 = -25;
                        j2 = 25;
                    }
                    int l2 = 0;
                    if (k1 == 0)
                        l2 = 25;
                    int i3 = 0;
                    if (k1 == tiles[j1].length - 1)
                    {
                        i3 = -25;
                        l2 = 25;
                    }
                    l2 += 50;
                    j2 += 25;
                    if (ralrarex.android.f.a_2.a((l1 - 25) + i3, (i2 - 23) + k2, l2, j2, i, j, 1, 1))
                        return tiles[j1][k1];
                }
            }

        }
        return null;
    }

    static
    {
        phaseIndices = (new int[][] { {
            7, 8
        }, {
            40, 3
        }, {
            40, 3
        }, {
            0, 44
        }, {
            40, 3
        }, {
            0, 0
        }, {
            39, 38
        }, {
            0, 3
        }, {
            0, 3
        }, {
            0, 0
        }
    });
    }

}
