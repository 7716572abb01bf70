/*
 * Lists the apps returned by the network client's table infos as one panel per app, sorted by key
 * in ascending order. show builds a new stage with the background, bottom bar, title bar and a
 * vertically scrolling table, and fills the table only when the servers report themselves enabled.
 * Apps with no entries get no row, and the last row added has its delimiter hidden. Back or Escape
 * returns to the menu screen, and hide disposes the stage that show created.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import app.net.AppInfo;
import app.ui2.ListItem;
import app.ui2.ListItemPanel;

public class MoreGamesScreen implements Screen {

    MainGame app;
    ListItem titleBar;
    Table gameTable;
    ScrollPane scrollPane;

    public MoreGamesScreen() {
        app = (MainGame) Gdx.app.getApplicationListener();
    }

    /**
     * Clearing first means repeated calls rebuild the list instead of adding duplicate rows.
     */
    void populateGames() {
        gameTable.clear();
        HashMap<Integer, AppInfo> apps = app.getNetworkClient().servers.getTableInfos();
        Set<Integer> sortedKeys = apps.keySet();
        // Subtracting the keys orders them ascending; for example, keys 3, 1 and 2 come out as 1,
        // 2, 3.
        TreeSet<Integer> sorted = new TreeSet<Integer>(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return (o1 - o2);
            }
        });
        sorted.addAll(sortedKeys);
        ListItemPanel temp = null;
        for (int key : sorted) {
            AppInfo info = apps.get(key);
            // Apps with an empty entry list are skipped, so temp ends at the last row actually
            // added.
            if (!info.getEntries().isEmpty()) {
                temp = new ListItemPanel(info);
                gameTable.add(temp);
                gameTable.row();
            }
        }
        // the last row gets no delimiter
        if (temp != null) {
            temp.delimiter.setVisible(false);
        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public void hide() {
        // A new stage is built in each show, so this one is disposed on leaving.
        app.overlayStage.clear();
        app.overlayStage.dispose();
    }

    @Override
    public void pause() {

    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        app.overlayStage.act(Gdx.graphics.getDeltaTime());
        app.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        app.overlayStage.getViewport().update(width, height, true);
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        // Null checks let resize run before show has built the title bar, list table and scroll
        // pane.
        if (titleBar != null) {
            titleBar.resize(width, height);
        }

        if (scrollPane != null && gameTable != null) {
            scrollPane.setSize(width, height - app.getAppController().getBottomBarY() -
                    titleBar.getHeight());
            gameTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
            gameTable.top();
            Array<Actor> children = gameTable.getChildren();
            // Only panels whose class is exactly ListItemPanel are resized to the new width.
            children.ordered = false;
            for (int i = 0; i < children.size; i++) {
                if (children.get(i).getClass().equals(ListItemPanel.class)) {
                    ((ListItemPanel) children.get(i)).resize(width);
                }
            }
        }
    }

    @Override
    public void resume() {
        // Removing and re-adding the background layers and setting Z indexes 0 and 1 puts them
        // back behind the other actors.
        app.getAppController().getBackground().remove();
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.getAppController().getBackground().setZIndex(0);
        app.getAppController().getBackgroundOverlay().remove();
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);

    }

    @Override
    public void show() {
        // Rendering runs only on request, so the first frame is requested explicitly.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        app.enterScreen = this;
        app.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back key in Android or Escape
                if (keyCode ==Keys.BACK|| keyCode == Keys.ESCAPE) {
                    app.exitApp();
                    app.setScreen(app.menuScreen);
                }
                return super.keyDown(keyCode);
            }
        };

        Gdx.input.setInputProcessor(app.overlayStage);
        Gdx.input.setCatchKey(Keys.BACK, true);

        app.overlayStage.addActor(app.getAppController().getBackground());
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());

        app.overlayStage.addActor(app.getAppController().getBottomBar());

        titleBar =  new ListItem(app.getLocalizer().translate("More games"));

        gameTable = new Table();

        scrollPane = new ScrollPane(gameTable);

        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        // The pane fills the space between the bottom bar and the title bar.
        scrollPane.setBounds(0, app.getAppController().getBottomBarY(), app.getAppController().getScreenWidth(),
                app.getAppController().getScreenHeight() - app.getAppController().getBottomBarY() -
                        titleBar.getHeight());
        gameTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        gameTable.top();
        // With the servers disabled, the list stays empty.
        if (app.getNetworkClient().servers.isEnabled()) {
            populateGames();
        }
        app.overlayStage.addActor(scrollPane);
        // The title bar is added after the scroll pane so it is drawn on top of the list.
        app.overlayStage.addActor(titleBar);

        app.overlayStage.addActor(app.layoutListener);
    }
}
