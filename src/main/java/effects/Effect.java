/*
 * Animates and draws one short-lived visual effect attached to a layer. update() advances a simple
 * motion model and reports when the effect has ended. draw() renders one of five styles chosen by
 * kind, timed by a frame number counted in 50 ms steps since creation. Both methods read the wall
 * clock against startTime, and update also steps from lastUpdate, so it must run between draws for
 * the position to move. Every kind except 4 ends after 8 frames (400 ms). Styles that change the
 * Graphics matrix or filtering restore both in a finally block.
 */
package effects;

import android.graphics.Matrix;

import battle.Tile;
import battle.Unit;
import app.data.Project;
import game.GameState;
import ralrarex.android.scene.Clip;
import ralrarex.android.scene.Layer;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import app.game.MapScreen;

public final class Effect
{
	public Layer host;
	public int kind;	// 描画の種類 (0〜4)。4は時間経過で終了しない
	public long startTime;
	public float posX;
	public float posY;
	public float velocityX;
	public float velocityY;
	public float accelerationX;
	public float accelerationY;
	/**
	 * Time of the last motion step; update measures the gap since it in seconds and uses that gap
	 * as the integration step.
	 */
	protected long lastUpdate;
	/**
	 * Set from the clip's duration only when a clip is given, otherwise it stays 0; neither update
	 * nor draw reads it.
	 */
	public long lifetime;
	/**
	 * Its type depends on kind: an Object[] {Image, float[6]} for 0, a Unit for 2 and 4, and an
	 * int[] {column, row, project index} for 3. Kind 1 does not read it.
	 */
	public Object payload;
	
	public Effect( Layer host, int kind, float posX, float posY, Clip clip, Object payload )
	{
		this.host = host;
		this.kind = kind;
		this.posX = posX;
		this.posY = posY;
		// Both timestamps start equal, so the first update integrates only over the time since
		// construction.
		startTime = lastUpdate = System.currentTimeMillis();
		this.payload = payload;
		if( clip != null )
		{
			lifetime = clip.getDuration();
		}
	}
	
	// エフェクトの更新処理。戻り値がtrueの場合、このエフェクトは終了している。
	public final boolean update()
	{
		if( kind == 4 )
		{
			// 永久発動
			return false;
		}
		// Frames are 50 ms each, so the effect ends on the first update at least 400 ms after
		// startTime; for example, 399 ms gives frame 7 and the effect keeps running.
		int frame = (int)( System.currentTimeMillis() - startTime ) / 50;
		if( frame >= 8 )
		{
			return true;
		}
		
		float prevVX, prevVY;
		prevVX = velocityX;
		prevVY = velocityY;
		// Elapsed seconds since the previous step; a 50 ms gap gives 0.05. Position moves with the
		// old velocity before velocity takes the acceleration.
		double dur = (double)(System.currentTimeMillis() - lastUpdate) / 1000;
		posX += velocityX * dur;
		posY += velocityY * dur;
		velocityX += accelerationX * dur;
		velocityY += accelerationY * dur;
		// 速度の符号が逆転したら停止
		if( (prevVX >= 0 && velocityX < 0) || (velocityX >= 0 && prevVX < 0) )
		{
			velocityX = 0;
		}
		if( (prevVY >= 0 && velocityY < 0) || (velocityY >= 0 && prevVY < 0) )
		{
			velocityY = 0;
		}
		
		// Stamped after the step so that the next call measures only new time.
		lastUpdate = System.currentTimeMillis();
		return false;
	}
	
