/*
 * Lists the private games offered by the server as rows in a vertical scroll pane on
 * app.overlayStage and keeps the list current. show() builds the stage, the list and the join
 * keypad. startLookup then registers handlers for gl (the whole list), g (one game added or
 * changed) and gd (one game removed), and sends lookup_start. pause and hide call stopLookup,
 * which unregisters them and sends lookup_stop. Rows are named by game id so later messages can
 * find them, and while a row is touched, g and gd messages wait in pendingMessages and are
 * replayed when the touch ends.
 */
package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import app.ui2.ListItem;
import app.ui2.PasswordKeypad;
import app.ui2.TableSeatRow;

import com.pelmelin.MainGame;

import app.net.MessageHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameLobbyScreen implements Screen {

    /**
     * Header item labelled Private games. buildList and resizeList subtract its height from the
     * scroll pane, so it must exist before either runs.
     */
    public ListItem privatePanel;
    /**
     * Each entry is a JSONObject with cmd and params, the same shape dispatchPending reads back.
     * It is filled only while touching is true, drained in arrival order on touch up, and emptied
     * by clearAll, clearList and hide.
     */
    public Queue<JSONObject> pendingMessages = new LinkedBlockingQueue<>();
    VerticalGroup gameList;
    ScrollPane scrollPane;
    /**
     * Row padding: 10% of the screen height, or 6% on tablets, as set in show.
     */
    float padding;
    TextureRegionDrawable nextDrawable, nextPressedDrawable;
    /**
     * Passed to every row; show lowers it to 0.1 on tablets.
     */
    float listRatio = 0.19f;
    /**
     * Keypad added to the overlay stage when a row is clicked. The Back key removes it before it
     * would leave the screen.
     */
    PasswordKeypad joinDialog;

    // while a row is touched, incoming updates are queued and dispatched on touch up
    boolean touching = false;
    /**
     * Read from Gdx.app when the screen is constructed, so the running application listener must
     * already be a MainGame.
     */
    MainGame app = (MainGame) Gdx.app.getApplicationListener();

    /**
     * Handles gl, a full list in the array g. The message must carry g: optJSONArray gives null
     * without it, and length() would then throw. Only games whose pr flag is true become rows, and
     * unhighlightLastRow runs at the end so the final row shows no divider.
     */
    MessageHandler listHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            final JSONArray glist = params.optJSONArray("g");
            // The list is emptied first, so afterwards it holds exactly the private games of this
            // message.
            gameList.clear();
            for (int i = 0; i < glist.length(); i++) {
                final JSONObject game = glist.optJSONObject(i);
                if (game.optBoolean("pr")) {
                    TableSeatRow chip;
                    // findActor searches the whole overlay stage by name, and rows are named with
                    // their game id (see below), so this tests whether the game already has a row.
                    if (app.overlayStage.getRoot().findActor("" + game.optLong("id")) == null) {
                        // The click listener captures this game's id; clicking the row aims the
                        // keypad at that game and shows it.
                        chip = new TableSeatRow(app.getAppController().getScreenWidth(), padding, listRatio, game, true, nextDrawable, nextPressedDrawable, new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {

                                joinDialog.setJoinTarget(game.optLong("id"));
                                app.overlayStage.addActor(joinDialog);

                            }
                        });
                        // The capture listener sees the touch before the row's own listeners.
                        // touchDown returns true so the same listener also receives touchUp, which
                        // ends the hold and replays every queued message.
                        chip.addCaptureListener(new InputListener() {
                            @Override
                            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                touching = false;
                                dispatchPending();

                            }

                            @Override
                            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                touching = true;
                                return true;
                            }
                        });
                        // The name is the lookup key for findActor here and in updateHandler, and
                        // for the name comparison in removeHandler.
                        chip.setName("" + game.optLong("id"));
                        gameList.addActor(chip);
                    } else {
                        final long gameId = params.optLong("id");
                        chip = (TableSeatRow) app.overlayStage.getRoot().findActor("" + gameId);
                        if (chip != null) {
                            int capacity = params.optInt("p");
                            int availableSeats = params.has("cp") ? params.optInt("cp") : 0;
                            chip.update(availableSeats, capacity, params.optInt("pc"), params.optLong("o"), params.optString("name"));
                        }
                    }
                }
            }
            unhighlightLastRow();
        }

    };


    /**
     * Shows the divider under the current last row. updateHandler calls it just before appending,
     * so the row that becomes second-to-last gains a divider. An empty list only requests a frame.
     */
    void highlightLastRow() {
        Array<Actor> children = gameList.getChildren();
        // ordered false lets a later removal from this array move the last element into the gap
        // instead of shifting the rest; get is unaffected.
        children.ordered = false;
        if (children.size > 0) {
            TableSeatRow old = (TableSeatRow) children.get(children.size - 1);
            old.setDividerVisible(true);
        }
        // Continuous rendering is off (see show), so each visible change must ask for a frame.
        Gdx.graphics.requestRendering();
    }

    /**
     * Hides the divider of the current last row, keeping the rule that only the bottom row has
     * none.
     */
    void unhighlightLastRow() {
        Array<Actor> children = gameList.getChildren();
        children.ordered = false;
        if (children.size > 0) {
            TableSeatRow old = (TableSeatRow) children.get(children.size - 1);
            old.setDividerVisible(false);
        }
        Gdx.graphics.requestRendering();
    }


    /**
     * Handles g, one game. Messages without a true pr flag are ignored. Outside a touch, an
     * unknown id gets a new row appended at the bottom, and a known id has its row updated in
     * place. During a touch, the message is wrapped and queued for dispatchPending.
     */
    MessageHandler updateHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, final JSONObject msg) {
            if (msg.optBoolean("pr")) {
                if (!touching) {
                    TableSeatRow chip;
                    if (app.overlayStage.getRoot().findActor("" + msg.optLong("id")) == null) {
                        // Called before addActor, so the divider goes on the row that is last now
                        // and is about to have a row below it.
                        highlightLastRow();
                        chip = new TableSeatRow(app.getAppController().getScreenWidth(), padding, listRatio, msg, true, nextDrawable, nextPressedDrawable, new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                joinDialog.setJoinTarget(msg.optLong("id"));
                                app.overlayStage.addActor(joinDialog);
                            }
                        });
                        chip.addCaptureListener(new InputListener() {
                            @Override
                            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                touching = false;
                                dispatchPending();
                            }

                            @Override
                            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                touching = true;
                                return true;
                            }
                        });
                        chip.setName("" + msg.optLong("id"));
                        gameList.addActor(chip);
                        // The new bottom row hides its divider.
                        chip.setDividerVisible(false);
                    } else {
                        final long gameId = msg.optLong("id");
                        chip = (TableSeatRow) app.overlayStage.getRoot().findActor("" + gameId);
                        if (chip != null) {
                            int capacity = msg.optInt("p");
                            // A message without cp shows 0 available seats; capacity comes from p,
                            // and pc, o and name are passed through unchanged.
                            int availableSeats = msg.has("cp") ? msg.optInt("cp") : 0;
                            chip.update(availableSeats, capacity, msg.optInt("pc"), msg.optLong("o"), msg.optString("name"));
                        }
                    }
                } else {
                    // The wrapper uses the cmd and params keys that dispatchPending unpacks. put
                    // declares JSONException, so the catch is required; a failure only prints its
                    // trace.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("cmd", cmd);
                        json.put("params", msg);
                        pendingMessages.offer(json);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * Replays queued messages in arrival order through the handler currently registered for each
     * command. touching is false when this runs, so the handlers apply the messages instead of
     * queueing them again, and the loop ends once the queue is empty.
     */
    void dispatchPending() {
        while (!pendingMessages.isEmpty()) {
            JSONObject msg = pendingMessages.poll();
            String cmd = msg.optString("cmd");
            JSONObject params = msg.optJSONObject("params");
            // A command with no registered handler is dropped.
            if (app.getConnection().getGdxHandlers().get(cmd) != null)
                ((MessageHandler) app.getConnection().getGdxHandlers().get(cmd)).handle(cmd, params);
        }
    }

    /**
     * Handles gd, removing the row named with the game id. During a touch the message is queued
     * instead.
     */
    MessageHandler removeHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            final long gameId = params.optLong("id");
            if (!touching) {
                String hash = "" + gameId;
                int index = -1;
                Array<Actor> children = gameList.getChildren();
                children.ordered = false;

                // Names are compared against the id text. If several rows matched, the last one
                // found would be removed; no match changes nothing.
                for (int i = 0; i < children.size; i++) {
                    if (children.get(i).getName().equals(hash))
                        index = i;
                }
                if (index != -1)
                    removeRow(index);
            } else {
                try {
                    JSONObject json = new JSONObject();
                    json.put("cmd", cmd);
                    json.put("params", params);
                    pendingMessages.offer(json);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }
    };

    /**
     * Sets up the lobby each time the screen is shown. It builds a new overlay stage, so every
     * actor is added again from scratch.
     */
    @Override
    public void show() {
        // From here on, frames are drawn only when requested.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();

        // A new stage replaces app.overlayStage. Its keyDown handles Back and Escape before the
        // normal key handling runs.
        app.overlayStage = new Stage(new ScreenViewport()) {
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.exitApp();
                    // Actor.remove returns true only if the keypad was on the stage. So the first
                    // Back press closes an open keypad, and a Back press with no keypad open
                    // switches to the menu screen.
                    if (!(joinDialog.remove())) {
                        app.setScreen(app.menuScreen);
                    }
                }
                return super.keyDown(keyCode);
            }
        };
        // The new stage takes all input. Catching Back keeps the platform from handling the Back
        // key itself.
        Gdx.input.setInputProcessor(app.overlayStage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // The shared background, overlay and bottom bar are added first so they are drawn beneath
        // the list.
        app.overlayStage.addActor(app.getAppController().getBackground());

        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());

        app.overlayStage.addActor(app.getAppController().getBottomBar());
        privatePanel = new ListItem(app.getLocalizer().translate("Private games"));
        // With connectOnStart, the panel's arrow icon gets its listeners replaced by one that
        // shows the player list for the network client's sessions.
        if (app.connectOnStart) {
            privatePanel.arrowIcon.setDrawable(app.backgroundDrawable);
            privatePanel.arrowIcon.setVisible(true);
            privatePanel.arrowIcon.clearListeners();
            privatePanel.arrowIcon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    app.getDialogs().updatePlayerList(app.getNetworkClient().servers.getSessions(), privatePanel.arrowIcon);
                }
            });
        }
        // With a screen height of 1920 the padding is 192, or 115.2 on a tablet.
        padding = app.getAppController().getScreenHeight() * 0.1f;

        if (app.getDialogs().isTablet()) {
            padding = app.getAppController().getScreenHeight() * 0.06f;
            listRatio = 0.1f;
        }

        nextDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next"));
        nextPressedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next_press"));

        // The keypad exists before startLookup, so no row click can find it null.
        joinDialog = new PasswordKeypad();

        // buildList reads privatePanel's height, so the panel must be created first.
        buildList();
        app.overlayStage.addActor(scrollPane);
        app.overlayStage.addActor(privatePanel);
        // Lookup starts only after the list is on the stage, because its handlers write into
        // gameList.
        startLookup();
        // Added last so the layout listener is above everything else.
        app.overlayStage.addActor(app.layoutListener);
    }

    /**
     * Empties the stage and all lists. Handlers stay registered and touching keeps its value.
     */
    public void clearAll() {
        app.overlayStage.clear();
        scrollPane.clear();
        gameList.clear();
        joinDialog.clear();
        pendingMessages.clear();
    }

    /**
     * Unlike clearAll, this also ends any touch hold, so the next update applies at once.
     */
    public void clearList() {
        scrollPane.clear();
        gameList.clear();
        touching = false;
        pendingMessages.clear();
    }

    /**
     * Builds a vertical list inside a scroll pane that scrolls only vertically.
     */
    void buildList() {
        gameList = new VerticalGroup();
        scrollPane = new ScrollPane(gameList);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        // The pane spans from the bottom bar up to the panel. With height 1920, bottom bar at 200
        // and panel height 150, the pane is 1570 tall.
        scrollPane.setBounds(0, app.getAppController().getBottomBarY(), app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() - app.getAppController().getBottomBarY() - privatePanel.getHeight());
        gameList.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        // Children stack from the top of the group.
        gameList.top();
    }

    /**
     * Removes the row at rowIndex by bubbling it to the end and then removing the last child.
     */
    public void removeRow(int rowIndex) {
        SnapshotArray<Actor> gameRows = gameList.getChildren();

        // Order is kept by the swaps below rather than by the array's own removal.
        gameRows.ordered = false;

        // bubble the row to the end, then drop the last child
        for (int i = rowIndex; i < gameRows.size - 1; i++)
            gameRows.swap(i, i + 1);

        // With 5 rows and rowIndex 1, swaps (1,2), (2,3) and (3,4) move that row to index 4. The
        // others keep their order, and removing the last child then drops the right row.
        gameList.removeActor(gameRows.get(gameRows.size - 1));
    }

    /**
     * Resizes the pane for a new screen size with the same height rule as buildList. Every row is
     * resized to the new width, so every child must be a TableSeatRow.
     */
    void resizeList(float width, float height) {

        scrollPane.setSize(width, height - app.getAppController().getBottomBarY() - privatePanel.getHeight());
        gameList.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        gameList.top();
        Array<Actor> children = gameList.getChildren();
        children.ordered = false;
        for (int i = 0; i < children.size; i++) {
            ((TableSeatRow) children.get(i)).resize(width);
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * Lookup is stopped before the stage is disposed, so no handler writes to a disposed stage.
     * The queue is dropped with it.
     */
    @Override
    public void hide() {
        stopLookup();
        app.overlayStage.clear();
        app.overlayStage.dispose();
        scrollPane.clear();
        gameList.clear();
        joinDialog.clear();
        pendingMessages.clear();
    }

    @Override
    public void pause() {
        // A paused screen receives no lookup messages; resume registers them again.
        stopLookup();
    }

    /**
     * Registers the three list handlers, then asks the server to start sending lookups.
     */
    void startLookup() {
        app.getConnection().setGdxHandler("gl", listHandler);
        app.getConnection().setGdxHandler("g", updateHandler);
        app.getConnection().setGdxHandler("gd", removeHandler);

        // The filter sent is {"pr":[true]}, a one-element array holding true. put declares
        // JSONException, and a failure only prints its trace.
        JSONObject params = new JSONObject();
        try {
            JSONArray types = new JSONArray();
            types.put(true);
            params.put("pr", types);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        app.getConnection().send("lookup_start", params);
    }

    /**
     * Unregisters the handlers before sending lookup_stop.
     */
    public void stopLookup() {
        app.getConnection().setGdxHandler("gl", null);
        app.getConnection().setGdxHandler("g", null);
        app.getConnection().setGdxHandler("gd", null);
        app.getConnection().sendCommand("lookup_stop");
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The stage advances by the graphics delta time, not by the delta argument.
        app.overlayStage.act(Gdx.graphics.getDeltaTime());
        app.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The viewport is updated with its camera centred before the list and panels are resized.
        app.overlayStage.getViewport().update(width, height, true);
        resizeList(width, height);

        // The bottom bar keeps its height and takes the new width.
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        privatePanel.resize(width, height);
        joinDialog.resize(width, height);
    }

    @Override
    public void resume() {
        // The shared background and overlay are taken from wherever they are attached and added to
        // this stage. z-index 0 and 1 put them under every other actor.
        app.getAppController().getBackground().remove();
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.getAppController().getBackground().setZIndex(0);
        app.getAppController().getBackgroundOverlay().remove();
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);

        // Handlers and lookup are restored after pause.
        startLookup();
    }
}
