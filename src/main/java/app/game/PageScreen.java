/*
 * One class covers the game's popup menus, message dialogs, list pages, info panels and
 * announcement cards, and screenId picks which of them an instance is. A caller builds the screen
 * through a constructor or factory, fills the public input fields it needs, and shows it. start()
 * then builds the per-screen data: rows, entryIds, levels, items, buildGrid or loaded pictures.
 * Each frame update() handles the dialog, menu and message screens itself and passes the rest to
 * updateState(); draw() sets the origin and calls drawScreen(), which falls back to drawContent()
 * and then drawExtra(). A page opened from another is kept in child, and the parent reads its done
 * value, and sometimes lastIndex, cursor or checked, on its next update. Touch areas registered
 * while drawing carry codes whose upper 16 bits name cursor (0x20000), scrollTop (0x40000) or
 * activeSlot (0x50000), which setPropertyValue and getPropertyValue route to those fields.
 */
package app.game;

import java.io.IOException;
import java.util.Vector;

import app.data.Character;
import app.data.Location;
import app.data.Mission;
import app.data.Mood;
import app.data.Project;
import app.data.Skill;
import app.data.Talent;
import app.data.Technique;
import app.touch.TouchAreas;
import battle.Expedition;
import battle.Tile;
import battle.Unit;
import data.Tracker;
import effects.Effect;
import game.GameState;
import ralrarex.android.anim.Tween;
import ralrarex.android.hit.HitParam;
import ralrarex.android.input.Command;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.TextBox;
import ralrarex.android.util.Bits;
import ralrarex.android.util.Lang;
import ralrarex.android.util.Platform;
import ralrarex.android.util.StringUtil;
import ralrarex.config.UrlConfig;

// Sub-form screen: screenId selects which menu or dialog update() drives each frame.
/**
 * ページスクリーン
 * 
 */
/**
 * This page screen changes with screenId. Fields set by the caller (screenId, cursor2, selectedUnit,
 * selectedTile, planet, coords, entryIds, checked, items, rows) act as its inputs.
 */
@SuppressWarnings("rawtypes")
public final class PageScreen extends BaseScreen {
	/**
	 * Indexed by screenId, so it needs an entry for every id from 0 to 50 (there are exactly 51).
	 * Entries [0] and [1] index GameState.softKeyLabels for the left and right soft keys that
	 * start() sets. Entry [2] is a vertical offset: draw() adds it to the origin when the board's
	 * bottom entry is the player, and screen 17 lifts its info bar by it. A value of exactly 3
	 * also triggers the 3-pixel upward correction in draw() on devices that need an offset.
	 */
	private static final int[][] slotLayouts = {
		{0, 0, 13}, {0, 3, 13}, {7, 3, 3}, {0, 3, 3}, {0, 3, 3}, {0, 3, 3}, {19, 3, 3},
		{0, 0, 13}, {0, 3, 12}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 0, 13}, {0, 0, 0}, {0, 0, 0}, {0, 0, 13},
		{0, 3, 0}, {0, 3, 0}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {41, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13},
		{0, 3, 13}, {0, 3, 13}, {0, 0, 13}, {0, 3, 13}, {0, 0, 13}, {0, 3, 13}, {41, 3, 13}, {41, 3, 13},
		{41, 1, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {43, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 0, 13},
		{0, 0, 13}, {0, 0, 13}, {3, 3, 0}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {41, 3, 13},
		{0, 3, 13},
	};

	/**
	 * Menu row captions, indexed by the label id that addRow stores as row[0]. start() uses ids 0
	 * to 30, the full length of this array. drawList also uses the id to pick icons and marks, and
	 * update() uses it to decide which page a row opens.
	 */
	private static final String[] labels = {
		"ｼｽﾃﾑ", "セーブ", "設定変更", "遊び方", "ハイスコア", "ｹﾞｰﾑ終了",
		"続きから", "最初から", "削除する", "建築", "住民", "商品",
		"情報", "惑星", "ｱｲﾃﾑ", "開発", "特殊", "武器", "ｱｰﾏｰ", "技術",
		"ｽﾃｰﾀｽ", "ｽｷﾙ", "ｽｷﾙ", "ﾚﾍﾞﾙ", "体力", "熟練", "労働", "探索",
		"惑星情報", "収支報告", "ﾚﾍﾞﾙｱｯﾌﾟ"
	};
	/**
	 * Per-update increment of the clear-point tally on screen 13, in the same order as
	 * statusFormats. A row with a maximum of 1200 and a step of 500 shows 500, 1000 and then 1200.
	 * Entries 5 and 11 are the subtotal and total rows, and their step of 1000000 lets those rows
	 * jump to the maximum in one update unless the total is larger than that.
	 */
	private static final int[] tallySteps = {
			100, 100, 500, 500, 100, 1000000,
			400, 500, 200, 200, 200, 1000000
	};
    // Multipliers applied to each status total before it is shown.
	private static final int[] pointRates = {
			1, 10, 10000, 800, 50, 1,
			5000, 1000, 1000, 1000, 10, 1
	};

