package app.data;

import game.GameState;
import ralrarex.android.util.StringUtil;

public final class Bullet extends GameObject {
	public static GameState database;

	public String itemName;
	public int price;
	public int weight;
	public int quantity;
	public int slots;
	public boolean stackable;

	/**
	 * Caches the GameState singleton on first construction. Only a 1 in column 5 marks the item
	 * stackable; any other number does not.
	 */
	public Bullet(int i, String line) {
		if (database == null) {
			database = GameState.getInstance();
		}
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");

		this.itemName = cells[0];
		this.price = Integer.parseInt(cells[1]);
		this.weight = Integer.parseInt(cells[2]);
		this.quantity = Integer.parseInt(cells[3]);
		this.slots = Integer.parseInt(cells[4]);
		this.stackable = Integer.parseInt(cells[5]) == 1;
	}
}
