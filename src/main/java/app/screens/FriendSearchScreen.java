/*
 * Lets the player search for other users by name and shows each match as a row with add, cancel
 * and mail buttons. show() builds a fresh overlay stage with the shared background, search bar,
 * input field, scrolling result table and loading label, and registers usersListener for
 * "users_find_result" replies. Pressing Enter, or reopening the screen after a first result has
 * arrived, sends a "users_find" request and clears the table. The listener turns each returned
 * user into an RSTUserGroup row, taking friend status from game.friendsScreen.players. hide()
 * saves the query in lastQuery and disposes the stage, which the next show() rebuilds.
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
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.RSTUserGroup;

import java.util.HashMap;

import app.net.MessageHandler;

import app.ui.AvatarLoader;
import app.ui2.ListItem;
import app.ui2.NameInputField;
import app.model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * جستجوی کاربران جهت افزودن/مدیریت دوستان.
 */
public class FriendSearchScreen implements Screen {

    MainGame game;

    ListItem searchBar;
    NameInputField searchField;
    Table userTable;

    ScrollPane scrollPane;

    /**
     * The six button drawables below are created in show() and handed to every result row. The
     * delimiter is created once in the constructor.
     */
    TextureRegionDrawable delimiterIcon;
    TextureRegionDrawable addIcon;
    TextureRegionDrawable addPressIcon;
    TextureRegionDrawable cancelIcon;
    TextureRegionDrawable cancelPressIcon;
    TextureRegionDrawable mailIcon;
    TextureRegionDrawable mailPressIcon;

    Label loadingLabel;

    /**
     * Becomes true after the first search reply and is never reset here. From then on, show()
     * reruns the saved query instead of focusing the empty field.
     */
    boolean loaded = false;
    /**
     * Maps an avatar key to the Image waiting for it. The refresh timer sets an entry to null once
     * its drawable has been applied, so that entry is skipped on later ticks.
     */
    public HashMap<String, Image> pendingAvatars;

    AvatarLoader avatarLoader;

    Timer refreshTimer;

    /**
     * Holds the search text across hide()/show(). It starts as null until the first hide().
     */
    public String lastQuery;

