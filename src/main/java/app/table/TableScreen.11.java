package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.poker.utils.GamePlace;

import app.log.BettingPanel;
import app.log.LogPanel;
import app.log.RulesPanel;
import app.model.ShirtConfig;
import app.ui2.ConfirmCallback;
import app.ui2.ScaledLabel;

import net.MessageHandler;

import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Poker table screen.
public class TableScreen implements Screen {

    private static long lastTick;

    public long tableId = -1;
    public Button actionButton, callButton, menuButton;
    public RulesPanel actionPanel;
    public LogPanel logPanel;
    public ScaledLabel captionLabel, bettingPanel;
    ScaledLabel flashLabel;
    Table friendsTable;
    ScrollPane friendsPane;


    boolean dealing;
    ShirtConfig gameState;

    public float scale;
    Image background;
    Group slotGroup;

    boolean alwaysShowShirt;

    public BettingPanel actionPanel2;
    ScaledLabel potLabel;
    Group deckGroup;

    float animDelay;
    Image chipImage;
    ScaledLabel chipLabel;
    Group bonus50Group;
    Group actionGroup;
    Group infoGroup;
    ScaledLabel chipBankB;

    Group bonusAnchor;
    Random random;

    float cardSize;

    float delay;
    Timer actionTimer;

    boolean busy;
    Timer.Task refreshTask;

    Image highlight;

    public float cardOffset = 0.45f;

    public GamePlace[] places;

    String currentCommand = "";
    JSONObject lastState = null;
    float animDuration = 0.4f;
    float fadeDuration = 0.5f;
    float endScale = 0.4f;

    float duration = 3;
    float fadeDuration2 = 0.5f;

    boolean actionLocked = false;

