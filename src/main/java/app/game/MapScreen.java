package app.game;

import app.data.Encounter;
import app.data.Mission;
import app.data.Project;
import app.game.panel.Panel;
import app.game.state.BoardState;
import battle.Assignment;
import battle.Battlefield;
import app.model.Expedition;
import battle.Formation;
import battle.Projectile;
import battle.Tile;
import app.model.Unit;

import java.io.IOException;
import java.util.Vector;
import ralrarex.android.data.Resource;
import ralrarex.android.engine.render.RenderState;
import ralrarex.android.geom.Rect;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.UiContext;
import ralrarex.android.util.Bits;
import ralrarex.android.util.Toolkit;

public final class MapScreen extends BaseScreen {
    public static int cursorX = 0;
    public static int cursorY = 0;
    private static final int[][] phaseIndices = {{7, 8}, {40, 3}, {40, 3}, {0, 44}, {40, 3}, {0, 0}, {39, 38}, {0, 3}, {0, 3}, {0, 0}};
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public long cacheKey;
    public int cacheIndex;
    public int mapOffsetX;
    public int anchorDepth;
    public boolean animating;
    public int scrollIndex;
    public int targetX;
    public boolean hovered;
    public int hintFrame;
    public boolean paused;
    public boolean dayChanged;
    protected boolean busy;
    protected boolean active;
    public int mode;
    private int lastDrawIndex;
    private int dragStartX;
    private int dragStartY;
    private Expedition battleMap;
    private Encounter currentRoute;
    private int lastSelectY;
    private int stageIndex;
    private int blinkTimer;
    private int idleCount;
    private int actionCount;
    private int[] actionTotals;
    private Unit selectedUnit;
    private boolean dragging;
    private int cooldown;
    private Unit followTarget;
    private Tile cursorTile;
    private int animStep;
    private int animX;
    private int animY;
    private Image itemTable;
    private Graphics mapPainter;
    private int mapTilesWide;
    private int mapTilesHigh;
    private int cityIndex;
    private boolean[][] reachable;
    private int blinkPhase;
    private PageScreen dialog;
    private PageScreen lastDialog;
    private int animTick;
    private int lastViewX;
    private int lastViewY;
    private int blinkFrame;
    private int moveSteps;
    private int actionPoints;
    private int[][][] moveGrid;
    private int lastHoverX;
    private int lastHoverY;
    private boolean flagged;
    private int layer;
    private int renderStage;
    private Image cellBuffer;
    private Graphics cellCanvas;
    private Image backTexture;
    private Graphics backCanvas;
    private Image mapBuffer;
    private Graphics mapCanvas;
    private int visibleCellCount;
    private int bufferWidth;
    private int bufferHeight;
    private Tile[] cells;
    private int[] cellIds;
    private Unit activeUnit;
    private boolean hasDragUnit;
    public int cursorX2;
    public int cursorY2;
    public int buildProgress;
    public int cameraX;
    public int cameraY;
    public Vector enemyList;
    public Vector commands;
    public boolean faded;
    public int columnCount;
    public int baseValue;
    public int col;
    public int cursorRow;
    public Unit[][] unitGrid;
    public int cursorX3;
    public int cursorY3;
    public Unit[][] allyGrid;
    public int[] pathTarget;
    public int cursorX4;
    public int cacheX;
    public int cacheY;
    public int cacheZ;
    private int[] counts = new int[1];
    private int[][][] commandLists = new int[1][100][8];
    int index = 0;
    Vector cachedItems = new Vector();
    private int cachedStartX = Integer.MIN_VALUE;
    private int cachedStartY = Integer.MIN_VALUE;
    private int cachedEndX = Integer.MIN_VALUE;
    private int cachedEndY = Integer.MIN_VALUE;
    private Tile[] visibleCells = new Tile[512];
    private int[] scratchPos = new int[2];
    public int extraValue = -1;
    protected RenderState renderer = new RenderState();
    protected RenderState position = new RenderState();
    protected Toolkit helper = new Toolkit();
    private int[] clampBounds = new int[2];
    private BoardState game;
    private UiContext canvasWrapper;
    private Board navigator;