	public final void draw( Graphics graphics )
	{
		// Layer scale is stored in percent, so 150 becomes 1.5.
		float layerScale = host.getScale() / 100.0f;
		int frame = (int)(System.currentTimeMillis() - startTime) / 50;
		if( kind == 0 )	// 指定スプライトを拡大しながらフェードアウト
		{
			Object[] array = (Object[])payload;
			Image sprite = (Image)array[0];
			float[] params = (float[])array[1];
			float sizeX, sizeY, posX, posY, x, y;
			// Alpha falls 18 per frame: 160, 142, and so on down to 34 at frame 7, so all eight
			// frames draw.
			int alpha = 160 - (frame * 18);
			if( alpha > 0 )
			{
				// Growth is 2.5 px per frame in layer space, centred by subtracting half of it; at
				// frame 4 and scale 1 the image is 10 px larger and shifted 5 px up and left.
				sizeX = 50.0f / 20.0f * frame * layerScale;
				posX = host.getOffsetX() + this.posX * layerScale - sizeX / 2;
				sizeY = 50.0f / 20.0f * frame * layerScale;
				posY = host.getOffsetY() + this.posY * layerScale - sizeY / 2;
				// params[0] and params[1] are the base width and height; params[2] to params[5]
				// form the source rectangle, rounded to the nearest int.
				x = params[0] * layerScale;
				y = params[1] * layerScale;
				
				// Switches to blend mode 1 weighted by alpha and 255 minus alpha, and resets to
				// mode 0 at full weight afterwards so later drawing is unaffected.
				graphics.setBlend( 1, alpha, 255 - alpha );
				
				graphics.drawImage( sprite, posX, posY, x + sizeX, y + sizeY,
							(int)( params[2] + 0.5f ),
							(int)( params[3] + 0.5f ),
							(int)( params[4] + 0.5f ),
							(int)( params[5] + 0.5f ) );
				
				graphics.setBlend( 0, 0xff, 0 );
			}
		}
		else if( kind == 1 )	// 固定スプライトを拡大しながらフェードアウト
		{
			GameState state = GameState.getInstance();
			// Part layout as read here: [1] palette index, [2] and [3] source x and y, [4] and [5]
			// width and height, [6] and [7] draw offset.
			int[] param = state.sprites.animations[27].getPart( 0, 0 );
			// Alpha of 180 minus 20 per frame reaches 40 at frame 7, so this style also draws
			// through frame 7; growth is 3 px per frame.
			int alpha = 180 - (frame * 20);
			if( alpha > 0 )
			{
				float sizeX, sizeY, posX, posY, x, y;
				sizeX = 3 * frame * layerScale;
				posX = host.getOffsetX() + (this.posX + param[6]) * layerScale - sizeX / 2;
				sizeY = 3 * frame * layerScale;
				posY = host.getOffsetY() + (this.posY + param[7]) * layerScale - sizeY / 2;
				x = param[4] * layerScale;
				y = param[5] * layerScale;
				
				graphics.setBlend( 1, alpha, 255 - alpha );
				
				graphics.drawImage( state.sprites.palette[param[1]], posX, posY, x + sizeX, y + sizeY,
							param[2], param[3], param[4], param[5] );
				
				graphics.setBlend( 0, 0xff, 0 );
			}
		}
		else if( kind == 2 )	// マップ上のユニットを拡大しながらフェードアウト
		{
			GameState state = GameState.getInstance();
			Unit unit = (Unit)payload;
			
			// Draws only while the unit is active and still selected; otherwise the effect stays
			// registered but shows nothing until it ends.
			if( unit.isActive() && state.selectedUnits.indexOf( unit ) != -1 )
			{
				int alpha = 128 - (frame * 15);
				if( alpha > 0 )
				{
					Matrix prevMatrix;
					boolean prevFiltering;

					prevMatrix = graphics.getMatrix();
					prevFiltering = graphics.isFiltering();
					// Starts at 2 and grows 0.3 per frame, reaching 4.1 at frame 7.
					float unitScale = 2 + frame * 0.3f;
					try
					{
						float mapScale = state.mapScreen.zoom / 100.0f;
						Matrix matrix = new Matrix();
						int posX, posY;
						// Camera-relative origin, shifted down 24 px.
						posX = 0 - state.mapScreen.cameraX;
						posY = 24 - state.mapScreen.cameraY;
						int direction = unit.direction;
						Sprite group =
								unit.getSprites().animations[direction];
						// Returning here still runs the finally block, which restores a matrix and
						// filtering that were not yet changed.
						if( group == null )
						{
							return;
						}
						int[] bounds = group.getBounds();
						if( bounds == null )
						{
							return;
						}
						int ux, uy;
						ux = posX + unit.getScreenX();
						uy = posY + unit.getScreenY();
						float sx, sy;
						// Order matters: layer scale and offset map world coordinates to the
						// screen, then the unit scales about its screen point raised by half of
						// bounds[3], then map zoom applies about the layer origin.
						matrix.postScale( layerScale, layerScale );
						matrix.postTranslate( host.getOffsetX(), host.getOffsetY() );
						sx = host.getOffsetX() + (int) (ux * layerScale);
						sy = (int) ((uy - bounds[3] / 2) * layerScale) + host.getOffsetY();
						matrix.postScale( unitScale, unitScale, sx, sy );
						matrix.postScale( mapScale, mapScale, host.getOffsetX(), host.getOffsetY() );
						// Zoom shrinks the 24 px offset to 24*mapScale, and this adds back
						// 24*(1-mapScale). At mapScale 0.5 that is 12 + 12 = 24.
						matrix.postTranslate( 0, layerScale * ( 24.0f * ( 1.0f - mapScale ) ) );
						graphics.setMatrix( matrix );
						graphics.setBlend( 1, alpha, 255 - alpha );
						graphics.setFiltering( true );
						
						// frameCounter modulo the group's frame count keeps the frame index in
						// range.
						state.drawUnitSprite( graphics, ux, uy, direction, unit.frameCounter % group.getFrameCount(), unit );

						graphics.setBlend( 0, 0xff, 0 );
					}
					finally
					{
						graphics.setFiltering( prevFiltering );
						graphics.setMatrix( prevMatrix );
					}
				}
			}
		}
		else if( kind == 3 )	// 建設対象を拡大しながらフェードアウト
		{
			Project project;
			GameState state = GameState.getInstance();
			int[] data = (int[])payload;
			int cx, cy, px, py, centerX, centerY;
			cx = data[0];
			cy = data[1];
			project = state.projects[ data[2] ];
			px = GameState.cellX(cx, cy) + state.mapScreen.getOffsetX();
			py = GameState.cellY(cx, cy) + state.mapScreen.getOffsetY();
			// The pivot for growth sits 20 px right of and 10 px below the cell's screen origin.
			centerX = px + 20;
			centerY = py + 10;
			int alpha = 128 - (frame * 15);
			if( alpha > 0 )
			{
				Matrix prevMatrix;
				boolean prevFiltering;
				// Grows more gently than the unit style, by 0.05 per frame, reaching 1.35 at frame
				// 7.
				float unitScale = 1 + frame * 0.05f;
				float mapScale;
				prevMatrix = graphics.getMatrix();
				prevFiltering = graphics.isFiltering();
				try
				{
					mapScale = state.mapScreen.zoom / 100.0f;
                    Matrix matrix = new Matrix();
                    matrix.postScale( layerScale, layerScale );
					matrix.postTranslate( host.getOffsetX(), host.getOffsetY() );
					matrix.postScale( unitScale, unitScale, (int)( centerX * layerScale ) + host.getOffsetX(), (int)( centerY * layerScale ) + host.getOffsetY() );
					matrix.postScale( mapScale, mapScale, host.getOffsetX(), host.getOffsetY() );
					// Same 24 px zoom compensation as the unit style.
					matrix.postTranslate( 0, layerScale * ( 24.0f * ( 1.0f - mapScale ) ) );
    				graphics.setMatrix( matrix );
					graphics.setBlend( 1, alpha, 255 - alpha );
					graphics.setFiltering( true );
					state.mapScreen.drawProjectIcon( graphics, project, px, py, 0 );
	
					// Tiles are indexed row first, so cy selects the row.
					Tile tile = state.map.tiles[cy][cx];
					state.effectSet.draw( graphics, tile.screenX + state.mapScreen.getOffsetX(), tile.screenY + state.mapScreen.getOffsetY(), 0, 0 );
	
					graphics.setBlend( 0, 0xff, 0 );
				}
				finally
				{
					graphics.setFiltering( prevFiltering );
					graphics.setMatrix( prevMatrix );
				}
			}
		}
		else if( kind == 4 )	// カーソル位置にユニットを拡大表示
		{
			GameState state = GameState.getInstance();
			Unit unit = (Unit)payload;
			
			if( state.selectedUnits.indexOf( unit ) != -1 )
			{
				Matrix prevMatrix;
				// Alpha starts opaque and fades 15 per frame, but it is held at 92 or more because
				// this kind never ends; the clamp starts at frame 11 (255 − 165 = 90).
				int alpha = 255 - (frame * 15);
				if( alpha < 92 )
				{
					alpha = 92;
				}
				boolean prevFiltering;
				prevMatrix = graphics.getMatrix();
				prevFiltering = graphics.isFiltering();
				// At frame 7, 2 + 7 × 0.3 = 4.1 is clamped to 4, and the scale stays there from
				// then on.
				float unitScale = 2 + frame * 0.3f;
				if( unitScale > 4.0f )
				{
					unitScale = 4.0f;
				}
				try
				{
					Matrix matrix = new Matrix();
					int direction = unit.direction;
					Sprite group =
							unit.getSprites().animations[direction];
					if( group == null )
					{
						return;
					}
					int[] bounds = group.getBounds();
					if( bounds == null )
					{
						return;
					}
					int posX, posY;
					// Drawn at the static cursor position rather than the unit's map position,
					// with no camera or zoom applied.
					posX = MapScreen.cursorX;
					posY = MapScreen.cursorY;
					float sx, sy;
					matrix.postScale( layerScale, layerScale );
					matrix.postTranslate( host.getOffsetX(), host.getOffsetY() );
					sx = host.getOffsetX() + (int) ((posX) * layerScale);
					sy = (int) ((posY - bounds[3] / 2) * layerScale) + host.getOffsetY();
					matrix.postScale( unitScale, unitScale, sx, sy );
					// A scale of 1 and a zero shift leave the matrix unchanged, standing in the
					// place of kind 2's zoom steps.
					matrix.postScale( 1.0f, 1.0f, host.getOffsetX(), host.getOffsetY() );
					matrix.postTranslate( 0, layerScale * ( 0 ) );
					graphics.setMatrix( matrix );
					graphics.setBlend( 1, alpha, 255 - alpha );
					graphics.setFiltering( true );
					
					state.drawUnitSprite( graphics, posX, posY, direction, unit.frameCounter % group.getFrameCount(), unit );
					
					graphics.setBlend( 0, 0xff, 0 );
				}
				finally
				{
					graphics.setFiltering( prevFiltering );
					graphics.setMatrix( prevMatrix );
				}
			}
		}
	}
}
