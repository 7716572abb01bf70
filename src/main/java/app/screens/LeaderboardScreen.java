/*
 * Shows the leaderboard for one category, chosen by the category field, as a scrolling table of
 * section headers and ranked player rows below a header and a tab panel. show() builds a new
 * stage, registers responseHandler for "hall" messages and sends the get_hall command for the
 * current category. Each matching reply frees and clears the old rows, adds a ShutterPanel title
 * for each section, then a RSTLeaderboardPosition for each entry, and queues the avatars for
 * loading. hide() frees the rows and disposes the stage, and dispose() sets the category back to
 * "gold".
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.PokerBottomBar;
import com.pelmelin.utils.RSTLeaderboardPosition;

import app.net.MessageHandler;
import app.model.LeaderboardEntry;
import app.ui.AvatarLoader;
import app.ui2.LeaderboardPanel;
import app.ui2.ListItem;
import app.ui2.ShutterPanel;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardScreen implements Screen {

	MainGame game = (MainGame) Gdx.app.getApplicationListener();
	ListItem header;
	LeaderboardPanel tabs;
	Table list;
	ScrollPane scrollPane;
	/**
	 * Selects which get_hall command show() sends and which replies are drawn; any value other
	 * than gold, silver or bronze sends nothing.
	 */
	public String category = "gold";
	
	MessageHandler responseHandler = new MessageHandler() {
		@Override
		public void handle(String alias, JSONObject object) {

		// A new loader is built for each reply, so queued avatars belong to this reply only.
		AvatarLoader avaLoader = new AvatarLoader(game.getFrameCache(), 
						true, true);
		// The old rows are freed and cleared for every reply, even one whose type does not match
		// and draws nothing.
		disposeRows();
		list.clear();	
		TextureRegionDrawable delimiterDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		TextureRegionDrawable frameDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("ava_frame"));
				if (object.optString("type").equals(category)) {
					// The keys of desc name the sections; each one titles a panel in the current
					// language and picks its array from items.
					JSONArray titles = object.optJSONObject("desc").names();
					for (int i = 0; i < titles.length(); i ++) {
						String title = titles.optString(i);
						list.add(new ShutterPanel(object.optJSONObject("desc").optJSONObject(title).
								optString(game.getLocalizer().getLanguage())));
						list.row();
						// The loop stops before the last entry, which is added below with its
						// background hidden.
						for (int j = 0; j < object.optJSONObject("items").optJSONArray(title).length() - 1; j++) {
							JSONObject item = object.optJSONObject("items").optJSONArray(title).optJSONObject(j);
							JSONObject it = item.optJSONObject("user");
							if (!it.isNull("avatar")) {
								avaLoader.enqueue(it.optString("avatar"), true);

							}
							// Each row gets its own star image, half the bar height square.
							Group starContainer = new Group();
							Image star = new Image(new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("icon_leaderboard_star"))); 							
							star.setSize(game.getAppController().getBarHeight() * 0.5f, game.getAppController().getBarHeight() * 0.5f);
							starContainer.setSize(star.getWidth(), star.getHeight());
							starContainer.addActor(star);
							// count becomes -1 when the user object has no count or it is null; pw
							// defaults to 0.
							LeaderboardEntry entry = new LeaderboardEntry(it.optLong("id"), it.optString("name"), 
									it.optString("avatar"), it.optString("frame"), it.optString("achieve"), 
									it.optLong("score"), it.optInt("pw", 0), it.has("count") && !it.isNull("count") ? it.optLong("count") : -1, 
											item.optInt("place"), it.optString("dtp"));
							list.add(new RSTLeaderboardPosition(game.getAppController().getScreenWidth(), game.getAppController().getBarHeight(), 
									RSTLeaderboardPosition.LEADERBOARD_TYPE.NONE, entry, delimiterDrawable, frameDrawable, starContainer));
							list.row();
						}
						// the last item of each section is shown without its background
						JSONObject item = object.optJSONObject("items").optJSONArray(title).optJSONObject(object.optJSONObject("items").
								optJSONArray(title).length() - 1);
						// An empty section gives index -1 here and no object, so no closing row is
						// added.
						if (item == null) continue;
						JSONObject it = item.optJSONObject("user");
						if (!it.isNull("avatar")) {
							avaLoader.enqueue(it.optString("avatar"), true);
							}
						LeaderboardEntry entry = new LeaderboardEntry(it.optLong("id"), it.optString("name"), 
								it.optString("avatar"), it.optString("frame"), it.optString("achieve"), 
								it.optLong("score"), it.optInt("pw", 0), it.has("count") && !it.isNull("count") ? it.optLong("count") : -1, 
										item.optInt("place"), it.optString("dtp"));
						Group starContainer = new Group();
						Image star = new Image(new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("icon_leaderboard_star"))); 							
						star.setSize(game.getAppController().getBarHeight() * 0.5f, game.getAppController().getBarHeight() * 0.5f);
						starContainer.setSize(star.getWidth(), star.getHeight());
						starContainer.addActor(star);
						RSTLeaderboardPosition myEntry = new RSTLeaderboardPosition(game.getAppController().getScreenWidth(), game.getAppController().getBarHeight(), 
								RSTLeaderboardPosition.LEADERBOARD_TYPE.NONE, entry, 
								delimiterDrawable, frameDrawable, starContainer);
										// Hiding the background sets the last row of each section
										// apart from the rows above it.
										myEntry.background.setVisible(false);
									list.add(myEntry);
										list.row();
						
					}
			}
			// Starts loading after all rows have queued their avatars.
			avaLoader.processNext();
		}

	};
	
	
	// frees the frame textures of the rows that the list is about to drop
	void disposeRows() {
		for (Actor row : list.getChildren()) {
			if (row instanceof RSTLeaderboardPosition) {
				((RSTLeaderboardPosition) row).dispose();
			}
		}
	}

	@Override
	public void dispose() {
		// Resetting here means the next show() asks for the gold list again; the Back key calls
		// this before leaving.
		category = "gold";
	}

	@Override
	public void hide() {
		// Frees the rows' frame textures before disposing the stage that show() created.
		disposeRows();
		game.overlayStage.dispose();
	}

	@Override
	public void pause() {

	}

	@Override
	public void render(float delta) {
			Gdx.gl.glClearColor(0, 0, 0, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			game.overlayStage.act(Gdx.graphics.getDeltaTime());
			game.overlayStage.draw();
	}

	@Override
	public void resize(int width, int height) {
		game.overlayStage.getViewport().update(width, height, true);
		game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
		header.resize(width, height);
		tabs.resize(width, height, header.getY() - tabs.getHeight());
		scrollPane.setSize(width, height 
				- game.getAppController().getBottomBarY() - header.getHeight() - tabs.getHeight() * 0.9470199f);
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		
		Array<Actor> actors = list.getChildren();
    	actors.ordered = false;	
		for (int i = 0; i<actors.size; i++) {
			// The list holds only leaderboard rows and section panels, so every child that is not
			// a row is resized as a panel.
			if (actors.get(i) instanceof RSTLeaderboardPosition) ((RSTLeaderboardPosition) actors.get(i)).resize(width); else
			((ShutterPanel) actors.get(i)).resize(width);
		}
		
	}

	@Override
	public void resume() {
		
	}

	@Override
	public void show() {
		game.enterScreen = this;
		Gdx.graphics.setContinuousRendering(false);
		Gdx.graphics.requestRendering();
		game.overlayStage = new Stage(new ScreenViewport()) {
			@Override
			public boolean keyDown(int keyCode) {
				if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
					game.exitApp();
					// Back and Escape reset the category and return to the leaders screen.
					LeaderboardScreen.this.dispose();
					game.setScreen(game.leadersScreen);    
				}
    	        return super.keyDown(keyCode);
				}
				};
    	        Gdx.input.setInputProcessor(game.overlayStage);
    	        Gdx.input.setCatchKey(Keys.BACK, true);
    	        game.overlayStage.addActor(game.getAppController().getBackground());
    	        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
    	        game.getAppController().getBottomBar().selectTab(PokerBottomBar.Tab.MENU);
    	        game.overlayStage.addActor(game.getAppController().getBottomBar());
    	        header = new ListItem(game.getLocalizer().translate("Hall"));
    			game.overlayStage.addActor(header);
    			// The tab panel is half the bottom bar's height and sits just below the header.
    			float tabHeight = game.getAppController().getBottomBar().getHeight() * 0.5f;
    			tabs = new LeaderboardPanel(game.getAppController().getScreenWidth(), 
    					tabHeight, header.getY() - tabHeight);
				// The handler is registered before the request is sent, so the reply is drawn into
				// this screen's list.
				game.getConnection().setGdxHandler("hall", responseHandler);		
				
				list = new Table();
				scrollPane = new ScrollPane(list);
				scrollPane.setSmoothScrolling(true);
				scrollPane.setScrollingDisabled(true, false);
				scrollPane.setBounds(0, game.getAppController().getBottomBarY(), 
						game.getAppController().getScreenWidth(), 
						game.getAppController().getScreenHeight() - game.getAppController().getBottomBarY() - header.getHeight());
				list.setSize(scrollPane.getWidth(), scrollPane.getHeight() - tabs.getHeight() * 0.9470199f);
				list.top();
				game.overlayStage.addActor(scrollPane);
				// The tabs are added after the scroll pane so they are drawn above it.
				game.overlayStage.addActor(tabs);
				
				if (category.equals("gold")) game.getConnection().sendCommand("get_hall_gold");
				else if (category.equals("silver")) game.getConnection().sendCommand("get_hall_silver");
				else if (category.equals("bronze")) game.getConnection().sendCommand("get_hall_bronze");
				
				game.overlayStage.addActor(game.layoutListener);
				
	}

}
