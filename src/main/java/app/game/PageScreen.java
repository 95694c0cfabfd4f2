package app.game;

import app.core.GameState;
import app.data.Character;
import app.data.Mission;
import app.data.Mood;
import app.data.Project;
import app.data.Skill;
import app.data.Table;
import battle.Expedition;
import battle.Tile;
import battle.Unit;
import effects.Engine;
import java.util.Vector;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.KeyInput;
import ralrarex.android.ui.Panel;
import ralrarex.android.ui.TextBox;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.Device;
import ralrarex.android.util.StringUtil;

@SuppressWarnings("rawtypes")
public final class PageScreen extends BaseScreen {
	private static final int[][] slotLayouts = {
		{0, 0, 13}, {0, 3, 13}, {7, 3, 3}, {0, 3, 3}, {0, 3, 3}, {0, 3, 3}, {19, 3, 3},
		{0, 0, 13}, {0, 3, 12}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 0, 13}, {0, 0, 0}, {0, 0, 0}, {0, 0, 13},
		{0, 3, 0}, {0, 3, 0}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {41, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13},
		{0, 3, 13}, {0, 3, 13}, {0, 0, 13}, {0, 3, 13}, {0, 0, 13}, {0, 3, 13}, {41, 3, 13}, {41, 3, 13},
		{41, 1, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {43, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 0, 13},
		{0, 0, 13}, {0, 0, 13}, {3, 3, 0}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {41, 3, 13},
		{0, 3, 13},
	};

	private static final String[] labels = {
		"ｼｽﾃﾑ", "セーブ", "設定変更", "遊び方", "ハイスコア", "ｹﾞｰﾑ終了",
		"続きから", "最初から", "削除する", "建築", "住民", "商品",
		"情報", "惑星", "ｱｲﾃﾑ", "開発", "特殊", "武器", "ｱｰﾏｰ", "技術",
		"ｽﾃｰﾀｽ", "ｽｷﾙ", "ｽｷﾙ", "ﾚﾍﾞﾙ", "体力", "熟練", "労働", "探索",
		"惑星情報", "収支報告", "ﾚﾍﾞﾙｱｯﾌﾟ"
	};

	private static final int[] levelCaps = {
			100, 100, 500, 500, 100, 1000000,
			400, 500, 200, 200, 200, 1000000
	};

	private static final int[] costTable = {
			1, 10, 10000, 800, 50, 1,
			5000, 1000, 1000, 1000, 10, 1
	};

	private static final String[] statusFormats = {
		"最終資金  <0>", "研究ﾎﾟｲﾝﾄ <0>", "交流惑星  <0>個", "開拓達成  <0>% ",
		"親交度    <0>", "小計 <0>P", "技術      <0>", "住民      <0>人",
		"商品      <0>種", "特殊開発  <0>回", "来客      <0>人", "合計 <0>P !!"
	};

	private static final int[] categoryEnds = {6, 12};

	private static final int[] counts = {2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1};

	protected static final String[] menuLabels = {
		"画面", "ｽﾋﾟｰﾄﾞ", "BGM", "効果音", "通貨単位", "画面回転"
	};

	protected static final String[][] optionNames = {
		{"描画優先", "速度優先"},
		{"高速", "普通"},
		{},
		{},
		{"円", "ドル"},
		{"自動", "固定"},
	};

	/**
	 * Each value is n << 16 for n from 6 to 11, the same form as the (2 << 16) | row ids built in
	 * drawList.
	 */
	protected static final int[] keyMasks = {
		393216, 458752, 524288, 589824, 655360, 720896,
	};

	protected static final boolean[] enabledFlags = {
		true, true, false, false, false, false,
	};

	protected static final int[] settingOptionCounts = {2, 2, 6, 6, 2, 2};

