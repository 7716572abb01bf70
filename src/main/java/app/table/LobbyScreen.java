/*
 * Shows a scrollable lobby list of poker tables that is fed by server messages, with a filter
 * banner above it. show builds the stage, registers the three list handlers and sends a lookup
 * request built from the saved options. The "gl" handler replaces the whole list, "g" adds or
 * updates one row, and "gd" removes one. Row order lives in orderedIds and rows live in rowsById;
 * rebuildList turns them into the VerticalGroup's children, keeps rows with crowns ahead of the
 * others, and drops full tables unless the observer toggle is on. While a row is held down, update
 * and delete messages are queued and replayed on touchUp, and pause and hide unregister the
 * handlers and stop the lookup.
 */
package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.utils.PokerBottomBar;

import app.ui2.ListItem;
import app.ui2.ScaledLabel;
import app.ui2.TableSeatRow;

import app.net.MessageHandler;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LobbyScreen implements Screen {
    /**
     * Header bar above the list; checkIcon and observerIcon are sized and positioned from its
     * height.
     */
    public ListItem openedGamesLabel;
    MainGame app;
    VerticalGroup gameList;
    ScrollPane gameScrollPane;
    Image listShutter;
    /**
     * Height of each table row: 10% of the screen height, or 6% on tablets. It is set in show
     * before any row is built.
     */
    float rowHeight;
    Group filterGroup;
    Image filterBackground;
    Image filterShutter;
    ScaledLabel filterLabel;
    Group limitsGroup;
    Image observerIcon;
    Image checkIcon;
    /**
     * When false, rebuildList leaves out rows whose current player count equals their maximum. The
     * value is persisted under "isShowFullGames".
     */
    boolean showFullGames;
    /**
     * Records that the server has already been asked for full tables, so turning the observer
     * toggle back on does not send a new lookup.
     */
    boolean fullGamesLoaded;
    /**
     * Rows keyed by table id, while orderedIds holds the same ids in display order. The two must
     * change together, as removeGame does.
     */
    HashMap<Long, TableSeatRow> rowsById;
    JSONArray orderedIds;
    /**
     * Scale handed to each TableSeatRow; show lowers it to 0.1 on tablets.
     */
    float cellScale = 0.19f;
    /**
     * True between touchDown and touchUp on any row. While it is set, the update and delete
     * handlers queue their messages instead of changing the list, so the held row is not moved or
     * rebuilt under the finger.
     */
    boolean rowPressed = false;
    /**
     * Each entry has the form {"cmd": action, "params": message}. The handlers fill it while
     * rowPressed is set, and processPendingCommands drains it.
     */
    public Queue<JSONObject> pendingCommands = new LinkedBlockingQueue<JSONObject>();
    TextureRegionDrawable nextButtonUp;
    TextureRegionDrawable nextButtonDown;

    /**
     * Takes the running MainGame from the application listener; all layout sizes, atlas regions
     * and the connection are reached through it.
     */
    public LobbyScreen() {
        this.app = (MainGame) Gdx.app.getApplicationListener();
    }

    /**
     * Handles a full list by replacing rowsById and orderedIds with fresh ones, so rows absent
     * from this message disappear on the rebuild. Unlike the update and delete handlers, it does
     * not check rowPressed.
     */
    MessageHandler gamesListHandler = new MessageHandler() {
        @Override
        public void handle(String action, JSONObject params) {
            rowsById = new HashMap<Long, TableSeatRow>();
            orderedIds = new JSONArray();
            JSONArray list = params.optJSONArray("g");
            for (int i = 0; i < list.length(); i++) {
                final JSONObject row = list.optJSONObject(i);
                // Entries flagged "pr" are skipped, matching the "pr": [false] filter sent in
                // sendLookupStart.
                if (row.optBoolean("pr")) continue;
                // The maps were just recreated, so this only drops an id repeated inside the same
                // message; the first occurrence wins.
                if (findRow(row.optLong("id")) != null) continue;
                //create game row
                TableSeatRow seatsRow = new TableSeatRow(app.getAppController().getScreenWidth(), rowHeight, cellScale, row, false, nextButtonUp, nextButtonDown, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        //click on row
                        //send join game command
                        try {
                            // Clicking a row shows a fresh TableScreen for that id and only then
                            // sends "join" with the same id.
                            JSONObject sentParams = new JSONObject();
                            sentParams.put("id", row.optLong("id"));
                            //show game screen
                            app.gameScreen = null;
                            app.gameScreen = new TableScreen();
                            app.gameScreen.tableId = row.optLong("id");
                            app.showScreen(app.gameScreen);
                            app.getConnection().send("join", sentParams);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Tracks press state for the queueing in the update and delete handlers. touchDown
                // returns true so that this row receives the matching touchUp.
                seatsRow.addListener(new InputListener() {
                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        // The flag is cleared before the replay so the replayed handlers apply
                        // their changes instead of queueing them again.
                        rowPressed = false;
                        processPendingCommands();
                    }

                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        rowPressed = true;
                        return true;
                    }
                });
                // The actor name is the table id as text.
                seatsRow.setName("" + row.optLong("id"));
                rowsById.put(row.optLong("id"), seatsRow);
                orderedIds.put(row.optLong("id"));
                //move games with crowns to the top
                try {
                    // A row whose "pc" is positive is moved ahead of every row without crowns; for
                    // example, ids [A(0), B(3)] become [B, A]. Rows reach gameList only through
                    // the rebuildList call after the loop.
                    if (row.optInt("pc") > 0) {
                        moveToFront(row.optLong("id"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Turns the new order into children and sets divider visibility; rebuildList already
            // ends by calling updateRowStates.
            rebuildList();
            updateRowStates();
        }
    };

    /**
     * Handles one table message: it adds the row if the id is unknown and otherwise updates it in
     * place. While a row is pressed, the whole message is queued instead.
     */
    MessageHandler gameUpdateHandler = new MessageHandler() {
        @Override
        public void handle(String action, JSONObject params) {
            final JSONObject data = params;
            // Tables flagged "pr" are ignored, even while a row is pressed.
            if (data.optBoolean("pr")) {
                return;
            }
            if (!rowPressed) {
                //create new row if does not exists
                if (findRow(data.optLong("id")) == null) {
                    TableSeatRow seatsRow = new TableSeatRow(app.getAppController().getScreenWidth(), rowHeight, cellScale, data, false, nextButtonUp, nextButtonDown, new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            //click on row
                            //send join game command
                            try {
                                JSONObject sentParams = new JSONObject();
                                sentParams.put("id", data.optLong("id"));
                                //show game screen
                                app.gameScreen = null;
                                app.gameScreen = new TableScreen();
                                app.gameScreen.tableId = data.optLong("id");
                                app.showScreen(app.gameScreen);
                                app.getConnection().send("join", sentParams);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    seatsRow.addListener(new InputListener() {
                        @Override
                        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                            rowPressed = false;
                            processPendingCommands();
                        }

                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            rowPressed = true;
                            return true;
                        }
                    });
                    seatsRow.setName("" + data.optLong("id"));
                    rowsById.put(data.optLong("id"), seatsRow);
                    orderedIds.put(data.optLong("id"));
                    // A new row is appended straight to the bottom of gameList. The list is
                    // rebuilt only when the row has crowns and has to move forward.
                    gameList.addActor(seatsRow);
                    //move games with crowns to the top
                    try {
                        if (data.optInt("pc") > 0) {
                            moveToFront(data.optLong("id"));
                            rebuildList();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    //update existed row
                    long idLong = data.optLong("id");
                    TableSeatRow curRow = findRow(idLong);
                    if (curRow != null) {
                        int maxPlayers = data.optInt("p");
                        int currentPlayers;
                        // A message without "cp" counts as zero current players.
                        if (data.has("cp")) {
                            currentPlayers = data.optInt("cp");
                        } else {
                            currentPlayers = 0;
                        }
                        int currentCrowns = data.optInt("pc");
                        long playerObx = data.optLong("o");
                        String playerNear = data.optString("name");
                        // Crowns and fullness are read before update so that the checks below can
                        // compare the old state with the new one.
                        int prevCrowns = curRow.getCrowns();
                        boolean wasFull = curRow.currentPlayers == curRow.maxPlayers;
                        curRow.update(currentPlayers, maxPlayers, currentCrowns, playerObx, playerNear);
                        //move games with crowns to the top, others to the end
                        try {
                            // Going from no crowns to some moves the row to the end of the crowned
                            // block. Going back to zero sends it to the very end, so [A, B, C]
                            // with A losing its crowns becomes [B, C, A].
                            if (prevCrowns == 0 && curRow.getCrowns() > 0) {
                                moveToFront(data.optLong("id"));
                                rebuildList();
                            }
                            if (prevCrowns > 0 && curRow.getCrowns() == 0) {
                                moveToBack(data.optLong("id"));
                                rebuildList();
                            }
                            //if this game is or was full - rebuild only if full game hide
                            if (!showFullGames && (wasFull || currentPlayers == maxPlayers)) {
                                rebuildList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                //add command to queue
                try {
                    // The action and params are stored so that processPendingCommands can pass
                    // them to whatever handler is registered for that action at replay time.
                    JSONObject savedCommand = new JSONObject();
                    savedCommand.put("cmd", action);
                    savedCommand.put("params", params);
                    pendingCommands.offer(savedCommand);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Removes a table by id and ignores ids not in rowsById. Like the update handler, it queues
     * the message while a row is pressed.
     */
    MessageHandler gameDeleteHandler = new MessageHandler() {
        @Override
        public void handle(String action, JSONObject params) {
            final JSONObject data = params;
            if (!rowPressed) {
                //remove row if it exists
                if (rowsById.containsKey(data.optLong("id"))) {
                    //delete row
                    removeGame(data.optLong("id"));
                    rebuildList();
                }
            } else {
                //add command to queue
                try {
                    JSONObject savedCommand = new JSONObject();
                    savedCommand.put("cmd", action);
                    savedCommand.put("params", params);
                    pendingCommands.offer(savedCommand);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //replay commands that arrived while a row was pressed
    void processPendingCommands() {
        // Drains the queue in arrival order, passing each command to the handler currently
        // registered for its action. Commands whose action has no handler are polled and dropped.
        // Because touchUp clears rowPressed first, the handlers apply each command at once.
        while (!pendingCommands.isEmpty()) {
            JSONObject curCommand = pendingCommands.poll();
            String cmd = curCommand.optString("cmd");
            JSONObject params = curCommand.optJSONObject("params");
            if (app.getConnection().getGdxHandlers().get(cmd) != null) {
                ((MessageHandler) app.getConnection().getGdxHandlers().get(cmd)).handle(cmd, params);
            }
        }
    }

    /**
     * Empties the overlay stage, the list and the queue, and sets orderedIds to null. show or a
     * full list message must recreate the order before rebuildList runs again.
     */
    public void reset() {
        app.overlayStage.clear();
        gameScrollPane.clear();
        gameList.clear();
        rowPressed = false;
        pendingCommands.clear();
        rowsById.clear();
        orderedIds = null;
    }

    /**
     * Clears the visible rows and the queue but keeps rowsById and orderedIds.
     */
    public void clearView() {
        gameScrollPane.clear();
        gameList.clear();
        rowPressed = false;
        pendingCommands.clear();
    }

    /**
     * Builds the scroll pane between the bottom bar and the filter banner, with only vertical
     * scrolling enabled. filterGroup must exist first because its height sets the pane height; for
     * example, screen 1000, bottom bar Y 100 and banner 200 give a pane 700 high.
     */
    void buildList() {
        gameList = new VerticalGroup();
        gameScrollPane = new ScrollPane(gameList);
        gameScrollPane.setSmoothScrolling(true);
        gameScrollPane.setScrollingDisabled(true, false);
        gameScrollPane.setBounds(0, app.getAppController().getBottomBarY(), app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() - app.getAppController().getBottomBarY() - filterGroup.getHeight());
        gameList.setSize(gameScrollPane.getWidth(), gameScrollPane.getHeight());
        gameList.top();

        // The shutter is always the first child of gameList: rebuildList re-adds it before the
        // rows, and updateRowStates starts at index 1 to skip it. It is half its atlas height and
        // stays hidden.
        listShutter = new Image(app.getAppController().getUiAtlas().findRegion("shutter"));
        listShutter.setSize(app.getAppController().getScreenWidth(), listShutter.getHeight() * 0.5f);
        listShutter.setVisible(false);
        listShutter.setName("additional");
        gameList.addActor(listShutter);
    }

    /**
     * Moves id to the last position by shifting every later entry one place left, so [A, B, C]
     * with A gives [B, C, A]. Lists with one id or none are left unchanged, and callers rebuild
     * the list afterwards.
     */
    void moveToBack(long id) throws JSONException {
        //if more then 1 element then move
        if (orderedIds.length() > 1) {
            int curPosition = -1;
            //search position
            for (int i = 0; i < orderedIds.length(); i++) {
                if (orderedIds.optLong(i) == id) {
                    curPosition = i;
                    break;
                }
            }
            //shift following elements and put this one to the end
            for (int i = curPosition; i < orderedIds.length(); i++) {
                orderedIds.put(i, orderedIds.opt(i + 1));
            }
            orderedIds.put(orderedIds.length() - 1, id);
        }
    }

    /**
     * Rebuilds the children from orderedIds: the shutter first, then each row in order, leaving
     * out full rows unless showFullGames is set. clearChildren only detaches actors, so rows keep
     * their state and listeners.
     */
    void rebuildList() {
        gameList.clearChildren();
        gameList.addActor(listShutter);
        for (int j = 0; j < orderedIds.length(); j++) {
            //full games are added only when they are shown
            long curId = orderedIds.optLong(j);
            TableSeatRow curRow = rowsById.get(curId);
            if (showFullGames) {
                gameList.addActor(curRow);
            } else {
                // A row counts as full when current equals maximum; 6 of 6 is hidden, while 5 of 6
                // is still listed.
                if (curRow.currentPlayers != curRow.maxPlayers) {
                    gameList.addActor(curRow);
                }
            }
        }
        updateRowStates();
    }

    /**
     * Returns the row for id, or null when the id is unknown.
     */
    TableSeatRow findRow(long id) {
        TableSeatRow result = null;
        if (rowsById.containsKey(id)) {
            result = rowsById.get(id);
        }
        return result;
    }

    @Override
    public void show() {
        // Rendering runs only on request, and updateRowStates asks for a frame after each list
        // change.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        app.previousScreen = this;
        // A fresh stage is made on every show. BACK or ESCAPE calls exitApp and then switches to
        // the menu screen, and the key is still passed on to the stage.
        app.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.exitApp();
                    app.setScreen(app.menuScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.overlayStage);
        //adding back press catch
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.overlayStage.addActor(app.getAppController().getBottomBar());
        // Row height and cell scale are set here, before any row is created from server messages.
        rowHeight = app.getAppController().getScreenHeight() * 0.1f;
        if (app.getDialogs().isTablet()) {
            rowHeight = app.getAppController().getScreenHeight() * 0.06f;
            cellScale = 0.1f;
        }
        // Pressed and released arrow images shared by every row; buildFilterGroup also assigns
        // these same fields.
        nextButtonUp = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next"));
        nextButtonDown = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next_press"));
        // The filter banner is built before buildList, whose pane height subtracts filterGroup's
        // height.
        filterGroup = buildFilterGroup();
        openedGamesLabel = new ListItem(app.getLocalizer().translate("Opened games"));
        // The toggle starts from the saved preference. fullGamesLoaded starts equal to it, so a
        // saved "on" is covered by the lookup sent below.
        showFullGames = app.getAppController().getPreferences().getBoolean("isShowFullGames", false);
        fullGamesLoaded = showFullGames;
        final TextureRegionDrawable checkedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_check"));
        final TextureRegionDrawable checkboxDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_checkbox"));
        checkIcon = new Image(checkedDrawable);
        checkIcon.setColor(Color.RED);
        // Both icons are squares 80% of the header height with a 10% margin; a header of 50 gives
        // 40 × 40 at offset 5. The observer icon keeps its aspect ratio and sits one margin after
        // the checkbox.
        checkIcon.setBounds(openedGamesLabel.getHeight() * 0.1f, openedGamesLabel.getY() + openedGamesLabel.getHeight() * 0.1f, openedGamesLabel.getHeight() * 0.8f, openedGamesLabel.getHeight() * 0.8f);
        if (!showFullGames) {
            checkIcon.setDrawable(checkboxDrawable);
            checkIcon.setColor(Color.GRAY);
        }
        observerIcon = new Image(app.getAppController().getUiAtlas().findRegion("observer_menu"));
        observerIcon.setBounds(checkIcon.getRight() + openedGamesLabel.getHeight() * 0.1f, openedGamesLabel.getY() + openedGamesLabel.getHeight() * 0.1f, openedGamesLabel.getHeight() * 0.8f * observerIcon.getWidth() / observerIcon.getHeight(), openedGamesLabel.getHeight() * 0.8f);
        // Toggles full tables: the icon look and the preference follow the new value. The first
        // time the toggle turns on, the lookup is restarted so the server includes full tables;
        // after that, toggling only filters locally in rebuildList.
        observerIcon.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                showFullGames = !showFullGames;
                //play button sound
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                if (!showFullGames) {
                    checkIcon.setDrawable(checkboxDrawable);
                    checkIcon.setColor(Color.GRAY);
                } else {
                    checkIcon.setDrawable(checkedDrawable);
                    checkIcon.setColor(Color.RED);
                    if (!fullGamesLoaded) {
                        sendLookupStart();
                    }
                    fullGamesLoaded = true;
                }
                app.getAppController().getPreferences().putBoolean("isShowFullGames", showFullGames);
                app.getAppController().getPreferences().flush();
                rebuildList();
                return true;
            }
        });
        // The checkbox shares the same listener instance, so tapping either icon toggles the value
        // once.
        checkIcon.addCaptureListener(observerIcon.getCaptureListeners().first());

        // With connectOnStart, the header arrow becomes a button that opens the player list for
        // the network client's sessions.
        if (app.connectOnStart) {
            openedGamesLabel.arrowIcon.setDrawable(app.backgroundDrawable);
            openedGamesLabel.arrowIcon.setVisible(true);
            openedGamesLabel.arrowIcon.clearListeners();
            openedGamesLabel.arrowIcon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    app.getDialogs().updatePlayerList(app.getNetworkClient().servers.getSessions(), openedGamesLabel.arrowIcon);
                }
            });
        }

        // Actor order sets drawing order: the list first, then the banner, then the header and its
        // icons on top.
        buildList();
        app.overlayStage.addActor(gameScrollPane);
        app.overlayStage.addActor(filterGroup);
        app.overlayStage.addActor(openedGamesLabel);
        app.overlayStage.addActor(checkIcon);
        app.overlayStage.addActor(observerIcon);

        // Bet values are requested only while none are known, and the app's bets handler is
        // registered for the reply.
        if (this.app.getConnection().betValues == null) {
            app.getConnection().sendCommand("gb");
            app.getConnection().setGdxHandler("bets", app.betLimitsHandler);
        }

        app.getAppController().getBottomBar().selectTab(PokerBottomBar.Tab.SEARCH);

        // Empty maps exist before the lookup starts, so update and delete messages that arrive
        // before the first full list have something to work on.
        rowsById = new HashMap<Long, TableSeatRow>();
        orderedIds = new JSONArray();

        // Registers the handlers and asks the server to start sending lobby messages.
        sendLookupStart();
        app.overlayStage.addActor(app.layoutListener);
    }

    @Override
    public void resume() {
        //renew background and divider
        app.getAppController().getBackground().remove();
        // The background and overlay are re-added and pushed to z-index 0 and 1 so they stay
        // behind the list. The lookup restarts because pause stopped it.
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.getAppController().getBackground().setZIndex(0);
        app.getAppController().getBackgroundOverlay().remove();
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);

        sendLookupStart();
    }

    @Override
    public void render(float delta) {
        // Clears to transparent black, advances actions and draws; this runs only when a frame was
        // requested.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        app.overlayStage.act(Gdx.graphics.getDeltaTime());
        //draw
        app.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The third argument centres the camera, so stage coordinates run in pixels from the
        // lower-left corner.
        app.overlayStage.getViewport().update(width, height, true);
        resizeList(width, height);
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        openedGamesLabel.resize(width, height);
        // After the header resizes, the icons are only moved, not resized.
        checkIcon.setPosition(openedGamesLabel.getHeight() * 0.1f, openedGamesLabel.getY() + openedGamesLabel.getHeight() * 0.1f);
        observerIcon.setPosition(checkIcon.getRight() + openedGamesLabel.getHeight() * 0.1f, openedGamesLabel.getY() + openedGamesLabel.getHeight() * 0.1f);
        resizeFilter(width, height);
    }

    @Override
    public void pause() {
        // Stops the lookup and removes the handlers while the app is in the background; resume
        // starts it again.
        sendLookupStop();
    }

    @Override
    public void hide() {
        // The lookup is stopped first so no list handler runs while the list is dismantled. The
        // stage is then disposed, and show creates a new one.
        sendLookupStop();
        app.overlayStage.clear();
        app.overlayStage.dispose();
        gameScrollPane.clear();
        gameList.clear();
        rowPressed = false;
        pendingCommands.clear();
        rowsById.clear();
        orderedIds = null;
    }

    @Override
    public void dispose() {
    }

    /**
     * Builds the top banner over the upper 20% of the screen. It holds a black background, a
     * title, a two-row grid of game-type and limit icons on the left, and on the right the bet
     * range, table-size icons and a next arrow. Options that are off are drawn at 20% alpha, and
     * touching anywhere on the banner opens the bet screen.
     */
    private Group buildFilterGroup() {
        Group topRow = new Group();
        topRow.setBounds(0, app.getAppController().getScreenHeight() - app.getAppController().getScreenHeight() * 0.2f, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() * 0.2f);

        filterBackground = new Image(app.getAppController().getBackgroundDrawable());
        filterBackground.setColor(Color.BLACK);
        filterBackground.setSize(topRow.getWidth(), topRow.getHeight());
        topRow.addActor(filterBackground);

        // The title's top sits at the banner height minus 28.4% of the top panel height.
        float labelOffset = topRow.getHeight() - 0.284f * app.getAppController().getTopPanel().getHeight();
        filterLabel = new ScaledLabel(app.getLocalizer().translate("Filters settings"), app.getAppController().getWhiteLabel(), 0.2f, Touchable.disabled, topRow.getWidth(), app.getAppController().getScreenHeight() * 0.03f, 1, 0, labelOffset - app.getAppController().getScreenHeight() * 0.03f);
        topRow.addActor(filterLabel);
        // Icon cells are half the title's Y, capped at 0.125 × 0.75 of the screen width. A width
        // of 800 caps them at 75, and a title Y of 120 gives 60.
        float paramsOffset = filterLabel.getY() / 2;
        float paramsSize = paramsOffset > 0.125f * 0.75f * app.getAppController().getScreenWidth() ? 0.125f * 0.75f * app.getAppController().getScreenWidth() : paramsOffset;

        // The upper row (Y = paramsOffset) holds game types and the lower row (Y = 0) holds limits
        // and speed, with columns at multiples of paramsSize.
        Image tHoldemImage = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_type_1_"));
        tHoldemImage.setSize(paramsSize, paramsSize);
        tHoldemImage.setPosition(0, paramsOffset);
        topRow.addActor(tHoldemImage);
        if (!app.getAppController().getOptions().isHoldemEnabled()) {
            tHoldemImage.setColor(1, 1, 1, 0.2f);
        }

        Image lLimitImage = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_limits_1_"));
        lLimitImage.setSize(paramsSize, paramsSize);
        lLimitImage.setPosition(0, 0);
        topRow.addActor(lLimitImage);
        if (!app.getAppController().getOptions().isLimitEnabled()) {
            lLimitImage.setColor(1, 1, 1, 0.2f);
        }

        Image tOmahaImage = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_type_2_"));
        tOmahaImage.setSize(paramsSize, paramsSize);
        tOmahaImage.setPosition(paramsSize, paramsOffset);
        topRow.addActor(tOmahaImage);
        if (!app.getAppController().getOptions().isOmahaEnabled()) {
            tOmahaImage.setColor(1, 1, 1, 0.2f);
        }

        Image lPotImage = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_limits_2_"));
        lPotImage.setSize(paramsSize, paramsSize);
        lPotImage.setPosition(paramsSize, 0);
        topRow.addActor(lPotImage);
        if (!app.getAppController().getOptions().isPotLimitEnabled()) {
            lPotImage.setColor(1, 1, 1, 0.2f);
        }

        Image tStudImage = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_type_3_"));
        tStudImage.setSize(paramsSize, paramsSize);
        tStudImage.setPosition(paramsSize * 2, paramsOffset);
        topRow.addActor(tStudImage);
        if (!app.getAppController().getOptions().isStudEnabled()) {
            tStudImage.setColor(1, 1, 1, 0.2f);
        }

        Image lNoImage = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_limits_3_"));
        lNoImage.setSize(paramsSize, paramsSize);
        lNoImage.setPosition(paramsSize * 2, 0);
        topRow.addActor(lNoImage);
        if (!app.getAppController().getOptions().isNoLimitEnabled()) {
            lNoImage.setColor(1, 1, 1, 0.2f);
        }

        Image tDrawImage = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_type_4_"));
        tDrawImage.setSize(paramsSize, paramsSize);
        tDrawImage.setPosition(paramsSize * 3, paramsOffset);
        topRow.addActor(tDrawImage);
        if (!app.getAppController().getOptions().isDrawEnabled()) {
            tDrawImage.setColor(1, 1, 1, 0.2f);
        }

        Image fastFalse = new Image(app.getAppController().getUiAtlas().findRegion("icon_params_fast_false"));
        fastFalse.setSize(paramsSize, paramsSize);
        fastFalse.setPosition(paramsSize * 3, 0);
        topRow.addActor(fastFalse);
        if (!app.getAppController().getOptions().isSpeedNoFlop()) {
            fastFalse.setColor(1, 1, 1, 0.2f);
        }

        Image fastTrue = new Image(app.getAppController().getUiAtlas().findRegion("icon_params_fast_true"));
        fastTrue.setSize(paramsSize, paramsSize);
        fastTrue.setPosition(paramsSize * 4, 0);
        topRow.addActor(fastTrue);
        if (!app.getAppController().getOptions().isSpeedFlop()) {
            fastTrue.setColor(1, 1, 1, 0.2f);
        }

        tHoldemImage.setName("tHoldemImage");
        lNoImage.setName("lNoImage");
        lPotImage.setName("lPotImage");
        tOmahaImage.setName("tOmahaImage");
        lLimitImage.setName("lLimitImage");
        tStudImage.setName("tStudImage");
        tDrawImage.setName("tDrawImage");

        // The right half of the banner, from the bottom up to just below the title.
        limitsGroup = new Group();
        limitsGroup.setBounds(topRow.getWidth() - app.getAppController().getScreenWidth() * 0.5f, 0, app.getAppController().getScreenWidth() * 0.5f, topRow.getHeight() - filterLabel.getHeight() - 0.284f * app.getAppController().getTopPanel().getHeight());

        nextButtonUp = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next"));
        nextButtonDown = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next_press"));
        final Image nextImage = new Image(nextButtonUp);
        nextImage.setBounds(limitsGroup.getWidth() - app.getAppController().getPanelPadding() * 1.5f, (limitsGroup.getHeight() + filterLabel.getHeight() - app.getAppController().getPanelPadding()) * 0.5f, app.getAppController().getPanelPadding(), app.getAppController().getPanelPadding());
        limitsGroup.addActor(nextImage);


        long minVal = app.getAppController().getOptions().getBetLeft();
        // Truncates a positive bound to its first digit for display: 2750 → 10^3 = 1000 → 2750 /
        // 1000 = 2 → 2000. sendLookupStart sends the same rounded values.
        minVal = (long) (minVal / ((long) Math.pow(10, (long) Math.log10(minVal))) * Math.pow(10, (long) Math.log10(minVal)));
        long maxVal = app.getAppController().getOptions().getBetRight();
        maxVal = (long) (maxVal / ((long) Math.pow(10, (long) Math.log10(maxVal))) * Math.pow(10, (long) Math.log10(maxVal)));
        ScaledLabel limitsLabel = new ScaledLabel(app.formatCoins(minVal) + " - " + app.formatCoins(maxVal), app.getAppController().getWhiteLabelAlt(), paramsSize * 0.45f / (app.getAppController().getScreenHeight() * 0.15f), Touchable.disabled, limitsGroup.getWidth() - app.getAppController().getPanelPadding() * 1.5f - paramsSize * 1.5f, paramsSize * 0.6f, Align.right, 0, paramsSize * 1.1f + paramsSize * 0.18f);
        limitsLabel.setX(limitsGroup.getWidth() - app.getAppController().getPanelPadding() * 1.5f - limitsLabel.getWidth());

        limitsGroup.addActor(limitsLabel);

        // The two table-size icons sit side by side just left of the arrow, in the lower row.
        Image table1Icon = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_table_1_"));
        table1Icon.setBounds(limitsGroup.getWidth() - app.getAppController().getPanelPadding() * 1.5f - paramsSize * 2, 0, paramsSize, paramsSize);
        limitsGroup.addActor(table1Icon);
        if (!app.getAppController().getOptions().isSitAndGo()) {
            table1Icon.setColor(1, 1, 1, 0.2f);
        }
        Image table2Icon = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_table_2_"));
        table2Icon.setBounds(limitsGroup.getWidth() - app.getAppController().getPanelPadding() * 1.5f - paramsSize, 0, paramsSize, paramsSize);
        limitsGroup.addActor(table2Icon);
        if (!app.getAppController().getOptions().isLobbyTournament()) {
            table2Icon.setColor(1, 1, 1, 0.2f);
        }
        topRow.addActor(limitsGroup);

        // touchDown returns true so that touchUp is delivered and restores the arrow image. The
        // switch to the bet screen already happens on touchDown.
        topRow.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                //play button sound
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                nextImage.setDrawable(nextButtonDown);

                //open bet screen
                app.setScreen(app.betScreen);
                return true;
            }

            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                nextImage.setDrawable(nextButtonUp);
            }

        });

        // Hangs the shutter just below the banner's bottom edge.
        filterShutter = new Image(app.getAppController().getUiAtlas().findRegion("shutter"));
        filterShutter.setWidth(app.getAppController().getScreenWidth());
        filterShutter.setY(-filterShutter.getHeight());
        topRow.addActor(filterShutter);

        return topRow;
    }

    /**
     * Keeps the banner at the top for the new height and matches its parts to the new width.
     * limitsGroup keeps its width and stays right-aligned.
     */
    void resizeFilter(float width, float height) {
        filterGroup.setY(height - app.getAppController().getScreenHeight() * 0.2f);
        filterGroup.setWidth(width);
        filterBackground.setWidth(width);
        filterShutter.setWidth(width);
        filterLabel.setWidth(width);
        limitsGroup.setX(width - limitsGroup.getWidth());
    }

    /**
     * Stretches the pane and list to the new size. Each row is resized to the width, and any other
     * child, which is the shutter, takes the width too.
     */
    void resizeList(float width, float height) {
        gameScrollPane.setSize(width, height - app.getAppController().getBottomBarY() - filterGroup.getHeight());
        gameList.setSize(gameScrollPane.getWidth(), gameScrollPane.getHeight());
        gameList.top();
        Array<Actor> children = gameList.getChildren();
        children.ordered = false;
        for (int i = 0; i < children.size; i++) {
            if(children.get(i).getClass().equals(TableSeatRow.class)) {
                ((TableSeatRow) children.get(i)).resize(width);
            } else {
                listShutter.setWidth(width);
            }
        }
    }

    /**
     * Registers the three list handlers, then sends the filter. Each key carries a JSON array of
     * allowed values: enum ordinals for table size, limits and game type, and booleans for the
     * other keys. An option that is off leaves its value out, so an array may be empty.
     */
    void sendLookupStart() {
        app.getConnection().setGdxHandler("gl", gamesListHandler);
        app.getConnection().setGdxHandler("g", gameUpdateHandler);
        app.getConnection().setGdxHandler("gd", gameDeleteHandler);
        JSONObject sentParams = new JSONObject();
        try {
            JSONArray movesNamesArray = new JSONArray();
            movesNamesArray.put(false);
            sentParams.put("pr", movesNamesArray);

            movesNamesArray = new JSONArray();
            if (app.getAppController().getOptions().isSitAndGo()) {
                movesNamesArray.put(OptionsController.GAME_TABLE_SIZE.SMALL.ordinal());
            }
            if (app.getAppController().getOptions().isLobbyTournament()) {
                movesNamesArray.put(OptionsController.GAME_TABLE_SIZE.LARGE.ordinal());
            }
            sentParams.put("table", movesNamesArray);

            movesNamesArray = new JSONArray();
            movesNamesArray.put(false);
            // "full" is [false], or [false, true] when full tables are shown.
            if (showFullGames) {
                movesNamesArray.put(true);
            }
            sentParams.put("full", movesNamesArray);

            movesNamesArray = new JSONArray();
            if (app.getAppController().getOptions().isNoLimitEnabled()) {
                movesNamesArray.put(OptionsController.GAME_LIMITS.NO.ordinal());
            }
            if (app.getAppController().getOptions().isPotLimitEnabled()) {
                movesNamesArray.put(OptionsController.GAME_LIMITS.POT.ordinal());
            }
            if (app.getAppController().getOptions().isLimitEnabled()) {
                movesNamesArray.put(OptionsController.GAME_LIMITS.LIMIT.ordinal());
            }
            sentParams.put("limits", movesNamesArray);

            // The bounds use the same first-digit rounding as the banner label, so the request
            // matches what is displayed.
            long minVal = app.getAppController().getOptions().getBetLeft();
            minVal = (long) (minVal / ((long) Math.pow(10, (long) Math.log10(minVal))) * Math.pow(10, (long) Math.log10(minVal)));
            sentParams.put("min", minVal);

            long maxVal = app.getAppController().getOptions().getBetRight();
            maxVal = (long) (maxVal / ((long) Math.pow(10, (long) Math.log10(maxVal))) * Math.pow(10, (long) Math.log10(maxVal)));
            sentParams.put("max", maxVal);

            movesNamesArray = new JSONArray();
            if (app.getAppController().getOptions().isHoldemEnabled()) {
                movesNamesArray.put(OptionsController.GAME_TYPE.HOLDEM.ordinal());
            }
            if (app.getAppController().getOptions().isOmahaEnabled()) {
                movesNamesArray.put(OptionsController.GAME_TYPE.OMAHA.ordinal());
            }
            if (app.getAppController().getOptions().isStudEnabled()) {
                movesNamesArray.put(OptionsController.GAME_TYPE.STUD.ordinal());
            }
            if (app.getAppController().getOptions().isDrawEnabled()) {
                movesNamesArray.put(OptionsController.GAME_TYPE.DRAW.ordinal());
            }
            sentParams.put("type", movesNamesArray);

            movesNamesArray = new JSONArray();
            if (app.getAppController().getOptions().isSpeedNoFlop()) {
                movesNamesArray.put(false);
            }
            if (app.getAppController().getOptions().isSpeedFlop()) {
                movesNamesArray.put(true);
            }
            sentParams.put("fast", movesNamesArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        app.getConnection().send("lookup_start", sentParams);
    }

    /**
     * The three list handlers are cleared before "lookup_stop" is sent.
     */
    public void sendLookupStop() {
        app.getConnection().setGdxHandler("gl", null);
        app.getConnection().setGdxHandler("g", null);
        app.getConnection().setGdxHandler("gd", null);
        app.getConnection().sendCommand("lookup_stop");
    }

    /**
     * Moves id to the first position holding a row without crowns and shifts that block one place
     * right. Ids already before that position stay put, as does the list when no row lacks crowns.
     * For example, [A(2), B(0), C(0), D(4)] with D gives [A, D, B, C].
     */
    void moveToFront(long id) throws JSONException {
        if (orderedIds.length() > 1) {
            int firstNonCrownPosition = -1;
            for (int i = 0; i < orderedIds.length(); i++) {
                // Every id in orderedIds must have a row in rowsById at this point.
                if (rowsById.get(orderedIds.optLong(i)).getCrowns() <= 0) {
                    firstNonCrownPosition = i;
                    break;
                }
            }
            int curPosition = -1;
            for (int i = 0; i < orderedIds.length(); i++) {
                if (orderedIds.optLong(i) == id) {
                    curPosition = i;
                    break;
                }
            }
            //already among the games with crowns
            if (firstNonCrownPosition < 0 || curPosition < firstNonCrownPosition) {
                return;
            }
            for (int i = curPosition; i > firstNonCrownPosition; i--) {
                orderedIds.put(i, orderedIds.opt(i - 1));
            }
            orderedIds.put(firstNonCrownPosition, id);
        }
    }

    /**
     * Shows the divider under every row except the last child, skipping index 0, which is the
     * shutter. It ends by requesting a frame, which non-continuous rendering needs.
     */
    void updateRowStates() {
        Array<Actor> children = gameList.getChildren();
        children.ordered = false;
        if (children.size > 1) {
            for (int i = 1; i < children.size - 1; i++) {
                if ((children.get(i)).getClass().equals(TableSeatRow.class)) {
                    ((TableSeatRow) children.get(i)).setDividerVisible(true);
                }
            }
            if (children.get(children.size - 1).getClass().equals(TableSeatRow.class)) {
                ((TableSeatRow) children.get(children.size - 1)).setDividerVisible(false);
            }
        }
        Gdx.graphics.requestRendering();
    }

    /**
     * Copies orderedIds without the id, dropping every occurrence, and removes the row from the
     * map. The caller rebuilds the view.
     */
    void removeGame(long id) {
        JSONArray newOrderedIds = new JSONArray();
        for (int i = 0; i < orderedIds.length(); i++) {
            if (orderedIds.optLong(i) != id) {
                newOrderedIds.put(orderedIds.opt(i));
            }
        }
        orderedIds = newOrderedIds;
        rowsById.remove(id);
    }
}
