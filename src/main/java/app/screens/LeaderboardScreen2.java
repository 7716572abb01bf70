/*
 * Shows a paged leaderboard with two list types ("score" and "points_win") and two command sets
 * chosen by seasonMode. show builds the stage, registers responseHandler under "lb" and either
 * asks the server for the page around the current user or rebuilds rows from the cached map. Each
 * reply is merged into pointsEntries or scoreEntries, keyed by place, and turned into rows by
 * populateList, which tracks the loaded range in firstPlace and lastPlace. render watches
 * over-scroll past either end of the list and, once the pull is released, asks for the page above
 * firstPlace or below lastPlace. A one-second timer swaps loaded avatar frames into the images
 * waiting in avatarImages.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.PokerBottomBar;
import com.pelmelin.utils.RSTLeaderboardPosition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import app.model.LeaderboardEntry;
import app.net.MessageHandler;
import app.ui.AvatarLoader;
import app.ui2.LeaderboardPanel2;
import app.ui2.ListItem;
import app.ui2.ScaledLabel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScreen2 implements Screen {

    /**
     * Header labels; their style switches to yellow while the top list is shown and back to white
     * afterwards.
     */
    public ScaledLabel topButton, sortButton;
    ListItem titleBar;
    Group headerGroup;
    LeaderboardPanel2 refreshBar;
    public Table listTable;
    public ScrollPane scrollPane;
    MainGame app;
    TextureRegionDrawable delimiterDrawable;
    /**
     * Cached rows for each list type, keyed by place, so that overlapping pages overwrite rather
     * than duplicate; dispose sets both to null, which makes the next show request fresh data.
     */
    public HashMap<Long, LeaderboardEntry> pointsEntries, scoreEntries;
    /**
     * Images still waiting for an avatar frame, grouped by avatar key; the refresh timer fills
     * them and then sets the key's value to null.
     */
    public HashMap<String, List<Image>> avatarImages;
    Group loadUpGroup, loadDownGroup, iconGroup;
    TextureRegionDrawable avatarFrameDrawable;
    Timer refreshTimer;
    Set<String> pendingAvatarKeys;
    /**
     * seasonMode picks the "s_"-prefixed commands in every request this screen sends.
     */
    public boolean pointsEnabled = true, scoreEnabled = true;
    public String leaderboardType = "score";
    /**
     * Lowest and highest place currently in the list; -1 means nothing is loaded, and render sends
     * no load-more request while it holds.
     */
    public long lastPlace = -1, firstPlace = -1;
    /**
     * Set once a pull passes 45 pixels beyond an edge; the request goes out only when the pull is
     * released while this is set.
     */
    boolean loadUpReady = false, loadDownReady = false;
    /**
     * Scroll offset that render applies on the next frame after rows are prepended; it is applied
     * only when positive.
     */
    float pendingScrollY = -1;
    public boolean pointsWinActive = false, scoreActive = false, userMode = false, seasonMode = true;

    public Label loadingLabel;

    public LeaderboardScreen2() {
        app = (MainGame) Gdx.app.getApplicationListener();
        avatarImages = new HashMap<>(20);
        // The "season" preference defaults to true, so season commands are used until the
        // preference is turned off.
        seasonMode = app.getAppController().getPreferences().getBoolean("season", true);
    }

    /**
     * Must run after titleBar exists, because label heights and the group's Y come from it.
     */
    void buildHeader() {
        headerGroup = new Group();
        topButton = new ScaledLabel(
                app.getLocalizer().translate("Top"),
                app.getAppController().getWhiteLabelAlt(),
                0.2f, Touchable.disabled, app.getAppController().getScreenWidth(), titleBar.getHeight(), 1, 0, 0);
        // Shrinks each label to its text width so the clickable group covers only the two labels.
        topButton.setWidth(topButton.getMinWidth());

        sortButton = new ScaledLabel(
                app.getLocalizer().translate(" \u2191"),
                app.getAppController().getWhiteLabelAlt(),
                0.2f, Touchable.disabled, app.getAppController().getScreenWidth(), titleBar.getHeight(), 1,
                0, (titleBar.getHeight() * 0.1f));
        sortButton.setWidth(sortButton.getMinWidth());

        headerGroup.setBounds((app.getAppController().getScreenWidth() - (topButton.getWidth() - sortButton.getWidth())*1.3f), titleBar.getY(),
                topButton.getWidth() + sortButton.getWidth(), titleBar.getHeight());
        headerGroup.addActor(topButton);
        // Places the arrow label directly to the right of the "Top" label inside the group.
        sortButton.setX(topButton.getRight());
        headerGroup.addActor(sortButton);
        // The labels are created with Touchable.disabled, so a tap anywhere on them reaches this
        // group listener.
        headerGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // userMode is set by the other branch after the top list is requested, so this
                // branch switches back to the page around the current user.
                if (userMode) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("type", leaderboardType);
                        json.put("user_id", app.getConnection().userId);

                        if (seasonMode) {
                            app.getConnection().send("s_lb_get_by_user", json);
                        }
                        else {
                            app.getConnection().send("lb_get_by_user", json);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Clears the active flag of whichever list type is shown and turns the header
                    // white again.
                    if (leaderboardType.equals("points_win")) {
                        pointsWinActive = false;
                    } else {
                        scoreActive = false;
                    }

                    userMode = false;
                    topButton.setStyle(app.getAppController().getWhiteLabelAlt());
                    sortButton.setStyle(app.getAppController().getWhiteLabelAlt());
                }
                else {
                    try {
                        // Resets the range so the top-list reply is appended from scratch instead
                        // of being compared with the old range.
                        lastPlace = -1;
                        firstPlace = -1;
                        JSONObject json = new JSONObject();
                        json.put("type", leaderboardType);
                        if (seasonMode) {
                            app.getConnection().send("s_lb_get_top", json);
                        }
                        else {
                            app.getConnection().send("lb_get_top", json);
                        }

                        // Clears rows and scroll right away and shows the loading label until the
                        // reply arrives.
                        disposeRows();
                        listTable.clear();
                        app.getFrameLoader().cancel();
                        scrollPane.setScrollY(0);
                        loadingLabel.setVisible(true);
                        if (leaderboardType.equals("points_win")) {
                            pointsWinActive = true;
                        } else {
                            scoreActive = true;
                        }
                        userMode = true;
                        topButton.setStyle(app.getAppController().getYellowLabel());
                        sortButton.setStyle(app.getAppController().getYellowLabel());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Handles every "lb" reply: "user" and "top" replace the cached map for the list type, "up"
     * and "down" merge into the existing one, and the merged map is handed to populateList.
     */
    MessageHandler responseHandler = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject msg) {
            // Any reply hides the loading label, including an empty one.
            loadingLabel.setVisible(false);
            String listType = msg.optString("type");
            JSONArray rows = msg.optJSONArray("rows");
            HashMap<Long, LeaderboardEntry> arr = null;
            // A fresh avatar loader for each reply; it is told to load every avatar in the batch
            // that is not null.
            AvatarLoader loader = new AvatarLoader(app.getFrameCache(), true, true);
            if (rows.length() > 0) {
                // A new page around the user or a new top list replaces the whole list, so rows,
                // pending frame loads, scroll and range are reset first.
                if (msg.optString("kind").equals("user") || msg.optString("kind").equals("top")) {
                    disposeRows();
                    listTable.clear();
                    loader.cancel();
                    scrollPane.setScrollY(0);
                    lastPlace = -1;
                    firstPlace = -1;
                    if (listType.equals("points_win")) {
                        pointsEntries = new HashMap<>();
                        arr = pointsEntries;
                    }
                    else {
                        scoreEntries = new HashMap<>();
                        arr = scoreEntries;
                    }
                }
                else if (msg.optString("kind").equals("up") || msg.optString("kind").equals("down")) {
                    if (listType.equals("points_win")) {
                        arr = pointsEntries;
                    }
                    else {
                        arr = scoreEntries;
                    }
                }
                for (int i=0;i<rows.length();i++) {
                    JSONObject temp = rows.optJSONObject(i);
                    LeaderboardEntry entry = new LeaderboardEntry(temp.optLong("user_id"),
                            temp.optString("name"),
                            temp.optString("avatar"),
                            temp.optString("frame"),
                            temp.optString("achieve"),
                            temp.optLong("score"),
                            temp.optInt("pw"),
                            temp.optLong("count"),
                            temp.optLong("place"),
                            temp.optString("dtp")
                    );
                    // Keyed by place: a row repeated across two pages replaces the earlier entry.
                    arr.put(temp.optLong("place"),entry);
                    if (!temp.isNull("avatar")) {
                        loader.enqueue(temp.optString("avatar"), false);
                    }

                }
                // Starts the queued avatar loads only after the whole batch is enqueued.
                loader.processNext();
                populateList(arr, listType, msg.optString("kind"), false);
            }
            else {
                // An empty "user" reply clears the list; empty paging replies leave the current
                // rows untouched.
                if (msg.optString("kind").equals("user")) {
                    disposeRows();
                    listTable.clear();
                    loader.cancel();
                    scrollPane.setScrollY(0);
                }
            }

            // keySet of a HashMap is a live view, so the timer task sees keys added later as well.
            pendingAvatarKeys = avatarImages.keySet();
        }
    };

    /**
     * Builds one hidden pull hint: the lower one sits at the bottom bar's Y, the upper one 50
     * pixels below the refresh bar, so refreshBar must exist before this is called.
     */
    Group createLoadMoreGroup(boolean up) {
        Group group = new Group();
        group.setBounds(0,app.getAppController().getBottomBarY(), app.getAppController().getScreenWidth(), 50);
        ScaledLabel text = new ScaledLabel(app.getLocalizer().translate("Pull up to load more"), app.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, group.getWidth(), group.getHeight(), 1, 0, 0);
        // Names identify which hint a label belongs to; the text is replaced again by
        // setLoadMoreText.
        text.setName("loadMoreLabeLDown");
        group.addActor(text);
        if (up) {
            group.setBounds(0, refreshBar.getY() - 50, app.getAppController().getScreenWidth(), 50);
            text.setName("loadMoreLabeLUp");
            text.setText(app.getLocalizer().translate("Pull down to load more"));
        }
        group.setVisible(false);
        return group;
    }

    /**
     * Adds rows for places outside the current firstPlace..lastPlace range: larger places are
     * appended, smaller ones are added and moved up by reorderEntries, and places already inside
     * the range are skipped. A non-null map must not be empty, since TreeSet.first throws on an
     * empty set.
     */
    public void populateList(final HashMap<Long, LeaderboardEntry> list, String type, String action, boolean clear) {
        if (clear) {
            disposeRows();
            listTable.clear();
            app.getFrameLoader().cancel();
            scrollPane.setScrollY(0);
        }
        if (list != null) {
            int entryCounter = 0;
            // TreeSet gives ascending places, so rows are appended in rank order.
            TreeSet<Long> sorted = new TreeSet<Long>(list.keySet());
            // A "top" action resets the range, so every place counts as new and all entries are
            // appended.
            if (action.equals("top")) {
                lastPlace = -1;
                firstPlace = -1;
                app.getFrameLoader().cancel();
            }
            for (Long key : sorted) {
                LeaderboardEntry entry = list.get(key);
                // Queues the frame of each avatar not already cached; the text "null" marks an
                // entry without an avatar.
                if (!app.getFrameCache().contains(entry.avatar,true) && !entry.avatar.equals("null")) {
                    app.getFrameLoader().enqueue(entry.avatar, false);
                }
                // Score rows get a star icon, sized to 40% of the bar height; other rows get a
                // chip stack of the same size.
                if (type.equals("score")) {
                    iconGroup = new Group();
                    Image star = new Image(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("star")));
                    star.setSize((app.getAppController().getBarHeight() * 0.4f), (app.getAppController().getBarHeight() * 0.4f));
                    iconGroup.setSize(star.getWidth(), star.getHeight());
                    iconGroup.addActor(star);
                }
                else {
                    iconGroup = app.createChipStack(entry.userId,app.getAppController().getBarHeight() * 0.4f);
                }
                // With lastPlace at -1 every place is above it, so the first fill appends all
                // entries.
                if (key > lastPlace) {
                    RSTLeaderboardPosition.LEADERBOARD_TYPE typeEnum = RSTLeaderboardPosition.LEADERBOARD_TYPE.POINTS_WIN;
                    if (type.equals("score")) {
                        typeEnum = RSTLeaderboardPosition.LEADERBOARD_TYPE.SCORE;
                    }
                    RSTLeaderboardPosition item = new RSTLeaderboardPosition(listTable.getWidth(), app.getAppController().getBarHeight(), typeEnum, entry, delimiterDrawable, avatarFrameDrawable, iconGroup);
                    listTable.add(item);
                    listTable.row();
                }
                else {
                    // Places above the loaded range come from an upward page and each is moved
                    // toward the top after it is added.
                    if (key < firstPlace) {
                        RSTLeaderboardPosition.LEADERBOARD_TYPE typeEnum = RSTLeaderboardPosition.LEADERBOARD_TYPE.POINTS_WIN;
                        if (type.equals("score")) {
                            typeEnum = RSTLeaderboardPosition.LEADERBOARD_TYPE.SCORE;
                        }
                        RSTLeaderboardPosition item = new RSTLeaderboardPosition(listTable.getWidth(), app.getAppController().getBarHeight(), typeEnum, entry, delimiterDrawable, avatarFrameDrawable, iconGroup);
                        listTable.add(item);
                        listTable.row();
                        reorderEntries(entry.place);
                        // Counts prepended rows so the scroll position can keep the old rows in
                        // view.
                        entryCounter++;
                    }
                }

            }
            app.getFrameLoader().processNext();
            // The height covers every cached entry in the map, not just this batch.
            listTable.setHeight(sorted.size() * app.getAppController().getBarHeight());
            // Example: 10 prepended rows with a bar height of 80 give 9.5 × 80 = 760, which keeps
            // the previously visible rows near the top; with no prepended rows the value is -40
            // and render ignores it.
            pendingScrollY = (entryCounter - 0.5f) * app.getAppController().getBarHeight();
            // The range now spans the whole map, so the next page request starts from its edges.
            firstPlace = (long) sorted.first();
            lastPlace = (long) sorted.last();
            // Rendering is not continuous, so a frame has to be requested for the new rows to
            // appear.
            Gdx.graphics.requestRendering();
        }
    }

    // frees the frame textures of the rows that the list is about to drop
    void disposeRows() {
        // Every child of listTable is assumed to be a leaderboard row; any other actor would fail
        // the cast.
        for (Actor row : listTable.getChildren()) {
            ((RSTLeaderboardPosition) row).dispose();
        }
    }

    // moves the last added row up to its place in the list
    void reorderEntries(long insertId) {
        Array<Actor> children = listTable.getChildren();
        SnapshotArray<Actor> sortedArray = new SnapshotArray<>(children);
        // If no row exceeds insertId, the target stays 0 and the row moves to the very top.
        long targetIndex = 0;
        // Walking backwards leaves targetIndex at the lowest matching index.
        for (int i = sortedArray.size - 1; i >= 0; i--) {
            if (((RSTLeaderboardPosition) sortedArray.get(i)).getUserId() > insertId) {
                targetIndex = i;
            }
        }

        // Adjacent swaps shift the rows in between down by one.
        for (int i = sortedArray.size - 1; i > targetIndex; i--) {
            sortedArray.swap(i, i-1);
        }

        // clearChildren drops the table's cells; re-adding row by row restores one row per line.
        listTable.clearChildren();
        for (int i=0;i<sortedArray.size;i++) {
            listTable.add(sortedArray.get(i));
            listTable.row();
        }
    }


    @Override
    public void dispose() {
        // Resets the type and cached maps so the next show starts with the score list and requests
        // it from the server.
        leaderboardType = "score";
        disposeRows();
        listTable.clear();
        listTable.remove();
        scrollPane.clear();
        scrollPane.remove();
        pointsEntries = null;
        scoreEntries = null;
    }

    /**
     * Keeps the header's right edge 0.3 header widths away from the right edge of the screen.
     */
    void positionHeader(float newWidth) {
        headerGroup.setPosition(newWidth - headerGroup.getWidth() * 1.30f, titleBar.getY());
    }

    /**
     * The list height leaves room for the bottom bar, the title bar and part of the refresh bar;
     * each row is then resized to the new width.
     */
    void resizeList(float width, float height) {
        scrollPane.setSize(width, height - app.getAppController().getBottomBarY() -
                titleBar.getHeight() - refreshBar.getHeight()*0.9470199f);
        listTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        listTable.top();
        Array<Actor> children = listTable.getChildren();
        children.ordered = false;
        for (int i=0; i < children.size; i++) {
            ((RSTLeaderboardPosition)children.get(i)).resize(width);
        }
    }

    /**
     * initial=true restores both pull prompts; otherwise only the given side switches to the
     * release prompt.
     */
    void setLoadMoreText(boolean up, boolean initial) { // boolean special for initial text;
        if (initial) {
            ((ScaledLabel) loadUpGroup.getChildren().first()).setText(app.getLocalizer().translate("Pull down to load more"));
            ((ScaledLabel) loadDownGroup.getChildren().first()).setText(app.getLocalizer().translate("Pull up to load more"));
        }
        else {
            if (up) {
                ((ScaledLabel) loadUpGroup.getChildren().first()).setText(app.getLocalizer().translate("Release to load more"));
            } else {
                ((ScaledLabel) loadDownGroup.getChildren().first()).setText(app.getLocalizer().translate("Release to load more"));
            }
        }
    }

    /**
     * Only actors whose class is exactly RSTLeaderboardPosition are updated; any other child is
     * skipped.
     */
    public void refreshPositions() {
        if (listTable != null) {
            Array<Actor> children = listTable.getChildren();
            for (int i=0;i<children.size;i++) {
                if (children.get(i).getClass().equals(RSTLeaderboardPosition.class)) {
                    ((RSTLeaderboardPosition) children.get(i)).updateTitle();
                }
            }
        }
    }

    @Override
    public void hide() {
        // Unregisters the handler so later replies are not routed to this screen's actors.
        app.getConnection().setGdxHandler("lb", null);
        app.overlayStage.clear();
        // show creates a new stage on every entry, so the old one is disposed here.
        app.overlayStage.dispose();
    }

    @Override
    public void pause() {

    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Steps and draws the stage first, then applies a pending scroll, so the scroll pane
        // already knows the new list height.
        app.overlayStage.act(Gdx.graphics.getDeltaTime());
        app.overlayStage.draw();
        if (pendingScrollY > 0) {
            scrollPane.setScrollY(pendingScrollY);
            pendingScrollY = -1;
        }
        // Over-scroll above the top: beyond 30 pixels the hint shows, and beyond 45 it arms the
        // load and asks for release.
        if (scrollPane.getScrollY() < -30) {
            loadUpGroup.setVisible(true);
            if (scrollPane.getScrollY() < -45) {
                setLoadMoreText(true, false);
                loadUpReady = true;
            }
            else {
                setLoadMoreText(true, true);
                // While the finger is still down between 30 and 45 pixels, the pull is disarmed,
                // so pulling back before letting go cancels the load.
                if (scrollPane.isPanning()) {
                    loadUpReady = false;
                }
            }

        }
        else if (scrollPane.getScrollY() > scrollPane.getMaxY() + 30) {
            loadDownGroup.setVisible(true);
            if (scrollPane.getScrollY() > scrollPane.getMaxY() + 45) {
                setLoadMoreText(false, false);
                loadDownReady = true;
            }
            else {
                setLoadMoreText(false, true);
                if (scrollPane.isPanning()) {
                    loadDownReady = false;
                }
            }
        }

        // Once the pane springs back inside 30 pixels the hint hides, and an armed pull sends the
        // request for the page above firstPlace.
        if (loadUpGroup.isVisible() && scrollPane.getScrollY() >= -30) {
            loadUpGroup.setVisible(false);
            if (loadUpReady && firstPlace != -1) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", leaderboardType);
                    json.put("place", firstPlace);
                    if (seasonMode) {
                        app.getConnection().send("s_lb_get_by_place_up", json);
                    }
                    else {
                        app.getConnection().send("lb_get_by_place_up", json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Mirror of the upper case: an armed pull requests the page below lastPlace.
        if (loadDownGroup.isVisible() && scrollPane.getScrollY() <= scrollPane.getMaxY() + 30) {
            loadDownGroup.setVisible(false);
            if (loadDownReady && lastPlace != -1) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", leaderboardType);
                    json.put("place", lastPlace);
                    if (seasonMode) {
                        app.getConnection().send("s_lb_get_by_place_down", json);
                    }
                    else {
                        app.getConnection().send("lb_get_by_place_down", json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // With an empty list there is nothing to page from, so the hints are hidden once the user
        // lets go.
        if (loadUpGroup.isVisible() && !listTable.hasChildren() && !scrollPane.isPanning()) {
            loadUpGroup.setVisible(false);
        }

        if (loadDownGroup.isVisible() && !listTable.hasChildren() && !scrollPane.isPanning()) {
            loadDownGroup.setVisible(false);
        }

    }

    @Override
    public void resize(int width, int height) {
        // The viewport is updated with centerCamera true so stage coordinates match the new window
        // size.
        app.overlayStage.getViewport().update(width, height, true);
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        // The title bar is resized first because the header, refresh bar and list positions are
        // taken from its Y and height.
        titleBar.resize(width, height);
        positionHeader(width);
        refreshBar.resize(width, height, titleBar.getY() - refreshBar.getHeight());
        resizeList(width, height);
        loadingLabel.setPosition((width - loadingLabel.getMinWidth())*0.5f,
                (height-loadingLabel.getMinHeight())*0.5f);
    }

    @Override
    public void resume() {
        // Removing and re-adding the background layers and then setting Z indexes 0 and 1 keeps
        // them behind every other actor.
        app.getAppController().getBackground().remove();
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.getAppController().getBackgroundOverlay().remove();
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackground().setZIndex(0);
        app.getAppController().getBackgroundOverlay().setZIndex(1);
        // Rebuilds the rows from the cached map of the current type; an empty action string means
        // the map is neither reset nor treated as a top list.
        disposeRows();
        listTable.clear();
        scrollPane.setScrollY(0);
        loadingLabel.setVisible(true);
        lastPlace = -1;
        firstPlace = -1;
        // If no map is cached yet, the loading label stays visible until a reply arrives.
        HashMap<Long, LeaderboardEntry> cached = leaderboardType.equals("points_win") ? pointsEntries : scoreEntries;
        if (cached != null) {
            loadingLabel.setVisible(false);
            populateList(cached, leaderboardType, "", false);
        }
    }

    @Override
    public void show() {
        // Rendering runs only on request from here on, so later changes call requestRendering.
        app.enterScreen = this;
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        // Back or Escape disposes this screen, clears the mode flags and returns to the menu
        // screen.
        app.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back key in Android or Escape
                if (keyCode ==Keys.BACK|| keyCode == Keys.ESCAPE) {
                    app.exitApp();
                    LeaderboardScreen2.this.dispose();
                    pointsWinActive = false;
                    scoreActive = false;
                    userMode = false;
                    app.setScreen(app.menuScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.overlayStage);
        // Catching Back keeps the system from closing the activity, so the stage sees the key.
        Gdx.input.setCatchKey(Keys.BACK, true);

        app.overlayStage.addActor(app.getAppController().getBackground());
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBottomBar().selectTab(PokerBottomBar.Tab.MENU);
        app.overlayStage.addActor(app.getAppController().getBottomBar());

        // The title bar has to be built before buildHeader, the refresh bar and the scroll pane,
        // which all read its size or position.
        titleBar =  new ListItem(app.getLocalizer().translate("Leaderboard"));
        app.overlayStage.addActor(titleBar);

        buildHeader();
        app.overlayStage.addActor(headerGroup);

        float refreshScaling = app.getAppController().getBottomBar().getHeight() * 0.5f;
        refreshBar = new LeaderboardPanel2(app.getAppController().getScreenWidth(),
                refreshScaling, titleBar.getY() - refreshScaling);
        // Both hints are created after refreshBar because the upper one is positioned from it.
        loadUpGroup = createLoadMoreGroup(true);
        loadDownGroup = createLoadMoreGroup(false);
        app.overlayStage.addActor(loadUpGroup);
        app.overlayStage.addActor(loadDownGroup);

        listTable = new Table();

        scrollPane = new ScrollPane(listTable);

        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, app.getAppController().getBottomBarY(),
                app.getAppController().getScreenWidth(),
                app.getAppController().getScreenHeight() - app.getAppController().getBottomBarY() -
                        titleBar.getHeight());
        listTable.setSize(scrollPane.getWidth(), scrollPane.getHeight()-refreshBar.getHeight()*0.9470199f);
        listTable.top();
        app.overlayStage.addActor(scrollPane);
        // Added after the scroll pane so the refresh bar is drawn over the list.
        app.overlayStage.addActor(refreshBar); // drawn in front of the list


        delimiterDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        avatarFrameDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_frame"));

        // No rows are shown yet, so the range starts empty.
        lastPlace = -1;
        firstPlace = -1;

        loadingLabel = new Label(app.getLocalizer().translate("Loading"), app.getAppController().getWhiteLabelAlt());
        loadingLabel.setFontScale(app.getSkin().scale*0.2f);
        loadingLabel.setPosition(
                (app.getAppController().getScreenWidth() - loadingLabel.getMinWidth())*0.5f,
                (app.getAppController().getScreenHeight() - loadingLabel.getMinHeight())*0.5f
        );
        app.overlayStage.addActor(loadingLabel);
        loadingLabel.setVisible(true);


        // The handler is registered before any request is sent, so the first reply reaches it.
        app.getConnection().setGdxHandler("lb", responseHandler);
        // Without a cached map, the first request asks for the page around the current user;
        // otherwise the cached list is rebuilt at once.
        if (pointsEntries == null && scoreEntries == null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", leaderboardType);
                json.put("user_id", app.getConnection().userId); //for first run
                if (seasonMode) {
                    app.getConnection().send("s_lb_get_by_user", json);
                }
                else {
                    app.getConnection().send("lb_get_by_user", json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            loadingLabel.setVisible(false);
            if (leaderboardType.equals("points_win")) {
                populateList(pointsEntries, "points_win","", true);
            }
            else {
                populateList(scoreEntries, "score","", true);
            }
        }

        // Every second, starting after one second, fills waiting avatar images whose frames are
        // cached and then requests a frame.
        refreshTimer = new Timer();
        refreshTimer.clear();
        pendingAvatarKeys = avatarImages.keySet();
        refreshTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                for (String key : pendingAvatarKeys) {
                    if (avatarImages.get(key) != null && app.getFrameCache().contains(key, true)) {
                        ArrayList<Image> temp = (ArrayList) avatarImages.get(key);

                        for (int i = 0; i < temp.size(); i++) {
                            temp.get(i).setDrawable(app.getFrameCache().get(key, true).getDrawable());
                        }

                        // Replacing the value of an existing key does not change the map's
                        // structure, so iterating the key view can continue; the null value marks
                        // the key as done.
                        avatarImages.put(key, null);
                    }
                }
                Gdx.graphics.requestRendering();
            }
        }, 1, 1);

        app.overlayStage.addActor(app.layoutListener);

    }

}