	public int countdown;
	public int delayCount;
	public long amount;
	private GameState gameState;
	private KeyInput input;
	private Display2 board;
	private int listCursor;
	private int anchor;
	private int drawStep;
	private int scrollTop;
	private int[] animFrames;
	private String[] itemNames;
	private int animIndex;
	private Panel[] panels;
	private int buttonCount;
	private int[] costValues;
	private int saveStage;
	private String[] descriptions;
	private long[] maxValues;
	private long[] totals;
	private int activeSlot;
	private int[][][] buildGrid;
	private int[] bounds;
	private int animFrame;
	private int frame;
	private int animStep;
	private TextBox chartWidget;
	private int[][] rows;
	private String[] choices;
	private String title;
	private String[] lines;
	private int lineIndex;
	private int lineCount;
	private PageScreen parent;
	private String formatArg;
	private int dataIndex;
	private int[] imageIndex;
	public int cursorY;
	public int cursor2;
	public int kind2;
	public int kind;
	public Unit cursor3;
	public Tile cursor4;
	public Skill item;
	public Mood data;
	public Character assets;
	public int[] coords;
	public Expedition animator;
	public Mission assets2;
	public Table table;
	public Project project;
	public int[] pages;
	public int[] images;
	public int[] entryIds;
	public Vector entries;
	public Vector items;
	public boolean[] checked;
	public Panel panel;
	public int offset = 0;
	public int count = 0;
	public int selected = -1;
	public int lastIndex = -1;
	public boolean active;
	public int screenId;
	private int cursor;
	private int lastX;
	private int height;

	public PageScreen() {
		super(4);
		active = true;
	}

	public PageScreen(int screenId) {
		super(4);
		this.screenId = screenId;
		cursor = 0;
		active = true;
	}

	public PageScreen(int screenId, int lastX, int height) {
		super(4);
		this.screenId = screenId;
		this.lastX = lastX;
		this.height = height;
		cursor = 0;
		active = true;
	}

	public static PageScreen withLevel(int delayCount) {
		PageScreen screen = new PageScreen(12);
		screen.delayCount = delayCount;
		return screen;
	}

	public static PageScreen loadFromTable(int stringId, String manyenParam) {
		GameState st = GameState.getInstance();
		String[] expanded = formatManyenTags(GameState.texts[stringId], manyenParam);
		String tagPrefix = expanded[0];
		String tagSuffix = expanded[1];
		// formatManyenTags yields a template and an optional argument. Without the argument the
		// template is used as is.
		String content = (tagSuffix != null) ? StringUtil.format(tagPrefix, tagSuffix) : tagPrefix;
		String[] fields = StringUtil.split(content, "\t");

		// The first tab field is the kind. -1 falls back to settings value 27, and if that is also
		// -1, to 0.
		int kind2 = Integer.parseInt(fields[0]);
		if (kind2 == -1) kind2 = st.settings.values[27];
		if (kind2 == -1) kind2 = 0;
		Character[] characters = st.characters;

		PageScreen screen = new PageScreen();
		screen.formatArg = tagSuffix;
		screen.screenId = 0;
		screen.lastX = 0;
		screen.height = 0;
		screen.cursor = 0;
		screen.kind = kind2;
		screen.dataIndex = Integer.parseInt(fields[1]);
		// The text needs at least three tab fields (kind, data index, one line), or lines[0] below
		// fails.
		screen.lines = new String[fields.length - 2];
		System.arraycopy(fields, 2, screen.lines, 0, fields.length - 2);
		screen.lineIndex = 0;
		screen.chartWidget = new TextBox();
		screen.chartWidget.setSize(172.0f, 60.0f);
		screen.chartWidget.setDuration(3000);
		screen.chartWidget.setColor(Graphics.rgb(0x25, 0x23, 0x36));
		screen.chartWidget.setAlign(4);
		screen.chartWidget.setText(screen.lines[screen.lineIndex]);
		return screen;
	}

	public static PageScreen fromLines(int kind, String param, String manyenParam) {
		String[] expanded = formatManyenTags(param, manyenParam);
		String tagPrefix = expanded[0];
		String tagSuffix = expanded[1];
		String content = (tagSuffix != null) ? StringUtil.format(tagPrefix, tagSuffix) : tagPrefix;
		PageScreen screen = new PageScreen();
		screen.formatArg = tagSuffix;
		screen.screenId = 0;
		screen.lastX = 0;
		screen.height = 0;
		screen.cursor = 0;
		screen.kind = kind;
		// -1 here, where loadFromTable reads the index from the second field. Every field of this
		// text is a display line.
		screen.dataIndex = -1;
		screen.lines = StringUtil.split(content, "\t");
		screen.lineIndex = 0;
		screen.chartWidget = new TextBox();
		screen.chartWidget.setSize(172.0f, 60.0f);
		screen.chartWidget.setDuration(3000);
		screen.chartWidget.setColor(Graphics.rgb(0x25, 0x23, 0x36));
		screen.chartWidget.setAlign(4);
		screen.chartWidget.setText(screen.lines[screen.lineIndex]);
		return screen;
	}

