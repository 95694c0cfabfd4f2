/*
 * Shows the boot screen while a second thread loads the game's data, then picks the screen that
 * follows. start prepares input, creates a fresh save if none exists, loads the background, sets
 * mode 0 and starts run on a new thread. run does first-launch work, moves to mode 2 to read text
 * tables, game records and sprite sets into the shared GameState, may pass through mode 3 to
 * authenticate, and ends in mode 5, or in mode 4 on a failure. The thread writes the mode,
 * progress, error and responseData fields, and update and draw read them each frame to show a
 * progress bar with animated dots, switch to gameData.nextScreen in mode 5, or present the error
 * in mode 4.
 */
package app.game;

import app.data.Character;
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
import battle.Assignment;
import battle.Battlefield;
import battle.Expedition;
import battle.Formation;
import battle.Projectile;
import battle.Tile;
import game.GameState;
import app.game.panel.Panel;
import ralrarex.config.UrlConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import ralrarex.android.io.AssetLoader;
import ralrarex.android.io.DeviceInfo;
import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Widget;
import ralrarex.android.util.Archive;
import ralrarex.android.util.Lang;
import ralrarex.android.util.SaveRecord;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * 起動時のデータ読み込みを行う画面
 */
public final class BootForm extends BaseScreen implements Runnable {

	/**
	 * 起動処理の内容。一部のモードでメッセージを切り替えるのに使う
	 */
	private int mode;

	/**
	 * 起動アニメーションのカウンタ
	 */
	private int animTick;

	/**
	 * ゲームデータ
	 */
	private GameState gameData;

	/**
	 * 入力処理を担当するクラス
	 */
	private Input input;

	/**
	 * 画面の更新を担当する
	 */
	private Board updater;

	/**
	 * この画面の背景に表示する画像
	 */
	private SpriteSet background;

	/**
	 * データの読み込みの進み状況
	 */
	private int progress, progressMax;

	/**
	 * 読み込み中に発生したエラー
	 */
	private Exception error;

	/**
	 * エラーメッセージ
	 */
	private String errorMessage;

	/**
	 * エラーメッセージを表示するページ
	 */
	private PageScreen errorPage;

	/**
	 * エラーの警告を出したかどうか（絵がまだないとき）
	 */
	private boolean errorShown;

	/**
	 * 認証処理で受け取ったデータ
	 */
	private byte[] responseData;

	/**
	 * データ読み込みに使うスレッド
	 */
	private Thread loadThread;

	/**
	 * 各モードで使う GameState.stageParams の添字
	 */
	private static final int[][] stageSlots = { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, };

	//{{{ Init
	/**
	 * Create BootForm instance
	 */
	public BootForm() {
		// Passes 0 to the base screen; nothing is loaded until start runs.
		super(0);
	}
	//}}}

	//{{{ enterStage
	/**
	 * モードを切り替える
	 */
	private void enterStage(int stageMode) {
		UrlConfig.slotC = 6000;
		// Each row of stageSlots holds two indices into GameState.stageParams, which become this
		// mode's two key labels; stageMode must be 0 to 6, the row count, or the lookup throws.
		int[] pos = stageSlots[stageMode];
		setKeyLabels(GameState.stageParams[pos[0]], GameState.stageParams[pos[1]]);
		this.mode = stageMode;
		// Resetting animTick restarts the dot animation at zero dots for the new mode.
		this.animTick = 0;
		// slotB copies the mode so that a mode 2 failure message can report which mode was active.
		UrlConfig.slotB = this.mode;
		UrlConfig.slotC = 6001;
	}
	//}}}

