package app.data;

import game.GameState;
import ralrarex.android.util.StringUtil;

/**
 * A vehicle row of vehicles.txt: its name and the animation ids it is drawn with, -1 where a pose
 * has none.
 */
public final class MoveSet extends GameObject {
	public String name;
	public int[] frames;

	public MoveSet(int i, String line) {
		this.id = i;
		String[] cells = StringUtil.split(line, "\t");
		this.name = cells[0];
		this.frames = GameState.parseInts(cells[1]);
	}
}
