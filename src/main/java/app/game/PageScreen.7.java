package app.game;

import effects.Engine;
import battle.Unit;
import state.GameState;

import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.StringUtil;

/**
 * ページスクリーン
 * 
 */
public final class PageScreen extends BaseScreen
{
	// *******************************************************************************************
	//	フィールド
	// *******************************************************************************************

	/** ゲーム状態 */
	private GameState	gameState;
	/** 盤面 */
	private Board		board;

	/** スクリーンID */
	public int screenId;

	private int listCursor;
	public int cursor2;
	public Unit cursor3;

	/** 基準時刻(ミリ秒) */
	public long elapsedTicks;

	/* 描画基準座標 */
	private int lastX;
	private int	 height;

	/**
	 * &lt;MANYEN&gt;タグで示された金額を万円表記に変換する
	 * 
	 * @return {変換後の書式文字列, 変換後の埋め込み文字列}
	 */

	private static String[] formatManyenTags(String formatText, String fgetText) {
		if (formatText.indexOf("<MANYEN>") != -1) {
			if (fgetText == null || fgetText.length() <= 0) {
				String[] sText = StringUtil.split(formatText, "<MANYEN>", false, false, false);
				// Starts at 1 because the first piece is the text before the first tag.
				for (int j = 1; j < sText.length; j++) {
					String sNumber = "";
					for (int k = 0; k < sText[j].length(); k++) {
						if (sText[j].substring(k, k + 1).compareTo("<") != 0)
							sNumber += sText[j].substring(k, k + 1);
						else
							break;
					}
					if (sNumber.length() > 0) {
						// Everything before the next '<' must be an int; letters or overflow make
						// parseInt throw.
						int tmpInt = Integer.parseInt(sNumber);
						sText[j] = StringUtil.combine(sNumber, "<999>");
						sText[j] = StringUtil.combine("<999>", formatAmount("万円", tmpInt));
					}
				}
				formatText = "";
				for (int j = 0; j < sText.length; j++) {
					formatText += sText[j];
				}
			} else {
				String[] sData = StringUtil.split(fgetText, "\t", false, false, false);
				String[] sText = StringUtil.split(formatText, "<MANYEN>", false, false, false);
				for (int j = 1; j < sText.length; j++) {
					int k;
					for (k = 0; k < sText[j].length(); k++) {
						// Stops at a '<' that is followed by a digit or ends the segment; k then
						// points just past it, at the index digits.
						if (sText[j].substring(k, k + 1).compareTo("<") != 0 || (k + 1 < sText[j].length() && !Character.isDigit(sText[j].charAt(k + 1)))) {
							continue;
						}
						k++;
						break;
					}
					String sNumber = "";
					// Reads up to '>' as an index into the tab-separated fields; a non-numeric
					// index or one beyond the field count throws.
					for (; k < sText[j].length(); k++) {
						if (sText[j].substring(k, k + 1).compareTo(">") != 0)
							sNumber += sText[j].substring(k, k + 1);
						else
							break;
					}
					if (sNumber.length() > 0) {
						int tmpInt = Integer.parseInt(sNumber);
						// Commas are stripped before parsing, so "12,000" becomes 12000; any other
						// non-digit makes parseInt throw.
						sData[tmpInt] = formatAmount("万円", Integer.parseInt(StringUtil.replace(sData[tmpInt], ",", "")));
					}
				}
				fgetText = "";
				for (int j = 0; j < sData.length; j++) {
					fgetText += sData[j];
					if (j != sData.length - 1)
						fgetText += "\t";
				}
			}
			// Tags are removed only after both branches have used them as split markers.
			formatText = StringUtil.replace(formatText, "<MANYEN>", "");
			formatText = StringUtil.replace(formatText, "</MANYEN>", "");
		}

		return new String[]{formatText,fgetText};
	}

	// *******************************************************************************************
	//	入力
	// *******************************************************************************************

	private int[] getDefaults()
	{
		return pollInput(-1);
	}

	// *******************************************************************************************
	//	描画
	// *******************************************************************************************

	/**
	 * 描画
	 * 
	 * @param g
	 *            グラフィックス
	 */
	@Override
	public final void paint(Graphics g)
	{
		listCursor = 1;

		int dx = lastX, dy = height;

		if(board.getUnit(0) == gameState.player)
			dy += slotLayouts[screenId][2];

		// ワイド対応
		if(Sprites.getWidth() > 240 || Sprites.getHeight() > 240)
		{
			int type = board.getUnit(0).getBonusAttack();
			// Type 2 on an interactive screen gets no offset, except on screen 43.
			if(type != 2 || !isInteractive() || screenId == 43)
			{
				{
					if(type == 1 && Sprites.getHeight() > 240)
						dy += 40;
					else
					{
						// 画面の中央に寄せる
						dx += (Sprites.getWidth() - 240) / 2;
						// Centers a 240-pixel layout; on 480x800, dx grows by 120 and dy by 280.
						dy += (Sprites.getHeight() - 240) / 2;
					}
				}
			}
		}

		// Android 3 かどうか
		boolean REB3D = IApplication.getProperty("Platform").indexOf("Android 3") != -1;
		boolean EE = IApplication.getInstance().needsOffset();

		if(!REB3D && EE && slotLayouts[screenId][2] == 3)
		{
			dy -= 3;
		}

		board.refresh();
		g.setOrigin(dx, dy);

		try
		{
			drawScreen(g);
		}
		finally
		{
			// Reset in finally so a failing drawScreen leaves no origin offset for later drawing.
			g.setOrigin(0, 0);

			// 基準時刻から500ミリ秒以内なら再描画を要求する
			if(elapsedTicks != 0)
			{
				// Repaints continue for 500 ms after elapsedTicks; zero turns this off.
				if(System.currentTimeMillis() - elapsedTicks < 500L)
				{
					Engine.getInstance().invalidate();
				}
			}
		}
	}
}
