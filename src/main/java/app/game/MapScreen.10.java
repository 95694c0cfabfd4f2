package app.game;

import battle.Tile;
import battle.Unit;
import core.GameState;
import app.data.Character;
import app.data.Project;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.geom.Rects;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.input.TouchSource;
import ralrarex.android.math.vector.Vec3;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.UiCanvas;
import ralrarex.android.util.Bits;
import ralrarex.android.util.ObjectList;

public final class MapScreen extends BaseScreen
{
    public static final byte MODE_START = 0;
    public static final byte MODE_MAKEPRJ = 1;
    public static final byte MODE_LINK = 2;
    public static final byte MODE_GROPROJECT = 3;
    public static final byte MODE_POLICY = 4;
    public static final byte MODE_MAIN = 5;
    public static final byte MODE_MAP = 6;
    public static final byte MODE_UNITCHG = 7;
    public static int cursorX;
    public static int cursorY;
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public int mapOffsetX;
    public int anchorDepth;
    public boolean tileSelected;
    public int touchStartX;
    public int touchStartY;
    public boolean touching;
    public int touchFrames;
    public boolean moved;
    public boolean dayChanged;
    protected boolean panActive;
    protected boolean active;
    public int mode;
    private int dragStartX;
    private int dragStartY;
    private int stageIndex;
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
    private Dialog dialog;
    private Dialog dialogEvent;
    private int lastViewX;
    private int lastViewY;
    private int actionPoints;
    private int[][][] moveGrid;
    private int lastHoverX;
    private int lastHoverY;
    private int renderPhase;
    private int renderStage;
    private Image backTexture;
    private Graphics backCanvas;
    private Image cellBuffer;
    private Graphics cellCanvas;
    private Image mapBuffer;
    private Graphics mapCanvas;
    private Unit activeUnit;
    private boolean hasDragUnit;
    public int hintFrame;
    public int cameraX;
    public int cameraY;
    public Vector commands;
    public int baseValue;
    public int cursorRow;
    public int slotX;
    public int slotY;
    public Unit[][] slots;
    public int[] pathTarget;
    public int cacheX;
    public int cacheY;
    int index;
    Vector cachedItems;
    public int extraValue;
    protected Vec3 renderer;
    protected Vec3 position;
    protected ObjectList touchHistory;
    private GameState game;
    private UiCanvas canvasWrapper;
    private Navigator navigator;

    @Override
	public final void draw(Graphics g) throws IOException
    {
        // The height excludes the 24 px header drawn by buildMap.
        viewWidth = this.windowManager.getWidth();
        viewHeight = this.windowManager.getHeight() - 24;

        this.renderPhase = 2;
        this.renderStage = 0;

        // The clamp also guards the divisions by mapOffsetX in onTouch against zero; setScale runs
        // only when the value actually changed.
        int scale = GameState.clamp(this.mapOffsetX, this.getMinScale(), 240);
        if (scale != this.mapOffsetX)
        {
        	this.setScale(scale);
        }

        this.paint(g);
        this.renderPhase = -1;
    }

    public final void drawUnit(Graphics g, Project cp, int x, int y, int hp)
    {
        // cost ≥ 100 picks the extended sheet, and cost % 100 picks the frame: cost 137 draws
        // frame 37 of projectIconsEx.
        SpriteSheet unitImage = game.projectIcons;
        if (cp.cost >= 100)
            unitImage = game.projectIconsEx;

        unitImage.frames[cp.cost % 100].draw(g, x, y, unitImage.image, 0);
    }

