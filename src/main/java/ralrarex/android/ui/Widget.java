package ralrarex.android.ui;

/**
 * A plain element of the user interface; BootForm only creates one to have the class loaded
 * before the game starts.
 */
public class Widget {
	public Widget() {
	}
}
