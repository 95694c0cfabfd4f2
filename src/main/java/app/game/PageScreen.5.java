package app.game;

import app.data.Facility;
import app.data.Mission;
import app.data.Planet;
import app.data.Product;
import app.data.Resident;
import app.data.Skill;
import battle.Expedition;
import battle.Tile;
import battle.Unit;
import core.GameState;
import input.TouchManager;
import java.util.Vector;

import ralrarex.android.sound.SoundEffect;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.StringUtil;

/**
 * Draws the paged dialog picked by screenId from the public fields set before display. Each screen
 * reads only its own subset of them.
 */
public final class PageScreen extends BaseScreen {

    private GameState gameState;
    // records how far the resident list page got while drawing
    private int drawStep;
    private int firstRow;
    /**
     * Indexed through imageIndex[countdown] on the announcement screens.
     */
    private SpriteSheet[] panels;
    private int animFrame;
    private int frame;
    private int animIndex;
    /**
     * Grows one {x, y} pair per addPoint call.
     */
    private int[][] rows;
    private String[] choices;
    private String title;
    private int[] imageIndex;
    public int selected;
    public int totalCost;
    /**
     * Used as the 0-based index of the current page or entry.
     */
    public int countdown;
    public Unit unit;
    public Tile tile;
    public Product product;
    public Planet planet;
    public Resident resident;
    public int[] coords;
    public Expedition expedition;
    public Mission mission;
    public Facility facility;
    public int[] entryIds;
    public int[] levels;
    public Vector items;
    public boolean[] checked;
    public int screenId;
    private int cursor;
    private int lastX;
    private int lastY;

