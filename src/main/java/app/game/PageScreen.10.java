package app.game;

import battle.Expedition;
import battle.Tile;
import battle.Unit;
import core.GameState;
import app.data.Character;
import app.data.Mission;
import app.data.Mood;
import app.data.Project;
import app.data.Skill;
import app.data.Skill2;
import data.Technology;
import ralrarex.config.UrlConfig;

import java.io.IOException;
import java.util.Vector;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.util.Bits;
import ralrarex.android.util.Lang;
import ralrarex.android.util.StringUtil;

// Sub-form screen: screenId selects which menu or dialog update() drives each frame.
public final class PageScreen extends BaseScreen {
    /**
     * Per-row step added each frame by the screen 13 tally, indexed by row 0..11.
     */
    private static final int[] levelCaps = new int[]{100, 100, 500, 500, 100, 1000000, 400, 500, 200, 200, 200, 1000000};
    /**
     * Exclusive row ends of the two tally pages.
     */
    private static final int[] categoryEnds = {6, 12};
    /**
     * menuLabels, keyMasks, enabledFlags and settingOptionCounts are parallel arrays indexed by
     * the screen 8 cursor, and must keep the same length.
     */
    protected static final String[] menuLabels = {"\u753b\u9762", "\uff7d\uff8b\uff9f\uff70\uff84\uff9e", "BGM",
            "\u52b9\u679c\u97f3", "\u901a\u8ca8\u5358\u4f4d", "\u753b\u9762\u56de\u8ee2"};
    protected static final int[] keyMasks = {393216, 458752, 524288, 589824, 655360, 720896};
    protected static final boolean[] enabledFlags = {true, true, false, false, false, false};
    protected static final int[] settingOptionCounts = {2, 2, 6, 6, 2, 2};
    public int delayCount;
    public long elapsedTicks;
    private GameState gameState;
    private Input input;
    private Board board;
    private int listCursor;
    private int drawStep;
    private int anchor;
    private int scrollTop;
    private String[] itemNames;
    private int animStep;
    private Image[] panels;
    private int saveStage;
    private long[] maxValues;
    private long[] currentValues;
    private int activeSlot;
    private int[][][] buildGrid;
    private int frameCount;
    private int animFrame;
    private int animIndex;
    private MessageBox chartWidget;
    private String[] choices;
    private String title;
    private String[] lines;
    private int lineIndex;
    private int pageTotal;
    private PageScreen parent;
    private String formatArg;
    private int nextMessage;
    private int[] imageIndex;
    public int countdown;
    public int cursorY;
    public int cursor2;
    public int speakerIndex;
    public Unit cursor3;
    public Tile cursor4;
    public Skill book;
    public Mood data;
    public Character assets;
    public int[] coords;
    public Expedition animator;
    public Mission assets2;
    public Skill2 skill;
    public int[] entryIds;
    public int[] sortOrders;
    public int[] costs;
    public Vector items;
    public Vector entries;
    public boolean[] checked;
    public Image cardPanel;
    public int pageCount = 0;
    public int lastIndex = -1;
    public int done = -1;
    public boolean active;
    public int screenId;
    private int cursor;
    private int lastX;
    private int height;