	private static PageScreen createSecondary(String param, String manyenParam, int value4) {
		PageScreen screen = ofNameAndTitle(param, manyenParam);
		// The screen starts with the cursor on its second entry.
		screen.cursor = 1;
		return screen;
	}

	private void updateWindow(int itemCount, int windowSize) {
		moveCursor(itemCount, windowSize, false);
	}

	/** Moves the cursor on key input and scrolls so that it stays inside the visible window. */
	private void moveCursor(int itemCount, int windowSize, boolean wrap) {
		// Returning on an empty list also keeps the modulo below from dividing by zero.
		if (itemCount <= 0) return;
		// When wrap is true the keys are ignored and only the scroll position is brought back in
		// line with the cursor.
		if (!wrap) {
			if (input.isPressed(131072)) {
				// Adding itemCount first keeps the result non-negative: cursor 0 of 5 items gives
				// (0 - 1 + 5) % 5 = 4, so stepping back from the top wraps to the last item.
				cursor = (cursor - 1 + itemCount) % itemCount;
			} else if (input.isPressed(524288)) {
				cursor = (cursor + 1) % itemCount;
			}
		}
		// Keeps the cursor on the last visible row: with a window of 4 and the cursor at 6,
		// scrollTop becomes 3, showing rows 3 to 6.
		if (cursor >= scrollTop + windowSize) {
			scrollTop = cursor - (windowSize - 1);
		}
		if (cursor < scrollTop) {
			scrollTop = cursor;
		}
	}

