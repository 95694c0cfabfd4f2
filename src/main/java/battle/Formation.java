package battle;

import java.util.Vector;

public final class Formation {
	public Vector slots;
	public int side, row, column;

	/*
	 * Places every unit of the formation; side 0 faces the other way.
	 */
	public final void layout() {
		int direction = side == 0 ? -1 : 1;
		for ( int i = 0; i < slots.size(); i++ ) {
			final Unit unit = (Unit)slots.elementAt( i );
			unit.offsetY = -column * 10;
			// Side 0, column 1, row 0, third unit: offsetX -245, offsetY -10.
			unit.offsetX = ( column * 5 + 140 + row * 60 + i * 50 ) * direction;
		}
	}

	public Formation() {
		slots = new Vector();
		row = column = -1;
	}
}
