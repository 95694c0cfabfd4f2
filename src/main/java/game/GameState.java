package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Vector;

import app.data.Character;
import app.data.GameObject;
import app.data.Item;
import app.data.Location;
import app.data.Mission;
import app.data.Mood;
import app.data.MoveSet;
import app.data.Pattern;
import app.data.Project;
import app.data.Skill;
import app.data.Talent;
import app.data.Tag;
import app.data.Technique;
import app.data.Unit;
import app.game.BaseScreen;
import app.game.Board;
import app.game.MapScreen;
import app.game.PageScreen;
import battle.Battlefield;
import battle.Expedition;
import battle.Formation;
import battle.Tile;
import data.Rumor;
import data.Topic;
import ralrarex.android.io.RecordStore;
import ralrarex.android.sound.SoundEffect;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.SaveRecord;
import ralrarex.android.util.StringUtil;
import ralrarex.config.UrlConfig;

/**
 * The one game state: the save records, the data tables BootForm loads, the sprite sheets,
 * the town and battle lists, and the helpers every screen shares.
 */
public final class GameState {

	//---------------------------------------------------------------------
	// sizes of the SaveRecords (BootForm builds the slot records with them)
	//---------------------------------------------------------------------
	public static final int valueCount = 64;
	public static final int textCount = 24;
	public static final int tableRows = 2;
	public static final int tableCols = 64;
	public static final int extraCount = 4;

	/** soft-key command ids BootForm passes for each of its modes */
	public static final int[] stageParams = { 0 };
	/** soft-key table by command id (setKeyLabels(softKeyLabels[a], softKeyLabels[b])) */
	public static final int[] softKeyLabels = new int[64];
	/** [store][record]: records read before the loading screen (partSprites = [1][4]) */
	public static byte[][][] resourceTable = new byte[2][5][];
	/** part animations that loop from frame 0 / that start on frame 1 */
	public static final int[] resetParts = { 0, 1, 6, 8 };
	public static final int[] enabledParts = {};
	/** the four cells next to a cell: {dx, dy} */
	public static final int[][] neighborOffsets = { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
	/** formation slot in saveRecord.names[placementSlot + 6] */
	public static int placementSlot = 0;
	/** ledger rows (counters[period][0 income / 1 expense][row]); flag 1 income shown, 2 expense shown (the last: the total row) */
	public static final String[] categoryNames = { "観光収入", "報酬", "建設", "維持費", "開発", "雇用", "その他" };
	public static final int[] categoryFlags = { 1, 3, 2, 2, 2, 2, 3, 3 };
	/** talk.txt records */
	public static String[] talkTexts = new String[0];
	/** the store page opened when the trial ends */
	public static String exitUrl;

	private static GameState instance;
	private static final Random rand = new Random();
	private static String errorMessage = "";

	static {
		for (int i = 0; i < softKeyLabels.length; i++) {
			softKeyLabels[i] = i;
		}
	}

	//---------------------------------------------------------------------
	// save records
	//---------------------------------------------------------------------
	/** the current game (year, month, week, time, money in funds[0] …) */
	public SaveRecord vars;
	/** settings, launches, slots in use, best scores, unlocked characters */
	public SaveRecord saveRecord;
	/** message of the last failed saveGame() */
	public String saveError = "";

	//---------------------------------------------------------------------
	// data tables (BootForm)
	//---------------------------------------------------------------------
	public String[] helpPages = new String[0];
	public int[] newsIds = new int[0];
	public String[] newsTitles = new String[0];
	public String[] newsTexts = new String[0];
	public Pattern[] events = new Pattern[0];
	public String[] eventMessages = new String[0];
	public String[] charaLines = new String[0];
	public Character[] characters = new Character[0];
	public Project[] projects = new Project[0];
	public Skill[] skills = new Skill[0];
	public Location[] categories = new Location[0];
	public Tag[] motionSets = new Tag[0];
	public Technique[] technologies = new Technique[0];
	public Mood[] moods = new Mood[0];
	public Talent[] skillDefs = new Talent[0];
	public Unit[] battleFields = new Unit[0];
	public String[] blocks = new String[0];
	public Item[] bullets = new Item[0];
	public MoveSet[] vehicles = new MoveSet[0];
	public Mission[] missions = new Mission[0];
	public Mission[] exploreRoots = new Mission[0];
	public Rumor[] rumors = new Rumor[0];
	public Topic[] topics = new Topic[0];
	public Landmark[] landmarks = new Landmark[0];
	public Species[] species = new Species[0];
	public UnitType[] unitTypes = new UnitType[0];
	public NameTable names = new NameTable();
	/** number of values a battle-field row holds per stat (Unit: baseValues/bonusValues) */
	public String[] statTypes = { "攻撃", "防御", "速度", "体力" };

	//---------------------------------------------------------------------
	// sprite sheets
	//---------------------------------------------------------------------
	public SpriteSet sprites, sprites5, sprites6, sprites9, sprites12, sprites13, sprites14, sprites15, sprites16;
	public SpriteSet sebSprites, partSprites;
	public SpriteSet uiSprites, projectIcons, projectIconsEx, effectSet;
	public SpriteSet iconSet, planetSprites, characterSprites;
	public SpriteSet effectSprites, backgroundSprites, layouts, overlay;
	public Image headerImage;
	public Graphics headerGraphics;
	public int headerKey = -1;
	public long headerTime = -1L;

	//---------------------------------------------------------------------
	// screens
	//---------------------------------------------------------------------
	/** the screen after loading */
	public BaseScreen nextScreen;
	/** the main screen of a running game */
	public BaseScreen player;
	public MapScreen mapScreen;
	public Builder builder = new Builder();

	//---------------------------------------------------------------------
	// town state
	//---------------------------------------------------------------------
	public Battlefield map = new Battlefield();
	public int[] stock = new int[0];
	public boolean[] skillActive = new boolean[0];
	public boolean[] ready = new boolean[0];
	public boolean[] trained = new boolean[0];
	public boolean[] deployed = new boolean[0];
	public boolean[] unlocked = new boolean[0];
	public boolean[] buildable = new boolean[0];
	public boolean[] newFlags = new boolean[0];
	public boolean[] learned = new boolean[128];
	public boolean[] cityFlags = new boolean[0];
	public int[] techLevels = new int[0];
	public int[] buildLimits = new int[0];
	public int[] facilityCounts = new int[0];
	public int[] upgrades = new int[0];
	public int[] routeCosts = new int[0];
	public int[] routeCounts = new int[0];
	public int[] routeWeights = new int[0];
	public boolean[] routeFlags = new boolean[0];
	/** [0 day, 1 month, 2 year][0 income, 1 expense][ledger row; income side 7 visitors, 8 research] */
	public long[][][] counters = new long[3][2][categoryNames.length + 2];
	public StartPoint[] startPoints = new StartPoint[0];
	public Vector expeditions = new Vector();
	public Vector assignments = new Vector();
	public Vector timers = new Vector();
	public Vector graves = new Vector();
	public Vector auras = new Vector();
	public Vector selectedUnits = new Vector();
	public Vector eventQueue = new Vector();
	/** ids of the events already shown */
	private final Vector seenEvents = new Vector();
	public int hoverX = -1, hoverY = -1, hoverState;
	public int currentEventId = -1;
	public int eventActive;
	public int batchMode;
	private int screenMode;
	private int currentStage;

	//---------------------------------------------------------------------
	// battle state
	//---------------------------------------------------------------------
	public Vector units = new Vector();
	public Vector friendlyUnits = new Vector();
	public Vector hostileUnits = new Vector();
	public Vector leftRows = new Vector();
	public Vector rightRows = new Vector();
	public Vector messages = new Vector();
	public Vector projectiles = new Vector();
	public Vector effects = new Vector();
	public int[] sideBudgets = new int[2];
	public int[] slotCounts = new int[0];
	public int expeditionRank;
	public int expeditionDistance;
	public Sounds sounds = new Sounds();

	//---------------------------------------------------------------------
	// small record types only GameState holds
	//---------------------------------------------------------------------
	/** what the build palette chose: MapScreen.startBuild reads it */
	public static final class Builder {
		/** 1 build, 2 demolish, 4 line build, 0 none */
		public int mode;
		public int step;
		/** index into projects, -1 none */
		public int project = -1;

		public void select(int projectIndex) {
			Project p = getInstance().projects[projectIndex];
			this.project = projectIndex;
			this.mode = p.hasFlag(16384) && p.id != 46 ? 4 : 1;
		}

		public void cancel() {
			this.project = -1;
			this.mode = 2;
			this.step = 0;
		}
	}

	/** an expedition start point */
	public static final class StartPoint {
		public String name;
		public int percent;
		public int recruitCount;

		public StartPoint(String name, int percent) {
			this.name = name;
			this.percent = percent;
		}
	}

	/** a marked cell whose script runs when an expedition reaches its area */
	public static final class Landmark {
		public int kind, x, y;
		public int[][] script = new int[0][];
	}

	/** the kind of a unit met in battle: a character (speciesId = character index) */
	public static final class Species {
		public String name = "";
		public int id;

		/** captured = the character has joined the town */
		public boolean isCaptured() {
			return getInstance().characters[id].isResident();
		}
	}

	/** hit points of a building kind under attack: the project's level, as its progress bar */
	public static final class UnitType {
		public int baseHp;
	}

	/** names of the map's areas by area index */
	public static final class NameTable {
		public String getName(int index) {
			Battlefield map = getInstance().map;
			int cols = map.areaNames.length > 0 ? map.areaNames[0].length : 0;
			if (cols == 0 || index < 0 || index / cols >= map.areaNames.length) {
				return "";
			}
			return map.areaNames[index / cols][index % cols];
		}
	}

	/** the two sound channels (0 music, 1 effects) */
	public static final class Sounds {
		public SoundEffect[] channels = { new SoundEffect(), new SoundEffect() };
	}

	private GameState() {
		exitUrl = UrlConfig.portalUrl;
		try {
			resourceTable[1][4] = RecordStore.readRecord(1, 4);
		} catch (IOException e) {
			errorMessage = e.getMessage();
		}
	}

	public static GameState getInstance() {
		if (instance == null) {
			instance = new GameState();
		}
		return instance;
	}

	//=====================================================================
	// static helpers
	//=====================================================================

	/** "1,2,3" -> {1,2,3}; "" or null -> {} */
	public static int[] parseInts(String s) {
		if (s == null || s.trim().length() == 0) {
			return new int[0];
		}
		String[] cells = StringUtil.split(s.trim(), ",");
		int[] out = new int[cells.length];
		for (int i = 0; i < cells.length; i++) {
			out[i] = Integer.parseInt(cells[i].trim());
		}
		return out;
	}

	/** "1,2&3,4" -> {{1,2},{3,4}}; "" or null -> {} */
	public static int[][] parseTable(String s) {
		if (s == null || s.trim().length() == 0) {
			return new int[0][];
		}
		String[] rows = StringUtil.split(s.trim(), "&");
		int[][] out = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			out[i] = parseInts(rows[i]);
		}
		return out;
	}