    /**
     * Runs for each "users_find_result" reply. It hides the loading label whether or not the reply
     * holds users, so an empty or missing "users" array leaves the table empty with no spinner.
     */
    MessageHandler usersListener = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject message) {
            loadingLabel.setVisible(false);
            loaded = true;
            if (message.has("users")) {
                JSONArray users = message.optJSONArray("users");
                if (users.length() > 0) {
                    // Every user except the last is built in this loop. The last one is handled
                    // after it, because only that row gets setBackgroundVisible(false) and
                    // triggers avatarLoader.processNext().
                    for (int i = 0; i < users.length() - 1; i++) {
                        RSTUserGroup.USER_TYPE userType;
                        boolean hasInvitation = false;
                        // A user absent from the friends screen's players map counts as NOT_FRIEND
                        // with no invitation. Otherwise that entry's userType and highlighted flag
                        // carry over, so the row's buttons match the friends list.
                        userType = RSTUserGroup.USER_TYPE.NOT_FRIEND;
                        if (game.friendsScreen.players.containsKey(users.optJSONObject(i).optLong("id"))) {
                            userType = game.friendsScreen.players.get(users.optJSONObject(i).optLong("id")).userType;
                            hasInvitation = game.friendsScreen.players.get(users.optJSONObject(i).optLong("id")).highlighted;
                        }
                        // A missing "score" stays -1, a missing "dtp" stays an empty string, and a
                        // missing "pw" falls back to 0 in the constructor call below.
                        long score = -1;
                        if (users.optJSONObject(i).has("score")) {
                            score = users.optJSONObject(i).optLong("score");
                        }
                        String dtp = "";
                        if (users.optJSONObject(i).has("dtp")) {
                            dtp = users.optJSONObject(i).optString("dtp");
                        }
                        UserInfo userInfo = new UserInfo(users.optJSONObject(i).optLong("id"), users.optJSONObject(i).optString("name"),
                                users.optJSONObject(i).optString("avatar"), users.optJSONObject(i).optString("frame"),
                                users.optJSONObject(i).optString("achieve"), score, users.optJSONObject(i).optInt("pw", 0),
                                dtp, userType, hasInvitation);
                        RSTUserGroup userGroup = new RSTUserGroup(game.getAppController().getScreenWidth(), game.getAppController().getBarHeight()
                                , userInfo, delimiterIcon, addIcon, addPressIcon, cancelIcon,
                                cancelPressIcon, mailIcon, mailPressIcon);
                        // org.json's isNull is true for an absent key as well as an explicit JSON
                        // null. So only users with a real avatar value are queued.
                        if (!users.optJSONObject(i).isNull("avatar")) {
                            avatarLoader.enqueue(users.optJSONObject(i).optString("avatar"),false);
                        }
                        userTable.add(userGroup);
                        userTable.row();
                    }
                    // Same construction as the loop body, applied to index length-1. For a
                    // one-user reply the loop runs zero times and only this block runs.
                    RSTUserGroup.USER_TYPE userType;
                    boolean hasInvitation = false;
                    userType = RSTUserGroup.USER_TYPE.NOT_FRIEND;
                    if (game.friendsScreen.players.containsKey(users.optJSONObject(users.length() - 1).optLong("id"))) {
                        userType = game.friendsScreen.players.get(users.optJSONObject(users.length() - 1).optLong("id")).userType;
                        hasInvitation = game.friendsScreen.players.get(users.optJSONObject(users.length() - 1).optLong("id")).highlighted;
                    }
                    long score = -1;
                    if (users.optJSONObject(users.length() - 1).has("score")) {
                        score = users.optJSONObject(users.length() - 1).optLong("score");
                    }
                    String dtp = "";
                    if (users.optJSONObject(users.length() - 1).has("dtp")) {
                        dtp = users.optJSONObject(users.length() - 1).optString("dtp");
                    }
                    UserInfo userInfo = new UserInfo(users.optJSONObject(users.length() - 1).optLong("id"), users.optJSONObject(users.length() - 1).optString("name"),
                            users.optJSONObject(users.length() - 1).optString("avatar"), users.optJSONObject(users.length() - 1).optString("frame"),
                            users.optJSONObject(users.length() - 1).optString("achieve"), score, users.optJSONObject(users.length() - 1).optInt("pw", 0),
                            dtp, userType, hasInvitation);
                    RSTUserGroup userGroup = new RSTUserGroup(game.getAppController().getScreenWidth(), game.getAppController().getBarHeight()
                            , userInfo, delimiterIcon, addIcon, addPressIcon, cancelIcon,
                            cancelPressIcon, mailIcon, mailPressIcon);
                    if (!users.optJSONObject(users.length() - 1).isNull("avatar")) {
                        avatarLoader.enqueue(users.optJSONObject(users.length() - 1).optString("avatar"),false);
                    }
                    // Avatar loading is started only after every row has queued its avatar.
                    avatarLoader.processNext();
                    userGroup.setBackgroundVisible(false);
                    userTable.add(userGroup);
                    userTable.row();
                }
            }
        }
    };

    public FriendSearchScreen() {
        game = (MainGame)Gdx.app.getApplicationListener();
        delimiterIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        pendingAvatars = new HashMap<String, Image>();
    }

    /**
     * Finds the row whose actor name is the user id as a string, and updates its buttons in place.
     * If no such row is on the stage, it does nothing.
     */
    public void updateUserState(long userId, RSTUserGroup.USER_TYPE userType, boolean hasInvitation) {
        if (game.overlayStage.getRoot().findActor(userId + "") != null) {
            ((RSTUserGroup)game.overlayStage.getRoot().findActor(userId + "")).setUserType(userType, hasInvitation);
        }
    }

    @Override
    public void dispose() {

    }

    @Override
    public void render(float delta) {
        // Continuous rendering is turned off in show(), so this runs only when a frame is
        // requested, for example by the refresh timer.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        game.overlayStage.act(Gdx.graphics.getDeltaTime());
        game.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        game.overlayStage.getViewport().update(width, height, true);
        // The bottom bar keeps its own height and only takes the new width.
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        searchBar.resize(width, height);
        searchField.layout(searchBar.getY(), width, height);
        layoutList(width, height);
        // Centres the label. For example, a 1080-wide screen and a 200-wide label give x = 0.5 ×
        // (1080 − 200) = 440.
        loadingLabel.setPosition(0.5f * (width - loadingLabel.getMinWidth()), 0.5f * (height - loadingLabel.getMinHeight()));
    }

    /**
     * The list height is the screen height minus the bottom bar's y, the search bar and 1.3 field
     * heights. For example, 1920 − 200 − 150 − 1.3 × 100 = 1440. Each row is then widened to the
     * new width.
     */
    void layoutList(float width, float height) {
        scrollPane.setSize(width,
                height - game.getAppController().getBottomBarY() - searchBar.getHeight()
                        - 1.3f * searchField.getHeight());
        userTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        Array<Actor> children = userTable.getChildren();
        children.ordered = false;
        for (int i = 0; i < children.size; i++) {
            ((RSTUserGroup) children.get(i)).updateWidth(width);
        }
        userTable.top();
    }

    @Override
    public void pause() {}

    /**
     * Moves the shared background and its overlay back onto this stage at z-index 0 and 1, so they
     * draw behind the search UI and list.
     */
    @Override
    public void resume() {
        game.getAppController().getBackground().remove();
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.getAppController().getBackground().setZIndex(0);

        game.getAppController().getBackgroundOverlay().remove();
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
        scrollPane.invalidate();
    }

    @Override
    public void show() {
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        game.enterScreen = this;
        // A new Stage is made on every show(), because hide() disposes the previous one.
        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back or Escape returns to the friends screen.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.exitApp();
                    game.setScreen(game.friendsScreen);
                }
                // Enter with blank or whitespace-only text does nothing. Otherwise the trimmed
                // text is sent as {"name": text}, and old rows are cleared first so the reply
                // replaces them.
                if (keyCode == Input.Keys.ENTER) {
                    if (!searchField.getText().trim().isEmpty()) {
                        JSONObject answer = new JSONObject();
                        try {
                            answer.put("name", searchField.getText().trim());
                        } catch (JSONException e) {
                        }
                        userTable.clear();
                        game.getConnection().send("users_find", answer);
                        loadingLabel.setVisible(true);
                    }
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        // Catching Back keeps the system from handling it, so keyDown above gets it instead.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        avatarLoader = new AvatarLoader(game.getFrameCache(), true, false);

        game.overlayStage.addActor(game.getAppController().getBackground());
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        game.overlayStage.addActor(game.getAppController().getBottomBar());
        searchBar = new ListItem(game.getLocalizer().translate("Search"));
        game.overlayStage.addActor(searchBar);
        // lastQuery is passed in and also set as the text, so a returning user sees their previous
        // search.
        searchField = new NameInputField(lastQuery, 0, searchBar.getY(), game.overlayStage,
                false, true);
        searchField.setText(lastQuery);
        game.overlayStage.addActor(searchField);

        userTable = new Table();
        scrollPane = new ScrollPane(userTable);
        scrollPane.setSmoothScrolling(true);
        // Scrolling is vertical only.
        scrollPane.setScrollingDisabled(true, false);
        // Same height formula as layoutList, using the app controller's screen size because no
        // resize has happened yet.
        scrollPane.setBounds(0, game.getAppController().getBottomBarY(), game.getAppController().getScreenWidth(),
                game.getAppController().getScreenHeight() - game.getAppController().getBottomBarY() - searchBar.getHeight()
                        - 1.3f * searchField.getHeight());

        userTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        userTable.top();
        game.overlayStage.addActor(scrollPane);

        addIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_plus"));
        addPressIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_plus_press"));
        cancelIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel"));
        cancelPressIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_cancel_press"));
        mailIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail"));
        mailPressIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_mail_press"));

        loadingLabel = new Label(game.getLocalizer().translate("Loading"), game.getAppController().getWhiteLabelAlt());
        loadingLabel.setFontScale(0.2f * game.getSkin().scale);
        loadingLabel.setPosition(0.5f * (game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()), 0.5f * (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()));
        loadingLabel.setVisible(false);

        game.overlayStage.addActor(loadingLabel);
        // Registered on each show(), after the table and label exist, since the handler uses both.
        game.getConnection().setGdxHandler("users_find_result", usersListener);
        // On the first visit, no reply has arrived yet, so the field just takes focus for typing.
        if (!loaded) {
            // search
            searchField.focus();
        } else {
            // On a later visit the new table is empty, so the saved query is re-sent and the
            // keyboard dismissed while the results load.
            if (!searchField.getText().trim().isEmpty()) {
                JSONObject answer = new JSONObject();
                try {
                    answer.put("name", searchField.getText().trim());
                } catch (JSONException e) {
                }
                userTable.clear();
                game.getConnection().send("users_find", answer);
                loadingLabel.setVisible(true);
                searchField.dismissKeyboard();
            }
        }

        game.overlayStage.addActor(game.layoutListener);

        // Every second after a one-second delay, the timer copies any cached frame for a pending
        // avatar key into its Image. It also requests a frame, which non-continuous rendering
        // needs in order to show the change.
        refreshTimer = new Timer();
        refreshTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                for (String key : pendingAvatars.keySet()) {
                    if (pendingAvatars.get(key) != null) {
                        if (game.getFrameCache().contains(key, true)) {
                            pendingAvatars.get(key).setDrawable(game.getFrameCache().get(key, true).getDrawable());
                            pendingAvatars.put(key, null);
                        }
                    }
                }
                Gdx.graphics.requestRendering();
            }
        }, 1, 1);
    }

    @Override
    public void hide() {
        // The text is read before the stage holding the field is cleared and disposed. The timer
        // is cleared so it stops touching actors of a disposed stage.
        lastQuery = searchField.getText();
        refreshTimer.clear();
        game.overlayStage.clear();
        game.overlayStage.dispose();
    }
}
