package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;

import game.GameState;
import ralrarex.android.io.RecordStore;
import ralrarex.android.util.Platform;
import stub.LicenceServer;

/**
 * The save-data page (16), the system menu (6: save, settings, help, high score, quit) and the
 * trial (launches counted down, the end-of-trial page opening the store).
 * Taps are game pixels of the default screen (as in the script PNGs).
 */
public class SystemTest extends GameTestCase {

	private static final int KEY_BACK = 4, KEY_MENU = 82, KEY_SELECT = 23, KEY_DOWN = 20, KEY_RIGHT = 22;

	private int top() {
		BaseScreen s = driver.screen();
		return s instanceof PageScreen ? ((PageScreen) s).screenId : -1;
	}

	/** Ends the game and starts it again as a new process would: the map is on top. */
	private void restartToMap() {
		driver.restart();
		mapOnTop();
	}

	/** Confirms pages until the map is on top again. */
	private void closePages() {
		for (int i = 0; i < 60 && !(driver.screen() instanceof MapScreen); i++) {
			driver.frames(12);
			driver.key(KEY_SELECT);
		}
	}

	/** The message or talk text the page on top shows. */
	private String text() throws Exception {
		PageScreen page = (PageScreen) driver.screen();
		Field lines = PageScreen.class.getDeclaredField("lines");
		lines.setAccessible(true);
		String[] l = (String[]) lines.get(page);
		return page.screenId == 0 ? String.join("\t", l) : page.title;
	}

	/** The map's main menu (back key), then its last row システム: the system page (6). */
	private void openSystemPage() {
		driver.key(KEY_BACK);
		assertEquals(2, top());
		driver.tap(45, 139);
		driver.frames(3);
		assertEquals(6, top());
	}

	/** Opens the map's save page (menu key) and closes its report. */
	private void saveFromMap() {
		driver.key(KEY_MENU);
		assertEquals(10, top());
		closePages();
	}

	/** Job 2: a save is continued from page 16, after a new start. */
	@Test
	public void saveDataPageContinuesTheSave() {
		toMap();
		game.vars.funds[0] = 1234;
		saveFromMap();

		driver.restart();
		load();
		assertEquals(16, top());
		driver.tap(37, 13); // 続きから
		driver.frames(3);
		closePages();
		assertEquals(1234, GameState.getInstance().vars.funds[0]);
	}

	/**
	 * Job 2: new game and erase ask first; a declined confirm keeps the save, an accepted one
	 * starts anew (overwriting) or erases it, so that the next start has no page 16.
	 */
	@Test
	public void newGameAndEraseAskFirst() throws Exception {
		toMap();
		game.vars.funds[0] = 1234;
		saveFromMap();
		driver.restart();
		load();

		driver.tap(37, 39); // 最初から
		assertEquals(1, top());
		assertEquals("今のセーブデータに\n上書きされます", text());
		driver.frames(12);
		driver.key(KEY_SELECT); // the cursor starts on いいえ
		assertEquals(16, top());
		assertTrue(RecordStore.hasRecord(0, 1));

		driver.tap(37, 39);
		driver.frames(12);
		driver.tap(130, 249); // はい
		driver.frames(3);
		closePages();
		assertEquals(3000, GameState.getInstance().vars.funds[0]);

		saveFromMap();
		driver.restart();
		load();
		assertEquals(16, top());
		driver.tap(37, 64); // 削除する
		assertEquals("今のセーブデータは\n消えてしまいます", text());
		driver.frames(12);
		driver.tap(130, 249);
		driver.frames(3);
		assertTrue(main() instanceof MapScreen);
		assertFalse(RecordStore.hasRecord(0, 1));
		assertEquals(-1, GameState.getInstance().saveRecord.values[6]);

		restartToMap();
	}

	/** Job 17: the system page saves, helps, refuses the high score (trial) and quits on yes only. */
	@Test
	public void systemPageSavesHelpsRefusesHighScoreAndQuits() throws Exception {
		toMap();
		assertFalse(RecordStore.hasRecord(0, 1));
		openSystemPage();
		driver.tap(125, 140); // セーブ
		assertEquals(10, top());
		driver.frames(12);
		driver.key(KEY_SELECT);
		assertEquals(6, top());
		assertTrue(RecordStore.hasRecord(0, 1));

		driver.tap(125, 187); // 遊び方
		assertEquals(9, top());
		driver.key(KEY_BACK);

		driver.tap(125, 213); // ハイスコア
		assertEquals(0, top());
		assertEquals("ハイスコアは<br>正式版でご利用頂けます!!", text());
		driver.frames(12);
		driver.key(KEY_SELECT);
		driver.key(KEY_SELECT);
		assertEquals(6, top());

		driver.tap(125, 240); // ゲーム終了
		assertEquals("ゲームを終了します", text());
		driver.frames(12);
		driver.tap(193, 262); // いいえ
		assertEquals(6, top());
		assertTrue(main() instanceof MapScreen);
		driver.tap(125, 240);
		driver.frames(12);
		driver.tap(130, 262); // はい
		driver.frames(2);
		assertTrue(String.valueOf(main()), main() instanceof BootForm);
		load();
		assertEquals(16, top());
	}