	/** Draws the popup list of menu rows, their marks and the cursor arrow. */
	private void drawList(Graphics g, int style) {
		boolean limited = ((IApplication.getProperty("Platform").indexOf("Android 3") != -1) ? 1 : 0) == 1;
		boolean isHeader = IApplication.getInstance().isHighResolution();
		// Rows shrink to 80% on Android 3 platforms without high resolution: rowH is then 25 * 80
		// / 100 = 20 instead of 25.
		int dprRatio = (limited && !isHeader) ? 80 : 100;
		int rowH = (25 * dprRatio) / 100;
		int panelH = rows.length * rowH + 3;
		// style must be 0, 1 or 2, which picks both the width and the chip pair below.
		int panelWidth = (new int[]{83, 75, 42})[style];
		// Shifts the panel left or up by its overflow so it stays on screen at the current
		// translation.
		int px = (g.getTranslateX() + panelWidth > screen.getWidth()) ? (screen.getWidth() - panelWidth - g.getTranslateX()) : 0;
		int py = (g.getTranslateY() + panelH > screen.getHeight()) ? (screen.getHeight() - panelH - g.getTranslateY()) : 0;
		// The panel is drawn at openStep / 3 of its size, so it opens over three frames and is
		// full size at frame 3.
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
		g.fillRect(px + 1, py + 1, (float) (((panelWidth - 2) * openStep) / 3), ((panelH - 2) * openStep) / 3);
		for (int i = 0; i < rows.length; i++) {
			int[] row = rows[i];
			// Clamped to 0..1000, so each row chip grows with the panel: at frame 1 it is 333 /
			// 1000 of its full size.
			int animMs = (1000 * frame) / 3;
			// Each style has two chips, and the second one marks the cursor row.
			int chipIndex = 0 + (style * 2) + ((i == cursor) ? 1 : 0);
			short[] chip = this.gameState.sprites.sheets[27].getFrame(chipIndex);
			GameState.drawStretched(g, px + 1, py + 2 + rowH * i,
					(GameState.clamp(animMs, 0, 1000) * (panelWidth - 2)) / 1000,
					(GameState.clamp(animMs, 0, 1000) * rowH) / 1000,
					this.gameState.sprites.sheets[27], chipIndex, -1, -1,
					(GameState.clamp(animMs, 0, 1000) * chip[2]) / 1000,
					(GameState.clamp(animMs, 0, 1000) * chip[3]) / 1000);
			int textX = px + 10 + ((style == 0) ? 10 : 0);
			int textY = py + 5 + rowH * i;
			int labelX;
			int labelY = textY + 4;
			int iconIndex = 0;
			if (this.screenId == 2) {
				int value = row[0];
				iconIndex = 0;
				// Row ids not listed here keep icon 0.
				iconIndex = (value == 9) ? 0 : iconIndex;
				iconIndex = (value == 13) ? 1 : iconIndex;
				iconIndex = (value == 10) ? 2 : iconIndex;
				iconIndex = (value == 19) ? 3 : iconIndex;
				iconIndex = (value == 15) ? 4 : iconIndex;
				iconIndex = (value == 0) ? 5 : iconIndex;
				iconIndex = (value == 12) ? 19 : iconIndex;
				GameState.drawFitted(g, textX - 16, textY - ((i == cursor) ? 1 : 0), this.gameState.sprites.sheets[15], iconIndex, (19 * dprRatio) / 100, (19 * dprRatio) / 100);
				labelX = panelWidth / 2 + px + 9;
				// The button id puts 2 in the upper 16 bits and the row index in the lower bits.
				Engine.addButton(g, 8, px,  py+ 3  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			}else {if (this.screenId == 16) {
				labelX = textX - 4;
				Engine.addButton(g, 9, px,  py+ 2  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			} else {if (this.screenId == 43) {
				labelX = textX - 6;
				Engine.addButton(g, 9, px,  py+ 2  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			} else {labelX = textX;
				Engine.addButton(g, 9, px,  py+ 2  + rowH * i, panelWidth, rowH, (2 << 16)  | i);
			}
			} }
			labelY += (i == cursor) ? -1 : 0;
			// A row whose second value is 0 gets the dimmer colour.
			if (row[1] == 0) {
				g.setColor(Graphics.rgb(0x68, 0x78, 0x83));
			} else {
				g.setColor(Graphics.rgb(0x04, 0x1e, 0x30));
			}
			if (this.screenId == 2) {
				// row[0] indexes labels, so it must stay below 31. The -2 shift matches the
				// shorter 80% rows.
				g.drawString(labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)), 2);
			}else {if (this.screenId == 43) {
				g.drawStyledString(TextStyle.parse("10,+4,+1"), labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)));
			} else {if (this.screenId == 16) {
				g.drawStyledString(TextStyle.parse(",-2"), labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)));
			} else {g.drawStyledString(TextStyle.parse(",-5"), labels[row[0]], labelX, labelY + (((dprRatio == 100) ? 0 : -2)));
			}
			}
			}if (this.screenId == 2) {
				int bidx = row[0];
				boolean[] markFlags = null;
				markFlags = (bidx == 9) ? this.gameState.buildingFlags : markFlags;
				markFlags = (bidx == 13) ? this.gameState.planetFlags : markFlags;
				markFlags = (bidx == 15) ? this.gameState.developmentFlags : markFlags;
				// Draws a single mark when any flag in the chosen array is set, then stops at the
				// first one.
				if (markFlags != null) {
					int i2 = 0;
					while (true) {
						boolean flag = false;
						boolean flag2 = i2 >= markFlags.length;
						if (flag2) {
							break;
						} else {
							if (markFlags[i2]) flag = true;
							if (flag) {
								this.gameState.sprites.drawMark(g, textX - 19, textY + 6, 0x63);
								break;
							}
						}
						i2++;
					}
				}
			}if (this.screenId == 4) {
				int scope = -1;
				boolean flag1 = false;
				// Row 17 matches only type 3 and row 18 only type 4. Every other row matches types
				// 0 and 2.
				scope = !(row[0] != 17) ? 3 : scope;
				scope = !(row[0] != 18) ? 4 : scope;
				int i1 = 0;
				while (true) {
					flag1 = false;
					boolean flag = i1 >= this.gameState.developmentFlags.length;
					if (flag) {
						break;
					} else {
						if (this.gameState.developmentFlags[i1]) {
							int level = this.gameState.developments[i1].type;
							if (scope == -1 && (level == 0 || level == 2) || scope == level) {
								flag1 = true;
							}
							if (flag1) {
								this.gameState.sprites.drawMark(g, textX + 30 + ((!Device.isCompact()) ? 9 : 0), textY + 6, 0x63);
								break;
							}
						}
					}
					i1++;
				}
			}if ((i == cursor) && GameState.isFocused(this)) {
				int arrowOfs = (style == 2) ? 3 : 0;
				// The arrow goes right of a panel near the left edge and left of one further
				// right. It shifts by 2 pixels every 4 frames.
				if (px < 120) {
					this.gameState.sprites.sheets[0].draw(g, px + 1 + panelWidth + 1 + arrowOfs + (animFrame / 4 % 2) * -2, textY + 8, this.gameState.sprites.drawMode);
				} else {
					this.gameState.sprites.sheets[1].draw(g, px - 2 + (animFrame / 4 % 2) * -2, textY + 8, this.gameState.sprites.drawMode);
				}
			}
		}
	}
}
