/*
 * Shows the current user's smileys, shirts and frames as a vertically scrolling list on the shared
 * overlay stage. show builds a fresh stage holding the background, a loading label, the scroll
 * pane, the bottom bar and the top panel. It then registers connection handlers for "assets" and
 * "coll" and sends "get_assets". Collection data from "coll" is kept in collections, and
 * populateAssets reads it while turning an asset message into rows, so only collection entries
 * received before that call affect the rows. resize relays everything out for a new size, and hide
 * clears and disposes the stage that show created.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.uicontrollers.AssetsController.ASSET_TYPE;
import com.pelmelin.utils.PokerBottomBar;
import com.pelmelin.utils.RSTAssetPosition;

import app.ui2.AchievementPopup;
import app.ui2.SmileyPicker;
import app.ui2.SmileyPicker2;
import app.model.AssetInfo;
import app.net.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetsScreen implements Screen {
	MainGame app;

	Table itemTable;
	ScrollPane scrollPane;

	public SmileyPicker2 topPanel;
	public SmileyPicker bottomPanel;
	public AchievementPopup sidePanel;

	public Label loadingLabel;

	/**
	 * Maps a smiley id to its collection object, whose "items" entry is handed to the row. Each
	 * "coll" message replaces it as a whole, and show resets it to an empty object.
	 */
	private JSONObject  collections;

	public boolean tabOpen = false;

	public boolean loaded = false;

	/**
	 * Hides the loading text and rebuilds the list from the message. It uses loadingLabel and
	 * itemTable, so it can only run after show has created them.
	 */
	public  MessageHandler assetsListener = new MessageHandler() {
		@Override
		public void handle(String type, JSONObject data) {
			loadingLabel.setVisible(false);

			populateAssets(data);
		}
	};
	
	/**
	 * Stores the whole payload as the new collection map and ignores the category argument.
	 */
	MessageHandler collListener = new MessageHandler() {
        @Override
        public void handle(String cat, JSONObject data) {
            collections = data;
        }
    };

	/**
	 * Takes the game from the running application listener, so the screen can only be constructed
	 * once the libGDX application has started.
	 */
	public AssetsScreen() {
		super();
		this.app = (MainGame) Gdx.app.getApplicationListener();
	}

	/**
	 * Clears the table and adds one section per non-empty "smile", "shirt" or "frame" array, in
	 * that order: a 4 pixel white divider as wide as the screen, then one row per asset. Rows are
	 * grouped by "level" from 0 to 6, keeping array order within a level. For example, levels [2,
	 * 0, 2] give the order index 1, index 0, index 2. A missing level reads as 0 through optInt,
	 * and a level outside 0 to 6 produces no row.
	 */
	void populateAssets(JSONObject data) {
		itemTable.clear();
		if(data.has("smile")) {
			// Smileys
			JSONArray smileyArray = data.optJSONArray("smile");
			if(smileyArray.length() > 0) {
				Image image = new Image(app.getAppController().getUiAtlas().findRegion("white"));
				itemTable.add(image).size(app.getAppController().getScreenWidth(), 4);
				itemTable.row();
				RSTAssetPosition tempAsset = null;
				// Scans the whole array once for each level, so each asset is matched on exactly
				// one pass.
				for(int i = 0; i < 7; i ++) {
					for(int j = 0; j < smileyArray.length(); j++) {
						if(smileyArray.optJSONObject(j).optInt("level") == i) {
							AssetInfo asset = new AssetInfo(smileyArray.optJSONObject(j), app.getLocalizer().getLanguage());
							String id = smileyArray.optJSONObject(j).optString("id");
							// A smiley whose id is a key in collections becomes a collection
							// smiley and receives that entry's "items" object. Every other smiley
							// gets null.
							boolean hasColl = collections.has(id);
							tempAsset = new RSTAssetPosition(asset, hasColl ? ASSET_TYPE.COLL_SMILE : ASSET_TYPE.SMILE, app.getConnection().userId, 
									hasColl ? collections.optJSONObject(id).optJSONObject("items") : null);
							itemTable.add(tempAsset);
							itemTable.row();
						}
					}
				}
				    
				// Hides the separator under the section's last row. tempAsset stays null when no
				// asset had a level from 0 to 6.
				if(tempAsset != null)	 	
					tempAsset.delimiter.setVisible(false);
			}
		}
		if(data.has("shirt")) {
			// Shirts
			JSONArray shirtArray = data.optJSONArray("shirt");
			if(shirtArray.length() > 0) {
				Image image = new Image(app.getAppController().getUiAtlas().findRegion("white"));
				itemTable.add(image).size(app.getAppController().getScreenWidth(), 4);
				itemTable.row();
				RSTAssetPosition tempAsset = null;
				for(int i = 0; i < 7; i ++) {
					for(int j = 0; j < shirtArray.length(); j++) {
						if(shirtArray.optJSONObject(j).optInt("level") == i) {
							AssetInfo asset = new AssetInfo(shirtArray.optJSONObject(j), app.getLocalizer().getLanguage());
							shirtArray.optJSONObject(j).optString("id");
							tempAsset = new RSTAssetPosition(asset, ASSET_TYPE.SHIRT, app.getConnection().userId, null);
							itemTable.add(tempAsset);
							itemTable.row();
						}
					}
				}
				    
				if(tempAsset != null)	 	
					tempAsset.delimiter.setVisible(false);
			}
		}
		// Frames follow the same level ordering as shirts and never receive collection items.
		if(data.has("frame")) {
			// Frames
			JSONArray shirtArray = data.optJSONArray("frame");
			if(shirtArray.length() > 0) {
				Image image = new Image(app.getAppController().getUiAtlas().findRegion("white"));
				itemTable.add(image).size(app.getAppController().getScreenWidth(), 4);
				itemTable.row();
				RSTAssetPosition tempAsset = null;
				for(int i = 0; i < 7; i ++) {
					for(int j = 0; j < shirtArray.length(); j++) {
						if(shirtArray.optJSONObject(j).optInt("level") == i) {
							AssetInfo asset = new AssetInfo(shirtArray.optJSONObject(j), app.getLocalizer().getLanguage());
							tempAsset = new RSTAssetPosition(asset, ASSET_TYPE.FRAME, app.getConnection().userId, null);
							itemTable.add(tempAsset);
							itemTable.row();
						}
					}
				}
				    
				if(tempAsset != null)	 	
					tempAsset.delimiter.setVisible(false);
			}
		}
	}

	/**
	 * The pane keeps the full width but loses getTopPanelY from its height, and the table is sized
	 * to match. The class check is exact, so only direct RSTAssetPosition instances get
	 * layoutWidth. Dividers and any other actor simply take the new width.
	 */
	void layoutAssets(float width, float height) {
		if(scrollPane != null && itemTable != null) {
			scrollPane.setSize(width, height - app.getAppController().getTopPanelY());
			itemTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
			itemTable.top();
			Array<Actor> children = itemTable.getChildren();
			children.ordered = false;
			for(int i = 0; i < children.size; i++) {
				// Asset positions lay out their own content for the new width
				if(!children.get(i).getClass().equals(RSTAssetPosition.class))
					children.get(i).setWidth(width);
				else
					((RSTAssetPosition)children.get(i)).layoutWidth(width);
			}
		}
	}
	/**
	 * Calls refreshState on every asset row. Dividers are skipped by the same exact class check
	 * used in layoutAssets.
	 */
	public void refreshPositions() {
		if(itemTable != null) {
			Array<Actor> children = itemTable.getChildren();
			children.ordered = false;
			for(int i = 0; i < children.size; i++) {
				if(children.get(i).getClass().equals(RSTAssetPosition.class))
					((RSTAssetPosition)children.get(i)).refreshState();
			}
		}
	}

	/**
	 * Clears to transparent black, then updates and draws the overlay stage. The step uses
	 * Gdx.graphics.getDeltaTime rather than the delta argument. Because show turns off continuous
	 * rendering, frames are drawn only on request or input.
	 */
	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		app.overlayStage.act(Gdx.graphics.getDeltaTime());

		app.overlayStage.draw();
	}

	/**
	 * The viewport update recentres the camera. The bottom bar keeps its current height, and the
	 * top panel is laid out with twice that height. The optional panels are resized only once they
	 * have been assigned.
	 */
	@Override
	public void resize(int width, int height) {
		app.overlayStage.getViewport().update(width, height, true);

		app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
		app.getAppController().getTopPanel().relayout(width, app.getAppController().getBottomBar().getHeight()*2, height);

		if(scrollPane != null)
			layoutAssets(width, height);

		if(topPanel != null)
			topPanel.resize(width, height);
		if(bottomPanel != null)
			bottomPanel.layoutPanel(width, height);
		if(sidePanel != null)
			sidePanel.resize(width, height);

		// Recentres the loading text on the new size using its minimum width and height.
		loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f, (height - loadingLabel.getMinHeight()) * 0.5f);
	}

	@Override
	public void pause() {

	}

	/**
	 * Re-adds the shared background and its overlay and moves them to z indices 0 and 1. This
	 * keeps them behind every other actor on the stage.
	 */
	@Override
	public void resume() {
		app.getAppController().getBackground().remove();
		app.overlayStage.addActor(app.getAppController().getBackground());
		app.getAppController().getBackground().setZIndex(0);
		app.getAppController().getBackgroundOverlay().remove();
		app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
		app.getAppController().getBackgroundOverlay().setZIndex(1);
	}

	/**
	 * Registers this screen with the game and pushes it on the game's screen stack before building
	 * the stage.
	 */
	@Override
	public void show() {
		app.enterScreen = this;
		app.pushScreen(this);
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		// A new stage is built on every show. Back or escape calls exitApp, then goBack for this
		// screen, then clears tabOpen. The key is still passed on to the stage's own handling.
		app.overlayStage = new Stage(new ScreenViewport()) {
			@Override
			public boolean keyDown(int keyCode) {
				if(keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
					app.exitApp();
					app.goBack(AssetsScreen.this);
					tabOpen = false;
				}

				return super.keyDown(keyCode);
			}
		};
		Gdx.input.setInputProcessor(app.overlayStage);
		// Catching BACK stops the Android system from handling the back key itself, so the stage's
		// keyDown receives it.
		Gdx.input.setCatchKey(Input.Keys.BACK, true);

		app.overlayStage.addActor(app.getAppController().getBackground());
		app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());

		loadingLabel = new Label(app.getLocalizer().translate("Loading"), app.getAppController().getWhiteLabelAlt());
		loadingLabel.setFontScale(app.getSkin().scale * 0.2f);
		loadingLabel.setPosition((app.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f, (app.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
		app.overlayStage.addActor(loadingLabel);

		itemTable = new Table();
		scrollPane = new ScrollPane(itemTable);
		scrollPane.setSmoothScrolling(true);
		scrollPane.setScrollingDisabled(true, false);
		// The pane starts at the bottom bar's Y and spans the screen width. Its height is the
		// screen height minus getTopPanelY.
		scrollPane.setBounds(0, app.getAppController().getBottomBarY(), app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY());

		itemTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		itemTable.top();

		app.overlayStage.addActor(scrollPane);
		
		// Asset replies go to the game's assetsUpdateHandler rather than this screen's
		// assetsListener.
		app.getConnection().setGdxHandler("assets", app.assetsUpdateHandler);
		
		// Reset before the "coll" handler is registered, so collection data from an earlier visit
		// does not mark smileys.
		collections = new JSONObject();
		
		app.getConnection().setGdxHandler("coll", collListener);
		
		// Sent only after both handlers are registered, so the replies have a receiver.
		app.getConnection().sendCommand("get_assets");
		
		app.getAppController().getBottomBar().selectTab(PokerBottomBar.Tab.MENU);
		app.overlayStage.addActor(app.getAppController().getBottomBar());
		
		app.getAppController().getTopPanel().showActiveSubscription();
		app.overlayStage.addActor(app.getAppController().getTopPanel());
		app.getAppController().getTopPanel().showAssets();

		// Added last, so it sits above every other actor on the stage.
		app.overlayStage.addActor(app.layoutListener);
	}

	@Override
	public void dispose() {

	}

	@Override
	public void hide() {
		// Only the stage is cleared and disposed here. The connection listeners set in show stay registered.
		app.overlayStage.clear();
		app.overlayStage.dispose();
	}

}