	//{{{ drawLoading
	/**
	 * 読み込み中の画面を描画する
	 */
	private void drawLoading(Graphics g, String info, int progress, int max) {
		//背景画像を表示
		UrlConfig.slotC = 5000;
		Input.getInstance();
		// The background's first animation is drawn at the origin of the centered 240x240 area, so
		// the bar and text paint over it.
		background.animations[0].draw(g, 0.0F, 0.0F, background.palette);
		UrlConfig.slotC = 5001;

		//プログレスバーを表示
		if (max > 0) {

			//塗りつぶしの下絵の描画
			g.setColor(Graphics.rgb(64, 40, 50));
			// Width is progress scaled into 72 pixels with integer division: with progressMax 31
			// and progress 10 the bar is 720/31 = 23 pixels wide, reaching 72 only when progress
			// equals max. The max > 0 guard avoids a division by zero and hides the bar when mode
			// 3 passes 0.
			g.fillRect(58.0F, 130.0F, progress * 72 / max, 4.0F);

			//塗りつぶしの描画
			g.setColor(Graphics.rgb(234, 63, 60));
			// The four one-pixel rows from y 129 to 132 go from darker to lighter red over the
			// dark base strip, and each has the same width as the base.
			g.fillRect(58.0F, 129.0F, progress * 72 / max, 1.0F);
			g.setColor(Graphics.rgb(235, 82, 80));
			g.fillRect(58.0F, 130.0F, progress * 72 / max, 1.0F);
			g.setColor(Graphics.rgb(235, 110, 107));
			g.fillRect(58.0F, 131.0F, progress * 72 / max, 1.0F);
			g.setColor(Graphics.rgb(237, 139, 138));
			g.fillRect(58.0F, 132.0F, progress * 72 / max, 1.0F);
		}
		UrlConfig.slotC = 5002;

		//文字の表示
		g.setColor(Graphics.rgb(20, 60, 120));
		// The text is drawn one pixel lower in dark blue first and then in near-white, so the dark
		// copy shows as a shadow under the label.
		g.drawString(info, 58.0F, 110.0F);
		g.setColor(Graphics.rgb(240, 240, 240));
		g.drawString(info, 58.0F, 109.0F);
		UrlConfig.slotC = 5003;
	}
	//}}}

	//{{{ draw
	/**
	 * 描画処理
	 */
	@Override
	public final void draw(Graphics g) throws IOException {
		super.draw(g);

		UrlConfig.slotC = 2000;

		// 背景を画面全体に塗る
		g.setColor(Graphics.rgb(7, 34, 66));
		// The fill covers the whole physical screen, so the area outside the 240x240 layout is
		// painted too.
		g.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());

		// 画面は240x240なので、実画面の中央に座標を移す
		g.translate((Screen.getWidth() - 240) / 2, (Screen.getViewHeight() - 240) / 2);

		UrlConfig.slotC = 2001;

