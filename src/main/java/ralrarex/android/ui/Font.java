package ralrarex.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * A text style on the machine's font. The spec string is "size,width,gap[,bold]":
 * size in pixels (empty: 12), width the change of the letter width in percent ("-16" is 84%),
 * gap the pixels added between lines ("+1"), bold when the fourth field is not empty or 0.
 * Example: "10,,+1" is 10 px, normal width, 1 px between lines.
 */
public final class Font {
	private static final Hashtable cache = new Hashtable();

	private final int size;
	private final int lineGap;
	private final Paint paint = new Paint();
	private final int ascent;

	private Font(int size, int widthPercent, int lineGap, boolean bold) {
		this.size = size;
		this.lineGap = lineGap;
		this.paint.setAntiAlias(true);
		this.paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		this.paint.setTextSize(size);
		this.paint.setTextScaleX(Math.max(10, 100 + widthPercent) / 100.0f);
		Paint.FontMetrics fm = this.paint.getFontMetrics();
		// the glyphs of one size fill that many pixels from the top
		this.ascent = Math.round(-fm.ascent * size / (fm.descent - fm.ascent));
	}

	public static Font get(String spec) {
		if (spec == null) {
			spec = "";
		}
		Font f = (Font) cache.get(spec);
		if (f == null) {
			String[] fields = { "", "", "", "" };
			int start = 0;
			for (int i = 0; i < fields.length && start <= spec.length(); i++) {
				int end = spec.indexOf(',', start);
				if (end < 0) {
					end = spec.length();
				}
				fields[i] = spec.substring(start, end).trim();
				start = end + 1;
			}
			int size = number(fields[0], 12);
			int width = number(fields[1], 0);
			int gap = number(fields[2], 0);
			boolean bold = fields[3].length() > 0 && number(fields[3], 0) != 0;
			f = new Font(size, width, gap, bold);
			cache.put(spec, f);
		}
		return f;
	}

	private static int number(String s, int empty) {
		if (s.length() == 0) {
			return empty;
		}
		if (s.charAt(0) == '+') {
			s = s.substring(1);
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return empty;
		}
	}

	public int stringWidth(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		return (int) Math.ceil(this.paint.measureText(s));
	}

	public int getSize() {
		return this.size;
	}

	/** The distance from the top of a line to its base line. */
	int getAscent() {
		return this.ascent;
	}

	/** The distance from one line's top to the next. */
	public int getLineHeight() {
		return this.size + this.lineGap;
	}

	Paint getPaint() {
		return this.paint;
	}
}
