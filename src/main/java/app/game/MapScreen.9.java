package app.game;

import battle.Battlefield;
import battle.Formation;
import battle.Tile;
import battle.Unit;
import data.Stage;
import game.GameState;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import ralrarex.android.geom.Rects;
import ralrarex.android.math.vector.Vector3;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.GameCanvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.util.Platform;
import ralrarex.android.util.Strings;

public final class MapScreen extends BaseScreen {
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public long cachedMoney;
    public int cachedTime;
    public int zoom;
    public int auxValue;
    public boolean animating;
    protected boolean active;
    public int mode;
    private int dragStartColumn;
    private int dragStartRow;
    private Stage stage;
    private Unit selectedUnit;
    private boolean targetConfirmed;
    private Unit targetUnit;
    private Tile targetTile;
    private int moveTimer;
    private int moveStartX;
    private int moveStartY;
    private int drawnScrollX;
    private int drawnScrollY;
    private int scrollHoldTicks;
    private int scrollActivity;
    private Image mapImage;
    private Graphics mapGraphics;
    private Image backImage;
    private Graphics backGraphics;
    private Tile[] markedTiles;
    private int[] markedTileStates;
    public int menuIndex;
    public int menuCount;
    public int scrollX;
    public int scrollY;
    public Vector commands;
    public boolean commandFlag;
    public int rowCount;
    public int optionValue;
    public int frameCounter;
    public Unit[][] savedPlacement;
    public int waitTicks;
    public Unit[][] placement;
    public int flagValue;
    public int cachedYear;
    public int cachedMonth;
    public int cachedWeek;
    private int[] markerCounts = new int[1];
    private int[][][] markerLists;
    int stepIndex;
    Vector pendingList;
    private int[] cursorTile;
    protected Vector3 scrollVelocity;
    protected Vector3 scrollRemainder;
    private int[] zoomRange;
    private GameState game;
    private GameCanvas canvas;

    private void sortMarkers(int index) {
        if (markerCounts[0] > 0) {
            sortRange(markerLists[0], 0, markerCounts[0] - 1);
        }
    }

    private int calcItemBonus(int itemIndex) {
        Vector vector = getSelectedTiles();
        int total = 0;
        for (int i = 0; i < vector.size(); i++) {
            int[] pos = (int[]) vector.elementAt(i);
            Tile tile = game.map.tiles[pos[1]][pos[0]];
            tile.getOccupant();
            if (matchesTile(game.itemData[itemIndex].kind, tile.column, tile.row)) {
                total += game.itemData[itemIndex].bonus;
            }
        }
        return total;
    }

    private int[] findPlacementCell(int px, int py) {
        int left = (device.getWidth() - 240) / 2;
        int top = (device.getHeight() - 240) / 2;
        int baseX = left + 175 + placement.length * 10;
        for (int row = 0; row < placement.length; row++) {
            for (int col = 0; col < placement[row].length; col++) {
                int cellX = baseX - (row * 15 + col * 50);
                int cellY = top + 143 - row * 24 - 5;
                int extraHeight = 0;
                if (row == 0) {
                    extraHeight = 40;
                }
                int offsetY;
                if (row == placement.length - 1) {
                    offsetY = -40;
                    extraHeight = 40;
                } else {
                    offsetY = 0;
                }
                int extraWidth = col == 0 ? 40 : 0;
                int offsetX;
                if (col == placement[row].length - 1) {
                    extraWidth = 40;
                    offsetX = -40;
                } else {
                    offsetX = 0;
                }
                extraWidth += 50;
                extraHeight += 25;
                if (Rects.intersects(offsetX + (cellX - 25), cellY - 23 + offsetY, extraWidth, extraHeight, px, py, 1, 1)) {
                    return new int[]{col, row};
                }
            }
        }
        return null;
    }

