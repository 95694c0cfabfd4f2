package app.game;

import app.data.Character;
import app.data.Mission;
import app.data.Mood;
import app.data.Project;
import app.data.Skill;
import app.data.Skill2;
import app.data.SkillInfo;
import battle.Expedition;
import battle.Tile;
import battle.Unit;
import effects.SpriteRenderer;
import java.util.Vector;
import ralrarex.android.anim.Tween;
import ralrarex.android.res.ResourceTable;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Texts;
import state.GameState;

public final class PageScreen extends BaseScreen {

	private static final int[] levelCaps = new int[] { 100, 100, 500, 500, 100,
			1000000, 400, 500, 200, 200, 200, 1000000 };

	/**
	 * Slot 3 selects the attack column and slot 4 the defense column on page type 26.
	 */
	public int equipSlot;

	private GameState gameState;

	private int scrollTop;

	private int[] animFrames;

	private String[] itemNames;

	private SpriteSheet[] panels;

	private int buttonCount;

	private int[] statGains;

	private int animFrame;
	private int frame;

	private String[] options;

	private String caption;

	private int[] imageIndex;

	public int countdown;
	public int cursorY;
	public int cursor2;

	public Unit cursor3;

	public Tile cursor4;

	public Skill item;

	public Mood data;

	public Expedition expedition;

	public Mission assets2;

	public Skill2 assets;

	public Project building;

	public int[] entryIds;
	public int[] levels;

	// Marks ids whose entries have been shown.
	public int[] seen;

	/**
	 * Holds int[] entries. For types 20 and 28 these are id lists; for type 29 they are {id,
	 * amount} pairs.
	 */
	public Vector items;
	/**
	 * Holds int[] {skill id, amount} pairs, reached by cursor2-1 on type 29.
	 */
	public Vector entries;

	public boolean[] checked;

	public SpriteSheet cardPanel;

	public int mode = 0;
	public int done = -1;
	public int lastIndex = -1;

	// Selects which page paintPage() draws.
	public int pageType;

	private int cursor;
	private int lastX;
	private int height;

	private void paintPage(Graphics canvas) {
		if (this.pageType == 24) {
			// Region coordinates are tile coordinates divided by 3, so tiles 0..2 share region 0.
			// owners and names are indexed [row][col] in region units.
			int tileCol = this.cursor4.col / 3;
			int tileRow = this.cursor4.row / 3;
			int owner = gameState.map.owners[tileRow][tileCol];
			gameState.selectTile(tileCol, tileRow);
			int[] box = computeBounds(canvas, 218, 174, "\u5730\u57df\u60c5\u5831", 8, 24, 21, 0, 4);
			int rowY1 = toRowY(box[4]);
			String tileName = gameState.map.names[tileRow][tileCol];
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(tileName, 120.0f, rowY1, 2);
			int tileX = box[7] + 10;
			int tileY = box[4] + 7;
			canvas.setClip(tileX - 6, tileY, 122.0f, 87.0f);
			// Both tint calls are guarded by the same owner test, so the tint is changed only for
			// owner 1.
			if (owner == 1) {
				canvas.setTint(0, 128, 0);
			}

			for (int r = 0; r < 3; r++) {
				for (int cc = 0; cc < 3; cc++) {
					// The 3x3 block is read from cursor4's own row and column, not from the region
					// index, so cursor4.row+2 and cursor4.col+2 must be inside map.tiles.
					Tile tile = gameState.map.tiles[this.cursor4.row + r][this.cursor4.col + cc];
					// Cells are laid out as a diamond: each column step moves 20 right and 10
					// down, and each row step moves 20 left and 10 down. For r=2, cc=0, rx is
					// tileX-5, the leftmost cell, which is why the clip above starts at tileX-6.
					int rx = (cc - r) * 20 + tileX + 35;
					int ry1 = (cc + r) * 10 + tileY + 10;
					tile.getTileData().draw(canvas, rx, ry1, tile.getProject().imageId % 100, tile.getFrame());
					// Only the last row and the last column (5 of the 9 cells) get the extra
					// sprite.
					if (r == 2 || cc == 2) {
						gameState.sprites.parts[4].draw(canvas, rx, ry1, gameState.sprites.frame, 0);
					}
				}
			}

			if (owner == 1) {
				canvas.setTint(0, 255, 0);
			}

			canvas.clearClip();
			Mission progress = gameState.getMissionAt(1, tileCol, tileRow);
			int rowY2 = tileY;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-38,+1"), "\u63a2\u7d22\u7387", tileX + 120, rowY2);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(parseStyle("10,+4,+1"), progress.getAverageProgress() + "%", box[5] - 10, rowY2, 4);
			rowY2 += 16;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,,+1"), "\u63a2\u7d22\u96e3\u5ea6", tileX + 120, rowY2);
			rowY2 += 16;
			// The loop draws min(stage+1, 5) icons from right to left, 13 px apart. Stage 0 gives
			// one icon, stage 4 or more gives five, and a negative stage gives none.
			for (int iv = 0; iv < 5 && iv <= progress.stage; iv++) {
				gameState.iconSheet.draw(canvas, box[5] - 10 - 12 - iv * 13, rowY2 - 1, 36, 1);
			}

			rowY2 += 16;
			app.data.Unit br = progress.getLinkedUnit();
			// The range check keeps the division below off zero. For power 50 and range 100, the
			// value passed to percent is 50*90/100 = 45.
			if (br != null && br.range != 0) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,,+1"), "\u5371\u967a\u5ea6", tileX + 120, rowY2);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(parseStyle("10,+4,+1"), String.valueOf(GameState.percent(br.power * 0x5a / br.range, 100) + 10) + "%", box[5] - 10,
						rowY2, 4);
			}

			rowY2 = box[6] + 4;
			canvas.setColor(Graphics.rgb(0, 0, 0));
			// Pending units only grey the button text; its tap region is still added.
			if (gameState.pendingUnits.size() > 0) {
				canvas.setColor(Graphics.rgb(128, 128, 128));
			}