	/** Job 17: a setting changed on page 8 (by a tap) is kept across starts. */
	@Test
	public void settingIsKeptAcrossStarts() {
		toMap();
		openSystemPage();
		driver.tap(125, 163); // 設定変更
		assertEquals(8, top());
		driver.frames(5);
		// a first start on a machine not set to Japanese counts in dollars (\100 = $1), as the header shows it
		assertEquals(1, GameState.getInstance().getPropertyValue(0xA0000, -9));
		assertEquals("$301,600", BaseScreen.formatAmount("万円", 3016));
		driver.tap(120, 247); // 通貨単位: 円
		assertEquals(0, GameState.getInstance().getPropertyValue(0xA0000, -9));
		assertEquals("3,016万円", BaseScreen.formatAmount("万円", 3016));
		driver.key(KEY_BACK);
		assertEquals(6, top());

		restartToMap();
		assertEquals(0, GameState.getInstance().getPropertyValue(0xA0000, -9));
		// by keys: down to the same row, right steps it to ドル
		openSystemPage();
		driver.tap(125, 163);
		for (int i = 0; i < 4; i++) {
			driver.key(KEY_DOWN);
		}
		driver.key(KEY_RIGHT);
		driver.key(KEY_BACK);
		restartToMap();
		assertEquals(1, GameState.getInstance().getPropertyValue(0xA0000, -9));
		assertEquals("-$100", BaseScreen.formatAmount("万", -1));
	}

	/** Job 17: the other settings of page 8 reach what they set: the drawing, the volumes, the orientation. */
	@Test
	public void settingsReachWhatTheySet() {
		toMap();
		openSystemPage();
		driver.tap(125, 163); // 設定変更
		assertTrue(Platform.isSimpleMode()); // 画面: 速度優先 at first
		driver.key(KEY_RIGHT); // 描画優先
		assertFalse(Platform.isSimpleMode());
		driver.key(KEY_DOWN);
		driver.key(KEY_DOWN);
		driver.key(KEY_RIGHT); // BGM 1
		driver.key(KEY_DOWN);
		driver.key(KEY_RIGHT);
		driver.key(KEY_RIGHT); // 効果音 2
		assertEquals(1, game.sounds.channels[0].volume);
		assertEquals(2, game.sounds.channels[1].volume);
		driver.key(KEY_DOWN);
		driver.key(KEY_DOWN);
		driver.key(KEY_RIGHT); // 画面回転: 固定, in the orientation the device has
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, driver.activity.getRequestedOrientation());
		driver.key(KEY_RIGHT); // 自動
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, driver.activity.getRequestedOrientation());
	}

	/** Job 19: every start counts one launch down and keeps the count. */
	@Test
	public void eachStartCountsALaunchDown() throws Exception {
		toMap();
		int left = GameState.getInstance().saveRecord.values[5];
		assertEquals(29, left);
		restartToMap();
		assertEquals(left - 1, GameState.getInstance().saveRecord.values[5]);
	}

	/**
	 * Job 19: a start with no launches left authenticates (BootForm:3), is refused by the licence
	 * server and shows the error page; the launches are not given back: the next start asks again
	 * and is refused again.
	 */
	@Test
	public void refusedStartsStayRefused() throws Exception {
		toMap();
		GameState.getInstance().saveRecord.values[5] = 1;
		GameState.getInstance().save();
		for (int start = 0; start < 2; start++) {
			int asked = LicenceServer.getRequests();
			driver.restart();
			boolean authenticating = false;
			for (int i = 0; i < 600 && !"BootForm:4".equals(String.valueOf(main())); i++) {
				authenticating |= "BootForm:3".equals(String.valueOf(main()));
				driver.frames(1);
			}
			driver.frames(2);
			assertTrue(authenticating);
			assertEquals("BootForm:4", String.valueOf(main()));
			assertTrue(driver.screen() instanceof PageScreen);
			assertTrue(LicenceServer.getRequests() > asked);
			assertTrue(GameState.getInstance().saveRecord.values[5] <= 0);
		}
	}

	/** Job 19: the trial's last day shows the end-of-trial talk, then opens the store page. */
	@Test
	public void endOfTrialOpensTheStore() throws Exception {
		toMap();
		game.vars.values[0] = 1;
		game.vars.values[1] = 2;
		game.vars.values[2] = 3;
		game.vars.values[3] = 86400 - 240 * 3;
		game.vars.values[30] = 99; // no planet-level milestone on the way
		for (int i = 0; i < 20 && top() == -1; i++) {
			driver.frames(1);
		}
		assertEquals(0, top());
		// read in the order written, the last one closing the trial
		assertTrue(text(), text().contains("Lite版は終了"));
		assertNull(shadowOf(driver.activity).getNextStartedActivity());
		closePages();
		driver.frames(2);
		Intent intent = shadowOf(driver.activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		String name = driver.activity.getPackageName();
		assertEquals("market://details?id=" + name.substring(0, name.length() - 1), intent.getDataString());
	}
}
