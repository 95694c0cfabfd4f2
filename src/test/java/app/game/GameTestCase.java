package app.game;

import static org.junit.Assert.assertNull;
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

	/** Fails the test on an error that the Activity's frame loop caught. */
	@After
	public void tearDown() {
		String error = driver.lastError();
		driver.stop();
		assertNull("a frame threw " + error, error);
	}

	/** The main screen (the bottom of the screen stack), null before the first frame. */
	protected static BaseScreen main() {
		return Board.getInstance().size() == 0 ? null : Board.getInstance().get(0);
	}

	/** Runs frames while the loading screen is the main screen, up to its error page (BootForm:4). */
	protected void load() {
		for (int i = 0; i < 600 && (main() == null || main() instanceof BootForm && !"BootForm:4".equals(main().toString())); i++) {
			driver.frames(1);
		}
		driver.frames(3);
	}

	/** Starts a new game: the map is on top (see {@link #mapOnTop()}). */
	protected MapScreen toMap() {
		driver.start();
		return mapOnTop();
	}

	/**
	 * Waits until the map has stayed on top for a while, closing the talk pages the start shows (a
	 * talk page takes the select key once its text is shown).
	 */
	protected MapScreen mapOnTop() {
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
