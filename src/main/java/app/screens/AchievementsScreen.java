/*
 * Shows the achievements screen on a new app.overlayStage: show() adds the shared background, top
 * panel, title, category icon, earned/total label and bottom bar, then fills a vertically
 * scrolling list from cached app.achievementsJson or sends "get_achieves" and shows a loading
 * label. populateAchieves turns the JSON items into RSTAchievePosition rows; resize() re-lays the
 * header and calls resizeList for the list. hide() clears and disposes the stage, so show() must
 * run again before the next render.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.PokerBottomBar;
import com.pelmelin.utils.RSTAchievePosition;
import com.pelmelin.utils.RSTAssetPosition;

import app.ui2.ListItem;
import app.ui2.ScaledLabel;
import app.net.MessageHandler;
import app.model.AchieveData;

import org.json.JSONArray;
import org.json.JSONObject;

public class AchievementsScreen implements Screen {
	MainGame app;
	public Label loadingLabel;
	ListItem titleBar;
	ScrollPane scrollPane;
	Table table;
	Image topPanel;
	Image categoryIcon;
	public ScaledLabel progressLabel;
	public boolean loaded = false;

    /**
     * Ignores the key, hides the loading label and rebuilds the list from data; loadingLabel and
     * table are created in show(), so this must not fire before that.
     */
    public MessageHandler responseListener = new MessageHandler() {
        @Override
        public void handle (String key, JSONObject data) {
            loadingLabel.setVisible(false);
            populateAchieves(data);
        }
    };

    /**
     * Expects {"items": [...]}; adds a full-width divider 4 pixels high, then one row per item,
     * hiding only the last row's delimiter. Three items give divider, rows 0 and 1, then row 2
     * without its delimiter; a single item skips the loop.
     */
    void populateAchieves (JSONObject achievesJSON) {

        // Clearing first makes repeated calls replace the rows; with no "items" key or an empty
        // array the list stays empty.
        table.clear();

        if (achievesJSON.has("items")) {
            JSONArray items = achievesJSON.optJSONArray("items");

            if (items.length() > 0) {
                AchieveData item;
                Image divider = new Image(app.getAppController().getUiAtlas().findRegion("white"));
                table.add(divider).size(app.getAppController().getScreenWidth(),4);
                table.row();
                for (int i = 0; i < items.length() - 1; i++) {
                    item = new AchieveData(items.optJSONObject(i), app.getLocalizer().getLanguage());
                    table.add(new RSTAchievePosition(item, app.getConnection().userId));
                    table.row();
                }
                // The last row has no delimiter below it
                item = new AchieveData(items.optJSONObject(items.length() - 1), app.getLocalizer().getLanguage());
                RSTAchievePosition row = new RSTAchievePosition(item, app.getConnection().userId);
                row.delimiter.setVisible(false);
                table.add(row);
                table.row();

            }
        }
    }


    /**
     * Sizes the pane to w by h minus getTopPanelY(), matches the table to it with content pinned
     * to the top, then widens every child to w. Does nothing until show() has built the pane and
     * table.
     */
    void resizeList (float w, float h) {

	    if(scrollPane != null && table != null) {
            Array<Actor> children;
            scrollPane.setSize(w, h - app.getAppController().getTopPanelY());
            table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
            table.top();
            children = table.getChildren();
            children.ordered = false;

            for (int i = 0; i < children.size; i++) {
                // Exact class check: only RSTAssetPosition instances get layoutWidth; other
                // children, such as the divider image, just get setWidth.
                if (children.get(i).getClass().equals(RSTAssetPosition.class)) {
                    ((RSTAssetPosition) children.get(i)).layoutWidth(w);
                } else {
                    ((Actor) children.get(i)).setWidth(w);
                }
            }
        }
    }

    /**
     * Lets every achievement row update its state in place without rebuilding the list; does
     * nothing before show() has created the table.
     */
    public void refreshAchieves () {
        Array<Actor> children;
        if(table != null) {
            children = table.getChildren();
            children.ordered = false;

            for(int j = 0 ; j < children.size;j++) {
                if(children.get(j).getClass().equals(RSTAchievePosition.class)) {
                    ((RSTAchievePosition)children.get(j)).updateState();
                }
            }
        }
    }

    /**
     * Clears to transparent black and draws only the overlay stage; with continuous rendering off,
     * this runs only for requested frames.
     */
    @Override
    public void render(float v) {
        Gdx.gl.glClearColor(0,0,0,0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        app.overlayStage.act(Gdx.graphics.getDeltaTime());
        app.overlayStage.draw();
    }

    /**
     * Updates the viewport with the camera centred, stretches the top panel and pins it to the top
     * edge, and re-places the icon and progress label with the same ratios show() uses.
     */
    @Override
    public void resize(int i, int i1) {
        app.overlayStage.getViewport().update(i, i1, true);
        app.getAppController().getBottomBar().resize(i, app.getAppController().getBottomBar().getHeight());
        titleBar.resize(i, i1);
        topPanel.setWidth(i);
        topPanel.setY(i1 - topPanel.getHeight());
        app.getAppController().getBottomBar().resize(i, app.getAppController().getBottomBar().getHeight());
        categoryIcon.setY(topPanel.getY() + topPanel.getHeight()*14/302);
        progressLabel.setWidth(i - categoryIcon.getWidth());
        progressLabel.setPosition(categoryIcon.getRight() + app.getAppController().getPortraitWidth()*0.02f, categoryIcon.getY() + categoryIcon.getHeight() * 0.7f);

        if(scrollPane != null) {
            resizeList(i, i1);
        }
        // Centres the label: a 200 by 40 label on a 1080 by 1920 screen lands at (440, 940).
        loadingLabel.setPosition(0.5f*(i-loadingLabel.getMinWidth()), 0.5f*(i1-loadingLabel.getMinHeight()));
    }


    @Override
    public void pause() {

    }

    /**
     * Moves the shared background and its overlay from whatever stage holds them back onto this
     * one at z-index 0 and 1 so they stay beneath everything else.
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
     * The stage is disposed here; the next show() builds a new one.
     */
    @Override
    public void hide() {
        app.overlayStage.clear();
        app.overlayStage.dispose();
    }

    /**
     * The cast throws ClassCastException unless the running application listener is a MainGame.
     */
    public AchievementsScreen() {
        this.app = (MainGame) Gdx.app.getApplicationListener();
    }

    @Override
	public void show() {
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        app.enterScreen = this;
		app.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back or Escape calls app.exitApp() and then switches to the menu screen.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.exitApp();
                    app.setScreen(app.menuScreen);
                }

                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.overlayStage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        app.overlayStage.addActor(app.getAppController().getBackground());
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        loadingLabel = new Label(app.getLocalizer().translate("Loading"), app.getAppController().getWhiteLabelAlt());
        loadingLabel.setFontScale(app.getSkin().scale*0.2f);
        loadingLabel.setPosition((app.getAppController().getScreenWidth()-loadingLabel.getMinWidth())*0.5f, (app.getAppController().getScreenHeight()-loadingLabel.getMinHeight())*0.5f);
        app.overlayStage.addActor(loadingLabel);
        table = new Table();
        scrollPane = new ScrollPane(table);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);

        scrollPane.setBounds(0, app.getAppController().getBottomBarY(),  app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();
        app.overlayStage.addActor(scrollPane);
        // The handler is registered before any request is sent; with cached JSON no request is
        // made and the list fills at once.
        app.getConnection().setGdxHandler("achieves", app.achievementsHandler);
        if(app.achievementsJson == null) {
            app.getConnection().sendCommand("get_achieves");
        }
        else {
            loadingLabel.setVisible(false);
            populateAchieves(app.achievementsJson);
        }
		app.getAppController().getBottomBar().selectTab(PokerBottomBar.Tab.MENU);
		app.overlayStage.addActor(app.getAppController().getBottomBar());
        topPanel = new Image(app.getAppController().getUiAtlas().findRegion("top_panel"));
        topPanel.setBounds(0,app.getAppController().getScreenHeight() - app.getAppController().getTopPanel().getHeight(), app.getAppController().getScreenWidth(), app.getAppController().getTopPanel().getHeight());
        app.overlayStage.addActor(topPanel);


        titleBar = new ListItem(app.getLocalizer().translate("Achievements"));
        app.overlayStage.addActor(titleBar);
        app.overlayStage.addActor(app.getAppController().getBottomBar());
        categoryIcon = new Image(app.getAppController().getGameAtlas().findRegion("category_achivments"));
        // Square icon whose side is 0.95364237 of the panel height minus the title bar height,
        // raised 14/302 of the panel height above the panel's bottom.
        categoryIcon.setBounds(0,topPanel.getY()+topPanel.getHeight()*14/302,topPanel.getHeight()*0.95364237f - titleBar.getHeight(),topPanel.getHeight()*0.95364237f - titleBar.getHeight());
        app.overlayStage.addActor(categoryIcon);
        // Text is earned over total, e.g. 12/40, placed 2% of the portrait width right of the icon
        // at 70% of its height.
        progressLabel = new ScaledLabel(app.getConnection().achievementCount + "/" + app.getConnection().achievementTotal, app.getAppController().getWhiteLabelAlt(), 0.3f, Touchable.disabled, app.getAppController().getScreenWidth() - categoryIcon.getWidth(), categoryIcon.getHeight()*0.3f, Align.left, categoryIcon.getRight() + app.getAppController().getPortraitWidth()*0.02f, categoryIcon.getY() + categoryIcon.getHeight() * 0.7f);
        app.overlayStage.addActor(progressLabel);
        this.app.overlayStage.addActor(app.layoutListener);
	}

	@Override
	public void dispose() {

	}

}
