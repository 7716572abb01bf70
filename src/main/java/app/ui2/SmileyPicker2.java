/*
 * Shows a full-screen picker holding a 5×5 grid of smileys over an overlay image, sized by the
 * constructor's w and h and centered later by resize. Each cell first takes its image from the
 * game atlas, then from a per-tag texture file if that loads. When clickable, touching a smiley
 * plays the click sound, sends a "smile" message with its id through the app's connection and
 * closes the picker. The cancel button, and any click on the picker outside the grid, also close
 * it.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.pelmelin.MainGame;

import org.json.JSONException;
import org.json.JSONObject;

public class SmileyPicker2 extends Group {
	Image overlay;
	Group grid;
	Drawable cancelDrawable;
	Drawable pressedDrawable;
	Image cancelButton;

	public SmileyPicker2(float x, float y, float w, float h, final String tag, boolean clickable) {
		final MainGame app = (MainGame) Gdx.app.getApplicationListener();

		setBounds(0, 0, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
		overlay = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
		grid = new Group();
		overlay.setSize(w, h);
		grid.setBounds(x, y, overlay.getWidth(), overlay.getHeight());
		grid.addActor(overlay);
		
		final Image sampleSmiley = new Image(app.getAppController().getGameAtlas().findRegion("smilie_0_"));
		// Five columns share 90% of the overlay width, and each row's height keeps the sample
		// smiley's aspect ratio at that column width.
		final float column = overlay.getWidth() * 0.9f / 5;
		final float row = sampleSmiley.getHeight() * column / sampleSmiley.getWidth();
		final float halfEmptySpaceWidth = overlay.getWidth() * 0.05f;
		final float halfEmptySpaceHeight = overlay.getHeight() * 0.06f;
		
			// j is the row counted from the top, because the y position uses 4 - j; i is the
			// column from the left.
			for (int j=0; j<5; j++) {
				for (int i=0; i<5; i++) {
					final int smileyId = toSmileyId(j * 5 + i);
					Image smiley = new Image(app.getAppController().getGameAtlas().findRegion("smilie_" + smileyId + "_"));
					
					// Pads ids below 10 to two digits: id 7 loads smile_07, id 12 loads smile_12.
					String fileName = "smile_" + smileyId;
					if(smileyId < 10)
						fileName = "smile_0" + smileyId;
					// If the tagged texture cannot be loaded, the exception is swallowed and the
					// atlas image set above stays as the smiley's drawable.
					try {
						Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + tag + "/" + fileName + ".png"), true);
						texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
						TextureRegion textureRegion = new TextureRegion(texture);
						smiley.setDrawable(new TextureRegionDrawable(textureRegion));
					}
					catch(Exception ex){
					}
					smiley.setName("smilie_" + smileyId + "_");
					smiley.setBounds(i * column + halfEmptySpaceWidth, (4 - j) * row + halfEmptySpaceHeight, column, row);
					grid.addActor(smiley);
					
					if(clickable) {
						// smileyId is captured per cell, so each listener sends the id of its own
						// cell.
						smiley.addListener(new InputListener() {
						   	@Override
							public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
						   		// клик
						   		if(app.getSoundPlayer().soundEnabled) {
					    			app.getSoundPlayer().clickSound.play();
					    		}
		    	                
		    	                JSONObject json = new JSONObject();
			                    try {
			                    	json.put("id", smileyId);
			                    } catch (JSONException e) {
			                    	e.printStackTrace();
			                    }
			                    
			                    app.getConnection().send("smile", json);
						   		
						   		// InputListener has no remove method, so this calls the picker's
						   		// remove and takes the whole picker off the stage.
						   		remove();
								return true;
						   	}
						});
					}
				}
			}
		
		cancelDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
		pressedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));	
		cancelButton = new Image(cancelDrawable);
		// The button's size and offset from the grid's top-left corner scale with the grid, so
		// they follow the w and h passed in.
		cancelButton.setSize(0.08169935f * grid.getWidth(), 0.08196721f * grid.getWidth());
		cancelButton.setPosition(0.07540984f * grid.getWidth(), grid.getHeight() - 0.042075735f * grid.getHeight() - cancelButton.getHeight());
		// Swaps to the pressed image while the button is held and restores the normal image on
		// release; the separate ClickListener below does the closing.
		cancelButton.addListener(new InputListener(){		
			@Override
	         public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				
				cancelButton.setDrawable(pressedDrawable);
				
				return true;
	         }
			@Override
	         public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
				cancelButton.setDrawable(cancelDrawable);
	            }
		});

		cancelButton.addListener(new ClickListener(){
			@Override
	         public void clicked (InputEvent event, float x, float y) {
				if(app.getSoundPlayer().soundEnabled) {
	    			app.getSoundPlayer().clickSound.play();
	    		}
					remove();
				}
		});
		grid.addActor(cancelButton);
		
		// a click outside the grid closes the picker
		addListener(new ClickListener(){
			@Override
	         public void clicked (InputEvent event, float x, float y) {
					// Gdx.input y grows downward, so it is flipped with the screen height before
					// it is compared with the grid's bottom and top.
					if(Gdx.input.getX() < grid.getX() || Gdx.input.getX() > grid.getRight()
							|| app.getAppController().getScreenHeight() - Gdx.input.getY() < grid.getY() || app.getAppController().getScreenHeight() - Gdx.input.getY() > grid.getTop()) {
						remove();
					}
				}
		});
		
		addActor(grid);
	}
	
	public void resize(float width, float height) {
		setSize(width, height);
		// Centers the grid: width 1000 and grid width 600 give x 200.
		grid.setPosition((width - grid.getWidth())*0.5f, (height - grid.getHeight())*0.5f);
	}
	
	// maps a grid cell index (row by row) to the id of the smiley shown in it
	int toSmileyId(int i) {
		// Cells 0–4 of the top row get ids 16–20 and the last column (cells 9, 14, 19, 24) gets
		// 21–24. The other sixteen cells get 0–15 row by row: cell 5 gives 0, cell 10 gives 4 and
		// cell 23 gives 15. Any index outside 0–24 gives 0.
		return i > -1 && i < 5 ? i + 16 :
			   i == 9 ? 21 :
			   i == 14 ? 22 :
			   i == 19 ? 23 :
			   i == 24 ? 24 :
			   i > 4 && i < 9 ? i - 5 :
			   i > 9 && i < 14 ? i - 6 :
			   i > 14 && i < 19 ? i - 7 :
			   i > 19 && i < 24 ? i - 8 : 0;
	}
}