    @Override
    public final boolean update() throws IOException, InterruptedException {
        // choice is also the loop counter in screens 30 and 39. Those loops rely on it still being
        // 0, since only screens 4 and 8 assign it.
        int choice = 0;
        super.update();
        // Reset at the start of every update.
        this.listCursor = 2;
        Board board = Board.getInstance();
        this.active = false;
        // While delayCount is positive, update only refreshes the board. The frame on which it
        // reaches 0 runs normally, so a delay of 3 skips two frames.
        if (this.delayCount > 0) {
            this.board.refresh();
            this.delayCount -= 1;
            if (this.delayCount > 0) {
                return true;
            }
        }

        int held = 0;
        // Four input codes are counted as directions, and more than one at once resets all input
        // for this frame.
        if (this.input.isDown(131072)) {
            held = 1;
        }

        if (this.input.isDown(524288)) {
            ++held;
        }

        if (this.input.isDown(65536)) {
            ++held;
        }

        if (this.input.isDown(262144)) {
            ++held;
        }

        // several directions held at once cancel the input
        if (held > 1) {
            this.input.reset();
        }

        // The modulo wraps frameCount to 0 one step before Integer.MAX_VALUE, so it never turns
        // negative.
        this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;
        // animStep fires at most once and is cleared in the same frame.
        if (this.animStep != -1) {
            this.gameState.trigger(this.animStep);
        }

        this.animStep = -1;
        if (this.screenId == 1 || this.screenId == 15) {
            if (this.input.isRepeated(262144)) {
                // choices must be non-empty, or the modulo throws ArithmeticException.
                this.cursor = (this.cursor + 1) % this.choices.length;
            } else if (this.input.isRepeated(65536)) {
                this.cursor = (this.cursor - 1 + this.choices.length) % this.choices.length;
            } else if (this.input.isPressed(1048576)) {
                // A press is accepted only after more than 10 updates of this screen. In screen
                // 15, choice 0 also opens GameState.exitUrl after closing.
                if (this.frameCount > 10) {
                    this.done = this.cursor;
                    board.closeDialog();
                    if (this.screenId == 15 && this.done == 0) {
                        Input.openUrl(GameState.exitUrl);
                    }
                }
            } else if (this.gameState.isCommand(3)) {
                board.closeDialog();
            }
        } else if (this.screenId == 2) {
            // A child's result is read once and the child dropped. Result -1 refreshes the menu
            // instead of polling input this frame.
            if (this.parent != null) {
                int parentResult = this.parent.done;
                this.parent = null;
                if (parentResult == -1) {
                    return GameState.refreshMenu();
                }
            }

            int[] selected = this.pollInput(-1);
            if (selected != null) {
                int item = selected[0];
                // Items 9, 13 and 19 discard handleKey's result and fall through to refreshMenu.
                if (item == 9) {
                    this.handleKey(new PageScreen(17, 0, 0));
                } else if (item == 13) {
                    this.handleKey(new PageScreen(30, 0, 0));
                } else if (item == 10) {
                    // Sub-menus open beside the selected row: lastX + 83 across, and height +
                    // cursor * computeScale() + 1 down. With scale 20 and cursor 2, that is height
                    // + 41.
                    return this.handleKey(new PageScreen(3, this.lastX + 83, this.height + this.cursor * PageScreen.computeScale() + 1));
                } else if (item == 15) {
                    // A value other than -1 indexes a skill already under way, and the event is
                    // shown instead of the menu.
                    if (this.gameState.progress.values[20] != -1) {
                        Skill developing = this.gameState.skills[this.gameState.progress.values[20]];
                        String message = Lang.get("<0>\t\u958b\u767a\t<1>");
                        message = StringUtil.replace(message, "<0>", developing.name);
                        message = StringUtil.replace(message, "<1>", "" + this.gameState.getElapsed());
                        this.gameState.showEvent(115, message);
                        return false;
                    }

                    this.parent = new PageScreen(4, this.lastX + 83, this.height + this.cursor * PageScreen.computeScale() + 1);
                    return this.handleKey(this.parent);
                } else if (item == 19) {
                    this.handleKey(new PageScreen(22));
                } else if (item == 12) {
                    return this.handleKey(new PageScreen(5, this.lastX + 83, this.height + this.cursor * PageScreen.computeScale() + 1));
                } else if (item == 0) {
                    return this.handleKey(new PageScreen(6, this.lastX + 83, this.height + this.cursor * PageScreen.computeScale() + 1));
                }

                return GameState.refreshMenu();
            }

            if (this.gameState.isCommand(7)) {
                return this.handleKey(new PageScreen(10));
            }

            if (this.gameState.isCommand(19)) {
                Input.openUrl(UrlConfig.portalUrl);
                return true;
            }
        } else if (this.screenId == 3) {
            // A returning child closes this menu only on result 0. Any result clears it and ends
            // the frame with false.
            if (this.parent != null) {
                if (this.parent.done == 0) {
                    this.finish();
                }

                this.parent = null;
                return false;
            }

            int[] selected = this.getDefaults();
            if (selected != null) {
                int item = selected[0];
                if (item == 20) {
                    this.handleKey(new PageScreen(21));
                } else if (item == 30) {
                    this.handleKey(new PageScreen(49));
                } else if (item == 21) {
                    this.handleKey(new PageScreen(39));
                }

                return GameState.refreshMenu();
            }
        } else if (this.screenId == 4) {
            if (this.parent != null) {
                // The child's result becomes this menu's result unchanged.
                this.done = this.parent.done;
                return this.finish();
            }

            int[] selected = this.pollInput(0);
            if (selected != null) {
                int item = selected[0];
                // selected[1] of 0 means there is nothing to list, so screen 28 is not opened.
                if (selected[1] == 0) {
                    return this.handleKey(PageScreen.ofName("\u958b\u767a\u51fa\u6765\u308b\u7269\u304c\u3042\u308a\u307e\u305b\u3093"));
                }

                if (item != 16) {
                    if (item == 17) {
                        choice = 1;
                    } else if (item == 18) {
                        choice = 2;
                    }
                }

                this.parent = new PageScreen(28);
                // Screen 28 gets this same Vector reference, and choice 0, 1 or 2 as cursor2.
                this.parent.items = this.items;
                this.parent.cursor2 = choice;
                this.handleKey(this.parent);
            }
        } else if (this.screenId == 5) {
            if (this.parent != null) {
                if (this.parent.done == 0) {
                    this.finish();
                }

                this.parent = null;
                return false;
            }

            int[] selected = this.getDefaults();
            if (selected != null) {
                int item = selected[0];
                if (item == 28) {
                    this.handleKey(new PageScreen(44));
                } else if (item == 29) {
                    this.handleKey(new PageScreen(45));
                }

                return GameState.refreshMenu();
            }
        } else if (this.screenId == 6) {
            if (this.parent != null) {
                if (this.parent.done == 0) {
                    // Result 0 restarts the board unless the child's lastIndex is 99. In that case
                    // the exit URL opens and polling goes on.
                    if (this.parent.lastIndex != 99) {
                        return this.board.restart();
                    }

                    this.parent = null;
                    Input.openUrl(GameState.exitUrl);
                }

                this.parent = null;
            }

            int[] selected = this.getDefaults();
            if (selected != null) {
                int item = selected[0];
                if (item == 1) {
                    this.handleKey(new PageScreen(10));
                } else if (item == 2) {
                    this.handleKey(new PageScreen(8));
                } else if (item == 3) {
                    this.handleKey(new PageScreen(9));
                } else if (item == 4) {
                    return this.handleKey(PageScreen.fromLines(0,
                            "\u30cf\u30a4\u30b9\u30b3\u30a2\u306f<br>\u6b63\u5f0f\u7248\u3067\u3054\u5229\u7528\u9802\u3051\u307e\u3059!!",
                            (String) null));
                } else if (item == 5) {
                    this.parent = PageScreen.createSecondary("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048", 1);
                    return this.handleKey(this.parent);
                }

                return GameState.refreshMenu();
            }

            if (this.gameState.isCommand(19)) {
                Input.openUrl(UrlConfig.portalUrl);
                return true;
            }
        } else if (this.screenId == 43) {
            int[] selected = this.getDefaults();
            if (selected != null) {
                int item = selected[0];
                int sortKey;
                if (item == 23) {
                    sortKey = 0;
                } else if (item == 24) {
                    sortKey = 1;
                } else if (item == 25) {
                    sortKey = 2;
                } else if (item == 26) {
                    sortKey = 3;
                } else if (item == 27) {
                    sortKey = 4;
                } else if (item == 22) {
                    sortKey = 5;
                } else {
                    sortKey = 0;
                }

                // bubble sort of the listed characters by the chosen key; sortOrders holds each key's direction
                for (int pass = 0; pass < this.entryIds.length - 1; pass++) {
                    for (int index = this.entryIds.length - 1; index > pass; index--) {
                        Character left = this.gameState.characters[this.entryIds[index - 1]];
                        Character right = this.gameState.characters[this.entryIds[index]];
                        int leftValue;
                        int rightValue;
                        if (sortKey == 0) {
                            leftValue = left.agility;
                            rightValue = right.agility;
                        } else if (sortKey == 1) {
                            leftValue = left.getPower();
                            rightValue = right.getPower();
                        } else if (sortKey == 2) {
                            leftValue = left.getTechnique();
                            rightValue = right.getTechnique();
                        } else if (sortKey == 3) {
                            leftValue = left.getSpeed();
                            rightValue = right.getSpeed();
                        } else if (sortKey == 4) {
                            leftValue = left.getStamina();
                            rightValue = right.getStamina();
                        } else if (sortKey == 5) {
                            leftValue = left.getTotal();
                            rightValue = right.getTotal();
                        } else {
                            rightValue = 0;
                            leftValue = 0;
                        }

                        // sortOrders 0 swaps when the left value is lower, giving a descending
                        // list; 1 gives ascending. Only strict comparisons swap, so tied
                        // characters keep their order.
                        if (this.sortOrders[sortKey] == 0 && leftValue < rightValue || this.sortOrders[sortKey] == 1 && leftValue > rightValue) {
                            int swappedId = this.entryIds[index - 1];
                            this.entryIds[index - 1] = this.entryIds[index];
                            this.entryIds[index] = swappedId;
                            // checked travels with its entry, so it must be at least as long as
                            // entryIds.
                            if (this.checked != null) {
                                boolean swappedCheck = this.checked[index - 1];
                                this.checked[index - 1] = this.checked[index];
                                this.checked[index] = swappedCheck;
                            }
                        }
                    }
                }

                // The key just used flips its direction and every other key resets to 0. Pressing
                // the same key twice gives descending, then ascending; switching keys starts
                // descending again.
                for (int key = 0; key < this.sortOrders.length; key++) {
                    if (key == sortKey) {
                        this.sortOrders[key] = (this.sortOrders[sortKey] + 1) % 2;
                    } else {
                        this.sortOrders[key] = 0;
                    }
                }

                this.board.refresh();
            }
        } else if (this.screenId == 16) {
            if (this.parent != null) {
                if (this.parent.done == 0) {
                    return this.finish();
                }

                this.parent = null;
            }

            int[] selected = this.getDefaults();
            if (selected != null) {
                int item = selected[0];
                if (item == 6) {
                    // Item 6 closes at once with 0. Items 7 and 8 set done to 1 or 2 first and
                    // close only when their confirmation returns 0.
                    this.done = 0;
                    return this.finish();
                }

                if (item == 7) {
                    this.done = 1;
                    this.parent = PageScreen.createSecondary("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306b\n\u4e0a\u66f8\u304d\u3055\u308c\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048", 1);
                    return this.handleKey(this.parent);
                }

                if (item == 8) {
                    this.done = 2;
                    this.parent = PageScreen.createSecondary("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306f\n\u6d88\u3048\u3066\u3057\u307e\u3044\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048", 1);
                    return this.handleKey(this.parent);
                }
            }
        } else if (this.screenId == 0) {
            Character speaker = this.gameState.characters[this.speakerIndex];
            this.chartWidget.tick();
            this.gameState.effects.layers[8].advance();
            // Layer 6 advances only while the speaker has no face.
            if (speaker.faceId == -1) {
                this.gameState.effects.layers[6].advance();
            }

            if (this.input.isPressed(1048576)) {
                // The first press reveals the whole line, and the next press moves on.
                if (this.chartWidget.isComplete()) {
                    this.lineIndex++;
                    if (this.lineIndex < this.lines.length) {
                        this.chartWidget.setText(this.lines[this.lineIndex]);
                    } else {
                        if (this.nextMessage == -1) {
                            return this.finish();
                        }

                        // a message is "speaker\tnext message\tline\tline..."
                        String message = GameState.messages[this.nextMessage];
                        // Layout: parts[0] is the speaker id, parts[1] the next message index, and
                        // the rest are lines. A message needs at least three parts, or lines is
                        // empty and lines[0] throws. A non-numeric id makes parseInt throw
                        // NumberFormatException.
                        String[] parts = StringUtil.split(this.formatArg != null ? StringUtil.fill(message, this.formatArg) : message, "\t");
                        int speakerId = Integer.parseInt(parts[0]);
                        if (speakerId == -1) {
                            // progress.values[27] is the unit stored by the expedition and
                            // skill-book flows, so -1 in a message means that unit speaks. If it
                            // is also -1, speaker 0 is used.
                            speakerId = this.gameState.progress.values[27];
                        }

                        int newSpeaker = speakerId == -1 ? 0 : speakerId;
                        Character[] characters = this.gameState.characters;
                        this.speakerIndex = newSpeaker;
                        this.nextMessage = Integer.parseInt(parts[1]);
                        this.lines = new String[parts.length - 2];
                        System.arraycopy(parts, 2, this.lines, 0, parts.length - 2);
                        this.lineIndex = 0;
                        this.chartWidget.setText(this.lines[this.lineIndex]);
                    }
                } else {
                    this.chartWidget.showAll();
                }
            }
        } else if (this.screenId == 7) {
            // Input is accepted only once animFrame reaches 17.
            if (this.animFrame >= 17) {
                this.gameState.effects.layers[8].advance();
                if (this.input.isPressed(1048576)) {
                    ++this.cursor2;
                    if (this.cursor2 >= this.imageIndex.length) {
                        return this.finish();
                    }

                    try {
                        this.loadImageSet(this.cursor2);
                    } catch (Exception e) {
                        return this.finish();
                    }
                }
            }
        } else if (this.screenId != 40 && this.screenId != 41 && this.screenId != 42) {
            if (this.screenId == 46) {
                if (this.animFrame >= 17) {
                    this.gameState.effects.layers[8].advance();
                    if (this.input.isPressed(1048576)) {
                        return this.finish();
                    }
                }
            } else if (this.screenId == 8) {
                this.animFrame = (this.animFrame + 1) % 20;
                if (this.input.isRepeated(131072)) {
                    this.cursor = (this.cursor - 1 + PageScreen.menuLabels.length) % PageScreen.menuLabels.length;
                }

                if (this.input.isRepeated(524288)) {
                    this.cursor = (this.cursor + 1) % PageScreen.menuLabels.length;
                }

                // enabledFlags entries are stored inverted: a stored 0 shows as 1. The same
                // inversion is undone before writing, so display and storage stay mirrored.
                int stored = this.readState(PageScreen.keyMasks[this.cursor], 0);
                if (PageScreen.enabledFlags[this.cursor]) {
                    stored = (stored + 1) % 2;
                }

                // the rotation setting shows as off (0) or on (1)
                if (this.cursor == 5) {
                    // Rotation is stored as -1 for off and as the display rotation when on, so any
                    // stored value other than -1 shows as 1.
                    if (stored != -1) {
                        choice = 1;
                    }
                } else {
                    choice = stored;
                }

                int next;
                // While records.values[14] is 0, the setting at cursor 1 is shown but can't be
                // changed.
                if (this.cursor == 1 && this.gameState.records.values[14] == 0) {
                    next = choice;
                } else {
                    if (this.input.isRepeated(65536)) {
                        // Values wrap within settingOptionCounts for the current row. If both step
                        // inputs repeat in the same frame, they cancel and nothing is written.
                        next = (choice - 1 + PageScreen.settingOptionCounts[this.cursor]) % PageScreen.settingOptionCounts[this.cursor];
                    } else {
                        next = choice;
                    }

                    if (this.input.isRepeated(262144)) {
                        next = (next + 1) % PageScreen.settingOptionCounts[this.cursor];
                    }
                }

                // Nothing is stored unless the shown value actually changed.
                if (choice != next) {
                    if (PageScreen.enabledFlags[this.cursor]) {
                        next = (next + 1) % 2;
                    }

                    if (this.cursor == 5) {
                        if (next == 0) {
                            next = -1;
                        } else {
                            next = this.display.getRotation();
                        }
                    }

                    this.setValue(PageScreen.keyMasks[this.cursor], next);
                }

                if (this.gameState.isCommand(3)) {
                    // A failed saveSystem is swallowed, and the screen closes either way.
                    try {
                        this.gameState.saveSystem();
                    } catch (Exception e) {
                    }

                    return this.finish();
                }
            } else if (this.screenId == 9) {
                this.animFrame = (this.animFrame + 1) % 20;
                this.animIndex = (this.animIndex + 1) % Integer.MAX_VALUE;
                int previous = this.cursor2;
                if (this.input.isPressed(1048576) || this.input.isRepeated(262144)) {
                    this.cursor2 = (this.cursor2 + 1) % this.gameState.helpPages.length;
                }

                if (this.input.isRepeated(65536)) {
                    this.cursor2 = (this.cursor2 - 1 + this.gameState.helpPages.length) % this.gameState.helpPages.length;
                }

                // A changed page is shown in full at once.
                if (previous != this.cursor2) {
                    this.chartWidget.setText(this.gameState.helpPages[this.cursor2]);
                    this.chartWidget.showAll();
                }

                if (GameState.isCommandOrKey(3, 1048576)) {
                    return this.finish();
                }
            } else if (this.screenId == 10) {
                // Stage 1 is reached only on the next update, so one frame at stage 0 passes
                // before the blocking saveGame. The failure text includes saveError and the
                // exception.
                if (this.saveStage == 0) {
                    this.saveStage = 1;
                } else if (this.saveStage == 1) {
                    try {
                        this.gameState.saveGame();
                        this.title = "\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u5b8c\u4e86";
                    } catch (Exception e) {
                        this.title = this.localize("\u30bb\u30fc\u30d6\u306b\u5931\u6557\u3057\u307e\u3057\u305f") + "\u3010" + this.gameState.saveError
                                + "\u3011" + e;
                    }

                    this.saveStage = 2;
                } else if (this.saveStage == 2) {
                    if (GameState.isCommandOrKey(3, 1048576)) {
                        return this.finish();
                    }
                }
            } else if (this.screenId == 11) {
                this.animFrame = (this.animFrame + 1) % 20;
                if (this.input.isRepeated(65536)) {
                    // pageTotal must be positive. A press past the last page closes the screen.
                    this.cursor2 = (this.cursor2 - 1 + this.pageTotal) % this.pageTotal;
                }

                if (this.input.isRepeated(262144)) {
                    this.cursor2 = (this.cursor2 + 1 + this.pageTotal) % this.pageTotal;
                }

                if (this.input.isPressed(1048576)) {
                    ++this.cursor2;
                    if (this.cursor2 >= this.pageTotal) {
                        return this.finish();
                    }
                }

                if (this.gameState.isCommand(3)) {
                    return this.finish();
                }
            } else if (this.screenId == 12) {
                // A starting countdown of 0 or less closes on the first update.
                --this.countdown;
                if (this.countdown <= 0) {
                    return this.finish();
                }
            } else if (this.screenId == 13) {
                // categoryEnds splits the twelve rows into two pages, 0..5 and 6..11, with cursor2
                // as the page. Each update adds levelCaps[cursor] up to the row's maximum. With
                // max 250 and step 100, the row shows 100, 200, then 250.
                if (this.cursor < PageScreen.categoryEnds[this.cursor2]) {
                    this.currentValues[this.cursor] = GameState.clamp(this.currentValues[this.cursor] + PageScreen.levelCaps[this.cursor], this.maxValues[this.cursor]);
                    // A press finishes only the current row. The next row starts counting on the
                    // following update.
                    if (this.currentValues[this.cursor] >= this.maxValues[this.cursor] || this.input.isPressed(1048576)) {
                        this.currentValues[this.cursor] = this.maxValues[this.cursor];
                        ++this.cursor;
                    }
                } else if (this.input.isPressed(1048576)) {
                    ++this.cursor2;
                    if (this.cursor2 >= 2) {
                        for (int index = 0; index < this.gameState.characters.length; ++index) {
                            if (this.gameState.characters[index].isRecruited()) {
                                this.gameState.records.unlocks[1][index] = 1;
                            }
                        }

                        // Unlike screen 8, a failure here is not caught and leaves update early,
                        // before the score handling below.
                        this.gameState.saveSystem();
                        // The high score and its name are updated only when progress.values[37] is
                        // 0 and maxValues[11] beats the stored score. In that case event 153 is
                        // shown, otherwise 154.
                        if (this.gameState.progress.values[37] == 0) {
                            int eventId = 154;
                            if (this.gameState.getHighScore() < this.maxValues[11]) {
                                this.gameState.setHighScore(this.maxValues[11]);
                                this.gameState.records.names[0] = this.gameState.progress.names[0];
                                eventId = 153;
                            }

                            this.gameState.showEvent(eventId, this.gameState.progress.names[0] + "\t" + GameState.format(this.maxValues[11]));
                        } else {
                            this.handleKey(PageScreen.fromLines(0, StringUtil.replace(this.localize("\u5408\u8a08\u30af\u30ea\u30a2\u30dd\u30a4\u30f3\u30c8\u306f\n<0>P\u3067\u3057\u305f\u3002"),
                                    "<0>", GameState.format(this.maxValues[11])), (String) null));
                            this.handleKey(PageScreen.fromLines(0, "\u304a\u307e\u3051\u30e2\u30fc\u30c9\u3067\u3059\u306e\u3067\u3001\u30cf\u30a4\u30b9\u30b3\u30a2\u306f\u66f4\u65b0\u3055\u308c\u307e\u305b\u3093\u3002",
                                    (String) null));
                        }

                        return this.finish();
                    }
                }
            } else if (this.screenId == 17) {
                this.board.refresh();
                if (this.animFrame >= 3) {
                    // The grid has two columns, and cursor is row * 2 + column. The last index is
                    // at least 7 (four rows) and is rounded up to odd so the last row has both
                    // columns. For example, 9 cells give 8, then 9.
                    int lastCell = 7;
                    if (this.buildGrid[this.activeSlot].length - 1 > 7) {
                        lastCell = this.buildGrid[this.activeSlot].length - 1;
                    }

                    if (lastCell % 2 == 0) {
                        ++lastCell;
                    }

                    if (this.cursor - 2 >= 0 && this.input.isRepeated(131072)) {
                        this.cursor -= 2;
                    }

                    if (this.cursor + 2 <= lastCell && this.input.isRepeated(524288)) {
                        this.cursor += 2;
                    }

                    // moving past the left or right column switches to the neighbouring slot
                    int slotStep;
                    // Stepping from the right column moves to the left one. From the left column
                    // it goes to the previous slot, and the mirror rule applies for the other
                    // direction.
                    if (this.input.isRepeated(65536)) {
                        if (this.cursor % 2 == 1) {
                            --this.cursor;
                            slotStep = 0;
                        } else {
                            slotStep = -1;
                        }
                    } else {
                        slotStep = 0;
                    }

                    if (this.input.isRepeated(262144)) {
                        if (this.cursor % 2 == 0) {
                            ++this.cursor;
                        } else {
                            slotStep = 1;
                        }
                    }

                    if (slotStep != 0) {
                        // Adding 3 keeps the slot index non-negative when stepping back from slot
                        // 0. The cursor lands on row 0, in the right column when moving back and
                        // the left column otherwise.
                        this.activeSlot = (this.activeSlot + slotStep + 3) % 3;
                        // anchor becomes the last row index. Rows are (length + 1) / 2, so 9 cells
                        // give 5 rows and anchor 4.
                        this.anchor = (this.buildGrid[this.activeSlot].length + 1) / 2 - 1;
                        this.scrollTop = 0;
                        this.cursor = 0;
                        if (slotStep == -1) {
                            ++this.cursor;
                        }
                    }

                    int row = this.cursor / 2;
                    // Four rows are visible. Scrolling keeps the cursor row within
                    // scrollTop..scrollTop+3; for example, row 5 with top 0 moves top to 2.
                    if (row >= this.scrollTop + 4) {
                        this.scrollTop = row - 3;
                    }

                    if (row < this.scrollTop) {
                        this.scrollTop = row;
                    }

                    // Padding cells past the real list, added by the odd rounding or the minimum
                    // of 7, ignore the press.
                    if (this.input.isPressed(1048576) && this.cursor < this.buildGrid[this.activeSlot].length) {
                        int[] cell = this.buildGrid[this.activeSlot][this.cursor];
                        if (cell[0] == -1) {
                            this.gameState.builder.cancel();
                            return this.board.startBuild(this.gameState.builder);
                        }

                        Project project = this.gameState.projects[cell[1]];
                        int cost = project.modifier;
                        // Projects with flag 8 are capped per category by buildLimits, counted
                        // against the buildings already on the map.
                        if (project.hasFlag(8) && this.gameState.buildLimits[project.category] <= this.gameState.map.buildings[project.category].size()) {
                            return this.handleKey(PageScreen.ofName("\u3053\u308c\u4ee5\u4e0a\u5efa\u3066\u3089\u308c\u307e\u305b\u3093\n\u65e2\u5b58\u306e\u5efa\u7269\u3092\u64a4\u53bb\u3057\u3066\u304f\u3060\u3055\u3044"));
                        }

                        // A cost of zero or less skips the funds check.
                        if (cost > 0 && cost > this.gameState.progress.funds[0]) {
                            return this.handleKey(PageScreen.ofName("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                        }

                        this.gameState.builder.select(cell[1]);
                        this.gameState.builder.step = 0;
                        this.board.startBuild(this.gameState.builder);
                        // Each hint shows once, recorded as bits 256 and 512 of
                        // progress.values[18]. Mode 1 returns right after its hint; mode 4 goes on
                        // to return true below.
                        if (this.gameState.builder.mode == 1 && !Bits.has(this.gameState.progress.values[18], 256)) {
                            this.handleKey(PageScreen.fromLines(0, "\u753b\u9762\u3092\u30b9\u30af\u30ed\u30fc\u30eb\u3057\u306a\u304c\u3089\u5efa\u3066\u308b\u5834\u6240\u3092\u9078\u3073\u307e\u3059\u3002\u5efa\u7269\u3092\u30bf\u30c3\u30c1\u3057\u306a\u304c\u3089\u52d5\u304b\u305b\u3070\u7d30\u304b\u3044\u8abf\u6574\u3082\u3067\u304d\u307e\u3059\u3002",
                                    ""));
                            this.gameState.progress.values[18] |= 256;
                            return true;
                        }

                        if (this.gameState.builder.mode == 4 && !Bits.has(this.gameState.progress.values[18], 512)) {
                            this.handleKey(PageScreen.fromLines(0, "\u3053\u308c\u304b\u3089\u6b69\u9053\u3092\u6577\u304d\u307e\u3059!!<br>\u6577\u304d\u59cb\u3081\u305f\u3044\u5834\u6240\u3092\u30bf\u30c3\u30c1\u3067\u6c7a\u3081\u308b\u3068\u3001\u305d\u306e\u307e\u307e\u30c9\u30e9\u30c3\u30b0\u3067\u6b69\u9053\u3092\u4f38\u3070\u305b\u307e\u3059\u3002",
                                    ""));
                            this.gameState.progress.values[18] |= 512;
                        }

                        return true;
                    }
                }

                if (this.gameState.isCommand(3)) {
                    return this.finish();
                }
            } else if (this.screenId == 19) {
                if (this.parent != null) {
                    // Any child result other than -1 closes this screen as well.
                    if (this.parent.done != -1) {
                        return this.finish();
                    }

                    this.parent = null;
                }

                this.animFrame = (this.animFrame + 1) % 20;
                if (this.input.isPressed(1048576)) {
                    // Only explored tiles act. Types are tested in this order, so a tile matching
                    // several uses the first; no match also closes the screen.
                    if (this.gameState.map.explored[this.cursor4.y][this.cursor4.x]) {
                        if (this.cursor4.hasType(32768)) {
                            if (this.cursor4.residents.size() == 0) {
                                return this.handleKey(PageScreen.ofName("\u4f4f\u6c11\u304c\u3044\u307e\u305b\u3093"));
                            }

                            this.parent = new PageScreen(25);
                            this.parent.cursor3 = (Unit) this.cursor4.residents.firstElement();
                            return this.handleKey(this.parent);
                        }

                        if (this.cursor4.hasType(1048576)) {
                            // Only one expedition may exist at a time, and bit 16 of
                            // progress.values[18] must be set.
                            if (this.gameState.expeditions.size() > 0) {
                                return this.handleKey(PageScreen.ofName("\u63a2\u7d22\u968a\u306f\u4e00\u968a\u3060\u3051\u7d44\u7e54\u51fa\u6765\u307e\u3059"));
                            }

                            if (!Bits.has(this.gameState.progress.values[18], 16)) {
                                return this.handleKey(PageScreen.ofName("\u307e\u3060\u63a2\u7d22\u968a\u306f\u7d44\u7e54\u51fa\u6765\u307e\u305b\u3093"));
                            }

                            if (!this.gameState.isEventSeen(129)) {
                                // the first expedition is led by the highest-level unit
                                Unit leader = null;

                                for (int idx = 0; idx < this.gameState.units.size(); ++idx) {
                                    Unit candidate = (Unit) this.gameState.units.elementAt(idx);
                                    // The highest-level unit leads, and ties keep the earlier unit
                                    // because <= retains the current leader. An empty unit list
                                    // leaves leader null, so the dereference below throws.
                                    if (leader != null && candidate.getStatus().getLevel() <= leader.getStatus().getLevel()) {
                                        candidate = leader;
                                    }

                                    leader = candidate;
                                }

                                // This index is what a message speaker id of -1 resolves to in
                                // screen 0.
                                this.gameState.progress.values[27] = leader.unitIndex;
                                this.gameState.startExpedition(this.cursor4.x, this.cursor4.y, new int[]{leader.unitIndex}, 0L);
                                this.gameState.showEvent(129, this.cursor4.getPlace().name);
                                return this.finish();
                            }

                            this.parent = new PageScreen(37);
                            this.parent.cursor4 = this.cursor4;
                            return this.handleKey(this.parent);
                        }

                        if (this.cursor4.hasType(50593920)) {
                            PageScreen screen = new PageScreen(36);
                            screen.cursor4 = this.cursor4;
                            return this.handleKey(screen);
                        }
                    }

                    return this.finish();
                }

                if (this.gameState.isCommand(3)) {
                    return this.finish();
                }
            } else if (this.screenId != 18) {
                if (this.screenId == 22) {
                    if (this.parent != null) {
                        if (this.parent.done == 0) {
                            int techIndex = this.entryIds[this.cursor];
                            Technology tech = this.gameState.technologies[techIndex];
                            // Cost and level are re-read from entryIds[cursor] when the
                            // confirmation returns, so they refer to the entry selected when it
                            // was opened only if cursor is unchanged.
                            this.gameState.spendResearch(tech.levelCosts[this.gameState.techLevels[techIndex]]);
                            this.gameState.techLevels[techIndex]++;
                            this.gameState.showEvent(114, tech.name + "\t" + this.gameState.techLevels[techIndex]);
                        }

                        this.parent = null;
                    }

                    this.animFrame = (this.animFrame + 1) % 20;
                    this.gameState.effects.layers[1].advance();
                    this.updateWindow(this.entryIds.length, 5);
                    if (this.input.isPressed(1048576)) {
                        int techIndex = this.entryIds[this.cursor];
                        Technology tech = this.gameState.technologies[techIndex];
                        // A technology already at its last level (level == levelCosts.length)
                        // ignores the press.
                        if (this.gameState.techLevels[techIndex] < tech.levelCosts.length) {
                            int cost = tech.levelCosts[this.gameState.techLevels[techIndex]];
                            // progress.values[19] is the pool checked here, and spendResearch
                            // later spends the same cost.
                            if (this.gameState.progress.values[19] < cost) {
                                return this.handleKey(PageScreen.ofName("\u7814\u7a76\u30dd\u30a4\u30f3\u30c8\u304c\u8db3\u308a\u307e\u305b\u3093"));
                            }

                            this.parent = PageScreen.ofNameAndTitle(StringUtil.replace(StringUtil.replace(this.localize("\u7814\u7a76\u30dd\u30a4\u30f3\u30c8\u3092 <0> \u4f7f\u3044\u3001\n<1>\u306e\u6280\u8853\u3092\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f\u3057\u307e\u3059"),
                                    "<0>", String.valueOf(cost)), "<1>", tech.name), "\u306f\u3044\t\u3044\u3044\u3048");
                            return this.handleKey(this.parent);
                        }
                    } else if (this.gameState.isCommand(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 23) {
                    this.animFrame = (this.animFrame + 1) % 20;
                    this.gameState.effects.layers[1].advance();
                    if (this.input.isRepeated(65536)) {
                        this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(262144)) {
                        this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                    }

                    if (this.input.isPressed(1048576)) {
                        Skill2[] skillDefs = this.gameState.skillDefs;
                        int[] ids = this.entryIds;
                        int selectedIndex = this.cursor2;
                        return this.finish();
                    }

                    if (this.gameState.isCommand(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 24) {
                    if (this.parent != null) {
                        // Child results 0 and 1 both close this screen.
                        if (this.parent.done == 1 || this.parent.done == 0) {
                            return this.finish();
                        }

                        this.parent = null;
                    }

                    this.animFrame = (this.animFrame + 1) % 20;
                    if (this.input.isPressed(1048576)) {
                        if (this.gameState.expeditions.size() > 0) {
                            return this.handleKey(PageScreen.ofName("\u63a2\u7d22\u968a\u306f\u4e00\u968a\u3060\u3051\u7d44\u7e54\u51fa\u6765\u307e\u3059"));
                        }

                        // Tile coordinates map to a 3x3 block index; for example, tile (7,4) gives
                        // (2,1).
                        int column = this.cursor4.x / 3;
                        int row = this.cursor4.y / 3;
                        this.parent = new PageScreen(37);
                        this.parent.coords = new int[]{column, row};
                        return this.handleKey(this.parent);
                    }

                    if (this.gameState.isCommand(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 30) {
                    if (this.parent != null) {
                        if (this.parent.done == 0) {
                            // Entries marked 1 in costs have their newFlags cleared when leaving,
                            // by a confirmed child or by command 3.
                            for (int index = 0; index < this.costs.length; ++index) {
                                if (this.costs[index] == 1) {
                                    this.gameState.newFlags[index] = false;
                                }
                            }

                            return this.finish();
                        }

                        this.parent = null;
                    }

                    this.animFrame = (this.animFrame + 1) % 20;
                    if (this.input.isRepeated(65536)) {
                        this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(262144)) {
                        this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(131072)) {
                        this.cursor = (this.cursor - 1 + 2) % 2;
                    }

                    if (this.input.isRepeated(524288)) {
                        this.cursor = (this.cursor + 1) % 2;
                    }

                    if (this.input.isPressed(1048576)) {
                        Mood mood = this.gameState.moods[this.entryIds[this.cursor2]];
                        // Cursor 0 on a mood in mode 2 lists recruitable steps. Cursor 1, or a
                        // mode 1 mood on either cursor, starts an expedition instead. Other
                        // combinations ignore the press.
                        if (this.cursor == 0 && mood.mode == 2) {
                            Mission mission = this.gameState.findMission(0, mood.index);
                            Vector candidates = new Vector();

                            for (; choice < mission.steps.size(); ++choice) {
                                Mission step = (Mission) mission.steps.elementAt(choice);
                                // A step counts only if it has a minLevel, a score of 0 and
                                // finished set.
                                if (step.minLevel != -1 && step.score == 0 && step.finished) {
                                    candidates.addElement(new Integer(step.minLevel));
                                }
                            }

                            if (candidates.size() == 0) {
                                return this.handleKey(PageScreen.ofName("\u672a\u52e7\u8a98\u306e\u4eba\u306f\u3044\u307e\u305b\u3093"));
                            }

                            PageScreen screen = new PageScreen(32);
                            screen.data = mood;
                            screen.entryIds = GameState.toIntArray(candidates);
                            return this.handleKey(screen);
                        }

                        if (this.cursor == 1 || mood.mode == 1) {
                            if (this.gameState.expeditions.size() > 0) {
                                return this.handleKey(PageScreen.ofName("\u63a2\u7d22\u968a\u306f\u4e00\u968a\u3060\u3051\u7d44\u7e54\u51fa\u6765\u307e\u3059"));
                            }

                            // An expedition also needs at least one building in category 12, named
                            // after projects[12] in the message.
                            if (this.gameState.map.buildings[12].size() == 0) {
                                return this.handleKey(PageScreen.ofName(StringUtil.replace("<0>\u304c\u5fc5\u8981\u3067\u3059", "<0>", this.gameState.projects[12].name)));
                            }

                            this.parent = new PageScreen(37);
                            this.parent.data = mood;
                            return this.handleKey(this.parent);
                        }
                    } else if (this.gameState.isCommand(3)) {
                        for (int index = 0; index < this.costs.length; ++index) {
                            if (this.costs[index] == 1) {
                                this.gameState.newFlags[index] = false;
                            }
                        }

                        return this.finish();
                    }
                } else if (this.screenId == 39) {
                    if (this.parent != null) {
                        if (this.parent.done == 0) {
                            return this.finish();
                        }

                        this.parent = null;
                    }

                    this.animFrame = (this.animFrame + 1) % 20;
                    this.gameState.effects.layers[1].advance();
                    // Cursor movement is skipped for an empty list, so the modulo never divides by
                    // zero.
                    if (this.entryIds.length > 0) {
                        if (this.input.isRepeated(65536)) {
                            this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                        }

                        if (this.input.isRepeated(262144)) {
                            this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                        }
                    }

                    if (this.input.isPressed(1048576)) {
                        if (this.assets != null) {
                            boolean inStock = false;
                            boolean found = false;

                            for (; choice < this.gameState.skills.length; ++choice) {
                                // found means at least one owned type-5 skill exists, and inStock
                                // means one of them has a count above 0. If none are owned, the
                                // press does nothing.
                                if (this.gameState.skills[choice].type == 5 && this.gameState.skillOwned[choice]) {
                                    if (this.gameState.skillCounts[choice] > 0) {
                                        inStock = true;
                                        found = true;
                                    } else {
                                        found = true;
                                    }
                                }
                            }

                            if (found) {
                                if (inStock) {
                                    this.parent = new PageScreen(47);
                                    this.parent.assets = this.assets;
                                    return this.handleKey(this.parent);
                                }

                                return this.handleKey(PageScreen.ofName("\u30b9\u30ad\u30eb\u306e\u672c\u304c\u3042\u308a\u307e\u305b\u3093"));
                            }
                        }
                    } else if (this.gameState.isCommand(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 47) {
                    if (this.parent != null) {
                        if (this.parent.done == 0) {
                            // The skill at cursor2 when confirmation returns is consumed. assets
                            // takes that skill's first skillIds entry, and progress.values[27]
                            // names it in event 178.
                            Skill used = this.gameState.skills[this.entryIds[this.cursor2]];
                            this.gameState.skillCounts[used.index]--;
                            this.assets.actionState = used.skillIds[0];
                            this.assets.baseHealth = this.assets.agility;
                            this.gameState.progress.values[27] = this.assets.index;
                            this.gameState.showEvent(178, this.gameState.skillDefs[used.skillIds[0]].name);
                            this.done = 0;
                            return this.finish();
                        }

                        this.parent = null;
                    }

                    this.animFrame = (this.animFrame + 1) % 20;
                    this.gameState.effects.layers[1].advance();
                    if (this.input.isRepeated(65536)) {
                        this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(262144)) {
                        this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                    }

                    if (this.input.isPressed(1048576)) {
                        Skill selectedSkill = this.gameState.skills[this.entryIds[this.cursor2]];
                        this.parent = PageScreen.ofNameAndTitle(StringUtil.replace(StringUtil.replace(this.localize("<0>\u3092\u4f7f\u3044\u3001\n<1>\u3092\u7fd2\u5f97\u3057\u307e\u3059"),
                                "<0>", selectedSkill.name), "<1>", this.gameState.skillDefs[selectedSkill.skillIds[0]].name), "\u306f\u3044\t\u3044\u3044\u3048");
                        return this.handleKey(this.parent);
                    }

                    if (this.gameState.isCommand(3)) {
                        return this.finish();
                    }
                }
            } else if (this.animFrame >= 17) {
                this.gameState.effects.layers[8].advance();
                if (this.input.isPressed(1048576)) {
                    return this.finish();
                }
            }
        } else if (this.animFrame >= 17) {
            this.gameState.effects.layers[8].advance();
            if (this.input.isPressed(1048576)) {
                return this.finish();
            }
        }

        return this.updateState();
    }

    @Override
    public final void setValue(int key, int value) {
        // Only the upper 16 bits select the target, so a key like 131072 + 5 still sets cursor.
        // Every keyMasks entry (6 to 11 times 65536) falls through to super.setValue with its low
        // bits already cleared.
        int group = ~0xffff & key;
        switch (group) {
            case 131072: {
                this.cursor = value;
                break;
            }
            case 262144: {
                this.scrollTop = value;
                break;
            }
            case 327680: {
                this.activeSlot = value;
                break;
            }
            default: {
                super.setValue(group, value);
            }
        }
    }

    @Override
    public final boolean checkReady() {
        return super.checkReady();
    }

    @Override
    public final boolean release() {
        super.release();
        if (this.panels != null) {
            // Panels are disposed last to first and each slot nulled. A second call finds nulls
            // and does nothing beyond super.release().
            for (int index = this.panels.length - 1; index >= 0; --index) {
                if (this.panels[index] != null) {
                    this.panels[index].dispose();
                }

                this.panels[index] = null;
            }

            this.panels = null;
        }

        if (this.cardPanel != null) {
            this.cardPanel.dispose();
            this.cardPanel = null;
        }

        return true;
    }

    public final boolean isInteractive() {
        // The list screens that poll through pollInput or getDefaults.
        return this.screenId == 2 || this.screenId == 6 || this.screenId == 16 || this.screenId == 3 || this.screenId == 4 || this.screenId == 43 || this.screenId == 5;
    }

    @Override
    public final String toString() {
        return "SubForm:" + this.screenId + "," + this.listCursor + "," + this.drawStep;
    }
}