    /**
     * Unknown screen ids fall through to the default branch and draw nothing.
     */
    private void drawContent(Graphics g) {
        switch (screenId) {
            case 21:
            case 49:
            case 33:
            case 31:
            case 32: {
                // drawStep is set before each stage and reset to -1 at the end. If a stage throws,
                // it keeps the number of the last stage started. Only this group of screens
                // updates it.
                drawStep = 0;
                String titleText = "";
                if (screenId == 21) {
                    titleText = tr("\u4f4f\u6c11\u306e\u4e00\u89a7");
                } else if (screenId == 49) {
                    titleText = tr("\u4f4f\u6c11\u306e\u4e00\u89a7");
                } else if (screenId == 33) {
                    titleText = tr("\u968a\u54e1\u306e\u9078\u629e");
                } else if (screenId == 31) {
                    titleText = tr("\u52e7\u8a98\u6e08\u307f\u306e\u4f4f\u6c11");
                } else if (screenId == 32) {
                    titleText = tr("\u672a\u52e7\u8a98\u306e\u4f4f\u6c11");
                }
                drawStep = 1;
                // With a mission, the box is 16 px taller to hold the totals row drawn above its
                // bottom edge.
                int height = mission != null ? 184 : 168;
                drawStep = 2;
                // The page marker value is 7 when there is more than one page and 4 otherwise. The
                // title shows countdown + 1, so page 0 reads as 1.
                int pageMark = levels.length > 1 ? 7 : 4;
                int[] area = computeBounds(g, 218, height, titleText + " " + (countdown + 1) + "/" + levels.length,
                        8, 24, 21, 80, pageMark);
                drawStep = 3;
                drawResidentDetail(g, area);
                drawStep = 4;
                if (mission != null) {
                    int x = area[7] + 5;
                    int lineY = area[6] - 21;
                    g.setColor(Graphics.rgb(128, 184, 255));
                    g.drawLine(area[7] + 2, lineY, area[5] - 3, lineY);
                    int y = lineY + 4;
                    int count = 0;
                    int sum = 0;
                    // checked and entryIds are read by the same index, so checked must not be
                    // longer than entryIds. Only checked entries add to the count and cost.
                    for (int i = 0; i < this.checked.length; i++) {
                        if (this.checked[i]) {
                            sum = gameState.residents[entryIds[i]].getCost() + sum;
                            count++;
                        }
                    }
                    int right = area[5] - 10;
                    int score = Expedition.computeSelectedScore(entryIds, this.checked);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(font("10,,+1"), "\u8a08", x, y);
                    g.setColor(Graphics.rgb(128, 184, 255));
                    if (isCompact()) {
                        g.drawLine(x + 14, y - 4, x + 14, y - 4 + 18);
                    } else {
                        g.drawLine(x + 42, y - 4, x + 42, y - 4 + 18);
                    }
                    // Each character past 7 in the formatted sum moves x and the score column 6 px
                    // left to make room. A 9-character sum shifts them 12 px. Because x moves, the
                    // member count and its divider move too.
                    if (GameState.formatNumber((long) sum).length() > 7) {
                        int extra = GameState.formatNumber((long) sum).length() - 7;
                        x -= extra * 6;
                        right -= extra * 6;
                    }
                    g.setColor(Graphics.rgb(30, 30, 30));
                    String members = StringUtil.replace(StringUtil.replace(tr("<0>/<1>\u4eba"), "<0>", "" + count),
                            "<1>", "" + mission.getCapacity());
                    g.drawString(font("10,,+1"), members, (isCompact() ? 0 : -20) + (x + 102 - 3), y, 4);
                    g.setColor(Graphics.rgb(128, 184, 255));
                    g.drawLine((isCompact() ? 0 : -20) + (x + 102 + 3), y - 4, (isCompact() ? 0 : -20) + (x + 102 + 3),
                            y - 4 + 18);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(font("10,,+1"), String.valueOf(score), (isCompact() ? 0 : -20) + (right - 55), y, 4);
                    g.setColor(Graphics.rgb(128, 184, 255));
                    g.drawLine((isCompact() ? 0 : -20) + (right - 55 + 3 + 1), y - 4,
                            (isCompact() ? 0 : -20) + (right - 55 + 3 + 1), y - 4 + 18);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (sum > gameState.status.funds[0]) {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    }
                    g.drawString(font("10,,+1"), formatAmount("\u4e07", sum), area[5] - 5, y, 4);
                }
                drawStep = 5;
                // countdown must be below levels.length. A kind other than 0, 2, 3, 4 or 6 gets no
                // hint line unless screen 33 or 32 supplies one.
                int kind = levels[countdown];
                drawStep = 6;
                int footer = footerY(area[6]);
                drawStep = 7;
                g.setColor(Graphics.rgb(60, 100, 200));
                if (screenId == 33) {
                    g.drawString("\u63a2\u7d22\u968a\u306b\u53c2\u52a0\u3059\u308b\u968a\u54e1\u3092\u9078\u629e\u3057\u307e\u3059",
                            120.0F, footer, 2);
                } else if (screenId == 32) {
                    g.drawString("\u307e\u3060\u52e7\u8a98\u3092\u3057\u3066\u3044\u306a\u3044\u4f4f\u6c11\u3067\u3059",
                            120.0F, footer, 2);
                } else if (kind == 0) {
                    g.drawString("\u30bf\u30c3\u30c1\u3067\u8a73\u7d30\u3092\u898b\u307e\u3059", 120.0F, footer, 2);
                } else if (kind == 6) {
                    g.drawString("\u30bf\u30c3\u30c1\u3067\u8a73\u7d30\u3092\u898b\u307e\u3059", 120.0F, footer, 2);
                } else if (kind == 2) {
                    g.drawString("\u30bf\u30c3\u30c1\u3067\u8a73\u7d30\u3092\u898b\u307e\u3059", 120.0F, footer, 2);
                } else if (kind == 3) {
                    g.drawString("\u30bf\u30c3\u30c1\u3067\u88c5\u5099\u3092\u5909\u66f4\u3057\u307e\u3059", 120.0F, footer, 2);
                } else if (kind == 4) {
                    g.drawString("\u30bf\u30c3\u30c1\u3067\u88c5\u5099\u3092\u5909\u66f4\u3057\u307e\u3059", 120.0F, footer, 2);
                }
                drawStep = -1;
                break;
            }
            case 36: {
                String titleText = "";
                // Flags are tested in this order and the first match wins. A tile with none of
                // them gets an empty title.
                if (tile.hasFlag(262144)) {
                    titleText = "\u88fd\u54c1\u306e\u5909\u66f4";
                } else if (tile.hasFlag(128)) {
                    titleText = "\u751f\u7523\u54c1\u306e\u8a73\u7d30";
                } else if (tile.hasFlag(16777216)) {
                    titleText = "\u751f\u7523\u54c1\u306e\u5909\u66f4";
                } else if (tile.hasFlag(33554432)) {
                    titleText = "\u52a0\u5de5\u54c1\u306e\u8a73\u7d30";
                }

                int[] b = computeBounds(g, 218, 186, titleText, 8, 24, 21, 80, 4);
                drawFrame(g, b, entryIds.length, 5, 0, 131072);

                int lx = b[7] + 10;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u4fa1\u683c", b[5] - 15, b[4] - 14, 4);
                int ty = b[4] + 7;

                // At most 5 rows from firstRow are shown, 16 px apart. An entry of -1 is drawn as
                // the text-only row instead of a product.
                for (int k = firstRow; k < firstRow + 5 && k < entryIds.length; k++) {
                    Product entryData = null;
                    if (entryIds[k] != -1) {
                        entryData = gameState.products[entryIds[k]];
                    }

                    if (cursor == k) {
                        g.setColor(Graphics.rgb(200, 200, 255));
                        g.fillRect(lx - 1, ty - 1, b[5] - lx - 5, 14.0F);
                    }

                    if (entryData == null) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("[\u751f\u7523\u3092\u505c\u6b62\u3059\u308b]", lx, ty);
                    } else {
                        gameState.drawProductIcon(g, lx, ty - 3, entryData.iconId);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(font("10,,+1"), entryData.name, lx + 20, ty);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(font("10,,+1"), formatAmount("\u4e07", entryData.price), b[5] - 15, ty, 4);
                    }
                    // The touch id carries the absolute list index k in the low bits, not the
                    // visible row number.
                    TouchManager.addArea(g, 3, 0, ty - 5, b[5] - 15, 20, 0x20000 | k, SoundEffect.get(16));
                    if (cursor == k) {
                        gameState.iconSprites.animations[0].draw(g, b[5] - 5, ty + 8, gameState.iconSprites.image);
                    }
                    ty += 16;
                }

                int cy = b[6] - 21 - 16;

                g.setColor(Graphics.rgb(128, 184, 255));
                g.drawLine(b[7] + 2, cy, b[5] - 3, cy);
                cy += 4;
                Product sel = null;
                // cursor must be a valid index into entryIds even when its row is scrolled out of
                // view. The materials listed below follow the cursor entry.
                if (entryIds[cursor] != -1) {
                    sel = gameState.products[entryIds[cursor]];
                }
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u6750\u6599", b[7] + 10, cy);
                if (sel != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    for (int i = 0; i < sel.materials.length; i++) {
                        // Each materials entry is {product index, count}, one line per material 16
                        // px apart.
                        g.drawString(gameState.products[sel.materials[i][0]].name, b[5] - 46, i * 16 + cy, 4);
                        g.drawString(StringUtil.replace(tr("<0>\u500b"), "<0>", "" + sel.materials[i][1]), b[5] - 10,
                                i * 16 + cy, 4);
                    }
                }

                int footer = footerY(b[6]);
                g.setColor(Graphics.rgb(60, 100, 200));
                if (sel == null) {
                    g.drawString("\u30bf\u30c3\u30c1\u3067\u751f\u7523\u3092\u505c\u6b62\u3057\u307e\u3059", 120.0F, footer, 2);
                } else {
                    g.drawString("\u30bf\u30c3\u30c1\u3067\u751f\u7523\u3092\u958b\u59cb\u3057\u307e\u3059", 120.0F, footer, 2);
                }
                break;
            }
            case 37: {
                int[] startIds = entryIds;

                // Resumable means status 0 with some progress already made. Only then is a
                // start-point choice shown.
                boolean resumable = mission.status == 0 && mission.progress > 0L;

                int departButton;
                int memberButton;
                int startButton;

                // Cursor values map to rows here. When resumable, 0 is the start-point row, 1 is
                // the member count and 2 is depart. Otherwise 0 is the member count and 1 is
                // depart. The -1 start value is never matched by a cursor of 0 or more.
                if (resumable) {
                    departButton = 2;
                    memberButton = 1;
                    startButton = 0;
                } else {
                    departButton = 1;
                    memberButton = 0;
                    startButton = -1;
                }

                int[] a = computeBounds(g, 218, 186, "\u63a2\u7d22\u968a\u306e\u7de8\u6210", 8, 10, 21, 80, 0);
                int mapLeft = a[7];
                int mapRight = mapLeft + 60;
                int mapTop = a[4];
                int mapBottom = mapTop + 60;

                gameState.drawPanel(g, mapLeft, mapTop, mapRight, mapBottom);
                // The clip keeps the planet, facility and tile art 4 px inside the map panel.
                // clearClip must come before the right-hand panel is drawn.
                g.setClip((float) (mapLeft + 4), (float) (mapTop + 4), (float) (mapRight - mapLeft - 8),
                        (float) (mapBottom - mapTop - 8));

                if (planet != null) {
                    gameState.planetSprites.drawCell(g, (mapRight - mapLeft) / 2 + mapLeft - 30,
                            (mapBottom - mapTop) / 2 + mapTop - 30, 0, planet.spriteIndex);
                }

                if (tile != null) {
                    gameState.facilitySprites.drawCell(g, (mapRight - mapLeft) / 2 + mapLeft - 20,
                            (mapBottom - mapTop) / 2 + mapTop - 9, tile.getInfo().imageId, tile.getFrame());
                }
                if (coords != null) {
                    int mx = (mapRight - mapLeft) / 2 + mapLeft - 20;
                    int my = (mapBottom - mapTop) / 2 + mapTop - 9 - 19 - 5;

                    Tile center = gameState.map.getTile(coords[0], coords[1]);

                    // The reduced blend value covers only the tile block. The reset after the loop
                    // must stay, or every later draw on this screen keeps it.
                    g.setBlend(0, 128, 0);
                    // 3x3 block of map tiles around the destination, drawn isometrically
                    for (int dr = 0; dr < 3; dr++) {
                        for (int dc = 0; dc < 3; dc++) {
                            // The block runs from the coords tile to two rows and two columns past
                            // it, so the coords tile is the top corner, not the middle. Row and
                            // column + 2 must exist in map.tiles, or this throws.
                            Tile cell = gameState.map.tiles[center.row + dr][center.col + dc];

                            // Isometric placement: a column step moves 20 px right and 10 px down,
                            // and a row step moves 20 px left and 10 px down. The cell at dr=0,
                            // dc=2 lands at (+40, +20) and the cell at dr=2, dc=0 at (-40, +20).
                            int x = mx + (dc - dr) * 20;
                            int y = my + (dc + dr) * 10;

                            cell.getPainter().draw(g, x, y, cell.getInfo().imageId % 100, cell.getFrame());

                            // The effect overlay goes only on the far row and far column, which is
                            // five of the nine cells.
                            if (dr == 2 || dc == 2) {
                                gameState.effectSprites.animations[4].draw(g, x, y, gameState.effectSprites.image, 0);
                            }
                        }
                    }
                    g.setBlend(0, 255, 0);
                }

                g.clearClip();

                int rx = a[5];
                gameState.drawPanel(g, mapRight, mapTop, rx, mapBottom);
                int lx = mapRight + 10;
                int cy = mapTop + 7;
                int totalScore = 0;
                for (int i = 0; i < levels.length; i++) {
                    // In this screen levels holds resident indices. The departure cost is the sum
                    // of their getCost values.
                    totalScore += gameState.residents[levels[i]].getCost();
                }
                // Each character past 6 in the formatted cost widens the text area by 3 px on each
                // side. With 8 characters, lx moves 6 px left and rx 6 px right.
                if (GameState.formatNumber((long) totalScore).length() > 6) {
                    int dx = GameState.formatNumber((long) totalScore).length() - 6;
                    lx -= dx * 6 / 2;
                    rx += dx * 6 / 2;
                }
                g.setColor(Graphics.rgb(60, 100, 200));
                if (isCompact()) {
                    g.drawString("\u884c\u304d\u5148", lx + 34, cy, 2);
                } else {
                    g.drawString("\u884c\u304d\u5148", lx + 34, cy - 4, 2);
                }

                g.setColor(Graphics.rgb(30, 30, 30));
                if (isCompact()) {
                    g.drawString(mission.getName(), rx - 20, cy, 4);
                } else {
                    g.drawString(mission.getName(), rx - 12, cy + 8, 4);
                }

                cy += 16;

                long elapsed;
                if (resumable) {
                    // In entryIds, -1 means start from zero and -2 means continue from
                    // mission.progress. Any other value indexes gameState.startPoints. The
                    // start-point list and the start row use the same rule.
                    int id = entryIds[selected];
                    if (id == -1) {
                        elapsed = 0L;
                    } else if (id == -2) {
                        elapsed = mission.progress;
                    } else {
                        elapsed = mission.progressAt(gameState.startPoints[id].percent);
                    }
                } else {
                    elapsed = mission.progress;
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                if (isCompact()) {
                    g.drawString("\u4e88\u60f3\u671f\u9593", lx + 34, cy, 2);
                } else {
                    g.drawString("\u4e88\u60f3\u671f\u9593", lx + 34, cy + 6, 2);
                }

                // The rate comes from the member list, so an empty list can give 0 and take the
                // dash branch.
                int rate = Expedition.computeScore(levels);
                g.setColor(Graphics.rgb(30, 30, 30));
                if (isCompact()) {
                    g.drawString(rate == 0 ? "--"
                            : StringUtil.replace(tr("<0>\u65e5"), "<0>",
                                    String.valueOf((mission.getLength() - elapsed) / (rate * 24 * 60 * 60 / 7) + 1L)),
                            rx - 20, cy, 4);
                } else {
                    g.drawString(rate == 0 ? "--"
                            : StringUtil.replace(tr("<0>\u65e5"), "<0>",
                                    String.valueOf((mission.getLength() - elapsed) / (rate * 24 * 60 * 60 / 7) + 1L)),
                            rx - 12, cy + 6, 4);
                }

                cy += 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                if (isCompact()) {
                    lx += 34;
                    g.drawString("\u51fa\u767a\u8cbb\u7528", lx, cy, 2);
                } else {
                    lx += 34;
                    g.drawString("\u51fa\u767a\u8cbb\u7528", lx, cy + 6, 2);
                }

                g.setColor(Graphics.rgb(30, 30, 30));
                // The cost turns red only when it is strictly above funds[0]. An exact match stays
                // dark.
                if (totalScore > gameState.status.funds[0]) {
                    g.setColor(Graphics.rgb(200, 0, 0));
                }

                if (isCompact()) {
                    g.drawString(formatAmount("\u4e07", totalScore), rx - 20, cy, 4);
                } else {
                    String costText = formatAmount("\u4e07", totalScore);
                    cy += 6;
                    g.drawString(costText, rx - 12, cy, 4);
                }

                int boxLeft = a[7];
                int boxRight = a[5];
                int boxBottom = a[6];
                gameState.drawPanel(g, boxLeft, mapBottom, boxRight, boxBottom);
                int rowY = mapBottom + 8;

                if (resumable) {
                    int id = entryIds[selected];
                    String s0;
                    if (id == -1) {
                        s0 = "\u6700\u521d\u304b\u3089\u63a2\u7d22\u3092\u958b\u59cb";
                    } else if (id == -2) {
                        s0 = "\u7d9a\u304d\u304b\u3089\u63a2\u7d22\u3092\u958b\u59cb";
                        mission.toPercent(mission.progress);
                    } else {
                        s0 = StringUtil.replace(tr("<0>\u304b\u3089\u63a2\u7d22\u3092\u958b\u59cb"), "<0>",
                                gameState.startPoints[id].name);
                        int pv = gameState.startPoints[id].percent;
                    }

                    g.setColor(Graphics.rgb(30, 30, 30));
                    int[] startBounds = gameState.drawSelectableText(g, s0, 120.0F, rowY, 2, cursor == startButton, 4,
                            cursor == startButton, this, animFrame, font("10,,+1"));

                    TouchManager.addArea(g, 3, startBounds[0], startBounds[1] - 10, startBounds[2], startBounds[3] + 20,
                            0x20000 | startButton);
                } else {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    long progress = mission.progress;
                    if (progress == 0L) {
                        g.drawString("\u521d\u6311\u6226", 120.0F, rowY, 2);
                    } else {
                        g.drawString(StringUtil.replace(tr("<0>%\u307e\u3067\u63a2\u7d22\u304c\u5b8c\u4e86"), "<0>",
                                String.valueOf(GameState.toDisplayValue(mission.toPercent(progress), 1))), 120.0F, rowY, 2);
                    }
                }

                int memberY = rowY + 20;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u968a\u54e1\u6570", 100.0F, memberY, 4);

                g.setColor(Graphics.rgb(30, 30, 30));
                int[] memberBounds = layoutText(g,
                        StringUtil.replace(StringUtil.replace(tr("<0>/<1>\u4eba"), "<0>", "" + levels.length), "<1>",
                                "" + mission.getCapacity()),
                        a[5] - 50, memberY, 4, cursor == memberButton, 1, cursor == memberButton);

                TouchManager.addArea(g, 3, memberBounds[0] - 40, memberBounds[1] - 10, memberBounds[2] + 60,
                        memberBounds[3] + 30, 0x20000 | memberButton);

                int bx = boxLeft + 4 + 8;
                int by = boxBottom - 5;

                // One platform is drawn per capacity slot, 16 px apart. A resident stands only on
                // the first levels.length slots.
                for (int i = 0; i < mission.getCapacity(); i++) {
                    g.setColor(Graphics.rgb(255, 169, 67));
                    g.fillOval(bx - 6, by - 3, 11.0F, 4.0F);
                    g.setColor(Graphics.rgb(220, 72, 33));
                    g.fillOval(bx - 6 + 1, by - 3 + 1, 9.0F, 2.0F);

                    if (i < levels.length) {
                        Resident member = gameState.residents[levels[i]];
                        int pose = member.getSpriteIndex(1);
                        gameState.drawResident(g, bx, by, pose, 0, 3, member);
                    }
                    bx += 16;
                }

                int footer = footerY(a[6]);

                g.setColor(Graphics.rgb(0, 0, 0));
                int[] departBounds = layoutText(g, "\u51fa\u767a\u3059\u308b", 120, footer, 2, cursor == departButton, 10,
                        cursor == departButton);
                TouchManager.addArea(g, 3, departBounds[0] - 30, departBounds[1] - 10, departBounds[2] + 60,
                        departBounds[3] + 40, 0x20000 | departButton);
                break;
            }
            case 38: {
                int[] a = computeBounds(g, 218, 186, "\u63a2\u7d22\u958b\u59cb\u5730\u70b9\u306e\u9078\u629e", 8, 24, 21,
                        80, 4);
                int lx = a[7] + 10;
                int cy1 = toRowY(a[4]);

                drawFrame(g, a, entryIds.length, 7, 0, 131072);

                g.setColor(Graphics.rgb(60, 100, 200));
                int labelX = a[7] + 32;
                g.drawString("\u5834\u6240", (isCompact() ? 0 : 20) + labelX, cy1, 4);

                int cy = a[4] + 7;

                // At most 7 start points are shown from firstRow. The -2 row shows the current
                // progress as a percent and the -1 row shows 0.
                for (int i = firstRow; i < firstRow + 7 && i < entryIds.length; i++) {
                    String s0;
                    int pv;

                    if (entryIds[i] == -1) {
                        s0 = "\u6700\u521d\u304b\u3089 ";
                        pv = 0;
                    } else if (entryIds[i] == -2) {
                        s0 = "\u7d9a\u304d\u304b\u3089";
                        pv = mission.toPercent(mission.progress);
                    } else {
                        s0 = gameState.startPoints[entryIds[i]].name;
                        pv = gameState.startPoints[entryIds[i]].percent;
                    }

                    if (cursor == i) {
                        g.setColor(Graphics.rgb(200, 200, 255));
                        g.fillRect(lx - 1, cy - 1, a[5] - 10 - lx + 1, 14.0F);
                    }

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(String.valueOf(pv) + "%", lx + 32, cy, 4);

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(s0, lx + 32 + 12, cy);

                    TouchManager.addArea(g, 11, lx, cy, a[5] - 5 - lx + 1, 14, 0x20000 | i, SoundEffect.get(16));

                    if (cursor == i) {
                        gameState.iconSprites.animations[0].draw(g, a[5] - 5, cy + 6, gameState.iconSprites.image);
                    }

                    cy += 16;
                }

                int footer = footerY(a[6]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u63a2\u7d22\u306e\u958b\u59cb\u5730\u70b9\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044",
                        120.0F, footer, 2);
                break;
            }
            case 39:
            case 47: {
                int pageMark = 4;
                Skill f;
                String label;
                if (screenId == 39) {
                    // Screen 39 without a resident pages through the skills in entryIds. With a
                    // resident it shows that resident's skill, and -1 means none.
                    if (resident == null) {
                        label = tr("\u30b9\u30ad\u30eb\u306e\u4e00\u89a7");
                        if (entryIds.length > 1) {
                            pageMark = 7;
                            label = label + " " + (countdown + 1) + "/" + entryIds.length;
                        }
                        // An empty entryIds leaves f null, so the text for no skill is shown
                        // instead.
                        if (entryIds.length > 0) {
                            f = gameState.skills[entryIds[countdown]];
                        } else {
                            f = null;
                        }
                    } else {
                        label = tr("\u7fd2\u5f97\u30b9\u30ad\u30eb");
                        if (resident.getSkillId() != -1) {
                            f = gameState.skills[resident.getSkillId()];
                            pageMark = 4;
                        } else {
                            f = null;
                            pageMark = 4;
                        }
                    }
                } else {
                    label = tr("\u30b9\u30ad\u30eb\u306e\u5909\u66f4");
                    if (entryIds.length > 1) {
                        pageMark = 7;
                        label = label + " " + (countdown + 1) + "/" + entryIds.length;
                    }
                    // Screen 47 pages through products and shows each one's first skill. Unlike
                    // screen 39, it reads entryIds[countdown] with no empty check.
                    f = gameState.skills[gameState.products[entryIds[countdown]].skillIds[0]];
                }

                int[] a = computeBounds(g, 218, 136, label, 8, 24, 21, 80, pageMark);

                int lx = a[7] + 10;
                int cy1 = toRowY(a[4]);

                g.setColor(Graphics.rgb(30, 30, 30));

                if (f != null) {
                    g.drawString(f.name, 120.0F, cy1, 2);
                }

                int cy = a[4] + 7;

                if (f == null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString("\u30b9\u30ad\u30eb\u3092\u7fd2\u5f97\u3057\u3066\u3044\u307e\u305b\u3093", 120.0F,
                            a[4] + (a[6] - a[4]) / 2 - 6, 2);
                } else {
                    TextBox.draw(g, f.description, a[7] + 10, cy, a[5] - a[7] - 20, 48.0F, Graphics.rgb(30, 30, 30), 4);
                }
                // cy advances by the TextBox height even when no description is drawn, so the rows
                // below keep their place.
                cy += 48;

                if (f != null) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(font("10,,+1"), "\u4f7f\u7528\u56de\u6570", lx, cy);
                    g.setColor(Graphics.rgb(30, 30, 30));

                    // A non-positive use count shows a fixed symbol instead of a number, and the
                    // duration then shows a dash.
                    String uses = f.uses <= 0 ? "\u221e" : String.valueOf(f.uses);
                    g.drawString(StringUtil.replace(tr("<0> \u56de"), "<0>", uses), 115.0F, cy, 4);

                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(font("10,,+1"), "\u6301\u7d9a\u6642\u9593", 125.0F, cy);
                    // The duration is shown divided by 20, so 100 shows as 5.
                    String duration = f.uses <= 0 ? "--" : String.valueOf(f.duration / 20);

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(StringUtil.replace(tr("<0> \u79d2"), "<0>", duration), a[5] - 10, cy, 4);
                }

                int footer = footerY(a[6]);

                if (screenId == 39) {
                    if (resident != null) {
                        boolean canEquip = false;
                        boolean hasFree = false;
                        // The change button appears if any category 5 product is unlocked. It is
                        // drawn grey when none of those has stock, but its touch area is added
                        // either way.
                        for (int i = 0; i < gameState.products.length; i++) {
                            if (gameState.products[i].category == 5 && gameState.productUnlocked[i]) {
                                canEquip = true;
                                if (gameState.productStock[i] > 0) {
                                    hasFree = true;
                                }
                            }
                        }

                        if (canEquip) {
                            if (hasFree) {
                                g.setColor(Graphics.rgb(0, 0, 0));
                            } else {
                                g.setColor(Graphics.rgb(128, 128, 128));
                            }

                            int[] area = layoutText(g, "\u30b9\u30ad\u30eb\u306e\u5909\u66f4", 120, footer, 2, true, 5, true);
                            TouchManager.addArea(g, 2, area[0], area[1], area[2], area[3]);
                        }
                    }
                } else {
                    g.setColor(Graphics.rgb(0, 0, 0));
                    g.drawString("\u672c\u306e\u6570", a[7] + 5, footer);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(StringUtil.replace(tr("1 / <0>\u518a"), "<0>",
                            String.valueOf(gameState.productStock[entryIds[countdown]])), 115.0F, footer, 4);
                    g.setColor(Graphics.rgb(0, 0, 0));
                    int[] area = layoutText(g, "\u7fd2\u5f97\u3059\u308b", (a[5] - 125) / 2 + 125, footer, 2, true, 5, true);
                    TouchManager.addArea(g, 2, area[0], area[1], area[2], area[3]);
                }
                break;
            }
            case 40:
            case 41:
            case 42: {
                // Nothing is drawn until isReady passes, so frame and animIndex do not advance
                // before then.
                if (!GameState.isReady(this)) {
                    break;
                }

                String titleText = "";

                if (screenId == 40) {
                    titleText = "\u65b0\u3057\u3044\u4f4f\u6c11";
                } else if (screenId == 41) {
                    titleText = "\u65b0\u3057\u3044\u65bd\u8a2d";
                } else if (screenId == 42) {
                    titleText = "\u65b0\u3057\u3044\u60d1\u661f";
                }

                gameState.drawDialog(g, 200, 170, 0, titleText);

                gameState.drawPanel(g, 26, 54, 212, 199);

                int idx = imageIndex[countdown];

                panels[idx].animations[0].draw(g, 29.0F, 58.0F, panels[idx].image, animIndex);
                animIndex = (animIndex + 1) % panels[idx].animations[0].frameCount();
                frame++;

                // the message area opens up as the frames advance
                int tmp = frame * 3;
                // The message clip grows 3 px per frame and caps at 49, the TextBox height. Frame
                // 1 gives 3, frame 16 gives 48 and frame 17 gives the full 49. Frame is
                // incremented first, so the first draw already shows 3 px.
                int clipHeight = tmp >= 49 ? 49 : tmp;

                if (screenId == 40) {
                    int pv = resident.getSpriteIndex(1);
                    gameState.drawResident(g, 120, 123, pv, frame % gameState.residentSprites.animations[pv].frameCount(),
                            3, resident);
                    // resident.id % 3 picks effect cell 18, 15 or 4. A negative id gives a
                    // negative remainder and falls back to 18.
                    int kind = resident.id % 3;
                    int effect = 18;
                    if (kind == 1) {
                        effect = 15;
                    } else if (kind == 2) {
                        effect = 4;
                    }
                    gameState.effectSprites.drawCell(g, 120.0F, 103.0F, 8, effect);
                } else if (screenId == 41) {
                    gameState.facilitySprites.drawCell(g, 100.0F, 112.0F, facility.spriteId,
                            GameState.toDisplayValue(facility.level, 0));
                } else if (screenId == 42) {
                    gameState.planetSprites.drawCell(g, 90.0F, 70.0F, 0, planet.spriteIndex);
                }

                g.setClip(28.0F, 150.0F, 182.0F, clipHeight);

                String msg = null;
                if (screenId == 40) {
                    msg = StringUtil.replace(
                            tr("\u65b0\u305f\u306b<co=3c64c8><0></co>\u3055\u3093\u304c\n\u4f4f\u6c11\u306b\u52a0\u308f\u308a\u307e\u3057\u305f!!"),
                            "<0>", resident.name);
                } else if (screenId == 41) {
                    // A count of 1 or less picks the first message text and anything higher picks
                    // the second.
                    msg = gameState.facilityCounts[facility.typeId] <= 1
                            ? StringUtil.replace(
                                    tr("\u65b0\u305f\u306b<co=3c64c8><0></co>\u304c\n\u5efa\u7bc9\u51fa\u6765\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3057\u305f!!"),
                                    "<0>", facility.name)
                            : StringUtil.replace(
                                    tr("<co=3c64c8><0></co>\u304c\n\u5efa\u7bc9\u51fa\u6765\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3057\u305f!!"),
                                    "<0>", facility.name);
                } else if (screenId == 42) {
                    msg = StringUtil.replace(
                            tr("\u65b0\u305f\u306b<co=3c64c8><0></co>\u304c\n\u63a2\u7d22\u51fa\u6765\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3057\u305f!!"),
                            "<0>", planet.name);
                }

                TextBox.draw(g, msg, 28.0F, 150.0F, 182.0F, 49.0F, Graphics.rgb(37, 35, 54), 4, 2);
                g.clearClip();
                // The continue icon appears from frame 17, the first frame with the message fully
                // uncovered.
                if (frame >= 17) {
                    gameState.iconSprites.animations[8].draw(g, 203.0F, 201.0F, gameState.iconSprites.image);
                }
                TouchManager.setTouchMode(2);
                break;
            }
            case 46: {
                if (!GameState.isReady(this)) {
                    break;
                }
                gameState.drawDialog(g, 200, 170, 0, "\u60d1\u661f\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7\u5831\u916c");
                gameState.drawPanel(g, 26, 54, 212, 199);
                int idx = imageIndex[countdown];
                panels[idx].animations[0].draw(g, 29.0F, 58.0F, panels[idx].image, animIndex);
                animIndex = (animIndex + 1) % panels[idx].animations[0].frameCount();
                frame++;
                int tmp = frame * 3;
                int clipHeight = tmp >= 49 ? 49 : tmp;
                if (product != null) {
                    gameState.iconSprites.drawCell(g, 112.0F, 108.0F, 15, product.iconId);
                } else if (facility != null) {
                    gameState.facilitySprites.drawCell(g, 100.0F, 112.0F, facility.spriteId,
                            GameState.toDisplayValue(facility.level, 0));
                }

                g.setClip(28.0F, 150.0F, 182.0F, clipHeight);

                String msg = null;
                if (product != null) {
                    msg = StringUtil.replace(tr("<co=3c64c8><0></co>\u3092\n\u5831\u916c\u306b\u8cb0\u3044\u307e\u3057\u305f!!"),
                            "<0>", product.name);
                } else if (facility != null) {
                    msg = StringUtil.replace(tr("<co=3c64c8><0></co>\u3092\n\u5831\u916c\u306b\u8cb0\u3044\u307e\u3057\u305f!!"),
                            "<0>", facility.name);
                }

                TextBox.draw(g, msg, 28.0F, 150.0F, 182.0F, 49.0F, Graphics.rgb(37, 35, 54), 4, 2);
                g.clearClip();
                if (frame >= 17) {
                    gameState.iconSprites.animations[8].draw(g, 203.0F, 201.0F, gameState.iconSprites.image);
                }
                TouchManager.setTouchMode(2);
                break;
            }
            case 45: {
                String[] periods = {"\u9031\u9593", "\u6708\u9593", "\u5e74\u9593"};
                // countdown indexes periods and ledger here, so it must be 0..2. The title always
                // shows it out of 3.
                int[] area = computeBounds(g, 218, 202,
                        tr("\u53ce\u652f\u5831\u544a(") + tr(periods[countdown]) + ") " + (countdown + 1) + "/3", 8, 24,
                        21, 80, 7);
                int lx = area[7];
                int cy1 = toRowY(area[4]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u53ce\u5165", lx + 78, cy1);
                g.drawString("\u652f\u51fa", lx + 156, cy1);
                int top = area[4];
                long income = 0L;
                long[][] ledger = gameState.ledger[countdown];
                int row = 0;
                long expense = 0L;
                // income/expense hold the row's values while drawing and the running totals between rows;
                // the last row shows the totals
                while (row <= 7) {
                    int y = top + 9 + row * 16;
                    String label;
                    long expenseTotal;
                    long incomeTotal;
                    if (row == 7) {
                        label = "\u5408\u8a08";
                        expenseTotal = expense;
                        incomeTotal = income;
                    } else {
                        label = GameState.categoryNames[row];
                        long rowIncome = ledger[0][row];
                        long rowExpense = ledger[1][row];
                        expenseTotal = expense + rowExpense;
                        incomeTotal = income + rowIncome;
                        income = rowIncome;
                        expense = rowExpense;
                    }
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(font("10,-40,+1,1"), label, lx + 43, y, 4);
                    // Flag 1 decides whether the income column is drawn for this row and flag 2
                    // whether the expense column is, so a row may show one, both or neither.
                    if (BitUtil.hasFlag(GameState.categoryFlags[row], 1)) {
                        g.setColor(Graphics.rgb(30, 30, 230));
                        g.drawString(font("10,+20,+1"), formatAmount("\u4e07", income), lx + 114, y, 4);
                    }
                    if (BitUtil.hasFlag(GameState.categoryFlags[row], 2)) {
                        g.setColor(Graphics.rgb(230, 30, 30));
                        g.drawString(font("10,,+1"), formatAmount("\u4e07", expense), lx + 197, y, 4);
                    }
                    g.setColor(Graphics.rgb(240, 240, 255));
                    g.drawLine(lx + 24, y + 12, area[5] - 6, y + 12);
                    row++;
                    income = incomeTotal;
                    expense = expenseTotal;
                }
                int footer = footerY(area[6]);
                if (BitUtil.hasFlag(gameState.status.values[18], 32)) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(font("10,-16,+1"), "\u7814\u7a76", lx + 19, footer);
                    g.setColor(Graphics.rgb(30, 30, 230));
                    // Index 8 of the income side holds a count shown with no amount formatting,
                    // and index 7 is shown the same way below. Only indexes 0..6 are category
                    // amounts.
                    g.drawString(font("10,+14,+1"), String.valueOf(ledger[0][8]), lx + 84, footer, 4);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(font("10,+10,+1"), "\u6765\u5ba2", lx + 109, footer);
                g.drawString(font("10,+10,+1"), "\u4eba", lx + 184 + 3, footer);
                g.setColor(Graphics.rgb(30, 30, 230));
                g.drawString(font("10,+10,+1"), String.valueOf(ledger[0][7]), lx + 184, footer, 4);
                break;
            }
            case 44: {
                int[] area = computeBounds(g, 218, 154, "\u60d1\u661f\u60c5\u5831", 8, 24, 21, 80, 4);
                int lx = area[7] + 10 - 2;
                int cy1 = toRowY(area[4]);

                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(gameState.status.names[0], 120.0F, cy1, 2);

                int cy = area[4] + 7;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(font("10,,+1"), "\u60d1\u661fLv", lx, cy);

                int starX = area[5] - 10 - 13;

                // Ten cells are drawn right to left, 13 px apart, and cell i is lit when i is
                // below values[30]. With a value of 3, the three leftmost are lit. Any value of 10
                // or more lights all of them.
                for (int i = 9; i >= 0; i--) {
                    int lit = 0;
                    if (i < gameState.status.values[30]) {
                        lit = 1;
                    }
                    gameState.iconSprites.drawCell(g, starX, cy - 1, 36, lit);
                    starX -= 13;
                }

                cy += 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(font("10,,+1"), "\u958b\u62d3\u7387", lx, cy);
                int lx2 = lx + 54;
                g.setColor(Graphics.rgb(255, 128, 0));
                // The bar is rate * 94 / 100 px wide, so 50 gives 47 px. It stays inside the 96 px
                // frame only for rates up to 100.
                g.fillRect(lx2 + 1, cy + 6 - 2, gameState.getDevelopmentRate() * 94 / 100, 5.0F);
                g.setColor(Graphics.rgb(0, 0, 0));
                g.fillRect(lx2, cy + 6, 96.0F, 1.0F);
                g.fillRect(lx2, cy + 6 - 2, 1.0F, 5.0F);
                g.fillRect(lx2 + 96 - 1, cy + 6 - 2, 1.0F, 5.0F);

                for (int i = 1; i < 10; i++) {
                    // Tick marks fall at i * 10 * 95 / 100 px, so i = 1 gives 9, i = 5 gives 47
                    // and i = 9 gives 85.
                    g.fillRect(i * 10 * 95 / 100 + lx2, cy + 6 - 1, 1.0F, 3.0F);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(String.valueOf(gameState.getDevelopmentRate()) + "%", area[5] - 10, cy, 4);

                cy = cy + 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(font("10,,+1"), "\u7dad\u6301\u8cbb", lx, cy);

                g.setColor(Graphics.rgb(175, 175, 255));
                g.fillRect(90.0F, cy - 1, 122.0F, 14.0F);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(font("10,,+1"), StringUtil.replace(tr("<0>/\u6708"), "<0>",
                        formatAmount("\u4e07\u5186", gameState.getMonthlyUpkeep())), 150.0F, cy, 2);
                gameState.iconSprites.animations[0].draw(g, 220.0F, cy + 6, gameState.iconSprites.image);
                cy = cy + 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(font("10,,+1"), "\u4f4f\u6c11", lx, cy);
                int total = 0;
                for (int i = 0; i < gameState.residents.length; i++) {
                    if (gameState.residents[i].isResident()) {
                        total++;
                    }
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(font("10,,+1"), StringUtil.replace(tr("<0>\u4eba"), "<0>", "" + total), 95.0F, cy, 4);

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(font("10,,+1"), "\u5546\u54c1", 105.0F, cy);
                int goods = 0;
                for (int i = 0; i < gameState.products.length; i++) {
                    if (gameState.productUnlocked[i] && gameState.products[i].getTags().contains(1)) {
                        goods++;
                    }
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(font("10,,+1"), StringUtil.replace(tr("<0>\u7a2e\u985e"), "<0>", "" + goods), area[5] - 10,
                        cy, 4);
                cy += 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(font("10,,+1"), "\u6765\u5ba2", lx, cy);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(font("10,,+1"), StringUtil.replace(tr("<0>\u4eba"), "<0>", "" + gameState.status.values[29]),
                        95.0F, cy, 4);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(font("10,,+1"), "\u7279\u6b8a\u958b\u767a", 105.0F, cy);

                int special = 0;
                for (int i = 0; i < gameState.products.length; i++) {
                    if (gameState.productUnlocked[i] && gameState.products[i].category == 2) {
                        special++;
                    }
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(font("10,,+1"), StringUtil.replace(tr("<0>\u7a2e\u985e"), "<0>", "" + special), area[5] - 10,
                        cy, 4);
                TouchManager.setTouchMode(2);
                break;
            }
            case 48: {
                int[] area = computeBounds(g, 218, 186, "\u7dad\u6301\u8cbb\u306e\u8a73\u7d30", 8, 24, 21, 80, 4);
                int lx = area[7] + 10;
                int cy1 = toRowY(area[4]);
                drawFrame(g, area, items.size(), 7, 0, 131072);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u65bd\u8a2d", area[7] + 10, cy1);
                g.drawString("\u500b\u6570", area[5] - 70, cy1, 4);
                g.drawString("\u8cbb\u7528", area[5] - 10, cy1, 4);
                int cy = area[4] + 7;
                // Up to 7 entries are shown from firstRow, and cy advances only for rows that
                // exist.
                for (int i = 0; i < 7; i++) {
                    int rowIndex = firstRow + i;
                    if (rowIndex < items.size()) {
                        // each entry holds {facility type, count, cost}
                        int[] entry = (int[]) items.elementAt(rowIndex);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(gameState.facilityTypes[entry[0]].name, lx, cy);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(String.valueOf(entry[1]), area[5] - 70, cy, 4);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(formatAmount("\u4e07", entry[2]), area[5] - 10, cy, 4);
                        cy += 16;
                    }
                }
                int footer = footerY(area[6]);
                g.setColor(Graphics.rgb(0, 0, 0));
                g.drawString("\u5408\u8a08", area[7] + 10, footer);
                // On this screen, selected and totalCost carry the footer totals rather than a
                // selection.
                g.drawString(String.valueOf(selected), area[5] - 70, footer, 4);
                g.drawString(formatAmount("\u4e07", totalCost), area[5] - 10, footer, 4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * The footer line sits 4 px below the box's bottom edge.
     */
    private static int footerY(int by) {
        return by + 4;
    }

    /**
     * The array grows by one on every call, copying the old rows each time. A null rows array is
     * created empty first, and each row is a new {x, y} pair.
     */
    private void addPoint(int x, int y) {
        if (rows == null) {
            rows = new int[0][];
        }
        int[][] newRows = new int[rows.length + 1][];
        if (rows.length > 0) {
            System.arraycopy(rows, 0, newRows, 0, rows.length);
        }
        newRows[newRows.length - 1] = new int[]{x, y};
        rows = newRows;
    }

    private static int computeScale() {
        int honeycomb = IApplication.getProperty("Platform").indexOf("Android 3") != -1 ? 1 : 0;
        boolean largeScreen = IApplication.getInstance().isLargeScreen();
        // Worked values: an "Android 3" platform on a screen that is not large gives 80 * 25 / 100
        // = 20. Everything else gives 25.
        return (honeycomb == 1 && !largeScreen ? 80 : 100) * 25 / 100;
    }

    /**
     * Resets the cursor and the last touch position for a new text. An empty nextText falls back
     * to one default choice, and tabs separate several choices. nextText must not be null.
     */
    private void initText(String title, String nextText) {
        lastX = 0;
        lastY = 0;
        cursor = 0;
        this.title = title;
        choices = StringUtil.split(nextText.length() == 0 ? "\u4e86\u89e3" : nextText, "\t");
    }
}
