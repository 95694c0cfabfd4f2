package app.data;

import game.GameState;
import ralrarex.android.util.StringUtil;

public final class Item extends GameObject {
	public static GameState database;

	public String itemName;
	public int sprite;
	public int kind;
	public int quantity;
	public int frameRule;
	public boolean hasShadow;

	/**
	 * Caches the GameState singleton on first construction. Only a 1 in column 5 gives the bullet
	 * a shadow; any other number does not.
	 */
	public Item(int i, String line) {
		if (database == null) {
			database = GameState.getInstance();
		}
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");

		this.itemName = cells[0];
		this.sprite = Integer.parseInt(cells[1]);
		this.kind = Integer.parseInt(cells[2]);
		this.quantity = Integer.parseInt(cells[3]);
		this.frameRule = Integer.parseInt(cells[4]);
		this.hasShadow = Integer.parseInt(cells[5]) == 1;
	}
}
