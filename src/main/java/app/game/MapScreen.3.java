package app.game;

import app.data.Area;
import app.data.Fighter;
import app.data.Item;
import app.game.board.BoardState;
import app.touch.TouchAreas;
import battle.Expedition;
import battle.Projectile;
import battle.Unit;
import java.util.Vector;
import ralrarex.android.input.Args;
import ralrarex.android.motion.Tween;
import ralrarex.android.render.core.Renderer;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Surface;
import ralrarex.android.util.Config;
import ralrarex.android.util.Strings;

public final class MapScreen extends BaseScreen {
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public int cacheIndex;
    public int cacheY;
    public int cacheZ;
    public int hintFrame;
    public boolean dayChanged;
    public int mode;
    private int lastDrawIndex;
    private int dragStartX;
    private int dragStartY;
    private Expedition battleMap;
    private Area currentRoute;
    private int lastSelectY;
    private int stageIndex;
    private int blinkTimer;
    private int idleCount;
    private int[] actionTotals;
    private int animX;
    private Surface itemTable;
    private int mapTilesHigh;
    private int animTick;
    private Unit activeUnit;
    public int scrollIndex;
    public int mapOffsetX;
    public Vector enemyList;
    public boolean faded;
    public int columnCount;
    public int baseValue;
    public int col;
    public int cursorRow;
    public Unit[][] unitGrid;
    public int cursorX2;
    public int cursorY2;
    public Unit[][] tiles;
    public int[] pathTarget;
    public int cursorX3;
    public int cursorY3;
    public int cursorX4;
    int index;
    Vector cachedItems;
    protected Renderer renderer;
    private BoardState game;

