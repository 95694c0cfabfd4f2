package app.game;

import app.data.Character;
import app.data.Mission;
import app.data.Mood;
import app.data.MoveSet;
import app.data.Project;
import app.state.GameState;
import battle.Expedition;
import battle.Tile;
import battle.Unit;
import effects.AppConfig;
import effects.Engine;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.Vector;
import ralrarex.android.effect.anim.Renderer;
import ralrarex.android.filter.Filter;
import ralrarex.android.geom.Geometry;
import ralrarex.android.math.Tween;
import ralrarex.android.ui.Animation;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.GraphicsPool;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.StringUtil;

public final class MapScreen extends BaseScreen
{
    private GameState game;
    protected Renderer renderer;
    public int cursorX2;
    public int cursorY2;
    private int cachedStartX;
    /**
     * Indexed [row][col] like the map tiles. paint only reads it after confirming the cell is
     * inside the map.
     */
    private boolean[][] reachable;
    public boolean faded;
    public int anchorDepth;
    private GraphicsPool canvasWrapper;
    private int lastHoverX;
    private int lastHoverY;
    private int actionCount;
    private int renderStage;
    private Board navigator;
    private Image cellBuffer;
    private Graphics cellCanvas;
    private Image backTexture;
    private Graphics backCanvas;
    private Image mapBuffer;
    private Graphics mapCanvas;
    public int col;
    public int cursorRow;
    private int visibleCellCount;
    private int bufferWidth;
    private int bufferHeight;
    public int baseValue;
    protected boolean active;
    private static final int[][] phaseIndices = {{7, 8}, {40, 3}, {40, 3}, {0, 44}, {40, 3}, {0, 0}, {39, 38}, {0, 3}, {0, 3}, {0, 0}};
    /**
     * Shared by every instance. paint temporarily sets both to the buffer's extent and restores
     * them in its finally block, so code called while drawing sees buffer sizes.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public int cameraX;
    public int cameraY;
    private int lastDrawIndex;
    public int buildProgress;
    public int cursorX4;
    public int cursorY3;
    public long cacheKey;
    public Unit[][] unitGrid;
    public int mode;
    public int mapOffsetX;
    public int columnCount;
    private int animTick;
    public int cacheX;
    public int cacheY;
    public int cacheZ;
    public int cacheIndex;
    public Vector enemyList;
    Vector cachedItems;
    private int cachedStartY;
    private int cachedEndX;
    private int cachedEndY;
    private Tile[] visibleCells;
    public Vector commands;
    public boolean animating;
    public Unit[][] tiles;
    int index;
    public int hintFrame;
    public int zoom;
    private int rangeStart;
    private Unit selectedUnit;
    private boolean dragging;
    private int cityIndex;
    private int blinkPhase;
    private int actionPoints;
    private int[][][] moveGrid;

    /**
     * Draws one frame of the map screen. Modes 3, 6, 7, 8 and 9 hand the whole frame to
     * drawScreen. Every other mode renders the map into an off-screen buffer, scales it onto the
     * canvas below a 24-pixel header, and then adds the bottom panels and messages. renderStage
     * moves forward at each stage, so after an exception its value shows the last stage entered.
     */
    private void paint(Graphics canvas) throws IOException {
        renderStage = 1;
        if (mode == 3 || mode == 6 || mode == 7 || mode == 8 || mode == 9) {
            drawScreen(canvas);
            return;
        }
        renderStage = 2;
        clearPending();
        int[] cell = copyPosition();
        boolean outside = cell[0] < 0 || cell[0] >= game.map.getWidth() || cell[1] < 0 || cell[1] >= game.map.getHeight();
        boolean showNumbers = !faded;
        renderStage = 3;
        // The buffer is the display size divided by 0.6, plus one pixel for the truncated
        // division. A 240-pixel display gives 240*100/60+1 = 401. The map is drawn at that size
        // and scaled back down onto the view when the frame is composited.
        int texW = display.getWidth() * 100 / 60 + 1;
        int texH = display.getHeight() * 100 / 60 + 1;
        // The buffers are rebuilt only when the display size changes. The camera is first moved by
        // half the difference between the old and new visible extents, so the same map point stays
        // at the centre.
        if (mapBuffer == null || mapBuffer.getWidth() != texW || mapBuffer.getHeight() != texH) {
            if (mapBuffer != null) {
                final int oldW = getPercentX();
                final int oldH = getPercentY();
                if (texW > mapBuffer.getWidth()) {
                    centerViewOn(cameraX - (oldW - bufferWidth) / 2, (bufferHeight - oldH) / 2 + cameraY);
                } else {
                    centerViewOn((bufferWidth - oldW) / 2 + cameraX, cameraY - (oldH - bufferHeight) / 2);
                }
            }
            // The old canvases are released and their images recycled before the new ones are
            // created. The three buffers are always replaced together and always share one size.
            if (mapBuffer != null) {
                mapCanvas.release();
                mapBuffer.recycle();
                cellCanvas.release();
                cellBuffer.recycle();
                backCanvas.release();
                backTexture.recycle();
            }
            // The pixel format of all three buffers follows flags[40]: ARGB_8888 when it is 1,
            // RGB_565 otherwise.
            if (game.status.flags[40] == 1) {
                mapBuffer = Image.create(texW, texH, false, Bitmap.Config.ARGB_8888);
                mapCanvas = mapBuffer.getGraphics();
                mapCanvas.setColorRgb(0, 0, 0);
                mapCanvas.fillRect(0.0f, 0.0f, texW, texH);
                cellBuffer = Image.create(texW, texH, false, Bitmap.Config.ARGB_8888);
                cellCanvas = cellBuffer.getGraphics();
                cellBuffer.fill(0, 0, 0, 0);
                backTexture = Image.create(texW, texH, false, Bitmap.Config.ARGB_8888);
                backCanvas = backTexture.getGraphics();
                backTexture.fill(0, 0, 0, 0);
            } else {
                mapBuffer = Image.create(texW, texH, false, Bitmap.Config.RGB_565);
                mapCanvas = mapBuffer.getGraphics();
                mapCanvas.setColorRgb(0, 0, 0);
                mapCanvas.fillRect(0.0f, 0.0f, texW, texH);
                cellBuffer = Image.create(texW, texH, false, Bitmap.Config.RGB_565);
                cellCanvas = cellBuffer.getGraphics();
                cellBuffer.fill(0, 0, 0, 0);
                backTexture = Image.create(texW, texH, false, Bitmap.Config.RGB_565);
                backCanvas = backTexture.getGraphics();
                backTexture.fill(0, 0, 0, 0);
            }
            // Records the visible extent these buffers were built for. The next resize uses it to
            // recentre the camera.
            bufferWidth = getPercentX();
            bufferHeight = getPercentY();
            clearCache();
        }
        renderStage = 3;
        if (mode == 0 || mode == 3 || mode == 1 || mode == 2 || mode == 4 || mode == 5) {
            if (display.hasFeature(17)) {
                Engine.drawBackground(canvas, 17, -1000, -1000, 2000, 2000, 0, Filter.create(1, 1).withAlpha(40));
            } else {
                Engine.drawBackground(canvas, 17, 0, 24, MapScreen.viewWidth, MapScreen.viewHeight, 0, Filter.create(1, 1));
            }
            if (mode == 0) {
                Engine.drawBackground(canvas, 4, 0, -200, MapScreen.viewWidth, 234, 22, Filter.preset(32));
            }
            renderStage = 4;
            if (display.getWidth() != game.headerImage.getWidth()) {
                buildMap();
            }
            drawHeader();
            redrawChanged();
            renderStage = 5;
            canvas.drawRegion(game.headerImage, 0.0f, 0.0f, 0, 0, game.headerImage.getWidth(), 24);
            final int oldW = MapScreen.viewWidth;
            final int oldH = MapScreen.viewHeight;
            Graphics layer = canvas;
            // Until the finally block runs, viewWidth and viewHeight hold the buffer's extent
            // instead of the screen's. Every intersects test and clip inside uses those buffer
            // values.
            try {
                layer = canvasWrapper.acquire(mapCanvas);
                MapScreen.viewWidth = getPercentX();
                MapScreen.viewHeight = getPercentY();
                mapBuffer.fill(0, 0, 0, 0);
                layer.drawRegion(cellBuffer, 0.0f, 24.0f, 0, 24, MapScreen.viewWidth, MapScreen.viewHeight);
                renderStage = 6;
                layer.clipRect(0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight);
                Animation.beginFrame();
                // dx3 and dy3 turn map pixel positions into buffer positions. The 24 is the header
                // height, so the map rows start below the header.
                final int dx3 = 0 - cameraX;
                final int dy3 = 24 - cameraY;
                // Finds the range of 20-pixel zone buckets under the view. With originX+cameraX =
                // 45 and a width of 240, the range starts at bucket 2 and spans 285/20 - 2 + 1 =
                // 13 buckets. Buckets outside the zones array are skipped by the bounds test.
                final int sx2 = (game.map.originX + cameraX) / 20;
                final int sy3 = (game.map.originY + cameraY) / 20;
                final int cx = (game.map.originX + cameraX + MapScreen.viewWidth) / 20 - sx2 + 1;
                final int cy = (game.map.originY + cameraY + MapScreen.viewHeight) / 20 - sy3 + 1;
                Project focusProject = null;
                Tile t2 = null;
                if (!outside) {
                    t2 = game.map.tiles[cell[1]][cell[0]];
                    focusProject = t2.getProject();
                }
                // A hovered tile whose state is 0 is treated as having no hover, the same way such
                // tiles are skipped in the drawing pass.
                if (t2 != null && game.map.getState(t2.col, t2.row) == 0) {
                    t2 = null;
                }
                final Tile[][] cells = game.map.tiles;
                final Vector[][] activeArea = game.map.zones;
                renderStage = 7;
                // Visible flags are cleared at the end of every frame. When the bucket range has
                // not moved, the tiles collected last frame are simply re-marked instead of
                // scanning the zones again.
                if (sx2 == cachedStartX && sy3 == cachedStartY && cx == cachedEndX && cy == cachedEndY) {
                    for (int k = 0; k < visibleCellCount; ++k) {
                        visibleCells[k].visible = true;
                    }
                } else {
                    cachedStartX = sx2;
                    cachedStartY = sy3;
                    cachedEndX = cx;
                    cachedEndY = cy;
                    for (int j = 0; j < cy; ++j) {
                        for (int i = 0; i < cx; ++i) {
                            final int ix = sx2 + i;
                            final int iy = sy3 + j;
                            if (iy >= 0 && activeArea.length > iy && ix >= 0 && activeArea[iy].length > ix) {
                                final Vector square = activeArea[iy][ix];
                                for (int ii = 0; ii < square.size(); ++ii) {
                                    ((Tile)square.elementAt(ii)).visible = true;
                                }
                            }
                        }
                    }
                }
                renderStage = 8;
                // Rebuilds the visible list from the whole grid in row-major order. visibleCells
                // must be large enough to hold every tile that can be marked at once.
                visibleCellCount = 0;
                for (int j = 0; j < cells.length; ++j) {
                    for (int i = 0; i < cells[j].length; ++i) {
                        if (cells[j][i].visible) {
                            visibleCells[visibleCellCount] = cells[j][i];
                            ++visibleCellCount;
                        }
                    }
                }
                // The range grid is recomputed only when the hover moves to a new cell and the
                // project carries the trait. lastHover is updated only in that case, so hovering a
                // tile without the trait keeps the old cell.
                if (t2 != null && (lastHoverX != t2.col || lastHoverY != t2.row)) {
                    Project finger2 = null;
                    if (mode == 0 || mode == 5 || mode == 2) {
                        finger2 = t2.getProject();
                    }
                    if (mode == 1 || mode == 4) {
                        finger2 = game.projects[cityIndex];
                    }
                    if (finger2 != null && finger2.hasTrait(54823040)) {
                        game.map.computeRange(t2.col, t2.row, 7, moveGrid);
                        lastHoverX = t2.col;
                        lastHoverY = t2.row;
                    }
                }
                renderStage = 9;
                for (int tileIndex = 0; tileIndex < visibleCellCount; ++tileIndex) {
                    final Tile tile = visibleCells[tileIndex];
                    final Project finger3 = tile.getProject();
                    final int col = tile.col;
                    final int row = tile.row;
                    final int x1 = tile.screenX + dx3;
                    final int y1 = tile.screenY + dy3;
                    final int cellFlags = game.map.getState(col, row);
                    // Cells whose state is 0 get no sprites, popups or range marks.
                    if (cellFlags != 0) {
                        if (tile.isLand()) {
                            final Project landParts = game.projects[5];
                            final int landIndex = tile.getLandFrame();
                            final int[] rect1 = game.getBounds(game.buildingSprites.animations[landParts.spriteIndex], x1, y1);
                            if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect1[0], rect1[1], rect1[2], rect1[3])) {
                                addRecord(2, row * 100 + col, y1 + 10, landParts.spriteIndex, landIndex, x1, y1);
                            }
                        } else if (finger3 != null) {
                            final Animation baseSet = getTileRenderer(finger3);
                            tile.getFrame();
                            final int[] rect2 = game.getBounds(baseSet, x1, y1);
                            if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect2[0], rect2[1], rect2[2], rect2[3])) {
                                // The highlight tint applies only when flags[31] and flags[40] are
                                // both non-zero. Each tint change is paired with a setTint(0, 255,
                                // 0), the same value the finally block restores.
                                boolean highlight = cellFlags == 1 || !game.map.connected[row][col];
                                if (game.status.flags[31] == 0 || game.status.flags[40] == 0) {
                                    highlight = false;
                                }
                                if (highlight) {
                                    layer.setTint(0, 128, 0);
                                }
                                if (!BitFlags.has(finger3.flags, 2)) {
                                    // An extra kind-5 record is queued only while hp is between 1
                                    // and 39.
                                    if (tile.hp > 0 && tile.hp < 40) {
                                        addRecord(5, row * 100 + col, y1 + 10 - finger3.height - 3, finger3.spriteIndex, 0, x1, y1);
                                    }
                                    // With flag 4096 and a frame above 0, frames 1 and 2 are
                                    // queued as separate layers. The current frame is queued on
                                    // top only when it is 3 or more.
                                    if (tile.hasFlag(4096) && tile.getFrame() > 0) {
                                        addRecord(2, row * 100 + col, y1 + 10 - finger3.height - 2, finger3.spriteIndex, 1, x1, y1);
                                        addRecord(2, row * 100 + col, y1 + 10 - finger3.height, finger3.spriteIndex, 2, x1, y1);
                                        if (tile.getFrame() >= 3) {
                                            addRecord(2, row * 100 + col, y1 + 10 - finger3.height - 1, finger3.spriteIndex, tile.getFrame(), x1, y1);
                                        }
                                    }
                                    else {
                                        addRecord(2, row * 100 + col, y1 + 10 - finger3.height, finger3.spriteIndex, tile.getFrame(), x1, y1);
                                    }
                                }
                                if (highlight) {
                                    layer.setTint(0, 255, 0);
                                }
                            }
                        }
                        if (showNumbers) {
                            if (tile.popupValue != -1) {
                                // Popups sit 15 pixels lower on tiles that have flag 2.
                                final int addZ = tile.hasFlag(2) ? -15 : -30;
                                final int[] rect3 = game.getBounds(game.uiSprites.animations[8], x1 + 20, y1 + 19 + addZ);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect3[0], rect3[1], rect3[2], rect3[3])) {
                                    addRecord(0, row * 100 + col, y1 + 60, 8, tile.popupValue, x1 + 20, y1 + 19 + addZ);
                                }
                                // The popup countdown runs only while showNumbers is true, so
                                // popups do not expire while the view is faded.
                                --tile.popupTimer;
                                if (tile.popupTimer <= 0) {
                                    tile.popupValue = -1;
                                }
                            }
                            else if (mode == 0 && tile.label != -1) {
                                final int addZ2 = tile.hasFlag(2) ? -15 : -30;
                                final int[] rect4 = game.getBounds(game.uiSprites.animations[8], x1 + 20, y1 + 19 + addZ2);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect4[0], rect4[1], rect4[2], rect4[3])) {
                                    addRecord(0, row * 100 + col, y1 + 60, 8, tile.label, x1 + 20, y1 + 19 + addZ2);
                                }
                            }
                        }
                        renderStage = 10;
                        if (t2 != null && !faded) {
                            Project branchCards = null;
                            if ((actionPoints > 0 && mode == 0) || mode == 2) {
                                branchCards = t2.getProject();
                            }
                            if (mode == 1) {
                                branchCards = game.projects[cityIndex];
                            }
                            if (branchCards != null) {
                                if (branchCards.hasTrait(4227072)) {
                                    // Range and target marks are compared against the hovered tile
                                    // t2, not the tile being drawn. That is why both calls take
                                    // this tile's col and row.
                                    if (t2 != tile && t2.inRange(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, y1 + 10 + 1, 14, 0, x1, y1);
                                    }
                                    boolean opposite = branchCards.hasTrait(32768) && tile.hasFlag(131072);
                                    if (!opposite) {
                                        opposite = branchCards.hasTrait(4194304) && tile.hasFlag(50595968);
                                    }
                                    if (opposite && t2.canAffect(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, y1 + 10 + 1, 1, 0, x1, y1);
                                    }
                                } else if (branchCards.hasTrait(50595968)) {
                                    if (t2 != tile && t2.inRange(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, y1 + 10 + 1, 14, 0, x1, y1);
                                    }
                                    boolean opposite = branchCards.hasTrait(2048) && tile.hasFlag(4194304);
                                    if (!opposite) {
                                        opposite = branchCards.hasTrait(50593920) && tile.hasFlag(4227072);
                                    }
                                    if (opposite && t2.canAffect(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, y1 + 10 + 1, 1, 0, x1, y1);
                                    }
                                }
                            }
                        }
                        renderStage = 11;
                    }
                }
                renderStage = 12;
                for (int ii = 0; ii < game.graves.size(); ++ii) {
                    final int[] grave = (int[])game.graves.elementAt(ii);
                    // Grave positions are fixed-point values times 10000, and grave[2] lifts the
                    // sprite. With grave[1] = 1500000 and grave[2] = 200000 the sprite is drawn at
                    // y 130, while yTop still uses the ground y of 150.
                    final int x3 = grave[0] / 10000 + dx3;
                    final int y3 = (grave[1] - grave[2]) / 10000 + dy3;
                    final int yTop = grave[1] / 10000 + dy3 + 10;
                    final int graveProjectIndex = game.projects[149].spriteIndex;
                    final int[] rect5 = game.getBounds(game.buildingSprites.animations[graveProjectIndex], x3, y3);
                    if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect5[0], rect5[1], rect5[2], rect5[3])) {
                        addRecord(2, 0, yTop - 1, graveProjectIndex, 3, x3, y3);
                    }
                }
                renderStage = 13;
                for (int ii = 0; ii < game.units.size(); ++ii) {
                    final Unit unit = (Unit)game.units.elementAt(ii);
                    unit.update();
                    final int ux = unit.getScreenX();
                    final int uy = unit.getScreenY();
                    unit.onScreen = false;
                    // idleTicks counts consecutive frames a unit has not been drawn. It resets to
                    // 0 whenever the unit is drawn or the icon conditions fail. The icon first
                    // shows on the third such frame, when the count exceeds 2.
                    int heightOffset = unit.idleTicks;
                    unit.idleTicks = 0;
                    if (unit.isDrawn()) {
                        final SpriteSheet unitGroup = unit.getSprites();
                        final int unitAnim = unit.getAnimation();
                        final int[] rect6 = game.getBounds(unitGroup.animations[unitAnim], ux + dx3, uy + dy3 - (int)unit.altitude);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect6[0], rect6[1], rect6[2], rect6[3])) {
                            // frameCounter is wrapped by the animation's frame count, which must
                            // be non-zero.
                            addRecord(1, ii, uy + dy3 + 3, unitAnim, unit.frameCounter % unitGroup.animations[unitAnim].getFrameCount(), ux + dx3, uy + dy3 - (int)unit.altitude);
                            unit.onScreen = true;
                        }
                        // An airborne unit also queues a kind-12 record at its ground position.
                        // The visibility test for it shifts the sprite rectangle back down by the
                        // altitude.
                        if (unit.altitude > 0.0f && Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect6[0], rect6[1] + (int)unit.altitude, rect6[2], rect6[3])) {
                            addRecord(12, ii, uy + dy3 + 2, unitAnim, unit.frameCounter % unitGroup.animations[unitAnim].getFrameCount(), ux + dx3, uy + dy3);
                        }
                    } else {
                        final int[] tilePos = game.toCell((int)unit.posX, (int)unit.posY);
                        final int[] mapPos = game.toScreen(tilePos[0], tilePos[1]);
                        if (unit.kind != 5 && unit.state != 10 && unit.state != 13 && showNumbers) {
                            ++heightOffset;
                            unit.idleTicks = heightOffset;
                            if (unit.idleTicks > 2 && Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, mapPos[0] + dx3, mapPos[1] + dy3 - 7, 12, 12)) {
                                final Character unitCharacter = unit.getCharacter();
                                addRecord(8, ii, mapPos[1] + dy3 + 20, unitCharacter.getIcon(9), 0, mapPos[0] + dx3, mapPos[1] + dy3 - 7);
                            }
                        }
                        if (unit.state == 8 && unit.progress < 10000) {
                            final int hx = mapPos[0] + dx3;
                            // The marker bobs one pixel, switching every 8 timer ticks.
                            final int hy = mapPos[1] + dy3 - 12 - unit.timer / 8 % 2 * 1;
                            final int[] hpRect = game.getBounds(game.uiSprites.animations[21], hx, hy);
                            if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, hpRect[0], hpRect[1], hpRect[2], hpRect[3])) {
                                addRecord(3, ii, mapPos[1] + dy3 + 22, 21, 0, hx, hy);
                            }
                        }
                    }
                    if (unit.emote != -1 && mode == 0 && showNumbers) {
                        final int x4 = ux + dx3;
                        final int y4 = uy + dy3 - 16;
                        final int[] rect7 = game.getBounds(game.uiSprites.animations[8], x4, y4);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect7[0], rect7[1], rect7[2], rect7[3])) {
                            addRecord(0, ii, uy + dy3 + 60, 8, unit.emote, x4, y4);
                        }
                    }
                }
                renderStage = 14;
                for (int ii = 0; ii < game.moods.length; ++ii) {
                    final Mood rumor = game.moods[ii];
                    if (rumor.state == 0 && rumor.col != -1 && game.map.getState(rumor.col, rumor.row) != 0) {
                        final Tile emoteTile = game.map.tiles[rumor.row][rumor.col];
                        final int pageX = emoteTile.screenX + 20 + dx3;
                        final int pageY = emoteTile.screenY + 10 + dy3;
                        final Character speaker = game.characters[rumor.speaker];
                        final Character target = game.characters[rumor.target];
                        // The move set is chosen by the target's health modulo 100. Frame 4 is
                        // used when it is set, and frame 1 otherwise.
                        final MoveSet moveSet = game.moveSets[target.health % 100];
                        final int pageNo = (moveSet.frames[4] != -1) ? moveSet.frames[4] : moveSet.frames[1];
                        final int[] pageRect = game.getBounds(game.moveSprites.animations[pageNo], pageX, pageY);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, pageRect[0], pageRect[1], pageRect[2], pageRect[3])) {
                            addRecord(14, target.id, pageY + 3, (moveSet.frames[4] != -1) ? moveSet.frames[4] : moveSet.frames[1], 0, pageX, pageY);
                        }
                        // The speaker shows icon 0 for the first 20 of every 80 animTick values
                        // and icon 1 for the rest.
                        final int tag = (animTick % 80 < 20) ? speaker.getIcon(0) : speaker.getIcon(1);
                        final int[] tagRect = game.getBounds(game.faceSprites.animations[tag], pageX + 8, pageY + 4 + 2);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, tagRect[0], tagRect[1], tagRect[2], tagRect[3])) {
                            addRecord(14, speaker.id, pageY + 4 + 2 + 3, tag, 0, pageX + 8, pageY + 4 + 2);
                        }
                    }
                }
                renderStage = 15;
                boolean drawCursor = t2 != null;
                if (drawCursor) {
                    if (mode == 0) {
                        if (game.map.getState(cell[0], cell[1]) == 2 && focusProject != null && !BitFlags.has(focusProject.flags, 4)) {
                            drawCursor = false;
                        }
                    } else if (mode == 1) {
                        // blinkPhase cycles from 0 to 19. The build preview is queued during
                        // phases 0 to 9, and the cursor record is queued during 10 to 19, so the
                        // two alternate every ten frames.
                        blinkPhase = (blinkPhase + 1) % 20;
                        if (blinkPhase < 10) {
                            // Isometric cell origin: x = (col - row) * 20 and y = (col + row) *
                            // 10. Cell (3, 1) maps to (40, 40).
                            final int cx2 = cell[0] * 20 - cell[1] * 20;
                            final int cy2 = cell[1] * 10 + cell[0] * 10 + dy3;
                            final Project buildProject = game.projects[cityIndex];
                            addRecord(2, cell[1] * 100 + cell[0], cy2 + 10, buildProject.spriteIndex, buildProject.iconFrame, cx2 + dx3, cy2);
                        }
                    }
                }
                renderStage = 16;
                if (game.status.flags[33] == 1 && (mode == 1 || (mode == 4 && rangeStart == -1) || (mode == 2 && rangeStart == -1))) {
                    for (int j2 = 0; j2 < cells.length; ++j2) {
                        // Applies the same isometric formula step by step. Each row starts at x =
                        // -row*20 and y = row*10, and each column adds 20 and 10.
                        int cx3 = 0 - j2 * 20;
                        int cy4 = j2 * 10 + 0;
                        for (int i2 = 0; i2 < cells[j2].length; ++i2) {
                            if (reachable[j2][i2]) {
                                final int[] mRect = game.getBounds(game.uiSprites.animations[1], cx3 + dx3, cy4 + dy3);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, mRect[0], mRect[1], mRect[2], mRect[3])) {
                                    addRecord(3, j2 * 100 + i2, cy4 + dy3 + 10, 1, 0, cx3 + dx3, cy4 + dy3);
                                }
                            }
                            cx3 += 20;
                            cy4 += 10;
                        }
                    }
                }
                renderStage = 17;
                final int[] effect = game.status.flags;
                if (effect[10] == 1 || effect[10] == 3) {
                    // Reads the first building of kind 12. firstElement throws if that list is
                    // empty.
                    final Tile hitTile = (Tile)game.map.buildingsByKind[12].firstElement();
                    final int dispX = effect[4] / 10000 + dx3;
                    final int dispY = (effect[5] - effect[6]) / 10000 + dy3;
                    final int effectY = effect[5] / 10000 + dy3 + 10;
                    int explosionProjectIndex = -1;
                    // Uses the sprite of the last project with kind 12. If there is none, the
                    // index stays -1.
                    for (int ii2 = 0; ii2 < game.projects.length; ++ii2) {
                        if (game.projects[ii2] != null && game.projects[ii2].kind == 12) {
                            explosionProjectIndex = game.projects[ii2].spriteIndex;
                        }
                    }
                    addRecord(2, hitTile.row * 100 + hitTile.col, effectY + 10, explosionProjectIndex, 2, dispX, dispY);
                    // effect[6] is in the same fixed-point scale as the position. Above 200000 the
                    // whole animation cycles, above 20000 only its first two frames alternate, and
                    // below that nothing is queued.
                    if (effect[6] > 200000) {
                        addRecord(3, 0, effectY + 1, 11, animTick % game.uiSprites.animations[11].getFrameCount(), dispX + 18, dispY + 8);
                    } else if (effect[6] > 20000) {
                        addRecord(3, 0, effectY + 1, 11, animTick % 2, dispX + 18, dispY + 8);
                    }
                    // Each window maps effect[9] to an offset that rises by one every two steps.
                    // At effect[9] = 10 the offset is 2, so the two side sprites sit 4 pixels
                    // further apart on each side.
                    if (6 <= effect[9] && effect[9] < 16) {
                        final int off = (effect[9] - 6) / 2;
                        addRecord(3, 0, effectY + 11, 13, off, hitTile.screenX + 20 + dx3 - 6 - off * 2, hitTile.screenY + 8 + off * 1 + dy3);
                        addRecord(3, 0, effectY + 11, 13, off, hitTile.screenX + 20 + dx3 + 6 + off * 2, hitTile.screenY + 9 + off * 1 + dy3);
                    }
                    if (7 <= effect[9] && effect[9] < 17) {
                        final int off = (effect[9] - 7) / 2;
                        addRecord(3, 0, effectY + 11, 13, off, dispX + 18, dispY + 12 + off * 2);
                    }
                    if (11 <= effect[9] && effect[9] < 21) {
                        final int off = (effect[9] - 11) / 2;
                        // The offset is squared here, so the drop speeds up. An offset of 4 lowers
                        // the sprite by 64 pixels.
                        addRecord(3, 0, effectY + 11, 13, off, dispX + 18, off * off * 4 + (dispY + 14));
                    }
                }
                renderStage = 18;
                if (drawCursor && ((actionPoints > 0 && game.status.flags[31] == 0 && showNumbers) || mode == 2 || mode == 1 || mode == 4)) {
                    final int tx = cell[0];
                    final int ty = cell[1];
                    if (game.map.isInside(tx, ty) && (mode != 1 || blinkPhase >= 10)) {
                        final int cursorVariant = mode == 2 ? 2 : 0;
                        addRecord(3, ty * 100 + tx, GameState.cellY(tx, ty) + dy3 + 10 + 10, cursorVariant, 0, GameState.cellX(tx, ty) + dx3, GameState.cellY(tx, ty) + dy3);
                    }
                }
                // Everything queued since clearPending is drawn in this one flush. Records added
                // after this point wait for the next flush.
                flushQueue(0);
                renderStage = 19;
                drawCommands(layer);
                renderStage = 20;
                renderStage = 21;
                // Second pass: only units marked onScreen earlier in this frame are queued again
                // and drawn with tint (1, 96, 159). The tint is then set back to (0, 255, 0).
                if (game.status.flags[31] == 1 && game.status.flags[40] == 1) {
                    clearPending();
                    for (int ii = 0; ii < game.units.size(); ++ii) {
                        final Unit smokeUnit = (Unit)game.units.elementAt(ii);
                        if (smokeUnit.isDrawn() && smokeUnit.onScreen) {
                            final SpriteSheet smokeGroup = smokeUnit.getSprites();
                            final int smokeTag = smokeUnit.getAnimation();
                            final int sx3 = smokeUnit.getScreenX();
                            final int sy4 = smokeUnit.getScreenY();
                            addRecord(1, ii, sy4 + dy3 - 2, smokeTag, smokeUnit.frameCounter % smokeGroup.animations[smokeTag].getFrameCount(), sx3 + dx3, sy4 + dy3 - (int)smokeUnit.altitude);
                        }
                    }
                    flushQueue(0);
                    layer.setTint(1, 96, 159);
                    drawCommands(layer);
                    layer.setTint(0, 255, 0);
                }
                renderStage = 22;
                if (game.status.flags[31] == 0 || game.status.flags[40] == 0) {
                    for (int j2 = 0; j2 < game.map.markers.length; ++j2) {
                        for (int i2 = 0; i2 < game.map.markers[j2].length; ++i2) {
                            if (game.map.markers[j2][i2] == 1) {
                                final Tile flyTile = game.map.getTile(i2, j2);
                                final int px2 = flyTile.screenX + dx3 + 20;
                                final int py2 = flyTile.screenY + dy3 + 30;
                                final int[] aRect = game.getBounds(game.uiSprites.animations[19], px2, py2);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, aRect[0], aRect[1], aRect[2], aRect[3])) {
                                    game.uiSprites.draw(layer, px2, py2, 19);
                                }
                            }
                        }
                    }
                }
                renderStage = 23;
                if (mode == 1) {
                    final int px3 = cell[0] * 20 - cell[1] * 20 + dx3;
                    final int py3 = cell[1] * 10 + cell[0] * 10 + dy3;
                    final Project turnProject = game.projects[cityIndex];
                    final int count = game.buildLimits[turnProject.kind] - game.map.buildingsByKind[turnProject.kind].size();
                    if (turnProject.hasTrait(8)) {
                        game.drawLabel(layer, 93, "<" + count, px3 + 40 + 11, py3 - 14, 2, 4);
                    }
                }
                renderStage = 24;
                if (drawCursor && actionPoints > 0 && selectedUnit == null && showNumbers) {
                    final int tx = cell[0];
                    final int ty = cell[1];
                    game.map.isInside(tx, ty);
                    // drawCursor implies t2 is non-null, and t2 is set only when the cell is
                    // inside the map, so this indexing is in range.
                    final Project finger4 = game.map.tiles[ty][tx].getProject();
                    final int x5 = t2.screenX + dx3;
                    final int y5 = t2.screenY + dy3;
                    final int r = game.map.getState(tx, ty);
                    SpriteSheet sheet = null;
                    Animation v3 = null;
                    int tileType = 0;
                    if (r != 0) {
                        if (r == 1) {
                            // The 3x3 block snaps to multiples of three: tx = 7 gives columns 6 to
                            // 8. The indexing stays inside the map only when its size allows a
                            // full block at that position.
                            final int startX = tx / 3 * 3;
                            final int startY = ty / 3 * 3;
                            for (int i3 = 0; i3 < 3; ++i3) {
                                for (int j3 = 0; j3 < 3; ++j3) {
                                    final Tile aroundTile = game.map.tiles[startY + i3][startX + j3];
                                    game.uiSprites.drawFrame(layer, aroundTile.screenX + dx3, aroundTile.screenY + dy3, 1, 0);
                                }
                            }
                        } else if (t2.isLand()) {
                            sheet = game.buildingSprites;
                            v3 = game.buildingSprites.animations[finger4.spriteIndex];
                            final Project landParts = game.projects[5];
                            tileType = t2.getLandFrame();
                            game.getBounds(game.buildingSprites.animations[landParts.spriteIndex], x5, y5);
                        } else if (finger4 != null) {
                            sheet = getTileSource(finger4);
                            v3 = getTileRenderer(finger4);
                            tileType = t2.getFrame();
                        }
                    }
                    if (v3 != null) {
                        Animation.resetFrame();
                        if (mode == 0 && game.status.flags[31] == 1 && game.status.flags[40] == 1) {
                            game.drawHighlighted(layer, x5, y5, v3, sheet.images, tileType, 1, Graphics.rgb(255, 255, 200));
                        }
                    }
                }
                renderStage = 25;
                if (selectedUnit != null && selectedUnit.isDrawn() && showNumbers) {
                    Animation.resetFrame();
                    final SpriteSheet uGroup = selectedUnit.getSprites();
                    final int uAnim = selectedUnit.getAnimation();
                    final int ux = selectedUnit.getScreenX();
                    final int uy = selectedUnit.getScreenY();
                    if (game.status.flags[31] == 1 && game.status.flags[40] == 1) {
                        final Character uChar = selectedUnit.getCharacter();
                        boolean weapon2 = uChar.hasTrait(4) && uChar.primaryItem != -1 && (selectedUnit.action == 2 || selectedUnit.action == 3);
                        game.drawCharacter(layer, ux + dx3, uy + dy3 - (int)selectedUnit.altitude, uAnim, selectedUnit.frameCounter % uGroup.animations[uAnim].getFrameCount(), selectedUnit.kind, uChar, Graphics.rgb(255, 255, 200), weapon2);
                    }
                }
                renderStage = 26;
                // Iterates backwards so that removing a finished aura does not skip the next one.
                // The frame advances after drawing, and the aura is removed once it passes the
                // last frame.
                for (int ii = game.auras.size() - 1; ii >= 0; --ii) {
                    final int[] aura = (int[])game.auras.elementAt(ii);
                    game.uiSprites.animations[10].drawFrame(layer, aura[0] + dx3, aura[1] + dy3, game.uiSprites.images, aura[2]);
                    ++aura[2];
                    if (aura[2] >= game.uiSprites.animations[10].getFrameCount()) {
                        game.auras.removeElementAt(ii);
                    }
                }
                renderStage = 27;
                if (showNumbers) {
                    for (int tileIndex2 = 0; tileIndex2 < visibleCellCount; ++tileIndex2) {
                        final Tile tile2 = visibleCells[tileIndex2];
                        final Project finger5 = tile2.getProject();
                        final int x6 = tile2.screenX + dx3 + 20;
                        final int y6 = tile2.screenY + dy3 - 4;
                        if (finger5 != null) {
                            final int projectIndex = tile2.getOwnerIndex();
                            if (tile2.hasFlag(50593792) && tile2.hp > 0) {
                                final Unit guardian = game.findUnitAt(tile2);
                                if (guardian != null && (guardian.state == 4 || guardian.state == 3) && projectIndex != -1) {
                                    final int lifeX = x6 - 12;
                                    final int lifeY = y6 - 2;
                                    if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, lifeX, lifeY, 24, 6)) {
                                        game.uiSprites.draw(layer, lifeX, lifeY, 22);
                                        layer.setColor(Graphics.rgb(27, 255, 115));
                                        // The bar is full at 20 pixels when hp equals baseHp*100,
                                        // inset 2 pixels inside the 24-pixel frame. With baseHp 30
                                        // and hp 1500 it is 10 pixels wide.
                                        layer.fillRect(lifeX + 2, lifeY + 2, tile2.hp * 20 / (game.unitTypes[projectIndex].baseHp * 100), 2.0f);
                                    }
                                }
                            } else if (!tile2.hasFlag(2048) && tile2.hasFlag(4194304)) {
                                final Unit healer = game.findUnit(tile2.col, tile2.row, 4, 6);
                                if (healer != null) {
                                    final Mood rumor2 = game.moods[healer.getCharacter().moodIndex];
                                    final int healX = x6 - 12;
                                    final int healY = y6 - 2;
                                    if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, healX, healY, 24, 6)) {
                                        game.uiSprites.draw(layer, healX, healY, 22);
                                        layer.setColor(Graphics.rgb(27, 255, 115));
                                        // The width is read before Mood.refresh runs. A progress
                                        // of 3000 fills all 20 pixels.
                                        final int healFill = rumor2.progress * 20;
                                        Mood.refresh();
                                        layer.fillRect(healX + 2, healY + 2, healFill / 3000, 2.0f);
                                    }
                                }
                            }
                        }
                    }
                }
                renderStage = 28;
                renderStage = 29;
                if (mode == 4 || (mode == 2 && rangeStart != -1)) {
                    final Vector area = collectDragCells();
                    for (int ii = 0; ii < area.size(); ++ii) {
                        final int[] pt = (int[])area.elementAt(ii);
                        final Tile areaTile = game.map.tiles[pt[1]][pt[0]];
                        final int ux = areaTile.screenX + dx3;
                        final int uy = areaTile.screenY + dy3;
                        final int[] aRect = game.getBounds(game.uiSprites.animations[7], ux, uy);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, aRect[0], aRect[1], aRect[2], aRect[3])) {
                            game.uiSprites.animations[7].drawFrame(layer, ux, uy, game.uiSprites.images, pt[2]);
                        }
                    }
                }
                renderStage = 30;
                // Must run every frame, because the visibility pass only ever sets the flags to
                // true.
                for (int ip = 0; ip < visibleCellCount; ++ip) {
                    visibleCells[ip].visible = false;
                }
                if (showNumbers) {
                    game.drawOverlays(layer, -dx3, -dy3);
                }
                renderStage = 31;
                if (GameState.isInteractive(this) && actionPoints > 0 && !dragging && showNumbers) {
                    if (selectedUnit != null) {
                        game.cursorSprites.draw(layer, (int)selectedUnit.posX + dx3, (int)(selectedUnit.posY - 16.0f - selectedUnit.altitude + dy3), 75);
                    }
                    final int tx = cell[0];
                    final int ty = cell[1];
                    int cursorFrame = 0;
                    // outside is tested first, so reachable is never indexed with a cell outside
                    // the map.
                    if ((mode == 1 || mode == 2 || mode == 4 || mode == 2) && (outside || !reachable[ty][tx])) {
                        cursorFrame = 1;
                    }
                    if (mode == 0) {
                        boolean built = false;
                        if (!outside) {
                            if (game.map.getState(tx, ty) == 1) {
                                built = true;
                            }
                            if (game.map.getState(tx, ty) == 2 && game.map.tiles[ty][tx].hasFlag(1048576) && BitFlags.has(game.status.flags[18], 16)) {
                                built = true;
                            }
                        }
                        if (built) {
                            cursorFrame = 2;
                        }
                    }
                    // While a build is in progress in mode 1, the cursor always shows frame 0.
                    final int shownFrame = mode == 1 && buildProgress > 0 ? 0 : cursorFrame;
                    game.cursorSprites.drawFrame(layer, game.status.flags[14] + dx3, game.status.flags[15] + dy3, 70, shownFrame);
                }
                renderStage = 32;
                Animation.resetFrame();
                layer.restore();
            }
            finally {
                // Always restore the shared state and composite the off-screen map, even when drawing failed.
                canvasWrapper.release(layer);
                // viewWidth and viewHeight are static and shared, so they must be restored even
                // when drawing throws.
                MapScreen.viewWidth = oldW;
                MapScreen.viewHeight = oldH;
                canvas.setTint(0, 255, 0);
                canvas.clipRect(0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight);
                if (game.status.flags[40] == 1) {
                    final boolean filtering = canvasWrapper.isFiltering();
                    canvasWrapper.setFiltering(false);
                    try {
                        // The background scrolls at one sixth of the camera speed horizontally and
                        // one third vertically. With cameraX 0, bgX is -85.
                        final int bgX = (-cameraX - 510) / 6;
                        final int bgY = (-cameraY - 40) / 3;
                        int startBgX = GameState.scrollOffset(bgX, 0);
                        int startBgY = GameState.scrollOffset(bgY, 0);
                        // Up to six columns, 120 pixels apart and wrapped every 240, each with a
                        // second image 240 pixels lower. The loop stops at the first column past
                        // the view. Filtering is switched off for these images and restored in the
                        // inner finally.
                        for (int k2 = 0; k2 < 6; ++k2) {
                            final int drawX = startBgX % 240 + 0 + k2 * 120;
                            int drawY = startBgY + 24;
                            if (drawX >= MapScreen.viewWidth + 0) {
                                break;
                            }
                            canvas.drawImage(game.uiSprites.images[11], drawX, drawY);
                            final Image lower = game.uiSprites.images[12];
                            drawY += 240;
                            canvas.drawImage(lower, drawX, drawY);
                        }
                    }
                    finally {
                        canvasWrapper.setFiltering(filtering);
                    }
                }
                // Scales the buffer region of the buffer's extent down into the view, below the
                // header.
                canvas.drawScaled(mapBuffer, 0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight, 0, 24, getPercentX(), getPercentY());
                canvas.restore();
            }
        }
        canvas.clipRect(0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight);
        if ((mode == 1 || mode == 4 || mode == 2) && display.hasFeature(17) && !animating && active) {
            ++hintFrame;
            int alpha2 = 255;
            // Hint arrows stay fully opaque for 20 frames. After that the alpha comes from
            // Tween.interpolate, and drawing stops once it reaches 0.
            if (hintFrame > 20) {
                alpha2 = Tween.interpolate(255, 0, 20, hintFrame - 20, 0);
            }
            if (alpha2 > 0) {
                canvas.setBlend(1, alpha2);
                final int[] pos = copyPosition();
                final int[] npos = game.cellOrigin(pos[0], pos[1]);
                // Converts a map position to screen pixels using zoom as a percentage. At zoom 60,
                // x = 100 and cameraX 0 give (100+20)*60/100 = 72.
                final int nx = (npos[0] + 20 - cameraX) * zoom / 100 + 0;
                final int ny = (npos[1] + 10 - cameraY) * zoom / 100 + 24;
                game.uiSprites.drawFrame(canvas, nx + 60, ny - 30, 25, 0);
                game.uiSprites.drawFrame(canvas, nx + 60, ny + 30, 25, 1);
                game.uiSprites.drawFrame(canvas, nx - 60, ny + 30, 25, 2);
                game.uiSprites.drawFrame(canvas, nx - 60 - 2, ny - 30 - 7, 25, 3);
                canvas.resetBlend();
            }
            final int mx = display.touchX;
            final int my = display.touchY;
            final int sw = MapScreen.viewWidth;
            // The bottom 22 pixels are left for the panel strip.
            final int sh = MapScreen.viewHeight - 22;
            // Edge indicators appear when the touch point is within 24 pixels of a view edge. The
            // top test uses 48 because the view starts at y 24.
            if (my < 48) {
                GameState.drawStretched(canvas, 0, 24, game.uiSprites.animations[23], 0, sw, -1);
                game.uiSprites.drawFrame(canvas, sw / 2 + 0, 24.0f, 24, 0);
            }
            if (mx > sw + 0 - 24) {
                GameState.drawStretched(canvas, sw + 0, 24, game.uiSprites.animations[23], 1, -1, sh);
                game.uiSprites.drawFrame(canvas, sw + 0, sh / 2 + 24, 24, 1);
            }
            if (my > sh + 24 - 24) {
                GameState.drawStretched(canvas, 0, sh + 24, game.uiSprites.animations[23], 2, sw, -1);
                game.uiSprites.drawFrame(canvas, sw / 2 + 0, sh + 24, 24, 2);
            }
            if (mx < 24) {
                GameState.drawStretched(canvas, 0, 24, game.uiSprites.animations[23], 3, -1, sh);
                game.uiSprites.drawFrame(canvas, 0.0f, sh / 2 + 24, 24, 3);
            }
        }
        canvas.restore();
        if (BitFlags.has(game.status.flags[18], 32)) {
            final int cx3 = display.getWidth() - 60;
            game.cursorSprites.drawFrame(canvas, cx3, 26.0f, 15, 6);
            game.drawDigits(canvas, 85, String.valueOf(game.status.flags[19]), cx3 + 18, 31, 0);
        }
        renderStage = 33;
        Graphics panel = canvas;
        if (mode == 1) {
            final String buildName = game.projects[cityIndex].name;
            final int buildCost = game.projects[cityIndex].cost;
            final int panelRight = GameState.fitWidth(display.getWidth(), display.getMargin() * 2 + 240);
            int panelLeft;
            if (AppConfig.getInstance().getLayoutMode() == 2) {
                panelLeft = display.getMargin() + 0;
            } else {
                panelLeft = 0;
            }
            final int panelBottomY = display.getHeight();
            final Graphics frame = game.beginPanel(canvas);
            GameState.drawStretched(frame, panelLeft, panelBottomY - 22, game.cursorSprites.animations[84], 0, panelRight - display.getMargin() * 2, -1);
            panel = game.panelGraphics(frame, 22);
            if (buildProgress > 0) {
                // text() is applied to the template before the <0> placeholder is filled with the
                // project name.
                final String msg = StringUtil.replace(text("<0>\u3092\u5efa\u7bc9\u4e2d\u3067\u3059"), "<0>", buildName);
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString(msg, panelLeft + 8, panelBottomY - 17 + 1);
            } else if (!outside && reachable[cell[1]][cell[0]]) {
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString(StringUtil.replace(StringUtil.replace(text("\u4f4f\u6240(<0>,<1>)"), "<0>", String.valueOf(cell[0])), "<1>",
                        String.valueOf(cell[1])), panelLeft + 8, panelBottomY - 17 + 1);
                if (buildCost != -1) {
                    final String costText = StringUtil.replace(text("\u8cbb\u7528 <0>"), "<0>", formatAmount("\u4e07", buildCost));
                    // The cost is drawn in red when it exceeds funds[0] and in blue otherwise. A
                    // cost of -1 is not shown.
                    if (buildCost > game.status.funds[0]) {
                        panel.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        panel.setColor(Graphics.rgb(0, 0, 200));
                    }
                    panel.drawStringAligned(costText, panelLeft + 232, panelBottomY - 17 + 1, 4);
                }
            } else {
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString("\u305d\u3053\u306b\u306f\u5efa\u3066\u3089\u308c\u307e\u305b\u3093", panelLeft + 8, panelBottomY - 17 + 1);
            }
        }
        if (mode == 2) {
            final int panelRight = GameState.fitWidth(display.getWidth(), display.getMargin() * 2 + 240);
            int panelLeft = 0;
            if (AppConfig.getInstance().getLayoutMode() == 2) {
                panelLeft = display.getMargin() + 0;
            }
            final int panelBottomY = display.getHeight();
            final Graphics frame = game.beginPanel(panel);
            GameState.drawStretched(frame, panelLeft, panelBottomY - 22, game.cursorSprites.animations[84], 0, panelRight - display.getMargin() * 2, -1);
            panel = game.panelGraphics(frame, 22);
            int demolishCost;
            // With no range started, the cost comes from the hovered tile, or -1 when nothing
            // removable is there. Once a range is started it comes from sumValueOfKind.
            if (rangeStart == -1) {
                Tile demolishTile = null;
                if (!outside) {
                    demolishTile = game.map.tiles[cell[1]][cell[0]];
                }
                String demolishName;
                if (demolishTile != null && demolishTile.getProject() != null && reachable[cell[1]][cell[0]]) {
                    demolishName = demolishTile.getProject().name;
                    demolishCost = demolishTile.getRemovalCost();
                } else {
                    demolishName = null;
                    demolishCost = -1;
                }
                if (demolishName != null) {
                    panel.setColor(Graphics.rgb(0, 0, 0));
                    panel.drawString(StringUtil.replace(text("\u300e<0>\u300f\u3092\u64a4\u53bb"), "<0>", demolishName), panelLeft + 8, panelBottomY - 17 + 1);
                }
                if (demolishTile != null && !reachable[cell[1]][cell[0]]) {
                    if (demolishTile.hasFlag(8388608) && !game.learned[92]) {
                        panel.setColor(Graphics.rgb(0, 0, 0));
                        panel.drawString("\u300e\u68ee\u6797\u306e\u4f10\u63a1\u300f\u3092\u899a\u3048\u3066\u3044\u307e\u305b\u3093",
                                panelLeft + 8, panelBottomY - 17 + 1);
                    } else if (demolishTile.hasFlag(1048576)) {
                        panel.setColor(Graphics.rgb(0, 0, 0));
                        panel.drawStringStyled(decode("9,,+1"),
                                "\u63a2\u7d22\u304c\u5b8c\u4e86\u3059\u308b\u3068\u64a4\u53bb\u3055\u308c\u307e\u3059",
                                panelLeft + 8, panelBottomY - 17 + 1);
                    } else if (BitFlags.has(demolishTile.getProject().flags, 32)) {
                        final Project demolishPipe = demolishTile.getProject();
                        if (game.map.getState(demolishTile.col, demolishTile.row) == 2 && (demolishPipe.requirements.length == 0 || game.meetsRequirements(demolishPipe.requirements))
                                && !game.map.connected[demolishTile.row][demolishTile.col]) {
                            panel.setColor(Graphics.rgb(0, 0, 0));
                            panel.drawString("\u9678\u5730\u304c\u3064\u306a\u304c\u3063\u3066\u3044\u307e\u305b\u3093",
                                    panelLeft + 8, panelBottomY - 17 + 1);
                        }
                    }
                }
            } else {
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString("\u3069\u3053\u307e\u3067\u64a4\u53bb\u3057\u307e\u3059\u304b\uff1f", panelLeft + 8, panelBottomY - 17 + 1);
                demolishCost = sumValueOfKind(lastDrawIndex);
            }
            // Costs of zero or less are not drawn.
            if (demolishCost > 0) {
                final String costText2 = StringUtil.replace(text("\u8cbb\u7528 <0>"), "<0>", formatAmount("\u4e07", demolishCost));
                if (demolishCost > game.status.funds[0]) {
                    panel.setColor(Graphics.rgb(200, 0, 0));
                } else {
                    panel.setColor(Graphics.rgb(0, 0, 200));
                }
                panel.drawStringAligned(costText2, panelLeft + 232, panelBottomY - 17 + 1, 4);
            }
        }
        if (mode == 4) {
            final String buildName = game.projects[cityIndex].name;
            final int buildCost = scoreForUnit(cityIndex);
            final int panelRight = GameState.fitWidth(display.getWidth(), display.getMargin() * 2 + 240);
            int panelLeft = 0;
            if (AppConfig.getInstance().getLayoutMode() == 2) {
                panelLeft = display.getMargin() + 0;
            }
            final int panelBottomY = display.getHeight();
            final Graphics frame = game.beginPanel(panel);
            GameState.drawStretched(frame, panelLeft, panelBottomY - 22, game.cursorSprites.animations[84], 0, panelRight - display.getMargin() * 2, -1);
            panel = game.panelGraphics(frame, 22);
            if (rangeStart == -1) {
                panel.setColor(Graphics.rgb(0, 0, 0));
                final String message = StringUtil.replace(text("\u3069\u3053\u304b\u3089<0>\u3092\u6577\u304d\u307e\u3059\u304b\uff1f"),
                        "<0>", buildName);
                panel.drawString(message, panelLeft + 8, panelBottomY - 17 + 1);
            } else {
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString("\u3069\u3053\u307e\u3067\u6577\u304d\u307e\u3059\u304b\uff1f", panelLeft + 8, panelBottomY - 17 + 1);
                if (buildCost != -1) {
                    final String costText3 = StringUtil.replace(text("\u8cbb\u7528 <0>"), "<0>", formatAmount("\u4e07", buildCost));
                    if (buildCost > game.status.funds[0]) {
                        panel.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        panel.setColor(Graphics.rgb(0, 0, 200));
                    }
                    panel.drawStringAligned(costText3, panelLeft + 232, panelBottomY - 17 + 1, 4);
                }
            }
        }
        int bottomY = MapScreen.viewHeight + 24;
        renderStage = 34;
        // Only the first expedition is shown. Modes 0 and 1 of the bar also require flags[10] to
        // be 2.
        if (game.expeditions.size() > 0 && mode == 0) {
            final Expedition expedition = (Expedition)game.expeditions.firstElement();
            int displayMode = -1;
            if (expedition.kind == 1 && expedition.phase == 2) {
                if (game.status.flags[10] == 2) {
                    displayMode = 0;
                }
            } else if (expedition.kind == 1 && expedition.phase == 4) {
                if (game.status.flags[10] == 2) {
                    displayMode = 1;
                }
            } else if (expedition.phase == 3) {
                displayMode = 2;
            }
            if (displayMode != -1) {
                int barStyle = 7;
                Mission currentPanel = null;
                if (displayMode == 2) {
                    currentPanel = expedition.buildPanel();
                    if (currentPanel != null) {
                        barStyle = currentPanel.reward;
                    }
                }
                final int barBottom = display.getHeight();
                final int barY = barBottom - 24 - 1;
                game.selectBarStyle(barStyle);
                final int panelRight = GameState.fitWidth(display.getWidth(), display.getMargin() * 2 + 240);
                int panelLeft;
                if (AppConfig.getInstance().getLayoutMode() == 2) {
                    panelLeft = display.getMargin() + 0;
                } else {
                    panelLeft = 0;
                }
                final int panelMaxX = panelRight - display.getMargin();
                display.getMargin();
                panel.clipRect((float)panelLeft, (float)(barY - 2), (float)(panelMaxX - display.getMargin()), (float)(barBottom - (barY - 2)));
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.fillRect(panelLeft, barBottom - 24 - 2, panelMaxX - panelLeft, 26.0f);
                // Tiles the bar leftward from panelLeft until a tile lies fully left of 0, then
                // rightward up to panelMaxX.
                for (int j6 = panelLeft; j6 + 240 > 0; j6 -= 240) {
                    game.barSprites.draw(panel, j6, barY, 1);
                }
                for (int j6 = panelLeft; j6 < panelMaxX; j6 += 240) {
                    game.barSprites.draw(panel, j6, barY, 1);
                }
                if (displayMode != 0 && displayMode != 1) {
                    final int percentNow = currentPanel.getPercent(expedition.elapsed);
                    for (int j7 = 0; j7 < currentPanel.steps.size(); ++j7) {
                        final Mission childPanel = (Mission)currentPanel.steps.elementAt(j7);
                        if (childPanel.status != -1 && childPanel.score <= 0) {
                            // Percent values map onto a 210-pixel track with a 15-pixel inset, so
                            // 50 percent lands at 120. The marker frame is 1 once passed, 2 when
                            // the current percent is within two points of it, and 0 otherwise.
                            final int childX = childPanel.status * 210 / 100 + 15;
                            int marker = 0;
                            if (childPanel.status < percentNow) {
                                marker = 1;
                            } else if (childPanel.status - 2 < percentNow) {
                                marker = 2;
                            }
                            game.uiSprites.drawFrame(panel, childX + panelLeft, barBottom - 3 - 2, 18, marker);
                        }
                    }
                    for (int j7 = 0; j7 < expedition.markers.size(); ++j7) {
                        // The marker time is multiplied by 100 in long before dividing, to keep
                        // precision. getTotalTime must be non-zero.
                        int childPer = (int)((Long)expedition.markers.elementAt(j7) * 100L / currentPanel.getTotalTime());
                        final int childX = childPer * 210 / 100 + 15;
                        int marker = 0;
                        if (childPer < percentNow) {
                            marker = 1;
                        } else {
                            childPer -= 2;
                            if (childPer < percentNow) {
                                marker = 2;
                            }
                        }
                        game.uiSprites.drawFrame(panel, childX + panelLeft, barBottom - 3 - 2, 18, marker);
                    }
                    // 210L forces long arithmetic for the product. Halfway through, the icon sits
                    // at 105 + 15 = 120.
                    final int npcX = (int)(210L * expedition.elapsed / currentPanel.getTotalTime()) + 15;
                    final Character npcCharacter = game.characters[expedition.leaderIndex];
                    final int npcPose = (expedition.pose == 2) ? 0 : 1;
                    game.drawCharacterIcon(panel, panelLeft + npcX, barBottom - 3, npcCharacter.getIcon(npcPose), expedition.direction, 3, npcCharacter);
                    // The icon above the leader is hidden in alternating four-tick spans while
                    // blink is under 20.
                    final boolean blinking = expedition.blink < 20 && expedition.blink % 8 >= 4;
                    if (expedition.pose == 2 && !blinking) {
                        game.uiSprites.draw(panel, panelLeft + npcX + 7, barBottom - 10, 17);
                    }
                    if (game.status.flags[31] == 1 && game.status.flags[40] == 1) {
                        // Allies trail 10 pixels apart behind the leader. The leader is skipped if
                        // he is also listed among the members.
                        int allyX = npcX - 10;
                        for (int j8 = 0; j8 < expedition.members.size(); ++j8) {
                            final int allyNo = (Integer)expedition.members.elementAt(j8);
                            if (allyNo != expedition.leaderIndex) {
                                final Character ally = game.characters[allyNo];
                                game.drawCharacterIcon(panel, panelLeft + allyX, barBottom - 3, ally.getIcon(npcPose), expedition.direction, 3, ally);
                                allyX -= 10;
                            }
                        }
                    }
                    int fightNo = -1;
                    // Morale of exactly 100 passes frame -1.
                    if (expedition.morale > 100) {
                        fightNo = 0;
                    } else if (expedition.morale < 100) {
                        fightNo = 1;
                    }
                    game.uiSprites.drawFrame(panel, panelLeft + 1, barBottom - 14, 20, fightNo);
                } else {
                    if (displayMode == 0) {
                        // distance*287/21600 turns distance into pixels, so 10800 gives 143. Mode
                        // 0 moves leftward from the right edge, and mode 1 moves rightward from
                        // the left.
                        game.uiSprites.drawFrame(panel, panelLeft + 240 - expedition.distance * 287 / 21600, barY + 12, 16, 0);
                    }
                    if (displayMode == 1) {
                        game.uiSprites.drawFrame(panel, panelLeft + 0 + expedition.distance * 287 / 21600, barY + 12, 16, 1);
                    }
                }
                panel.restore();
                // Messages below are clipped to end above the bar.
                bottomY = barBottom - 24;
            }
        }
        renderStage = 35;
        if (GameState.isInteractive(this) && showNumbers) {
            if (mode == 1 || mode == 4 || mode == 2) {
                // In placement modes, messages end above the 22-pixel panel strip.
                bottomY = display.getHeight() - 22;
            }
            panel.clipRect(0.0f, 24.0f, MapScreen.viewWidth, bottomY - 24);
            game.drawMessages(panel, bottomY);
            panel.restore();
        }
        renderStage = 36;
    }
}
