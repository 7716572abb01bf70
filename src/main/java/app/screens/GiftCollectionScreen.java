/*
 * Lists the user's collection items as gift choices and switches to the chat screen once a gift
 * succeeds. show builds a fresh overlay stage with background, title bar, a centred loading label
 * and a vertically scrolling table. It then registers handlers for the user_coll and
 * gift_coll_item_success messages and sends get_user_coll. The user_coll handler hides the loading
 * label and fills the table with one RSTAssetPosition row per collection, and resize refits the
 * pane, rows, popup and label. hide clears and disposes the shared overlay stage and unregisters
 * both handlers.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.uicontrollers.AssetsController;
import com.pelmelin.utils.RSTAssetPosition;

import app.model.AssetInfo;
import app.model.UserInfo;
import app.net.MessageHandler;
import app.ui2.ListItem;
import app.ui2.SmileyPicker;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCollectionScreen implements Screen {
    MainGame game;
    /**
     * Owner of the gifts: its id goes into every RSTAssetPosition row, so setAssets must be called
     * before the user_coll reply is handled.
     */
    UserInfo assets;
    ListItem titleBar;
    Table giftTable;
    ScrollPane giftPane;
    public SmileyPicker resultPopup;
    public Label loadingLabel;
    public String pendingUserId = "";
    public boolean gifting = false;

    /**
     * Handles user_coll: each top-level key of params holds one collection object. Its ass object
     * becomes an AssetInfo in the current language, and its items object goes with it into the
     * row. The table is cleared first, so a repeated reply replaces the rows instead of appending
     * to them.
     */
    MessageHandler collectionListener = new MessageHandler() {
        @Override
        @SneakyThrows
        public void handle(String type, JSONObject params) {
            loadingLabel.setVisible(false);
            giftTable.clear();
            JSONArray keys = params.names();
            // names() gives null for an empty object, which skips the loop and leaves the table
            // empty with the loading label hidden.
            for (int i = 0; keys != null && i < keys.length(); i++) {
                JSONObject collection = params.optJSONObject(keys.getString(i));
                AssetInfo info = new AssetInfo(collection.optJSONObject("ass"), game.getLocalizer().getLanguage());
                RSTAssetPosition item = new RSTAssetPosition(info, AssetsController.ASSET_TYPE.COLL_SMILE, assets.id, collection.optJSONObject("items"));
                // Rows are put in the gift-collection state, and each gets its own table row,
                // giving a single column.
                item.setState(RSTAssetPosition.ASSET_STATE.GIFT_COLLECTION);
                giftTable.add(item);
                giftTable.row();
            }
        }
    };

    /**
     * Runs on gift_coll_item_success and switches to the chat screen without reading the message
     * contents.
     */
    MessageHandler giftListener = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject params) {
            game.setScreen(game.chatScreen);
        }
    };

    public GiftCollectionScreen() {
        // Casts the running application listener to MainGame, so the screen can only be created
        // once the application has started.
        this.game = (MainGame) Gdx.app.getApplicationListener();
    }

    @Override
    public void show() {
        // While this screen is shown, frames are drawn only on request or input.
        Gdx.graphics.setContinuousRendering(false);
        game.enterScreen = this;
        // A new overlay stage is built on each show and disposed in hide; back and escape return
        // to the chat screen.
        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.exitApp();
                    game.setScreen(game.chatScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        game.overlayStage.addActor(game.getAppController().getBackground());
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());

        titleBar = new ListItem(game.getLocalizer().translate("Send a gift"), 1);

        loadingLabel = new Label(game.getLocalizer().translate("Loading"), game.getAppController().getWhiteLabelAlt());
        loadingLabel.setFontScale(game.getSkin().scale * 0.2f);
        // Centres the label: on a 1080 by 1920 screen, a 200 by 40 label lands at (440, 940).
        loadingLabel.setPosition((game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f, (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
        game.overlayStage.addActor(loadingLabel);

        giftTable = new Table();
        giftPane = new ScrollPane(giftTable);
        giftPane.setSmoothScrolling(true);
        giftPane.setScrollingDisabled(true, false);
        // The pane fills the screen below the title bar: a 1920 px screen with a 160 px bar gives
        // a 1760 px tall pane anchored at the bottom.
        giftPane.setBounds(0, 0, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() - titleBar.getHeight());
        giftTable.setSize(giftPane.getWidth(), giftPane.getHeight());
        // top() pins the rows to the upper edge when they do not fill the table.
        giftTable.top();
        game.overlayStage.addActor(giftPane);

        // Handlers are registered before get_user_coll is sent, so one is in place for the reply;
        // hide sets both back to null.
        game.getConnection().setGdxHandler("gift_coll_item_success", giftListener);
        game.getConnection().setGdxHandler("user_coll", collectionListener);
        game.getConnection().sendCommand("get_user_coll");

        game.overlayStage.addActor(titleBar);
        game.overlayStage.addActor(game.layoutListener);
    }

    public void setAssets(UserInfo info) {
        assets = info;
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
        titleBar.resize(width, height);
        if (giftPane != null && giftTable != null) {
            // Refits the pane below the title bar and widens every row to the new width.
            giftPane.setSize(width, height - titleBar.getHeight());
            giftTable.setSize(giftPane.getWidth(), giftPane.getHeight());
            giftTable.top();
            giftTable.getChildren().ordered = false;
            for (int i = 0; i < giftTable.getChildren().size; i++) {
                // The exact-class check sends only RSTAssetPosition rows, not subclasses, through
                // layoutWidth; any other actor is just given the new width.
                if (giftTable.getChildren().get(i).getClass().equals(RSTAssetPosition.class)) {
                    ((RSTAssetPosition) giftTable.getChildren().get(i)).layoutWidth(width);
                } else {
                    giftTable.getChildren().get(i).setWidth(width);
                }
            }
        }
        // The popup is re-laid out only while it is visible.
        if (resultPopup != null && resultPopup.isVisible()) {
            resultPopup.layoutPanel(width, height);
        }
        loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f, (height - loadingLabel.getMinHeight()) * 0.5f);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Re-adds the shared background and its overlay and pins them to z-index 0 and 1, so they
        // stay under the other actors.
        game.getAppController().getBackground().remove();
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.getAppController().getBackground().setZIndex(0);
        game.getAppController().getBackgroundOverlay().remove();
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void hide() {
        // Clearing and disposing the stage here means show must build a new one before this screen
        // is used again.
        game.overlayStage.clear();
        game.overlayStage.dispose();
        game.getConnection().setGdxHandler("user_coll", null);
        game.getConnection().setGdxHandler("gift_coll_item_success", null);
    }

    @Override
    public void dispose() {

    }
}