    private int sumTileValues(int type) {
        Vector vector = getSelectedTiles();
        int total = 0;
        for (int i = 0; i < vector.size(); i++) {
            int[] pos = (int[]) vector.elementAt(i);
            Tile tile = game.map.tiles[pos[1]][pos[0]];
            if (tile.getType() == type) {
                total += tile.getValue();
            }
        }
        return total;
    }

    private void setScroll(int x, int y) {
        Battlefield map = game.map;
        int mapRight = map.left + map.width;
        int mapBottom = map.top + map.height;
        scrollX = GameState.clamp(x, map.left, mapRight - getViewWidth());
        scrollY = GameState.atLeast(y, map.top);
        scrollY = GameState.atMost(scrollY, mapBottom - getViewHeight());
        game.status.values[14] = scrollX + getViewWidth() / 2;
        game.status.values[15] = scrollY + getViewHeight() / 2;
    }

    private void setZoom(int value) {
        this.zoomRange[0] = getMinZoom();
        this.zoomRange[1] = 200;
        int[] zoomRange = this.zoomRange;
        int clamped = GameState.clamp(value, zoomRange[0], zoomRange[1]);
        if (clamped != zoom) {
            int oldWidth = getViewWidth();
            int oldHeight = getViewHeight();
            zoom = clamped;
            // keep the view centred while zooming
            setScroll(scrollX - (getViewWidth() - oldWidth) / 2, scrollY - (getViewHeight() - oldHeight) / 2);
            invalidateMap();
        }
    }

    private void applyPlacement() throws IOException {
        int unitIndex = 0;
        game.formations.removeAllElements();
        for (int row = 0; row < placement.length; row++) {
            Formation formation = new Formation();
            formation.members = new Vector<>();
            for (int col = 0; col < placement[row].length; col++) {
                if (placement[row][col] != null) {
                    Unit unit = placement[row][col];
                    unit.formation = formation;
                    formation.members.addElement(unit);
                }
            }
            if (formation.members.size() != 0) {
                formation.column = 0;
                formation.row = row;
                formation.state = 0;
                formation.layout();
                game.formations.addElement(formation);
            }
        }
        game.reserveFormations = buildFormations(game.reserveUnits, placement);
        for (int i = 0; i < game.formations.size(); i++) {
            Formation formation = (Formation) game.formations.elementAt(i);
            formation.row = i;
            formation.layout();
        }
        for (int i = 0; i < game.reserveFormations.size(); i++) {
            Formation formation = (Formation) game.reserveFormations.elementAt(i);
            formation.row = i;
            formation.layout();
        }
        savePlacement();
        for (; unitIndex < game.allUnits.size(); unitIndex++) {
            Unit unit = (Unit) game.allUnits.elementAt(unitIndex);
            unit.currentValue = unit.getData().baseValue;
        }
        setMode(3);
    }

    // Stored as "<stage id>\t<col>,<row>,<unit id>&..."
    private void savePlacement() throws IOException {
        String text = "";
        for (int row = 0; row < placement.length; row++) {
            for (int col = 0; col < placement[row].length; col++) {
                if (placement[row][col] != null) {
                    if (text.length() > 0) {
                        text = text + "&";
                    }
                    text = text + col + "," + row + "," + placement[row][col].getData().id;
                }
            }
        }
        game.saveData.strings[GameState.placementSlot + 6] = stage.id + "\t" + text;
        game.save();
    }

