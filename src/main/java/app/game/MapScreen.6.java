package app.game;

import battle.Projectile;
import battle.Tile;
import battle.Unit;
import app.data.Character;
import app.data.Project;
import java.util.Vector;
import ralrarex.android.engine.app.Controller;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import state.GameState;

/**
 * Map screen. This method paints the queued draw commands for the current frame,
 * one command at a time, onto the canvas.
 */
public final class MapScreen extends BaseScreen {

    public static int viewWidth = 240;
    public static int viewHeight = 216;

    private GameState game;

    public long cacheKey;

    int index;
    private int lastDrawIndex;
    private int anchorDepth;
    private int lastSelectY;
    public int cursorX2;
    public int cursorY2;
    public int dragStartX;
    public int mapOffsetX;
    public int cameraX;
    public int columnCount;
    public int baseValue;
    public Unit[][] unitGrid;
    public int scrollY;
    public int timer;
    public Unit[][] savedUnitGrid;
    public int zoom;
    Vector cachedItems;
    protected Controller controller;
    private int[] counts = new int[1];
    private int[][][] commandLists;

    /**
     * Paint the queued draw commands for this frame. Each command is an int array whose
     * first element is the command type, followed by its parameters.
     */
    private void drawCommands(Graphics canvas) {
        // Only the first command list is painted, and only its first counts[0] entries; any later
        // slots are left alone.
        int numCommands = counts[0];
        int[][] list = commandLists[0];
        for (int i = 0; i < numCommands; i++) {
            int[] c = list[i];

            switch (c[0]) {
                // Commands are painted in list order, so later entries overdraw earlier ones.
                case 0: // c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    game.tileSet.sprites[c[3]].draw(canvas, c[5], c[6], game.tileSet.palette, c[4]);
                    break;
                case 1: { // unit, c[1] = unit index, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    Character unitDef = unit.getUnitDef();
                    // Units on side 2 or 3 fall through to the carried-resource markers below;
                    // sides 0 and 1 leave the switch after drawing.
                    if (unit.side == 2 || unit.side == 3) {
                        boolean flip = false;
                        if ((unitDef.hasFlag(4)) && (unitDef.primaryItem != -1) && ((unit.direction == 2) || (unit.direction == 3))) {
                            flip = !flip;
                        }
                        game.drawUnit(canvas, c[5], c[6], c[3], c[4], unit.side, unit.getUnitDef(), 0, -1, false, 0, flip);
                    } else {
                        boolean flip = (unit.side == 1);
                        if (unit.fleeing) {
                            flip = !flip;
                        }
                        game.drawUnit(canvas, c[5], c[6], c[3], c[4], unit.side, unit.getUnitDef(), 0, -1, false, 0, flip);
                        break;
                    }
                    // stacked markers for the carried amount, one per 5
                    if (GameState.getItemCount(unit.carriedResources) > 0) {
                        // The animation frame picks the marker bob: frames 3-5 and 9-11 of each
                        // cycle shift the stack down one pixel.
                        int bag = c[4] % unit.getLaneGroup().sprites[unit.getMoveSpeed()].getFrameCount();
                        int dy = ((3 <= bag) && (bag <= 5)) || ((9 <= bag) && (bag <= 11)) ? 1 : 0;
                        int c6 = GameState.getItemCount(unit.carriedResources);
                        int n = 0;
                        // One marker per 5 carried, stacked 6 pixels apart upward. Frame is fill
                        // level (0-4) times 4 plus direction; e.g. 12 carried gives levels 4, 4
                        // and 1.
                        while (c6 > 0) {
                            Sprite sprite = game.tileSet.sprites[9];
                            sprite.draw(canvas,
                                    c[5], c[6] + dy - (6 * n),
                                    game.tileSet.palette,
                                    GameState.min(c6 - 1, 4) * 4 + unit.direction);
                            c6 -= 5;
                            n++;
                        }
                    }
                    break;
                }
                case 2: { // map tile, c[1] = gridY*100 + gridX, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY, c[7] = extra draw parameter or -1
                    // Sprite codes below 100 come from the terrain set and the rest from the
                    // overlay set; the index within the set is code % 100, so gridX must stay
                    // below 100 for the packed c[1].
                    final SpriteSet set = (c[3] < 100) ? game.terrainSet : game.overlaySet;
                    // Tinted when the tile type is 1 or the tile is not revealed, and only while
                    // options 31 and 40 are both nonzero.
                    boolean inAttackRange = !((game.map.getTileType(c[1] % 100, c[1] / 100) != 1) && game.map.revealed[c[1] / 100][c[1] % 100]);
                    if ((game.options.values[31] == 0) || (game.options.values[40] == 0)) {
                        inAttackRange = false;
                    }
                    if (inAttackRange) {
                        canvas.setBlend(0, 128, 0);
                    }
                    if (c[7] == -1) {
                        set.sprites[c[3] % 100].draw(canvas, c[5], c[6], set.palette, c[4]);
                    } else {
                        set.sprites[c[3] % 100].drawVariant(canvas, c[5], c[6], set.palette, c[4], c[7]);
                    }
                    // The blend must be restored before the icon and bar below, which draw
                    // untinted.
                    if (inAttackRange) {
                        canvas.setBlend(0, 255, 0);
                    }

                    Tile tile = game.map.tileGrid[c[1] / 100][c[1] % 100];
                    if (tile.hasFlag(32768) && (tile.occupants.size() == 0)) {
                        game.tileSet.drawIcon(canvas, c[5] + 20, c[6], 12);
                    }
                    // Progress bar rises from the bottom of the sprite's frame box: height =
                    // progress * s[5] / level, e.g. 3 of 10 on a 20-pixel box gives 6 pixels. The
                    // project level must be nonzero.
                    if (tile.hasFlag(50593792) && (tile.getCurrentTurn() != -1)) {
                        Project def = tile.getProject();
                        int[] s = game.terrainSet.sprites[tile.getProject().cost].getFrameInfo(tile.getFrame(), 0);
                        int bar = (tile.getProgressFor(tile.getCurrentTurn()) * s[5]) / def.level;
                        if (bar > 0) {
                            canvas.setColor(Graphics.rgb(255, 120, 120));
                            canvas.fillRect(c[5] + s[6], c[6] + s[7] + s[5] - bar, s[4], bar);
                        }
                    }
                    break;
                }
                case 3: // c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    game.tileSet.sprites[c[3]].draw(canvas, c[5], c[6], game.tileSet.palette, c[4]);
                    break;
                case 4: // object, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    game.objectSet.sprites[c[3]].draw(canvas, c[5], c[6], game.objectSet.palette, c[4]);
                    break;
                case 5: { // rising meter on a tile, c[1] = gridY*100 + gridX, c[5] = pixelX, c[6] = pixelY
                    Tile tile = game.map.tileGrid[c[1] / 100][c[1] % 100];
                    // Meter grows 20 pixels per fade step from a fixed bottom edge at pixelY - 4.
                    // Strip width is (fade - 10) * 2 clamped to 1-22, e.g. fade 15 gives width 10
                    // and green 38. From 40 upward the color is white.
                    if (tile.fadeLevel < 50) {
                        int meter = tile.fadeLevel * 20;
                        int width = GameState.clamp(((tile.fadeLevel) - 10) * 2, 1, 22);
                        if (meter > 0) {
                            int red = GameState.min(32, 255);
                            int grn = GameState.min(tile.fadeLevel * 8 / 20 + 32, 255);
                            int blue = GameState.min(32, 255);
                            if (tile.fadeLevel > 39) {
                                grn = red = blue = 255;
                            }
                            canvas.setColor(Graphics.rgb(red, grn, blue));
                            // The same sprite is clipped twice, once at the left edge and once at
                            // the right edge of a 24-pixel span.
                            canvas.setClip((float) (c[5] + 8), (float) (c[6] + 16 - meter - 20),
                                    (float) width, (float) meter);
                            game.tileSet.sprites[26].draw(canvas, c[5] + 8, c[6] + 8, game.tileSet.palette, 0);
                            canvas.resetClip();
                            canvas.setClip((float) (c[5] + 32 - width), (float) (c[6] + 16 - meter - 20),
                                    (float) width, (float) meter);
                            game.tileSet.sprites[26].draw(canvas, c[5] + 8, c[6] + 8, game.tileSet.palette, 0);
                            canvas.resetClip();
                        }
                    }
                    break;
                }
                case 6: { // unit, recolored, c[1] = unit index, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    int side = unit.side;
                    int color = Graphics.rgb(255, 0, 0);
                    game.drawUnitTinted(canvas, c[5], c[6], c[3], c[4], unit.side, unit.getUnitDef(), true, color);
                    break;
                }
                case 7: { // effect sprite, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    if (c[3] == 11) {
                        int lightDarkness = 255;
                        int yellowDarkness = 0;
                        // For sprite 11, c[1] sets the blend: 0 and 1 fixed, 2-9 unchanged, and
                        // from 10 the light level drops 42 per step, e.g. 13 gives 129 and 126,
                        // and 17 or more bottoms out at 0 and 255.
                        if (c[1] == 0) {
                            yellowDarkness = 255;
                        } else if (c[1] == 1) {
                            yellowDarkness = 128;
                        } else if (c[1] >= 10) {
                            lightDarkness = 255 - 42 * (c[1] - 10);
                            lightDarkness = GameState.clamp(lightDarkness, 0, 255);
                            yellowDarkness = 255 - lightDarkness;
                        }
                        canvas.setBlend(1, lightDarkness, yellowDarkness);
                    }
                    int width = viewWidth;
                    int height = viewHeight;
                    Sprite.beginEffect();
                    game.effectSet.sprites[c[3]].draw(canvas, c[5], c[6], game.effectSet.palette, c[4]);
                    Sprite.endEffect();
                    if (c[3] == 11) {
                        canvas.setBlend(0, 255, 0);
                    }
                    break;
                }
                case 8: { // unit portrait in a framed box
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    canvas.setColor(Graphics.rgb(255, 255, 255));
                    // The 13-pixel frame sits one pixel outside a 12x12 box centered on pixelX;
                    // the blend is reset before the icon so only the fill is blended.
                    GameState.drawFrame(canvas, c[5] - 6 - 1, c[6] - 1, 12 + 1, 12 + 1, 1);
                    canvas.setBlend(1, 128, 128);
                    canvas.setColor(Graphics.rgb(0, 0, 0));
                    canvas.fillRect(c[5] - 6, c[6], 12.0F, 12.0F);
                    canvas.setBlend(0, 255, 0);
                    game.drawCharacterIcon(canvas, c[5] - 6, c[6], c[3], c[4], 2, unit.getUnitDef());
                    break;
                }
                case 9: { // unit meters, one column per 50 points
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    int x = c[5], y = c[6];
                    // Side 0 stacks columns leftward from pixelX - 10, other sides rightward from
                    // pixelX + 9.
                    if (unit.side == 0) {
                        x -= 10;
                    } else {
                        x += 9;
                    }
                    y -= 12;
                    int morale = unit.getUnitDef().skillPoints;
                    int hp = unit.hp;
                    // Columns are 12 pixels per 50 points, counted by morale only, e.g. 120 gives
                    // heights 12, 12 and 4. The hp column overdraws the morale column at the same
                    // x.
                    while (morale > 0) {
                        int moraleHeight = GameState.clamp((morale * 12) / 50, 0, 12);
                        if (moraleHeight > 0) {
                            canvas.setColor(Graphics.rgb(0, 0, 0));
                            canvas.fillRect(x, y + 12 - moraleHeight, 1.0F, moraleHeight);
                        }
                        int hpHeight = GameState.clamp((hp * 12) / 50, 0, 12);
                        if (hpHeight > 0) {
                            canvas.setColor(Graphics.rgb(255, 0, 0));
                            canvas.fillRect(x, y + 12 - hpHeight, 1.0F, hpHeight);
                        }
                        if (unit.side == 0) {
                            x--;
                        } else {
                            x++;
                        }
                        hp -= 50;
                        morale -= 50;
                    }
                    break;
                }
                case 10: { // projectile, c[1] = projectile index, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    boolean shadow = ((Projectile) game.projectiles.elementAt(c[1])).phase == 1;
                    if (shadow) {
                        // Phase 1 is drawn in draw mode 1, and the mode is reset to 0 for later
                        // commands.
                        canvas.setDrawMode(1);
                        GameState.drawSprite(canvas, c[5], c[6], game.iconSet.sprites[c[3]], c[4], game.iconPalette.palette);
                        canvas.setDrawMode(0);
                    } else {
                        game.iconSet.sprites[c[3]].draw(canvas, c[5], c[6], game.iconPalette.palette, c[4]);
                    }
                    break;
                }
                case 11: { // unit, c[1] = unit index, c[3] = packed sprite and two parameters, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    // c[3] packs three fields: the low 16 bits go where other cases pass the
                    // sprite, bits 16-23 and the top byte are the other two. The shift is signed,
                    // so a top byte of 0x80 or more gives a negative value. E.g. 0x02030005 gives
                    // 5, 2 and 3.
                    int shadowColor = c[3] & 0xFFFF;
                    int outlineColor = (c[3] & 0xFF000000) >> 24;
                    int highlightColor = (c[3] & 0x00FF0000) >> 16;
                    boolean flip = (unit.side == 1);
                    if (unit.fleeing) {
                        flip = !flip;
                    }
                    game.drawUnit(canvas, c[5], c[6], shadowColor, c[4], unit.side, unit.getUnitDef(), outlineColor, highlightColor, false, 0, flip);
                    break;
                }
                case 12: { // unit drawn with an alpha derived from its height
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    // Height 0 gives alpha 32, and 112 or more is fully opaque. Nothing is drawn
                    // unless options 31 and 40 are both 1.
                    int alpha = (((int) unit.height) * 2) + 32;
                    alpha = GameState.clamp(alpha, 0, 255);
                    if ((game.options.values[31] == 1) && (game.options.values[40] == 1)) {
                        if (alpha != 255) {
                            canvas.setBlend(1, 0, alpha);
                        }
                        game.drawUnitSprite(canvas, c[5], c[6], c[3], c[4], unit);
                        if (alpha != 255) {
                            canvas.setBlend(0, 255, 0);
                        }
                    }
                    break;
                }
                case 13: { // object icon with a number label, c[3] = icon, c[4] = number, c[5] = pixelX, c[6] = pixelY
                    game.objectSet.drawIcon(canvas, c[5], c[6], c[3]);
                    // Label reads the number followed by a colon, placed up and to the right of
                    // the icon.
                    game.drawLabel(canvas, 90, c[4] + ":", c[5] + 13, c[6] - 17, 0, 4);
                    break;
                }
                case 14: { // character portrait, c[1] = character index, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    Character cast = game.characters[c[1]];
                    int background = 4;
                    // Kind 2 characters use background 5, all others 4.
                    if (cast.kind == 2) {
                        background = 5;
                    }
                    game.drawCharacterIcon(canvas, c[5], c[6], c[3], c[4], background, cast);
                    break;
                }
                // Unknown command types draw nothing.
                default:
                    break;
            }
        }
    }

}