    private void drawScreen(Graphics g) throws Exception {
        int savedWidth = viewWidth;
        int savedHeight = viewHeight;
        // progress marker reported when drawing fails
        int step = 0;
        try {
            viewWidth = screen.getWidth();
            viewHeight = screen.getHeight();
            step = 1;
            g.setColor(Graphics.rgb(7, 23, 34));
            g.fillRect(0.0F, 0.0F, viewWidth, viewHeight);
            g.setColor(Graphics.rgb(34, 94, 141));
            g.fillRect(0.0F, 0.0F, viewWidth, viewHeight / 2);
            // These values centre a 240x240 logical area on the screen. A 320x240 screen gives
            // originX 40 and originY 0. Screens smaller than 240 give negative offsets.
            int originX = (screen.getWidth() - 240) / 2;
            int originY = (screen.getHeight() - 240) / 2;
            g.setOrigin(0, originY);
            BoardState.drawPanel(g, 0, 0, viewWidth, -1, game.uiSprites.sprites[2], 0, -1, -1, -1, -1);
            game.uiSprites.draw(g, 0.0F, 146.0F, 2, 1);
            if (viewWidth > 240) {
                game.uiSprites.draw(g, viewWidth - 240, 146.0F, 2, 1);
                BoardState.drawPanel(g, 12, 146, viewWidth - 24, -1, game.uiSprites.sprites[2], 1, 0, 12, -1, 108, -1);
            }
            g.setOrigin(originX, originY);
            step = 2;
            String areaName = currentRoute.name;
            // An empty route name falls back to the stage's place name. If that place is null, the
            // title stays empty.
            if (areaName.length() == 0 && game.areas[stageIndex].place != null) {
                areaName = game.areas[stageIndex].place.getName();
            }
            // The counter appended for flagged routes is records.values[34] plus one, so a stored
            // 0 displays as 1.
            String title = currentRoute.hasFlag(1)
                    ? areaName + " " + Strings.replace(Config.text("<0>\u968e"), "<0>",
                    String.valueOf(game.records.values[34] + 1)) : areaName;
            g.setColor(Graphics.rgb(255, 255, 255));
            g.drawString("- " + title + " -", 120.0F, 12.0F, 2);
            step = 3;
            if (mode == 3) {
                step = 4;
                game.uiSprites.draw(g, 7.0F, 163.0F, 6, 0);
                game.uiSprites.draw(g, 233.0F, 163.0F, 6, 1);
                step = 5;
                if (Config.isEnabled()) {
                    game.uiSprites.draw(g, 37.0F, 155.0F, 7, 0);
                    game.uiSprites.draw(g, 217.0F, 155.0F, 7, 0);
                }
                step = 6;
                game.drawNumber(g, 85, String.valueOf(game.allyQueue.size()), 35, 151, 0, 4);
                game.drawNumber(g, 85, String.valueOf(game.enemyQueue.size()), 215, 151, 0, 4);
                step = 7;
                // show the last four log lines
                int firstLine = Math.max(0, game.logLines.size() - 4);
                step = 8;
                for (int line = 0; line < 4; line++) {
                    int lineIndex = line + firstLine;
                    if (lineIndex < game.logLines.size()) {
                        g.setColor(Graphics.rgb(255, 255, 255));
                        g.drawLabel(Font.get("10,,+1"), (String) game.logLines.elementAt(lineIndex), 120.0F,
                                line * 14 + 176, 2);
                    }
                }
            }

            step = 11;
            if (mode == 6 || mode == 7 || mode == 8) {
                // The 480-wide panel drawn at -120 extends 120 px past each side of the 240 area.
                // Mode 3 instead draws a 240-wide sprite at 0.
                BoardState.drawPanel(g, -120, 46, 480, 100, game.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
            } else if (mode == 9) {
                BoardState.drawPanel(g, -120, 46, 480, 100, game.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                // The dark overlay fades in at 12 per tick and is clamped at 255 from tick 22
                // (21*12=252, 22*12=264).
                int alpha = animTick * 12;
                if (alpha > 255) {
                    alpha = 255;
                }
                g.setColor(Graphics.rgb(4, 23, 60));
                g.setBlend(1, alpha, 255 - alpha);
                g.fillRect(-120.0F, 46.0F, 480.0F, 100.0F);
                g.setBlend(0, 255, 0);
            } else if (mode == 3) {
                game.backgroundSprites.draw(g, 0.0F, 46.0F, 0);
                // In mode 3 the overlay fades out instead. At tick 21 alpha is 3; from tick 22 it
                // is not negative-drawn, it is skipped.
                int alpha = 255 - animTick * 12;
                if (alpha > 0) {
                    g.setColor(Graphics.rgb(4, 23, 60));
                    g.setBlend(1, alpha, 255 - alpha);
                    g.fillRect(0.0F, 46.0F, 240.0F, 100.0F);
                    g.setBlend(0, 255, 0);
                }
            }
            // Background tiles are repeated outward, tileWidth apart, until sideWidth is covered
            // on each side. Example: mode 3 at viewWidth 480 gives sideWidth 120, which draws one
            // 240-wide tile at -240 and one at 240.
            if (viewWidth > 240) {
                // repeat the background to fill wide screens on both sides
                int tileWidth = mode == 3 ? 240 : 480;
                int sideWidth = (viewWidth - tileWidth) / 2;
                int leftX = mode == 3 ? -240 : -600;
                for (int covered = 0; covered < sideWidth; covered += tileWidth) {
                    if (mode == 6 || mode == 7 || mode == 8) {
                        BoardState.drawPanel(g, leftX, 46, 480, 100, game.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                    } else if (mode == 9) {
                        BoardState.drawPanel(g, leftX, 46, 480, 100, game.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                        int alpha = animTick * 12;
                        if (alpha > 255) {
                            alpha = 255;
                        }
                        g.setColor(Graphics.rgb(4, 23, 60));
                        g.setBlend(1, alpha, 255 - alpha);
                        g.fillRect(leftX, 46.0F, 480.0F, 100.0F);
                        g.setBlend(0, 255, 0);
                    } else if (mode == 3) {
                        game.backgroundSprites.draw(g, leftX, 46.0F, 0);
                        int alpha = 255 - animTick * 12;
                        if (alpha > 0) {
                            g.setColor(Graphics.rgb(4, 23, 60));
                            g.setBlend(1, alpha, 255 - alpha);
                            g.fillRect(leftX, 46.0F, 240.0F, 100.0F);
                            g.setBlend(0, 255, 0);
                        }
                    }
                    leftX -= tileWidth;
                }
                int rightX = mode == 3 ? 240 : 600;
                for (int covered = 0; covered < sideWidth; covered += tileWidth) {
                    if (mode == 6 || mode == 7 || mode == 8) {
                        BoardState.drawPanel(g, rightX, 46, 480, 100, game.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                    } else if (mode == 9) {
                        BoardState.drawPanel(g, rightX, 46, 480, 100, game.backgroundSprites.sprites[0], 0, 0, 50, -1, 50);
                        int alpha = animTick * 12;
                        if (alpha > 255) {
                            alpha = 255;
                        }
                        g.setColor(Graphics.rgb(4, 23, 60));
                        g.setBlend(1, alpha, 255 - alpha);
                        g.fillRect(rightX, 46.0F, 480.0F, 100.0F);
                        g.setBlend(0, 255, 0);
                    } else if (mode == 3) {
                        game.backgroundSprites.draw(g, rightX, 46.0F, 0);
                        int alpha = 255 - animTick * 12;
                        if (alpha > 0) {
                            g.setColor(Graphics.rgb(4, 23, 60));
                            g.setBlend(1, alpha, 255 - alpha);
                            g.fillRect(rightX, 46.0F, 240.0F, 100.0F);
                            g.setBlend(0, 255, 0);
                        }
                    }
                    rightX += tileWidth;
                }
            }

            step = 12;
            // The direct fills above are flushed before any records are queued and drawn. This
            // keeps the background beneath the sprites.
            Sprite.resetBatch();
            g.flush();
            step = 13;
            clearPending();
            step = 14;
            if (mode == 3) {
                step = 15;
                for (int i = 0; i < game.units.size(); i++) {
                    Unit unit = (Unit) game.units.elementAt(i);
                    step = 16;
                    unit.update();
                    step = 17;
                    int x = unit.getX();
                    int y = unit.getY();
                    SpriteSet spriteSet = unit.getSpriteSet();
                    int motion = unit.getMotion();
                    step = 18;
                    boolean facingLeft = unit.direction == 1;
                    boolean buffed = unit.getBuffTime() > 0;
                    boolean debuffed = unit.getDebuffTime() > 0;
                    step = 19;
                    Sprite sprite = spriteSet.sprites[motion];
                    // animFrame wraps by the motion's frame count, so that count must be above
                    // zero.
                    int frame = unit.animFrame % spriteSet.sprites[motion].getFrameCount();
                    int[][] parts = sprite.getParts(frame);
                    step = 20;
                    // direction 1 faces left, and flipped inverts the result again. Example:
                    // direction 1 with flipped gives +1. The buff icon is shifted 5 px toward the
                    // facing side.
                    int facing = 1;
                    if (unit.direction == 1) {
                        facing = -1;
                    }
                    if (unit.flipped) {
                        facing = -facing;
                    }
                    // The third addRecord argument is y+143 plus a small offset. Its values are:
                    // shadow -1, body -2, debuff icon -2, buff icon +2, back parts +3, popup +5,
                    // balloon +60.
                    if (buffed) {
                        addRecord(7, i, y + 143 + 2, 1, animTick % game.uiSprites.sprites[1].getFrameCount(),
                                x + 120 + facing * 5, y + 143 - 5);
                    }
                    if (debuffed) {
                        addRecord(7, i, y + 143 - 2, 0, animTick % game.uiSprites.sprites[0].getFrameCount(),
                                x + 120, y + 143);
                    }
                    step = 21;
                    // count of parts up to the last one drawn in front
                    int frontParts = parts.length;
                    for (int part = parts.length - 1; part >= 0; part--) {
                        int layer = parts[part][1];
                        boolean front = false;
                        if (layer == 0) {
                            front = true;
                        } else if (!facingLeft) {
                            if (layer >= 3) {
                                front = true;
                            }
                        } else if (layer == 1) {
                            front = true;
                        }
                        if (front) {
                            frontParts = part + 1;
                            break;
                        }
                    }
                    step = 22;
                    int[] bounds = game.getBounds(sprite, x + 120, y + 143);
                    // This is a visibility test. Horizontally it checks the whole physical screen,
                    // -originX to -originX+viewWidth in shifted coordinates; vertically it checks
                    // 0 to 240. Balloon, shadow and skill popup are only queued for visible units.
                    if (-originX <= bounds[0] + bounds[2]
                            && bounds[1] + bounds[3] >= 0
                            && -originX + viewWidth >= bounds[0]
                            && 240 >= bounds[1]) {
                        if (frontParts == parts.length) {
                            step = 23;
                            addRecord(1, i, y + 143 - 2, motion, frame, x + 120, y + 143);
                        } else {
                            step = 25;
                            // draw the parts as two records at different depths
                            addRecord(11, i, y + 143 - 2, frontParts << 16 | motion, frame, x + 120, y + 143);
                            addRecord(11, i, y + 143 + 3,
                                    frontParts << 24 | (parts.length - frontParts) << 16 | motion, frame,
                                    x + 120, y + 143);
                        }
                        step = 27;
                        if (unit.balloon != -1) {
                            // The balloon and popup are lifted by jumpHeight so they follow a
                            // jumping unit.
                            addRecord(0, i, y + 143 + 60, 8, unit.balloon, x + 120,
                                    y + 143 - 16 - (int) unit.jumpHeight);
                        }
                        step = 28;
                        if (!unit.flipped) {
                            addRecord(9, i, y + 143 - 1, 0, 0, x + 120, y + 143);
                        }
                        step = 29;
                        if (unit.popupSkill != -1) {
                            addRecord(7, unit.popupTimer, y + 143 + 5, 11, game.skills[unit.popupSkill].iconFrame,
                                    x + 120, y + 143 - 25 - (int) unit.jumpHeight);
                            // The popup timer advances only while the unit passes the visibility
                            // test. An off-screen popup therefore does not expire until it is seen
                            // again.
                            unit.popupTimer++;
                            // Once the timer passes 16, the popup is cleared and the unit stops
                            // queueing it.
                            if (unit.popupTimer > 16) {
                                unit.popupSkill = -1;
                            }
                        }
                    }
                }
                step = 30;
                for (int i = 0; i < game.projectiles.size(); i++) {
                    Projectile projectile = (Projectile) game.projectiles.elementAt(i);
                    step = 31;
                    Item item = game.items[projectile.itemId];
                    step = 32;
                    int px = (int) projectile.x + 120;
                    int py = (int) projectile.y + 143;
                    int[] frameData = game.itemSprites.sprites[item.spriteIndex].getFrameData(projectile.frame, 0);
                    addRecord(10, i, py, item.spriteIndex, projectile.frame, px, py - (int) projectile.z);
                    // The shadow is filled immediately, not queued, so drawCommands later paints
                    // the queued projectile sprites over it. It sits at ground level py, while the
                    // sprite is raised by z.
                    if (item.shadow) {
                        g.setColor(Graphics.rgb(30, 60, 30));
                        g.fillRect(frameData[6] + px, py, frameData[4], 1.0F);
                    }
                }
                step = 33;
                for (int i = 0; i < game.effects.size(); i++) {
                    int[] effect = (int[]) game.effects.elementAt(i);
                    // Only effects of kind 5 are queued here. Entries 1 and 2 hold the position, 3
                    // and 4 the sprite arguments, 5 a unit id or -1, and 6 the depth.
                    if (effect[0] == 5) {
                        int ex = effect[1] + 120;
                        int ey = effect[2] + 143;
                        if (effect[5] != -1) {
                            // effects bound to a unit follow it; skip them if the unit is gone
                            boolean attached = false;
                            for (int j = 0; j < game.units.size(); j++) {
                                Unit unit = (Unit) game.units.elementAt(j);
                                if (unit.id == effect[5]) {
                                    ex += (int) unit.offsetX;
                                    ey += (int) unit.offsetY;
                                    attached = true;
                                    break;
                                }
                            }
                            if (!attached) {
                                continue;
                            }
                        }
                        addRecord(7, i, effect[6] + 143, effect[3], effect[4], ex, ey);
                    }
                }
                step = 1034;
                flushQueue(0);
                step = 1035;
                drawCommands(g);
                step = 34;
                game.drawEffects(g, -120, -143);
                step = 35;
                if (game.allies.size() == 0 || game.enemies.size() == 0) {
                    // If both sides are empty, banner ends as 0 because the enemy check runs last.
                    int banner = 0;
                    if (game.allies.size() == 0) {
                        banner = 1;
                    }
                    if (game.enemies.size() == 0) {
                        banner = 0;
                    }
                    // The banner starts at -24 - originY, which is just above the physical top of
                    // the screen.
                    int bannerY = Tween.calc(-24 - g.getOriginY(), 100, 20, blinkTimer, 100);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    // The banner blinks between ticks 20 and 39: it is shown for 20 to 24 and 30
                    // to 34, and hidden for 25 to 29 and 35 to 39.
                    if (blinkTimer < 20 || blinkTimer >= 40 || blinkTimer % 10 < 5) {
                        game.bannerSprites.draw(g, 120.0F, bannerY, 15, banner);
                    }
                }
                step = 36;
                if (viewWidth > 240) {
                    game.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                    game.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
                }
            } else if (mode == 6 || mode == 7) {
                // Tiles are laid out leftward from baseX: cx = baseX - (row*15 + column*50) and cy
                // = 138 - row*24. With 3 rows baseX is 205, so row 1, column 2 lands at 90,114.
                int baseX = tiles.length * 10 + 175;
                step = 37;
                for (int row = 0; row < tiles.length; row++) {
                    for (int column = 0; column < tiles[row].length; column++) {
                        int cx = baseX - (row * 15 + column * 50);
                        int cy = 143 - row * 24 - 5;
                        int[] colors;
                        if (cursorX2 == column && cursorY2 == row) {
                            colors = new int[]{Graphics.rgb(0, 93, 231), Graphics.rgb(68, 177, 255)};
                        } else {
                            colors = new int[]{Graphics.rgb(231, 93, 0), Graphics.rgb(255, 177, 68)};
                        }
                        g.setColor(colors[0]);
                        g.fillRoundRect(cx - 15, cy - 4, 29.0F, 4.0F);
                        g.setColor(colors[1]);
                        g.fillRoundRect(cx - 15 + 1, cy - 4 + 1, 27.0F, 2.0F);
                        if (tiles[row][column] != null) {
                            Unit unit = tiles[row][column];
                            addRecord(1, game.units.indexOf(unit), cy, unit.getMotion(), 0, cx, cy);
                        }
                    }
                }
                step = 38;
                TouchAreas.add(g, 22, 0, 0, viewWidth, viewHeight, 0, Args.pack(1, 1));
                flushQueue(0);
                drawCommands(g);
                if (viewWidth > 240) {
                    game.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                    game.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
                }
                step = 39;
                if (pathTarget != null) {
                    int cursorX = baseX - (pathTarget[1] * 15 + pathTarget[0] * 50);
                    // pathTarget holds column then row. Its cursor uses a fixed +10 instead of the
                    // bobbing offset.
                    int cursorY = 143 - pathTarget[1] * 24 - 20 + 10;
                    game.cursor.draw(g, cursorX, cursorY, 75);
                }
                step = 40;
                // cursorY2 equal to tiles.length means the cursor is on the button row, and
                // cursorX3 then picks one of the three buttons.
                if (cursorY2 < tiles.length) {
                    int cursorX = baseX - (cursorY2 * 15 + cursorX2 * 50);
                    // The cursor bobs 0 to 7 px, moving one step every 2 ticks.
                    int cursorY = 143 - cursorY2 * 24 - 20 + animTick / 2 % 8;
                    game.cursor.draw(g, cursorX, cursorY, 75);
                }
                step = 41;
                g.setColor(Graphics.rgb(255, 255, 255));
                boolean onMenu = cursorY2 == tiles.length;
                game.drawButton(g, "\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f", 40.0F, 150.0F, 2,
                        onMenu && cursorX3 == 0, 2, onMenu && cursorX3 == 0, this, animTick, Font.get("10,,+1"));
                if (pathTarget == null) {
                    // Button touch ids use the same row<<8|column|0x20000 layout as the grid, with
                    // tiles.length as the row. The buttons are only touchable while no move target
                    // is pending.
                    TouchAreas.add(g, 2, 0, 155, 80, 30, tiles.length << 8 | 0x20000);
                }
                game.drawButton(g, "\u88c5\u5099\u5909\u66f4 ", 120.0F, 150.0F, 2,
                        onMenu && cursorX3 == 1, 2, onMenu && cursorX3 == 1, this, animTick, Font.get("10,,+1"));
                if (pathTarget == null) {
                    TouchAreas.add(g, 2, 80, 155, 80, 30, tiles.length << 8 | 1 | 0x20000);
                }
                game.drawButton(g, "\u6226\u95d8\u958b\u59cb", 200.0F, 150.0F, 2,
                        onMenu && cursorX3 == 2, 2, onMenu && cursorX3 == 2, this, animTick, Font.get("10,,+1"));
                if (pathTarget == null) {
                    TouchAreas.add(g, 2, 160, 155, 80, 30, tiles.length << 8 | 2 | 0x20000);
                }
                // cursorX2 must be within tiles[cursorY2] here.
                if (cursorY2 < tiles.length && tiles[cursorY2][cursorX2] != null) {
                    Fighter fighter = tiles[cursorY2][cursorX2].getFighter();
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\u540d\u524d", 30.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), fighter.name, 60.0F, 183.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u4f53\u529b", 160.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.hp), 208.0F, 183.0F, 4);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\uff7d\uff77\uff99", 33.0F, 199.0F);
                    String skillName = fighter.getSkill() != -1 ? game.skills[fighter.getSkill()].name : "-------";
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), skillName, 60.0F, 199.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u653b\u6483", 160.0F, 199.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getAttack()), 208.0F, 199.0F, 4);
                    // The capture status row appears only when the fighter's gear has a positive
                    // stats[3].
                    if (fighter.gearId != -1 && game.gear[fighter.gearId].stats[3] > 0) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(Font.get("10,-16,+1"), "\u6355\u7372", 33.0F, 215.0F);
                        g.setColor(Graphics.rgb(60, 200, 100));
                        g.drawString(Font.get("10,,+1"), fighter.captureUsed ? "\u4f7f\u7528\u6e08\u307f" : "\u672a\u4f7f\u7528",
                                60.0F, 215.0F);
                    }
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u9632\u5fa1", 160.0F, 215.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getDefense()), 208.0F, 215.0F, 4);
                } else {
                    g.setColor(Graphics.rgb(255, 255, 255));
                }
                if (activeUnit != null && pathTarget != null) {
                    String message = Strings.replace(Config.text("<0>\u3055\u3093\u3092\u3069\u3053\u306b\u79fb\u52d5\u3057\u307e\u3059\u304b"),
                            "<0>", game.species[activeUnit.speciesId].name);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(message, 120.0F, 24.0F, 2);
                }
            } else if (mode == 8) {
                step = 43;
                // In mode 8 the grid is laid out rightward from baseX, which shifts 50 px left for
                // each baseValue.
                int baseX = 100 - baseValue * 50;
                for (int row = 0; row < unitGrid.length; row++) {
                    for (int column = 0; column < unitGrid[row].length; column++) {
                        int cx = baseX + (row * 15 + column * 50);
                        int cy = 143 - row * 24 - 5;
                        TouchAreas.add(g, 6, cx - 25, cy - 22, 50, 24, row << 8 | column | 0x20000);
                        int[] colors;
                        if (col == column && cursorRow == row) {
                            colors = new int[]{Graphics.rgb(0, 93, 231), Graphics.rgb(68, 177, 255)};
                        } else {
                            colors = new int[]{Graphics.rgb(231, 93, 0), Graphics.rgb(255, 177, 68)};
                        }
                        g.setColor(colors[0]);
                        g.fillRoundRect(cx - 15, cy - 4, 29.0F, 4.0F);
                        g.setColor(colors[1]);
                        g.fillRoundRect(cx - 15 + 1, cy - 4 + 1, 27.0F, 2.0F);
                        if (unitGrid[row][column] != null) {
                            Unit unit = unitGrid[row][column];
                            addRecord(1, game.units.indexOf(unit), cy, unit.getMotion(), 0, cx, cy);
                        }
                    }
                }
                step = 44;
                flushQueue(0);
                drawCommands(g);
                step = 45;
                if (viewWidth > 240) {
                    game.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                    game.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
                }
                int cursorX = cursorRow * 15 + col * 50 + baseX;
                int cursorY = 143 - cursorRow * 24 - 20 + animTick / 2 % 8 - 5;
                game.cursor.draw(g, cursorX, cursorY, 75);
                step = 46;
                // cursorRow and col index unitGrid without a range check.
                if (unitGrid[cursorRow][col] != null) {
                    Fighter fighter = unitGrid[cursorRow][col].getFighter();
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\u540d\u524d", 30.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), fighter.name, 60.0F, 183.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u4f53\u529b", 160.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.hp), 208.0F, 183.0F, 4);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\uff7d\uff77\uff99", 33.0F, 199.0F);
                    String skillName = fighter.getSkill() != -1 ? game.skills[fighter.getSkill()].name : "-------";
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), skillName, 60.0F, 199.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u653b\u6483", 160.0F, 199.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getAttack()), 208.0F, 199.0F, 4);
                    if (fighter.speciesId != -1 && game.species[fighter.speciesId].isCaptured()) {
                        g.setColor(Graphics.rgb(60, 200, 100));
                        g.drawString(Font.get("10,-16,+1"), "\u6355\u7372\u6e08\u307f", 33.0F, 215.0F);
                    } else {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(Font.get("10,-16,+1"), "\uff7b\uff72\uff7d\uff9e", 33.0F, 215.0F);
                        String[] sizes = {"\u5c0f\u578b", "\u5927\u578b"};
                        g.setColor(Graphics.rgb(255, 255, 255));
                        // fighter.size indexes a two-entry array and must be 0 or 1.
                        g.drawString(Font.get("10,-10,+1"), sizes[fighter.size], 60.0F, 215.0F);
                    }
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u9632\u5fa1", 160.0F, 215.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getDefense()), 208.0F, 215.0F, 4);
                }
                step = 47;
                int savedOriginX = g.getOriginX();
                int savedOriginY = g.getOriginY();
                // This touch area is registered in absolute coordinates. The origin is zeroed, the
                // saved origin is added to the position, and the origin is restored afterwards.
                g.setOrigin(0, 0);
                TouchAreas.add(g, 23, savedOriginX + 5, savedOriginY + 174, 230, 3, 786432,
                        Args.pack(new int[]{unitGrid[0].length, 1, 786432}));
                g.setOrigin(savedOriginX, savedOriginY);
            } else if (mode == 9 && viewWidth > 240) {
                game.uiSprites.draw(g, -160.0F, -46.0F, 12, 0);
                game.uiSprites.draw(g, 240.0F, -46.0F, 12, 1);
            }
        } catch (Exception e) {
            // The step value in the rethrown message names the last checkpoint reached before the
            // failure. Values identify sites rather than order: 1034 and 1035 fall between 33 and
            // 34, and 24 and 26 are never set.
            throw new Exception("(DRAW EXCEPTION=" + e.toString() + ",err=" + step + ")");
        } finally {
            // viewWidth and viewHeight are static and hold the real screen size only while this
            // method runs. Restoring them here, even after an exception, gives other readers the
            // saved values again. The origin is also reset to 0,0.
            viewWidth = savedWidth;
            viewHeight = savedHeight;
            g.setOrigin(0, 0);
        }
    }
}
