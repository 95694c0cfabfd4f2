package app.game;

import app.data.Character;
import app.data.Mission;
import app.data.Mood;
import app.data.Skill;
import app.game.board.BoardState;
import battle.Unit;
import java.util.Vector;
import ralrarex.android.data.Packer;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Bits;
import ralrarex.android.util.Strings;
import ralrarex.android.util.TextUtil;

public final class PageScreen extends BaseScreen
{
    // Row the list cursor is on.
    private int cursor;
    // First visible row of the list.
    private int topRow;
    // Index into levels that selects the current list mode.
    public int cursor2;
    // List mode for each page.
    public int[] levels;
    // Rows drawn with an icon instead of the resident image.
    public boolean[] checked;
    // When set, residents that are not available are greyed out.
    public Mood data;
    public Mission assets2;
    // Resident whose equipment is being changed.
    public Unit cursor3;
    // Equipment slot shown by the equipment picker.
    public int choice;
    public Skill item;
    // Indices of the listed entries.
    public int[] entryIds;
    // Text box of a paged message window.
    private TextBox chartWidget;
    private String title;
    public int screenId;
    private int lastX;
    private int height;
    // Progress markers while the member list is drawn.
    private int drawStep;
    private int listCursor;
    private BoardState gameState;
    private int animFrame;
    // Number of pages of the message window.
    private int lineCount;

