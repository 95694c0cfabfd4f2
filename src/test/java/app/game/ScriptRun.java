/*
 * Plays a script file on the game: each line runs one driver command, then the screen is saved to
 * a numbered PNG and the line is printed with the current screen. Without a script property the
 * test is skipped rather than failed.
 */
package app.game;

import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

import org.junit.Test;

/**
 * Plays the script named by -Dscript=path on the running game (see README). After each line it
 * prints the current screen and writes target/script/NNN.png.
 */
public class ScriptRun extends GameTestCase {

	@Test
	public void play() throws Exception {
		String script = System.getProperty("script");
		assumeTrue("no -Dscript given", script != null && script.length() > 0);
		File out = new File(System.getProperty("buildDir", "target"), "script");
		driver.start();
		// The 000 snapshot records the state before any script line runs.
		driver.snapshot(new File(out, "000.png"));
		System.out.println(String.format(Locale.ROOT, "000 %-28s -> %s  [%s]", "(start)", driver.screen(), new File(out, "000.png").getPath()));
		BufferedReader in = new BufferedReader(new FileReader(script));
		try {
			String line;
			int n = 0;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Every word after the command must be an integer, or parseInt throws and the run
				// ends; "tap 45 139" gives a = {45, 139}.
				String[] w = line.split("\\s+");
				int[] a = new int[w.length - 1];
				for (int i = 1; i < w.length; i++) {
					a[i - 1] = Integer.parseInt(w[i]);
				}
				String cmd = w[0].toLowerCase(Locale.ROOT);
				if (cmd.equals("wait")) {
					driver.frames(a[0]);
				} else if (cmd.equals("tap")) {
					driver.tap(a[0], a[1]);
				} else if (cmd.equals("drag")) {
					// The optional fifth number defaults to 5.
					driver.drag(a[0], a[1], a[2], a[3], a.length > 4 ? a[4] : 5);
				} else if (cmd.equals("pinch")) {
					driver.pinch(a[0], a[1], a[2], a[3], a.length > 4 ? a[4] : 5);
				} else if (cmd.equals("key")) {
					driver.key(a[0]);
				} else if (cmd.equals("restart")) {
					driver.restart();
				} else {
					throw new IllegalArgumentException("unknown script line: " + line);
				}
				// Only executed commands advance n, so blank and # lines take no file number.
				n++;
				File png = new File(out, String.format(Locale.ROOT, "%03d.png", n));
				driver.snapshot(png);
				System.out.println(String.format(Locale.ROOT, "%03d %-28s -> %s  [%s]", n, line, driver.screen(), png.getPath()));
			}
		} finally {
			// Closed even when a line throws.
			in.close();
		}
	}
}
