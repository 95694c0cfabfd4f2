package ralrarex.android.ui;

import android.graphics.Color;

import java.util.Vector;

/**
 * Text laid out in a box with word wrap: a message box that reveals its text letter by letter
 * (talk and news pages) and the static drawText for wrapped text in a rectangle.
 * Alignments: 2 centres each line, 4 ends the lines at the right edge, 32 centres the text
 * vertically in the box.
 */
public final class TextBox {
	public static final int HCENTER = 2;
	public static final int RIGHT = 4;
	public static final int VCENTER = 32;
	/** Milliseconds of one frame of the game, for the reveal speed. */
	private static final int FRAME_MS = 50;

	private final boolean reveal;
	private String text = "";
	private String[] lines = new String[0];
	private int width = 172;
	private int height = 60;
	private int color = Color.BLACK;
	private int align;
	private int duration;
	private int lineGap = 6;
	private int pageLines;
	private int margin;
	private int shown;
	private int total;

	public TextBox() {
		this(true);
	}

	/**
	 * reveal: the text appears letter by letter over the duration; otherwise all at once.
	 */
	public TextBox(boolean reveal) {
		this.reveal = reveal;
	}

	public void setSize(float w, float h) {
		this.width = (int) w;
		this.height = (int) h;
		layout();
	}

	public void setText(String text) {
		this.text = (text != null) ? text : "";
		layout();
		this.shown = (this.reveal && this.duration > 0) ? 0 : this.total;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** 2 centres the lines in the box; other values keep them at the left. */
	public void setAlign(int align) {
		this.align = align;
	}

	/** Time in milliseconds the whole text takes to appear. */
	public void setDuration(int ms) {
		this.duration = ms;
		if (ms > 0 && this.reveal && this.shown >= this.total) {
			this.shown = 0;
		}
	}

	public void setLineGap(int gap) {
		this.lineGap = gap;
	}

	/** Lines on one page: the box height is cut to that many lines. */
	public void setPageLines(int lines) {
		this.pageLines = lines;
	}

	public void setMargin(int margin) {
		this.margin = margin;
		layout();
	}

	public void layout() {
		this.lines = wrap(Font.get(""), this.text, this.width - this.margin * 2);
		int n = 0;
		for (int i = 0; i < this.lines.length; i++) {
			n += this.lines[i].length();
		}
		this.total = n;
		if (this.shown > n) {
			this.shown = n;
		}
	}

	/** Height of the whole laid out text in pixels. */
	public int getHeight() {
		Font f = Font.get("");
		return (this.lines.length == 0) ? 0 : this.lines.length * (f.getSize() + this.lineGap) - this.lineGap;
	}

	public void tick() {
		if (this.shown < this.total) {
			int step = (this.duration > 0) ? (this.total * FRAME_MS + this.duration - 1) / this.duration : this.total;
			this.shown = Math.min(this.total, this.shown + Math.max(1, step));
		}
	}

	public boolean isComplete() {
		return this.shown >= this.total;
	}

	public void showAll() {
		this.shown = this.total;
	}

	public void draw(Graphics g, float x, float y) {
		draw(g, x, y, 0);
	}

	/**
	 * Draws the lines that fall in the box when the text is scrolled up by scrollY pixels.
	 */
	public void draw(Graphics g, float x, float y, int scrollY) {
		Font f = Font.get("");
		int lineHeight = f.getSize() + this.lineGap;
		int boxHeight = this.height;
		if (this.pageLines > 0) {
			boxHeight = Math.min(boxHeight, this.pageLines * lineHeight);
		}
		g.setColor(this.color);
		int left = this.shown;
		for (int i = 0; i < this.lines.length && left > 0; i++) {
			String line = this.lines[i];
			if (line.length() > left) {
				line = line.substring(0, left);
			}
			left -= this.lines[i].length();
			int top = i * lineHeight - scrollY;
			if (top < 0 || top + f.getSize() > boxHeight) {
				continue;
			}
			float lx = x + this.margin;
			if ((this.align & HCENTER) != 0) {
				lx = x + (this.width - f.stringWidth(line)) / 2;
			}
			g.drawString(f, line, lx, y + top);
		}
	}

	//---------------------------------------------------------
	// wrapped text in a rectangle
	//---------------------------------------------------------
	public static void drawText(Graphics g, String text, float x, float y, float w, float h, int color, int lineGap) {
		drawText(null, g, text, x, y, w, h, color, lineGap, 0);
	}

	public static void drawText(Graphics g, String text, float x, float y, float w, float h, int color, int lineGap,
			int align) {
		drawText(null, g, text, x, y, w, h, color, lineGap, align);
	}

	public static void drawText(Font f, Graphics g, String text, float x, float y, float w, float h, int color,
			int lineGap) {
		drawText(f, g, text, x, y, w, h, color, lineGap, 0);
	}

	/**
	 * Wraps the text to the width w (w < 0: only at '\n') and draws the lines that fit in the
	 * height h (h < 0: all) from the top y, lineGap pixels apart, in the colour.
	 * With w < 0 the alignment is around x (2 centred on x, 4 ending at x).
	 */
	public static void drawText(Font f, Graphics g, String text, float x, float y, float w, float h, int color,
			int lineGap, int align) {
		if (text == null) {
			return;
		}
		if (f == null) {
			f = g.getFont();
		}
		String[] lines = wrap(f, text, (int) w);
		int lineHeight = f.getSize() + lineGap;
		int count = lines.length;
		if (h >= 0) {
			count = Math.min(count, Math.max(1, ((int) h + lineGap) / lineHeight));
		}
		float top = y;
		if ((align & VCENTER) != 0 && h >= 0) {
			top = y + (h - (count * lineHeight - lineGap)) / 2;
		}
		g.setColor(color);
		for (int i = 0; i < count; i++) {
			String line = lines[i];
			float lx = x;
			if ((align & HCENTER) != 0) {
				lx = (w >= 0) ? x + (w - f.stringWidth(line)) / 2 : x - f.stringWidth(line) / 2;
			} else if ((align & RIGHT) != 0) {
				lx = (w >= 0) ? x + w - f.stringWidth(line) : x - f.stringWidth(line);
			}
			g.drawString(f, line, lx, top + i * lineHeight);
		}
	}

	/**
	 * Breaks the text into lines no wider than width: at '\n', after a space when the line holds
	 * one, else between letters (Japanese text has no spaces).
	 */
	static String[] wrap(Font f, String text, int width) {
		Vector out = new Vector();
		text = text.replace("<br>", "\n");
		// colour marks (<co=rrggbb>..</co>) are not drawn as text
		text = text.replaceAll("</?co[^>]*>", "");
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String para = text.substring(start, end);
			start = end + 1;
			if (width < 0) {
				out.addElement(para);
				continue;
			}
			while (true) {
				if (f.stringWidth(para) <= width) {
					out.addElement(para);
					break;
				}
				int cut = 1;
				while (cut < para.length() && f.stringWidth(para.substring(0, cut + 1)) <= width) {
					cut++;
				}
				int space = para.lastIndexOf(' ', cut);
				if (space > 0 && cut < para.length() && para.charAt(cut) != ' ') {
					cut = space + 1;
				}
				out.addElement(para.substring(0, cut));
				para = para.substring(cut);
				if (para.length() == 0) {
					break;
				}
			}
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}
}
