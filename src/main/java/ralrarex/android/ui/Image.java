/*
 * Wraps an Android Bitmap, made blank at a clamped size or decoded from bytes, and lends it one
 * cached Graphics for drawing on it. The Graphics is built on first request; release ends it and
 * recycles the bitmap, after which both sizes read 0 and drawing the image is skipped.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.IOException;

/**
 * A picture held in a Bitmap: made blank to draw on, or read from PNG bytes.
 */
public final class Image {
	private Bitmap bitmap;
	private Graphics graphics;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image create(int width, int height) {
		// Sizes below 1 are raised to 1, so a 0 by 0 request gives a 1 by 1 bitmap instead of the
		// exception createBitmap throws.
		return new Image(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888));
	}

	public static Image create(int width, int height, boolean hasAlpha, Bitmap.Config config) {
		return new Image(Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config, hasAlpha));
	}

	/**
	 * Reads a PNG (or any picture the machine decodes).
	 */
	public static Image decode(byte[] data) throws IOException {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null) {
			throw new IOException("not a picture");
		}
		return new Image(bmp);
	}

	public Bitmap getBitmap() {
		return this.bitmap;
	}

	public int getWidth() {
		return (this.bitmap != null) ? this.bitmap.getWidth() : 0;
	}

	public int getHeight() {
		return (this.bitmap != null) ? this.bitmap.getHeight() : 0;
	}

	public Graphics getGraphics() {
		// A Graphics whose canvas was cleared by its own release is replaced.
		if (this.graphics == null || this.graphics.getCanvas() == null) {
			this.graphics = new Graphics(new Canvas(this.bitmap));
		}
		return this.graphics;
	}

	public void fill(int a, int r, int g, int b) {
		this.bitmap.eraseColor(Color.argb(a, r, g, b));
	}

	public void release() {
		if (this.graphics != null) {
			this.graphics.release();
			this.graphics = null;
		}
		if (this.bitmap != null) {
			this.bitmap.recycle();
			this.bitmap = null;
		}
	}
}