    private boolean loadPlacement() {
        boolean loaded = false;
        String saved = game.saveData.strings[GameState.placementSlot + 6];
        if (saved.length() != 0) {
            String[] parts = Strings.split(saved, "\t");
            if (parts.length >= 2 && Integer.parseInt(parts[0]) == stage.id) {
                String[] records = Strings.split(parts[1], "&");
                if (records.length == game.availableUnits.size()) {
                    int[] dims = {records.length, 2};
                    int[][] positions = (int[][]) Array.newInstance(int.class, dims);
                    Unit[] units = new Unit[records.length];
                    for (int i = 0; i < records.length; i++) {
                        String[] fields = Strings.split(records[i], ",");
                        positions[i] = new int[]{Integer.parseInt(fields[0]), Integer.parseInt(fields[1])};
                        int id = Integer.parseInt(fields[2]);
                        int j = 0;
                        int found;
                        while (true) {
                            if (j >= game.availableUnits.size()) {
                                found = 0;
                                break;
                            }
                            Unit unit = (Unit) game.availableUnits.elementAt(j);
                            if (unit.getData().id == id) {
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
                    int[] gridDims = {rowCount, 4};
                    placement = (Unit[][]) Array.newInstance(Unit.class, gridDims);
                    for (int i = 0; i < positions.length; i++) {
                        placement[positions[i][1]][positions[i][0]] = units[i];
                    }
                    loaded = true;
                }
            }
        }
        return loaded;
    }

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
                game.triggerEvent(command[1], game.status.args[0]);
                commands.removeElementAt(0);
                break;
            }
            if (type == 2) {
                commandFlag = command[1] == 1;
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

    private boolean updateScroll() {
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
        boolean up = canvas.isKeyDown(131072);
        boolean down = canvas.isKeyDown(524288);
        boolean left = canvas.isKeyDown(65536);
        boolean right = canvas.isKeyDown(262144);
        int edgeScroll;
        // touching near the screen edges scrolls like the direction keys
        if (!up && !down && !left && !right && (mode == 1 || mode == 4 || mode == 2) && device.isTouching(17) && !animating && active) {
            int touchX = device.touchX;
            int touchY = device.touchY;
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
        int oldCursorX = game.status.values[14];
        int oldCursorY = game.status.values[15];
        if (dx == 0 && dy == 0) {
            scrollHoldTicks = 0;
            // glide with decaying velocity, carrying sub-pixel remainders over
            if (scrollVelocity.x != 0.0F || scrollVelocity.z != 0.0F) {
                Vector3 remainder = scrollRemainder;
                Vector3 velocity = scrollVelocity;
                remainder.add(velocity.x, velocity.y, velocity.z);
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
                    setScroll(moveX + scrollX, moveY + scrollY);
                } else {
                    moveCursor(moveX + game.status.values[14], moveY + game.status.values[15]);
                }
                if (scrollVelocity.x == 0.0F && scrollVelocity.z == 0.0F) {
                    scrollActivity = 40;
                } else if (mode == 0 || mode == 5) {
                    scrollActivity = 0;
                }
                return true;
            }
        } else {
            scrollHoldTicks++;
            if (edgeScroll != 0) {
                Battlefield map = game.map;
                int mapRight = map.left + map.width;
                int mapBottom = map.top + map.height;
                game.status.values[14] = GameState.clamp(game.status.values[14] + dx, map.left, mapRight - 6);
                game.status.values[15] = GameState.clamp(game.status.values[15] + dy, map.top, mapBottom - 6);
                scrollX = GameState.clamp(dx + scrollX, map.left, mapRight - getViewWidth());
                scrollY = GameState.atLeast(scrollY + dy, map.top);
                scrollY = GameState.atMost(scrollY, mapBottom - getViewHeight());
            } else {
                moveCursor(dx + game.status.values[14], dy + game.status.values[15]);
            }
            scrollVelocity.set(0.0F, 0.0F, 0.0F);
        }
        boolean moved;
        if (oldCursorX == game.status.values[14] && oldCursorY == game.status.values[15]) {
            moved = false;
        } else {
            moved = true;
        }
        if (moved) {
            scrollActivity = 40;
        } else {
            scrollActivity = GameState.atLeast(scrollActivity - 1, 0);
        }
        return moved;
    }

    private void drawHeader() {
        Graphics graphics = canvas.beginDraw(this.game.headerGraphics);
        Font font = graphics.getFont();
        Image barImage = this.game.resources.images[this.game.resources.sprites[5].getFrame(0, 0)[1]];
        if (!Platform.isSimpleMode() && cachedYear != this.game.status.values[0] && cachedYear + 1 < 100 && 100 <= this.game.status.values[0] + 1) {
            cachedYear = -1;
            cachedMonth = -1;
            cachedWeek = -1;
            cachedMoney = -1L;
            cachedTime = -1;
            graphics.setColor(Graphics.rgb(0, 0, 0));
            graphics.fillRect(0.0F, 0.0F, this.game.headerImage.getWidth(), this.game.headerImage.getHeight());
            int[] frame = this.game.resources.sprites[5].getFrame(0, 0);
            graphics.drawImage(barImage, 0.0F, 0.0F, 0, 0, 26, frame[5]);
            int width;
            for (int x = 26; x < device.getWidth(); x += width) {
                width = GameState.clamp(frame[4] - 2 - 26, 1, device.getWidth() - x);
                graphics.drawImage(barImage, x, 0.0F, 26, 0, width, frame[5]);
            }
            graphics.drawImage(barImage, device.getWidth() - 2, 0.0F, frame[4] - 2, 0, 2, frame[5]);
        }
        int moneyShift;
        if (!Platform.isSimpleMode() && 100 <= this.game.status.values[0] + 1) {
            moneyShift = 10;
        } else {
            moneyShift = 0;
        }
        graphics.drawImage(barImage, 4.0F, 4.0F, 4, 4, 122, 16);
        Sprite monthSprite = this.game.resources.sprites[76];
        Image[] images = this.game.resources.images;
        monthSprite.draw(graphics, 3.0F, 3.0F, images, GameState.monthFrame(this.game.status.values[1]));
        graphics.setColor(Graphics.rgb(30, 8, 146));
        graphics.drawString(format("<0>\u5e74<1>\u6708<2>\u9031",
                Strings.padLeft(String.valueOf(this.game.status.values[0] + 1), 2, ' ') + "\t"
                + Strings.pad(String.valueOf(this.game.status.values[1] + 1), 2, ' ', false) + "\t" + String.valueOf(this.game.status.values[2] + 1)),
                104.0F, 6.0F, 4);
        this.game.resources.drawIcon(graphics, 109.0F, this.game.status.values[3] * 7 / 86400 * 2 + 5 - 1, 83);
        graphics.drawImage(barImage, device.getWidth() - 7 - 100 + moneyShift, 4.0F, 122, 4, 100 - moneyShift, 16);
        if (this.game.status.amounts[0] >= 0L) {
            graphics.setColor(Graphics.rgb(30, 8, 146));
        } else {
            graphics.setColor(Graphics.rgb(200, 0, 0));
        }
        String money = formatAmount("\u4e07\u5186", this.game.status.amounts[0]);
        graphics.drawText(money, device.getWidth() - 8 - font.stringWidth(money), 6.0F);
        canvas.endDraw(graphics);
    }

    private void drawMap() {
        if (drawnScrollX != scrollX || drawnScrollY != scrollY) {
            Graphics graphics = canvas.beginDraw(this.mapGraphics);
            int savedWidth = MapScreen.viewWidth;
            int savedHeight = MapScreen.viewHeight;
            try {
                MapScreen.viewWidth = getViewWidth();
                MapScreen.viewHeight = getViewHeight();
                int[][] regions;
                if (drawnScrollX == Integer.MAX_VALUE) {
                    regions = new int[][]{{0, 24, MapScreen.viewWidth, MapScreen.viewHeight}};
                    if (game.status.values[40] == 1) {
                        this.mapImage.fill(0, 0, 0, 0);
                    }
                } else {
                    // shift the previous frame into the spare buffer and redraw only the exposed strips
                    int shiftX = drawnScrollX - scrollX;
                    int shiftY = drawnScrollY - scrollY;
                    int absX = Math.abs(shiftX);
                    int absY = Math.abs(shiftY);
                    int destX = 0;
                    int destY = 24;
                    int width = MapScreen.viewWidth;
                    int height = MapScreen.viewHeight;
                    int copyWidth = width - absX;
                    if (shiftX < 0) {
                        destX = absX + 0;
                    }
                    int copyHeight = height - absY;
                    if (shiftY < 0) {
                        destY = absY + 24;
                    }
                    Image spareImage = this.backImage;
                    Graphics spareGraphics = this.backGraphics;
                    Image frontImage = this.mapImage;
                    Graphics frontGraphics = this.mapGraphics;
                    if (game.status.values[40] == 1) {
                        spareImage.fill(0, 0, 0, 0);
                    }
                    spareGraphics.drawImage(frontImage, destX + shiftX, destY + shiftY, destX, destY, copyWidth, copyHeight);
                    this.mapImage = spareImage;
                    this.mapGraphics = spareGraphics;
                    this.backImage = frontImage;
                    this.backGraphics = frontGraphics;
                    graphics = this.mapGraphics;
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
                drawnScrollX = scrollX;
                drawnScrollY = scrollY;
                for (int i = 0; i < regions.length; i++) {
                    int[] region = regions[i];
                    graphics.setClip((float) region[0], (float) region[1], (float) region[2], (float) region[3]);
                    Sprite.beginBatch();
                    drawMapRegion(graphics, region[0], region[1], region[2], region[3]);
                    Sprite.endBatch();
                    graphics.clearClip();
                }
            } finally {
                canvas.endDraw(graphics);
                MapScreen.viewWidth = savedWidth;
                MapScreen.viewHeight = savedHeight;
            }
        }
    }

    private int[] getCursorTile() {
        int[] coords = game.toTileCoords(game.status.values[14], game.status.values[15]);
        System.arraycopy(coords, 0, cursorTile, 0, coords.length);
        return cursorTile;
    }

    // Tiles on the straight line dragged from the drag start to the cursor
    private Vector getSelectedTiles() {
        int[] cursor = getCursorTile();
        Vector vector = new Vector<>();
        if (dragStartColumn != -1) {
            int minX = GameState.min(dragStartColumn, cursor[0]);
            int minY = GameState.min(dragStartRow, cursor[1]);
            int maxX = GameState.max(dragStartColumn, cursor[0]);
            int maxY = GameState.max(dragStartRow, cursor[1]);
            int direction;
            if (maxX - minX > maxY - minY) {
                minY = dragStartRow;
                direction = 4;
                maxY = minY;
            } else {
                minX = maxX = dragStartColumn;
                direction = 0;
            }
            for (; minY <= maxY; minY++) {
                for (int x = minX; x <= maxX; x++) {
                    if (x >= 0 && x < game.map.getColumnCount() && minY >= 0 && minY < game.map.getRowCount() && game.map.getTileType(x, minY) == 2) {
                        Tile tile = game.map.tiles[minY][x];
                        if (tile.getOccupant() != null) {
                            vector.addElement(new int[]{tile.column, tile.row, direction});
                        }
                    }
                }
            }
        }
        return vector;
    }

    private void clearMarkers() {
        for (int i = 0; i <= 0; i++) {
            markerCounts[0] = 0;
        }
    }

    private void collectMarkedTiles() {
        markedTiles = game.map.findTiles(4194304);
        markedTileStates = new int[markedTiles.length];
        for (int i = 0; i < markedTiles.length; i++) {
            markedTileStates[i] = markedTiles[i].getState();
        }
    }

    public final void queueTileSelect(int x, int y) {
        commands.addElement(new int[]{4, x, y});
    }

    public final void startMoveTo(Tile targetTile) {
        selectedUnit = null;
        targetUnit = null;
        this.targetTile = targetTile;
        moveTimer = 0;
        moveStartX = game.status.values[14];
        moveStartY = game.status.values[15];
        setMode(5);
        targetConfirmed = false;
    }
}
