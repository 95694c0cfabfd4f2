/*
 * Runs the screen for the city map modes (0 browse, 1 build, 2 demolish, 4 line build, 5 cursor
 * glide) and the battle modes (3 fight, 6 and 7 formation editing, 8 enemy preview, 9 fade into
 * battle). Each frame update() calls updateMap once or twice; a step answers the pending dialog,
 * advances the clock through advanceTime, then runs the battle turn, the formation keys or the map
 * logic. draw() clamps zoom and calls paint, which sends battle modes to drawScreen and composites
 * cached map layers otherwise. Both drawers queue records with addRecord, sort them by depth in
 * flushQueue and paint them in drawCommands.
 */
package app.game;

import android.graphics.Bitmap;
import app.data.Character;
import app.data.Item;
import app.data.Mission;
import app.data.Mood;
import app.data.MoveSet;
import app.data.Project;
import app.data.Skill;
import app.game.panel.Panel;
import app.touch.TouchAreas;
import battle.Assignment;
import battle.Battlefield;
import battle.Expedition;
import battle.Formation;
import battle.Projectile;
import battle.Tile;
import battle.Unit;
import data.Rumor;
import data.Topic;
import effects.AppConfig;
import effects.Effect;
import effects.EffectRegistry;
import effects.Engine;
import game.GameState;
import java.io.IOException;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.filter.Filter;
import ralrarex.android.geom.Geometry;
import ralrarex.android.hit.HitParam;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.io.RecordStore;
import ralrarex.android.math.vector.Vector3;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.Bits;
import ralrarex.android.util.Config;
import ralrarex.android.util.Lang;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.Platform;
import ralrarex.android.util.StringUtil;

public final class MapScreen extends BaseScreen {
    /**
     * Static, so every MapScreen shares them. setSelection and the formation-grid branch of
     * handleKey write the latest touch point here, in screen pixels, for the drag effect that
     * updateDragEffect spawns for the dragged unit.
     */
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * One row per mode, 0 to 9 in order: the left and right soft-key commands, used as indices
     * into GameState.softKeyLabels by applyLayout. Modes 5 and 9 use {0, 0}, and in mode 3
     * applyLayout can swap the left entry for 45 or 46 depending on vars.values[36].
     */
    private static final int[][] modeSoftKeys = {{7, 8}, {40, 3}, {40, 3}, {0, 44}, {40, 3}, {0, 0}, {39, 38}, {0, 3}, {0, 3}, {0, 0}};
    /**
     * Static and shared. draw, updateMap and drawScreen set them to the display size; paint and
     * redrawChanged replace them with the view size in map units (getViewWidth and getViewHeight)
     * while they draw, and put the old values back in finally blocks, so code reading them in the
     * middle of paint sees map units, not pixels.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    /**
     * Header cache values; drawHeader sets this and the following cached fields to -1 when it
     * repaints the whole bar.
     */
    public long cachedMoney;
    public int cachedTime;
    /**
     * Zoom in percent: 100 draws one map unit per pixel and 200 doubles it. start sets 100,
     * setScale keeps it between getMinScale() and 200, and draw clamps it into getMinScale()..240
     * before painting. getViewWidth, getViewHeight and every touch conversion in handleKey divide
     * by it.
     */
    public int zoom;
    /**
     * Running pinch total, kept inside getMinScale()..240 and starting at 120 in start; action 12
     * of handleKey turns it into a zoom value through a 40-point dead zone above 100.
     */
    public int pinchZoom;
    /**
     * True while the cursor glides toward the cell tapped in a build or demolish mode; updateMap
     * interpolates six steps toward cursorTile and then clears it. A new touch down also clears
     * it, and paint hides the hold hint while it is set.
     */
    public boolean animating;
    /**
     * Screen position of the last touch down. A move (action 8) that stays within 4 pixels of it
     * while touching is ignored, so a tap does not pan.
     */
    public int touchStartX;
    public int touchStartY;
    public boolean touching;
    /**
     * Frames the current touch has been held in modes 1, 2 or 4; paint shows the direction hint at
     * full strength for 20 frames and fades it out over the next 20.
     */
    public int hintFrame;
    /**
     * Set by a pan move whose squared length exceeds 625, that is longer than 25 map units;
     * update() reads it, clears it and then runs a single step that frame.
     */
    public boolean moved;
    /**
     * Set by advanceTime when the day counter vars.values[2] changes; update() calls
     * game.refresh(true) once and clears it.
     */
    public boolean dayChanged;
    /**
     * True from a touch down until the touch is found to start on the cursor cell in a build mode,
     * or a pinch begins. While true, moves pan the view and the release (action 1) sets a fling
     * velocity.
     */
    protected boolean panActive;
    /**
     * True when a touch down in mode 1, 2 or 4 landed inside the cursor cell's box; the following
     * tap then confirms with SELECT instead of gliding. stepScroll and paint also require it for
     * edge scrolling and the edge hint.
     */
    protected boolean active;
    /**
     * Current mode, 0 to 9, indexing modeSoftKeys; setMode changes it together with the soft keys,
     * animTick and dialog.
     */
    public int mode;
    /**
     * Project id chosen by the first tap of an area removal in mode 2; sumValueOfKind prices only
     * cells of that kind and the second tap clears only cells whose project id matches it.
     */
    private int removeKind;
    /**
     * Anchor cell of a line build (mode 4) or an area removal (mode 2); -1 means no anchor.
     * prepareBuild and refreshReachable reset it, and collectDragCells returns nothing while it is
     * -1.
     */
    private int dragStartX;
    private int dragStartY;
    /**
     * First expedition at the moment enterStage ran; battle results, hp write-back, schedules and
     * returning home all go through it.
     */
    private Expedition battleExpedition;
    /**
     * Entry of game.battleFields chosen by enterStage; it supplies enemy counts, rewards, the area
     * name and the id that keys the saved formation.
     */
    private app.data.Unit battleField;
    /**
     * Stage data index passed to game.loadStage by enterStage.
     */
    private int loadedStage;
    /**
     * Index into game.missions of the battle's mission; its parent mission decides the target
     * rule, flag 8 handling, the soft keys and the step count in update().
     */
    private int stageIndex;
    /**
     * Turns counted after one side ran out of formations. update(int) handles the result when it
     * reaches 60, and drawScreen uses it to slide and blink the end banner.
     */
    private int blinkTimer;
    /**
     * Battle turns without a new log line; above 10, update(int) appends an empty line each turn
     * so the shown lines scroll away.
     */
    private int idleCount;
    /**
     * Log size seen on the previous battle turn, compared with game.messages.size() to detect new
     * lines.
     */
    private int lastMessageCount;
    /**
     * Sum of getStrengthValue per side, index 0 friendly and index 1 hostile, filled by
     * enterStage.
     */
    private int[] actionTotals;
    /**
     * Moving resident picked in mode 0 by touch or by the cursor box; paint highlights it and
     * draws a marker over it, SELECT opens its page, and following keeps the cursor on it.
     */
    private Unit selectedUnit;
    /**
     * True while the view follows selectedUnit; each mode-0 step recentres the cursor on the unit,
     * and following ends when selectedUnit becomes null.
     */
    private boolean dragging;
    /**
     * Steps left after a unit was picked during which an empty tap keeps the selection; set to 6
     * on each pick and lowered once per mode-0 step 0.
     */
    private int cooldown;
    /**
     * Unit the glide heads for; when null the glide targets the middle of cursorTile instead.
     */
    private Unit followTarget;
    private Tile cursorTile;
    /**
     * Glide step from 0 to 5, plus the cursor position where the glide began; updateMap
     * interpolates from (animX, animY) to the target across these steps.
     */
    private int animStep;
    private int animX;
    private int animY;
    /**
     * Off-screen image created in start, sized to whole 20-pixel tiles covering the view, and
     * cleared to black.
     */
    private Image mapImage;
    private Graphics mapPainter;
    /**
     * Tile counts that size mapImage in start.
     */
    private int mapTilesWide;
    private int mapTilesHigh;
    /**
     * Index into game.projects of the project being placed in modes 1 and 4, set by prepareBuild;
     * showAppealChanges treats -1 as no project.
     */
    private int buildProjectId;
    /**
     * Per cell, indexed [row][column]: whether the current build or demolish mode accepts that
     * cell. prepareBuild and refreshReachable rebuild it; paint draws marks on true cells and
     * cursor frame 1 over false ones, and updateMap refuses false cells.
     */
    private boolean[][] reachable;
    /**
     * Cycles 0 to 19 in mode 1: the build preview is queued while it is below 10 and the cell
     * cursor while it is 10 or more, so the two alternate every 10 frames.
     */
    private int blinkPhase;
    /**
     * Page whose lastIndex (100 to 105) tells updateMap how to handle its answer on the next step
     * 0; that handler clears it, setMode drops it, and update() checks 105 itself.
     */
    private PageScreen dialog;
    /**
     * Main menu page, built in start and shown by key 8.
     */
    private PageScreen mainMenu;
    /**
     * Frames since the last setMode. It drives the fades of modes 3 and 9, the cursor bob, the
     * 20-frame delay of mode 9, effect cycling and the rumor portrait switch.
     */
    private int animTick;
    /**
     * Camera position the cell buffer was last drawn for; Integer.MAX_VALUE, set by clearCache,
     * makes redrawChanged repaint the whole view.
     */
    private int lastViewX;
    private int lastViewY;
    /**
     * Frame counter cycling 0..39, advanced on map steps.
     */
    private int blinkFrame;
    /**
     * Consecutive steps a direction key or edge touch has been held; stepScroll speeds up after 3
     * and after 20.
     */
    private int scrollHoldTicks;
    /**
     * Steps the map cursor stays visible: set to 40 by movement, glides and touches, and lowered
     * by one on each idle stepScroll.
     */
    private int cursorTimer;
    /**
     * Scratch grid [rows][cols][8] that game.map.computeRange fills when the hovered cell changes.
     */
    private int[][][] moveGrid;
    /**
     * Cell for which computeRange last ran; -1 forces a recompute, see resetTarget.
     */
    private int lastHoverX;
    private int lastHoverY;
    /**
     * Set when the retreat dialog (104) is accepted; fleeing units then keep acting and updating
     * each turn, and the retreat prompt is not offered again.
     */
    private boolean retreating;
    /**
     * Progress markers for the current update or draw; toString reports them, so an error report
     * shows which part was running.
     */
    private int renderPhase;
    private int renderStage;
    /**
     * Static map layer, the output of drawMapRegion, for the current camera. redrawChanged swaps
     * it with backTexture whenever the camera moves, copying the old image shifted and redrawing
     * only the uncovered strips.
     */
    private Image cellBuffer;
    private Graphics cellCanvas;
    private Image backTexture;
    private Graphics backCanvas;
    /**
     * Per-frame map layer in map units: paint copies the cell buffer into it, paints the queued
     * records over it, then scales it to the screen.
     */
    private Image mapBuffer;
    private Graphics mapCanvas;
    /**
     * Number of valid entries in visibleCells from the last paint.
     */
    private int visibleCellCount;
    /**
     * View size in map units when the surfaces were last created; paint uses it to shift the
     * camera when the surface size changes.
     */
    private int bufferWidth;
    private int bufferHeight;
    /**
     * Tiles with flag 4194304 and their appeal, captured by snapshotAppeal before a build or
     * removal and compared afterwards by showAppealChanges.
     */
    private Tile[] markedTiles;
    private int[] markedTileAppeal;
    /**
     * Grid unit under the current formation touch, kept by setSelection and the drag branches of
     * handleKey; drawScreen names its species while a move is pending.
     */
    private Unit activeUnit;
    /**
     * True while a unit is being dragged on the formation grid; updateDragEffect shows the dragged
     * unit only then.
     */
    private boolean hasDragUnit;
    /**
     * Cell of the last placement in mode 1. buildProgress counts down from 40 while the panel
     * shows the progress line, and is zeroed when the cursor leaves that cell.
     */
    public int lastBuildX;
    public int lastBuildY;
    public int buildProgress;
    /**
     * Top-left of the visible map in map units; setScroll, setCursor and edge scrolling clamp it
     * inside the map's left, top, width and height.
     */
    public int cameraX;
    public int cameraY;
    /**
     * The map's unit list, kept while a battle replaces game.units; the battle result and dialog
     * 103 put it back into game.units.
     */
    public Vector mapUnits;
    /**
     * Queued script commands as {type, a, b}; processCommand handles them at the start of mode-0
     * steps, and the map simulation waits while any remain.
     */
    public Vector commands;
    /**
     * Set by command type 2; while true, paint hides numbers, popups, labels, cursors, bars and
     * messages.
     */
    public boolean faded;
    // 配置の行数
    public int columnCount;
    /**
     * Leftmost column shown in mode 8; handleInput keeps it equal to col, and property 786432
     * exposes it to the slider.
     */
    public int viewColumn;
    // モード8のカーソル位置
    public int col;
    /**
     * Row of the mode-8 cursor, paired with col; setPropertyValue also combines it into
     * pendingTouch for the slider.
     */
    public int cursorRow;
    /**
     * Enemy preview grid for mode 8, indexed [grid row][slot], built from game.rightRows by soft
     * key 38.
     */
    public Unit[][] unitGrid;
    // モード6・7のカーソル位置
    public int slotX;
    /**
     * Row of the formation cursor, paired with slotX; the value allyGrid.length means the button
     * bar under the grid.
     */
    public int slotY;
    /**
     * Indexed [row][column]. Null entries are skipped by unitAt.
     */
    // 全ユニット
    public Unit[][] allyGrid;
    // 移動開始位置
    public int[] pickedSlot;
    // 最下段のボタンのカーソル位置
    public int buttonCursor;
    /**
     * Header cache values reset to -1 together with cachedMoney by drawHeader.
     */
    public int cachedYear;
    public int cachedMonth;
    public int cachedWeek;
    /**
     * Number of records in use in commandLists[0]; clearPending zeroes it and addRecord increments
     * it.
     */
    private int[] counts = new int[1];
    /**
     * Draw record buffer: one list of int[8] records holding kind, index, depth, sprite, frame, x,
     * y and variant. The arrays are reused across frames instead of being reallocated.
     */
    private int[][][] commandLists = new int[1][100][8];
    int index = 0;
    Vector cachedItems = new Vector();
    /**
     * Zone window of the last paint (start column, start row, column count, row count); the
     * MIN_VALUE start makes the first paint walk the zones.
     */
    private int cachedStartX = Integer.MIN_VALUE;
    private int cachedStartY = Integer.MIN_VALUE;
    private int cachedEndX = Integer.MIN_VALUE;
    private int cachedEndY = Integer.MIN_VALUE;
    /**
     * Tiles flagged visible during the last paint, at most 512; paint reuses the list when the
     * zone window has not changed.
     */
    private Tile[] visibleCells = new Tile[512];
    /**
     * Returned by copyPosition; every call overwrites it, so a caller needing two positions at
     * once must copy one of them.
     */
    private int[] scratchPos = new int[2];
    /**
     * Written by setPropertyValue from touch areas; handleInput reads it in modes 6 to 8 and sets
     * it back to -1.
     */
    public int pendingTouch = -1;           // タッチ位置 (行 << 8 | 列)、なければ -1
    /**
     * Fling velocity in map units per step, using x and z; stepScroll applies it with decay while
     * no direction is held.
     */
    protected Vector3 scrollVelocity = new Vector3();
    /**
     * Fractional part of the fling movement carried between steps, so slow flings still move.
     */
    protected Vector3 scrollRemainder = new Vector3();
    /**
     * Recent move deltas, newest first and at most 5; cleared on touch down and read on release to
     * set the fling.
     */
    protected ObjectList touchHistory = new ObjectList();
    /**
     * Reused [min, max] bounds for setScale.
     */
    private int[] zoomRange = new int[2];
    // ゲーム状態一式
    private GameState game;
    private Input input;            // キー入力の状態
    /**
     * Board singleton; updateMap compares its top page with this screen before running a second
     * step.
     */
    private Board board;
    /**
     * Effect spawned for the dragged grid unit; updateDragEffect removes it when the dragged unit
     * changes or the drag ends.
     */
    private Effect dragEffect;
    /**
     * Unit whose selection effect was last spawned; updateSelectionEffect compares it with
     * selectedUnit.
     */
    private Unit shownSelection;
    public int phase;
    public int timer;
    public Unit[][] savedUnitGrid;
    /**
     * Mode numbers; modes 8 (enemy preview) and 9 (fade into battle) are used as plain numbers.
     */
    public static final byte MODE_START = 0;
    public static final byte MODE_MAKEPRJ = 1;
    public static final byte MODE_DEMOLISH = 2;
    public static final byte MODE_BATTLE = 3;
    public static final byte MODE_LINE_BUILD = 4;
    public static final byte MODE_GLIDE = 5;
    public static final byte MODE_FORMATION = 6;
    public static final byte MODE_UNITCHG = 7;

    public MapScreen() {
        super(2);
        // Takes the GameState, Input and Board singletons that the rest of the class reads through
        // these fields.
        this.game = GameState.getInstance();
        this.input = Input.getInstance();
        this.board = Board.getInstance();
        new PageScreen();
        new PageScreen();
        new Cell();
        new Projectile();
        new Assignment();
        new Formation();
        new Unit();
        new Battlefield();
        new Tile();
        new Panel();
    }

    /**
     * Compares each snapshot in markedTileAppeal with the tile's current appeal. A rise sets
     * popupValue 13 and a fall sets 14, each for 20 ticks. Equal values leave the tile's popup
     * alone. markedTiles and markedTileAppeal must be set and the same length.
     */
    private void showAppealChanges() {
        // Runs after snapshotAppeal and after the map change, so the appeal read here is the new
        // value.
        for (int i = 0; i < this.markedTiles.length; i++) {
            int appeal = this.markedTiles[i].getAppeal();
            if (this.markedTileAppeal[i] < appeal) {
                this.markedTiles[i].popupValue = 13;
                this.markedTiles[i].popupTimer = 20;
            }
            if (this.markedTileAppeal[i] > appeal) {
                this.markedTiles[i].popupValue = 14;
                this.markedTiles[i].popupTimer = 20;
            }
        }
        // Cleared so the next comparison needs a fresh snapshotAppeal.
        this.markedTiles = null;
        this.markedTileAppeal = null;
        // -1 in buildProjectId means no project, and the flag is left untouched in mode 2.
        if (this.mode != 2 && this.buildProjectId != -1 && this.game.cityFlags[this.buildProjectId]) {
            this.game.cityFlags[this.buildProjectId] = false;
        }
    }

    /**
     * Copies the first expedition's time limit into vars.values[27], shows event 110 once, then
     * runs the reward script of every scheduled mission recorded with result 1. game.expeditions
     * must not be empty.
     */
    private void applyStartScript() {
        Expedition expedition = (Expedition) this.game.expeditions.firstElement();
        this.game.vars.values[27] = expedition.timeLimit;
        if (!this.game.hasEvent(110)) {
            this.game.showEvent(110, null);
        }
        // batchMode 1 brackets the reward scripts and is set back to 0 after them.
        this.game.batchMode = 1;
        for (int i = 0; i < expedition.schedules.size(); i++) {
            int[] schedule = (int[]) expedition.schedules.elementAt(i);
            // Schedule rows are {mission id, result, ...}; rows whose first value is -1 carry loot
            // and are skipped here.
            if (schedule[0] != -1 && schedule[1] == 1) {
                Mission mission = this.game.missions[schedule[0]];
                this.game.runScript(mission.rewards, false, null, 0);
            }
        }
        this.game.batchMode = 0;
    }

    private int getViewWidth() {
        // zoom must be non-zero. Example: width 240 and zoom 120 give 200.
        return ((windowManager.getWidth() + 0) * 100) / this.zoom;
    }

    private int getViewHeight() {
        // The 24-pixel top strip is excluded, the same offset drawMap applies. Example: height 216
        // and zoom 96 give 200.
        return ((windowManager.getHeight() - 24) * 100) / this.zoom;
    }

    private int getRowHeight() {
        return windowManager.getWidth() > 240 ? 75 : 60;
    }

    /**
     * Formations for one side split into the given number of columns; see createRowsOfType.
     */
    private Vector createRows(Vector units, int side, int columns) {
        return createRowsOfType(units, side, columns, 0);
    }

    /**
     * Splits units into the given number of columns and builds one Formation per non-empty column,
     * so the result can be shorter than columns. Side 0 faces direction 1, any other side faces 3.
     */
    private Vector createRowsOfType(Vector units, int side, int columns, int col) {
        // Units facing direction 1 or 3 depending on side, each linked back to its formation
        // through squad.
        Vector formationList = new Vector();
        // splitByColumn returns one list per column; each non-empty list becomes a formation.
        Vector[] byColumn = this.game.splitByColumn(units, columns + 0);
        for (int column = 0; column < byColumn.length; column++) {
            if (byColumn[column].size() != 0) {
                Formation f = new Formation();
                f.row = 0;
                f.column = column + 0;
                f.side = side;
                f.slots = new Vector();
                // Units are taken from the end of the column list, so the last one lands in slot
                // 0.
                for (int i = byColumn[column].size() - 1; i >= 0; i--) {
                    Unit unit = (Unit) byColumn[column].elementAt(i);
                    if (side == 0) {
                        unit.direction = 1;
                    } else {
                        unit.direction = 3;
                    }
                    unit.squad = f;
                    f.slots.addElement(unit);
                }
                f.layout();
                // Inserting at index 0 reverses the order: column sizes {2, 0, 1} give [formation
                // of column 2, formation of column 0].
                formationList.insertElementAt(f, 0);
            }
        }
        return formationList;
    }

    private Vector createRowsFromGrid(Vector units, Unit[][] group) {
        // rowUsed marks grid rows holding at least one unit. Example: rows [A,-], [-,-], [B,C] give
        // rowUsed = {true,false,true} and usedRows = 2.
        boolean[] rowUsed = new boolean[group.length];
        int usedRows = 0;
        for (int y = 0; y < group.length; y++) {
            boolean hasUnit = false;
            for (int x = 0; x < group[y].length; x++) {
                if (group[y][x] != null) {
                    hasUnit = true;
                }
            }
            rowUsed[y] = hasUnit;
            if (rowUsed[y]) {
                usedRows++;
            }
        }
        // Hostile units are split into as many columns as the grid has used rows, facing as side
        // 1.
        Vector result = createRowsOfType(units, 1, usedRows, 0);
        int index = 0;
        int row = 0;
        // Give each formation the index of the next non-empty grid row
        while (index < result.size()) {
            Formation formation = (Formation) result.elementAt(index);
            while (row < rowUsed.length && !rowUsed[row]) {
                row++;
            }
            // createRowsOfType returns the highest column first, so the first formation takes the
            // lowest used row.
            formation.column = row;
            index++;
            row++;
        }
        return result;
    }

    // Appends a record to the command buffer, growing it by 100 entries when full
    private void addRecord(int kind, int index, int depth, int sprite, int frame, int pixelX, int pixelY) {
        // Records are later sorted on depth by flushQueue and painted by drawCommands, whose
        // switch reads kind to pick the drawing.
        int[][] records = this.commandLists[0];
        int curIndex = this.counts[0];
        // When full the list grows by 100: the 101st record turns a 100-entry list into 200,
        // keeping the existing arrays.
        if (records.length <= curIndex) {
            int[][] list = new int[records.length + 100][];
            for (int i = 0; i < records.length; i++) {
                list[i] = records[i];
            }
            for (int i = records.length; i < list.length; i++) {
                list[i] = new int[8];
            }
            this.commandLists[0] = list;
            records = list;
        }
        int[] record = records[curIndex];
        record[0] = kind;
        record[1] = index;
        record[2] = depth;
        record[3] = sprite;
        record[4] = frame;
        record[5] = pixelX;
        record[6] = pixelY;
        // Field 7 is the variant for kind-2 tile records; -1 means the plain draw.
        record[7] = -1;
        this.counts[0]++;
    }

    /**
     * slot must hold at least two entries. The array itself is kept as pickedSlot. The cursor
     * fields written here are static and shared by every MapScreen.
     */
    private void setSelection(int x, int y, Unit unit, int[] slot) {
        // Used by the formation touch handler when a slot other than the current one is touched.
        this.slotX = slot[0];
        this.slotY = slot[1];
        MapScreen.cursorX = x;
        MapScreen.cursorY = y;
        if (unit != null) {
            // Window 4 receives the unit as its data.
            windowManager.open(4, 0, 0, -1, null).data = unit;
        }
        // Stored without copying, so later changes to slot show through pickedSlot.
        this.pickedSlot = slot;
        this.activeUnit = unit;
    }

    /**
     * fieldIndex selects the battle field and missionIndex selects the mission. When reuseLoaded is
     * true, the stage data and overlay sheet already loaded are reused.
     */
    private void enterStage(int fieldIndex, int missionIndex, boolean reuseLoaded) throws IOException {
        // Sets up a battle: loads data, builds both sides' units and formations, fills allyGrid,
        // enters mode 6 and then either starts the fight at once or shows event 186.
        this.retreating = false;
        // Events queued on the map are dropped before the battle starts.
        this.game.eventQueue.removeAllElements();
        this.battleExpedition = (Expedition) this.game.expeditions.firstElement();
        this.stageIndex = missionIndex;
        this.game.expeditionRank = this.battleExpedition.rank;
        this.game.expeditionDistance = this.battleExpedition.distance;
        this.battleField = this.game.battleFields[fieldIndex];
        // A field cost of -1 falls back to the parent mission's reward as the stage index to load.
        this.loadedStage = this.battleField.cost;
        if (this.loadedStage == -1 && this.game.missions[this.stageIndex].parent != null) {
            this.loadedStage = this.game.missions[this.stageIndex].parent.reward;
        }
        // With reuseLoaded false the stage is loaded, the previous overlay sheet disposed and a
        // new one read from record store 1, record 8.
        if (!reuseLoaded) {
            this.game.loadStage(this.loadedStage);
            if (this.game.overlay != null) {
                this.game.overlay.dispose();
            }
            this.game.overlay = new SpriteSet();
            this.game.overlay.load(RecordStore.readRecord(1, 8));
        }
        // For each layout animation, frames whose first part has -99 as its second value are
        // counted. When there are any, slotCounts holds frameCount*100/11 divided by that count,
        // rounded up: 22 frames with 2 such frames give 200 and then 100. Animations without them
        // stay 0.
        this.game.slotCounts = new int[this.game.layouts.animations.length];
        for (int i = 0; i < this.game.slotCounts.length; i++) {
            Sprite area = this.game.layouts.animations[i];
            int nulls = 0;
            for (int n = 0; n < area.getFrameCount(); n++) {
                if (area.getPart(n, 0)[1] == -99) {
                    nulls++;
                }
            }
            if (nulls != 0) {
                this.game.slotCounts[i] = (area.getFrameCount() * 100) / 11;
                this.game.slotCounts[i] = (this.game.slotCounts[i] + (nulls - 1)) / nulls;
            }
        }
        // The previous game.units list is kept here before it is replaced, because each member is
        // looked up in it below.
        this.mapUnits = this.game.units;
        this.game.friendlyUnits = new Vector();
        this.game.hostileUnits = new Vector();
        this.game.messages = new Vector();
        this.game.leftRows = new Vector();
        this.game.rightRows = new Vector();
        this.blinkTimer = 0;
        this.idleCount = 0;
        this.lastMessageCount = 0;
        // vars.values[36] is the battle step count read by update() for flag-8 missions; only 1
        // and 2 are kept, anything else becomes 1.
        if (this.game.vars.values[36] != 1 && this.game.vars.values[36] != 2) {
            this.game.vars.values[36] = 1;
        }
        // Both budgets start at 10000, then the friendly one is replaced by vars.values[23]*100.
        this.game.sideBudgets = new int[2];
        for (int i = 0; i < this.game.sideBudgets.length; i++) {
            this.game.sideBudgets[i] = 10000;
        }
        this.game.sideBudgets[0] = this.game.vars.values[23] * 100;
        Vector[] sides = new Vector[2];
        sides[1] = new Vector();
        this.game.units = new Vector();
        sides[0] = new Vector();
        // Every member id must be found in mapUnits, because its hp and homeTile are read. The
        // new unit copies only homeTile.
        for (int i = 0; i < this.battleExpedition.members.size(); i++) {
            int memberId = (Integer) this.battleExpedition.members.elementAt(i);
            Unit member = this.game.getUnitById(memberId, this.mapUnits);
            int hp = member.hp;
            Tile homeTile = member.homeTile;
            Unit unit = new Unit(0, memberId);
            unit.homeTile = homeTile;
            unit.direction = 1;
            unit.hitList = new Vector();
            sides[0].addElement(unit);
            this.game.friendlyUnits.addElement(unit);
            this.game.units.addElement(unit);
        }
        // Enemy strength depends on whether the parent mission's target is 2; getValuesAt maps it
        // to a count per enemy type.
        int power = this.battleField.getAdjustedPower(this.game.missions[this.stageIndex].parent.target == 2);
        int[] enemyCounts = this.battleField.getValuesAt(power);
        sides[1] = new Vector();
        for (int type = 0; type < enemyCounts.length; type++) {
            // enemyCounts[type] gives how many hostile units of that type to create.
            for (int k = 0; k < enemyCounts[type]; k++) {
                Unit unit = new Unit(1, type);
                unit.direction = 2;
                unit.hitList = new Vector();
                sides[1].addElement(unit);
                this.game.hostileUnits.addElement(unit);
                this.game.units.addElement(unit);
            }
        }
        // Columns are limited by the field's duration, the number of enemy types and the friendly
        // head count: 3, 5 and 2 give 2.
        this.columnCount = this.battleField.duration;
        if (this.columnCount > enemyCounts.length) {
            this.columnCount = enemyCounts.length;
        }
        if (this.columnCount > this.game.friendlyUnits.size()) {
            this.columnCount = this.game.friendlyUnits.size();
        }
        for (int side = 0; side < sides.length; side++) {
            // Side 1 formations face direction 3 and go to rightRows; side 0 formations face 1 and
            // go to leftRows.
            int formationSide = side == 1 ? 1 : 0;
            Vector formations = createRows(sides[side], formationSide, this.columnCount);
            if (side == 1) {
                this.game.rightRows = formations;
            } else {
                this.game.leftRows = formations;
            }
        }
        for (int i = 0; i < this.game.units.size(); i++) {
            Unit unit = (Unit) this.game.units.elementAt(i);
            // Each cooldown is reset and then cut to an eighth before the first turn.
            unit.resetCooldown();
            unit.cooldown /= 8;
        }
        // Summed strength per side; index 0 friendly, 1 hostile.
        this.actionTotals = new int[2];
        for (int i = 0; i < this.game.friendlyUnits.size(); i++) {
            Unit piece = (Unit) this.game.friendlyUnits.elementAt(i);
            this.actionTotals[0] += piece.getUnitDef().getStrengthValue();
        }
        for (int i = 0; i < this.game.hostileUnits.size(); i++) {
            Unit piece = (Unit) this.game.hostileUnits.elementAt(i);
            this.actionTotals[1] += piece.getUnitDef().getStrengthValue();
        }
        // Assumes no more than columnCount left formations and no more than 4 units in each.
        // Reading leftRows backwards puts column 0 in row 0.
        this.allyGrid = new Unit[this.columnCount][4];
        for (int row = 0; row < this.game.leftRows.size(); row++) {
            Formation squad = (Formation) this.game.leftRows.elementAt(this.game.leftRows.size() - row - 1);
            for (int k = 0; k < squad.slots.size(); k++) {
                Unit unit = (Unit) squad.slots.elementAt(k);
                this.allyGrid[row][k] = unit;
            }
        }
        // slotY equal to the grid height puts the cursor on the button bar, and buttonCursor 2
        // selects the third button, the battle start.
        this.slotY = this.allyGrid.length;
        this.buttonCursor = 2;
        // The formation mode is set before loadPlacement, which can replace allyGrid with the
        // layout saved for this field.
        setMode(6);
        loadPlacement();
        // Missions whose parent has target 2 and stage 0 skip the formation screen and start the
        // fight through rebuildBoard; others show event 186 once.
        if (this.game.missions[this.stageIndex].parent.target == 2 && this.game.missions[this.stageIndex].parent.stage == 0) {
            rebuildBoard();
        } else if (!this.game.hasEvent(186)) {
            this.game.showEvent(186, null);
        }
    }

