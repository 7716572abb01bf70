/*
 * Lets the user pick one of the stored profiles in app.usersJson, listing each as a PlayerCard
 * under a title bar in a vertical scroll pane. show builds a new overlay stage and either lists
 * the profiles or, when usersJson is null, switches to the captcha screen. A single profile
 * without dtdel skips the list and logs in straight away. hide stops each card's timer before
 * clearing and disposing the stage.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.Iterator;

import app.ui2.ListItem;
import app.ui2.PlayerCard;
import com.pelmelin.MainGame;

public class UsersScreen implements Screen {

    MainGame app;
    String selectedName = "";
    ListItem titleBar;
    ScrollPane scrollPane;
    Table table;

    /**
     * Removes the old cards, then rebuilds one card per key of usersJson, named by its rid. The
     * card whose key equals the connection's auth token is shown as chosen.
     */
    public void refreshProfiles() {
        Array<Actor> children;
        children = this.table.getChildren();

        // Walking backward keeps the indices of unvisited children valid as cards are removed.
        for (int i = children.size-1; i >= 0; i--) {
            if(children.get(i).getClass().equals(PlayerCard.class)) {
                children.get(i).remove();
            }
        }
        this.table.clear();

        if(app.usersJson.names() != null) {
            Iterator<String> it = app.usersJson.keys();
            // A single profile that is not marked deleted is selected right away
            if(app.usersJson.names().length() == 1) {
                String name = app.usersJson.names().optString(0);
                if (!app.usersJson.optJSONObject(name).has("dtdel")) {
                    // The key is used as the auth token: it is saved, set on the connection and
                    // authorized, and the menu opens without any rows being built.
                    app.getAppController().saveToken(name);
                    app.getConnection().authToken = name;
                    app.getConnection().authorize(false);
                    app.setScreen(app.menuScreen);
                    return;
                }
            }
            while(it.hasNext()) {
                String key = it.next();

                PlayerCard row = new PlayerCard(key, app.usersJson.optJSONObject(key), table.getWidth(), 0.9f*app.getAppController().getBarHeight());
                row.setName(app.usersJson.optJSONObject(key).optString("rid"));
                // No next key means this is the last card, and its divider is hidden.
                if(!it.hasNext()) {
                    row.divider.setVisible(false);
                }
                if(key.equals(app.getConnection().authToken)) {
                    row.setChoiceSelected(true);
                }

                table.add(row);
                table.row();
            }
        }
    }

    public UsersScreen() {
        this.app = (MainGame) Gdx.app.getApplicationListener();

    }

    @Override
    public void show() {
        Gdx.graphics.setContinuousRendering(false);

        // Back or Escape closes the application from this screen.
        app.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    Gdx.app.exit();
                }

                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.overlayStage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        app.overlayStage.addActor(app.getAppController().getBackground());
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        titleBar = new ListItem(app.getLocalizer().translate("Select profile"), 1);
        app.overlayStage.addActor(titleBar);
        table = new Table();
        scrollPane = new ScrollPane(table);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);

        // The pane fills the screen below the title bar.
        scrollPane.setBounds(0, 0,  app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() - titleBar.getHeight());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();
        app.overlayStage.addActor(scrollPane);

        // Without stored profiles there is nothing to choose from, so the captcha screen opens
        // instead.
        if(app.usersJson != null) {
            refreshProfiles();
        }
        else {
            app.setScreen(app.captchaScreen);
        }

    }

    @Override
    public void hide() {
        // Each card's timer is stopped before the stage holding the cards is cleared and disposed.
        Array<Actor> children;
        children = this.table.getChildren();

        for(int i = 0 ; i < children.size;i++) {
            if(children.get(i).getClass().equals(PlayerCard.class)) {
                ((PlayerCard)children.get(i)).stopTimer();
            }
        }

        app.overlayStage.clear();
        app.overlayStage.dispose();
    }

    @Override
    public void render(float v) {
        Gdx.gl.glClearColor(0,0,0,0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        app.overlayStage.act(Gdx.graphics.getDeltaTime());
        app.overlayStage.draw();
    }

    @Override
    public void resize(int i, int i1) {
        // Re-fits the title bar, pane and table to the new size, then lays each card out again at
        // the new width.
        Array<Actor> children;
        app.overlayStage.getViewport().update(i, i1, true);
        titleBar.resize(i, i1);

        scrollPane.setSize(i, i1 - titleBar.getHeight());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();

        children = this.table.getChildren();
        for(int j = 0 ; j < children.size;j++) {

            if(children.get(j).getClass().equals(PlayerCard.class)) {
                ((PlayerCard)children.get(j)).relayout(i);
            }
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Re-attaches the shared background and overlay at z-index 0 and 1, beneath the title bar
        // and list.
        app.getAppController().getBackground().remove();
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.getAppController().getBackground().setZIndex(0);

        app.getAppController().getBackgroundOverlay().remove();
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void dispose() {

    }
}
