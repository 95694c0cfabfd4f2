package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import ralrarex.android.ads.AdContainer;

/**
 * Starts the game's Activity: the loading screen hands over to the next screen and the banner
 * loads under the game (a start with no launches left: SystemTest).
 */
public class GameStartTest extends GameTestCase {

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

		load();
		assertFalse(String.valueOf(driver.screen()), main() instanceof BootForm);
	}
}