			int[] bbox = layoutText(canvas, "\u63a2\u7d22\u968a\u3092\u5411\u304b\u308f\u305b\u308b", 120, rowY2, 2,
				true, 5, true);
			SpriteRenderer.addRegion(canvas, 2, bbox[0], bbox[1] - 10, bbox[2], bbox[3] + 40);
		}
		else if (this.pageType == 30) {
			// Seven lines are reserved when there is more than one entry, otherwise four.
			int lines = this.entryIds.length > 1 ? 7 : 4;
			int[] box = computeBounds(canvas, 218, 137, localize("\u60d1\u661f\u60c5\u5831 ")
					+ (isNarrow() ? "" : " ")
				+ (this.cursor2 + 1) + "/" + this.entryIds.length, 8, 24, 21, 80, lines);

			int rowY = toRowY(box[4]);
			// cursor2 must be below entryIds.length.
			int moodIdx = this.entryIds[this.cursor2];
			Mood mood = gameState.moods[moodIdx];
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(mood.name, 120.0f, rowY, 2);
			int py = box[4] + 7;
			int ix2 = box[7] + 10;
			gameState.portraits.draw(canvas, ix2, py, 0, mood.maxValue);
			if (gameState.discovered[mood.id]) {
				gameState.iconSheet.draw(canvas, ix2 + 2, py + 2, 99);
			}

			py += 2;
			// Painting this page marks the mood id as seen.
			this.seen[mood.id] = 1;
			if (mood.mode == 1) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawText(parseStyle("10,-16,+1"), "\u6d77\u8cca\u9054\u304c\u3044\u308b\u305f\u3081\n\u4ea4\u6d41\u304c\u3042\u308a\u307e\u305b\u3093\n\n\u63a2\u7d22\u968a\u3067\u5012\u305b\u308c\u3070\n\u89b3\u5149\u5ba2\u304c\u6765\u308c\u307e\u3059", ix2 + 0x50, py);
			}
			else {
				int level = mood.getLevel();
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,-12,+1"), "\u89aa\u4ea4", ix2 + 0x50, py);
				canvas.setColor(Mood.levelColors[level]);
				canvas.drawString(Mood.levelNames[level], box[5] - 10, py, 4);
				py += 16;
				canvas.setColor(Graphics.rgb(255, 128, 0));
				// The fill is value*58/max wide and starts one pixel inside the 60-wide frame, so
				// a full bar fills the frame's interior exactly. For value 30 of 60 it is 29 px.
				// getMaxValue() must not be zero.
				canvas.fillRect(ix2 + 0x50 + 1, py + 6 - 2, (mood.value * 0x3a) / mood.getMaxValue(), 5.0f);
				canvas.setColor(Graphics.rgb(0, 0, 0));
				canvas.fillRect(ix2 + 0x50, py + 6, 60.0f, 1.0f);
				canvas.fillRect(ix2 + 0x50, py + 6 - 2, 1.0f, 5.0f);
				canvas.fillRect(ix2 + 0x50 + 59, py + 6 - 2, 1.0f, 5.0f);
				// Only the inner level limits get tick marks; the first and last names have none.
				// Limits are treated as 0..100 and scaled to 0..59, so a limit of 50 lands 29 px
				// in.
				for (int ci = 1; ci < Mood.levelNames.length - 1; ci++) {
					int tx = mood.getLevelLimit(ci);
					canvas.fillRect(ix2 + 0x50 + ((tx * 0x3b) / 100), py + 6 - 1, 1.0f, 3.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(String.valueOf(mood.value), box[5] - 10, py, 4);
				py += 16;
				Mission mpath = gameState.getMissionFor(0, mood.id);
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,-12,+1"), "\u63a2\u7d22\u7387", ix2 + 0x50, py);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(mpath.getPercent(mpath.elapsed) + "% ", box[5] - 10, py, 4);
				py += 16;
				int unlockCount = 0;
				for (int sx = 0; sx < mpath.steps.size(); sx++) {
					Mission m = (Mission) mpath.steps.elementAt(sx);
					// Only finished steps with a minLevel other than -1 and a score of 0 are
					// counted.
					if (m.minLevel != -1 && m.score == 0 && m.finished) {
						unlockCount++;
					}
				}

				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle("10,-12,+1"), "\u672a\u52e7\u8a98", ix2 + 0x50, py);
				if (this.cursor == 0) {
					canvas.setColor(Graphics.rgb(175, 175, 255));
					canvas.fillRect(box[5] - 10 - 40 - 1, py - 1, 42.0f, 14.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));

				// The tap region's height is taken from the label's layout bounds plus 20, so it
				// follows the drawn text.
				SpriteRenderer
						.addTaggedRegion(canvas, 3, ix2 + 0x50, py - 10, 120,
								(drawLabel(
									canvas,
									StringUtil.replace(localize("<0>\u4eba"), "<0>", String.valueOf(unlockCount)),
									box[5] - 10, py, 4, false, this.cursor == 0))[3] + 20, 131072);
			}

			py = box[6] + 4;
			canvas.setColor(Graphics.rgb(0, 0, 0));
			if (gameState.pendingUnits.size() > 0) {
				canvas.setColor(Graphics.rgb(128, 128, 128));
			}

			// In mode 1 the unlock row is not drawn, so the dispatch button is always the
			// highlighted choice there. Otherwise it is highlighted only when cursor is 1.
			boolean isConfirm = mood.mode == 1 || this.cursor == 1;
			int[] bbox = layoutText(canvas, "\u63a2\u7d22\u968a\u3092\u5411\u304b\u308f\u305b\u308b", 120, py, 2, isConfirm, 5,
				isConfirm);
			SpriteRenderer.addTaggedRegion(canvas, 3, bbox[0] - 20, bbox[1] - 10, bbox[2] + 40, bbox[3] + 50, 131073);
		}
		else if (this.pageType == 25 || this.pageType == 50 || this.pageType == 35) {
			// For types 25 and 50, u.pathTile is dereferenced, so findUnit must return a unit for
			// this character there.
			Character ch = gameState.characters[this.entryIds[this.cursor2]];
			Unit u = gameState.findUnit(ch.id);
			String lt;
			if (this.pageType == 35) {
				lt = localize("\u4f4f\u6c11\u3092\u52e7\u8a98");
			}
			else if (this.pageType == 50) {
				lt = localize("\u4f4f\u6c11\u306e\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7");
			}
			else {
				lt = localize("\u4f4f\u6c11\u306e\u60c5\u5831");
			}

			int ll = 4;
			if ((this.pageType == 25 || this.pageType == 50) && this.entryIds.length > 1) {
				ll = 7;
				if (this.entryIds.length > 1) {
					lt = lt + " " + (this.cursor2 + 1) + "/" + this.entryIds.length;
				}
			}

			int bHeight = (this.pageType == 50 || this.pageType == 35) ? 168 : 200;
			int[] box = computeBounds(canvas, 218, bHeight, lt, 8, 10, 21, 80, ll);
			int py = box[4] + 7;
			int px = box[7] + 0x1c;
			int iconY = box[4] + 35;
			if (this.pageType == 25 || this.pageType == 50) {
				if (u.pathTile != null) {
					Project proj = u.pathTile.getProject();
					gameState.projectIcons.draw(canvas, px - 20, iconY - 19, proj.imageId);
				}
				else {
					Project[] projectList = gameState.projects;
					canvas.setColor(Graphics.rgb(0xc8, 60, 60));
					canvas.drawString(parseStyle("10,-3,+1"), "\u91ce\u5bbf\u4e2d", px, iconY - 18, 2);
				}
			}

			int rank2 = ch.getCourage();
			// The frame wraps at the animation row's frame count.
			gameState.drawCharacter(canvas, px + 0x1e, iconY - 5, rank2, this.frame % gameState.tables.rows[rank2].count(), 0, ch);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(parseStyle("10,+2,+1"), ch.name, 130.0f, py + 12, 2);
			gameState.iconSheet.draw(canvas, box[5] - 50, py + 12 - 1, 97);
			// Three-digit levels are drawn 7 px further right than shorter ones.
			if (ch.level >= 100) {
				gameState.drawValue(canvas, 24, String.valueOf(ch.level), box[5] - 3, (py + 12) - 1, 1, 4);
			}
			else {
				gameState.drawValue(canvas, 24, String.valueOf(ch.level), box[5] - 10, (py + 12) - 1, 1, 4);
			}

			canvas.setColor(Graphics.rgb(193, 230, 245));
			canvas.fillRect(box[7] + 6, box[4] + 39, 190.0f, 52.0f);
			canvas.setColor(Graphics.rgb(252, 253, 254));
			canvas.fillRect(box[7] + 7, box[4] + 40, 188.0f, 32.0f);
			canvas.fillRect(box[7] + 7, box[4] + 73, 188.0f, 17.0f);
			int px3 = box[7] + 7;
			int py2 = box[4] + 40;
			py2 += 2;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u4f53\u529b", px3 + 0x19, py2);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.skillPoints), px3 + 0x19 + 60, py2, 4);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u719f\u7df4", px3 + 0x19 + 0x53, py2);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.speedValue), px3 + 0x19 + 0x53 + 60 + (isNarrow() ? 0x0 : 0xa), py2, 4);
			py2 += 16;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u52b4\u50cd", px3 + 0x19, py2);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.focus), px3 + 0x19 + 60, py2, 4);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u63a2\u7d22", px3 + 0x19 + 0x53, py2);
			canvas.setColor(Graphics.rgb(30, 30, 30));
			canvas.drawString(String.valueOf(ch.charm), px3 + 0x19 + 0x53 + 60 + (isNarrow() ? 0x0 : 0xa), py2, 4);
			py2 = box[4] + 73;
			py2 += 3;
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u653b\u6483", px3 + 0x19, py2);
			gameState.drawValue(canvas, 24, String.valueOf(ch.getPrimaryItem()), px3 + 0x19 + 60, py2 - 1, 1, 4);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-10,+1"), "\u9632\u5fa1", px3 + 0x19 + 0x53, py2);
			gameState.drawValue(canvas, 24, String.valueOf(ch.getSecondaryItem()), px3 + 0x19 + 0x53 + 60 + (isNarrow() ? 0x0 : 0xa), py2 - 1, 1, 4);
			py2 += 24;
			int px2 = box[7] + 45;
			if (this.pageType == 25) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(",-20"), "\u6b66\u5668", px2, py2);
				// A locked slot shows the disabled text, but its tap region is still added below.
				if (!ch.isUnlocked(8)) {
					canvas.setColor(Graphics.rgb(128, 128, 128));
					gameState.drawMarquee(canvas, "\u4e0d\u53ef", px2 + 90, py2, 70.0f, 2, this.cursor == 0, this.cursor == 0, this, this.animFrame);
				}
				else {
					canvas.setColor(Graphics.rgb(30, 30, 30));
					gameState.drawMarquee(canvas, ch.primaryItem == -1 ? "----------" : gameState.skills[ch.primaryItem].name, px2 + 90,
							py2, 70 + (isNarrow() ? 0 : 0x20), 2, this.cursor == 0, this.cursor == 0, this, this.animFrame);
				}

				int rx = px2 + 45 + (isNarrow() ? 0 : -16);
				int iw = 90;
				iw += isNarrow() ? 0 : 0x20;
				// 131072 is 0x20000, the same base the list rows combine with their index. The
				// three slot rows are tagged 0x20000 plus the cursor value (0, 1, 2) that
				// highlights them.
				SpriteRenderer.addTaggedRegion(canvas, 3, rx - 10, py2 - 1 - 5, iw + 20, 24, 131072);
				py2 += 16;
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(",-20"), "\uff71\uff70\uff8f\uff70", px2, py2);
				if (!ch.isUnlocked(8)) {
					canvas.setColor(Graphics.rgb(128, 128, 128));
					gameState.drawMarquee(canvas, "\u4e0d\u53ef", px2 + 90, py2, 70.0f, 2, this.cursor == 1, this.cursor == 1, this, this.animFrame);
				}
				else {
					canvas.setColor(Graphics.rgb(30, 30, 30));
					gameState.drawMarquee(canvas, ch.secondaryItem == -1 ? "----------" : gameState.skills[ch.secondaryItem].name,
							px2 + 90, py2, 70 + (isNarrow() ? 0 : 0x20), 2, this.cursor == 1, this.cursor == 1, this,
							this.animFrame);
				}

				SpriteRenderer.addTaggedRegion(canvas, 3, rx - 10, py2 - 1 - 5, iw + 20, 24, 131073);
				py2 += 16;
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(",-20"), "\uff7d\uff77\uff99", px2, py2);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				gameState.drawMarquee(canvas, ch.getGrowth() == -1 ? "----------" : gameState.itemDefs[ch.getGrowth()].name,
						px2 + 90, py2, 70 + (isNarrow() ? 0 : 0x20), 2, this.cursor == 2, this.cursor == 2, this, this.animFrame);
				SpriteRenderer.addTaggedRegion(canvas, 3, rx - 10, py2 - 1, iw + 20, 24, 131074);
			}
			else if (this.pageType == 50) {
				// A needed experience of -1 means no further level is available, so no cost is
				// shown.
				int cost = ch.getExperienceNeeded();
				if (cost == -1) {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u6700\u5927\u30ec\u30d9\u30eb\u306b\u9054\u3057\u3066\u3044\u307e\u3059", 120.0f, py2, 2);
				}
				else {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u8cbb\u7528", box[7] + 50, py2);
					if (gameState.treasury.amounts[0] < cost) {
						canvas.setColor(Graphics.rgb(200, 0, 0));
					}

					canvas.drawString(localizeCount("\u4e07\u5186", cost), box[5] - 50, py2, 4);
				}
			}

			else if (this.pageType == 35) {
				px2 = box[7] + 90;
				String dt = String.valueOf(ch.dexterity);
				// The icon is placed left of the number, with 10 px per digit. For "12" it starts
				// at px2-45.
				gameState.iconSheet.draw(canvas, px2 - 5 - dt.length() * 10 - 20, py2 - 3, 15, 6);
				gameState.drawValue(canvas, 85, dt, px2 - 5, py2, 0, 4);
				canvas.drawString("\u6d88\u8cbb\u3057\u3066\u52e7\u8a98", px2, py2);
			}

			int by = footerY(box[6]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			if (this.pageType == 25) {
				String s1 = "";
				if (this.cursor == 0) {
					s1 = "\u30bf\u30c3\u30c1\u3067\u6b66\u5668\u3092\u5909\u66f4\u3057\u307e\u3059";
				}
				else if (this.cursor == 1) {
					s1 = "\u30bf\u30c3\u30c1\u3067\uff71\uff70\uff8f\uff70\u3092\u5909\u66f4\u3057\u307e\u3059";
				}
				else if (this.cursor == 2) {
					s1 = "\u30bf\u30c3\u30c1\u3067\uff7d\uff77\uff99\u3092\u78ba\u8a8d\u3057\u307e\u3059";
				}

				canvas.drawString(s1, 120.0f, by, 2);
			}
			else if (this.pageType == 50) {
				// The level-up button is omitted once the character is maxed.
				if (!ch.isMaxed()) {
					int[] bbox = layoutText(canvas, "\u30ec\u30d9\u30eb\u30a2\u30c3\u30d7\u3059\u308b", 120, by, 2, true, 10, true);
					SpriteRenderer.addRegion(canvas, 2, bbox[0], bbox[1] - 10, bbox[2], bbox[3] + 20);
				}
			}
			else if (this.pageType == 35) {
				int[] bbox = layoutText(canvas, "\u52e7\u8a98\u3059\u308b", 120, by, 2, true, 10, true);
				SpriteRenderer.addRegion(canvas, 2, bbox[0] - 20, bbox[1] - 10, bbox[2] + 40, bbox[3] + 30);
			}
		}
		else if (this.pageType == 26) {
			int[] box = computeBounds(canvas, 218, 186, "\u88c5\u5099\u5909\u66f4", 8, 24, 21, 80, 4);
			int px = box[7] + 10;
			int rowY3 = toRowY(box[4]);
			Character ch = this.cursor3.getUnitDef();
			int equippedId = -1;
			// Only slots 3 and 4 set equippedId. For any other slot it stays -1, so no row gets
			// the "E" mark or the slot-specific column.
			if (this.equipSlot == 3) {
				equippedId = ch.primaryItem;
			}
			else if (this.equipSlot == 4) {
				equippedId = ch.secondaryItem;
			}

			this.drawFrame(canvas, box, this.entryIds.length, 5, 0, 131072);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString("\u6570\u91cf", box[5] - 10, rowY3, 4);
			if (this.equipSlot == 3) {
				canvas.drawString("\u653b\u6483\u529b", box[5] - 46, rowY3, 4);
			}
			else if (this.equipSlot == 4) {
				canvas.drawString("\u9632\u5fa1\u529b", box[5] - 46, rowY3, 4);
			}

			int py = box[4] + 7;
			// At most 5 rows are drawn, starting at scrollTop. The lists on types 20 and 28 use 4
			// and 5 rows.
			for (int ii = this.scrollTop; ii < this.scrollTop + 5 && ii < this.entryIds.length; ii++) {
				int sid = this.entryIds[ii];
				Skill skill = gameState.skills[sid];
				if (this.cursor == ii) {
					canvas.setColor(Graphics.rgb(200, 200, 255));
					canvas.fillRect(px - 1, py - 1, box[5] - 10 - px + 1, 14.0f);
				}

				SpriteRenderer.addListRegion(canvas, 11, px - 1, py - 1, (box[5] - 10 - px) + 1,
						14, 0x20000 | ii, ResourceTable.get(16));
				if (equippedId == sid) {
					canvas.setColor(Graphics.rgb(0, 0, 0xff));
					canvas.drawString("E", px, py);
				}

				int count = gameState.counts[sid];
				gameState.drawIcon(canvas, px + 10, py - 2, skill.cooldown);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				if (count == 0) {
					canvas.setColor(Graphics.rgb(128, 128, 128));
				}

				canvas.drawString(skill.name, px + 10 + 20, py);
				if (this.equipSlot == 3) {
					canvas.drawString(String.valueOf(skill.targets[4]), box[5] - 46, py, 4);
				}
				else if (this.equipSlot == 4) {
					canvas.drawString(String.valueOf(skill.targets[1]), box[5] - 46, py, 4);
				}

				canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>", String.valueOf(count)),
						box[5] - 10, py, 4);
				if (this.cursor == ii) {
					gameState.iconSheet.parts[1].draw(canvas, px - 10, py + 6, gameState.iconSheet.frame);
				}

				py += 16;
			}

			py = box[6] - 37;
			canvas.setColor(Graphics.rgb(128, 184, 255));
			canvas.drawLine(box[7] + 2, py, box[5] - 3, py);
			py += 4;
			// The detail block needs a non-empty list, and cursor must then be below
			// entryIds.length.
			if (this.entryIds.length > 0) {
				Skill selectedItem = gameState.skills[this.entryIds[this.cursor]];
				int[] targets = selectedItem.targets;
				if (selectedItem.type == 3) {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u5c04\u7a0b", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(targets[5] == 1 ? "\u8fd1\u63a5" : "\u9060\u8ddd\u96e2", 115.0f, py, 4);
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u653b\u6483", 125.0f, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					int idxValue = selectedItem.id;
					canvas.drawString(String.valueOf(ch.getMaxHealth(idxValue)), box[5] - 10, py, 4);
					py += 16;
					// A targets[5] above 1 adds the extra line, and the icon drawn with it is icon
					// 12.
					if (targets[5] > 1) {
						gameState.drawIcon(canvas, box[7] + 45 - 20, py - 3, 12);
						canvas.setColor(Graphics.rgb(60, 100, 200));
						canvas.drawString(parseStyle("10,,+1"), "2\u5217\u76ee\u304b\u3089\u3067\u3082\u653b\u6483\u53ef\u80fd", box[7] + 45, py);
					}
				}
				else {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u9632\u5fa1", px, py + (isNarrow() ? 0x0 : -3));
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(String.valueOf(ch.getMaxMana(selectedItem.id)), 110.0f, py + (isNarrow() ? 0x0 : -3), 4);
					py += 16;
					if (targets[3] > 0) {
						canvas.setColor(Graphics.rgb(60, 100, 200));
						// Values of targets[3] other than 1 and 2 draw no text.
						if (targets[3] == 1) {
							if (isNarrow()) {
								canvas.drawString("小敵を1回の探索で1体近接で捕獲", 120.0f, py, 2);
							}
							else {
								TextLayout.drawWrapped(parseStyle("10,,+1"), canvas, "小敵を1回の探索で1体近接で捕獲",
									box[7] + 2, py - 8, (box[5] - box[7]) - 4, 24.0f, Graphics.rgb(60, 100, 200),
									1, 2);
							}
						}

						if (targets[3] == 2) {
							if (isNarrow()) {
								canvas.drawString("全敵を1回の探索で1体近接で捕獲", 120.0f, py, 2);
							}
							else {
								TextLayout.drawWrapped(parseStyle("10,,+1"), canvas, "全敵を1回の探索で1体近接で捕獲",
									box[7] + 2, py - 8, (box[5] - box[7]) - 4, 24.0f, Graphics.rgb(60, 100, 200),
									1, 2);
							}
						}

					}
				}

			}

			py = footerY(box[6]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			// The footer text depends on whether the selected row is the one already equipped.
			if (this.entryIds.length > 0 && equippedId == this.entryIds[this.cursor]) {
				canvas.drawString("\u30bf\u30c3\u30c1\u3067\u88c5\u5099\u3092\u5916\u3057\u307e\u3059", 120.0f, py, 2);
			}
			else {
				canvas.drawString("\u30bf\u30c3\u30c1\u3067\u88c5\u5099\u3057\u307e\u3059", 120.0f, py, 2);
			}

		}
		else if (this.pageType == 27) {
			Character ch = this.cursor3.getUnitDef();
			int[] box = computeBounds(canvas, 218, 168, "\uff9a\uff8d\uff9e\uff99\uff71\uff6f\uff8c\uff9f", 8, 24,
				21, 80, 4);
			int rowY4 = toRowY(box[4]);
			canvas.setColor(Graphics.rgb(0, 0, 0));
			canvas.drawString(parseStyle("10,,+1"), ch.name, 120.0f, rowY4, 2);
			int py = box[4] + 7;
			this.cardPanel.draw(canvas, 70.0f, py, 0);
			// buttonCount selects the portrait: 0 still, 1 animated, and 2 still with an overlay
			// sprite.
			if (this.buttonCount == 0) {
				gameState.drawCharacter(canvas, 65, py + 60, ch.getPortraitIndex(11), 0, 0, ch);
			}
			else if (this.buttonCount == 1) {
				int rx = ch.getPortraitIndex(13);
				gameState.drawCharacter(canvas, 65, py + 60, rx, this.frame
						% gameState.tables.rows[ch.getPortraitIndex(13)].count(), 0, ch);
			}
			else if (this.buttonCount == 2) {
				gameState.drawCharacter(canvas, 65, py + 60, ch.getPortraitIndex(11), 0, 0, ch);
				gameState.sprites.draw(canvas, 65.0f, py + 60 - 20, 8, 17);
			}

			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(parseStyle("10,-6,+1"), "\u30ec\u30d9\u30eb", 120.0f, py + 16 - 16);
			gameState.drawValue(canvas, 24, String.valueOf(ch.level), box[5] - 34, py + 16 - 16, 0, 4);

			String[] abl = new String[] { "\u4f53\u529b", "\u719f\u7df4", "\u52b4\u50cd", "\u63a2\u7d22" };

			String[] fmts2 = new String[] { "10,-6,+1", "10,-6,+1", "10,-6,+1", "10,-6,+1" };

			int[] aval = new int[] { ch.getSkillPoints(), ch.getProficiency(), ch.getLabor(), ch.getCharm() };

			int py2 = py + 16;
			for (int ii = 0; ii < abl.length; ii++) {
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(parseStyle(fmts2[ii]), abl[ii], 120.0f, py2);
				int val = aval[ii];
				if (this.buttonCount == 1 || this.buttonCount == 2) {
					int frm = this.frame;
					// State 2 pins the frame at 100 so every tween is drawn at its end position.
					if (this.buttonCount == 2) {
						frm = 100;
					}

					canvas.setClip(0.0f, py2, 240.0f, 14.0f);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					if (this.statGains[ii] > 0) {
						canvas.setColor(Graphics.rgb(0, 0, 0xc8));
					}

					String sub2 = String.valueOf(this.statGains[ii]);
					// Zero gains are still shown, as "+0". Only gains above zero get the blue
					// colour.
					if (this.statGains[ii] >= 0) {
						sub2 = "+" + sub2;
					}

					// The tween's frame argument is reduced by 9 for each row, so the four gain
					// values slide in one after another. The 14 px clip hides each value until it
					// enters its row.
					canvas.drawString(parseStyle(",+10"), sub2, box[5] - 40 + 5, Tween.interpolate(py2 - 14, py2, 8, (frm - ii * 9) - 1, -50));
					canvas.clearClip();
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(parseStyle(",+10"), String.valueOf(val), box[5] - 40, py2, 4);
				py2 += 16;
			}

			if (this.buttonCount == 1 || this.buttonCount == 2) {
				int frm = this.frame;
				if (this.buttonCount == 2) {
					frm = 100;
				}

				String sub = "";
				// When countdown differs from cursorY, cursorY is used as an index into itemDefs
				// for the learned-item message. Otherwise the stat-gain message is shown.
				if (this.countdown != this.cursorY) {
					sub = StringUtil.replace(StringUtil.replace(localize("<0> <co=000000>を習得しました!!</co>"),
						"<po=m>", ""), "<0>", gameState.itemDefs[this.cursorY].name);
				}
				else {
					sub = "能力値が上昇しました!!";
				}

				canvas.setClip(0.0f, py2, 240.0f, 14.0f);
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawText(sub,
					120.0f,
					Tween.interpolate(py2 - 14, py2, 8, frm - 36 - 1, -50), 2);
				canvas.clearClip();
			}

			py2 = footerY(box[6]);
			// The confirm button is shown only in state 2, and only after 5 frames.
			if (this.buttonCount == 2 && this.frame >= 5) {
				layoutText(canvas, "\u4e86\u89e3", 120, py2, 2,
					true, 12, true);
			}

			SpriteRenderer.setMode(2);
		}
		else if (this.pageType == 20) {
			// cursor2 indexes both items and tnames, so on this page items must hold no more than
			// the two names tnames has.
			int lines = this.items.size() > 1 ? 7 : 4;
			int[] box = computeBounds(canvas, 218, 184, localize("\u6240\u6301\u54c1 ") + (this.cursor2 + 1)
				+ "/" + this.items.size(), 8, 24, 21, 80, lines);

			int px = box[7] + 10;
			int rowY5 = toRowY(box[4]);
			int[] ids = (int[]) this.items.elementAt(this.cursor2);
			this.drawFrame(canvas, box, ids.length, 4, 0, 131072);
			String[] tnames = new String[] { "\u6b66\u5668", "\u30a2\u30fc\u30de\u30fc" };
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(tnames[this.cursor2], box[7] + 5, rowY5);
			canvas.drawString("\u6570\u91cf", box[5] - 5, rowY5, 4);
			int py = box[4] + 7;
			for (int ii = this.scrollTop; ii < this.scrollTop + 4 && ii < ids.length; ii++) {
				int cid = ids[ii];
				Skill skill = gameState.skills[cid];
				if (this.cursor == ii) {
					canvas.setColor(Graphics.rgb(200, 200, 255));
					canvas.fillRect(px - 1, py - 1, box[5] - 10 - px + 1, 14.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(skill.name, px, py);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>",
					String.valueOf(gameState.counts[cid])), box[5] - 10, py, 4);
				if (this.cursor == ii) {
					gameState.iconSheet.parts[1].draw(canvas, px - 10, py + 6, gameState.iconSheet.frame);
				}

				py += 16;
			}

			py = box[6] - 52;
			canvas.setColor(Graphics.rgb(128, 184, 255));
			canvas.drawLine(box[7] + 2, py, box[5] - 3, py);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			SpriteRenderer.setMode(2);
		}
		else if (this.pageType == 28) {
			// Here cursor2 also indexes the three-entry tnames and icons arrays.
			int lines = this.items.size() > 1 ? 7 : 4;
			int[] box = computeBounds(canvas, 218, 184, localize("\u958b\u767a ")
					+ (isNarrow() ? "" : " ")
				+ (this.cursor2 + 1) + "/" + this.items.size(), 8, 24, 21, 80, lines);

			int px = box[7] + 10;
			int rowY6 = toRowY(box[4]);
			int[] ids = (int[]) this.items.elementAt(this.cursor2);
			this.drawFrame(canvas, box, ids.length, 5, 0, 131072);
			String[] tnames = new String[] { "\u7279\u6b8a", "\u6b66\u5668", "\u30a2\u30fc\u30de\u30fc" };
			int[] icons = new int[] { 10, 11, 13 };
			canvas.setColor(Graphics.rgb(60, 100, 200));
			gameState.iconSheet.draw(canvas, box[7] + 10, rowY6 - 2, 15, icons[this.cursor2]);
			canvas.drawString(tnames[this.cursor2], box[7] + 30, rowY6);
			canvas.drawString("\u8cbb\u7528", box[5] - 10, rowY6, 4);
			if (this.cursor2 == 1) {
				canvas.drawString("\u653b\u6483", box[5] - 64, rowY6, 4);
			}

			if (this.cursor2 == 2) {
				canvas.drawString("\u9632\u5fa1", box[5] - 64, rowY6, 4);
			}

			int py = box[4] + 7;
			for (int ii = this.scrollTop; ii < this.scrollTop + 5 && ii < ids.length; ii++) {
				int bid = ids[ii];
				Skill skill = gameState.skills[bid];
				if (this.cursor == ii) {
					canvas.setColor(Graphics.rgb(200, 200, 255));
					canvas.fillRect(px - 1, py - 1, (box[5] - 10 - px + 1) + 5, 14.0f);
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(parseStyle("10,-7,+1,"), skill.getName(), px + 10, py);
				SpriteRenderer.addListRegion(canvas, 11, px - 1, py - 1, (box[5] - 10 - px) + 1,
						14, 0x20000 | ii, ResourceTable.get(16));
				if (gameState.unlocked[skill.id]) {
					gameState.iconSheet.draw(canvas, (px - 14) + (isNarrow() ? 0x0 : -3), py + 2, 99);
				}

				// Drawing a row marks its id as seen, so only rows that have been scrolled into
				// view get marked.
				this.seen[skill.id] = 1;
				canvas.setColor(Graphics.rgb(30, 30, 30));
				// The cost turns red when treasury amount 0 is below getBaseDamage(), which is
				// also the value shown as the cost.
				if (gameState.treasury.amounts[0] < skill.getBaseDamage()) {
					canvas.setColor(Graphics.rgb(200, 0, 0));
				}

				canvas.drawString(parseStyle("10,+3,+1,"), localizeCount("\u4e07", skill.getBaseDamage()),
						box[5] - 10, py, 4);
				canvas.setColor(Graphics.rgb(30, 30, 30));
				if (this.cursor2 == 0) {
					gameState.drawIcon(
						canvas,
						(box[5] - 90 + (isNarrow() ? 0x0 : 0xe)) + 0,
						py - 3,
						skill.cooldown);
				}

				if (this.cursor2 == 1) {
					if (skill.targets[5] > 1) {
						gameState.drawIcon(
							canvas,
							(box[5] - 110 + (isNarrow() ? 0x0 : 0xa)) + 0,
							py - 3,
							12);
					}

					canvas.drawString(parseStyle("10,-1,+1,"), String.valueOf(skill.targets[4]),
							box[5] - 64, py, 4);
				}

				if (this.cursor2 == 2) {
					canvas.drawString(parseStyle("10,-1,+1,"), String.valueOf(skill.targets[1]),
							box[5] - 64, py, 4);
				}

				if (this.cursor == ii) {
					gameState.iconSheet.parts[1].draw(canvas, px - 10, py + 6, gameState.iconSheet.frame);
				}

				py += 16;
			}

			// The empty-list message is placed relative to py, which stays at the first row when
			// no rows were drawn.
			if (ids.length == 0) {
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString("\u958b\u767a\u51fa\u6765\u308b\u7269\u306f\u3042\u308a\u307e\u305b\u3093", 120.0f, py + 32, 34);
			}

			py = ((box[6] - 21) - 16);
			canvas.setColor(Graphics.rgb(128, 184, 255));
			canvas.drawLine(box[7] + 2, py, box[5] - 3, py);
			py += 4;
			Skill skill = null;
			SkillInfo def = null;
			// With an empty list, or a cursor past the end, skill stays null and no detail block
			// is drawn. def is set whenever skill is.
			if (this.cursor < ids.length) {
				skill = gameState.skills[ids[this.cursor]];
				def = skill.getData();
			}

			int px2;
			if (skill != null) {
				if (def.hasFlag(1)) {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString(parseStyle("10,-6,+1,"), "\u6750\u6599", px, py);
					px2 = box[5] - 10;
					canvas.setColor(Graphics.rgb(30, 30, 30));
					// Materials are drawn right to left, one {skill id, count} pair per step. A
					// step moves 84 px left on narrow layouts and 64 px on wide ones; for example,
					// on a wide layout the second material ends at box[5]-74. On wide layouts with
					// more than one material, the first entry shifts 8 px further left.
					for (int ci = skill.materials.length - 1; ci >= 0; ci--) {
						canvas.drawString(parseStyle("10,+8,+1,"), gameState.skills[skill.materials[ci][0]].name, px2
								- 24 - (!isNarrow() && ci == 0 && skill.materials.length > 1 ? 8 : 0), py, 4);
						canvas.drawString(parseStyle("10,,+1,"), StringUtil.replace(localize("<0>\u500b"), "<0>",
							String.valueOf(skill.materials[ci][1])), px2
								- (!isNarrow() && ci == 0 && skill.materials.length > 1 ? 8 : 0), py, 4);
						px2 = isNarrow() ? px2 - 60 - 24 : px2 - 60 - 4;
					}

					py += 16;
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString(parseStyle("10,-6,+1,"), "\u4fa1\u683c", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(parseStyle("10,,+1,"), localizeCount("\u4e07\u5186", skill.price),
							box[5] - 10, py, 4);
				}
				else if (def.location_kind == 3) {
					int[] targets = skill.targets;
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u653b\u6483", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(String.valueOf(targets[4]), 115.0f, py, 4);
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u6240\u6709", 125.0f, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>",
						String.valueOf(gameState.counts[skill.id])), box[5] - 10, py, 4);
					py += 16;
					if (targets[5] > 1) {
						gameState.drawIcon(
							canvas,
							(box[7] + 45 - 20 - (isNarrow() ? 0x0 : 0x14)) + 0,
							py - 3,
							12);
						canvas.setColor(Graphics.rgb(60, 100, 200));
						canvas.drawString("2\u5217\u76ee\u304b\u3089\u3067\u3082\u653b\u6483\u53ef\u80fd", box[7]
								+ 45 - (isNarrow() ? 0 : 20), py);
					}
				}
				else if (def.location_kind == 4) {
					int[] targets = skill.targets;
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u9632\u5fa1", px, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(String.valueOf(targets[1]), 115.0f, py, 4);
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("\u6240\u6709", 125.0f, py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>",
						String.valueOf(gameState.counts[skill.id])), box[5] - 10, py, 4);
				}
				else {
					TextLayout.drawWrapped(parseStyle("8,,+4,"), canvas, skill.description,
						box[7] + 10, py, (box[5] - box[7]) - 20, 32.0f, Graphics.rgb(30, 30, 30), 4);
				}

			}

			py = footerY(box[6]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString("\u30bf\u30c3\u30c1\u3067\u958b\u767a\u3092\u958b\u59cb\u3057\u307e\u3059", 120.0f, py, 2);
		}
		else if (this.pageType == 29) {
			int[] box = computeBounds(canvas, 190, 116, "\u6226\u5229\u54c1", 8, 24,
				21, 80, 4);
			int px = box[7] + 10;
			int rowY7 = toRowY(box[4]);
			canvas.setColor(Graphics.rgb(60, 100, 200));
			canvas.drawString(this.assets2.getTitle(), 120.0f, rowY7, 2);
			this.panels[0].draw(canvas, 30.0f, rowY7 + 15 - 65, 0, this.animFrames[0]);
			// The animation advances one part frame per paint and wraps at the part's frame count,
			// so its speed follows the paint rate.
			this.animFrames[0] = (this.animFrames[0] + 1) % this.panels[0].parts[0].count();
			int py = box[4] + 7 + 6;
			if (this.cursor2 == 0) {
				for (int ii = 0; ii < this.items.size(); ii++) {
					// Each item is an {id, amount} pair. Id -1 and id -2 get their own labels; any
					// other id indexes gameState.skills.
					int bid = ((int[]) (int[]) this.items.elementAt(ii))[0];
					int amt = ((int[]) (int[]) this.items.elementAt(ii))[1];
					String name = "";
					String sub = "";
					if (bid == -1) {
						name = "お金";
						sub = localizeCount("\u4e07\u5186", amt);
					}
					else if (bid == -2) {
						name = "研究ﾎﾟｲﾝﾄ";
						sub = StringUtil.replace(localize("<0>pts "), "<0>", String.valueOf(amt));
					}
					else {
						name = gameState.skills[bid].name;
						sub = StringUtil.replace(localize("<0>\u500b"), "<0>", String.valueOf(amt));
					}

					canvas.setClip(0.0f, py - 1, 240.0f, 14.0f);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					// Each row slides up from 16*(ii+1) px below its place and settles once frame
					// reaches that value. Row 0 settles at frame 16 and row 2 at frame 48. The
					// clip hides the part still below the row.
					canvas.drawString(name, px, GameState.max((ii * 16 + 16) - this.frame, 0) + py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(sub, box[5] - 10, GameState.max((ii * 16 + 16) - this.frame, 0) + py, 4);
					canvas.clearClip();
					py += 16;
				}

			}
			else {
				// Page 0 is the summary built from items. Page n shows entries[n-1], so entries
				// must hold at least cursor2 entries.
				int[] gained = (int[]) this.entries.elementAt(this.cursor2 - 1);
				Skill skill = gameState.skills[gained[0]];
				// A type-2 skill whose first flag pair starts with 17 is shown as a project. Its
				// second value is used as an index into gameState.projects.
				if (skill.type == 2 && skill.flags[0][0] == 17) {
					Project pProj = gameState.projects[skill.flags[0][1]];
					canvas.setClip(0.0f, 0.0f, 240.0f, py + 32 - 5 + 2);
					// The icon drops in over 14 frames (28 - 2*frame) and the two text lines over
					// 30 frames (60 - 2*frame). That is why the project case waits 30 frames
					// before showing the button.
					gameState.projectIcons.draw(canvas, (px - 20 + 30) + (isNarrow() ? 0x0 : -8),
							py - 19 + 32 - 8 + GameState.max(28 - this.frame * 2, 0), pProj.imageId,
							GameState.max(pProj.frame, 0));
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(parseStyle("10,-16,-4"), pProj.title, px + 68, GameState.max(60
							- this.frame * 2, 0) + py);
					canvas.drawString(parseStyle("10,-16,-4"), localize("が開発出来ます"), px + 68, py + 16 + GameState.max(60
							- this.frame * 2, 0));
					canvas.clearClip();
				}
				else {
					canvas.setClip(0.0f, py - 1, 240.0f, 14.0f);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(skill.name, px, GameState.max(16 - this.frame, 0) + py);
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(StringUtil.replace(localize("<0>\u500b"), "<0>", String.valueOf(gained[1])), box[5] - 10, GameState.max(
						16 - this.frame, 0)
							+ py, 4);
					canvas.clearClip();
				}
			}

			py = footerY(box[6]);
			// v30 is how long the slide-in lasts on this page. The confirm button appears 6 frames
			// after it ends: with 3 items that is frame 54, a project entry waits until 36, and a
			// single item until 22.
			int v30;
			if (this.cursor2 == 0) {
				v30 = this.items.size() * 16;
			}
			else {
				int[] gained2 = (int[]) this.entries.elementAt(this.cursor2 - 1);
				Skill pSkill = gameState.skills[gained2[0]];
				if (pSkill.type == 2 && pSkill.flags[0][0] == 17) {
					v30 = 30;
				}
				else {
					v30 = 16;
				}
			}

			v30 += 6;
			if (v30 <= this.frame) {
				canvas.setColor(Graphics.rgb(0, 0, 0));
				layoutText(canvas, "\u4e86\u89e3", 120, py, 2,
					true, 20, true);
			}

			SpriteRenderer.setMode(2);
		}
		else {
			// Any other page type, including 7 set by fromText, is drawn by drawContent.
			this.drawContent(canvas);
		}

	}

	/**
	 * Returns the y of the heading row for a box whose top is baseY.
	 */
	private static int toRowY(int baseY) {
		return baseY - 16;
	}

	/**
	 * Builds a type-7 page from tab-separated lines, each holding a number, "&" and a name.
	 * Integer.parseInt throws NumberFormatException if the first token is not a number. A null
	 * params skips formatting.
	 */
	public static PageScreen fromText(String msg, String params) {
		String[] lines;
		if (params != null) {
			lines = StringUtil.split(StringUtil.format(msg, Texts.convert(params)), "\t");
		}
		else {
			lines = StringUtil.split(msg, "\t");
		}

		PageScreen ps = new PageScreen();
		ps.imageIndex = new int[lines.length];
		ps.itemNames = new String[lines.length];
		for (int ii = 0; ii < lines.length; ii++) {
			String[] ss = StringUtil.tokenize(lines[ii], "&", false, false, false);
			ps.imageIndex[ii] = Integer.parseInt(ss[0]);
			ps.itemNames[ii] = ss[1];
		}

		ps.pageType = 7;
		ps.lastX = 0;
		ps.height = 0;
		ps.cursor = 0;
		ps.animFrames = new int[4];
		return ps;
	}
}
