package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import game.GameState;
import ralrarex.android.ads.AdContainer;
import stub.LicenceServer;

/**
 * Starts the game's Activity: the loading screen hands over to the next screen, the banner loads
 * under the game, and a start with no launches left is refused by the (stand-in) licence server.
 */
public class GameStartTest extends GameTestCase {

	/**
	 * The main screen (bottom of the stack) as text; "" before the first frame.
	 */
	private static String main() {
		return Board.getInstance().size() == 0 ? "" : Board.getInstance().get(0).toString();
	}

	private void waitWhileBooting() {
		for (int i = 0; i < 600 && (main().length() == 0 || main().startsWith("BootForm:") && !main().equals("BootForm:4")); i++) {
			driver.frames(1);
		}
	}

	@Test
	public void startsLoadsAndShowsTheBanner() {
		driver.start();
		driver.frames(1);
		assertTrue(driver.screen() instanceof BootForm);
		driver.frames(1);
		AdContainer ad = driver.activity.getAdContainer();
		assertTrue(ad.isRequested());
		assertTrue(ad.isLoaded());
		assertEquals(View.VISIBLE, ad.getVisibility());

		waitWhileBooting();
		assertFalse(String.valueOf(driver.screen()), Board.getInstance().get(0) instanceof BootForm);
	}

	@Test
	public void noLaunchesLeftAuthenticatesAndIsRefused() throws Exception {
		driver.start();
		waitWhileBooting();
		GameState game = GameState.getInstance();
		game.saveRecord.values[5] = 1;
		game.save();

		driver.restart();
		boolean authenticating = false;
		for (int i = 0; i < 600 && !"BootForm:4".equals(main()); i++) {
			authenticating |= "BootForm:3".equals(main());
			driver.frames(1);
		}
		driver.frames(2);
		assertTrue(authenticating);
		assertEquals("BootForm:4", main());
		assertTrue(driver.screen() instanceof PageScreen);
		assertTrue(LicenceServer.getRequests() > 0);
	}
}