	/**
	 * Row templates for the clear-point summary. start() puts the computed value in place of <0>
	 * and stores the result in descriptions. The order matches values, maxValues, pointRates and
	 * tallySteps: row 5 is the first-page subtotal and row 11 the grand total.
	 */
	private static final String[] statusFormats = {
		"最終資金  <0>", "研究ﾎﾟｲﾝﾄ <0>", "交流惑星  <0>個", "開拓達成  <0>% ",
		"親交度    <0>", "小計 <0>P", "技術      <0>", "住民      <0>人",
		"商品      <0>種", "特殊開発  <0>回", "来客      <0>人", "合計 <0>P !!"
	};
    /**
     * End index (exclusive) of each clear-point category in descriptions, phrases and entryLines.
     * Category 0 covers entries 0 to 5 and category 1 covers 6 to 11. The last entry of each
     * category is its total line.
     */
	private static final int[] categoryEnds = {6, 12};
	/**
	 * Height in lines of each clear-point row. A 2 moves the value onto a second line under the
	 * caption, so rows 0 and 10 take 32 pixels, while every other row puts caption and value on
	 * one 16-pixel line.
	 */
	private static final int[] entryLines = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1};
    /**
     * menuLabels, keyMasks, invertedRows and settingOptionCounts are parallel arrays indexed by
     * the screen 8 cursor, and must keep the same length.
     */
	protected static final String[] menuLabels = {
		"画面", "ｽﾋﾟｰﾄﾞ", "BGM", "効果音", "通貨単位", "画面回転"
	};

	/**
	 * Captions of the choice buttons for each settings row, in menuLabels order. Rows 2 and 3 are
	 * empty because the two volume rows draw a number with step and slider touch areas instead of
	 * buttons.
	 */
	protected static final String[][] optionNames = {
		{"描画優先", "速度優先"},
		{"高速", "普通"},
		{},
		{},
		{"円", "ドル"},
		{"自動", "固定"},
	};
	/**
	 * Setting keys for the six settings rows, read with getPropertyValue and written with
	 * setPropertyValue. optionKey packs a key with a choice value into a touch code, so that
	 * tapping a button writes that value without going through update().
	 */
	protected static final int[] keyMasks = {
		393216, 458752, 524288, 589824, 655360, 720896,
	};
	/**
	 * Rows whose stored value is the reverse of the shown choice. Both the drawing and the update
	 * code for screen 8 turn a stored 0 into choice 1 and back with (value + 1) % 2, so any row
	 * marked true here must keep exactly two choices.
	 */
	protected static final boolean[] invertedRows = {
		true, true, false, false, false, false,
	};

	/**
	 * Number of values that LEFT and RIGHT cycle through on each settings row. The two volume rows
	 * step through 0 to 5 and wrap, so RIGHT at 5 gives 0; every other row toggles between two
	 * values.
	 */
	protected static final int[] settingOptionCounts = {2, 2, 6, 6, 2, 2};

	/**
	 * Multi-use counter whose meaning depends on screenId. Screen 12 counts it down to its close.
	 * Screen 27 holds the resident's growth skill from before the level-up. Screen 37 holds the
	 * index into entryIds of the chosen start point. Screen 48 accumulates the total facility
	 * count for its footer.
	 */
	public int countdown;
	/**
	 * Number of updates to wait before this screen does anything. update() decrements it and
	 * returns early while it stays above zero, and drawContent draws nothing until it has reached
	 * zero.
	 */
	public int delayCount;
    /** 基準時刻(ミリ秒) */
	public long elapsedTicks;
    // *******************************************************************************************
    //	フィールド
    // *******************************************************************************************
    /** ゲーム状態 */
	private GameState gameState;
	/**
	 * Fetched in start(). Every key check in update() and updateState() goes through it, so
	 * start() must run before the first update.
	 */
	private Input input;
    /** 盤面 */
	private Board board;
	/**
	 * Marker of the last entry point reached: 0 after start(), 1 in draw(), 2 in update(), 100
	 * inside drawResidentList. toString() reports it together with drawStep.
	 */
	private int lastCall;
	/**
	 * Set whenever screen 17 changes tab, to the index of the last two-cell row of the new tab's
	 * grid. A grid of 9 cells gives (9 + 1) / 2 - 1 = 4.
	 */
	private int anchor;
    // records how far the resident list page got while drawing
    // Progress markers while the member list is drawn.
	private int drawStep;
    // First visible row of the list.
	private int scrollTop;
	/**
	 * Per-sprite frame counters. Screen 7 uses four, one for each bouncing figure, and screen 29
	 * uses one for its looping picture. loadImageSet resets them to 0 whenever it loads a new
	 * picture.
	 */
	private int[] animFrames;
	/**
	 * Page texts of announcement screen 7, parallel to imageIndex; fromText fills both from the
	 * same tab-separated pages.
	 */
	private String[] pageTexts;
	/**
	 * Frame of the looping picture on announcement cards; each draw advances it modulo the
	 * animation's frame count. Screen 9 instead increments it on every update and takes it modulo
	 * each character's frame count when drawing the about page.
	 */
	private int animIndex;
    /**
     * Indexed through imageIndex[cursor2] on the announcement screens.
     */
	private SpriteSet[] panels;
	/**
	 * Level-up stage on screen 27. At 0 the screen waits 4 frames, at 1 it shows the rolled gains
	 * for 45 frames, and at 2 it applies them and waits for confirmation. drawScreen picks the
	 * portrait and the gain animation from it.
	 */
	private int phase;
	/**
	 * The four rolled increases for endurance, mastery, labor and exploration. They are created
	 * when screen 27 enters phase 1 and added to the character in phase 2.
	 */
	private int[] statGains;
	/**
	 * Progress of the save dialog, screen 10: 0 when it opens, 1 after one update, and 2 once
	 * saveGame has returned or thrown. The dialog's button is drawn only at 2.
	 */
	private int saveStage;
	/**
	 * Formatted clear-point rows that start() builds for screen 13, one per statusFormats entry.
	 */
	private String[] descriptions;
	/**
	 * Final value of each clear-point row. Entry 11 is the grand total that update() also compares
	 * with the high score.
	 */
	private long[] maxValues;
	/**
	 * Value shown so far for each clear-point row while the tally runs; update() raises it by
	 * tallySteps until it reaches maxValues.
	 */
	private long[] currentValues;
	/**
	 * Selected tab (0 to 2) of the build palette, screen 17. A touch code with 0x50000 in the
	 * upper bits sets it through setPropertyValue, and handleKey and update() change it by tab
	 * taps, swipes and arrow keys.
	 */
	private int activeSlot;
	/**
	 * Build palette cells for screen 17, indexed [tab][cell]. A cell is {remaining build limit,
	 * project index}, except the single {-1} cell in tab 0, which stands for removal.
	 */
	private int[][][] buildGrid;
	/**
	 * Returned by every computeBounds call on this screen. Each call overwrites it, so a caller
	 * that draws two boxes receives the same array both times.
	 */
	private int[] bounds;
	/**
	 * Counter advanced once per update and wrapped below Integer.MAX_VALUE. It drives the bobbing
	 * arrows (animFrame % 20 / 5 gives 0 to 3 pixels), the highlighted text animation, and the
	 * early-press guard on message dialogs.
	 */
	private int animFrame;
	/**
	 * Per-screen frame counter. List and menu screens wrap it at 20, popup menus and the build
	 * palette cap it at 3 for their opening animation, and announcement and level-up screens count
	 * up to thresholds such as 17 or 45.
	 */
	private int frame;
	/**
	 * Trigger id that update() passes to GameState.trigger on the next frame and then clears.
	 * loadImageSet sets it when a new announcement picture loads, and start() resets it to -1.
	 */
	private int pendingTrigger;
    // Text box of a paged message window.
	private TextBox textBox;
    /**
     * Grows one {label id, enabled} pair per addRow call.
     */
	private int[][] rows;
	/**
	 * Button captions of the message dialog, split on tabs by initText. The cursor picks one and
	 * done receives its index when it is confirmed.
	 */
	private String[] choices;
	/**
	 * Message text of dialog screens 1, 10 and 15, and the full news text of screen 11. The save
	 * screen replaces it with the outcome of the save.
	 */
	public String title;
	/**
	 * Pages of the conversation on screen 0. Each SELECT after a page has finished typing moves to
	 * the next one.
	 */
	private String[] lines;
	/**
	 * Index into lines of the page being shown.
	 */
	private int lineIndex;
    // Number of pages of the message window.
	private int pageTotal;
    // screen or dialog opened from this one; its result is read on the next update
	private PageScreen child;
	/**
	 * Tab-separated arguments kept from the factory, so that follow-up talk messages chained
	 * through nextMessage are formatted with the same values.
	 */
	private String formatArg;
	/**
	 * Index into GameState.talkTexts of the conversation that follows the last page, or -1 to
	 * close the window instead.
	 */
	private int nextMessage;
	/**
	 * Picture number for each page. loadImageSet loads img<n>.inf and seb<n>.inf for it, and
	 * panels is indexed by it.
	 */
	private int[] imageIndex;
	/**
	 * Second multi-use value. On screen 27 it is the growth skill the character will have after
	 * the level-up, compared with countdown to pick the closing message. On screen 48 it
	 * accumulates the upkeep total shown in the footer.
	 */
	public int cursorY;
    /**
     * Used as the 0-based index of the current page or entry.
     */
    // Index into levels that selects the current list mode.
	public int cursor2;
	public int kind2;
	/**
	 * Index into gameState.characters of the character whose name and portrait the conversation
	 * window shows.
	 */
	public int speakerIndex;
    // Resident whose equipment is being changed.
	public Unit selectedUnit;
	/**
	 * Map tile that the info, production and expedition screens act on. Screen 24 reads the 3x3
	 * block starting at its row and column, and screen 37 uses it as the expedition destination.
	 */
	public Tile selectedTile;
	/**
	 * Reward item shown by card screen 46; when it is null the project is shown instead.
	 */
	public Skill item;
    // When set, residents that are not available are greyed out.
	public Mood planet;
	/**
	 * Character that the recruitment, skill and new-resident screens act on. Screen 35 turns it
	 * into a one-entry entryIds, and screen 39 shows this character's learned skill instead of the
	 * skill list when it is set.
	 */
	public Character resident;
	/**
	 * Region column and row chosen on screen 24. Screen 37 uses them to find the mission and to
	 * draw the 3x3 block of tiles.
	 */
	public int[] coords;
	public Expedition expedition;
	/**
	 * Mission that the expedition screens refer to. It limits party size through getGoalStage,
	 * supplies start points and timing, and its title is shown on screens 29 and 37.
	 */
	public Mission mission;
	public Talent talent;
	/**
	 * Project pictured on the new-facility card (41) and on the reward card (46) when no item is
	 * set.
	 */
	public Project project;
	public int[] pages;
	public int[] images;
    // Indices of the listed entries.
	public int[] entryIds;
	/**
	 * Development outcomes listed by screen 29 after its reward page. Each element is an int[] of
	 * {skill id, amount}, and page n (n of 1 or more) shows element n - 1.
	 */
	public Vector entries;
	/**
	 * Page data whose element type depends on screenId: per-page int[] id lists for screens 4, 20
	 * and 28; {id, amount} rewards for 29, where id -1 is money and -2 research points; and
	 * {project, count, cost} rows for 48.
	 */
	public Vector items;
    // Rows drawn with an icon instead of the resident image.
	public boolean[] checked;
	/**
	 * Card background of the level-up screen, loaded in start() and released in dispose().
	 */
	public SpriteSet cardPanel;
	/**
	 * Animation time of the tile info screen, set by start() to the project's progress times 100;
	 * frameTime / 100 picks the frame shown for animated tiles.
	 */
	public int frameTime = 0;
	public int pageCount = 0;
    // set to 1 on the "do not recruit this time" confirmation
	public int lastIndex = -1;
	/**
	 * True from construction until the first update(); drawContent draws nothing while it is true.
	 */
	public boolean active;
    /** スクリーンID */
    // Selects which page drawScreen() draws.
	public int screenId;
    // Row the list cursor is on.
	private int cursor;
    /* 描画基準座標 */
	private int originX;
	private int originY;
    // List mode for each page.
    public int[] levels;
    /**
	 * Slot 3 selects the attack column and slot 4 the defense column on page type 26.
	 */
    // Equipment slot shown by the equipment picker.
    public int choice;
    // Marks ids whose entries have been shown.
    public int[] seen;
    // 0 when the screen was confirmed
    public int done = -1;

	public int mode = 0;
    public int selection;

	/**
	 * The 4 passed to the base class is the type that drawContent looks for when it walks the
	 * board, and entries of that type are cast to PageScreen there.
	 */
	public PageScreen() {
		super(4);
		active = true;
	}

	/**
	 * The cursor starts on the first row; start() builds the rest of the screen's data when the
	 * screen is shown.
	 */
	public PageScreen(int screenId) {
		super(4);
		this.screenId = screenId;
		cursor = 0;
		active = true;
	}

	/**
	 * The origin offsets every drawing call of this screen. The main menu uses it to open a
	 * sub-menu beside the row that opened it.
	 */
	public PageScreen(int screenId, int originX, int originY) {
		super(4);
		this.screenId = screenId;
		this.originX = originX;
		this.originY = originY;
		cursor = 0;
		active = true;
	}

	/**
	 * Makes a wait screen (id 12) that does nothing for delayCount updates. countdown starts at 0,
	 * so the first screen-12 update after the delay takes it to -1 and closes: with delayCount 3
	 * the screen closes on its third update.
	 */
	public static PageScreen withLevel(int delayCount) {
		PageScreen screen = new PageScreen(12);
		screen.delayCount = delayCount;
		return screen;
	}

	/**
	 * Builds a conversation window from a talk-table entry whose tab-separated fields are the
	 * speaker, the next message and then one or more pages. For the fields 2, -1, Hi and Bye the
	 * speaker is 2, no message follows, and the pages are Hi and Bye. <MANYEN> amounts are
	 * expanded first, and then the arguments are substituted with StringUtil.format.
	 */
	public static PageScreen loadFromTable(int stringId, String manyenParam) {
		GameState st = GameState.getInstance();
		String[] expanded = formatManyenTags(GameState.talkTexts[stringId], manyenParam);
		String tagPrefix = expanded[0];
		String tagSuffix = expanded[1];
		// When formatManyenTags hands back a non-null argument list it is substituted into the
		// template; otherwise the template is used as it is.
		String content = (tagSuffix != null) ? StringUtil.format(tagPrefix, tagSuffix) : tagPrefix;
		String[] fields = StringUtil.split(content, "\t");

		// The first tab field is the speaker. -1 falls back to settings value 27, and if that is also
		// -1, to 0.
		int speaker = Integer.parseInt(fields[0]);
		if (speaker == -1) speaker = st.vars.values[27];
		if (speaker == -1) speaker = 0;

		PageScreen screen = new PageScreen();
		screen.formatArg = tagSuffix;
		screen.screenId = 0;
		screen.originX = 0;
		screen.originY = 0;
		screen.cursor = 0;
		screen.speakerIndex = speaker;
		screen.nextMessage = Integer.parseInt(fields[1]);
		// The first two fields are header fields, so an entry needs at least three fields for
		// lines to hold the page that setText shows below.
		screen.lines = new String[fields.length - 2];
		System.arraycopy(fields, 2, screen.lines, 0, fields.length - 2);
		screen.lineIndex = 0;
		screen.textBox = new TextBox();
		// The text box is 172 by 60 pixels with a reveal duration of 3000 and the window's dark
		// text colour; drawContent draws it at (36, 90).
		screen.textBox.setSize(172.0f, 60.0f);
		screen.textBox.setDuration(3000);
		screen.textBox.setColor(Graphics.rgb(0x25, 0x23, 0x36));
		screen.textBox.setAlign(4);
		screen.textBox.setText(screen.lines[screen.lineIndex]);
		return screen;
	}

	/**
	 * Builds a conversation from text given directly instead of from the talk table. Every
	 * tab-separated field becomes a page, and nextMessage is -1, so the window closes after the
	 * last page.
	 */
	public static PageScreen fromLines(int speakerIndex, String param, String manyenParam) {
		String[] expanded = formatManyenTags(param, manyenParam);
		String tagPrefix = expanded[0];
		String tagSuffix = expanded[1];
		String content = (tagSuffix != null) ? StringUtil.format(tagPrefix, tagSuffix) : tagPrefix;
		PageScreen screen = new PageScreen();
		screen.formatArg = tagSuffix;
		screen.screenId = 0;
		screen.originX = 0;
		screen.originY = 0;
		screen.cursor = 0;
		screen.speakerIndex = speakerIndex;
		screen.nextMessage = -1;
		screen.lines = StringUtil.split(content, "\t");
		screen.lineIndex = 0;
		screen.textBox = new TextBox();
		screen.textBox.setSize(172.0f, 60.0f);
		screen.textBox.setDuration(3000);
		screen.textBox.setColor(Graphics.rgb(0x25, 0x23, 0x36));
		screen.textBox.setAlign(4);
		screen.textBox.setText(screen.lines[screen.lineIndex]);
		return screen;
	}

	/**
	 * Opens a two-choice dialog with the cursor on the second choice, so a yes/no prompt starts on
	 * its second button and needs a move to pick the first.
	 */
	private static PageScreen createSecondary(String param, String manyenParam, int value4) {
		PageScreen screen = ofNameAndTitle(param, manyenParam);
		screen.cursor = 1;
		return screen;
	}

	/**
	 * Moves the cursor by key input and keeps it inside a scrolling window of windowSize rows.
	 */
	private void updateWindow(int itemCount, int windowSize) {
		moveCursor(itemCount, windowSize, false);
	}

	/** Moves the cursor on key input and scrolls so that it stays inside the visible window. */
	private void moveCursor(int itemCount, int windowSize, boolean scrollOnly) {
		// An empty list leaves cursor and scrollTop alone, which also avoids a modulo by zero
		// below.
		if (itemCount <= 0) return;
		// When scrollOnly is true the keys are ignored and only the scroll position is brought back in
		// line with the cursor.
		if (!scrollOnly) {
			if (input.isPressed(Input.UP)) {
				// UP on the first row wraps to the last: with 5 items, cursor 0 becomes (0 - 1 +
				// 5) % 5 = 4.
				cursor = (cursor - 1 + itemCount) % itemCount;
			} else if (input.isPressed(Input.DOWN)) {
				cursor = (cursor + 1) % itemCount;
			}
		}
		// Scrolls so the cursor becomes the bottom visible row: window 5, cursor 7 and scrollTop 0
		// give scrollTop 3, which shows rows 3 to 7.
		if (cursor >= scrollTop + windowSize) {
			scrollTop = cursor - (windowSize - 1);
		}
		if (cursor < scrollTop) {
			scrollTop = cursor;
		}
	}

	/** Draws the popup list of menu rows, their marks and the cursor arrow. */
	private void drawList(Graphics g, int style) {
		// Android 3 devices that are not high resolution get rows at 80 percent height, 20 pixels
		// instead of 25.
		boolean limited = ((IApplication.getProperty("Platform").indexOf("Android 3") != -1) ? 1 : 0) == 1;
		boolean highResolution = IApplication.getInstance().isHighResolution();
		int dprRatio = (limited && !highResolution) ? 80 : 100;
		int rowH = (25 * dprRatio) / 100;
		// Three extra pixels leave room for the border lines around the rows.
		int panelH = rows.length * rowH + 3;
		// Panel width per style: 83 for the main menu, 75 for sub-menus, 42 for the narrow style.
		int panelWidth = (new int[]{83, 75, 42})[style];
		// If the panel would run past the right or bottom edge of the display, it is shifted back
		// by the overflow, so px and py become negative offsets from the origin.
		int px = (g.getOriginX() + panelWidth > display.getWidth()) ? (display.getWidth() - panelWidth - g.getOriginX()) : 0;
		int py = (g.getOriginY() + panelH > display.getHeight()) ? (display.getHeight() - panelH - g.getOriginY()) : 0;
		// frame runs 1 to 3 while a menu opens, capped by pollInput, so the panel is drawn at one,
		// two and then three thirds of its size.
		int openStep = ((0 + frame) * 3) / 3;
		g.setColor(Graphics.rgb(0x1b, 0x59, 0x31));
		g.fillRect(px, py, (panelWidth * openStep) / 3, (panelH * openStep) / 3);
		g.setColor(Graphics.rgb(0x3c, 0x8e, 0x5c));
		g.fillRect(px, py, ((panelWidth - 1) * openStep) / 3, ((panelH - 1) * openStep) / 3);
		g.setColor(Graphics.rgb(0x84, 0xe9, 0x52));
		g.fillRect(px + 1, py + 1, ((panelWidth - 2) * openStep) / 3, ((panelH - 2) * openStep) / 3);
		g.setColor(Graphics.rgb(0x00, 0x39, 0x62));
		g.fillRect(px, py, (panelWidth * openStep) / 3, (panelH * openStep) / 3);
		g.setColor(Graphics.rgb(0x00, 0x63, 0xab));
		g.fillRect(px, py, ((panelWidth - 1) * openStep) / 3, ((panelH - 1) * openStep) / 3);
		g.setColor(Graphics.rgb(0x2a, 0x61, 0x89));
		g.fillRect(px + 1, py + 1, ((panelWidth - 2) * openStep) / 3, ((panelH - 2) * openStep) / 3);
		// Each row draws its chip background, registers a touch area, and then draws its label,
		// marks and cursor arrow.
		for (int i = 0; i < rows.length; i++) {
			int[] row = rows[i];
			// Row chips grow with the same opening: frame 1 gives 333 per mille, a third of full
			// size, and frame 3 gives 1000 and full size.
			int animMs = (1000 * frame) / 3;
			// The sprite sheet holds two chips per style, the second for the highlighted row:
			// style 1 uses chip 2 normally and chip 3 under the cursor.
			int chipIndex = 0 + (style * 2) + ((i == cursor) ? 1 : 0);
			int[] chip = this.gameState.sprites.animations[27].getBounds(chipIndex);
			GameState.drawStretched(g, px + 1, py + 2 + rowH * i,
					(GameState.clamp(animMs, 0, 1000) * (panelWidth - 2)) / 1000,
					(GameState.clamp(animMs, 0, 1000) * rowH) / 1000,
					this.gameState.sprites.animations[27], chipIndex, -1, -1,
					(GameState.clamp(animMs, 0, 1000) * chip[2]) / 1000,
					(GameState.clamp(animMs, 0, 1000) * chip[3]) / 1000);
			int textX = px + 10 + ((style == 0) ? 10 : 0);
			int textY = py + 5 + rowH * i;
			int labelX;
			int labelY = textY + 4;
			int iconIndex = 0;
			// On the main menu each label id maps to an icon frame; an id that is not listed keeps
			// frame 0.
			if (this.screenId == 2) {
				int value = row[0];
				iconIndex = 0;
				iconIndex = (value == 9) ? 0 : iconIndex;
				iconIndex = (value == 13) ? 1 : iconIndex;
				iconIndex = (value == 10) ? 2 : iconIndex;
				iconIndex = (value == 19) ? 3 : iconIndex;
				iconIndex = (value == 15) ? 4 : iconIndex;
				iconIndex = (value == 0) ? 5 : iconIndex;
				iconIndex = (value == 12) ? 19 : iconIndex;
				GameState.drawStretched(g, textX - 16, textY - ((i == cursor) ? 1 : 0), this.gameState.sprites.animations[15], iconIndex, (19 * dprRatio) / 100, (19 * dprRatio) / 100);
				labelX = panelWidth / 2 + px + 9;
				// The code (2 << 16) | i is 0x20000 plus the row, which setPropertyValue turns
				// into cursor = i when the row is touched.
				TouchAreas.add(g, 8, px,  py+ 3  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			}else {if (this.screenId == 16) {
				labelX = textX - 4;
				TouchAreas.add(g, 9, px,  py+ 2  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			} else {if (this.screenId == 43) {
				labelX = textX - 6;
				TouchAreas.add(g, 9, px,  py+ 2  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			} else {labelX = textX;
				TouchAreas.add(g, 9, px,  py+ 2  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			}
			} }
			// The highlighted row's label rises one pixel along with its chip.
			labelY += (i == cursor) ? -1 : 0;
			// row[1] is the enabled flag from addRow; disabled rows are drawn in grey but can
			// still be selected.
			if (row[1] == 0) {
				g.setColor(Graphics.rgb(0x68, 0x78, 0x83));
			} else {
				g.setColor(Graphics.rgb(0x04, 0x1e, 0x30));
			}
			if (this.screenId == 2) {
				g.drawString(labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)), 2);
			}else {if (this.screenId == 43) {
				g.drawString(Font.get("10,+4,+1"), labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)));
			} else {if (this.screenId == 16) {
				g.drawString(Font.get(",-2"), labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)));
			} else {g.drawString(Font.get(",-5"), labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)));
			}
			}
			}if (this.screenId == 2) {
				// Main-menu rows for build (9), planets (13) and development (15) get a mark when
				// any entry of their flag array is true. The search stops at the first true entry,
				// so at most one mark is drawn per row.
				int labelId = row[0];
				boolean[] markFlags = null;
				markFlags = (labelId == 9) ? this.gameState.unlocked : markFlags;
				markFlags = (labelId == 13) ? this.gameState.newFlags : markFlags;
				markFlags = (labelId == 15) ? this.gameState.ready : markFlags;
				if (markFlags != null) {
					int flagIndex = 0;
					while (true) {
						boolean flag = false;
						boolean flag2 = flagIndex >= markFlags.length;
						if (flag2) {
							break;
						} else {
							if (markFlags[flagIndex]) flag = true;
							if (flag) {
								this.gameState.sprites.draw(g, textX - 19, textY + 6, 0x63);
								break;
							}
						}
						flagIndex++;
					}
				}
			}if (this.screenId == 4) {
				// On the development sub-menu, row 17 looks for ready skills of type 3 and row 18
				// for type 4; row 16 keeps scope -1, which matches types 0 and 2.
				int scope = -1;
				boolean flag1 = false;
				scope = !(row[0] != 17) ? 3 : scope;
				scope = !(row[0] != 18) ? 4 : scope;
				int skillIndex = 0;
				while (true) {
					flag1 = false;
					boolean flag = skillIndex >= this.gameState.ready.length;
					if (flag) {
						break;
					} else {
						if (this.gameState.ready[skillIndex]) {
							int type = this.gameState.skills[skillIndex].type;
							if (scope == -1 && (type == 0 || type == 2) || scope == type) {
								flag1 = true;
							}
							if (flag1) {
								this.gameState.sprites.draw(g, textX + 30 + ((!Platform.isCompact()) ? 9 : 0), textY + 6, 0x63);
								break;
							}
						}
					}
					skillIndex++;
				}
			}if ((i == cursor) && GameState.isFocused(this)) {
				// Narrow style-2 panels put the arrow 3 pixels further out.
				int arrowOfs = (style == 2) ? 3 : 0;
				// The arrow goes right of a panel near the left edge of the screen and left of one
				// further right. It shifts by 2 pixels every 4 frames.
				if (g.getOriginX() + px < 120) {
					this.gameState.sprites.animations[0].draw(g, px + 1 + panelWidth + 1 + arrowOfs + (animFrame / 4 % 2) * -2, textY + 8, this.gameState.sprites.palette);
				} else {
					this.gameState.sprites.animations[1].draw(g, px - 2 + (animFrame / 4 % 2) * -2, textY + 8, this.gameState.sprites.palette);
				}
			}
		}
	}

    // Draws the resident list of the current mode inside the given bounds.
    private void drawResidentList(Graphics g, int[] bounds)
    {
        // drawStep records the last stage reached; toString() reports it with lastCall, and -1
        // marks a draw that completed.
        lastCall = 100;
        drawStep = 0;
        // The page mode selects the columns: 0 growth skill, 1 recruit points, 2 the four stats, 3
        // weapon and attack, 4 armor and defense, 5 getRecovery and required gold, 6 level-up
        // cost.
        int listMode = levels[cursor2];
        drawStep = 1;
        // bounds comes from computeBounds: [7] and [5] are the inner left and right edges and [4]
        // the inner top. Headers sit 16 pixels above the inner top.
        int left = bounds[7] + 10;
        int headerY = bounds[4] - 16;
        int right = bounds[5] - 10;
        drawStep = 2;
        // The list shows six rows, the same window size updateState passes to moveCursor for these
        // screens.
        drawScrollBar(g, bounds, entryIds.length, 6, 0, 131072);
        drawStep = 3;
        // One-time hint once the list no longer fits on one page.
        if (entryIds.length > 6 && !Bits.has(gameState.vars.values[18], 2048))
        {
            // Bit 2048 of vars.values[18] is set right after the message is queued, so later draws
            // skip it.
            showPage(fromLines(0, Lang.get("住民が増えましたね!!<br>スクロールバーを下に移動して確認しましょう。"), ""));
            gameState.vars.values[18] |= 2048;
        }
        drawStep = 4;
        g.setColor(Graphics.rgb(60, 100, 200));
        g.drawString(Font.get("10,,+1"), "Lv", left + 20 + 12, headerY, 4);
        drawStep = 5;
        if (listMode == 0)
        {
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(Font.get("10,,+1"), "名前", left + 20 + 20, headerY);
            g.drawString(Font.get("10,,+1"), "スキル", right - 30, headerY, 2);
        }
        else if (listMode == 6)
        {
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(Font.get("10,,+1"), "名前", left + 20 + 20, headerY);
            g.drawString(Font.get("10,,+1"), "費用", right, headerY, 4);
        }
        else if (listMode == 2)
        {
            String[] labels =
            {
                "体力", "熟練", "労働", "探索"
            };
            String headerStyles[] =
            {
                "10,-2,+1", "10,,+1", "10,-2,+1", "10,+7,+1"
            };
            g.setColor(Graphics.rgb(60, 100, 200));
            int lastCol = labels.length - 1;
            int dx = left + 163;
            // The four stat headers are drawn from the rightmost column leftward, 35 pixels apart:
            // x = left + 163, 128, 93 and 58.
            for (int col = lastCol; col >= 0; col--)
            {
                g.drawString(Font.get(headerStyles[col]), labels[col], dx, headerY, 2);
                dx = dx - 35;
            }

        }
        else if (listMode == 3 || listMode == 4)
        {
            if (listMode == 3)
            {
                g.drawString(Font.get("10,,+1"), "武器", left + 100, headerY, 2);
                g.drawString(Font.get("10,,+1"), "攻撃", left + 163, headerY, 2);
            }
            else
            {
                g.drawString(Font.get("10,,+1"), "ｱｰﾏｰ", left + 100, headerY, 2);
                g.drawString(Font.get("10,,+1"), "防御", left + 163, headerY, 2);
            }
        }
        else
        {
            if (listMode == 5)
            {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Font.get("10,,+1"), "名前", left + 20 + 20, headerY);
                g.drawString(Font.get("10,+20,+1"), "探索", right - 55 + 4, headerY, 4);
                g.drawString(Font.get("10,,+1"), "費用", right, headerY, 4);
            }
            else if (listMode == 1)
            {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(Font.get("10,,+1"), "名前", left + 20 + 20, headerY);
                g.drawString(Font.get("10,,+1"), "研究ﾎﾟｲﾝﾄ", right, headerY, 4);
            }
        }
        drawStep = 6;
        // The first row sits 7 pixels below the inner top, and each row takes 16 pixels.
        int rowY = bounds[4] + 7;
        // At most six rows are drawn, starting at scrollTop and stopping at the end of entryIds. rowY
        // advances 16 pixels per row, and row is increased at the end of the body. An empty
        // entryIds draws only the frame and headers.
        for (int row = scrollTop; row < scrollTop + 6 && row < entryIds.length; rowY = rowY + 16)
        {
            // entryIds holds character indexes; the same row index is used for entryIds and
            // checked.
            Character pc = gameState.characters[entryIds[row]];
            if (cursor == row)
            {
                g.setColor(Graphics.rgb(200, 200, 255));
                g.fillRect(left - 1, rowY - 1, right - left + 2 + 5, 14.0F);
            }
            // The touch code 131072 | row is 0x20000 plus the row, so a tap moves the cursor onto
            // it.
            TouchAreas.add(g, 11, left - 1, rowY - 1, bounds[5] - 10 - left + 1, 14, 131072 | row);
            int dx = 0;
            // Levels of 100 or more have three digits, so the portrait moves 5 pixels left to make
            // room.
            if (pc.level >= 100)
            {
                dx = -5;
            }
            else
            {
                dx = 0;
            }
            // checked marks rows chosen for an expedition; they show an icon in place of the
            // portrait.
            if (checked != null && checked[row])
            {
                gameState.sprites.draw(g, left - 3 + dx, rowY - 1, 95, 0);
            }
            else
            {
                gameState.drawCharacter(g, dx + (left + 9), rowY + 10, pc.getPortraitIndex(10), 0, 3, pc);
            }
            int clr = Graphics.rgb(30, 30, 30);
            // The grey colour applies only when planet is set. Mode 5 greys unavailable residents
            // regardless of planet, and mode 1 always uses the dark colour.
            if (planet != null && !pc.isInTown())
            {
                clr = Graphics.rgb(128, 128, 128);
            }
            // The level number is right-aligned just left of the name column.
            gameState.drawValue(g, 90, String.valueOf(pc.level), left + 20 + 12, rowY + 1, 0, 4);
            if (listMode == 0)
            {
                g.setColor(clr);
                g.drawString(Font.get("10,,+1"), pc.name, left + 20 + 20, rowY);
                String sklname = "----------";
                // getGrowth returns -1 when the character has no growth skill, which is shown as
                // dashes.
                if (pc.getGrowth() != -1)
                {
                    sklname = gameState.skillDefs[pc.getGrowth()].name;
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(Font.get("10,,+1"), sklname, right - 30, rowY, 2);
            }
            else if (listMode == 6)
            {
                g.setColor(clr);
                g.drawString(Font.get("10,,+1"), pc.name, left + 20 + 20, rowY);
                // A cost of -1 means no further level-up is possible, so dashes are shown in grey.
                int cost = pc.getLevelUpCost();
                if (cost == -1)
                {
                    g.setColor(Graphics.rgb(128, 128, 128));
                    g.drawString(Font.get("10,,+1"), "-------", right, rowY, 4);
                }
                else
                {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // The cost turns red when current funds, vars.funds[0], are below it.
                    if (gameState.vars.funds[0] < cost)
                    {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    }
                    g.drawString(Font.get("10,,+1"), formatAmount("万", cost), right, rowY, 4);
                }
            }
            else if (listMode == 2)
            {
                int[] statValues =
                {
                    pc.endurance, pc.mastery, pc.labor, pc.exploration
                };
                g.setColor(Graphics.rgb(30, 30, 30));
                // Values use the same column positions as the headers, right-aligned 6 pixels
                // further right.
                for (int colX = left + 163, col = statValues.length - 1; col >= 0; col--)
                {
                    g.drawString(String.valueOf(statValues[col]), colX + 6, rowY, 4);
                    colX = colX - 35;
                }

            }
            else if (listMode == 3 || listMode == 4)
            {
                int item = 0;
                int value = 0;
                if (listMode == 3)
                {
                    item = pc.primaryItem;
                    value = pc.getEquippedAttack();
                }
                else
                {
                    item = pc.secondaryItem;
                    value = pc.getEquippedDefense();
                }
                boolean equipState = true;
                // Characters without flag 8 can't change equipment, so the slot shows a fixed text
                // instead of an item name.
                if (!pc.hasFlag(8))
                {
                    equipState = false;
                }
                if (equipState)
                {
                    String sklname = "----------";
                    // An empty slot (-1) shows dashes in grey; the attack or defense value is
                    // still drawn.
                    if (item == -1)
                    {
                        g.setColor(Graphics.rgb(128, 128, 128));
                    }
                    else
                    {
                        sklname = gameState.skills[item].name;
                        g.setColor(Graphics.rgb(30, 30, 30));
                    }
                    g.drawString(Font.get("10,,+1"), sklname, left + 100, rowY, 2);
                }
                else
                {
                    g.setColor(Graphics.rgb(128, 128, 128));
                    g.drawString(Font.get("10,,+1"), "不可", left + 100, rowY, 2);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(Font.get("10,,+1"), String.valueOf(value), left + 163 + 6, rowY, 4);
            }
            else if (listMode == 5)
            {
                if (pc.isInTown())
                {
                    g.setColor(clr);
                }
                else
                {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }
                g.drawString(Font.get("10,,+1"), pc.name, left + 20 + 20, rowY);
                g.drawString(Font.get("10,,+1"), String.valueOf(pc.getRecovery()), right - 55, rowY, 4);
                g.drawString(Font.get("10,,+1"), formatAmount("万", pc.getRequiredGold()), right + 5, rowY, 4);
            }
            else if (listMode == 1)
            {
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(Font.get("10,,+1"), pc.name, left + 20 + 20, rowY);
                // Recruit cost in research points, placed into the <0>pt template.
                g.drawString(Font.get("10,,+1"), StringUtil.replace("<0>pt", "<0>", String.valueOf(pc.recruitCost)), right, rowY, 4);
            }
            // The arrow is drawn only while this screen has focus, so a list under an open dialog
            // shows no arrow.
            if (cursor == row && GameState.isFocused(this))
            {
                gameState.sprites.animations[1].draw(g, left - 10, rowY + 6, gameState.sprites.palette);
            }
            row++;
        }

        drawStep = -1;
    }

    // Draws the scroll bar beside the list.
    private static void drawScrollBar(Graphics g, int[] bounds, int entryCount, int visibleRows, int scrollTop, int flags)
    {
        // Registers a touch strip 3 pixels wide just right of the list. Its code is 262144
        // (0x40000, the scrollTop property), and its parameter holds the entry count, the visible
        // row count and 131072 (the cursor property). Nothing is drawn here.
        TouchAreas.add(g, 12, bounds[5] + 2, bounds[4] + 1, 3, bounds[6] - bounds[4] - 2 + 0, 262144, HitParam.of(new int[]
        {
            entryCount, visibleRows, 131072
        }));
    }

    // Opens the picker of owned equipment for the given slot, or a message when nothing can be equipped.
    private boolean openEquipChoice(int slot, Unit unit)
    {
        // Only characters with flag 8 can change equipment; otherwise a message page opens and its
        // showPage result is returned.
        if (!unit.getUnitDef().hasFlag(8))
        {
            return showPage(ofName("この住民の装備は\n変更出来ません"));
        }
        Vector eqipable = new Vector();
        // Candidates are active skills whose type equals the slot: the callers pass 3 for the
        // weapon slot and 4 for the armor slot.
        for (int i = 0; i < gameState.skills.length; i++)
            if (gameState.skills[i].type == slot && gameState.skillActive[i])
            {
                eqipable.addElement(new Integer(i));
            }
        // When nothing of that type is owned, a message page opens instead of the picker.
        if (eqipable.size() == 0)
        {
            return showPage(ofName("装備出来るものはありません"));
        }
        // Screen 26 needs selectedUnit and entryIds set before its start() runs, since start()
        // looks for the equipped item in the list.
        PageScreen scr = new PageScreen(26);
        scr.choice = slot;
        scr.entryIds = GameState.toIntArray(eqipable);
        scr.selectedUnit = unit;
        return showPage(scr);
    }

    private int[] layoutText(Graphics painter, String text, int x, int y, int width, boolean lineByLine, int align, boolean hasStyles)
    {
        // animFrame is passed along so highlighted text animates in step with the rest of the
        // screen.
        return gameState.layoutText(painter, text, x, y, width, lineByLine, align, hasStyles, this, animFrame);
    }

    private int[] layoutText(Graphics painter, String text, int x, int y, int width, boolean lineByLine, boolean hasStyles)
    {
        // Callers that don't choose an alignment get alignment 1.
        return layoutText(painter, text, x, y, width, lineByLine, 1, hasStyles);
    }

    // Creates a paged message window for the given message template.
    public static PageScreen createWindow(int messageIndex, String label)
    {
        // Builds the news window (screen 11). The template from newsTexts is filled with label,
        // laid out once, and then split into pages of six 18-pixel lines.
        GameState state = GameState.getInstance();
        String name = StringUtil.format(state.newsTexts[messageIndex], label);
        PageScreen scr = new PageScreen();
        scr.screenId = 11;
        scr.originX = 0;
        scr.originY = 0;
        scr.cursor = 0;
        scr.title = name;
        scr.textBox = new TextBox(false);
        scr.textBox.setSize(146.0F, 106.0F);
        scr.textBox.setColor(Graphics.rgb(37, 35, 54));
        scr.textBox.setLineGap(6);
        scr.textBox.setText(name);
        scr.textBox.layout();
        scr.cursor2 = 0;
        // Lines are 18 pixels apart including the 6-pixel gap, and pages hold 6 lines. A text 210
        // pixels high gives (216 / 18 + 5) / 6 = 2 pages.
        scr.pageTotal = ((scr.textBox.getHeight() + 6) / 18 + 5) / 6;
        return scr;
    }

    // Draws the page for the current screen type; pages stacked under finished pages are drawn too.
    private void drawContent(Graphics gfx) {
        // Nothing is drawn before the first update (while active is true) or while delayCount is
        // still counting.
        if (!active && delayCount <= 0) {
            if (!isFinished()) {
                // An unfocused, unfinished screen still draws when every board entry above it is a
                // finished page screen; the top entry may also be an unfinished page with the same
                // screenId. In any other case this screen is hidden.
                if (!GameState.isFocused(this)) {
                    BaseScreen top = board.getTop();
                    if (top.getType() != 4) {
                        return;
                    }
                    PageScreen topPage = (PageScreen) top;
                    if (!topPage.isFinished() && topPage.screenId != screenId) {
                        return;
                    }
                    for (int index = board.size() - 2; index >= 0; index--) {
                        BaseScreen scene = board.get(index);
                        if (scene == this) {
                            break;
                        }
                        if (scene.getType() != 4 || !((PageScreen) scene).isFinished()) {
                            return;
                        }
                    }
                }
            }
            // The current font measures the dialog choices at the end of this method.
            Font metrics = gfx.getFont();
            // Screens 1, 10 and 15 are message dialogs, drawn by the last branch of this method.
            if (screenId != 1 && screenId != 10 && screenId != 15) {
                if (screenId == 2) {
                    drawList(gfx, 0);
                    // Finds the last development row (label 15) so that its progress banner can be
                    // placed beside it.
                    int skillRow = -1;
                    for (int row = 0; row < rows.length; row++) {
                        if (rows[row][0] == 15) {
                            skillRow = row;
                        }
                    }
                    // vars.values[20] is the skill being developed, or -1 when none is; the banner
                    // shows its name and GameState.getPercent().
                    if (skillRow != -1 && gameState.vars.values[20] != -1) {
                        // The banner uses a fixed 25-pixel row pitch and a 10-pixel top offset,
                        // whatever drawList's row height is.
                        int rowY = skillRow * 25 + 10;
                        GameState.drawStretched(gfx, 85, rowY - 4, gameState.sprites.animations[31], 0,
                                display.getWidth() > 240 ? -1 : 148, -1);
                        Skill skill = gameState.skills[gameState.vars.values[20]];
                        gfx.setColor(Graphics.rgb(255, 255, 255));
                        Font font = parseStyle("10,,+1");
                        String text = skill.name + " " + gameState.getPercent() + "%";
                        int textX;
                        if (display.getWidth() > 240) {
                            textX = 15;
                        } else {
                            textX = 0;
                        }
                        textX += 170;
                        gfx.drawString(font, text, textX, rowY, 2);
                    }
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 3) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 4) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 5) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 6) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 43) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 16) {
                    drawList(gfx, 1);
                    TouchAreas.set(4, 22, HitParam.of(2));
                } else if (screenId == 0) {
                    // Conversation window: the speaker's name and portrait, the typing text box,
                    // and a next mark once the page has finished typing.
                    Character member = gameState.characters[this.speakerIndex];
                    gameState.drawWindow(gfx, 204, 132, 0, "会話ウィンドウ");
                    gameState.drawPanel(gfx, 26, 81, 213, 158);
                    gameState.sprites.animations[7].draw(gfx, 170.0F, 155.0F, gameState.sprites.palette);
                    textBox.draw(gfx, 36.0F, 90.0F);
                    if (textBox.isComplete()) {
                        gameState.sprites.animations[8].draw(gfx, 201.0F, 151.0F, gameState.sprites.palette);
                    }
                    gfx.setColor(Graphics.rgb(28, 61, 25));
                    gfx.drawString(member.name, 104.0F, 166.0F, 2);
                    int spriteIndex = member.getPortraitIndex(2);
                    // A speaker with no portrait (index 0 is -1) gets the fallback animation,
                    // which update() ticks for the same case.
                    if (member.getPortraitIndex(0) == -1) {
                        gameState.sprites.animations[6].draw(gfx, 186.0F, 171.0F, gameState.sprites.palette);
                    } else {
                        gameState.drawCharacter(gfx, 186, 179, spriteIndex, 0, 3, member);
                    }
                    TouchAreas.clear(2);
                } else if (screenId == 7) {
                    // Announcement pages draw only while they have focus; frame advances here,
                    // once per draw.
                    if (GameState.isFocused(this)) {
                        gameState.drawWindow(gfx, 200, 170, 0, "イベント");
                        gameState.drawPanel(gfx, 26, 54, 212, 199);
                        int image = imageIndex[cursor2];
                        panels[image].animations[0].draw(gfx, 29.0F, 58.0F, panels[image].palette, animIndex);
                        animIndex = (animIndex + 1) % panels[image].animations[0].getFrameCount();
                        frame++;
                        // The message area opens 3 pixels per draw and reaches its full 49 pixels
                        // at frame 17, the frame at which the next mark appears and update()
                        // starts accepting SELECT.
                        int textHeight = frame * 3;
                        gfx.clipRect(28.0F, 150.0F, 182.0F, textHeight >= 49 ? 49 : textHeight);
                        TextBox.drawText(gfx, this.pageTexts[cursor2], 28.0F, 150.0F, 182.0F, 49.0F,
                                Graphics.rgb(37, 35, 54), 4, 2);
                        gfx.clipRect(30.0F, 59.0F, 178.0F, 79.0F);
                        // Pictures 0 and 1 add four sprites that bounce along an offset table;
                        // other pictures have no sprites.
                        if (image == 0 || image == 1) {
                            int[] offsets;
                            if (image == 0) {
                                offsets = new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1,
                                        0};
                            } else {
                                offsets = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2,
                                        3};
                            }
                            // Each sprite holds an offset for two draws (animFrames / 2) and stays
                            // on the last offset once the table ends. Sprites are 46 pixels apart
                            // starting at x = 74.
                            for (int slot = 0; slot < animFrames.length; slot++) {
                                int offsetY = offsets[0];
                                if (animFrames[slot] >= 0) {
                                    if (offsets.length > animFrames[slot] / 2) {
                                        offsetY = offsets[animFrames[slot] / 2];
                                    } else {
                                        offsetY = offsets[offsets.length - 1];
                                    }
                                }
                                Sprite sprite = panels[image].animations[1];
                                offsetY += 138;
                                sprite.draw(gfx, slot * 46 + 74, offsetY, panels[image].palette, slot);
                                animFrames[slot]++;
                            }
                        }
                        gfx.clearClip();
                        if (frame >= 17) {
                            gameState.sprites.animations[8].draw(gfx, 203.0F, 201.0F, gameState.sprites.palette);
                        }
                        TouchAreas.clear(2);
                    }
                } else if (screenId == 8) {
                    // Settings page. Rows are 24 pixels apart starting 10 pixels below the inner
                    // top, and the choices sit between leftX and rightX.
                    int[] bounds = computeBounds(gfx, 210, 210, "設定", 4, 4, 39, 80, 4);
                    int labelX = bounds[7] + 10;
                    int rowY = bounds[4] + 10;
                    int leftX = labelX + 65;
                    int rightX = bounds[5] - 15;
                    int option = 0;
                    while (option < 6) {
                        // The compact highlight width follows the caption length: 36 by default,
                        // 54 for the volume rows, and 48 for rows 4 and 5.
                        int width = 36;
                        if (option != 2 && option != 3) {
                            if (option == 4 || option == 5) {
                                width = 48;
                            }
                        } else {
                            width = 54;
                        }
                        if (cursor == option) {
                            gfx.setColor(159, 189, 255);
                            if (isCompact()) {
                                width += 2;
                                gfx.fillRect(labelX - 1, rowY - 1, width, 14.0F);
                            } else {
                                gfx.fillRect(labelX - 1, rowY - 1, 56.0F, 14.0F);
                            }
                        }
                        int areaX = labelX + 30;
                        // Covers the row caption and everything to its left; its code moves the
                        // cursor to this row.
                        TouchAreas.add(gfx, 6, -120, rowY - 6, areaX + 120, 24, 0x20000 | option);
                        gfx.setColor(30, 30, 30);
                        gfx.drawString(menuLabels[option], labelX, rowY);
                        // Reads the stored setting through this row's key.
                        int value = getPropertyValue(keyMasks[option], 0);
                        if (invertedRows[option]) {
                            value++;
                            value %= 2;
                        }
                        if (option != 2 && option != 3) {
                            for (int choice = 0; choice < optionNames[option].length; choice++) {
                                int[] button = gameState.getButtonBounds(leftX, rightX, 2, choice, 2);
                                boolean selected = false;
                                // Rotation is stored as -1 for automatic and as an orientation
                                // value for fixed, so choice 0 means -1 and choice 1 means any
                                // other value.
                                if (option == 5) {
                                    if (choice == 0 && value == -1) {
                                        selected = true;
                                    }
                                    if (choice == 1 && value != -1) {
                                        selected = true;
                                    }
                                } else if (value == choice) {
                                    selected = true;
                                }
                                if (selected) {
                                    gfx.setColor(159, 189, 255);
                                    gfx.fillRect(button[0] + (button[1] - button[0]) / 2 - 26 - 1, rowY - 1, 54.0F, 14.0F);
                                }
                                gfx.setColor(30, 30, 30);
                                // Row 1, choice 0 is greyed and gets no touch area while
                                // saveRecord.values[14] is 0, the same rule update() applies to
                                // that row.
                                if (option == 1 && choice == 0 && gameState.saveRecord.values[14] == 0) {
                                    gfx.setColor(128, 128, 128);
                                }
                                gfx.drawString(optionNames[option][choice], button[0] + (button[1] - button[0]) / 2, rowY, 2);
                                if (option != 1 || choice != 0 || gameState.saveRecord.values[14] != 0) {
                                    int newValue;
                                    // newValue is what a tap stores: -1 or the current orientation
                                    // for rotation, the inverted choice for inverted rows, and
                                    // otherwise the choice itself.
                                    if (option == 5) {
                                        if (choice == 0) {
                                            newValue = -1;
                                        } else {
                                            newValue = display.getOrientation();
                                        }
                                    } else if (invertedRows[option]) {
                                        newValue = (choice + 1) % 2;
                                    } else {
                                        newValue = choice;
                                    }
                                    // Choice 0's area runs from the caption to the button's right
                                    // edge and choice 1's from its button onward, so the whole row
                                    // is tappable.
                                    if (choice == 0) {
                                        TouchAreas.add(gfx, 6, areaX, rowY - 6, button[1] + 2 - areaX, 24,
                                                optionKey(keyMasks[option], newValue),
                                                HitParam.create().withTarget(0x20000 | option));
                                    } else {
                                        TouchAreas.add(gfx, 6, button[0] - 2, rowY - 6, 240, 24,
                                                optionKey(keyMasks[option], newValue),
                                                HitParam.create().withTarget(0x20000 | option));
                                    }
                                }
                            }
                            // The left and right arrows bob 0 to 3 pixels, one step every 5
                            // frames.
                            gameState.sprites.draw(gfx, leftX - 7 - animFrame % 20 / 5, rowY + 4, 9, 3);
                            gameState.sprites.draw(gfx, rightX + 0 + animFrame % 20 / 5, rowY + 4, 9, 1);
                        } else {
                            // Volume rows show the number and register step areas on both sides
                            // plus a slider area between them.
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawNumber(value, leftX - 12, rowY, 4);
                            TouchAreas.add(gfx, 21, areaX, rowY - 6, leftX + 20 - areaX, 24, 0x20000 | option,
                                    HitParam.create().withTarget(65552));
                            TouchAreas.add(gfx, 20, rightX - 20, rowY - 6, 240, 24, 0x20000 | option,
                                    HitParam.create().withTarget(65554));
                            TouchAreas.add(gfx, 19, leftX + 25, rowY - 6, rightX - leftX - 50, 24, keyMasks[option],
                                    HitParam.of(gfx.getOriginX() + leftX + 25, gfx.getOriginY(), rightX - leftX - 50, 0, 6, 0)
                                            .withStyle(4).withTarget(0x20000 | option));
                        }
                        option++;
                        rowY += 24;
                    }
                    // The help text under the panel depends on the highlighted row.
                    int textY = footerY(bounds[6]);
                    if (cursor == 0) {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("速度優先にすると一部の演出や", bounds[7] + 15, textY, 17);
                        float textX = bounds[7] + 15;
                        textY += 18;
                        gfx.drawString("表示が削除されます", textX, textY, 17);
                    } else if (cursor == 1) {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("ゲームの動作速度を変更します", bounds[7] + 15, textY, 17);
                        gfx.setColor(Graphics.rgb(200, 0, 0));
                        float textX = bounds[7] + 15;
                        textY += 18;
                        gfx.drawString("ｹﾞｰﾑをｸﾘｱすると変更できます", textX, textY);
                    } else if (cursor != 2 && cursor != 3) {
                        if (cursor == 4) {
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawString("お金の表記を変更できます", bounds[7] + 15, textY, 17);
                            float textX = bounds[7] + 15;
                            textY += 18;
                            gfx.drawString("\\100 = $1というレートです", textX, textY, 17);
                        } else if (cursor == 5) {
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawString("本体の向きに合わせて", bounds[7] + 15, textY, 17);
                            float textX = bounds[7] + 15;
                            textY += 18;
                            gfx.drawString("画面を回転するか設定します", textX, textY, 17);
                        }
                    } else {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("ゲーム中のボリュームを", bounds[7] + 15, textY, 17);
                        float textX = bounds[7] + 15;
                        textY += 18;
                        gfx.drawString("設定します", textX, textY, 17);
                    }
                } else if (screenId == 9) {
                    // The non-compact layout widens the window by 40 pixels, and the arrows and
                    // panel shift by half of that.
                    int widen;
                    if (!isCompact()) {
                        widen = 40;
                    } else {
                        widen = 0;
                    }
                    gameState.drawWindow(gfx, widen + 180, 180, 0,
                            localize("遊び方 ") + (cursor2 + 1) + "/" + gameState.helpPages.length);
                    // The page arrows are touch sprites carrying codes 16 (left) and 18 (right),
                    // bobbing with frame.
                    TouchAreas.addSprite(gfx, 1, 44 - frame % 20 / 5 - widen / 2, 37, gameState.sprites.animations[9], 3, 16);
                    int arrowX = frame % 20 / 5 + 193;
                    TouchAreas.addSprite(gfx, 1, widen / 2 + arrowX, 37, gameState.sprites.animations[9], 1, 18);
                    gameState.drawPanel(gfx, 37 - widen / 2, 55, widen / 2 + 203, 202);
                    // The last help page shows the about page with crew sprites instead of the
                    // text box.
                    if (cursor2 == gameState.helpPages.length - 1) {
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString("このゲームについて", 120.0F, 70.0F, 2);
                        // The about page animates the second character's face with animIndex,
                        // which screen 9 advances on every update.
                        int spriteIndex = gameState.characters[1].getPortraitIndex(11);
                        int faceFrame = animIndex % gameState.characterSprites.animations[spriteIndex].getFrameCount();
                        gameState.drawCharacter(gfx, 113, 127, gameState.characters[gameState.characters.length - 3].getPortraitIndex(2), 0, 3,
                                gameState.characters[gameState.characters.length - 3]);
                        gameState.projectIcons.draw(gfx, 100.0F, 130.0F, gameState.projects[12].imageId, 0);
                        gameState.drawCharacter(gfx, 140, 152, gameState.characters[1].getPortraitIndex(11), faceFrame, 0, gameState.characters[1]);
                        gameState.drawCharacter(gfx, 92, 135, gameState.characters[gameState.characters.length - 2].getPortraitIndex(8),
                                animIndex % gameState.characterSprites.animations[gameState.characters[gameState.characters.length - 2].getPortraitIndex(8)]
                                        .getFrameCount(),
                                3, gameState.characters[gameState.characters.length - 2]);
                        gameState.drawCharacter(gfx, 90, 155, gameState.characters[gameState.characters.length - 1].getPortraitIndex(2),
                                animIndex % gameState.characterSprites.animations[gameState.characters[gameState.characters.length - 1].getPortraitIndex(2)].getFrameCount(), 3,
                                gameState.characters[gameState.characters.length - 1]);
                        gfx.drawString(localize("アストロ探検隊") + " Lite", 120.0F, 162.0F, 2);
                        gfx.drawString("(C)ミドリゲームス", 120.0F, 178.0F, 2);
                    } else {
                        // Other pages draw the help text laid out in start(), which update()
                        // replaces when the page changes.
                        textBox.draw(gfx, 48 - widen / 2, 70.0F);
                    }
                    TouchAreas.set(2, HitParam.of(2));
                } else if (screenId == 11) {
                    // The news title shows the current page out of pageTotal.
                    gameState.drawWindow(gfx, 180, 180, 0,
                            new StringBuilder().append(localize("アストロ通信 "))
                                    .append(isCompact() ? "" : " ").append(cursor2 + 1).append("/").append(pageTotal)
                                    .toString());
                    if (pageTotal > 1) {
                        TouchAreas.addSprite(gfx, 1, 44 - frame % 20 / 5, 37, gameState.sprites.animations[9], 3, 16);
                        TouchAreas.addSprite(gfx, 1, frame % 20 / 5 + 193, 37, gameState.sprites.animations[9], 1, 18);
                    }
                    gfx.setColor(Graphics.rgb(30, 30, 30));
                    // Month and week come from vars.values[1] and vars.values[2], both shown
                    // one-based.
                    String date = StringUtil.format("<0>月 <1>週",
                            gameState.vars.values[1] + 1 + "\t" + (gameState.vars.values[2] + 1));
                    gfx.drawString(parseStyle("10,+3,+5"), date, 165.0F, 57.0F, 4);
                    gameState.drawPanel(gfx, 37, 73, 203, 202);
                    gameState.sprites.animations[17].draw(gfx, 40.0F, 70.0F, gameState.sprites.palette, 0);
                    gameState.sprites.animations[17].draw(gfx, 175.0F, 72.0F, gameState.sprites.palette, 1);
                    // Each page scrolls the text by 6 lines of 18 pixels, so page 2 starts 108
                    // pixels down.
                    textBox.draw(gfx, 47.0F, 85.0F, cursor2 * 18 * 6);
                    TouchAreas.set(2, HitParam.of(2));
                } else if (screenId != 12) {
                    if (screenId == 13) {
                        gameState.drawWindow(gfx, 228, 166, 11, "クリアポイント");
                        gameState.drawPanel(gfx, 13, 85, 223, 195);
                        gfx.setColor(Graphics.rgb(30, 30, 30));
                        gfx.drawString(localize("ｸﾘｱﾎﾟｲﾝﾄの計算") + " " + (char) (cursor2 + 65), 120.0F, 70.0F, 2);
                        int line = 0;
                        int entry = 0;
                        // cursor2 is the page, and entries of page 1 start where page 0 ends
                        // (categoryEnds[0] = 6).
                        if (cursor2 > 0) {
                            entry = categoryEnds[cursor2 - 1];
                        }
                        // Only rows the tally has reached (entry up to cursor) are drawn, so rows
                        // appear one by one as update() moves on.
                        for (; entry <= cursor && entry < categoryEnds[cursor2]; entry++) {
                            // The last row of a page is its subtotal or total, drawn centred at
                            // the bottom instead of in the list.
                            if (entry == categoryEnds[cursor2] - 1) {
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(descriptions[entry], 120.0F, 198.0F, 2);
                                break;
                            }
                            gfx.setColor(Graphics.rgb(60, 100, 200));
                            // line counts printed lines, 16 pixels each from y = 94; a two-line
                            // row uses two of them.
                            gfx.drawString(parseStyle(",-10"), descriptions[entry], 26.0F, line * 16 + 94);
                            if (entryLines[entry] == 2) {
                                line++;
                            }
                            gfx.setColor(Graphics.rgb(0, 0, 60));
                            gfx.drawString(StringUtil.format("= + <0>P", GameState.formatNumber(currentValues[entry])), 214.0F,
                                    line * 16 + 94, 4);
                            line++;
                        }
                        // Once the tally has passed the page's last row, the next prompt appears.
                        if (cursor == categoryEnds[cursor2]) {
                            layoutText(gfx, "次へ", 223, 198, 4, true, 1, false);
                            TouchAreas.clear(2);
                        }
                        // Screen 13 returns here; the code after this block belongs to other
                        // screens.
                        return;
                    }
                    if (screenId != 14) {
                        if (screenId == 17) {
                            // frame climbs to 3 and stays there. Every size below is multiplied by
                            // frame / 3, so the palette grows open over three draws.
                            frame++;
                            if (frame > 3) {
                                frame = 3;
                            }
                            gfx.setColor(Graphics.rgb(15, 31, 72));
                            // The border rectangles scale with frame: at frame 1 the outer one is
                            // 51 by 62 pixels, at frame 3 the full 153 by 188.
                            gfx.drawRect(43.0F, 24.0F, (frame + 0) * 153 / 3, (frame + 0) * 188 / 3);
                            gfx.setColor(Graphics.rgb(15, 31, 72));
                            gfx.drawRect(43.0F, 24.0F, (frame + 0) * 152 / 3, (frame + 0) * 187 / 3);
                            gfx.setColor(Graphics.rgb(97, 169, 255));
                            gfx.drawRect(44.0F, 25.0F, (frame + 0) * 151 / 3, (frame + 0) * 186 / 3);
                            gfx.setColor(Graphics.rgb(97, 169, 255));
                            gfx.drawRect(44.0F, 25.0F, (frame + 0) * 150 / 3, (frame + 0) * 185 / 3);
                            String[] tabNames = {"環境", "労働", "観光"};
                            int[] tabCategories = {0, 1, 2};
                            for (int tab = 0; tab < 3; tab++) {
                                // scale is per mille for drawBar: 333, 666 and then 1000.
                                int scale = frame * 1000 / 3;
                                int tabX = tab * 50 + 45;
                                gameState.drawBar(gfx, tabX, 26, gameState.sprites.animations[4], gameState.sprites.palette, 2, scale, scale);
                                if (tab == activeSlot) {
                                    GameState.drawHighlight(gfx, tabX + 2, 28, gameState.sprites.animations[2], gameState.sprites.palette,
                                            0, scale, scale, 46, -1);
                                    gfx.setColor(Graphics.rgb(0, 0, 0));
                                } else {
                                    gfx.setColor(Graphics.rgb(102, 102, 102));
                                }
                                gfx.drawString(parseStyle("10,,+1"), tabNames[tab], tabX + 25 + 1, 30.0F, 2);
                                // A tab gets a new mark when some unlocked project has a turns
                                // value equal to the tab's category, the same field start() groups
                                // projects by.
                                int index = 0;
                                boolean found;
                                while (true) {
                                    if (index >= gameState.unlocked.length) {
                                        found = false;
                                        break;
                                    }
                                    if (gameState.unlocked[index] && gameState.projects[index].turns == tabCategories[tab]) {
                                        found = true;
                                        break;
                                    }
                                    index++;
                                }
                                if (found) {
                                    gameState.sprites.draw(gfx, tabX + 3, 24.0F, 99);
                                }
                            }
                            // Eight cells in two columns and four rows. Cell n shows entry
                            // scrollTop × 2 + n, so one scroll step moves by one row of two
                            // entries.
                            for (int cell = 0; cell < 8; cell++) {
                                int column = cell % 2;
                                int row = cell / 2;
                                gfx.setColor(Graphics.rgb(97, 169, 255));
                                gfx.fillRect(column * 72 + 45, row * 41 + 46, (frame + 0) * 73 / 3, (frame + 0) * 43 / 3);
                                gfx.setColor(Graphics.rgb(52, 102, 255));
                                gfx.drawRect(column * 72 + 46, row * 41 + 47, (frame + 0) * 70 / 3, (frame + 0) * 40 / 3);
                                gfx.setColor(Graphics.rgb(50, 85, 102));
                                gfx.drawRect(column * 72 + 47, row * 41 + 48, (frame + 0) * 68 / 3, (frame + 0) * 38 / 3);
                                gfx.setColor(Graphics.rgb(24, 56, 79));
                                gfx.fillRect(column * 72 + 48, row * 41 + 49, (frame + 0) * 67 / 3, (frame + 0) * 37 / 3);
                                // cursor counts cells over the whole grid, so the highlight
                                // matches cell n only when cursor equals scrollTop * 2 + n.
                                if (cursor == scrollTop * 2 + cell) {
                                    gameState.sprites.draw(gfx, column * 72 + 48, row * 41 + 49, 92);
                                }
                                // Tapping a cell sets the cursor to its grid index; the left
                                // column's area gets a 10-pixel margin.
                                TouchAreas.add(gfx, 11, column * 72 + 45, row * 41 + 46, (frame + 0) * 73 / 3,
                                        (frame + 0) * 43 / 3, scrollTop * 2 + cell | 0x20000,
                                        HitParam.of(16).withMargins(column == 0 ? 10 : 0, 0, 0, 0));
                                int entry = scrollTop * 2 + cell;
                                // Cells past the end of the tab's grid stay empty.
                                if (entry < buildGrid[activeSlot].length) {
                                    gfx.clipRect(column * 72 + 48, cell / 2 * 41 + 49,
                                            (frame + 0) * 67 / 3, (frame + 0) * 37 / 3);
                                    int iconX = column * 72 + 48 + 16 - 2;
                                    int iconY = row * 41 + 49 + 44 - 2 - 25;
                                    int[] gridEntry = buildGrid[activeSlot][entry];
                                    // The removal cell has no project and shows a fixed icon.
                                    if (gridEntry[0] == -1) {
                                        gameState.characterSprites.animations[2].draw(gfx, iconX, iconY, gameState.characterSprites.palette);
                                    } else {
                                        Project buildType = gameState.projects[gridEntry[1]];
                                        SpriteSet tiles = gameState.projectIcons;
                                        // Image ids of 100 and above come from the alternate tile
                                        // set, taking the id modulo 100 as the frame. Id 105 uses
                                        // projectIconsEx frame 5.
                                        if (buildType.imageId >= 100) {
                                            tiles = gameState.projectIconsEx;
                                        }
                                        tiles.animations[buildType.imageId % 100].draw(gfx, iconX, iconY, tiles.palette,
                                                buildType.frameIndex);
                                        if (gameState.unlocked[buildType.index]) {
                                            gameState.sprites.draw(gfx, column * 72 + 48 + 2, cell / 2 * 41 + 49 + 3, 99);
                                        }
                                        // Projects with flag 8 show how many more can be built,
                                        // the limit computed in start().
                                        if (buildType.hasFlag(8)) {
                                            int cellY = cell / 2 * 41 + 49;
                                            gameState.drawValue(gfx, 93, "<" + gridEntry[0], column * 72 + 48 + 67 - 2, cellY + 3,
                                                    2, 4);
                                        }
                                    }
                                    gfx.clearClip();
                                }
                            }
                            for (int tab = 0; tab < 3; tab++) {
                                // Tab touch areas use kind 3 and code 0x50000 plus the tab;
                                // handleKey turns a tap on one into a tab change.
                                TouchAreas.add(gfx, 3, tab * 50 + 45, 26, 54, 20, 0x50000 | tab,
                                        HitParam.create().withMargins(0, 0, 30, 0));
                            }
                            // The scroll strip counts rows of two cells: a grid of 9 cells has 5
                            // rows.
                            TouchAreas.add(gfx, 14, 190, 47, 3, 163, 262144,
                                    HitParam.of(new int[]{(buildGrid[activeSlot].length + 1) / 2, 3, 131072}));
                            // The side arrows use kind 18 with codes 16 and 18, which handleKey
                            // turns into a tab change to the left or right on action 5.
                            TouchAreas.addSprite(gfx, 18, 53 - animFrame % 20 / 5 - 5, 35, gameState.sprites.animations[9], 3, 16,
                                    HitParam.create().withMargins(20, 5, 20, 5));
                            TouchAreas.addSprite(gfx, 18, animFrame % 20 / 5 + 186, 35, gameState.sprites.animations[9], 1, 18,
                                    HitParam.create().withMargins(5, 20, 20, 5));
                            // The cursor arrow sits at the right edge of the cursor's cell,
                            // measured from the scrolled top row.
                            int cursorColumn = (cursor - scrollTop * 2) % 2;
                            int cursorRow = (cursor - scrollTop * 2) / 2;
                            gameState.sprites.animations[0].draw(gfx, cursorColumn * 72 + 114, cursorRow * 41 + 80 - 2,
                                    gameState.sprites.palette);
                            // The info bar is placed in screen coordinates, so the origin is reset
                            // for the rest of this draw.
                            gfx.setOrigin(0, 0);
                            int barX = 0;
                            // In layout 2 the bar starts at the side margin.
                            if (display.getLayout() == 2) {
                                barX = display.getMargin() + 0;
                            }
                            // The bar is at most 240 pixels plus both margins wide, and never
                            // wider than the display.
                            int barWidth = GameState.min(display.getWidth(), display.getMargin() * 2 + 240);
                            // beginPanel and closeLayer bracket the bar drawing on a separate
                            // layer.
                            Graphics layer = gameState.beginPanel(gfx);
                            GameState.drawStretched(layer, barX, display.getHeight() - 22 - slotLayouts[screenId][2],
                                    gameState.sprites.animations[84], 0, barWidth - display.getMargin() * 2, -1);
                            // The bar describes the cell under the cursor: the removal cell shows
                            // only its name, and a project adds upkeep and build cost, with the
                            // cost in red when funds fall short.
                            if (cursor < buildGrid[activeSlot].length) {
                                int[] gridEntry = buildGrid[activeSlot][cursor];
                                int cost = -1;
                                int upkeep = 0;
                                String name;
                                if (gridEntry[0] == -1) {
                                    name = "撤去";
                                } else {
                                    name = gameState.projects[gridEntry[1]].name;
                                    cost = gameState.projects[gridEntry[1]].price;
                                    upkeep = gameState.projects[gridEntry[1]].upkeep;
                                }
                                layer.setColor(Graphics.rgb(30, 30, 30));
                                layer.drawString(parseStyle("10,,+1"), name, barX + 8,
                                        display.getHeight() - 17 + 1 - slotLayouts[screenId][2]);
                                if (cost != -1) {
                                    int textY = display.getHeight() - 17 + 1;
                                    // Compact layouts draw separate strings at fixed positions;
                                    // others draw one colour-tagged string right-aligned at barX +
                                    // 232.
                                    if (isCompact()) {
                                        layer.drawString("維持", barX + 88 + 6 - 12, textY);
                                        layer.drawString(formatAmount("万", upkeep), 148.0F, textY, 4);
                                        layer.drawString("建設", barX + 160, textY);
                                        if (cost > gameState.vars.funds[0]) {
                                            layer.setColor(Graphics.rgb(200, 0, 0));
                                        } else {
                                            layer.setColor(Graphics.rgb(0, 0, 200));
                                        }
                                        String costText = formatAmount("万", cost);
                                        barX += 232;
                                        layer.drawString(costText, barX, textY, 4);
                                    } else {
                                        String color = cost > gameState.vars.funds[0] ? "<co=C80000>" : "<co=0000C8>";
                                        String text = localize("維持") + "  " + formatAmount("万", upkeep) + "   "
                                                + localize("建設") + "  " + color + formatAmount("万", cost) + "</co>";
                                        Font font = parseStyle("10,,+1");
                                        barX += 232;
                                        TextBox.drawText(font, layer, text, barX, textY, -1.0F, -1.0F,
                                                Graphics.rgb(30, 30, 30), 2, 4);
                                    }
                                }
                            }
                            gameState.closeLayer(layer, 30);
                        } else if (screenId == 19) {
                            // Tile information. Optional rows for appeal, upkeep, resident,
                            // product and stock, exploration and research are stacked from firstY,
                            // 16 pixels each, so rowY ends just below the last row drawn.
                            Project buildType = selectedTile.getProject();
                            int upkeep = selectedTile.getUpkeep();
                            int[] bounds = computeBounds(gfx, 218, 174, "建物情報", 8, 24, 21, 0, 4);
                            gfx.setColor(Graphics.rgb(30, 30, 30));
                            gfx.drawString(selectedTile.getProject().name, 120.0F, bounds[4] - 14, 2);
                            int left = bounds[7] + 10;
                            int top = bounds[4] + 7;
                            int labelX = left + 70;
                            int firstY = top + 5;
                            int rowY;
                            // Flag 4194304 shows the tile's own appeal rather than the project's
                            // base appeal, and shows the row even when that base is 0.
                            if (buildType.appeal <= 0 && !buildType.hasFlag(4194304)) {
                                rowY = firstY;
                            } else {
                                int appeal = buildType.appeal;
                                int shownAppeal = buildType.hasFlag(4194304) ? selectedTile.getAppeal() : appeal;
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,-16,+1"), "観光度", labelX, firstY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(parseStyle("10,+5,+1"),
                                        StringUtil.replace(localize("<0>pt"), "<0>", String.valueOf(shownAppeal)),
                                        bounds[5] - 10, firstY, 4);
                                rowY = firstY + 16;
                            }
                            if (upkeep > 0) {
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,-16,+1"), "維持費", labelX, rowY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                String text = StringUtil.replace(localize("<0>/月"), "<0>", formatAmount("万", upkeep));
                                gfx.drawString(parseStyle("10,+5,+1"), text, bounds[5] - 10, rowY, 4);
                                rowY += 16;
                            }
                            // Flag 32768 marks a residential tile; the first resident's name is
                            // shown, or dashes when nobody lives there.
                            if (selectedTile.hasFlag(32768)) {
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,-16,+1"), "住民", labelX, rowY);
                                String residentName = selectedTile.residents.size() > 0
                                        ? ((Unit) selectedTile.residents.firstElement()).getUnitDef().name : "--------";
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(parseStyle("10,+5,+1"), residentName, bounds[5] - 10, rowY, 4);
                                rowY += 16;
                            }
                            // 50593920 is 128 + 262144 + 16777216 + 33554432, the four production
                            // flags handled one by one further down.
                            if (selectedTile.hasFlag(50593920)) {
                                String label = "生産品";
                                int productId = selectedTile.getProductId();
                                // The caption follows the production flag that is set: 33554432
                                // takes priority over 262144, and any other flag keeps the default
                                // caption.
                                if (selectedTile.hasFlag(33554432)) {
                                    label = "加工品";
                                } else if (selectedTile.hasFlag(262144)) {
                                    label = "製品";
                                }
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,-16,+1"), label, labelX, rowY);
                                int productY = rowY + 16;
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                if (productId != -1) {
                                    if (isCompact()) {
                                        gfx.drawString(parseStyle("10,,+1"), gameState.skills[productId].name, labelX + 12, productY);
                                        gfx.drawString(parseStyle("10,,+1"), formatAmount("万", gameState.skills[productId].cost),
                                                bounds[5] - 10, productY, 4);
                                    } else {
                                        TextBox.drawText(parseStyle("10,+5,+1"), gfx,
                                                gameState.skills[productId].name + "  "
                                                        + formatAmount("万", gameState.skills[productId].cost),
                                                bounds[5] - 10, productY, -1.0F, -1.0F, Graphics.rgb(30, 30, 30), 2, 4);
                                    }
                                } else {
                                    gfx.drawString(parseStyle("10,,+1"), "----------", labelX + 12, productY);
                                }
                                rowY = productY + 16;
                                // Stock is shown as current over capacity; with no product the
                                // current amount is shown as two dashes.
                                String stock = productId != -1 ? String.valueOf(selectedTile.getStock(productId)) : "--";
                                String text = StringUtil.replace(StringUtil.replace(
                                        new StringBuilder("<0>/<1>").append(isCompact() ? "個" : "").toString(),
                                        "<0>", stock), "<1>", "" + buildType.capacity);
                                gfx.drawString(parseStyle("10,+5,+1"), text, bounds[5] - 10, rowY, 4);
                                rowY += 16;
                            }
                            // Flag 1048576 marks an exploration site; its mission is found by the
                            // project index.
                            if (selectedTile.hasFlag(1048576)) {
                                Mission area = gameState.findMission(2, buildType.index);
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,,+1"), "探索率", labelX, rowY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(parseStyle("10,+5,+1"), area.getPercent(area.elapsed) + "% ", bounds[5] - 10, rowY, 4);
                                rowY += 16;
                                app.data.Unit hazard = area.getLinkedUnit();
                                if (hazard != null && hazard.range != 0) {
                                    gfx.setColor(Graphics.rgb(60, 100, 200));
                                    gfx.drawString(parseStyle("10,,+1"), "危険度", labelX, rowY);
                                    // Danger is (power / 2) * 90 / range + 10 percent: power 20
                                    // and range 50 give 10 * 90 / 50 + 10 = 28 percent. A range of
                                    // 0 skips the row, and with it the division.
                                    int level = hazard.power / 2;
                                    gfx.setColor(Graphics.rgb(30, 30, 30));
                                    gfx.drawString(parseStyle("10,+5,+1"), String.valueOf(level * 90 / hazard.range + 10) + "% ",
                                            bounds[5] - 10, rowY, 4);
                                    rowY += 16;
                                }
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,,+1"), "探索難度", labelX, rowY);
                                // One star per stage, counting from stage 0, up to five stars
                                // placed right to left 14 pixels apart.
                                for (int star = 0; star < 5 && star <= area.stage; star++) {
                                    gameState.sprites.draw(gfx, bounds[5] - 10 - 12 - star * 14, rowY - 1, 36, 1);
                                }
                                rowY += 16;
                            }
                            // Flag 2048 marks a research facility. reward is stored in hundredths,
                            // so 300 shows 3 and 250 shows the range 2 to 3.
                            if (selectedTile.hasFlag(2048)) {
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,,+1"), "手に入る研究ﾎﾟｲﾝﾄ", labelX, rowY);
                                rowY += 16;
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                String points = buildType.reward % 100 == 0 ? "" + buildType.reward / 100
                                        : buildType.reward / 100 + "－" + (buildType.reward / 100 + 1);
                                gfx.drawString(parseStyle("10,+5,+1"), StringUtil.replace("<0>pt", "<0>", points), bounds[5] - 10,
                                        rowY, 4);
                                rowY += 16;
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString(parseStyle("10,,+1"), "利用料", labelX, rowY);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(parseStyle("10,+5,+1"), formatAmount("万", buildType.bonusRate), bounds[5] - 10,
                                        rowY, 4);
                                rowY += 16;
                            }
                            int defaultX = left + 10;
                            // Center the picture when no detail rows were drawn.
                            int imageX = firstY == rowY ? bounds[7] + (bounds[5] - bounds[7]) / 2 - 20 : defaultX;
                            int imageY = firstY - 5;
                            int tileFrame = selectedTile.getFrame();
                            // Tiles with flag 128 or 262144 (262272 is their sum) animate from
                            // frameTime / 100 instead of the tile's stored frame.
                            int shownFrame = selectedTile.hasFlag(262272) ? frameTime / 100 : tileFrame;
                            // Image ids of 100 and above come from the alternate tile set, as in the palette.
                            SpriteSet infoTiles = buildType.imageId >= 100 ? gameState.projectIconsEx : gameState.projectIcons;
                            infoTiles.animations[buildType.imageId % 100].draw(gfx, imageX, imageY + 35, infoTiles.palette,
                                    shownFrame);
                            // The project description fills a 28-pixel band just above the inner
                            // bottom.
                            TextBox.drawText(gfx, selectedTile.getProject().description, bounds[7] + 8, bounds[6] - 5 - 28,
                                    bounds[5] - bounds[7] - 16, 28.0F, Graphics.rgb(30, 30, 30), 4);
                            int buttonY = bounds[6] + 4;
                            // An unconnected tile shows a warning instead of a button, and
                            // update() simply closes the screen on SELECT for such a tile.
                            if (!gameState.map.connected[selectedTile.row][selectedTile.col]) {
                                gfx.setColor(Graphics.rgb(200, 0, 0));
                                gfx.drawString("陸地がつながっていません", 120.0F, buttonY, 2);
                            } else {
                                gfx.setColor(Graphics.rgb(0, 0, 0));
                                if (selectedTile.hasFlag(32768)) {
                                    if (selectedTile.residents.size() == 0) {
                                        gfx.setColor(Graphics.rgb(128, 128, 128));
                                    }
                                    // The first matching flag picks the button. Residential tiles
                                    // grey it when empty, and exploration tiles grey it when an
                                    // expedition exists or bit 16 of vars.values[18] is unset, the
                                    // same cases in which update() answers with a message.
                                    int[] button = layoutText(gfx, "住民の情報", 120, buttonY, 2, true, 10, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (selectedTile.hasFlag(1048576)) {
                                    gfx.setColor(Graphics.rgb(0, 0, 0));
                                    if (gameState.expeditions.size() > 0 || !Bits.has(gameState.vars.values[18], 16)) {
                                        gfx.setColor(Graphics.rgb(128, 128, 128));
                                    }
                                    int[] button = layoutText(gfx, "探索隊を向かわせる", 120, buttonY, 2, true, 5, true);
                                    TouchAreas.add(gfx, 2, button[0], button[1] - 10, button[2], button[3] + 20);
                                } else if (selectedTile.hasFlag(128)) {
                                    int[] button = layoutText(gfx, "生産品の詳細", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (selectedTile.hasFlag(262144)) {
                                    int[] button = layoutText(gfx, "製品の変更", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (selectedTile.hasFlag(16777216)) {
                                    int[] button = layoutText(gfx, "生産品の変更", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else if (selectedTile.hasFlag(33554432)) {
                                    int[] button = layoutText(gfx, "加工品の変更", 120, buttonY, 2, true, true);
                                    TouchAreas.add(gfx, 2, button[0] - 20, button[1] - 10, button[2] + 40, button[3] + 20);
                                } else {
                                    TouchAreas.clear(2);
                                }
                            }
                        } else if (screenId != 18) {
                            if (screenId == 22) {
                                // Technology list with five visible rows; non-compact layouts make
                                // the window 16 pixels taller.
                                int[] bounds = computeBounds(gfx, 218, (isCompact() ? 0 : 16) + 152, "技術情報", 8, 24,
                                        (isCompact() ? 0 : 16) + 21, 80, 4);
                                int left = bounds[7] + 10;
                                // The technology list shows five rows starting at scrollTop.
                                drawScrollBar(gfx, bounds, entryIds.length, 5, 0, 131072);
                                int rowY = bounds[4] + 7;
                                for (int index = scrollTop; index < scrollTop + 5 && index < entryIds.length; index++) {
                                    int techId = entryIds[index];
                                    Technique tech = gameState.technologies[techId];
                                    if (cursor == index) {
                                        gfx.setColor(Graphics.rgb(200, 200, 255));
                                        float highlightX = left - 1 - (isCompact() ? 0 : 3);
                                        int highlightWidth = bounds[5] - left - 5;
                                        gfx.fillRect(highlightX, rowY - 1, (isCompact() ? 0 : 3) + highlightWidth, 14.0F);
                                    }
                                    TouchAreas.add(gfx, 11, left - 1, rowY - 1, bounds[5] - 5 - left + 1, 14, 0x20000 | index,
                                            HitParam.of(16));
                                    gfx.setColor(Graphics.rgb(60, 100, 200));
                                    gfx.drawString(parseStyle("10,-3,+1"), tech.name, left, rowY);
                                    int shift;
                                    if (isCompact()) {
                                        shift = 0;
                                    } else {
                                        shift = 20;
                                    }
                                    // Each row shows the current level and one pip per levelCosts
                                    // entry, lit for levels already reached.
                                    gameState.sprites.draw(gfx, left + 34 + shift, rowY, 97);
                                    gameState.drawValue(gfx, 24, String.valueOf(gameState.techLevels[techId]), left + 50 + shift, rowY);
                                    for (int level = 0; level < tech.levelCosts.length; level++) {
                                        int lit = 0;
                                        if (level < gameState.techLevels[techId]) {
                                            lit = 1;
                                        }
                                        gameState.sprites.draw(gfx, left + 63 + level * 15 + shift, rowY - 1, 98, lit);
                                    }
                                    if (cursor == index) {
                                        gameState.sprites.animations[0].draw(gfx, bounds[5] - 5, rowY + 8, gameState.sprites.palette);
                                    }
                                    rowY += 16;
                                }
                                // The cost line is drawn in the heading row above the list.
                                int costY = toRowY(bounds[4]);
                                // Reading entryIds[cursor] here needs at least one technology in
                                // the list.
                                int techId = entryIds[cursor];
                                Technique tech = gameState.technologies[techId];
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                // levelCosts[level] is the cost of the next level, so a level
                                // equal to the array length is the maximum.
                                if (gameState.techLevels[techId] < tech.levelCosts.length) {
                                    String cost = String.valueOf(tech.levelCosts[gameState.techLevels[techId]]);
                                    // The point icon goes left of the number, 10 pixels per digit:
                                    // cost 150 puts it at left + 50 - 30 - 20 = left.
                                    gameState.sprites.draw(gfx, left + 50 - cost.length() * 10 - 20, costY - 3, 15, 6);
                                    gameState.drawValue(gfx, 85, cost, left + 50, costY, 0, 4);
                                    gfx.drawString("消費してレベルアップ", left + 55, costY);
                                } else {
                                    gfx.drawString("最大レベルに達しています", 120.0F, costY, 2);
                                }
                                int textY = footerY(bounds[6]);
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                if (isCompact()) {
                                    gfx.drawString(tech.description, 120.0F, textY, 2);
                                } else {
                                    String description = tech.description;
                                    float descriptionY = textY;
                                    int height;
                                    if (isCompact()) {
                                        height = 0;
                                    } else {
                                        height = 16;
                                    }
                                    height += 21;
                                    TextBox.drawText(gfx, description, 16.0F, descriptionY, 202.0F, height,
                                            Graphics.rgb(60, 100, 200), 2, 2);
                                }
                            } else if (screenId == 23) {
                                // Command page with page arrows; the title shows cursor2 + 1 out
                                // of the entry count.
                                int[] bounds = computeBounds(gfx, 218, 120,
                                        localize("戦闘指揮 ") + (cursor2 + 1) + "/" + entryIds.length, 8, 24, 21, 80, 7);
                                Talent command = gameState.skillDefs[entryIds[cursor2]];
                                int left = bounds[7] + 10;
                                int titleY = toRowY(bounds[4]);
                                gfx.setColor(Graphics.rgb(30, 30, 30));
                                gfx.drawString(command.name, 120.0F, titleY, 2);
                                int top = bounds[4] + 7;
                                TextBox.drawText(gfx, command.description, bounds[7] + 10, top, bounds[5] - bounds[7] - 20,
                                        32.0F, Graphics.rgb(30, 30, 30), 4);
                                int textY = footerY(bounds[6]);
                                gfx.setColor(Graphics.rgb(60, 100, 200));
                                gfx.drawString("気力   消費", left, textY);
                                gfx.setColor(Graphics.rgb(0, 0, 0));
                                // duration is shown divided by 20 as seconds, so 100 shows 5.
                                if (command.duration > 0) {
                                    gfx.setColor(Graphics.rgb(60, 100, 200));
                                    gfx.drawString("持続時間", left + 60, bounds[6] - 16);
                                    gfx.setColor(Graphics.rgb(30, 30, 30));
                                    gfx.drawString(command.duration / 20 + " 秒", bounds[5] - 10, bounds[6] - 16, 4);
                                }
                                // The activate button gets a kind-2 touch area of the laid-out
                                // text's size.
                                int[] button = layoutText(gfx, "発動", bounds[5] - 20, textY, 4, true, 5, true);
                                TouchAreas.add(gfx, 2, button[0], button[1], button[2], button[3]);
                            } else {
                                drawExtra(gfx);
                            }
                        }
                    }
                }
            } else {
                // Message dialog for screens 1, 10 and 15: the title text above, the choices side
                // by side below.
                gameState.drawWindow(gfx, 210, 110, 0, "メッセージ");
                gameState.drawPanel(gfx, 26, 90, 213, 148);
                TextBox.drawText(gfx, title, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(37, 35, 54), 6, 34);
                // The save screen hides its button until saveStage reaches 2.
                if (screenId != 10 || saveStage == 2) {
                    float maxWidth = 0.0F;
                    for (int index = 0; index < choices.length; index++) {
                        float width = metrics.stringWidth(choices[index]);
                        if (maxWidth < width) {
                            maxWidth = width;
                        }
                    }
                    // Every choice highlight shares the width of the widest caption.
                    float boxWidth = maxWidth + 2.0F;
                    for (int index = 0; index < choices.length; index++) {
                        // Choices are centred on x = 120 and 65 pixels apart: two choices sit at
                        // 88 and 153.
                        int centerX = 120 - (choices.length - 1) * 65 / 2 + index * 65;
                        if (index == cursor) {
                            gfx.setColor(Graphics.rgb(175, 175, 255));
                            gfx.fillRect(centerX - boxWidth / 2.0F - 5.0F - 4.0F, 153.0F, 10.0F + boxWidth + 8.0F, 16.0F);
                        }
                        gfx.setColor(Graphics.rgb(37, 35, 54));
                        gfx.drawString(choices[index], centerX, 155.0F, 2);
                        // A single choice gets no touch area and is confirmed with SELECT.
                        if (choices.length == 1) {
                            TouchAreas.clear(2);
                        } else {
                            TouchAreas.add(gfx, 2, (int) (centerX - boxWidth / 2.0F - 5.0F), 154, (int) (10.0F + boxWidth),
                                    14, 0x20000 | index);
                        }
                    }
                }
            }
        }
    }

    // The touch code of a settings choice: the setting key in the upper 16 bits and the value (-1
    // too) in the lower 16; setPropertyValue splits the key off again with ~0xffff.
    private static int optionKey(int key, int value) {
        // For key 393216 and value 1 the code is 393217; a value of -1 gives 393216 + 0xffff.
        return (key & ~0xffff) | (value & 0xffff);
    }

    // Moves the list cursor; returns the chosen row, or null when nothing was chosen.
    private int[] pollInput(int cancelValue) {
        // Each poll advances the opening animation that drawList uses, stopping at full size.
        frame++;
        if (frame > 3) {
            frame = 3;
        }
        board.refresh();
        // UP and DOWN wrap around the rows.
        if (input.isRepeated(Input.UP)) {
            cursor = (cursor + rows.length - 1) % rows.length;
        }
        if (input.isRepeated(Input.DOWN)) {
            cursor = (cursor + 1) % rows.length;
        }
        int[] selected;
        // Key SELECT confirms on every list page. Screens 2 to 6 also accept RIGHT to confirm
        // and LEFT to cancel.
        if (!input.isPressed(Input.SELECT) && (screenId != 2 && screenId != 6 && screenId != 4 && screenId != 5
                && screenId != 3 || !input.isPressed(Input.RIGHT))) {
            // Without a confirm, command 3 (or LEFT on screens 2 to 6) cancels: done gets
            // cancelValue and the screen finishes. Null is returned either way.
            if (gameState.isPressed(3) || (screenId == 2 || screenId == 6 || screenId == 4 || screenId == 5 || screenId == 3)
                    && input.isPressed(Input.LEFT)) {
                done = cancelValue;
                finish();
            }
            selected = null;
        } else {
            // Confirming snaps the panel to full size and returns the row as {label id, enabled},
            // enabled or not.
            frame = 3;
            selected = rows[cursor];
        }
        return selected;
    }

    /**
     * An empty options string gives the dialog one default button.
     */
    public static PageScreen ofName(String message) {
        return ofNameAndTitle(message, "");
    }

    public static PageScreen ofNameAndTitle(String message, String options) {
        PageScreen page = new PageScreen();
        // Screen 1 is the plain message dialog handled by the first branch of update().
        page.screenId = 1;
        page.initText(message, options);
        return page;
    }

    // Loads the event picture for the given page, releasing any other loaded picture first.
    private void loadImageSet(int page) throws IOException {
        // The picture number comes from the page's imageIndex entry.
        int image = imageIndex[page];
        // Loading happens only when this picture isn't loaded yet, and every other loaded picture
        // is disposed first, so at most one is held at a time.
        if (panels[image] == null) {
            for (int index = 0; index < panels.length; index++) {
                if (panels[index] != null) {
                    panels[index].dispose();
                }
                panels[index] = null;
            }
            panels[image] = new SpriteSet("img" + image + ".inf", "seb" + image + ".inf", null, null, null, null, null);
            panels[image].load(RecordStore.readRecord(1, 3));
            // Resetting frame restarts the text reveal and the 17-frame wait before SELECT is
            // accepted.
            frame = 0;
            if (animFrames != null) {
                for (int index = 0; index < animFrames.length; index++) {
                    animFrames[index] = 0;
                }
            }
            // Picture 1 sets pendingTrigger to 5 and pictures 0 and 2 to 7 set it to 4. Other numbers
            // leave it unchanged.
            if (image == 0) {
                pendingTrigger = 4;
            }
            if (image == 2) {
                pendingTrigger = 4;
            }
            if (image == 3) {
                pendingTrigger = 4;
            }
            if (image == 4) {
                pendingTrigger = 4;
            }
            if (image == 5) {
                pendingTrigger = 4;
            }
            if (image == 6) {
                pendingTrigger = 4;
            }
            if (image == 7) {
                pendingTrigger = 4;
            }
            if (image == 1) {
                pendingTrigger = 5;
            }
        }
    }

	/**
	 * Draws the screens handled here (24, 30, 25/50/35, 26, 27, 20, 28 and 29) and passes every
	 * other id to drawContent.
	 */
	private void drawScreen(Graphics canvas) {
		if (this.screenId == 24) {
			// The region index is the tile position divided by 3: a tile at column 7 belongs to
			// region column 2.
			int regionCol = this.selectedTile.col / 3;
			int regionRow = this.selectedTile.row / 3;
			int owner = gameState.map.owners[regionRow][regionCol];
			gameState.selectTile(regionCol, regionRow);
			int[] box = computeBounds(canvas, 218, 174, "\u5730\u57df\u60c5\u5831", 8, 24, 21, 0, 4);
			int titleY = toRowY(box[4]);
			String tileName = gameState.map.names[regionRow][regionCol];
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(tileName, 120.0f, titleY, 2);
			int tileX = box[7] + 10;
			int tileY = box[4] + 7;
			canvas.setClip(tileX - 6, tileY, 122.0f, 87.0f);
			// Regions with owner 1 are drawn with a blend, which is set back once the block has
			// been drawn.
			if (owner == 1) {
				canvas.setBlend(0, 128, 0);
			}

			for (int r = 0; r < 3; r++) {
				for (int cc = 0; cc < 3; cc++) {
					// The 3x3 block is read from selectedTile's own row and column, not from the region
					// index, so selectedTile.row+2 and selectedTile.col+2 must be inside map.tiles.
					Tile tile = gameState.map.tiles[this.selectedTile.row + r][this.selectedTile.col + cc];
					// Isometric placement: each column step moves 20 right and 10 down, each row
					// step 20 left and 10 down. r = 1 and cc = 2 land 20 right of and 30 below the
					// block origin.
					int rx = (cc - r) * 20 + tileX + 35;
					int ry = (cc + r) * 10 + tileY + 10;
					tile.getTileData().draw(canvas, rx, ry, tile.getProject().imageId % 100, tile.getFrame());
					// Tiles on the last row or column get an edge overlay.
					if (r == 2 || cc == 2) {
						gameState.effectSprites.animations[4].draw(canvas, rx, ry, gameState.effectSprites.palette, 0);
					}
				}
			}

			if (owner == 1) {
				canvas.setBlend(0, 255, 0);
			}

			canvas.clearClip();
			Mission progress = gameState.findMissionAt(1, regionCol, regionRow);
			int rowY = tileY;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-38,+1"), "\u63a2\u7d22\u7387", tileX + 120, rowY);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(parseStyle("10,+4,+1"), progress.getAverageProgress() + "%", box[5] - 10, rowY, 4);
			rowY += 16;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,,+1"), "\u63a2\u7d22\u96e3\u5ea6", tileX + 120, rowY);
			rowY += 16;
			// Stars are 13 pixels apart here, one per stage up to five.
			for (int iv = 0; iv < 5 && iv <= progress.stage; iv++) {
				gameState.sprites.draw(canvas, box[5] - 10 - 12 - iv * 13, rowY - 1, 36, 1);
			}

			rowY += 16;
			app.data.Unit hazard = progress.getLinkedUnit();
			if (hazard != null && hazard.range != 0) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,,+1"), "\u5371\u967a\u5ea6", tileX + 120, rowY);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(parseStyle("10,+4,+1"), String.valueOf(GameState.percent(hazard.power * 0x5a / hazard.range, 100) + 10) + "%", box[5] - 10,
						rowY, 4);
			}

			rowY = box[6] + 4;
			canvas.setColor(Graphics.rgb(0, 0, 0));
			// The expedition button is greyed while an expedition exists; in that case update()
			// shows a message instead of opening the setup.
			if (gameState.expeditions.size() > 0) {
				canvas.setColor(Graphics.rgb(128, 128, 128));
			}

			int[] bbox = layoutText(canvas, "\u63a2\u7d22\u968a\u3092\u5411\u304b\u308f\u305b\u308b", 120, rowY, 2,
				true, 5, true);
			TouchAreas.add(canvas, 2, bbox[0], bbox[1] - 10, bbox[2], bbox[3] + 40);
		}
		else if (this.screenId == 30) {
			// Mode 7 adds the page arrows when there is more than one entry; otherwise mode 4.
			int pageMark = this.entryIds.length > 1 ? 7 : 4;
			int[] box = computeBounds(canvas, 218, 137, localize("\u60d1\u661f\u60c5\u5831 ")
					+ (isCompact() ? "" : " ")
				+ (this.cursor2 + 1) + "/" + this.entryIds.length, 8, 24, 21, 80, pageMark);

			int rowY = toRowY(box[4]);
			// cursor2 pages through entryIds, which start() fills with the planets whose mode is
			// not 0.
			int moodIdx = this.entryIds[this.cursor2];
			Mood mood = gameState.moods[moodIdx];
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(mood.name, 120.0f, rowY, 2);
			int py = box[4] + 7;
			int left = box[7] + 10;
			gameState.planetSprites.draw(canvas, left, py, 0, mood.spriteIndex);
			if (gameState.newFlags[mood.id]) {
				gameState.sprites.draw(canvas, left + 2, py + 2, 99);
			}

			py += 2;
			// Marking the planet as seen lets update() clear its new flag when the screen closes.
			this.seen[mood.id] = 1;
			// Mode 1 planets show a fixed message instead of the relationship rows.
			if (mood.mode == 1) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,-16,+1"), "\u6d77\u8cca\u9054\u304c\u3044\u308b\u305f\u3081\n\u4ea4\u6d41\u304c\u3042\u308a\u307e\u305b\u3093\n\n\u63a2\u7d22\u968a\u3067\u5012\u305b\u308c\u3070\n\u89b3\u5149\u5ba2\u304c\u6765\u308c\u307e\u3059", left + 0x50, py);
			}
			else {
				int level = mood.getLevel();
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,-12,+1"), "\u89aa\u4ea4", left + 0x50, py);
				// Mood's level names and colours are parallel arrays indexed by getLevel().
				canvas.setColor(Mood.colorValues[level]);
				canvas.drawString(Mood.levelNames[level], box[5] - 10, py, 4);
				py += 16;
				canvas.setColor(Graphics.rgb(255, 128, 0));
				// The bar is 58 pixels long at the maximum: a value of 50 out of 100 fills 29.
				canvas.fillRect(left + 0x50 + 1, py + 6 - 2, (mood.value * 0x3a) / mood.getMaxValue(), 5.0f);
				canvas.setColor(Graphics.rgb(0, 0, 0));
				canvas.fillRect(left + 0x50, py + 6, 60.0f, 1.0f);
				canvas.fillRect(left + 0x50, py + 6 - 2, 1.0f, 5.0f);
				canvas.fillRect(left + 0x50 + 59, py + 6 - 2, 1.0f, 5.0f);
				// Tick marks at each level limit, scaled by 59 / 100, skipping the first and last
				// level names.
				for (int ci = 1; ci < Mood.levelNames.length - 1; ci++) {
					int limit = mood.getLevelLimit(ci);
					canvas.fillRect(left + 0x50 + ((limit * 0x3b) / 100), py + 6 - 1, 1.0f, 3.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(String.valueOf(mood.value), box[5] - 10, py, 4);
				py += 16;
				Mission mpath = gameState.findMission(0, mood.id);
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,-12,+1"), "\u63a2\u7d22\u7387", left + 0x50, py);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(mpath.getPercent(mpath.elapsed) + "% ", box[5] - 10, py, 4);
				py += 16;
				// Counts steps that have a minLevel and are finished but score 0, the same test
				// update() uses to list unrecruited residents.
				int unlockCount = 0;
				for (int sx = 0; sx < mpath.steps.size(); sx++) {
					Mission m = (Mission) mpath.steps.elementAt(sx);
					if (m.minLevel != -1 && m.score == 0 && m.finished) {
						unlockCount++;
					}
				}

				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,-12,+1"), "\u672a\u52e7\u8a98", left + 0x50, py);
				if (this.cursor == 0) {
					canvas.setColor(Graphics.rgb(175, 175, 255));
					canvas.fillRect(box[5] - 10 - 40 - 1, py - 1, 42.0f, 14.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));

				// The touch area sets the cursor to 0 (131072 is 0x20000); the expedition button
				// below uses 131073 for cursor 1.
				TouchAreas
						.add(canvas, 3, left + 0x50, py - 10, 120,
								(layoutText(
									canvas,
									StringUtil.replace(localize("<0>\u4eba"), "<0>", String.valueOf(unlockCount)),
									box[5] - 10, py, 4, false, this.cursor == 0))[3] + 20, 131072);
			}

			py = box[6] + 4;
			canvas.setColor(Graphics.rgb(0, 0, 0));
			if (gameState.expeditions.size() > 0) {
				canvas.setColor(Graphics.rgb(128, 128, 128));
			}

			// The button is highlighted when it is the only action (mode 1) or under the cursor.
			boolean isConfirm = mood.mode == 1 || this.cursor == 1;
			int[] bbox = layoutText(canvas, "\u63a2\u7d22\u968a\u3092\u5411\u304b\u308f\u305b\u308b", 120, py, 2, isConfirm, 5,
				isConfirm);
			TouchAreas.add(canvas, 3, bbox[0] - 20, bbox[1] - 10, bbox[2] + 40, bbox[3] + 50, 131073);
		}
		else if (this.screenId == 25 || this.screenId == 50 || this.screenId == 35) {
			// For types 25 and 50, u.homeTile is dereferenced, so findUnit must return a unit for
			// this character there.
			Character ch = gameState.characters[this.entryIds[this.cursor2]];
			Unit u = gameState.findUnit(ch.id);
			String heading;
			if (this.screenId == 35) {
				heading = localize("\u4f4f\u6c11\u3092\u52e7\u8a98");
			}
			else if (this.screenId == 50) {
				heading = localize("\u4f4f\u6c11\u306e\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7");
			}
			else {
				heading = localize("\u4f4f\u6c11\u306e\u60c5\u5831");
			}

			// Page arrows (mode 7) appear only on list screens 25 and 50 with more than one entry;
			// screen 35 always shows a single resident.
			int pageMark = 4;
			if ((this.screenId == 25 || this.screenId == 50) && this.entryIds.length > 1) {
				pageMark = 7;
				if (this.entryIds.length > 1) {
					heading = heading + " " + (this.cursor2 + 1) + "/" + this.entryIds.length;
				}
			}

			// Screens 50 and 35 leave out the three equipment rows, so their window is 32 pixels
			// shorter.
			int bHeight = (this.screenId == 50 || this.screenId == 35) ? 168 : 200;
			int[] box = computeBounds(canvas, 218, bHeight, heading, 8, 10, 21, 80, pageMark);
			int py = box[4] + 7;
			int px = box[7] + 0x1c;
			int iconY = box[4] + 35;
			if (this.screenId == 25 || this.screenId == 50) {
				// A resident without a home tile shows a warning text instead of the home icon.
				if (u.homeTile != null) {
					Project proj = u.homeTile.getProject();
					gameState.projectIcons.draw(canvas, px - 20, iconY - 19, proj.imageId);
				}
				else {
					canvas.setColor(Graphics.rgb(0xc8, 60, 60));
					canvas.drawString(parseStyle("10,-3,+1"), "\u91ce\u5bbf\u4e2d", px, iconY - 18, 2);
				}
			}

			// The portrait index comes from getCourage, and frame picks its animation frame.
			int portrait = ch.getCourage();
			gameState.drawCharacter(canvas, px + 0x1e, iconY - 5, portrait, this.frame % gameState.characterSprites.animations[portrait].getFrameCount(), 0, ch);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(parseStyle("10,+2,+1"), ch.name, 130.0f, py + 12, 2);
			gameState.sprites.draw(canvas, box[5] - 50, py + 12 - 1, 97);
			// Three-digit levels move 7 pixels right.
			if (ch.level >= 100) {
				gameState.drawValue(canvas, 24, String.valueOf(ch.level), box[5] - 3, (py + 12) - 1, 1, 4);
			}
			else {
				gameState.drawValue(canvas, 24, String.valueOf(ch.level), box[5] - 10, (py + 12) - 1, 1, 4);
			}

			// Stats panel: two rows of four stats in a 32-pixel band, then attack and defense in a
			// 17-pixel band below.
			canvas.setColor(Graphics.rgb(193, 230, 245));
			canvas.fillRect(box[7] + 6, box[4] + 39, 190.0f, 52.0f);
			canvas.setColor(Graphics.rgb(252, 253, 254));
			canvas.fillRect(box[7] + 7, box[4] + 40, 188.0f, 32.0f);
			canvas.fillRect(box[7] + 7, box[4] + 73, 188.0f, 17.0f);
			int statX = box[7] + 7;
			int rowY = box[4] + 40;
			rowY += 2;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u4f53\u529b", statX + 0x19, rowY);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.endurance), statX + 0x19 + 60, rowY, 4);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u719f\u7df4", statX + 0x19 + 0x53, rowY);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.mastery), statX + 0x19 + 0x53 + 60 + (isCompact() ? 0x0 : 0xa), rowY, 4);
			rowY += 16;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u52b4\u50cd", statX + 0x19, rowY);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.labor), statX + 0x19 + 60, rowY, 4);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u63a2\u7d22", statX + 0x19 + 0x53, rowY);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.exploration), statX + 0x19 + 0x53 + 60 + (isCompact() ? 0x0 : 0xa), rowY, 4);
			rowY = box[4] + 73;
			rowY += 3;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u653b\u6483", statX + 0x19, rowY);
			gameState.drawValue(canvas, 24, String.valueOf(ch.getEquippedAttack()), statX + 0x19 + 60, rowY - 1, 1, 4);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u9632\u5fa1", statX + 0x19 + 0x53, rowY);
			gameState.drawValue(canvas, 24, String.valueOf(ch.getEquippedDefense()), statX + 0x19 + 0x53 + 60 + (isCompact() ? 0x0 : 0xa), rowY - 1, 1, 4);
			rowY += 24;
			int labelX = box[7] + 45;
			// Screen 25 lists weapon, armor and skill rows with touch codes 131072 to 131074,
			// which set the cursor to 0 to 2; update() opens the matching picker on SELECT.
			if (this.screenId == 25) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(",-20"), "\u6b66\u5668", labelX, rowY);
				if (!ch.hasFlag(8)) {
					canvas.setColor(Graphics.rgb(128, 128, 128));
					gameState.drawMarquee(canvas, "\u4e0d\u53ef", labelX + 90, rowY, 70.0f, 2, this.cursor == 0, this.cursor == 0, this, this.animFrame);
				}
				else {
					canvas.setColor(Graphics.rgb(30, 30, 30));
					gameState.drawMarquee(canvas, ch.primaryItem == -1 ? "----------" : gameState.skills[ch.primaryItem].name, labelX + 90,
							rowY, 70 + (isCompact() ? 0 : 0x20), 2, this.cursor == 0, this.cursor == 0, this, this.animFrame);
				}

				int rx = labelX + 45 + (isCompact() ? 0 : -16);
				int slotWidth = 90;
				slotWidth += isCompact() ? 0 : 0x20;
				TouchAreas.add(canvas, 3, rx - 10, rowY - 1 - 5, slotWidth + 20, 24, 131072);
				rowY += 16;
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(",-20"), "\uff71\uff70\uff8f\uff70", labelX, rowY);
				if (!ch.hasFlag(8)) {
					canvas.setColor(Graphics.rgb(128, 128, 128));
					gameState.drawMarquee(canvas, "\u4e0d\u53ef", labelX + 90, rowY, 70.0f, 2, this.cursor == 1, this.cursor == 1, this, this.animFrame);
				}
				else {
					canvas.setColor(Graphics.rgb(30, 30, 30));
					gameState.drawMarquee(canvas, ch.secondaryItem == -1 ? "----------" : gameState.skills[ch.secondaryItem].name,
							labelX + 90, rowY, 70 + (isCompact() ? 0 : 0x20), 2, this.cursor == 1, this.cursor == 1, this,
							this.animFrame);
				}

				TouchAreas.add(canvas, 3, rx - 10, rowY - 1 - 5, slotWidth + 20, 24, 131073);
				rowY += 16;
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(",-20"), "\uff7d\uff77\uff99", labelX, rowY);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				gameState.drawMarquee(canvas, ch.getGrowth() == -1 ? "----------" : gameState.skillDefs[ch.getGrowth()].name,
						labelX + 90, rowY, 70 + (isCompact() ? 0 : 0x20), 2, this.cursor == 2, this.cursor == 2, this, this.animFrame);
				TouchAreas.add(canvas, 3, rx - 10, rowY - 1, slotWidth + 20, 24, 131074);
			}
			else if (this.screenId == 50) {
				// Level-up shows the cost, red when funds are short, or a max-level text when
				// getLevelUpCost returns -1.
				int cost = ch.getLevelUpCost();
				if (cost == -1) {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u6700\u5927\u30ec\u30d9\u30eb\u306b\u9054\u3057\u3066\u3044\u307e\u3059", 120.0f, rowY, 2);
				}
				else {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u8cbb\u7528", box[7] + 50, rowY);
					if (gameState.vars.funds[0] < cost) {
						canvas.setColor(Graphics.rgb(200, 0, 0));
					}

					canvas.drawString(formatAmount("\u4e07\u5186", cost), box[5] - 50, rowY, 4);
				}
			}

			else if (this.screenId == 35) {
				labelX = box[7] + 90;
				String points = String.valueOf(ch.recruitCost);
				// The icon is placed left of the number, with 10 px per digit. For "12" it starts
				// at labelX-45.
				gameState.sprites.draw(canvas, labelX - 5 - points.length() * 10 - 20, rowY - 3, 15, 6);
				gameState.drawValue(canvas, 85, points, labelX - 5, rowY, 0, 4);
				canvas.drawString("\u6d88\u8cbb\u3057\u3066\u52e7\u8a98", labelX, rowY);
			}

			int footer = footerY(box[6]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			// The footer hint follows the cursor row on screen 25.
			if (this.screenId == 25) {
				String hint = "";
				if (this.cursor == 0) {
					hint = "\u30bf\u30c3\u30c1\u3067\u6b66\u5668\u3092\u5909\u66f4\u3057\u307e\u3059";
				}
				else if (this.cursor == 1) {
					hint = "\u30bf\u30c3\u30c1\u3067\uff71\uff70\uff8f\uff70\u3092\u5909\u66f4\u3057\u307e\u3059";
				}
				else if (this.cursor == 2) {
					hint = "\u30bf\u30c3\u30c1\u3067\uff7d\uff77\uff99\u3092\u78ba\u8a8d\u3057\u307e\u3059";
				}

				canvas.drawString(hint, 120.0f, footer, 2);
			}
			else if (this.screenId == 50) {
				// The level-up button is hidden for maxed characters.
				if (!ch.isMaxed()) {
					int[] bbox = layoutText(canvas, "\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7\u3059\u308b", 120, footer, 2, true, 10, true);
					TouchAreas.add(canvas, 2, bbox[0], bbox[1] - 10, bbox[2], bbox[3] + 20);
				}
			}
			else if (this.screenId == 35) {
				int[] bbox = layoutText(canvas, "\u52e7\u8a98\u3059\u308b", 120, footer, 2, true, 10, true);
				TouchAreas.add(canvas, 2, bbox[0] - 20, bbox[1] - 10, bbox[2] + 40, bbox[3] + 30);
			}
		}
		else if (this.screenId == 26) {
			// Equipment picker: the items in entryIds with the equipped one marked, five rows
			// visible.
			int[] box = computeBounds(canvas, 218, 186, "\u88c5\u5099\u5909\u66f4", 8, 24, 21, 80, 4);
			int px = box[7] + 10;
			int titleY = toRowY(box[4]);
			Character ch = this.selectedUnit.getUnitDef();
			int equippedId = -1;
			// choice 3 compares against the primary item and choice 4 against the secondary one.
			if (this.choice == 3) {
				equippedId = ch.primaryItem;
			}
			else if (this.choice == 4) {
				equippedId = ch.secondaryItem;
			}

			this.drawScrollBar(canvas, box, this.entryIds.length, 5, 0, 131072);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString("\u6570\u91cf", box[5] - 10, titleY, 4);
			if (this.choice == 3) {
				canvas.drawString("\u653b\u6483\u529b", box[5] - 46, titleY, 4);
			}
			else if (this.choice == 4) {
				canvas.drawString("\u9632\u5fa1\u529b", box[5] - 46, titleY, 4);
			}

			int py = box[4] + 7;
			for (int ii = this.scrollTop; ii < this.scrollTop + 5 && ii < this.entryIds.length; ii++) {
				int itemId = this.entryIds[ii];
				Skill skill = gameState.skills[itemId];
				if (this.cursor == ii) {
					canvas.setColor(Graphics.rgb(200, 200, 255));
					canvas.fillRect(px - 1, py - 1, box[5] - 10 - px + 1, 14.0f);
				}

				TouchAreas.add(canvas, 11, px - 1, py - 1, (box[5] - 10 - px) + 1,
						14, 0x20000 | ii, HitParam.of(16));
				// An E marks the item currently in the slot.
				if (equippedId == itemId) {
					canvas.setColor(Graphics.rgb(0, 0, 0xff));
					canvas.drawString("E", px, py);
				}

				// Owned count; a count of 0 greys the name, but the row stays selectable so the
				// equipped item can be removed.
				int count = gameState.stock[itemId];
				gameState.drawIcon(canvas, px + 10, py - 2, skill.cooldown);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				if (count == 0) {
					canvas.setColor(Graphics.rgb(128, 128, 128));
				}

				canvas.drawString(skill.name, px + 10 + 20, py);
				// Weapons show targets[4] and armor shows targets[1] in the stat column.
				if (this.choice == 3) {
					canvas.drawString(String.valueOf(skill.targets[4]), box[5] - 46, py, 4);
				}
				else if (this.choice == 4) {
					canvas.drawString(String.valueOf(skill.targets[1]), box[5] - 46, py, 4);
				}

				canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>", String.valueOf(count)),
						box[5] - 10, py, 4);
				if (this.cursor == ii) {
					gameState.sprites.animations[1].draw(canvas, px - 10, py + 6, gameState.sprites.palette);
				}

				py += 16;
			}

			py = box[6] - 37;
			canvas.setColor(Graphics.rgb(128, 184, 255));
			canvas.drawLine(box[7] + 2, py, box[5] - 3, py);
			py += 4;
			// The area under the divider describes the item under the cursor.
			if (this.entryIds.length > 0) {
				Skill selectedItem = gameState.skills[this.entryIds[this.cursor]];
				int[] targets = selectedItem.targets;
				// Type 3 items are weapons: targets[5] equal to 1 shows one range text and any
				// other value the other, and values above 1 also add the second-row note.
				if (selectedItem.type == 3) {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u5c04\u7a0b", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(targets[5] == 1 ? "\u8fd1\u63a5" : "\u9060\u8ddd\u96e2", 115.0f, py, 4);
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u653b\u6483", 125.0f, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					// The attack shown is the character's attack with this item, not the item's
					// own figure.
					canvas.drawString(String.valueOf(ch.getAttackWith(selectedItem.id)), box[5] - 10, py, 4);
					py += 16;
					if (targets[5] > 1) {
						gameState.drawIcon(canvas, box[7] + 45 - 20, py - 3, 12);
						canvas.setColor(Graphics.rgb(60, 100, 200));
						canvas.drawString(parseStyle("10,,+1"), "2\u5217\u76ee\u304b\u3089\u3067\u3082\u653b\u6483\u53ef\u80fd", box[7] + 45, py);
					}
				}
				else {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u9632\u5fa1", px, py + (isCompact() ? 0x0 : -3));
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(String.valueOf(ch.getDefenseWith(selectedItem.id)), 110.0f, py + (isCompact() ? 0x0 : -3), 4);
					py += 16;
					// targets[3] of 1 or 2 selects one of the two capture notes; other values show
					// nothing.
					if (targets[3] > 0) {
						canvas.setColor(Graphics.rgb(60, 100, 200));
						if (targets[3] == 1) {
							if (isCompact()) {
								canvas.drawString("小敵を1回の探索で1体近接で捕獲", 120.0f, py, 2);
							}
							else {
								TextBox.drawText(parseStyle("10,,+1"), canvas, "小敵を1回の探索で1体近接で捕獲",
									box[7] + 2, py - 8, (box[5] - box[7]) - 4, 24.0f, Graphics.rgb(60, 100, 200),
									1, 2);
							}
						}

						if (targets[3] == 2) {
							if (isCompact()) {
								canvas.drawString("全敵を1回の探索で1体近接で捕獲", 120.0f, py, 2);
							}
							else {
								TextBox.drawText(parseStyle("10,,+1"), canvas, "全敵を1回の探索で1体近接で捕獲",
									box[7] + 2, py - 8, (box[5] - box[7]) - 4, 24.0f, Graphics.rgb(60, 100, 200),
									1, 2);
							}
						}

					}
				}

			}

			py = footerY(box[6]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			// The footer says a tap unequips when the cursor item is already equipped.
			if (this.entryIds.length > 0 && equippedId == this.entryIds[this.cursor]) {
				canvas.drawString("\u30bf\u30c3\u30c1\u3067\u88c5\u5099\u3092\u5916\u3057\u307e\u3059", 120.0f, py, 2);
			}
			else {
				canvas.drawString("\u30bf\u30c3\u30c1\u3067\u88c5\u5099\u3057\u307e\u3059", 120.0f, py, 2);
			}

		}
		else if (this.screenId == 27) {
			// Level-up card for selectedUnit's character.
			Character ch = this.selectedUnit.getUnitDef();
			int[] box = computeBounds(canvas, 218, 168, "\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f", 8, 24,
				21, 80, 4);
			int titleY = toRowY(box[4]);
			canvas.setColor(Graphics.rgb(0, 0, 0));
			canvas.drawString(parseStyle("10,,+1"), ch.name, 120.0f, titleY, 2);
			int py = box[4] + 7;
			this.cardPanel.draw(canvas, 70.0f, py, 0);
			// phase selects the portrait: 0 still, 1 animated, and 2 still with an overlay
			// sprite.
			if (this.phase == 0) {
				gameState.drawCharacter(canvas, 65, py + 60, ch.getPortraitIndex(11), 0, 0, ch);
			}
			else if (this.phase == 1) {
				int portrait = ch.getPortraitIndex(13);
				gameState.drawCharacter(canvas, 65, py + 60, portrait, this.frame
						% gameState.characterSprites.animations[ch.getPortraitIndex(13)].getFrameCount(), 0, ch);
			}
			else if (this.phase == 2) {
				gameState.drawCharacter(canvas, 65, py + 60, ch.getPortraitIndex(11), 0, 0, ch);
				gameState.effectSprites.draw(canvas, 65.0f, py + 60 - 20, 8, 17);
			}

			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-6,+1"), "\u30ec\u30d9\u30eb", 120.0f, py + 16 - 16);
			gameState.drawValue(canvas, 24, String.valueOf(ch.level), box[5] - 34, py + 16 - 16, 0, 4);

			String[] statNames = new String[] { "\u4f53\u529b", "\u719f\u7df4", "\u52b4\u50cd", "\u63a2\u7d22" };

			String[] statStyles = new String[] { "10,-6,+1", "10,-6,+1", "10,-6,+1", "10,-6,+1" };

			int[] statValues = new int[] { ch.getEndurance(), ch.getMastery(), ch.getLabor(), ch.getExploration() };

			int rowY = py + 16;
			for (int ii = 0; ii < statNames.length; ii++) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(statStyles[ii]), statNames[ii], 120.0f, rowY);
				int val = statValues[ii];
				// During phases 1 and 2 each gain slides in beside its stat, clipped to its row,
				// starting 9 frames after the previous one.
				if (this.phase == 1 || this.phase == 2) {
					int tweenFrame = this.frame;
					if (this.phase == 2) {
						// Phase 2 uses frame 100, so every slide is already complete.
						tweenFrame = 100;
					}

					canvas.setClip(0.0f, rowY, 240.0f, 14.0f);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					if (this.statGains[ii] > 0) {
						canvas.setColor(Graphics.rgb(0, 0, 0xc8));
					}

					String gainText = String.valueOf(this.statGains[ii]);
					// Gains of zero or more get a plus sign; positive gains are blue.
					if (this.statGains[ii] >= 0) {
						gainText = "+" + gainText;
					}

					canvas.drawString(parseStyle(",+10"), gainText, box[5] - 40 + 5, Tween.interpolate(rowY - 14, rowY, 8, (tweenFrame - ii * 9) - 1, -50));
					canvas.clearClip();
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(parseStyle(",+10"), String.valueOf(val), box[5] - 40, rowY, 4);
				rowY += 16;
			}

			// The closing message slides in 36 frames into phase 1, after the stat gains.
			if (this.phase == 1 || this.phase == 2) {
				int tweenFrame = this.frame;
				if (this.phase == 2) {
					tweenFrame = 100;
				}

				String sub = "";
				// When countdown differs from cursorY, cursorY is used as an index into skillDefs
				// for the learned-item message. Otherwise the stat-gain message is shown.
				if (this.countdown != this.cursorY) {
					sub = StringUtil.replace(StringUtil.replace(localize("<0> <co=000000>を習得しました!!</co>"),
						"<po=m>", ""), "<0>", gameState.skillDefs[this.cursorY].name);
				}
				else {
					sub = "能力値が上昇しました!!";
				}

				canvas.setClip(0.0f, rowY, 240.0f, 14.0f);
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(sub,
					120.0f,
					Tween.interpolate(rowY - 14, rowY, 8, tweenFrame - 36 - 1, -50), 2);
				canvas.clearClip();
			}

			rowY = footerY(box[6]);
			// The confirm button appears after 5 frames of phase 2, when update() starts accepting
			// SELECT.
			if (this.phase == 2 && this.frame >= 5) {
				layoutText(canvas, "\u4e86\u89e3", 120, rowY, 2,
					true, 12, true);
			}

			TouchAreas.setTouchMode(2);
		}
		else if (this.screenId == 20) {
			// Inventory: items holds two id lists, weapons and armor, and cursor2 picks the page;
			// four rows are visible.
			int pageMark = this.items.size() > 1 ? 7 : 4;
			int[] box = computeBounds(canvas, 218, 184, localize("\u6240\u6301\u54c1 ") + (this.cursor2 + 1)
				+ "/" + this.items.size(), 8, 24, 21, 80, pageMark);

			int px = box[7] + 10;
			int titleY = toRowY(box[4]);
			int[] ids = (int[]) this.items.elementAt(this.cursor2);
			this.drawScrollBar(canvas, box, ids.length, 4, 0, 131072);
			String[] tnames = new String[] { "\u6b66\u5668", "\u30a2\u30fc\u30de\u30fc" };
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(tnames[this.cursor2], box[7] + 5, titleY);
			canvas.drawString("\u6570\u91cf", box[5] - 5, titleY, 4);
			int py = box[4] + 7;
			for (int ii = this.scrollTop; ii < this.scrollTop + 4 && ii < ids.length; ii++) {
				int itemId = ids[ii];
				Skill skill = gameState.skills[itemId];
				if (this.cursor == ii) {
					canvas.setColor(Graphics.rgb(200, 200, 255));
					canvas.fillRect(px - 1, py - 1, box[5] - 10 - px + 1, 14.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(skill.name, px, py);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>",
					String.valueOf(gameState.stock[itemId])), box[5] - 10, py, 4);
				if (this.cursor == ii) {
					gameState.sprites.animations[1].draw(canvas, px - 10, py + 6, gameState.sprites.palette);
				}

				py += 16;
			}

			py = box[6] - 52;
			canvas.setColor(Graphics.rgb(128, 184, 255));
			canvas.drawLine(box[7] + 2, py, box[5] - 3, py);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			TouchAreas.setTouchMode(2);
		}
		else if (this.screenId == 28) {
			// Development list: items holds three id lists built by screen 4's start(), page 0 for
			// its row 16, page 1 for row 17 and page 2 for row 18. Five rows are visible.
			int pageMark = this.items.size() > 1 ? 7 : 4;
			int[] box = computeBounds(canvas, 218, 184, localize("\u958b\u767a ")
					+ (isCompact() ? "" : " ")
				+ (this.cursor2 + 1) + "/" + this.items.size(), 8, 24, 21, 80, pageMark);

			int px = box[7] + 10;
			int titleY = toRowY(box[4]);
			int[] ids = (int[]) this.items.elementAt(this.cursor2);
			this.drawScrollBar(canvas, box, ids.length, 5, 0, 131072);
			String[] tnames = new String[] { "\u7279\u6b8a", "\u6b66\u5668", "\u30a2\u30fc\u30de\u30fc" };
			int[] icons = new int[] { 10, 11, 13 };
			canvas.setColor(Graphics.rgb(60, 100, 200));
			gameState.sprites.draw(canvas, box[7] + 10, titleY - 2, 15, icons[this.cursor2]);
			canvas.drawString(tnames[this.cursor2], box[7] + 30, titleY);
			canvas.drawString("\u8cbb\u7528", box[5] - 10, titleY, 4);
			if (this.cursor2 == 1) {
				canvas.drawString("\u653b\u6483", box[5] - 64, titleY, 4);
			}

			if (this.cursor2 == 2) {
				canvas.drawString("\u9632\u5fa1", box[5] - 64, titleY, 4);
			}

			int py = box[4] + 7;
			for (int ii = this.scrollTop; ii < this.scrollTop + 5 && ii < ids.length; ii++) {
				int itemId = ids[ii];
				Skill skill = gameState.skills[itemId];
				if (this.cursor == ii) {
					canvas.setColor(Graphics.rgb(200, 200, 255));
					canvas.fillRect(px - 1, py - 1, (box[5] - 10 - px + 1) + 5, 14.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(parseStyle("10,-7,+1,"), skill.getName(), px + 10, py);
				TouchAreas.add(canvas, 11, px - 1, py - 1, (box[5] - 10 - px) + 1,
						14, 0x20000 | ii, HitParam.of(16));
				// Skills flagged ready get the new mark.
				if (gameState.ready[skill.id]) {
					gameState.sprites.draw(canvas, (px - 14) + (isCompact() ? 0x0 : -3), py + 2, 99);
				}

				// Seen skills lose their ready flag when the screen closes, either by cancel or
				// after a development that closes the screen.
				this.seen[skill.id] = 1;
				canvas.setColor(Graphics.rgb(30, 30, 30));
				// The price turns red when funds are below it.
				if (gameState.vars.funds[0] < skill.getBaseDamage()) {
					canvas.setColor(Graphics.rgb(200, 0, 0));
				}

				canvas.drawString(parseStyle("10,+3,+1,"), formatAmount("\u4e07", skill.getBaseDamage()),
						box[5] - 10, py, 4);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				if (this.cursor2 == 0) {
					gameState.drawIcon(
						canvas,
						(box[5] - 90 + (isCompact() ? 0x0 : 0xe)) + 0,
						py - 3,
						skill.cooldown);
				}

				// Weapons that reach past the first row get an extra icon.
				if (this.cursor2 == 1) {
					if (skill.targets[5] > 1) {
						gameState.drawIcon(
							canvas,
							(box[5] - 110 + (isCompact() ? 0x0 : 0xa)) + 0,
							py - 3,
							12);
					}

					canvas.drawString(parseStyle("10,-1,+1,"), String.valueOf(skill.targets[4]),
							box[5] - 64, py, 4);
				}

				if (this.cursor2 == 2) {
					canvas.drawString(parseStyle("10,-1,+1,"), String.valueOf(skill.targets[1]),
							box[5] - 64, py, 4);
				}

				if (this.cursor == ii) {
					gameState.sprites.animations[1].draw(canvas, px - 10, py + 6, gameState.sprites.palette);
				}

				py += 16;
			}

			// An empty page shows a message instead of rows.
			if (ids.length == 0) {
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString("\u958b\u767a\u51fa\u6765\u308b\u7269\u306f\u3042\u308a\u307e\u305b\u3093", 120.0f, py + 32, 34);
			}

			py = ((box[6] - 21) - 16);
			canvas.setColor(Graphics.rgb(128, 184, 255));
			canvas.drawLine(box[7] + 2, py, box[5] - 3, py);
			py += 4;
			Skill skill = null;
			Location def = null;
			// Details are shown only when the page has an item at the cursor.
			if (this.cursor < ids.length) {
				skill = gameState.skills[ids[this.cursor]];
				def = skill.getCategory();
			}

			int materialX;
			if (skill != null) {
				// Location flag 1 marks a product: its materials (effects entries of {skill,
				// amount}) are listed right to left, followed by its price.
				if (def.hasFlag(1)) {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString(parseStyle("10,-6,+1,"), "\u6750\u6599", px, py);
					materialX = box[5] - 10;
					canvas.setColor(Graphics.rgb(30, 30, 30));
					for (int ci = skill.effects.length - 1; ci >= 0; ci--) {
						canvas.drawString(parseStyle("10,+8,+1,"), gameState.skills[skill.effects[ci][0]].name, materialX
								- 24 - (!isCompact() && ci == 0 && skill.effects.length > 1 ? 8 : 0), py, 4);
						canvas.drawString(parseStyle("10,,+1,"), StringUtil.replace(localize("<0>\u500b"), "<0>",
							String.valueOf(skill.effects[ci][1])), materialX
								- (!isCompact() && ci == 0 && skill.effects.length > 1 ? 8 : 0), py, 4);
						// Each material takes 60 pixels plus a gap of 24 on compact layouts and 4
						// otherwise.
						materialX = isCompact() ? materialX - 60 - 24 : materialX - 60 - 4;
					}

					py += 16;
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString(parseStyle("10,-6,+1,"), "\u4fa1\u683c", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(parseStyle("10,,+1,"), formatAmount("\u4e07\u5186", skill.cost),
							box[5] - 10, py, 4);
				}
				else if (def.kind == 3) {
					// Kind 3 (weapons) shows attack, stock and the second-row note; kind 4 (armor)
					// shows defense and stock; other kinds show the description.
					int[] targets = skill.targets;
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u653b\u6483", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(String.valueOf(targets[4]), 115.0f, py, 4);
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u6240\u6709", 125.0f, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>",
						String.valueOf(gameState.stock[skill.id])), box[5] - 10, py, 4);
					py += 16;
					if (targets[5] > 1) {
						gameState.drawIcon(
							canvas,
							(box[7] + 45 - 20 - (isCompact() ? 0x0 : 0x14)) + 0,
							py - 3,
							12);
						canvas.setColor(Graphics.rgb(60, 100, 200));
						canvas.drawString("2\u5217\u76ee\u304b\u3089\u3067\u3082\u653b\u6483\u53ef\u80fd", box[7]
								+ 45 - (isCompact() ? 0 : 20), py);
					}
				}
				else if (def.kind == 4) {
					int[] targets = skill.targets;
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u9632\u5fa1", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(String.valueOf(targets[1]), 115.0f, py, 4);
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u6240\u6709", 125.0f, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>",
						String.valueOf(gameState.stock[skill.id])), box[5] - 10, py, 4);
				}
				else {
					TextBox.drawText(parseStyle("8,,+4,"), canvas, skill.description,
						box[7] + 10, py, (box[5] - box[7]) - 20, 32.0f, Graphics.rgb(30, 30, 30), 4);
				}

			}

			py = footerY(box[6]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString("\u30bf\u30c3\u30c1\u3067\u958b\u767a\u3092\u958b\u59cb\u3057\u307e\u3059", 120.0f, py, 2);
		}
		else if (this.screenId == 29) {
			// Loot screen: page 0 lists rewards, and pages 1 and up show one development outcome
			// each.
			int[] box = computeBounds(canvas, 190, 116, "\u6226\u5229\u54c1", 8, 24,
				21, 80, 4);
			int px = box[7] + 10;
			int titleY = toRowY(box[4]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(this.mission.getTitle(), 120.0f, titleY, 2);
			// The picture loops through its frames, one per draw.
			this.panels[0].draw(canvas, 30.0f, titleY + 15 - 65, 0, this.animFrames[0]);
			this.animFrames[0] = (this.animFrames[0] + 1) % this.panels[0].animations[0].getFrameCount();
			int py = box[4] + 7 + 6;
			if (this.cursor2 == 0) {
				// Row ii starts ii * 16 + 16 pixels low and rises one pixel per frame, so with
				// three rewards the last one settles at frame 48.
				for (int ii = 0; ii < this.items.size(); ii++) {
					int itemId = ((int[]) this.items.elementAt(ii))[0];
					int amount = ((int[]) this.items.elementAt(ii))[1];
					String name = "";
					String sub = "";
					if (itemId == -1) {
						name = "お金";
						sub = formatAmount("\u4e07\u5186", amount);
					}
					else if (itemId == -2) {
						name = "研究ﾎﾟｲﾝﾄ";
						sub = StringUtil.replace(localize("<0>pts "), "<0>", String.valueOf(amount));
					}
					else {
						name = gameState.skills[itemId].name;
						sub = StringUtil.replace(localize("<0>\u500b"), "<0>", String.valueOf(amount));
					}

					canvas.setClip(0.0f, py - 1, 240.0f, 14.0f);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(name, px, GameState.max((ii * 16 + 16) - this.frame, 0) + py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(sub, box[5] - 10, GameState.max((ii * 16 + 16) - this.frame, 0) + py, 4);
					canvas.clearClip();
					py += 16;
				}

			}
			else {
				int[] gained = (int[]) this.entries.elementAt(this.cursor2 - 1);
				Skill skill = gameState.skills[gained[0]];
				// A type 2 skill whose first flag entry is 17 unlocks a project, so the page shows
				// the project icon and name sliding up 2 pixels per frame.
				if (skill.type == 2 && skill.flags[0][0] == 17) {
					Project pProj = gameState.projects[skill.flags[0][1]];
					canvas.setClip(0.0f, 0.0f, 240.0f, py + 32 - 5 + 2);
					gameState.projectIcons.draw(canvas, (px - 20 + 30) + (isCompact() ? 0x0 : -8),
							py - 19 + 32 - 8 + GameState.max(28 - this.frame * 2, 0), pProj.imageId,
							GameState.max(pProj.frameIndex, 0));
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(parseStyle("10,-16,-4"), pProj.name, px + 68, GameState.max(60
							- this.frame * 2, 0) + py);
					canvas.drawString(parseStyle("10,-16,-4"), localize("が開発出来ます"), px + 68, py + 16 + GameState.max(60
							- this.frame * 2, 0));
					canvas.clearClip();
				}
				else {
					// Other outcomes show name and amount sliding up over 16 frames.
					canvas.setClip(0.0f, py - 1, 240.0f, 14.0f);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(skill.name, px, GameState.max(16 - this.frame, 0) + py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>", String.valueOf(gained[1])), box[5] - 10, GameState.max(
						16 - this.frame, 0)
							+ py, 4);
					canvas.clearClip();
				}
			}

			py = footerY(box[6]);
			// slideFrames is how long the slide-in lasts on this page. The confirm button appears 6 frames
			// after it ends: with 3 items that is frame 54, a project entry waits until 36, and a
			// single item until 22.
			int slideFrames;
			if (this.cursor2 == 0) {
				slideFrames = this.items.size() * 16;
			}
			else {
				int[] gained = (int[]) this.entries.elementAt(this.cursor2 - 1);
				Skill pSkill = gameState.skills[gained[0]];
				if (pSkill.type == 2 && pSkill.flags[0][0] == 17) {
					slideFrames = 30;
				}
				else {
					slideFrames = 16;
				}
			}

			slideFrames += 6;
			if (slideFrames <= this.frame) {
				canvas.setColor(Graphics.rgb(0, 0, 0));
				layoutText(canvas, "\u4e86\u89e3", 120, py, 2,
					true, 20, true);
			}

			TouchAreas.setTouchMode(2);
		}
		else {
			this.drawContent(canvas);
		}

	}

	/**
	 * Returns the y of the heading row for a box whose top is baseY.
	 */
	private static int toRowY(int baseY) {
		return baseY - 16;
	}

	/**
	 * Builds an announcement (screen 7) from tab-separated pages of the form picture&text: 3&Hello
	 * shows picture 3 with Hello. params, when given, goes through Lang.get before it is
	 * substituted.
	 */
	public static PageScreen fromText(String msg, String params) {
		String[] lines;
		if (params != null) {
			lines = StringUtil.split(StringUtil.format(msg, Lang.get(params)), "\t");
		}
		else {
			lines = StringUtil.split(msg, "\t");
		}

		PageScreen ps = new PageScreen();
		ps.imageIndex = new int[lines.length];
		ps.pageTexts = new String[lines.length];
		for (int ii = 0; ii < lines.length; ii++) {
			String[] parts = StringUtil.split(lines[ii], "&", false, false, false);
			// The part before the ampersand must parse as a number; parts[1] becomes the page
			// text.
			ps.imageIndex[ii] = Integer.parseInt(parts[0]);
			ps.pageTexts[ii] = parts[1];
		}

		ps.screenId = 7;
		ps.originX = 0;
		ps.originY = 0;
		ps.cursor = 0;
		// Four bounce counters, one for each sprite of pictures 0 and 1.
		ps.animFrames = new int[4];
		return ps;
	}

    /**
     * Draws the remaining screens: resident lists, production choice, expedition setup, start
     * points, skills, announcement cards, finance report, planet summary and upkeep.
     */
    private void drawExtra(Graphics g) {
        switch (screenId) {
            case 21:
            case 49:
            case 33:
            case 31:
            case 32: {
                drawStep = 0;
                String titleText = "";
                if (screenId == 21) {
                    titleText = localize("\u4f4f\u6c11\u306e\u4e00\u89a7");
                } else if (screenId == 49) {
                    titleText = localize("\u4f4f\u6c11\u306e\u4e00\u89a7");
                } else if (screenId == 33) {
                    titleText = localize("\u968a\u54e1\u306e\u9078\u629e");
                } else if (screenId == 31) {
                    titleText = localize("\u52e7\u8a98\u6e08\u307f\u306e\u4f4f\u6c11");
                } else if (screenId == 32) {
                    titleText = localize("\u672a\u52e7\u8a98\u306e\u4f4f\u6c11");
                }
                drawStep = 1;
                // With a mission the window grows by 16 pixels for the totals row.
                int height = mission != null ? 184 : 168;
                drawStep = 2;
                // The page marker value is 7 when there is more than one page and 4 otherwise. The
                // title shows cursor2 + 1, so page 0 reads as 1.
                int pageMark = levels.length > 1 ? 7 : 4;
                int[] area = computeBounds(g, 218, height, titleText + " " + (cursor2 + 1) + "/" + levels.length,
                        8, 24, 21, 80, pageMark);
                drawStep = 3;
                drawResidentList(g, area);
                drawStep = 4;
                if (mission != null) {
                    int x = area[7] + 5;
                    int lineY = area[6] - 21;
                    g.setColor(Graphics.rgb(128, 184, 255));
                    g.drawLine(area[7] + 2, lineY, area[5] - 3, lineY);
                    int y = lineY + 4;
                    int count = 0;
                    int sum = 0;
                    // Totals over the checked residents: their count and the sum of
                    // getRequiredGold.
                    for (int i = 0; i < this.checked.length; i++) {
                        if (this.checked[i]) {
                            sum = gameState.characters[entryIds[i]].getRequiredGold() + sum;
                            count++;
                        }
                    }
                    int right = area[5] - 10;
                    int score = Expedition.computeSelectedScore(entryIds, this.checked);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(parseStyle("10,,+1"), "\u8a08", x, y);
                    g.setColor(Graphics.rgb(128, 184, 255));
                    if (isCompact()) {
                        g.drawLine(x + 14, y - 4, x + 14, y - 4 + 18);
                    } else {
                        g.drawLine(x + 42, y - 4, x + 42, y - 4 + 18);
                    }
                    // Amounts longer than 7 characters push the row 6 pixels left per extra
                    // character: a 9-character amount shifts it by 12.
                    if (GameState.formatNumber(sum).length() > 7) {
                        int extra = GameState.formatNumber(sum).length() - 7;
                        x -= extra * 6;
                        right -= extra * 6;
                    }
                    g.setColor(Graphics.rgb(30, 30, 30));
                    String members = StringUtil.replace(StringUtil.replace(localize("<0>/<1>\u4eba"), "<0>", "" + count),
                            "<1>", "" + mission.getGoalStage());
                    g.drawString(parseStyle("10,,+1"), members, (isCompact() ? 0 : -20) + (x + 102 - 3), y, 4);
                    g.setColor(Graphics.rgb(128, 184, 255));
                    g.drawLine((isCompact() ? 0 : -20) + (x + 102 + 3), y - 4, (isCompact() ? 0 : -20) + (x + 102 + 3),
                            y - 4 + 18);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(parseStyle("10,,+1"), String.valueOf(score), (isCompact() ? 0 : -20) + (right - 55), y, 4);
                    g.setColor(Graphics.rgb(128, 184, 255));
                    g.drawLine((isCompact() ? 0 : -20) + (right - 55 + 3 + 1), y - 4,
                            (isCompact() ? 0 : -20) + (right - 55 + 3 + 1), y - 4 + 18);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // The cost turns red when it is above current funds.
                    if (sum > gameState.vars.funds[0]) {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    }
                    g.drawString(parseStyle("10,,+1"), formatAmount("\u4e07", sum), area[5] - 5, y, 4);
                }
                drawStep = 5;
                // cursor2 must be below levels.length. A kind other than 0, 2, 3, 4 or 6 gets no
                // hint line unless screen 33 or 32 supplies one.
                int kind = levels[cursor2];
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
                // The title follows the tile's production flag.
                if (selectedTile.hasFlag(262144)) {
                    titleText = "\u88fd\u54c1\u306e\u5909\u66f4";
                } else if (selectedTile.hasFlag(128)) {
                    titleText = "\u751f\u7523\u54c1\u306e\u8a73\u7d30";
                } else if (selectedTile.hasFlag(16777216)) {
                    titleText = "\u751f\u7523\u54c1\u306e\u5909\u66f4";
                } else if (selectedTile.hasFlag(33554432)) {
                    titleText = "\u52a0\u5de5\u54c1\u306e\u8a73\u7d30";
                }

                int[] box = computeBounds(g, 218, 186, titleText, 8, 24, 21, 80, 4);
                drawScrollBar(g, box, entryIds.length, 5, 0, 131072);

                int lx = box[7] + 10;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u4fa1\u683c", box[5] - 15, box[4] - 14, 4);
                int ty = box[4] + 7;

                // At most 5 rows from scrollTop are shown, 16 px apart. An entry of -1 is drawn as
                // the text-only row instead of a product.
                for (int k = scrollTop; k < scrollTop + 5 && k < entryIds.length; k++) {
                    Skill entryData = null;
                    if (entryIds[k] != -1) {
                        entryData = gameState.skills[entryIds[k]];
                    }

                    if (cursor == k) {
                        g.setColor(Graphics.rgb(200, 200, 255));
                        g.fillRect(lx - 1, ty - 1, box[5] - lx - 5, 14.0F);
                    }

                    if (entryData == null) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("[\u751f\u7523\u3092\u505c\u6b62\u3059\u308b]", lx, ty);
                    } else {
                        gameState.drawIcon(g, lx, ty - 3, entryData.cooldown);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(parseStyle("10,,+1"), entryData.name, lx + 20, ty);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(parseStyle("10,,+1"), formatAmount("\u4e07", entryData.cost), box[5] - 15, ty, 4);
                    }
                    // Each row's touch area starts at x = 0 and sets the cursor to the row.
                    TouchAreas.add(g, 3, 0, ty - 5, box[5] - 15, 20, 0x20000 | k, HitParam.of(16));
                    if (cursor == k) {
                        gameState.sprites.animations[0].draw(g, box[5] - 5, ty + 8, gameState.sprites.palette);
                    }
                    ty += 16;
                }

                int cy = box[6] - 21 - 16;

                g.setColor(Graphics.rgb(128, 184, 255));
                g.drawLine(box[7] + 2, cy, box[5] - 3, cy);
                cy += 4;
                Skill sel = null;
                // An entry of -1 is the stop row: it has no materials, and the footer offers
                // stopping production.
                if (entryIds[cursor] != -1) {
                    sel = gameState.skills[entryIds[cursor]];
                }
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u6750\u6599", box[7] + 10, cy);
                if (sel != null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // Materials are listed one per line from sel.effects as {skill, amount}.
                    for (int i = 0; i < sel.effects.length; i++) {
                        g.drawString(gameState.skills[sel.effects[i][0]].name, box[5] - 46, i * 16 + cy, 4);
                        g.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>", "" + sel.effects[i][1]), box[5] - 10,
                                i * 16 + cy, 4);
                    }
                }

                int footer = footerY(box[6]);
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

                // A mission that has started but not ended (status 0 and elapsed above 0) offers a
                // start-point row first. These button indexes must match the rows updateState
                // counts for screen 37.
                boolean resumable = mission.status == 0 && mission.elapsed > 0L;

                int departButton;
                int memberButton;
                int startButton;

                if (resumable) {
                    departButton = 2;
                    memberButton = 1;
                    startButton = 0;
                } else {
                    departButton = 1;
                    memberButton = 0;
                    startButton = -1;
                }

                // Mode 0: no page arrows and no inner panel; the three panels are drawn below by
                // hand.
                int[] box = computeBounds(g, 218, 186, "\u63a2\u7d22\u968a\u306e\u7de8\u6210", 8, 10, 21, 80, 0);
                int mapLeft = box[7];
                int mapRight = mapLeft + 60;
                int mapTop = box[4];
                int mapBottom = mapTop + 60;

                gameState.drawPanel(g, mapLeft, mapTop, mapRight, mapBottom);
                g.setClip(mapLeft + 4, mapTop + 4, mapRight - mapLeft - 8,
                        mapBottom - mapTop - 8);

                // The destination picture is the planet, the tile's project, or the 3x3 map block
                // at coords.
                if (planet != null) {
                    gameState.planetSprites.draw(g, (mapRight - mapLeft) / 2 + mapLeft - 30,
                            (mapBottom - mapTop) / 2 + mapTop - 30, 0, planet.spriteIndex);
                }

                if (selectedTile != null) {
                    gameState.projectIcons.draw(g, (mapRight - mapLeft) / 2 + mapLeft - 20,
                            (mapBottom - mapTop) / 2 + mapTop - 9, selectedTile.getProject().imageId, selectedTile.getFrame());
                }
                if (coords != null) {
                    int mx = (mapRight - mapLeft) / 2 + mapLeft - 20;
                    int my = (mapBottom - mapTop) / 2 + mapTop - 9 - 19 - 5;

                    // The block starts at the tile that getTile returns for the region, so
                    // center.row + 2 and center.col + 2 must lie inside map.tiles.
                    Tile center = gameState.map.getTile(coords[0], coords[1]);

                    g.setBlend(0, 128, 0);
                    // 3x3 block of map tiles around the destination, drawn isometrically
                    for (int dr = 0; dr < 3; dr++) {
                        for (int dc = 0; dc < 3; dc++) {
                            Tile cell = gameState.map.tiles[center.row + dr][center.col + dc];

                            int x = mx + (dc - dr) * 20;
                            int y = my + (dc + dr) * 10;

                            cell.getTileData().draw(g, x, y, cell.getProject().imageId % 100, cell.getFrame());

                            if (dr == 2 || dc == 2) {
                                gameState.effectSprites.animations[4].draw(g, x, y, gameState.effectSprites.palette, 0);
                            }
                        }
                    }
                    g.setBlend(0, 255, 0);
                }

                g.clearClip();

                int rx = box[5];
                gameState.drawPanel(g, mapRight, mapTop, rx, mapBottom);
                int lx = mapRight + 10;
                int cy = mapTop + 7;
                int totalCost = 0;
                // On this screen levels holds the member character indexes, and their required
                // gold is the departure cost.
                for (int i = 0; i < levels.length; i++) {
                    totalCost += gameState.characters[levels[i]].getRequiredGold();
                }
                // Amounts longer than 6 characters widen the panel by 3 pixels per extra character
                // on each side.
                if (GameState.formatNumber(totalCost).length() > 6) {
                    int dx = GameState.formatNumber(totalCost).length() - 6;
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
                    g.drawString(mission.getTitle(), rx - 20, cy, 4);
                } else {
                    g.drawString(mission.getTitle(), rx - 12, cy + 8, 4);
                }

                cy += 16;

                long elapsed;
                // The estimate starts from the chosen start point: -1 starts from the beginning
                // (0), -2 from the current progress, and otherwise from the start point's percent
                // turned into time.
                if (resumable) {
                    int id = entryIds[countdown];
                    if (id == -1) {
                        elapsed = 0L;
                    } else if (id == -2) {
                        elapsed = mission.elapsed;
                    } else {
                        elapsed = mission.getTimeAt(gameState.startPoints[id].percent);
                    }
                } else {
                    elapsed = mission.elapsed;
                }

                g.setColor(Graphics.rgb(60, 100, 200));
                if (isCompact()) {
                    g.drawString("\u4e88\u60f3\u671f\u9593", lx + 34, cy, 2);
                } else {
                    g.drawString("\u4e88\u60f3\u671f\u9593", lx + 34, cy + 6, 2);
                }

                // rate is the party score; with a score of 0 no estimate is possible.
                int rate = Expedition.computeScore(levels);
                g.setColor(Graphics.rgb(30, 30, 30));
                if (isCompact()) {
                    // Days left = (total - elapsed) / (rate * 86400 / 7) + 1: rate 7 and 172800
                    // remaining give 2 + 1 = 3 days.
                    g.drawString(rate == 0 ? "--"
                            : StringUtil.replace(localize("<0>\u65e5"), "<0>",
                                    String.valueOf((mission.getTotalTime() - elapsed) / (rate * 24 * 60 * 60 / 7) + 1L)),
                            rx - 20, cy, 4);
                } else {
                    g.drawString(rate == 0 ? "--"
                            : StringUtil.replace(localize("<0>\u65e5"), "<0>",
                                    String.valueOf((mission.getTotalTime() - elapsed) / (rate * 24 * 60 * 60 / 7) + 1L)),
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
                // The cost turns red when it is above funds.
                if (totalCost > gameState.vars.funds[0]) {
                    g.setColor(Graphics.rgb(200, 0, 0));
                }

                if (isCompact()) {
                    g.drawString(formatAmount("\u4e07", totalCost), rx - 20, cy, 4);
                } else {
                    String costText = formatAmount("\u4e07", totalCost);
                    cy += 6;
                    g.drawString(costText, rx - 12, cy, 4);
                }

                int boxLeft = box[7];
                int boxRight = box[5];
                int boxBottom = box[6];
                gameState.drawPanel(g, boxLeft, mapBottom, boxRight, boxBottom);
                int rowY = mapBottom + 8;

                // When resumable, the row names the chosen start point and is tappable as button
                // startButton.
                if (resumable) {
                    int id = entryIds[countdown];
                    String startText;
                    if (id == -1) {
                        startText = "\u6700\u521d\u304b\u3089\u63a2\u7d22\u3092\u958b\u59cb";
                    } else if (id == -2) {
                        startText = "\u7d9a\u304d\u304b\u3089\u63a2\u7d22\u3092\u958b\u59cb";
                        mission.getPercent(mission.elapsed);
                    } else {
                        startText = StringUtil.replace(localize("<0>\u304b\u3089\u63a2\u7d22\u3092\u958b\u59cb"), "<0>",
                                gameState.startPoints[id].name);
                    }

                    g.setColor(Graphics.rgb(30, 30, 30));
                    int[] startBounds = gameState.layoutText(g, startText, 120.0F, rowY, 2, cursor == startButton, 4,
                            cursor == startButton, this, animFrame, parseStyle("10,,+1"));

                    TouchAreas.add(g, 3, startBounds[0], startBounds[1] - 10, startBounds[2], startBounds[3] + 20,
                            0x20000 | startButton);
                } else {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // Otherwise the row shows a first-attempt text when nothing has been explored
                    // yet, or the percent already explored.
                    long progress = mission.elapsed;
                    if (progress == 0L) {
                        g.drawString("\u521d\u6311\u6226", 120.0F, rowY, 2);
                    } else {
                        g.drawString(StringUtil.replace(localize("<0>%\u307e\u3067\u63a2\u7d22\u304c\u5b8c\u4e86"), "<0>",
                                String.valueOf(GameState.toDisplayValue(mission.getPercent(progress), 1))), 120.0F, rowY, 2);
                    }
                }

                int memberY = rowY + 20;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u968a\u54e1\u6570", 100.0F, memberY, 4);

                g.setColor(Graphics.rgb(30, 30, 30));
                int[] memberBounds = layoutText(g,
                        StringUtil.replace(StringUtil.replace(localize("<0>/<1>\u4eba"), "<0>", "" + levels.length), "<1>",
                                "" + mission.getGoalStage()),
                        box[5] - 50, memberY, 4, cursor == memberButton, 1, cursor == memberButton);

                TouchAreas.add(g, 3, memberBounds[0] - 40, memberBounds[1] - 10, memberBounds[2] + 60,
                        memberBounds[3] + 30, 0x20000 | memberButton);

                int bx = boxLeft + 4 + 8;
                int by = boxBottom - 5;

                // One pad per party slot up to getGoalStage; filled slots show the member standing
                // on it.
                for (int i = 0; i < mission.getGoalStage(); i++) {
                    g.setColor(Graphics.rgb(255, 169, 67));
                    g.fillOval(bx - 6, by - 3, 11.0F, 4.0F);
                    g.setColor(Graphics.rgb(220, 72, 33));
                    g.fillOval(bx - 6 + 1, by - 3 + 1, 9.0F, 2.0F);

                    if (i < levels.length) {
                        Character member = gameState.characters[levels[i]];
                        int pose = member.getPortraitIndex(1);
                        gameState.drawCharacter(g, bx, by, pose, 0, 3, member);
                    }
                    bx += 16;
                }

                int footer = footerY(box[6]);

                g.setColor(Graphics.rgb(0, 0, 0));
                int[] departBounds = layoutText(g, "\u51fa\u767a\u3059\u308b", 120, footer, 2, cursor == departButton, 10,
                        cursor == departButton);
                TouchAreas.add(g, 3, departBounds[0] - 30, departBounds[1] - 10, departBounds[2] + 60,
                        departBounds[3] + 40, 0x20000 | departButton);
                break;
            }
            case 38: {
                // Start point list with seven rows visible; update() hands the chosen index back
                // through cursor.
                int[] box = computeBounds(g, 218, 186, "\u63a2\u7d22\u958b\u59cb\u5730\u70b9\u306e\u9078\u629e", 8, 24, 21,
                        80, 4);
                int lx = box[7] + 10;
                int titleY = toRowY(box[4]);

                drawScrollBar(g, box, entryIds.length, 7, 0, 131072);

                g.setColor(Graphics.rgb(60, 100, 200));
                int labelX = box[7] + 32;
                g.drawString("\u5834\u6240", (isCompact() ? 0 : 20) + labelX, titleY, 4);

                int cy = box[4] + 7;

                // At most 7 start points are shown from scrollTop. The -2 row shows the current
                // progress as a percent and the -1 row shows 0.
                for (int i = scrollTop; i < scrollTop + 7 && i < entryIds.length; i++) {
                    String placeName;
                    int percent;

                    if (entryIds[i] == -1) {
                        placeName = "\u6700\u521d\u304b\u3089 ";
                        percent = 0;
                    } else if (entryIds[i] == -2) {
                        placeName = "\u7d9a\u304d\u304b\u3089";
                        percent = mission.getPercent(mission.elapsed);
                    } else {
                        placeName = gameState.startPoints[entryIds[i]].name;
                        percent = gameState.startPoints[entryIds[i]].percent;
                    }

                    if (cursor == i) {
                        g.setColor(Graphics.rgb(200, 200, 255));
                        g.fillRect(lx - 1, cy - 1, box[5] - 10 - lx + 1, 14.0F);
                    }

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(String.valueOf(percent) + "%", lx + 32, cy, 4);

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(placeName, lx + 32 + 12, cy);

                    // Each row's touch area sets the cursor to the row.
                    TouchAreas.add(g, 11, lx, cy, box[5] - 5 - lx + 1, 14, 0x20000 | i, HitParam.of(16));

                    if (cursor == i) {
                        gameState.sprites.animations[0].draw(g, box[5] - 5, cy + 6, gameState.sprites.palette);
                    }

                    cy += 16;
                }

                int footer = footerY(box[6]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u63a2\u7d22\u306e\u958b\u59cb\u5730\u70b9\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044",
                        120.0F, footer, 2);
                break;
            }
            case 39:
            case 47: {
                // Skill page. Screen 39 pages through the skills residents hold, or shows one
                // resident's skill; screen 47 pages through skill books.
                int pageMark = 4;
                Talent skillDef;
                String label;
                if (screenId == 39) {
                    if (resident == null) {
                        label = localize("\u30b9\u30ad\u30eb\u306e\u4e00\u89a7");
                        // Page arrows appear only with more than one skill.
                        if (entryIds.length > 1) {
                            pageMark = 7;
                            label = label + " " + (cursor2 + 1) + "/" + entryIds.length;
                        }
                        // An empty entryIds leaves skillDef null, so the text for no skill is shown
                        // instead.
                        if (entryIds.length > 0) {
                            skillDef = gameState.skillDefs[entryIds[cursor2]];
                        } else {
                            skillDef = null;
                        }
                    } else {
                        label = localize("\u7fd2\u5f97\u30b9\u30ad\u30eb");
                        if (resident.getGrowth() != -1) {
                            skillDef = gameState.skillDefs[resident.getGrowth()];
                            pageMark = 4;
                        } else {
                            skillDef = null;
                            pageMark = 4;
                        }
                    }
                } else {
                    label = localize("\u30b9\u30ad\u30eb\u306e\u5909\u66f4");
                    if (entryIds.length > 1) {
                        pageMark = 7;
                        label = label + " " + (cursor2 + 1) + "/" + entryIds.length;
                    }
                    // Screen 47 pages through products and shows each one's first skill. Unlike
                    // screen 39, it reads entryIds[cursor2] with no empty check.
                    skillDef = gameState.skillDefs[gameState.skills[entryIds[cursor2]].targets[0]];
                }

                int[] box = computeBounds(g, 218, 136, label, 8, 24, 21, 80, pageMark);

                int lx = box[7] + 10;
                int titleY = toRowY(box[4]);

                g.setColor(Graphics.rgb(30, 30, 30));

                // A null skill shows a not-learned message in the middle of the panel.
                if (skillDef != null) {
                    g.drawString(skillDef.name, 120.0F, titleY, 2);
                }

                int cy = box[4] + 7;

                if (skillDef == null) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString("\u30b9\u30ad\u30eb\u3092\u7fd2\u5f97\u3057\u3066\u3044\u307e\u305b\u3093", 120.0F,
                            box[4] + (box[6] - box[4]) / 2 - 6, 2);
                } else {
                    TextBox.drawText(g, skillDef.description, box[7] + 10, cy, box[5] - box[7] - 20, 48.0F, Graphics.rgb(30, 30, 30), 4);
                }
                // The description band is 48 pixels tall whether or not text was drawn.
                cy += 48;

                if (skillDef != null) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(parseStyle("10,,+1"), "\u4f7f\u7528\u56de\u6570", lx, cy);
                    g.setColor(Graphics.rgb(30, 30, 30));

                    // A use count of zero or less means unlimited: uses shows a fixed symbol and
                    // duration shows dashes.
                    String uses = skillDef.uses <= 0 ? "\u221e" : String.valueOf(skillDef.uses);
                    g.drawString(StringUtil.replace(localize("<0> \u56de"), "<0>", uses), 115.0F, cy, 4);

                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(parseStyle("10,,+1"), "\u6301\u7d9a\u6642\u9593", 125.0F, cy);
                    String duration = skillDef.uses <= 0 ? "--" : String.valueOf(skillDef.duration / 20);

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(StringUtil.replace(localize("<0> \u79d2"), "<0>", duration), box[5] - 10, cy, 4);
                }

                int footer = footerY(box[6]);

                // Screen 39 with a resident offers the change button when any type 5 skill is
                // active, greyed unless one is in stock; update() checks the same two conditions.
                if (screenId == 39) {
                    if (resident != null) {
                        boolean canEquip = false;
                        boolean hasFree = false;
                        for (int i = 0; i < gameState.skills.length; i++) {
                            if (gameState.skills[i].type == 5 && gameState.skillActive[i]) {
                                canEquip = true;
                                if (gameState.stock[i] > 0) {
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
                            TouchAreas.add(g, 2, area[0], area[1], area[2], area[3]);
                        }
                    }
                } else {
                    // Screen 47 shows the book count for the current entry and the learn button.
                    g.setColor(Graphics.rgb(0, 0, 0));
                    g.drawString("\u672c\u306e\u6570", box[7] + 5, footer);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(StringUtil.replace(localize("1 / <0>\u518a"), "<0>",
                            String.valueOf(gameState.stock[entryIds[cursor2]])), 115.0F, footer, 4);
                    g.setColor(Graphics.rgb(0, 0, 0));
                    int[] area = layoutText(g, "\u7fd2\u5f97\u3059\u308b", (box[5] - 125) / 2 + 125, footer, 2, true, 5, true);
                    TouchAreas.add(g, 2, area[0], area[1], area[2], area[3]);
                }
                break;
            }
            case 40:
            case 41:
            case 42: {
                // Nothing is drawn until isFocused passes, so frame and animIndex do not advance
                // before then.
                if (!GameState.isFocused(this)) {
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

                gameState.drawWindow(g, 200, 170, 0, titleText);

                gameState.drawPanel(g, 26, 54, 212, 199);

                // These cards use picture 2, which start() loads.
                int idx = imageIndex[cursor2];

                panels[idx].animations[0].draw(g, 29.0F, 58.0F, panels[idx].palette, animIndex);
                animIndex = (animIndex + 1) % panels[idx].animations[0].getFrameCount();
                frame++;

                // the message area opens up as the frames advance
                int textHeight = frame * 3;
                int clipHeight = textHeight >= 49 ? 49 : textHeight;

                if (screenId == 40) {
                    int pose = resident.getPortraitIndex(1);
                    gameState.drawCharacter(g, 120, 123, pose, frame % gameState.characterSprites.animations[pose].getFrameCount(),
                            3, resident);
                    // The arrival effect depends on id % 3: 0 gives effect 18, 1 gives 15, 2 gives
                    // 4, so id 7 gives 15.
                    int kind = resident.id % 3;
                    int effect = 18;
                    if (kind == 1) {
                        effect = 15;
                    } else if (kind == 2) {
                        effect = 4;
                    }
                    gameState.effectSprites.draw(g, 120.0F, 103.0F, 8, effect);
                } else if (screenId == 41) {
                    gameState.projectIcons.draw(g, 100.0F, 112.0F, project.imageId,
                            GameState.toDisplayValue(project.level, 0));
                } else if (screenId == 42) {
                    gameState.planetSprites.draw(g, 90.0F, 70.0F, 0, planet.spriteIndex);
                }

                g.setClip(28.0F, 150.0F, 182.0F, clipHeight);

                String msg = null;
                if (screenId == 40) {
                    msg = StringUtil.replace(
                            localize("\u65b0\u305f\u306b<co=3c64c8><0></co>\u3055\u3093\u304c\n\u4f4f\u6c11\u306b\u52a0\u308f\u308a\u307e\u3057\u305f!!"),
                            "<0>", resident.name);
                } else if (screenId == 41) {
                    // A facility count of 1 or less uses the first message variant.
                    msg = gameState.facilityCounts[project.id] <= 1
                            ? StringUtil.replace(
                                    localize("\u65b0\u305f\u306b<co=3c64c8><0></co>\u304c\n\u5efa\u7bc9\u51fa\u6765\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3057\u305f!!"),
                                    "<0>", project.name)
                            : StringUtil.replace(
                                    localize("<co=3c64c8><0></co>\u304c\n\u5efa\u7bc9\u51fa\u6765\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3057\u305f!!"),
                                    "<0>", project.name);
                } else if (screenId == 42) {
                    msg = StringUtil.replace(
                            localize("\u65b0\u305f\u306b<co=3c64c8><0></co>\u304c\n\u63a2\u7d22\u51fa\u6765\u308b\u3088\u3046\u306b\u306a\u308a\u307e\u3057\u305f!!"),
                            "<0>", planet.name);
                }

                TextBox.drawText(g, msg, 28.0F, 150.0F, 182.0F, 49.0F, Graphics.rgb(37, 35, 54), 4, 2);
                g.clearClip();
                // After 17 frames the next mark appears and update() accepts SELECT to close.
                if (frame >= 17) {
                    gameState.sprites.animations[8].draw(g, 203.0F, 201.0F, gameState.sprites.palette);
                }
                TouchAreas.setTouchMode(2);
                break;
            }
            case 46: {
                if (!GameState.isFocused(this)) {
                    break;
                }
                gameState.drawWindow(g, 200, 170, 0, "\u60d1\u661f\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7\u5831\u916c");
                gameState.drawPanel(g, 26, 54, 212, 199);
                int idx = imageIndex[cursor2];
                panels[idx].animations[0].draw(g, 29.0F, 58.0F, panels[idx].palette, animIndex);
                animIndex = (animIndex + 1) % panels[idx].animations[0].getFrameCount();
                frame++;
                int textHeight = frame * 3;
                int clipHeight = textHeight >= 49 ? 49 : textHeight;
                // An item reward takes priority over a project.
                if (item != null) {
                    gameState.sprites.draw(g, 112.0F, 108.0F, 15, item.cooldown);
                } else if (project != null) {
                    gameState.projectIcons.draw(g, 100.0F, 112.0F, project.imageId,
                            GameState.toDisplayValue(project.level, 0));
                }

                g.setClip(28.0F, 150.0F, 182.0F, clipHeight);

                String msg = null;
                if (item != null) {
                    msg = StringUtil.replace(localize("<co=3c64c8><0></co>\u3092\n\u5831\u916c\u306b\u8cb0\u3044\u307e\u3057\u305f!!"),
                            "<0>", item.name);
                } else if (project != null) {
                    msg = StringUtil.replace(localize("<co=3c64c8><0></co>\u3092\n\u5831\u916c\u306b\u8cb0\u3044\u307e\u3057\u305f!!"),
                            "<0>", project.name);
                }

                TextBox.drawText(g, msg, 28.0F, 150.0F, 182.0F, 49.0F, Graphics.rgb(37, 35, 54), 4, 2);
                g.clearClip();
                if (frame >= 17) {
                    gameState.sprites.animations[8].draw(g, 203.0F, 201.0F, gameState.sprites.palette);
                }
                TouchAreas.setTouchMode(2);
                break;
            }
            case 45: {
                String[] periods = {"\u9031\u9593", "\u6708\u9593", "\u5e74\u9593"};
                // cursor2 indexes periods and ledger here, so it must be 0..2. The title always
                // shows it out of 3.
                int[] area = computeBounds(g, 218, 202,
                        localize("\u53ce\u652f\u5831\u544a(") + localize(periods[cursor2]) + ") " + (cursor2 + 1) + "/3", 8, 24,
                        21, 80, 7);
                int lx = area[7];
                int titleY = toRowY(area[4]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u53ce\u5165", lx + 78, titleY);
                g.drawString("\u652f\u51fa", lx + 156, titleY);
                int top = area[4];
                long income = 0L;
                long[][] ledger = gameState.counters[cursor2];
                int row = 0;
                long expense = 0L;
                // income/expense hold the row's values while drawing and the running totals between rows;
                // the last row shows the totals
                while (row <= 7) {
                    int y = top + 9 + row * 16;
                    String label;
                    long expenseTotal;
                    long incomeTotal;
                    // Row 7 is the totals row and shows the sums built up over rows 0 to 6. With
                    // row incomes of 10 and 20 and nothing else, the rows show 10 and 20 and the
                    // totals row shows 30.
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
                    g.drawString(parseStyle("10,-40,+1,1"), label, lx + 43, y, 4);
                    // categoryFlags bit 1 shows the income column and bit 2 the expense column for
                    // the row.
                    if (Bits.has(GameState.categoryFlags[row], 1)) {
                        g.setColor(Graphics.rgb(30, 30, 230));
                        g.drawString(parseStyle("10,+20,+1"), formatAmount("\u4e07", income), lx + 114, y, 4);
                    }
                    if (Bits.has(GameState.categoryFlags[row], 2)) {
                        g.setColor(Graphics.rgb(230, 30, 30));
                        g.drawString(parseStyle("10,,+1"), formatAmount("\u4e07", expense), lx + 197, y, 4);
                    }
                    g.setColor(Graphics.rgb(240, 240, 255));
                    g.drawLine(lx + 24, y + 12, area[5] - 6, y + 12);
                    row++;
                    income = incomeTotal;
                    expense = expenseTotal;
                }
                int footer = footerY(area[6]);
                // Research points (ledger[0][8]) appear only while bit 32 of vars.values[18] is
                // set; visitors (ledger[0][7]) are shown in every case.
                if (Bits.has(gameState.vars.values[18], 32)) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(parseStyle("10,-16,+1"), "\u7814\u7a76", lx + 19, footer);
                    g.setColor(Graphics.rgb(30, 30, 230));
                    g.drawString(parseStyle("10,+14,+1"), String.valueOf(ledger[0][8]), lx + 84, footer, 4);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(parseStyle("10,+10,+1"), "\u6765\u5ba2", lx + 109, footer);
                g.drawString(parseStyle("10,+10,+1"), "\u4eba", lx + 184 + 3, footer);
                g.setColor(Graphics.rgb(30, 30, 230));
                g.drawString(parseStyle("10,+10,+1"), String.valueOf(ledger[0][7]), lx + 184, footer, 4);
                break;
            }
            case 44: {
                // Planet summary. The highlighted upkeep row points to the breakdown that SELECT
                // opens (screen 48).
                int[] area = computeBounds(g, 218, 154, "\u60d1\u661f\u60c5\u5831", 8, 24, 21, 80, 4);
                int lx = area[7] + 10 - 2;
                int titleY = toRowY(area[4]);

                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(gameState.vars.names[0], 120.0F, titleY, 2);

                int cy = area[4] + 7;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(parseStyle("10,,+1"), "\u60d1\u661fLv", lx, cy);

                int starX = area[5] - 10 - 13;

                // Ten stars drawn right to left; the leftmost vars.values[30] of them are lit.
                for (int i = 9; i >= 0; i--) {
                    int lit = 0;
                    if (i < gameState.vars.values[30]) {
                        lit = 1;
                    }
                    gameState.sprites.draw(g, starX, cy - 1, 36, lit);
                    starX -= 13;
                }

                cy += 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(parseStyle("10,,+1"), "\u958b\u62d3\u7387", lx, cy);
                int barX = lx + 54;
                g.setColor(Graphics.rgb(255, 128, 0));
                // The bar is 94 pixels at 100 percent, so 50 percent fills 47.
                g.fillRect(barX + 1, cy + 6 - 2, gameState.getDevelopmentRate() * 94 / 100, 5.0F);
                g.setColor(Graphics.rgb(0, 0, 0));
                g.fillRect(barX, cy + 6, 96.0F, 1.0F);
                g.fillRect(barX, cy + 6 - 2, 1.0F, 5.0F);
                g.fillRect(barX + 96 - 1, cy + 6 - 2, 1.0F, 5.0F);

                // Nine tick marks at 10 percent steps.
                for (int i = 1; i < 10; i++) {
                    g.fillRect(i * 10 * 95 / 100 + barX, cy + 6 - 1, 1.0F, 3.0F);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(String.valueOf(gameState.getDevelopmentRate()) + "%", area[5] - 10, cy, 4);

                cy = cy + 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(parseStyle("10,,+1"), "\u7dad\u6301\u8cbb", lx, cy);

                g.setColor(Graphics.rgb(175, 175, 255));
                g.fillRect(90.0F, cy - 1, 122.0F, 14.0F);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(parseStyle("10,,+1"), StringUtil.replace(localize("<0>/\u6708"), "<0>",
                        formatAmount("\u4e07\u5186", gameState.getMonthlyUpkeep())), 150.0F, cy, 2);
                gameState.sprites.animations[0].draw(g, 220.0F, cy + 6, gameState.sprites.palette);
                cy = cy + 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(parseStyle("10,,+1"), "\u4f4f\u6c11", lx, cy);
                int total = 0;
                // The resident count uses isResident, products count active skills with location
                // flag 1, and special counts active type 2 skills, as start() does for screen 13.
                for (int i = 0; i < gameState.characters.length; i++) {
                    if (gameState.characters[i].isResident()) {
                        total++;
                    }
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(parseStyle("10,,+1"), StringUtil.replace(localize("<0>\u4eba"), "<0>", "" + total), 95.0F, cy, 4);

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(parseStyle("10,,+1"), "\u5546\u54c1", 105.0F, cy);
                int goods = 0;
                for (int i = 0; i < gameState.skills.length; i++) {
                    if (gameState.skillActive[i] && gameState.skills[i].getCategory().hasFlag(1)) {
                        goods++;
                    }
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(parseStyle("10,,+1"), StringUtil.replace(localize("<0>\u7a2e\u985e"), "<0>", "" + goods), area[5] - 10,
                        cy, 4);
                cy += 16;

                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(parseStyle("10,,+1"), "\u6765\u5ba2", lx, cy);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(parseStyle("10,,+1"), StringUtil.replace(localize("<0>\u4eba"), "<0>", "" + gameState.vars.values[29]),
                        95.0F, cy, 4);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(parseStyle("10,,+1"), "\u7279\u6b8a\u958b\u767a", 105.0F, cy);

                int special = 0;
                for (int i = 0; i < gameState.skills.length; i++) {
                    if (gameState.skillActive[i] && gameState.skills[i].type == 2) {
                        special++;
                    }
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(parseStyle("10,,+1"), StringUtil.replace(localize("<0>\u7a2e\u985e"), "<0>", "" + special), area[5] - 10,
                        cy, 4);
                TouchAreas.setTouchMode(2);
                break;
            }
            case 48: {
                int[] area = computeBounds(g, 218, 186, "\u7dad\u6301\u8cbb\u306e\u8a73\u7d30", 8, 24, 21, 80, 4);
                int lx = area[7] + 10;
                int titleY = toRowY(area[4]);
                // Seven rows visible; update() scrolls with UP and DOWN directly, without a
                // cursor.
                drawScrollBar(g, area, items.size(), 7, 0, 131072);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u65bd\u8a2d", area[7] + 10, titleY);
                g.drawString("\u500b\u6570", area[5] - 70, titleY, 4);
                g.drawString("\u8cbb\u7528", area[5] - 10, titleY, 4);
                int cy = area[4] + 7;
                // Up to 7 entries are shown from scrollTop, and cy advances only for rows that
                // exist.
                for (int i = 0; i < 7; i++) {
                    int rowIndex = scrollTop + i;
                    if (rowIndex < items.size()) {
                        // each entry holds {facility type, count, cost}
                        int[] entry = (int[]) items.elementAt(rowIndex);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(gameState.projects[entry[0]].name, lx, cy);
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
                // On this screen, countdown and cursorY carry the footer totals rather than a
                // selection.
                g.drawString(String.valueOf(countdown), area[5] - 70, footer, 4);
                g.drawString(formatAmount("\u4e07", cursorY), area[5] - 10, footer, 4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Footer text sits 4 pixels below the inner bottom.
     */
    private static int footerY(int by) {
        return by + 4;
    }

    /**
     * The array grows by one on every call, copying the old rows each time. A null rows array is
     * created empty first, and each row is a new {labelId, enabled} pair.
     */
    private void addRow(int labelId, int enabled) {
        if (rows == null) {
            rows = new int[0][];
        }
        int[][] newRows = new int[rows.length + 1][];
        if (rows.length > 0) {
            System.arraycopy(rows, 0, newRows, 0, rows.length);
        }
        newRows[newRows.length - 1] = new int[]{labelId, enabled};
        rows = newRows;
    }

    /**
     * Row pitch of the popup menus: 20 on Android 3 devices without a large screen, 25 otherwise.
     * Sub-menus use it to open beside their row.
     */
    private static int computeScale() {
        int honeycomb = IApplication.getProperty("Platform").indexOf("Android 3") != -1 ? 1 : 0;
        boolean largeScreen = IApplication.getInstance().isLargeScreen();
        return (honeycomb == 1 && !largeScreen ? 80 : 100) * 25 / 100;
    }

    /**
     * Resets the cursor and the drawing origin for a new text. An empty nextText falls back
     * to one default choice, and tabs separate several choices. nextText must not be null.
     */
    private void initText(String title, String nextText) {
        originX = 0;
        originY = 0;
        cursor = 0;
        this.title = title;
        choices = StringUtil.split(nextText.length() == 0 ? "\u4e86\u89e3" : nextText, "\t");
    }

	/**
	 * Per-frame logic for the list, detail, equipment, level-up, development, expedition and
	 * finance screens. update() calls it last; it returns the result of showPage or finish when
	 * one of them is called, and true otherwise.
	 */
	private boolean updateState()
	{
		boolean running = true;
		boolean off = false;
		if (this.screenId == 21)
		{
			// A child that returned done 0 closes this list as well; any other result only clears
			// the child.
			if (this.child != null)
			{
				if (this.child.done == 0)
				{
					return finish();
				}
				this.child = null;
			}
			this.frame = (this.frame + 1) % 20;
			this.gameState.partSprites.animations[1].tick();
			moveCursor(this.entryIds.length, 6, false);
			// LEFT and RIGHT page through the list modes held in levels.
			if (this.input.isRepeated(Input.LEFT))
			{
				this.cursor2 = (this.cursor2 - 1 + this.levels.length) % this.levels.length;
			}
			else if (this.input.isRepeated(Input.RIGHT))
			{
				this.cursor2 = (this.cursor2 + 1 + this.levels.length) % this.levels.length;
			}
			if (this.input.isPressed(Input.SELECT))
			{
				// The weapon and armor pages open the equipment picker for the resident under the
				// cursor; the other pages open the resident's detail page over the same list.
				int slot = this.levels[this.cursor2];
				Unit target = this.gameState.findUnit(this.entryIds[this.cursor]);
				if (slot == 3)
				{
					running = openEquipChoice(3, target);
				}
				else if (slot == 4)
				{
					running = openEquipChoice(4, target);
				}
				else
				{
					this.child = new PageScreen(25);
					this.child.entryIds = this.entryIds;
					this.child.selectedUnit = target;
					running = showPage(this.child);
				}
			}
			else if (this.gameState.isPressed(3))
			{
				running = finish();
			}
			else if (this.gameState.isPressed(41))
			{
				// The sort menu gets the same entryIds and checked arrays, so sorting there
				// reorders this list in place.
				PageScreen page = new PageScreen(43);
				page.entryIds = this.entryIds;
				page.checked = this.checked;
				running = showPage(page);
			}
		}
		else if (this.screenId == 49)
		{
			if (this.child != null)
			{
				if (this.child.done == 0)
				{
					return finish();
				}
				this.child = null;
			}
			this.frame = (this.frame + 1) % 20;
			this.gameState.partSprites.animations[1].tick();
			moveCursor(this.entryIds.length, 6, false);
			if (this.input.isRepeated(Input.LEFT))
			{
				this.cursor2 = (this.cursor2 - 1 + this.levels.length) % this.levels.length;
			}
			else if (this.input.isRepeated(Input.RIGHT))
			{
				this.cursor2 = (this.cursor2 + 1 + this.levels.length) % this.levels.length;
			}
			if (this.input.isPressed(Input.SELECT))
			{
				int slot = this.levels[this.cursor2];
				Unit target = this.gameState.findUnit(this.entryIds[this.cursor]);
				if (slot == 3)
				{
					running = openEquipChoice(3, target);
				}
				else if (slot == 4)
				{
					running = openEquipChoice(4, target);
				}
				else
				{
					// Screen 49 opens the level-up page (50) instead of the detail page.
					this.child = new PageScreen(50);
					this.child.entryIds = this.entryIds;
					this.child.selectedUnit = target;
					running = showPage(this.child);
				}
			}
			else if (this.gameState.isPressed(3))
			{
				running = finish();
			}
			else if (this.gameState.isPressed(41))
			{
				PageScreen page = new PageScreen(43);
				page.entryIds = this.entryIds;
				page.checked = this.checked;
				running = showPage(page);
			}
		}
		else if (this.screenId != 25 && this.screenId != 50 && this.screenId != 35)
		{
			if (this.screenId == 26)
			{
				// equipping an item: choice 3 is the weapon slot, choice 4 the accessory slot
				Character owner = this.selectedUnit.getUnitDef();
				this.frame = (this.frame + 1) % Integer.MAX_VALUE;
				this.gameState.partSprites.animations[0].tick();
				this.gameState.partSprites.animations[1].tick();
				moveCursor(this.entryIds.length, 5, false);
				if (this.input.isRepeated(Input.LEFT))
				{
					this.cursor2 = (this.cursor2 - 1 + 7) % 7;
				}
				else if (this.input.isRepeated(Input.RIGHT))
				{
					this.cursor2 = (this.cursor2 + 1 + 7) % 7;
				}
				if (this.input.isPressed(Input.SELECT))
				{
					// count includes the item in the slot, so selecting the equipped item removes
					// it even with none left in stock. With stock 2 and another item equipped,
					// that item goes back to stock, the new one is equipped and its stock drops to
					// 1; selecting it again returns it and sets the slot to -1.
					int itemId = this.entryIds[this.cursor];
					int count = this.gameState.stock[itemId];
					if (this.choice == 3)
					{
						if (owner.primaryItem == itemId)
						{
							count++;
						}
						if (count > 0)
						{
							if (owner.primaryItem != -1)
							{
								this.gameState.stock[owner.primaryItem]++;
							}
							if (owner.primaryItem == itemId)
							{
								owner.primaryItem = -1;
							}
							else
							{
								owner.primaryItem = itemId;
								this.gameState.stock[itemId]--;
							}
						}
					}
					// The same swap for the armor slot.
					if (this.choice == 4 && (owner.secondaryItem == itemId ? count + 1 : count) > 0)
					{
						if (owner.secondaryItem != -1)
						{
							this.gameState.stock[owner.secondaryItem]++;
						}
						if (owner.secondaryItem == itemId)
						{
							owner.secondaryItem = -1;
						}
						else
						{
							owner.secondaryItem = itemId;
							this.gameState.stock[itemId]--;
						}
					}
				}
				else if (this.gameState.isPressed(3))
				{
					running = finish();
				}
			}
			else if (this.screenId == 27)
			{
				// level up: roll the gains, show the animation, then apply them
				this.frame = (this.frame + 1) % Integer.MAX_VALUE;
				Character owner = this.selectedUnit.getUnitDef();
				if (this.phase == 0)
				{
					// After 4 frames the gains are rolled once and the screen moves to phase 1.
					if (this.frame >= 4)
					{
						this.phase = 1;
						this.frame = 0;
						this.statGains = new int[4];
						// Endurance gain: range = min((max - current) / 5, 20) and base =
						// max((range + 1) / 2, 1), shifted by one when range is above 0, with a
						// result of at least 5. A gap of 50 gives range 10 and base 5, then 9 and
						// 6, so the gain is random(6) + 9.
						int range1 = GameState.min((owner.maxEndurance - owner.endurance) / 5, 20);
						int base1 = GameState.max((range1 + 1) / 2, 1);
						if (range1 > 0)
						{
							range1--;
							base1++;
						}
						this.statGains[0] = GameState.max(GameState.random(base1) + range1, 5);
						// The other three stats cap range at 4 and allow a gain of 0: a gap of 12
						// gives range 2 and base 1, then 1 and 2, so the gain is random(2) + 1.
						int range2 = GameState.min((owner.maxMastery - owner.mastery) / 5, 4);
						int base2 = GameState.max((range2 + 1) / 2, 1);
						if (range2 > 0)
						{
							range2--;
							base2++;
						}
						this.statGains[1] = GameState.max(GameState.random(base2) + range2, 0);
						int range3 = GameState.min((owner.maxLabor - owner.labor) / 5, 4);
						int base3 = GameState.max((range3 + 1) / 2, 1);
						if (range3 > 0)
						{
							range3--;
							base3++;
						}
						this.statGains[2] = GameState.max(GameState.random(base3) + range3, 0);
						int range4 = GameState.min((owner.maxExploration - owner.exploration) / 5, 4);
						int base4 = GameState.max((range4 + 1) / 2, 1);
						if (range4 > 0)
						{
							range4--;
							base4++;
						}
						this.statGains[3] = GameState.max(GameState.random(base4) + range4, 0);
						// The current growth skill and the one at the next level; drawScreen shows
						// the learned message when they differ.
						this.countdown = owner.getGrowth();
						this.cursorY = owner.getNextGrowth(owner.level + 1);
					}
				}
				else if (this.phase == 1)
				{
					// Phase 1 lasts 45 frames, during which the four staggered gains and the
					// message slide in.
					if (this.frame >= 45)
					{
						this.phase = 2;
						this.frame = 0;
					}
				}
				else if (this.phase == 2)
				{
					// Gains are applied on a single frame of phase 2, so the level rises once.
					if (this.frame == 2)
					{
						owner.level++;
						owner.endurance += this.statGains[0];
						owner.mastery += this.statGains[1];
						owner.labor += this.statGains[2];
						owner.exploration += this.statGains[3];
					}
					// SELECT closes only after 5 frames of phase 2, once the button is visible.
					if (this.frame >= 5 && this.input.isPressed(Input.SELECT))
					{
						running = finish();
					}
				}
			}
			else if (this.screenId == 20)
			{
				this.frame = (this.frame + 1) % 20;
				this.gameState.partSprites.animations[0].tick();
				moveCursor(((int[]) this.items.elementAt(this.cursor2)).length, 4, false);
				// Changing page moves cursor and scroll back to the top.
				int previous = this.cursor2;
				if (this.input.isRepeated(Input.RIGHT))
				{
					this.cursor2 = (this.cursor2 + 1) % this.items.size();
				}
				if (this.input.isRepeated(Input.LEFT))
				{
					this.cursor2 = (this.cursor2 - 1 + this.items.size()) % this.items.size();
				}
				if (this.cursor2 != previous)
				{
					this.cursor = 0;
					this.scrollTop = 0;
				}
				if (!this.input.isPressed(Input.SELECT) && this.gameState.isPressed(3))
				{
					running = finish();
				}
			}
			else if (this.screenId == 28)
			{
				if (this.child != null)
				{
					// Confirmed development: the skill loses its ready flag and its cost is paid
					// and recorded as stat (1, 5).
					if (this.child.done == 0)
					{
						int[] ids = (int[]) this.items.elementAt(this.cursor2);
						Skill target = this.gameState.skills[ids[this.cursor]];
						this.gameState.ready[target.id] = false;
						this.gameState.spendGold(target.getCost());
						this.gameState.recordStat(1, 5, target.getCost());
						// Types 3 and 4 are added to stock and the screen stays open with a
						// message. Any other type is recorded in vars.values[20], with [21] reset,
						// and the screen closes with result 0.
						if (target.type != 3 && target.type != 4)
						{
							this.gameState.vars.values[20] = target.id;
							this.gameState.vars.values[21] = 0;
							this.done = 0;
							for (int i = 0; i < this.seen.length; i++)
							{
								if (this.seen[i] == 1)
								{
									this.gameState.ready[i] = false;
								}
							}
							return finish();
						}
						// Weapons and armor go into stock, and a message page opens over this
						// screen.
						this.child = null;
						this.gameState.stock[target.id]++;
						return showPage(ofName(StringUtil.replace(Lang.get("<0>\u3092\u958b\u767a\u3057\u307e\u3057\u305f"), "<0>",
								target.name)));
					}
					// A declined confirmation only clears the child.
					this.child = null;
				}
				this.frame = (this.frame + 1) % 20;
				this.gameState.partSprites.animations[1].tick();
				int[] ids = (int[]) this.items.elementAt(this.cursor2);
				// moveCursor is skipped on an empty page.
				if (ids.length > 0)
				{
					moveCursor(ids.length, 5, false);
				}
				// each page keeps its own cursor and scroll position
				this.entryIds[this.cursor2] = this.cursor;
				this.levels[this.cursor2] = this.scrollTop;
				if (this.input.isRepeated(Input.LEFT))
				{
					this.cursor2 = (this.cursor2 - 1 + this.items.size()) % this.items.size();
				}
				else if (this.input.isRepeated(Input.RIGHT))
				{
					this.cursor2 = (this.cursor2 + 1 + this.items.size()) % this.items.size();
				}
				// Restores the cursor and scroll saved for the page now showing.
				this.cursor = this.entryIds[this.cursor2];
				this.scrollTop = this.levels[this.cursor2];
				if (this.input.isPressed(Input.SELECT))
				{
					int[] pageIds = (int[]) this.items.elementAt(this.cursor2);
					if (pageIds.length > 0)
					{
						Skill target = this.gameState.skills[pageIds[this.cursor]];
						// The skill is refreshed before its cost is compared with funds.
						target.refresh();
						if (this.gameState.vars.funds[0] < target.getCost())
						{
							running = showPage(ofName("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
						}
						else
						{
							this.child = ofNameAndTitle(StringUtil.replace(StringUtil.replace(Lang.get("<0>\u3092\u652f\u6255\u3044\n<1>\u3092\u958b\u767a\u3057\u307e\u3059"),
									"<0>", formatAmount("\u4e07\u5186", target.getCost())), "<1>", target.name),
									"\u306f\u3044\t\u3044\u3044\u3048");
							running = showPage(this.child);
						}
					}
				}
				else if (this.gameState.isPressed(3))
				{
					// Cancelling clears the ready flag of every skill seen on any page.
					for (int i = 0; i < this.seen.length; i++)
					{
						if (this.seen[i] == 1)
						{
							this.gameState.ready[i] = false;
						}
					}
					running = finish();
				}
			}
			else if (this.screenId == 29)
			{
				// development results: each confirm press skips or advances one result
				this.frame = (this.frame + 1) % Integer.MAX_VALUE;
				this.gameState.partSprites.animations[1].tick();
				if (this.input.isPressed(Input.SELECT))
				{
					// duration is the end of the page's slide-in plus 6 frames. A SELECT before
					// then jumps to the end; a SELECT after it applies the page and moves on.
					int duration;
					if (this.cursor2 == 0)
					{
						duration = this.items.size() * 16;
					}
					else
					{
						int[] outcome = (int[]) this.entries.elementAt(this.cursor2 - 1);
						Skill developed = this.gameState.skills[outcome[0]];
						if (developed.type == 2 && developed.flags[0][0] == 17)
						{
							duration = 32;
						}
						else
						{
							duration = 16;
						}
					}
					duration += 6;
					if (this.frame < duration)
					{
						this.frame = duration;
					}
					else
					{
						if (this.cursor2 > 0)
						{
							int[] outcome = (int[]) this.entries.elementAt(this.cursor2 - 1);
							Skill developed = this.gameState.skills[outcome[0]];
							if (developed.type == 2)
							{
								int[][] effects = developed.flags;
							}
							// A developed skill that is not active yet becomes ready (types other
							// than 3 and 4) or owned (types 3 and 4).
							if (!this.gameState.skillActive[developed.id])
							{
								int type = this.gameState.skills[developed.id].type;
								if (type != 4 && type != 3)
								{
									this.gameState.setReady(developed.id, true);
								}
								else
								{
									this.gameState.setOwned(developed.id, true);
								}
							}
						}
						this.cursor2++;
						this.frame = 0;
					}
					// After the last page the rewards are applied: money (-1) is earned and
					// recorded, research points (-2) are added, and then each outcome adds stock
					// for types 3, 4 and 5 or sets ready for other types.
					if (this.cursor2 >= this.entries.size() + 1)
					{
						for (int i = 0; i < this.items.size(); i++)
						{
							int[] reward = (int[]) this.items.elementAt(i);
							if (reward[0] == -1)
							{
								this.gameState.earn(reward[1]);
								this.gameState.recordStat(0, 1, reward[1]);
							}
							else if (reward[0] == -2)
							{
								this.gameState.gainPoints(reward[1]);
							}
						}
						for (int i = 0; i < this.entries.size(); i++)
						{
							int[] outcome = (int[]) this.entries.elementAt(i);
							Skill developed = this.gameState.skills[outcome[0]];
							int type = developed.type;
							if (type != 4 && type != 3)
							{
								if (type == 5)
								{
									this.gameState.stock[developed.id] += outcome[1];
									if (!this.gameState.skillActive[developed.id])
									{
										this.gameState.setOwned(developed.id, false);
									}
								}
								else
								{
									this.gameState.setReady(developed.id, true);
								}
							}
							else
							{
								this.gameState.stock[developed.id] += outcome[1];
								if (!this.gameState.skillActive[developed.id])
								{
									this.gameState.setOwned(developed.id, false);
								}
							}
						}
						running = finish();
					}
				}
			}
			else if (this.screenId == 33)
			{
				// choosing the expedition members
				this.frame = (this.frame + 1) % 20;
				this.gameState.partSprites.animations[1].tick();
				moveCursor(this.entryIds.length, 6, false);
				if (this.input.isRepeated(Input.LEFT))
				{
					this.cursor2 = (this.cursor2 - 1 + this.levels.length) % this.levels.length;
				}
				else if (this.input.isRepeated(Input.RIGHT))
				{
					this.cursor2 = (this.cursor2 + 1 + this.levels.length) % this.levels.length;
				}
				// SELECT toggles the resident under the cursor, unless they are away, the party is
				// full and they are not in it yet, or adding their cost would exceed funds.
				if (this.input.isPressed(Input.SELECT))
				{
					int count = 0;
					int fee = 0;
					for (int i = 0; i < this.checked.length; i++)
					{
						if (this.checked[i])
						{
							fee += this.gameState.characters[this.entryIds[i]].getRequiredGold();
							count++;
						}
					}
					if (!this.gameState.characters[this.entryIds[this.cursor]].isInTown())
					{
						String text = Lang.get("<0>\u306f\n\u73fe\u5728\u4ed6\u306e\u4f5c\u696d\u3092\u3057\u3066\u3044\u307e\u3059");
						String suffix = Lang.usesHonorific() ? Lang.get("\u3055\u3093") : "";
						running = showPage(ofName(StringUtil.replace(text, "<0>", this.gameState.characters[this.entryIds[this.cursor]].name + suffix)));
					}
					else if (count == this.mission.getGoalStage() && !this.checked[this.cursor])
					{
						running = showPage(ofName(Lang.get("\u53c2\u52a0\u51fa\u6765\u308b\u6700\u5927\u4eba\u6570\u306b\n\u9054\u3057\u3066\u3044\u307e\u3059")));
					}
					else if (!this.checked[this.cursor] && this.gameState.characters[this.entryIds[this.cursor]].getRequiredGold() + fee > 0
							&& this.gameState.vars.funds[0] < this.gameState.characters[this.entryIds[this.cursor]].getRequiredGold() + fee)
					{
						// Reached when the fee including the new member exceeds funds: funds 100,
						// 80 already chosen and a member costing 30 give 110, which is above 100.
						running = showPage(ofName(Lang.get("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093")));
					}
					else
					{
						// Checked residents skip the party-size and fee tests, so they can be
						// removed even when funds are short.
						this.checked[this.cursor] = !this.checked[this.cursor] ? true : off;
					}
				}
				else if (this.gameState.isPressed(1))
				{
					// This screen closes with command 1 rather than 3.
					running = finish();
				}
				else if (this.gameState.isPressed(41))
				{
					PageScreen page = new PageScreen(43);
					page.entryIds = this.entryIds;
					page.checked = this.checked;
					running = showPage(page);
				}
			}
			else if (this.screenId != 31 && this.screenId != 32)
			{
				if (this.screenId == 36)
				{
					// A confirmed child sets the tile's production target to the selected entry,
					// -1 meaning stop, and closes this screen.
					if (this.child != null)
					{
						if (this.child.done == 0)
						{
							this.selectedTile.setTarget(this.entryIds[this.cursor]);
							return finish();
						}
						this.child = null;
					}
					this.frame = (this.frame + 1) % 20;
					this.gameState.partSprites.animations[0].tick();
					moveCursor(this.entryIds.length, 5, false);
					if (this.input.isPressed(Input.SELECT))
					{
						String work;
						if (this.selectedTile.hasFlag(262144))
						{
							work = Lang.get("\u88fd\u54c1");
						}
						else if (this.selectedTile.hasFlag(16777216))
						{
							work = Lang.get("\u63a1\u6398");
						}
						else if (this.selectedTile.hasFlag(33554432))
						{
							work = Lang.get("\u6750\u6599\u52a0\u5de5");
						}
						else
						{
							work = Lang.get("\u6750\u6599\u7814\u7a76");
						}
						// Tiles with flag 128 only show details, so SELECT closes.
						if (this.selectedTile.hasFlag(128))
						{
							running = finish();
						}
						else
						{
							// The -1 row asks to stop production; other rows ask to start the
							// selected product.
							if (this.entryIds[this.cursor] == -1)
							{
								this.child = ofNameAndTitle(StringUtil.replace(Lang.get("<0>\u3092\u505c\u6b62\u3057\u307e\u3059"),
										"<0>", work), "\u306f\u3044\t\u3044\u3044\u3048");
							}
							else
							{
								Skill target = this.gameState.skills[this.entryIds[this.cursor]];
								this.child = ofNameAndTitle(StringUtil.replace(StringUtil.replace(Lang.get("<0>\u306e\n<1>\u3092\u958b\u59cb\u3057\u307e\u3059"),
										"<0>", target.name), "<1>", work), "\u306f\u3044\t\u3044\u3044\u3048");
							}
							running = showPage(this.child);
						}
					}
					else if (this.gameState.isPressed(3))
					{
						running = finish();
					}
				}
				else if (this.screenId == 37)
				{
					// expedition setup: route, members and departure
					if (this.child != null)
					{
						// Results from children: the start-point list hands back its cursor when
						// confirmed, the member list hands back its checked residents whatever its
						// result, and a confirmed departure dispatches the party.
						if (this.child.screenId == 38)
						{
							if (this.child.done == 0)
							{
								this.countdown = this.child.cursor;
							}
						}
						else if (this.child.screenId == 33)
						{
							Vector vector = new Vector<>();
							for (int i = 0; i < this.child.entryIds.length; i++)
							{
								if (this.child.checked[i])
								{
									vector.addElement(new Integer(this.child.entryIds[i]));
								}
							}
							// levels becomes the checked character indexes in list order.
							this.levels = GameState.toIntArray(vector);
						}
						else if (this.child.done == 0)
						{
							// countdown indexes entryIds: -1 starts from the beginning, -2
							// continues, and any other value names a start point.
							long route = this.entryIds[this.countdown];
							long time;
							if (route == -1L)
							{
								time = 0L;
							}
							else if (route == -2L)
							{
								time = this.mission.elapsed;
							}
							else
							{
								time = this.mission.getTimeAt(this.gameState.startPoints[(int) route].percent);
							}
							// The party is sent to the first of planet, selectedTile and coords
							// that is set.
							if (this.planet != null)
							{
								this.gameState.dispatchTo(this.planet, this.levels, time);
							}
							else if (this.selectedTile != null)
							{
								this.gameState.dispatchToTile(this.selectedTile.col, this.selectedTile.row, this.levels, time);
							}
							else if (this.coords != null)
							{
								this.gameState.dispatchToPoint(this.coords[0], this.coords[1], this.levels, time);
							}
							this.done = 0;
							return finish();
						}
						this.child = null;
					}
					// Event 120 is shown the first time this screen updates.
					if (!this.gameState.hasEvent(120))
					{
						this.gameState.showEvent(120, null);
					}
					this.frame = (this.frame + 1) % Integer.MAX_VALUE;
					int routeRow = -1;
					int departRow;
					int membersRow;
					int rowCount;
					// Three rows when the mission is resumable (start point, members, depart),
					// otherwise two; drawExtra uses the same indexes.
					if (this.mission.status == 0 && this.mission.elapsed > 0L)
					{
						departRow = 2;
						membersRow = 1;
						rowCount = 3;
						routeRow = 0;
					}
					else
					{
						membersRow = 0;
						rowCount = 2;
						departRow = 1;
					}
					if (this.input.isRepeated(Input.UP))
					{
						this.cursor = (this.cursor - 1 + rowCount) % rowCount;
					}
					if (this.input.isRepeated(Input.DOWN))
					{
						this.cursor = (this.cursor + 1 + rowCount) % rowCount;
					}
					if (this.input.isPressed(Input.SELECT))
					{
						if (this.cursor == membersRow)
						{
							// The member list holds every resident, with the current members
							// checked.
							this.child = new PageScreen(33);
							this.child.mission = this.mission;
							Vector vector = new Vector<>();
							for (int i = 0; i < this.gameState.characters.length; i++)
							{
								if (this.gameState.characters[i].isResident())
								{
									vector.addElement(new Integer(i));
								}
							}
							this.child.entryIds = GameState.toIntArray(vector);
							this.child.checked = new boolean[this.child.entryIds.length];
							for (int i = 0; i < this.levels.length; i++)
							{
								int memberId = this.levels[i];
								for (int j = 0; j < this.child.checked.length; j++)
								{
									if (this.child.entryIds[j] == memberId)
									{
										this.child.checked[j] = true;
									}
								}
							}
							running = showPage(this.child);
						}
						else if (this.cursor == routeRow)
						{
							// The start-point list shares entryIds, starts on the current choice,
							// and scrolls it into view without reading keys.
							this.child = new PageScreen(38);
							this.child.mission = this.mission;
							this.child.entryIds = this.entryIds;
							this.child.cursor = this.countdown;
							this.child.moveCursor(this.child.entryIds.length, 7, true);
							running = showPage(this.child);
						}
						else if (this.cursor == departRow)
						{
							int fee = 0;
							for (int i = 0; i < this.levels.length; i++)
							{
								fee += this.gameState.characters[this.levels[i]].getRequiredGold();
							}
							// Departure needs enough funds for a positive fee and at least one
							// member, and then a confirmation.
							if (fee > 0 && this.gameState.vars.funds[0] < fee)
							{
								running = showPage(ofName("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
							}
							else if (this.levels.length == 0)
							{
								running = showPage(ofName("\u968a\u54e1\u3092\u6700\u4f4e\u4e00\u4eba\u306f\n\u52a0\u3048\u3066\u304f\u3060\u3055\u3044"));
							}
							else
							{
								this.child = ofNameAndTitle(StringUtil.replace(Lang.get("<0>\u3092\u652f\u6255\u3044\n\u63a2\u7d22\u968a\u3092\u51fa\u767a\u3055\u305b\u307e\u3059"),
										"<0>", formatAmount("\u4e07\u5186", fee)), "\u306f\u3044\t\u3044\u3044\u3048");
								running = showPage(this.child);
							}
						}
					}
					else if (this.gameState.isPressed(43))
					{
						// Command 43 empties the party.
						this.levels = new int[0];
					}
					else if (this.gameState.isPressed(3))
					{
						running = finish();
					}
				}
				else if (this.screenId == 38)
				{
					this.frame = (this.frame + 1) % Integer.MAX_VALUE;
					this.gameState.partSprites.animations[0].tick();
					moveCursor(this.entryIds.length, 7, false);
					if (this.input.isPressed(Input.SELECT))
					{
						// done 0 tells the parent to take this cursor as the new start point.
						this.done = 0;
						running = finish();
					}
					else if (this.gameState.isPressed(3))
					{
						running = finish();
					}
				}
				else if (this.screenId == 45)
				{
					this.frame = (this.frame + 1) % 20;
					if (this.input.isRepeated(Input.LEFT))
					{
						// Three report pages, wrapping in both directions.
						this.cursor2 = (this.cursor2 - 1 + 3) % 3;
					}
					if (this.input.isRepeated(Input.RIGHT))
					{
						this.cursor2 = (this.cursor2 + 1) % 3;
					}
					if (this.gameState.isPressed(3))
					{
						running = finish();
					}
				}
				else if (this.screenId == 44)
				{
					this.frame = (this.frame + 1) % 20;
					this.gameState.partSprites.animations[0].tick();
					if (this.input.isPressed(Input.SELECT))
					{
						// SELECT opens the upkeep breakdown.
						running = showPage(new PageScreen(48));
					}
					else if (this.gameState.isPressed(3))
					{
						running = finish();
					}
				}
				else if (this.screenId == 48)
				{
					this.frame = (this.frame + 1) % 20;
					if (this.input.isRepeated(Input.UP))
					{
						// UP and DOWN scroll by one row, clamped so the last seven rows fill the
						// view: with 10 entries scrollTop stays within 0 to 3.
						this.scrollTop = GameState.clamp(this.scrollTop - 1, 0, this.items.size() - 7);
					}
					else if (this.input.isRepeated(Input.DOWN))
					{
						this.scrollTop = GameState.clamp(this.scrollTop + 1, 0, this.items.size() - 7);
					}
					else if (this.gameState.isPressed(3))
					{
						running = finish();
					}
				}
			}
			else
			{
				// Screens 31 and 32 are read-only lists: they page, scroll, sort and close.
				this.frame = (this.frame + 1) % 20;
				this.gameState.partSprites.animations[1].tick();
				moveCursor(this.entryIds.length, 6, false);
				if (this.input.isRepeated(Input.LEFT))
				{
					this.cursor2 = (this.cursor2 - 1 + this.levels.length) % this.levels.length;
				}
				else if (this.input.isRepeated(Input.RIGHT))
				{
					this.cursor2 = (this.cursor2 + 1 + this.levels.length) % this.levels.length;
				}
				if (this.gameState.isPressed(3))
				{
					running = finish();
				}
				else if (this.gameState.isPressed(41))
				{
					PageScreen page = new PageScreen(43);
					page.entryIds = this.entryIds;
					page.checked = this.checked;
					running = showPage(page);
				}
			}
		}
		else
		{
			// 25: member menu, 50: level up, 35: recruiting
			Character candidate = this.gameState.characters[this.entryIds[this.cursor2]];
			// The child is cleared before its result is used, so each result is handled once.
			if (this.child != null)
			{
				int childResult = this.child.done;
				int childTag = this.child.lastIndex;
				this.child = null;
				if (childResult == 0 && this.screenId == 35)
				{
					// lastIndex 1 marks the do-not-recruit confirmation: accepting it records
					// result 0, plays the resident's quote and closes.
					if (childTag == 1)
					{
						Tracker.record(this.mission.id, 0);
						showPage(fromLines(candidate.id, candidate.quote, this.gameState.vars.names[0]));
						return finish();
					}
					// Recruiting spends the points, plays the voice line, shows the new-resident
					// card, records result 1, sets status 2 and counts the recruit at
					// startPoints[choice].
					int points = candidate.recruitCost;
					if (points > 0)
					{
						this.gameState.spendPoints(points);
					}
					showPage(fromLines(candidate.id, candidate.voiceLine, this.gameState.vars.names[0]));
					PageScreen page = new PageScreen(40);
					page.resident = candidate;
					showPage(page);
					this.gameState.showEvent(109, this.gameState.vars.names[0] + "\t" + candidate.name);
					Tracker.record(this.mission.id, 1);
					candidate.setStatus(2);
					this.gameState.startPoints[this.choice].recruitCount++;
					this.done = 0;
					return finish();
				}
			}
			this.frame = (this.frame + 1) % Integer.MAX_VALUE;
			this.gameState.partSprites.animations[0].tick();
			this.gameState.partSprites.animations[1].tick();
			// LEFT and RIGHT move between the listed characters.
			if (this.input.isRepeated(Input.LEFT))
			{
				this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
			}
			if (this.input.isRepeated(Input.RIGHT))
			{
				this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
			}
			Character current = this.gameState.characters[this.entryIds[this.cursor2]];
			if (this.screenId == 25)
			{
				// UP and DOWN move among the three rows: weapon, armor, skill.
				if (this.input.isRepeated(Input.UP))
				{
					this.cursor = (this.cursor - 1 + 3) % 3;
				}
				if (this.input.isRepeated(Input.DOWN))
				{
					this.cursor = (this.cursor + 1) % 3;
				}
				Unit placed = this.gameState.findUnit(current.id);
				// The left soft key becomes label 42 when the resident has a home tile and the map
				// is in mode 0, the case in which command 42 below focuses the map on that tile.
				if (this.gameState.map.mode == 0 && placed != null && placed.homeTile != null)
				{
					setKeyLabels(GameState.softKeyLabels[42], GameState.softKeyLabels[slotLayouts[this.screenId][1]]);
				}
				else
				{
					setKeyLabels(GameState.softKeyLabels[slotLayouts[this.screenId][0]], GameState.softKeyLabels[slotLayouts[this.screenId][1]]);
				}
			}
			if (this.input.isPressed(Input.SELECT))
			{
				Unit placed = this.gameState.findUnit(current.id);
				if (this.screenId == 25)
				{
					// Rows 0 and 1 open the weapon (3) or armor (4) picker; row 2 opens the
					// resident's skill page.
					if (this.cursor != 0 && this.cursor != 1)
					{
						if (this.cursor == 2)
						{
							PageScreen page = new PageScreen(39);
							page.resident = current;
							if (current.getGrowth() != -1)
							{
								page.talent = this.gameState.skillDefs[current.getGrowth()];
							}
							running = showPage(page);
						}
					}
					else
					{
						int slot = -1;
						if (this.cursor == 0)
						{
							slot = 3;
						}
						else if (this.cursor == 1)
						{
							slot = 4;
						}
						running = openEquipChoice(slot, placed);
					}
				}
				else if (this.screenId == 50)
				{
					// Level-up: with enough funds the cost is paid, recorded as stat (1, 4), and
					// the level-up card opens; a max-level character (cost -1) does nothing.
					int cost = current.getLevelUpCost();
					if (cost != -1)
					{
						if (this.gameState.vars.funds[0] < cost)
						{
							running = showPage(ofName("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
						}
						else
						{
							this.gameState.spendGold(cost);
							this.gameState.recordStat(1, 4, cost);
							PageScreen page = new PageScreen(27);
							page.selectedUnit = this.gameState.findUnit(current.id);
							running = showPage(page);
						}
					}
				}
				else if (this.screenId == 35)
				{
					int points = current.recruitCost;
					// The recruit cost is in research points (vars.values[19]); a free recruit
					// gets a simpler confirmation.
					if (points > 0 && this.gameState.vars.values[19] < points)
					{
						running = showPage(ofName("\u7814\u7a76\u30dd\u30a4\u30f3\u30c8\u304c\u8db3\u308a\u307e\u305b\u3093"));
					}
					else if (points == 0)
					{
						String text = Lang.get("<0>\u3092\u52e7\u8a98\u3057\u307e\u3059");
						String suffix = Lang.usesHonorific() ? "\u3055\u3093" : "";
						this.child = ofNameAndTitle(StringUtil.replace(text, "<0>", current.name + suffix), "\u306f\u3044\t\u3044\u3044\u3048");
						running = showPage(this.child);
					}
					else
					{
						String text = StringUtil.replace(Lang.get("\u7814\u7a76\uff8e\uff9f\uff72\uff9d\uff84\u3092 <0> \u6e21\u3057\n<1>\u3092\u52e7\u8a98\u3057\u307e\u3059"),
								"<0>", String.valueOf(points));
						String suffix = Lang.usesHonorific() ? "\u3055\u3093" : "";
						this.child = ofNameAndTitle(StringUtil.replace(text, "<1>", current.name + suffix), "\u306f\u3044\t\u3044\u3044\u3048");
						running = showPage(this.child);
					}
				}
			}
			else if (this.gameState.isPressed(42))
			{
				// show the member's position on the map
				if (this.gameState.map.mode == 0)
				{
					// The map is focused on the home tile and the screen closes with done 0;
					// without a home tile nothing happens.
					Unit placed = this.gameState.findUnit(current.id);
					if (placed.homeTile != null)
					{
						this.gameState.map.focus(placed.homeTile);
						this.done = 0;
						running = finish();
					}
				}
			}
			else if (this.gameState.isPressed(3))
			{
				// Cancelling a recruitment asks for confirmation, tagged with lastIndex 1 so that
				// the next update can tell it apart.
				if (this.screenId == 35)
				{
					this.child = ofNameAndTitle("\u4eca\u56de\u306f\u52e7\u8a98\u3057\u307e\u305b\u3093",
							"\u306f\u3044\t\u3044\u3044\u3048");
					this.child.lastIndex = 1;
					running = showPage(this.child);
				}
				else
				{
					running = finish();
				}
			}
		}
		return running;
	}

	/**
	 * &lt;MANYEN&gt;タグで示された金額を万円表記に変換する
	 * 
	 * @return {変換後の書式文字列, 変換後の埋め込み文字列}
	 */

	private static String[] formatManyenTags(String formatText, String argText) {
		// Only text containing the opening tag is changed, and both tags are removed at the end.
		if (formatText.indexOf("<MANYEN>") != -1) {
			// Without arguments the amount is written in the text: the digits after each tag up to
			// the next '<' are formatted, so <MANYEN>1500</MANYEN> becomes formatAmount("万円",
			// 1500).
			if (argText == null || argText.length() <= 0) {
				String[] sText = StringUtil.split(formatText, "<MANYEN>", false, false, false);
				for (int j = 1; j < sText.length; j++) {
					String sNumber = "";
					for (int k = 0; k < sText[j].length(); k++) {
						if (sText[j].substring(k, k + 1).compareTo("<") != 0)
							sNumber += sText[j].substring(k, k + 1);
						else
							break;
					}
					if (sNumber.length() > 0) {
						int amount = Integer.parseInt(sNumber);
						// The digits are first swapped for a marker and the marker then for the
						// formatted amount.
						sText[j] = StringUtil.replace(sText[j], sNumber, "<999>");
						sText[j] = StringUtil.replace(sText[j], "<999>", formatAmount("万円", amount));
					}
				}
				formatText = "";
				for (int j = 0; j < sText.length; j++) {
					formatText += sText[j];
				}
			} else {
				// With arguments, the tag wraps a placeholder such as <1>, and the matching tab
				// field of argText, with commas removed, is replaced by its formatted amount.
				// <MANYEN><1></MANYEN> with the fields a and 2,000 formats 2000 into field 1.
				String[] sData = StringUtil.split(argText, "\t", false, false, false);
				String[] sText = StringUtil.split(formatText, "<MANYEN>", false, false, false);
				for (int j = 1; j < sText.length; j++) {
					int k;
					for (k = 0; k < sText[j].length(); k++) {
						// Skips characters until a '<' followed by a digit, then steps past the
						// '<'.
						if (sText[j].substring(k, k + 1).compareTo("<") != 0 || (k + 1 < sText[j].length() && !java.lang.Character.isDigit(sText[j].charAt(k + 1)))) {
							continue;
						}
						k++;
						break;
					}
					String sNumber = "";
					for (; k < sText[j].length(); k++) {
						if (sText[j].substring(k, k + 1).compareTo(">") != 0)
							sNumber += sText[j].substring(k, k + 1);
						else
							break;
					}
					if (sNumber.length() > 0) {
						int fieldIndex = Integer.parseInt(sNumber);
						sData[fieldIndex] = formatAmount("万円", Integer.parseInt(StringUtil.replace(sData[fieldIndex], ",", "")));
					}
				}
				argText = "";
				// The fields are joined with tabs again.
				for (int j = 0; j < sData.length; j++) {
					argText += sData[j];
					if (j != sData.length - 1)
						argText += "\t";
				}
			}
			formatText = StringUtil.replace(formatText, "<MANYEN>", "");
			formatText = StringUtil.replace(formatText, "</MANYEN>", "");
		}

		// Returns the rewritten template and argument list; either may come back unchanged.
		return new String[]{formatText,argText};
	}

	// *******************************************************************************************
	//	入力
	// *******************************************************************************************

	private int[] pollSelection()
	{
		// Cancelling through this poll leaves done at -1.
		return pollInput(-1);
	}

	// *******************************************************************************************
	//	描画
	// *******************************************************************************************

	/**
	 * 描画
	 * 
	 * @param g
	 *            グラフィックス
	 */
	@Override
	public final void draw(Graphics g)
	{
		lastCall = 1;

		int dx = originX, dy = originY;

		// When the board's bottom entry is the player, the screen moves down by its slotLayouts
		// offset.
		if(board.get(0) == gameState.player)
			dy += slotLayouts[screenId][2];

		// ワイド対応
		if(Screen.getWidth() > 240 || Screen.getHeight() > 240)
		{
			// Larger screens centre the 240 by 240 layout, except interactive menus in layout 2
			// (the sort menu 43 is still moved). Layout 1 on a tall screen only moves down 40
			// pixels. A 320 by 240 screen adds 40 to dx and nothing to dy.
			int type = display.getLayout();
			if(type != 2 || !isInteractive() || screenId == 43)
			{
				{
					if(type == 1 && Screen.getHeight() > 240)
						dy += 40;
					else
					{
						// 画面の中央に寄せる
						dx += (Screen.getWidth() - 240) / 2;
						dy += (Screen.getHeight() - 240) / 2;
					}
				}
			}
		}

		// Android 3 かどうか
		boolean android3 = IApplication.getProperty("Platform").indexOf("Android 3") != -1;
		boolean needsOffset = IApplication.getInstance().needsOffset();

		// Screens whose offset is exactly 3 are raised 3 pixels on devices that need it, except on
		// Android 3.
		if(!android3 && needsOffset && slotLayouts[screenId][2] == 3)
		{
			dy -= 3;
		}

		board.refresh();
		g.setOrigin(dx, dy);

		try
		{
			drawScreen(g);
		}
		finally
		{
			// The origin is reset even when drawing throws. After that a refresh is requested
			// while elapsedTicks is non-zero and less than 500 milliseconds old.
			g.setOrigin(0, 0);

			// 基準時刻から500ミリ秒以内なら再描画を要求する
			if(elapsedTicks != 0)
			{
				if(System.currentTimeMillis() - elapsedTicks < 500L)
				{
					board.refresh();
				}
			}
		}
	}

    @Override
    public final boolean start() throws IOException
    {
        // The shared instances are fetched here, so neither draw nor update may run before
        // start().
        super.start();
        lastCall= 0;
        gameState= GameState.getInstance();
        input= Input.getInstance();
        board= Board.getInstance();
        input.clear();
        pendingTrigger= -1;
        frame= 0;
        Vector vector= new Vector();
        int leftLabel= slotLayouts[screenId][0];
        int rightLabel= slotLayouts[screenId][1];
        if (isInteractive())
        {
            // Interactive menus use left label 19 whatever slotLayouts says.
            leftLabel= 19;
        }
        setKeyLabels(GameState.softKeyLabels[leftLabel], GameState.softKeyLabels[rightLabel]);
        if (screenId == 2)
        {
            // The main menu is rebuilt from scratch: row 13 appears only when the map holds any
            // entry of project 12, and row 19 only when bit 8 of vars.values[18] is set.
            rows= null;
            addRow(9, 1);
            if (gameState.map.itemLists[12].size() > 0)
            {
                addRow(13, 1);
            }
            addRow(10, 1);
            if (Bits.has(gameState.vars.values[18], 8))
            {
                addRow(19, 1);
            }
            addRow(15, 1);
            addRow(12, 1);
            addRow(0, 1);
        }
        else if (screenId == 3)
        {
            addRow(20, 1);
            addRow(30, 1);
            addRow(21, 1);
        }
        else if (screenId == 4)
        {
            Vector lists[]= new Vector[3];
            for (int k= 0; k < lists.length; k++)
            {
                lists[k]= new Vector();
            }
            // The loop bound comes from stock, so skills, trained and deployed must be at
            // least that long.
            for (int k= 0; k < gameState.stock.length; k++)
            {
                Location location= gameState.skills[k].getCategory();
                // Trained products (location flag 1) and trained kind 2 skills go to the first
                // page; deployed kind 3 and kind 4 skills go to the weapon and armor pages.
                if (location.hasFlag(1) && gameState.trained[k])
                {
                    lists[0].addElement(new Integer(k));
                } else
                {
                    if (location.kind == 2 && gameState.trained[k])
                    {
                        lists[0].addElement(new Integer(k));
                        continue;
                    }
                    if (location.kind == 3 && gameState.deployed[k])
                    {
                        lists[1].addElement(new Integer(k));
                        continue;
                    }
                    if (location.kind == 4 && gameState.deployed[k])
                    {
                        lists[2].addElement(new Integer(k));
                    }
                }
            }
            items= new Vector();
            for (int k= 0; k < lists.length; k++)
            {
                items.addElement(GameState.toIntArray(lists[k]));
            }
            // A row is only enabled when its list has entries.
            int rowIds[] = { 16, 17, 18
            };
            for (int k= 0; k < rowIds.length; k++)
            {
                int enabled= ((int[])items.elementAt(k)).length == 0 ? 0 : 1;
                addRow(rowIds[k], enabled);
            }
        }
        else if (screenId == 6)
        {
            addRow(1, 1);
            addRow(2, 1);
            addRow(3, 1);
            addRow(4, 1);
            addRow(5, 1);
        }
        else if (screenId == 43)
        {
            addRow(23, 1); 
            addRow(24, 1); 
            addRow(25, 1); 
            addRow(26, 1); 
            addRow(27, 1); 
            addRow(22, 1); 
            originX= 0;
            // rows must already be filled when screen 43 is prepared, or this throws. Each row
            // takes 25 pixels plus a 3-pixel margin, so 4 rows on a 320-pixel screen leave a
            // originY of 217.
            originY= display.getHeight() - (rows.length * 25 + 3);
            // One sort direction per sort key, all starting at 0, which sorts descending.
            levels= new int[6];
        }
        else
        if (screenId == 5)
        {
            addRow(28, 1); 
            addRow(29, 1); 
        }
        else if (screenId == 9)
        {
            // The help text box shows cursor2's page; compact layouts use 6 lines a page, others 8
            // with a 10-pixel margin.
            textBox= new TextBox();
            // Compact platforms get a narrower text box with 6 lines a page and no margin. cursor2 must
            // index a help page.
            if (Platform.isCompact())
            {
                textBox.setSize(146F, 124F);
                textBox.setPageLines(6);
            } else
            {
                textBox.setSize(186F, 124F);
                textBox.setPageLines(8);
                textBox.setMargin(10);
            }
            textBox.setColor(Graphics.rgb(30, 30, 30));
            textBox.setText(gameState.helpPages[cursor2]);
            textBox.layout();
        }
        else if (screenId == 10)
        {
            initText("\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u4e2d", "");
        }
        else if (screenId == 13)
        {
            // Raw values of the twelve clear-point rows, in statusFormats order; rows 5 and 11 are
            // filled from the sums further down.
            long values[]= new long[12];
            descriptions= new String[12];
            maxValues= new long[12];
            currentValues= new long[12];
            values[0]= gameState.vars.funds[0];
            values[1]= gameState.vars.values[19];
            // Row 2 counts planets with mode 2, and row 4 sums their values.
            for (int k= 0; k < gameState.moods.length; k++)
            {
                if (gameState.moods[k].mode == 2)
                {
                    values[2]++;
                }
            }
            values[3]= gameState.getDevelopmentRate();
            for (int k= 0; k < gameState.moods.length; k++)
            {
                if (gameState.moods[k].mode == 2)
                {
                    values[4] += gameState.moods[k].value;
                }
            }
            for (int k= 0; k < gameState.techLevels.length; k++)
            {
                values[6] += gameState.techLevels[k];
            }
            for (int k= 0; k < gameState.characters.length; k++)
            {
                if (gameState.characters[k].isResident())
                {
                    values[7]++;
                }
            }
            for (int k= 0; k < gameState.skills.length; k++)
            {
                if (gameState.skillActive[k] && gameState.skills[k].getCategory().hasFlag(1))
                {
                    values[8]++;
                }
            }

            for (int k= 0; k < gameState.skills.length; k++)
            {
                if (gameState.skillActive[k] && gameState.skills[k].type == 2)
                {
                    values[9]++;
                }
            }

            values[10]= gameState.vars.values[29];
            // Each row's points are its value times pointRates: 3 planets give 3 * 10000 = 30000.
            for (int k= 0; k < values.length; k++)
            {
                maxValues[k]= values[k] * pointRates[k];
            }

            // Funds are worth a tenth: 12345 in funds gives 1234 points.
            maxValues[0] /= 10L;
            // Entries 5 and 11 are subtotals of the entries before them.
            maxValues[5]= maxValues[0] + maxValues[1] + maxValues[2] + maxValues[3] + maxValues[4];
            values[5]= maxValues[5];
            maxValues[11]= values[5] + maxValues[6] + maxValues[7] + maxValues[8] + maxValues[9] + maxValues[10];
            values[11]= maxValues[11];
            // Slot 0 shows the raw total with a unit suffix, not the divided value. Slots 2 and 7
            // to 10 show plain counts, and the rest go through formatNumber.
            for (int k= 0; k < maxValues.length; k++)
            {
                if (k == 0)
                {
                    descriptions[k]= StringUtil.replace(Lang.get(statusFormats[k]), "<0>", formatAmount("\u4e07\u5186", values[k]));
                } else
                if (k == 2)
                {
                    descriptions[k]= StringUtil.replace(Lang.get(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 7)
                {
                    descriptions[k]= StringUtil.replace(Lang.get(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 8)
                {
                    descriptions[k]= StringUtil.replace(Lang.get(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 9)
                {
                    descriptions[k]= StringUtil.replace(Lang.get(statusFormats[k]), "<0>", values[k] + "");
                } else
                if (k == 10)
                {
                    descriptions[k]= StringUtil.replace(Lang.get(statusFormats[k]), "<0>", values[k] + "");
                } else
                {
                    descriptions[k]= StringUtil.replace(Lang.get(statusFormats[k]), "<0>", GameState.formatNumber(values[k]));
                }
            }

        }
        else if (screenId == 7)
        {
            // Eight picture slots; loadImageSet fills the one for page 0's picture.
            panels= new SpriteSet[8];
            loadImageSet(0);
        }
        else if (screenId == 16)
        {
            addRow(6, 1);
            addRow(7, 1);
            addRow(8, 1);
        }
        else if (screenId == 29)
        {
            panels= new SpriteSet[1];
            panels[0]= new SpriteSet();
            panels[0]= new SpriteSet("img3.inf", "seb3.inf", null, null, null, null, null);
            panels[0].load(RecordStore.readRecord(1, 3));
            animFrames= new int[1];
        }
        // This if starts a separate chain, so screen 17 and the ids after it are checked once the
        // chain above has run.
        if (screenId == 17)
        {
            Vector lists[]= new Vector[3];
            for (int k= 0; k < lists.length; k++)
            {
                lists[k]= new Vector();
            }

            // Buildable projects with flag 64 are grouped by turns, which must be at most 2;
            // negative values go to group 0.
            for (int k= 0; k < gameState.projects.length; k++)
            {
                if (gameState.buildable[k])
                {
                    Project project= gameState.projects[k];
                    if (project.hasFlag(64))
                    {
                        lists[GameState.max(project.turns, 0)].addElement(new Integer(k));
                    }
                }
            }

            buildGrid= new int[3][][];
            for (int k= 0; k < lists.length; k++)
            {
                // The first group keeps one extra slot at its start.
                int offset;
                if (k == 0)
                {
                    offset= 1;
                } else
                {
                    offset= 0;
                }
                buildGrid[k]= new int[lists[k].size() + offset][];
                for (int n= 0; n < lists[k].size(); n++)
                {
                    int projectIndex= ((Integer)lists[k].elementAt(n)).intValue();
                    int limit= gameState.buildLimits[projectIndex];
                    // For projects flagged 8, the limit drops by the size of the project's
                    // inventory list before it is stored.
                    if (gameState.projects[projectIndex].hasFlag(8))
                    {
                        limit= GameState.max(limit - gameState.map.itemLists[projectIndex].size(), 0);
                    }
                    // Each cell is {remaining limit, project index}.
                    buildGrid[k][n + offset]= new int[] { limit, projectIndex
                    };
                }

            }

            // The first project of group 0 moves to cell 0 and cell 1 becomes the removal cell:
            // projects A and B give A, removal, B. Group 0 needs at least one project.
            buildGrid[0][0]= buildGrid[0][1];
            buildGrid[0][1]= new int[] { -1
            };
            activeSlot= 0;
            // Event 101 is shown the first time the palette opens.
            if (!gameState.hasEvent(101))
            {
                gameState.showEvent(101, null);
            }
        }
        else if (screenId == 19)
        {
            // frameTime / 100 is then the project's progress, the frame drawn for animated tiles.
            frameTime= selectedTile.getProject().progress * 100;
            pageCount= 0;
        }
        else if (screenId == 21)
        {
            // A caller may pass its own list; otherwise every resident is listed.
            if (entryIds == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    if (gameState.characters[k].isResident())
                    {
                        vector.addElement(new Integer(k));
                    }
                }

                entryIds= GameState.toIntArray(vector);
            }
            // Pages: growth skill, stats, weapon, armor.
            levels= new int[] { 0, 2, 3, 4
            };
        }
        else if (screenId == 49)
        {
            if (entryIds == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    if (gameState.characters[k].isResident())
                    {
                        vector.addElement(new Integer(k));
                    }
                }

                entryIds= GameState.toIntArray(vector);
            }
            // Screen 49 puts the level-up cost page first.
            levels= new int[] { 6, 0, 2, 3, 4
            };
        }
        else if (screenId == 23)
        {
            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 30)
        {
            // Planets with mode 0 are not listed; seen has one slot per planet.
            for (int k= 0; k < gameState.moods.length; k++)
            {
                if (gameState.moods[k].mode != 0)
                {
                    vector.addElement(new Integer(k));
                }
            }

            entryIds= GameState.toIntArray(vector);
            seen= new int[gameState.moods.length];
            cursor= 0;
        }
        else
        if (screenId == 25 || screenId == 50)
        {
            // selected is the unit index of the character to open on, and cursor2 lands on its
            // entry.
            int selected= -1;
            if (selectedUnit != null)
            {
                selected= selectedUnit.unitIndex;
            }
            if (entryIds == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    // RESIDENT_STATUSES is indexed by status and decides which characters are listed.
                    if (!Character.RESIDENT_STATUSES[gameState.characters[k].status])
                    {
                        continue;
                    }
                    if (k == selected)
                    {
                        cursor2= vector.size();
                    }
                    vector.addElement(new Integer(k));
                }

                entryIds= GameState.toIntArray(vector);
            }
            // This also runs for a list passed in beforehand. If the selected unit is absent, or
            // there is no selectedUnit, cursor2 keeps its previous value.
            for (int k= 0; k < entryIds.length; k++)
            {
                if (entryIds[k] == selected)
                {
                    cursor2= k;
                    break;
                }
            }

        }
        else
        if (screenId == 26)
        {
            // selectedUnit and entryIds must be set before this screen is prepared. Choice 4 looks for
            // the secondary item instead of the primary one.
            Character character= selectedUnit.getUnitDef();
            int itemIndex= character.primaryItem;
            if (choice == 4)
            {
                itemIndex= character.secondaryItem;
            }
            for (int k= 0; k < entryIds.length; k++)
            {
                if (entryIds[k] == itemIndex)
                {
                    cursor= k;
                    // Keep the cursor inside a five-row window.
                    if (cursor >= scrollTop + 5)
                    {
                        scrollTop= cursor - 4;
                    }
                    if (cursor < scrollTop)
                    {
                        scrollTop= cursor;
                    }
                    break;
                }
            }

        }
        else
        if (screenId == 27)
        {
            // The card background is read from record 1, 10.
            cardPanel= new SpriteSet();
            cardPanel.load(RecordStore.readRecord(1, 10));
        }
        else
        if (screenId == 20)
        {
            // Active weapons (kind 3) and armor (kind 4) form the two pages.
            Vector lists[]= new Vector[2];
            for (int k= 0; k < lists.length; k++)
            {
                lists[k]= new Vector();
            }
            for (int k= 0; k < gameState.stock.length; k++)
            {
                if (gameState.skillActive[k])
                {
                    Location location= gameState.skills[k].getCategory();
                    if (location.kind == 3)
                    {
                        lists[0].addElement(new Integer(k));
                    } else
                    if (location.kind == 4)
                    {
                        lists[1].addElement(new Integer(k));
                    }
                }
            }
            items= new Vector();
            for (int k= 0; k < lists.length; k++)
            {
                items.addElement(GameState.toIntArray(lists[k]));
            }
        }
        else if (screenId == 35)
        {
            // Recruitment shows only the given resident.
            entryIds= (new int[] { resident.id
                               });
        }
        else if (screenId == 31)
        {
            // Pages for screens 31 and 32 start with the recruit points page.
            levels= new int[] { 1, 0, 2, 3, 4
            };
        }
        else if (screenId == 32)
        {
            levels= (new int[] { 1, 0, 2, 3, 4
                                });
        }
        else if (screenId == 36)
        {
            // selected is the tile's current product, whose entry gets the cursor.
            int selected= selectedTile.getProductId();
            // Product factories list a stop row and every active product.
            if (selectedTile.hasFlag(0x40000))
            {
                vector.addElement(new Integer(-1));
                for (int k= 0; k < gameState.skillActive.length; k++)
                {
                    if (gameState.skillActive[k] && gameState.skills[k].getCategory().hasFlag(1))
                    {
                        if (selected == k)
                        {
                            cursor= vector.size();
                        }
                        vector.addElement(new Integer(k));
                    }
                }

            } else
            if (selectedTile.hasFlag(128))
            {
                // Detail-only tiles (flag 128) list the project's own product.
                Project project= selectedTile.getProject();
                vector.addElement(new Integer(project.effects[0]));
            } else
            if (selectedTile.hasFlag(0x1000000))
            {
                // Mines list a stop row and the active prerequisites of a project taken from the
                // tile's last history entry, else from the project's count, else project 0.
                int projectIndex = 0;
                if (selectedTile.history.size() > 0)
                {
                    projectIndex= ((short[])selectedTile.history.lastElement())[0];
                } else
                if (selectedTile.getProject().count != -1)
                {
                    projectIndex= selectedTile.getProject().count;
                }
                vector.addElement(new Integer(-1));
                Project project= gameState.projects[projectIndex];
                for (int k= 0; k < project.prerequisites.length; k++)
                {
                    int skillIndex= project.prerequisites[k];
                    if (gameState.skillActive[skillIndex])
                    {
                        if (selected == skillIndex)
                        {
                            cursor= vector.size();
                        }
                        vector.addElement(new Integer(skillIndex));
                    }
                }

                entryIds= GameState.toIntArray(vector);
            } else
            if (selectedTile.hasFlag(0x2000000))
            {
                // Processing tiles list a stop row and active kind 1 skills that have materials.
                vector.addElement(new Integer(-1));
                for (int k= 0; k < gameState.skillActive.length; k++)
                {
                    if (gameState.skillActive[k])
                    {
                        Skill skill= gameState.skills[k];
                        if (skill.getCategory().kind == 1 && skill.effects.length != 0)
                        {
                            if (selected == k)
                            {
                                cursor= vector.size();
                            }
                            vector.addElement(new Integer(k));
                        }
                    }
                }

            }
            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 22)
        {
            // Only technologies not at level 0 are listed.
            for (int k= 0; k < gameState.techLevels.length; k++)
            {
                if (gameState.techLevels[k] != 0)
                {
                    vector.addElement(new Integer(k));
                }
            }

            entryIds= GameState.toIntArray(vector);
        }
        else
        if (screenId == 37)
        {
            // At least one of planet, selectedTile or coords must be set, or mission and route stay unset
            // and the loops below fail. When several are set, the one checked last wins: coords,
            // then selectedTile, then planet.
            int route[]= null;
            if (planet != null)
            {
                mission= gameState.findMission(0, planet.id);
                route= gameState.routeCosts;
            }
            if (selectedTile != null)
            {
                mission= gameState.findMission(2, selectedTile.getCellType());
                route= gameState.routeCounts;
            }
            if (coords != null)
            {
                mission= gameState.findMissionAt(1, coords[0], coords[1]);
                route= gameState.routeWeights;
            }
            // Row -1, start from the beginning, is added first.
            vector.addElement(new Integer(-1));
            for (int k= 0; k < mission.steps.size(); k++)
            {
                Mission step= (Mission)mission.steps.elementAt(k);
                // Start points are finished steps with a status other than -1 and a score of 0 or
                // less.
                if (step.status != -1 && step.score <= 0 && step.finished)
                {
                    vector.addElement(new Integer(step.id));
                }
            }

            // Row -2 (continue) is added only when the mission is partway through.
            if (mission.elapsed > 0L && mission.elapsed < mission.getTotalTime())
            {
                vector.addElement(new Integer(-2));
            }
            entryIds= GameState.toIntArray(vector);
            // The default start point is the last row: continue when offered, otherwise the last
            // start point or the beginning.
            countdown= entryIds.length - 1;
            Vector stageList= new Vector();
            levels= new int[0];
            // The initial party takes the route entries that are not 0, in index order, until
            // goalStage members are chosen.
            for (int k= 0; k < route.length; k++)
            {
                if (route[k] == 0)
                {
                    continue;
                }
                if (stageList.size() >= mission.getGoalStage())
                {
                    break;
                }
                stageList.addElement(new Integer(k));
            }

            levels= GameState.toIntArray(stageList);
            // Screen 37 returns here once its lists are built.
            return true;
        }
        else if (screenId == 33)
        {
            // Mode 5 (getRecovery and cost) is the first page.
            levels= (new int[] { 5, 0, 2, 3, 4
                                });
            // Sort the entries by charm, highest first, keeping the checks in step.
            for (int k= 0; k < entryIds.length - 1; k++)
            {
                for (int n= entryIds.length - 1; n > k; n--)
                {
                    // Compares getExploration of neighbours and swaps both entryIds and checked,
                    // so each check stays with its resident.
                    if (gameState.characters[entryIds[n]].getExploration() > gameState.characters[entryIds[n - 1]].getExploration())
                    {
                        int swapId= entryIds[n];
                        entryIds[n]= entryIds[n - 1];
                        entryIds[n - 1]= swapId;
                        boolean swapChecked= checked[n];
                        checked[n]= checked[n - 1];
                        checked[n - 1]= swapChecked;
                    }
                }

            }

        }
        else
        if (screenId == 23)
        {
            entryIds= GameState.toIntArray(vector);
        }
        else
        if (screenId == 39)
        {
            // One flag per skill route. Without a resident, every skill held by a character with
            // status 2, 3 or 4 is marked and listed.
            boolean used[]= new boolean[gameState.routeFlags.length];
            // When resident is set, no route is marked and the list stays empty.
            if (resident == null)
            {
                for (int k= 0; k < gameState.characters.length; k++)
                {
                    Character character= gameState.characters[k];
                    int state= character.status;
                    if (state == 2 || state == 3 || state == 4)
                    {
                        int growth= character.getGrowth();
                        if (growth != -1)
                        {
                            used[growth]= true;
                        }
                    }
                }

            }
            for (int k= 0; k < used.length; k++)
            {
                if (!used[k])
                {
                    continue;
                }
                vector.addElement(new Integer(k));
            }

            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 28)
        {
            // One saved cursor and scroll position per page, kept in entryIds and levels.
            entryIds= new int[items.size()];
            levels= new int[items.size()];
            // seen gets one slot per upgrade.
            seen= new int[gameState.upgrades.length];
        }
        else if (screenId == 40 || screenId == 41 || screenId == 42)
        {
            panels= new SpriteSet[8];
            // The cards use picture 2.
            imageIndex= new int[] { 2
            };
            loadImageSet(0);
        }
        else if (screenId == 46)
        {
            panels= new SpriteSet[8];
            imageIndex= new int[] { 2
            };
            loadImageSet(0);
        }
        else if (screenId == 47)
        {
            // Skill books: type 5 skills that are in stock.
            for (int k= 0; k < gameState.skills.length; k++)
            {
                if (gameState.skills[k].type == 5 && gameState.stock[k] > 0)
                {
                    vector.addElement(new Integer(k));
                }
            }

            entryIds= GameState.toIntArray(vector);
        }
        else if (screenId == 48)
        {
            // One total per project; residential projects (flag 32768) are all counted in project
            // 7's row.
            int totals[]= new int[gameState.projects.length];
            for (int k= 0; k < gameState.projects.length; k++)
            {
                if (gameState.projects[k] == null)
                {
                    continue;
                }
                if (gameState.map.itemLists[k].size() == 0)
                {
                    continue;
                }
                if (gameState.projects[k].upkeep == 0)
                {
                    continue;
                }
                if (gameState.projects[k].hasFlag(32768))
                {
                    totals[7] += gameState.map.itemLists[k].size();
                }
                else
                {
                    totals[k] += gameState.map.itemLists[k].size();
                }
            }

            items= new Vector();
            for (int k= 0; k < totals.length; k++)
            {
                if (totals[k] == 0)
                {
                    continue;
                }
                // countdown and cursorY start at 0 on a new screen and collect the total count and
                // upkeep for the footer.
                countdown += totals[k];
                cursorY += gameState.projects[k].upkeep * totals[k];
                items.addElement(new int[] { k, totals[k], gameState.projects[k].upkeep * totals[k]
                });
            }

            // Order the entries by project index.
            for (int k= 0; k < items.size() - 1; k++)
            {
                // Compares the projects' index fields, not their positions in the array.
                for (int n= items.size() - 1; n > k; n--)
                {
                    int left[]= (int[])items.elementAt(n - 1);
                    int right[]= (int[])items.elementAt(n);
                    if (gameState.projects[left[0]].index > gameState.projects[right[0]].index)
                    {
                        items.setElementAt(right, n - 1);
                        items.setElementAt(left, n);
                    }
                }

            }

        }
        return true;
    }

    @Override
    protected final int[] computeBounds(Graphics painter, int width, int height,
                                        String title, int left, int top,
                                        int bottom, int right, int mode) {
        // bounds is allocated once and reused by every call.
        if (bounds == null) bounds = new int[8];
        int y1, x1, x2, y2;

        // The window is drawn first; the arrows and panel go on top.
        gameState.drawWindow(painter, width, height, 0, title);

        if (GameState.isFocused(this)) {
            // Animated arrows on both sides of the window
            if (Bits.has(mode, 0x01)) {
                // Mode bit 1 draws the left arrow and bit 2 the right one, both bobbing with
                // animFrame; right sets how far from the centre they sit.
                int leftNearX = 120 - right - 6 - animFrame % 20 / 5;
                int centerY = (240 - height) / 2 + 7;
                TouchAreas.addSprite(painter, 1, leftNearX, centerY, gameState.sprites.animations[9],
                        3, 16);
            }

            if (Bits.has(mode, 0x02)) {
                int rightNearX = animFrame % 20 / 5 + (right + 120 + 3);
                int centerY = (240 - height) / 2 + 7;
                TouchAreas.addSprite(painter, 1, rightNearX, centerY, gameState.sprites.animations[9],
                        1, 18);
            }
        }
        // The outer box is centred on (120, 120) with its top lowered 16 pixels for the title.
        // Width 218, height 174, left 8, top 24 and bottom 21 give an outer box from 11 to 229
        // across and 49 to 207 down, and an inner area from 19 to 221 and 73 to 186.
        y1 = 120 - height / 2 + 16;
        x1 = 120 - width / 2;
        x2 = x1 + width;
        y2 = y1 + height - 16;
        // Layout: [0] top, [1] right, [2] bottom and [3] left of the outer box; [4] top, [5]
        // right, [6] bottom and [7] left of the inner area, where the right inset also uses left.
        bounds[0] = y1;
        bounds[1] = x2;
        bounds[2] = y2;
        bounds[3] = x1;
        bounds[7] = x1 + left;
        bounds[5] = x2 - left;
        bounds[4] = y1 + top;
        bounds[6] = y2 - bottom;
        // Mode bit 4 draws the inner panel.
        if (Bits.has(mode, 0x04)) {
            gameState.drawPanel(painter, bounds[7], bounds[4], bounds[5], bounds[6]);
        }

        return bounds;
    }

    @Override
    public final int getPropertyValue(int param, int value) {
        // Only the upper 16 bits choose the value; the lower bits are ignored.
        int key = param & 0xffff0000;
        return switch (key) {
            case 0x00020000 -> cursor;

            case 0x00040000 -> scrollTop;

            case 0x00050000 -> activeSlot;

            // Other keys, including the settings keys, go to the base class with their low bits
            // cleared.
            default -> super.getPropertyValue(key, value);
        };
    }

    @Override
    public final boolean handleKey(TouchEvent touch) {
        Command event = touch.command;

        boolean flag = true;
        // Only the build palette handles touches here; other screens return true untouched.
        if (screenId == 17) {
            int dirDelta = 0;

            switch (event.type) {
                case 3:
                    // Direct selection of a page tab
                    if ((event.code & 0xffff0000) == 0x50000) {
                        if (touch.action == 1 || touch.action == 2) {
                            dirDelta = (event.code & 0xffff) - activeSlot;
                        } else {
                            dirDelta = 0;
                        }
                        flag = false;
                    }
                    break;

                case 18:
                    // A swipe (action 5) with code 16 moves one tab left and any other code one
                    // tab right, with a sliding effect.
                    if (touch.action == 5) {
                        Effect swipeEffect = effectLayer.spawn(0, event.x, event.y,
                                (event.code == 16) ? 2 : 3,
                                event);
                        if (event.code == 16) {
                            swipeEffect.velocityX = -10f;
                            dirDelta = -1;
                        } else {
                            swipeEffect.velocityX = 10f;
                            dirDelta = 1;
                        }
                        flag = false;
                    }
                    break;
                default:
                    break;
            }

            if (dirDelta != 0) {
                int prev = activeSlot;
                // Tabs wrap: from tab 0, a step of -1 gives tab 2.
                activeSlot = (activeSlot + dirDelta + 3) % 3;
                anchor = (buildGrid[activeSlot].length + 1) / 2 - 1;
                scrollTop = 0;
                cursor = 0;
                // The left soft key becomes label 0 when the first cell of the new tab is a
                // project with flag 4.
                if (prev != activeSlot) {
                    if (cursor < buildGrid[activeSlot].length
                            && buildGrid[activeSlot][cursor][0] != -1
                            && gameState.projects[buildGrid[activeSlot][cursor][1]].hasFlag(4)) {
                        setKeyLabels(GameState.softKeyLabels[0], GameState.softKeyLabels[slotLayouts[screenId][1]]);
                    } else {
                        setKeyLabels(GameState.softKeyLabels[slotLayouts[screenId][0]],
                                GameState.softKeyLabels[slotLayouts[screenId][1]]);
                    }
                }
                // The tab's touch area is looked up by its code so that a highlight effect can be
                // spawned on it.
                Command tabCommand = effectLayer.find(3, 327680 | activeSlot);

                if (tabCommand != null) {
                    effectLayer.spawn(1, tabCommand.x, tabCommand.y, -1, tabCommand);
                }
            }
        }
        return flag;
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        // choice is a local scratch value here, used for the development page, the settings choice
        // and as a loop start.
        int choice = 0;
        super.update();
        this.lastCall = 2;
        Board board = Board.getInstance();
        // Clearing active lets drawContent draw from now on.
        this.active = false;
        // While delaying, only a refresh is requested.
        if (this.delayCount > 0) {
            this.board.refresh();
            this.delayCount -= 1;
            if (this.delayCount > 0) {
                return true;
            }
        }

        // Counts the direction keys held down.
        int held = 0;
        if (this.input.isKeyDown(Input.UP)) {
            held = 1;
        }

        if (this.input.isKeyDown(Input.DOWN)) {
            ++held;
        }

        if (this.input.isKeyDown(Input.LEFT)) {
            ++held;
        }

        if (this.input.isKeyDown(Input.RIGHT)) {
            ++held;
        }

        // several directions held at once cancel the input
        if (held > 1) {
            this.input.clear();
        }

        // The modulo wraps animFrame to 0 one step before Integer.MAX_VALUE, so it never turns
        // negative.
        this.animFrame = (this.animFrame + 1) % Integer.MAX_VALUE;
        // pendingTrigger fires at most once and is cleared in the same frame.
        if (this.pendingTrigger != -1) {
            this.gameState.trigger(this.pendingTrigger);
        }

        this.pendingTrigger = -1;
        // Message dialogs: LEFT and RIGHT pick a choice, and SELECT stores it in done and closes
        // the dialog.
        if (this.screenId == 1 || this.screenId == 15) {
            if (this.input.isRepeated(Input.RIGHT)) {
                this.cursor = (this.cursor + 1) % this.choices.length;
            } else if (this.input.isRepeated(Input.LEFT)) {
                this.cursor = (this.cursor - 1 + this.choices.length) % this.choices.length;
            } else if (this.input.isPressed(Input.SELECT)) {
                // SELECT counts only once animFrame is above 10, so the dialog must have been up
                // for more than ten updates.
                if (this.animFrame > 10) {
                    this.done = this.cursor;
                    board.closeDialog();
                    // On the exit dialog, choice 0 opens the exit URL.
                    if (this.screenId == 15 && this.done == 0) {
                        Input.openUrl(GameState.exitUrl);
                    }
                }
            } else if (this.gameState.isPressed(3)) {
                // Command 3 closes the dialog with done still at -1.
                board.closeDialog();
            }
        } else if (this.screenId == 2) {
            if (this.child != null) {
                // A child returning -1 (cancelled) refreshes the menu.
                int childResult = this.child.done;
                this.child = null;
                if (childResult == -1) {
                    return GameState.refreshMenu();
                }
            }

            int[] selected = this.pollInput(-1);
            if (selected != null) {
                int item = selected[0];
                // Main menu rows: 9 build palette, 13 planets, 10 residents sub-menu, 15
                // development, 19 technology, 12 information sub-menu, 0 system sub-menu.
                if (item == 9) {
                    this.showPage(new PageScreen(17, 0, 0));
                } else if (item == 13) {
                    this.showPage(new PageScreen(30, 0, 0));
                } else if (item == 10) {
                    // Sub-menus open beside the selected row: originX + 83 across, and originY +
                    // cursor * computeScale() + 1 down. With scale 20 and cursor 2, that is originY
                    // + 41.
                    return this.showPage(new PageScreen(3, this.originX + 83, this.originY + this.cursor * PageScreen.computeScale() + 1));
                } else if (item == 15) {
                    // While a development is running, an event with its name and progress is shown
                    // instead of the development menu.
                    if (this.gameState.vars.values[20] != -1) {
                        Skill developing = this.gameState.skills[this.gameState.vars.values[20]];
                        String message = Lang.get("<0>\t\u958b\u767a\t<1>");
                        message = StringUtil.replace(message, "<0>", developing.name);
                        message = StringUtil.replace(message, "<1>", "" + this.gameState.getPercent());
                        this.gameState.showEvent(115, message);
                        return false;
                    }

                    this.child = new PageScreen(4, this.originX + 83, this.originY + this.cursor * PageScreen.computeScale() + 1);
                    return this.showPage(this.child);
                } else if (item == 19) {
                    this.showPage(new PageScreen(22));
                } else if (item == 12) {
                    return this.showPage(new PageScreen(5, this.originX + 83, this.originY + this.cursor * PageScreen.computeScale() + 1));
                } else if (item == 0) {
                    return this.showPage(new PageScreen(6, this.originX + 83, this.originY + this.cursor * PageScreen.computeScale() + 1));
                }

                return GameState.refreshMenu();
            }

            // Command 7 opens the save screen and command 19 the portal URL.
            if (this.gameState.isPressed(7)) {
                return this.showPage(new PageScreen(10));
            }

            if (this.gameState.isPressed(19)) {
                Input.openUrl(UrlConfig.portalUrl);
                return true;
            }
        } else if (this.screenId == 3) {
            if (this.child != null) {
                // A confirmed child closes the sub-menu too.
                if (this.child.done == 0) {
                    this.finish();
                }

                this.child = null;
                return false;
            }

            int[] selected = this.pollSelection();
            if (selected != null) {
                int item = selected[0];
                if (item == 20) {
                    this.showPage(new PageScreen(21));
                } else if (item == 30) {
                    this.showPage(new PageScreen(49));
                } else if (item == 21) {
                    this.showPage(new PageScreen(39));
                }

                return GameState.refreshMenu();
            }
        } else if (this.screenId == 4) {
            if (this.child != null) {
                // The development list's result is passed up and the sub-menu closes.
                this.done = this.child.done;
                return this.finish();
            }

            int[] selected = this.pollInput(0);
            if (selected != null) {
                int item = selected[0];
                // A disabled row (empty list) shows a message instead.
                if (selected[1] == 0) {
                    return this.showPage(PageScreen.ofName("\u958b\u767a\u51fa\u6765\u308b\u7269\u304c\u3042\u308a\u307e\u305b\u3093"));
                }

                if (item != 16) {
                    if (item == 17) {
                        choice = 1;
                    } else if (item == 18) {
                        choice = 2;
                    }
                }

                // The development list shares items and opens on the chosen page.
                this.child = new PageScreen(28);
                this.child.items = this.items;
                this.child.cursor2 = choice;
                this.showPage(this.child);
            }
        } else if (this.screenId == 5) {
            if (this.child != null) {
                if (this.child.done == 0) {
                    this.finish();
                }

                this.child = null;
                return false;
            }

            int[] selected = this.pollSelection();
            if (selected != null) {
                int item = selected[0];
                if (item == 28) {
                    this.showPage(new PageScreen(44));
                } else if (item == 29) {
                    this.showPage(new PageScreen(45));
                }

                return GameState.refreshMenu();
            }
        } else if (this.screenId == 6) {
            if (this.child != null) {
                if (this.child.done == 0) {
                    // A confirmed child restarts the board unless its lastIndex is 99, in which
                    // case the exit URL opens.
                    if (this.child.lastIndex != 99) {
                        return this.board.restart();
                    }

                    this.child = null;
                    Input.openUrl(GameState.exitUrl);
                }

                this.child = null;
            }

            int[] selected = this.pollSelection();
            if (selected != null) {
                int item = selected[0];
                if (item == 1) {
                    this.showPage(new PageScreen(10));
                } else if (item == 2) {
                    this.showPage(new PageScreen(8));
                } else if (item == 3) {
                    this.showPage(new PageScreen(9));
                } else if (item == 4) {
                    return this.showPage(PageScreen.fromLines(0,
                            "\u30cf\u30a4\u30b9\u30b3\u30a2\u306f<br>\u6b63\u5f0f\u7248\u3067\u3054\u5229\u7528\u9802\u3051\u307e\u3059!!",
                            null));
                } else if (item == 5) {
                    // The exit confirmation starts on the second choice.
                    this.child = PageScreen.createSecondary("\u30b2\u30fc\u30e0\u3092\u7d42\u4e86\u3057\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048", 1);
                    return this.showPage(this.child);
                }

                return GameState.refreshMenu();
            }

            if (this.gameState.isPressed(19)) {
                Input.openUrl(UrlConfig.portalUrl);
                return true;
            }
        } else if (this.screenId == 43) {
            int[] selected = this.pollSelection();
            if (selected != null) {
                int item = selected[0];
                int sortKey;
                // Label ids 23 to 27 and 22 map to sort keys 0 to 5: level, the four stats, then
                // the growth skill.
                if (item == 23) {
                    sortKey = 0;
                } else if (item == 24) {
                    sortKey = 1;
                } else if (item == 25) {
                    sortKey = 2;
                } else if (item == 26) {
                    sortKey = 3;
                } else if (item == 27) {
                    sortKey = 4;
                } else if (item == 22) {
                    sortKey = 5;
                } else {
                    sortKey = 0;
                }

                // bubble sort of the listed characters by the chosen key; levels holds each key's direction
                for (int pass = 0; pass < this.entryIds.length - 1; pass++) {
                    for (int index = this.entryIds.length - 1; index > pass; index--) {
                        Character left = this.gameState.characters[this.entryIds[index - 1]];
                        Character right = this.gameState.characters[this.entryIds[index]];
                        int leftValue;
                        int rightValue;
                        if (sortKey == 0) {
                            leftValue = left.level;
                            rightValue = right.level;
                        } else if (sortKey == 1) {
                            leftValue = left.getEndurance();
                            rightValue = right.getEndurance();
                        } else if (sortKey == 2) {
                            leftValue = left.getMastery();
                            rightValue = right.getMastery();
                        } else if (sortKey == 3) {
                            leftValue = left.getLabor();
                            rightValue = right.getLabor();
                        } else if (sortKey == 4) {
                            leftValue = left.getExploration();
                            rightValue = right.getExploration();
                        } else if (sortKey == 5) {
                            leftValue = left.getGrowth();
                            rightValue = right.getGrowth();
                        } else {
                            rightValue = 0;
                            leftValue = 0;
                        }

                        // levels 0 swaps when the left value is lower, giving a descending
                        // list; 1 gives ascending. Only strict comparisons swap, so tied
                        // characters keep their order.
                        if (this.levels[sortKey] == 0 && leftValue < rightValue || this.levels[sortKey] == 1 && leftValue > rightValue) {
                            int swappedId = this.entryIds[index - 1];
                            this.entryIds[index - 1] = this.entryIds[index];
                            this.entryIds[index] = swappedId;
                            if (this.checked != null) {
                                boolean swappedCheck = this.checked[index - 1];
                                this.checked[index - 1] = this.checked[index];
                                this.checked[index] = swappedCheck;
                            }
                        }
                    }
                }

                // The key just used flips direction for next time; every other key goes back to
                // descending.
                for (int key = 0; key < this.levels.length; key++) {
                    if (key == sortKey) {
                        this.levels[key] = (this.levels[sortKey] + 1) % 2;
                    } else {
                        this.levels[key] = 0;
                    }
                }

                this.board.refresh();
            }
        } else if (this.screenId == 16) {
            if (this.child != null) {
                if (this.child.done == 0) {
                    return this.finish();
                }

                this.child = null;
            }

            int[] selected = this.pollSelection();
            if (selected != null) {
                int item = selected[0];
                // done records the chosen action, 0, 1 or 2. For 1 and 2 a confirmation opens
                // first, and a confirmed child closes this menu with that value.
                if (item == 6) {
                    this.done = 0;
                    return this.finish();
                }

                if (item == 7) {
                    this.done = 1;
                    this.child = PageScreen.createSecondary("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306b\n\u4e0a\u66f8\u304d\u3055\u308c\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048", 1);
                    return this.showPage(this.child);
                }

                if (item == 8) {
                    this.done = 2;
                    this.child = PageScreen.createSecondary("\u4eca\u306e\u30bb\u30fc\u30d6\u30c7\u30fc\u30bf\u306f\n\u6d88\u3048\u3066\u3057\u307e\u3044\u307e\u3059",
                            "\u306f\u3044\t\u3044\u3044\u3048", 1);
                    return this.showPage(this.child);
                }
            }
        } else if (this.screenId == 0) {
            // Conversation: SELECT finishes a page that is still typing, or else moves to the next
            // page, the next chained message, or closes.
            Character speaker = this.gameState.characters[this.speakerIndex];
            this.textBox.tick();
            this.gameState.partSprites.animations[8].tick();
            if (speaker.getPortraitIndex(0) == -1) {
                // Speakers without a portrait animate the fallback sprite.
                this.gameState.partSprites.animations[6].tick();
            }

            if (this.input.isPressed(Input.SELECT)) {
                if (this.textBox.isComplete()) {
                    this.lineIndex++;
                    if (this.lineIndex < this.lines.length) {
                        this.textBox.setText(this.lines[this.lineIndex]);
                    } else {
                        if (this.nextMessage == -1) {
                            return this.finish();
                        }

                        // a message is "speaker\tnext message\tline\tline..."
                        String message = GameState.talkTexts[this.nextMessage];
                        // Chained messages are formatted with the same arguments as the first.
                        String[] parts = StringUtil.split(this.formatArg != null ? StringUtil.format(message, this.formatArg) : message, "\t");
                        int speakerId = Integer.parseInt(parts[0]);
                        if (speakerId == -1) {
                            // vars.values[27] is the unit stored by the expedition and
                            // skill-book flows, so -1 in a message means that unit speaks. If it
                            // is also -1, speaker 0 is used.
                            speakerId = this.gameState.vars.values[27];
                        }

                        int newSpeaker = speakerId == -1 ? 0 : speakerId;
                        this.speakerIndex = newSpeaker;
                        this.nextMessage = Integer.parseInt(parts[1]);
                        this.lines = new String[parts.length - 2];
                        System.arraycopy(parts, 2, this.lines, 0, parts.length - 2);
                        this.lineIndex = 0;
                        this.textBox.setText(this.lines[this.lineIndex]);
                    }
                } else {
                    this.textBox.showAll();
                }
            }
        } else if (this.screenId == 7) {
            // Announcements accept SELECT after frame 17; each press shows the next page, and the
            // press after the last page closes.
            if (this.frame >= 17) {
                this.gameState.partSprites.animations[8].tick();
                if (this.input.isPressed(Input.SELECT)) {
                    ++this.cursor2;
                    if (this.cursor2 >= this.imageIndex.length) {
                        return this.finish();
                    }

                    // A picture that fails to load closes the announcement.
                    try {
                        this.loadImageSet(this.cursor2);
                    } catch (Exception e) {
                        return this.finish();
                    }
                }
            }
        } else if (this.screenId != 40 && this.screenId != 41 && this.screenId != 42) {
            if (this.screenId == 46) {
                if (this.frame >= 17) {
                    this.gameState.partSprites.animations[8].tick();
                    if (this.input.isPressed(Input.SELECT)) {
                        return this.finish();
                    }
                }
            } else if (this.screenId == 8) {
                this.frame = (this.frame + 1) % 20;
                if (this.input.isRepeated(Input.UP)) {
                    this.cursor = (this.cursor - 1 + PageScreen.menuLabels.length) % PageScreen.menuLabels.length;
                }

                if (this.input.isRepeated(Input.DOWN)) {
                    this.cursor = (this.cursor + 1) % PageScreen.menuLabels.length;
                }

                // invertedRows entries are stored inverted: a stored 0 shows as 1. The same
                // inversion is undone before writing, so display and storage stay mirrored.
                int stored = this.getPropertyValue(PageScreen.keyMasks[this.cursor], 0);
                if (PageScreen.invertedRows[this.cursor]) {
                    stored = (stored + 1) % 2;
                }

                // the rotation setting shows as off (0) or on (1)
                if (this.cursor == 5) {
                    if (stored != -1) {
                        choice = 1;
                    }
                } else {
                    choice = stored;
                }

                int next;
                // While saveRecord.values[14] is 0, the setting at cursor 1 is shown but can't be
                // changed.
                if (this.cursor == 1 && this.gameState.saveRecord.values[14] == 0) {
                    next = choice;
                } else {
                    if (this.input.isRepeated(Input.LEFT)) {
                        next = (choice - 1 + PageScreen.settingOptionCounts[this.cursor]) % PageScreen.settingOptionCounts[this.cursor];
                    } else {
                        next = choice;
                    }

                    if (this.input.isRepeated(Input.RIGHT)) {
                        next = (next + 1) % PageScreen.settingOptionCounts[this.cursor];
                    }
                }

                if (choice != next) {
                    if (PageScreen.invertedRows[this.cursor]) {
                        next = (next + 1) % 2;
                    }

                    if (this.cursor == 5) {
                        if (next == 0) {
                            next = -1;
                        } else {
                            next = this.display.getOrientation();
                        }
                    }

                    this.setPropertyValue(PageScreen.keyMasks[this.cursor], next);
                }

                if (this.gameState.isPressed(3)) {
                    // A failed save is swallowed, and the screen closes either way.
                    try {
                        this.gameState.save();
                    } catch (Exception e) {
                    }

                    return this.finish();
                }
            } else if (this.screenId == 9) {
                this.frame = (this.frame + 1) % 20;
                this.animIndex = (this.animIndex + 1) % Integer.MAX_VALUE;
                int previous = this.cursor2;
                if (this.input.isPressed(Input.SELECT) || this.input.isRepeated(Input.RIGHT)) {
                    this.cursor2 = (this.cursor2 + 1) % this.gameState.helpPages.length;
                }

                if (this.input.isRepeated(Input.LEFT)) {
                    this.cursor2 = (this.cursor2 - 1 + this.gameState.helpPages.length) % this.gameState.helpPages.length;
                }

                if (previous != this.cursor2) {
                    this.textBox.setText(this.gameState.helpPages[this.cursor2]);
                    this.textBox.showAll();
                }

                if (GameState.isCommandOrKey(3, Input.SELECT)) {
                    return this.finish();
                }
            } else if (this.screenId == 10) {
                if (this.saveStage == 0) {
                    this.saveStage = 1;
                } else if (this.saveStage == 1) {
                    try {
                        this.gameState.saveGame();
                        this.title = "\u30b2\u30fc\u30e0\u30bb\u30fc\u30d6\u5b8c\u4e86";
                    } catch (Exception e) {
                        this.title = this.localize("\u30bb\u30fc\u30d6\u306b\u5931\u6557\u3057\u307e\u3057\u305f") + "\u3010" + this.gameState.saveError
                                + "\u3011" + e;
                    }

                    this.saveStage = 2;
                } else if (this.saveStage == 2) {
                    if (GameState.isCommandOrKey(3, Input.SELECT)) {
                        return this.finish();
                    }
                }
            } else if (this.screenId == 11) {
                this.frame = (this.frame + 1) % 20;
                if (this.input.isRepeated(Input.LEFT)) {
                    this.cursor2 = (this.cursor2 - 1 + this.pageTotal) % this.pageTotal;
                }

                if (this.input.isRepeated(Input.RIGHT)) {
                    this.cursor2 = (this.cursor2 + 1 + this.pageTotal) % this.pageTotal;
                }

                if (this.input.isPressed(Input.SELECT)) {
                    ++this.cursor2;
                    if (this.cursor2 >= this.pageTotal) {
                        return this.finish();
                    }
                }

                if (this.gameState.isPressed(3)) {
                    return this.finish();
                }
            } else if (this.screenId == 12) {
                --this.countdown;
                if (this.countdown <= 0) {
                    return this.finish();
                }
            } else if (this.screenId == 13) {
                // categoryEnds splits the twelve rows into two pages, 0..5 and 6..11, with cursor2
                // as the page. Each update adds tallySteps[cursor] up to the row's maximum. With
                // max 250 and step 100, the row shows 100, 200, then 250.
                if (this.cursor < PageScreen.categoryEnds[this.cursor2]) {
                    this.currentValues[this.cursor] = GameState.min(this.currentValues[this.cursor] + PageScreen.tallySteps[this.cursor], this.maxValues[this.cursor]);
                    if (this.currentValues[this.cursor] >= this.maxValues[this.cursor] || this.input.isPressed(Input.SELECT)) {
                        this.currentValues[this.cursor] = this.maxValues[this.cursor];
                        ++this.cursor;
                    }
                } else if (this.input.isPressed(Input.SELECT)) {
                    ++this.cursor2;
                    if (this.cursor2 >= 2) {
                        for (int index = 0; index < this.gameState.characters.length; ++index) {
                            if (this.gameState.characters[index].isResident()) {
                                this.gameState.saveRecord.tables[1][index] = 1;
                            }
                        }

                        this.gameState.save();
                        // The high score and its name are updated only when vars.values[37] is
                        // 0 and maxValues[11] beats the stored score. In that case event 153 is
                        // shown, otherwise 154.
                        if (this.gameState.vars.values[37] == 0) {
                            int eventId = 154;
                            if (this.gameState.getHighScore() < this.maxValues[11]) {
                                this.gameState.setHighScore(this.maxValues[11]);
                                this.gameState.saveRecord.names[0] = this.gameState.vars.names[0];
                                eventId = 153;
                            }

                            this.gameState.showEvent(eventId, this.gameState.vars.names[0] + "\t" + GameState.formatNumber(this.maxValues[11]));
                        } else {
                            this.showPage(PageScreen.fromLines(0, StringUtil.replace(this.localize("\u5408\u8a08\u30af\u30ea\u30a2\u30dd\u30a4\u30f3\u30c8\u306f\n<0>P\u3067\u3057\u305f\u3002"),
                                    "<0>", GameState.formatNumber(this.maxValues[11])), null));
                            this.showPage(PageScreen.fromLines(0, "\u304a\u307e\u3051\u30e2\u30fc\u30c9\u3067\u3059\u306e\u3067\u3001\u30cf\u30a4\u30b9\u30b3\u30a2\u306f\u66f4\u65b0\u3055\u308c\u307e\u305b\u3093\u3002",
                                    null));
                        }

                        return this.finish();
                    }
                }
            } else if (this.screenId == 17) {
                this.board.refresh();
                if (this.frame >= 3) {
                    int lastCell = 7;
                    if (this.buildGrid[this.activeSlot].length - 1 > 7) {
                        lastCell = this.buildGrid[this.activeSlot].length - 1;
                    }

                    if (lastCell % 2 == 0) {
                        ++lastCell;
                    }

                    if (this.cursor - 2 >= 0 && this.input.isRepeated(Input.UP)) {
                        this.cursor -= 2;
                    }

                    if (this.cursor + 2 <= lastCell && this.input.isRepeated(Input.DOWN)) {
                        this.cursor += 2;
                    }

                    // moving past the left or right column switches to the neighbouring slot
                    int slotStep;
                    if (this.input.isRepeated(Input.LEFT)) {
                        if (this.cursor % 2 == 1) {
                            --this.cursor;
                            slotStep = 0;
                        } else {
                            slotStep = -1;
                        }
                    } else {
                        slotStep = 0;
                    }

                    if (this.input.isRepeated(Input.RIGHT)) {
                        if (this.cursor % 2 == 0) {
                            ++this.cursor;
                        } else {
                            slotStep = 1;
                        }
                    }

                    if (slotStep != 0) {
                        this.activeSlot = (this.activeSlot + slotStep + 3) % 3;
                        this.anchor = (this.buildGrid[this.activeSlot].length + 1) / 2 - 1;
                        this.scrollTop = 0;
                        this.cursor = 0;
                        if (slotStep == -1) {
                            ++this.cursor;
                        }
                    }

                    int row = this.cursor / 2;
                    if (row >= this.scrollTop + 4) {
                        this.scrollTop = row - 3;
                    }

                    if (row < this.scrollTop) {
                        this.scrollTop = row;
                    }

                    if (this.input.isPressed(Input.SELECT) && this.cursor < this.buildGrid[this.activeSlot].length) {
                        int[] cell = this.buildGrid[this.activeSlot][this.cursor];
                        if (cell[0] == -1) {
                            this.gameState.builder.cancel();
                            return this.board.startBuild(this.gameState.builder);
                        }

                        Project project = this.gameState.projects[cell[1]];
                        int cost = project.price;
                        if (project.hasFlag(8) && this.gameState.buildLimits[cell[1]] <= this.gameState.map.itemLists[cell[1]].size()) {
                            return this.showPage(PageScreen.ofName("\u3053\u308c\u4ee5\u4e0a\u5efa\u3066\u3089\u308c\u307e\u305b\u3093\n\u65e2\u5b58\u306e\u5efa\u7269\u3092\u64a4\u53bb\u3057\u3066\u304f\u3060\u3055\u3044"));
                        }

                        if (cost > 0 && cost > this.gameState.vars.funds[0]) {
                            return this.showPage(PageScreen.ofName("\u8cc7\u91d1\u304c\u8db3\u308a\u307e\u305b\u3093"));
                        }

                        this.gameState.builder.select(cell[1]);
                        this.gameState.builder.step = 0;
                        this.board.startBuild(this.gameState.builder);
                        // Each hint shows once, recorded as bits 256 and 512 of
                        // vars.values[18]. Mode 1 returns right after its hint; mode 4 goes on
                        // to return true below.
                        if (this.gameState.builder.mode == 1 && !Bits.has(this.gameState.vars.values[18], 256)) {
                            this.showPage(PageScreen.fromLines(0, "\u753b\u9762\u3092\u30b9\u30af\u30ed\u30fc\u30eb\u3057\u306a\u304c\u3089\u5efa\u3066\u308b\u5834\u6240\u3092\u9078\u3073\u307e\u3059\u3002\u5efa\u7269\u3092\u30bf\u30c3\u30c1\u3057\u306a\u304c\u3089\u52d5\u304b\u305b\u3070\u7d30\u304b\u3044\u8abf\u6574\u3082\u3067\u304d\u307e\u3059\u3002",
                                    ""));
                            this.gameState.vars.values[18] |= 256;
                            return true;
                        }

                        if (this.gameState.builder.mode == 4 && !Bits.has(this.gameState.vars.values[18], 512)) {
                            this.showPage(PageScreen.fromLines(0, "\u3053\u308c\u304b\u3089\u6b69\u9053\u3092\u6577\u304d\u307e\u3059!!<br>\u6577\u304d\u59cb\u3081\u305f\u3044\u5834\u6240\u3092\u30bf\u30c3\u30c1\u3067\u6c7a\u3081\u308b\u3068\u3001\u305d\u306e\u307e\u307e\u30c9\u30e9\u30c3\u30b0\u3067\u6b69\u9053\u3092\u4f38\u3070\u305b\u307e\u3059\u3002",
                                    ""));
                            this.gameState.vars.values[18] |= 512;
                        }

                        return true;
                    }
                }

                if (this.gameState.isPressed(3)) {
                    return this.finish();
                }
            } else if (this.screenId == 19) {
                if (this.child != null) {
                    if (this.child.done != -1) {
                        return this.finish();
                    }

                    this.child = null;
                }

                this.frame = (this.frame + 1) % 20;
                if (this.input.isPressed(Input.SELECT)) {
                    if (this.gameState.map.connected[this.selectedTile.row][this.selectedTile.col]) {
                        if (this.selectedTile.hasFlag(32768)) {
                            if (this.selectedTile.residents.size() == 0) {
                                return this.showPage(PageScreen.ofName("\u4f4f\u6c11\u304c\u3044\u307e\u305b\u3093"));
                            }

                            this.child = new PageScreen(25);
                            this.child.selectedUnit = (Unit) this.selectedTile.residents.firstElement();
                            return this.showPage(this.child);
                        }

                        if (this.selectedTile.hasFlag(1048576)) {
                            // Only one expedition may exist at a time, and bit 16 of
                            // vars.values[18] must be set.
                            if (this.gameState.expeditions.size() > 0) {
                                return this.showPage(PageScreen.ofName("\u63a2\u7d22\u968a\u306f\u4e00\u968a\u3060\u3051\u7d44\u7e54\u51fa\u6765\u307e\u3059"));
                            }

                            if (!Bits.has(this.gameState.vars.values[18], 16)) {
                                return this.showPage(PageScreen.ofName("\u307e\u3060\u63a2\u7d22\u968a\u306f\u7d44\u7e54\u51fa\u6765\u307e\u305b\u3093"));
                            }

                            if (!this.gameState.hasEvent(129)) {
                                // the first expedition is led by the highest-level unit
                                Unit leader = null;

                                for (int idx = 0; idx < this.gameState.units.size(); ++idx) {
                                    Unit candidate = (Unit) this.gameState.units.elementAt(idx);
                                    if (leader != null && candidate.getUnitDef().level <= leader.getUnitDef().level) {
                                        candidate = leader;
                                    }

                                    leader = candidate;
                                }

                                this.gameState.vars.values[27] = leader.unitIndex;
                                this.gameState.dispatchToTile(this.selectedTile.col, this.selectedTile.row, new int[]{leader.unitIndex}, 0L);
                                this.gameState.showEvent(129, this.selectedTile.getProject().name);
                                return this.finish();
                            }

                            this.child = new PageScreen(37);
                            this.child.selectedTile = this.selectedTile;
                            return this.showPage(this.child);
                        }

                        if (this.selectedTile.hasFlag(50593920)) {
                            PageScreen screen = new PageScreen(36);
                            screen.selectedTile = this.selectedTile;
                            return this.showPage(screen);
                        }
                    }

                    return this.finish();
                }

                if (this.gameState.isPressed(3)) {
                    return this.finish();
                }
            } else if (this.screenId != 18) {
                if (this.screenId == 22) {
                    if (this.child != null) {
                        if (this.child.done == 0) {
                            int techIndex = this.entryIds[this.cursor];
                            Technique tech = this.gameState.technologies[techIndex];
                            this.gameState.spendPoints(tech.levelCosts[this.gameState.techLevels[techIndex]]);
                            this.gameState.techLevels[techIndex]++;
                            this.gameState.showEvent(114, tech.name + "\t" + this.gameState.techLevels[techIndex]);
                        }

                        this.child = null;
                    }

                    this.frame = (this.frame + 1) % 20;
                    this.gameState.partSprites.animations[1].tick();
                    this.updateWindow(this.entryIds.length, 5);
                    if (this.input.isPressed(Input.SELECT)) {
                        int techIndex = this.entryIds[this.cursor];
                        Technique tech = this.gameState.technologies[techIndex];
                        if (this.gameState.techLevels[techIndex] < tech.levelCosts.length) {
                            int cost = tech.levelCosts[this.gameState.techLevels[techIndex]];
                            // vars.values[19] is the pool checked here, and spendPoints
                            // later spends the same cost.
                            if (this.gameState.vars.values[19] < cost) {
                                return this.showPage(PageScreen.ofName("\u7814\u7a76\u30dd\u30a4\u30f3\u30c8\u304c\u8db3\u308a\u307e\u305b\u3093"));
                            }

                            this.child = PageScreen.ofNameAndTitle(StringUtil.replace(StringUtil.replace(this.localize("\u7814\u7a76\u30dd\u30a4\u30f3\u30c8\u3092 <0> \u4f7f\u3044\u3001\n<1>\u306e\u6280\u8853\u3092\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f\u3057\u307e\u3059"),
                                    "<0>", String.valueOf(cost)), "<1>", tech.name), "\u306f\u3044\t\u3044\u3044\u3048");
                            return this.showPage(this.child);
                        }
                    } else if (this.gameState.isPressed(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 23) {
                    this.frame = (this.frame + 1) % 20;
                    this.gameState.partSprites.animations[1].tick();
                    if (this.input.isRepeated(Input.LEFT)) {
                        this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(Input.RIGHT)) {
                        this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                    }

                    if (this.input.isPressed(Input.SELECT)) {
                        return this.finish();
                    }

                    if (this.gameState.isPressed(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 24) {
                    if (this.child != null) {
                        if (this.child.done == 1 || this.child.done == 0) {
                            return this.finish();
                        }

                        this.child = null;
                    }

                    this.frame = (this.frame + 1) % 20;
                    if (this.input.isPressed(Input.SELECT)) {
                        if (this.gameState.expeditions.size() > 0) {
                            return this.showPage(PageScreen.ofName("\u63a2\u7d22\u968a\u306f\u4e00\u968a\u3060\u3051\u7d44\u7e54\u51fa\u6765\u307e\u3059"));
                        }

                        int column = this.selectedTile.col / 3;
                        int row = this.selectedTile.row / 3;
                        this.child = new PageScreen(37);
                        this.child.coords = new int[]{column, row};
                        return this.showPage(this.child);
                    }

                    if (this.gameState.isPressed(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 30) {
                    if (this.child != null) {
                        if (this.child.done == 0) {
                            // Entries marked 1 in seen have their newFlags cleared when leaving,
                            // by a confirmed child or by command 3.
                            for (int index = 0; index < this.seen.length; ++index) {
                                if (this.seen[index] == 1) {
                                    this.gameState.newFlags[index] = false;
                                }
                            }

                            return this.finish();
                        }

                        this.child = null;
                    }

                    this.frame = (this.frame + 1) % 20;
                    if (this.input.isRepeated(Input.LEFT)) {
                        this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(Input.RIGHT)) {
                        this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(Input.UP)) {
                        this.cursor = (this.cursor - 1 + 2) % 2;
                    }

                    if (this.input.isRepeated(Input.DOWN)) {
                        this.cursor = (this.cursor + 1) % 2;
                    }

                    if (this.input.isPressed(Input.SELECT)) {
                        Mood mood = this.gameState.moods[this.entryIds[this.cursor2]];
                        if (this.cursor == 0 && mood.mode == 2) {
                            Mission mission = this.gameState.findMission(0, mood.id);
                            Vector candidates = new Vector();

                            for (; choice < mission.steps.size(); ++choice) {
                                Mission step = (Mission) mission.steps.elementAt(choice);
                                if (step.minLevel != -1 && step.score == 0 && step.finished) {
                                    candidates.addElement(new Integer(step.minLevel));
                                }
                            }

                            // none left unrecruited: those recruited there are listed (31)
                            Vector recruited = new Vector();
                            for (int i = 0; candidates.size() == 0 && i < mission.steps.size(); i++) {
                                Mission step = (Mission) mission.steps.elementAt(i);
                                if (step.minLevel != -1 && step.score == 1) {
                                    recruited.addElement(new Integer(step.minLevel));
                                }
                            }
                            if (recruited.size() > 0) {
                                PageScreen screen = new PageScreen(31);
                                screen.entryIds = GameState.toIntArray(recruited);
                                return this.showPage(screen);
                            }
                            if (candidates.size() == 0) {
                                return this.showPage(PageScreen.ofName("\u672a\u52e7\u8a98\u306e\u4eba\u306f\u3044\u307e\u305b\u3093"));
                            }

                            PageScreen screen = new PageScreen(32);
                            screen.planet = mood;
                            screen.entryIds = GameState.toIntArray(candidates);
                            return this.showPage(screen);
                        }

                        if (this.cursor == 1 || mood.mode == 1) {
                            if (this.gameState.expeditions.size() > 0) {
                                return this.showPage(PageScreen.ofName("\u63a2\u7d22\u968a\u306f\u4e00\u968a\u3060\u3051\u7d44\u7e54\u51fa\u6765\u307e\u3059"));
                            }

                            if (this.gameState.map.itemLists[12].size() == 0) {
                                return this.showPage(PageScreen.ofName(StringUtil.replace("<0>\u304c\u5fc5\u8981\u3067\u3059", "<0>", this.gameState.projects[12].name)));
                            }

                            this.child = new PageScreen(37);
                            this.child.planet = mood;
                            return this.showPage(this.child);
                        }
                    } else if (this.gameState.isPressed(3)) {
                        for (int index = 0; index < this.seen.length; ++index) {
                            if (this.seen[index] == 1) {
                                this.gameState.newFlags[index] = false;
                            }
                        }

                        return this.finish();
                    }
                } else if (this.screenId == 39) {
                    if (this.child != null) {
                        if (this.child.done == 0) {
                            return this.finish();
                        }

                        this.child = null;
                    }

                    this.frame = (this.frame + 1) % 20;
                    this.gameState.partSprites.animations[1].tick();
                    if (this.entryIds.length > 0) {
                        if (this.input.isRepeated(Input.LEFT)) {
                            this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                        }

                        if (this.input.isRepeated(Input.RIGHT)) {
                            this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                        }
                    }

                    if (this.input.isPressed(Input.SELECT)) {
                        if (this.resident != null) {
                            boolean inStock = false;
                            boolean found = false;

                            for (; choice < this.gameState.skills.length; ++choice) {
                                if (this.gameState.skills[choice].type == 5 && this.gameState.skillActive[choice]) {
                                    if (this.gameState.stock[choice] > 0) {
                                        inStock = true;
                                        found = true;
                                    } else {
                                        found = true;
                                    }
                                }
                            }

                            if (found) {
                                if (inStock) {
                                    this.child = new PageScreen(47);
                                    this.child.resident = this.resident;
                                    return this.showPage(this.child);
                                }

                                return this.showPage(PageScreen.ofName("\u30b9\u30ad\u30eb\u306e\u672c\u304c\u3042\u308a\u307e\u305b\u3093"));
                            }
                        }
                    } else if (this.gameState.isPressed(3)) {
                        return this.finish();
                    }
                } else if (this.screenId == 47) {
                    if (this.child != null) {
                        if (this.child.done == 0) {
                            // The skill at cursor2 when confirmation returns is consumed. The resident
                            // takes that skill's first targets entry, and vars.values[27]
                            // names it in event 178.
                            Skill used = this.gameState.skills[this.entryIds[this.cursor2]];
                            this.gameState.stock[used.id]--;
                            this.resident.learnedTalent = used.targets[0];
                            this.resident.growthBaseLevel = this.resident.level;
                            this.gameState.vars.values[27] = this.resident.id;
                            this.gameState.showEvent(178, this.gameState.skillDefs[used.targets[0]].name);
                            this.done = 0;
                            return this.finish();
                        }

                        this.child = null;
                    }

                    this.frame = (this.frame + 1) % 20;
                    this.gameState.partSprites.animations[1].tick();
                    if (this.input.isRepeated(Input.LEFT)) {
                        this.cursor2 = (this.cursor2 - 1 + this.entryIds.length) % this.entryIds.length;
                    }

                    if (this.input.isRepeated(Input.RIGHT)) {
                        this.cursor2 = (this.cursor2 + 1) % this.entryIds.length;
                    }

                    if (this.input.isPressed(Input.SELECT)) {
                        Skill selectedSkill = this.gameState.skills[this.entryIds[this.cursor2]];
                        this.child = PageScreen.ofNameAndTitle(StringUtil.replace(StringUtil.replace(this.localize("<0>\u3092\u4f7f\u3044\u3001\n<1>\u3092\u7fd2\u5f97\u3057\u307e\u3059"),
                                "<0>", selectedSkill.name), "<1>", this.gameState.skillDefs[selectedSkill.targets[0]].name), "\u306f\u3044\t\u3044\u3044\u3048");
                        return this.showPage(this.child);
                    }

                    if (this.gameState.isPressed(3)) {
                        return this.finish();
                    }
                }
            } else if (this.frame >= 17) {
                this.gameState.partSprites.animations[8].tick();
                if (this.input.isPressed(Input.SELECT)) {
                    return this.finish();
                }
            }
        } else if (this.frame >= 17) {
            this.gameState.partSprites.animations[8].tick();
            if (this.input.isPressed(Input.SELECT)) {
                return this.finish();
            }
        }

        return this.updateState();
    }

    @Override
    public final void setPropertyValue(int key, int value) {
        // Only the upper 16 bits select the target, so a key like 131072 + 5 still sets cursor.
        // Every keyMasks entry (6 to 11 times 65536) falls through to super.setPropertyValue with its low
        // bits already cleared.
        int group = ~0xffff & key;
        switch (group) {
            case 131072: {
                this.cursor = value;
                break;
            }
            case 262144: {
                this.scrollTop = value;
                break;
            }
            case 327680: {
                this.activeSlot = value;
                break;
            }
            default: {
                super.setPropertyValue(group, value);
            }
        }
    }

    @Override
    public final boolean checkReady() {
        return super.checkReady();
    }

    @Override
    public final boolean dispose() {
        super.dispose();
        if (this.panels != null) {
            // Panels are disposed last to first and each slot nulled. A second call finds nulls
            // and does nothing beyond super.dispose().
            for (int index = this.panels.length - 1; index >= 0; --index) {
                if (this.panels[index] != null) {
                    this.panels[index].dispose();
                }

                this.panels[index] = null;
            }

            this.panels = null;
        }

        if (this.cardPanel != null) {
            this.cardPanel.dispose();
            this.cardPanel = null;
        }

        return true;
    }

    public final boolean isInteractive() {
        // The list screens that poll through pollInput or pollSelection.
        return this.screenId == 2 || this.screenId == 6 || this.screenId == 16 || this.screenId == 3 || this.screenId == 4 || this.screenId == 43 || this.screenId == 5;
    }

    @Override
    public final String toString() {
        return "SubForm:" + this.screenId + "," + this.lastCall + "," + this.drawStep;
    }
}