		// Mode 0 draws only the backdrop until run finishes its first-launch work and switches to
		// mode 2.
		if (mode == 0) {
			//Nothing

		} else if (mode == 1) {
			UrlConfig.slotC = 2002;

			//---------------------------------------
			// 読み込み中のメッセージ
			//---------------------------------------
			String text = "初回起動中";

			// animTick cycles from 0 to 15, and one dot is added for each of 4, 8 and 12 that is
			// below it: ticks 0-4 give no dots, 5-8 one, 9-12 two and 13-15 three.
			for (int i = 4; i < animTick; i += 4) {
				text = text + ".";
			}

			drawLoading(g, text, progress, progressMax);
			UrlConfig.slotC = 2003;

		} else if (mode == 2) {
			UrlConfig.slotC = 2004;
			//---------------------------------------
			// 読み込み中のメッセージ
			//---------------------------------------
			String text = Lang.get("ｱﾌﾟﾘ起動中");

			for (int i = 4; i < animTick; i += 4) {
				text = text + ".";
			}
			this.drawLoading(g, text, progress, progressMax);
			UrlConfig.slotC = 2005;
		} else if (mode == 3) {
			UrlConfig.slotC = 2006;
			String text = Lang.get("認証中");
			for (int i = 4; i < animTick; i += 4) {
				text = text + ".";
			}
			// Authentication has no measurable progress, so 0,0 is passed and drawLoading leaves
			// out the bar.
			this.drawLoading(g, text, 0, 0);
			UrlConfig.slotC = 2007;
		}
	}
	//}}}

	//{{{ start
	/**
	 * 起動時の処理を行う
	 */
	@Override
	public final boolean start() throws IOException {
		super.start();

		UrlConfig.slotB = this.mode;
		UrlConfig.slotC = 0;

		//---------------------------------------------------------
		// 入力処理をする準備
		//---------------------------------------------------------
        UrlConfig.slotC = 1;
		// The GameState, Input and Board singletons are cached in fields because update and run
		// use them directly.
		gameData = GameState.getInstance();
        input = Input.getInstance();
        updater = Board.getInstance();
        // Clearing input drops key states left from before this screen.
        input.clear();

		//---------------------------------------------------------
		// セーブデータのチェック
		//---------------------------------------------------------
		UrlConfig.slotC = 2;
		// With no save data, the record store is reset, and slot 0 is opened and read through five
		// ints; it is closed in finally only if open succeeded. A fresh save is then built and
		// written.
		if (!gameData.hasSaveData()) {
			UrlConfig.slotC = 7000;

			//セーブファイルの初期化
			RecordStore.reset();
			UrlConfig.slotC = 7001;
			RecordStore rs = null;
			try {
				rs = RecordStore.open(0);
				rs.readInt();
				rs.readInt();
				rs.readInt();
				rs.readInt();
				rs.readInt();
			} finally {
				if (rs != null) {
					RecordStore.close();
				}
			}
			UrlConfig.slotC = 7002;

			//セーブデータの初期化
			gameData.initSaveData();
			UrlConfig.slotC = 7003;

			// values[19] holds the language choice: 0 for a Japanese locale, 1 otherwise.
			gameData.saveRecord.values[19] = Lang.isJapanese() ? 0 : 1;

			//メインデータを保存スロットに記録する
			gameData.save();
			UrlConfig.slotC = 7004;
			UrlConfig.slotC = 7005;
		}

		//---------------------------------------------------------
		//ユーザーインターフェースを使えるようにする
		//---------------------------------------------------------
		UrlConfig.slotC = 3;
		// A held key repeats after a delay of 10 and then every 4, in whatever units Input uses
		// for these settings.
		input.setRepeatDelay(10);
		input.setRepeatInterval(4);

		//---------------------------------------------------------
		//初期画面を設定する
		//---------------------------------------------------------
		UrlConfig.slotC = 4;
		background = new SpriteSet();
		// The background must be loaded before the first draw, because drawLoading reads its first
		// animation without a null check.
		background.load(AssetLoader.load(3, false, "load.dat"));

		UrlConfig.slotC = 5;
		// mode must be 0 before the thread starts, because run tests it to decide whether to do
		// the first-launch work.
		enterStage(0);

		//---------------------------------------------------------
		//外部データ読み込み
		//---------------------------------------------------------
		UrlConfig.slotC = 6;
		// Clearing these before the loader starts keeps values from an earlier pass out of mode 4
		// and mode 5 handling.
		this.errorMessage = null;
		this.responseData = null;
		loadThread = new Thread(this);
		// run works on this thread while update and draw keep running on the caller, so start
		// returns without waiting for the load.
		loadThread.start();

		UrlConfig.slotC = 7;
		return true;
	}
	//}}}

	//{{{ update
	/**
	 * キーを取得して入力処理を呼び出す
	 */
	@Override
	public final boolean update() throws IOException, InterruptedException {
		super.update();

		UrlConfig.slotC = 1000;

		//背景のアニメーションを進める
		if (background != null) {
			// The background animation advances once per update, so it keeps moving during
			// loading.
			background.animations[0].tick();
		}
		UrlConfig.slotC = 1002;

		//キー入力でフラグを切り替える
		if (input.isPressed(2)) {
			// Each press of key 2 flips the global UrlConfig.premium flag.
			UrlConfig.premium = !UrlConfig.premium;
		}
		// The counter below wraps at 16, which gives draw its four-step dot cycle.
		UrlConfig.slotC = 1003;

		//ロード中のアニメーションの位置の更新（ゆっくり）
		this.animTick = ((this.animTick + 1) % 16);
		UrlConfig.slotC = 1004;

		//-----------------------------
		// モードによってUpdateを変える
		//-----------------------------
		boolean result = true;
		// Mode 4 shows the failure. Once sprites exist, the message becomes a PageScreen shown
		// through Board. Otherwise a native Dialog is shown once, guarded by errorShown, and Board
		// keeps processing.
		if (this.mode == 4) {
			//Message
			if (this.errorPage != null) {
				//キー入力があればエラー内容を表示する
				if ((this.input.getKeyState() & Input.POUND) != 0) {
					// Pressing POUND while the error page is up shows the stored exception text.
					gameData.showMessage("ERR[" + error + "]", true);
				}
				result = this.updater.process();

			} else {
				if (gameData.sprites != null) {
					// This path is taken only when gameData.sprites is set; after errorPage is
					// assigned, later frames go straight to process.
					this.errorPage = PageScreen.ofName(this.errorMessage);
					result = this.updater.showPage(null, this.errorPage, false);

				} else if (!this.errorShown) {
					// the alert is shown once, not on every frame of the error mode
					this.errorShown = true;
					if (DeviceInfo.getType() == -1) {
						Dialog dialog = new Dialog(0, "ｴﾗｰ");
						dialog.setMessage(errorMessage);
						dialog.show();

					} else {
						Dialog dialog = new Dialog(0, "ｴﾗｰ");
						dialog.setMessage(errorMessage);
						dialog.show();
					}
					result = this.updater.process();
				} else {
					result = this.updater.process();
				}
			}
		} else if (this.mode == 6) {
			// Mode 6 discards pending input and lets Board process the frame.
			UrlConfig.slotC = 1005;
			Input.flush();
			result = this.updater.process();
		} else {
			if (this.mode == 5) {
				UrlConfig.slotC = 1006;
				// Mode 5 is set by run only after nextScreen is assigned, and control passes to
				// that screen whether or not authentication returned data.
				if (this.responseData == null) {
					UrlConfig.slotC = 1007;
					this.updater.changeScreen(gameData.nextScreen);
					UrlConfig.slotC = 1008;

				} else {
					UrlConfig.slotC = 1009;
					// String(byte[]) decodes responseData with the platform default charset before
					// it is split on newlines.
					StringUtil.split(new String(responseData), "\n");
					this.updater.changeScreen(gameData.nextScreen);
					UrlConfig.slotC = 1010;
				}
			}
			UrlConfig.slotC = 1011;
			// Every mode except 4 and 6 sleeps 50 ms here, which keeps this screen near 20 updates
			// a second while the loader thread works.
			Thread.sleep(50);
		}
		return result;
	}
	//}}}

	//{{{ finishUpdate
	/**
	 * 終了時の処理を行う
	 */
	@Override
	public final boolean finishUpdate() {
		boolean rv = super.finishUpdate();
		UrlConfig.slotC = 3000;
		// Returns the base result unchanged.
		return rv;
	}
	//}}}

	//{{{ dispose
	/**
	 * 背景画像を解放する
	 */
	@Override
	public final boolean dispose() {
		super.dispose();

		UrlConfig.slotC = 4000;

		// Disposing the background and setting it to null makes update skip the animation tick;
		// drawLoading reads it without a check, so it must not run after this.
		if (background != null) {
			background.dispose();
		}
		background = null;
		UrlConfig.slotC = 4001;
		return true;
	}
	//}}}

	//{{{ run
	/**
	 * ゲームデータを読み込む
	 */
	@Override
	public final void run() {
		// The outer finally clears loadThread however run ends, including each early return into
		// mode 4.
		try {
			UrlConfig.slotD = 8000;

			//進捗状況を初期化する
			this.progress = 0;
			this.progressMax = 0;
			UrlConfig.slotD = 8001;

			//初回起動時の処理
			if (mode == 0) {
				UrlConfig.slotD = 8002;

				//使うクラスを先に読み込んでおく
				new PageScreen();
				// Constructing one object of each of these classes makes the JVM load them now;
				// System.gc then collects the throwaway instances.
				new PageScreen();
				new Cell();
				new Projectile();
				new Assignment();
				new Formation();
				new battle.Unit();
				new Battlefield();
				new Tile();
				new Panel();
				new Widget();
				new Assignment();
				new Expedition();
				new Formation();
				UrlConfig.slotD = 8003;
				System.gc();

				try {
					UrlConfig.slotD = 8004;
					//バージョンアップからの新規追加値の補正
					if (gameData.saveRecord.values[0] < 111) {
						UrlConfig.slotD = 8005;
						gameData.saveRecord.values[0] = 111;
						gameData.save();
						UrlConfig.slotD = 8006;
					}

					//残り起動回数を減らす
					UrlConfig.slotD = 8007;
					// values[5] counts launches left, and each first-launch pass lowers it by one
					// and saves. After loading, 0 or less sends run into authentication, which
					// sets it back to 30. For example, 1 becomes 0 here, so mode 3 follows mode 2.
					gameData.saveRecord.values[5]--;
					gameData.save();
					UrlConfig.slotD = 8008;

					int[] values = gameData.saveRecord.values;

					UrlConfig.slotD = 8011;
					enterStage(2);
					UrlConfig.slotD = 8012;
				} catch (Exception par) {
					this.error = par;
					this.errorMessage = Lang.get("読み込みに失敗しました。");
					this.enterStage(4);
					return;
				}
				UrlConfig.slotD = 8013;
			}
			UrlConfig.slotD = 8014;
			//---------------------------------------------------------------
			//ゲームデータを読み込む
			//---------------------------------------------------------------
			if (mode == 2) {
				UrlConfig.slotD = 8018;
				try {
					//読み込み処理の開始
					UrlConfig.slotD = 10000;
					// The progress++ steps below total 31, matching progressMax, so the bar is
					// full exactly when the last step is counted.
					progressMax = 31;
					progress = 0;
					UrlConfig.slotD = 10001;
					//前回の画像を解放
					if (gameData.sprites != null) {
						gameData.sprites.dispose();
						gameData.sprites = null;
					}

					UrlConfig.slotD = 10002;
					//レコードからデータを読み込む
					final RecordStore rs = RecordStore.open(1);
					rs.readBytes(1);
					byte[] data = rs.readBytes(0);
					RecordStore.close();
					UrlConfig.slotD = 10003;
					progress++;

					UrlConfig.slotD = 10004;
					// archive is declared outside the try so that finally can close it after any
					// failure; the catch rethrows to the outer handler, which sets mode 4.
					Archive archive = null;
					try {
						//アーカイブを開く
						UrlConfig.slotD = 10005;
						archive = new Archive(data);

						//マニュアル読み込み
						InputStream is = null;
						try {
							is = archive.open("manual.txt");
							data = StreamUtil.readAll(is);
							gameData.helpPages = StringUtil
									.split(new String(data), "|");
						} finally {
							if (is != null) {
								is.close();
							}
						}
						UrlConfig.slotD = 10006;
						progress++;

						//会話メッセージ
						is = null;
						try {
							is = archive.open("talk.txt");
							data = StreamUtil.readAll(is);
							GameState.talkTexts = StringUtil.split(new String(data),
									"|");
						} finally {
							if (is != null) {
								is.close();
							}
						}
						UrlConfig.slotD = 10007;
						progress++;

						//ニュースメッセージ
						is = null;
						try {
							is = archive.open("news.txt");
							data = StreamUtil.readAll(is);
							String[] tmp = StringUtil.split(new String(
									data), "|");
							// Each news entry is a tab-separated id, title and text, so
							// "3<tab>Title<tab>Body" gives id 3. A non-numeric id or fewer than
							// three fields throws and ends loading in mode 4.
							gameData.newsIds = new int[tmp.length];
							gameData.newsTitles = new String[tmp.length];
							gameData.newsTexts = new String[tmp.length];
							for (int i = 0; i < tmp.length; i++) {
								String[] line = StringUtil.split(tmp[i],
										"	");
								gameData.newsIds[i] = Integer.parseInt(line[0]);
								gameData.newsTitles[i] = line[1];
								gameData.newsTexts[i] = line[2];
							}
						} finally {
							if (is != null) {
								is.close();
							}
						}
						UrlConfig.slotD = 10008;
						progress++;

						//イベントパターン読み込み
						String[] readString = StringUtil.readLines(
								archive, "events.txt", false);
						// Each line of events.txt becomes one Pattern, and the array is then
						// passed through GameState.reorder with its own key number, as most tables
						// below are.
						gameData.events = new Pattern[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.events[i] = new Pattern(
									readString[i]);
						}
						gameData.events = (Pattern[]) GameState.reorder(gameData.events,
								4);
						UrlConfig.slotD = 10009;
						progress++;

						//イベントメッセージ読み込み
						is = null;
						try {
							is = archive.open("evtmsgs.txt");
							data = StreamUtil.readAll(is);
							gameData.eventMessages = StringUtil.split(new String(data),
									"|");
						} finally {
							if (is != null) {
								is.close();
							}
						}
						UrlConfig.slotD = 10010;
						progress++;

						//キャラ情報読み込み
						gameData.charaLines = StringUtil.readLines(
								archive, "charas.txt", false);
						// The raw lines stay on gameData in charaLines, alongside the parsed
						// Character objects, which each receive their index i.
						gameData.characters = new Character[gameData.charaLines.length];
						for (int i = 0; i < gameData.charaLines.length; i++) {
							gameData.characters[i] = new Character(
									i, gameData.charaLines[i]);
						}
						gameData.characters = (Character[]) GameState.reorder(gameData.characters,
								2);
						UrlConfig.slotD = 10011;
						progress++;

						// CHIP情報読み込み
						readString = StringUtil.readLines(archive,
								"chips.txt", false);
						gameData.projects = new Project[readString.length];
						for (int i = 0; i < gameData.projects.length; i++) {
							gameData.projects[i] = new Project(i,
									readString[i]);
						}
						gameData.projects = (Project[]) GameState.reorder(gameData.projects,
								3);
						UrlConfig.slotD = 10012;
						progress++;

						// ITEM情報読み込み
						readString = StringUtil.readLines(archive,
								"items.txt", false);
						gameData.skills = new Skill[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.skills[i] = new Skill(i,
									readString[i]);
						}
						gameData.skills = (Skill[]) GameState.reorder(gameData.skills,
								5);
						UrlConfig.slotD = 10013;
						progress++;

						//カテゴリ情報読み込み
						readString = StringUtil.readLines(
								archive, "category.txt", false);
						gameData.categories = new Location[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.categories[i] = new Location(
									i, readString[i]);
						}
						gameData.categories = (Location[]) GameState.reorder(gameData.categories,
								1);
						UrlConfig.slotD = 10014;
						progress++;

						//モーションセット読み込み
						readString = StringUtil.readLines(
								archive, "motionSet.txt", false);
						// Motion sets, like vehicles and missions below, stay in file order
						// without a reorder call.
						gameData.motionSets = new Tag[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.motionSets[i] = new Tag(
									i, readString[i]);
						}
						UrlConfig.slotD = 10015;
						progress++;

						//技情報読み込み
						readString = StringUtil.readLines(
								archive, "technique.txt", false);
						gameData.technologies = new Technique[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.technologies[i] = new Technique(i,
									readString[i]);
						}

						gameData.technologies = (Technique[]) GameState.reorder(gameData.technologies,
								7);
						UrlConfig.slotD = 10016;
						progress++;

						//惑星情報読み込み
						readString = StringUtil.readLines(
								archive, "planets.txt", false);
						gameData.moods = new Mood[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.moods[i] = new Mood(i,
									readString[i]);
						}
						gameData.moods = (Mood[]) GameState.reorder(gameData.moods,
								8);
						UrlConfig.slotD = 10017;
						progress++;

						//スキル情報読み込み
						readString = StringUtil.readLines(
								archive, "skills.txt", false);
						gameData.skillDefs = new Talent[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.skillDefs[i] = new Talent(
									readString[i]);
						}
						gameData.skillDefs = (Talent[]) GameState.reorder(gameData.skillDefs,
								10);
						UrlConfig.slotD = 10018;
						progress++;

						//戦闘フィールド情報
						readString = StringUtil.readLines(
								archive, "btlflds.txt", false);
						gameData.battleFields = new Unit[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.battleFields[i] = new Unit(i,
									readString[i]);
						}
						gameData.battleFields = (Unit[]) GameState.reorder(gameData.battleFields,
								11);
						UrlConfig.slotD = 10019;
						progress++;

						//ブロック情報
						gameData.blocks = StringUtil.readLines(
								archive, "blocks.txt", false);
						UrlConfig.slotD = 10020;
						progress++;

						//弾情報
						readString = StringUtil.readLines(
								archive, "bullets.txt", false);
						gameData.bullets = new Item[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.bullets[i] = new Item(i,
									readString[i]);
						}
						gameData.bullets = (Item[]) GameState.reorder(gameData.bullets,
								13);
						UrlConfig.slotD = 10021;
						progress++;

						//乗り物情報
						readString = StringUtil.readLines(
								archive, "vehicles.txt", false);
						gameData.vehicles = new MoveSet[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.vehicles[i] = new MoveSet(
									i, readString[i]);
						}
						UrlConfig.slotD = 10022;
						progress++;

						//探索情報
						readString = StringUtil.readLines(
								archive, "explore.txt", false);
						gameData.missions = new Mission[readString.length];
						for (int i = 0; i < readString.length; i++) {
							gameData.missions[i] = new Mission(i,
									readString[i]);
						}
						UrlConfig.slotD = 10023;
						// 子の探索情報を直前の親に関連付ける
						Vector roots = new Vector();
						Mission parent = null;
						// A mission whose target is -1 becomes a child of the nearest earlier
						// mission whose target is not -1, and every other mission starts a new
						// root. For example, targets 5, -1, -1, 7, -1 give roots 0 and 3, with 1
						// and 2 under 0 and 4 under 3. explore.txt must therefore begin with a
						// root, or parent is null.
						for (int i = 0; i < gameData.missions.length; i++) {
							Mission mission = gameData.missions[i];
							if (mission.target == -1) {
								mission.parent = parent;
								parent.steps.addElement(mission);
							} else {
								roots.addElement(mission);
								parent = mission;
							}
						}
						UrlConfig.slotD = 10024;
						// The roots are copied into exploreRoots in file order.
						gameData.exploreRoots = new Mission[roots.size()];
						for (int i = 0; i < gameData.exploreRoots.length; i++) {
							gameData.exploreRoots[i] = (Mission) roots
									.elementAt(i);
						}
						UrlConfig.slotD = 10025;
						progress++;
					} catch (Exception par) {
						throw par;

					} finally {
						// The archive is closed whether parsing succeeded or failed, before any
						// sprite set is read.
						if (archive != null) {
							archive.close();
						}
					}
					UrlConfig.slotD = 10026;
					try {

						// 画像を読み込み
						if (gameData.sprites != null) {
							gameData.sprites.dispose();
						}
						// Each sprite set is disposed if present, replaced with a new SpriteSet
						// and loaded from entry n of record store 1, where n matches the field's
						// number.
						gameData.sprites = new SpriteSet();
						gameData.sprites.load(RecordStore
								.readRecord(1, 1));
						UrlConfig.slotD = 10027;
						progress++;

						if (gameData.sprites6 != null) {
							gameData.sprites6.dispose();
						}
						gameData.sprites6 = new SpriteSet();
						gameData.sprites6.load(RecordStore.readRecord(
								1, 6));
						UrlConfig.slotD = 10028;
						progress++;

						if (gameData.sprites5 != null) {
							gameData.sprites5.dispose();
						}
						gameData.sprites5 = new SpriteSet();
						gameData.sprites5.load(RecordStore
								.readRecord(1, 5));
						UrlConfig.slotD = 10029;
						progress++;

						if (gameData.sprites12 != null) {
							gameData.sprites12.dispose();
						}
						gameData.sprites12 = new SpriteSet();
						gameData.sprites12.load(RecordStore.readRecord(
								1, 12));
						UrlConfig.slotD = 10030;
						progress++;

						if (gameData.sprites13 != null) {
							gameData.sprites13.dispose();
						}
						gameData.sprites13 = new SpriteSet();
						gameData.sprites13.load(RecordStore
								.readRecord(1, 13));
						UrlConfig.slotD = 10031;
						progress++;

						if (gameData.sprites14 != null) {
							gameData.sprites14.dispose();
						}
						gameData.sprites14 = new SpriteSet();
						gameData.sprites14.load(RecordStore.readRecord(
								1, 14));
						UrlConfig.slotD = 10032;
						progress++;

						if (gameData.sprites15 != null) {
							gameData.sprites15.dispose();
						}
						if (gameData.sebSprites != null) {
							gameData.sebSprites.dispose();
						}

						// 同じアーカイブから二つの画像を読み込む
						{
							// sprites15 and sebSprites both load from the one archive in entry 15,
							// which is closed only after both have read from it.
							Archive spriteArchive = null;
							try {
								spriteArchive = new Archive(
										RecordStore.readRecord(
												1, 15));
								gameData.sprites15 = new SpriteSet();
								gameData.sprites15.loadFrom(spriteArchive);

								gameData.sebSprites = new SpriteSet("",
										"seb_b.inf", "", "", "", "", "");
								gameData.sebSprites.loadFrom(spriteArchive);
							} finally {
								if (spriteArchive != null) {
									spriteArchive.close();
								}
							}
						}
						UrlConfig.slotD = 10033;
						progress++;

						if (gameData.sprites9 != null) {
							gameData.sprites9.dispose();
						}
						gameData.sprites9 = new SpriteSet();
						gameData.sprites9.load(RecordStore
								.readRecord(1, 9));
						UrlConfig.slotD = 10034;
						progress++;

						if (gameData.sprites16 != null) {
							gameData.sprites16.dispose();
						}
						gameData.sprites16 = new SpriteSet();
						gameData.sprites16.load(RecordStore
								.readRecord(1, 16));
						UrlConfig.slotD = 10035;
						progress++;
						// This step is counted without loading anything, so the total still
						// reaches 31.
						UrlConfig.slotD = 10036;
						progress++;

						//スプライト
						if (gameData.partSprites != null) {
							gameData.partSprites.dispose();
						}
						gameData.partSprites = null;
						gameData.partSprites = new SpriteSet();
						// partSprites is loaded from a fixed resource table entry. Animations
						// listed in resetParts get repeat -1 and frame 0, and those in
						// enabledParts get frame 1; an index past the animations array throws.
						// bindSprites then assigns the sets to each screen.
						gameData.partSprites.load(GameState.resourceTable[1][4]);
						for (int i = 0; i < GameState.resetParts.length; i++) {
							gameData.partSprites.animations[GameState.resetParts[i]].setRepeat(-1);
							gameData.partSprites.animations[GameState.resetParts[i]].setFrame(0);
						}
						for (int i = 0; i < GameState.enabledParts.length; i++) {
							gameData.partSprites.animations[GameState.enabledParts[i]].setFrame(1);
						}
						//画面ごとの絵に割り当てる
						gameData.bindSprites();
						UrlConfig.slotD = 10037;
						progress++;

						//条件を満たしたキャラを解放する
						boolean saveStatus = false;
						// A character that meets condition 1 and whose flag in tables[0] is 0 gets
						// flag 1; the save is written only if at least one flag changed.
						for (int i = 0; i < gameData.characters.length; i++) {
							if (gameData.characters[i].meetsCondition(1)) {
								if (gameData.saveRecord.tables[0][i] == 0) {
									gameData.saveRecord.tables[0][i] = 1;
									saveStatus = true;
								}
							}
						}
						if (saveStatus) {
							gameData.save();
						}
						UrlConfig.slotD = 10038;
						//保存スロットの記録を取り込む
						try {
							// For each of the first two slots whose values[6+i] is not -1, the
							// slot record is read into a SaveRecord sized by GameState's counts.
							// If that slot's values[37] is 0 and its values[34] is above
							// values[15], the higher value and the slot's first name are copied
							// in. For example, a stored 40 and slots with 55 and 70 end at 70.
							for (int i = 0; i < 2; i++) {
								if (gameData.saveRecord.values[6 + i] != -1) {
									RecordStore.open(0);
									byte[] slotData = RecordStore
											.readRecord(0, i + 1);
									SaveRecord autoSlot = new SaveRecord(
											GameState.valueCount, GameState.textCount,
											GameState.tableRows, GameState.tableCols,
											GameState.extraCount);
									autoSlot.read(slotData);
									if (autoSlot.values[37] == 0) {
										if (gameData.saveRecord.values[15] < autoSlot.values[34]) {
											gameData.saveRecord.values[15] = autoSlot.values[34];
											gameData.saveRecord.names[16] = autoSlot.names[0];
										}
									}
								}
							}
							// This save runs after both slots are checked; an exception in the
							// loop skips it and is ignored, so booting continues.
							gameData.save();
						} catch (Exception par) {
							// 保存スロットが読めなくても起動を続ける
						}
						UrlConfig.slotD = 10039;
						progress++;
						// A 100 ms pause after the final step gives draw time to show the full
						// bar.
						Thread.sleep(100);
						UrlConfig.slotD = 10040;
					} catch (Exception par) {
						throw par;
					}
					UrlConfig.slotD = 8019;
					//残り起動回数でモード変え
					if (this.gameData.saveRecord.values[5] <= 0) {
						this.enterStage(3);
					}
					UrlConfig.slotD = 8020;
				} catch (Exception par) {
					this.error = par;
					// The message adds slotB and slotD, naming the mode and the last step marker
					// reached; for example, a failure reading talk.txt reports 2,10006.
					this.errorMessage = Lang.get("読み込みに失敗しました。")
							+ "\n" + UrlConfig.slotB + "," + UrlConfig.slotD;
					this.enterStage(4);
					return;
				}
				UrlConfig.slotD = 8021;
			}
			UrlConfig.slotD = 8022;
			//---------------------------------------------------------------
			//認証
			//---------------------------------------------------------------
			if (mode == 3) {
				UrlConfig.slotD = 8015;
				try {
					// The returned bytes are kept in responseData for mode 5; on failure,
					// GameState's own error text is used instead of the generic message.
					this.responseData = gameData.authenticate("-1", "0");

					//残り起動回数を戻す
					gameData.saveRecord.values[5] = 30;
					gameData.save();

					enterStage(2);
				} catch (Exception par) {
					this.error = par;
					this.errorMessage = GameState.getErrorMessage();
					this.enterStage(4);
					return;
				}
				UrlConfig.slotD = 8016;
			}
			UrlConfig.slotD = 8017;
			//ロード後の画面: セーブデータがあればセーブデータのページ、なければ新しいゲームでマップ
			if (gameData.saveRecord.values[6] != -1) {
				gameData.nextScreen = new PageScreen(16);
			} else {
				gameData.startGame(1);
				gameData.nextScreen = new MapScreen();
			}
			// Mode 5 is set last, so update switches screens only after nextScreen is assigned.
			this.enterStage(5);
			UrlConfig.slotD = 8023;
		} finally {
			this.loadThread = null;
		}
	}
	//}}}

	//{{{ toString
	/**
	 * DEBUG
	 */
	@Override
	public final String toString() {
		// Includes the current mode, which tells which boot stage the screen is in.
		return "BootForm:" + this.mode;
	}
	//}}}

}
