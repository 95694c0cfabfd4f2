package ralrarex.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * String helpers: cell splitting, replacing, &lt;n&gt; templates, padding and reading text lines
 * from an archive.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Splits at every occurrence of delimiter and keeps empty cells, so "a\t\tb" gives three cells
	 * and "" gives one empty cell.
	 */
	public static String[] split(String text, String delimiter) {
		return split(text, delimiter, false, false, false);
	}

	/**
	 * Splits like split(String,String); trim trims each cell and skipEmpty drops cells that are
	 * empty after trimming. ignoreCase matches the delimiter without regard to case.
	 */
	public static String[] split(String text, String delimiter, boolean trim, boolean skipEmpty,
			boolean ignoreCase) {
		Vector cells = new Vector();
		String source = ignoreCase ? text.toLowerCase() : text;
		String key = ignoreCase ? delimiter.toLowerCase() : delimiter;
		int start = 0;
		while (true) {
			int end = key.length() == 0 ? -1 : source.indexOf(key, start);
			String cell = end == -1 ? text.substring(start) : text.substring(start, end);
			if (trim) {
				cell = cell.trim();
			}
			if (!skipEmpty || cell.length() > 0) {
				cells.addElement(cell);
			}
			if (end == -1) {
				break;
			}
			start = end + key.length();
		}
		String[] result = new String[cells.size()];
		cells.copyInto(result);
		return result;
	}

	/**
	 * Replaces every occurrence of from; a null text gives "".
	 */
	public static String replace(String text, String from, String to) {
		if (text == null) {
			return "";
		}
		if (from == null || from.length() == 0) {
			return text;
		}
		StringBuffer buf = new StringBuffer();
		int start = 0;
		int pos;
		while ((pos = text.indexOf(from, start)) != -1) {
			buf.append(text.substring(start, pos));
			buf.append(to);
			start = pos + from.length();
		}
		buf.append(text.substring(start));
		return buf.toString();
	}

	/**
	 * Fills the template's &lt;0&gt;, &lt;1&gt;, ... with the TAB-separated cells of args. Tags
	 * without a cell stay as they are.
	 */
	public static String format(String template, String args) {
		if (args == null) {
			return template;
		}
		String[] cells = split(args, "\t");
		String result = template;
		for (int i = 0; i < cells.length; i++) {
			result = replace(result, "<" + i + ">", cells[i]);
		}
		return result;
	}

	/**
	 * Pads text with c to length; left puts the padding before the text.
	 */
	public static String pad(String text, int length, char c, boolean left) {
		StringBuffer padding = new StringBuffer();
		for (int i = text.length(); i < length; i++) {
			padding.append(c);
		}
		return left ? padding + text : text + padding;
	}

	public static String padLeft(String text, int length, char c) {
		return pad(text, length, c, true);
	}

	/**
	 * Reads a UTF-8 text entry as lines, with "\r\n" or "\n" endings. Empty lines are dropped
	 * unless keepEmpty is set.
	 */
	public static String[] readLines(Archive archive, String name, boolean keepEmpty)
			throws IOException {
		InputStream is = archive.open(name);
		String text;
		try {
			text = new String(StreamUtil.readAll(is), "UTF-8");
		} finally {
			is.close();
		}
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		String[] lines = split(replace(text, "\r\n", "\n"), "\n");
		Vector kept = new Vector();
		for (int i = 0; i < lines.length; i++) {
			if (keepEmpty || lines[i].length() > 0) {
				kept.addElement(lines[i]);
			}
		}
		String[] result = new String[kept.size()];
		kept.copyInto(result);
		return result;
	}
}
