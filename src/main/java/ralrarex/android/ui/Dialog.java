package ralrarex.android.ui;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A native alert of the machine with a title and a message (BootForm's error report).
 */
public class Dialog {
	private final String title;
	private String message = "";

	/** type: the kind of alert (0: a message with an OK button, the only kind used). */
	public Dialog(int type, String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void show() {
		Object app = IApplication.getInstance();
		if (!(app instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) app;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}
