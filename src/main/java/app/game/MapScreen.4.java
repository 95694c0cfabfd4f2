package app.game;

import app.data.Project;
import battle.Expedition;
import battle.Formation;
import battle.Tile;
import battle.Unit;
import java.util.Vector;
import ralrarex.android.ui.InputState;
import state.GameState;

public final class MapScreen extends BaseScreen {
    private GameState game;                 // ゲーム状態一式
    private InputState canvasWrapper;       // キー入力の状態
    private Expedition battleMap;

    public int mode;                        // 6, 7, 8
    public int phase;
    public int columnCount;                 // 配置の行数
    public int cursorX, cursorY;            // モード8のカーソル位置
    public int cursorX2;
    public int cursorX3, cursorY3;          // モード6・7のカーソル位置
    public int cursorX4;                    // 最下段のボタンのカーソル位置
    public Unit[][] tiles;                  // 全ユニット
    public Unit[][] unitGrid;
    public int[] pathTarget;                // 移動開始位置
    public int pendingTouch;                // タッチ位置 (行 << 8 | 列)、なければ -1
    private PageScreen dialog;

    private boolean canPlace(int projectId, int x, int y) {
        Tile[][] grid = game.board.grid;
        Project project = game.projects[projectId];
        Tile tile = grid[y][x];
        Project occupant = tile.getProject();
        if (occupant == null) {
            // An empty tile never allows placement.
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
        int id=occupant.id;
        if (occupant.hasFlag(16384)) {
            // With flag 16384, a count of -1 means id 0, and a non-empty stack overrides the id
            // with its first entry.
            id = (occupant.count == -1) ? 0 : occupant.count;
            if (tile.stacks.size() > 0) {
                short[] n = (short[])tile.stacks.firstElement();
                id = n[0];
            }
        }
        // Placement is allowed only if the resolved id appears in the project's weights.
        return GameState.indexOf(project.weights, id) != -1;
    }

    private void handleInput(int pass) {
        // The panel refreshes on every pass, but input is read only on pass 0.
        game.controls.panels[1].refresh();
        int max, maxY;
        if (mode == 6||mode == 7) {
            maxY = tiles.length ;
            int maxX=3;
            // Mode 6 gets one extra row past the grid for the bottom buttons, e.g. 3 grid rows
            // give maxY 4, and row 3 is the buttons. Mode 7 cannot reach it with keys.
            if(mode == 6) maxY++;
            if (pass == 0) { // 座標指定の処理。配置・移動。
                if (pendingTouch >= 0) {
                    // Row is in bits 8 to 15 and column in the low byte. A row past the grid is
                    // the button bar, and its column is the button index.
                    cursorY3 = (pendingTouch >> 8) & 0xff;
                    if(cursorY3<tiles.length) cursorX3=pendingTouch & 0xff;
                    else{
                        // Touching a button while moving a unit cancels the move.
                        if(mode == 7){
                            setMode(6);
                            pathTarget=null;
                        }
                        cursorX4 =pendingTouch & 0xff;
                    }
                    pendingTouch = -1;
                }
                if (canvasWrapper.isRepeating(131072)) {
                    // Adding maxY before the modulo keeps the result non-negative, so moving up
                    // from row 0 wraps to row maxY-1.
                    cursorY3 = (cursorY3 + 1 + maxY) % maxY;
                }
                if (canvasWrapper.isRepeating(524288)) {
                    cursorY3 = (cursorY3 - 1 + maxY) % maxY;
                }
                if(cursorY3<tiles.length) {
                    if (canvasWrapper.isRepeating(65536)) {
                        cursorX3 = (cursorX3 + 1 + tiles[cursorY3].length) % tiles[cursorY3].length;
                    }
                    if (canvasWrapper.isRepeating(262144)) {
                        cursorX3 = (cursorX3 - 1 + tiles[cursorY3].length) % tiles[cursorY3].length;
                    }
                }
                else{
                    // On the button bar, key 65536 steps cursorX4 down, the opposite of what it
                    // does to cursorX3 in the grid.
                    if (canvasWrapper.isRepeating(65536)) {
                        cursorX4 = (cursorX4 -1 + maxX) % maxX;
                    }
                    if (canvasWrapper.isRepeating(262144)) {
                        cursorX4 = (cursorX4 + 1 + maxX) % maxX;
                    }
                }
            }
        }
        else if(mode == 8){
            if (pass == 0) {
                if (pendingTouch >= 0) {
                    cursorY = (pendingTouch >> 8) & 0xff;
                    if(cursorY<unitGrid.length) cursorX=pendingTouch & 0xff;
                    pendingTouch = -1;
                }
                if (canvasWrapper.isRepeating(131072)) {
                    cursorY = (cursorY + 1 + unitGrid.length) % unitGrid.length;
                }
                if (canvasWrapper.isRepeating(524288)) {
                    cursorY = (cursorY - 1 + unitGrid.length) % unitGrid.length;
                }
                if (canvasWrapper.isRepeating(65536)) {
                    // Each row must be non-empty, since its length is the modulo divisor.
                    cursorX = (cursorX - 1 + unitGrid[cursorY].length) % unitGrid[cursorY].length;
                }
                if (canvasWrapper.isRepeating(262144)) {
                    cursorX = (cursorX + 1 + unitGrid[cursorY].length) % unitGrid[cursorY].length;
                }
                cursorX2 = cursorX;
            }
        }
        if (pass == 0) {
            if (canvasWrapper.isClicked(1048576)) { // 決定。
                if (mode == 6) {
                    if(cursorY3<tiles.length) {
                        pathTarget = new int[]{cursorX3, cursorY3};
                        setMode(7);
                    }
                    else{
                        // Button 0 opens page 50, button 1 opens page 21, and any other index asks
                        // before starting the battle.
                        if(cursorX4 ==1){
                            PageScreen page = new PageScreen(21);
                            // Each page gets its own array of member ids built from the current
                            // members list.
                            Vector vector=new Vector();
                            for(int i=0;i<battleMap.members.size();++i){
                                int id=(Integer)battleMap.members.elementAt(i);
                                vector.addElement(new Integer(id));
                            }
                            page.entryIds = GameState.toArray(vector);
                            onTouch(page);
                        }
                        else if(cursorX4==0){
                            PageScreen page = new PageScreen(50);
                            Vector vector=new Vector();
                            for(int i=0;i<battleMap.members.size();++i){
                                int id=(Integer)battleMap.members.elementAt(i);
                                vector.addElement(new Integer(id));
                            }
                            page.entryIds = GameState.toArray(vector);
                            onTouch(page);
                        }
                        else{
                            dialog=PageScreen.ofNameAndTitle("戦闘を開始します","はい\tいいえ");
                            dialog.lastIndex=101;
                            onTouch(dialog);
                        }
                    }
                } else if (mode == 7) {
                    if (pathTarget != null) {
                        // 移動開始位置のユニットと入れ替える。
                        Unit tmp = tiles[cursorY3][cursorX3];
                        tiles[cursorY3][cursorX3] = tiles[pathTarget[1]][pathTarget[0]];
                        tiles[pathTarget[1]][pathTarget[0]] = tmp;

                        pathTarget = null;
                    }
                    setMode(6); // 選択画面へ
                }
            } else if (game.isPressed(39)) { // 配置：列ごとから行ごとに変換。
                game.leftRows = createRows(game.leftSource, 0, columnCount);
                game.rightRows = createRows(game.rightSource, 1, columnCount);

                // 配置用の配列を作る。
                int FA = columnCount, FB = 4;
                tiles = new Unit[FA][FB];
                for (int sideId = 0; sideId < game.leftRows.size(); sideId += 1) {
                    // Rows are taken last first, so with 3 rows element 2 fills tiles[0]. There
                    // must be at most columnCount rows with at most 4 slots each.
                    Formation formation = (Formation) game.leftRows.elementAt(game.leftRows.size() - sideId - 1);
                    for (int j = 0; j < formation.slots.size(); j += 1) {
                        Unit unit = (Unit) formation.slots.elementAt(j);
                        tiles[sideId][j] = unit;
                    }
                }
            } else if (game.isPressed(3)) { // 配置画面に戻す
                pathTarget = null;
                setMode(6);
            } else if (game.isPressed(38)) {// HQ画面
                // Reset the cursors first, because the new grid can be narrower than the old one.
                cursorX = cursorY = cursorX2 = 0;
                game.rightRows = createRowsFromGrid(game.rightSource, tiles);
                // 最大の縦幅を調べる
                max = 0;
                for (int i = 0; i < game.rightRows.size(); i += 1) {
                    Formation formation = (Formation) game.rightRows.elementAt(i);
                    // The widest formation sets the grid width, and shorter rows keep nulls at
                    // their end.
                    max = max < formation.slots.size() ? formation.slots.size() : max;
                }
                // 行を作る
                int FA = tiles.length, FB = max;
                unitGrid = new Unit[FA][FB];
                for (int i = 0; i < game.rightRows.size(); i += 1) {
                    Formation formation = (Formation) game.rightRows.elementAt(i);
                    for (int j = 0; j < formation.slots.size(); j += 1) {
                        int x = formation.column;
                        // formation.column picks the grid row and must be below tiles.length.
                        unitGrid[x][j] = (Unit) formation.slots.elementAt(j);
                    }
                }

                setMode(8);
            }
        }
    }
}