	/**
	 * Puts the rows of a loaded table in id order (rows whose id comes from a column may be listed
	 * in any order). The result has the runtime type of the given array; key names the table.
	 */
	public static Object[] reorder(Object[] arr, int key) {
		Object[] out = (Object[]) Array.newInstance(arr.getClass().getComponentType(), arr.length);
		System.arraycopy(arr, 0, out, 0, arr.length);
		// stable insertion sort by id
		for (int i = 1; i < out.length; i++) {
			Object o = out[i];
			int id = idOf(o);
			int j = i - 1;
			while (j >= 0 && idOf(out[j]) > id) {
				out[j + 1] = out[j];
				j--;
			}
			out[j + 1] = o;
		}
		return out;
	}

	private static int idOf(Object o) {
		return o instanceof GameObject ? ((GameObject) o).id : 0;
	}

	/** the lower bound wins when the upper one lies below it */
	public static int clamp(int v, int lo, int hi) {
		return v > hi ? Math.max(lo, hi) : (v < lo ? lo : v);
	}

	public static long clamp(long v, long lo, long hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static long min(long a, long b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	/** 0 .. n-1 (0 when n <= 0) */
	public static int random(int n) {
		return n <= 0 ? 0 : rand.nextInt(n);
	}

	/** 1234567 -> "1,234,567" */
	public static String formatNumber(long value) {
		String digits = String.valueOf(Math.abs(value));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0) {
				sb.append(',');
			}
			sb.append(digits.charAt(i));
		}
		return value < 0 ? "-" + sb.toString() : sb.toString();
	}

	/** Vector of Integer (or int[] {id, …}) -> int[] */
	public static int[] toIntArray(Vector v) {
		int[] out = new int[v.size()];
		for (int i = 0; i < out.length; i++) {
			Object o = v.elementAt(i);
			out[i] = o instanceof Integer ? ((Integer) o).intValue() : ((int[]) o)[0];
		}
		return out;
	}

