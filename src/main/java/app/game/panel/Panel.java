package app.game.panel;

/**
 * Loaded ahead by BootForm and MapScreen with the other game classes; it holds nothing.
 */
public final class Panel {
	public Panel() {
	}
}
