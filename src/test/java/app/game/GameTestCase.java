package app.game;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.GameState;
import stub.LicenceServer;

/**
 * What the game's tests share: the Robolectric runner with native graphics, the driver of the
 * game's Activity (stopped after each test), the stand-in licence server and the way to the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestCase {

	protected final GameDriver driver = new GameDriver();

	/** The game's state, set by {@link #toMap()} (and by the tests' own ways to start). */
	protected GameState game;

	@Before
	public void setUp() throws Exception {
		LicenceServer.start();
	}

	@After
	public void tearDown() {
		driver.stop();
	}

	/**
	 * Starts a new game and waits until the map has stayed on top for a while, closing the talk
	 * pages the start shows (a talk page takes the select key once its text is shown).
	 */
	protected MapScreen toMap() {
		driver.start();
		for (int i = 0, onMap = 0; i < 600 && onMap < 20; i++) {
			driver.frames(1);
			onMap = driver.screen() instanceof MapScreen ? onMap + 1 : 0;
			if (driver.screen() instanceof PageScreen && Board.getInstance().get(0) instanceof MapScreen) {
				driver.frames(18);
				driver.key(23);
			}
		}
		assertTrue(String.valueOf(driver.screen()), driver.screen() instanceof MapScreen);
		game = GameState.getInstance();
		return (MapScreen) driver.screen();
	}
}
