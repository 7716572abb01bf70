package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.poker.utils.GamePlace;

import app.log.BettingPanel;
import app.log.ChipStack;
import app.log.DimOverlay;
import app.log.LogPanel;
import app.log.RulesPanel;
import app.model.ShirtConfig;
import app.ui2.ScaledLabel;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TableScreen implements Screen {

    private static long lastTick;

    // models
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    ShirtConfig gameState;
    public GamePlace[] places;
    public long tableId = -1L;
    String currentCommand = "";
    JSONObject lastState = null;
    float[] compactX, compactY, wideX, wideY;

    // groups
    Group chatPanel, friendsPanel, alertGroup, alertContent;
    Group baseGroup, deckGroup, upperGroup, lowerGroup, infoGroup, lockOverlay, bonusAnchor;
    public Group rootGroup;

    // controls
    public Button menuButton;
    public RulesPanel actionPanel;
    public LogPanel logPanel;
    public BettingPanel actionPanel2;
    DimOverlay chatBar;

    Image chipImage;

    // table
    ChipStack dealerButton;

    // labels
    public ScaledLabel infoLabel;
    ScaledLabel potLabel, chipLabel, statusLabel;

    // coordinate system
    public float scale;
    float unitSize;

    // lists
    Table friendsTable, observerTable;
    ScrollPane friendsPane, historyScroll;

    // timers
    Timer.Task refreshTask;
    Timer timer;
    Timer timer2 = new Timer();

    boolean opened;
    boolean busy;

    // constants
    float cardWidthRatio = 0.5f;
    float animDuration = 0.4f;
    float fadeDuration = 0.5f;
    float endScale = 0.4f;

    Random random;

    /**
     * Applies one bet message: "p" is the seat id, "c" the running total that seat has put in this
     * round, "b" the amount shown on its label. Returns -1 for an unknown id, which makes every
     * places[] access below throw.
     */
    void applyBetUpdate(JSONObject msg, float delay) {
        int betIndex = findSeatIndex(msg.optInt("p"));
        // Chips are only drawn when the total is positive; a zero or missing "c" still updates the
        // label and pot below.
        if (msg.optLong("c") > 0) {
            float posX = places[betIndex].getContentY() + places[betIndex].getGroupWidth() * 1.1f;
            float posY = -places[betIndex].getGroupWidth() * 0.5f;
            // Seats 3 to 6 sit on the other side of the table, so their chip stack is placed
            // inward by one scale unit instead of beside the seat.
            if ((betIndex > 2) && (betIndex < 7)) {
                posX = places[betIndex].getContentY() - scale;
                posY = places[betIndex].getGroupWidth() * 0.5f + scale;
            }

            if (app.getSoundPlayer().soundEnabled) {
                app.getSoundPlayer().sounds.get(random.nextInt(3) + 1).play();
            }

            // A seat that already has chips only gets the difference added, so "c" must be
            // cumulative. For example, lastUpdate 200 and c 500 adds a stack worth 300. A smaller
            // "c" would give a negative difference.
            if (places[betIndex].lastUpdate > 0) {
                places[betIndex].dealerButton.addChips(app.splitChips(msg.optLong("c") - places[betIndex].lastUpdate),
                        msg.optLong("c") - places[betIndex].lastUpdate, places[betIndex].getGroupWidth() * 0.5f - scale * 0.3f * 0.5f, posY, delay);
            } else {
                // First bet of the round creates the stack and attaches it to the seat; later
                // messages reuse it through the branch above.
                places[betIndex].dealerButton = new ChipStack(places[betIndex].getWidth(), scale,
                        msg.optLong("c"), places[betIndex].getGroupWidth() * 0.5f - scale * 0.3f * 0.5f, posY, delay);
                places[betIndex].dealerButton.setPosition(0, posX);
                places[betIndex].addActor(places[betIndex].dealerButton);
            }
            // Stored after drawing, because the difference above needs the previous value.
            places[betIndex].lastUpdate = msg.optLong("c");
        }
        places[betIndex].currentBet = msg.optLong("b");
        places[betIndex].timerLabel.setText(app.formatCoins(msg.optLong("b")));
        places[betIndex].timerLabel.setVisible(true);
        // Update panel
        if (gameState.selectedIndex != -1) {
            // Recomputes the call amount for the local player; max1 is our own total, max2 the
            // highest total at the table, ours included.
            int myIndex2 = findSeatIndex(gameState.selectedIndex);

            long max1 = places[myIndex2].lastUpdate, max2 = max1;
            // Assumes exactly nine seats; places must hold nine entries.
            for (int i = 0; i < 9; i++) {
                if (places[i].myIndex != gameState.selectedIndex) {
                    if (places[i].lastUpdate > max2) max2 = places[i].lastUpdate;
                }
            }
            // Someone has bet more than us, so the call button needs a new amount.
            if (max2 > max1) {
                // Skips the update when the panel already shows our stake plus our total, and
                // resets a pre-checked call because the amount to call changed.
                if ((max2 > actionPanel2.currentBet) && (places[myIndex2].currentBet + max1 != actionPanel2.currentBet)) {
                    if (actionPanel2.callButton.isChecked()) {
                        actionPanel2.callButton.updateChecked(false);
                    }
                    // If the top bet exceeds what we have plus our total, the call is capped at
                    // currentBet + lastUpdate; otherwise the call matches max2. For example, max1
                    // 100, stake 300, max2 250 gives a call of 250.
                    if (max2 > max1 + places[myIndex2].currentBet) {
                        actionPanel2.callButton.setAmountText(app.formatCoins(places[myIndex2].currentBet + places[myIndex2].lastUpdate));
                        actionPanel2.currentBet = places[myIndex2].currentBet + places[myIndex2].lastUpdate;
                    } else {
                        actionPanel2.callButton.setAmountText(app.formatCoins(max2));
                        actionPanel2.currentBet = max2;
                    }
                }
            } else {
                // Nobody is above us, so there is nothing to call and the amount is cleared. max2
                // can never be below max1, since it starts at max1.
                if (max2 == max1) {
                    actionPanel2.callButton.setAmountText("");
                    actionPanel2.currentBet = 0;
                }
            }

            // The buttons are only refreshed when the message carries no key equal to our own seat
            // id.
            if (!msg.has("" + gameState.selectedIndex)) {
                actionPanel2.updateButtons(gameState.hoverIndex);
            }
        }
        // The pot is every seat's total for this round plus the stack already in the middle, if
        // one exists.
        long totalBets = 0;
        for (int ij = 0; ij < 9; ij++) {
            totalBets += places[ij].lastUpdate;
        }
        if (dealerButton != null) {
            totalBets += dealerButton.total;
        }
        if (totalBets > 0) {
            potLabel.setText(app.getLocalizer().get("Pot") + ": " + app.formatCoins(totalBets));
            potLabel.setVisible(true);
        } else {
            potLabel.setVisible(false);
        }

    }

    /**
     * The invite popup is built once and then only shown again, so the friend list is not rebuilt
     * on every open.
     */
    public void showInviteOverlay() {
        if (chatPanel != null) {
            chatPanel.setVisible(true);
            return;
        }
        chatPanel = new Group();
        chatPanel.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        friendsPanel = new Group();
        chatPanel.setName("inviteGroup");
        // Create blank background for popups
        Image screen = new Image(app.getAppController().getAtlas().findRegion("overlay_smilie"));
        // The panel is sized to 0.9 of the unit size, keeping the image's aspect ratio, then
        // shrunk by ks if it would not fit above half a button height.
        screen.setSize(app.getAppController().getUnitSize() * 0.9f, app.getAppController().getUnitSize() * 0.9f * screen.getHeight() / screen.getWidth());
        float ks = 1;
        if (screen.getHeight() > app.getAppController().getUnitSize() * 0.98f - actionPanel2.getButtonHeight() * 0.5f) {
            ks = (app.getAppController().getUnitSize() * 0.98f - actionPanel2.getButtonHeight() * 0.5f) / screen.getHeight();
        }
        screen.setSize(screen.getWidth() * ks, screen.getHeight() * ks);
        screen.setPosition((app.getAppController().getScreenWidth() - screen.getWidth()) * 0.5f, (app.getAppController().getScreenHeight() - screen.getHeight()) * 0.5f);
        // The outer group takes the screen position and the image is reset to 0,0 inside it, so
        // children are placed relative to the panel.
        friendsPanel.setBounds(screen.getX(), screen.getY(), screen.getWidth(), screen.getHeight());
        screen.setPosition(0, 0);
        friendsPanel.addActor(screen);
        // Create close button
        Drawable cancel = new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("round_button_cancel"));
        Drawable red = new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("red circle"));
        final Image closeButton = new Image(cancel);
        // The close button's size and offset are fixed fractions of the panel width and height, so
        // they follow the ks scaling.
        closeButton.setSize(friendsPanel.getWidth() * 0.08169935f, friendsPanel.getWidth() * 0.08196721f);
        closeButton.setPosition(friendsPanel.getWidth() * 0.07540984f, friendsPanel.getHeight() - friendsPanel.getHeight() * 0.042075735f - closeButton.getHeight());
        // Swaps to the pressed image while touched; touchDown must return true or touchUp is never
        // delivered.
        closeButton.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                closeButton.setDrawable(red);
                return true;
            }

            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                closeButton.setDrawable(cancel);
            }
        });
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().click.play();
                }
                chatPanel.setVisible(false);
            }
        });
        friendsPanel.addActor(closeButton);
        // Create table for friends
        friendsTable = new Table();
        friendsPane = new ScrollPane(friendsTable);
        friendsPane.setSmoothScrolling(true);
        friendsPane.setScrollingDisabled(true, false);
        friendsPane.setName("friendsPane");
        friendsTable.setName("friendsTable");
        friendsPane.setSize(screen.getWidth() * 0.86f, screen.getHeight() * 0.75f);
        friendsPane.setPosition(screen.getX() + screen.getWidth() * 0.07f, screen.getY() + screen.getHeight() * 0.1f);
        friendsTable.setSize(screen.getWidth() * 0.86f, screen.getHeight() * 0.75f);
        friendsTable.top();
        friendsPanel.addActor(friendsPane);
        screen.setName("inviteOverlay");
        chatPanel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Closes when a tap lands outside the panel. Gdx.input Y grows downward, so it is
                // flipped against the screen height before comparing with stage coordinates.
                if ((Gdx.input.getX() < friendsPanel.getX()) || (Gdx.input.getX() > friendsPanel.getRight())
                        || (app.getAppController().getScreenHeight() - Gdx.input.getY() < friendsPanel.getY()) || (app.getAppController().getScreenHeight() - Gdx.input.getY() > friendsPanel.getTop())) {
                    chatPanel.setVisible(false);
                }
            }
        });
        chatPanel.addActor(friendsPanel);
        app.topStage.addActor(chatPanel);
        // The list is requested from the server only once, and only for an authorized user; in
        // every other case the entries already held are shown.
        if ((!app.friendsScreen.listLoaded)
                && (app.getConnection().userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED))) {
            app.getConnection().sendCommand("friend_list");
            app.friendsScreen.listLoaded = true;
        } else {
            populateFriends();
        }
    }

    /**
     * Same layout as the invite popup; closing it in either way also clears the observer rows, so
     * they are filled again on the next open.
     */
    public void showObserverOverlay() {
        if (alertGroup != null) {
            alertGroup.setVisible(true);
            return;
        }
        alertGroup = new Group();
        alertGroup.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        alertContent = new Group();
        alertGroup.setName("obsGroup");
        // Create blank background for popups
        Image screen = new Image(app.getAppController().getAtlas().findRegion("overlay_smilie"));
        screen.setSize(app.getAppController().getUnitSize() * 0.9f, app.getAppController().getUnitSize() * 0.9f * screen.getHeight() / screen.getWidth());
        float ks = 1;
        if (screen.getHeight() > app.getAppController().getUnitSize() * 0.98f - actionPanel2.getButtonHeight() * 0.5f) {
            ks = (app.getAppController().getUnitSize() * 0.98f - actionPanel2.getButtonHeight() * 0.5f) / screen.getHeight();
        }
        screen.setSize(screen.getWidth() * ks, screen.getHeight() * ks);
        screen.setPosition((app.getAppController().getScreenWidth() - screen.getWidth()) * 0.5f, (app.getAppController().getScreenHeight() - screen.getHeight()) * 0.5f);
        alertContent.setBounds(screen.getX(), screen.getY(), screen.getWidth(), screen.getHeight());
        screen.setPosition(0, 0);
        alertContent.addActor(screen);
        // Create close button
        Drawable cancel = new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("round_button_cancel"));
        Drawable red = new TextureRegionDrawable(app.getAppController().getAtlas().findRegion("red circle"));
        final Image closeButton = new Image(cancel);
        closeButton.setSize(alertContent.getWidth() * 0.08169935f, alertContent.getWidth() * 0.08196721f);
        closeButton.setPosition(alertContent.getWidth() * 0.07540984f, alertContent.getHeight() - alertContent.getHeight() * 0.042075735f - closeButton.getHeight());
        closeButton.addListener(new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                closeButton.setDrawable(red);
                return true;
            }

            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                closeButton.setDrawable(cancel);
            }
        });
        closeButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().click.play();
                }
                alertGroup.setVisible(false);
                if (observerTable != null) observerTable.clear();
            }
        });
        alertContent.addActor(closeButton);
        // Create table for observers
        observerTable = new Table();
        historyScroll = new ScrollPane(observerTable);
        historyScroll.setSmoothScrolling(true);
        historyScroll.setScrollingDisabled(true, false);
        historyScroll.setName("obsPane");
        observerTable.setName("obsTable");
        historyScroll.setSize(screen.getWidth() * 0.86f, screen.getHeight() * 0.75f);
        historyScroll.setPosition(screen.getX() + screen.getWidth() * 0.07f, screen.getY() + screen.getHeight() * 0.1f);
        observerTable.setSize(screen.getWidth() * 0.86f, screen.getHeight() * 0.75f);
        observerTable.top();
        alertContent.addActor(historyScroll);
        screen.setName("obsOverlay");
        alertGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if ((Gdx.input.getX() < alertContent.getX()) || (Gdx.input.getX() > alertContent.getRight())
                        || (app.getAppController().getScreenHeight() - Gdx.input.getY() < alertContent.getY()) ||
                        (app.getAppController().getScreenHeight() - Gdx.input.getY() > alertContent.getTop())) {
                    alertGroup.setVisible(false);
                    if (observerTable != null) observerTable.clear();
                }
            }
        });
        alertGroup.addActor(alertContent);
        app.topStage.addActor(alertGroup);
    }

    /**
     * Raises the overlay controls above the table actors. A z-index past the child count puts the
     * actor last, so the order of the calls below decides which ends on top.
     */
    public void bringToFront() {
        menuButton.setZIndex(1000);

        chipImage.setZIndex(1000);
        // menuButton, chipImage and chipLabel have no null check and must already exist when this
        // runs.
        chipLabel.setZIndex(1000);

        if (actionPanel != null) actionPanel.setZIndex(1000);
        if (logPanel != null) logPanel.setZIndex(1000);

        if (chatPanel != null) chatPanel.setZIndex(1000);
        if (alertGroup != null) alertGroup.setZIndex(1000);

        if (rootGroup != null) rootGroup.setZIndex(1000);

        if (actionPanel2 != null) {
            actionPanel2.setZIndex(1000);
            if (actionPanel2.raisePanel != null) {
                actionPanel2.raisePanel.setZIndex(1000);
            }
        }


        if (chatBar != null) {
            chatBar.setZIndex(1000);
        }


        if (app.getAppController().getProfileDialog().isVisible())
            app.getAppController().getProfileDialog().setZIndex(1000);

        if (app.layoutListener != null) app.layoutListener.setZIndex(1000);

        if (app.noticeBanner != null) app.noticeBanner.setZIndex(1000);

    }

    /**
     * In wide layout the deck is centred in the space left beside the action panel, shifted past
     * the panel when it is in action-button mode. Otherwise it is centred on the whole width. It
     * is always top-aligned.
     */
    void layoutControls(float sw, float sh) {
        if (app.getDialogs().isWideLayout()) {
            if (actionPanel2.isActionButtonMode()) {
                deckGroup.setPosition(actionPanel2.getRight() +
                                (sw - actionPanel2.getWidth() - deckGroup.getWidth()) * 0.5f,
                        sh - deckGroup.getHeight());
            } else {
                deckGroup.setPosition((sw - actionPanel2.getWidth() - deckGroup.getWidth()) * 0.5f, sh - deckGroup.getHeight());
            }
        } else {
            // Всегда по центру
            deckGroup.setPosition((sw - deckGroup.getWidth()) * 0.5f, sh - deckGroup.getHeight());
        }
        // Must run after the deck is placed, because it reads deckGroup's final right edge and Y.
        lockOverlay.setPosition(deckGroup.getRight() + deckGroup.getWidth() / 3.0f, deckGroup.getY() + bonusAnchor.getY());
    }

    /**
     * Seat positions come from precomputed per-layout tables; each array needs nine entries.
     */
    void layoutSeats() {
        if (app.getDialogs().isWideLayout()) {
            for (int i = 0; i < 9; i++) {
                places[i].setPosition(wideX[i], wideY[i]);
            }
        } else {
            for (int i = 0; i < 9; i++) {
                places[i].setPosition(compactX[i], compactY[i]);
            }
        }
    }

    void layoutSmiles(float sw, float sh) {
        rootGroup.setSize(sw, sh);
        infoGroup.setPosition((sw - infoGroup.getWidth()) * 0.5f, actionPanel2.getButtonHeight());
        // On landscape screens the info group is centred vertically instead of sitting at button
        // height.
        if (sw > sh) {
            infoGroup.setY((sh - infoGroup.getHeight()) * 0.5f);
        }
    }

    void showSeats() {
        for (int i = 0; i < 9; i++) {
            places[i].setVisible(true);
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * The click only counts inside the seat's avatar bounds, so taps on chips or labels around it
     * are ignored.
     */
    ClickListener createSeatListener(final int i) {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if ((x >= places[i].avatar.getX()) && (x <= places[i].avatar.getRight())
                        && (y >= places[i].avatar.getY()) && (y <= places[i].avatar.getTop())) {
                    if (places[i].placeType.equals(GamePlace.PLACE_TYPE.EMPTY)) {
                        // Empty place: ask the server to sit here
                        if (gameState.selectedIndex == -1) {
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().click.play();
                            }

                            JSONObject msg = new JSONObject();
                            try {
                                msg.put("id", places[i].myIndex);
                                app.getConnection().send("player_sit", msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (places[i].placeType.equals(GamePlace.PLACE_TYPE.PLAYER)) {
                        if (app.getSoundPlayer().soundEnabled) {
                            app.getSoundPlayer().click.play();
                        }
                        // The dialog is added to the top stage again on each open so it shows
                        // above the popups.
                        app.getAppController().getProfileDialog().showUser(places[i].userData.optLong("id"), places[i].userData.optString("name"));
                        app.topStage.addActor(app.getAppController().getProfileDialog());
                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("id", places[i].userData.optLong("id"));
                            app.getConnection().send("get_user_info", msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (places[i].placeType.equals(GamePlace.PLACE_TYPE.MY)) {
                        if (app.getAppController().getSettings().getBoolean("Show smiles", true)) {
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().click.play();
                            }
                            rootGroup.setVisible(true);
                        }
                    }
                }
            }
        };
    }

    /**
     * Remaps 0–24 so that 0–4 become 16–20, 9/14/19/24 become 21–24, and the rest run down from
     * 0–15; for example 10 gives 4. Anything else returns 0, the same as input 5.
     */
    int mapSeatIndex(int seats) {
        return seats > -1 && seats < 5 ? seats + 16
                : seats == 9 ? 21
                : seats == 14 ? 22
                : seats == 19 ? 23
                : seats == 24 ? 24
                : seats > 4 && seats < 9 ? seats - 5
                : seats > 9 && seats < 14 ? seats - 6
                : seats > 14 && seats < 19 ? seats - 7
                : seats > 19 && seats < 24 ? seats - 8
                : 0;
    }

    /**
     * Converts a server seat id into a places index, or -1 when no seat has that id.
     */
    public int findSeatIndex(int playerId) {
        for (int i = 0; i < 9; i++) if (places[i].myIndex == playerId) return i;
        return -1;
    }

    @Override
    public void pause() {

    }

    void hideSeats() {
        for (int i = 0; i < 9; i++) {
            places[i].setVisible(false);
        }
    }

    @Override
    public void resume() {

    }

}