    public MapScreen() {
        super(2);
        this.game = BoardState.getInstance();
        this.canvasWrapper = UiContext.getInstance();
        this.navigator = Board.getInstance();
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
     * Compares each snapshot in cellIds with the tile's current value. A rise sets animState 13
     * and a fall sets 14, each for 20 ticks. Equal values leave the tile's state alone. cells and
     * cellIds must be set and the same length.
     */
    private void finishUnitMoves() {
        for (int i = 0; i < this.cells.length; i++) {
            int newPos = this.cells[i].getValue();
            if (this.cellIds[i] < newPos) {
                this.cells[i].animState = 13;
                this.cells[i].animTime = 20;
            }
            if (this.cellIds[i] > newPos) {
                this.cells[i].animState = 14;
                this.cells[i].animTime = 20;
            }
        }
        // Both snapshots are cleared, so every call needs freshly taken arrays.
        this.cells = null;
        this.cellIds = null;
        // -1 in cityIndex means no city, and the flag is left untouched in mode 2.
        if (this.mode != 2 && this.cityIndex != -1 && this.game.cityFlags[this.cityIndex]) {
            this.game.cityFlags[this.cityIndex] = false;
        }
    }

    private void applyStartScript() {
        Expedition expedition = (Expedition) this.game.expeditions.firstElement();
        // The first expedition's time limit goes into variable 27 before the start script can run.
        this.game.vars.values[27] = expedition.timeLimit;
        if (!this.game.hasScript(110)) {
            this.game.runScript(110, null);
        }
        // batchMode stays 1 only while the scheduled rewards are applied. If applyRewards throws,
        // it is never reset to 0.
        this.game.batchMode = 1;
        for (int i = 0; i < expedition.schedules.size(); i++) {
            int[] schedule = (int[]) expedition.schedules.elementAt(i);
            // Only schedules with a real mission (not -1) whose second entry is 1 pay out.
            if (schedule[0] != -1 && schedule[1] == 1) {
                Mission mission = this.game.missions[schedule[0]];
                this.game.applyRewards(mission.rewards, false, null, 0);
            }
        }
        this.game.batchMode = 0;
    }

    private int getPercentX() {
        // mapOffsetX must be non-zero. Example: width 240 and mapOffsetX 120 give 200.
        return ((sprites.getWidth() + 0) * 100) / this.mapOffsetX;
    }

    private int getPercentY() {
        // The 24-pixel top strip is excluded, the same offset drawMap applies. Example: height 216
        // and mapOffsetX 96 give 200.
        return ((sprites.getHeight() - 24) * 100) / this.mapOffsetX;
    }

    private int getRowHeight() {
        // A width of exactly 240 still gets the smaller row height.
        return sprites.getWidth() > 240 ? 75 : 60;
    }

    private Vector createRows(Vector map, int row, int tileId) {
        return createRowsOfType(map, row, tileId, 0);
    }

    /**
     * Splits ids into forces columns and builds one Formation per non-empty column, so the result
     * can be shorter than forces. Side 0 faces direction 1, any other side faces 3.
     */
    private Vector createRowsOfType(Vector ids, int row, int forces, int col) {
        Vector formationList = new Vector();
        Vector[] map = this.game.splitByColumn(ids, forces + 0);
        for (int c = 0; c < map.length; c++) {
            if (map[c].size() != 0) {
                Formation f = new Formation();
                f.row = 0;
                f.column = c + 0;
                f.side = row;
                f.slots = new Vector();
                // Units are added in reverse column order.
                for (int i = map[c].size() - 1; i >= 0; i--) {
                    Unit p = (Unit) map[c].elementAt(i);
                    if (row == 0) {
                        p.direction = 1;
                    } else {
                        p.direction = 3;
                    }
                    p.squad = f;
                    f.slots.addElement(p);
                }
                f.layout();
                // Inserting at the front leaves the list in descending column order. enterStage
                // reads it backwards to undo this.
                formationList.insertElementAt(f, 0);
            }
        }
        return formationList;
    }

    private Vector createRowsFromGrid(Vector ids, Unit[][] group) {
        // l marks grid rows holding at least one unit. Example: rows [A,-], [-,-], [B,C] give l =
        // {true,false,true} and m = 2.
        boolean[] l = new boolean[group.length];
        int m = 0;
        for (int y = 0; y < group.length; y++) {
            boolean flag = false;
            for (int x = 0; x < group[y].length; x++) {
                if (group[y][x] != null) {
                    flag = true;
                }
            }
            l[y] = flag;
            if (l[y]) {
                m++;
            }
        }
        Vector result = createRowsOfType(ids, 1, m, 0);
        int n = 0;
        int q = 0;
        // Give each formation the index of the next non-empty grid row
        while (n < result.size()) {
            Formation c = (Formation) result.elementAt(n);
            while (q < l.length && !l[q]) {
                q++;
            }
            c.column = q;
            n++;
            q++;
        }
        return result;
    }

    // Appends a record to the command buffer, growing it by 100 entries when full
    private void addRecord(int x, int y, int depth, int width, int height, int kind, int extra) {
        int[][] s = this.commandLists[0];
        int curIndex = this.counts[0];
        // Old rows keep their identity when the buffer grows. Only the new tail gets fresh 8-int
        // rows, so 100 full records become 200 slots.
        if (s.length <= curIndex) {
            int[][] list = new int[s.length + 100][];
            for (int i = 0; i < s.length; i++) {
                list[i] = s[i];
            }
            for (int i = s.length; i < list.length; i++) {
                list[i] = new int[8];
            }
            this.commandLists[0] = list;
            s = list;
        }
        int[] d = s[curIndex];
        d[0] = x;
        d[1] = y;
        d[2] = depth;
        d[3] = width;
        d[4] = height;
        d[5] = kind;
        d[6] = extra;
        // Slot 7 always starts at -1 for a new record.
        d[7] = -1;
        this.counts[0]++;
    }

    /**
     * target must hold at least two entries. The array itself is kept as pathTarget. The cursor
     * fields written here are static and shared by every MapScreen.
     */
    private void setSelection(int x, int y, Unit p, int[] target) {
        this.cursorX3 = target[0];
        this.cursorY3 = target[1];
        MapScreen.cursorX = x;
        MapScreen.cursorY = y;
        // A sprite is created only when there is a unit to attach.
        if (p != null) {
            sprites.createSprite(4, 0, 0, -1, null).unit = p;
        }
        this.pathTarget = target;
        this.activeUnit = p;
    }

    /**
     * index selects the unit definition and flags selects the mission. When amount is true, the
     * stage data and overlay sheet already loaded are reused.
     */
    private void enterStage(int index, int flags, boolean amount) throws IOException {
        this.flagged = false;
        this.game.eventQueue.removeAllElements();
        this.battleMap = (Expedition) this.game.expeditions.firstElement();
        this.stageIndex = flags;
        this.game.expeditionRank = this.battleMap.rank;
        this.game.expeditionDistance = this.battleMap.distance;
        this.currentRoute = this.game.unitDefs[index];
        this.lastSelectY = this.currentRoute.cost;
        // A cost of -1 falls back to the parent mission's reward. Without a parent it stays -1.
        if (this.lastSelectY == -1 && this.game.missions[this.stageIndex].parent != null) {
            this.lastSelectY = this.game.missions[this.stageIndex].parent.reward;
        }
        if (!amount) {
            this.game.loadStage(this.lastSelectY);
            // The old overlay is disposed before it is replaced.
            if (this.game.overlay != null) {
                this.game.overlay.dispose();
            }
            this.game.overlay = new SpriteSheet();
            this.game.overlay.load(Resource.open(1, 8));
        }
        this.game.slotCounts = new int[this.game.layouts.sprites.length];
        for (int i = 0; i < this.game.slotCounts.length; i++) {
            Sprite area = this.game.layouts.sprites[i];
            int nulls = 0;
            for (int n = 0; n < area.getFrameCount(); n++) {
                // A frame counts as a gap when element 1 of its first frame data is -99.
                if (area.getFrameData(n, 0)[1] == -99) {
                    nulls++;
                }
            }
            if (nulls != 0) {
                // This is a ceiling division of frameCount*100/11 over the gaps. Example: 22
                // frames and 3 gaps give 200, then (200+2)/3 = 67. Sprites without gaps keep 0.
                this.game.slotCounts[i] = (area.getFrameCount() * 100) / 11;
                this.game.slotCounts[i] = (this.game.slotCounts[i] + (nulls - 1)) / nulls;
            }
        }
        // The previous allUnits list is kept here before it is replaced, because each member is
        // looked up in it below.
        this.enemyList = this.game.allUnits;
        this.game.friendlyUnits = new Vector();
        this.game.hostileUnits = new Vector();
        this.game.pendingList = new Vector();
        this.game.formationsLeft = new Vector();
        this.game.formationsRight = new Vector();
        this.blinkTimer = 0;
        this.idleCount = 0;
        this.actionCount = 0;
        // Variable 36 is forced into {1, 2} and defaults to 1.
        if (this.game.vars.values[36] != 1 && this.game.vars.values[36] != 2) {
            this.game.vars.values[36] = 1;
        }
        this.game.sideBudgets = new int[2];
        for (int i = 0; i < this.game.sideBudgets.length; i++) {
            this.game.sideBudgets[i] = 10000;
        }
        // Side 1 keeps 10000 while side 0's budget comes from variable 23. Example: 7 gives 700.
        this.game.sideBudgets[0] = this.game.vars.values[23] * 100;
        Vector[] sides = new Vector[2];
        sides[1] = new Vector();
        this.game.allUnits = new Vector();
        sides[0] = new Vector();
        // Every member id must be found in enemyList, because its hp and pathTile are read. The
        // new unit copies only pathTile.
        for (int index1 = 0; index1 < this.battleMap.members.size(); index1++) {
            int s = (Integer) this.battleMap.members.elementAt(index1);
            Unit a = this.game.findUnit(s, this.enemyList);
            int i = a.hp;
            Tile c = a.pathTile;
            Unit p = new Unit(0, s);
            p.pathTile = c;
            p.direction = 1;
            p.hitList = new Vector();
            sides[0].addElement(p);
            this.game.friendlyUnits.addElement(p);
            this.game.allUnits.addElement(p);
        }
        // The mission's parent is dereferenced here without a check, so a parent is required from
        // this point on.
        int power = this.currentRoute.getAdjustedPower(this.game.missions[this.stageIndex].parent.target == 2);
        int[] enemyCounts = this.currentRoute.getValuesAt(power);
        sides[1] = new Vector();
        for (int s = 0; s < enemyCounts.length; s++) {
            // enemyCounts[s] gives how many hostile units of type s to create.
            for (int k = 0; k < enemyCounts[s]; k++) {
                Unit p = new Unit(1, s);
                p.direction = 2;
                p.hitList = new Vector();
                sides[1].addElement(p);
                this.game.hostileUnits.addElement(p);
                this.game.allUnits.addElement(p);
            }
        }
        // columnCount is the minimum of duration, enemy types and friendly units. Example: 5, 3
        // and 4 give 3. With no friendly units it is 0 and allyGrid is empty.
        this.columnCount = this.currentRoute.duration;
        if (this.columnCount > enemyCounts.length) {
            this.columnCount = enemyCounts.length;
        }
        if (this.columnCount > this.game.friendlyUnits.size()) {
            this.columnCount = this.game.friendlyUnits.size();
        }
        for (int index1 = 0; index1 < sides.length; index1++) {
            int z = index1 == 1 ? 1 : 0;
            Vector formations = createRows(sides[index1], z, this.columnCount);
            if (index1 == 1) {
                this.game.formationsRight = formations;
            } else {
                this.game.formationsLeft = formations;
            }
        }
        for (int index1 = 0; index1 < this.game.allUnits.size(); index1++) {
            Unit p = (Unit) this.game.allUnits.elementAt(index1);
            p.resetCooldown();
            // This is integer division after the reset. Example: 50 becomes 6.
            p.cooldown /= 8;
        }
        this.actionTotals = new int[2];
        for (int index1 = 0; index1 < this.game.friendlyUnits.size(); index1++) {
            Unit piece = (Unit) this.game.friendlyUnits.elementAt(index1);
            this.actionTotals[0] += piece.getUnitDef().getStrength();
        }
        for (int index1 = 0; index1 < this.game.hostileUnits.size(); index1++) {
            Unit piece = (Unit) this.game.hostileUnits.elementAt(index1);
            this.actionTotals[1] += piece.getUnitDef().getStrength();
        }
        // Assumes no more than columnCount left formations and no more than 4 units in each.
        // Reading formationsLeft backwards puts column 0 in row 0.
        this.allyGrid = new Unit[this.columnCount][4];
        for (int index1 = 0; index1 < this.game.formationsLeft.size(); index1++) {
            Formation squad = (Formation) this.game.formationsLeft.elementAt(this.game.formationsLeft.size() - index1 - 1);
            for (int k = 0; k < squad.slots.size(); k++) {
                Unit unit = (Unit) squad.slots.elementAt(k);
                this.allyGrid[index1][k] = unit;
            }
        }
        this.cursorY3 = this.allyGrid.length;
        this.cursorX4 = 2;
        setMode(6);
        loadLayout();
        // Only stage 0 of a target-2 parent rebuilds the board. Otherwise script 186 runs once.
        if (this.game.missions[this.stageIndex].parent.target == 2 && this.game.missions[this.stageIndex].parent.stage == 0) {
            rebuildBoard();
        } else if (!this.game.hasScript(186)) {
            this.game.runScript(186, null);
        }
    }

    private void drawMap(Graphics c, int clipX, int clipY, int clipW, int clipH) {
        // The background is painted only when variable 40 is not 1.
        if ((this.game.vars.values[40] == 1 ? 1 : 0) == 0) {
            c.setColor(Graphics.rgb(22, 22, 43));
            c.fillRect(clipX, clipY, clipW, clipH);
            int x = -this.cameraX - 620;
            int y = -this.cameraY - 240;
            x = BoardState.wrapCoordinate(x, 0);
            y = BoardState.wrapCoordinate(y, 0);
            // Columns are 240 pixels wide, one extra column covers the scroll, and each half is a
            // 120x240 source drawn at double size.
            for (int column = x; column < viewWidth + 240; column += 240) {
                if (column <= clipX + clipW && column + 240 >= clipX) {
                    c.drawImage(this.game.atlas.images[11], column, y, 240.0f, 480.0f, 0, 0, 120, 240);
                    c.drawImage(this.game.atlas.images[12], column, y + 480, 240.0f, 480.0f, 0, 0, 120, 240);
                }
            }
        }
        // The map is drawn 24 pixels down, and the row math subtracts the same 24.
        int p = 0 - this.cameraX;
        int q = 24 - this.cameraY;
        Tile[][] tileMap = this.game.battlefield.grid;
        // Cells are 20 pixels. Example: offsetX 0, cameraX 100 and clipX 0 give column 5.
        int mapCol = (this.game.battlefield.offsetX + this.cameraX + clipX + 0) / 20;
        int mapRow = (this.game.battlefield.offsetY + this.cameraY + clipY - 24) / 20;
        int maxCol = (this.game.battlefield.offsetX + this.cameraX + clipX + clipW + 0) / 20;
        int maxRow = (this.game.battlefield.offsetY + this.cameraY + clipY + clipH - 24) / 20;
        int numCols = maxCol - mapCol + 1;
        int numRows = maxRow - mapRow + 1;
        Vector[][] render = this.game.battlefield.buckets;
        // Mark the tiles of every bucket inside the clip area as dirty
        for (int dy = 0; dy < numRows; dy++) {
            for (int dx = 0; dx < numCols; dx++) {
                // The clip can reach past the bucket grid, so out-of-range cells are skipped.
                if (mapRow + dy >= 0 && render.length > mapRow + dy && mapCol + dx >= 0 && render[mapRow + dy].length > mapCol + dx) {
                    Vector v = render[mapRow + dy][mapCol + dx];
                    for (int a = 0; a < v.size(); a++) {
                        Tile c2 = (Tile) v.elementAt(a);
                        c2.dirty = true;
                    }
                }
            }
        }
        // The whole grid is scanned, but only tiles marked dirty are drawn, and each flag is
        // cleared as it is handled.
        for (int y = 0; y < tileMap.length; y++) {
            for (int x = 0; x < tileMap[y].length; x++) {
                if (tileMap[y][x].dirty) {
                    tileMap[y][x].dirty = false;
                    Tile c3 = tileMap[y][x];
                    Project project = c3.getProject();
                    int drawX = c3.left + p;
                    int drawY = c3.top + q;
                    int cellType = this.game.battlefield.cellMode(x, y);
                    if (cellType != 0) {
                        if (!c3.isOccupied() && project != null) {
                            SpriteSheet res = getTileSource(project);
                            Sprite t = getTileRenderer(project);
                            c3.getFrame();
                            int[] rect0 = this.game.computeRect(t, drawX, drawY);
                            if (Rect.intersects(clipX, clipY, clipW, clipH, rect0[0], rect0[1], rect0[2], rect0[3])) {
                                // Dimming applies to mode-1 or unseen cells, unless variable 31 or
                                // variable 40 is 0. The green tint is restored after the draw.
                                boolean b = !(cellType != 1 && this.game.battlefield.visible[y][x]);
                                if (this.game.vars.values[31] == 0) {
                                    b = false;
                                }
                                if (this.game.vars.values[40] == 0) {
                                    b = false;
                                }
                                if (b) {
                                    c.setTint(0, 128, 0);
                                }
                                // A tile is drawn only when mask bit 2 is set.
                                if (Bits.isSet(project.mask, 2)) {
                                    t.draw(c, drawX, drawY, res.images, c3.getFrame());
                                }
                                if (b) {
                                    c.setTint(0, 255, 0);
                                }
                            }
                        }
                        if (this.game.vars.values[40] == 1) {
                            // An edge marker goes on the last row or column, or next to a cell of
                            // type -1 or mode 0.
                            boolean b = y == tileMap.length - 1 || x == tileMap[y].length - 1;
                            if (y + 1 < tileMap.length && (tileMap[y + 1][x].getCellType() == -1 || this.game.battlefield.cellMode(x, y + 1) == 0)) {
                                b = true;
                            }
                            if (x + 1 < tileMap[y].length && (tileMap[y][x + 1].getCellType() == -1 || this.game.battlefield.cellMode(x + 1, y) == 0)) {
                                b = true;
                            }
                            if (b) {
                                int[] rect = this.game.computeRect(this.game.atlas.sprites[4], drawX, drawY);
                                if (rect != null && Rect.intersects(clipX, clipY, clipW, clipH, rect[0], rect[1], rect[2], rect[3])) {
                                    // Mode-2 cells get the marker untinted.
                                    if (cellType != 2) {
                                        c.setTint(0, 128, 0);
                                    }
                                    this.game.atlas.sprites[4].draw(c, drawX, drawY, this.game.atlas.images, 0);
                                    if (cellType != 2) {
                                        c.setTint(0, 255, 0);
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
        while (offset != end) {
            int i;
            // Finds the first key that differs from data[offset]'s key. If every key in the range
            // is equal, the range is already sorted.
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
            // Keys below the pivot move left and keys at or above it move right. end is inclusive,
            // and equal keys may change order.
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
            // Only the left part recurses. The right part continues in this loop to limit stack
            // depth.
            sortByColumn(data, offset, i - 1);
            offset = i;
        }
    }

    /**
     * Returns true only for a cell with a project, in mode 2, currently visible, and accepted by
     * canPlace. The grid is indexed [row][column].
     */
    private boolean isTileSelectable(int value, int column, int row) {
        Tile[][] tileMap = this.game.battlefield.grid;
        Project[] availableProjects = this.game.projects;
        if (tileMap[row][column].getProject() != null) {
            if (this.game.battlefield.cellMode(column, row) == 2) {
                if (this.game.battlefield.visible[row][column]) {
                    return canPlace(value, column, row);
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Matches by identity and returns {slot, row}, or null when p is not in allyGrid.
     */
    private int[] findCellPosition(Unit p) {
        for (int y = 0; y < this.allyGrid.length; y++) {
            for (int x = 0; x < this.allyGrid[y].length; x++) {
                if (this.allyGrid[y][x] != null && p == this.allyGrid[y][x]) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    private SpriteSheet getTileSource(Project project) {
        // Costs below 100 index sheetLow directly. Higher costs index sheetHigh by cost % 100, so
        // 137 uses sprite 37.
        if (project.cost < 100) {
            return this.game.sheetLow;
        }
        return this.game.sheetHigh;
    }

    private Sprite getTileRenderer(Project project) {
        if (project.cost < 100) {
            return this.game.sheetLow.sprites[project.cost];
        }
        return this.game.sheetHigh.sprites[project.cost % 100];
    }
}