	public static int indexOf(int[] arr, int value) {
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/** value as a percentage of total, 0..100 */
	public static int percent(int value, int total) {
		return total <= 0 ? 0 : clamp(value * 100 / total, 0, 100);
	}

	/** level shown to the player: stored value + offset (levels count from 1 when offset is 1) */
	public static int toDisplayValue(int value, int offset) {
		return value + offset;
	}

	/** month 0..11 -> frame of the month sprite */
	public static int monthFrame(int month) {
		return month % 12;
	}

	/** number of resources a unit carries (one bit per resource) */
	public static int getItemCount(int carried) {
		return Integer.bitCount(carried);
	}

	/** start of a background repeated every 240 px: v wrapped into (base - 240, base], so the first copy covers base */
	public static int wrapCoordinate(int v, int base) {
		int r = (v - base) % 240;
		return base + (r > 0 ? r - 240 : r);
	}

	/** world pixel of a cell's top-left corner (cells are 40x20 diamonds) */
	public static int cellX(int col, int row) {
		return (col - row) * 20;
	}

	public static int cellY(int col, int row) {
		return (col + row) * 10;
	}

	/** true when the screen is the top of the stack (it takes the input) */
	public static boolean isFocused(BaseScreen screen) {
		return Board.getInstance().getTop() == screen;
	}

	/** the soft key with this command, or the key mask, was pressed this frame */
	public static boolean isCommandOrKey(int command, int keyMask) {
		return getInstance().isPressed(command) || Input.getInstance().isPressed(keyMask);
	}

	/** asks for the screens to be drawn again; a menu page returns it from update() */
	public static boolean refreshMenu() {
		Board.getInstance().refresh();
		return true;
	}

	/** after a day: every screen is drawn again */
	public static void refreshAll() {
		refreshMenu();
	}

	public static String getErrorMessage() {
		return errorMessage;
	}

	//=====================================================================
	// sprites
	//=====================================================================

	/** points the named sheets at the sets BootForm loaded (call once after loading) */
	public void bindSprites() throws IOException {
		uiSprites = sprites5;
		projectIcons = sprites6;
		projectIconsEx = sprites15;
		effectSet = sprites9;
		iconSet = sprites12;
		planetSprites = sprites13;
		characterSprites = sprites14;
		effectSprites = sprites16;
		backgroundSprites = sprites16;
		if (layouts == null) {
			layouts = new SpriteSet();
			layouts.load(RecordStore.readRecord(1, 8));
		}
	}

	//=====================================================================
	// save data
	//=====================================================================

	/** reads the system record of store 0; false when there is none */
	public boolean hasSaveData() {
		if (!RecordStore.hasRecord(0, 0)) {
			return false;
		}
		try {
			SaveRecord r = newRecord();
			r.read(RecordStore.readRecord(0, 0));
			saveRecord = r;
			applyVolumes();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** a fresh system record: no slots, 30 launches, nothing unlocked */
	public void initSaveData() {
		saveRecord = newRecord();
		saveRecord.values[0] = 111;
		saveRecord.values[5] = 30;
		saveRecord.values[6] = -1;
		saveRecord.values[7] = -1;
		saveRecord.values[18] = -1;
	}

	/** writes the system record */
	public void save() throws IOException {
		RecordStore.writeRecord(0, 0, saveRecord.write());
	}

	/**
	 * Writes the current game: vars to slot record 1 (BootForm reads it as a SaveRecord); the item,
	 * project and technology arrays, the events seen, the map, the characters, the planets and the
	 * expeditions to record 3.
	 */
	public void saveGame() {
		try {
			RecordStore.writeRecord(0, 1, vars.write());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			writeInts(out, stock);
			writeFlags(out, skillActive);
			writeFlags(out, ready);
			writeFlags(out, trained);
			writeFlags(out, unlocked);
			writeFlags(out, newFlags);
			writeInts(out, techLevels);
			writeInts(out, buildLimits);
			out.writeInt(seenEvents.size());
			for (int i = 0; i < seenEvents.size(); i++) {
				out.writeInt(((Integer) seenEvents.elementAt(i)).intValue());
			}
			map.write(out);
			for (int i = 0; i < characters.length; i++) {
				characters[i].writeTo(out);
			}
			for (int i = 0; i < moods.length; i++) {
				moods[i].writeTo(out);
			}
			out.writeInt(expeditions.size());
			for (int i = 0; i < expeditions.size(); i++) {
				((Expedition) expeditions.elementAt(i)).save(out);
			}
			// what the missions have come to: explored share, outcomes (recruits), events seen
			for (int i = 0; i < missions.length; i++) {
				out.writeLong(missions[i].elapsed);
				out.writeInt(missions[i].score);
				out.writeBoolean(missions[i].finished);
			}
			out.flush();
			RecordStore.writeRecord(0, 3, bytes.toByteArray());
			saveRecord.values[6] = 0;
			save();
			saveError = "";
		} catch (IOException e) {
			saveError = String.valueOf(e.getMessage());
		}
	}

	/** writes both records (the game and the system) */
	public void autoSave() {
		saveGame();
	}

	/** page 16's answer: 0 (or -1) continue the save, 1 new game over it, 2 erase it and start new */
	public void startGame(int choice) {
		if (choice <= 0 && saveRecord.values[6] != -1) {
			try {
				loadGame(RecordStore.readRecord(0, 1), RecordStore.readRecord(0, 3));
				return;
			} catch (IOException e) {
				errorMessage = e.getMessage();
			}
		}
		if (choice == 2) {
			RecordStore.deleteRecord(0, 1);
			RecordStore.deleteRecord(0, 3);
			saveRecord.values[6] = -1;
			try {
				save();
			} catch (IOException e) {
				errorMessage = e.getMessage();
			}
		}
		newGame();
	}

	private void loadGame(byte[] slot, byte[] world) throws IOException {
		newGame();
		vars.read(slot);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(world));
		readInts(in, stock);
		readFlags(in, skillActive);
		readFlags(in, ready);
		readFlags(in, trained);
		readFlags(in, unlocked);
		readFlags(in, newFlags);
		readInts(in, techLevels);
		readInts(in, buildLimits);
		seenEvents.removeAllElements();
		for (int n = in.readInt(); n > 0; n--) {
			seenEvents.addElement(new Integer(in.readInt()));
		}
		map.read(in);
		for (int i = 0; i < characters.length; i++) {
			characters[i].readFrom(in);
		}
		for (int i = 0; i < moods.length; i++) {
			moods[i].readFrom(in);
		}
		for (int n = in.readInt(); n > 0; n--) {
			Expedition e = new Expedition();
			e.load(in);
			expeditions.addElement(e);
		}
		for (int i = 0; i < missions.length; i++) {
			missions[i].elapsed = in.readLong();
			missions[i].score = in.readInt();
			missions[i].finished = in.readBoolean();
		}
		placeResidents();
		// what can be built: the projects whose rules hold
		refresh(false);
	}

	/** a new town: year 0, money, the land of blocks.txt, the residents of the unlocked characters */
	private void newGame() {
		vars = newRecord();
		vars.funds[0] = 3000;
		vars.values[20] = -1;
		vars.values[22] = 60;
		vars.values[23] = 100;
		vars.values[36] = 1;
		// the members an expedition takes at most (Mission.getGoalStage for a goal of 0)
		vars.values[12] = 4;
		vars.names[0] = localize("わたしの町");
		int items = skills.length;
		stock = new int[items];
		skillActive = new boolean[items];
		ready = new boolean[items];
		trained = new boolean[items];
		// weapons and armour can be developed once known (owned): one array with skillActive
		deployed = skillActive;
		int n = projects.length;
		unlocked = new boolean[n];
		buildable = new boolean[n];
		buildLimits = new int[n];
		facilityCounts = new int[n];
		upgrades = new int[n];
		for (int i = 0; i < n; i++) {
			buildLimits[i] = projects[i].maxCount < 0 ? Integer.MAX_VALUE : projects[i].maxCount;
			unlocked[i] = projects[i].turns >= 0;
			buildable[i] = unlocked[i];
		}
		newFlags = new boolean[moods.length];
		cityFlags = new boolean[n];
		techLevels = new int[technologies.length];
		// the first technology is known from the start (page 22 lists the known ones)
		if (techLevels.length > 0) {
			techLevels[0] = 1;
		}
		routeCosts = new int[moods.length];
		routeCounts = new int[moods.length];
		routeWeights = new int[moods.length];
		routeFlags = new boolean[moods.length];
		counters = new long[3][2][categoryNames.length + 2];
		rumors = new Rumor[characters.length];
		for (int i = 0; i < rumors.length; i++) {
			rumors[i] = new Rumor();
		}
		species = new Species[characters.length];
		for (int i = 0; i < species.length; i++) {
			species[i] = new Species();
			species[i].name = characters[i].name;
			species[i].id = i;
		}
		unitTypes = new UnitType[n];
		for (int i = 0; i < n; i++) {
			unitTypes[i] = new UnitType();
			unitTypes[i].baseHp = projects[i].level;
		}
		topics = new Topic[missions.length];
		for (int i = 0; i < topics.length; i++) {
			topics[i] = new Topic();
			topics[i].maxLevel = 5;
		}
		startPoints = new StartPoint[] { new StartPoint(localize("宇宙港"), 0), new StartPoint(localize("中継地点"), 50) };
		seenEvents.removeAllElements();
		eventQueue.removeAllElements();
		expeditions.removeAllElements();
		assignments.removeAllElements();
		timers.removeAllElements();
		graves.removeAllElements();
		auras.removeAllElements();
		// the characters unlocked at the start (flag 1) live in the town (status 3, free)
		for (int i = 0; i < characters.length; i++) {
			if (characters[i].hasFlag(1)) {
				characters[i].setStatus(3);
			}
		}
		map = new Battlefield();
		map.load(blocks);
		int[] centre = cellToWorld(map.getCols() / 2, map.getRows() / 2);
		vars.values[14] = centre[0];
		vars.values[15] = centre[1];
		placeResidents();
		refresh(false);
	}

	/** a unit for every resident (status 3 or 4, Character.isResident), in a house or the map's middle */
	private void placeResidents() {
		units = new Vector();
		for (int i = 0; i < characters.length; i++) {
			if (!characters[i].isResident()) {
				continue;
			}
			battle.Unit unit = new battle.Unit(0, characters[i].id);
			Tile tile = homeFor(i);
			if (tile != null) {
				unit.homeTile = tile;
				unit.posX = tile.screenX + 20;
				unit.posY = tile.screenY + 10;
				tile.residents.addElement(unit);
			}
			units.addElement(unit);
		}
	}

	/** the i-th house, or a land cell in the middle of the map */
	private Tile homeFor(int i) {
		Tile[] houses = map.findTiles(32768);
		if (houses.length > 0) {
			return houses[i % houses.length];
		}
		return map.getCols() == 0 ? null : map.getTile(map.getCols() / 2, map.getRows() / 2);
	}

	private static String localize(String s) {
		return ralrarex.android.util.Lang.get(s);
	}

	private static SaveRecord newRecord() {
		return new SaveRecord(valueCount, textCount, tableRows, tableCols, extraCount);
	}

	private static void writeInts(DataOutputStream out, int[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	private static void writeFlags(DataOutputStream out, boolean[] a) throws IOException {
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeBoolean(a[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] a) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			int v = in.readInt();
			if (i < a.length) {
				a[i] = v;
			}
		}
	}

	private static void readFlags(DataInputStream in, boolean[] a) throws IOException {
		int n = in.readInt();
		for (int i = 0; i < n; i++) {
			boolean v = in.readBoolean();
			if (i < a.length) {
				a[i] = v;
			}
		}
	}

	/**
	 * Settings kept in the system record (page 8): key 0x60000..0xB0000 = screen, speed, BGM, sound effects,
	 * currency unit, rotation -> saveRecord.values[settingSlots[(key >> 16) - 6]]. Rotation is values[18]
	 * (MapScreen passes it to overlay.apply; -1 = free).
	 */
	private static final int[] settingSlots = { 20, 21, 22, 23, 19, 18 };

	public int getPropertyValue(int key, int dflt) {
		return saveRecord.values[settingSlots[(key >> 16) - 6]];
	}

	/** Other keys are no setting: a tap outside every touch area sets key 0 (Board.deliver). */
	public void setPropertyValue(int key, int value) {
		int i = (key >> 16) - 6;
		if (i >= 0 && i < settingSlots.length) {
			saveRecord.values[settingSlots[i]] = value;
		}
		applyVolumes();
	}

	/** the BGM and 効果音 settings of page 8 are the volumes of the channels (0 music, 1 effects) */
	private void applyVolumes() {
		sounds.channels[0].volume = saveRecord.values[22];
		sounds.channels[1].volume = saveRecord.values[23];
	}

	public long getHighScore() {
		return saveRecord.funds[0];
	}

	public void setHighScore(long score) {
		saveRecord.funds[0] = score;
	}

	//=====================================================================
	// licence
	//=====================================================================

	/**
	 * Asks the licence server; returns its answer. A refusal (an HTTP status other than 200)
	 * throws, and its message is kept for getErrorMessage().
	 */
	public byte[] authenticate(String user, String key) throws IOException {
		String base = UrlConfig.licenseUrl();
		URL url = new URL(base + (base.indexOf('?') < 0 ? "?" : "&") + "user=" + user + "&key=" + key);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			int status = con.getResponseCode();
			InputStream in = status == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[1024];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			if (status != HttpURLConnection.HTTP_OK) {
				errorMessage = "認証に失敗しました [" + status + "] " + new String(body.toByteArray(), "UTF-8").trim();
				throw new IOException(errorMessage);
			}
			return body.toByteArray();
		} catch (IOException e) {
			if (!errorMessage.equals(e.getMessage())) {
				errorMessage = "認証に失敗しました " + e.getMessage();
			}
			throw e;
		} finally {
			con.disconnect();
		}
	}

	//=====================================================================
	// input
	//=====================================================================

	/** the soft key labels shown when this frame's keys were pressed (Board sets them each frame) */
	public int shownLeftKey, shownRightKey;

	/** the soft key showing this command was pressed (left key SOFT1, right key SOFT2) */
	public boolean isPressed(int command) {
		Input in = Input.getInstance();
		return (in.isPressed(Input.SOFT1) && shownLeftKey == softKeyLabels[command])
				|| (in.isPressed(Input.SOFT2) && shownRightKey == softKeyLabels[command]);
	}

	//=====================================================================
	// money, points, ledger
	//=====================================================================

	public void spendGold(int amount) {
		vars.funds[0] -= amount;
	}

	public void earn(int amount) {
		vars.funds[0] += amount;
	}

	public void gainPoints(int points) {
		vars.values[19] += points;
		recordStat(0, 8, points);
	}

	public void spendPoints(int points) {
		vars.values[19] -= points;
	}

	/** adds to the day, month and year ledgers: side 0 income / 1 expense */
	public void recordStat(int side, int category, int amount) {
		for (int p = 0; p < counters.length; p++) {
			counters[p][side][category] += amount;
		}
	}

	/** upkeep of every building on the map, per month (万) */
	public int getMonthlyUpkeep() {
		int sum = 0;
		for (int r = 0; r < map.getRows(); r++) {
			for (int c = 0; c < map.getCols(); c++) {
				sum += map.tiles[r][c].getUpkeep();
			}
		}
		return sum;
	}

	/** share of the items that have been developed, 0..100 */
	public int getDevelopmentRate() {
		int done = 0;
		for (int i = 0; i < skillActive.length; i++) {
			if (skillActive[i]) {
				done++;
			}
		}
		return percent(done, skillActive.length);
	}

	/** progress of the item in development (vars.values[21] of 600 frames), 0..100 */
	public int getPercent() {
		return percent(vars.values[21], 600);
	}

	/** an item found becomes owned; isNew also marks it new (ready), as setReady does */
	public void setOwned(int id, boolean isNew) {
		skillActive[id] = true;
		ready[id] |= isNew;
	}

	public void setReady(int id, boolean flag) {
		ready[id] = flag;
		// an item marked new (found) can be developed from then on
		trained[id] |= flag;
	}

	/** an item's development finished (active = false) or restarted */
	public void setSkillState(int id, boolean active) {
		skillActive[id] = !active;
		ready[id] = !active;
	}

	//=====================================================================
	// time
	//=====================================================================

	/** days since the start (4 weeks a month, 12 months a year) */
	public int getElapsedDays() {
		return (vars.values[0] * 12 + vars.values[1]) * 4 + vars.values[2];
	}

	/** after a day: the map's derived state, what can be built, then (all) the cells' positions */
	public void refresh(boolean all) {
		map.recalculate();
		map.updateRoutes();
		for (int i = 0; i < buildable.length; i++) {
			buildable[i] = unlocked[i] && meetsConditions(projects[i].rules);
		}
		if (all) {
			map.refreshTiles();
		}
	}

	/**
	 * Rolls for a town event: one of the patterns with conditions (upper grid) that has not been
	 * seen and whose conditions hold; it is shown and its lower grid runs. Patterns without
	 * conditions are raised by the code only.
	 */
	public boolean tryRoll(boolean show, boolean apply) {
		Vector candidates = new Vector();
		for (int i = 0; i < events.length; i++) {
			Pattern p = events[i];
			if (p.upper.length > 0 && !hasEvent(p.id) && meetsConditions(p.upper)) {
				candidates.addElement(p);
			}
		}
		if (candidates.size() == 0) {
			return false;
		}
		Pattern p = (Pattern) candidates.elementAt(random(candidates.size()));
		if (show) {
			showEvent(p.id, vars.names[0]);
		} else if (apply) {
			runScript(p.lower, true, vars.names[0], 0);
		}
		return true;
	}

	//=====================================================================
	// events and messages
	//=====================================================================

	/**
	 * raises event id: remembers it, runs its lower grid (the pages that opens come after the
	 * talk) and opens its talk page (events.txt row: talk record)
	 */
	public void showEvent(int id, String args) {
		if (!hasEvent(id)) {
			seenEvents.addElement(new Integer(id));
		}
		for (int i = 0; i < events.length; i++) {
			if (events[i].id == id) {
				runScript(events[i].lower, false, args, 0);
				Board.getInstance().showPage(null, PageScreen.loadFromTable(events[i].count, args), false);
				return;
			}
		}
	}

	public boolean hasEvent(int id) {
		return seenEvents.contains(new Integer(id));
	}

	/** the event is done: it leaves the queue */
	public void closeEvent(int id) {
		eventQueue.removeElement(new Integer(id));
	}

	/** a line of the town log (kind 0 = news) */
	public void showMessage(int kind, String text) {
		messages.addElement(text);
	}

	/** battle result line: 13 won, 14 lost */
	public void showMessage(int id) {
		showMessage(0, id < eventMessages.length ? eventMessages[id] : String.valueOf(id));
	}

	/** a message box on top of everything (fatal = it ends on the page) */
	public void showMessage(String text, boolean fatal) {
		Board.getInstance().showPage(null, PageScreen.ofName(text), false);
	}

	/** a hint line in the town log (speaker, text, ticks, x, y, flags) */
	public void showHint(int speaker, String text, int ticks, int x, int y, int flags) {
		showMessage(speaker, text);
	}

	/** a page's animation step: its sound effect */
	public void trigger(int step) {
		sounds.channels[1].play();
	}

	/** all the rows hold (row = {code, a, b}: 0 money >= a, 1 event a seen, 2 project a built, 3 item a owned, 4 tech a >= b, 5 year >= a) */
	public boolean meetsConditions(int[][] rows) {
		for (int i = 0; i < rows.length; i++) {
			int[] r = rows[i];
			if (r.length == 0) {
				continue;
			}
			boolean ok;
			switch (r[0]) {
			case 0:
				ok = vars.funds[0] >= r[1];
				break;
			case 1:
				ok = hasEvent(r[1]);
				break;
			case 2:
				ok = r[1] < map.itemLists.length && map.itemLists[r[1]].size() > 0;
				break;
			case 3:
				ok = r[1] < skillActive.length && skillActive[r[1]];
				break;
			case 4:
				ok = r[1] < techLevels.length && techLevels[r[1]] >= r[2];
				break;
			case 5:
				ok = vars.values[0] >= r[1];
				break;
			default:
				ok = true;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs a script (rows {code, a, b}): 0 money +a, 1 points +a, 2 item a +b, 3 event a,
	 * 4 unlock project a, 5 karma +a, 6 message; pages: 7 event pictures of eventMessages[a],
	 * 8 newsletter a, 9 project a can be built (41), 10 planet a can be explored (42),
	 * 11 item a as the planet level reward (46), 12 flags a set in vars.values[18] (8: the technology menu, 16: expeditions from a base),
	 * 13 planet a befriended (its win script).
	 * quiet = no event pages.
	 */
	public void runScript(int[][] script, boolean quiet, String args, int base) {
		PageScreen page;
		for (int i = 0; i < script.length; i++) {
			int[] r = script[i];
			if (r.length < 2) {
				continue;
			}
			switch (r[0]) {
			case 0:
				earn(r[1] + base);
				recordStat(0, 1, r[1] + base);
				break;
			case 1:
				gainPoints(r[1]);
				break;
			case 2:
				stock[r[1]] += r.length > 2 ? r[2] : 1;
				break;
			case 3:
				if (!quiet) {
					showEvent(r[1], args);
				}
				break;
			case 4:
				unlocked[r[1]] = true;
				break;
			case 5:
				vars.values[26] += r[1];
				break;
			case 6:
				if (r[1] < eventMessages.length) {
					showMessage(0, eventMessages[r[1]]);
				}
				break;
			case 7:
				Board.getInstance().showPage(null, PageScreen.fromText(eventMessages[r[1]], null), false);
				break;
			case 8:
				Board.getInstance().showPage(null, PageScreen.createWindow(r[1], args), false);
				break;
			case 9:
				unlocked[r[1]] = true;
				buildable[r[1]] = meetsConditions(projects[r[1]].rules);
				facilityCounts[r[1]]++;
				page = new PageScreen(41);
				page.project = projects[r[1]];
				Board.getInstance().showPage(null, page, false);
				break;
			case 10:
				// a new planet can be explored: it is listed on page 30 (pirates there until beaten)
				moods[r[1]].mode = max(moods[r[1]].mode, 1);
				newFlags[r[1]] = true;
				page = new PageScreen(42);
				page.planet = moods[r[1]];
				Board.getInstance().showPage(null, page, false);
				break;
			case 11:
				stock[r[1]]++;
				page = new PageScreen(46);
				page.item = skills[r[1]];
				Board.getInstance().showPage(null, page, false);
				break;
			case 12:
				vars.values[18] |= r[1];
				break;
			case 13:
				// the planet's pirates are beaten: it is befriended
				moods[r[1]].mode = 2;
				break;
			}
		}
	}

	/** what happens when the wait for a town ends: its event runs */
	public void enterTown(Mission town, boolean show, String label, int state) {
		if (town == null) {
			return;
		}
		town.elapsed = state;
		if (show) {
			showMessage(0, label.length() > 0 ? label : town.getTitle());
		}
	}

	public Mission findTown(int id) {
		return findMission(0, id);
	}

	public void flush() {
		eventQueue.removeAllElements();
	}

	/** 12 = the event screen, else the map's mode */
	public void setScreen(int mode) {
		screenMode = mode;
	}

	public int getCurrentMode() {
		return mapScreen != null ? mapScreen.mode : screenMode;
	}

	public void updateCursor() {
		hoverX = vars.values[14];
		hoverY = vars.values[15];
	}

	//=====================================================================
	// missions and expeditions
	//=====================================================================

	/** the root mission of this kind (target) whose kind field is id */
	public Mission findMission(int target, int id) {
		for (int i = 0; i < missions.length; i++) {
			Mission m = missions[i];
			if (m.parent == null && m.target == target && m.kind == id) {
				return m;
			}
		}
		return null;
	}

	/** the mission of this target for the area (x, y), in 3x3-tile blocks */
	public Mission findMissionAt(int target, int x, int y) {
		return findMission(target, areaIndex(x, y));
	}

	public int getCurrentStage() {
		return currentStage;
	}

	public void setCurrentStage(int stage) {
		currentStage = stage;
	}

	/** the battle of this stage: a fresh board */
	public void loadStage(int stage) {
		currentStage = stage;
		leftRows.removeAllElements();
		rightRows.removeAllElements();
		projectiles.removeAllElements();
		messages.removeAllElements();
		effects.removeAllElements();
	}

	/** an expedition to a planet: the members board the ship at the space port */
	public void dispatchTo(Mood planet, int[] members, long time) {
		Tile[] ports = map.findTiles(1048576);
		Tile port = ports.length > 0 ? ports[0] : map.getTile(map.getCols() / 2, map.getRows() / 2);
		startExpedition(1, planet.id, port, members, time, 10);
	}

	/** an expedition to the building on a cell (missions of target 2, by project id) */
	public void dispatchToTile(int col, int row, int[] members, long time) {
		Tile tile = map.getTile(col, row);
		startExpedition(2, tile.getCellType(), tile, members, time, 13);
	}

	/** an expedition into an area of the map (missions of target 1, by area index) */
	public void dispatchToPoint(int ax, int ay, int[] members, long time) {
		startExpedition(0, areaIndex(ax, ay), map.tileAt(ax, ay), members, time, 13);
	}

	/** phase 0 area, 1 planet, 2 building (Expedition.getMission); units walk to tile and take state */
	private void startExpedition(int phase, int destination, Tile tile, int[] members, long time, int state) {
		Expedition e = new Expedition();
		e.mode = 1;
		e.phase = phase;
		e.destination = destination;
		e.progress = time;
		e.areaX = tile.col / 3;
		e.areaY = tile.row / 3;
		e.leader = members.length > 0 ? members[0] : -1;
		for (int i = 0; i < members.length; i++) {
			// the departure cost page 37 asks for (as dialog 102 charges to go on)
			spendGold(characters[members[i]].getRequiredGold());
			recordStat(1, 1, characters[members[i]].getRequiredGold());
			e.members.addElement(new Integer(members[i]));
			battle.Unit u = findUnit(members[i]);
			if (u != null) {
				u.moveTo(0, tile.col, tile.row, i * 3, state);
			}
		}
		// the checkpoints where an untimed event is rolled, laid out as MapScreen does when an
		// expedition goes on (dialog 102)
		e.timestamp = time;
		long t = time;
		while (e.logs.size() < 4) {
			t = e.getScore() * Expedition.computeReturnTime() + t;
			if (t >= e.getMission().getTotalTime()) {
				break;
			}
			e.logs.addElement(new Long(t));
		}
		expeditions.addElement(e);
	}

	/** index of the area (ax, ay): row-major over map.areaNames */
	private int areaIndex(int ax, int ay) {
		int cols = map.areaNames.length > 0 ? map.areaNames[0].length : 1;
		return ay * cols + ax;
	}

	/**
	 * every member is aboard: the ship lifts off from the space port (vars.values[10] 1; [4], [5]
	 * its place, [6] its height and [7] its climb, all times 10000; [9] counts the ticks)
	 */
	public void finishSetup() {
		Tile port = (Tile) map.itemLists[12].firstElement();
		vars.values[4] = port.screenX * 10000;
		vars.values[5] = port.screenY * 10000;
		vars.values[6] = 0;
		vars.values[7] = 3000;
		vars.values[9] = 0;
		vars.values[10] = 1;
	}

	/** the expedition turns for home: the ship comes down out of the sky (3), lands (4) and the members come out after [8] ticks */
	public void beginReturn() {
		vars.values[6] = vars.values[5] + 1200000;
		vars.values[7] = -30000;
		vars.values[8] = 20;
		vars.values[10] = 3;
	}

	//=====================================================================
	// units and formations
	//=====================================================================

	/** the resident unit of character id */
	public battle.Unit findUnit(int id) {
		for (int i = 0; i < units.size(); i++) {
			battle.Unit u = (battle.Unit) units.elementAt(i);
			if (u.side == 0 && u.unitIndex == id) {
				return u;
			}
		}
		return null;
	}

	/** the unit of a list with this index */
	public battle.Unit getUnitById(int id, Vector list) {
		for (int i = 0; i < list.size(); i++) {
			battle.Unit u = (battle.Unit) list.elementAt(i);
			if (u.unitIndex == id) {
				return u;
			}
		}
		return null;
	}

	/** a unit whose cell (the one it went to, else its home/work cell) is (col, row) and whose state is lo..hi, or null */
	public battle.Unit findUnit(int col, int row, int lo, int hi) {
		for (int i = 0; i < units.size(); i++) {
			battle.Unit u = (battle.Unit) units.elementAt(i);
			Tile t = u.targetTile != null ? u.targetTile : u.homeTile;
			if (t != null && t.col == col && t.row == row && u.state >= lo && u.state <= hi) {
				return u;
			}
		}
		return null;
	}

	public battle.Unit findUnitAt(Tile tile) {
		return tile.residents.size() > 0 ? (battle.Unit) tile.residents.firstElement() : null;
	}

	public int getUnitCount() {
		return units.size();
	}

	/** the formation of this side in this column (row = the lane, 0 front) */
	public Formation findFormation(int side, int row, int column) {
		Vector rows = side == 0 ? leftRows : rightRows;
		for (int i = 0; i < rows.size(); i++) {
			Formation f = (Formation) rows.elementAt(i);
			if (f.column == column && f.row == row) {
				return f;
			}
		}
		return null;
	}

	/** the members of from join to */
	public void moveUnits(Formation from, Formation to) {
		for (int i = 0; i < from.slots.size(); i++) {
			battle.Unit u = (battle.Unit) from.slots.elementAt(i);
			u.squad = to;
			to.slots.addElement(u);
		}
		from.slots.removeAllElements();
		(from.side == 0 ? leftRows : rightRows).removeElement(from);
	}

	/** the units of a list dealt into n columns in turn (column i % n); columns may stay empty */
	public Vector[] splitByColumn(Vector units, int n) {
		Vector[] out = new Vector[n];
		for (int i = 0; i < n; i++) {
			out[i] = new Vector();
		}
		for (int i = 0; i < units.size(); i++) {
			out[i % n].addElement(units.elementAt(i));
		}
		return out;
	}

	/** a fighter's defence: its armour's defence value (Character.getDefenseWith of the secondary item, 0 without) */
	public int getDefense(Character c) {
		return c.getDefenseWith(c.secondaryItem);
	}

	/** the foes of each kind that every flag-1 battle field holds on this floor: 3, one more a floor, the kinds in turn */
	public int[] lookupValues(int floor) {
		int[] v = new int[statTypes.length];
		for (int i = 0; i < 3 + floor; i++) {
			v[i % v.length]++;
		}
		return v;
	}

	/** a battle mark: effectSet sprite at (x, y), depth z, following unit owner (-1 = none) */
	public void addMarker(int owner, int x, int y, int sprite, int z) {
		effects.addElement(new int[] { 5, x, y, sprite, 0, owner, z });
	}

	//=====================================================================
	// map queries
	//=====================================================================

	/** world pixel -> cell {col, row} (the inverse of cellX/cellY for the 40x20 diamond) */
	public int[] toCell(int x, int y) {
		int col = Math.floorDiv(x + 2 * y - 20, 40);
		int row = Math.floorDiv(2 * y - x + 20, 40);
		return new int[] { col, row };
	}

	/** cell -> world pixel of the cell's centre */
	public int[] cellToWorld(int col, int row) {
		return new int[] { cellX(col, row) + 20, cellY(col, row) + 10 };
	}

	public int[] cellOrigin(int col, int row) {
		return new int[] { cellX(col, row), cellY(col, row) };
	}

	/** cell -> view pixel of its centre */
	public int[] toScreen(int col, int row) {
		int[] w = cellToWorld(col, row);
		return toView(w[0], w[1]);
	}

	/** world pixel -> view pixel */
	public int[] toView(int x, int y) {
		if (mapScreen == null) {
			return new int[] { x, y };
		}
		return new int[] { x + mapScreen.getOffsetX(), y + mapScreen.getOffsetY() };
	}

	/** cell -> world pixel of the cell's centre, where a unit coming down on it starts */
	public int[] screenPosition(int col, int row) {
		return cellToWorld(col, row);
	}

	/** where a unit stands in the cell (col, row) */
	public int[] spawnPoint(int col, int row) {
		return cellToWorld(col, row);
	}

	public void selectTile(int col, int row) {
		hoverX = col;
		hoverY = row;
	}

	/** the cells visitors can appear on: the space ports */
	public Tile[] getEligibleTiles() {
		return map.findTiles(1048576);
	}

	/** a free land cell (project 5, the bare ground) next to (col, row), or null */
	public Tile findOpenTile(int col, int row) {
		for (int dr = -1; dr <= 1; dr++) {
			for (int dc = -1; dc <= 1; dc++) {
				int c = col + dc, r = row + dr;
				if ((dc != 0 || dr != 0) && map.isInside(c, r) && map.tiles[r][c].projectIndex == 5
						&& map.tiles[r][c].residents.size() == 0) {
					return map.tiles[r][c];
				}
			}
		}
		return null;
	}

	/** the tiles that are (keep = true) or are not (keep = false) in one of the ranges */
	public Tile[] filterTiles(Tile[] tiles, int[][][] ranges, boolean keep) {
		Vector out = new Vector();
		for (int i = 0; i < tiles.length; i++) {
			boolean in = false;
			for (int k = 0; k < ranges.length && !in; k++) {
				for (int j = 0; j < ranges[k].length; j++) {
					if (ranges[k][j][0] == tiles[i].col && ranges[k][j][1] == tiles[i].row) {
						in = true;
						break;
					}
				}
			}
			if (in == keep) {
				out.addElement(tiles[i]);
			}
		}
		Tile[] a = new Tile[out.size()];
		out.copyInto(a);
		return a;
	}

	//=====================================================================
	// drawing helpers
	//=====================================================================

	/** bounds {x, y, w, h} of frame 0 of a sprite drawn at (x, y) */
	public int[] getBounds(Sprite sprite, int x, int y) {
		int[] b = sprite.getBounds(0);
		return new int[] { b[0] + x, b[1] + y, b[2], b[3] };
	}

	/** draws a sprite frame stretched to w x h (w or h -1 = its own size) */
	public static void drawStretched(Graphics g, int x, int y, Sprite sprite, int frame, int w, int h) {
		int[] f = sprite.getPart(frame, 0);
		Image img = sprite.getImages()[f[1]];
		g.drawImage(img, x, y, w < 0 ? f[4] : w, h < 0 ? f[5] : h, f[2], f[3], f[4], f[5]);
	}

	/**
	 * A frame stretched to w x h (-1 = its own size). a..d: the source strip kept unstretched at the
	 * left (a..b, -1 = none) is drawn first, the rest of the frame fills the remaining width.
	 */
	public static void drawStretched(Graphics g, int x, int y, int w, int h, Sprite sprite, int frame, int a, int b,
			int c, int d) {
		int[] f = sprite.getPart(frame, 0);
		Image img = sprite.getImages()[f[1]];
		int fw = w < 0 ? f[4] : w;
		int fh = h < 0 ? f[5] : h;
		int cap = a >= 0 && b > a ? min(b - a, f[4]) : 0;
		if (cap > 0) {
			g.drawImage(img, x, y, cap, fh, f[2] + a, f[3], cap, f[5]);
		}
		g.drawImage(img, x + cap, y, fw - cap, fh, f[2] + cap, f[3], f[4] - cap, f[5]);
	}

	public static void drawFrame(Graphics g, int x, int y, int w, int h, int style) {
		g.setColor(style == 1 ? Graphics.rgb(255, 255, 0) : Graphics.rgb(255, 255, 255));
		g.drawRect(x, y, w, h);
	}

	public static void drawSprite(Graphics g, int x, int y, Sprite sprite, int frame, Image[] palette) {
		sprite.draw(g, x, y, palette, frame);
	}

	/** a frame of a sprite drawn scaled (permille) around its centre, then framed w x h (h -1 = its height) */
	public static void drawHighlight(Graphics g, int x, int y, Sprite sprite, Image[] palette, int frame, int scaleX,
			int scaleY, int w, int h) {
		drawScaled(g, x, y, sprite, palette, frame, scaleX, scaleY);
		int[] f = sprite.getPart(frame, 0);
		g.setColor(Graphics.rgb(255, 255, 200));
		g.drawRect(x, y, w, h < 0 ? f[5] : h);
	}

	/** a tab or bar sprite, scaled (permille); mode 2 keeps its centre */
	public void drawBar(Graphics g, int x, int y, Sprite sprite, Image[] palette, int mode, int scaleX, int scaleY) {
		drawScaled(g, x, y, sprite, palette, 0, scaleX, scaleY);
	}

	private static void drawScaled(Graphics g, int x, int y, Sprite sprite, Image[] palette, int frame, int scaleX,
			int scaleY) {
		int[] f = sprite.getPart(frame, 0);
		int w = f[4] * scaleX / 1000, h = f[5] * scaleY / 1000;
		g.drawImage(palette[f[1] % palette.length], x + (f[4] - w) / 2, y + (f[5] - h) / 2, w, h, f[2], f[3], f[4], f[5]);
	}

	/** the content panel (l, t, r, b) */
	public void drawPanel(Graphics g, int l, int t, int r, int b) {
		g.setColor(Graphics.rgb(240, 240, 230));
		g.fillRect(l, t, r - l, b - t);
		g.setColor(Graphics.rgb(80, 80, 120));
		g.drawRect(l, t, r - l, b - t);
	}

	/** a w x h window centred on the 240 area with a title bar */
	public void drawWindow(Graphics g, int w, int h, int style, String title) {
		int x = (240 - w) / 2, y = (240 - h) / 2;
		g.setColor(style == 11 ? Graphics.rgb(40, 60, 120) : Graphics.rgb(30, 40, 80));
		g.fillRect(x, y, w, h);
		// the body below the 16-pixel title band is light: pages write dark text on it
		g.setColor(Graphics.rgb(216, 220, 232));
		g.fillRect(x + 2, y + 16, w - 4, h - 18);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawRect(x, y, w, h);
		if (title != null) {
			g.drawString(Font.get("10,,+1"), title, x + w / 2, y + 3, Graphics.HCENTER);
		}
	}

	public void drawValue(Graphics g, int fontId, String text, int x, int y) {
		drawValue(g, fontId, text, x, y, 0, 0);
	}

	public void drawValue(Graphics g, int fontId, String text, int x, int y, int style) {
		drawValue(g, fontId, text, x, y, style, 0);
	}

	/** a number or short text in font fontId at (x, y); align 4 right, 2 centre */
	public void drawValue(Graphics g, int fontId, String text, int x, int y, int style, int align) {
		Font font = Font.get(fontId >= 80 ? "10,,+1,1" : "10,,+1");
		// a dark outline keeps the light digits readable on light panels and dark maps alike
		g.setColor(Graphics.rgb(30, 30, 30));
		for (int i = 0; i < 4; i++) {
			g.drawString(font, text, x + (i == 0 ? -1 : i == 1 ? 1 : 0), y + (i == 2 ? -1 : i == 3 ? 1 : 0), align);
		}
		g.setColor(style == 1 ? Graphics.rgb(255, 255, 0) : Graphics.rgb(255, 255, 255));
		g.drawString(font, text, x, y, align);
	}

	/** item icon id (frame of UI sprite 15) */
	public void drawIcon(Graphics g, int x, int y, int id) {
		sprites.draw(g, x, y, 15, id);
	}

	/** a character's sprite (sheet tables) */
	public void drawCharacter(Graphics g, int x, int y, int sprite, int frame, int flags, Character c) {
		if (sprite >= 0) {
			characterSprites.draw(g, x, y, sprite, frame);
		}
	}

	public void drawCharacter(Graphics g, int x, int y, int sprite, int frame, int side, Character c, int tint,
			boolean flip) {
		drawCharacter(g, x, y, sprite, frame, side, c);
	}

	public void drawCharacterIcon(Graphics g, int x, int y, int sprite, int frame, int flags, Character c) {
		drawCharacter(g, x, y, sprite, frame, flags, c);
	}

	public void drawUnit(Graphics g, int x, int y, int sprite, int frame, int side, Character c, int firstPart,
			int partCount, boolean shadow, int variant, boolean flip) {
		drawCharacter(g, x, y, sprite, frame, side, c);
	}

	public void drawUnitTinted(Graphics g, int x, int y, int sprite, int frame, int side, Character c,
			boolean tinted, int color) {
		drawCharacter(g, x, y, sprite, frame, side, c);
	}

	public void drawUnitSprite(Graphics g, int x, int y, int sprite, int frame, battle.Unit unit) {
		unit.getSprites().draw(g, x, y, sprite, frame);
	}

	public void drawHighlighted(Graphics g, int x, int y, Sprite sprite, Image[] palette, int frame, int mode,
			int color) {
		sprite.draw(g, x, y, palette, frame);
	}

	/** a name box: text that scrolls when wider than w, highlighted when selected */
	public void drawMarquee(Graphics g, String text, int x, int y, float w, int align, boolean selected,
			boolean scroll, PageScreen screen, int frame) {
		Font f = Font.get("10,,+1");
		int tw = f.stringWidth(text);
		int dx = scroll && tw > w ? -(frame % (tw + 20)) : 0;
		g.setColor(selected ? Graphics.rgb(255, 255, 0) : Graphics.rgb(255, 255, 255));
		g.drawString(f, text, x + dx, y, tw > w ? 0 : align);
	}

	/** a text button in the caller's colour at (x, y), anchor 2 centre / 4 right; returns its bounds {x, y, w, h} */
	public int[] layoutText(Graphics g, String text, int x, int y, int anchor, boolean marked, int gap,
			boolean styled, PageScreen screen, int frame) {
		return layoutText(g, text, (float) x, y, anchor, marked, gap, styled, screen, frame, Font.get("10,,+1"));
	}

	/** the same in a given font; a marked text blinks an underline (every 10 frames) */
	public int[] layoutText(Graphics g, String text, float x, int y, int anchor, boolean marked, int gap,
			boolean styled, PageScreen screen, int frame, Font font) {
		int w = font.stringWidth(text);
		int left = (int) (anchor == Graphics.HCENTER ? x - w / 2 : anchor == Graphics.RIGHT ? x - w : x);
		int h = font.getLineHeight();
		g.drawString(font, text, left, y);
		if (marked && frame / 10 % 2 == 0) {
			g.fillRect(left, y + h, w, 1);
		}
		return new int[] { left, y, w, h };
	}

	/** a button with a label; selected ones are yellow */
	public void drawButton(Graphics g, String label, float x, float y, int align, boolean selected, int frame,
			boolean enabled, MapScreen screen, int code, Font font) {
		int w = font.stringWidth(label) + 8;
		g.setColor(enabled ? Graphics.rgb(40, 60, 140) : Graphics.rgb(90, 90, 90));
		g.fillRect(x - w / 2, y - 2, w, 16);
		g.setColor(selected ? Graphics.rgb(255, 255, 0) : Graphics.rgb(255, 255, 255));
		g.drawString(font, label, x, y, Graphics.HCENTER);
	}

	/** the last four battle log lines above bottom */
	public void drawMessages(Graphics g, int bottom) {
		g.setColor(Graphics.rgb(255, 255, 255));
		for (int i = Math.max(0, messages.size() - 4); i < messages.size(); i++) {
			g.drawString(Font.get("10,,+1"), (String) messages.elementAt(i), 4, bottom - (messages.size() - i) * 12);
		}
	}

	/**
	 * Effect records (int[7]: kind, x, y, effectSet sprite, frame, unit id or -1, depth): draws those
	 * the battle queue does not (kind != 5) at (x - ox, y - oy), steps every record's frame and
	 * drops the ones past their last frame.
	 */
	public void drawEffects(Graphics g, int ox, int oy) {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] e = (int[]) effects.elementAt(i);
			if (e[0] != 5) {
				effectSet.draw(g, e[1] - ox, e[2] - oy, e[3], e[4]);
			}
			if (++e[4] >= effectSet.animations[e[3]].getFrameCount()) {
				effects.removeElementAt(i);
			}
		}
	}

	/** {left, right} of button i of n side by side between left and right, gap px apart */
	public int[] getButtonBounds(int left, int right, int n, int i, int gap) {
		int w = (right - left - gap * (n - 1)) / n;
		int x = left + i * (w + gap);
		return new int[] { x, x + w };
	}

	/** the bottom bar is drawn on g with a plain state (no clip, no blend) */
	public Graphics beginPanel(Graphics g) {
		g.restore();
		return g;
	}

	/**
	 * The graphics the texts of the bottom bar (height px) are drawn with: the screen's own, in
	 * screen coordinates, unclipped (the callers clip and restore it themselves).
	 */
	public Graphics panelGraphics(Graphics g, int height) {
		return g;
	}

	/** the bar is done: g back to a plain state */
	public void closeLayer(Graphics g, int height) {
		g.restore();
	}

	private int barStyle;

	public void selectBarStyle(int style) {
		barStyle = style;
	}
}
