package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on an android.graphics.Canvas: colours, blending, rectangles, images and regions of
 * images, strings in a Font, clipping, the origin and the matrix.
 * Anchors of strings: 2 centres on x, 4 ends at x, anything else starts at x; y is the top.
 */
public class Graphics {
	public static final int HCENTER = 2;
	public static final int RIGHT = 4;

	private Canvas canvas;
	private int baseCount;
	private final Paint paint = new Paint();
	private final Paint imagePaint = new Paint();
	private final Rect srcRect = new Rect();
	private final RectF dstRect = new RectF();
	private int color = Color.BLACK;
	private int alpha = 255;
	private int blendMode;
	private int drawMode;
	private int originX;
	private int originY;
	private Font font = Font.get("");

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		this.baseCount = canvas.save();
		this.paint.setAntiAlias(false);
		this.imagePaint.setFilterBitmap(false);
		applyPaint();
	}

	public static int rgb(int r, int g, int b) {
		return 0xff000000 | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
	}

	public Canvas getCanvas() {
		return this.canvas;
	}

	//---------------------------------------------------------
	// colour and blending
	//---------------------------------------------------------
	public void setColor(int rgb) {
		// a colour given without alpha is opaque
		if ((rgb & 0xff000000) == 0) {
			rgb |= 0xff000000;
		}
		this.color = rgb;
		applyPaint();
	}

	public void setColor(int r, int g, int b) {
		setColor(rgb(r, g, b));
	}

	/**
	 * mode 0: normal drawing with alpha src; mode 1: blend src over the picture, or add it when
	 * src + dst pass 255 (light); mode 2: add.
	 */
	public void setBlend(int mode, int src, int dst) {
		this.blendMode = mode;
		if (mode == 1 && src + dst > 255) {
			this.blendMode = 2;
		}
		this.alpha = Math.max(0, Math.min(255, src));
		applyPaint();
	}

	public void setBlend(int mode, int src) {
		setBlend(mode, src, 255 - src);
	}

	public void resetBlend() {
		setBlend(0, 255, 0);
	}

	/**
	 * Draw mode 1 draws images as half-transparent black shadows; 0 draws them as they are.
	 */
	public void setDrawMode(int mode) {
		this.drawMode = mode;
		applyPaint();
	}

	private void applyPaint() {
		int a = (((this.color >>> 24) * this.alpha) / 255);
		this.paint.setColor((this.color & 0xffffff) | (a << 24));
		PorterDuffXfermode mode = (this.blendMode == 2) ? new PorterDuffXfermode(PorterDuff.Mode.ADD) : null;
		this.paint.setXfermode(mode);
		this.imagePaint.setXfermode(mode);
		if (this.drawMode == 1) {
			this.imagePaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
			this.imagePaint.setAlpha(this.alpha / 2);
		} else {
			this.imagePaint.setColorFilter(null);
			this.imagePaint.setAlpha(this.alpha);
		}
	}

	public boolean isFiltering() {
		return this.imagePaint.isFilterBitmap();
	}

	public void setFiltering(boolean filtering) {
		this.imagePaint.setFilterBitmap(filtering);
	}

	//---------------------------------------------------------
	// origin, matrix and clip
	//---------------------------------------------------------
	public void setOrigin(int x, int y) {
		this.canvas.translate(x - this.originX, y - this.originY);
		this.originX = x;
		this.originY = y;
	}

	public void translate(int dx, int dy) {
		setOrigin(this.originX + dx, this.originY + dy);
	}

	public int getOriginX() {
		return this.originX;
	}

	public int getOriginY() {
		return this.originY;
	}

	public Matrix getMatrix() {
		return this.canvas.getMatrix();
	}

	public void setMatrix(Matrix matrix) {
		this.canvas.setMatrix(matrix);
	}

	/**
	 * Replaces the clip by the rectangle.
	 */
	public void setClip(float x, float y, float w, float h) {
		clearClip();
		this.canvas.clipRect(x, y, x + w, y + h);
	}

	/**
	 * Narrows the clip to the rectangle.
	 */
	public void clipRect(float x, float y, float w, float h) {
		this.canvas.clipRect(x, y, x + w, y + h);
	}

	public void clearClip() {
		Matrix m = this.canvas.getMatrix();
		this.canvas.restoreToCount(this.baseCount);
		this.baseCount = this.canvas.save();
		this.canvas.setMatrix(m);
	}

	/**
	 * Back to the plain state: no clip, normal blending and draw mode.
	 */
	public void restore() {
		clearClip();
		this.drawMode = 0;
		resetBlend();
	}

	boolean isOutside(float x, float y, float w, float h) {
		return this.canvas.quickReject(x, y, x + w, y + h, Canvas.EdgeType.AA);
	}

	/**
	 * Drawing goes straight to the canvas, so there is nothing queued to push out.
	 */
	public void flush() {
	}

	public void release() {
		if (this.canvas != null) {
			this.canvas.restoreToCount(this.baseCount);
		}
		this.canvas = null;
	}

	//---------------------------------------------------------
	// shapes
	//---------------------------------------------------------
	public void fillRect(float x, float y, float w, float h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawRect(x, y, x + w, y + h, this.paint);
	}

	public void drawRect(float x, float y, float w, float h) {
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(1);
		this.canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, this.paint);
		this.paint.setStyle(Paint.Style.FILL);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		this.paint.setStyle(Paint.Style.STROKE);
		this.paint.setStrokeWidth(1);
		this.canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, this.paint);
		this.paint.setStyle(Paint.Style.FILL);
	}

	public void fillRoundRect(float x, float y, float w, float h) {
		float r = Math.min(w, h) / 2;
		this.paint.setStyle(Paint.Style.FILL);
		this.dstRect.set(x, y, x + w, y + h);
		this.canvas.drawRoundRect(this.dstRect, r, r, this.paint);
	}

	public void fillOval(float x, float y, float w, float h) {
		this.paint.setStyle(Paint.Style.FILL);
		this.dstRect.set(x, y, x + w, y + h);
		this.canvas.drawOval(this.dstRect, this.paint);
	}

	//---------------------------------------------------------
	// images
	//---------------------------------------------------------
	public void drawImage(Image img, float x, float y) {
		Bitmap bmp = (img != null) ? img.getBitmap() : null;
		if (bmp != null) {
			this.canvas.drawBitmap(bmp, x, y, this.imagePaint);
		}
	}

	/**
	 * Draws the region (sx,sy,w,h) of the image at (x,y).
	 */
	public void drawImage(Image img, float x, float y, int sx, int sy, int w, int h) {
		drawImage(img, x, y, w, h, sx, sy, w, h);
	}

	/**
	 * Draws the region (sx,sy,sw,sh) of the image scaled into (x,y,w,h).
	 */
	public void drawImage(Image img, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		Bitmap bmp = (img != null) ? img.getBitmap() : null;
		if (bmp == null || sw <= 0 || sh <= 0) {
			return;
		}
		this.srcRect.set(sx, sy, sx + sw, sy + sh);
		this.dstRect.set(x, y, x + w, y + h);
		this.canvas.drawBitmap(bmp, this.srcRect, this.dstRect, this.imagePaint);
	}

	/**
	 * A region drawn mirrored: flags bit 1 left-right, bit 2 upside down.
	 */
	void drawImage(Image img, float x, float y, int sx, int sy, int w, int h, int flags) {
		if ((flags & 3) == 0) {
			drawImage(img, x, y, w, h, sx, sy, w, h);
			return;
		}
		this.canvas.save();
		this.canvas.scale(((flags & 1) != 0) ? -1 : 1, ((flags & 2) != 0) ? -1 : 1, x + w / 2.0f, y + h / 2.0f);
		drawImage(img, x, y, w, h, sx, sy, w, h);
		this.canvas.restore();
	}

	//---------------------------------------------------------
	// text
	//---------------------------------------------------------
	public Font getFont() {
		return this.font;
	}

	public void drawString(String text, float x, float y) {
		drawString(this.font, text, x, y, 0);
	}

	public void drawString(String text, float x, float y, int anchor) {
		drawString(this.font, text, x, y, anchor);
	}

	public void drawString(Font f, String text, float x, float y) {
		drawString(f, text, x, y, 0);
	}

	/**
	 * Draws the lines of text ('\n' breaks) from the top y, each placed on x by the anchor.
	 */
	public void drawString(Font f, String text, float x, float y, int anchor) {
		if (text == null) {
			return;
		}
		if (f == null) {
			f = this.font;
		}
		Paint p = f.getPaint();
		p.setColor(this.paint.getColor());
		p.setXfermode(this.paint.getXfermode());
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			float lx = x;
			if ((anchor & RIGHT) != 0) {
				lx = x - f.stringWidth(line);
			} else if ((anchor & HCENTER) != 0) {
				lx = x - f.stringWidth(line) / 2;
			}
			this.canvas.drawText(line, lx, y + f.getAscent(), p);
			y += f.getLineHeight();
			start = end + 1;
		}
	}

	public void drawNumber(long value, float x, float y, int anchor) {
		drawString(String.valueOf(value), x, y, anchor);
	}
}
