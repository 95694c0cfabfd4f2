package app.game;

import battle.Expedition;
import battle.Tile;
import battle.Unit;
import core.GameState;
import app.data.Character;
import app.data.Location;
import app.data.Mission;
import app.data.Mood;
import app.data.Project;
import app.data.Skill;
import app.data.Skill2;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.res.ResourceLoader;
import ralrarex.android.ui.Chart;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ImageSet;
import ralrarex.android.ui.Input;
import ralrarex.android.util.Bits;
import ralrarex.android.util.Platform;
import ralrarex.android.util.Strings;

/**
 * This page screen changes with screenId. Fields set by the caller (screenId, cursor2, cursor3,
 * cursor4, data, coords, assets, entryIds, checked, items, rows) act as its inputs.
 */
public final class PageScreen extends BaseScreen
{
    private static final int[] levelCaps = { 100, 100, 500, 500, 100, 1000000, 400, 500, 200, 200, 200, 1000000 };
    // Multipliers applied to each status total before it is shown.
    private static final int[] costTable = { 1, 10, 10000, 800, 50, 1, 5000, 1000, 1000, 1000, 10, 1 };
    private static final int[] categoryEnds = { 6, 12 };
    private static final int[] counts = { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1 };

    public int choice;
    public int delayCount;
    private GameState gameState;
    private Input input;
    private Board board;
    private int listCursor;
    private int scrollOffset;
    private int[] animFrames;
    private String[] itemNames;
    private int animStep;
    private ImageSet[] panels;
    private String[] descriptions;
    private long[] maxValues;
    private long[] currentValues;
    private int activeSlot;
    private int[][][] buildGrid;
    private int frame;
    private Chart chartWidget;
    private int[][] rows;
    private String[] choices;
    private String title;
    private int[] imageIndex;
    public int countdown;
    public int cursorY;
    public int cursor2;
    public Unit cursor3;
    public Tile cursor4;
    public Skill item;
    public Mood data;
    public Character assets;
    public int[] coords;
    public Expedition animator;
    public Mission assets2;
    public Skill2 cache;
    public int[] entryIds;
    public int[] levels;
    public int[] costs;
    public Vector items;
    public Vector entries;
    public boolean[] checked;
    public ImageSet cardPanel;
    public int pageNo= 0;
    public int pageCount= 0;

    public int lastIndex= -1;
    public int done= -1;

    public boolean active;
    public int screenId;
    private int cursor;
    private int lastX;
    private int height;