    /**
     * Paints the static map layer inside one clip rectangle. With vars.values[40] equal to 0 it
     * first fills the rectangle and tiles two background images in 240-pixel columns. Then it
     * marks the tiles of the zones under the clip dirty and draws each dirty tile of the whole
     * map, clearing the flag, so a tile is drawn at most once per call.
     */
    private void drawMapRegion(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        // The background fill and images are drawn only when vars.values[40] is 0.
        if ((this.game.vars.values[40] == 1 ? 1 : 0) == 0) {
            g.setColor(Graphics.rgb(22, 22, 43));
            g.fillRect(clipX, clipY, clipW, clipH);
            int x = -this.cameraX - 620;
            int y = -this.cameraY - 240;
            // wrapCoordinate brings the start into range so the columns repeat across the view.
            x = GameState.wrapCoordinate(x, 0);
            y = GameState.wrapCoordinate(y, 0);
            for (int column = x; column < viewWidth + 240; column += 240) {
                if (column <= clipX + clipW && column + 240 >= clipX) {
                    g.drawImage(this.game.uiSprites.palette[11], column, y, 240.0f, 480.0f, 0, 0, 120, 240);
                    g.drawImage(this.game.uiSprites.palette[12], column, y + 480, 240.0f, 480.0f, 0, 0, 120, 240);
                }
            }
        }
        // Map pixels plus these offsets give positions in the cell buffer, whose map area starts
        // 24 pixels down.
        int offsetX = 0 - this.cameraX;
        int offsetY = 24 - this.cameraY;
        Tile[][] tileMap = this.game.map.tiles;
        // Cells are 20 pixels. Example: originX 0, cameraX 100 and clipX 0 give column 5.
        int mapCol = (this.game.map.originX + this.cameraX + clipX + 0) / 20;
        int mapRow = (this.game.map.originY + this.cameraY + clipY - 24) / 20;
        int maxCol = (this.game.map.originX + this.cameraX + clipX + clipW + 0) / 20;
        int maxRow = (this.game.map.originY + this.cameraY + clipY + clipH - 24) / 20;
        // Zone counts are inclusive: start column 5 and end column 16 give 12.
        int numCols = maxCol - mapCol + 1;
        int numRows = maxRow - mapRow + 1;
        Vector[][] zones = this.game.map.zones;
        // Mark the tiles of every bucket inside the clip area as dirty
        for (int dy = 0; dy < numRows; dy++) {
            for (int dx = 0; dx < numCols; dx++) {
                if (mapRow + dy >= 0 && zones.length > mapRow + dy && mapCol + dx >= 0 && zones[mapRow + dy].length > mapCol + dx) {
                    Vector v = zones[mapRow + dy][mapCol + dx];
                    for (int a = 0; a < v.size(); a++) {
                        Tile tile = (Tile) v.elementAt(a);
                        tile.dirty = true;
                    }
                }
            }
        }
        // The whole map is scanned, but only tiles dirtied above are drawn.
        for (int y = 0; y < tileMap.length; y++) {
            for (int x = 0; x < tileMap[y].length; x++) {
                if (tileMap[y][x].dirty) {
                    tileMap[y][x].dirty = false;
                    Tile tile = tileMap[y][x];
                    Project project = tile.getProject();
                    int drawX = tile.screenX + offsetX;
                    int drawY = tile.screenY + offsetY;
                    int cellType = this.game.map.getState(x, y);
                    if (cellType != 0) {
                        // Only unoccupied tiles with a project are drawn here, and of those only
                        // projects with flag 2; paint queues the other projects every frame.
                        if (!tile.isOccupied() && project != null) {
                            SpriteSet sheet = getTileSource(project);
                            Sprite sprite = getTileRenderer(project);
                            tile.getFrame();
                            int[] rect0 = this.game.getBounds(sprite, drawX, drawY);
                            if (Geometry.intersects(clipX, clipY, clipW, clipH, rect0[0], rect0[1], rect0[2], rect0[3])) {
                                // Dimmed when the cell state is 1 or the cell is not connected,
                                // but only while vars.values[31] and vars.values[40] are both
                                // non-zero.
                                boolean dimmed = !(cellType != 1 && this.game.map.connected[y][x]);
                                if (this.game.vars.values[31] == 0) {
                                    dimmed = false;
                                }
                                if (this.game.vars.values[40] == 0) {
                                    dimmed = false;
                                }
                                if (dimmed) {
                                    g.setBlend(0, 128, 0);
                                }
                                if (project.hasFlag(2)) {
                                    sprite.draw(g, drawX, drawY, sheet.palette, tile.getFrame());
                                }
                                if (dimmed) {
                                    g.setBlend(0, 255, 0);
                                }
                            }
                        }
                        if (this.game.vars.values[40] == 1) {
                            // An edge tile sits on the last row or column, or has a lower or right
                            // neighbour with cell type -1 or state 0.
                            boolean atEdge = y == tileMap.length - 1 || x == tileMap[y].length - 1;
                            if (y + 1 < tileMap.length && (tileMap[y + 1][x].getCellType() == -1 || this.game.map.getState(x, y + 1) == 0)) {
                                atEdge = true;
                            }
                            if (x + 1 < tileMap[y].length && (tileMap[y][x + 1].getCellType() == -1 || this.game.map.getState(x + 1, y) == 0)) {
                                atEdge = true;
                            }
                            if (atEdge) {
                                int[] rect = this.game.getBounds(this.game.uiSprites.animations[4], drawX, drawY);
                                if (rect != null && Geometry.intersects(clipX, clipY, clipW, clipH, rect[0], rect[1], rect[2], rect[3])) {
                                    // Edge sprites of cells whose state is not 2 are drawn at half
                                    // blend.
                                    if (cellType != 2) {
                                        g.setBlend(0, 128, 0);
                                    }
                                    this.game.uiSprites.animations[4].draw(g, drawX, drawY, this.game.uiSprites.palette, 0);
                                    if (cellType != 2) {
                                        g.setBlend(0, 255, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // In-place quicksort of the rows by their third element
    private void sortByColumn(int[][] data, int offset, int end) {
        // The pivot is the larger of the first two distinct depths, so both partitions are
        // non-empty; when every depth in the range is equal the range is already sorted and it
        // returns. Example: depths [5, 3, 5] take pivot 5, the swap gives [3, 5, 5], the left part
        // [3] is done and the right part is all equal. The sort is not stable, so equal depths can
        // change order.
        while (offset != end) {
            int i;
            for (i = offset + 1; i <= end && data[offset][2] == data[i][2]; i++) {
            }
            if (i > end) {
                i = -1;
            } else if (data[offset][2] >= data[i][2]) {
                i = offset;
            }
            int pivot = i;
            if (pivot == -1) {
                return;
            }
            int x = data[pivot][2];
            i = offset;
            int j = end;
            // Partition: depths below x move left, the rest right; i ends at the first index of
            // the right part.
            while (i <= j) {
                while (i <= end && data[i][2] < x) {
                    i++;
                }
                while (j >= offset && data[j][2] >= x) {
                    j--;
                }
                if (i > j) {
                    break;
                }
                int[] t = data[i];
                data[i] = data[j];
                data[j] = t;
                i++;
                j--;
            }
            // Recurses on the left part and loops on the right part, leaving the ascending order
            // drawCommands paints in.
            sortByColumn(data, offset, i - 1);
            offset = i;
        }
    }

    /**
     * True only for a cell with a project, in state 2, connected, and accepted by canPlace. Takes
     * (column, row), while the tile arrays are indexed [row][column].
     */
    private boolean isTileSelectable(int projectId, int column, int row) {
        Tile[][] tileMap = this.game.map.tiles;
        if (tileMap[row][column].getProject() != null) {
            if (this.game.map.getState(column, row) == 2) {
                if (this.game.map.connected[row][column]) {
                    return canPlace(projectId, column, row);
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Finds the grid slot holding this exact unit and returns {column, row}; null when the unit is
     * absent or null.
     */
    private int[] findCellPosition(Unit unit) {
        for (int y = 0; y < this.allyGrid.length; y++) {
            for (int x = 0; x < this.allyGrid[y].length; x++) {
                if (this.allyGrid[y][x] != null && unit == this.allyGrid[y][x]) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    private SpriteSet getTileSource(Project project) {
        // Image ids below 100 index projectIcons directly. Higher ids index projectIconsEx by
        // imageId % 100, so 137 uses sprite 37.
        if (project.imageId < 100) {
            return this.game.projectIcons;
        }
        return this.game.projectIconsEx;
    }

    /**
     * Sprite for a project's image, chosen by the same imageId rule as getTileSource.
     */
    private Sprite getTileRenderer(Project project) {
        if (project.imageId < 100) {
            return this.game.projectIcons.animations[project.imageId];
        }
        return this.game.projectIconsEx.animations[project.imageId % 100];
    }

    // Runs one battle turn: moves projectiles, advances units and formations, and ends the battle.
    private void update(int inputState) {
        // inputState is the step index from update(): the key checks at the end run only on step
        // 0, so a second step in the same frame only advances the simulation. internal_err is
        // raised as the turn proceeds and reported if anything throws.
        try {
            // internal_err records the last step reached, for the error message
            int internal_err = 0;
            try {
                // Channel 1 is played at the start of every battle turn.
                game.sounds.channels[1].play();
                internal_err = 2; if (game.messages.size() == lastMessageCount) {
                    idleCount++;
                    if (idleCount > 10) {
                        game.messages.addElement("");
                    }
                } else {
                    lastMessageCount = game.messages.size();
                    idleCount = 0;
                }
                // The log keeps at most 4 lines, dropping the oldest from the front. For example,
                // 6 lines lose the first 2. lastMessageCount is set to the new size so the trim is
                // not counted as new activity on the next turn.
                if (game.messages.size() > 4) {
                    int remove = game.messages.size() - 4;
                    for (int j = 0; j < remove; j++) {
                        game.messages.removeElementAt(0);
                    }
                    lastMessageCount = 4;
                    idleCount = 0;
                }
                internal_err = 3; for (int i = 0; i < game.units.size(); i++) {
                    ((Unit) game.units.elementAt(i)).getUnitDef().refresh();
                }
                // Projectiles are scanned from the end so removeElementAt(i) does not skip the
                // next one.
                internal_err = 4; for (int i = game.projectiles.size() - 1; i >= 0; --i) {
                    Projectile pr = (Projectile) game.projectiles.elementAt(i);
                    internal_err = 5; Item it = game.bullets[pr.typeIndex];
                    // Kind 4 projectiles spread their damage as a blast.
                    boolean isBlast = it.kind == 4;
                    // Position and height advance by their speeds before any check.
                    internal_err = 6; pr.posX += pr.speedX;
                    pr.posY += pr.speedY;
                    pr.height += pr.heightSpeed;
                    // A projectile that drops below height -15 is removed. A kind 3 projectile
                    // first leaves a marker where it lands.
                    internal_err = 7; if (pr.height < -15.0f) {
                        if (game.bullets[pr.typeIndex].kind == 3) {
                            game.addMarker(-1, (int) pr.posX, (int) pr.posY, 8, (int) pr.posY + 3);
                        }
                        game.projectiles.removeElementAt(i);
                        internal_err = 7;
                        continue;
                    }
                    // frameRule chooses the frame rule. With 1, the frame follows vertical speed:
                    // above 0.5 gives 1, from -0.5 to 0.5 gives 2, from -1.5 to -0.5 gives 3, and
                    // below -1.5 gives 4. With 0, the frame loops modulo the sprite's frame
                    // count, so a count of 4 gives 0,1,2,3,0. With 2, it advances through
                    // GameState.min with the last frame as the limit. A frame count of 0 under
                    // rule 0 throws ArithmeticException, reported as err=8.
                    internal_err = 8; if (it.frameRule == 1) {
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
                    } else if (it.frameRule == 0) {
                        pr.frame = (pr.frame + 1) % game.iconSet.animations[it.sprite].getFrameCount();
                    } else if (it.frameRule == 2) {
                        pr.frame = GameState.min(pr.frame + 1, game.iconSet.animations[it.sprite].getFrameCount() - 1);
                    }
                    // Gravity of 0.35 per turn applies only to kinds 1 and 3. It is applied
                    // after the frame is chosen, so the frame reflects the speed before this
                    // turn's pull.
                    internal_err = 9; if (it.kind == 1 || it.kind == 3) {
                        pr.heightSpeed -= 0.35f;
                    }
                    internal_err = 10; if (pr.posX < -240.0f || 240.0f < pr.posX) {
                        game.projectiles.removeElementAt(i);
                        continue;
                    }
                    internal_err = 11; if (pr.damage != 0) {
                        internal_err = 12; pr.delay = GameState.max(pr.delay - 1, 0);
                        if (pr.delay <= 0) {
                            // The target side is the opposite of the projectile's side, and
                            // pr.target names the column whose front formation is hit.
                            internal_err = 13; int who = 1;
                            if (pr.side == 1) {
                                who = 0;
                            }
                            internal_err = 14; Formation target = game.findFormation(who, 0, pr.target);
                            if (target != null) {
                                // A blast damages units in the 45 pixels behind its position on
                                // the target side, each taking a third of the remaining damage, or
                                // all of it once a third rounds to 0. Damage 9 over three units in
                                // range gives 3, 2 and 1, leaving 3. The projectile stays and
                                // waits 3 turns before hitting again.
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
                                            pr.damage = GameState.max(pr.damage - dmg, 0);
                                        }
                                        ++z;
                                    }
                                    internal_err = 17; pr.delay = 3;
                                } else if (it.kind == 3) {
                                    // Kind 3 hits the first unit within 6 pixels horizontally
                                    // whose top, posY minus defense minus 5, lies above the
                                    // projectile's drawn y; a hit leaves a marker and removes the
                                    // projectile.
                                    internal_err = 18; int z = 0;
                                    while (z < target.slots.size()) {
                                        Unit tu = (Unit) target.slots.elementAt(z);
                                        boolean inRange = false;
                                        if (pr.posX - 6.0f <= tu.posX && tu.posX < pr.posX + 6.0f) {
                                            inRange = true;
                                        }
                                        if (inRange) {
                                            int def = game.getDefense(tu.getUnitDef());
                                            boolean hit = pr.posY - pr.height > tu.posY - def - 5.0f;
                                            if (hit) {
                                                game.addMarker(-1, (int) tu.posX, (int) tu.posY - 8, 8, (int) tu.posY + 3);
                                                tu.takeDamage(pr.damage, null);
                                                game.projectiles.removeElementAt(i);
                                                break;
                                            }
                                        }
                                        ++z;
                                    }
                                } else {
                                    // Other kinds test only the formation's first unit and hit
                                    // once the projectile reaches its x: at or right of it for
                                    // side 1, at or left of it for side 0.
                                    internal_err = 20; Unit tu = (Unit) target.slots.firstElement();
                                    boolean hit;
                                    if (tu.side == 1 && tu.posX <= pr.posX) {
                                        hit = true;
                                    } else if (tu.side != 0 || pr.posX > tu.posX) {
                                        hit = false;
                                    } else {
                                        hit = true;
                                    }
                                    if (hit) {
                                        int dmgAmount = pr.damage;
                                        if (it.kind == 3) {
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
                // The phases run in order over both sides: act, collision avoidance for each front
                // unit, update, merging of unopposed formations, then column matching.
                internal_err = 24; Vector[] formGroups = {game.leftRows, game.rightRows};
                internal_err = 25; for (int i = 0; i < formGroups.length; i++) {
                    for (int j = 0; j < formGroups[i].size(); j++) {
                        Formation f = (Formation) formGroups[i].elementAt(j);
                        for (int k = 0; k < f.slots.size(); k++) {
                            ((Unit) f.slots.elementAt(k)).act(k);
                        }
                    }
                }
                // When retreating, fleeing reserve units also act and update, using index -1 because
                // they belong to no formation.
                if (retreating) {
                    for (int i = 0; i < game.units.size(); i++) {
                        Unit u = (Unit) game.units.elementAt(i);
                        if (u.fleeing) {
                            u.act(-1);
                        }
                    }
                }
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
                if (retreating) {
                    for (int i = 0; i < game.units.size(); i++) {
                        Unit u = (Unit) game.units.elementAt(i);
                        if (u.fleeing) {
                            u.update(-1);
                        }
                    }
                }
                // A formation with no enemy in its column joins the nearest other formation of its
                // side, scored by column distance times 10 plus size. From column 2, candidates at
                // column 1 with 3 units (13) and column 4 with 1 unit (21) pick column 1. This
                // runs only while the side has more than one formation and the other side has any.
                internal_err = 28; for (int i = 0; i < formGroups.length; i++) {
                    Vector ours = formGroups[i];
                    Vector opp = formGroups[(i + 1) % 2];
                    if (ours.size() > 1 && opp.size() != 0) {
                        internal_err = 29; for (int j = ours.size() - 1; j >= 0; --j) {
                            internal_err = 30; Formation formation = (Formation) ours.elementAt(j);
                            internal_err = 31; int enemySide = 1;
                            if (formation.side == 1) {
                                enemySide = 0;
                            }
                            if (game.findFormation(enemySide, 0, formation.column) == null) {
                                internal_err = 32; int bestDist = Integer.MAX_VALUE;
                                int bestIdx = -1;
                                for (int k = 0; k < ours.size(); k++) {
                                    if (k != j) {
                                        Formation candidate = (Formation) ours.elementAt(k);
                                        int dist = Math.abs(formation.column - candidate.column) * 10 + candidate.slots.size();
                                        if (dist < bestDist) {
                                            bestDist = dist;
                                            bestIdx = k;
                                        }
                                    }
                                }
                                internal_err = 33; if (bestIdx != -1) {
                                    Formation reinf = (Formation) ours.elementAt(bestIdx);
                                    formation.slots.size();
                                    game.moveUnits(formation, reinf);
                                }
                            }
                        }
                        internal_err = 35;
                    }
                }
                // A formation still without an enemy in its column moves to the column of the
                // first enemy formation facing none of its own side; if every such column is taken
                // it takes the last enemy formation's column, and with no enemies it stays.
                for (int i = 0; i < formGroups.length; i++) {
                    for (int j = formGroups[i].size() - 1; j >= 0; --j) {
                        Formation f = (Formation) formGroups[i].elementAt(j);
                        int enemyGroup = 1;
                        if (f.side == 1) {
                            enemyGroup = 0;
                        }
                        Formation sameCol = game.findFormation(enemyGroup, 0, f.column);
                        if (sameCol == null) {
                            Vector enemyRows = formGroups[(i + 1) % 2];
                            for (int k = 0; k < enemyRows.size(); k++) {
                                sameCol = (Formation) enemyRows.elementAt(k);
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
                // The battle ends when either side has no formations left.
                internal_err = 36; boolean battleOver = false;
                if (game.leftRows.size() == 0 || game.rightRows.size() == 0) {
                    battleOver = true;
                }
                if (battleOver) {
                    // Message 13 when the hostile side is empty, 14 otherwise, shown once on the
                    // first ending turn.
                    if (blinkTimer == 0) {
                        if (game.rightRows.size() == 0) {
                            game.showMessage(13);
                        } else {
                            game.showMessage(14);
                        }
                    }
                    ++blinkTimer;
                    if (blinkTimer >= 60) {
                        game.eventQueue.removeAllElements();
                        Mission stage = game.missions[stageIndex];
                        boolean enemiesDefeated;
                        if (game.hostileUnits.size() == 0) {
                            enemiesDefeated = true;
                        } else {
                            enemiesDefeated = false;
                        }
                        boolean hasCasualties = game.friendlyUnits.size() < battleExpedition.members.size();
                        // Each row holds a value matched against vars.values[34], followed by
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
                        if (enemiesDefeated) {
                            // Each startValues index with a positive amount becomes a {index - 2,
                            // amount} reward, so indices 0 and 1 give keys -2 and -1. With range
                            // above 0 the amount is interpolated between startValues and endValues
                            // by power.
                            int power = battleField.getAdjustedPower(game.missions[stageIndex].parent.target == 2);
                            Vector rewards = new Vector();
                            for (int i = 0; i < battleField.startValues.length; i++) {
                                int amount = battleField.startValues[i];
                                if (battleField.range > 0) {
                                    amount = Tween.interpolate(battleField.startValues[i], battleField.endValues[i],
                                            battleField.range, power, 0);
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
                            // vars.values[34]*5000+5000, for example 20000 when the value is 3.
                            // The bonus pair is placed first when a loot row matches.
                            if (battleField.hasFlag(1)) {
                                boolean found = false;
                                int[] bonusUnit = null;
                                for (int i = 0; i < loot.length; i++) {
                                    if (loot[i][0] == game.vars.values[34]) {
                                        found = true;
                                        bonusUnit = new int[]{loot[i][1], loot[i][2]};
                                        break;
                                    }
                                }
                                int[] goldReward = new int[]{-1, game.vars.values[34] * 5000 + 5000};
                                if (!found) {
                                    result = new int[][]{goldReward};
                                } else {
                                    result = new int[][]{bonusUnit, goldReward};
                                }
                            }
                        }
                        // Every member's map unit gets its battle unit's hp, or 1 when no battle
                        // unit matches its unitIndex.
                        for (int i = 0; i < battleExpedition.members.size(); i++) {
                            Integer memberId = (Integer) battleExpedition.members.elementAt(i);
                            Unit mapUnit = game.getUnitById(memberId.intValue(), mapUnits);
                            Unit battleUnit = null;
                            for (int j = 0; j < game.friendlyUnits.size(); j++) {
                                battleUnit = (Unit) game.friendlyUnits.elementAt(j);
                                if (battleUnit.unitIndex == mapUnit.unitIndex) {
                                    break;
                                }
                                battleUnit = null;
                            }
                            if (battleUnit == null) {
                                mapUnit.hp = 1;
                            } else {
                                mapUnit.hp = battleUnit.hp;
                            }
                        }
                        // Battle units then copy their hp onto the matching map units, so their
                        // recorded hp wins over the values set in the loop above.
                        for (int i = 0; i < game.friendlyUnits.size(); i++) {
                            Unit battleUnit = (Unit) game.friendlyUnits.elementAt(i);
                            Unit mapUnit = game.getUnitById(battleUnit.unitIndex, mapUnits);
                            mapUnit.hp = battleUnit.hp;
                        }
                        // Each reserve id shows a page 40 titled with that event message, then the
                        // list is emptied.
                        for (int i = 0; i < battleExpedition.reserves.size(); i++) {
                            int messageId = ((Integer) battleExpedition.reserves.elementAt(i)).intValue();
                            PageScreen loadScreen = new PageScreen(40);
                            loadScreen.title = game.eventMessages[messageId];
                            showPage(loadScreen);
                        }
                        battleExpedition.reserves.removeAllElements();
                        // Rewards are shown on a page 29 linked to the parent mission.
                        if (result != null && result.length > 0) {
                            PageScreen lootScreen = new PageScreen(29);
                            lootScreen.mission = stage.parent;
                            Vector specialRewards = new Vector();
                            Vector normalRewards = new Vector();
                            // Negative keys go to specialRewards in reverse order, because each is
                            // inserted at the front. Other keys keep their order in normalRewards.
                            for (int i = 0; i < result.length; i++) {
                                if (result[i][0] < 0) {
                                    specialRewards.insertElementAt(result[i], 0);
                                } else {
                                    normalRewards.addElement(result[i]);
                                }
                            }
                            lootScreen.items = specialRewards;
                            lootScreen.entries = normalRewards;
                            showPage(lootScreen);
                        }
                        game.setCurrentStage(game.getCurrentStage());
                        // Event arguments are tab separated: the first name variable, then the
                        // field name.
                        String stageName = game.vars.names[0] + "\t" + battleField.name;
                        if (enemiesDefeated) {
                            // On victory the stage is recorded with result 1 and each reward as
                            // {-1, key, amount}; applyStartScript skips rows whose first value is
                            // -1.
                            battleExpedition.getMission();
                            battleExpedition.addSchedule(stage.id, 1);
                            // result is never null here, because the enemiesDefeated branch above
                            // always assigns it.
                            for (int i = 0; i < result.length; i++) {
                                battleExpedition.schedules.addElement(new int[]{-1, result[i][0], result[i][1]});
                            }
                            // The flag 8 branch compares vars.values[34] with the last loot
                            // key. If equal, it sends 182 and 180. If below, it sends 179. If
                            // above, it shows one of two screen sequences: the first runs at most
                            // once, guarded by vars.values[38], and the second sets
                            // saveRecord.values[17] and saves.
                            if (stage.parent.hasFlag(8)) {
                                game.vars.values[27] = battleExpedition.timeLimit;
                                if (loot[loot.length - 1][0] == game.vars.values[34]) {
                                    game.showEvent(182, null);
                                    game.showEvent(180, null);
                                } else if (game.vars.values[34] < loot[loot.length - 1][0]) {
                                    game.showEvent(179, null);
                                } else if (game.saveRecord.values[17] != 0 || game.vars.values[34] < 39) {
                                    if (game.vars.values[38] == 0) {
                                        showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                                "\u3042\u3001\u4eca\u5012\u3057\u305f\u6575\u304c\u30d8\u30f3\u30c6\u30b3\u306a\u7bb1\u3092\u843d\u3068\u3057\u3066\u3044\u304d\u307e\u3057\u305f!!",
                                                null));
                                        showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                                "\u7bb1\u306e\u4e0a\u306b\uff8e\uff9e\uff80\uff9d\u304c\u4ed8\u3044\u3066\u307e\u3059\u306d\u3002\n\u65e9\u901f\u62bc\u3057\u3066\u307f\u307e\u3057\u3087\u3046\u3002",
                                                null));
                                        showPage(PageScreen.withLevel(10));
                                        showPage(PageScreen.ofName("\u9ad8\u901f\u6226\u95d8\u304c\u6709\u52b9\u306b\u306a\u308a\u307e\u3057\u305f"));
                                        showPage(PageScreen.withLevel(10));
                                        showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                                "\u4f55\u304b\u304c\u8d77\u304d\u305f\u307f\u305f\u3044\u3067\u3059\u304c\u2026\u3002\n\u3042!!\u3088\u304f\u898b\u308b\u3068\u3001\u7bb1\u306b\u8aac\u660e\u304c\u66f8\u3044\u3066\u3042\u308a\u307e\u3057\u305f\u3002",
                                                null));
                                        showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                                "\u300c\u3053\u306e\uff8e\uff9e\uff80\uff9d\u3092\u62bc\u3059\u3068\u3001\u7121\u9650\u7e26\u7a74\u306e\u6226\u95d8\u6642\u306b\u5de6\uff7f\uff8c\uff84\uff77\uff70\u304c\u9ad8\u901f\uff8e\uff9e\uff80\uff9d\u306b\u306a\u308a\u307e\u3059\u3002",
                                                null));
                                        showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                                "\u7121\u9650\u7e26\u7a74\u4ee5\u5916\u306e\u6226\u95d8\u3067\u306f\u4f7f\u7528\u51fa\u6765\u307e\u305b\u3093\u306e\u3067\u3054\u6ce8\u610f\u304f\u3060\u3055\u3044\u300d\n\u3068\u306e\u4e8b\u3067\u3057\u305f\u3002",
                                                null));
                                        showPage(PageScreen.withLevel(5));
                                        game.vars.values[38] = 1;
                                    }
                                    game.showEvent(181, null);
                                } else {
                                    showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                            "\u3042\u3001\u4eca\u5012\u3057\u305f\u6575\u304c\u30d8\u30f3\u30c6\u30b3\u306a\u7bb1\u3092\u843d\u3068\u3057\u3066\u3044\u304d\u307e\u3057\u305f!!",
                                            null));
                                    showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                            "\u7bb1\u306e\u4e0a\u306b\uff8e\uff9e\uff80\uff9d\u304c\u4ed8\u3044\u3066\u307e\u3059\u306d\u3002\n\u65e9\u901f\u62bc\u3057\u3066\u307f\u307e\u3057\u3087\u3046\u3002",
                                            null));
                                    showPage(PageScreen.withLevel(10));
                                    showPage(PageScreen.ofName("\u304a\u307e\u3051\u30e2\u30fc\u30c9\u304c\u8ffd\u52a0\u3055\u308c\u307e\u3057\u305f"));
                                    showPage(PageScreen.withLevel(10));
                                    showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                            "\u4f55\u304b\u304c\u8d77\u304d\u305f\u307f\u305f\u3044\u3067\u3059\u304c\u2026\u3002\n\u3042!!\u3088\u304f\u898b\u308b\u3068\u3001\u7bb1\u306b\u8aac\u660e\u304c\u66f8\u3044\u3066\u3042\u308a\u307e\u3057\u305f\u3002",
                                            null));
                                    showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                            "\u300c\u3053\u306e\uff8e\uff9e\uff80\uff9d\u3092\u62bc\u3059\u3068\u3001\u65b0\u3057\u304f\n\uff79\uff9e\uff70\uff91\u3092\u59cb\u3081\u308b\u6642\u306b\u3001\u304a\u307e\u3051\uff93\uff70\uff84\uff9e\u304c\u9078\u3079\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3059\u3002",
                                            null));
                                    showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                            "\u304a\u307e\u3051\uff93\uff70\uff84\uff9e\u3067\u306f\u3001\uff79\uff9e\uff70\uff91\u3092\u9032\u3081\u3066\u4ef2\u9593\u306b\u306a\u308b\u4f4f\u6c11\u306e\u307b\u3068\u3093\u3069\u304c\u3001\u6700\u521d\u306e\u4f4f\u6c11\u306e\u59ff\u306b\u306a\u308a\u307e\u3059\u3002",
                                            null));
                                    showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                            "\u306a\u304a\u3001\u304a\u307e\u3051\uff93\uff70\uff84\uff9e\u3067\u306f\uff8a\uff72\uff7d\uff7a\uff71\u306b\u767b\u9332\u304c\u51fa\u6765\u307e\u305b\u3093\u306e\u3067\u6ce8\u610f\u3057\u3066\u304f\u3060\u3055\u3044\u3002\u300d\n\u3068\u306e\u4e8b\u3067\u3057\u305f\u3002",
                                            null));
                                    showPage(PageScreen.withLevel(5));
                                    showPage(PageScreen.fromLines(battleExpedition.timeLimit,
                                            "\u305d\u308c\u306b\u3057\u3066\u3082\u3001\u3053\u306e\u7e26\u7a74\u306f\u672c\u5f53\u306b\u5e95\u304c\u7121\u3044\u3088\u3046\u3067\u3059\u3002\n\u3053\u308c\u304b\u3089\u3069\u3046\u3057\u307e\u3057\u3087\u3046\u304b\u3002",
                                            null));
                                    game.saveRecord.values[17] = 1;
                                    game.save();
                                }
                                // The counter advances after the comparison above. The best value
                                // and its name are recorded only when vars.values[37] is 0.
                                game.vars.values[34]++;
                                if (game.vars.values[37] == 0 && game.vars.values[34] > game.saveRecord.values[15]) {
                                    game.saveRecord.names[16] = game.vars.names[0];
                                    game.saveRecord.values[15] = game.vars.values[34];
                                }
                                // Dialog 103 is answered in updateMap: accepting enters this field
                                // again with the loaded data, declining returns home. The battle
                                // lists stay filled until then.
                                dialog = PageScreen.ofNameAndTitle("\u6b21\u306e\u968e\u5c64\u3078\u9032\u307f\u307e\u3059\u304b\uff1f",
                                        "\u306f\u3044\t\u3044\u3044\u3048");
                                dialog.lastIndex = 103;
                                showPage(dialog);
                                return;
                            }
                            // Message 117 is sent when fewer battle units remain than members,
                            // 118 otherwise. Both name the stage.
                            if (hasCasualties) {
                                game.showEvent(117, stageName);
                            } else {
                                game.showEvent(118, stageName);
                            }
                            // Each win raises the stage's score, then its penalties script runs
                            // when present.
                            stage.score++;
                            if (stage.penalties != null) {
                                game.runScript(stage.penalties, false, stageName, 0);
                            }
                        }
                        // Fleeing reserve units must be checked before game.units is cleared a
                        // few lines below.
                        boolean anyFleeing = false;
                        for (int j = 0; j < game.units.size(); j++) {
                            Unit reserveUnit = (Unit) game.units.elementAt(j);
                            if (reserveUnit.fleeing) {
                                anyFleeing = true;
                            }
                        }
                        game.units.removeAllElements();
                        game.friendlyUnits.removeAllElements();
                        game.hostileUnits.removeAllElements();
                        game.messages.removeAllElements();
                        game.leftRows.removeAllElements();
                        game.rightRows.removeAllElements();
                        // After every battle list is emptied, game.units is replaced by the
                        // mapUnits vector itself, not by a copy.
                        game.units = mapUnits;
                        // On defeat event 185 follows a retreat that left fleeing units, 116
                        // otherwise; the stage is recorded with result 0 and the expedition
                        // returns home.
                        if (!enemiesDefeated) {
                            if (anyFleeing) {
                                game.showEvent(185, stageName);
                            } else {
                                game.showEvent(116, stageName);
                            }
                            battleExpedition.addSchedule(stage.id, 0);
                            battleExpedition.returnHome();
                        }
                        // Leaving the battle returns to mode 0 and disposes the overlay sheet.
                        setMode(0);
                        if (game.overlay != null) {
                            game.overlay.dispose();
                        }
                        game.overlay = null;
                        return;
                    }
                }
                // Keys are read only on step 0, and only while the battle is running.
                internal_err = 37; if (inputState != 0) return;
                // The retreat dialog (104) is offered only while not retreating. Flag 45 sets
                // vars.values[36] to 2 and returns, while flag 46 sets it to 1.
                if (game.isPressed(44) && !retreating) {
                    dialog = PageScreen.ofNameAndTitle("\u6226\u95d8\u304b\u3089\u9000\u5374\u3057\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048");
                    dialog.lastIndex = 104;
                    showPage(dialog);
                    return;
                }
                if (game.isPressed(45)) {
                    // applyLayout relabels the left soft key for the new value.
                    game.vars.values[36] = 2; applyLayout(mode);
                    return;
                }
                if (game.isPressed(46)) {
                    game.vars.values[36] = 1; applyLayout(mode);
                }
            } catch (Exception e) {
                // Any failure is rethrown with internal_err, the last step reached.
                throw new Exception("(UPD EXCEPTION=" + e.toString() + ",err=" + internal_err + ")");
            }
        } catch (Throwable undeclared) {
            // rethrow passes the wrapped Exception on without declaring it.
            throw rethrow(undeclared);
        }
    }

    /**
     * Draws the battle and formation screens into a 240x240 area centred on the display. The
     * static view size is switched to the display size and restored, with the origin, in finally;
     * step records progress for the error message.
     */
    private void drawScreen(Graphics g) throws IOException {
        int savedWidth = viewWidth;
        int savedHeight = viewHeight;
        // progress marker reported when drawing fails
        int step = 0;
        try {
            viewWidth = display.getWidth();
            viewHeight = display.getHeight();
            step = 1;
            // Dark fill over the whole display, lighter fill over its top half.
            g.setColor(Graphics.rgb(7, 23, 34));
            g.fillRect(0.0F, 0.0F, viewWidth, viewHeight);
            g.setColor(Graphics.rgb(34, 94, 141));
            g.fillRect(0.0F, 0.0F, viewWidth, viewHeight / 2);
            // Origin that centres the 240x240 area; negative on displays smaller than 240.
            int originX = (display.getWidth() - 240) / 2;
            int originY = (display.getHeight() - 240) / 2;
            g.setOrigin(0, originY);
            GameState.drawStretched(g, 0, 0, viewWidth, -1, game.effectSet.animations[2], 0, -1, -1, -1, -1);
            game.effectSet.draw(g, 0.0F, 146.0F, 2, 1);
            if (viewWidth > 240) {
                game.effectSet.draw(g, viewWidth - 240, 146.0F, 2, 1);
                GameState.drawStretched(g, 12, 146, viewWidth - 24, -1, game.effectSet.animations[2], 1, 0, 12, -1, 108);
            }
            g.setOrigin(originX, originY);
            step = 2;
            // An empty field name falls back to the parent mission's title.
            String areaName = battleField.name;
            if (areaName.length() == 0 && game.missions[stageIndex].parent != null) {
                areaName = game.missions[stageIndex].parent.getTitle();
            }
            // The counter appended for flagged routes is vars.values[34] plus one, so a stored
            // 0 displays as 1.
            String title = battleField.hasFlag(1)
                    ? areaName + " " + StringUtil.replace(Lang.get("<0>\u968e"), "<0>",
                    String.valueOf(game.vars.values[34] + 1)) : areaName;
            g.setColor(Graphics.rgb(255, 255, 255));
            g.drawString("- " + title + " -", 120.0F, 12.0F, 2);
            step = 3;
            // Battle HUD: side emblems, both unit counts and the last four log lines, 14 pixels
            // apart from y 176.
            if (mode == 3) {
                step = 4;
                game.effectSet.draw(g, 7.0F, 163.0F, 6, 0);
                game.effectSet.draw(g, 233.0F, 163.0F, 6, 1);
                step = 5;
                if (Config.isDebug()) {
                    game.effectSet.draw(g, 37.0F, 155.0F, 7, 0);
                    game.effectSet.draw(g, 217.0F, 155.0F, 7, 0);
                }
                step = 6;
                game.drawValue(g, 85, String.valueOf(game.friendlyUnits.size()), 35, 151, 0, 4);
                game.drawValue(g, 85, String.valueOf(game.hostileUnits.size()), 215, 151, 0, 4);
                step = 7;
                // show the last four log lines
                int firstLine = Math.max(0, game.messages.size() - 4);
                step = 8;
                for (int line = 0; line < 4; line++) {
                    int lineIndex = line + firstLine;
                    if (lineIndex < game.messages.size()) {
                        g.setColor(Graphics.rgb(255, 255, 255));
                        g.drawString(Font.get("10,,+1"), (String) game.messages.elementAt(lineIndex), 120.0F,
                                line * 14 + 176, 2);
                    }
                }
            }

            step = 11;
            // Background strip per mode. Mode 9 fades it to dark with alpha animTick*12 capped at
            // 255, full after 22 frames; mode 3 fades in from dark with 255 - animTick*12, so tick
            // 10 leaves alpha 120.
            if (mode == 6 || mode == 7 || mode == 8) {
                GameState.drawStretched(g, -120, 46, 480, 100, game.backgroundSprites.animations[0], 0, 0, 50, -1, 50);
            } else if (mode == 9) {
                GameState.drawStretched(g, -120, 46, 480, 100, game.backgroundSprites.animations[0], 0, 0, 50, -1, 50);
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
                int alpha = 255 - animTick * 12;
                if (alpha > 0) {
                    g.setColor(Graphics.rgb(4, 23, 60));
                    g.setBlend(1, alpha, 255 - alpha);
                    g.fillRect(0.0F, 46.0F, 240.0F, 100.0F);
                    g.setBlend(0, 255, 0);
                }
            }
            if (viewWidth > 240) {
                // repeat the background to fill wide screens on both sides
                int tileWidth = mode == 3 ? 240 : 480;
                // sideWidth is the uncovered width on each side; a 480-pixel display in mode 3
                // gives 120, so one copy at -240 and one at 240 cover it.
                int sideWidth = (viewWidth - tileWidth) / 2;
                int leftX = mode == 3 ? -240 : -600;
                for (int covered = 0; covered < sideWidth; covered += tileWidth) {
                    if (mode == 6 || mode == 7 || mode == 8) {
                        GameState.drawStretched(g, leftX, 46, 480, 100, game.backgroundSprites.animations[0], 0, 0, 50, -1, 50);
                    } else if (mode == 9) {
                        GameState.drawStretched(g, leftX, 46, 480, 100, game.backgroundSprites.animations[0], 0, 0, 50, -1, 50);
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
                        GameState.drawStretched(g, rightX, 46, 480, 100, game.backgroundSprites.animations[0], 0, 0, 50, -1, 50);
                    } else if (mode == 9) {
                        GameState.drawStretched(g, rightX, 46, 480, 100, game.backgroundSprites.animations[0], 0, 0, 50, -1, 50);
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
            // The record buffer is emptied before this frame's records are queued.
            Sprite.resetFrame();
            g.flush();
            step = 13;
            clearPending();
            step = 14;
            if (mode == 3) {
                step = 15;
                // Each battle unit is updated and then queued: body records plus optional buff,
                // debuff, balloon, meter and skill popup records. Positions are unit coordinates
                // plus (120, 143) inside the area, and depths are based on y so lower units paint
                // over higher ones.
                for (int i = 0; i < game.units.size(); i++) {
                    Unit unit = (Unit) game.units.elementAt(i);
                    step = 16;
                    unit.update();
                    step = 17;
                    int x = unit.getScreenX();
                    int y = unit.getScreenY();
                    SpriteSet spriteSet = unit.getSprites();
                    int motion = unit.getAnimation();
                    step = 18;
                    boolean facingLeft = unit.direction == 1;
                    boolean buffed = unit.getBuffTime() > 0;
                    boolean debuffed = unit.getDebuffTime() > 0;
                    step = 19;
                    Sprite sprite = spriteSet.animations[motion];
                    // frameCounter wraps by the motion's frame count, so that count must be above
                    // zero.
                    int frame = unit.frameCounter % spriteSet.animations[motion].getFrameCount();
                    int[][] parts = sprite.getParts(frame);
                    step = 20;
                    // direction 1 faces left, and fleeing inverts the result again. Example:
                    // direction 1 with fleeing gives +1. The buff icon is shifted 5 px toward the
                    // facing side.
                    int facing = 1;
                    if (unit.direction == 1) {
                        facing = -1;
                    }
                    if (unit.fleeing) {
                        facing = -facing;
                    }
                    // Buff and debuff effects use sprites 1 and 0 of effectSet, cycling with
                    // animTick.
                    if (buffed) {
                        addRecord(7, i, y + 143 + 2, 1, animTick % game.effectSet.animations[1].getFrameCount(),
                                x + 120 + facing * 5, y + 143 - 5);
                    }
                    if (debuffed) {
                        addRecord(7, i, y + 143 - 2, 0, animTick % game.effectSet.animations[0].getFrameCount(),
                                x + 120, y + 143);
                    }
                    step = 21;
                    // count of parts up to the last one drawn in front
                    int frontParts = parts.length;
                    // Scanning from the last part, the first part with layer 0, with layer 3 or
                    // more when not facing left, or with layer 1 when facing left ends the search;
                    // frontParts counts the parts up to and including it.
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
                    // Records are queued only when the sprite's bounds meet the visible area: x
                    // from -originX to -originX + viewWidth and y from 0 to 240.
                    int[] bounds = game.getBounds(sprite, x + 120, y + 143);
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
                            // The balloon and popup are lifted by height so they follow a
                            // jumping unit.
                            addRecord(0, i, y + 143 + 60, 8, unit.balloon, x + 120,
                                    y + 143 - 16 - (int) unit.height);
                        }
                        step = 28;
                        // Meters (case 9) are queued only for units that are not fleeing.
                        if (!unit.fleeing) {
                            addRecord(9, i, y + 143 - 1, 0, 0, x + 120, y + 143);
                        }
                        step = 29;
                        // A skill popup passes popupTimer as the record index; case 7 turns it
                        // into the yellow-to-normal blend, and the popup ends once its timer
                        // passes 16.
                        if (unit.popupSkill != -1) {
                            addRecord(7, unit.popupTimer, y + 143 + 5, 11, game.skillDefs[unit.popupSkill].iconFrame,
                                    x + 120, y + 143 - 25 - (int) unit.height);
                            unit.popupTimer++;
                            if (unit.popupTimer > 16) {
                                unit.popupSkill = -1;
                            }
                        }
                    }
                }
                step = 30;
                // Projectiles are queued at their ground depth but drawn raised by height; the
                // shadow line is painted at once, so it lies under every queued record.
                for (int i = 0; i < game.projectiles.size(); i++) {
                    Projectile projectile = (Projectile) game.projectiles.elementAt(i);
                    step = 31;
                    Item item = game.bullets[projectile.typeIndex];
                    step = 32;
                    int px = (int) projectile.posX + 120;
                    int py = (int) projectile.posY + 143;
                    int[] frameData = game.iconSet.animations[item.sprite].getPart(projectile.frame, 0);
                    addRecord(10, i, py, item.sprite, projectile.frame, px, py - (int) projectile.height);
                    if (item.hasShadow) {
                        g.setColor(Graphics.rgb(30, 60, 30));
                        g.fillRect(frameData[6] + px, py, frameData[4], 1.0F);
                    }
                }
                step = 33;
                // Effects of type 5 are queued at depth effect[6]; effect[5], when not -1, ties
                // the effect to the unit with that unitIndex, and the effect is skipped once that
                // unit is gone.
                for (int i = 0; i < game.effects.size(); i++) {
                    int[] effect = (int[]) game.effects.elementAt(i);
                    if (effect[0] == 5) {
                        int ex = effect[1] + 120;
                        int ey = effect[2] + 143;
                        if (effect[5] != -1) {
                            // effects bound to a unit follow it; skip them if the unit is gone
                            boolean attached = false;
                            for (int j = 0; j < game.units.size(); j++) {
                                Unit unit = (Unit) game.units.elementAt(j);
                                if (unit.unitIndex == effect[5]) {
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
                // Banner 1 when the friendly side is empty, 0 when the hostile side is, with 0
                // taking precedence when both are. It slides from above to y 100 over 20 turns,
                // then blinks five frames on and five off until turn 40.
                if (game.leftRows.size() == 0 || game.rightRows.size() == 0) {
                    int banner = 0;
                    if (game.leftRows.size() == 0) {
                        banner = 1;
                    }
                    if (game.rightRows.size() == 0) {
                        banner = 0;
                    }
                    int bannerY = Tween.interpolate(-24 - g.getOriginY(), 100, 20, blinkTimer, 100);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    if (blinkTimer < 20 || blinkTimer >= 40 || blinkTimer % 10 < 5) {
                        game.uiSprites.draw(g, 120.0F, bannerY, 15, banner);
                    }
                }
                step = 36;
                if (viewWidth > 240) {
                    game.effectSet.draw(g, -160.0F, -46.0F, 12, 0);
                    game.effectSet.draw(g, 240.0F, -46.0F, 12, 1);
                }
            } else if (mode == 6 || mode == 7) {
                // Grid layout: row r, column c sits at x baseX - (15r + 50c) and y 138 - 24r, so
                // higher rows are drawn higher and further columns further left. With 3 rows, row
                // 1 column 2 is at (90, 114).
                int baseX = allyGrid.length * 10 + 175;
                step = 37;
                for (int row = 0; row < allyGrid.length; row++) {
                    for (int column = 0; column < allyGrid[row].length; column++) {
                        int cx = baseX - (row * 15 + column * 50);
                        int cy = 143 - row * 24 - 5;
                        int[] colors;
                        // The cursor slot's pad is blue, the others orange.
                        if (slotX == column && slotY == row) {
                            colors = new int[]{Graphics.rgb(0, 93, 231), Graphics.rgb(68, 177, 255)};
                        } else {
                            colors = new int[]{Graphics.rgb(231, 93, 0), Graphics.rgb(255, 177, 68)};
                        }
                        g.setColor(colors[0]);
                        g.fillRoundRect(cx - 15, cy - 4, 29.0F, 4.0F);
                        g.setColor(colors[1]);
                        g.fillRoundRect(cx - 15 + 1, cy - 4 + 1, 27.0F, 2.0F);
                        if (allyGrid[row][column] != null) {
                            Unit unit = allyGrid[row][column];
                            // Units are queued at depth cy, so rows lower on screen paint over the
                            // rows above.
                            addRecord(1, game.units.indexOf(unit), cy, unit.getAnimation(), 0, cx, cy);
                        }
                    }
                }
                step = 38;
                // One touch area 22 covers the view; handleKey hit-tests it with unitAt and
                // findTileAt.
                TouchAreas.add(g, 22, 0, 0, viewWidth, viewHeight, 0, HitParam.of(1, 1));
                flushQueue(0);
                drawCommands(g);
                if (viewWidth > 240) {
                    game.effectSet.draw(g, -160.0F, -46.0F, 12, 0);
                    game.effectSet.draw(g, 240.0F, -46.0F, 12, 1);
                }
                step = 39;
                // The picked slot keeps a still cursor while the second cursor bobs over slotX and
                // slotY.
                if (pickedSlot != null) {
                    int cursorX = baseX - (pickedSlot[1] * 15 + pickedSlot[0] * 50);
                    // pickedSlot holds column then row. Its cursor uses a fixed +10 instead of the
                    // bobbing offset.
                    int cursorY = 143 - pickedSlot[1] * 24 - 20 + 10;
                    game.sprites.draw(g, cursorX, cursorY, 75);
                }
                step = 40;
                // slotY equal to allyGrid.length means the cursor is on the button row, and
                // buttonCursor then picks one of the three buttons.
                if (slotY < allyGrid.length) {
                    int cursorX = baseX - (slotY * 15 + slotX * 50);
                    int cursorY = 143 - slotY * 24 - 20 + animTick / 2 % 8;
                    game.sprites.draw(g, cursorX, cursorY, 75);
                }
                step = 41;
                g.setColor(Graphics.rgb(255, 255, 255));
                boolean onMenu = slotY == allyGrid.length;
                game.drawButton(g, "\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f", 40.0F, 150.0F, 2,
                        onMenu && buttonCursor == 0, 2, onMenu && buttonCursor == 0, this, animTick, Font.get("10,,+1"));
                if (pickedSlot == null) {
                    // Button touch ids use the same row<<8|column|0x20000 layout as the grid, with
                    // allyGrid.length as the row. The buttons are only touchable while no move target
                    // is pending.
                    TouchAreas.add(g, 2, 0, 155, 80, 30, allyGrid.length << 8 | 0x20000);
                }
                game.drawButton(g, "\u88c5\u5099\u5909\u66f4 ", 120.0F, 150.0F, 2,
                        onMenu && buttonCursor == 1, 2, onMenu && buttonCursor == 1, this, animTick, Font.get("10,,+1"));
                if (pickedSlot == null) {
                    TouchAreas.add(g, 2, 80, 155, 80, 30, allyGrid.length << 8 | 1 | 0x20000);
                }
                game.drawButton(g, "\u6226\u95d8\u958b\u59cb", 200.0F, 150.0F, 2,
                        onMenu && buttonCursor == 2, 2, onMenu && buttonCursor == 2, this, animTick, Font.get("10,,+1"));
                if (pickedSlot == null) {
                    TouchAreas.add(g, 2, 160, 155, 80, 30, allyGrid.length << 8 | 2 | 0x20000);
                }
                // slotX must be within allyGrid[slotY] here.
                if (slotY < allyGrid.length && allyGrid[slotY][slotX] != null) {
                    // Info panel for the unit under the cursor: name, hp, growth skill, attack,
                    // capture state when its primary item's targets[3] is positive, and defense.
                    Character fighter = allyGrid[slotY][slotX].getUnitDef();
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\u540d\u524d", 30.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), fighter.name, 60.0F, 183.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u4f53\u529b", 160.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(allyGrid[slotY][slotX].hp), 208.0F, 183.0F, 4);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\uff7d\uff77\uff99", 33.0F, 199.0F);
                    String skillName = fighter.getGrowth() != -1 ? game.skillDefs[fighter.getGrowth()].name : "-------";
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), skillName, 60.0F, 199.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u653b\u6483", 160.0F, 199.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getEquippedAttack()), 208.0F, 199.0F, 4);
                    if (fighter.primaryItem != -1 && game.skills[fighter.primaryItem].targets[3] > 0) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(Font.get("10,-16,+1"), "\u6355\u7372", 33.0F, 215.0F);
                        g.setColor(Graphics.rgb(60, 200, 100));
                        g.drawString(Font.get("10,,+1"), allyGrid[slotY][slotX].captureUsed ? "\u4f7f\u7528\u6e08\u307f" : "\u672a\u4f7f\u7528",
                                60.0F, 215.0F);
                    }
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u9632\u5fa1", 160.0F, 215.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getDefense()), 208.0F, 215.0F, 4);
                } else {
                    g.setColor(Graphics.rgb(255, 255, 255));
                }
                // While a move is pending the header line names the moving unit's species.
                if (activeUnit != null && pickedSlot != null) {
                    String message = StringUtil.replace(Lang.get("<0>\u3055\u3093\u3092\u3069\u3053\u306b\u79fb\u52d5\u3057\u307e\u3059\u304b"),
                            "<0>", game.species[activeUnit.speciesId].name);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(message, 120.0F, 24.0F, 2);
                }
            } else if (mode == 8) {
                step = 43;
                // In mode 8 the grid is laid out rightward from baseX, which shifts 50 px left for
                // each viewColumn.
                int baseX = 100 - viewColumn * 50;
                for (int row = 0; row < unitGrid.length; row++) {
                    for (int column = 0; column < unitGrid[row].length; column++) {
                        int cx = baseX + (row * 15 + column * 50);
                        int cy = 143 - row * 24 - 5;
                        // Each cell registers a touch area 6 whose id is row << 8 | column |
                        // 0x20000; 0x20000 is the 131072 key that setPropertyValue maps to
                        // pendingTouch, which handleInput reads.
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
                            addRecord(1, game.units.indexOf(unit), cy, unit.getAnimation(), 0, cx, cy);
                        }
                    }
                }
                step = 44;
                flushQueue(0);
                drawCommands(g);
                step = 45;
                if (viewWidth > 240) {
                    game.effectSet.draw(g, -160.0F, -46.0F, 12, 0);
                    game.effectSet.draw(g, 240.0F, -46.0F, 12, 1);
                }
                // The mode-8 cursor bobs with animTick and sits 5 pixels higher than the formation
                // cursor.
                int cursorX = cursorRow * 15 + col * 50 + baseX;
                int cursorY = 143 - cursorRow * 24 - 20 + animTick / 2 % 8 - 5;
                game.sprites.draw(g, cursorX, cursorY, 75);
                step = 46;
                if (unitGrid[cursorRow][col] != null) {
                    Character fighter = unitGrid[cursorRow][col].getUnitDef();
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\u540d\u524d", 30.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), fighter.name, 60.0F, 183.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u4f53\u529b", 160.0F, 183.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(unitGrid[cursorRow][col].hp), 208.0F, 183.0F, 4);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-16,+1"), "\uff7d\uff77\uff99", 33.0F, 199.0F);
                    String skillName = fighter.getGrowth() != -1 ? game.skillDefs[fighter.getGrowth()].name : "-------";
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,-10,+1"), skillName, 60.0F, 199.0F);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u653b\u6483", 160.0F, 199.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getEquippedAttack()), 208.0F, 199.0F, 4);
                    // Captured species show a fixed green line; others show the size field.
                    if (unitGrid[cursorRow][col].speciesId != -1 && game.species[unitGrid[cursorRow][col].speciesId].isCaptured()) {
                        g.setColor(Graphics.rgb(60, 200, 100));
                        g.drawString(Font.get("10,-16,+1"), "\u6355\u7372\u6e08\u307f", 33.0F, 215.0F);
                    } else {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(Font.get("10,-16,+1"), "\uff7b\uff72\uff7d\uff9e", 33.0F, 215.0F);
                        String[] sizes = {"\u5c0f\u578b", "\u5927\u578b"};
                        g.setColor(Graphics.rgb(255, 255, 255));
                        // unitGrid[cursorRow][col].size indexes a two-entry array and must be 0 or 1.
                        g.drawString(Font.get("10,-10,+1"), sizes[unitGrid[cursorRow][col].size], 60.0F, 215.0F);
                    }
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(Font.get("10,-8,+1"), "\u9632\u5fa1", 160.0F, 215.0F);
                    g.setColor(Graphics.rgb(255, 255, 255));
                    g.drawString(Font.get("10,+16,+1"), String.valueOf(fighter.getDefense()), 208.0F, 215.0F, 4);
                }
                step = 47;
                int savedOriginX = g.getOriginX();
                int savedOriginY = g.getOriginY();
                // The slider area is registered in display coordinates with the origin at 0, using
                // property 786432, whose getter returns viewColumn and whose setter picks a column
                // in the current row; the origin is put back after.
                g.setOrigin(0, 0);
                TouchAreas.add(g, 23, savedOriginX + 5, savedOriginY + 174, 230, 3, 786432,
                        HitParam.of(new int[]{unitGrid[0].length, 1, 786432}));
                g.setOrigin(savedOriginX, savedOriginY);
            } else if (mode == 9 && viewWidth > 240) {
                game.effectSet.draw(g, -160.0F, -46.0F, 12, 0);
                game.effectSet.draw(g, 240.0F, -46.0F, 12, 1);
            }
        } catch (Exception e) {
            // Failures are rethrown as IOException carrying the last step reached.
            throw new IOException("(DRAW EXCEPTION=" + e.toString() + ",err=" + step + ")");
        } finally {
            viewWidth = savedWidth;
            viewHeight = savedHeight;
            g.setOrigin(0, 0);
        }
    }

    /**
     * True when the cell's current occupant is listed in the project's weights; a cell without a
     * project gives false.
     */
    private boolean canPlace(int projectId, int x, int y) {
        Tile[][] grid = game.map.tiles;
        Project project = game.projects[projectId];
        Tile tile = grid[y][x];
        Project occupant = tile.getProject();
        if (occupant == null) {
            return false;
        }
        int[][] path = new int[0][];
        for (int i=0; i<path.length; i+=1) {
            int fi=-1, ti=-1;
            for (int j=0; j<path[i].length; j+=1) {
                if (path[i][j] == projectId) {
                    fi=j;
                }
                if (path[i][j] == occupant.id) {
                    ti=j;
                }
            }
            if (fi != -1 && ti != -1 && fi > ti) {
                return true;
            }
        }
        // An occupant with flag 16384 counts as its count (0 when -1), or as the project of its
        // tile's first history entry when there is one. Example: weights {3, 7} with an occupant
        // counted as 7 give true.
        int id=occupant.id;
        if (occupant.hasFlag(16384)) {
            id = (occupant.count == -1) ? 0 : occupant.count;
            if (tile.history.size() > 0) {
                short[] n = (short[])tile.history.firstElement();
                id = n[0];
            }
        }
        return GameState.indexOf(project.weights, id) != -1;
    }

    /**
     * Key and touch handling for modes 6, 7 and 8. pass is the step index and only step 0 acts;
     * the part sprite animation ticks on every call.
     */
    private void handleInput(int pass) {
        game.partSprites.animations[1].tick();
        int max, maxY;
        // Mode 6 wraps over one extra row for the button bar; mode 7 does not, so keys cannot
        // reach the buttons while a unit is being moved. With 3 rows in mode 6, UP from row 3
        // wraps to 0.
        if (mode == 6||mode == 7) {
            maxY = allyGrid.length ;
            int maxX=3;
            if(mode == 6) maxY++;
            if (pass == 0) { // 座標指定の処理。配置・移動。
                if (pendingTouch >= 0) {
                    // pendingTouch holds row << 8 | column; a row past the grid selects a button
                    // by its column and, in mode 7, also cancels the pending move.
                    slotY = (pendingTouch >> 8) & 0xff;
                    if(slotY<allyGrid.length) slotX=pendingTouch & 0xff;
                    else{
                        if(mode == 7){
                            setMode(6);
                            pickedSlot=null;
                        }
                        buttonCursor =pendingTouch & 0xff;
                    }
                    pendingTouch = -1;
                }
                if (input.isRepeated(Input.UP)) {
                    slotY = (slotY + 1 + maxY) % maxY;
                }
                if (input.isRepeated(Input.DOWN)) {
                    slotY = (slotY - 1 + maxY) % maxY;
                }
                if(slotY<allyGrid.length) {
                    // LEFT raises slotX because higher columns are drawn further left.
                    if (input.isRepeated(Input.LEFT)) {
                        slotX = (slotX + 1 + allyGrid[slotY].length) % allyGrid[slotY].length;
                    }
                    if (input.isRepeated(Input.RIGHT)) {
                        slotX = (slotX - 1 + allyGrid[slotY].length) % allyGrid[slotY].length;
                    }
                }
                else{
                    // On the button bar, LEFT steps buttonCursor down, the opposite of what it
                    // does to slotX in the grid.
                    if (input.isRepeated(Input.LEFT)) {
                        buttonCursor = (buttonCursor -1 + maxX) % maxX;
                    }
                    if (input.isRepeated(Input.RIGHT)) {
                        buttonCursor = (buttonCursor + 1 + maxX) % maxX;
                    }
                }
            }
        }
        else if(mode == 8){
            if (pass == 0) {
                if (pendingTouch >= 0) {
                    cursorRow = (pendingTouch >> 8) & 0xff;
                    if(cursorRow<unitGrid.length) col=pendingTouch & 0xff;
                    pendingTouch = -1;
                }
                // UP raises the row index because higher rows are drawn higher on screen.
                if (input.isRepeated(Input.UP)) {
                    cursorRow = (cursorRow + 1 + unitGrid.length) % unitGrid.length;
                }
                if (input.isRepeated(Input.DOWN)) {
                    cursorRow = (cursorRow - 1 + unitGrid.length) % unitGrid.length;
                }
                // In mode 8 columns grow to the right, so LEFT lowers col.
                if (input.isRepeated(Input.LEFT)) {
                    col = (col - 1 + unitGrid[cursorRow].length) % unitGrid[cursorRow].length;
                }
                if (input.isRepeated(Input.RIGHT)) {
                    col = (col + 1 + unitGrid[cursorRow].length) % unitGrid[cursorRow].length;
                }
                viewColumn = col;
            }
        }
        if (pass == 0) {
            if (input.isPressed(Input.SELECT)) { // 決定。
                // Mode 6: SELECT on a slot picks it and enters mode 7. On the bar, button 1 opens
                // page 21 and button 0 page 50, both given the member ids, and button 2 asks
                // dialog 101, whose acceptance updateMap turns into mode 9.
                if (mode == 6) {
                    if(slotY<allyGrid.length) {
                        pickedSlot = new int[]{slotX, slotY};
                        setMode(7);
                    }
                    else{
                        if(buttonCursor ==1){
                            PageScreen page = new PageScreen(21);
                            Vector vector=new Vector();
                            for(int i=0;i<battleExpedition.members.size();++i){
                                int id=(Integer)battleExpedition.members.elementAt(i);
                                vector.addElement(new Integer(id));
                            }
                            page.entryIds = GameState.toIntArray(vector);
                            showPage(page);
                        }
                        else if(buttonCursor==0){
                            PageScreen page = new PageScreen(50);
                            Vector vector=new Vector();
                            for(int i=0;i<battleExpedition.members.size();++i){
                                int id=(Integer)battleExpedition.members.elementAt(i);
                                vector.addElement(new Integer(id));
                            }
                            page.entryIds = GameState.toIntArray(vector);
                            showPage(page);
                        }
                        else{
                            dialog=PageScreen.ofNameAndTitle("戦闘を開始します","はい\tいいえ");
                            dialog.lastIndex=101;
                            showPage(dialog);
                        }
                    }
                } else if (mode == 7) {
                    if (pickedSlot != null) {
                        // 移動開始位置のユニットと入れ替える。
                        Unit tmp = allyGrid[slotY][slotX];
                        allyGrid[slotY][slotX] = allyGrid[pickedSlot[1]][pickedSlot[0]];
                        allyGrid[pickedSlot[1]][pickedSlot[0]] = tmp;

                        pickedSlot = null;
                    }
                    setMode(6); // 選択画面へ
                }
            } else if (game.isPressed(39)) { // 配置：列ごとから行ごとに変換。
                // Key 39 rebuilds both sides' formations by columns and then allyGrid from them,
                // discarding manual placement.
                game.leftRows = createRows(game.friendlyUnits, 0, columnCount);
                game.rightRows = createRows(game.hostileUnits, 1, columnCount);

                // 配置用の配列を作る。
                allyGrid = new Unit[columnCount][4];
                for (int row = 0; row < game.leftRows.size(); row += 1) {
                    // Rows are taken last first, so with 3 rows element 2 fills allyGrid[0]. There
                    // must be at most columnCount rows with at most 4 slots each.
                    Formation formation = (Formation) game.leftRows.elementAt(game.leftRows.size() - row - 1);
                    for (int j = 0; j < formation.slots.size(); j += 1) {
                        Unit unit = (Unit) formation.slots.elementAt(j);
                        allyGrid[row][j] = unit;
                    }
                }
            } else if (game.isPressed(3)) { // 配置画面に戻す
                pickedSlot = null;
                setMode(6);
            } else if (game.isPressed(38)) {// HQ画面
                // Key 38 resets the mode-8 cursor and builds enemy formations aligned to the used
                // ally rows.
                col = cursorRow = viewColumn = 0;
                game.rightRows = createRowsFromGrid(game.hostileUnits, allyGrid);
                // 最大の縦幅を調べる
                max = 0;
                for (int i = 0; i < game.rightRows.size(); i += 1) {
                    Formation formation = (Formation) game.rightRows.elementAt(i);
                    max = max < formation.slots.size() ? formation.slots.size() : max;
                }
                // 行を作る
                unitGrid = new Unit[allyGrid.length][max];
                for (int i = 0; i < game.rightRows.size(); i += 1) {
                    Formation formation = (Formation) game.rightRows.elementAt(i);
                    for (int j = 0; j < formation.slots.size(); j += 1) {
                        int row = formation.column;
                        // formation.column picks the grid row and must be below allyGrid.length.
                        unitGrid[row][j] = (Unit) formation.slots.elementAt(j);
                    }
                }

                setMode(8);
            }
        }
    }

    /**
     * Draws a frame. Battle and formation modes go to drawScreen. Map modes rebuild the off-screen
     * surfaces when the display size changes, update the header and the cached static layer, queue
     * this frame's tiles, units and marks into mapBuffer in map units, then scale mapBuffer onto
     * the canvas and draw hints, panels, the expedition bar and messages in screen pixels.
     */
    private void paint(Graphics canvas) throws IOException {
        renderStage = 1;
        if (mode == 3 || mode == 6 || mode == 7 || mode == 8 || mode == 9) {
            drawScreen(canvas);
            return;
        }
        renderStage = 2;
        clearPending();
        // cell is the shared scratch array from copyPosition, holding the cursor's cell.
        int[] cell = copyPosition();
        boolean outside = cell[0] < 0 || cell[0] >= game.map.getCols() || cell[1] < 0 || cell[1] >= game.map.getRows();
        boolean showNumbers = !faded;
        renderStage = 3;
        // Surfaces are sized for the widest view, zoom 60: a 240x240 display gives 401x401.
        int texW = display.getWidth() * 100 / 60 + 1;
        int texH = display.getHeight() * 100 / 60 + 1;
        if (mapBuffer == null || mapBuffer.getWidth() != texW || mapBuffer.getHeight() != texH) {
            if (mapBuffer != null) {
                final int oldW = getViewWidth();
                final int oldH = getViewHeight();
                // When the size changes, the camera is shifted using the view size now and the
                // size stored at the last allocation, before the six surfaces are released and
                // recreated.
                if (texW > mapBuffer.getWidth()) {
                    setScroll(cameraX - (oldW - bufferWidth) / 2, (bufferHeight - oldH) / 2 + cameraY);
                } else {
                    setScroll((bufferWidth - oldW) / 2 + cameraX, cameraY - (oldH - bufferHeight) / 2);
                }
            }
            if (mapBuffer != null) {
                mapCanvas.release();
                mapBuffer.release();
                cellCanvas.release();
                cellBuffer.release();
                backCanvas.release();
                backTexture.release();
            }
            // The pixel format of all three buffers follows vars.values[40]: ARGB_8888 when it is 1,
            // RGB_565 otherwise.
            if (game.vars.values[40] == 1) {
                mapBuffer = Image.create(texW, texH, false, Bitmap.Config.ARGB_8888);
                mapCanvas = mapBuffer.getGraphics();
                mapCanvas.setColor(0, 0, 0);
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
                mapCanvas.setColor(0, 0, 0);
                mapCanvas.fillRect(0.0f, 0.0f, texW, texH);
                cellBuffer = Image.create(texW, texH, false, Bitmap.Config.RGB_565);
                cellCanvas = cellBuffer.getGraphics();
                cellBuffer.fill(0, 0, 0, 0);
                backTexture = Image.create(texW, texH, false, Bitmap.Config.RGB_565);
                backCanvas = backTexture.getGraphics();
                backTexture.fill(0, 0, 0, 0);
            }
            bufferWidth = getViewWidth();
            bufferHeight = getViewHeight();
            // clearCache makes redrawChanged repaint the whole static layer into the new buffer.
            clearCache();
        }
        renderStage = 3;
        if (mode == 0 || mode == 3 || mode == 1 || mode == 2 || mode == 4 || mode == 5) {
            // Background layer 17 is drawn oversized and faint while the map is touched, at view
            // size otherwise; mode 0 adds layer 4.
            if (display.isTouching(17)) {
                Engine.drawBackground(canvas, 17, -1000, -1000, 2000, 2000, 0, Filter.create(1, 1).withAlpha(40));
            } else {
                Engine.drawBackground(canvas, 17, 0, 24, MapScreen.viewWidth, MapScreen.viewHeight, 0, Filter.create(1, 1));
            }
            if (mode == 0) {
                Engine.drawBackground(canvas, 4, 0, -200, MapScreen.viewWidth, 234, 22, Filter.preset(32));
            }
            renderStage = 4;
            // The header is rebuilt when the display width changed, brought up to date, and its
            // top 24 rows copied.
            if (display.getWidth() != game.headerImage.getWidth()) {
                buildHeader();
            }
            drawHeader();
            redrawChanged();
            renderStage = 5;
            canvas.drawImage(game.headerImage, 0.0f, 0.0f, 0, 0, game.headerImage.getWidth(), 24);
            final int oldW = MapScreen.viewWidth;
            final int oldH = MapScreen.viewHeight;
            Graphics layer = canvas;
            try {
                // Until the finally block, drawing goes into mapBuffer with viewWidth and
                // viewHeight switched to the view size in map units.
                layer = input.beginDraw(mapCanvas);
                MapScreen.viewWidth = getViewWidth();
                MapScreen.viewHeight = getViewHeight();
                mapBuffer.fill(0, 0, 0, 0);
                // The cached static layer is copied first so the queued records paint over it.
                layer.drawImage(cellBuffer, 0.0f, 24.0f, 0, 24, MapScreen.viewWidth, MapScreen.viewHeight);
                renderStage = 6;
                layer.clipRect(0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight);
                Sprite.resetFrame();
                // offsetX and offsetY turn map pixel positions into buffer positions. The 24 is the
                // header height, so the map rows start below the header.
                final int offsetX = 0 - cameraX;
                final int offsetY = 24 - cameraY;
                // Zone window in 20-unit zones: originX 0, cameraX 45 and a 200-unit view give
                // start column 2 and 11 columns.
                final int zoneX = (game.map.originX + cameraX) / 20;
                final int zoneY = (game.map.originY + cameraY) / 20;
                final int zoneCols = (game.map.originX + cameraX + MapScreen.viewWidth) / 20 - zoneX + 1;
                final int zoneRows = (game.map.originY + cameraY + MapScreen.viewHeight) / 20 - zoneY + 1;
                Project focusProject = null;
                Tile hoverTile = null;
                if (!outside) {
                    hoverTile = game.map.tiles[cell[1]][cell[0]];
                    focusProject = hoverTile.getProject();
                }
                // A hovered cell with state 0 counts as no hover.
                if (hoverTile != null && game.map.getState(hoverTile.col, hoverTile.row) == 0) {
                    hoverTile = null;
                }
                final Tile[][] cells = game.map.tiles;
                final Vector[][] activeArea = game.map.zones;
                renderStage = 7;
                // An unchanged window reuses last frame's list by flagging its tiles again; a new
                // window walks its zones and is recorded.
                if (zoneX == cachedStartX && zoneY == cachedStartY && zoneCols == cachedEndX && zoneRows == cachedEndY) {
                    for (int k = 0; k < visibleCellCount; ++k) {
                        visibleCells[k].visible = true;
                    }
                } else {
                    cachedStartX = zoneX;
                    cachedStartY = zoneY;
                    cachedEndX = zoneCols;
                    cachedEndY = zoneRows;
                    for (int j = 0; j < zoneRows; ++j) {
                        for (int i = 0; i < zoneCols; ++i) {
                            final int ix = zoneX + i;
                            final int iy = zoneY + j;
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
                // Flagged tiles are collected in row-major order into visibleCells, which holds
                // 512.
                visibleCellCount = 0;
                for (int j = 0; j < cells.length; ++j) {
                    for (int i = 0; i < cells[j].length; ++i) {
                        if (cells[j][i].visible) {
                            visibleCells[visibleCellCount] = cells[j][i];
                            ++visibleCellCount;
                        }
                    }
                }
                // Range data is recomputed only when the hovered cell changed and the relevant
                // project has flag 54823040: the hovered tile's project in modes 0, 2 and 5, the
                // build project in modes 1 and 4.
                if (hoverTile != null && (lastHoverX != hoverTile.col || lastHoverY != hoverTile.row)) {
                    Project rangeProject = null;
                    if (mode == 0 || mode == 5 || mode == 2) {
                        rangeProject = hoverTile.getProject();
                    }
                    if (mode == 1 || mode == 4) {
                        rangeProject = game.projects[buildProjectId];
                    }
                    if (rangeProject != null && rangeProject.hasFlag(54823040)) {
                        game.map.computeRange(hoverTile.col, hoverTile.row, 7, moveGrid);
                        lastHoverX = hoverTile.col;
                        lastHoverY = hoverTile.row;
                    }
                }
                renderStage = 9;
                for (int tileIndex = 0; tileIndex < visibleCellCount; ++tileIndex) {
                    final Tile tile = visibleCells[tileIndex];
                    final Project project = tile.getProject();
                    final int col = tile.col;
                    final int row = tile.row;
                    final int tileX = tile.screenX + offsetX;
                    final int tileY = tile.screenY + offsetY;
                    final int cellFlags = game.map.getState(col, row);
                    if (cellFlags != 0) {
                        // Land cells draw project 5's image with the tile's land frame.
                        if (tile.isLand()) {
                            final Project landProject = game.projects[5];
                            final int landFrame = tile.getLandFrame();
                            final int[] rect1 = game.getBounds(game.projectIcons.animations[landProject.imageId], tileX, tileY);
                            if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect1[0], rect1[1], rect1[2], rect1[3])) {
                                addRecord(2, row * 100 + col, tileY + 10, landProject.imageId, landFrame, tileX, tileY);
                            }
                        } else if (project != null) {
                            final Sprite baseSet = getTileRenderer(project);
                            tile.getFrame();
                            final int[] rect2 = game.getBounds(baseSet, tileX, tileY);
                            if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect2[0], rect2[1], rect2[2], rect2[3])) {
                                // The highlight tint applies only when vars.values[31] and
                                // vars.values[40] are both non-zero. Each tint change is paired
                                // with a setBlend(0, 255, 0), the same value the finally block
                                // restores.
                                boolean highlight = cellFlags == 1 || !game.map.connected[row][col];
                                if (game.vars.values[31] == 0 || game.vars.values[40] == 0) {
                                    highlight = false;
                                }
                                if (highlight) {
                                    layer.setBlend(0, 128, 0);
                                }
                                // Projects with flag 2 are already in the static layer and are
                                // skipped here. Depth is tileY + 10 - project.height.
                                if (!project.hasFlag(2)) {
                                    // Tiles with hp from 1 to 39 also get a meter record (case 5)
                                    // just above.
                                    if (tile.hp > 0 && tile.hp < 40) {
                                        addRecord(5, row * 100 + col, tileY + 10 - project.height - 3, project.imageId, 0, tileX, tileY);
                                    }
                                    // Flag-4096 tiles with a frame above 0 stack frame 1, then
                                    // their current frame when it is 3 or more, then frame 2, at
                                    // depths -2, -1 and 0.
                                    if (tile.hasFlag(4096) && tile.getFrame() > 0) {
                                        addRecord(2, row * 100 + col, tileY + 10 - project.height - 2, project.imageId, 1, tileX, tileY);
                                        addRecord(2, row * 100 + col, tileY + 10 - project.height, project.imageId, 2, tileX, tileY);
                                        if (tile.getFrame() >= 3) {
                                            addRecord(2, row * 100 + col, tileY + 10 - project.height - 1, project.imageId, tile.getFrame(), tileX, tileY);
                                        }
                                    }
                                    else {
                                        addRecord(2, row * 100 + col, tileY + 10 - project.height, project.imageId, tile.getFrame(), tileX, tileY);
                                    }
                                }
                                if (highlight) {
                                    layer.setBlend(0, 255, 0);
                                }
                            }
                        }
                        // A popup shows for popupTimer frames while its tile is visible and
                        // numbers are shown; in mode 0 a tile label shows when no popup is active.
                        if (showNumbers) {
                            if (tile.popupValue != -1) {
                                final int addZ = tile.hasFlag(2) ? -15 : -30;
                                final int[] rect3 = game.getBounds(game.uiSprites.animations[8], tileX + 20, tileY + 19 + addZ);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect3[0], rect3[1], rect3[2], rect3[3])) {
                                    addRecord(0, row * 100 + col, tileY + 60, 8, tile.popupValue, tileX + 20, tileY + 19 + addZ);
                                }
                                --tile.popupTimer;
                                if (tile.popupTimer <= 0) {
                                    tile.popupValue = -1;
                                }
                            }
                            else if (mode == 0 && tile.label != -1) {
                                final int addZ2 = tile.hasFlag(2) ? -15 : -30;
                                final int[] rect4 = game.getBounds(game.uiSprites.animations[8], tileX + 20, tileY + 19 + addZ2);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect4[0], rect4[1], rect4[2], rect4[3])) {
                                    addRecord(0, row * 100 + col, tileY + 60, 8, tile.label, tileX + 20, tileY + 19 + addZ2);
                                }
                            }
                        }
                        renderStage = 10;
                        if (hoverTile != null && !faded) {
                            // Marks follow the hovered tile's project in mode 2 or in mode 0 while
                            // the cursor is shown, and the build project in mode 1.
                            Project markProject = null;
                            if ((cursorTimer > 0 && mode == 0) || mode == 2) {
                                markProject = hoverTile.getProject();
                            }
                            if (mode == 1) {
                                markProject = game.projects[buildProjectId];
                            }
                            if (markProject != null) {
                                if (markProject.hasFlag(4227072)) {
                                    // Range and target marks are compared against hoverTile, the
                                    // hovered tile, not the tile being drawn. That is why both calls take
                                    // this tile's col and row.
                                    if (hoverTile != tile && hoverTile.inRange(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, tileY + 10 + 1, 14, 0, tileX, tileY);
                                    }
                                    boolean opposite = markProject.hasFlag(32768) && tile.hasFlag(131072);
                                    if (!opposite) {
                                        opposite = markProject.hasFlag(4194304) && tile.hasFlag(50595968);
                                    }
                                    if (opposite && hoverTile.canAffect(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, tileY + 10 + 1, 1, 0, tileX, tileY);
                                    }
                                } else if (markProject.hasFlag(50595968)) {
                                    if (hoverTile != tile && hoverTile.inRange(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, tileY + 10 + 1, 14, 0, tileX, tileY);
                                    }
                                    boolean opposite = markProject.hasFlag(2048) && tile.hasFlag(4194304);
                                    if (!opposite) {
                                        opposite = markProject.hasFlag(50593920) && tile.hasFlag(4227072);
                                    }
                                    if (opposite && hoverTile.canAffect(tile.col, tile.row)) {
                                        addRecord(3, row * 100 + col, tileY + 10 + 1, 1, 0, tileX, tileY);
                                    }
                                }
                            }
                        }
                        renderStage = 11;
                    }
                }
                renderStage = 12;
                // Graves store position in 1/10000 units, grave[2] lifting them: grave[0] of
                // 1250000 places one at x 125 before the offset.
                for (int ii = 0; ii < game.graves.size(); ++ii) {
                    final int[] grave = (int[])game.graves.elementAt(ii);
                    final int graveX = grave[0] / 10000 + offsetX;
                    final int graveY = (grave[1] - grave[2]) / 10000 + offsetY;
                    final int yTop = grave[1] / 10000 + offsetY + 10;
                    final int graveProjectIndex = game.projects[149].imageId;
                    final int[] rect5 = game.getBounds(game.projectIcons.animations[graveProjectIndex], graveX, graveY);
                    if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect5[0], rect5[1], rect5[2], rect5[3])) {
                        addRecord(2, 0, yTop - 1, graveProjectIndex, 3, graveX, graveY);
                    }
                }
                renderStage = 13;
                // Each unit is updated and queued. Drawn units get a body record and, when lifted,
                // a ground copy (case 12). Hidden units show a portrait box after more than 2
                // consecutive hidden frames, unless side 5, state 10 or 13, or numbers hidden;
                // idleTicks is zeroed first and kept only on such frames.
                for (int ii = 0; ii < game.units.size(); ++ii) {
                    final Unit unit = (Unit)game.units.elementAt(ii);
                    unit.update();
                    final int ux = unit.getScreenX();
                    final int uy = unit.getScreenY();
                    unit.onScreen = false;
                    int idleTicks = unit.idleTicks;
                    unit.idleTicks = 0;
                    if (unit.isDrawn()) {
                        final SpriteSet unitGroup = unit.getSprites();
                        final int unitAnim = unit.getAnimation();
                        final int[] rect6 = game.getBounds(unitGroup.animations[unitAnim], ux + offsetX, uy + offsetY - (int)unit.height);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect6[0], rect6[1], rect6[2], rect6[3])) {
                            addRecord(1, ii, uy + offsetY + 3, unitAnim, unit.frameCounter % unitGroup.animations[unitAnim].getFrameCount(), ux + offsetX, uy + offsetY - (int)unit.height);
                            unit.onScreen = true;
                        }
                        if (unit.height > 0.0f && Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect6[0], rect6[1] + (int)unit.height, rect6[2], rect6[3])) {
                            addRecord(12, ii, uy + offsetY + 2, unitAnim, unit.frameCounter % unitGroup.animations[unitAnim].getFrameCount(), ux + offsetX, uy + offsetY);
                        }
                    } else {
                        final int[] tilePos = game.toCell((int)unit.posX, (int)unit.posY);
                        final int[] mapPos = game.toScreen(tilePos[0], tilePos[1]);
                        if (unit.side != 5 && unit.state != 10 && unit.state != 13 && showNumbers) {
                            ++idleTicks;
                            unit.idleTicks = idleTicks;
                            if (unit.idleTicks > 2 && Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, mapPos[0] + offsetX, mapPos[1] + offsetY - 7, 12, 12)) {
                                final Character unitCharacter = unit.getUnitDef();
                                addRecord(8, ii, mapPos[1] + offsetY + 20, unitCharacter.getPortraitIndex(9), 0, mapPos[0] + offsetX, mapPos[1] + offsetY - 7);
                            }
                        }
                        // State-8 units with progress below 10000 show an indicator that bobs one
                        // pixel every 8 frames.
                        if (unit.state == 8 && unit.progress < 10000) {
                            final int hx = mapPos[0] + offsetX;
                            final int hy = mapPos[1] + offsetY - 12 - unit.timer / 8 % 2 * 1;
                            final int[] hpRect = game.getBounds(game.uiSprites.animations[21], hx, hy);
                            if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, hpRect[0], hpRect[1], hpRect[2], hpRect[3])) {
                                addRecord(3, ii, mapPos[1] + offsetY + 22, 21, 0, hx, hy);
                            }
                        }
                    }
                    // Balloons show in mode 0 only.
                    if (unit.balloon != -1 && mode == 0 && showNumbers) {
                        final int balloonX = ux + offsetX;
                        final int balloonY = uy + offsetY - 16;
                        final int[] rect7 = game.getBounds(game.uiSprites.animations[8], balloonX, balloonY);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, rect7[0], rect7[1], rect7[2], rect7[3])) {
                            addRecord(0, ii, uy + offsetY + 60, 8, unit.balloon, balloonX, balloonY);
                        }
                    }
                }
                renderStage = 14;
                // Active rumors with a cell draw the target's move-set frame and the speaker's
                // portrait, switching portrait pose for 20 of every 80 frames.
                for (int ii = 0; ii < game.rumors.length; ++ii) {
                    final Rumor rumor = game.rumors[ii];
                    if (rumor.state == 0 && rumor.col != -1 && game.map.getState(rumor.col, rumor.row) != 0) {
                        final Tile emoteTile = game.map.tiles[rumor.row][rumor.col];
                        final int pageX = emoteTile.screenX + 20 + offsetX;
                        final int pageY = emoteTile.screenY + 10 + offsetY;
                        final Character speaker = game.characters[rumor.speaker];
                        final Character target = game.characters[rumor.target];
                        final MoveSet moveSet = game.vehicles[target.health % 100];
                        final int pageNo = (moveSet.frames[4] != -1) ? moveSet.frames[4] : moveSet.frames[1];
                        final int[] pageRect = game.getBounds(game.characterSprites.animations[pageNo], pageX, pageY);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, pageRect[0], pageRect[1], pageRect[2], pageRect[3])) {
                            addRecord(14, target.id, pageY + 3, (moveSet.frames[4] != -1) ? moveSet.frames[4] : moveSet.frames[1], 0, pageX, pageY);
                        }
                        final int tag = (animTick % 80 < 20) ? speaker.getPortraitIndex(0) : speaker.getPortraitIndex(1);
                        final int[] tagRect = game.getBounds(game.characterSprites.animations[tag], pageX + 8, pageY + 4 + 2);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, tagRect[0], tagRect[1], tagRect[2], tagRect[3])) {
                            addRecord(14, speaker.id, pageY + 4 + 2 + 3, tag, 0, pageX + 8, pageY + 4 + 2);
                        }
                    }
                }
                renderStage = 15;
                boolean drawCursor = hoverTile != null;
                if (drawCursor) {
                    // In mode 0 the cursor is hidden over state-2 cells whose project lacks flag
                    // 4. In mode 1 the build preview shows for 10 frames of every 20.
                    if (mode == 0) {
                        if (game.map.getState(cell[0], cell[1]) == 2 && focusProject != null && !focusProject.hasFlag(4)) {
                            drawCursor = false;
                        }
                    } else if (mode == 1) {
                        blinkPhase = (blinkPhase + 1) % 20;
                        if (blinkPhase < 10) {
                            // Cell to map position: x = 20*(column - row), y = 10*(column + row);
                            // cell (3, 1) gives (40, 40).
                            final int previewX = cell[0] * 20 - cell[1] * 20;
                            final int previewY = cell[1] * 10 + cell[0] * 10 + offsetY;
                            final Project buildProject = game.projects[buildProjectId];
                            addRecord(2, cell[1] * 100 + cell[0], previewY + 10, buildProject.imageId, buildProject.frameIndex, previewX + offsetX, previewY);
                        }
                    }
                }
                renderStage = 16;
                // With vars.values[33] on, reachable cells get sprite 1 in mode 1, and in modes 2
                // and 4 before a drag anchor is set.
                if (game.vars.values[33] == 1 && (mode == 1 || (mode == 4 && dragStartX == -1) || (mode == 2 && dragStartX == -1))) {
                    for (int row = 0; row < cells.length; ++row) {
                        int markX = 0 - row * 20;
                        int markY = row * 10 + 0;
                        for (int column = 0; column < cells[row].length; ++column) {
                            if (reachable[row][column]) {
                                final int[] mRect = game.getBounds(game.uiSprites.animations[1], markX + offsetX, markY + offsetY);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, mRect[0], mRect[1], mRect[2], mRect[3])) {
                                    addRecord(3, row * 100 + column, markY + offsetY + 10, 1, 0, markX + offsetX, markY + offsetY);
                                }
                            }
                            markX += 20;
                            markY += 10;
                        }
                    }
                }
                renderStage = 17;
                final int[] values = game.vars.values;
                // vars.values[10] of 1 or 3 draws the project with id 12 at (values[4], values[5])
                // raised by values[6], all in 1/10000 units; itemLists[12] must hold a tile, and
                // the last matching project wins.
                if (values[10] == 1 || values[10] == 3) {
                    final Tile hitTile = (Tile)game.map.itemLists[12].firstElement();
                    final int dispX = values[4] / 10000 + offsetX;
                    final int dispY = (values[5] - values[6]) / 10000 + offsetY;
                    final int effectY = values[5] / 10000 + offsetY + 10;
                    int explosionProjectIndex = -1;
                    for (int i = 0; i < game.projects.length; ++i) {
                        if (game.projects[i] != null && game.projects[i].id == 12) {
                            explosionProjectIndex = game.projects[i].imageId;
                        }
                    }
                    addRecord(2, hitTile.row * 100 + hitTile.col, effectY + 10, explosionProjectIndex, 2, dispX, dispY);
                    // values[6] is in the same fixed-point scale as the position. Above 200000 the
                    // whole animation cycles, above 20000 only its first two frames alternate, and
                    // below that nothing is queued.
                    if (values[6] > 200000) {
                        addRecord(3, 0, effectY + 1, 11, animTick % game.uiSprites.animations[11].getFrameCount(), dispX + 18, dispY + 8);
                    } else if (values[6] > 20000) {
                        addRecord(3, 0, effectY + 1, 11, animTick % 2, dispX + 18, dispY + 8);
                    }
                    // Each window maps values[9] to an offset that rises by one every two steps.
                    // At values[9] = 10 the offset is 2, so the two side sprites sit 4 pixels
                    // further apart on each side.
                    if (6 <= values[9] && values[9] < 16) {
                        final int off = (values[9] - 6) / 2;
                        addRecord(3, 0, effectY + 11, 13, off, hitTile.screenX + 20 + offsetX - 6 - off * 2, hitTile.screenY + 8 + off * 1 + offsetY);
                        addRecord(3, 0, effectY + 11, 13, off, hitTile.screenX + 20 + offsetX + 6 + off * 2, hitTile.screenY + 9 + off * 1 + offsetY);
                    }
                    if (7 <= values[9] && values[9] < 17) {
                        final int off = (values[9] - 7) / 2;
                        addRecord(3, 0, effectY + 11, 13, off, dispX + 18, dispY + 12 + off * 2);
                    }
                    if (11 <= values[9] && values[9] < 21) {
                        final int off = (values[9] - 11) / 2;
                        addRecord(3, 0, effectY + 11, 13, off, dispX + 18, off * off * 4 + (dispY + 14));
                    }
                }
                renderStage = 18;
                // Cell cursor: sprite 2 in mode 2, else 0; in mode 1 only in the half of the blink
                // when the preview is hidden.
                if (drawCursor && ((cursorTimer > 0 && game.vars.values[31] == 0 && showNumbers) || mode == 2 || mode == 1 || mode == 4)) {
                    final int tx = cell[0];
                    final int ty = cell[1];
                    if (game.map.isInside(tx, ty) && (mode != 1 || blinkPhase >= 10)) {
                        final int cursorVariant = mode == 2 ? 2 : 0;
                        addRecord(3, ty * 100 + tx, GameState.cellY(tx, ty) + offsetY + 10 + 10, cursorVariant, 0, GameState.cellX(tx, ty) + offsetX, GameState.cellY(tx, ty) + offsetY);
                    }
                }
                // All queued records are sorted and painted onto the map layer.
                flushQueue(0);
                renderStage = 19;
                drawCommands(layer);
                renderStage = 20;
                renderStage = 21;
                // With vars.values[31] and [40] both 1, the drawn on-screen units are queued again
                // and painted translucent over the whole layer.
                if (game.vars.values[31] == 1 && game.vars.values[40] == 1) {
                    clearPending();
                    for (int ii = 0; ii < game.units.size(); ++ii) {
                        final Unit unit = (Unit)game.units.elementAt(ii);
                        if (unit.isDrawn() && unit.onScreen) {
                            final SpriteSet unitSprites = unit.getSprites();
                            final int unitAnim = unit.getAnimation();
                            final int unitX = unit.getScreenX();
                            final int unitY = unit.getScreenY();
                            addRecord(1, ii, unitY + offsetY - 2, unitAnim, unit.frameCounter % unitSprites.animations[unitAnim].getFrameCount(), unitX + offsetX, unitY + offsetY - (int)unit.height);
                        }
                    }
                    flushQueue(0);
                    layer.setBlend(1, 96, 159);
                    drawCommands(layer);
                    layer.setBlend(0, 255, 0);
                }
                renderStage = 22;
                // Markers equal to 1 are drawn at once, above the records, when vars.values[31] or
                // [40] is 0.
                if (game.vars.values[31] == 0 || game.vars.values[40] == 0) {
                    for (int row = 0; row < game.map.markers.length; ++row) {
                        for (int column = 0; column < game.map.markers[row].length; ++column) {
                            if (game.map.markers[row][column] == 1) {
                                final Tile markerTile = game.map.getTile(column, row);
                                final int markerX = markerTile.screenX + offsetX + 20;
                                final int markerY = markerTile.screenY + offsetY + 30;
                                final int[] aRect = game.getBounds(game.uiSprites.animations[19], markerX, markerY);
                                if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, aRect[0], aRect[1], aRect[2], aRect[3])) {
                                    game.uiSprites.draw(layer, markerX, markerY, 19);
                                }
                            }
                        }
                    }
                }
                renderStage = 23;
                // For flag-8 projects mode 1 shows how many more may be placed: a limit of 5 with
                // 3 placed shows <2.
                if (mode == 1) {
                    final int countX = cell[0] * 20 - cell[1] * 20 + offsetX;
                    final int countY = cell[1] * 10 + cell[0] * 10 + offsetY;
                    final Project buildProject = game.projects[buildProjectId];
                    final int count = game.buildLimits[buildProject.id] - game.map.itemLists[buildProject.id].size();
                    if (buildProject.hasFlag(8)) {
                        game.drawValue(layer, 93, "<" + count, countX + 40 + 11, countY - 14, 2, 4);
                    }
                }
                renderStage = 24;
                // Hover highlight. A state-1 cell frames the 3x3 area holding it (column 7 uses 6
                // to 8). Otherwise the tile is redrawn highlighted in mode 0 when vars.values[31]
                // and [40] are 1.
                if (drawCursor && cursorTimer > 0 && selectedUnit == null && showNumbers) {
                    final int tx = cell[0];
                    final int ty = cell[1];
                    game.map.isInside(tx, ty);
                    // drawCursor implies hoverTile is non-null, and hoverTile is set only when the cell
                    // is inside the map, so this indexing is in range.
                    final Project hoverProject = game.map.tiles[ty][tx].getProject();
                    final int hoverX = hoverTile.screenX + offsetX;
                    final int hoverY = hoverTile.screenY + offsetY;
                    final int cellState = game.map.getState(tx, ty);
                    SpriteSet sheet = null;
                    Sprite hoverSprite = null;
                    int tileType = 0;
                    if (cellState != 0) {
                        if (cellState == 1) {
                            final int startX = tx / 3 * 3;
                            final int startY = ty / 3 * 3;
                            for (int dy = 0; dy < 3; ++dy) {
                                for (int dx = 0; dx < 3; ++dx) {
                                    final Tile aroundTile = game.map.tiles[startY + dy][startX + dx];
                                    game.uiSprites.draw(layer, aroundTile.screenX + offsetX, aroundTile.screenY + offsetY, 1, 0);
                                }
                            }
                        } else if (hoverTile.isLand()) {
                            sheet = game.projectIcons;
                            final Project landProject = game.projects[5];
                            hoverSprite = game.projectIcons.animations[landProject.imageId];
                            tileType = hoverTile.getLandFrame();
                            game.getBounds(game.projectIcons.animations[landProject.imageId], hoverX, hoverY);
                        } else if (hoverProject != null) {
                            sheet = getTileSource(hoverProject);
                            hoverSprite = getTileRenderer(hoverProject);
                            tileType = hoverTile.getFrame();
                        }
                    }
                    if (hoverSprite != null) {
                        Sprite.resetFrame();
                        if (mode == 0 && game.vars.values[31] == 1 && game.vars.values[40] == 1) {
                            game.drawHighlighted(layer, hoverX, hoverY, hoverSprite, sheet.palette, tileType, 1, Graphics.rgb(255, 255, 200));
                        }
                    }
                }
                renderStage = 25;
                // The selected unit is redrawn highlighted, flipped like case 1 of drawCommands.
                if (selectedUnit != null && selectedUnit.isDrawn() && showNumbers) {
                    Sprite.resetFrame();
                    final SpriteSet uGroup = selectedUnit.getSprites();
                    final int uAnim = selectedUnit.getAnimation();
                    final int ux = selectedUnit.getScreenX();
                    final int uy = selectedUnit.getScreenY();
                    if (game.vars.values[31] == 1 && game.vars.values[40] == 1) {
                        final Character uChar = selectedUnit.getUnitDef();
                        boolean flip = uChar.hasFlag(4) && uChar.primaryItem != -1 && (selectedUnit.direction == 2 || selectedUnit.direction == 3);
                        game.drawCharacter(layer, ux + offsetX, uy + offsetY - (int)selectedUnit.height, uAnim, selectedUnit.frameCounter % uGroup.animations[uAnim].getFrameCount(), selectedUnit.side, uChar, Graphics.rgb(255, 255, 200), flip);
                    }
                }
                renderStage = 26;
                // Auras advance one frame per paint and are removed after their last frame; the
                // loop runs backwards so removals do not skip entries.
                for (int ii = game.auras.size() - 1; ii >= 0; --ii) {
                    final int[] aura = (int[])game.auras.elementAt(ii);
                    game.uiSprites.animations[10].draw(layer, aura[0] + offsetX, aura[1] + offsetY, game.uiSprites.palette, aura[2]);
                    ++aura[2];
                    if (aura[2] >= game.uiSprites.animations[10].getFrameCount()) {
                        game.auras.removeElementAt(ii);
                    }
                }
                renderStage = 27;
                // Bars over tiles: a guarded tile's bar is hp*20/(baseHp*100) pixels, so hp 5000
                // with baseHp 100 fills 10 of 20; a tile with flag 4194304 but not 2048 and a
                // healer shows rumor progress*20/3000, 10 pixels at 1500.
                if (showNumbers) {
                    for (int tileIndex = 0; tileIndex < visibleCellCount; ++tileIndex) {
                        final Tile tile = visibleCells[tileIndex];
                        final Project project = tile.getProject();
                        final int labelX = tile.screenX + offsetX + 20;
                        final int labelY = tile.screenY + offsetY - 4;
                        if (project != null) {
                            final int projectIndex = tile.getOwnerIndex();
                            if (tile.hasFlag(50593792) && tile.hp > 0) {
                                final Unit guardian = game.findUnitAt(tile);
                                if (guardian != null && (guardian.state == 4 || guardian.state == 3) && projectIndex != -1) {
                                    final int lifeX = labelX - 12;
                                    final int lifeY = labelY - 2;
                                    if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, lifeX, lifeY, 24, 6)) {
                                        game.uiSprites.draw(layer, lifeX, lifeY, 22);
                                        layer.setColor(Graphics.rgb(27, 255, 115));
                                        layer.fillRect(lifeX + 2, lifeY + 2, tile.hp * 20 / (game.unitTypes[projectIndex].baseHp * 100), 2.0f);
                                    }
                                }
                            } else if (!tile.hasFlag(2048) && tile.hasFlag(4194304)) {
                                final Unit healer = game.findUnit(tile.col, tile.row, 4, 6);
                                if (healer != null) {
                                    final Rumor rumor = game.rumors[healer.getUnitDef().id];
                                    final int healX = labelX - 12;
                                    final int healY = labelY - 2;
                                    if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, healX, healY, 24, 6)) {
                                        game.uiSprites.draw(layer, healX, healY, 22);
                                        layer.setColor(Graphics.rgb(27, 255, 115));
                                        final int healFill = rumor.progress * 20;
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
                // Line-build and area-removal cells get sprite 7, frame 4 for a run along a row
                // and 0 for a run along a column.
                if (mode == 4 || (mode == 2 && dragStartX != -1)) {
                    final Vector area = collectDragCells();
                    for (int ii = 0; ii < area.size(); ++ii) {
                        final int[] pt = (int[])area.elementAt(ii);
                        final Tile areaTile = game.map.tiles[pt[1]][pt[0]];
                        final int ux = areaTile.screenX + offsetX;
                        final int uy = areaTile.screenY + offsetY;
                        final int[] aRect = game.getBounds(game.uiSprites.animations[7], ux, uy);
                        if (Geometry.intersects(0, 24, MapScreen.viewWidth, MapScreen.viewHeight, aRect[0], aRect[1], aRect[2], aRect[3])) {
                            game.uiSprites.animations[7].draw(layer, ux, uy, game.uiSprites.palette, pt[2]);
                        }
                    }
                }
                renderStage = 30;
                // Visible flags are cleared for the next frame; the list itself stays for reuse.
                for (int i = 0; i < visibleCellCount; ++i) {
                    visibleCells[i].visible = false;
                }
                if (showNumbers) {
                    game.drawEffects(layer, -offsetX, -offsetY);
                }
                renderStage = 31;
                // Cursor sprite 70 at the cursor point. Frame 1 marks an outside or unreachable
                // cell in build and demolish modes; in mode 0 frame 2 marks a state-1 cell, or a
                // state-2 cell with flag 1048576 when Bits.has(vars.values[18], 16). Mode 1 shows
                // frame 0 while buildProgress runs.
                if (GameState.isFocused(this) && cursorTimer > 0 && !dragging && showNumbers) {
                    if (selectedUnit != null) {
                        game.sprites.draw(layer, (int)selectedUnit.posX + offsetX, (int)(selectedUnit.posY - 16.0f - selectedUnit.height + offsetY), 75);
                    }
                    final int tx = cell[0];
                    final int ty = cell[1];
                    int cursorFrame = 0;
                    if ((mode == 1 || mode == 2 || mode == 4) && (outside || !reachable[ty][tx])) {
                        cursorFrame = 1;
                    }
                    if (mode == 0) {
                        boolean built = false;
                        if (!outside) {
                            if (game.map.getState(tx, ty) == 1) {
                                built = true;
                            }
                            if (game.map.getState(tx, ty) == 2 && game.map.tiles[ty][tx].hasFlag(1048576) && Bits.has(game.vars.values[18], 16)) {
                                built = true;
                            }
                        }
                        if (built) {
                            cursorFrame = 2;
                        }
                    }
                    final int shownFrame = mode == 1 && buildProgress > 0 ? 0 : cursorFrame;
                    game.sprites.draw(layer, game.vars.values[14] + offsetX, game.vars.values[15] + offsetY, 70, shownFrame);
                }
                renderStage = 32;
                Sprite.resetFrame();
                layer.restore();
            }
            finally {
                // Always restore the shared state and composite the off-screen map, even when drawing failed.
                input.endDraw(layer);
                MapScreen.viewWidth = oldW;
                MapScreen.viewHeight = oldH;
                canvas.setBlend(0, 255, 0);
                canvas.clipRect(0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight);
                // With vars.values[40] at 1 a parallax background is drawn in screen pixels behind
                // the map layer: x moves at a sixth and y at a third of the camera, in 120-pixel
                // columns of two 240-pixel images, with filtering off.
                if (game.vars.values[40] == 1) {
                    final boolean filtering = input.isFiltering();
                    input.setFiltering(false);
                    try {
                        final int bgX = (-cameraX - 510) / 6;
                        final int bgY = (-cameraY - 40) / 3;
                        int startBgX = GameState.wrapCoordinate(bgX, 0);
                        int startBgY = GameState.wrapCoordinate(bgY, 0);
                        for (int column = 0; column < 6; ++column) {
                            final int drawX = startBgX % 240 + 0 + column * 120;
                            int drawY = startBgY + 24;
                            if (drawX >= MapScreen.viewWidth + 0) {
                                break;
                            }
                            canvas.drawImage(game.uiSprites.palette[11], drawX, drawY);
                            final Image lower = game.uiSprites.palette[12];
                            drawY += 240;
                            canvas.drawImage(lower, drawX, drawY);
                        }
                    }
                    finally {
                        input.setFiltering(filtering);
                    }
                }
                // The view part of mapBuffer, in map units, is scaled onto the screen area under
                // the header.
                canvas.drawImage(mapBuffer, 0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight, 0, 24, getViewWidth(), getViewHeight());
                canvas.restore();
            }
        }
        canvas.clipRect(0.0f, 24.0f, MapScreen.viewWidth, MapScreen.viewHeight);
        // While a touch is held in a build or demolish mode: four arrows around the cursor cell,
        // full for 20 frames then fading over 20, and edge strips where stepScroll scrolls: above
        // y 48, within 24 pixels of the left or right edge, or near the bottom above the panel.
        if ((mode == 1 || mode == 4 || mode == 2) && display.isTouching(17) && !animating && active) {
            ++hintFrame;
            int alpha = 255;
            if (hintFrame > 20) {
                alpha = Tween.interpolate(255, 0, 20, hintFrame - 20, 0);
            }
            if (alpha > 0) {
                canvas.setBlend(1, alpha);
                final int[] pos = copyPosition();
                final int[] npos = game.cellOrigin(pos[0], pos[1]);
                // Map to screen: (map - camera) * zoom / 100, plus 24 for the header.
                final int nx = (npos[0] + 20 - cameraX) * zoom / 100 + 0;
                final int ny = (npos[1] + 10 - cameraY) * zoom / 100 + 24;
                game.uiSprites.draw(canvas, nx + 60, ny - 30, 25, 0);
                game.uiSprites.draw(canvas, nx + 60, ny + 30, 25, 1);
                game.uiSprites.draw(canvas, nx - 60, ny + 30, 25, 2);
                game.uiSprites.draw(canvas, nx - 60 - 2, ny - 30 - 7, 25, 3);
                canvas.resetBlend();
            }
            final int mx = display.touchX;
            final int my = display.touchY;
            final int sw = MapScreen.viewWidth;
            final int sh = MapScreen.viewHeight - 22;
            if (my < 48) {
                GameState.drawStretched(canvas, 0, 24, game.uiSprites.animations[23], 0, sw, -1);
                game.uiSprites.draw(canvas, sw / 2 + 0, 24.0f, 24, 0);
            }
            if (mx > sw + 0 - 24) {
                GameState.drawStretched(canvas, sw + 0, 24, game.uiSprites.animations[23], 1, -1, sh);
                game.uiSprites.draw(canvas, sw + 0, sh / 2 + 24, 24, 1);
            }
            if (my > sh + 24 - 24) {
                GameState.drawStretched(canvas, 0, sh + 24, game.uiSprites.animations[23], 2, sw, -1);
                game.uiSprites.draw(canvas, sw / 2 + 0, sh + 24, 24, 2);
            }
            if (mx < 24) {
                GameState.drawStretched(canvas, 0, 24, game.uiSprites.animations[23], 3, -1, sh);
                game.uiSprites.draw(canvas, 0.0f, sh / 2 + 24, 24, 3);
            }
        }
        canvas.restore();
        // Bits.has(vars.values[18], 32) adds a counter showing vars.values[19] at the top right.
        if (Bits.has(game.vars.values[18], 32)) {
            final int iconX = display.getWidth() - 60;
            game.sprites.draw(canvas, iconX, 26.0f, 15, 6);
            game.drawValue(canvas, 85, String.valueOf(game.vars.values[19]), iconX + 18, 31, 0);
        }
        renderStage = 33;
        Graphics panel = canvas;
        // Mode 1 panel: the progress line while buildProgress is above 0; on a reachable cell the
        // cell's column and row with the price, red when above funds; otherwise a fixed line.
        if (mode == 1) {
            final String buildName = game.projects[buildProjectId].name;
            final int buildCost = game.projects[buildProjectId].price;
            final int panelRight = GameState.min(display.getWidth(), display.getMargin() * 2 + 240);
            int panelLeft;
            if (AppConfig.getInstance().getLayoutMode() == 2) {
                panelLeft = display.getMargin() + 0;
            } else {
                panelLeft = 0;
            }
            final int panelBottomY = display.getHeight();
            final Graphics frame = game.beginPanel(canvas);
            GameState.drawStretched(frame, panelLeft, panelBottomY - 22, game.sprites.animations[84], 0, panelRight - display.getMargin() * 2, -1);
            panel = game.panelGraphics(frame, 22);
            if (buildProgress > 0) {
                final String msg = StringUtil.replace(localize("<0>\u3092\u5efa\u7bc9\u4e2d\u3067\u3059"), "<0>", buildName);
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString(msg, panelLeft + 8, panelBottomY - 17 + 1);
            } else if (!outside && reachable[cell[1]][cell[0]]) {
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString(StringUtil.replace(StringUtil.replace(localize("\u4f4f\u6240(<0>,<1>)"), "<0>", String.valueOf(cell[0])), "<1>",
                        String.valueOf(cell[1])), panelLeft + 8, panelBottomY - 17 + 1);
                if (buildCost != -1) {
                    final String costText = StringUtil.replace(localize("\u8cbb\u7528 <0>"), "<0>", formatAmount("\u4e07", buildCost));
                    if (buildCost > game.vars.funds[0]) {
                        panel.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        panel.setColor(Graphics.rgb(0, 0, 200));
                    }
                    panel.drawString(costText, panelLeft + 232, panelBottomY - 17 + 1, 4);
                }
            } else {
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString("\u305d\u3053\u306b\u306f\u5efa\u3066\u3089\u308c\u307e\u305b\u3093", panelLeft + 8, panelBottomY - 17 + 1);
            }
        }
        // Mode 2 panel. Without an anchor it names the hovered project with its removal cost, and
        // on an unreachable cell explains flag 8388608 without learned[92], flag 1048576, or an
        // unconnected flag-32 cell. With an anchor the cost is the area sum from sumValueOfKind.
        if (mode == 2) {
            final int panelRight = GameState.min(display.getWidth(), display.getMargin() * 2 + 240);
            int panelLeft = 0;
            if (AppConfig.getInstance().getLayoutMode() == 2) {
                panelLeft = display.getMargin() + 0;
            }
            final int panelBottomY = display.getHeight();
            final Graphics frame = game.beginPanel(panel);
            GameState.drawStretched(frame, panelLeft, panelBottomY - 22, game.sprites.animations[84], 0, panelRight - display.getMargin() * 2, -1);
            panel = game.panelGraphics(frame, 22);
            int demolishCost;
            if (dragStartX == -1) {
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
                    panel.drawString(StringUtil.replace(localize("\u300e<0>\u300f\u3092\u64a4\u53bb"), "<0>", demolishName), panelLeft + 8, panelBottomY - 17 + 1);
                }
                if (demolishTile != null && !reachable[cell[1]][cell[0]]) {
                    if (demolishTile.hasFlag(8388608) && !game.learned[92]) {
                        panel.setColor(Graphics.rgb(0, 0, 0));
                        panel.drawString("\u300e\u68ee\u6797\u306e\u4f10\u63a1\u300f\u3092\u899a\u3048\u3066\u3044\u307e\u305b\u3093",
                                panelLeft + 8, panelBottomY - 17 + 1);
                    } else if (demolishTile.hasFlag(1048576)) {
                        panel.setColor(Graphics.rgb(0, 0, 0));
                        panel.drawString(parseStyle("9,,+1"),
                                "\u63a2\u7d22\u304c\u5b8c\u4e86\u3059\u308b\u3068\u64a4\u53bb\u3055\u308c\u307e\u3059",
                                panelLeft + 8, panelBottomY - 17 + 1);
                    } else if (demolishTile.hasFlag(32)) {
                        final Project demolishPipe = demolishTile.getProject();
                        if (game.map.getState(demolishTile.col, demolishTile.row) == 2 && (demolishPipe.rules.length == 0 || game.meetsConditions(demolishPipe.rules))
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
                demolishCost = sumValueOfKind(removeKind);
            }
            if (demolishCost > 0) {
                final String costText2 = StringUtil.replace(localize("\u8cbb\u7528 <0>"), "<0>", formatAmount("\u4e07", demolishCost));
                if (demolishCost > game.vars.funds[0]) {
                    panel.setColor(Graphics.rgb(200, 0, 0));
                } else {
                    panel.setColor(Graphics.rgb(0, 0, 200));
                }
                panel.drawString(costText2, panelLeft + 232, panelBottomY - 17 + 1, 4);
            }
        }
        // Mode 4 panel: before the anchor, the line naming the project; after it, the second line
        // and the lineBuildCost price, red when above funds.
        if (mode == 4) {
            final String buildName = game.projects[buildProjectId].name;
            final int buildCost = lineBuildCost(buildProjectId);
            final int panelRight = GameState.min(display.getWidth(), display.getMargin() * 2 + 240);
            int panelLeft = 0;
            if (AppConfig.getInstance().getLayoutMode() == 2) {
                panelLeft = display.getMargin() + 0;
            }
            final int panelBottomY = display.getHeight();
            final Graphics frame = game.beginPanel(panel);
            GameState.drawStretched(frame, panelLeft, panelBottomY - 22, game.sprites.animations[84], 0, panelRight - display.getMargin() * 2, -1);
            panel = game.panelGraphics(frame, 22);
            if (dragStartX == -1) {
                panel.setColor(Graphics.rgb(0, 0, 0));
                final String message = StringUtil.replace(localize("\u3069\u3053\u304b\u3089<0>\u3092\u6577\u304d\u307e\u3059\u304b\uff1f"),
                        "<0>", buildName);
                panel.drawString(message, panelLeft + 8, panelBottomY - 17 + 1);
            } else {
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.drawString("\u3069\u3053\u307e\u3067\u6577\u304d\u307e\u3059\u304b\uff1f", panelLeft + 8, panelBottomY - 17 + 1);
                if (buildCost != -1) {
                    final String costText3 = StringUtil.replace(localize("\u8cbb\u7528 <0>"), "<0>", formatAmount("\u4e07", buildCost));
                    if (buildCost > game.vars.funds[0]) {
                        panel.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        panel.setColor(Graphics.rgb(0, 0, 200));
                    }
                    panel.drawString(costText3, panelLeft + 232, panelBottomY - 17 + 1, 4);
                }
            }
        }
        int bottomY = MapScreen.viewHeight + 24;
        renderStage = 34;
        // Only the first expedition is shown. Modes 0 and 1 of the bar also require vars.values[10]
        // to be 2.
        if (game.expeditions.size() > 0 && mode == 0) {
            final Expedition expedition = (Expedition)game.expeditions.firstElement();
            int displayMode = -1;
            if (expedition.phase == 1 && expedition.mode == 2) {
                if (game.vars.values[10] == 2) {
                    displayMode = 0;
                }
            } else if (expedition.phase == 1 && expedition.mode == 4) {
                if (game.vars.values[10] == 2) {
                    displayMode = 1;
                }
            } else if (expedition.mode == 3) {
                displayMode = 2;
            }
            // Bar content: displayMode 0 moves a marker leftward and 1 rightward by
            // distance*287/21600 (10800 in mode 1 gives x 143); displayMode 2 draws mission
            // progress. Expedition mode 3 takes the bar style from the mission's reward.
            if (displayMode != -1) {
                int barStyle = 7;
                Mission mission = null;
                if (displayMode == 2) {
                    mission = expedition.getMission();
                    if (mission != null) {
                        barStyle = mission.reward;
                    }
                }
                final int barBottom = display.getHeight();
                final int barY = barBottom - 24 - 1;
                game.selectBarStyle(barStyle);
                final int panelRight = GameState.min(display.getWidth(), display.getMargin() * 2 + 240);
                int panelLeft;
                if (AppConfig.getInstance().getLayoutMode() == 2) {
                    panelLeft = display.getMargin() + 0;
                } else {
                    panelLeft = 0;
                }
                final int panelMaxX = panelRight - display.getMargin();
                display.getMargin();
                panel.clipRect(panelLeft, barY - 2, panelMaxX - display.getMargin(), barBottom - (barY - 2));
                panel.setColor(Graphics.rgb(0, 0, 0));
                panel.fillRect(panelLeft, barBottom - 24 - 2, panelMaxX - panelLeft, 26.0f);
                for (int stripX = panelLeft; stripX + 240 > 0; stripX -= 240) {
                    game.uiSprites.draw(panel, stripX, barY, 1);
                }
                for (int stripX = panelLeft; stripX < panelMaxX; stripX += 240) {
                    game.uiSprites.draw(panel, stripX, barY, 1);
                }
                if (displayMode != 0 && displayMode != 1 && mission != null) {
                    final int percentNow = mission.getPercent(expedition.elapsed);
                    for (int i = 0; i < mission.steps.size(); ++i) {
                        final Mission step = (Mission)mission.steps.elementAt(i);
                        if (step.status != -1 && step.score <= 0) {
                            // Step markers sit at status percent of 210 pixels plus 15 (status 50
                            // gives 120); frame 1 means passed, 2 within 2 percent ahead, else 0.
                            // Log checkpoints use the same scale.
                            final int stepX = step.status * 210 / 100 + 15;
                            int marker = 0;
                            if (step.status < percentNow) {
                                marker = 1;
                            } else if (step.status - 2 < percentNow) {
                                marker = 2;
                            }
                            game.uiSprites.draw(panel, stepX + panelLeft, barBottom - 3 - 2, 18, marker);
                        }
                    }
                    for (int i = 0; i < expedition.logs.size(); ++i) {
                        int logPercent = (int)((Long)expedition.logs.elementAt(i) * 100L / mission.getTotalTime());
                        final int logX = logPercent * 210 / 100 + 15;
                        int marker = 0;
                        if (logPercent < percentNow) {
                            marker = 1;
                        } else {
                            logPercent -= 2;
                            if (logPercent < percentNow) {
                                marker = 2;
                            }
                        }
                        game.uiSprites.draw(panel, logX + panelLeft, barBottom - 3 - 2, 18, marker);
                    }
                    // The leader's icon sits at elapsed over total time, with other members
                    // trailing 10 pixels apart when vars.values[31] and [40] are 1. Morale above
                    // 100 shows frame 0, below 100 frame 1, and exactly 100 passes frame -1.
                    final int leaderX = (int)(210L * expedition.elapsed / mission.getTotalTime()) + 15;
                    final Character leader = game.characters[expedition.leader];
                    final int pose = (expedition.pose == 2) ? 0 : 1;
                    game.drawCharacterIcon(panel, panelLeft + leaderX, barBottom - 3, leader.getPortraitIndex(pose), expedition.direction, 3, leader);
                    final boolean blinking = expedition.blink < 20 && expedition.blink % 8 >= 4;
                    if (expedition.pose == 2 && !blinking) {
                        game.uiSprites.draw(panel, panelLeft + leaderX + 7, barBottom - 10, 17);
                    }
                    if (game.vars.values[31] == 1 && game.vars.values[40] == 1) {
                        int allyX = leaderX - 10;
                        for (int i = 0; i < expedition.members.size(); ++i) {
                            final int memberId = (Integer)expedition.members.elementAt(i);
                            if (memberId != expedition.leader) {
                                final Character ally = game.characters[memberId];
                                game.drawCharacterIcon(panel, panelLeft + allyX, barBottom - 3, ally.getPortraitIndex(pose), expedition.direction, 3, ally);
                                allyX -= 10;
                            }
                        }
                    }
                    int moraleFrame = -1;
                    if (expedition.morale > 100) {
                        moraleFrame = 0;
                    } else if (expedition.morale < 100) {
                        moraleFrame = 1;
                    }
                    game.uiSprites.draw(panel, panelLeft + 1, barBottom - 14, 20, moraleFrame);
                } else {
                    if (displayMode == 0) {
                        game.uiSprites.draw(panel, panelLeft + 240 - expedition.distance * 287 / 21600, barY + 12, 16, 0);
                    }
                    if (displayMode == 1) {
                        game.uiSprites.draw(panel, panelLeft + 0 + expedition.distance * 287 / 21600, barY + 12, 16, 1);
                    }
                }
                panel.restore();
                bottomY = barBottom - 24;
            }
        }
        renderStage = 35;
        // Messages are clipped above the bar or the build panel.
        if (GameState.isFocused(this) && showNumbers) {
            if (mode == 1 || mode == 4 || mode == 2) {
                bottomY = display.getHeight() - 22;
            }
            panel.clipRect(0.0f, 24.0f, MapScreen.viewWidth, bottomY - 24);
            game.drawMessages(panel, bottomY);
            panel.restore();
        }
        renderStage = 36;
    }

    /**
     * Paint the queued draw commands for this frame. Each command is an int array whose
     * first element is the command type, followed by its parameters.
     */
    private void drawCommands(Graphics canvas) {
        // Records are painted in buffer order, which flushQueue sorted by ascending depth, so
        // deeper values land on top.
        int numCommands = counts[0];
        int[][] list = commandLists[0];
        for (int i = 0; i < numCommands; i++) {
            int[] c = list[i];

            switch (c[0]) {
                case 0: // c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    game.uiSprites.animations[c[3]].draw(canvas, c[5], c[6], game.uiSprites.palette, c[4]);
                    break;
                case 1: { // unit, c[1] = unit index, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    // Sides 2 and 3 flip for a flag-4 definition with a primary item facing 2 or 3
                    // and then get carry markers; other sides flip for side 1, flip back when
                    // fleeing, and stop before the markers.
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    Character unitDef = unit.getUnitDef();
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
                        // One marker per 5 carried, each 6 pixels higher, with frame
                        // min(carried-1, 4)*4 + direction, bobbing a pixel on animation frames 3-5
                        // and 9-11. Carrying 12 gives markers for 12, 7 and 2 with frame bases 16,
                        // 16 and 4.
                        int animFrame = c[4] % unit.getSprites().animations[unit.getAnimation()].getFrameCount();
                        int dy = ((3 <= animFrame) && (animFrame <= 5)) || ((9 <= animFrame) && (animFrame <= 11)) ? 1 : 0;
                        int carried = GameState.getItemCount(unit.carriedResources);
                        int n = 0;
                        while (carried > 0) {
                            Sprite sprite = game.uiSprites.animations[9];
                            sprite.draw(canvas,
                                    c[5], c[6] + dy - (6 * n),
                                    game.uiSprites.palette,
                                    GameState.min(carried - 1, 4) * 4 + unit.direction);
                            carried -= 5;
                            n++;
                        }
                    }
                    break;
                }
                case 2: { // map tile, c[1] = gridY*100 + gridX, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY, c[7] = extra draw parameter or -1
                    final SpriteSet set = (c[3] < 100) ? game.projectIcons : game.projectIconsEx;
                    // c[1] is row*100 + column, so columns must be below 100. Tinting follows the
                    // same rule as paint's highlight.
                    boolean tinted = !((game.map.getState(c[1] % 100, c[1] / 100) != 1) && game.map.connected[c[1] / 100][c[1] % 100]);
                    if ((game.vars.values[31] == 0) || (game.vars.values[40] == 0)) {
                        tinted = false;
                    }
                    if (tinted) {
                        canvas.setBlend(0, 128, 0);
                    }
                    if (c[7] == -1) {
                        set.animations[c[3] % 100].draw(canvas, c[5], c[6], set.palette, c[4]);
                    } else {
                        set.animations[c[3] % 100].drawVariant(canvas, c[5], c[6], set.palette, c[4], c[7]);
                    }
                    if (tinted) {
                        canvas.setBlend(0, 255, 0);
                    }

                    Tile tile = game.map.tiles[c[1] / 100][c[1] % 100];
                    // Flag-32768 tiles with no residents get sprite 12.
                    if (tile.hasFlag(32768) && (tile.residents.size() == 0)) {
                        game.uiSprites.draw(canvas, c[5] + 20, c[6], 12);
                    }
                    // Production bar: progress * part height / level, drawn up from the part's
                    // bottom; height 30, progress 5 and level 10 give 15. def.level must not be 0.
                    if (tile.hasFlag(50593792) && (tile.getCurrentProduct() != -1)) {
                        Project def = tile.getProject();
                        int[] s = getTileRenderer(tile.getProject()).getPart(tile.getFrame(), 0);
                        int bar = (tile.getProgressFor(tile.getCurrentProduct()) * s[5]) / def.level;
                        if (bar > 0) {
                            canvas.setColor(Graphics.rgb(255, 120, 120));
                            canvas.fillRect(c[5] + s[6], c[6] + s[7] + s[5] - bar, s[4], bar);
                        }
                    }
                    break;
                }
                case 3: // c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    game.uiSprites.animations[c[3]].draw(canvas, c[5], c[6], game.uiSprites.palette, c[4]);
                    break;
                case 4: // object, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    game.iconSet.animations[c[3]].draw(canvas, c[5], c[6], game.iconSet.palette, c[4]);
                    break;
                case 5: { // rising meter on a tile, c[1] = gridY*100 + gridX, c[5] = pixelX, c[6] = pixelY
                    Tile tile = game.map.tiles[c[1] / 100][c[1] % 100];
                    // Only hp below 50: the meter is hp*20 tall, clamp((hp - 10)*2, 1, 22) wide,
                    // greener with hp and white above 39, drawn as two clipped copies of sprite 26
                    // at the left and right. hp 20 gives width 20 and green 40.
                    if (tile.hp < 50) {
                        int meter = tile.hp * 20;
                        int width = GameState.clamp(((tile.hp) - 10) * 2, 1, 22);
                        if (meter > 0) {
                            int red = GameState.min(32, 255);
                            int grn = GameState.min(tile.hp * 8 / 20 + 32, 255);
                            int blue = GameState.min(32, 255);
                            if (tile.hp > 39) {
                                grn = red = blue = 255;
                            }
                            canvas.setColor(Graphics.rgb(red, grn, blue));
                            canvas.setClip(c[5] + 8, c[6] + 16 - meter - 20,
                                    width, meter);
                            game.uiSprites.animations[26].draw(canvas, c[5] + 8, c[6] + 8, game.uiSprites.palette, 0);
                            canvas.clearClip();
                            canvas.setClip(c[5] + 32 - width, c[6] + 16 - meter - 20,
                                    width, meter);
                            game.uiSprites.animations[26].draw(canvas, c[5] + 8, c[6] + 8, game.uiSprites.palette, 0);
                            canvas.clearClip();
                        }
                    }
                    break;
                }
                case 6: { // unit, recolored, c[1] = unit index, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    int color = Graphics.rgb(255, 0, 0);
                    game.drawUnitTinted(canvas, c[5], c[6], c[3], c[4], unit.side, unit.getUnitDef(), true, color);
                    break;
                }
                case 7: { // effect sprite, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    // Sprite 11 blends by c[1]: 0 gives yellow weight 255, 1 gives 128, and from
                    // 10 the light weight drops 42 per step, so 12 gives light 171 and yellow 84.
                    // Values 2 to 9 keep light 255 and yellow 0.
                    if (c[3] == 11) {
                        int lightDarkness = 255;
                        int yellowDarkness = 0;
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
                    Sprite.beginEffect();
                    game.effectSet.animations[c[3]].draw(canvas, c[5], c[6], game.effectSet.palette, c[4]);
                    Sprite.endEffect();
                    if (c[3] == 11) {
                        canvas.setBlend(0, 255, 0);
                    }
                    break;
                }
                case 8: { // unit portrait in a framed box
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    canvas.setColor(Graphics.rgb(255, 255, 255));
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
                    // Columns start 10 pixels left of the unit for side 0 and 9 right otherwise,
                    // stepping outward; each shows up to 12 pixels of endurance in black behind hp
                    // in red. Endurance 120 with hp 70 gives three columns: black 12, 12, 4 and
                    // red 12, 4, none.
                    int x = c[5], y = c[6];
                    if (unit.side == 0) {
                        x -= 10;
                    } else {
                        x += 9;
                    }
                    y -= 12;
                    int morale = unit.getUnitDef().endurance;
                    int hp = unit.hp;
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
                    // Projectiles in phase 1 use draw mode 1.
                    boolean shadow = ((Projectile) game.projectiles.elementAt(c[1])).phase == 1;
                    if (shadow) {
                        canvas.setDrawMode(1);
                        GameState.drawSprite(canvas, c[5], c[6], game.iconSet.animations[c[3]], c[4], game.iconSet.palette);
                        canvas.setDrawMode(0);
                    } else {
                        game.iconSet.animations[c[3]].draw(canvas, c[5], c[6], game.iconSet.palette, c[4]);
                    }
                    break;
                }
                case 11: { // unit, c[1] = unit index, c[3] = packed sprite and two parameters, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    // c[3] packs the sprite in the low 16 bits, the first part in bits 24-31 and
                    // the part count in bits 16-23: 0x03020005 is sprite 5, parts 3 and 4.
                    int sprite = c[3] & 0xFFFF;
                    int firstPart = (c[3] & 0xFF000000) >> 24;
                    int partCount = (c[3] & 0x00FF0000) >> 16;
                    boolean flip = (unit.side == 1);
                    if (unit.fleeing) {
                        flip = !flip;
                    }
                    game.drawUnit(canvas, c[5], c[6], sprite, c[4], unit.side, unit.getUnitDef(), firstPart, partCount, false, 0, flip);
                    break;
                }
                case 12: { // unit drawn with an alpha derived from its height
                    Unit unit = (Unit) game.units.elementAt(c[1]);
                    // Alpha is height*2 + 32, clamped: height 40 gives 112. Drawn only when
                    // vars.values[31] and [40] are 1.
                    int alpha = (((int) unit.height) * 2) + 32;
                    alpha = GameState.clamp(alpha, 0, 255);
                    if ((game.vars.values[31] == 1) && (game.vars.values[40] == 1)) {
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
                    game.iconSet.draw(canvas, c[5], c[6], c[3]);
                    game.drawValue(canvas, 90, c[4] + ":", c[5] + 13, c[6] - 17, 0, 4);
                    break;
                }
                case 14: { // character portrait, c[1] = character index, c[3] = sprite, c[4] = frame, c[5] = pixelX, c[6] = pixelY
                    Character cast = game.characters[c[1]];
                    int background = 4;
                    // Characters of kind 2 use background 5, others 4.
                    if (cast.kind == 2) {
                        background = 5;
                    }
                    game.drawCharacterIcon(canvas, c[5], c[6], c[3], c[4], background, cast);
                    break;
                }
                default:
                    break;
            }
        }
    }

	/**
	 * One simulation step; dt is the step index within the frame. It handles the pending dialog's
	 * answer, global events and milestones, then runs the battle turn, the formation keys, or the
	 * map mode logic. It can return false when it stops early for another page or event.
	 */
	private boolean updateMap(int dt) throws IOException {
		boolean result = true;
		viewWidth = display.getWidth();
		viewHeight = display.getHeight() - 24;
		renderStage = 1;
		game.hoverX = -1;
		game.hoverY = -1;
		game.hoverState = 0;
		// Screen id 12 while fighting, otherwise the current mode's id.
		if (mode == 3) {
			game.setScreen(12);
		} else {
			game.setScreen(game.getCurrentMode());
		}
		renderStage = 2;
		if (dialog != null) {
			// Dialog answers are handled only on step 0; finally drops the dialog whatever branch
			// ran.
			if (dt > 0) {
				return result;
			}
			try {
				int eventId = dialog.lastIndex;
				// done 0 is the first answer. Dialog 100 sends the expedition home; dialog 101
				// enters mode 9.
				if (eventId == 100 && dialog.done == 0) {
					dialog.expedition.returnHome();
					return result;
				}
				if (eventId == 101 && dialog.done == 0) {
					setMode(9);
					return result;
				}
				// With done == 0, this charges the summed required gold of the members, resets
				// the elapsed time and fills the log. Any other answer dispatches the expedition.
				if (eventId == 102) {
					Expedition expedition = (Expedition) game.expeditions.firstElement();
					if (dialog.done == 0) {
						int gold = 0;
						for (int i = 0; i < expedition.members.size(); i++) {
							gold += game.characters[((Integer) expedition.members.elementAt(i)).intValue()].getRequiredGold();
						}
						game.spendGold(gold);
						game.recordStat(1, 1, gold);
						game.showEvent(165, null);
						expedition.elapsed = 0;
						expedition.maxRate = 100;
						Mission mission = expedition.getMission();
						if (!mission.hasFlag(8)) {
							long time = expedition.timestamp;
							if (expedition.logs.size() > 0) {
								time = ((Long) expedition.logs.lastElement()).longValue();
							}
							// Log checkpoints are added until there are 4, each
							// getScore()*computeReturnTime() after the previous one, stopping at
							// the mission's total time.
							for (int size = expedition.logs.size(); size < 4; size++) {
								time = expedition.getScore() * Expedition.computeReturnTime() + time;
								if (time >= mission.getTotalTime()) {
									break;
								}
								mission.getTotalTime();
								for (int i = 0; i < expedition.logs.size(); i++) {
									((Long) expedition.logs.elementAt(i)).longValue();
								}
								for (int i = 0; i < mission.steps.size(); i++) {
									int status = ((Mission) mission.steps.elementAt(i)).status;
								}
								expedition.logs.addElement(new Long(time));
							}
						}
						expedition.drops.removeAllElements();
						return result;
					}
					game.showEvent(166, null);
					expedition.returnHome();
					return result;
				}
				if (eventId == 103) {
					// Every unit list is emptied before game.units is replaced, so no unit from the
					// previous board carries over. After this, game.units and mapUnits refer to the
					// same Vector.
					game.units.removeAllElements();
					game.friendlyUnits.removeAllElements();
					game.hostileUnits.removeAllElements();
					game.messages.removeAllElements();
					game.leftRows.removeAllElements();
					game.rightRows.removeAllElements();
					game.units = mapUnits;
					if (dialog.done == 0) {
						// Accepted: the same field is entered again with the loaded data kept.
						// Declined: back to mode 0, overlay disposed, expedition sent home.
						enterStage(battleField.id, stageIndex, true);
					} else {
						setMode(0);
						if (game.overlay != null) {
							game.overlay.dispose();
						}
						game.overlay = null;
						battleExpedition.returnHome();
					}
				} else if (eventId == 104 && dialog.done == 0) {
					// Active units are set to flee before both lists are cleared. The Unit objects
					// themselves stay in game.units.
					for (int i = 0; i < game.friendlyUnits.size(); i++) {
						Unit ally = (Unit) game.friendlyUnits.elementAt(i);
						ally.direction = 3;
						ally.fleeing = true;
						ally.setState(1);
					}
					game.leftRows.removeAllElements();
					game.friendlyUnits.removeAllElements();
					retreating = true;
					setKeyLabels(GameState.softKeyLabels[0], GameState.softKeyLabels[0]);
				}
			} finally {
				dialog = null;
			}
		}
		renderStage = 3;
		// Bits.has(vars.values[18], 2) sets building 22, layer 2, on the first tile of
		// itemLists[147].
		if (Bits.has(game.vars.values[18], 2)) {
			Tile towerTile = (Tile) game.map.itemLists[147].firstElement();
			towerTile.buildingId = 22;
			towerTile.layer = 2;
		}
		// Funds under 500 show event 133 once, then 134 once.
		if (game.vars.funds[0] < 500L) {
			if (!game.hasEvent(133)) {
				game.showEvent(133, null);
			} else if (!game.hasEvent(134)) {
				game.showEvent(134, null);
			}
		}
		if (!game.hasEvent(135) && game.expeditions.size() == 0 && game.getUnitCount() >= 5) {
			game.showEvent(135, null);
		}
		// Every 10 elapsed days raises vars.values[30] and shows event 167 + milestone: at 25 days
		// with 1 stored, milestone 2 gives event 169 with arguments 20 and 2.
		if (game.getElapsedDays() / 10 > game.vars.values[30]) {
			int milestone = game.vars.values[30] + 1;
			game.vars.values[30] = milestone;
			game.showEvent(milestone - 1 + 168, String.valueOf(milestone * 10) + "\t" + milestone);
		}
		// Wraps at Integer.MAX_VALUE.
		animTick = (animTick + 1) % Integer.MAX_VALUE;
		renderStage = 4;
		GameState.refreshAll();
		renderStage = 5;
		// A second step stops while another page is on top; event 100 is shown once before
		// anything else runs.
		if (dt > 0 && board.getTop() != this) {
			result = false;
		} else if (!game.hasEvent(100)) {
			game.showEvent(100, null);
			result = false;
		} else {
			blinkFrame = (blinkFrame + 1) % 40;
			game.updateCursor();
			renderStage = 6;
			if (mode == 3) {
				update(dt);
			} else {
				renderStage = 7;
				if (mode != 6 && mode != 7 && mode != 8) {
					// Mode 9 starts the fight 20 frames after it was entered.
					if (mode == 9 && animTick >= 20) {
						rebuildBoard();
					}
					// SOFT2 toggles vars.values[16] between 0 and 1.
					if (input.isPressed(Input.SOFT2)) {
						game.vars.values[16] = (game.vars.values[16] + 1) % 2;
					}
					renderStage = 8;
					// Glide: six steps interpolate the cursor from (animX, animY) to the followed
					// unit or the tile, keeping the cursor shown; then mode 5 returns to 0 or
					// animating ends.
					if (mode == 5 || animating) {
						int targetX;
						int targetY;
						if (followTarget != null) {
							targetX = (int) followTarget.posX;
							targetY = (int) followTarget.posY - 10;
						} else {
							targetX = cursorTile.screenX + 20;
							targetY = cursorTile.screenY + 10;
						}
						setCursor(Tween.interpolate(animX, targetX, 5, animStep, 0),
								Tween.interpolate(animY, targetY, 5, animStep, 0));
						cursorTimer = 40;
						if (++animStep >= 6) {
							if (mode == 5) {
								setMode(0);
							} else {
								animating = false;
							}
						}
					}
					if (!animating) {
						renderStage = 9;
						if (mode == 0) {
							renderStage = 10;
							// Mode 0 handles commands first; the rest of the step waits while
							// commands remain or the mode changed.
							processCommand();
							renderStage = 11;
							// If commands are still queued, or processCommand changed the mode, the
							// simulation waits for a later frame.
							if (commands.size() > 0 || mode != 0) {
								return result;
							}
							renderStage = 12;
							// Assignments with a target hour wait until vars.values[3]/3600 equals
							// it, then count down one per step; at 0 the assignment is removed and
							// its town entered, ending the step.
							for (int i = 0; i < game.assignments.size(); i++) {
								Assignment request = (Assignment) game.assignments.elementAt(i);
								if (request.target != -1) {
									// waits for the requested hour
									if (game.vars.values[3] / 3600 != request.target) {
										continue;
									}
									request.target = -1;
								}
								request.count--;
								if (request.count <= 0) {
									game.assignments.removeElementAt(i);
									game.enterTown(game.findTown(request.id), true, request.label, request.state);
									return false;
								}
							}
							renderStage = 13;
							if (dt == 0) {
								// Sound channels stop on step 0.
								game.sounds.channels[0].stop();
								game.sounds.channels[1].stop();
							}
							int[] dayValues = game.vars.values;
							int[] monthValues = game.vars.values;
							int[] yearValues = game.vars.values;
							int[] timeValues = game.vars.values;
							// Each step advances the clock 240 units.
							advanceTime(240, dt);
							renderStage = 14;
							// end of the trial period
							if (game.vars.values[0] > 0 && game.vars.values[1] >= 2 && game.vars.values[2] >= 3
									&& game.vars.values[3] + 240 >= 86400) {
								showPage(PageScreen.fromLines(0, "おつかれさまでした。\nここでLite版は終了となります", null));
								showPage(PageScreen.fromLines(0, "なお製品版では年数制限なく心ゆくまでゲームが遊べ、惑星のすみずみまで開拓できます。", null));
								showPage(PageScreen.fromLines(0, "このあと正式版のサイトにアクセスすることが出来ます。", null));
								dialog = PageScreen.fromLines(0, "それではまた会いましょう。", null);
								dialog.lastIndex = 105;
								return showPage(dialog);
							}
							// Once, tracked by vars.values[35], when vars.values[0], [1] and [2]
							// reach 15, 2 and 3 with the day about to roll: save value 14 set,
							// autosave, event 152 and page 13.
							if (game.vars.values[35] == 0 && game.vars.values[0] >= 15 && game.vars.values[1] >= 2
									&& game.vars.values[2] >= 3 && game.vars.values[3] + 240 >= 86400) {
								game.vars.values[35] = 1;
								game.saveRecord.values[14] = 1;
								game.autoSave();
								game.showEvent(152, game.vars.names[0] + "\t15");
								return showPage(new PageScreen(13));
							}
							renderStage = 15;
							// vars.values[22] counts down; with no queued events a roll is tried,
							// waiting 60 steps after success and 20 after failure.
							game.vars.values[22]--;
							if (game.vars.values[22] <= 0 && game.eventQueue.size() == 0) {
								if (game.tryRoll(true, true)) {
									game.vars.values[22] = 60;
								} else {
									game.vars.values[22] = 20;
								}
							}
							renderStage = 16;
							// The skill in vars.values[20] completes after 600 steps: when
							// canUse(1) is false and its type is not 2 its stock rises, otherwise
							// setSkillState marks it; both clear the counters.
							if (game.vars.values[20] != -1) {
								Skill skill = game.skills[game.vars.values[20]];
								game.vars.values[21]++;
								if (game.vars.values[21] >= 600) {
									if (!skill.canUse(1) && skill.type != 2) {
										String message = StringUtil.replace(Lang.get("『<co=000080><0></co>』が完成しました"),
												"<0>", skill.name);
										game.showMessage(0, message);
										game.stock[skill.id]++;
									} else {
										String message = StringUtil.replace(Lang.get("『<co=000080><0></co>』の開発が完了"),
												"<0>", skill.name);
										game.showMessage(0, message);
										game.setSkillState(skill.id, false);
									}
									game.vars.values[20] = -1;
									game.vars.values[21] = 0;
								}
							}
							renderStage = 17;
							// Moods in mode 2 count stress down; at 0 it resets to
							// getRecoveryValue() and an intruder may spawn.
							for (int i = 0; i < game.moods.length; i++) {
								Mood planet = game.moods[i];
								if (planet.mode == 2) {
									planet.stress--;
									if (planet.stress <= 0) {
										planet.stress = planet.getRecoveryValue();
										int spawned = 0;
										for (int j = 0; j < game.units.size(); j++) {
											Unit unit = (Unit) game.units.elementAt(j);
											if (unit.side == 5 && unit.getUnitDef().planet == planet.id) {
												spawned++;
											}
										}
										// New intruders appear only while fewer than
										// getColorIndex() of this planet's side-5 units exist.
										if (spawned < planet.getColorIndex()) {
											// Spawn choice: the first eligible tile with an open
											// destination; if none, a random tile with flag
											// 2097152 as destination and a diagonal neighbour,
											// clamped to the map, as start. With neither, event
											// 155 shows once.
											Tile[] spawnSites = game.getEligibleTiles();
											Tile spawnSite = null;
											Tile destination = null;
											for (int j = 0; j < spawnSites.length; j++) {
												destination = game.findOpenTile(spawnSites[j].col, spawnSites[j].row);
												if (destination != null) {
													spawnSite = spawnSites[j];
													break;
												}
											}
											Tile[] occupied;
											Tile startTile;
											if (spawnSite == null && (occupied = game.map.findTiles(2097152)).length > 0) {
												destination = occupied[GameState.random(occupied.length)];
												int neighborX = GameState.clamp(destination.col + GameState.random(2) * 2 - 1, 0,
														game.map.getCols() - 1);
												int neighborY = GameState.clamp(destination.row + GameState.random(2) * 2 - 1, 0,
														game.map.getRows() - 1);
												startTile = game.map.tiles[neighborY][neighborX];
											} else {
												startTile = spawnSite;
											}
											if (startTile != null) {
												// Intruders start 100 high at the start tile,
												// descend, then walk to the destination.
												Unit intruder = new Unit(5, planet.base);
												int[] pos = game.screenPosition(startTile.col, startTile.row);
												intruder.setState(1);
												intruder.posX = pos[0];
												intruder.posY = pos[1];
												intruder.height = 100.0F;
												intruder.targetTile = spawnSite;
												intruder.queueDescend(50, 3);
												intruder.moveToTile(3, destination.col, destination.row);
												game.units.addElement(intruder);
											} else if (!game.hasEvent(155)) {
												game.showEvent(155, null);
											}
										}
									}
								}
							}
							renderStage = 18;
							// All units act, then all update, then every tile updates.
							for (int i = 0; i < game.units.size(); i++) {
								((Unit) game.units.elementAt(i)).act(-1);
							}
							renderStage = 19;
							for (int i = 0; i < game.units.size(); i++) {
								((Unit) game.units.elementAt(i)).update(-1);
							}
							renderStage = 20;
							Tile[][] grid = game.map.tiles;
							for (int i = 0; i < grid.length; i++) {
								for (int j = 0; j < grid[i].length; j++) {
									grid[i][j].update();
								}
							}
							renderStage = 21;
							// Timers add rate [3] to value [2] and end when [2] reaches 1000000;
							// the backward loop keeps removals from skipping.
							for (int i = game.timers.size() - 1; i >= 0; i--) {
								int[] timer = (int[]) game.timers.elementAt(i);
								timer[2] += timer[3];
								if (timer[2] / 10000 >= 100) {
									game.timers.removeElementAt(i);
								}
							}
							renderStage = 22;
							// Step 0 of mode 0: scrolling drops the selection and picks the first
							// moving status-3 unit whose 24x30 box holds the cursor; without
							// scrolling, a visible cursor picks one the same way.
							if (dt == 0 && mode == 0) {
								cooldown--;
								if (stepScroll()) {
									selectedUnit = null;
									dragging = false;
									int x = game.vars.values[14];
									int y = game.vars.values[15];
									for (int i = 0; i < game.units.size(); i++) {
										Unit unit = (Unit) game.units.elementAt(i);
										Character character = unit.getUnitDef();
										if (unit.isMoving() && character.status == 3 && Geometry.contains((int) unit.posX - 12,
												(int) (unit.posY - 22.0F - unit.height), 24, 30, x, y)) {
											selectedUnit = unit;
											break;
										}
									}
									if (selectedUnit != null) {
										cooldown = 6;
									}
								} else if (!dragging && cursorTimer > 0) {
									int x = game.vars.values[14];
									int y = game.vars.values[15];
									Unit unit = null;
									for (int i = 0; i < game.units.size(); i++) {
										Unit candidate = (Unit) game.units.elementAt(i);
										Character character = candidate.getUnitDef();
										if (candidate.isMoving() && character.status == 3 && Geometry.contains((int) candidate.posX - 12,
												(int) (candidate.posY - 22.0F - candidate.height), 24, 30, x, y)) {
											unit = candidate;
											break;
										}
									}
									if (unit != null) {
										selectedUnit = unit;
										cooldown = 6;
									}
								}
								if (dragging) {
									if (selectedUnit == null) {
										dragging = false;
									} else {
										setCursor((int) selectedUnit.posX, (int) (selectedUnit.posY - 10.0F - selectedUnit.height));
									}
								}
								// SELECT opens page 25 for a selected unit, else page 19 for a
								// state-2 cell or page 24 for the area of a state-1 cell (cell
								// divided by 3).
								if (input.isPressed(Input.SELECT)) {
									if (selectedUnit != null) {
										PageScreen page = new PageScreen(25);
										page.selectedUnit = selectedUnit;
										return showPage(page);
									}
									int[] coordinates = copyPosition();
									if (game.map.isInside(coordinates[0], coordinates[1])) {
										int cellType = game.map.getState(coordinates[0], coordinates[1]);
										if (cellType == 2) {
											PageScreen page = new PageScreen(19);
											page.selectedTile = game.map.tiles[coordinates[1]][coordinates[0]];
											return showPage(page);
										}
										if (cellType == 1) {
											PageScreen page = new PageScreen(24);
											page.selectedTile = game.map.tileAt(coordinates[0] / 3, coordinates[1] / 3);
											return showPage(page);
										}
									}
								}
							}
						} else if (mode == 1) {
							// Mode 1: buildProgress counts down and is cleared when the cursor
							// leaves the last built cell.
							if (buildProgress > 0) {
								buildProgress--;
							}
							if (dt == 0) {
								stepScroll();
								int[] coordinates = copyPosition();
								if (buildProgress > 0 && (coordinates[0] != lastBuildX || coordinates[1] != lastBuildY)) {
									buildProgress = 0;
								}
								if (input.isPressed(Input.SELECT)) {
									Project project = game.projects[buildProjectId];
									String description = project.name;
									// Checks run in order: outside or state-0 cells do nothing,
									// then unexplored, unconnected, unreachable and unaffordable
									// cells each show a page and stop.
									boolean outOfView = coordinates[1] < 0 || reachable.length <= coordinates[1]
											|| coordinates[0] < 0 || reachable[0].length <= coordinates[0];
									boolean notOnLand = false;
									if (!outOfView) {
										notOnLand = game.map.getState(coordinates[0], coordinates[1]) == 0;
									}
									if (!outOfView && !notOnLand) {
										if (game.map.getState(coordinates[0], coordinates[1]) != 2) {
											return showPage(PageScreen.ofName("未制圧の区画です"));
										}
										if (!game.map.connected[coordinates[1]][coordinates[0]]
												&& canPlace(buildProjectId, coordinates[0], coordinates[1])) {
											return showPage(PageScreen.ofName("陸地がつながっていないため\nそこには建てられません"));
										}
										if (!reachable[coordinates[1]][coordinates[0]]) {
											return showPage(PageScreen.ofName("そこには建てられません"));
										}
										if (project.price > game.vars.funds[0]) {
											return showPage(PageScreen.ofName("資金が足りません"));
										}
										game.spendGold(project.price);
										game.recordStat(1, 2, project.price);
										// snapshotAppeal before placeTile and showAppealChanges
										// after it mark the tiles whose appeal changed.
										snapshotAppeal();
										Tile tile = game.map.tiles[coordinates[1]][coordinates[0]];
										// The replaced project and stage are pushed to the tile's
										// history unless the tile has flag 16384.
										if (tile.getProjectIndex() != -1 && !tile.hasFlag(16384)) {
											tile.history.insertElementAt(new short[] {(short) tile.getProjectIndex(), (short) tile.getStage()}, 0);
										}
										game.map.placeTile(buildProjectId, coordinates[0], coordinates[1], false);
										EffectRegistry.getInstance().spawn(effectLayer, 3, 0, 0, new int[] {coordinates[0], coordinates[1], buildProjectId});
										// A flag-8 project at its build limit ends mode 1;
										// otherwise prepareBuild recomputes reachable for the
										// changed map.
										if (game.projects[buildProjectId].hasFlag(8)
												&& game.buildLimits[buildProjectId] <= game.map.itemLists[buildProjectId].size()) {
											setMode(0);
										} else {
											prepareBuild(buildProjectId);
										}
										lastBuildX = coordinates[0];
										lastBuildY = coordinates[1];
										buildProgress = 40;
										showAppealChanges();
									}
								} else if (game.isPressed(3)) {
									setMode(0);
								}
							}
						} else if (mode == 2) {
							if (dt == 0) {
								stepScroll();
								if (input.isPressed(Input.SELECT)) {
									int[] coordinates = copyPosition();
									boolean error;
									// With an anchor, every drag cell whose project id is
									// removeKind is cleared for the summed cost; refused only when
									// the cost is positive and above funds.
									if (dragStartX != -1) {
										int cost = sumValueOfKind(removeKind);
										if (cost > 0 && cost > game.vars.funds[0]) {
											error = true;
										} else {
											snapshotAppeal();
											game.spendGold(cost);
											game.recordStat(1, 2, cost);
											Vector cutList = collectDragCells();
											for (int i = 0; i < cutList.size(); i++) {
												int[] position = (int[]) cutList.elementAt(i);
												Tile tile = game.map.tiles[position[1]][position[0]];
												if (tile.getProject().id == removeKind) {
													Battlefield.clearTile(tile);
												}
											}
											clearCache();
											showAppealChanges();
											error = false;
										}
									} else {
										boolean outOfView = coordinates[1] < 0 || reachable.length <= coordinates[1]
												|| coordinates[0] < 0 || reachable[0].length <= coordinates[0];
										boolean notOnLand = false;
										if (!outOfView) {
											notOnLand = game.map.getState(coordinates[0], coordinates[1]) == 0;
										}
										if (!outOfView && !notOnLand && reachable[coordinates[1]][coordinates[0]]) {
											Tile tile = game.map.tiles[coordinates[1]][coordinates[0]];
											Project project = tile.getProject();
											// Flag-16384 projects other than 46 start an area
											// removal anchored here; others are removed singly
											// after the same funds check.
											if (project.hasFlag(16384) && project.id != 46) {
												// start of an area removal
												removeKind = project.id;
												dragStartX = coordinates[0];
												dragStartY = coordinates[1];
												error = false;
											} else {
												int cost = tile.getRemovalCost();
												if (cost > 0 && cost > game.vars.funds[0]) {
													error = true;
												} else {
													snapshotAppeal();
													game.spendGold(cost);
													game.recordStat(1, 2, cost);
													Battlefield.clearTile(tile);
													clearCache();
													showAppealChanges();
													error = false;
												}
											}
										} else {
											error = false;
										}
									}
									if (error) {
										return showPage(PageScreen.ofName("資金が足りません"));
									}
								} else if (game.isPressed(3)) {
									setMode(0);
								}
							}
						} else if (mode == 4 && dt == 0) {
							stepScroll();
							int[] coordinates = copyPosition();
							if (input.isPressed(Input.SELECT)) {
								String description = game.projects[buildProjectId].name;
								boolean outOfView = coordinates[1] < 0 || reachable.length <= coordinates[1]
										|| coordinates[0] < 0 || reachable[0].length <= coordinates[0];
								if (!outOfView && game.map.getState(coordinates[0], coordinates[1]) == 0) {
									outOfView = true;
								}
								// Mode 4 uses two taps. The first anchors the area on a kind-2
								// cell, and the second pays lineBuildCost and places the tile on
								// every selectable cell.
								if (dragStartX == -1) {
									if (!outOfView) {
										if (game.map.getState(coordinates[0], coordinates[1]) != 2) {
											return showPage(PageScreen.ofName("探索が終わっていません"));
										}
										dragStartX = coordinates[0];
										dragStartY = coordinates[1];
										setKeyLabels(GameState.softKeyLabels[0], GameState.softKeyLabels[47]);
									}
								} else {
									int cost = lineBuildCost(buildProjectId);
									if (cost > game.vars.funds[0]) {
										return showPage(PageScreen.ofName("資金が足りません"));
									}
									game.spendGold(cost);
									game.recordStat(1, 2, cost);
									snapshotAppeal();
									Vector cutList = collectDragCells();
									for (int i = 0; i < cutList.size(); i++) {
										int[] position = (int[]) cutList.elementAt(i);
										Tile tile = game.map.tiles[position[1]][position[0]];
										tile.getProject();
										if (isTileSelectable(game.projects[buildProjectId].id, tile.col, tile.row)) {
											if (tile.getProjectIndex() != -1 && !tile.hasFlag(16384)) {
												tile.history.insertElementAt(new short[] {(short) tile.getProjectIndex(), (short) tile.getStage()}, 0);
											}
											game.map.placeTile(buildProjectId, position[0], position[1], false);
											EffectRegistry.getInstance().spawn(effectLayer, 3, 0, 0, new int[] {position[0], position[1], buildProjectId});
										}
									}
									prepareBuild(buildProjectId);
									showAppealChanges();
								}
							} else if (game.isPressed(3)) {
								setMode(0);
							} else if (game.isPressed(47)) {
								game.closeEvent(100);
								dragStartX = -1;
								dragStartY = -1;
								setKeyLabels(GameState.softKeyLabels[0], GameState.softKeyLabels[3]);
							}
						}
						// Global keys on step 0: 8 main menu, 7 page 10, 36 zoom toggle, 40
						// placement frames with a hint.
						if (dt == 0) {
							if (game.isPressed(8)) {
								return showPage(mainMenu);
							}
							if (game.isPressed(7)) {
								return showPage(new PageScreen(10));
							}
							if (game.isPressed(36)) {
								switchView();
							} else if (game.isPressed(40)) {
								// toggles the yellow frames on the placeable cells
								game.vars.values[33] = (game.vars.values[33] + 1) % 2;
								if (game.vars.values[33] == 1) {
									if (mode != 1 && mode != 4) {
										game.showHint(0, "撤去出来る場所に黄枠を表示します", 100, 10, 44, 0);
									} else {
										game.showHint(0, "建築出来る場所に黄枠を表示します", 100, 10, 44, 0);
									}
								} else {
									game.closeEvent(100);
								}
							}
						}
						renderStage = 23;
						game.flush();
						renderStage = 24;
					}
				} else {
					handleInput(dt);
				}
			}
		}
		return result;
	}

    /**
     * applyLayout runs before mode changes and reads stageIndex for mode 3. animTick restarts and
     * any dialog is dropped.
     */
    private void setMode(int newMode)
    {
        applyLayout(newMode);
        animTick = 0;
        dialog = null;
        mode = newMode;
    }

    /**
     * Clamps the focus point so that a 6-cell block starting there stays inside the battlefield,
     * then centres the camera on it within the field. With left 0 and width 30, an x of 27 becomes
     * 24. If the field is shorter than the view, the final min wins and cameraY ends up above top.
     */
    private void setCursor(int x, int y)
    {
        battle.Battlefield battlefield = game.map;
        int right = battlefield.left + battlefield.width;
        int bottom = battlefield.top + battlefield.height;
        game.vars.values[14] = GameState.clamp(x, battlefield.left, right - 6);
        game.vars.values[15] = GameState.clamp(y, battlefield.top, bottom - 6);
        cameraX = GameState.clamp(game.vars.values[14] - getViewWidth() / 2, battlefield.left, right - getViewWidth());
        cameraY = GameState.max(game.vars.values[15] - getViewHeight() / 2, battlefield.top);
        cameraY = GameState.min(cameraY, bottom - getViewHeight());
    }

    /**
     * Each row of modeSoftKeys holds the mode's two soft-key commands, left and right, looked up in
     * GameState.softKeyLabels. A null row leaves the soft keys unchanged.
     */
    private void applyLayout(int layoutMode)
    {
        // layoutMode must be 0 to 9, the rows of modeSoftKeys.
        int keys[] = modeSoftKeys[layoutMode];
        if (keys != null)
        {
            int left = keys[0];
            int right = keys[1];
            // Mode 3 can replace the left key with 45 or 46, depending on values[36].
            if (layoutMode == 3 && game.missions[stageIndex].parent.hasFlag(8) && game.vars.values[38] == 1)
                left = game.vars.values[36] != 1 ? 46 : 45;
            setKeyLabels(GameState.softKeyLabels[left], GameState.softKeyLabels[right]);
        }
    }

    /**
     * Advances the clock 240 units per call and runs time-driven state: calendar rollover, counter
     * resets, monthly upkeep, the launch and descent sequence in vars.values[10], the first
     * expedition's progress and events, and the spawn timers twice a day.
     */
    private void advanceTime(int step, int dt) throws IOException
    {
        int previousDayTime = game.vars.values[3];
        int previousYear = game.vars.values[0];
        int previousMonth = game.vars.values[1];
        int previousDay = game.vars.values[2];
        // vars.values[3] counts 0..86399 within a day; vars.values[2] wraps at 4 into [1], which
        // wraps at 12 into [0]. 86300 becomes 140 on the next day.
        game.vars.values[3] += 240;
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
        // Counter tables reset with their period: [0] daily, [1] monthly, [2] yearly.
        if (previousDay != game.vars.values[2])
            dayChanged = true;
        if (previousDay != game.vars.values[2])
        {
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
            for (int i = 0; i < game.counters[2].length; i++)
            {
                for (int j = 0; j < game.counters[2][i].length; j++)
                    game.counters[2][i][j] = 0L;

            }

        }
        // Each new month charges getMonthlyUpkeep when positive and logs it.
        if (previousMonth != game.vars.values[1])
        {
            int upkeep = game.getMonthlyUpkeep();
            if (upkeep > 0)
            {
                game.spendGold(upkeep);
                game.recordStat(1, 3, upkeep);
                String message = Lang.get("\u7dad\u6301\u8cbb\u304c <0> \u3072\u304b\u308c\u307e\u3057\u305f");
                message = StringUtil.replace(message, "<0>", formatAmount("\u4e07", upkeep));
                game.showMessage(0, message);
            }
        }
        battle.Expedition expedition;
        if (game.expeditions.size() > 0)
            expedition = (battle.Expedition)game.expeditions.firstElement();
        else
            expedition = null;
        // A setting-up expedition (phase 1, mode 1) moves to mode 2 once every found member is in
        // state 10.
        if (expedition != null && expedition.phase == 1 && expedition.mode == 1)
        {
            boolean allReady = true;
            for (int i = 0; i < expedition.members.size(); i++)
            {
                int memberId = ((Integer)expedition.members.elementAt(i)).intValue();
                battle.Unit member = game.findUnit(memberId);
                if (member != null && member.state != 10)
                    allReady = false;
            }

            if (allReady)
            {
                game.finishSetup();
                expedition.mode = 2;
            }
        }
        // vars.values[10] of 1: height [6] grows by speed [7], which grows by a third plus 500
        // each step (3000 becomes 4500); when [5] - [6] drops below -1200000 it becomes 2 and the
        // expedition enters mode 2. An expedition must exist then.
        if (game.vars.values[10] == 1)
        {
            game.vars.values[6] += game.vars.values[7];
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
            // State 3 descends: below 0 the tile is reset and state 4 begins; under 300000 the
            // speed rises by 900 up to -5000, under 1400000 by 5000 up to -20000. -30000 at
            // 1000000 becomes -25000.
            game.vars.values[6] += game.vars.values[7];
            if (game.vars.values[6] < 0)
            {
                ((battle.Tile)game.map.itemLists[12].firstElement()).setStage(0);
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
            // State 4 counts vars.values[8] down, then lands: start script, members placed at the
            // spawn point 10 ticks apart, recruits from successful missions, expedition removed
            // and state back to 0.
            game.vars.values[8]--;
            if (game.vars.values[8] <= 0)
            {
                applyStartScript();
                battle.Tile tile = (battle.Tile)game.map.itemLists[12].firstElement();
                int around[][][] = game.map.tilesAround(tile.col, tile.row);
                battle.Tile destinations[] = game.map.findTiles(32768);
                destinations = game.filterTiles(destinations, around, false);
                int delay = 0;
                for (int i = 0; i < expedition.members.size(); i++)
                {
                    int memberId = ((Integer)expedition.members.elementAt(i)).intValue();
                    battle.Unit member = game.findUnit(memberId);
                    if (member != null)
                    {
                        int spawn[] = game.spawnPoint(tile.col, tile.row);
                        member.posX = spawn[0];
                        member.posY = spawn[1];
                        member.actionQueue.removeAllElements();
                        if (member.progress > 0)
                            member.progress = 0;
                        member.queueTimer(delay);
                        member.queueAnimation(1);
                        member.queueEffect(3);
                        member.cancelOrders(false);
                        // Members start 10 ticks apart. delay is not advanced for the units spawned
                        // below, so they all share the delay that follows the last member.
                        delay += 10;
                    }
                }

                if (expedition.phase == 1)
                {
                    for (int i = 0; i < expedition.schedules.size(); i++)
                    {
                        int schedule[] = (int[])expedition.schedules.elementAt(i);
                        if (schedule[0] != -1)
                        {
                            // Missions with minLevel set and result 1 add a side-3 unit for that
                            // character, homed in the first free tile among destinations, or
                            // finding the nearest tile when none is free.
                            Mission mission = game.missions[schedule[0]];
                            if (mission.minLevel != -1 && schedule[1] == 1)
                            {
                                int characterId = mission.minLevel;
                                battle.Tile freeTile = null;
                                for (int j = 0; j < destinations.length; j++)
                                {
                                    if (destinations[j].residents.size() > 0)
                                        continue;
                                    freeTile = destinations[j];
                                    break;
                                }

                                battle.Unit recruit = new battle.Unit(3, characterId);
                                int spawn[] = game.spawnPoint(tile.col, tile.row);
                                recruit.posX = spawn[0];
                                recruit.posY = spawn[1];
                                recruit.homeTile = freeTile;
                                if (freeTile != null)
                                    freeTile.residents.addElement(recruit);
                                game.units.addElement(recruit);
                                recruit.setState(10);
                                recruit.queueTimer(delay);
                                recruit.queueDelay(9, 20);
                                recruit.queueAnimation(1);
                                recruit.queueMoveTo((int)recruit.posX - 8, (int)recruit.posY + 4, recruit.getRange());
                                recruit.queueTimer(20);
                                recruit.actionQueue.addElement(new int[] {
                                    Unit.ORDER_ARRIVE
                                });
                                recruit.queueEffect(3);
                                if (freeTile != null)
                                    recruit.moveTo(0, freeTile.col, freeTile.row, 0, -1);
                                else
                                    recruit.findNearestTile();
                            }
                        }
                    }

                }
                game.expeditions.removeElement(expedition);
                game.vars.values[10] = 0;
            }
        }
        if (expedition != null)
        {
            // A returning expedition (phase 0 or 2, mode 1) enters mode 3 once every found member
            // is in state 13.
            if ((expedition.phase == 0 || expedition.phase == 2) && expedition.mode == 1)
            {
                boolean allReturned = true;
                for (int i = 0; i < expedition.members.size(); i++)
                {
                    int memberId = ((Integer)expedition.members.elementAt(i)).intValue();
                    battle.Unit member = game.findUnit(memberId);
                    if (member != null && member.state != 13)
                        allReturned = false;
                }

                if (allReturned)
                    expedition.mode = 3;
            }
            if (expedition.state == 0)
            {
                // Mode 2 in phase 1 waits 21600 units of elapsed time while vars.values[10] is 2,
                // then enters mode 3.
                if (expedition.mode == 2)
                {
                    if (expedition.phase == 1 && game.vars.values[10] == 2)
                    {
                        expedition.elapsed += 240;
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
                    // Progress gains getPower()*speed/100*240 per step, capped at the mission's
                    // total time.
                    long gain = (long)expedition.getPower() * expedition.speed / 100L * 240L;
                    long previousProgress = expedition.progress;
                    long previousPercent = (expedition.progress * 100L) / mission.getTotalTime();
                    long newProgress = GameState.min(gain + expedition.progress, mission.getTotalTime());
                    long newPercent = (100L * newProgress) / mission.getTotalTime();
                    expedition.progress = newProgress;
                    if (dt == 0)
                    {
                        Character leader = game.characters[expedition.leader];
                        SpriteSet sprites = game.characterSprites;
                        SpriteSet sheet = leader.hasFlag(4) ? game.characterSprites : sprites;
                        expedition.frame = (expedition.frame + 1) % sheet.animations[game.characters[expedition.leader].getPortraitIndex(1)].getFrameCount();
                    }
                    game.vars.values[27] = expedition.leader;
                    // events bound to a progress percentage fire when that percentage is crossed
                    boolean triggered = false;
                    for (int i = 0; i < mission.steps.size(); i++)
                    {
                        Mission event = (Mission)mission.steps.elementAt(i);
                        // A step with status s fires when previousPercent <= s < newPercent and
                        // its score is 0 or less: going from 28 to 31 percent fires 30. Flag 1
                        // undoes this step's progress.
                        if (event.status == -1 || event.score > 0 || previousPercent > event.status || event.status >= newPercent)
                            continue;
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
                        for (int i = 0; i < expedition.logs.size(); i++)
                        {
                            long mark = ((Long)expedition.logs.elementAt(i)).longValue();
                            if (previousProgress <= mark && mark < newProgress)
                            {
                                checkpoint = i;
                                break;
                            }
                        }

                        // Passing a checkpoint picks a random unseen untimed event within its
                        // level cap and unlocks; with dependencies, period d covers elapsed
                        // percent 30d to 30d+29 of 172800, so elapsed 86400 (50) matches d = 1. At
                        // vars.values[26] of -2 or less only rewards of 0 or more qualify. The
                        // checkpoint is consumed only when an event is picked.
                        if (checkpoint != -1)
                        {
                            Vector candidates = new Vector();
                            for (int i = 0; i < mission.steps.size(); i++)
                            {
                                Mission event = (Mission)mission.steps.elementAt(i);
                                if (event.status == -1 && (event.maxLevel == -1 || event.score < event.maxLevel) && game.meetsConditions(event.unlocks))
                                {
                                    if (event.dependencies.length != 0)
                                    {
                                        int elapsedPercent = (expedition.elapsed * 100) / 172800;
                                        boolean inPeriod = false;
                                        for (int j = 0; j < event.dependencies.length; j++)
                                        {
                                            if (event.dependencies[j] * 30 <= elapsedPercent && elapsedPercent < event.dependencies[j] * 30 + 30)
                                            {
                                                inPeriod = true;
                                                break;
                                            }
                                        }

                                        if (!inPeriod)
                                            continue;
                                    }
                                    if (game.vars.values[26] > -2 || event.reward >= 0)
                                    {
                                        boolean fresh = true;
                                        for (int j = 0; j < expedition.seenEvents.size(); j++)
                                        {
                                            if (((Integer)expedition.seenEvents.elementAt(j)).intValue() == event.id)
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
                                expedition.logs.removeElementAt(checkpoint);
                            }
                        }
                    }
                    // mission.elapsed keeps the best progress reached.
                    if (expedition.progress > mission.elapsed)
                        mission.elapsed = expedition.progress;
                    // Completion returns home; phase 0 opens and recalculates the area, shows
                    // events and runs landmark scripts for it, then refreshStatus; phase 2
                    // uncovers the area.
                    if (expedition.state == 0 && expedition.progress == mission.getTotalTime())
                    {
                        expedition.returnHome();
                        if (expedition.phase == 0)
                        {
                            Mission completed = expedition.getMission();
                            game.map.openArea(expedition.areaX, expedition.areaY);
                            game.map.recalculate();
                            game.map.updateRoutes();
                            game.map.recalculate();
                            game.map.refreshTiles();
                            game.map.updateBorders();
                            clearCache();
                            game.showEvent(125, game.map.areaNames[expedition.areaY][expedition.areaX]);
                            if (expedition.areaX == 0 && expedition.areaY == 0)
                                game.showEvent(124, null);
                            if (!game.hasEvent(141) && game.map.itemLists[12].size() > 0)
                                game.showEvent(141, null);
                            if (completed.target == 6 && !game.hasEvent(150))
                                game.showEvent(150, null);
                            for (int i = 0; i < game.landmarks.length; i++)
                            {
                                if (game.landmarks[i].kind == 0)
                                {
                                    int areaX = game.landmarks[i].x / 3;
                                    int areaY = game.landmarks[i].y / 3;
                                    if (expedition.areaX == areaX && expedition.areaY == areaY)
                                        game.runScript(game.landmarks[i].script, false, null, 0);
                                }
                            }

                            refreshStatus();
                        } else
                        if (expedition.phase == 2)
                        {
                            battle.Battlefield.uncover(game.map.tileAt(expedition.areaX, expedition.areaY));
                            if (!game.hasEvent(139))
                                game.showEvent(139, expedition.getMission().getTitle());
                        }
                        if (expedition.phase == 0 || expedition.phase == 2)
                        {
                            // Topics gain level: the mission's own topic +100 with its cooldown
                            // cleared, others +33 only with cooldown 0 and otherwise lose one
                            // cooldown, each capped at maxLevel; topics with maxLevel 0 are
                            // skipped.
                            Topic topic = mission.getTopic();
                            if (topic != null)
                            {
                                for (int i = 0; i < game.topics.length; i++)
                                {
                                    Topic other = game.topics[i];
                                    if (other.maxLevel != 0)
                                    {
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
                        // After 172800 units without completion, the members' required gold is
                        // asked through dialog 102 when affordable; otherwise the expedition
                        // returns.
                        int totalCost = 0;
                        for (int i = 0; i < expedition.members.size(); i++)
                            totalCost += game.characters[((Integer)expedition.members.elementAt(i)).intValue()].getRequiredGold();

                        game.vars.values[27] = expedition.leader;
                        game.showEvent(112, expedition.getMission().getTitle() + "\t" + game.characters[expedition.leader].name);
                        if (totalCost <= game.vars.funds[0])
                        {
                            game.showEvent(163, GameState.formatNumber(totalCost));
                            dialog = PageScreen.ofNameAndTitle(StringUtil.replace(Lang.get("<0>\u3092\u652f\u6255\u3044\n\u63a2\u7d22\u3092\u7d9a\u884c\u3057\u307e\u3059"),
                                    "<0>", formatAmount("\u4e07\u5186", totalCost)), "\u306f\u3044\t\u3044\u3044\u3048");
                            dialog.lastIndex = 102;
                            showPage(dialog);
                        } else
                        {
                            game.showEvent(164, GameState.formatNumber(totalCost));
                            expedition.returnHome();
                        }
                    }
                } else
                if (expedition.mode == 4)
                {
                    // Mode 4 in phase 1 returns after 21600 units while vars.values[10] is 2; in
                    // other phases it returns at once with a page, the start script and all
                    // expeditions removed.
                    boolean returned = false;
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
                        showPage(PageScreen.withLevel(5));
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
                // An event waits 40 steps, then resolves: triggers run; met failure conditions run
                // penalties and record result 0 unless flag 2; otherwise effects run, or a recruit
                // page (dialog 100) opens for minLevel characters.
                expedition.timer++;
                if (expedition.timer >= 40)
                {
                    Mission event = game.missions[expedition.pendingEvents[0]];
                    String missionName = expedition.getMission().getTitle();
                    String text = missionName + "\t" + game.characters[expedition.leader].name + "\t" + game.vars.names[0];
                    event.finished = true;
                    game.currentEventId = event.id;
                    game.eventActive = 1;
                    if (!event.hasFlag(4))
                        game.showEvent(112, text);
                    if (event.triggers.length > 0)
                        game.runScript(event.triggers, false, text, 0);
                    boolean resolved;
                    if (event.failures.length > 0 && game.meetsConditions(event.failures))
                    {
                        game.runScript(event.penalties, false, text, 0);
                        if (!event.hasFlag(2))
                            expedition.addSchedule(event.id, 0);
                        resolved = false;
                    } else
                    {
                        if (event.minLevel == -1)
                        {
                            game.runScript(event.effects, false, text, 0);
                            if (!event.hasFlag(2))
                            {
                                event.score++;
                                expedition.addSchedule(event.id, 1);
                            }
                            else
                            {
                                // A flag-2 event is a battle on the field its effect row {20, field}
                                // names (as Mission.getLinkedUnit reads it); the battle records it.
                                for (int k = 0; k < event.effects.length; k++)
                                    if (event.effects[k][0] == 20)
                                        enterStage(event.effects[k][1], event.id, false);
                            }
                        } else
                        {
                            Character recruit = game.characters[event.minLevel];
                            if (recruit.status == 0)
                                recruit.setStatus(1);
                            String recruitText = missionName + "\t" + recruit.name;
                            game.runScript(event.effects, false, recruitText, 0);
                            game.showEvent(107, recruitText);
                            dialog = new PageScreen(35);
                            dialog.lastIndex = 100;
                            dialog.resident = recruit;
                            dialog.expedition = expedition;
                            dialog.mission = event;
                            showPage(dialog);
                        }
                        resolved = true;
                    }
                    game.eventActive = 0;
                    // Resolved events move vars.values[26] up for positive and down for negative
                    // rewards; unresolved flag-1 events send the expedition home.
                    if (resolved)
                    {
                        if (event.reward > 0)
                            game.vars.values[26]++;
                        else
                        if (event.reward < 0)
                            game.vars.values[26]--;
                    } else
                    if (event.hasFlag(1))
                        expedition.returnHome();
                    expedition.state = 0;
                }
            }
        }

        // On a new day or when crossing 43200, spawn timers reset: free flag-50593920 tiles get 10
        // and 80, unoccupied flag-54823040 tiles get 6 and 40 unless a neighbour has flag 0x4000.
        if (previousDay != game.vars.values[2] || previousDayTime < 43200 && 43200 <= game.vars.values[3])
        {
            battle.Tile spawnTiles[] = game.map.findTiles(50593920);
            for (int i = 0; i < spawnTiles.length; i++)
            {
                if (spawnTiles[i].isOccupied() || spawnTiles[i].getOwnerIndex() != -1)
                    continue;
                spawnTiles[i].spawnCooldown = 10;
                spawnTiles[i].spawnWait = 80;
            }
            
            battle.Tile patrolTiles[] = game.map.findTiles(54823040);
            for (int i = 0; i < patrolTiles.length; i++)
            {
                if (patrolTiles[i].isOccupied())
                    continue;
                boolean keepTimers = false;
                for (int j = 0; j < GameState.neighborOffsets.length; j++)
                {
                    int neighborX = patrolTiles[i].col + GameState.neighborOffsets[j][0];
                    int neighborY = patrolTiles[i].row + GameState.neighborOffsets[j][1];
                    if (!game.map.isInside(neighborX, neighborY) || !game.map.tiles[neighborY][neighborX].hasFlag(0x4000))
                        continue;
                    keepTimers = true;
                    break;
                }

                if (!keepTimers)
                {
                    patrolTiles[i].spawnCooldown = 6;
                    patrolTiles[i].spawnWait = 40;
                }
            }

        }
    }

    /**
     * Returns the occupied grid unit whose slot box holds the screen point. Boxes are 50x25 around
     * each slot, widened 25 pixels outward on the outer rows and columns. For 3 rows on a 240x240
     * screen, row 1 column 1 spans (115, 96) to (165, 121).
     */
    private battle.Unit unitAt(int x, int y)
    {
        int originX = (Screen.getWidth() - 240) / 2;
        int originY = (Screen.getHeight() - 240) / 2;
        int baseX = originX + 175 + allyGrid.length * 10;
        for (int row = 0; row < allyGrid.length; row++)
        {
            for (int column = 0; column < allyGrid[row].length; column++)
            {
                int cellX = baseX - (row * 15 + column * 50);
                int cellY = originY + 143 - row * 24;
                if (allyGrid[row][column] != null)
                {
                    int extraHeight = 0;
                    if (row == 0)
                        extraHeight = 25;
                    int offsetY = 0;
                    // A single row is treated as the last row, so its box extends upward.
                    if (row == allyGrid.length - 1)
                    {
                        offsetY = -25;
                        extraHeight = 25;
                    }
                    int extraWidth = 0;
                    if (column == 0)
                        extraWidth = 25;
                    int offsetX = 0;
                    if (column == allyGrid[row].length - 1)
                    {
                        offsetX = -25;
                        extraWidth = 25;
                    }
                    extraWidth += 50;
                    extraHeight += 25;
                    if (Geometry.intersects((cellX - 25) + offsetX, (cellY - 23) + offsetY, extraWidth, extraHeight, x, y, 1, 1))
                        return allyGrid[row][column];
                }
            }

        }
        return null;
    }

    /**
     * Sorts the used records by depth, only when there are any.
     */
    private void flushQueue(int index) {
        if (counts[0] > 0) {
            sortByColumn(commandLists[0], 0, counts[0] - 1);
        }
    }

    /**
     * Sum of the project's appeal over selectable drag cells: 4 such cells at 30 give 120.
     */
    private int lineBuildCost(int projectId) {
        Vector vector = collectDragCells();
        int total = 0;
        for (int i = 0; i < vector.size(); i++) {
            int[] pos = (int[]) vector.elementAt(i);
            Tile tile = game.map.tiles[pos[1]][pos[0]];
            tile.getProject();
            if (isTileSelectable(game.projects[projectId].id, tile.col, tile.row)) {
                total += game.projects[projectId].appeal;
            }
        }
        return total;
    }

    /**
     * Like unitAt, but empty slots count, slots sit 5 pixels higher and outer slots widen by 40;
     * returns {column, row} or null.
     */
    private int[] findTileAt(int px, int py) {
        int left = (display.getWidth() - 240) / 2;
        int top = (display.getHeight() - 240) / 2;
        int baseX = left + 175 + allyGrid.length * 10;
        for (int row = 0; row < allyGrid.length; row++) {
            for (int col = 0; col < allyGrid[row].length; col++) {
                int cellX = baseX - (row * 15 + col * 50);
                int cellY = top + 143 - row * 24 - 5;
                int extraHeight = 0;
                if (row == 0) {
                    extraHeight = 40;
                }
                int offsetY;
                if (row == allyGrid.length - 1) {
                    offsetY = -40;
                    extraHeight = 40;
                } else {
                    offsetY = 0;
                }
                int extraWidth = col == 0 ? 40 : 0;
                int offsetX;
                if (col == allyGrid[row].length - 1) {
                    extraWidth = 40;
                    offsetX = -40;
                } else {
                    offsetX = 0;
                }
                extraWidth += 50;
                extraHeight += 25;
                if (Geometry.intersects(offsetX + (cellX - 25), cellY - 23 + offsetY, extraWidth, extraHeight, px, py, 1, 1)) {
                    return new int[]{col, row};
                }
            }
        }
        return null;
    }

    /**
     * Sum of the removal costs of drag cells whose cell type equals type.
     */
    private int sumValueOfKind(int type) {
        Vector vector = collectDragCells();
        int total = 0;
        for (int i = 0; i < vector.size(); i++) {
            int[] pos = (int[]) vector.elementAt(i);
            Tile tile = game.map.tiles[pos[1]][pos[0]];
            if (tile.getCellType() == type) {
                total += tile.getRemovalCost();
            }
        }
        return total;
    }

    /**
     * Clamps the camera into the map, then puts the cursor at the view centre; setCursor does the
     * reverse.
     */
    private void setScroll(int x, int y) {
        Battlefield map = game.map;
        int mapRight = map.left + map.width;
        int mapBottom = map.top + map.height;
        cameraX = GameState.clamp(x, map.left, mapRight - getViewWidth());
        cameraY = GameState.max(y, map.top);
        cameraY = GameState.min(cameraY, mapBottom - getViewHeight());
        game.vars.values[14] = cameraX + getViewWidth() / 2;
        game.vars.values[15] = cameraY + getViewHeight() / 2;
    }

    private void setScale(int value) {
        // The range is getMinScale() to 200; nothing changes when the clamped value equals zoom.
        this.zoomRange[0] = getMinScale();
        this.zoomRange[1] = 200;
        int[] zoomRange = this.zoomRange;
        int clamped = GameState.clamp(value, zoomRange[0], zoomRange[1]);
        if (clamped != zoom) {
            int oldWidth = getViewWidth();
            int oldHeight = getViewHeight();
            zoom = clamped;
            // keep the view centred while zooming
            setScroll(cameraX - (getViewWidth() - oldWidth) / 2, cameraY - (getViewHeight() - oldHeight) / 2);
            clearCache();
        }
    }

    /**
     * Turns allyGrid into battle formations: one left formation per non-empty row, right
     * formations aligned by createRowsFromGrid, then both sides renumbered 0, 1, 2 in order so
     * empty rows vanish. Saves the layout, fills each unit's currentValue from mana and enters
     * mode 3.
     */
    private void rebuildBoard() throws IOException {
        int unitIndex = 0;
        game.leftRows.removeAllElements();
        for (int row = 0; row < allyGrid.length; row++) {
            Formation formation = new Formation();
            formation.slots = new Vector<>();
            for (int col = 0; col < allyGrid[row].length; col++) {
                if (allyGrid[row][col] != null) {
                    Unit unit = allyGrid[row][col];
                    unit.squad = formation;
                    formation.slots.addElement(unit);
                }
            }
            if (formation.slots.size() != 0) {
                formation.row = 0;
                formation.column = row;
                formation.side = 0;
                formation.layout();
                game.leftRows.addElement(formation);
            }
        }
        game.rightRows = createRowsFromGrid(game.hostileUnits, allyGrid);
        for (int i = 0; i < game.leftRows.size(); i++) {
            Formation formation = (Formation) game.leftRows.elementAt(i);
            formation.column = i;
            formation.layout();
        }
        for (int i = 0; i < game.rightRows.size(); i++) {
            Formation formation = (Formation) game.rightRows.elementAt(i);
            formation.column = i;
            formation.layout();
        }
        savePlacement();
        for (; unitIndex < game.units.size(); unitIndex++) {
            Unit unit = (Unit) game.units.elementAt(unitIndex);
            unit.currentValue = unit.getUnitDef().mana;
        }
        setMode(3);
    }

    // Stored as "<stage id>\t<col>,<row>,<unit id>&..."
    private void savePlacement() throws IOException {
        // Example record: 12\t0,0,5&1,0,7. Stored in saveRecord.names[placementSlot + 6] and saved
        // at once.
        String text = "";
        for (int row = 0; row < allyGrid.length; row++) {
            for (int col = 0; col < allyGrid[row].length; col++) {
                if (allyGrid[row][col] != null) {
                    if (text.length() > 0) {
                        text = text + "&";
                    }
                    text = text + col + "," + row + "," + allyGrid[row][col].getUnitDef().id;
                }
            }
        }
        game.saveRecord.names[GameState.placementSlot + 6] = battleField.id + "\t" + text;
        game.save();
    }

    /**
     * Applies the saved layout only for the same field id and the same unit count, with every id
     * found among friendlyUnits; otherwise allyGrid is left alone. Saved positions must fit
     * columnCount rows of 4.
     */
    private boolean loadPlacement() {
        boolean loaded = false;
        String saved = game.saveRecord.names[GameState.placementSlot + 6];
        if (saved.length() != 0) {
            String[] parts = StringUtil.split(saved, "\t");
            if (parts.length >= 2 && Integer.parseInt(parts[0]) == battleField.id) {
                String[] records = StringUtil.split(parts[1], "&");
                if (records.length == game.friendlyUnits.size()) {
                    int[][] positions = new int[records.length][2];
                    Unit[] units = new Unit[records.length];
                    for (int i = 0; i < records.length; i++) {
                        String[] fields = StringUtil.split(records[i], ",");
                        positions[i] = new int[]{Integer.parseInt(fields[0]), Integer.parseInt(fields[1])};
                        int id = Integer.parseInt(fields[2]);
                        int j = 0;
                        int found;
                        while (true) {
                            if (j >= game.friendlyUnits.size()) {
                                found = 0;
                                break;
                            }
                            Unit unit = (Unit) game.friendlyUnits.elementAt(j);
                            if (unit.getUnitDef().id == id) {
                                units[i] = unit;
                                found = 1;
                                break;
                            }
                            j++;
                        }
                        if (found == 0) {
                            return loaded;
                        }
                    }
                    allyGrid = new Unit[columnCount][4];
                    for (int i = 0; i < positions.length; i++) {
                        allyGrid[positions[i][1]][positions[i][0]] = units[i];
                    }
                    loaded = true;
                }
            }
        }
        return loaded;
    }

    /**
     * Handles the first queued command: 1 opens an entry page, 0 shows an event, 3 glides to tile
     * (command[1], command[2]) as column and row, 4 places the cursor, 5 is dropped. Type 2 sets
     * faded and goes on to the next command; the others end the call.
     */
    private void processCommand() throws IOException {
        while (commands.size() > 0) {
            int[] command;
            if (commands.size() == 0) {
                command = null;
            } else {
                command = (int[]) commands.firstElement();
            }
            int type = command[0];
            if (type == 1) {
                showEntry(Entries.get(command[1]));
                commands.removeElementAt(0);
                break;
            }
            if (type == 0) {
                game.showEvent(command[1], game.vars.names[0]);
                commands.removeElementAt(0);
                break;
            }
            if (type == 2) {
                faded = command[1] == 1;
                commands.removeElementAt(0);
                continue;
            }
            if (type == 3) {
                startMoveTo(game.map.tiles[command[2]][command[1]]);
                commands.removeElementAt(0);
            } else if (type == 4) {
                selectTile(command[1], command[2], false);
                commands.removeElementAt(0);
            } else if (type == 5) {
                commands.removeElementAt(0);
            }
            break;
        }
    }

    /**
     * Moves the cursor by keys or edge touches, or continues a fling. Speed grows with hold time,
     * 3, 6 then 12 per step, while diagonals use 4, 8 or 10 across and half that down. Returns
     * true when the cursor moved or a fling ran.
     */
    private boolean stepScroll() {
        int dy;
        int diagonalStep;
        if (scrollHoldTicks <= 3) {
            dy = 3;
            diagonalStep = 4;
        } else if (scrollHoldTicks <= 20) {
            dy = 6;
            diagonalStep = 8;
        } else {
            dy = 12;
            diagonalStep = 10;
        }
        boolean up = input.isKeyDown(Input.UP);
        boolean down = input.isKeyDown(Input.DOWN);
        boolean left = input.isKeyDown(Input.LEFT);
        boolean right = input.isKeyDown(Input.RIGHT);
        int edgeScroll;
        // touching near the screen edges scrolls like the direction keys
        if (!up && !down && !left && !right && (mode == 1 || mode == 4 || mode == 2) && display.isTouching(17) && !animating && active) {
            int touchX = display.touchX;
            int touchY = display.touchY;
            int width = MapScreen.viewWidth;
            int bottom = viewHeight - 22;
            if (touchY < 48) {
                up = true;
            }
            width += 0;
            if (touchX > width - 24) {
                right = true;
            }
            if (touchY > bottom + 24 - 24) {
                down = true;
            }
            if (touchX < 24) {
                left = true;
            }
            // Edge scrolling moves cursor and camera together, where keys recentre the view
            // through setCursor.
            edgeScroll = !up && !right && !down && !left ? 0 : 1;
        } else {
            edgeScroll = 0;
        }
        int dx;
        if (right && up) {
            dx = diagonalStep / 1;
            dy = -diagonalStep / 2;
        } else if (right && down) {
            dx = diagonalStep / 1;
            dy = diagonalStep / 2;
        } else if (left && up) {
            dx = -diagonalStep / 1;
            dy = -diagonalStep / 2;
        } else if (left && down) {
            dx = -diagonalStep / 1;
            dy = diagonalStep / 2;
        } else if (up) {
            dy = -dy;
            dx = 0;
        } else if (down) {
            dx = 0;
        } else if (right) {
            dx = dy;
            dy = 0;
        } else if (left) {
            dx = -dy;
            dy = 0;
        } else {
            dy = 0;
            dx = 0;
        }
        int oldCursorX = game.vars.values[14];
        int oldCursorY = game.vars.values[15];
        if (dx == 0 && dy == 0) {
            scrollHoldTicks = 0;
            // glide with decaying velocity, carrying sub-pixel remainders over
            if (scrollVelocity.x != 0.0F || scrollVelocity.z != 0.0F) {
                Vector3 remainder = scrollRemainder;
                Vector3 velocity = scrollVelocity;
                remainder.add(velocity.x, velocity.y, velocity.z);
                // Velocity divides by 1.75 each step and stops below 0.5; whole units move and the
                // fraction carries. A start of 7 moves 7, then 4, then 2.
                scrollVelocity.set(scrollVelocity.x / 1.75F, scrollVelocity.y / 1.75F, scrollVelocity.z / 1.75F);
                if (Math.abs(scrollVelocity.x) < 0.5F) {
                    scrollVelocity.x = 0.0F;
                }
                if (Math.abs(scrollVelocity.z) < 0.5F) {
                    scrollVelocity.z = 0.0F;
                }
                int moveX = (int) scrollRemainder.x;
                int moveY = (int) scrollRemainder.z;
                scrollRemainder.add(-moveX, 0.0F, -moveY);
                if (mode != 1 && mode != 4 && mode != 2) {
                    // Browse modes scroll the camera; build modes move the cursor.
                    setScroll(moveX + cameraX, moveY + cameraY);
                } else {
                    setCursor(moveX + game.vars.values[14], moveY + game.vars.values[15]);
                }
                // The cursor is shown again when the fling stops and hidden during it in modes 0
                // and 5.
                if (scrollVelocity.x == 0.0F && scrollVelocity.z == 0.0F) {
                    cursorTimer = 40;
                } else if (mode == 0 || mode == 5) {
                    cursorTimer = 0;
                }
                return true;
            }
        } else {
            scrollHoldTicks++;
            if (edgeScroll != 0) {
                Battlefield map = game.map;
                int mapRight = map.left + map.width;
                int mapBottom = map.top + map.height;
                game.vars.values[14] = GameState.clamp(game.vars.values[14] + dx, map.left, mapRight - 6);
                game.vars.values[15] = GameState.clamp(game.vars.values[15] + dy, map.top, mapBottom - 6);
                cameraX = GameState.clamp(dx + cameraX, map.left, mapRight - getViewWidth());
                cameraY = GameState.max(cameraY + dy, map.top);
                cameraY = GameState.min(cameraY, mapBottom - getViewHeight());
            } else {
                setCursor(dx + game.vars.values[14], dy + game.vars.values[15]);
            }
            scrollVelocity.set(0.0F, 0.0F, 0.0F);
        }
        boolean moved;
        if (oldCursorX == game.vars.values[14] && oldCursorY == game.vars.values[15]) {
            moved = false;
        } else {
            moved = true;
        }
        if (moved) {
            cursorTimer = 40;
        } else {
            cursorTimer = GameState.max(cursorTimer - 1, 0);
        }
        return moved;
    }

    /**
     * Updates the header image: date, time marker and funds over parts of the bar image. When the
     * displayed year reaches 100 the whole bar is repainted and the money box widened by 10
     * pixels.
     */
    private void drawHeader() {
        Graphics graphics = input.beginDraw(this.game.headerGraphics);
        Font font = graphics.getFont();
        Image barImage = this.game.uiSprites.palette[this.game.uiSprites.animations[5].getPart(0, 0)[1]];
        if (!Platform.isSimpleMode() && cachedYear != this.game.vars.values[0] && cachedYear + 1 < 100 && 100 <= this.game.vars.values[0] + 1) {
            cachedYear = -1;
            cachedMonth = -1;
            cachedWeek = -1;
            cachedMoney = -1L;
            cachedTime = -1;
            graphics.setColor(Graphics.rgb(0, 0, 0));
            graphics.fillRect(0.0F, 0.0F, this.game.headerImage.getWidth(), this.game.headerImage.getHeight());
            int[] frame = this.game.uiSprites.animations[5].getPart(0, 0);
            graphics.drawImage(barImage, 0.0F, 0.0F, 0, 0, 26, frame[5]);
            int width;
            for (int x = 26; x < display.getWidth(); x += width) {
                width = GameState.clamp(frame[4] - 2 - 26, 1, display.getWidth() - x);
                graphics.drawImage(barImage, x, 0.0F, 26, 0, width, frame[5]);
            }
            graphics.drawImage(barImage, display.getWidth() - 2, 0.0F, frame[4] - 2, 0, 2, frame[5]);
        }
        int moneyShift;
        if (!Platform.isSimpleMode() && 100 <= this.game.vars.values[0] + 1) {
            moneyShift = 10;
        } else {
            moneyShift = 0;
        }
        graphics.drawImage(barImage, 4.0F, 4.0F, 4, 4, 122, 16);
        Sprite monthSprite = this.game.uiSprites.animations[76];
        Image[] images = this.game.uiSprites.palette;
        monthSprite.draw(graphics, 3.0F, 3.0F, images, GameState.monthFrame(this.game.vars.values[1]));
        graphics.setColor(Graphics.rgb(30, 8, 146));
        graphics.drawString(StringUtil.format("<0>\u5e74<1>\u6708<2>\u9031",
                StringUtil.padLeft(String.valueOf(this.game.vars.values[0] + 1), 2, ' ') + "\t"
                + StringUtil.pad(String.valueOf(this.game.vars.values[1] + 1), 2, ' ', false) + "\t" + String.valueOf(this.game.vars.values[2] + 1)),
                104.0F, 6.0F, 4);
        // Time marker: 8 positions over the day, 2 pixels apart; noon (43200) gives y 10.
        this.game.uiSprites.draw(graphics, 109.0F, this.game.vars.values[3] * 7 / 86400 * 2 + 5 - 1, 83);
        graphics.drawImage(barImage, display.getWidth() - 7 - 100 + moneyShift, 4.0F, 122, 4, 100 - moneyShift, 16);
        // Negative funds are drawn red.
        if (this.game.vars.funds[0] >= 0L) {
            graphics.setColor(Graphics.rgb(30, 8, 146));
        } else {
            graphics.setColor(Graphics.rgb(200, 0, 0));
        }
        String money = formatAmount("\u4e07\u5186", this.game.vars.funds[0]);
        graphics.drawString(money, display.getWidth() - 8 - font.stringWidth(money), 6.0F);
        input.endDraw(graphics);
    }

    /**
     * Updates the static cell layer when the camera moved: all of it after clearCache, otherwise
     * only the strips uncovered by the shift, after moving the old image into the spare buffer and
     * swapping the two.
     */
    private void redrawChanged() {
        if (lastViewX != cameraX || lastViewY != cameraY) {
            Graphics graphics = input.beginDraw(this.cellCanvas);
            int savedWidth = MapScreen.viewWidth;
            int savedHeight = MapScreen.viewHeight;
            try {
                MapScreen.viewWidth = getViewWidth();
                MapScreen.viewHeight = getViewHeight();
                int[][] regions;
                if (lastViewX == Integer.MAX_VALUE) {
                    regions = new int[][]{{0, 24, MapScreen.viewWidth, MapScreen.viewHeight}};
                    if (game.vars.values[40] == 1) {
                        this.cellBuffer.fill(0, 0, 0, 0);
                    }
                } else {
                    // shift the previous frame into the spare buffer and redraw only the exposed strips
                    int shiftX = lastViewX - cameraX;
                    int shiftY = lastViewY - cameraY;
                    int absX = Math.abs(shiftX);
                    int absY = Math.abs(shiftY);
                    int destX = 0;
                    int destY = 24;
                    int width = MapScreen.viewWidth;
                    int height = MapScreen.viewHeight;
                    int copyWidth = width - absX;
                    // Moving the camera right by 10 gives shiftX -10, and the strip starting at
                    // viewWidth - 10, 10 wide, is redrawn.
                    if (shiftX < 0) {
                        destX = absX + 0;
                    }
                    int copyHeight = height - absY;
                    if (shiftY < 0) {
                        destY = absY + 24;
                    }
                    Image spareImage = this.backTexture;
                    Graphics spareGraphics = this.backCanvas;
                    Image frontImage = this.cellBuffer;
                    Graphics frontGraphics = this.cellCanvas;
                    if (game.vars.values[40] == 1) {
                        spareImage.fill(0, 0, 0, 0);
                    }
                    spareGraphics.drawImage(frontImage, destX + shiftX, destY + shiftY, destX, destY, copyWidth, copyHeight);
                    this.cellBuffer = spareImage;
                    this.cellCanvas = spareGraphics;
                    this.backTexture = frontImage;
                    this.backCanvas = frontGraphics;
                    graphics = this.cellCanvas;
                    // A bottom strip is redrawn 38 units taller than the shift.
                    if (shiftY < 0) {
                        absY += 38;
                    }
                    Vector vector = new Vector<>();
                    if (shiftX < 0) {
                        vector.addElement(new int[]{MapScreen.viewWidth - absX, 24, absX, MapScreen.viewHeight});
                    } else if (shiftX > 0) {
                        vector.addElement(new int[]{0, 24, absX, MapScreen.viewHeight});
                    }
                    if (shiftY < 0) {
                        vector.addElement(new int[]{0, MapScreen.viewHeight + 24 - absY, MapScreen.viewWidth, absY});
                    } else if (shiftY > 0) {
                        vector.addElement(new int[]{0, 24, MapScreen.viewWidth, absY});
                    }
                    regions = new int[vector.size()][];
                    for (int i = 0; i < vector.size(); i++) {
                        regions[i] = (int[]) vector.elementAt(i);
                    }
                }
                // The camera is recorded before the strips are painted.
                lastViewX = cameraX;
                lastViewY = cameraY;
                for (int i = 0; i < regions.length; i++) {
                    int[] region = regions[i];
                    graphics.setClip(region[0], region[1], region[2], region[3]);
                    Sprite.beginBatch();
                    drawMapRegion(graphics, region[0], region[1], region[2], region[3]);
                    Sprite.endBatch();
                    graphics.clearClip();
                }
            } finally {
                input.endDraw(graphics);
                MapScreen.viewWidth = savedWidth;
                MapScreen.viewHeight = savedHeight;
            }
        }
    }

    private int[] copyPosition() {
        // Cursor's cell from vars.values[14] and [15].
        int[] coords = game.toCell(game.vars.values[14], game.vars.values[15]);
        System.arraycopy(coords, 0, scratchPos, 0, coords.length);
        return scratchPos;
    }

    // Tiles on the straight line dragged from the drag start to the cursor
    private Vector collectDragCells() {
        // The longer span wins: anchor (2, 5) with the cursor at (6, 7) covers columns 2-6 of row
        // 5, frame 4; otherwise the anchor's column, frame 0. Only in-map state-2 cells with a
        // project are listed, and nothing without an anchor.
        int[] cursor = copyPosition();
        Vector vector = new Vector<>();
        if (dragStartX != -1) {
            int minX = GameState.min(dragStartX, cursor[0]);
            int minY = GameState.min(dragStartY, cursor[1]);
            int maxX = GameState.max(dragStartX, cursor[0]);
            int maxY = GameState.max(dragStartY, cursor[1]);
            int direction;
            if (maxX - minX > maxY - minY) {
                minY = dragStartY;
                direction = 4;
                maxY = minY;
            } else {
                minX = maxX = dragStartX;
                direction = 0;
            }
            for (; minY <= maxY; minY++) {
                for (int x = minX; x <= maxX; x++) {
                    if (x >= 0 && x < game.map.getCols() && minY >= 0 && minY < game.map.getRows() && game.map.getState(x, minY) == 2) {
                        Tile tile = game.map.tiles[minY][x];
                        if (tile.getProject() != null) {
                            vector.addElement(new int[]{tile.col, tile.row, direction});
                        }
                    }
                }
            }
        }
        return vector;
    }

    private void clearPending() {
        // Resets the record count; the arrays stay for reuse.
        for (int i = 0; i <= 0; i++) {
            counts[0] = 0;
        }
    }

    private void snapshotAppeal() {
        // Paired with showAppealChanges, which reads and clears these arrays.
        markedTiles = game.map.findTiles(4194304);
        markedTileAppeal = new int[markedTiles.length];
        for (int i = 0; i < markedTiles.length; i++) {
            markedTileAppeal[i] = markedTiles[i].getAppeal();
        }
    }

    public final void queueTileSelect(int x, int y) {
        // Handled by processCommand on a later mode-0 step.
        commands.addElement(new int[]{4, x, y});
    }

    /**
     * Starts a glide from the cursor to the tile in mode 5; updateMap finishes it in six steps and
     * returns to mode 0.
     */
    public final void startMoveTo(Tile cursorTile) {
        selectedUnit = null;
        followTarget = null;
        this.cursorTile = cursorTile;
        animStep = 0;
        animX = game.vars.values[14];
        animY = game.vars.values[15];
        setMode(5);
        dragging = false;
    }

    @Override
	public final void draw(Graphics g) throws IOException
    {
        // The height excludes the 24 px header drawn by buildHeader.
        viewWidth = this.windowManager.getWidth();
        viewHeight = this.windowManager.getHeight() - 24;

        // renderPhase 2 marks drawing in toString until paint returns.
        this.renderPhase = 2;
        this.renderStage = 0;

        // The clamp also guards the divisions by zoom in handleKey against zero; setScale runs
        // only when the value actually changed.
        int scale = GameState.clamp(this.zoom, this.getMinScale(), 240);
        if (scale != this.zoom)
        {
        	this.setScale(scale);
        }

        this.paint(g);
        this.renderPhase = -1;
    }

    public final void drawProjectIcon(Graphics g, Project project, int x, int y, int hp)
    {
        // imageId ≥ 100 picks the extended sheet, and imageId % 100 picks the frame: image 137
        // draws frame 37 of projectIconsEx.
        SpriteSet sheet = game.projectIcons;
        if (project.imageId >= 100)
            sheet = game.projectIconsEx;

        sheet.animations[project.imageId % 100].draw(g, x, y, sheet.palette, 0);
    }

    @Override
	public final boolean start() throws IOException
    {
        // Registers itself in GameState, resets input, sets zoom 100 and pinch 120, builds the
        // header and main menu, places the camera at the saved cursor and enters mode 0.
        super.start();
        this.game.mapScreen = this;
        this.game.player = this;
        this.input.clear();
        this.zoom = 100;
        this.pinchZoom = 120;

        this.buildHeader();

        this.mainMenu = new PageScreen(2, 5, 25);
        this.setCursor(this.game.vars.values[14], this.game.vars.values[15]);
        this.setMode(MODE_START);
        // mapImage covers the view with whole tiles plus one: 240x216 gives 13x11 tiles, 260x220
        // pixels.
        this.mapTilesWide = (viewWidth + 20) / 20;
        this.mapTilesHigh = (viewHeight + 20) / 20;
        this.mapImage = Image.create(this.mapTilesWide * 20, this.mapTilesHigh * 20);
        this.mapPainter = this.mapImage.getGraphics();
        this.mapPainter.setColor(Graphics.rgb(0, 0, 0));
        this.mapPainter.fillRect(0.0F, 0.0F, this.mapImage.getWidth(), this.mapImage.getHeight());

        this.commands = new Vector();

        this.moveGrid = new int[this.game.map.getRows()][this.game.map.getCols()][8];

        this.lastHoverX = -1;
        this.lastHoverY = -1;

        // Applies saveRecord.values[18] to the overlay.
        this.overlay.apply(this.game.saveRecord.values[18]);
        return true;
    }

    /**
     * Sets the project for mode 1, or mode 4 for line projects, clears the anchor, fills reachable
     * through isTileSelectable for every cell and restarts the blink.
     */
    public final boolean prepareBuild(int buildProjectId)
    {
    	Project project = game.projects[buildProjectId];
    	this.buildProjectId = buildProjectId;

        dragStartX = -1;
        dragStartY = -1;
        // Flag 16384 picks line build mode, except for project id 46.
        if (project.hasFlag(16384) && project.id != 46)
        {
        	this.setMode(MODE_LINE_BUILD);
        }
        else
        {
        	this.setMode(MODE_MAKEPRJ);
        }

        reachable = new boolean[game.map.getRows()][game.map.getCols()];
        for (int i = 0; i < reachable.length; ++i)
        {
            for (int j = 0; j < reachable[i].length; ++j)
            {
                if (project.hasFlag(16384))
                {
                    int id = project.id;
                }
                // isTileSelectable takes (column, row) while reachable is indexed [row][col], hence j
                // before i.
                reachable[i][j] = this.isTileSelectable(this.buildProjectId, j, i);
            }
        }

        this.blinkPhase = 0;
        return true;
    }

    /**
     * Touch input. Source 17 is the map and source 22 the formation grid area registered by
     * drawScreen. Map touches convert to map units and drive pans, flings, pinches and taps; grid
     * touches pick, drag and swap units. Returns true only for other sources.
     */
    @Override
	public final boolean handleKey(TouchEvent te)
    {
        boolean used = false;

        if (te.source.kind == 17)
        {
            int touchAction = te.action;

            // zoom works as a percent, so a screen offset becomes world units by
            // ×100/scale: at scale 200 a touch 100 px from the left edge lands 50 units right of
            // cameraX. The 24 taken off y is the header strip height.
            int worldX = this.cameraX + (te.x * 100 / this.zoom);
            int worldY = this.cameraY + ((te.y - 24) * 100 / this.zoom);
            float fdx = (te.dx * 100 / this.zoom);
            float fdy = (te.dy * 100 / this.zoom);

            switch (touchAction)
            {
                // Action 0 resets the fling and starts a pan.
                case 0:
                {
                    this.touchHistory.clear();
                    this.scrollVelocity.set(0.0F, 0.0F, 0.0F);

                    this.panActive = true;
                    this.active = false;
                    this.cursorTimer = 40;
                    this.touchStartX = te.x;
                    this.touchStartY = te.y;
                    this.animating = false;
                    this.touching = true;
                    this.hintFrame = 0;

                    // Mode 0: the cursor jumps to the touch and the first matching unit is
                    // selected; with no match the old selection stays only on a cell without flag
                    // 4 while cooldown lasts.
                    if (this.mode == MODE_START)
                    {
                        this.game.vars.values[14] = worldX;
                        this.game.vars.values[15] = worldY;

                        int mx = this.game.vars.values[14];
                        int my = this.game.vars.values[15];

                        // Ищем юнит под точкой касания
                        Unit touched = null;
                        for (int i = 0; i < this.game.units.size(); ++i)
                        {
                            Unit cu = (Unit)this.game.units.elementAt(i);
                            Character unitData = cu.getUnitDef();
                            // Only moving units with status 3 can be hit. The box is 24×30,
                            // centred on posX with its top at posY − 22 − height. The first match
                            // in list order wins.
                            if (cu.isMoving() && unitData.status == 3 && Geometry.contains((int)cu.posX - 12, (int)(cu.posY - 22.0F - cu.height), 24, 30, mx, my))
                            {
                                touched = cu;
                                break;
                            }
                        }

                        if (touched == null)
                        {
                            if (this.selectedUnit != null)
                            {
                                int[] cp = this.copyPosition();
                                if (this.game.map.isInside(cp[0], cp[1]) && this.game.map.tiles[cp[1]][cp[0]].hasFlag(4))
                                    this.selectedUnit = null;

                                if (this.cooldown <= 0)
                                    this.selectedUnit = null;
                            }
                        }
                        else
                        {
                            // A newly touched unit opens window 2 with it and stops following.
                            if (this.selectedUnit != touched)
                            {
                                this.selectedUnit = touched;
                                this.cooldown = 6;
                                this.dragging = false;

                                this.windowManager.open(2, 0, 0, -1, null).data = this.selectedUnit;
                            }
                        }

                        break;
                    }

                    // Build modes: the touch counts as active only inside the target cell's box
                    // widened vertically by 2000/zoom map units (20 at zoom 100); the cell is the
                    // last drag cell, or the first when the last is the anchor, or the cursor
                    // cell.
                    if (this.mode == MODE_MAKEPRJ || this.mode == MODE_LINE_BUILD || this.mode == MODE_DEMOLISH)
                    {
                        this.active = false;

                        int[] point = this.game.toCell(worldX, worldY);
                        int mx = point[0];
                        int my = point[1];
                        Vector dragCells = this.collectDragCells();
                        int[] cp;
                        if (dragCells.size() == 0)
                        {
                            cp = this.copyPosition();
                        }
                        else
                        {
                            cp = (int[])dragCells.lastElement();
                            if (cp[0] == dragStartX && cp[1] == dragStartY) cp = (int[])dragCells.firstElement();
                        }

                        if (mx != cp[0] || my != cp[1])
                        {
                            int x = cp[0];
                            int y = cp[1];
                            int[] cxy = this.game.toView(worldX, worldY);
                            int cx = cxy[0];
                            int cy = cxy[1];
                            int gap = 2000 / this.zoom;
                            int[] cellTop = this.game.cellToWorld(x, y);
                            cellTop[0] += 20;
                            point = this.game.toView(cellTop[0], cellTop[1] - gap);
                            int ax1 = point[0];
                            int ay1 = point[1];
                            point = this.game.toView(cellTop[0], cellTop[1] + 20 + gap);
                            int ax2 = point[0];
                            int ay2 = point[1];

                            if (!Geometry.contains(ax1, ay1, ax2 - ax1, ay2 - ay1, cx, cy))
                            {
                                break;
                            }
                        }

                        this.active = true;
                        this.panActive = false;
                        if (this.mode == MODE_LINE_BUILD && dragStartX == -1)
                        {
                            this.touchHistory.add(new int[] { 0, 0 });
                            // Line build mode with no drag start seeds the history with a zero sample.
                            this.input.setFlags(Input.SELECT);
                        }

                        break;
                    }

                    break;
                }

                case 1:
                {
                    // Action 1 with a pan sets the fling velocity to this delta minus the newest
                    // recorded one.
                    if (this.touchHistory.size > 0 && this.panActive)
                    {
                        int[] lastPos = (int[])this.touchHistory.items[0];

                        this.scrollVelocity.set((int)fdx - lastPos[0], 0.0F, (int)fdy - lastPos[1]);
                        this.scrollRemainder.set(0.0F, 0.0F, 0.0F);

                        break;
                    }

                    break;
                }

                case 5:
                {
                    // Action 5 with no move history is a tap.
                    if (this.touchHistory.size == 0)
                    {
                        if (this.mode == MODE_START)
                        {
                            // In mode 0, tapping the followed unit sends SELECT to open its page;
                            // a first tap on a selected unit starts following it through a glide
                            // in mode 5, showing the hint once through mask 1024 of
                            // vars.values[18]; with no selection SELECT opens the cell's page.
                            if (this.selectedUnit != null)
                            {
                                if (this.dragging)
                                {
                                    int mx = this.cameraX + (te.x * 100 / this.zoom);
                                    int my = this.cameraY + ((te.y - 24) * 100 / this.zoom);
                                    if (this.selectedUnit.isMoving() && Geometry.contains((int)this.selectedUnit.posX - 13, (int)(this.selectedUnit.posY - 38.0F - this.selectedUnit.height), 26, 38, mx, my))
                                    {
                                        this.input.setFlags(Input.SELECT);
                                    }
                                }
                                else
                                {
                                    int mx = this.cameraX + (this.getViewWidth() / 2);
                                    this.game.vars.values[14] = mx;

                                    int my = this.cameraY + (this.getViewHeight() / 2);
                                    this.game.vars.values[15] = my;

                                    this.followTarget = this.selectedUnit;
                                    this.cursorTile = null;
                                    this.animStep = 0;
                                    this.animX = this.game.vars.values[14];
                                    this.animY = this.game.vars.values[15];

                                    this.setMode(MODE_GLIDE);

                                    this.dragging = true;

                                    if (!Bits.has(this.game.vars.values[18], 1024))
                                    {
                                        String msg = "人の追跡を開始します。<br>このあと、もう一回人をタッチすると詳しい情報も見れます。";
                                        this.showPage(PageScreen.fromLines(0, msg, ""));
                                        this.game.vars.values[18] |= 1024;
                                    }
                                }
                            }
                            else
                            {
                                this.input.setFlags(Input.SELECT);
                            }
                        }

                        // An active build touch confirms with SELECT; mode 1 also opens window 3
                        // with the cell and project.
                        if (this.active)
                        {
                            this.input.setFlags(Input.SELECT);

                            if (this.mode == MODE_MAKEPRJ)
                            {
                                int[] cp = this.copyPosition();
                                // Window 3 receives the cursor cell and the project as {x, y,
                                // buildProjectId}.
                                this.windowManager.open(3, 0, 0, -1, null).data = new int[] { cp[0], cp[1], this.buildProjectId };
                            }

                            break;
                        }

                        // Otherwise a build-mode tap glides the cursor to the tapped cell,
                        // starting from the view centre.
                        if (this.mode == MODE_MAKEPRJ || this.mode == MODE_LINE_BUILD || this.mode == MODE_DEMOLISH)
                        {
                            int mx = this.cameraX + (te.x * 100 / this.zoom);
                            int my = this.cameraY + ((te.y - 24) * 100 / this.zoom);
                            int[] touchCell = this.game.toCell(mx, my);
                            this.game.vars.values[14] = this.cameraX + (this.getViewWidth() / 2);
                            this.game.vars.values[15] = this.cameraY + (this.getViewHeight() / 2);

                            if (touchCell[1] >= 0 && touchCell[1] < this.game.map.tiles.length && touchCell[0] >= 0 && touchCell[0] < this.game.map.tiles[touchCell[1]].length)
                            {
                                Tile tile = this.game.map.tiles[touchCell[1]][touchCell[0]];

                                this.selectedUnit = null;
                                this.followTarget = null;
                                this.cursorTile = tile;
                                this.animStep = 0;
                                this.animX = this.game.vars.values[14];
                                this.animY = this.game.vars.values[15];
                                this.dragging = false;
                                this.animating = true;
                            }
                        }

                    }

                    break;
                }

                case 12:
                {
                    this.active = false;
                    this.pinchZoom = GameState.clamp(this.pinchZoom + te.pinch, this.getMinScale(), 240);

                    // При увеличении выше 100% оставляем "мёртвую зону" в 40 единиц
                    int scale = this.pinchZoom;
                    if (scale > 100)
                    {
                        scale -= 40;
                        scale = GameState.max(scale, 100);
                    }

                    // pinchZoom 170 gives zoom 130; 120 gives 100.
                    this.setScale(scale);
                    this.panActive = false;
                    break;
                }

                case 8:
                {
                    // Action 8 is a move.
                    if (this.touching && Math.abs(this.touchStartX - te.x) < 4 && Math.abs(this.touchStartY - te.y) < 4)
                        break;

                    this.touching = false;
                    if (this.panActive)
                    {
                        // Pans move the cursor in build modes and the camera otherwise, by the
                        // negated delta, so the map follows the finger.
                        if ((fdx * fdx) + (fdy * fdy) > 625.0f)
                            this.moved = true;

                        this.cursorTimer = 0;

                        if (this.mode == MODE_MAKEPRJ || this.mode == MODE_LINE_BUILD || this.mode == MODE_DEMOLISH)
                            this.setCursor(this.game.vars.values[14] - (int)fdx, this.game.vars.values[15] - (int)fdy);
                        else
                            this.setScroll(this.cameraX - (int)fdx, this.cameraY - (int)fdy);
                    }

                    // An active touch keeps the cursor under the finger.
                    if (this.active)
                    {
                        this.game.vars.values[14] = worldX;
                        this.game.vars.values[15] = worldY;
                    }

                    if (this.mode == MODE_MAKEPRJ || this.mode == MODE_LINE_BUILD || this.mode == MODE_DEMOLISH)
                        this.cursorTimer = 40;
                    int[] lastPos;
                    // History holds at most 5 deltas; past that the oldest array is reused as the
                    // newest.
                    if (this.touchHistory.size < 5)
                    {
                        lastPos = new int[] { (int)fdx, (int)fdy };
                    }
                    else
                    {
                        lastPos = (int[])this.touchHistory.peek();
                        lastPos[0] = (int)fdx;
                        lastPos[1] = (int)fdy;
                        this.touchHistory.remove(this.touchHistory.size - 1);
                    }

                    this.touchHistory.insert(lastPos, 0);
                    break;
                }

                default:
                    break;
            }
        }
        else if (te.source.kind == 22)
        {
            int touchAction = te.action;

            int x = te.x;
            int y = te.y;

            // Grid hits use screen coordinates.
            Unit unit = this.unitAt(x, y);
            int[] unitSlot = this.findCellPosition(unit);
            int[] touchedSlot = this.findTileAt(x, y);

            switch (touchAction)
            {
                case 0:
                {
                    this.activeUnit = null;
                    this.hasDragUnit = false;

                    if (unitSlot != null)
                    {
                        // Touching the slot that is already current starts a unit change. Any
                        // other occupied slot only moves the selection, and only in MODE_FORMATION or
                        // before a unit has been picked.
                        boolean canMove = this.slotX == unitSlot[0] && this.slotY == unitSlot[1];
                        if (canMove)
                        {
                            cursorX = x;
                            cursorY = y;
                            this.setMode(MODE_UNITCHG);

                            if (unit != null)
                            {
                                this.windowManager.open(4, 0, 0, -1, null).data = unit;
                            }

                            this.pickedSlot = unitSlot;
                            this.activeUnit = unit;
                            this.hasDragUnit = true;
                        }
                        else if (this.mode == MODE_FORMATION || (this.mode == MODE_UNITCHG && this.pickedSlot == null))
                        {
                            this.setSelection(x, y, unit, unitSlot);
                        }
                        else if (this.mode == MODE_UNITCHG && this.pickedSlot != null)
                        {
                            boolean same = this.pickedSlot[0] == unitSlot[0] && this.pickedSlot[1] == unitSlot[1];
                            if (same)
                            {
                                this.setSelection(x, y, unit, unitSlot);
                            }
                        }
                    }
                    else if (this.mode == MODE_UNITCHG && this.pickedSlot != null && touchedSlot != null)
                    {
                        this.slotX = touchedSlot[0];
                        this.slotY = touchedSlot[1];

                        // Dropping on the picked unit's own slot keeps MODE_UNITCHG and
                        // pickedSlot. Any other slot swaps the two entries, including an empty
                        // one, and returns to MODE_FORMATION.
                        if (this.slotX != this.pickedSlot[0] || this.slotY != this.pickedSlot[1])
                        {
                            // Меняем юниты местами
                            Unit temp = this.allyGrid[this.slotY][this.slotX];
                            this.allyGrid[this.slotY][this.slotX] = this.allyGrid[this.pickedSlot[1]][this.pickedSlot[0]];
                            this.allyGrid[this.pickedSlot[1]][this.pickedSlot[0]] = temp;
                        }
                        else
                        {
                            break;
                        }

                        this.setMode(MODE_FORMATION);
                        this.pickedSlot = null;
                        this.hasDragUnit = false;
                    }
                    else
                    {
                        this.setMode(MODE_FORMATION);
                        this.pickedSlot = null;
                        this.hasDragUnit = false;
                    }

                    break;
                }

                case 1:
                {
                    // Action 1: releasing a drag swaps the dragged slot with the slot under the
                    // finger and returns to mode 6.
                    if (this.hasDragUnit && this.mode == MODE_UNITCHG)
                    {
                        if (this.activeUnit != null)
                        {
                            touchedSlot = this.findTileAt(x, y);
                            if (touchedSlot != null)
                            {
                                this.slotX = touchedSlot[0];
                                this.slotY = touchedSlot[1];
                                // On release over a tile the two slots swap. pickedSlot is cleared
                                // in every case, even when nothing was dragged.
                                if (this.pickedSlot != null)
                                {
                                    if (this.slotX != this.pickedSlot[0] || this.slotY != this.pickedSlot[1])
                                    {
                                        Unit temp = this.allyGrid[this.slotY][this.slotX];
                                        this.allyGrid[this.slotY][this.slotX] = this.allyGrid[this.pickedSlot[1]][this.pickedSlot[0]];
                                        this.allyGrid[this.pickedSlot[1]][this.pickedSlot[0]] = temp;
                                    }
                                }
                            }
                        }

                        this.setMode(MODE_FORMATION);
                    }

                    this.pickedSlot = null;
                    break;
                }

                case 6:
                {
                    // Action 6 closes window 4 and moves the cursor back to the picked slot.
                    this.windowManager.close(4);
                    if (this.pickedSlot != null && (this.slotX != this.pickedSlot[0] || this.slotY != this.pickedSlot[1]))
                    {
                        this.slotX = this.pickedSlot[0];
                        this.slotY = this.pickedSlot[1];
                    }

                    this.pickedSlot = null;
                    this.activeUnit = null;
                    this.hasDragUnit = false;
                    break;
                }

                case 8:
                {
                    // In MODE_FORMATION a move with a unit under the first touch starts a drag from that
                    // unit's cell. Later moves make the slot and the static cursor follow the
                    // finger.
                    if (this.mode == MODE_FORMATION && this.activeUnit != null)
                    {
                        if (!this.hasDragUnit)
                        {
                            this.pickedSlot = this.findCellPosition(this.activeUnit);

                            this.setMode(MODE_UNITCHG);
                            this.hasDragUnit = true;
                        }
                    }
                    else if (this.mode == MODE_UNITCHG && this.activeUnit != null && this.hasDragUnit)
                    {
                        touchedSlot = this.findTileAt(x, y);
                        if (touchedSlot != null)
                        {
                            this.slotX = touchedSlot[0];
                            this.slotY = touchedSlot[1];
                        }

                        MapScreen.cursorX = x;
                        MapScreen.cursorY = y;
                    }

                    break;
                }

                default:
                {
                	break;
                }
            }
            // The drag effect follows hasDragUnit after every grid action.
            this.updateDragEffect();
        }
        else
        {
            // Other sources are reported as used.
            used = true;
        }

        return used;
    }

    @Override
	public final int getPropertyValue(int pid, int data)
    {
        // Only the high 16 bits select the property; touch-area ids keep row and column in the low
        // bits.
        int realPid = pid & 0xFFFF0000;
        int value = 0;

        switch (realPid)
        {
            case 131072:
            {
                value = this.pendingTouch;
                break;
            }

            case 786432:
            {
                value = this.viewColumn;
                break;
            }

            default:
            {
                value = super.getPropertyValue(realPid, data);
                break;
            }
        }

        return value;
    }

    @Override
	public final boolean update() throws IOException, InterruptedException
    {
    	boolean result;
    	result = true;
        super.update();

        if (this.dialog != null && this.dialog.lastIndex == 105)
        {
            this.board.suspend();
            String pn = IApplication.getInstance().getPackageName();
            String url = "market://details?id=" + pn.substring(0, pn.length() - 1);
            Input.openUrl(url);
            return result;
        }
        else if (this.input.isKeyDown(4) && this.game.saveRecord.values[14] == 1)
        {
            this.game.vars.values[32] = (this.game.vars.values[32] + 1) % 2;
        }

        // Two steps per frame only in MODE_START with save value 32 set. MODE_BATTLE may
        // override with save value 36. A drag (moved) forces one step after both.
        int steps = this.game.vars.values[32] == 1 ? 2 : 1;
        if (this.mode != MODE_START)
        {
        	steps = 1;
        }
        if (this.mode == MODE_BATTLE && this.game.missions[this.stageIndex].parent.hasFlag(8) && this.game.vars.values[38] == 1)
        {
        	steps = this.game.vars.values[36];
        }

        this.renderPhase = 1;
        this.renderStage = 0;

        boolean stepMax = this.moved;
        this.moved = false;
        if (stepMax)
        {
        	steps = 1;
        }

        if (this.game.isPressed(8))
        	result = this.showPage(this.mainMenu);
        else if (this.game.isPressed(7))
        	result = this.showPage(new PageScreen(10));
        else
        {
	        for (int i = 0; i < steps; ++i)
	        {
	            this.updateMap(i);
	        }
	        this.updateSelectionEffect();

	        if (this.dayChanged)
	        {
	            this.game.refresh(true);
	            this.dayChanged = false;
	        }

	        this.renderPhase = -1;
        }

        return result;
    }

    @Override
	public final void setPropertyValue(int pid, int value)
    {
        int realPid = pid & 0xFFFF0000;

        switch (realPid)
        {
        case 131072:
        {
            this.pendingTouch = value;
            break;
        }
        case 786432:
        {
        	this.pendingTouch = (this.cursorRow << 8) | value;
            break;
        }
        default:
        {
            super.setPropertyValue(realPid, value);
            break;
        }
        }
    }

    @Override
	public final boolean checkReady()
    {
        boolean result = true;
        result = super.checkReady();

        return result;
    }

    @Override
	public final boolean dispose()
    {
    	super.dispose();

        if (this.game.headerGraphics != null) this.game.headerGraphics.release();
        this.game.headerGraphics = null;

        if (this.game.headerImage != null) this.game.headerImage.release();
        this.game.headerImage = null;

        return true;
    }

    public final void resetTarget()
    {
    	// -1 marks no hovered cell, as set in start.
    	this.lastHoverY = -1;
    	this.lastHoverX = -1;
    }

    public final void clearCache()
    {
    	this.lastViewY = Integer.MAX_VALUE;
    	this.lastViewX = Integer.MAX_VALUE;
    }

    public final void buildHeader()
    {
        if (this.game.headerImage != null)
        {
            this.game.headerGraphics.release();
            this.game.headerImage.release();
        }

        this.game.headerImage = Image.create(this.windowManager.getWidth(), 24);
        this.game.headerGraphics = this.game.headerImage.getGraphics();
        this.game.headerKey = -1;
        this.game.headerTime = -1L;

        Graphics g = this.game.headerGraphics;
        g.setColor(Graphics.rgb(0, 0, 0));
        g.fillRect(0.0F, 0.0F, this.game.headerImage.getWidth(), this.game.headerImage.getHeight());

        int[] frame = this.game.uiSprites.animations[5].getPart(0, 0);
        int dx = 0;
        Image barImage = this.game.uiSprites.palette[frame[1]];
        g.drawImage(barImage, dx, 0.0F, 0, 0, 122, frame[5]);

        // Середину полосы заполняем повторяющимся фрагментом
        dx = 122;
        while (dx < this.windowManager.getWidth())
        {
            int wx = dx;
            int w = frame[4] - 7 - 122;
            w = GameState.clamp(w, 1, this.windowManager.getWidth() - wx);
            g.drawImage(barImage, wx, 0.0F, 122, 0, w, frame[5]);
            dx += w;
        }

        g.drawImage(barImage, this.windowManager.getWidth() - 7, 0.0F, frame[4] - 7, 0, 7, frame[5]);
        this.clearCache();
    }

    public final void releaseSurfaces()
    {
        this.mapCanvas.release();
        this.mapBuffer.release();
        this.backCanvas.release();
        this.backTexture.release();
        this.cellCanvas.release();
        this.cellBuffer.release();
        this.mapCanvas = null;
        this.mapBuffer = null;
        this.backCanvas = null;
        this.backTexture = null;
        this.cellCanvas = null;
        this.cellBuffer = null;

        this.clearCache();
    }

    public final boolean refreshReachable()
    {
        this.setMode(MODE_DEMOLISH);
        this.dragStartX = -1;
        this.dragStartY = -1;

        this.reachable = new boolean[this.game.map.getRows()][this.game.map.getCols()];
        for (int y = 0; y < this.reachable.length; ++y)
        {
            for (int x = 0; x < this.reachable[y].length; ++x)
            {
                Tile tile = this.game.map.tiles[y][x];
                Project project = tile.getProject();

                this.reachable[y][x] = false;

            	if (this.game.map.getState(x, y) == 2 && project != null && this.game.map.connected[y][x])
                {
            		this.reachable[y][x] = tile.getProject().hasFlag(32);
                }

            	if (this.reachable[y][x])
                {
                    if (project.rules.length > 0)
                    {
                    	this.reachable[y][x] = this.game.meetsConditions(project.rules);
                    }
                    if (this.reachable[y][x] && project.hasFlag(1048576))
                    {
                        Mission mission = this.game.findMission(2, project.id);
                        this.reachable[y][x] = mission.getPercent(mission.elapsed) == 100;
                    }
                }
            }
        }

        return true;
    }

    public final int getOffsetX()
    {
        return 0 - this.cameraX;
    }

    public final int getOffsetY()
    {
        return 24 - this.cameraY;
    }

    @Override
	public final String toString()
    {
        return "GameForm:" + this.mode + "," + this.renderPhase + "," + this.renderStage;
    }

    /**
     * Smallest zoom percent: the view may not show more than the map, and the off-screen buffers
     * of paint are sized for a zoom of 60.
     */
    private int getMinScale() {
        Battlefield map = this.game.map;
        int fitWidth = map.width > 0 ? viewWidth * 100 / map.width : 60;
        int fitHeight = map.height > 0 ? viewHeight * 100 / map.height : 60;
        return GameState.max(60, GameState.max(fitWidth, fitHeight));
    }

    /**
     * Soft key 36: toggles between the normal view (zoom 100) and the widest view.
     */
    private void switchView() {
        if (this.zoom != 100) {
            this.setScale(100);
        } else {
            this.setScale(this.getMinScale());
        }
    }

    /**
     * After the map changed under a build or demolish mode, the placeable or removable cells are
     * worked out again.
     */
    private void refreshStatus() {
        if (this.mode == 1 || this.mode == 4) {
            this.prepareBuild(this.buildProjectId);
        } else if (this.mode == 2) {
            this.refreshReachable();
        }
    }

    /**
     * Command 4 of queueTileSelect: puts the cursor on the cell, gliding there when glide is set.
     */
    private void selectTile(int column, int row, boolean glide) {
        if (glide) {
            this.startMoveTo(this.game.map.tiles[row][column]);
        } else {
            int[] position = this.game.cellToWorld(column, row);
            this.setCursor(position[0], position[1]);
        }
    }

    /**
     * Command 1: opens the page of an entry.
     */
    private void showEntry(PageScreen entry) {
        this.showPage(entry);
    }

    /**
     * Throws any throwable without declaring it; update(int) uses it to pass on its failures.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * While a grid unit is dragged (hasDragUnit), effect kind 4 draws it enlarged at the touch
     * point cursorX/cursorY; the effect shows the unit only while it is in selectedUnits.
     */
    private void updateDragEffect() {
        Unit dragged = this.hasDragUnit ? this.activeUnit : null;
        if (this.dragEffect != null && this.dragEffect.payload != dragged) {
            this.game.selectedUnits.removeElement(this.dragEffect.payload);
            EffectRegistry.getInstance().items.removeElement(this.dragEffect);
            this.dragEffect = null;
        }
        if (dragged != null && this.dragEffect == null) {
            this.game.selectedUnits.addElement(dragged);
            this.dragEffect = EffectRegistry.getInstance().spawn(this.effectLayer, 4, 0, 0, dragged);
        }
    }

    /**
     * Board.startBuild: the build palette's choice. A cancelled builder (mode 2) starts demolish
     * mode; otherwise build mode (1, or 4 for line building) for builder.project.
     */
    public final boolean startBuild(GameState.Builder builder) {
        if (builder.mode == 2) {
            return this.refreshReachable();
        }
        return this.prepareBuild(builder.project);
    }

    /**
     * A resident newly selected on the map flashes its selection mark (effect kind 2), which is
     * drawn while the unit is in selectedUnits.
     */
    private void updateSelectionEffect() {
        if (this.selectedUnit == this.shownSelection) {
            return;
        }
        if (this.shownSelection != null) {
            this.game.selectedUnits.removeElement(this.shownSelection);
        }
        this.shownSelection = this.selectedUnit;
        if (this.selectedUnit != null) {
            this.game.selectedUnits.addElement(this.selectedUnit);
            EffectRegistry.getInstance().spawn(this.effectLayer, 2, 0, 0, this.selectedUnit);
        }
    }
}
