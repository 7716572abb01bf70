/*
 * Lets the user choose a smiley, shirt or frame to give to another user, listed in a scroll pane
 * under a "Send a gift" header. setGiftInfo must supply the recipient before show, because show
 * reads its id to send "get_gift_assets". The reply on "gift_assets" rebuilds the list, and a
 * "gift_asset_success" message switches to the chat screen. hide clears and disposes the stage and
 * passes null for both message types that show registered.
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
import com.pelmelin.utils.RSTAssetPosition;

import app.ui2.AchievementPopup;
import app.ui2.ListItem;
import app.ui2.SmileyPicker2;
import app.model.AssetInfo;
import app.model.UserInfo;
import app.net.MessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftScreen implements Screen {
	MainGame app;
	
	/**
	 * Recipient of the gift. Its id is sent with the request and given to every row.
	 */
	UserInfo userInfo;
	
	ListItem header;
	
	Table contentTable;
	ScrollPane scrollPane;
	
	public SmileyPicker2 topPanel;
	public AchievementPopup footerPanel;
	
	public Label loadingLabel;
	
	public String title = "";
	
	public boolean loaded = false;
	
	/**
	 * For each non-empty "smile", "shirt" or "frame" array, adds a white divider and then the rows
	 * in server order. The last row is built separately so its separator can be hidden. For a
	 * length of 3, the loop adds indices 0 and 1, and index 2 becomes the row without a separator.
	 * For a length of 1, the loop does not run and the single row has no separator.
	 */
	MessageHandler  assetsListener = new MessageHandler() {
		@Override
		public void handle(String type, JSONObject data) {
			loadingLabel.setVisible(false);
			
			contentTable.clear();
			if(data.has("smile")) {
				// Smileys
				JSONArray smileyArray = data.optJSONArray("smile");
				if(smileyArray.length() > 0) {
					Image image = new Image(app.getAppController().getUiAtlas().findRegion("white"));
					contentTable.add(image).size(app.getAppController().getScreenWidth(), 4);
					contentTable.row();
					RSTAssetPosition tempAsset = null;
					for(int i = 0; i < smileyArray.length()-1; i++) {
						AssetInfo asset = new AssetInfo(smileyArray.optJSONObject(i), app.getLocalizer().getLanguage());
						contentTable.add(new RSTAssetPosition(asset, ASSET_TYPE.SMILE, userInfo.id, null));
						contentTable.row();
					}
					AssetInfo asset = new AssetInfo(smileyArray.optJSONObject(smileyArray.length()-1), app.getLocalizer().getLanguage());
					tempAsset = new RSTAssetPosition(asset, ASSET_TYPE.SMILE, userInfo.id, null);
					tempAsset.delimiter.setVisible(false);
					contentTable.add(tempAsset);
					contentTable.row();
				}
			}
			if(data.has("shirt")) {
				// Shirts
				JSONArray smileyArray = data.optJSONArray("shirt");
				if(smileyArray.length() > 0) {
					Image image = new Image(app.getAppController().getUiAtlas().findRegion("white"));
					contentTable.add(image).size(app.getAppController().getScreenWidth(), 4);
					contentTable.row();
					RSTAssetPosition tempAsset = null;
					for(int i = 0; i < smileyArray.length()-1; i++) {
						AssetInfo asset = new AssetInfo(smileyArray.optJSONObject(i), app.getLocalizer().getLanguage());
						contentTable.add(new RSTAssetPosition(asset, ASSET_TYPE.SHIRT, userInfo.id, null));
						contentTable.row();
					}
					AssetInfo asset = new AssetInfo(smileyArray.optJSONObject(smileyArray.length()-1), app.getLocalizer().getLanguage());
					tempAsset = new RSTAssetPosition(asset, ASSET_TYPE.SHIRT, userInfo.id, null);
					tempAsset.delimiter.setVisible(false);
					contentTable.add(tempAsset);
					contentTable.row();
				}
			}
			if(data.has("frame")) {
				// Frames
				JSONArray smileyArray = data.optJSONArray("frame");
				if(smileyArray.length() > 0) {
					Image image = new Image(app.getAppController().getUiAtlas().findRegion("white"));
					contentTable.add(image).size(app.getAppController().getScreenWidth(), 4);
					contentTable.row();
					RSTAssetPosition tempAsset = null;
					for(int i = 0; i < smileyArray.length()-1; i++) {
						AssetInfo asset = new AssetInfo(smileyArray.optJSONObject(i), app.getLocalizer().getLanguage());
						contentTable.add(new RSTAssetPosition(asset, ASSET_TYPE.FRAME, userInfo.id, null));
						contentTable.row();
					}
					AssetInfo asset = new AssetInfo(smileyArray.optJSONObject(smileyArray.length()-1), app.getLocalizer().getLanguage());
					tempAsset = new RSTAssetPosition(asset, ASSET_TYPE.FRAME, userInfo.id, null);
					tempAsset.delimiter.setVisible(false);
					contentTable.add(tempAsset);
					contentTable.row();
				}
			}
		}
	};
	
	/**
	 * Any success message, whatever its payload, returns to the chat screen.
	 */
	MessageHandler successListener = new MessageHandler() {
        @Override
        public void handle(String cat, JSONObject data) {
            app.setScreen(app.chatScreen);
        }
    };
	
	public GiftScreen() {
		super();
		this.app = (MainGame) Gdx.app.getApplicationListener();
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        app.overlayStage.act(Gdx.graphics.getDeltaTime());

        app.overlayStage.draw();
	}

	/**
	 * The header is resized first because the pane's height is the window height minus the header
	 * height. header and loadingLabel come from show, so resize depends on show having run. Hidden
	 * panels are not resized.
	 */
	@Override
	public void resize(int width, int height) {
		app.overlayStage.getViewport().update(width, height, true);
		
		header.resize(width, height);
		if(scrollPane != null && contentTable != null) {
			scrollPane.setSize(width, height - header.getHeight());
			contentTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
			contentTable.top();
			Array<Actor> children = contentTable.getChildren();
			children.ordered = false;
			// Same exact class check as in layout elsewhere: only direct RSTAssetPosition rows lay
			// out their own content, and dividers only take the new width.
			for(int i = 0; i < children.size; i++) {
				// Asset positions lay out their own content for the new width
				if(!children.get(i).getClass().equals(RSTAssetPosition.class)) {
					children.get(i).setWidth(width);
				}
				else
					((RSTAssetPosition)children.get(i)).layoutWidth(width);
			}
		}
		
		if(topPanel != null && topPanel.isVisible())
			topPanel.resize(width, height);
		if(footerPanel != null && footerPanel.isVisible())
			footerPanel.resize(width, height);
		
		loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f, (height - loadingLabel.getMinHeight()) * 0.5f);
	}

	@Override
	public void pause() {

	}

	/**
	 * Puts the shared background and its overlay back at z indices 0 and 1, behind the header and
	 * the list.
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

	@Override
	public void show() {
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		
		app.enterScreen = this;
		// Each show builds a new stage. Back or escape calls exitApp and then switches to the chat
		// screen before normal key handling continues.
		app.overlayStage = new Stage(new ScreenViewport()) {
			@Override
			public boolean keyDown(int keyCode) {
				if(keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
					app.exitApp();
					app.setScreen(app.chatScreen);
				}
				
				return super.keyDown(keyCode);
			}
		};
		Gdx.input.setInputProcessor(app.overlayStage);
		Gdx.input.setCatchKey(Input.Keys.BACK, true);
		
		app.overlayStage.addActor(app.getAppController().getBackground());
		app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
		
		// Created before the scroll pane because the pane's height is derived from the header's
		// height.
		header = new ListItem(app.getLocalizer().translate("Send a gift"));
		
		loadingLabel = new Label(app.getLocalizer().translate("Loading"), app.getAppController().getWhiteLabelAlt());
		loadingLabel.setFontScale(app.getSkin().scale * 0.2f);
		loadingLabel.setPosition((app.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f, (app.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
		app.overlayStage.addActor(loadingLabel);
		
		contentTable = new Table();
		scrollPane = new ScrollPane(contentTable);
		scrollPane.setSmoothScrolling(true);
		scrollPane.setScrollingDisabled(true, false);
		// The pane runs from the bottom of the screen up to the header.
		scrollPane.setBounds(0, 0, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() - header.getHeight());
		
		contentTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		contentTable.top();
		
		app.overlayStage.addActor(scrollPane);
		
		// Request the assets that can be gifted to this user
		JSONObject settings = new JSONObject();
		
		// Both handlers are registered before the request is sent, so the reply can be caught.
		app.getConnection().setGdxHandler("gift_asset_success", successListener);
		app.getConnection().setGdxHandler("gift_assets", assetsListener);
		// put can throw JSONException. In that case the stack trace is printed, no request is sent
		// and the loading text stays visible.
		try {
			settings.put("id", userInfo.id);
			app.getConnection().send("get_gift_assets", settings);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Added after the pane so the header draws above the list, with layoutListener on top of
		// everything.
		app.overlayStage.addActor(header);
		app.overlayStage.addActor(app.layoutListener);
	}
	
	/**
	 * Keeps the reference as given. Both the request in show and the rows built from the reply
	 * read it.
	 */
	public void setGiftInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public void hide() {
		app.overlayStage.clear();
		app.overlayStage.dispose();
		app.getConnection().setGdxHandler("gift_assets", null);
		app.getConnection().setGdxHandler("gift_asset_success", null);

	}

	@Override
	public void dispose() {

	}

}