    // Chip update: animates it, then frees the command queue after endScale seconds.
    MessageHandler chipUpdateHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            // Holds the command queue so no later command runs while the chip animation plays;
            // refreshTask clears busy after endScale seconds.
            busy = true;
            applyBetUpdate(params, endScale);
            // Clears any earlier pending refresh so busy is released only once, by the refresh
            // scheduled for this update.
            timer.clear();
            timer.scheduleTask(refreshTask, endScale);
        }
    },

    dealHandler = new DealCallback(this),

    // Single table card: logs it and shows it.
    cardHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            // busy is set here and not cleared in this method, so the queue stays held until
            // dealCard or a later task clears it.
            busy = true;
            int card = params.optInt("card");
            JSONArray array = new JSONArray();
            array.put(card);
            // The table card is logged as a one-element array under the "Table" label with index
            // -1, in the same form the log takes for a hand of several cards.
            logPanel.addEntry("Table", -1, "", array, null);
            dealCard(params);
        }
    };

    JSONArray
            cardsTop = new JSONArray(), cardsBottom = new JSONArray();

    // Highlights the best combination if the player enabled it in the settings.
    MessageHandler comboHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            // This handler runs synchronously, so busy is cleared before it returns and the next
            // queued command can run on the next tick.
            busy = true;
            // The preference defaults to true, so the combo is highlighted unless the player has
            // turned it off.
            if (app.getAppController().getPreferences().getBoolean("highlightCombo", true)) {
                applyUpdate(params);
            }
            busy = false;
        }
    };

    // Player came back online.
    public MessageHandler foldHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            busy = true;
            // findSeatIndex is given the "p" value, or 0 when that key is absent; the result
            // indexes places directly.
            int i = findSeatIndex(params.optInt("p"));
            places[i].setDisconnectVisible(false);
            busy = false;
        }
    };

    // Player went offline.
    public MessageHandler onPlaceTurn = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            busy = true;
            int i = findSeatIndex(params.optInt("p"));
            places[i].setDisconnectVisible(true);
            busy = false;
        }
    };

    public MessageHandler observerListHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            busy = true;
            populateObservers(params);
            busy = false;
        }
    };

    boolean gameStarted = false;

    /**
     * Resolved when the screen object is built, so Gdx.app must already be running by then.
     */
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    /**
     * This timer is used only for refreshTask, apart from actionTimer, so clearing it never stops
     * command polling.
     */
    Timer timer = new Timer();

    @Override
    public void show() {
        try {
            // Frames are drawn only on request from here on; code that changes the display has to
            // call requestRendering, as refreshTask does.
            Gdx.graphics.setContinuousRendering(false);
            Gdx.graphics.requestRendering();

            app.getDialogs().setInGame(true);
            app.getDialogs().setTableVisible(true);
            random = new Random();
            alwaysShowShirt = app.getAppController().getPreferences().getBoolean("Always my shirt", false);


            // The stage and everything on it are built only once; on later calls to show, only the
            // layers, listeners and input processor below are set up again.
            if (app.topStage == null) {
                dealing = true;
                timer.clear();

                // Commands still queued from an earlier session are dropped before the handlers
                // for this table are registered.
                app.getConnection().inbox.clear();

                // Releases the command queue and asks for one frame; handlers schedule it after
                // their animations end.
                refreshTask = new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.graphics.requestRendering();
                        busy = false;
                    }
                };

                app.topStage = new Stage(new ScreenViewport()) {
                    // Back key: leaves the table at once, or asks for a second press before surrendering.
                    @Override
                    public boolean keyDown(int keyCode) {
                        if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                            app.exitApp();
                            app.serverName = app.getNetworkClient().serverName;
                            // While dealing is true, the back key leaves at once. Otherwise it
                            // asks for a second press before surrendering.
                            if (dealing) {
                                JSONObject object = new JSONObject();
                                // A game id (startTime above -1) takes priority over the table id;
                                // only the table branch resets tableId afterwards.
                                if (gameState.startTime > -1) {
                                    try {
                                        object.put("id", gameState.startTime);
                                        app.getConnection().send("leave", object);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else if (tableId > -1){
                                    try {
                                        object.put("id", tableId);
                                        app.getConnection().send("leave", object);
                                        tableId = -1;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The stored game and seat are set to -1 so that the game is not
                                // taken up again on the next start.
                                app.getAppController().getPreferences().putLong("currentGame", -1);
                                app.getAppController().getPreferences().putInteger("currentPosition", -1);
                                app.getAppController().getPreferences().flush();
                                app.getDialogs().setInGame(false);
                                app.getDialogs().onLeftTable();

                                app.setScreen(app.gameListScreen);
                            } else {
                                // A second back press within 2000 ms of the previous one
                                // surrenders. A single press only shows the hint toast.
                                if (lastTick + 2000 > System.currentTimeMillis()) {

                                    // While the connection is up, the server is told to surrender.
                                    // Without a connection, the player is asked to confirm before
                                    // leaving on this side only.
                                    if (app.getConnection().connectionStatus != JsonIpServerConnector.CONNECTION_STATUS.DISCONNECTED) {
                                        app.getConnection().sendCommand("surrender");
                                    } else {
                                        app.getDialogs().showConfirm(new ConfirmCallback() {
                                            @Override
                                            public void onConfirm() {
                                                // The screen change is posted to the render thread
                                                // instead of being done from inside the dialog
                                                // callback.
                                                Gdx.app.postRunnable(new Runnable() {
                                                                         @Override
                                                                         public void run() {
                                                                             app.getAppController().getPreferences().putLong("currentGame", -1);
                                                                             app.getAppController().getPreferences().putInteger("currentPosition", -1);
                                                                             app.getAppController().getPreferences().flush();
                                                                             app.getDialogs().setInGame(false);
                                                                             app.getDialogs().onLeftTable();

                                                                             app.setScreen(app.gameListScreen);
                                                                         }
                                                                     }
                                                );
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        }, app.getLocalizer().translate("The connection was lost"), app.getLocalizer().translate("Yes"), app.getLocalizer().translate("No"), true);
                                    }
                                } else {
                                    app.getDialogs().showToast(app.getLocalizer().translate("Press once again to stand up"), false);

                                }
                                // Set on every press, including the confirming one, so a third
                                // quick press counts as a second press again.
                                lastTick = System.currentTimeMillis();
                            }
                        }
                        // The key is still passed on to the stage, so actors with keyboard focus
                        // also receive it.
                        return super.keyDown(keyCode);
                    }
                };

                gameState = new ShirtConfig();

                // scaleX and scaleY hold the ordinals of the game type and limit, not scale
                // factors; the panel built next reads this state.
                gameState.scaleX = OptionsController.GAME_TYPE.HOLDEM.ordinal();
                gameState.scaleY = OptionsController.GAME_LIMITS.LIMIT.ordinal();
                gameState.enabled = false;
                try {
                    actionPanel2 = new BettingPanel(gameState);
                    actionPanel2.setVisible(false);
                    buildSlots();


                    potLabel = new ScaledLabel(app.getLocalizer().translate("Pot") + ": 0", app.getAppController().getDefaultFont(), 0.15f, Touchable.disabled,
                            app.getAppController().getBaseWidth() * 0.4f, app.getAppController().getBaseHeight() * 0.02f, Align.center,
                            (app.getAppController().getStageWidth() - app.getAppController().getBaseWidth() * 0.4f) * 0.5f, slotGroup.getTop() + app.getAppController().getBaseHeight() * 0.03f);
                    potLabel.setVisible(false);
                    app.topStage.addActor(potLabel);

                    // Fits five cards across the base width, with a 15% margin. Example: base
                    // width 1000 and delay 0 give 1000/5*0.85 = 170.
                    cardSize = (app.getAppController().getBaseWidth() - 2 * delay) / 5.0f * 0.85f;

                    // The size is capped so that nine card heights, less 10%, fit in the height
                    // left over after the betting buttons and margins.
                    if (cardSize > (app.getAppController().getBaseHeight() - actionPanel2.getButtonHeight() - 2 * delay) * 0.9f / 9)
                        cardSize = (app.getAppController().getBaseHeight() - actionPanel2.getButtonHeight() - 2 * delay) * 0.9f / 9;
                    buildLayout();
                    // Depends on buildLayout having created deckGroup.
                    scale = deckGroup.getWidth() * 0.8f;
                    createPlaces();
                    hideSeats();
                    bettingPanel = new ScaledLabel("error", app.getAppController().getShadowFont(), 0.3f, Touchable.disabled,
                            app.getAppController().getBaseWidth(), app.getAppController().getBaseWidth() * 0.2f, Align.center,
                            3, slotGroup.getY() - app.getAppController().getBaseWidth() * 0.2f - 3);
                    bettingPanel.setWrap(true);
                    bettingPanel.setTouchable(Touchable.disabled);
                    bettingPanel.setVisible(false);
                    app.topStage.addActor(bettingPanel);

                    captionLabel = new ScaledLabel("error", app.getAppController().getMessageFont(), 0.3f, Touchable.disabled,
                            app.getAppController().getBaseWidth(), app.getAppController().getBaseWidth() * 0.2f, Align.center, 0,
                            slotGroup.getY() - app.getAppController().getBaseWidth() * 0.2f);
                    captionLabel.setWrap(true);
                    captionLabel.setTouchable(Touchable.disabled);
                    captionLabel.setVisible(false);
                    app.topStage.addActor(captionLabel);
                    flashLabel = new ScaledLabel(app.getLocalizer().translate("Your turn"), app.getAppController().getHighlightFont(), 0.3f, Touchable.disabled,
                            app.getAppController().getBaseWidth(), app.getAppController().getBaseWidth() * 0.2f, Align.center, 0,
                            slotGroup.getY() - app.getAppController().getBaseWidth() * 0.2f);
                    flashLabel.setWrap(true);
                    flashLabel.setVisible(false);
                    app.topStage.addActor(flashLabel);

                    highlight = new Image(app.getAppController().getGameAtlas().findRegion("dealer"));
                    // The dealer marker is centred on the lower-left corner of the first seat's
                    // avatar and is 40% of the avatar's size.
                    highlight.setBounds(
                            places[0].getGroupX() + places[0].avatar.getX() - places[0].avatar.getWidth() * 0.2f,
                            places[0].getContentY() - places[0].avatar.getHeight() * 0.2f,
                            places[0].avatar.getWidth() * 0.4f,
                            places[0].avatar.getHeight() * 0.4f
                    );
                    highlight.setVisible(false);
                    places[0].addActor(highlight);

                    actionPanel = new RulesPanel();

                    actionButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_help_1_")), new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_help_2_")));
                    actionButton.setBounds(0,
                            actionPanel2.getTop(),
                            actionPanel2.getButtonHeight() * 0.7f * actionButton.getWidth() / actionButton.getHeight(),
                            actionPanel2.getButtonHeight() * 0.7f
                    );
                    actionButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (app.getSoundPlayer().soundOn) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            actionPanel.animateIn();
                        }
                    });
                    actionButton.setVisible(false);
                    app.topStage.addActor(actionButton);
                    // Keeps the button low in the stage's draw order, below actors with a higher
                    // index.
                    actionButton.setZIndex(2);

                    actionPanel.relayout(app.getAppController().getStageWidth(), app.getAppController().getStageHeight());
                    app.topStage.addActor(actionPanel);

                    chipBankB = new ScaledLabel(app.getLocalizer().translate("Tap to sit"), app.getAppController().getDefaultFont(), 0.12f, Touchable.disabled,
                            app.getAppController().getStageWidth() * 0.6f, 0,
                            Align.center,
                            app.getAppController().getStageWidth() * 0.2f, actionButton.getY());
                    chipBankB.setWrap(true);
                    chipBankB.setVisible(false);
                    app.topStage.addActor(chipBankB);
                    logPanel = new LogPanel();

                    callButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_log_1_")), new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_log_2_")));
                    callButton.setBounds(app.getAppController().getStageWidth() - actionPanel2.getButtonHeight() * 0.7f * callButton.getWidth() / callButton.getHeight(),
                            actionPanel2.getTop(),
                            actionPanel2.getButtonHeight() * 0.7f * callButton.getWidth() / callButton.getHeight(),
                            actionPanel2.getButtonHeight() * 0.7f
                    );
                    callButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (app.getSoundPlayer().soundOn) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            logPanel.slideIn();
                        }
                    });
                    callButton.setVisible(false);
                    app.topStage.addActor(callButton);
                    callButton.setZIndex(2);

                    actionPanel.relayout(app.getAppController().getStageWidth(), app.getAppController().getStageHeight());
                    app.topStage.addActor(logPanel);
                    // In action-button mode the log and help buttons change sides, and both panels
                    // open from the other side.
                    if (actionPanel2.isActionButtonMode()) {
                        callButton.setPosition(0, actionPanel2.getTop());
                        actionButton.setPosition(app.getAppController().getStageWidth() - actionButton.getWidth(), actionPanel2.getTop());
                        actionPanel.toggleSide();
                        logPanel.toggleSide();
                    }

                    menuButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_invite_1_")), new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_invite_2_")));
                    menuButton.setBounds(app.getAppController().getStageWidth() - actionPanel2.getButtonHeight() * 0.7f * menuButton.getWidth() / menuButton.getHeight(),
                            app.getAppController().getStageHeight() - actionPanel2.getButtonHeight() * 0.7f,
                            actionPanel2.getButtonHeight() * 0.7f * menuButton.getWidth() / menuButton.getHeight(),
                            actionPanel2.getButtonHeight() * 0.7f
                    );
                    menuButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (app.getSoundPlayer().soundOn) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            app.gameScreen.showInvite();
                        }
                    });
                    menuButton.setVisible(false);
                    app.topStage.addActor(menuButton);
                    // This raises callButton a second time and does not affect menuButton.
                    callButton.setZIndex(2);
                    chipImage = new Image(app.getAppController().getUiAtlas().findRegion("observer"));
                    // The observer icon is sized from animDelay, not from the button height,
                    // keeping the aspect ratio of its region.
                    chipImage.setBounds(
                            app.getAppController().getStageWidth() - animDelay * chipImage.getWidth() / chipImage.getHeight() - menuButton.getWidth(), menuButton.getY(),
                            animDelay * 0.8f * chipImage.getWidth() / chipImage.getHeight(), animDelay * 0.8f);
                    if (!actionPanel2.isActionButtonMode()) {
                        chipImage.setX(actionPanel2.getX() - menuButton.getWidth() - chipImage.getWidth());
                    }
                    chipImage.setVisible(false);
                    chipImage.addListener(new InputListener() {
                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            // Tapping the icon or the count asks the server for the observer list;
                            // the reply comes through the obs_list handler.
                            app.getConnection().sendCommand("get_obs");
                            if (app.getSoundPlayer().soundOn) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            showObserverOverlay();
                            return true;
                        }
                    });

                    app.topStage.addActor(chipImage);
                    chipLabel = new ScaledLabel("0", app.getAppController().getDefaultFont(), 0.18f, Touchable.disabled,
                            chipImage.getWidth(), 0, Align.center,
                            chipImage.getX(), chipImage.getY() - chipImage.getHeight());
                    chipLabel.setPosition(chipImage.getX(), chipImage.getY() - chipImage.getHeight());
                    chipLabel.setVisible(false);
                    chipLabel.addListener(new InputListener() {
                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            app.getConnection().sendCommand("get_obs");
                            if (app.getSoundPlayer().soundOn) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            showObserverOverlay();
                            return true;
                        }
                    });
                    app.topStage.addActor(chipLabel);
                    bonus50Group = new Group();
                    Image star = new Image(app.getAppController().getGameAtlas().findRegion("star"));
                    star.setSize(bonusAnchor.getHeight(), bonusAnchor.getHeight());
                    // Both bonus badges share the same anchor and size; which one shows depends on
                    // the bonus level.
                    bonus50Group.setSize(chipImage.getWidth() + app.getAppController().getBaseWidth() * 0.3f, star.getHeight());
                    bonus50Group.setPosition(deckGroup.getX() +
                            bonusAnchor.getX() - bonus50Group.getWidth(),
                            deckGroup.getY() + bonusAnchor.getY());
                    star.setPosition(bonus50Group.getWidth() - star.getWidth()  * 1.1f, 0);
                    bonus50Group.addActor(star);

                    ScaledLabel bonus50Label = new ScaledLabel("+50%", app.getAppController().getDefaultFont(), 0.15f, Touchable.disabled,
                            app.getAppController().getBaseWidth() * 0.3f, star.getHeight(), Align.right,
                            star.getX() - app.getAppController().getBaseWidth() * 0.3f, star.getY());
                    bonus50Group.addActor(bonus50Label);
                    bonus50Group.setVisible(false);
                    app.topStage.addActor(bonus50Group);
                    actionGroup = new Group();
                    star = new Image(app.getAppController().getGameAtlas().findRegion("star"));
                    star.setSize(bonusAnchor.getHeight(), bonusAnchor.getHeight());
                    actionGroup.setSize(chipImage.getWidth() + app.getAppController().getBaseWidth() * 0.3f, star.getHeight());
                    actionGroup.setPosition(deckGroup.getX() +
                            bonusAnchor.getX() - actionGroup.getWidth(),
                            deckGroup.getY() + bonusAnchor.getY());
                    star.setPosition(actionGroup.getWidth() - star.getWidth() * 1.1f, 0);
                    actionGroup.addActor(star);

                    bonus50Label = new ScaledLabel("+100%", app.getAppController().getDefaultFont(), 0.15f, Touchable.disabled,
                            app.getAppController().getBaseWidth() * 0.3f, star.getHeight(), Align.right,
                            star.getX() - app.getAppController().getBaseWidth() * 0.3f, star.getY());
                    actionGroup.addActor(bonus50Label);
                    actionGroup.setVisible(false);
                    app.topStage.addActor(actionGroup);
                    app.topStage.addActor(actionPanel2);

                    cardsTop = new JSONArray();
                    cardsBottom = new JSONArray();
                    buildSmilePopup();
                    loadSmileys();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                app.topStage.addActor(app.layoutListener);
                background = new Image(app.getAppController().getGameAtlas().findRegion("progress"));
                background.setBounds(
                        (app.getAppController().getStageWidth() - app.getAppController().getBaseWidth() * 0.1f) * 0.5f,
                        (app.getAppController().getStageHeight() - app.getAppController().getBaseWidth() * 0.1f) * 0.5f,
                        + app.getAppController().getBaseWidth() * 0.1f,
                        + app.getAppController().getBaseWidth() * 0.1f);

                app.topStage.addActor(background);
                background.setOrigin(background.getWidth() * 0.5f, background.getHeight() * 0.5f);
                // The loading spinner turns 360 degrees per second for 1200 seconds, which keeps
                // it spinning until it is removed.
                background.addAction(Actions.rotateTo(360 * 1200, 1200));
                app.getConnection().setQueueHandler("game", onGameJoin);
                app.getConnection().setQueueHandler("game_public", onPasswordReset);
                app.getConnection().setQueueHandler("player_pos", onSeatChanged);
                app.getConnection().setQueueHandler("p", onPlayerUpdate);
                app.getConnection().setQueueHandler("obs", onPotUpdate);
                app.getConnection().setQueueHandler("d", onDealerMove);
                app.getConnection().setQueueHandler("mode", actionHandler);
                app.getConnection().setQueueHandler("table", cardsHandler);
                app.getConnection().setQueueHandler("bank", potHandler);
                app.getConnection().setQueueHandler("hand", seatTurnHandler);
                app.getConnection().setQueueHandler("rs", limitHandler);
                app.getConnection().setQueueHandler("game_reset", newHandHandler);

                // Both of these commands are handled by the same handler, as are chip and bchip
                // below.
                app.getConnection().setQueueHandler("order", onDealOrder);
                app.getConnection().setQueueHandler("dorder", onDealOrder);
                app.getConnection().setQueueHandler("chip", chipUpdateHandler);
                app.getConnection().setQueueHandler("bchip", chipUpdateHandler);
                app.getConnection().setQueueHandler("deal", dealHandler);
                app.getConnection().setQueueHandler("t", cardHandler);
                app.getConnection().setQueueHandler("clh", onPotCollect);
                app.getConnection().setQueueHandler("clc", onPendingFlush);
                app.getConnection().setQueueHandler("win", onWinnersShown);
                app.getConnection().setQueueHandler("combo", comboHandler);
                app.getConnection().setQueueHandler("buyin_show", onOverlayShow);
                app.getConnection().setQueueHandler("buyin_hide", onOverlayHide);
                // smile and obs_list go through setGdxHandler rather than the queue, so they do
                // not wait for busy animations.
                app.getConnection().setGdxHandler("smile", onSmile);
                app.getConnection().setQueueHandler("rcd", cardsDealtHandler);
                app.getConnection().setQueueHandler("p_off", onPlaceTurn);
                app.getConnection().setQueueHandler("p_on", foldHandler);
                app.getConnection().setGdxHandler("obs_list", observerListHandler);
                app.getConnection().setQueueHandler("restore", stateHandler);
                // The queue starts out free, so the first command can run one second after set-up,
                // at the first poll.
                busy = false;
                actionTimer = new Timer();

                // Runs queued server commands one at a time while no animation holds the queue.
                actionTimer.scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        // Runs only when the inbox is non-empty, no handler holds busy and the
                        // stage still exists; at most one command is dispatched per tick.
                        if (!app.getConnection().inbox.isEmpty() && !busy && app.topStage != null) {
                            // Each command is removed before it is handled, so a command that
                            // throws is dropped and not tried again.
                            JSONObject object = app.getConnection().inbox.poll();
                            String cmd = object.optString("cmd");
                            currentCommand = cmd;
                            JSONObject params = object.optJSONObject("params");
                            // The last command and its params are kept in fields so that other
                            // code can read them afterwards.
                            lastState = params;
                            try
                            {
                                if (app.getConnection().getQueueHandlers().get(cmd) != null) {
                                    app.getConnection().getQueueHandlers().get(cmd).handle(cmd, params);
                                } else {
                                    LinkedHashMap<String, String> info = new LinkedHashMap<>();
                                    info.put("cmd", cmd);
                                    // params can be null here when the message has no params
                                    // object, and toString would then throw into the catch below.
                                    info.put("parms", params.toString());
                                    app.getDialogs().logEvent("UNKNOWN_CMD", info);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                LinkedHashMap<String, String> info = new LinkedHashMap<>();
                                info.put("cmd", cmd);
                                try {
                                    if (gameState != null) {
                                        info.put("game params", gameState.startTime + " " + gameState.maxCount + " " + gameState.selectedIndex);
                                    } else {
                                        info.put("game params", "gameController null");
                                    }
                                } catch (Exception ignored) {}
                                try {
                                    if (places != null) {
                                        // The seat dump reads nine places and assumes that places
                                        // has at least nine entries; a shorter array is caught and
                                        // leaves the key out.
                                        info.put("gamePlaces", places[0].seatIndex + " " + places[0].myIndex + " " +
                                                places[1].seatIndex + " " + places[1].myIndex + " " +
                                                places[2].seatIndex + " " + places[2].myIndex + " " +
                                                places[3].seatIndex + " " + places[3].myIndex + " " +
                                                places[4].seatIndex + " " + places[4].myIndex + " " +
                                                places[5].seatIndex + " " + places[5].myIndex + " " +
                                                places[6].seatIndex + " " + places[6].myIndex + " " +
                                                places[7].seatIndex + " " + places[7].myIndex + " " +
                                                places[8].seatIndex + " " + places[8].myIndex);
                                    } else {
                                        info.put("gamePlaces", "gamePlaces null");
                                    }
                                } catch (Exception ignored) {}
                                info.put("parms", params.toString());
                                info.put("error", e.getMessage());
                                app.getDialogs().logEvent("ERROR_IN_CMD", info);

                                // busy is cleared after a failed handler so that one bad command
                                // does not hold the queue for good.
                                busy = false;
                            }

                            if (app.layoutListener != null) {
                                // Each tick puts the layout listener back on top of the draw order
                                // after handlers have added actors.
                                app.layoutListener.setZIndex(1000);
                            }
                        }

                    }
                }, 1, 0.1f);
            }
            // Background at index 0 and table at 1 keep both layers below all other actors;
            // addActor moves an actor from its old parent.
            app.topStage.addActor(app.getAppController().getBackgroundLayer());
            app.getAppController().getBackgroundLayer().setZIndex(0);
            app.topStage.addActor(app.getAppController().getTableLayer());
            app.getAppController().getTableLayer().setZIndex(1);
            // Reads bonus50Group directly; if building the widgets failed, it is null and this
            // throws into the outer catch.
            if (bonus50Group.isVisible()) {
                showMenu();
            }
            // A wide horizontal fling swaps the side panels.
            app.topStage.addListener(new ActorGestureListener() {
                float downX = 0;

                @Override
                public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                    try {
                        // A fling swaps the sides only when it is mostly horizontal, covers more
                        // than 60% of the stage width from touch-down, and actions are not locked.
                        if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(event.getStageX() - downX) > app.getAppController().getStageWidth() * 0.6f && !actionLocked) {
                            actionPanel.toggleSide();
                            logPanel.toggleSide();
                            toggleLayout();
                        }
                        downX = 0;
                    }catch (Exception ignored) {}
                }

                @Override
                public void touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    downX = event.getStageX();
                }
            });
            app.topStage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Only a double tap triggers the check action; single taps pass through to
                    // other listeners.
                    if (getTapCount() == 2 && actionPanel2 != null) {
                        actionPanel2.triggerCheck();
                    }
                }
            });

            Gdx.input.setInputProcessor(app.topStage);
            // Keeps the system from handling BACK itself, so the stage's keyDown handles leaving
            // the table.
            Gdx.input.setCatchKey(Input.Keys.BACK, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
