package app.game;

/**
 * Loaded ahead by BootForm and MapScreen with the other game classes; it holds nothing.
 */
public final class Cell {
	public Cell() {
	}
}
