package app.game;

import java.io.IOException;
import java.util.Vector;

import battle.Expedition;
import battle.Tile;
import battle.Unit;
import ralrarex.android.hit.HitParam;
import ralrarex.android.res.Resource;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Flags;
import ralrarex.android.util.Strings;
import model.Crew;
import model.Hazard;
import app.data.Mission;
import app.data.Mood;
import app.data.Project;
import app.data.Skill;
import model.Tactic;
import model.Technology;
import state.GameState;
import touch.TouchAreas;

/**
 * A single scene class that draws many kinds of page, chosen by screenId: messages and
 * confirmations, lists, settings, help, newsletters, score tallies, the build palette and info
 * panels.
 */
public final class PageScreen extends BaseScreen {

    /**
     * End index (exclusive) of each clear-point category in descriptions, phrases and counts.
     * Category 0 covers entries 0 to 5 and category 1 covers 6 to 11. The last entry of each
     * category is its total line.
     */
    private static final int[] categoryEnds = {6, 12};
    /**
     * One value per clear-point entry. A 2 puts the entry's points on the line below its
     * description instead of the same line.
     */
    private static final int[] counts = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1};
    protected static final String[] menuLabels = {"画面", "ｽﾋﾟｰﾄﾞ", "BGM", "効果音", "通貨単位", "画面回転"};
    protected static final String[][] optionNames = {
            {"描画優先", "速度優先"}, {"高速", "普通"}, {}, {}, {"円", "ドル"}, {"自動", "固定"}};
    /**
     * Setting key for each settings row, in menuLabels order. getSetting reads it and optionKey
     * combines it with a new value.
     */
    protected static final int[] keyMasks = {0x60000, 0x70000, 0x80000, 0x90000, 0xa0000, 0xb0000};
    /**
     * Rows marked true store the inverse of the shown choice, so stored 0 shows choice 1 and
     * stored 1 shows choice 0.
     */
    protected static final boolean[] enabledFlags = {true, true, false, false, false, false};
    public int delayCount;
    public long startTime;
    private GameState game;
    private Input input;
    private Board board;
    private int scrollOffset;
    private int[] animStep;
    private String[] itemNames;
    private int eventParam;
    private SpriteSet[] panels;
    private int saveStage;
    private String[] descriptions;
    private long[] phrases;
    private int static_variable;
    private int[][][] buildGrid;
    private int blinkFrame;
    private int frame;
    private int animFrame;
    private TextBox chartWidget;
    private int[][] rows;
    private String[] choices;
    private String title;
    private int lineCount;
    private int[] imageIndex;
    public int cursorY;
    public int cursor2;
    public int kind;
    public Unit cursor3;
    public Tile cursor4;
    public Skill item;
    public Mood data;
    public Tactic tactic;
    public int[] coords;
    public Expedition animator;
    public Mission assets2;
    public Project project;
    public int[] entries;
    public int[] entryValues;
    public int[] entryFlags;
    public Vector queue;
    public boolean[] flags;
    public int pageNo = 0;
    public int done = -1;
    public boolean suspended;
    public int screenId;
    private int cursor;

    // Draws the page for the current screen type; pages stacked under finished pages are drawn too.
    private void drawContent(Graphics gfx) {
        // Nothing is drawn while suspended or during a delay. An unfinished page that lacks focus
        // still draws when the top scene is a page (type 4) that is finished or has the same
        // screenId, and every scene between the top and this one is a finished page.
        if (!suspended && delayCount <= 0) {
            if (!isFinished()) {
                if (!GameState.isFocused(this)) {
                    Scene top = board.getTop();
                    if (top.getType() != 4) {
                        return;
                    }
                    PageScreen topPage = (PageScreen) top;
                    if (!topPage.isFinished() && topPage.screenId != screenId) {
                        return;
                    }
                    // Walks down from just under the top until this page is reached. Any non-page
                    // or unfinished page in between hides this one.
                    for (int index = board.size() - 2; index >= 0; index--) {
                        Scene scene = board.get(index);
                        if (scene == this) {
                            break;
                        }
                        if (scene.getType() != 4 || !((PageScreen) scene).isFinished()) {
                            return;
                        }
                    }
                }
            }
            FontMetrics metrics = gfx.getFontMetrics();
            if (screenId != 1 && screenId != 10 && screenId != 15) {
                if (screenId == 2) {
                    drawList(gfx, 0);
                    int skillRow = -1;
                    // The loop has no break, so the last row whose first value is 15 becomes the
                    // progress row.
                    for (int row = 0; row < rows.length; row++) {
                        if (rows[row][0] == 15) {
                            skillRow = row;
                        }
                    }
                    // A calendar value of -1 means no skill is in progress. Any other value
                    // indexes game.skills.
                    if (skillRow != -1 && game.calendar.values[20] != -1) {
                        int[] calendarValues = game.calendar.values;
                        // Rows are 25 apart starting at 10, so row 2 puts the progress text at y
                        // 60.
                        int rowY = skillRow * 25 + 10;
                        GameState.drawStretched(gfx, 85, rowY - 4, game.sprites.frames[31], 0,
                                screen.getWidth() > 240 ? -1 : 148, -1);
                        Skill skill = game.skills[game.calendar.values[20]];
                        gfx.setColor(Graphics.rgb(255, 255, 255));
                        Font font = fontOf("10,,+1");
                        String text = skill.name + " " + game.getPercent() + "%";
                        int textX;
                        if (screen.getWidth() > 240) {
                            textX = 15;
                        } else {
                            textX = 0;
                        }
                        // Text is right-aligned at x 185 on wider screens and at x 170 otherwise.
                        textX += 170;
                        gfx.drawString(font, text, textX, rowY, 2);
                    }
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 3) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 4) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 5) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 6) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 43) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 16) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 0) {
                    Crew member = game.crew[this.kind];
                    game.drawWindow(gfx, 204, 132, 0, "会話ウィンドウ");
                    game.drawPanel(gfx, 26, 81, 213, 158);
                    game.sprites.frames[7].draw(gfx, 170.0F, 155.0F, game.sprites.palette);
                    chartWidget.draw(gfx, 36.0F, 90.0F);
                    if (chartWidget.hasMore()) {
                        game.sprites.frames[8].draw(gfx, 201.0F, 151.0F, game.sprites.palette);
                    }
                    gfx.setColor(Graphics.rgb(28, 61, 25));
                    gfx.drawString(member.name, 104.0F, 166.0F, 2);
                    int spriteIndex = member.getSpriteIndex(2);
                    if (member.animId == -1) {
                        game.sprites.frames[6].draw(gfx, 186.0F, 171.0F, game.sprites.palette);
                    } else {
                        game.drawCrew(gfx, 186, 179, spriteIndex, 0, 3, member);
                    }
                    TouchAreas.clear(2);
                } else if (screenId == 7) {
                    if (GameState.isFocused(this)) {
                        game.drawWindow(gfx, 200, 170, 0, "イベント");
                        game.drawPanel(gfx, 26, 54, 212, 199);
                        int image = imageIndex[cursor2];
                        panels[image].frames[0].draw(gfx, 29.0F, 58.0F, panels[image].palette, animFrame);
                        // Wraps at the frame count of the current picture's first sprite, so
                        // switching pictures keeps the index in range.
                        animFrame = (animFrame + 1) % panels[image].frames[0].getFrameCount();
                        frame++;
                        // The text reveals 3 pixels per frame, capped at the 49-pixel box. It is
                        // fully shown from frame 17 (51 ≥ 49), which is when the continue arrow
                        // appears below.
                        int textHeight = frame * 3;
                        gfx.clipRect(28.0F, 150.0F, 182.0F, textHeight >= 49 ? 49 : textHeight);
                        TextBox.drawText(gfx, this.itemNames[cursor2], 28.0F, 150.0F, 182.0F, 49.0F,
                                Graphics.rgb(37, 35, 54), 4, 2);
                        gfx.clipRect(30.0F, 59.0F, 178.0F, 79.0F);
                        if (image == 0 || image == 1) {
                            int[] offsets;
                            if (image == 0) {
                                offsets = new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1,
                                        0};
                            } else {
                                offsets = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2,
                                        3};
                            }
                            // Each slot keeps its own step. Every offsets entry lasts two steps
                            // (step 5 uses offsets[2]). Steps past the end hold the last entry,
                            // and a negative step uses offsets[0].
                            for (int slot = 0; slot < animStep.length; slot++) {
                                int offsetY = offsets[0];
                                if (animStep[slot] >= 0) {
                                    if (offsets.length > animStep[slot] / 2) {
                                        offsetY = offsets[animStep[slot] / 2];
                                    } else {
                                        offsetY = offsets[offsets.length - 1];
                                    }
                                }
                                Sprite sprite = panels[image].frames[1];
                                offsetY += 138;
                                // Slots are 46 pixels apart starting at x 74. The slot number is
                                // passed as the sprite frame.
                                sprite.draw(gfx, slot * 46 + 74, offsetY, panels[image].palette, slot);
                                animStep[slot]++;
                            }
                        }
                        gfx.resetClip();
                        if (frame >= 17) {
                            game.sprites.frames[8].draw(gfx, 203.0F, 201.0F, game.sprites.palette);
                        }
                        TouchAreas.clear(2);
                    }
                } else if (screenId == 8) {
                    int[] bounds = computeBounds(gfx, 210, 210, "設定", 4, 4, 39, 80, 4);
                    int labelX = bounds[7] + 10;
                    int rowY = bounds[4] + 10;
                    int leftX = labelX + 65;
                    int rightX = bounds[5] - 15;
                    int option = 0;
                    // Six settings rows, 24 pixels apart. The highlight width is 54 for the volume
                    // rows (2, 3), 48 for rows 4 and 5, and 36 otherwise. On compact layouts the
                    // width gets 2 more.
                    while (option < 6) {
                        int width = 36;
                        if (option != 2 && option != 3) {
                            if (option == 4 || option == 5) {
                                width = 48;
                            }
                        } else {
                            width = 54;
                        }
                        if (cursor == option) {
                            gfx.setColor(159, 189, 255);
                            if (isCompact()) {
                                width += 2;
                                gfx.fillRect(labelX - 1, rowY - 1, width, 14.0F);
                            } else {
                                gfx.fillRect(labelX - 1, rowY - 1, 56.0F, 14.0F);
                            }
                        }
                        int areaX = labelX + 30;
                        // A wide touch strip tagged 0x20000 | row moves the cursor to this row. It
                        // is added before the choice areas.
                        TouchAreas.add(gfx, 6, -120, rowY - 6, areaX + 120, 24, 0x20000 | option);
                        gfx.setColor(30, 30, 30);
                        gfx.drawString(menuLabels[option], labelX, rowY);
                        // Flagged rows are inverted here so value matches the choice index. The
                        // new value below inverts back, because (x + 1) % 2 is its own inverse for
                        // 0 and 1.
                        int value = getSetting(keyMasks[option], 0);
                        if (enabledFlags[option]) {
                            value++;
                            value %= 2;
                        }
                        // Rows 2 and 3 have no option names. They show a number with left and
                        // right arrows and a slider area instead of choices.
                        if (option != 2 && option != 3) {
                            for (int choice = 0; choice < optionNames[option].length; choice++) {
                                int[] button = game.getButtonBounds(leftX, rightX, 2, choice, 2);
                                boolean selected = false;
                                // For screen rotation, a stored -1 means the first choice. Any
                                // other stored value selects the second choice.
                                if (option == 5) {
                                    if (choice == 0 && value == -1) {
                                        selected = true;
                                    }
                                    if (choice == 1 && value != -1) {
                                        selected = true;
                                    }
                                } else if (value == choice) {
                                    selected = true;
                                }
                                if (selected) {
                                    gfx.setColor(159, 189, 255);
                                    // The highlight is 54 wide and centered on the button's
                                    // midpoint, extended 1 pixel up and left.
                                    gfx.fillRect(button[0] + (button[1] - button[0]) / 2 - 26 - 1, rowY - 1, 54.0F, 14.0F);
                                }
                                gfx.setColor(30, 30, 30);
                                // The second row's first choice is greyed and gets no touch area
                                // while config value 14 is 0. The footer hint for that row says it
                                // unlocks after clearing the game.
                                if (option == 1 && choice == 0 && game.config.values[14] == 0) {
                                    gfx.setColor(128, 128, 128);
                                }
                                gfx.drawString(optionNames[option][choice], button[0] + (button[1] - button[0]) / 2, rowY, 2);
                                if (option != 1 || choice != 0 || game.config.values[14] != 0) {
                                    int newValue;
                                    if (option == 5) {
                                        if (choice == 0) {
                                            newValue = -1;
                                        } else {
                                            // Choosing the second rotation option stores the
                                            // device's current orientation rather than a fixed
                                            // value.
                                            newValue = device.getOrientation();
                                        }
                                    } else if (enabledFlags[option]) {
                                        newValue = (choice + 1) % 2;
                                    } else {
                                        newValue = choice;
                                    }
                                    // The first choice's area starts at the label and the second
                                    // extends 240 to the right, so together they cover the whole
                                    // row.
                                    if (choice == 0) {
                                        TouchAreas.add(gfx, 6, areaX, rowY - 6, button[1] + 2 - areaX, 24,
                                                optionKey(keyMasks[option], newValue),
                                                HitParam.create().withTarget(0x20000 | option));
                                    } else {
                                        TouchAreas.add(gfx, 6, button[0] - 2, rowY - 6, 240, 24,
                                                optionKey(keyMasks[option], newValue),
                                                HitParam.create().withTarget(0x20000 | option));
                                    }
                                }
                            }
                            // Both arrows move outward by 0 to 3 pixels, cycling every 20 blink
                            // frames.
                            game.sprites.drawFrame(gfx, leftX - 7 - blinkFrame % 20 / 5, rowY + 4, 9, 3);
                            game.sprites.drawFrame(gfx, rightX + 0 + blinkFrame % 20 / 5, rowY + 4, 9, 1);
                        } else {
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawNumber((long) value, (float) (leftX - 12), (float) rowY, 4);
                            // The left and right ends step the number down and up. The middle
                            // strip (kind 19) is a slider over the space between the arrows.
                            TouchAreas.add(gfx, 21, areaX, rowY - 6, leftX + 20 - areaX, 24, 0x20000 | option,
                                    HitParam.create().withTarget(65552));
                            TouchAreas.add(gfx, 20, rightX - 20, rowY - 6, 240, 24, 0x20000 | option,
                                    HitParam.create().withTarget(65554));
                            TouchAreas.add(gfx, 19, leftX + 25, rowY - 6, rightX - leftX - 50, 24, keyMasks[option],
                                    HitParam.of(gfx.getOriginX() + leftX + 25, gfx.getOriginY(), rightX - leftX - 50, 0, 6, 0)
                                            .withStyle(4).withTarget(0x20000 | option));
                        }
                        option++;
                        rowY += 24;
                    }
                    int textY = footerY(bounds[6]);
                    // The footer shows a two-line hint for the row under the cursor. Rows 2 and 3
                    // share the volume text.
                    if (cursor == 0) {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("速度優先にすると一部の演出や", bounds[7] + 15, textY, 17);
                        float textX = bounds[7] + 15;
                        textY += 18;
                        gfx.drawString("表示が削除されます", textX, textY, 17);
                    } else if (cursor == 1) {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("ゲームの動作速度を変更します", bounds[7] + 15, textY, 17);
                        gfx.setColor(Graphics.rgb(200, 0, 0));
                        float textX = bounds[7] + 15;
                        textY += 18;
                        gfx.drawString("ｹﾞｰﾑをｸﾘｱすると変更できます", textX, textY);
                    } else if (cursor != 2 && cursor != 3) {
                        if (cursor == 4) {
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawString("お金の表記を変更できます", bounds[7] + 15, textY, 17);
                            float textX = bounds[7] + 15;
                            textY += 18;
                            gfx.drawString("\\100 = $1というレートです", textX, textY, 17);
                        } else if (cursor == 5) {
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawString("本体の向きに合わせて", bounds[7] + 15, textY, 17);
                            float textX = bounds[7] + 15;
                            textY += 18;
                            gfx.drawString("画面を回転するか設定します", textX, textY, 17);
                        }
                    } else {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("ゲーム中のボリュームを", bounds[7] + 15, textY, 17);
                        float textX = bounds[7] + 15;
                        textY += 18;
                        gfx.drawString("設定します", textX, textY, 17);
                    }
                } else if (screenId == 9) {
                    // The wide layout adds 40 to the window width and shifts each side's arrows
                    // and panel edge by 20.
                    int widen;
                    if (!isCompact()) {
                        widen = 40;
                    } else {
                        widen = 0;
                    }
                    game.drawWindow(gfx, widen + 180, 180, 0,
                            localize("遊び方 ") + (cursor2 + 1) + "/" + game.scenarios.length);
                    TouchAreas.addSprite(gfx, 1, 44 - frame % 20 / 5 - widen / 2, 37, game.sprites.frames[9], 3, 16);
                    int arrowX = frame % 20 / 5 + 193;
                    TouchAreas.addSprite(gfx, 1, widen / 2 + arrowX, 37, game.sprites.frames[9], 1, 18);
                    game.drawPanel(gfx, 37 - widen / 2, 55, widen / 2 + 203, 202);
                    // The last help page shows the about page with crew sprites instead of chart
                    // text.
                    if (cursor2 == game.scenarios.length - 1) {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("このゲームについて", 120.0F, 70.0F, 2);
                        Crew[] crewList = game.crew;
                        int spriteIndex = game.crew[1].getSpriteIndex(11);
                        int faceFrame = animFrame % game.charSprites.frames[spriteIndex].getFrameCount();
                        game.drawCrew(gfx, 113, 127, game.crew[game.crew.length - 3].getSpriteIndex(2), 0, 3,
                                game.crew[game.crew.length - 3]);
                        game.tileSet.drawFrame(gfx, 100.0F, 130.0F, game.projects[12].imageId, 0);
                        game.drawCrew(gfx, 140, 152, game.crew[1].getSpriteIndex(11), faceFrame, 0, game.crew[1]);
                        game.drawCrew(gfx, 92, 135, game.crew[game.crew.length - 2].getSpriteIndex(8),
                                animFrame % game.charPoses.frames[game.crew[game.crew.length - 2].getSpriteIndex(8)]
                                        .getFrameCount(),
                                3, game.crew[game.crew.length - 2]);
                        game.drawCrew(gfx, 90, 155, game.crew[game.crew.length - 1].getSpriteIndex(2),
                                animFrame % game.crew[game.crew.length - 1].getSpriteIndex(2), 3,
                                game.crew[game.crew.length - 1]);
                        // localize is applied to the title only. The " Lite" suffix is appended
                        // untranslated.
                        gfx.drawString(localize("アストロ探検隊") + " Lite", 120.0F, 162.0F, 2);
                        gfx.drawString("(C)ミドリゲームス", 120.0F, 178.0F, 2);
                    } else {
                        chartWidget.draw(gfx, 48 - widen / 2, 70.0F);
                    }
                    TouchAreas.set(2, HitParam.of(2));
                } else if (screenId == 11) {
                    game.drawWindow(gfx, 180, 180, 0,
                            new StringBuilder().append(localize("アストロ通信 "))
                                    .append(isCompact() ? "" : " ").append(cursor2 + 1).append("/").append(lineCount)
                                    .toString());
                    // Page arrows only appear when there is more than one newsletter page.
                    if (lineCount > 1) {
                        TouchAreas.addSprite(gfx, 1, 44 - frame % 20 / 5, 37, game.sprites.frames[9], 3, 16);
                        TouchAreas.addSprite(gfx, 1, frame % 20 / 5 + 193, 37, game.sprites.frames[9], 1, 18);
                    }
                    gfx.setColor(Graphics.rgb(30, 30, 30));
                    // Month and week are stored 0-based and shown 1-based. The two values are
                    // passed tab-separated, matching <0> and <1> in the pattern.
                    String date = formatText("<0>月 <1>週",
                            game.calendar.values[1] + 1 + "\t" + (game.calendar.values[2] + 1));
                    gfx.drawString(fontOf("10,+3,+5"), date, 165.0F, 57.0F, 4);
                    game.drawPanel(gfx, 37, 73, 203, 202);
                    game.sprites.frames[17].draw(gfx, 40.0F, 70.0F, game.sprites.palette, 0);
                    game.sprites.frames[17].draw(gfx, 175.0F, 72.0F, game.sprites.palette, 1);
                    // Each newsletter page scrolls the text by 108 (18 × 6) further, so page 3
                    // (cursor2 2) starts at 216.
                    chartWidget.draw(gfx, 47.0F, 85.0F, cursor2 * 18 * 6);
                    TouchAreas.set(2, HitParam.of(2));
                } else if (screenId != 12) {
                    if (screenId == 13) {
                        game.drawWindow(gfx, 228, 166, 11, "クリアポイント");
                        game.drawPanel(gfx, 13, 85, 223, 195);
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        // The category letter is A for cursor2 0 and B for cursor2 1.
                        gfx.drawString(localize("ｸﾘｱﾎﾟｲﾝﾄの計算") + " " + (char) (cursor2 + 65), 120.0F, 70.0F, 2);
                        int line = 0;
                        int entry = 0;
                        // Category 1 starts where category 0 ends (6). Category 0 starts at 0.
                        if (cursor2 > 0) {
                            entry = categoryEnds[cursor2 - 1];
                        }
                        // Only entries up to cursor are drawn, so the tally reveals one line at a
                        // time as cursor advances.
                        for (; entry <= cursor && entry < categoryEnds[cursor2]; entry++) {
                            // The category's last entry is its total. It is drawn centered at the
                            // bottom and ends the loop.
                            if (entry == categoryEnds[cursor2] - 1) {
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(descriptions[entry], 120.0F, 198.0F, 2);
                                break;
                            }
                            gfx.setColor(Graphics.rgb(60, 100, 200));
                            gfx.drawString(fontOf(",-10"), descriptions[entry], 26.0F, line * 16 + 94);
                            if (counts[entry] == 2) {
                                line++;
                            }
                            gfx.setColor(Graphics.rgb(0, 0, 60));
                            gfx.drawString(formatText("= + <0>P", GameState.formatNumber(phrases[entry])), 214.0F,
                                    line * 16 + 94, 4);
                            line++;
                        }
                        // Once cursor reaches the category end, every line is shown and a "next"
                        // button appears.
                        if (cursor == categoryEnds[cursor2]) {
                            layoutText(gfx, "次へ", 223, 198, 4, true, 1, false);
                            TouchAreas.clear(2);
                        }
                        // The clear-point page returns here, so none of the later branches run for
                        // it.
                        return;
                    }
                    if (screenId != 14) {
                        if (screenId == 17) {
                            // The build palette grows in over three frames and then holds at full
                            // size. At frame 1 the outer box is 153 × 1 / 3 = 51 wide.
                            frame++;
                            if (frame > 3) {
                                frame = 3;
                            }
                            gfx.setColor(Graphics.rgb(15, 31, 72));
                            gfx.drawRect(43.0F, 24.0F, (frame + 0) * 153 / 3, (frame + 0) * 188 / 3);
                            gfx.setColor(Graphics.rgb(15, 31, 72));
                            gfx.drawRect(43.0F, 24.0F, (frame + 0) * 152 / 3, (frame + 0) * 187 / 3);
                            gfx.setColor(Graphics.rgb(97, 169, 255));
                            gfx.drawRect(44.0F, 25.0F, (frame + 0) * 151 / 3, (frame + 0) * 186 / 3);
                            gfx.setColor(Graphics.rgb(97, 169, 255));
                            gfx.drawRect(44.0F, 25.0F, (frame + 0) * 150 / 3, (frame + 0) * 185 / 3);
                            String[] tabNames = {"環境", "労働", "観光"};
                            int[] tabCategories = {0, 1, 2};
                            for (int tab = 0; tab < 3; tab++) {
                                // The scale runs 333, 666, 1000 over the three growth frames, with
                                // 1000 as full size.
                                int scale = frame * 1000 / 3;
                                int tabX = tab * 50 + 45;
                                game.drawBar(gfx, tabX, 26, game.sprites.frames[4], game.sprites.palette, 2, scale, scale);
                                if (tab == static_variable) {
                                    GameState.drawHighlight(gfx, tabX + 2, 28, game.sprites.frames[2], game.sprites.palette,
                                            0, scale, scale, 46, -1);
                                    gfx.setColor(Graphics.rgb(0, 0, 0));
                                } else {
                                    gfx.setColor(Graphics.rgb(102, 102, 102));
                                }
                                gfx.drawString(fontOf("10,,+1"), tabNames[tab], tabX + 25 + 1, 30.0F, 2);
                                int index = 0;
                                boolean found;
                                // A tab gets a marker when any unlocked project belongs to that
                                // tab's category.
                                while (true) {
                                    if (index >= game.unlocked.length) {
                                        found = false;
                                        break;
                                    }
                                    if (game.unlocked[index] && game.projects[index].category == tabCategories[tab]) {
                                        found = true;
                                        break;
                                    }
                                    index++;
                                }
                                if (found) {
                                    game.sprites.drawFrame(gfx, tabX + 3, 24.0F, 99);
                                }
                            }
                            // Eight cells in two columns and four rows. Cell n shows entry
                            // scrollOffset × 2 + n, so one scroll step moves by one row of two
                            // entries.
                            for (int cell = 0; cell < 8; cell++) {
                                int column = cell % 2;
                                int row = cell / 2;
                                gfx.setColor(Graphics.rgb(97, 169, 255));
                                gfx.fillRect(column * 72 + 45, row * 41 + 46, (frame + 0) * 73 / 3, (frame + 0) * 43 / 3);
                                gfx.setColor(Graphics.rgb(52, 102, 255));
                                gfx.drawRect(column * 72 + 46, row * 41 + 47, (frame + 0) * 70 / 3, (frame + 0) * 40 / 3);
                                gfx.setColor(Graphics.rgb(50, 85, 102));
                                gfx.drawRect(column * 72 + 47, row * 41 + 48, (frame + 0) * 68 / 3, (frame + 0) * 38 / 3);
                                gfx.setColor(Graphics.rgb(24, 56, 79));
                                gfx.fillRect(column * 72 + 48, row * 41 + 49, (frame + 0) * 67 / 3, (frame + 0) * 37 / 3);
                                if (cursor == scrollOffset * 2 + cell) {
                                    game.sprites.drawFrame(gfx, column * 72 + 48, row * 41 + 49, 92);
                                }
                                TouchAreas.add(gfx, 11, column * 72 + 45, row * 41 + 46, (frame + 0) * 73 / 3,
                                        (frame + 0) * 43 / 3, scrollOffset * 2 + cell | 0x20000,
                                        HitParam.of(16).withMargins(column == 0 ? 10 : 0, 0, 0, 0));
                                int entry = scrollOffset * 2 + cell;
                                // Cells past the end of the current tab's list are drawn as empty
                                // frames.
                                if (entry < buildGrid[static_variable].length) {
                                    gfx.clipRect((float) (column * 72 + 48), (float) (cell / 2 * 41 + 49),
                                            (float) ((frame + 0) * 67 / 3), (float) ((frame + 0) * 37 / 3));
                                    int iconX = column * 72 + 48 + 16 - 2;
                                    int iconY = row * 41 + 49 + 44 - 2 - 25;
                                    int[] gridEntry = buildGrid[static_variable][entry];
                                    // A first value of -1 marks the removal entry, drawn with a
                                    // fixed icon and named "撤去" below. Otherwise index 1 is a
                                    // project index and index 0 is shown after "<" for projects
                                    // with flag 8.
                                    if (gridEntry[0] == -1) {
                                        game.icons.frames[2].draw(gfx, iconX, iconY, game.icons.palette);
                                    } else {
                                        Project buildType = game.projects[gridEntry[1]];
                                        SpriteSet tiles = game.tileSet;
                                        // Image ids of 100 and above come from the alternate tile
                                        // set, taking the id modulo 100 as the frame. Id 105 uses
                                        // altTileSet frame 5.
                                        if (buildType.imageId >= 100) {
                                            tiles = game.altTileSet;
                                        }
                                        tiles.frames[buildType.imageId % 100].draw(gfx, iconX, iconY, tiles.palette,
                                                buildType.frameIndex);
                                        if (game.unlocked[buildType.index]) {
                                            game.sprites.drawFrame(gfx, column * 72 + 48 + 2, cell / 2 * 41 + 49 + 3, 99);
                                        }
                                        if (buildType.hasFlag(8)) {
                                            int cellY = cell / 2 * 41 + 49;
                                            game.drawText(gfx, 93, "<" + gridEntry[0], column * 72 + 48 + 67 - 2, cellY + 3,
                                                    2, 4);
                                        }
                                    }
                                    gfx.resetClip();
                                }
                            }
                            for (int tab = 0; tab < 3; tab++) {
                                TouchAreas.add(gfx, 3, tab * 50 + 45, 26, 54, 20, 0x50000 | tab,
                                        HitParam.create().withMargins(0, 0, 30, 0));
                            }
                            // The scroll bar counts rows of two, rounded up, so 7 entries make 4
                            // rows.
                            TouchAreas.add(gfx, 14, 190, 47, 3, 163, 262144,
                                    HitParam.of(new int[]{(buildGrid[static_variable].length + 1) / 2, 3, 131072}));
                            TouchAreas.addSprite(gfx, 18, 53 - blinkFrame % 20 / 5 - 5, 35, game.sprites.frames[9], 3, 16,
                                    HitParam.create().withMargins(20, 5, 20, 5));
                            TouchAreas.addSprite(gfx, 18, blinkFrame % 20 / 5 + 186, 35, game.sprites.frames[9], 1, 18,
                                    HitParam.create().withMargins(5, 20, 20, 5));
                            // The cursor frame is placed relative to the scrolled window. The math
                            // assumes cursor lies within the eight visible cells.
                            int cursorColumn = (cursor - scrollOffset * 2) % 2;
                            int cursorRow = (cursor - scrollOffset * 2) / 2;
                            game.sprites.frames[0].draw(gfx, cursorColumn * 72 + 114, cursorRow * 41 + 80 - 2,
                                    game.sprites.palette);
                            // The bottom bar is drawn in screen coordinates on its own layer, not
                            // inside the page origin.
                            gfx.setOrigin(0, 0);
                            int barX = 0;
                            if (view.getLayout() == 2) {
                                barX = screen.getOffsetX() + 0;
                            }
                            // The bar is limited to the screen width or to 240 plus both side
                            // offsets.
                            int barWidth = GameState.limit(screen.getWidth(), screen.getOffsetX() * 2 + 240);
                            Graphics layer = game.openLayer(gfx);
                            GameState.drawStretched(layer, barX, screen.getHeight() - 22 - screenLayout[screenId][2],
                                    game.sprites.frames[84], 0, barWidth - screen.getOffsetX() * 2, -1);
                            if (cursor < buildGrid[static_variable].length) {
                                int[] gridEntry = buildGrid[static_variable][cursor];
                                int cost = -1;
                                int upkeep = 0;
                                String name;
                                if (gridEntry[0] == -1) {
                                    name = "撤去";
                                } else {
                                    name = game.projects[gridEntry[1]].name;
                                    cost = game.projects[gridEntry[1]].buildCost;
                                    upkeep = game.projects[gridEntry[1]].upkeep;
                                }
                                layer.setColor(Graphics.rgb(30, 30, 30));
                                layer.drawString(fontOf("10,,+1"), name, barX + 8,
                                        screen.getHeight() - 17 + 1 - screenLayout[screenId][2]);
                                if (cost != -1) {
                                    int textY = screen.getHeight() - 17 + 1;
                                    if (isCompact()) {
                                        layer.drawString("維持", barX + 88 + 6 - 12, textY);
                                        layer.drawString(formatMoney("万", upkeep), 148.0F, textY, 4);
                                        layer.drawString("建設", barX + 160, textY);
                                        // The build cost turns red when it exceeds funds[0] and
                                        // blue otherwise. The wide layout does the same with
                                        // inline color tags.
                                        if (cost > game.calendar.funds[0]) {
                                            layer.setColor(Graphics.rgb(200, 0, 0));
                                        } else {
                                            layer.setColor(Graphics.rgb(0, 0, 200));
                                        }
                                        String costText = formatMoney("万", cost);
                                        barX += 232;
                                        layer.drawString(costText, barX, textY, 4);
                                    } else {
                                        String color = cost > game.calendar.funds[0] ? "<co=C80000>" : "<co=0000C8>";
                                        String text = localize("維持") + "  " + formatMoney("万", upkeep) + "   "
                                                + localize("建設") + "  " + color + formatMoney("万", cost) + "</co>";
                                        Font font = fontOf("10,,+1");
                                        barX += 232;
                                        TextBox.drawText(font, layer, text, barX, textY, -1.0F, -1.0F,
                                                Graphics.rgb(30, 30, 30), 2, 4);
                                    }
                                }
                            }
                            game.closeLayer(layer, 30);
                        } else if (screenId == 19) {
                            Project buildType = cursor4.getProject();
                            int upkeep = cursor4.getUpkeep();
                            int[] bounds = computeBounds(gfx, 218, 174, "建物情報", 8, 24, 21, 0, 4);
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawString(cursor4.getProject().name, 120.0F, bounds[4] - 14, 2);
                            int left = bounds[7] + 10;
                            int top = bounds[4] + 7;
                            int labelX = left + 70;
                            int firstY = top + 5;
                            int rowY;
                            // The appeal row shows when the project has positive appeal or flag
                            // 4194304. With that flag, the tile's own appeal replaces the
                            // project's.
                            if (buildType.appeal <= 0 && !buildType.hasFlag(4194304)) {
                                rowY = firstY;
                            } else {
                                int appeal = buildType.appeal;
                                int shownAppeal = buildType.hasFlag(4194304) ? cursor4.getAppeal() : appeal;
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,-16,+1"), "観光度", labelX, firstY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(fontOf("10,+5,+1"),
                                        Strings.replace(localize("<0>pt"), "<0>", String.valueOf(shownAppeal)),
                                        bounds[5] - 10, firstY, 4);
                                rowY = firstY + 16;
                            }
                            if (upkeep > 0) {
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,-16,+1"), "維持費", labelX, rowY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                String text = Strings.replace(localize("<0>/月"), "<0>", formatMoney("万", upkeep));
                                gfx.drawString(fontOf("10,+5,+1"), text, bounds[5] - 10, rowY, 4);
                                rowY += 16;
                            }
                            if (cursor4.hasFlag(32768)) {
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,-16,+1"), "住民", labelX, rowY);
                                String residentName = cursor4.residents.size() > 0
                                        ? ((Unit) cursor4.residents.firstElement()).getCrew().name : "--------";
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(fontOf("10,+5,+1"), residentName, bounds[5] - 10, rowY, 4);
                                rowY += 16;
                            }
                            // 50593920 is 128 + 262144 + 16777216 + 33554432, the four product
                            // flags tested by the action buttons below. Any one of them shows the
                            // product rows.
                            if (cursor4.hasFlag(50593920)) {
                                String label = "生産品";
                                int productId = cursor4.getProductId();
                                if (cursor4.hasFlag(33554432)) {
                                    label = "加工品";
                                } else if (cursor4.hasFlag(262144)) {
                                    label = "製品";
                                }
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,-16,+1"), label, labelX, rowY);
                                int productY = rowY + 16;
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                // A product id of -1 means nothing is set. Dashes are shown and
                                // the stock reads "--".
                                if (productId != -1) {
                                    if (isCompact()) {
                                        gfx.drawString(fontOf("10,,+1"), game.skills[productId].name, labelX + 12, productY);
                                        gfx.drawString(fontOf("10,,+1"), formatMoney("万", game.skills[productId].price),
                                                bounds[5] - 10, productY, 4);
                                    } else {
                                        TextBox.drawText(fontOf("10,+5,+1"), gfx,
                                                game.skills[productId].name + "  "
                                                        + formatMoney("万", game.skills[productId].price),
                                                bounds[5] - 10, productY, -1.0F, -1.0F, Graphics.rgb(30, 30, 30), 2, 4);
                                    }
                                } else {
                                    gfx.drawString(fontOf("10,,+1"), "----------", labelX + 12, productY);
                                }
                                rowY = productY + 16;
                                String stock = productId != -1 ? String.valueOf(cursor4.getStock(productId)) : "--";
                                String text = Strings.replace(Strings.replace(
                                        new StringBuilder("<0>/<1>").append(isCompact() ? "個" : "").toString(),
                                        "<0>", stock), "<1>", "" + buildType.capacity);
                                gfx.drawString(fontOf("10,+5,+1"), text, bounds[5] - 10, rowY, 4);
                                rowY += 16;
                            }
                            if (cursor4.hasFlag(1048576)) {
                                Mission area = game.findMission(2, buildType.index);
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,,+1"), "探索率", labelX, rowY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(fontOf("10,+5,+1"), area.percent(area.explored) + "% ", bounds[5] - 10, rowY, 4);
                                rowY += 16;
                                Hazard hazard = area.getHazard();
                                if (hazard != null && hazard.total != 0) {
                                    gfx.setColor(Graphics.rgb(60, 100, 200));
                                    gfx.drawString(fontOf("10,,+1"), "危険度", labelX, rowY);
                                    int level = hazard.strength / 2;
                                    gfx.setColor(Graphics.rgb(30, 30, 30));
                                    // Danger is half the strength scaled against total, plus 10.
                                    // Strength 10 with total 50 gives 5 × 90 / 50 + 10 = 19%. It
                                    // is skipped when total is 0.
                                    gfx.drawString(fontOf("10,+5,+1"), String.valueOf(level * 90 / hazard.total + 10) + "% ",
                                            bounds[5] - 10, rowY, 4);
                                    rowY += 16;
                                }
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,,+1"), "探索難度", labelX, rowY);
                                // Shows difficulty + 1 stars, at most 5.
                                for (int star = 0; star < 5 && star <= area.difficulty; star++) {
                                    game.sprites.drawFrame(gfx, bounds[5] - 10 - 12 - star * 14, rowY - 1, 36, 1);
                                }
                                rowY += 16;
                            }
                            if (cursor4.hasFlag(2048)) {
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,,+1"), "手に入る研究ﾎﾟｲﾝﾄ", labelX, rowY);
                                rowY += 16;
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                // The research value is kept in hundredths. 300 shows "3" and 350
                                // shows "3－4".
                                String points = buildType.research[0] % 100 == 0 ? "" + buildType.research[0] / 100
                                        : buildType.research[0] / 100 + "－" + (buildType.research[0] / 100 + 1);
                                gfx.drawString(fontOf("10,+5,+1"), Strings.replace("<0>pt", "<0>", points), bounds[5] - 10,
                                        rowY, 4);
                                rowY += 16;
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(fontOf("10,,+1"), "利用料", labelX, rowY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(fontOf("10,+5,+1"), formatMoney("万", buildType.research[1]), bounds[5] - 10,
                                        rowY, 4);
                                rowY += 16;
                            }
                            int defaultX = left + 10;
                            // Center the picture when no detail rows were drawn.
                            int imageX = firstY == rowY ? bounds[7] + (bounds[5] - bounds[7]) / 2 - 20 : defaultX;
                            int imageY = firstY - 5;
                            int tileFrame = cursor4.getFrame();
                            // Tiles with flag 128 or 262144 (262272 is their sum) animate from
                            // pageNo / 100 instead of the tile's stored frame.
                            int shownFrame = cursor4.hasFlag(262272) ? pageNo / 100 : tileFrame;
                            game.tileSet.frames[buildType.imageId % 100].draw(gfx, imageX, imageY + 35, game.tileSet.palette,
                                    shownFrame);
                            TextBox.drawText(gfx, cursor4.getProject().description, bounds[7] + 8, bounds[6] - 5 - 28,
                                    bounds[5] - bounds[7] - 16, 28.0F, Graphics.rgb(30, 30, 30), 4);
                            int buttonY = bounds[6] + 4;
                            // A tile not connected by land gets a warning instead of any action
                            // button.
                            if (!game.map.connected[cursor4.x][cursor4.y]) {
                                gfx.setColor(Graphics.rgb(200, 0, 0));
                                gfx.drawString("陸地がつながっていません", 120.0F, buttonY, 2);
                            } else {
                                gfx.setColor(Graphics.rgb(0, 0, 0));
                                if (cursor4.hasFlag(32768)) {
                                    // With no residents the button is greyed, but its touch area
                                    // is still added.
                                    if (cursor4.residents.size() == 0) {
                                        gfx.setColor(Graphics.rgb(128, 128, 128));
                                    }
                                    int[] button = layoutText(gfx, "住民の情報", 120, buttonY, 2, true, 10, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (cursor4.hasFlag(1048576)) {
                                    gfx.setColor(Graphics.rgb(0, 0, 0));
                                    // Sending an expedition is greyed while any expedition is out
                                    // or bit 16 of calendar value 18 is clear. The touch area is
                                    // still added.
                                    if (game.expeditionsOut.size() > 0 || !Flags.has(game.calendar.values[18], 16)) {
                                        gfx.setColor(Graphics.rgb(128, 128, 128));
                                    }
                                    int[] button = layoutText(gfx, "探索隊を向かわせる", 120, buttonY, 2, true, 5, true);
                                    TouchAreas.add(gfx, 2, button[0], button[1] - 10, button[2], button[3] + 20);
                                } else if (cursor4.hasFlag(128)) {
                                    int[] button = layoutText(gfx, "生産品の詳細", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (cursor4.hasFlag(262144)) {
                                    int[] button = layoutText(gfx, "製品の変更", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (cursor4.hasFlag(16777216)) {
                                    int[] button = layoutText(gfx, "生産品の変更", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (cursor4.hasFlag(33554432)) {
                                    int[] button = layoutText(gfx, "加工品の変更", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else {
                                    TouchAreas.clear(2);
                                }
                            }
                        } else if (screenId != 18) {
                            if (screenId == 22) {
                                int[] bounds = computeBounds(gfx, 218, (isCompact() ? 0 : 16) + 152, "技術情報", 8, 24,
                                        (isCompact() ? 0 : 16) + 21, 80, 4);
                                int left = bounds[7] + 10;
                                // The technology list shows five rows starting at scrollOffset.
                                drawScrollBar(gfx, bounds, entries.length, 5, 0, 131072);
                                int rowY = bounds[4] + 7;
                                for (int index = scrollOffset; index < scrollOffset + 5 && index < entries.length; index++) {
                                    int techId = entries[index];
                                    Technology tech = game.technologies[techId];
                                    if (cursor == index) {
                                        gfx.setColor(Graphics.rgb(200, 200, 255));
                                        float highlightX = left - 1 - (isCompact() ? 0 : 3);
                                        int highlightWidth = bounds[5] - left - 5;
                                        gfx.fillRect(highlightX, rowY - 1, (isCompact() ? 0 : 3) + highlightWidth, 14.0F);
                                    }
                                    TouchAreas.add(gfx, 11, left - 1, rowY - 1, bounds[5] - 5 - left + 1, 14, 0x20000 | index,
                                            HitParam.of(16));
                                    gfx.setColor(Graphics.rgb(60, 100, 200));
                                    gfx.drawString(fontOf("10,-3,+1"), tech.name, left, rowY);
                                    int shift;
                                    if (isCompact()) {
                                        shift = 0;
                                    } else {
                                        shift = 20;
                                    }
                                    game.sprites.drawFrame(gfx, left + 34 + shift, rowY, 97);
                                    game.drawText(gfx, 24, String.valueOf(game.techLevels[techId]), left + 50 + shift, rowY);
                                    // One lamp per level, lit for levels already reached.
                                    for (int level = 0; level < tech.costs.length; level++) {
                                        int lit = 0;
                                        if (level < game.techLevels[techId]) {
                                            lit = 1;
                                        }
                                        game.sprites.drawFrame(gfx, left + 63 + level * 15 + shift, rowY - 1, 98, lit);
                                    }
                                    if (cursor == index) {
                                        game.sprites.frames[0].draw(gfx, bounds[5] - 5, rowY + 8, game.sprites.palette);
                                    }
                                    rowY += 16;
                                }
                                int costY = headerY(bounds[4]);
                                // The cost and description follow the cursor entry, so entries
                                // must not be empty on this page.
                                int techId = entries[cursor];
                                Technology tech = game.technologies[techId];
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                // The level indexes costs directly. A level equal to costs.length
                                // is the maximum, and the page says so instead of showing a cost.
                                if (game.techLevels[techId] < tech.costs.length) {
                                    String cost = String.valueOf(tech.costs[game.techLevels[techId]]);
                                    game.sprites.drawFrame(gfx, left + 50 - cost.length() * 10 - 20, costY - 3, 15, 6);
                                    game.drawText(gfx, 85, cost, left + 50, costY, 0, 4);
                                    gfx.drawString("消費してレベルアップ", left + 55, costY);
                                } else {
                                    gfx.drawString("最大レベルに達しています", 120.0F, costY, 2);
                                }
                                int textY = footerY(bounds[6]);
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                if (isCompact()) {
                                    gfx.drawString(tech.description, 120.0F, textY, 2);
                                } else {
                                    String description = tech.description;
                                    float descriptionY = textY;
                                    int height;
                                    // This check is always false inside the else branch, so height
                                    // is 16 + 21 = 37 here.
                                    if (isCompact()) {
                                        height = 0;
                                    } else {
                                        height = 16;
                                    }
                                    height += 21;
                                    TextBox.drawText(gfx, description, 16.0F, descriptionY, 202.0F, height,
                                            Graphics.rgb(60, 100, 200), 2, 2);
                                }
                            } else if (screenId == 23) {
                                int[] bounds = computeBounds(gfx, 218, 120,
                                        localize("戦闘指揮 ") + (cursor2 + 1) + "/" + entries.length, 8, 24, 21, 80, 7);
                                Tactic command = game.tactics[entries[cursor2]];
                                int left = bounds[7] + 10;
                                int titleY = headerY(bounds[4]);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(command.name, 120.0F, titleY, 2);
                                int top = bounds[4] + 7;
                                TextBox.drawText(gfx, command.description, bounds[7] + 10, top, bounds[5] - bounds[7] - 20,
                                        32.0F, Graphics.rgb(30, 30, 30), 4);
                                int textY = footerY(bounds[6]);
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString("気力   消費", left, textY);
                                gfx.setColor(Graphics.rgb(0, 0, 0));
                                if (command.duration > 0) {
                                    gfx.setColor(Graphics.rgb(60, 100, 200));
                                    gfx.drawString("持続時間", left + 60, bounds[6] - 16);
                                    gfx.setColor(Graphics.rgb(30, 30, 30));
                                    // Duration is counted in twentieths, so 100 shows "5 秒".
                                    gfx.drawString(command.duration / 20 + " 秒", bounds[5] - 10, bounds[6] - 16, 4);
                                }
                                int[] button = layoutText(gfx, "発動", bounds[5] - 20, textY, 4, true, 5, true);
                                TouchAreas.add(gfx, 2, button[0], button[1], button[2], button[3]);
                            } else {
                                drawExtra(gfx);
                            }
                        }
                    }
                }
            } else {
                game.drawWindow(gfx, 210, 110, 0, "メッセージ");
                game.drawPanel(gfx, 26, 90, 213, 148);
                TextBox.drawText(gfx, title, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(37, 35, 54), 6, 34);
                // For screenId 10 the choices appear only once saveStage reaches 2. Until then
                // only the title text is shown.
                if (screenId != 10 || saveStage == 2) {
                    float maxWidth = 0.0F;
                    for (int index = 0; index < choices.length; index++) {
                        float width = metrics.stringWidth(choices[index]);
                        if (maxWidth < width) {
                            maxWidth = width;
                        }
                    }
                    // All choice boxes share the widest choice's width plus 2.
                    float boxWidth = maxWidth + 2.0F;
                    for (int index = 0; index < choices.length; index++) {
                        // Choices are 65 apart and centered on x 120. Two choices land at 88 and
                        // 153.
                        int centerX = 120 - (choices.length - 1) * 65 / 2 + index * 65;
                        if (index == cursor) {
                            gfx.setColor(Graphics.rgb(175, 175, 255));
                            gfx.fillRect(centerX - boxWidth / 2.0F - 5.0F - 4.0F, 153.0F, 10.0F + boxWidth + 8.0F, 16.0F);
                        }
                        gfx.setColor(Graphics.rgb(37, 35, 54));
                        gfx.drawString(choices[index], centerX, 155.0F, 2);
                        // A single choice gets no touch area. Region 2 is cleared so any tap acts
                        // on it.
                        if (choices.length == 1) {
                            TouchAreas.clear(2);
                        } else {
                            TouchAreas.add(gfx, 2, (int) (centerX - boxWidth / 2.0F - 5.0F), 154, (int) (10.0F + boxWidth),
                                    14, 0x20000 | index);
                        }
                    }
                }
            }
        }
    }

    // Moves the list cursor; returns the chosen row, or null when nothing was chosen.
    private int[] updateList(int cancelValue) {
        // List pages grow in over three frames like the build palette.
        frame++;
        if (frame > 3) {
            frame = 3;
        }
        board.refresh();
        // Up and down wrap around. With four rows, up from row 0 goes to row 3.
        if (input.isRepeating(131072)) {
            cursor = (cursor + rows.length - 1) % rows.length;
        }
        if (input.isRepeating(524288)) {
            cursor = (cursor + 1) % rows.length;
        }
        int[] selected;
        // Key 1048576 confirms on every list page. Screens 2 to 6 also accept 262144 to confirm
        // and 65536 to cancel.
        if (!input.wasPressed(1048576) && (screenId != 2 && screenId != 6 && screenId != 4 && screenId != 5
                && screenId != 3 || !input.wasPressed(262144))) {
            if (game.isPressed(3) || (screenId == 2 || screenId == 6 || screenId == 4 || screenId == 5 || screenId == 3)
                    && input.wasPressed(65536)) {
                // Cancelling stores the caller's value in done and closes the page. The method
                // still returns null.
                done = cancelValue;
                close();
            }
            selected = null;
        } else {
            // Confirming jumps the grow-in to its last frame and returns the row under the cursor.
            frame = 3;
            selected = rows[cursor];
        }
        return selected;
    }

    /**
     * A message page with an empty options string.
     */
    public static PageScreen createMessage(String message) {
        return createMessage(message, "");
    }

    public static PageScreen createMessage(String message, String options) {
        PageScreen page = new PageScreen();
        page.screenId = 1;
        page.initText(message, options);
        return page;
    }

    // Loads the event picture for the given page, releasing any other loaded picture first.
    private void loadEventImage(int page) throws IOException {
        // At most one event picture is held at a time. Loading a new one releases every other
        // picture first. If the picture is already loaded, nothing is reset.
        int image = imageIndex[page];
        if (panels[image] == null) {
            for (int index = 0; index < panels.length; index++) {
                if (panels[index] != null) {
                    panels[index].release();
                }
                panels[index] = null;
            }
            // File names come from the picture number, so picture 3 loads "img3.inf" and
            // "seb3.inf".
            panels[image] = new SpriteSet("img" + image + ".inf", "seb" + image + ".inf", null, null, null, null, null);
            panels[image].load(Resource.open(1, 3));
            // Resetting frame and the slot steps restarts the text reveal and the bounce for the
            // new picture.
            frame = 0;
            if (animStep != null) {
                for (int index = 0; index < animStep.length; index++) {
                    animStep[index] = 0;
                }
            }
            // Picture 1 sets eventParam to 5 and pictures 0 and 2 to 7 set it to 4. Other numbers
            // leave it unchanged.
            if (image == 0) {
                eventParam = 4;
            }
            if (image == 2) {
                eventParam = 4;
            }
            if (image == 3) {
                eventParam = 4;
            }
            if (image == 4) {
                eventParam = 4;
            }
            if (image == 5) {
                eventParam = 4;
            }
            if (image == 6) {
                eventParam = 4;
            }
            if (image == 7) {
                eventParam = 4;
            }
            if (image == 1) {
                eventParam = 5;
            }
        }
    }
}