    // Draws the resident list of the current mode inside the given bounds.
    private void drawMemberList(Graphics g, int[] bounds)
    {
        // drawStep moves to -1 only after the last row is drawn, so if a draw call throws it keeps
        // the last step that was reached.
        listCursor = 100;
        drawStep = 0;
        int listMode = levels[cursor2];
        drawStep = 1;
        // bounds[4] is used as the top of the list area, bounds[5] as its right edge, bounds[6] as
        // its bottom and bounds[7] as its left edge. The header sits 16 pixels above the top.
        int left = bounds[7] + 10;
        int headerY = bounds[4] - 16;
        int right = bounds[5] - 10;
        drawStep = 2;
        drawFrame(g, bounds, entryIds.length, 6, 0, 131072);
        drawStep = 3;
        // One-time hint once the list no longer fits on one page.
        if (entryIds.length > 6 && !Bits.isSet(gameState.save.flags[18], 2048))
        {
            // The flag bit is set right after the hint is queued, so the hint appears only once
            // per save even though this method runs every frame.
            handleKey(fromLines(0, TextUtil.convert("住民が増えましたね!!<br>スクロールバーを下に移動して確認しましょう。"), ""));
            gameState.save.flags[18] |= 2048;
        }
        drawStep = 4;
        g.setColor(Graphics.rgb(60, 100, 200));
        g.drawAligned(Font.of("10,,+1"), "Lv", left + 20 + 12, headerY, 4);
        drawStep = 5;
        if (listMode == 0)
        {
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(Font.of("10,,+1"), "名前", left + 20 + 20, headerY);
            g.drawAligned(Font.of("10,,+1"), "スキル", right - 30, headerY, 2);
        }
        else if (listMode == 6)
        {
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(Font.of("10,,+1"), "名前", left + 20 + 20, headerY);
            g.drawAligned(Font.of("10,,+1"), "費用", right, headerY, 4);
        }
        else if (listMode == 2)
        {
            String[] labels =
            {
                "体力", "熟練", "労働", "探索"
            };
            String fmt3[] =
            {
                "10,-2,+1", "10,,+1", "10,-2,+1", "10,+7,+1"
            };
            g.setColor(Graphics.rgb(60, 100, 200));
            // The four headers are drawn right to left, 35 pixels apart, ending at left+163. That
            // puts them at left+58, +93, +128 and +163. The value loop in mode 2 must keep the
            // same spacing.
            int text2Draw = labels.length - 1;
            int dx = left + 163;
            for (int col = text2Draw; col >= 0; col--)
            {
                g.drawAligned(Font.of(fmt3[col]), labels[col], dx, headerY, 2);
                dx = dx - 35;
            }

        }
        else if (listMode == 3 || listMode == 4)
        {
            if (listMode == 3)
            {
                g.drawAligned(Font.of("10,,+1"), "武器", left + 100, headerY, 2);
                g.drawAligned(Font.of("10,,+1"), "攻撃", left + 163, headerY, 2);
            }
            else
            {
                g.drawAligned(Font.of("10,,+1"), "ｱｰﾏｰ", left + 100, headerY, 2);
                g.drawAligned(Font.of("10,,+1"), "防御", left + 163, headerY, 2);
            }
        }
        else
        {
            if (listMode == 5)
            {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Font.of("10,,+1"), "名前", left + 20 + 20, headerY);
                g.drawAligned(Font.of("10,+20,+1"), "探索", right - 55 + 4, headerY, 4);
                g.drawAligned(Font.of("10,,+1"), "費用", right, headerY, 4);
            }
            else if (listMode == 1)
            {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Font.of("10,,+1"), "名前", left + 20 + 20, headerY);
                g.drawAligned(Font.of("10,,+1"), "研究ﾎﾟｲﾝﾄ", right, headerY, 4);
            }
        }
        drawStep = 6;
        int rowY = bounds[4] + 7;
        // At most six rows are drawn, starting at topRow and stopping at the end of entryIds. rowY
        // advances 16 pixels per row, and row is increased at the end of the body. An empty
        // entryIds draws only the frame and headers.
        for (int row = topRow; row < topRow + 6 && row < entryIds.length; rowY = rowY + 16)
        {
            Character pc = gameState.residents[entryIds[row]];
            if (cursor == row)
            {
                g.setColor(Graphics.rgb(200, 200, 255));
                g.fillRect(left - 1, rowY - 1, right - left + 2 + 5, 14.0F);
            }
            UiParts.SpriteRenderer.draw(g, 11, left - 1, rowY - 1, bounds[5] - 10 - left + 1, 14, 131072 | row);
            int dx = 0;
            // Residents at level 100 or above have their icon or image shifted 5 pixels left.
            if (pc.level >= 100)
            {
                dx = -5;
            }
            else
            {
                dx = 0;
            }
            // checked is indexed by the entry position, not the visible row, so when it is not
            // null it must be at least as long as entryIds.
            if (checked != null && checked[row])
            {
                gameState.icons.drawIcon(g, left - 3 + dx, rowY - 1, 95, 0);
            }
            else
            {
                gameState.drawResident(g, dx + (left + 9), rowY + 10, pc.imageId(10), 0, 3, pc);
            }
            int clr = Graphics.rgb(30, 30, 30);
            // The grey colour applies only when data is set. Mode 5 greys unavailable residents
            // regardless of data, and mode 1 always uses the dark colour.
            if (data != null && !pc.isAvailable())
            {
                clr = Graphics.rgb(128, 128, 128);
            }
            gameState.drawNumber(g, 90, String.valueOf(pc.level), left + 20 + 12, rowY + 1, 0, 4);
            if (listMode == 0)
            {
                g.setColor(clr);
                g.drawString(Font.of("10,,+1"), pc.name, left + 20 + 20, rowY);
                String sklname = "----------";
                // A skill index of -1 means no skill, and dashes are shown instead.
                if (pc.skillIndex() != -1)
                {
                    sklname = gameState.skills[pc.skillIndex()].name;
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawAligned(Font.of("10,,+1"), sklname, right - 30, rowY, 2);
            }
            else if (listMode == 6)
            {
                g.setColor(clr);
                g.drawString(Font.of("10,,+1"), pc.name, left + 20 + 20, rowY);
                int cost = pc.cost();
                // A cost of -1 shows grey dashes. Otherwise the cost turns red when money[0] is
                // below it.
                if (cost == -1)
                {
                    g.setColor(Graphics.rgb(128, 128, 128));
                    g.drawAligned(Font.of("10,,+1"), "-------", right, rowY, 4);
                }
                else
                {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (gameState.save.money[0] < cost)
                    {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    }
                    g.drawAligned(Font.of("10,,+1"), formatAmount("万", cost), right, rowY, 4);
                }
            }
            else if (listMode == 2)
            {
                int[] pval =
                {
                    pc.stamina, pc.mastery, pc.labor, pc.exploration
                };
                g.setColor(Graphics.rgb(30, 30, 30));
                // The columns match the headers, with each value offset 6 pixels to the right.
                for (int colX = left + 163, col = pval.length - 1; col >= 0; col--)
                {
                    g.drawText(String.valueOf(pval[col]), colX + 6, rowY, 4);
                    colX = colX - 35;
                }

            }
            else if (listMode == 3 || listMode == 4)
            {
                int item = 0;
                int value = 0;
                if (listMode == 3)
                {
                    item = pc.weapon;
                    value = pc.attack();
                }
                else
                {
                    item = pc.armor;
                    value = pc.defense();
                }
                boolean equipState = true;
                // Flag 8 is the same check openEquipChoice uses. Residents without it show the
                // locked text instead of an item.
                if (!pc.hasFlag(8))
                {
                    equipState = false;
                }
                if (equipState)
                {
                    String sklname = "----------";
                    // An item index of -1 is an empty slot, shown as grey dashes.
                    if (item == -1)
                    {
                        g.setColor(Graphics.rgb(128, 128, 128));
                    }
                    else
                    {
                        sklname = gameState.equipment[item].name;
                        g.setColor(Graphics.rgb(30, 30, 30));
                    }
                    g.drawAligned(Font.of("10,,+1"), sklname, left + 100, rowY, 2);
                }
                else
                {
                    g.setColor(Graphics.rgb(128, 128, 128));
                    g.drawAligned(Font.of("10,,+1"), "不可", left + 100, rowY, 2);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawAligned(Font.of("10,,+1"), String.valueOf(value), left + 163 + 6, rowY, 4);
            }
            else if (listMode == 5)
            {
                if (pc.isAvailable())
                {
                    g.setColor(clr);
                }
                else
                {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }
                g.drawString(Font.of("10,,+1"), pc.name, left + 20 + 20, rowY);
                g.drawAligned(Font.of("10,,+1"), String.valueOf(pc.exploreLevel()), right - 55, rowY, 4);
                g.drawAligned(Font.of("10,,+1"), formatAmount("万", pc.exploreCost()), right + 5, rowY, 4);
            }
            else if (listMode == 1)
            {
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(Font.of("10,,+1"), pc.name, left + 20 + 20, rowY);
                g.drawAligned(Font.of("10,,+1"), Strings.replace("<0>pt", "<0>", String.valueOf(pc.researchPoints)), right, rowY, 4);
            }
            if (cursor == row && BoardState.selectionBlocksReads(this))
            {
                gameState.icons.animations[1].draw(g, left - 10, rowY + 6, gameState.icons.frame);
            }
            row++;
        }

        drawStep = -1;
    }

    // Draws the scroll bar beside the list.
    private static void drawFrame(Graphics g, int[] bounds, int entryCount, int visibleRows, int topRow, int flags)
    {
        // The bar starts 2 pixels right of bounds[5] and spans the list height minus 2. The entry
        // count and visible rows are packed for the renderer.
        UiParts.SpriteRenderer.drawWithArgs(g, 12, bounds[5] + 2, bounds[4] + 1, 3, bounds[6] - bounds[4] - 2 + 0, 262144, Packer.pack(new int[]
        {
            entryCount, visibleRows, 131072
        }));
    }

    // Opens the picker of owned equipment for the given slot, or a message when nothing can be equipped.
    private boolean openEquipChoice(int slot, Unit unit)
    {
        // Without flag 8 only a message is opened, and no picker.
        if (!unit.resident().hasFlag(8))
        {
            return handleKey(ofName("この住民の装備は\n変更出来ません"));
        }
        Vector eqipable = new Vector();
        // Only owned equipment for the requested slot is offered. Indices into equipment are kept
        // so the picker can map rows back to items.
        for (int i = 0; i < gameState.equipment.length; i++)
            if (gameState.equipment[i].slot == slot && gameState.owned[i])
            {
                eqipable.addElement(new Integer(i));
            }
        // With nothing to choose, a message replaces an empty picker.
        if (eqipable.size() == 0)
        {
            return handleKey(ofName("装備出来るものはありません"));
        }
        // The picker screen gets the slot, the candidate indices and the unit being changed.
        PageScreen scr = new PageScreen(26);
        scr.choice = slot;
        scr.entryIds = BoardState.toIntArray(eqipable);
        scr.cursor3 = unit;
        return handleKey(scr);
    }

    private int[] layoutText(Graphics painter, String text, int x, int y, int width, boolean lineByLine, int align, boolean hasStyles)
    {
        return gameState.layoutText(painter, text, x, y, width, lineByLine, align, hasStyles, this, animFrame);
    }

    private int[] layoutTextDefault(Graphics painter, String text, int x, int y, int width, boolean lineByLine, boolean hasStyles)
    {
        // Alignment 1 is passed for every caller of this overload.
        return layoutText(painter, text, x, y, width, lineByLine, 1, hasStyles);
    }

    // Creates a paged message window for the given message template.
    public static PageScreen createWindow(int messageIndex, String label)
    {
        BoardState board = BoardState.getInstance();
        // The filled-in template is both the title and the window text.
        String name = Strings.format(board.messages[messageIndex], label);
        PageScreen scr = new PageScreen();
        scr.screenId = 11;
        scr.lastX = 0;
        scr.height = 0;
        scr.cursor = 0;
        scr.title = name;
        scr.chartWidget = new TextBox(false);
        scr.chartWidget.setSize(146.0F, 106.0F);
        scr.chartWidget.setTextColor(Graphics.rgb(37, 35, 54));
        scr.chartWidget.setLineGap(6);
        scr.chartWidget.setText(name);
        scr.chartWidget.layout();
        scr.cursor2 = 0;
        // Each line is taken as 18 pixels, and one extra 6-pixel gap is added for the last line.
        // The line count is then rounded up to pages of six lines. A height of 102 gives 6 lines
        // and 1 page, 210 gives 12 lines and 2 pages, and 228 gives 13 lines and 3 pages.
        scr.lineCount = ((scr.chartWidget.getHeight() + 6) / 18 + 5) / 6;
        return scr;
    }

}