    @Override
	public final boolean init() throws IOException
    {
        super.init();
        this.canvasWrapper.reset();
        this.mapOffsetX = 100;
        this.anchorDepth = 120;

        this.buildMap();

        this.dialogEvent = new Dialog(2, 5, 25);
        this.moveCursorTo(this.game.save.values[14], this.game.save.values[15]);
        this.setMode(MODE_START);
        // One extra 20 px tile is added so partly visible tiles fit: a 240 px view gives 13 tiles,
        // a 260 px buffer. This reads the static size left by the last draw, or 240×216 before the
        // first draw.
        this.mapTilesWide = (viewWidth + 20) / 20;
        this.mapTilesHigh = (viewHeight + 20) / 20;
        this.itemTable = Image.create(this.mapTilesWide * 20, this.mapTilesHigh * 20);
        this.mapPainter = this.itemTable.getGraphics();
        this.mapPainter.setColor(Graphics.rgb(0, 0, 0));
        this.mapPainter.fillRect(0.0F, 0.0F, this.itemTable.getWidth(), this.itemTable.getHeight());

        this.commands = new Vector();

        int[] props = {this.game.map.getRows(), this.game.map.getCols(), 8};
        this.moveGrid = new int[props[0]][props[1]][props[2]];

        this.lastHoverX = -1;
        this.lastHoverY = -1;

        this.overlay.apply(this.game.config.values[18]);
        return true;
    }

    public final boolean prepareUnit(int cityIndex)
    {
    	Project cp = game.projects[cityIndex];
    	this.cityIndex = cityIndex;

        dragStartX = -1;
        dragStartY = -1;
        // Flag 16384 picks policy mode, except for project id 46.
        if (Bits.has(cp.flags, 16384) && cp.id != 46)
        {
        	this.setMode(MODE_POLICY);
        }
        else
        {
        	this.setMode(MODE_MAKEPRJ);
        }

        int[] props = {game.map.getRows(), game.map.getCols()};
        reachable = new boolean[props[0]][props[1]];
        for (int i = 0; i < reachable.length; ++i)
        {
            for (int j = 0; j < reachable[i].length; ++j)
            {
                if (Bits.has(cp.flags, 16384))
                {
                    int id = cp.id;
                }
                // findReachable takes (x, y) while reachable is indexed [row][col], hence j before
                // i.
                reachable[i][j] = this.findReachable(this.cityIndex, j, i);
            }
        }

        this.blinkPhase = 0;
        return true;
    }

