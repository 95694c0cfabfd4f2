package app.game;

import battle.Expedition;
import battle.Formation;
import battle.Projectile;
import battle.Unit;
import core.BoardState;
import app.data.Item;
import app.data.Mission;
import data.Route;
import java.util.Vector;
import ralrarex.android.util.MathUtil;

// Map screen of the battle.
public final class MapScreen extends BaseScreen {

    // ---- Fields ----
    public int mode;
    public int cursorX;
    // Game state
    private BoardState game;
    public Vector enemyList;
    private Expedition battleMap;
    private int stageIndex;
    private int idleCount;
    private int actionCount;
    private boolean flagged;
    private PageScreen dialog;
    private Route currentRoute;
    public static int viewWidth = 240;
    private int blinkTimer;

    // Runs one battle turn: moves projectiles, advances units and formations, and ends the battle.
    private void update(int inputState) {
        // Any Throwable, including the wrapped Exception built below, leaves through rethrow, so
        // callers never see a checked exception from this method.
        try {
            // internal_err records the last step reached, for the error message
            int internal_err = 0;
            try {
                game.audio.channels[1].play();
                // If the message count has not changed for more than 10 turns, an empty line is
                // appended. The next turn then sees a new count and resets idleCount, so a quiet
                // log gains a blank line about every 12 turns.
                internal_err = 2; if (game.messages.size() == actionCount) {
                    idleCount++;
                    if (idleCount > 10) {
                        game.messages.addElement("");
                    }
                } else {
                    actionCount = game.messages.size();
                    idleCount = 0;
                }
                // The log keeps at most 4 lines, dropping the oldest from the front. For example,
                // 6 lines lose the first 2. actionCount is set to the new size so the trim is not
                // counted as new activity on the next turn.
                if (game.messages.size() > 4) {
                    int remove = game.messages.size() - 4;
                    for (int j = 0; j < remove; j++) {
                        game.messages.removeElementAt(0);
                    }
                    actionCount = 4;
                    idleCount = 0;
                }
                internal_err = 3; for (int i = 0; i < game.units.size(); i++) {
                    ((Unit) game.units.elementAt(i)).getUnitDef().refresh();
                }
                // Projectiles are walked from the end because removeElementAt shifts the later
                // elements down. Going backwards keeps every index not yet visited valid.
                internal_err = 4; for (int i = game.projectiles.size() - 1; i >= 0; --i) {
                    Projectile pr = (Projectile) game.projectiles.elementAt(i);
                    internal_err = 5; Item it = game.itemTypes[pr.typeIndex];
                    boolean isBlast = it.weight == 4;
                    internal_err = 6; pr.posX += pr.speedX;
                    pr.posY += pr.speedY;
                    pr.height += pr.heightSpeed;
                    // A projectile that drops below height -15 is removed. A weight 3 projectile
                    // first leaves a marker where it lands.
                    internal_err = 7; if (pr.height < -15.0f) {
                        if (game.itemTypes[pr.typeIndex].weight == 3) {
                            game.addMarker(-1, (int) pr.posX, (int) pr.posY, 8, (int) pr.posY + 3);
                        }
                        game.projectiles.removeElementAt(i);
                        internal_err = 7;
                        continue;
                    }
                    // slots chooses the frame rule. With 1, the frame follows vertical speed:
                    // above 0.5 gives 1, from -0.5 to 0.5 gives 2, from -1.5 to -0.5 gives 3, and
                    // below -1.5 gives 4. With 0, the frame loops modulo the entry's recovery
                    // value, so a value of 4 gives 0,1,2,3,0. With 2, it advances through clampMax
                    // with the last frame as the limit. A recovery value of 0 under rule 0 throws
                    // ArithmeticException, reported as err=8.
                    internal_err = 8; if (it.slots == 1) {
                        if (pr.heightSpeed > 0.5f) {
                            pr.frame = 1;
                        } else if (pr.heightSpeed < -1.5f) {
                            pr.frame = 4;
                        } else {
                            if (pr.heightSpeed < -0.5f) {
                                pr.frame = 3;
                            } else {
                                pr.frame = 2;
                            }
                        }
                    } else if (it.slots == 0) {
                        pr.frame = (pr.frame + 1) % game.itemTable.entries[it.price].getRecoveryValue();
                    } else if (it.slots == 2) {
                        pr.frame = BoardState.clampMax(pr.frame + 1, game.itemTable.entries[it.price].getRecoveryValue() - 1);
                    }
                    // Gravity of 0.35 per turn applies only to weights 1 and 3. It is applied
                    // after the frame is chosen, so the frame reflects the speed before this
                    // turn's pull.
                    internal_err = 9; if (it.weight == 1 || it.weight == 3) {
                        pr.heightSpeed -= 0.35f;
                    }
                    // Projectiles outside x from -240 to 240 are dropped without dealing damage.
                    internal_err = 10; if (pr.posX < -240.0f || 240.0f < pr.posX) {
                        game.projectiles.removeElementAt(i);
                        continue;
                    }
                    // A projectile with 0 damage never hits anything. Otherwise delay counts down
                    // by one each turn and hits are only checked once it reaches 0.
                    internal_err = 11; if (pr.damage != 0) {
                        internal_err = 12; pr.delay = BoardState.clampMin(pr.delay - 1, 0);
                        if (pr.delay <= 0) {
                            // The target side is the opposite of the projectile's side. Side 1
                            // aims at 0, and any other side aims at 1.
                            internal_err = 13; int who = 1;
                            if (pr.side == 1) {
                                who = 0;
                            }
                            internal_err = 14; Formation target = game.findFormation(who, 0, pr.target);
                            if (target != null) {
                                // A blast strikes units within 45 ahead of it: side 1 units in
                                // [posX-45, posX) and side 0 units in [posX, posX+45). Each unit
                                // hit takes a third of the remaining damage, or all of it once a
                                // third rounds to 0. With 10 damage, units take 3, 2, 1, 1, 1 and
                                // 2.
                                internal_err = 15; if (isBlast) {
                                    internal_err = 16; int z = 0;
                                    while (z < target.slots.size() && pr.damage > 0) {
                                        Unit tu = (Unit) target.slots.elementAt(z);
                                        boolean inRange = false;
                                        if (tu.side == 1 && pr.posX - 45.0f <= tu.posX && tu.posX < pr.posX) {
                                            inRange = true;
                                        }
                                        if (tu.side == 0 && pr.posX <= tu.posX && tu.posX < pr.posX + 45.0f) {
                                            inRange = true;
                                        }
                                        if (inRange) {
                                            int dmg = pr.damage / 3;
                                            if (dmg == 0 && pr.damage > 0) {
                                                dmg = pr.damage;
                                            }
                                            tu.takeDamage(dmg, null);
                                            pr.damage = BoardState.clampMin(pr.damage - dmg, 0);
                                        }
                                        ++z;
                                    }
                                    // The blast projectile stays alive. It strikes again with its
                                    // leftover damage when the delay runs back down to 0, three
                                    // turns later.
                                    internal_err = 17; pr.delay = 3;
                                } else if (it.weight == 3) {
                                    internal_err = 18; int z = 0;
                                    while (z < target.slots.size()) {
                                        Unit tu = (Unit) target.slots.elementAt(z);
                                        boolean inRange2 = false;
                                        if (pr.posX - 6.0f <= tu.posX && tu.posX < pr.posX + 6.0f) {
                                            inRange2 = true;
                                        }
                                        if (inRange2) {
                                            int def = game.getDefense(tu.getUnitDef());
                                            boolean hitCommander = pr.posY - pr.height > tu.posY - def - 5.0f;
                                            if (hitCommander) {
                                                game.addMarker(-1, (int) tu.posX, (int) tu.posY - 8, 8, (int) tu.posY + 3);
                                                tu.takeDamage(pr.damage, null);
                                                game.projectiles.removeElementAt(i);
                                            }
                                        }
                                        ++z;
                                    }
                                } else {
                                    // Other projectiles only test the formation's first unit. They
                                    // hit once they have reached that unit's x from the facing
                                    // direction: x at or right of the unit for side 1, at or left
                                    // of it for side 0. Units of any other side are never hit.
                                    internal_err = 20; Unit tu = (Unit) target.slots.firstElement();
                                    boolean hitCommander;
                                    if (tu.side == 1 && tu.posX <= pr.posX) {
                                        hitCommander = true;
                                    } else if (tu.side != 0 || pr.posX > tu.posX) {
                                        hitCommander = false;
                                    } else {
                                        hitCommander = true;
                                    }
                                    if (hitCommander) {
                                        int dmgAmount = pr.damage;
                                        if (it.weight == 3) {
                                            game.addMarker(-1, (int) tu.posX, (int) tu.posY - 8, 8, (int) tu.posY + 3);
                                        }
                                        tu.takeDamage(dmgAmount, null);
                                        game.projectiles.removeElementAt(i);
                                    }
                                }
                            }
                            internal_err = 23;
                        }
                    }
                }
                // Both sides are handled in the same order, A then B, in every pass below.
                internal_err = 24; Vector[] formGroups = {game.formationsA, game.formationsB};
                // All units act before any leader avoids collision, and all of that happens before
                // any unit updates. Each phase therefore sees the finished results of the previous
                // one. k is the unit's slot index in its formation.
                internal_err = 25; for (int i = 0; i < formGroups.length; i++) {
                    for (int j = 0; j < formGroups[i].size(); j++) {
                        Formation f = (Formation) formGroups[i].elementAt(j);
                        for (int k = 0; k < f.slots.size(); k++) {
                            ((Unit) f.slots.elementAt(k)).act(k);
                        }
                    }
                }
                // When flagged, fleeing reserve units also act and update, using index -1 because
                // they belong to no formation.
                if (flagged) {
                    for (int i = 0; i < game.reserveUnits.size(); i++) {
                        Unit u = (Unit) game.reserveUnits.elementAt(i);
                        if (u.fleeing) {
                            u.act(-1);
                        }
                    }
                }
                // Only each formation's first unit runs collision avoidance.
                internal_err = 26; for (int i = 0; i < formGroups.length; i++) {
                    for (int j = 0; j < formGroups[i].size(); j++) {
                        Unit leader = (Unit) ((Formation) formGroups[i].elementAt(j)).slots.firstElement();
                        leader.avoidCollision();
                    }
                }
                internal_err = 27; for (int i = 0; i < formGroups.length; i++) {
                    for (int j = 0; j < formGroups[i].size(); j++) {
                        Formation f = (Formation) formGroups[i].elementAt(j);
                        for (int k = 0; k < f.slots.size(); k++) {
                            ((Unit) f.slots.elementAt(k)).update(k);
                        }
                    }
                }
                if (flagged) {
                    for (int i = 0; i < game.reserveUnits.size(); i++) {
                        Unit u = (Unit) game.reserveUnits.elementAt(i);
                        if (u.fleeing) {
                            u.update(-1);
                        }
                    }
                }
                // A side with more than one formation, facing at least one enemy formation, folds
                // any formation with no enemy in its column into its nearest own formation.
                internal_err = 28; for (int i = 0; i < formGroups.length; i++) {
                    Vector ours = formGroups[i];
                    Vector opp = formGroups[(i + 1) % 2];
                    if (ours.size() > 1 && opp.size() != 0) {
                        // Walking backwards keeps the remaining indexes valid if moveUnits removes
                        // a formation from ours.
                        internal_err = 29; for (int j = ours.size() - 1; j >= 0; --j) {
                            internal_err = 30; Formation sf = (Formation) ours.elementAt(j);
                            internal_err = 31; int enemySide = 1;
                            if (sf.side == 1) {
                                enemySide = 0;
                            }
                            if (game.findFormation(enemySide, 0, sf.column) == null) {
                                internal_err = 32; int bestDist = Integer.MAX_VALUE;
                                int bestIdx = -1;
                                for (int k = 0; k < ours.size(); k++) {
                                    if (k != j) {
                                        Formation candidate = (Formation) ours.elementAt(k);
                                        // The score weights column distance by 10 and adds the
                                        // candidate's size, so distance dominates and smaller
                                        // formations win ties. From column 3, a size-3 formation
                                        // at column 2 scores 13 and a size-1 formation at column 4
                                        // scores 11, so column 4 is chosen.
                                        int dist = Math.abs(sf.column - candidate.column) * 10 + candidate.slots.size();
                                        if (dist < bestDist) {
                                            bestDist = dist;
                                            bestIdx = k;
                                        }
                                    }
                                }
                                internal_err = 33; if (bestIdx != -1) {
                                    Formation reinf = (Formation) ours.elementAt(bestIdx);
                                    sf.slots.size();
                                    game.moveUnits(sf, reinf);
                                }
                            }
                        }
                        internal_err = 35;
                    }
                }
                // A formation with no enemy in its column moves to the first enemy column not
                // already covered by its own side. If every such column is covered, sameCol ends
                // as the last enemy formation and it moves there. If the enemy has no formations,
                // its column is kept.
                for (int i = 0; i < formGroups.length; i++) {
                    for (int j = formGroups[i].size() - 1; j >= 0; --j) {
                        Formation f = (Formation) formGroups[i].elementAt(j);
                        int enemyGroup = 1;
                        if (f.side == 1) {
                            enemyGroup = 0;
                        }
                        Formation sameCol = game.findFormation(enemyGroup, 0, f.column);
                        if (sameCol == null) {
                            Vector target = formGroups[(i + 1) % 2];
                            for (int k = 0; k < target.size(); k++) {
                                sameCol = (Formation) target.elementAt(k);
                                if (game.findFormation(f.side, 0, sameCol.column) == null) {
                                    break;
                                }
                            }
                            if (sameCol != null) {
                                f.column = sameCol.column;
                            }
                        }
                    }
                }
                // The battle ends when either side has no formations. The result message shows
                // once, at blinkTimer 0: 13 when B is empty, 14 otherwise. The outcome is settled
                // 60 turns later.
                internal_err = 36; boolean battleOver = false;
                if (game.formationsA.size() == 0 || game.formationsB.size() == 0) {
                    battleOver = true;
                }
                if (battleOver) {
                    if (blinkTimer == 0) {
                        if (game.formationsB.size() == 0) {
                            game.showMessage(13);
                        } else {
                            game.showMessage(14);
                        }
                    }
                    ++blinkTimer;
                    if (blinkTimer >= 60) {
                        game.pendingMessages.removeAllElements();
                        Mission stage = game.missions[stageIndex];
                        boolean playerEmpty;
                        if (game.units.size() == 0) {
                            playerEmpty = true;
                        } else {
                            playerEmpty = false;
                        }
                        boolean hasCasualties = game.previousUnits.size() < battleMap.members.size();
                        // Each row holds a value matched against vars.intValues[34], followed by
                        // the pair given as the bonus reward when it matches. The last row's key
                        // is also compared in the flag 8 branch below.
                        int[][] loot = {
                                {0, 48, 1},
                                {1, 102, 1},
                                {2, 101, 1},
                                {3, 45, 1},
                                {4, 100, 1},
                                {5, 97, 1},
                                {6, 58, 1},
                                {7, 99, 1},
                                {9, 59, 1},
                                {10, 96, 1},
                                {12, 46, 1},
                                {13, 98, 1},
                                {15, 66, 1}
                        };
                        int[][] result = null;
                        if (playerEmpty) {
                            // Each reward entry uses its base value, scaled by MathUtil.scale only
                            // when rewardLevel is above 0. Only positive amounts are kept. Entry i
                            // gets key i-2, so the first two entries get negative keys and later
                            // go to the special list.
                            int power = currentRoute.getAdjustedPower(game.missions[stageIndex].parent.category == 2);
                            Vector rewards = new Vector();
                            for (int i = 0; i < currentRoute.rewardValues.length; i++) {
                                int amount = currentRoute.rewardValues[i];
                                if (currentRoute.rewardLevel > 0) {
                                    amount = MathUtil.scale(currentRoute.rewardValues[i], currentRoute.rewardRates[i],
                                            currentRoute.rewardLevel, power, 0);
                                }
                                if (amount > 0) {
                                    rewards.addElement(new int[]{i - 2, amount});
                                }
                            }
                            result = new int[rewards.size()][];
                            for (int i = 0; i < result.length; i++) {
                                result[i] = (int[]) rewards.elementAt(i);
                            }
                            // Routes with flag 1 replace the whole list. The -1 entry is worth
                            // vars.intValues[34]*5000+5000, for example 20000 when the value is 3.
                            // The bonus pair is placed first when a loot row matches.
                            if (currentRoute.hasFlag(1)) {
                                boolean found = false;
                                int[] bonusUnit = null;
                                for (int i = 0; i < loot.length; i++) {
                                    if (loot[i][0] == game.vars.intValues[34]) {
                                        found = true;
                                        bonusUnit = new int[]{loot[i][1], loot[i][2]};
                                        break;
                                    }
                                }
                                int[] goldReward = new int[]{-1, game.vars.intValues[34] * 5000 + 5000};
                                if (!found) {
                                    result = new int[][]{goldReward};
                                } else {
                                    result = new int[][]{bonusUnit, goldReward};
                                }
                            }
                        }
                        for (int i = 0; i < battleMap.members.size(); i++) {
                            Integer memberId = (Integer) battleMap.members.elementAt(i);
                            Unit newUnit = game.getUnitById(memberId.intValue(), enemyList);
                            Unit prevUnit = null;
                            for (int j = 0; j < game.previousUnits.size(); j++) {
                                prevUnit = (Unit) game.previousUnits.elementAt(j);
                                if (prevUnit.unitIndex != newUnit.unitIndex) {
                                    break;
                                }
                                prevUnit = null;
                            }
                            if (prevUnit == null) {
                                newUnit.hp = 1;
                            } else {
                                newUnit.hp = prevUnit.hp;
                            }
                        }
                        // Previous units then copy their hp onto the matching units, so their
                        // recorded hp wins over the values set in the loop above.
                        for (int i = 0; i < game.previousUnits.size(); i++) {
                            Unit prevUnit = (Unit) game.previousUnits.elementAt(i);
                            int idx = prevUnit.unitIndex;
                            Unit target = game.getUnitById(idx, enemyList);
                            target.hp = prevUnit.hp;
                        }
                        // Each reserve id opens one screen titled with its message text. The list
                        // is cleared afterwards so the screens are not queued again.
                        for (int i = 0; i < battleMap.reserves.size(); i++) {
                            int reinforcements = ((Integer) battleMap.reserves.elementAt(i)).intValue();
                            PageScreen loadScreen = new PageScreen(40);
                            loadScreen.title = game.messageTexts[reinforcements];
                            onTouch(loadScreen);
                        }
                        battleMap.reserves.removeAllElements();
                        if (result != null && result.length > 0) {
                            PageScreen lootScreen = new PageScreen(29);
                            lootScreen.rewardSource = stage.parent;
                            Vector specialRewards = new Vector();
                            Vector normalRewards = new Vector();
                            // Negative keys go to selections in reverse order, because each is
                            // inserted at the front. Other keys keep their order in draftWave.
                            for (int i = 0; i < result.length; i++) {
                                if (result[i][0] < 0) {
                                    specialRewards.insertElementAt(result[i], 0);
                                } else {
                                    normalRewards.addElement(result[i]);
                                }
                            }
                            lootScreen.selections = specialRewards;
                            lootScreen.draftWave = normalRewards;
                            onTouch(lootScreen);
                        }
                        game.setCurrentStage(game.getCurrentStage());
                        String stageName = game.vars.strValues[0] + "\t" + currentRoute.name;
                        if (playerEmpty) {
                            battleMap.buildPanel();
                            battleMap.addSchedule(stage.missionId, 1);
                            // result is never null here, because the playerEmpty branch above
                            // always assigns it.
                            for (int i = 0; i < result.length; i++) {
                                battleMap.schedules.addElement(new int[]{-1, result[i][0], result[i][1]});
                            }
                            // The flag 8 branch compares vars.intValues[34] with the last loot
                            // key. If equal, it sends 182 and 180. If below, it sends 179. If
                            // above, it shows one of two screen sequences: the first runs at most
                            // once, guarded by intValues[38], and the second sets
                            // saveData.intValues[17] and saves.
                            if (stage.parent.hasFlag(8)) {
                                game.vars.intValues[27] = battleMap.timeLimit;
                                if (loot[loot.length - 1][0] == game.vars.intValues[34]) {
                                    game.sendMessage(182, null);
                                    game.sendMessage(180, null);
                                } else if (game.vars.intValues[34] < loot[loot.length - 1][0]) {
                                    game.sendMessage(179, null);
                                } else if (game.saveData.intValues[17] != 0 || game.vars.intValues[34] < 39) {
                                    if (game.vars.intValues[38] == 0) {
                                        onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                                "\u3042\u3001\u4eca\u5012\u3057\u305f\u6575\u304c\u30d8\u30f3\u30c6\u30b3\u306a\u7bb1\u3092\u843d\u3068\u3057\u3066\u3044\u304d\u307e\u3057\u305f!!",
                                                null));
                                        onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                                "\u7bb1\u306e\u4e0a\u306b\uff8e\uff9e\uff80\uff9d\u304c\u4ed8\u3044\u3066\u307e\u3059\u306d\u3002\n\u65e9\u901f\u62bc\u3057\u3066\u307f\u307e\u3057\u3087\u3046\u3002",
                                                null));
                                        onTouch(PageScreen.withLevel(10));
                                        onTouch(PageScreen.ofName("\u9ad8\u901f\u6226\u95d8\u304c\u6709\u52b9\u306b\u306a\u308a\u307e\u3057\u305f"));
                                        onTouch(PageScreen.withLevel(10));
                                        onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                                "\u4f55\u304b\u304c\u8d77\u304d\u305f\u307f\u305f\u3044\u3067\u3059\u304c\u2026\u3002\n\u3042!!\u3088\u304f\u898b\u308b\u3068\u3001\u7bb1\u306b\u8aac\u660e\u304c\u66f8\u3044\u3066\u3042\u308a\u307e\u3057\u305f\u3002",
                                                null));
                                        onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                                "\u300c\u3053\u306e\uff8e\uff9e\uff80\uff9d\u3092\u62bc\u3059\u3068\u3001\u7121\u9650\u7e26\u7a74\u306e\u6226\u95d8\u6642\u306b\u5de6\uff7f\uff8c\uff84\uff77\uff70\u304c\u9ad8\u901f\uff8e\uff9e\uff80\uff9d\u306b\u306a\u308a\u307e\u3059\u3002",
                                                null));
                                        onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                                "\u7121\u9650\u7e26\u7a74\u4ee5\u5916\u306e\u6226\u95d8\u3067\u306f\u4f7f\u7528\u51fa\u6765\u307e\u305b\u3093\u306e\u3067\u3054\u6ce8\u610f\u304f\u3060\u3055\u3044\u300d\n\u3068\u306e\u4e8b\u3067\u3057\u305f\u3002",
                                                null));
                                        onTouch(PageScreen.withLevel(5));
                                        game.vars.intValues[38] = 1;
                                    }
                                    game.sendMessage(181, null);
                                } else {
                                    onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                            "\u3042\u3001\u4eca\u5012\u3057\u305f\u6575\u304c\u30d8\u30f3\u30c6\u30b3\u306a\u7bb1\u3092\u843d\u3068\u3057\u3066\u3044\u304d\u307e\u3057\u305f!!",
                                            null));
                                    onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                            "\u7bb1\u306e\u4e0a\u306b\uff8e\uff9e\uff80\uff9d\u304c\u4ed8\u3044\u3066\u307e\u3059\u306d\u3002\n\u65e9\u901f\u62bc\u3057\u3066\u307f\u307e\u3057\u3087\u3046\u3002",
                                            null));
                                    onTouch(PageScreen.withLevel(10));
                                    onTouch(PageScreen.ofName("\u304a\u307e\u3051\u30e2\u30fc\u30c9\u304c\u8ffd\u52a0\u3055\u308c\u307e\u3057\u305f"));
                                    onTouch(PageScreen.withLevel(10));
                                    onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                            "\u4f55\u304b\u304c\u8d77\u304d\u305f\u307f\u305f\u3044\u3067\u3059\u304c\u2026\u3002\n\u3042!!\u3088\u304f\u898b\u308b\u3068\u3001\u7bb1\u306b\u8aac\u660e\u304c\u66f8\u3044\u3066\u3042\u308a\u307e\u3057\u305f\u3002",
                                            null));
                                    onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                            "\u300c\u3053\u306e\uff8e\uff9e\uff80\uff9d\u3092\u62bc\u3059\u3068\u3001\u65b0\u3057\u304f\n\uff79\uff9e\uff70\uff91\u3092\u59cb\u3081\u308b\u6642\u306b\u3001\u304a\u307e\u3051\uff93\uff70\uff84\uff9e\u304c\u9078\u3079\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002",
                                            null));
                                    onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                            "\u304a\u307e\u3051\uff93\uff70\uff84\uff9e\u3067\u306f\u3001\uff79\uff9e\uff70\uff91\u3092\u9032\u3081\u3066\u4ef2\u9593\u306b\u306a\u308b\u4f4f\u6c11\u306e\u307b\u3068\u3093\u3069\u304c\u3001\u6700\u521d\u306e\u4f4f\u6c11\u306e\u59ff\u306b\u306a\u308a\u307e\u3059\u3002",
                                            null));
                                    onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                            "\u306a\u304a\u3001\u304a\u307e\u3051\uff93\uff70\uff84\uff9e\u3067\u306f\uff8a\uff72\uff7d\uff7a\uff71\u306b\u767b\u9332\u304c\u51fa\u6765\u307e\u305b\u3093\u306e\u3067\u6ce8\u610f\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u300d\n\u3068\u306e\u4e8b\u3067\u3057\u305f\u3002",
                                            null));
                                    onTouch(PageScreen.withLevel(5));
                                    onTouch(PageScreen.fromLines(battleMap.timeLimit,
                                            "\u305d\u308c\u306b\u3057\u3066\u3082\u3001\u3053\u306e\u7e26\u7a74\u306f\u672c\u5f53\u306b\u5e95\u304c\u7121\u3044\u3088\u3046\u3067\u3059\u3002\n\u3053\u308c\u304b\u3089\u3069\u3046\u3057\u307e\u3057\u3087\u3046\u304b\u3002",
                                            null));
                                    game.saveData.intValues[17] = 1;
                                    game.saveProgress();
                                }
                                // The counter advances after the comparison above. The best value
                                // and its name are recorded only when vars.intValues[37] is 0.
                                game.vars.intValues[34]++;
                                if (game.vars.intValues[37] == 0 && game.vars.intValues[34] > game.saveData.intValues[15]) {
                                    game.saveData.strValues[16] = game.vars.strValues[0];
                                    game.saveData.intValues[15] = game.vars.intValues[34];
                                }
                                dialog = PageScreen.ofNameAndTitle("\u6b21\u306e\u968e\u5c64\u3078\u9032\u307f\u307e\u3059\u304b\uff1f",
                                        "\u306f\u3044\t\u3044\u3044\u3048");
                                dialog.lastIndex = 103;
                                onTouch(dialog);
                                // This return skips the cleanup below. The lists, reserves and
                                // overlay stay as they are while the answer to dialog 103 is
                                // pending.
                                return;
                            }
                            // Message 117 is sent when fewer previous units remain than members,
                            // 118 otherwise. Both name the stage.
                            if (hasCasualties) {
                                game.sendMessage(117, stageName);
                            } else {
                                game.sendMessage(118, stageName);
                            }
                            stage.score++;
                            if (stage.penalties != null) {
                                game.runEvents(stage.penalties, false, stageName, 0);
                            }
                        }
                        // Fleeing reserve units must be checked before reserveUnits is cleared a
                        // few lines below.
                        boolean kingPresent = false;
                        for (int j = 0; j < game.reserveUnits.size(); j++) {
                            Unit reserveUnit = (Unit) game.reserveUnits.elementAt(j);
                            if (reserveUnit.fleeing) {
                                kingPresent = true;
                            }
                        }
                        game.reserveUnits.removeAllElements();
                        game.previousUnits.removeAllElements();
                        game.units.removeAllElements();
                        game.messages.removeAllElements();
                        game.formationsA.removeAllElements();
                        game.formationsB.removeAllElements();
                        // After every battle list is emptied, reserveUnits is replaced by the
                        // enemyList vector itself, not by a copy.
                        game.reserveUnits = enemyList;
                        // When units remain, message 185 or 116 is sent, then a schedule with 0 is
                        // added and dispatched.
                        if (!playerEmpty) {
                            if (kingPresent) {
                                game.sendMessage(185, stageName);
                            } else {
                                game.sendMessage(116, stageName);
                            }
                            battleMap.addSchedule(stage.missionId, 0);
                            battleMap.dispatch();
                        }
                        setMode(0);
                        // The overlay is released and dropped so the next battle starts without
                        // one.
                        if (game.overlay != null) {
                            game.overlay.release();
                        }
                        game.overlay = null;
                        return;
                    }
                }
                // Input is read only when inputState is 0 and no battle result has just been
                // handled.
                internal_err = 37; if (inputState != 0) return;
                // The retreat dialog (104) is offered only while not flagged. Flag 45 sets
                // vars.intValues[36] to 2 and returns, while flag 46 sets it to 1.
                if (game.hasFlag(44) && !flagged) {
                    dialog = PageScreen.ofNameAndTitle("\u6226\u95d8\u304b\u3089\u9000\u5374\u3057\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048");
                    dialog.lastIndex = 104;
                    onTouch(dialog);
                    return;
                }
                if (game.hasFlag(45)) {
                    game.vars.intValues[36] = 2; applyLayout(mode);
                    return;
                }
                if (game.hasFlag(46)) {
                    game.vars.intValues[36] = 1; applyLayout(mode);
                }
            } catch (Exception e) {
                // The message carries the last step marker reached. For example, err=14 means the
                // failure happened in or after the findFormation lookup for a projectile and
                // before the damage step.
                throw new Exception("(UPD EXCEPTION=" + e.toString() + ",err=" + internal_err + ")");
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

}