    @Override
    public final boolean prepare() throws IOException
    {
        super.prepare();
        listCursor= 0;
        gameState= GameState.getInstance();
        input= Input.getInstance();
        board= Board.getInstance();
        input.clear();
        animStep= -1;
        frame= 0;
        // This vector is shared by several branches below and starts empty on every call.
        Vector vector= new Vector();
        int i= slotLayouts[screenId][0];
        int j= slotLayouts[screenId][1];
        // Interactive screens always take point code 19 as the first point, whatever the layout
        // says.
        if (isInteractive())
        {
            i= 19;
        }
        addPoint(GameState.pointCodes[i], GameState.pointCodes[j]);
        if (screenId == 2)
        {
            rows= null;
            addPoint(9, 1);
            if (gameState.inventory.itemLists[12].size() > 0)
            {
                addPoint(13, 1);
            }
            addPoint(10, 1);
            if (Bits.isSet(gameState.stats.counters[18], 8))
            {
                addPoint(19, 1);
            }
            addPoint(15, 1);
            addPoint(12, 1);
            addPoint(0, 1);
        }
        else if (screenId == 3)
        {
            addPoint(20, 1);
            addPoint(30, 1);
            addPoint(21, 1);
        }
        else if (screenId == 4)
        {
            Vector lists[]= new Vector[3];
            for (int k= 0; k < lists.length; k++)
            {
                lists[k]= new Vector();
            }
            // The loop bound comes from skillCounts, so skills, trained and deployed must be at
            // least that long.
            for (int k= 0; k < gameState.skillCounts.length; k++)
            {
                Location location= gameState.skills[k].getData();
                // A skill flagged 1 goes to the first list whatever its category, once trained. An
                // untrained one still falls through to the category checks.
                if (location.hasFlag(1) && gameState.trained[k])
                {
                    lists[0].addElement(new Integer(k));
                } else
                {
                    if (location.category == 2 && gameState.trained[k])
                    {
                        lists[0].addElement(new Integer(k));
                        continue;
                    }
                    if (location.category == 3 && gameState.deployed[k])
                    {
                        lists[1].addElement(new Integer(k));
                        continue;
                    }
                    if (location.category == 4 && gameState.deployed[k])
                    {
                        lists[2].addElement(new Integer(k));
                    }
                }
            }
            items= new Vector();
            for (int k= 0; k < lists.length; k++)
            {
                items.addElement(GameState.toIntArray(lists[k]));
            }
            // A point is only enabled when its list has entries.
            int pointIds[] = { 16, 17, 18
            };
            for (int k= 0; k < pointIds.length; k++)
            {
                int enabled= ((int[])items.elementAt(k)).length == 0 ? 0 : 1;
                addPoint(pointIds[k], enabled);
            }
        }
        else if (screenId == 6)
        {
            addPoint(1, 1);
            addPoint(2, 1);
            addPoint(3, 1);
            addPoint(4, 1);
            addPoint(5, 1);
        }
        else if (screenId == 43)
        {
            addPoint(23, 1); 
            addPoint(24, 1); 
            addPoint(25, 1); 
            addPoint(26, 1); 
            addPoint(27, 1); 
            addPoint(22, 1); 
            lastX= 0;
            // rows must already be filled when screen 43 is prepared, or this throws. Each row
            // takes 25 pixels plus a 3-pixel margin, so 4 rows on a 320-pixel screen leave a
            // height of 217.
            height= screen.getHeight() - (rows.length * 25 + 3);
            levels= new int[6];
        }
        else
        if (screenId == 5)
        {
            addPoint(28, 1); 
            addPoint(29, 1); 
        }
        else if (screenId == 9)
        {
            chartWidget= new Chart();
            // Compact platforms get a narrower chart with 6 columns and no margin. cursor2 must
            // index a portrait.
            if (Platform.isCompact())
            {
                chartWidget.setSize(146F, 124F);
                chartWidget.setColumns(6);
            } else
            {
                chartWidget.setSize(186F, 124F);
                chartWidget.setColumns(8);
                chartWidget.setMargin(10);
            }
            chartWidget.setColor(Graphics.rgb(30, 30, 30));
            chartWidget.setData(gameState.portraits[cursor2]);
            chartWidget.refresh();
        }
        else if (screenId == 10)
        {
            initText("\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u4e2d", "");
        }
        else if (screenId == 13)
        {
            long values[]= new long[12];
            descriptions= new String[12];
            maxValues= new long[12];
            currentValues= new long[12];
            values[0]= gameState.stats.totals[0];
            values[1]= gameState.stats.counters[19];
            for (int k= 0; k < gameState.sideProjects.length; k++)
            {
                if (gameState.sideProjects[k].bonusRate == 2)
                {
                    values[2]++;
                }
            }
            values[3]= gameState.getTotalCount();
            for (int k= 0; k < gameState.sideProjects.length; k++)
            {
                if (gameState.sideProjects[k].bonusRate == 2)
                {
                    values[4] += gameState.sideProjects[k].modifier;
                }
            }
            for (int k= 0; k < gameState.tallies.length; k++)
            {
                values[6] += gameState.tallies[k];
            }
            for (int k= 0; k < gameState.characters.length; k++)
            {
                if (gameState.characters[k].isVoiced())
                {
                    values[7]++;
                }
            }
            for (int k= 0; k < gameState.skills.length; k++)
            {
                if (gameState.skillActive[k] && gameState.skills[k].getData().hasFlag(1))
                {
                    values[8]++;
                }
            }

            for (int k= 0; k < gameState.skills.length; k++)
            {
                if (gameState.skillActive[k] && gameState.skills[k].type == 2)
                {
                    values[9]++;
                }
            }

            values[10]= gameState.stats.counters[29];
            for (int k= 0; k < values.length; k++)
            {
                maxValues[k]= values[k] * costTable[k];
            }

            // This runs after the scaling loop and before the subtotals, which read the scaled
            // entries. They also overwrite the zeros the loop wrote into slots 5 and 11. Slot 0 is
            // cut by integer division, so a total of 12345 counts as 1234.
            maxValues[0] /= 10L;
            // Entries 5 and 11 are subtotals of the entries before them.
            maxValues[5]= maxValues[0] + maxValues[1] + maxValues[2] + maxValues[3] + maxValues[4];
            values[5]= maxValues[5];
            // The second subtotal starts from the first, so slot 11 covers every slot from 0 to
            // 10. A count of 3 in slot 1, for example, adds 30 here, because its multiplier is 10.
            maxValues[11]= values[5] + maxValues[6] + maxValues[7] + maxValues[8] + maxValues[9] + maxValues[10];
            values[11]= maxValues[11];
            // Slot 0 shows the raw total with a unit suffix, not the divided value. Slots 2 and 7
            // to 10 show plain counts, and the rest go through formatValue.
            for (int k= 0; k < maxValues.length; k++)
            {
                if (k == 0)
                {
                    descriptions[k]= Strings.replace(Platform.getText(statusFormats[k]), "<0>", formatAmount("\u4e07\u5186", values[k]));
                } else
                if (k == 2)
                {
                    descriptions[k]= Strings.replace(Platform.getText(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 7)
                {
                    descriptions[k]= Strings.replace(Platform.getText(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 8)
                {
                    descriptions[k]= Strings.replace(Platform.getText(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 9)
                {
                    descriptions[k]= Strings.replace(Platform.getText(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 10)
                {
                    descriptions[k]= Strings.replace(Platform.getText(statusFormats[k]), "<0>", values[k] + "");
                } else
                {
                    descriptions[k]= Strings.replace(Platform.getText(statusFormats[k]), "<0>", GameState.formatValue(values[k]));
                }
            }

        }
        else if (screenId == 7)
        {
            panels= new ImageSet[8];
            loadImageSet(0);
        }
        else if (screenId == 16)
        {
            addPoint(6, 1);
            addPoint(7, 1);
            addPoint(8, 1);
        }
        else if (screenId == 29)
        {
            panels= new ImageSet[1];
            panels[0]= new ImageSet();
            panels[0]= new ImageSet("img3.inf", "seb3.inf", null, null, null, null, null);
            panels[0].setSource(ResourceLoader.load(1, 3));
            animFrames= new int[1];
        }
        // This starts a second chain. No id handled in the chain above matches any test below, so
        // each screen still runs one branch at most.
        if (screenId == 17)
        {
            Vector lists[]= new Vector[3];
            for (int k= 0; k < lists.length; k++)
            {
                lists[k]= new Vector();
            }

            for (int k= 0; k < gameState.projects.length; k++)
            {
                if (gameState.unlocked[k])
                {
                    Project project= gameState.projects[k];
                    if (project.hasFlag(64))
                    {
                        // Only three groups exist, so the resulting index must fall in 0 to 2.
                        lists[GameState.clampValue(project.turns, 0)].addElement(new Integer(k));
                    }
                }
            }

            buildGrid= new int[3][][];
            for (int k= 0; k < lists.length; k++)
            {
                // The first group keeps one extra slot at its start.
                int offset;
                if (k == 0)
                {
                    offset= 1;
                } else
                {
                    offset= 0;
                }
                buildGrid[k]= new int[lists[k].size() + offset][];
                for (int n= 0; n < lists[k].size(); n++)
                {
                    int projectIndex= ((Integer)lists[k].elementAt(n)).intValue();
                    int level= gameState.levels[projectIndex];
                    // For projects flagged 8, the level drops by the size of the project's
                    // inventory list before it is stored.
                    if (gameState.projects[projectIndex].hasFlag(8))
                    {
                        level= GameState.clampValue(level - gameState.inventory.itemLists[projectIndex].size(), 0);
                    }
                    buildGrid[k][n + offset]= new int[] { level, projectIndex
                    };
                }

            }

            // Group 0 was filled from slot 1 onward, so its first project moves down to slot 0 and
            // slot 1 becomes the {-1} marker. For projects A and B the group goes from [empty, A,
            // B] to [A, {-1}, B]. Group 0 needs at least one project; otherwise its array has
            // length 1 and slot 1 is out of range.
            buildGrid[0][0]= buildGrid[0][1];
            buildGrid[0][1]= new int[] { -1
            };
            activeSlot= 0;
            // Event 101 is recorded on the first visit only.
            if (!gameState.hasEvent(101))
            {
                gameState.setEvent(101, null);
            }
        }
        else if (screenId == 19)
        {
            pageNo= cursor4.getProject().progress * 100;
            pageCount= 0;
        }
        else if (screenId == 21)
        {
            // A list passed in beforehand is kept; otherwise the voiced characters are listed.
            if (entryIds == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    if (gameState.characters[k].isVoiced())
                    {
                        vector.addElement(new Integer(k));
                    }
                }

                entryIds= GameState.toIntArray(vector);
            }
            levels= new int[] { 0, 2, 3, 4
            };
        }
        else if (screenId == 49)
        {
            if (entryIds == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    if (gameState.characters[k].isVoiced())
                    {
                        vector.addElement(new Integer(k));
                    }
                }

                entryIds= GameState.toIntArray(vector);
            }
            levels= new int[] { 6, 0, 2, 3, 4
            };
        }
        else if (screenId == 23)
        {
            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 30)
        {
            for (int k= 0; k < gameState.sideProjects.length; k++)
            {
                if (gameState.sideProjects[k].bonusRate != 0)
                {
                    vector.addElement(new Integer(k));
                }
            }

            entryIds= GameState.toIntArray(vector);
            costs= new int[gameState.mapNames.length];
            cursor= 0;
        }
        else
        if (screenId == 25 || screenId == 50)
        {
            int selected= -1;
            if (cursor3 != null)
            {
                selected= cursor3.unitIndex;
            }
            if (entryIds == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    // flagTable is indexed by turnCount and decides which characters are listed.
                    if (!Character.flagTable[gameState.characters[k].turnCount])
                    {
                        continue;
                    }
                    if (k == selected)
                    {
                        cursor2= vector.size();
                    }
                    vector.addElement(new Integer(k));
                }

                entryIds= GameState.toIntArray(vector);
            }
            // This also runs for a list passed in beforehand. If the selected unit is absent, or
            // there is no cursor3, cursor2 keeps its previous value.
            for (int k= 0; k < entryIds.length; k++)
            {
                if (entryIds[k] == selected)
                {
                    cursor2= k;
                    break;
                }
            }

        }
        else
        if (screenId == 26)
        {
            // cursor3 and entryIds must be set before this screen is prepared. Choice 4 looks for
            // the secondary item instead of the primary one.
            Character character= cursor3.getUnitDef();
            int itemIndex= character.primaryItem;
            if (choice == 4)
            {
                itemIndex= character.secondaryItem;
            }
            for (int k= 0; k < entryIds.length; k++)
            {
                if (entryIds[k] == itemIndex)
                {
                    cursor= k;
                    // Keep the cursor inside a five-row window.
                    if (cursor >= scrollOffset + 5)
                    {
                        // Cursor 7 with offset 0 gives offset 3, so rows 3 to 7 are shown.
                        scrollOffset= cursor - 4;
                    }
                    if (cursor < scrollOffset)
                    {
                        scrollOffset= cursor;
                    }
                    break;
                }
            }

        }
        else
        if (screenId == 27)
        {
            cardPanel= new ImageSet();
            cardPanel.setSource(ResourceLoader.load(1, 10));
        }
        else
        if (screenId == 20)
        {
            Vector lists[]= new Vector[2];
            for (int k= 0; k < lists.length; k++)
            {
                lists[k]= new Vector();
            }
            for (int k= 0; k < gameState.skillCounts.length; k++)
            {
                if (gameState.skillActive[k])
                {
                    Location location= gameState.skills[k].getData();
                    if (location.category == 3)
                    {
                        lists[0].addElement(new Integer(k));
                    } else
                    if (location.category == 4)
                    {
                        lists[1].addElement(new Integer(k));
                    }
                }
            }
            items= new Vector();
            for (int k= 0; k < lists.length; k++)
            {
                items.addElement(GameState.toIntArray(lists[k]));
            }
        }
        else if (screenId == 35)
        {
            entryIds= (new int[] { assets.id
                               });
        }
        else if (screenId == 31)
        {
            levels= new int[] { 1, 0, 2, 3, 4
            };
        }
        else if (screenId == 32)
        {
            levels= (new int[] { 1, 0, 2, 3, 4
                                });
        }
        else if (screenId == 36)
        {
            int selected= cursor4.getFlags();
            // The flags are tested in this order, so only the first match builds the list. Every
            // branch except the 128 one starts with -1, which shifts each cursor position up by
            // one. If no flag matches, the list is empty.
            if (cursor4.hasFlag(0x40000))
            {
                vector.addElement(new Integer(-1));
                for (int k= 0; k < gameState.skillActive.length; k++)
                {
                    if (gameState.skillActive[k] && gameState.skills[k].getData().hasFlag(1))
                    {
                        if (selected == k)
                        {
                            cursor= vector.size();
                        }
                        vector.addElement(new Integer(k));
                    }
                }

            } else
            if (cursor4.hasFlag(128))
            {
                Project project= cursor4.getProject();
                vector.addElement(new Integer(project.effects[0]));
            } else
            if (cursor4.hasFlag(0x1000000))
            {
                // The project comes from the last history entry, then from the project's count
                // when that is not -1, and otherwise from project 0.
                int projectIndex = 0;
                if (cursor4.history.size() > 0)
                {
                    projectIndex= ((short[])cursor4.history.lastElement())[0];
                } else
                if (cursor4.getProject().count != -1)
                {
                    projectIndex= cursor4.getProject().count;
                }
                vector.addElement(new Integer(-1));
                Project project= gameState.projects[projectIndex];
                for (int k= 0; k < project.prerequisites.length; k++)
                {
                    int skillIndex= project.prerequisites[k];
                    if (gameState.skillActive[skillIndex])
                    {
                        if (selected == skillIndex)
                        {
                            cursor= vector.size();
                        }
                        vector.addElement(new Integer(skillIndex));
                    }
                }

                entryIds= GameState.toIntArray(vector);
            } else
            if (cursor4.hasFlag(0x2000000))
            {
                vector.addElement(new Integer(-1));
                for (int k= 0; k < gameState.skillActive.length; k++)
                {
                    if (gameState.skillActive[k])
                    {
                        Skill skill= gameState.skills[k];
                        if (skill.getData().category == 1 && skill.effects.length != 0)
                        {
                            if (selected == k)
                            {
                                cursor= vector.size();
                            }
                            vector.addElement(new Integer(k));
                        }
                    }
                }

            }
            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 22)
        {
            for (int k= 0; k < gameState.tallies.length; k++)
            {
                if (gameState.tallies[k] != 0)
                {
                    vector.addElement(new Integer(k));
                }
            }

            entryIds= GameState.toIntArray(vector);
        }
        else
        if (screenId == 37)
        {
            // At least one of data, cursor4 or coords must be set, or assets2 and route stay unset
            // and the loops below fail. When several are set, the one checked last wins: coords,
            // then cursor4, then data.
            int route[]= null;
            if (data != null)
            {
                assets2= gameState.findMission(0, data.id);
                route= gameState.routeCosts;
            }
            if (cursor4 != null)
            {
                assets2= gameState.findMission(2, cursor4.getId());
                route= gameState.routeCounts;
            }
            if (coords != null)
            {
                assets2= gameState.findMissionAt(1, coords[0], coords[1]);
                route= gameState.routeWeights;
            }
            vector.addElement(new Integer(-1));
            for (int k= 0; k < assets2.steps.size(); k++)
            {
                Mission mission= (Mission)assets2.steps.elementAt(k);
                // Only finished steps with a status other than -1 and no positive score are
                // listed, after the leading -1 entry.
                if (mission.status != -1 && mission.score <= 0 && mission.finished)
                {
                    vector.addElement(new Integer(mission.id));
                }
            }

            // The -2 entry is added only when the mission is partly elapsed, not when it is
            // unstarted or complete.
            if (assets2.elapsed > 0L && assets2.elapsed < assets2.getTotalTime())
            {
                vector.addElement(new Integer(-2));
            }
            entryIds= GameState.toIntArray(vector);
            // This counts the entries after the leading -1, including any -2.
            countdown= entryIds.length - 1;
            Vector stageList= new Vector();
            levels= new int[0];
            // This keeps the indices of nonzero route entries, in order, and stops once
            // getGoalStage() of them are collected. For example, with route {0, 4, 0, 2, 7} and a
            // goal stage of 2, levels becomes {1, 3}.
            for (int k= 0; k < route.length; k++)
            {
                if (route[k] == 0)
                {
                    continue;
                }
                if (stageList.size() >= assets2.getGoalStage())
                {
                    break;
                }
                stageList.addElement(new Integer(k));
            }

            levels= GameState.toIntArray(stageList);
            return true;
        }
        else if (screenId == 33)
        {
            levels= (new int[] { 5, 0, 2, 3, 4
                                });
            // Sort the entries by charm, highest first, keeping the checks in step.
            for (int k= 0; k < entryIds.length - 1; k++)
            {
                // Neighbours are swapped only on a strictly higher charm, so equal charms keep
                // their order. entryIds and checked must be the same length.
                for (int n= entryIds.length - 1; n > k; n--)
                {
                    if (gameState.characters[entryIds[n]].getCharm() > gameState.characters[entryIds[n - 1]].getCharm())
                    {
                        int swapId= entryIds[n];
                        entryIds[n]= entryIds[n - 1];
                        entryIds[n - 1]= swapId;
                        boolean swapChecked= checked[n];
                        checked[n]= checked[n - 1];
                        checked[n - 1]= swapChecked;
                    }
                }

            }

        }
        else
        if (screenId == 23)
        {
            entryIds= GameState.toIntArray(vector);
        }
        else
        if (screenId == 39)
        {
            boolean used[]= new boolean[gameState.routeFlags.length];
            // When assets is set, no route is marked and the list stays empty.
            if (assets == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    Character character= gameState.characters[k];
                    int state= character.turnCount;
                    // Only characters in states 2 to 4 with a growth value mark a route. The
                    // growth value must be below routeFlags.length.
                    if (state == 2 || state == 3 || state == 4)
                    {
                        int growth= character.getGrowth();
                        if (growth != -1)
                        {
                            used[growth]= true;
                        }
                    }
                }

            }
            for (int k= 0; k < used.length; k++)
            {
                if (!used[k])
                {
                    continue;
                }
                vector.addElement(new Integer(k));
            }

            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 28)
        {
            // items must be set before this screen is prepared, since both arrays take its size.
            entryIds= new int[items.size()];
            levels= new int[items.size()];
            costs= new int[gameState.upgrades.length];
        }
        else if (screenId == 40 || screenId == 41 || screenId == 42)
        {
            panels= new ImageSet[8];
            imageIndex= new int[] { 2
            };
            loadImageSet(0);
        }
        else if (screenId == 46)
        {
            panels= new ImageSet[8];
            imageIndex= new int[] { 2
            };
            loadImageSet(0);
        }
        else if (screenId == 47)
        {
            for (int k= 0; k < gameState.skills.length; k++)
            {
                if (gameState.skills[k].type == 5 && gameState.skillCounts[k] > 0)
                {
                    vector.addElement(new Integer(k));
                }
            }

            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 48)
        {
            int totals[]= new int[gameState.projects.length];
            for (int k= 0; k < gameState.projects.length; k++)
            {
                // Null projects are skipped, as are those with no items or no penalty.
                if (gameState.projects[k] == null)
                {
                    continue;
                }
                if (gameState.inventory.itemLists[k].size() == 0)
                {
                    continue;
                }
                if (gameState.projects[k].penalty == 0)
                {
                    continue;
                }
                // Projects flagged 32768 pool their counts into slot 7, so there must be more than
                // seven projects, and project 7's penalty prices the pool.
                if (gameState.projects[k].hasFlag(32768))
                {
                    totals[7] += gameState.inventory.itemLists[k].size();
                }
                else
                {
                    totals[k] += gameState.inventory.itemLists[k].size();
                }
            }

            items= new Vector();
            for (int k= 0; k < totals.length; k++)
            {
                if (totals[k] == 0)
                {
                    continue;
                }
                // countdown and cursorY are not reset here, so they add to whatever they held
                // before. A count of 3 with a penalty of 20 adds 3 and 60. Each row is {project
                // index, count, count times penalty}.
                countdown += totals[k];
                cursorY += gameState.projects[k].penalty * totals[k];
                items.addElement(new int[] { k, totals[k], gameState.projects[k].penalty * totals[k]
                });
            }

            // Order the entries by project index.
            for (int k= 0; k < items.size() - 1; k++)
            {
                // Swaps happen only on a strictly greater index, so rows with equal indices keep
                // their order.
                for (int n= items.size() - 1; n > k; n--)
                {
                    int left[]= (int[])items.elementAt(n - 1);
                    int right[]= (int[])items.elementAt(n);
                    if (gameState.projects[left[0]].index > gameState.projects[right[0]].index)
                    {
                        items.setElementAt(right, n - 1);
                        items.setElementAt(left, n);
                    }
                }

            }

        }
        return true;
    }

}