    @Override
	public final boolean onTouch(TouchEvent te)
    {
        boolean used = false;

        if (te.source.kind == 17)
        {
            int touchAction = te.action;
            int touchIndex = te.source.pointer;
            TouchSource touchEvent = te.source;

            // mapOffsetX works as a zoom percent, so a screen offset becomes world units by
            // ×100/scale: at scale 200 a touch 100 px from the left edge lands 50 units right of
            // cameraX. The 24 taken off y is the header strip height.
            int worldX = this.cameraX + (te.x * 100 / this.mapOffsetX);
            int worldY = this.cameraY + ((te.y - 24) * 100 / this.mapOffsetX);
            float fdx = (te.dx * 100 / this.mapOffsetX);
            float fdy = (te.dy * 100 / this.mapOffsetX);
            String action = "@" + touchAction;

            switch (touchAction)
            {
                case 0:
                {
                    this.touchHistory.clear();
                    this.renderer.set(0.0F, 0.0F, 0.0F);

                    this.panActive = true;
                    this.active = false;
                    this.actionPoints = 40;
                    this.touchStartX = te.x;
                    this.touchStartY = te.y;
                    this.tileSelected = false;
                    this.touching = true;
                    this.touchFrames = 0;

                    if (this.mode == MODE_START)
                    {
                        this.game.save.values[14] = worldX;
                        this.game.save.values[15] = worldY;

                        int mx = this.game.save.values[14];
                        int my = this.game.save.values[15];

                        // Ищем юнит под точкой касания
                        Unit looking = null;
                        for (int i = 0; i < this.game.units.size(); ++i)
                        {
                            Unit cu = (Unit)this.game.units.elementAt(i);
                            Character unitData = cu.getUnitDef();
                            // Only moving units with turnCount 3 can be hit. The box is 24×30,
                            // centred on posX with its top at posY − 22 − height. The first match
                            // in list order wins.
                            if (cu.isMoving() && unitData.turnCount == 3 && Rects.contains(mx, my, (int)cu.posX - 12, (int)(cu.posY - 22.0F - cu.height), 24, 30))
                            {
                                looking = cu;
                                break;
                            }
                        }

                        if (looking == null)
                        {
                            if (this.selectedUnit != null)
                            {
                                int[] cp = this.copyPosition();
                                // isInside must be checked first because tiles is indexed [y][x]
                                // and cp may lie off the map.
                                if (this.game.map.isInside(cp[0], cp[1]) && this.game.map.tiles[cp[1]][cp[0]].hasFlag(4))
                                    this.selectedUnit = null;

                                if (this.cooldown <= 0)
                                    this.selectedUnit = null;
                            }
                        }
                        else
                        {
                            // Touching the already selected unit does not reopen window 2 or reset
                            // the cooldown.
                            if (this.selectedUnit != looking)
                            {
                                this.selectedUnit = looking;
                                this.cooldown = 6;
                                this.dragging = false;

                                this.windowManager.open(2, 0, 0, -1, null).data = this.selectedUnit;
                            }
                        }

                        break;
                    }

                    if (this.mode == MODE_MAKEPRJ || this.mode == MODE_POLICY || this.mode == MODE_LINK)
                    {
                        this.active = false;

                        int[] swap = this.game.toCell(worldX, worldY);
                        int mx = swap[0];
                        int my = swap[1];
                        Vector rangeXY = this.collectDragCells();
                        int[] cp;
                        if (rangeXY.size() == 0)
                        {
                            cp = this.copyPosition();
                        }
                        else
                        {
                            // Reference cell: the last drag cell, or the first one when the last
                            // equals the drag start. With no drag cells the cursor cell is used.
                            cp = (int[])rangeXY.lastElement();
                            if (cp[0] == dragStartX && cp[1] == dragStartY) cp = (int[])rangeXY.firstElement();
                        }

                        if (mx != cp[0] || my != cp[1])
                        {
                            int x = cp[0];
                            int y = cp[1];
                            int[] cxy = this.game.toView(worldX, worldY);
                            int cx = cxy[0];
                            int cy = cxy[1];
                            // gap is 2000/scale world units, 20 at scale 100 and 10 at scale 200,
                            // so on screen it stays about 20 pixels at any zoom.
                            int gap = 2000 / this.mapOffsetX;
                            int[] swap2 = this.game.cellToWorld(x, y);
                            swap2[0] += 20;
                            swap = this.game.toView(swap2[0], swap2[1] - gap);
                            int ax1 = swap[0];
                            int ay1 = swap[1];
                            swap = this.game.toView(swap2[0], swap2[1] + 20 + gap);
                            int ax2 = swap[0];
                            int ay2 = swap[1];

                            // A touch off the reference cell grabs it only inside the band from
                            // gap above to gap below the cell. Otherwise the gesture stays a pan,
                            // with active false and panActive true.
                            if (!Rects.contains(cx, cy, ax1, ay1, ax2 - ax1, ay2 - ay1))
                            {
                                break;
                            }
                        }

                        this.active = true;
                        this.panActive = false;
                        if (this.mode == MODE_POLICY && dragStartX == -1)
                        {
                            this.touchHistory.add(new int[] { 0, 0 });
                            // Policy mode with no drag start seeds the history with a zero sample.
                            this.canvasWrapper.setFlags(1048576);
                        }

                        break;
                    }

                    break;
                }

                case 1:
                {
                    if (this.touchHistory.size > 0 && this.panActive)
                    {
                        int[] lastPos = (int[])this.touchHistory.items[0];

                        // renderer gets the delta since the newest recorded sample (index 0), so
                        // it reflects only the final movement before release.
                        this.renderer.set((int)fdx - lastPos[0], 0.0F, (int)fdy - lastPos[1]);
                        this.position.set(0.0F, 0.0F, 0.0F);

                        break;
                    }

                    break;
                }

                case 5:
                {
                    // Runs only when no drag samples were recorded since touch down, that is, for
                    // a tap rather than a drag.
                    if (this.touchHistory.size == 0)
                    {
                        if (this.mode == MODE_START)
                        {
                            if (this.selectedUnit != null)
                            {
                                // While a unit is already being followed, a second tap inside a
                                // 26×38 box over it sets canvas flag 1048576.
                                if (this.dragging)
                                {
                                    int mx = this.cameraX + (te.x * 100 / this.mapOffsetX);
                                    int my = this.cameraY + ((te.y - 24) * 100 / this.mapOffsetX);
                                    if (this.selectedUnit.isMoving() && Rects.contains(mx, my, (int)this.selectedUnit.posX - 13, (int)(this.selectedUnit.posY - 38.0F - this.selectedUnit.height), 26, 38))
                                    {
                                        this.canvasWrapper.setFlags(1048576);
                                    }
                                }
                                else
                                {
                                    int mx = this.cameraX + (this.getViewWidth() / 2);
                                    this.game.save.values[14] = mx;

                                    int my = this.cameraY + (this.getViewHeight() / 2);
                                    this.game.save.values[15] = my;

                                    this.followTarget = this.selectedUnit;
                                    this.cursorTile = null;
                                    this.animStep = 0;
                                    this.animX = this.game.save.values[14];
                                    this.animY = this.game.save.values[15];

                                    this.setMode(MODE_MAIN);

                                    this.dragging = true;

                                    // Bit 1024 of save value 18 records that the follow hint was
                                    // shown, so it appears only once.
                                    if (!Bits.has(this.game.save.values[18], 1024))
                                    {
                                        String msg = "人の追跡を開始します。<br>このあと、もう一回人をタッチすると詳しい情報も見れます。";
                                        this.showDialog(Dialog.create(0, msg, ""));
                                        this.game.save.values[18] |= 1024;
                                    }
                                }
                            }
                            else
                            {
                                this.canvasWrapper.setFlags(1048576);
                            }
                        }

                        if (this.active)
                        {
                            this.canvasWrapper.setFlags(1048576);

                            if (this.mode == MODE_MAKEPRJ)
                            {
                                int[] cp = this.copyPosition();
                                // Window 3 receives the cursor cell and the city as {x, y,
                                // cityIndex}.
                                this.windowManager.open(3, 0, 0, -1, null).data = new int[] { cp[0], cp[1], this.cityIndex };
                            }

                            break;
                        }

                        if (this.mode == MODE_MAKEPRJ || this.mode == MODE_POLICY || this.mode == MODE_LINK)
                        {
                            int mx = this.cameraX + (te.x * 100 / this.mapOffsetX);
                            int my = this.cameraY + ((te.y - 24) * 100 / this.mapOffsetX);
                            int[] lastPos = this.game.toCell(mx, my);
                            this.game.save.values[14] = this.cameraX + (this.getViewWidth() / 2);
                            this.game.save.values[15] = this.cameraY + (this.getViewHeight() / 2);

                            // Bounds are checked per row because tiles is indexed [y][x]; a tap
                            // off the map leaves the selection unchanged.
                            if (lastPos[1] >= 0 && lastPos[1] < this.game.map.tiles.length && lastPos[0] >= 0 && lastPos[0] < this.game.map.tiles[lastPos[1]].length)
                            {
                                Tile tile = this.game.map.tiles[lastPos[1]][lastPos[0]];

                                this.selectedUnit = null;
                                this.followTarget = null;
                                this.cursorTile = tile;
                                this.animStep = 0;
                                this.animX = this.game.save.values[14];
                                this.animY = this.game.save.values[15];
                                this.dragging = false;
                                this.tileSelected = true;
                            }
                        }

                    }

                    break;
                }

                case 12:
                {
                    this.active = false;
                    this.anchorDepth = GameState.clamp(this.anchorDepth + te.pinch, this.getMinScale(), 240);

                    // При увеличении выше 100% оставляем "мёртвую зону" в 40 единиц
                    int scale = this.anchorDepth;
                    if (scale > 100)
                    {
                        scale -= 40;
                        scale = GameState.max(scale, 100);
                    }

                    this.setScale(scale);
                    this.panActive = false;
                    break;
                }

                case 8:
                {
                    // Movement below 4 px on both axes is ignored while still touching. Once it is
                    // exceeded, touching is cleared so later small moves are no longer filtered.
                    if (this.touching && Math.abs(this.touchStartX - te.x) < 4 && Math.abs(this.touchStartY - te.y) < 4)
                        break;

                    this.touching = false;
                    if (this.panActive)
                    {
                        // 625 is 25 squared, so moved is set once the drag delta exceeds 25 world
                        // units; update then runs only one step that frame.
                        if ((fdx * fdx) + (fdy * fdy) > 625.0f)
                            this.moved = true;

                        this.actionPoints = 0;

                        // In cursor modes the cursor moves against the finger; otherwise the
                        // camera does.
                        if (this.mode == MODE_MAKEPRJ || this.mode == MODE_POLICY || this.mode == MODE_LINK)
                            this.moveCursorTo(this.game.save.values[14] - (int)fdx, this.game.save.values[15] - (int)fdy);
                        else
                            this.centerViewOn(this.cameraX - (int)fdx, this.cameraY - (int)fdy);
                    }

                    if (this.active)
                    {
                        this.game.save.values[14] = worldX;
                        this.game.save.values[15] = worldY;
                    }

                    if (this.mode == MODE_MAKEPRJ || this.mode == MODE_POLICY || this.mode == MODE_LINK)
                        this.actionPoints = 40;
                    // At most five drag samples are kept, newest at index 0. When full, the array
                    // from peek is overwritten and reused, and the last entry is removed, so no
                    // new array is made.
                    int[] lastPos;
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
            int touchIndex = te.source.pointer;
            TouchSource touchEvent = te.source;

            int x = te.x;
            int y = te.y;
            int viewDx = te.dx;
            int viewDy = te.dy;

            Unit unit = this.unitAt(x, y);
            int[] cp = this.findCellPosition(unit);
            int[] tp = this.findTileAt(x, y);

            switch (touchAction)
            {
                case 0:
                {
                    this.activeUnit = null;
                    this.hasDragUnit = false;

                    if (cp != null)
                    {
                        // Touching the slot that is already current starts a unit change. Any
                        // other occupied slot only moves the selection, and only in MODE_MAP or
                        // before a unit has been picked.
                        boolean canMove = this.slotX == cp[0] && this.slotY == cp[1];
                        if (canMove)
                        {
                            cursorX = x;
                            cursorY = y;
                            this.setMode(MODE_UNITCHG);

                            if (unit != null)
                            {
                                this.windowManager.open(4, 0, 0, -1, null).data = unit;
                            }

                            this.pathTarget = cp;
                            this.activeUnit = unit;
                            this.hasDragUnit = true;
                        }
                        else if (this.mode == MODE_MAP || (this.mode == MODE_UNITCHG && this.pathTarget == null))
                        {
                            this.setSelection(x, y, unit, cp);
                        }
                        else if (this.mode == MODE_UNITCHG && this.pathTarget != null)
                        {
                            boolean same = this.pathTarget[0] == cp[0] && this.pathTarget[1] == cp[1];
                            if (same)
                            {
                                this.setSelection(x, y, unit, cp);
                            }
                        }
                    }
                    else if (this.mode == MODE_UNITCHG && this.pathTarget != null && tp != null)
                    {
                        this.slotX = tp[0];
                        this.slotY = tp[1];

                        // Dropping on the picked unit's own slot keeps MODE_UNITCHG and
                        // pathTarget. Any other slot swaps the two entries, including an empty
                        // one, and returns to MODE_MAP.
                        if (this.slotX != this.pathTarget[0] || this.slotY != this.pathTarget[1])
                        {
                            // Меняем юниты местами
                            Unit temp = this.slots[this.slotY][this.slotX];
                            this.slots[this.slotY][this.slotX] = this.slots[this.pathTarget[1]][this.pathTarget[0]];
                            this.slots[this.pathTarget[1]][this.pathTarget[0]] = temp;
                        }
                        else
                        {
                            break;
                        }

                        this.setMode(MODE_MAP);
                        this.pathTarget = null;
                        this.hasDragUnit = false;
                    }
                    else
                    {
                        this.setMode(MODE_MAP);
                        this.pathTarget = null;
                        this.hasDragUnit = false;
                    }

                    break;
                }

                case 1:
                {
                    if (this.hasDragUnit && this.mode == MODE_UNITCHG)
                    {
                        if (this.activeUnit != null)
                        {
                            tp = this.findTileAt(x, y);
                            if (tp != null)
                            {
                                this.slotX = tp[0];
                                this.slotY = tp[1];
                                // On release over a tile the two slots swap. pathTarget is cleared
                                // in every case, even when nothing was dragged.
                                if (this.pathTarget != null)
                                {
                                    if (this.slotX != this.pathTarget[0] || this.slotY != this.pathTarget[1])
                                    {
                                        Unit temp = this.slots[this.slotY][this.slotX];
                                        this.slots[this.slotY][this.slotX] = this.slots[this.pathTarget[1]][this.pathTarget[0]];
                                        this.slots[this.pathTarget[1]][this.pathTarget[0]] = temp;
                                    }
                                }
                            }
                        }

                        this.setMode(MODE_MAP);
                    }

                    this.pathTarget = null;
                    break;
                }

                case 6:
                {
                    this.windowManager.close(4);
                    // Cancel puts slotX and slotY back on the picked unit's cell and closes its
                    // info window.
                    if (this.pathTarget != null && (this.slotX != this.pathTarget[0] || this.slotY != this.pathTarget[1]))
                    {
                        this.slotX = this.pathTarget[0];
                        this.slotY = this.pathTarget[1];
                    }

                    this.pathTarget = null;
                    this.activeUnit = null;
                    this.hasDragUnit = false;
                    break;
                }

                case 8:
                {
                    // In MODE_MAP a move with a unit under the first touch starts a drag from that
                    // unit's cell. Later moves make the slot and the static cursor follow the
                    // finger.
                    if (this.mode == MODE_MAP && this.activeUnit != null)
                    {
                        if (!this.hasDragUnit)
                        {
                            this.pathTarget = this.findCellPosition(this.activeUnit);

                            this.setMode(MODE_UNITCHG);
                            this.hasDragUnit = true;
                        }
                    }
                    else if (this.mode == MODE_UNITCHG && this.activeUnit != null && this.hasDragUnit)
                    {
                        tp = this.findTileAt(x, y);
                        if (tp != null)
                        {
                            this.slotX = tp[0];
                            this.slotY = tp[1];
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
        }
        else
        {
            used = true;
        }

        return used;
    }

    @Override
	public final int getPropertyValue(int pid, int data)
    {
        // Only the upper 16 bits select the property; the low 16 bits are dropped, even for the
        // super call. 131072 is 0x20000 and 786432 is 0xC0000.
        int realPid = pid & 0xFFFF0000;
        int value = 0;

        switch (realPid)
        {
            case 131072:
            {
                value = this.extraValue;
                break;
            }

            case 786432:
            {
                value = this.baseValue;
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

        // Dialog result 105 opens the store page for the package name minus its last character and
        // skips this frame's steps. The name must be non-empty, or substring throws.
        if (this.dialog != null && this.dialog.lastIndex == 105)
        {
            this.navigator.suspend();
            String pn = IApplication.getInstance().getPackageName();
            String url = "market://details?id=" + pn.substring(0, pn.length() - 1);
            UiCanvas.openUrl(url);
            return result;
        }
        else if (this.canvasWrapper.isKeyDown(4) && this.game.config.values[14] == 1)
        {
            // Key 4 toggles save value 32 between 0 and 1, only while config value 14 is 1.
            this.game.save.values[32] = (this.game.save.values[32] + 1) % 2;
        }

        // Two steps per frame only in MODE_START with save value 32 set. MODE_GROPROJECT may
        // override with save value 36. A drag (moved) forces one step after both.
        int steps = this.game.save.values[32] == 1 ? 2 : 1;
        if (this.mode != MODE_START)
        {
        	steps = 1;
        }
        if (this.mode == MODE_GROPROJECT && this.game.stages[this.stageIndex].settings.has(8) && this.game.save.values[38] == 1)
        {
        	steps = this.game.save.values[36];
        }

        this.renderPhase = 1;
        this.renderStage = 0;

        boolean stepMax = this.moved;
        this.moved = false;
        if (stepMax)
        {
        	steps = 1;
        }

        // Request 8 is checked before 7; either one shows a dialog instead of stepping, so
        // renderPhase is not reset that frame.
        if (this.game.isRequested(8))
        	result = this.showDialog(this.dialogEvent);
        else if (this.game.isRequested(7))
        	result = this.showDialog(new Dialog(10));
        else
        {
	        for (int i = 0; i < steps; ++i)
	        {
	            this.stepFrame(i);
	        }

	        // The refresh runs once after all steps, however many steps changed the day.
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
            this.extraValue = value;
            break;
        }
        case 786432:
        {
        	// value is ORed under cursorRow shifted by 8, so only 0..255 keep the row bits intact.
        	this.extraValue = (this.cursorRow << 8) | value;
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
    	// -1 marks no hovered cell, as set in init.
    	this.lastHoverY = -1;
    	this.lastHoverX = -1;
    }

    public final void clearCache()
    {
    	// MAX_VALUE matches no real view position, so the next frame redraws the cached map.
    	this.lastViewY = Integer.MAX_VALUE;
    	this.lastViewX = Integer.MAX_VALUE;
    }

    public final void buildMap()
    {
        // When the image exists its graphics are assumed to exist too; both are released before
        // replacing.
        if (this.game.headerImage != null)
        {
            this.game.headerGraphics.release();
            this.game.headerImage.release();
        }

        this.game.headerImage = Image.create(this.windowManager.getWidth(), 24);
        this.game.headerGraphics = this.game.headerImage.getGraphics();
        // -1 keys invalidate the cached header state so it is redrawn.
        this.game.headerKey = -1;
        this.game.headerTime = -1L;

        Graphics g = this.game.headerGraphics;
        g.setColor(Graphics.rgb(0, 0, 0));
        g.fillRect(0.0F, 0.0F, this.game.headerImage.getWidth(), this.game.headerImage.getHeight());

        int[] info = this.game.atlas.regions[5].getFrame(0, 0);
        int dx = 0;
        Image ts = this.game.atlas.images[info[1]];
        // The header is a 122 px left cap, a tiled middle and a 7 px right cap, all cut from one
        // atlas region.
        g.drawRegion(ts, dx, 0.0F, 0, 0, 122, info[5]);

        // Середину полосы заполняем повторяющимся фрагментом
        dx = 122;
        while (dx < this.windowManager.getWidth())
        {
            int wx = dx;
            // The tile width is the region width minus both caps: a 200 px region gives 71.
            // Clamping to at least 1 keeps the loop advancing even for a narrow region, and the
            // last piece is cut to fit the screen.
            int w = info[4] - 7 - 122;
            w = GameState.clamp(w, 1, this.windowManager.getWidth() - wx);
            g.drawRegion(ts, wx, 0.0F, 122, 0, w, info[5]);
            dx += w;
        }

        // The right cap overwrites the last 7 px of the tiled middle.
        g.drawRegion(ts, this.windowManager.getWidth() - 7, 0.0F, info[4] - 7, 0, 7, info[5]);
        this.clearCache();
    }

    public final void releaseSurfaces()
    {
        // There are no null checks, so this may run only while all three surfaces exist. Each
        // graphics is released before its image.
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

        // With the surfaces gone, the cache must be invalidated so they are rebuilt before use.
        this.clearCache();
    }

    public final boolean refreshReachable()
    {
        this.setMode(MODE_LINK);
        this.dragStartX = -1;
        this.dragStartY = -1;

        int[] props = { this.game.map.getRows(), this.game.map.getCols() };
        this.reachable = new boolean[props[0]][props[1]];
        for (int y = 0; y < this.reachable.length; ++y)
        {
            for (int x = 0; x < this.reachable[y].length; ++x)
            {
                Tile tile = this.game.map.tiles[y][x];
                Project project = tile.getProject();

                this.reachable[y][x] = false;

            	// A cell is reachable only in zone 2, enabled, holding a project with flag 32. Its
            	// rules, if any, must pass, and with flag 1048576 its progress must be 100%.
            	if (this.game.map.getZone(x, y) == 2 && project != null && this.game.map.enabled[y][x])
                {
            		this.reachable[y][x] = Bits.has(tile.getProject().flags, 32);
                }

            	if (this.reachable[y][x])
                {
                    if (project.rules.length > 0)
                    {
                    	this.reachable[y][x] = this.game.checkRules(project.rules);
                    }
                    if (this.reachable[y][x] && project.hasFlag(1048576))
                    {
                        this.reachable[y][x] = this.game.findProgress(2, project.id).getPercent() == 100;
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
        // The 24 px shift places map drawing below the header strip.
        return 24 - this.cameraY;
    }

    @Override
	public final String toString()
    {
        return "GameForm:" + this.mode + "," + this.renderPhase + "," + this.renderStage;
    }
}
