/*
 * Draws one poker table on app.topStage and turns server events into animated changes of seats,
 * cards, chips and controls. show() builds the stage once, registers each event's handler with the
 * connection, and starts actionTimer, which takes one message from the connection inbox per tick
 * and runs it only while busy is false. Handlers set busy on entry; animated ones leave it set and
 * schedule refreshTask, which clears it when the animation ends, so events play one after another.
 * places holds nine seat views by layout position, and the rotate and shift methods reorder it so
 * the local seat sits at position 0.
 */
package app.table;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.WindowedMean;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.poker.utils.GamePlace;
import com.pelmelin.utils.RSTUserGroup;

import app.log.BettingPanel;
import app.log.CardActor;
import app.log.ChipStack;
import app.log.DimOverlay;
import app.log.LogPanel;
import app.log.RulesPanel;
import app.model.ShirtConfig;
import app.model.UserInfo;
import app.net.MessageHandler;
import app.ui2.AvatarLoader;
import app.ui2.ConfirmCallback;
import app.ui2.ScaledLabel;
import app.screens.PremiumShopScreen;

import java.util.LinkedHashMap;
import java.util.Random;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Poker table screen.
/**
 * Screen for one table; every message handler sets busy to true on entry, and most set it back to
 * false when they finish.
 * Screen for one table. Message handlers set busy while they apply server updates; seat arrays are
 * reordered in place, so index 0 is always the seat currently drawn at layout position 0.
 * Screen for a table with nine seats; places must hold at least nine entries, because resize and
 * applyUpdate index 0..8 without a bounds check.
 */
public class TableScreen implements Screen {

    /**
     * Half-transparent copies of the local seat's cards numbered 100 and above, left in place by
     * onPotCollect when the real cards fly to the deck. resize keeps them under places[0].
     * newHandHandler, or the local player standing up, fades and removes them.
     */
    JSONArray cardsTop = new JSONArray();
    /**
     * Like cardsTop, but for the local seat's cards below 100. resize lays them side by side under
     * places[0].
     */
    JSONArray cardsBottom = new JSONArray();
    /**
     * True only while stateHandler replays a restore snapshot; dealCards checks it to keep
     * replayed hands silent.
     */
    boolean gameStarted = false;
    /**
     * Read from Gdx.app when the screen is constructed, so the application listener must already
     * be a MainGame.
     */
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    /**
     * Schedules refreshTask. Each scheduling site clears it first, so only the most recent release
     * of busy is pending.
     */
    Timer timer = new Timer();
    /**
     * Time in milliseconds of the last Back or Escape press outside dealing; a second press within
     * 2000 ms of it surrenders. Because it is static, every TableScreen instance shares it.
     */
    private static long lastTick;
    /**
     * Pot chip stack drawn above slotGroup. potHandler, onWinnersShown and DealCallback create it,
     * its total is added to the pot label, and newHandHandler removes it and sets it to null.
     */
    ChipStack dealerButton;
    /**
     * Id sent with leave by the Back key when no game id is known; -1 means none. That branch sets
     * it back to -1 after sending.
     */
    public long tableId = -1;
    /**
     * Set in show to 80% of deckGroup's width; applyBetUpdate uses it as the size and offset of
     * each seat's chip stack.
     */
    public float scale;
    /**
     * Marker image that onDealerMove puts on one seat or slides between seats. The place holding
     * it has highlighted set, and each seat reordering reattaches it.
     */
    Image highlight;
    /**
     * Nine seat views indexed by layout position. Each place's myIndex holds its server seat
     * number, or -1 for positions the current seat count does not use.
     */
    public GamePlace[] places;
    /**
     * Opens actionPanel; hidden until a game is joined.
     */
    public Button actionButton;
    /**
     * Opens the log panel; hidden until a game is joined.
     */
    public Button callButton;
    /**
     * Opens the invite popup; hidden until a game is joined.
     */
    public Button menuButton;
    /**
     * Side panel opened by actionButton; its unlock button is hidden when the joined table has no
     * password.
     */
    public RulesPanel actionPanel;
    /**
     * History panel that gets an entry for each dealer move, action, dealt card, deal and win.
     */
    public LogPanel logPanel;
    public ScaledLabel captionLabel;
    public ScaledLabel errorLabel;
    /**
     * Text shown by the turn warning in actionHandler. It fades over 2 s, is then hidden, and its
     * alpha returns to 1 for the next warning.
     */
    ScaledLabel flashLabel;
    /**
     * Full-screen group of the friend invite popup. showInviteOverlay builds it on first use and
     * later only shows it again; newHandHandler drops it, so the next open builds it anew.
     */
    Group inviteOverlay;
    /**
     * Command name of the last message taken from the inbox by actionTimer.
     */
    String currentCommand = "";
    /** The friends list panel. */
    Group friendsPanel;
    /** The inner table holding one row per friend. */
    Table friendsTable;
    /**
     * Scroll pane around friendsTable, built by showInviteOverlay.
     */
    ScrollPane friendsPane;
    /**
     * Full-screen group of the observers popup, built once by showObserverOverlay and afterwards
     * only shown or hidden.
     */
    Group alertGroup;
    /** The observers list panel. */
    Group alertContent;
    /** The inner table holding one row per observer. */
    Table observerTable;
    /**
     * Params of the last message taken from the inbox.
     */
    JSONObject lastState = null;
    /**
     * Decides what Back does: true leaves the table at once, false asks for a double press. show,
     * onDealOrder and the local player standing up set it; the local player sitting down clears
     * it.
     */
    boolean dealing;
    /**
     * Scroll pane around observerTable in the observers popup.
     */
    ScrollPane historyScroll;
    /**
     * Per-table settings and the local seat, filled by onGameJoin and read by the handlers. Its
     * shirtRegion is the texture used for face-down cards.
     */
    ShirtConfig gameState;
    /**
     * Created by each buyin_show and removed by buyin_hide. While it exists, resize lays it out
     * and bringToFront keeps it on top.
     */
    DimOverlay buyInOverlay;
    /**
     * Rotating progress image shown from show until onGameJoin removes it.
     */
    Image background;
    /**
     * Row of five table-card slots. Dealt table cards become its children, named card plus their
     * slot number.
     */
    Group slotGroup;
    /**
     * From the Always my shirt preference. When true the deck keeps the player's own shirt, and
     * the handlers never start showRandomShirt.
     */
    boolean alwaysShowShirt;
    /**
     * Action buttons. Built first in show, because slots, seats and controls take their sizes and
     * positions from its size and mode.
     */
    public BettingPanel bettingPanel;
    /**
     * Pot total shown above slotGroup; hidden whenever the computed total is zero.
     */
    ScaledLabel potLabel;
    /**
     * Holds the deck (the child named deck) and the parameter row. Cards are dealt from, and
     * collected back to, the deck child's stage position.
     */
    Group deckGroup;
    /**
     * True while the buy-in dialog is up; blocks the side-panel fling.
     */
    boolean actionLocked;
    /**
     * Height of the parameter row, set in buildLayout and used to size chipImage.
     */
    float animDelay;
    /**
     * Observer icon at the top right. Touching it requests the observer list and opens the
     * observers popup; onPotUpdate shows or hides it.
     */
    Image chipImage;
    /**
     * Game-type icon in the parameter row.
     */
    Image sideChip;
    ScaledLabel chipLabel;
    /**
     * Limit-type icon in the parameter row.
     */
    Image limitsIcon;
    /**
     * The +50% badge left of the parameter row.
     */
    Group bonus50Group;
    /**
     * Fast-table icon in the parameter row, hidden on normal tables.
     */
    Image fastIcon;
    /**
     * The +100% badge, shown instead of bonus50Group when the local seat has hasDealer set.
     */
    Group actionGroup;
    /**
     * Buy-in range text in the parameter row.
     */
    ScaledLabel buyInLabel;
    public Group rootGroup;
    /**
     * Blinds text in the parameter row.
     */
    ScaledLabel blindsLabel;
    Group infoGroup;
    /**
     * Delay in seconds before cardsHandler releases busy. onGameJoin resets it to 0.5 and scales
     * it by 0.7 on fast tables, like the other timings below.
     */
    float cardWidthRatio = 0.5f;
    /**
     * Length of dealing a table card and of collecting all cards to the deck at a new hand.
     */
    float animDuration = 0.4f;
    /**
     * Flight time of each card in onDealOrder, and the gap between one card's start and the next.
     */
    float cardDelay = 0.2f;
    /**
     * Length of the flights back to the deck in onPotCollect and cardsDealtHandler.
     */
    float moveDuration = 0.5f;
    /**
     * Fade-in time of another seat's hand in seatTurnHandler, and how long that handler holds
     * busy.
     */
    float fadeDuration = 0.5f;
    /**
     * Delay of the chip animation in chipUpdateHandler and how long it holds busy.
     */
    float endScale = 0.4f;
    /**
     * How long a smile grows before it is removed; not changed for fast tables.
     */
    float idleDelay = 3f;
    /**
     * Twice the winner glow time in onWinnersShown.
     */
    float duration = 3f;
    /**
     * Timing base for DealCallback: the per-seat stagger, the absorb time and the busy hold all
     * derive from it.
     */
    float fadeDuration2 = 0.5f;
    /**
     * Length of one seat rotation step, and the stagger between steps.
     */
    float stepDelay = 0.15f;
    /**
     * Slide time of the dealer marker between seats, and how long onDealerMove holds busy.
     */
    float bigScale = 0.5f;
    public float sizeRatio = 0.45f;
    protected WindowedMean windowedMean = new WindowedMean(5);
    /**
     * Lock icon and password text next to the deck; refreshParams shows it when the table has a
     * password.
     */
    Group lockOverlay;
    /**
     * Tap to sit hint; visible while the player is not seated and hidden once the local seat is
     * taken.
     */
    ScaledLabel chipBankB;
    /**
     * Parameter row inside deckGroup; the badges and the lock overlay are placed relative to it.
     */
    Group bonusAnchor;
    /**
     * Created in show; picks sound variants and the deck back.
     */
    Random random;
    ScaledLabel lockLabel;
    /**
     * Base seat size computed in show from the screen; seat coordinates and the deck size derive
     * from it.
     */
    float cardSize;
    /**
     * Top image of the deck. showRandomShirt flies a preview to its position, then swaps its
     * drawable.
     */
    Image shirtPreview;
    float delay;
    /**
     * Set by dealCards once a hand with cards is shown, and cleared at each new hand. While set,
     * onPlayerUpdate does not start showRandomShirt.
     */
    boolean animationsOff = false;
    /**
     * Middle deck image, updated together with shirtPreview and bottomCard.
     */
    Image handImage;
    /**
     * Polls the inbox; created in show and cleared by resetGameState.
     */
    Timer actionTimer;
    /**
     * Bottom deck image.
     */
    Image bottomCard;
    /**
     * Gap under the bottom seats, a quarter of the betting button height, set by computeLayout.
     */
    float bottomOffset;
    /**
     * Gate for actionTimer: while true, no new message is handled. Handlers set it on entry and
     * either clear it themselves or leave that to refreshTask or an animation's end.
     */
    boolean busy;
    /**
     * Seat x positions for the portrait layout, by layout position, filled by computeLayout.
     */
    float[] compactX;
    /**
     * Seat y positions for the portrait layout.
     */
    float[] compactY;
    /**
     * Releases busy and requests a frame. Each animated handler schedules it for when its
     * animation ends.
     */
    Timer.Task refreshTask;
    /**
     * Seat x positions for the landscape layout.
     */
    float[] wideX;
    /**
     * Seat y positions for the landscape layout.
     */
    float[] wideY;
    /**
     * Id of the shirt now used as the deck back, starting as shirt_classic. showRandomShirt
     * replaces it, and stops early when the chosen shirt already matches.
     */
    private String defaultCardBack = "shirt_classic";
    private static long sequenceId;
    Group overlayGroup;
    ScaledLabel bettingLabel;
    ScaledLabel infoLabel;
    String lastText = "";
    /**
     * Table card actors keyed by card code as a string. applyUpdate, onPendingFlush and
     * newHandHandler walk it.
     */
    JSONObject dealtCards = new JSONObject();
    boolean shown;
    boolean closing = false;
    private static long sequence = 0;
    /**
     * Overlap step of a card row, as a fraction of card width: each card starts 0.45 widths after
     * the previous one.
     */
    public float cardOffset = 0.45f;
    /**
     * Set when the local hand is taken back in cardsDealtHandler; actionHandler's code 12 then
     * clears the cards without lowering them.
     */
    boolean cardsRevealed = false;
    Table table;
    Image backgroundImage;
    Group chipsGroup;
    ScaledLabel statusLabel;
    Group foregroundGroup;
    PremiumShopScreen chipBank;
    float baseHeight;
    float fadeOutDuration = 0.5f;
    Image tableImage;
    float showDuration = 0.5f;
    Group bankGroup;
    RulesPanel secondPanel, thirdPanel;
    /**
     * Holds the last five frame times; render steps the stage by their mean.
     */
    protected WindowedMean frameTimeMean = new WindowedMean(5);
    private static long lastTime;
    Group baseGroup, upperGroup, lowerGroup;
    float unitSize;
    Timer timer2 = new Timer();
    boolean opened;

    /**
     * Applies a game message after joining. It reveals the controls, copies the table settings
     * into gameState, rebuilds the timings and parameter icons, and picks the seat layout. It ends
     * by saving currentGame and currentPosition to preferences and clearing busy itself, because
     * it schedules no animation.
     */
    MessageHandler onGameJoin = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject data) {
            busy = true;
            // background is the spinner from show; its endless rotation is stopped and it leaves
            // the stage.
            background.setVisible(false);
            background.clearActions();
            background.remove();
            bettingPanel.setVisible(true);
            actionButton.setVisible(true);
            callButton.setVisible(true);
            menuButton.setVisible(true);
            chipBankB.setVisible(true);
            // A missing position gives -1, meaning the player only watches. Observer markers show
            // on all nine places exactly then.
            gameState.position = data.optInt("position", -1);

            for (int i = 0; i < 9; i++) {
                places[i].setObserverVisible(gameState.position == -1);
            }
            // Missing fields take defaults: id -1, timeout 0, type 1, limits 1, fast false. bet
            // keeps its earlier value when absent.
            gameState.gameId = data.optLong("id", -1);
            gameState.timeout = data.optLong("timeout", 0);
            gameState.gameType = data.optInt("type", 1);
            // The five-slot row is shown only for the HOLDEM and OMAHA ordinals; other types keep
            // it hidden.
            if (gameState.gameType == OptionsController.GAME_TYPE.HOLDEM.ordinal()
                    || gameState.gameType == OptionsController.GAME_TYPE.OMAHA.ordinal())
                slotGroup.setVisible(true);
            gameState.limits = data.optInt("limits", 1);
            // Only LIMIT tables keep the raise button's secondary label, which limitHandler fills
            // with the minimum raise.
            if (gameState.limits != OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
                bettingPanel.raiseButton.removeSecondaryLabel();
            }
            if (data.has("bet"))
                gameState.bet = data.optLong("bet");
            gameState.fast = data.optBoolean("fast", false);
            // Fast tables shorten every timing and scale by 0.7; for example, animDuration goes
            // from 0.4 to 0.28 and duration from 3 to 2.1. The fields are first set back to their
            // normal values, so each join on the same screen scales them only once.
            cardWidthRatio = 0.5f;
            animDuration = 0.4f;
            cardDelay = 0.2f;
            moveDuration = 0.5f;
            fadeDuration = 0.5f;
            endScale = 0.4f;
            duration = 3f;
            fadeDuration2 = 0.5f;
            bigScale = 0.5f;
            if (gameState.fast) {
                cardWidthRatio *= 0.7f;
                animDuration *= 0.7f;
                cardDelay *= 0.7f;
                moveDuration *= 0.7f;
                fadeDuration *= 0.7f;
                endScale *= 0.7f;
                duration *= 0.7f;
                fadeDuration2 *= 0.7f;
                bigScale *= 0.7f;
            }
            // A password is stored for refreshParams to show on the lock overlay; without one, the
            // unlock button is hidden.
            if (data.has("password")) {
                gameState.hasPassword = true;
                gameState.password = data.optString("password", "");
            } else {
                actionPanel.hideUnlockButton();
            }
            // refreshParams reads type, limits, fast, bet and password, so it must run after they
            // are set above.
            refreshParams();
            // 5 uses five positions and 7 uses seven. Any other count, including a missing one
            // (0), shows all nine.
            gameState.seatCount = data.optInt("players");
            if (gameState.seatCount == 5) {
                showFewSeats();
            } else if (gameState.seatCount == 7) {
                showManySeats();
            } else {
                showSeats();
            }
            // The game id and seat are saved so they outlast this screen; Back clears them to -1
            // when leaving.
            app.getAppController().getPreferences().putLong("currentGame", gameState.gameId);
            app.getAppController().getPreferences().putInteger("currentPosition", gameState.position);
            app.getAppController().getPreferences().flush();
            busy = false;
        }
    };

    /**
     * Handles game_public: the table lost its password, so the lock text, lock overlay and unlock
     * button go away. Busy is released at once.
     */
    MessageHandler onPasswordReset = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject data) {
            busy = true;
            gameState.hasPassword = false;
            gameState.password = "";
            lockLabel.setText("");
            lockOverlay.setVisible(false);
            actionPanel.hideUnlockButton();
            busy = false;
        }
    };

    /**
     * Handles player_pos: stores the new local seat (-1 when absent), toggles the observer markers
     * and saves the seat to preferences.
     */
    MessageHandler onSeatChanged = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject data) {
            busy = true;
            gameState.position = data.optInt("p", -1);
            for (int i = 0; i < 9; i++) {
                places[i].setObserverVisible(gameState.position == -1);
            }
            app.getAppController().getPreferences().putInteger("currentPosition", gameState.position);
            app.getAppController().getPreferences().flush();
            busy = false;
        }
    };

    /**
     * Handles p: one seat gained or lost a player. For a new occupant it fills the place. If that
     * is the local player, it rotates the seat array so the place moves to layout position 0, and
     * busy stays set until the rotation's refreshTask. For an emptied seat it resets the place; if
     * the local player left, the local hand and state are cleared too. Any throwable is rethrown
     * unchecked.
     */
    MessageHandler onPlayerUpdate = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject data) {
            try {
                busy = true;
                // A null p only releases busy.
                if (!data.isNull("p")) {
                    // i is the layout position; the rest of the handler works on places[i].
                    int i = findSeatIndex(data.optInt("p"));
                    if (!data.isNull("user")) {
                        // The local player took this seat.
                        if (data.optInt("p") == gameState.position) {
                            places[i].setPlayer(data, gameState.timeout, GamePlace.PLACE_TYPE.MY);
                            // lastState -1 dims the place's content to half opacity.
                            if (places[i].lastState == -1) places[i].content.addAction(Actions.alpha(0.5f));
                            // If this place has hasDealer set, the local player sees the +100%
                            // badge instead of the +50% one.
                            if (places[i].hasDealer) {
                                bonus50Group.setVisible(false);
                                actionGroup.setVisible(true);
                            }
                            // The rotation depends on the seat count: five-seat and seven-seat
                            // tables cycle only their used positions, nine-seat tables shift the
                            // whole array. Each schedules refreshTask, which releases busy.
                            if (gameState.seatCount == 5) {
                                rotateSeats(places[i].myIndex);
                            } else if (gameState.seatCount == 7) {
                                rotateSeats2(places[i].myIndex);
                            } else {
                                shiftSeats(places[i].myIndex);
                            }
                            dealing = false;
                            // The Tap to sit hint goes away once seated.
                            chipBankB.setVisible(false);
                        } else {
                            places[i].setPlayer(data, gameState.timeout, GamePlace.PLACE_TYPE.PLAYER);
                            if (places[i].lastState == -1) places[i].content.addAction(Actions.alpha(0.5f));
                            // Another player with hasDealer set shows the +50% badge and the
                            // overlay, unless the +100% badge is already up.
                            if (places[i].hasDealer && !actionGroup.isVisible()) {
                                bonus50Group.setVisible(true);
                                showMenu();
                            }
                            // No rotation follows for another player, so busy is released here.
                            busy = false;
                        }
                        // After stepDelay*9 seconds (1.35 s at 0.15), the deck back is chosen
                        // again from the seated players, unless animations are off or
                        // alwaysShowShirt is set.
                        if (!animationsOff)
                            deckGroup.addAction(
                                Actions.delay((stepDelay * 9), Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!alwaysShowShirt) showRandomShirt();
                                    }
                                })));
                    } else {
                        // The seat was emptied. If its shirt is the deck back in use, the back is
                        // chosen again after one step.
                        if (!animationsOff&&defaultCardBack.equals(places[i].shirtId)) {
                            deckGroup.addAction(
                                Actions.delay(stepDelay, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!alwaysShowShirt) showRandomShirt();
                                    }
                                })));
                        }
                        // If the leaving place had hasDealer set, the +50% badge stays only while
                        // another place still has it; otherwise badge and overlay are hidden.
                        if (places[i].hasDealer && !actionGroup.isVisible()) {
                            boolean timerOff = true;
                            for (int k = 0; k < 9; k++) {
                                if (k != i && places[k].hasDealer) {
                                    bonus50Group.setVisible(true);
                                    showMenu();
                                    timerOff = false;
                                }
                            }
                            if (timerOff) {
                                bonus50Group.setVisible(false);
                                hideMenu();
                            }
                        }

                        // The place is reset, loses the dealer marker if it held it, and its
                        // content returns to full opacity.
                        places[i].reset();
                        if (places[i].highlighted) {
                            highlight.setVisible(false);
                            places[i].highlighted = false;
                        }
                        places[i].content.addAction(Actions.alpha(1.0f));
                        // The local player left. The +100% badge gives way to the +50% badge if
                        // any place has hasDealer, the kept card copies fade out, and the player
                        // becomes an observer (position -1, actionOptions -1), which is saved to
                        // preferences.
                        if (data.optInt("p") == gameState.position) {
                            if (actionGroup.isVisible()) {
                                actionGroup.setVisible(false);
                                for (int k = 0; k < 9; k++) {
                                    if (places[k].hasDealer) {
                                        bonus50Group.setVisible(true);
                                        showMenu();
                                    }
                                }
                            }
                            // With dealing true, the next Back press leaves at once.
                            dealing = true;
                            for (int k = 0; k < cardsTop.length(); k++) {
                                ((Image)cardsTop.get(k)).addAction(Actions.sequence(Actions.alpha(0, animDuration), Actions.removeActor()));
                            }
                            cardsTop = new JSONArray();
                            for (int k = 0; k < cardsBottom.length(); k++) {
                                ((Image)cardsBottom.get(k)).addAction(Actions.sequence(Actions.alpha(0, animDuration), Actions.removeActor()));
                            }
                            cardsBottom = new JSONArray();
                            chipBankB.setVisible(true);
                            gameState.position = -1;
                            gameState.actionOptions = -1;
                            app.getAppController().getPreferences().putInteger("currentPosition", gameState.position);
                            app.getAppController().getPreferences().flush();
                        }
                        // While observing, only empty places show the observer marker.
                        for (int k = 0; k < 9; k++) {
                            places[k].setObserverVisible(gameState.position == -1 && places[k].placeType == GamePlace.PLACE_TYPE.EMPTY);
                        }
                        busy = false;
                    }
                } else {
                    busy = false;
                }
            } catch (Throwable thrown) {
                // The throwable passes on unchanged and unwrapped.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any exception unchanged, checked ones included, without declaring it.
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };

    /**
     * Handles obs: c is shown as the observer count beside the icon. A positive count pulses the
     * icon to 1.5 times its size and back over 0.2 s; zero hides icon and count. Busy is released
     * at once.
     */
    MessageHandler onPotUpdate = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject data) {
            busy = true;
            chipLabel.setText(data.optInt("c") + "");
            // The count sits one icon height below the icon.
            chipLabel.setPosition(chipImage.getX(), chipImage.getY() - chipImage.getHeight());
            if (data.optInt("c") > 0) {
                chipImage.clearActions();
                chipImage.addAction(Actions.sequence(
                    Actions.scaleTo(1.5f, 1.5f, 0.1f),
                    Actions.scaleTo(1.0f, 1.0f, 0.1f)));
                chipLabel.setVisible(true);
                chipImage.setVisible(true);
            } else {
                chipLabel.setVisible(false);
                chipImage.setVisible(false);
            }
            busy = false;
        }
    };

    /**
     * Handles d: moves the marker to seat p. If the marker is hidden or no place holds it, it is
     * placed on the new seat at once; otherwise it slides there from the old seat. refreshTask
     * releases busy after bigScale seconds. A null p hides the marker and releases busy at once.
     */
    MessageHandler onDealerMove = new MessageHandler() {
        @Override
        public void handle(String type, JSONObject data) {
            busy = true;
            if (!data.isNull("p")) {
                int i = data.optInt("p");
                int k = findSeatIndex(i);
                int prev = -1;
                for (int j = 0; j < 9; j++) {
                    if (places[j].highlighted) prev = j;
                }
                // Direct placement: the marker becomes a child of the place, 40% of the avatar
                // size, shifted 20% of the avatar size left of and below the avatar's corner.
                if (!highlight.isVisible() || prev == -1) {
                    for (int j = 0; j < 9; j++) {
                        places[j].highlighted = false;
                    }
                    places[k].highlighted = true;
                    highlight.setBounds(
                        places[k].getGroupX() + places[k].avatar.getX() - places[k].avatar.getWidth() * 0.2f,
                        places[k].getContentY() - places[k].avatar.getHeight() * 0.2f,
                        places[k].avatar.getWidth() * 0.4f,
                        places[k].avatar.getHeight() * 0.4f
                    );
                    places[k].addActor(highlight);
                    highlight.setVisible(true);
                } else {
                    // Sliding: the marker goes to topStage at the old seat's stage position (place
                    // position plus group and avatar offsets). It is animated over bigScale
                    // seconds, then reattached to the new place in that place's local coordinates.
                    for (int j = 0; j < 9; j++) {
                        places[j].highlighted = false;
                    }
                    places[k].highlighted = true;
                    highlight.setPosition(
                        places[prev].getX() + places[prev].getGroupX() + places[prev].avatar.getX() - highlight.getWidth() * 0.5f,
                        places[prev].getY() + places[prev].getContentY() - highlight.getHeight() * 0.5f
                    );
                    app.topStage.addActor(highlight);
                    highlight.addAction(Actions.sequence(
                        Actions.moveTo(
                            places[k].getX() + places[k].getGroupX() + places[k].avatar.getX() - highlight.getWidth() * 0.5f,
                            places[k].getY() + places[k].getContentY() - highlight.getHeight() * 0.5f,
                            bigScale),
                        Actions.run(() -> {
                            highlight.setPosition(
                                places[k].getGroupX() + places[k].avatar.getX() - highlight.getWidth() * 0.5f,
                                places[k].getContentY() - highlight.getHeight() * 0.5f
                            );
                            places[k].addActor(highlight);
                        })
                    ));
                }
                // The log names the new dealer from the place's user data.
                logPanel.addEntry("Dealer", -1L, places[k].userData.optString("name"), null, null);
                timer.clear();
                // Busy is held for the length of the slide.
                timer.scheduleTask(refreshTask, bigScale);
            } else {
                // No dealer: the marker hides and no place keeps the flag.
                highlight.setVisible(false);
                for (int j = 0; j < 9; j++) {
                    places[j].highlighted = false;
                }
                busy = false;
            }
        }
    };

    /**
     * Handles mode: keys are seat numbers as strings and values are action codes. For the local
     * seat it first updates the call amount and, on DRAW tables, card selection. Then, for each
     * seat present, it shows the action, arms the local turn and logs the action. Busy is released
     * at the end.
     */
    MessageHandler actionHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {
            busy = true;

            if (gameState.position != -1) {
                // Layout position of the local seat; it is found as long as the current layout
                // holds that seat.
                int myNullableIndex = findSeatIndex(gameState.position);
                // The local seat's bet so far this round.
                long lastBet = places[myNullableIndex].roundBet;
                long currentHighest = lastBet;
                // Scans all nine places for the highest roundBet among the other seats. Example:
                // own 50, others 100 and 40 gives currentHighest 100.
                for (int i = 0; i < 9; i++) {
                    if (places[i].myIndex != gameState.position && places[i].roundBet > currentHighest) {
                        currentHighest = places[i].roundBet;
                    }
                }
                // A call is owed. The amount shown changes only when the highest bet is above the
                // current call value and that value is not already the all-in amount (stack plus
                // own bet), so an all-in call stays as it is.
                if (currentHighest > lastBet) {
                    if (currentHighest > bettingPanel.currentBet
                            && places[myNullableIndex].stack + lastBet != bettingPanel.currentBet) {
                        // A pre-checked call would apply to the old amount, so it is unchecked
                        // whenever the amount changes.
                        if (bettingPanel.callButton.isChecked()) {
                            bettingPanel.callButton.setChecked(false);
                        }
                        // The call value is capped at what this seat can put in, betAmount +
                        // roundBet. Example: lastBet 50, betAmount 30, highest 200 gives a call
                        // of 80, not 200.
                        if (currentHighest > lastBet + places[myNullableIndex].stack) {
                            bettingPanel.callButton.setSecondaryText(
                                    app.formatCoins(places[myNullableIndex].stack +
                                            places[myNullableIndex].roundBet));
                            bettingPanel.currentBet = places[myNullableIndex].stack +
                                    places[myNullableIndex].roundBet;
                        } else {
                            bettingPanel.callButton.setSecondaryText(app.formatCoins(currentHighest));
                            bettingPanel.currentBet = currentHighest;
                        }
                    }
                } else if (currentHighest == lastBet) {
                    // Nothing is owed, so the call text is cleared and currentBet is set to 0.
                    bettingPanel.callButton.setSecondaryText("");
                    bettingPanel.currentBet = 0;
                }
                // Without a new code for the local seat, the buttons are rebuilt from the last
                // stored options.
                if (!message.has("" + gameState.position)) {
                    bettingPanel.updateButtons(gameState.actionOptions);
                }
                // DRAW only: code 11 for the local seat makes its cards below 100 selectable, and
                // code 12 ends the selection.
                if (gameState.gameType == OptionsController.GAME_TYPE.DRAW.ordinal()) {
                    if (message.has("" + gameState.position)) {
                        if (message.optInt("" + gameState.position) == 11) {
                            if (gameState.position != -1) {
                                // places[0], the local seat, is drawn above the higher of its two
                                // neighbours, so lifted cards overlap them.
                                places[0].setZIndex((places[1].getZIndex() > places[8].getZIndex() ? places[1].getZIndex() : places[8].getZIndex()) + 1);
                            }
                            // Every card first rises by 20% of its height and is unchecked. Each
                            // touch then toggles checked, moving the card a further 20% up when
                            // checked and back down when unchecked.
                            for (int i = 0; i < places[myNullableIndex].foldedChips.length(); i++) {
                                CardActor card = (CardActor) places[myNullableIndex].foldedChips.opt("" + places[myNullableIndex].foldedOrder.optInt(i));
                                card.addAction(moveBy(0, card.getHeight() * 0.2f, 0.1f));
                                card.setChecked(false);
                                card.addListener(new InputListener() {
                                    @Override
                                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                        card.setChecked(!card.isChecked());

                                        if (card.isChecked()) {
                                            card.addAction(moveBy(0, card.getHeight() * 0.2f, 0.1f));
                                        } else {
                                            card.addAction(moveBy(0, card.getHeight() * -0.2f, 0.1f));
                                        }
                                        return true;
                                    }
                                });
                            }
                        } else if (message.optInt("" + gameState.position) == 12) {
                            // Selection ends: each card drops 20% and loses its listeners, actions
                            // and checked state. If cardsRevealed is set, they are cleared at once
                            // without the drop.
                            for (int i = 0; i < places[myNullableIndex].foldedChips.length(); i++) {
                                final CardActor card = (CardActor) places[myNullableIndex].foldedChips.opt("" + places[myNullableIndex].foldedOrder.optInt(i));
                                if (!cardsRevealed) {
                                    card.addAction(sequence(moveBy(0, card.getHeight() * -0.2f, 0.1f), run(new Runnable() {
                                        @Override
                                        public void run() {
                                            card.clearListeners();
                                            card.clearActions();
                                            card.setChecked(false);
                                        }
                                    })));
                                } else {
                                    card.clearListeners();
                                    card.clearActions();
                                    card.setChecked(false);
                                }
                            }
                            cardsRevealed = false;
                        }
                    }
                }
            } else {
                // An observer gets the disabled button set.
                bettingPanel.updateButtons(-1);
            }
            for (int i = 0; i < 9; i++) {
                if (message.has("" + i)) {
                    // Server seat i mapped to its layout position.
                    int sitOrder = findSeatIndex(i);
                    // The raw code goes to the place's action bubble.
                    places[sitOrder].showAction(message.optInt("" + i));
                    if (i == gameState.position) {
                        // Removes a turn warning still pending from an earlier turn.
                        places[sitOrder].emptyFrame.clearActions();

                        // A non-zero code is the local player's turn: the panel is enabled and the
                        // code is stored as actionOptions for later rebuilds.
                        if (message.optInt("" + i) != 0) {
                            bettingPanel.addAction(alpha(1));
                            bettingPanel.setTouchable(Touchable.enabled);
                            gameState.actionOptions = message.optInt("" + i);
                            bettingPanel.updateButtons(gameState.actionOptions);
                            // Codes 2 and 11 also arm the turn warning.
                            if (message.optInt("" + i) == 2 || message.optInt("" + i) == 11) {
                                // warn the player shortly before half of the turn time is used up
                                places[sitOrder].emptyFrame.addAction(delay((gameState.timeout / 1000L) * 0.5f - 1, run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (app.getSoundPlayer().soundEnabled) {
                                            app.getSoundPlayer().timeToActSound.play();
                                        }
                                        if (app.getSoundPlayer().vibrationOn) {
                                            Gdx.input.vibrate(500);
                                        }
                                        flashLabel.setVisible(true);
                                        flashLabel.addAction(sequence(alpha(0, 2), Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                flashLabel.setVisible(false);
                                                flashLabel.addAction(alpha(1));
                                            }
                                        })));
                                    }
                                })));
                            }
                        } else {
                            // Code 0 locks the panel.
                            bettingPanel.setTouchable(Touchable.disabled);
                            bettingPanel.updateButtons(0);
                        }
                    }
                    // Maps each action code to a log label. Fold, Check and Changed pass -1 as the
                    // amount, and the other codes log the seat's roundBet.
                    if (message.optInt("" + i) == 3) {
                        logPanel.addEntry("Fold", -1, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 6) {
                        logPanel.addEntry("Raise", places[sitOrder].roundBet, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 7) {
                        logPanel.addEntry("All-in", places[sitOrder].roundBet, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 13) {
                        logPanel.addEntry("Bet", places[sitOrder].roundBet, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 4) {
                        logPanel.addEntry("Check", -1, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 12) {
                        logPanel.addEntry("Changed", -1, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 5) {
                        logPanel.addEntry("Call", places[sitOrder].roundBet, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 9) {
                        logPanel.addEntry("Ante", places[sitOrder].roundBet, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 8) {
                        logPanel.addEntry("Blind", places[sitOrder].roundBet, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 14) {
                        logPanel.addEntry("Bring-in", places[sitOrder].roundBet, places[sitOrder].userData.optString("name"), null, null);
                    }
                }
            }
            busy = false;
        }
    };

    /**
     * Handles table: each entry of slots is dealt to the slot at its index through dealCard, the
     * row is logged, and busy is held for cardWidthRatio seconds. Each card's landing also clears
     * busy, so the next message may start before the hold ends. Without slots, busy is released at
     * once.
     */
    MessageHandler cardsHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {
            busy = true;
            if (message.has("slots")) {
                JSONArray slotsArray = message.optJSONArray("slots");

                for (int i = 0; i < slotsArray.length(); i++) {
                    JSONObject card = new JSONObject();
                    try {
                        // dealCard reads slot and card; with no from key, the card starts at the
                        // deck.
                        card.put("slot", i);
                        card.put("card", slotsArray.optInt(i));
                        dealCard(card);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty slots array logs nothing but still schedules the hold.
                if (slotsArray.length() > 0) {
                    logPanel.addEntry("Table", -1, "", slotsArray, null);
                }
                timer.clear();

                timer.scheduleTask(refreshTask, cardWidthRatio);
            } else {
                busy = false;
            }
        }
    };

    /**
     * Handles bank: builds a pot chip stack worth c above the slot row and recomputes the pot
     * label. A non-positive c changes nothing. Exceptions are printed, and busy is released in
     * every case.
     */
    MessageHandler potHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {

            busy = true;
            try {
                if (message.optLong("c") > 0) {
                    // The new stack becomes dealerButton; it is 80% of the deck width tall.
                    dealerButton = new ChipStack(
                            deckGroup.getWidth(), deckGroup.getWidth() * 0.8f,
                            message.optLong("c"), 0, 0, 0);
                    dealerButton.setPosition(deckGroup.getX(), slotGroup.getTop() + (app.getAppController().getScreenHeight() * 0.06f));
                    app.topStage.addActor(dealerButton);
                    // Keeps the controls and popups above the new stack.
                    bringToFront();
                    long totalSum = 0;
                    // The pot shown is every place's roundBet plus the stack total. Example:
                    // bets of 20 and 40 with a stack of 100 give a pot of 160.
                    for (int i = 0; i < 9; i++) {

                        totalSum += places[i].roundBet;
                    }
                    totalSum += dealerButton.total;

                    if (totalSum > 0) {
                        potLabel.setText(app.getLocalizer().translate("Pot") + ": " + app.formatCoins(totalSum));
                        potLabel.setVisible(true);
                    } else {
                        potLabel.setVisible(false);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            busy = false;
        }
    };

    /**
     * Handles hand: replaces one seat's cards through dealCards. Other seats fade in over
     * fadeDuration, while the local seat appears at once. Busy is held for fadeDuration.
     */
    MessageHandler seatTurnHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {

            busy = true;
            if (message.optInt("p") != gameState.position) {
                dealCards(message, fadeDuration);
            } else {
                dealCards(message, 0);
            }
            timer.clear();

            timer.scheduleTask(refreshTask, fadeDuration);
        }
    };

    /**
     * Handles rs: prepares the raise panel from the message, and on LIMIT tables also shows min on
     * the raise button. Busy is released at once.
     */
    MessageHandler limitHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {

            busy = true;
            if (gameState.limits == OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
                bettingPanel.raiseButton.setSecondaryText(app.formatCoins(message.optLong("min")));
            }
            bettingPanel.setBetMode(message.optBoolean("bet", false));
            bettingPanel.showRaisePanel(message);
            busy = false;
        }
    };

    /**
     * Handles game_reset. Every card on the table and at the seats flies back to the deck and is
     * removed, the pot and bet stacks go away, and the pre-selected action checkboxes are cleared.
     * The deck back is chosen again after animDuration, and busy is held for the same time. Any
     * throwable is rethrown unchecked.
     */
    MessageHandler newHandHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {
            try {
                busy = true;
                animationsOff = false;
                potLabel.setVisible(false);

                // The deck actor. Every returning card aims at its stage position, size and
                // rotation.
                final Group card = deckGroup.findActor("deck");
                // The invite popup is dropped. With friendsPanel null, addFriend and
                // populateFriends do nothing until the popup is opened again.
                if (inviteOverlay != null) inviteOverlay.remove();
                inviteOverlay = null;
                friendsPanel = null;
                // The coin sound plays only if table cards, face-down cards or cards numbered 100
                // and above were still out.
                boolean lastBetsWereStored = false;
                if (dealtCards.length() > 0) {
                    lastBetsWereStored = true;
                }
                for (int i = 0; i < 9; i++) {
                    if (places[i].observerChips.length() > 0 || places[i].raisedChips.length() > 0) {
                        lastBetsWereStored = true;
                    }
                }

                if (lastBetsWereStored) {
                    if (app.getSoundPlayer().soundEnabled) {

                        // nextInt(3)+1 picks index 1, 2 or 3.
                        app.getSoundPlayer().spendCoinSounds.get(random.nextInt(3) + 1).play();
                    }
                }
                for (int i = 0; i < dealtCards.length(); i++) {
                    // Keys come from names(), so each table card is visited once.
                    final CardActor cardActor = (CardActor) dealtCards.opt(dealtCards.names().optString(i));
                    if (cardActor != null) {
                        cardActor.addAction(sequence(
                                run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The card is a child of slotGroup. Adding the group's
                                        // position gives its stage position before it moves to
                                        // topStage, so the flight starts where the card was drawn.
                                        cardActor.setPosition(slotGroup.getX() + cardActor.getX(), slotGroup.getY() + cardActor.getY());
                                        app.topStage.addActor(cardActor);

                                        bringToFront();
                                    }
                                }),
                                parallel(
                                        moveTo(deckGroup.getX() + card.getX(), deckGroup.getY() + card.getY(), animDuration),
                                        scaleTo(card.getWidth() / cardActor.getWidth(), card.getHeight() / cardActor.getHeight(), animDuration),
                                        rotateTo(card.getRotation(), animDuration)),
                                removeActor()
                        ));
                    }
                }

                dealtCards = null;
                // A fresh object, so later handlers see no table cards.
                dealtCards = new JSONObject();

                for (int i = 0; i < 9; i++) {
                    // Each place loses its bubble, and its card count resets to 0 and is hidden.
                    places[i].hideBubble();
                    places[i].pwLabel.setText("0");
                    places[i].pwLabel.setVisible(false);
                    for (int j = 0; j < places[i].observerChips.length(); j++) {
                        final CardActor chipActor = (CardActor) places[i].observerChips.opt(j);
                        final int sitOrder = i;

                        chipActor.addAction(sequence(
                                run(new Runnable() {
                                    @Override
                                    public void run() {
                                        chipActor.setOrigin(Align.bottomLeft);
                                        chipActor.setPosition(places[sitOrder].getX() + chipActor.getX() - (chipActor.getWidth() * 0.5f), places[sitOrder].getY() + chipActor.getY() - chipActor.getHeight());
                                        app.topStage.addActor(chipActor);
                                        // The place moves to just after the card in stage order,
                                        // so the card starts beneath its seat; bringToFront then
                                        // lifts the controls above both.
                                        places[sitOrder].setZIndex(chipActor.getZIndex() + 1);
                                        bringToFront();
                                    }
                                }),
                                parallel(
                                        moveTo(deckGroup.getX() + card.getX(), deckGroup.getY() + card.getY(), animDuration),
                                        scaleTo(card.getWidth() / chipActor.getWidth(), card.getHeight() / chipActor.getHeight(), animDuration),
                                        rotateTo(card.getRotation(), animDuration)),
                                removeActor()
                        ));
                    }
                    // The arrays are replaced only after the actions are queued; each closure
                    // holds its own card reference.
                    places[i].observerChips = null;
                    places[i].observerChips = new JSONArray();

                    for (int j = 0; j < places[i].raisedChips.length(); j++) {
                        // Cards keyed by code are walked in the order kept in raisedOrder.
                        final CardActor chipActor = (CardActor) places[i].raisedChips.opt("" + places[i].raisedOrder.optInt(j));
                        final int sitOrder = i;

                        chipActor.addAction(sequence(
                                run(new Runnable() {
                                    @Override
                                    public void run() {

                                        chipActor.setPosition(places[sitOrder].getX() + chipActor.getX(), places[sitOrder].getY() + chipActor.getY());
                                        app.topStage.addActor(chipActor);
                                        places[sitOrder].setZIndex(chipActor.getZIndex() + 1);
                                        bringToFront();
                                    }
                                }),
                                parallel(
                                        moveTo(deckGroup.getX() + card.getX(), deckGroup.getY() + card.getY(), animDuration),
                                        scaleTo(card.getWidth() / chipActor.getWidth(), card.getHeight() / chipActor.getHeight(), animDuration),
                                        rotateTo(card.getRotation(), animDuration)),
                                removeActor()
                        ));
                    }
                    places[i].raisedChips = null;
                    places[i].raisedChips = new JSONObject();
                    places[i].raisedOrder = null;
                    places[i].raisedOrder = new JSONArray();

                    for (int j = 0; j < places[i].foldedChips.length(); j++) {
                        final CardActor chipActor = (CardActor) places[i].foldedChips.opt("" + places[i].foldedOrder.optInt(j));
                        final int sitOrder = i;

                        chipActor.addAction(sequence(
                                run(new Runnable() {
                                    @Override
                                    public void run() {

                                        chipActor.setPosition(places[sitOrder].getX() + chipActor.getX(), places[sitOrder].getY() + chipActor.getY());
                                        app.topStage.addActor(chipActor);
                                        places[sitOrder].setZIndex(chipActor.getZIndex() + 1);
                                        bringToFront();
                                    }
                                }),
                                parallel(
                                        moveTo(deckGroup.getX() + card.getX(), deckGroup.getY() + card.getY(), animDuration),
                                        scaleTo(card.getWidth() / chipActor.getWidth(), card.getHeight() / chipActor.getHeight(), animDuration),
                                        rotateTo(card.getRotation(), animDuration)),
                                removeActor()
                        ));
                    }
                    places[i].foldedChips = null;
                    places[i].foldedChips = new JSONObject();
                    places[i].foldedOrder = null;
                    places[i].foldedOrder = new JSONArray();
                    // The seat's bet stack leaves the stage; roundBet is not changed here.
                    if (places[i].dealerButton != null) places[i].dealerButton.remove();
                }


                // The kept half-transparent copies fade over animDuration and are removed.
                for (int i = 0; i < cardsTop.length(); i++) {
                    final Image slotAnim = (Image) cardsTop.get(i);
                    slotAnim.addAction(sequence(alpha(0, animDuration), removeActor()));
                }
                cardsTop = new JSONArray();


                for (int i = 0; i < cardsBottom.length(); i++) {
                    final Image slotAnim = (Image) cardsBottom.get(i);
                    slotAnim.addAction(sequence(alpha(0, animDuration), removeActor()));
                }
                cardsBottom = new JSONArray();
                final ChipStack potActor = dealerButton;
                if (potActor != null) {
                    potActor.remove();
                }
                dealerButton = null;
                // All four pre-selectable checkboxes start the new hand unchecked.
                bettingPanel.checkFoldButton.setChecked(false);
                bettingPanel.checkButton.setChecked(false);
                bettingPanel.callButton.setChecked(false);
                bettingPanel.callAnyButton.setChecked(false);

                card.addAction(delay(animDuration, run(new Runnable() {
                    @Override
                    public void run() {
                        if (!alwaysShowShirt) {
                            showRandomShirt();
                        }
                    }
                })));
                timer.clear();

                timer.scheduleTask(refreshTask, animDuration);
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }

        // rethrows any throwable, checked ones included, without wrapping it
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };

	public MessageHandler onDealOrder =new MessageHandler() {
		@Override
		@SneakyThrows
		public void handle(String event, JSONObject data) {
			busy=true;
			dealing = true;
			JSONArray order= data.optJSONArray("items");
			// dorder spaces the local player's cards a further 0.02 s apart.
			float xtraDelay=event.equals("dorder")?.02f:0f;
			for (int i = 0; i < order.length(); i++) {
				JSONArray entry=order.optJSONArray(i);

				int place=findSeatIndex(entry.optInt(0));
				// A negative code is a face-down card. It flies to the seat, then joins the fan of
				// face-down cards there.
				if (entry.optInt(1)<0){
					CardActor card=new CardActor(gameState.shirtRegion,entry.optInt(1));
					// Starting size is a fifth of 80% of the screen width, with height from the
					// card's aspect ratio, at the deck's stage position and rotation.
					float w=app.getAppController().getScreenWidth()*.8f/5f;
					float h= w* card.getHeight()/card.getWidth();
					Group cd=deckGroup.findActor("deck");
					card.setRotation(cd.getRotation());
					card.setBounds(deckGroup.getX()+cd.getX(),deckGroup.getY()+cd.getY(),w,h);
					card.setVisible(false);
					app.topStage.addActor(card);
					// The nine places move after the new card in stage order, so the card flies
					// beneath the seats; bringToFront puts the controls back on top.
					for (int j = 0; j < 9; j++) {places[j].setZIndex(card.getZIndex()+j+1);
					}
					bringToFront();
					// Scale at which the card's height equals the seat's group width.
					float scale=places[place].getGroupWidth()/ card.getHeight();
					card.addAction(sequence(delay(i*cardDelay),run(new Runnable() {
						@Override
						public void run() {
							card.setVisible(true);
							if (app.getSoundPlayer().soundEnabled) {
								app.getSoundPlayer().dealSounds.get(random.nextInt(3) + 1).play();
							}
						}
					}),parallel(moveTo(places[place].getX()+places[place].getGroupX()+(places[place].getWidth()-card.getWidth()*scale)*.5f
							,places[place].getY()+places[place].getContentY()-.3f*scale*card.getHeight(),cardDelay),scaleTo(scale,scale,cardDelay)
							,rotateTo(0,cardDelay)),run(new Runnable() {
						@Override
						public void run() {
							// After landing, the card becomes a child of the place at scale 1 with
							// that same size, hung from its top centre at 70% of its height above
							// the content line.
							card.setSize(places[place].getGroupWidth()* card.getWidth()/ card.getHeight(),places[place].getGroupWidth());
							card.setScale(1,1);
							card.setPosition(places[place].getGroupX()+places[place].getWidth()*.5f,places[place].getContentY()+card.getHeight()*.7f,Align.top);
							card.setOrigin(Align.top);
							places[place].addActor(card);

							card.setZIndex(0);

							// The fan spreads 14 degrees per card around vertical, at -7(n-1)+14i,
							// so three cards sit at -14, 0 and 14.
							places[place].observerChips.put(card);
							// fan the observer cards out around the vertical
							for (int i = 0; i < places[place].observerChips.length(); i++) {
								((CardActor)places[place].observerChips.opt(i)).addAction(rotateTo(-7*(places[place].observerChips.length()-1)+i*14,.1f));
							}
						}
					})));
				}else{
					// A face card is logged as part of the seat's hand before it moves.
					int cardCode= entry.optInt(1);
					String strCode=getShirtName(cardCode);
					JSONArray opList=new JSONArray().put(cardCode);
					logPanel.addEntry("Hand",-1,places[place].userData.optString("name"),opList,null);
					CardActor card=new CardActor(app.getAppController().getRegion(strCode),cardCode);
					float w=app.getAppController().getScreenWidth()*.8f/5f;
					float h= w* card.getHeight()/card.getWidth();
					Group cd=deckGroup.findActor("deck");
					card.setRotation(cd.getRotation());
					card.setBounds(deckGroup.getX()+cd.getX(),deckGroup.getY()+cd.getY(),w,h);
					card.setVisible(false);
					app.topStage.addActor(card);
					for (int j = 0; j < 9; j++) {places[j].setZIndex(card.getZIndex()+j+1);
					}
					bringToFront();
					// The local player's cards below 100 go to places[0], where onPlayerUpdate's
					// rotation put the local seat.
					if (entry.optInt(0)== gameState.position&& cardCode < 100){//add to fold
						float scale=places[place].getGroupWidth()/ card.getHeight();
						places[0].foldedChips.put(""+cardCode,card);
						// insertIntoFolded returns the card's sorted position in the row; the
						// other cards slide aside to make room.
						int insertIndex=places[0].insertIntoFolded(cardCode);
						int num=places[0].foldedChips.length();
						for (int j = 0; j < places[0].foldedChips.length(); j++) {
							if (j==insertIndex){
								continue;
							}
							CardActor other= (CardActor) places[0].foldedChips.opt(""+places[0].foldedOrder.optInt(j));
							int finalNum = num;
							int finalJ = j;
							// Cards sit side by side at full scaled width, centred on the place: x
							// = width/2 - n/2*w + j*w, with w the scaled width.
							other.addAction(sequence(delay(i*(cardDelay+xtraDelay)),sequence(moveTo(places[0].getWidth()*.5f-places[0].foldedChips.length()*.5f*scale*other.getWidth()+j*scale*other.getWidth(),places[0].getContentY()-card.getHeight()*scale,cardDelay),run(new Runnable() {
								@Override
								public void run() {
									other.setPosition(places[0].getWidth()*.5f-finalNum *.5f*scale*other.getWidth()+ finalJ *scale*other.getWidth(),places[0].getContentY()-scale*card.getHeight());
								}
							}))));
						}

						card.addAction(sequence(delay(i*(cardDelay+xtraDelay)),parallel(run(new Runnable() {
							@Override
							public void run() {
								card.setVisible(true);
								if (app.getSoundPlayer().soundEnabled) {
									app.getSoundPlayer().dealSounds.get(random.nextInt(3) + 1).play();
								}
							}
						}),moveTo(places[0].getX()+places[0].getWidth()*.5f-places[0].foldedChips.length()*.5f*scale*card.getWidth()+insertIndex*scale*card.getWidth(),places[0].getY()+places[0].getContentY()-card.getHeight()*scale,cardDelay)
								,scaleTo(scale,scale,cardDelay),rotateTo(0,cardDelay)),run(new Runnable() {
							@Override
							public void run() {
									// On arrival the card becomes a child of places[0] at its
									// slot's local coordinates.
									places[0].addActor(card);
									card.setPosition(places[0].getWidth()*.5f-num*.5f*scale*card.getWidth()+insertIndex*scale*card.getWidth(),places[0].getContentY()-scale*card.getHeight());
								}
						})));
					}else {
						int insertIndex;
						// Other cases: codes below 100 join the folded row, and codes 100 and
						// above the raised row.
						if (cardCode < 100) {
							places[place].foldedChips.put("" + cardCode, card);
							insertIndex = places[place].insertIntoFolded(cardCode);
						} else {
							places[place].raisedChips.put("" + cardCode, card);
							insertIndex = places[place].insertIntoRaised(cardCode);
						}
						// The longer row sets the shrink factor: 3 cards 0.82, 4 cards 0.65, 5
						// cards 0.58, any other count 1.
						int num = places[place].raisedChips.length();
						if (places[place].foldedChips.length() > num) {
							num = places[place].foldedChips.length();
						}
						float innerScale;
						if (num==3) innerScale=.82f;
						else if (num==4) innerScale=.65f;
						else if (num==5) innerScale=.58f;
						else innerScale = 1;
						// The place lays itself out again for the shrunk card height.
						places[place].updateLayout( places[place].getGroupWidth()*innerScale);
						for (int j = 0; j < places[place].raisedChips.length(); j++) {
							if (j==insertIndex){
								continue;
							}
							CardActor other= (CardActor) places[place].raisedChips.opt(""+places[place].raisedOrder.optInt(j));
							// xoff centres the overlapped row: the group width minus the span
							// (1+cardOffset*(n-1))*w*s, halved. With group width 100, n 3, w 60
							// and s 0.82, the span is about 93.5 and xoff about 3.3.
							float xoff=(places[place].getGroupWidth() - (cardOffset * (places[place].raisedChips.length()-1) + 1) * other.getWidth() *innerScale)*.5f;
							int finalJ = j;
							other.addAction(sequence(delay(i*cardDelay),sequence(parallel(scaleTo(innerScale,innerScale,cardDelay),moveTo(places[place].getStakeX()+xoff+cardOffset*other.getWidth()*innerScale*j,places[place].getChipY(gameState.gameType,true,places[place].myIndex==gameState.position),cardDelay)),run(new Runnable() {
							@Override
							public void run() {
								other.setPosition(xoff+places[place].getStakeX()+cardOffset*other.getWidth()*innerScale*finalJ,places[place].getChipY(gameState.gameType,true,places[place].myIndex==gameState.position));
							}
						}))));
						}
						// Another seat's folded row is laid out the same way; the local player's
						// folded row is handled by the branch above.
						if (entry.optInt(0)!= gameState.position){
							for (int j = 0; j < places[place].foldedChips.length(); j++) {
								if (j==insertIndex){
									continue;
								}
								CardActor other= (CardActor) places[place].foldedChips.opt(""+places[place].foldedOrder.optInt(j));
								float xoff=(places[place].getGroupWidth() - (cardOffset * (places[place].foldedChips.length()-1) + 1) * other.getWidth() *innerScale)*.5f;
								int finalInsertIndex = j;
								other.addAction(sequence(delay(i*cardDelay),sequence(parallel(scaleTo(innerScale,innerScale,cardDelay)
										,moveTo(xoff+places[place].getStakeX()+cardOffset*other.getWidth()*innerScale*j,
											places[place].getChipY(gameState.gameType,false,places[place].myIndex==gameState.position),cardDelay)),run(new Runnable() {
									@Override
									public void run() {
										other.setPosition(xoff+places[place].getStakeX()+cardOffset*other.getWidth()*innerScale*finalInsertIndex,places[place].getChipY(gameState.gameType,false,places[place].myIndex==gameState.position));
									}
								}))));
							}
						}

						// The new card is not yet scaled, so its width is multiplied by
						// innerScale*groupWidth/height to get its final width.
						float xoffSelf=(places[place].getGroupWidth()-(cardOffset*(places[place].raisedChips.length()-1)+1)*card.getWidth()*innerScale*places[place].getGroupWidth()/card.getHeight())*.5f;
						card.addAction(sequence(delay(i*cardDelay),run(new Runnable() {
							@Override
							public void run() {
								card.setVisible(true);
								if (app.getSoundPlayer().soundEnabled) {
									app.getSoundPlayer().dealSounds.get(random.nextInt(3) + 1).play();
								}
							}
						}),parallel(scaleTo(innerScale*places[place].getGroupWidth()/card.getHeight(),places[place].getGroupWidth()*innerScale/card.getHeight(),cardDelay),moveTo(places[place].getX()+xoffSelf+places[place].getStakeX()+cardOffset*card.getWidth()*innerScale*insertIndex,places[place].getY()+places[place].getChipY(gameState.gameType,cardCode>=100,places[place].myIndex==gameState.position),cardDelay)
								,rotateTo(0,cardDelay)),run(new Runnable() {
							@Override
							public void run() {
								// Final size makes the card's height equal to places[0]'s group
								// width; innerScale then shrinks it as the animation did.
								card.setSize(places[0].getGroupWidth()* card.getWidth()/ card.getHeight(),places[0].getGroupWidth());
								card.setScale(innerScale);
								card.setPosition(xoffSelf+places[place].getStakeX()+cardOffset*card.getWidth()*innerScale*insertIndex,places[place].getChipY(gameState.gameType,cardCode>=100,places[place].myIndex==gameState.position));
								places[place].addActor(card);
								// z-indices follow row order, so each card overlaps the one before
								// it.
								for (int j = 0; j < places[place].raisedChips.length(); j++) {
									((CardActor)places[place].raisedChips.opt(""+places[place].raisedOrder.optInt(j))).setZIndex(j);
								}
								for (int j = 0; j < places[place].foldedChips.length(); j++) {
									((CardActor)places[place].foldedChips.opt(""+places[place].foldedOrder.optInt(j))).setZIndex(j);
								}
							}
						})));

					}
				}

			}
			// Busy is held until the last card has landed plus two more card times.
			timer.clear();
			timer.scheduleTask(refreshTask,cardDelay*(order.length()+2));
		}
	};

	/**
	 * Handles clh: every card at seat p flies back to the deck over moveDuration, and the seat's
	 * rows are emptied. For the local seat, half-transparent copies of its face cards stay behind
	 * in cardsTop and cardsBottom. Busy is held for moveDuration.
	 */
	MessageHandler onPotCollect = new MessageHandler() {
		@Override
		public void handle(String path, final JSONObject message) {
			busy = true;
			final int seat = findSeatIndex(message.optInt("p"));

			// One coin sound plays per collection.
			if (app.getSoundPlayer().soundEnabled) {app.getSoundPlayer().spendCoinSounds.get(random.nextInt(3) + 1).play();}
			
			final Actor deck = deckGroup.findActor("deck");
			for (int i = 0 ; i < places[seat].observerChips.length() ; i++) {
				final CardActor card = (CardActor) places[seat].observerChips.opt(i);
				card.addAction(sequence(run(new Runnable() {
					@Override
					public void run() {
						card.setOrigin(Align.bottomLeft);
						card.setPosition(places[seat].getX() + card.getX() - (0.5f * card.getScaleX() * card.getWidth()),
								places[seat].getY() + card.getY() - card.getScaleY() * card.getHeight());
						app.topStage.addActor(card);
						places[seat].setZIndex(card.getZIndex() + 1);
						bringToFront();
					}
				}),
				parallel(
						Actions.moveTo(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), moveDuration),
						Actions.scaleTo(deck.getWidth() / card.getWidth(), deck.getHeight() / card.getHeight(), moveDuration),
						Actions.rotateTo(deck.getRotation(), moveDuration)),
				Actions.removeActor()));

			}
			places[seat].observerChips = null;
			places[seat].observerChips = new JSONArray();
			for (int i = 0 ; i < places[seat].raisedChips.length() ; i++) {
				final CardActor card = (CardActor) places[seat].raisedChips.opt("" + places[seat].raisedOrder.optInt(i));
				// Only the local seat keeps a faded copy of each card, at the card's stage
				// position and scale.
				if (message.optInt("p") == gameState.position) {
					Actor blankImage = new Image(card.getDrawable());
					blankImage.setBounds(places[seat].getX() + card.getX(), places[seat].getY() + card.getY(), card.getWidth(),card.getHeight());
					blankImage.setScale(card.getScaleX(), card.getScaleY());
					blankImage.addAction(alpha(0.5f));
					app.topStage.addActor(blankImage);
					cardsTop.put(blankImage);
					bringToFront();
				}
				card.addAction(sequence(run(new Runnable() {
					@Override
					public void run() {
						card.setPosition(places[seat].getX() + card.getX(), places[seat].getY() + card.getY());
						app.topStage.addActor(card);
						places[seat].setZIndex(card.getZIndex() + 1);
						bringToFront();
					}
				}),
				parallel(
						Actions.moveTo(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), moveDuration),
						Actions.scaleTo(deck.getWidth() / card.getWidth(), deck.getHeight() / card.getHeight(), moveDuration),
						Actions.rotateTo(deck.getRotation(), moveDuration)),
				Actions.removeActor()));

			}
			places[seat].raisedChips = null;
			places[seat].raisedChips = new JSONObject();
			places[seat].raisedOrder = null;
			places[seat].raisedOrder = new JSONArray();
			for (int i = 0 ; i < places[seat].foldedChips.length() ; i++) {
				final CardActor card = (CardActor) places[seat].foldedChips.opt("" + places[seat].foldedOrder.optInt(i));
				if (message.optInt("p") == gameState.position) {
					Actor blankImage = new Image(card.getDrawable());
					blankImage.setBounds(places[seat].getX() + card.getX(), places[seat].getY() + card.getY(), card.getWidth(),card.getHeight());
					blankImage.setScale(card.getScaleX(), card.getScaleY());
					blankImage.addAction(alpha(0.5f));
					app.topStage.addActor(blankImage);
					cardsBottom.put(blankImage);
					bringToFront();
				}
				card.addAction(sequence(run(new Runnable() {
					@Override
					public void run() {
						card.setPosition(places[seat].getX() + card.getX(), places[seat].getY() + card.getY());
						app.topStage.addActor(card);
						places[seat].setZIndex(card.getZIndex() + 1);
						bringToFront();
					}
				}),
				parallel(
						Actions.moveTo(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), moveDuration),
						Actions.scaleTo(deck.getWidth() / card.getWidth(), deck.getHeight() / card.getHeight(), moveDuration),
						Actions.rotateTo(deck.getRotation(), moveDuration)),
				Actions.removeActor()));

			}

			// Fresh containers leave the seat with no cards for later handlers.
			places[seat].foldedChips = null;
			places[seat].foldedChips = new JSONObject();
			places[seat].foldedOrder = null;
			places[seat].foldedOrder = new JSONArray();
			
			timer.clear();
			timer.scheduleTask(refreshTask, moveDuration);
		}
	};

	/**
	 * Handles clc: hides every table card and leaves busy unchanged. names() is null when there
	 * are no table cards, hence the check.
	 */
	MessageHandler onPendingFlush = new MessageHandler() {
		@Override
		public void handle(String path, final JSONObject message) {
			if (dealtCards.names() != null) {
				for (int i = 0 ; i < dealtCards.names().length() ; i++) {
					final int key = dealtCards.names().optInt(i);
					final CardActor card = (CardActor) dealtCards.opt("" + key);
					card.hide();

				}
			}
		}
	};

	/**
	 * Handles win: i is the gap in milliseconds between winners, and w lists the winners with seat
	 * p and amount c. The old pot stack fades out, a new empty one fades in, and each winner's
	 * chips fly from it to the seat. At each winner's turn, the log, combo highlight, hand name,
	 * bet label and glow are updated, and busy is held until the last winner is done.
	 */
	MessageHandler onWinnersShown = new MessageHandler() {
		@Override
		public void handle(String path, final JSONObject message) {
			// Shadows the delay field. Only whole seconds are used because delay/1000 is integer
			// division, so 1500 ms acts as 1 s.
			final long delay = message.optLong("i");
			potLabel.setVisible(false);
			// A local Random, separate from the field.
			final Random random = new Random();
			busy = true;
			bettingPanel.updateButtons(-1);
			
			final JSONArray winners = message.optJSONArray("w");
			if (dealerButton != null) {dealerButton.addAction(sequence(alpha(0f,0.7f), removeActor()));}
			// The new stack starts at total 0 with its amount label hidden; the winners' chips are
			// added to it below.
			dealerButton = new ChipStack(deckGroup.getWidth() , deckGroup.getWidth() * 0.8f , 0, deckGroup.getX(), deckGroup.getY() - deckGroup.getHeight() * 0.5f, 0);
			dealerButton.addAction(alpha(0));
			dealerButton.amountLabel.setVisible(false);
			dealerButton.setPosition(deckGroup.getX(), slotGroup.getTop() + app.getAppController().getScreenHeight() * 0.06f);
			app.topStage.addActor(dealerButton);
			for (int w = winners.length() - 1 ; w > -1 ; w--) {
				JSONObject jsonObject = winners.optJSONObject(w);
				final int winnerSeat = findSeatIndex(jsonObject.optInt("p"));
				// splitChips turns the amount into chip images inside the stack, and each image
				// later flies to the winner.
				Image[] winnerChips = dealerButton.addChips(app.splitChips(jsonObject.optLong("c")), jsonObject.optLong("c"), deckGroup.getX(), slotGroup.getTop() + app.getAppController().getScreenHeight() * 0.06f, 0);
				bringToFront();
				for (int r = 0 ; r < winnerChips.length ; r++) {
					final Image image = winnerChips[r];
					// Chip delay is (delay/1000)*w + 1.1 s plus up to 0.3 s at random, so one
					// winner's chips leave unevenly. They fly for 1 s, then fade over 0.3 s.
					image.addAction(sequence(
							Actions.delay(((delay / 1000l) * w) + 1.1f + random.nextFloat() * 0.3f),
							Actions.moveTo(places[winnerSeat].getX() + places[winnerSeat].getGroupWidth() * 0.5f - dealerButton.getX() - image.getWidth() * 0.5f,
									places[winnerSeat].getY() + places[winnerSeat].getContentY() + places[winnerSeat].getGroupWidth() * 0.5f - dealerButton.getY() - image.getHeight() * 0.5f,
									1f), alpha(0, 0.3f), removeActor()
							));
				}
			}
			dealerButton.addAction(alpha(1f,0.7f));
			for (int i = 0 ; i < winners.length() ; i++) {
				final int index = i;
				// Winner i is announced (delay/1000)*i + 1.1 s after the message, when its chips
				// start to fly.
				TableScreen.this.app.topStage.addAction(Actions.delay(((delay / 1000l) * i) + 1.1f, run(new Runnable() {
					@Override
					public void run() {
						JSONObject jsonObject = winners.optJSONObject(index);
						final int seat = findSeatIndex(jsonObject.optInt("p"));
						
						String name = places[findSeatIndex(jsonObject.optInt("p"))].userData.optString("name");
						logPanel.addEntry("Win",jsonObject.optLong("c"), name, jsonObject.optJSONArray("combo"), jsonObject.optJSONArray("k"));
						
						if (jsonObject.has("combo")) {

							// The combo is passed to applyUpdate under c, so its cards get the key
							// mark and every other card is hidden.
							JSONObject cardMessage = new JSONObject();
							try {
								cardMessage.put("p",jsonObject.optInt("p"));
								cardMessage.put("t", jsonObject.optInt("t"));
								cardMessage.put("c", jsonObject.optJSONArray("combo"));

								applyUpdate(cardMessage);

								// t from 1 to 10 picks the hand name; other values show nothing.
								switch (jsonObject.optInt("t", -1)) {
								case 1:
									places[seat].showMessage("Highest card");
									break;
								case 2:
									places[seat].showMessage("One pair");
									break;
								case 3:
									places[seat].showMessage("Two pairs");
									break;
								case 4:
									places[seat].showMessage("Three of a kind");
									break;
								case 5:
									places[seat].showMessage("Straight");
									break;
								case 6:
									places[seat].showMessage("Flush");
									break;
								case 7:
									places[seat].showMessage("Full house");
									break;
								case 8:
									places[seat].showMessage("Four of a kind");
									break;
								case 9:
									places[seat].showMessage("Straight Flush");
									break;
								case 10:
									places[seat].showMessage("Royal Flush");
									break;
								}
							} catch (JSONException e) {
								throw rethrowUnchecked(e);
							}
						}

						// roundBet is zeroed, updateBet gets the amount negated, and the glow
						// lasts half of duration.
						places[seat].roundBet = 0l;
						places[seat].updateBet(-jsonObject.optLong("c"));
						places[seat].startGlow(duration * 0.5f);
						if (jsonObject.optInt("p") == gameState.position) {
							if (app.getSoundPlayer().soundEnabled) {app.getSoundPlayer().winSound.play();}
						}
						places[seat].roundBet = 0l;
					}

					// Rethrows a checked exception unchanged without declaring it.
					@SuppressWarnings("unchecked")
					private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
						throw (T) thrown;
					}
				})));
			}

			timer.clear();
			// The hold is (delay/1000)*(n-1) + 3 + (delay/1000)*0.5 seconds. With delay 2000 and 3
			// winners: 4 + 3 + 1 = 8 s.
			timer.scheduleTask(refreshTask, ((delay / 1000l) * (winners.length() - 1)) + 3f + (delay / 1000l * 0.5f));
		}
	};

	/**
	 * Handles buyin_show: shows the buy-in dialog for bet*min to bet*max from the options, and
	 * blocks the side-panel fling.
	 */
	MessageHandler onOverlayShow = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			busy = true;
			buyInOverlay = new DimOverlay(gameState.bet * app.getAppController().getOptions().getMin(), gameState.bet * app.getAppController().getOptions().getMax());
			app.topStage.addActor(buyInOverlay);
			actionLocked = true;
			
			busy = false;
		}
	};

	/**
	 * Handles buyin_hide: removes the dialog if there is one and allows the fling again.
	 */
	MessageHandler onOverlayHide = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			busy = true;
			if (buyInOverlay != null) {buyInOverlay.remove();}
			actionLocked = false;
			busy = false;
		}
	};

	/**
	 * Handles smile: shows the chosen smile over seat p while the Show smiles preference is on. An
	 * earlier smile of that seat is removed first. busy is not touched.
	 */
	MessageHandler onSmile = new MessageHandler() {
		@Override
		public void handle(String path, JSONObject message) {
			if (app.getAppController().getPreferences().getBoolean("Show smiles", true)) {
				if (!message.isNull("p")) {
					int seat = message.optInt("p");
					int id = message.optInt("id");
					String assets = message.optString("a");
					int seatIndex = findSeatIndex(seat);
					if (places != null) {
						if (places[seatIndex].findActor("smile" + seat) != null) {
							places[seatIndex].findActor("smile" + seat).remove();
						}
						// The atlas region is the fallback; an image file from asset folder a
						// replaces it when it loads.
						TextureRegion smileRegion = app.getAppController().getUiAtlas().findRegion("smilie_" + id + "_");
						String name = "smile_" + id;
						// Ids below 10 get a leading zero, so 7 becomes smile_07.
						if (id < 10) {name = "smile_0" + id;}
						try {
							Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + assets + "/" + name + ".png"), true);
							tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
							smileRegion = new TextureRegion(tex);
						} catch(Exception ignored) {
						}
						if (places != null && smileRegion != null) {
							if (seatIndex > -1 && places[seatIndex].isVisible()) {
								final Actor smile = new Image(smileRegion);
								// Width is 75% of the place, height keeps the image's aspect,
								// centred across the place and within the group area vertically.
								smile.setBounds(places[seatIndex].getWidth() * 0.125f, places[seatIndex].getContentY() + (places[seatIndex].getGroupWidth() - places[seatIndex].getWidth() * 0.75f * (smile.getHeight() / smile.getWidth())) * 0.5f, places[seatIndex].getWidth() * 0.75f, places[seatIndex].getWidth() * 0.75f * (smile.getHeight() / smile.getWidth()));
								smile.setName("smile" + seat);
								smile.setZIndex(3000);
								// Grows to 1.6 times over idleDelay seconds while moving to stay
								// centred; then a custom action removes the smile and ends on its
								// first step.
								smile.addAction(sequence(
										parallel(
												scaleTo(1.6f, 1.6f, idleDelay),
												moveTo((places[seatIndex].getWidth() - smile.getWidth() * 1.6f) * 0.5f, places[seatIndex].getContentY() + (places[seatIndex].getGroupWidth() - smile.getHeight() * 1.6f) * 0.5f, idleDelay)),
										new Action(){
											@Override
											public boolean act(float delta) {
												actor.remove();
												actor = null;
												return true;
											}
										}));
								smile.setTouchable(Touchable.disabled);
								places[seatIndex].addActor(smile);
							}
						}
					}
				}
			}
		}
	};

    /**
     * Handles rcd: the listed cards of seat p go back to the deck. Each code is matched with the
     * card already at the seat, or a new actor is made; the card moves to topStage and flies to
     * the deck over moveDuration, and its landing clears busy. An empty list releases busy at
     * once.
     */
    public MessageHandler cardsDealtHandler = new MessageHandler() {
        @Override
        public void handle(String event, JSONObject msg) {
            busy = true;
            int i = findSeatIndex(msg.optInt("p"));
            JSONArray cards = msg.optJSONArray("cards");
            Group root = deckGroup.findActor("deck");
            // Marks the local hand as taken back, so actionHandler's code 12 skips the lowering
            // animation.
            if (places[i].myIndex == gameState.position && cards.length() > 0){
                cardsRevealed = true;
            }
            if (cards.length() == 0){
                busy = false;
            } else {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().dealToPlayerSounds.get(random.nextInt(3) + 1).play();
                }
                // The count label shows how many cards the seat is handing in.
                places[i].pwLabel.setText("" + cards.length());
                places[i].pwLabel.setVisible(true);
            }
            for (int j = 0; j < cards.length(); j++) {
                int seq = cards.optInt(j);
                String shirt = getShirtName(seq);
                Actor child;
                // For codes 100 and above, a card in the raised row is detached, with its parent's
                // offset added to get its stage position. Otherwise a new card appears over the
                // seat.
                if (seq >= 100){
                    int idx = places[i].indexInRaised(seq);
                    if (idx != -1){
                        child = (CardActor) places[i].raisedChips.opt(""+places[i].raisedOrder.optInt(idx));
                        if (child.hasParent())child.setPosition(child.getParent().getX() + child.getX(), child.getParent().getY() + child.getY());
                        // The returned containers replace the row and its order list.
                        places[i].raisedChips = app.withoutKey(places[i].raisedChips, ""+places[i].raisedOrder.optInt(idx));
                        places[i].raisedOrder = app.removeArrayIndex(places[i].raisedOrder, idx);
                        // At layout position 0, the remaining raised cards slide into a centred
                        // side-by-side row over moveDuration and are then set there exactly.
                        if (i == 0) for (int m = 0; m < places[0].raisedChips.length(); m++) {
                            final CardActor chip = (CardActor) places[0].raisedChips.opt("" + places[0].raisedOrder.optInt(m));
                            final int slot = m;
                            chip.addAction(Actions.sequence(Actions.sequence(Actions.moveTo(places[0].getWidth()*0.5f - places[0].raisedChips.length()*0.5f*chip.getScaleX()*chip.getWidth() + m*chip.getScaleX()*chip.getWidth(),places[0].getContentY() - chip.getScaleY()*chip.getHeight(), moveDuration), Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    chip.setPosition(places[0].getWidth()*0.5f - places[0].raisedChips.length()*0.5f*chip.getScaleX()*chip.getWidth() + slot*chip.getScaleX()*chip.getWidth(),places[0].getContentY() - chip.getScaleY()*chip.getHeight());
                                }
                            }))));
                        }
                    } else {
                        child = new CardActor(app.getAppController().getRegion(shirt),seq);
                        child.setBounds(places[i].getX()+ places[i].getGroupX()+(places[i].getGroupWidth()-places[i].getGroupWidth()*child.getWidth()/child.getHeight())*0.5f,places[i].getY() + places[i].getContentY(), places[i].getGroupWidth()*child.getWidth()/child.getHeight(), places[i].getGroupWidth());
                    }
                } else if (seq < 0){
                    // A negative code takes the seat's last face-down card. A new back card is
                    // made over the seat, the old one removed, and the rest fanned again at 14
                    // degrees per card.
                    final CardActor chip = new CardActor(gameState.shirtRegion,seq);
                    chip.setBounds(places[i].getX() + places[i].getGroupX()+(places[i].getGroupWidth()-places[i].getGroupWidth()*chip.getWidth()/chip.getHeight())*0.5f,places[i].getY() + places[i].getContentY(), places[i].getGroupWidth()*chip.getWidth()/chip.getHeight(), places[i].getGroupWidth());
                    final CardActor old = (CardActor) places[i].observerChips.opt(places[i].observerChips.length() - 1);
                    old.remove();
                    places[i].observerChips = app.removeArrayIndex(places[i].observerChips,places[i].observerChips.length()-1);
                    for (int m = 0; m < places[i].observerChips.length(); m++){
                        CardActor chip1 = (CardActor) places[i].observerChips.opt(m);
                        chip1.addAction(Actions.rotateTo(m*14+(places[i].observerChips.length()-1)*-7,0.1f));
                    }
                    child = chip;
                } else {
                    // Codes 0 to 99 follow the raised-row steps, using the folded row.
                    int idx = places[i].indexInFolded(seq);
                    if (idx != -1){
                        child = (CardActor) places[i].foldedChips.opt(""+places[i].foldedOrder.optInt(idx));
                        if (child.hasParent()) child.setPosition(child.getParent().getX() + child.getX(), child.getParent().getY() + child.getY());
                        places[i].foldedChips = app.withoutKey(places[i].foldedChips, ""+places[i].foldedOrder.optInt(idx));
                        places[i].foldedOrder = app.removeArrayIndex(places[i].foldedOrder, idx);
                        if (i == 0)for (int m = 0; m < places[0].foldedChips.length(); m++) {
                            final CardActor chip = (CardActor) places[0].foldedChips.opt(""+places[0].foldedOrder.optInt(m));
                            final int slot = m;
                            chip.addAction(Actions.sequence(Actions.sequence(Actions.moveTo(places[0].getWidth()*0.5f - places[0].foldedChips.length()*0.5f*chip.getScaleX()*chip.getWidth() + m*chip.getScaleX()*chip.getWidth(),places[0].getContentY() - chip.getScaleY()*chip.getHeight(), moveDuration), Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    chip.setPosition(places[0].getWidth()*0.5f - places[0].foldedChips.length()*0.5f*chip.getScaleX()*chip.getWidth() + slot*chip.getScaleX()*chip.getWidth(),places[0].getContentY() - chip.getScaleY()*chip.getHeight());
                                }
                            }))));
                        }
                    } else {
                        child = new CardActor(app.getAppController().getRegion(shirt),seq);
                        child.setBounds(places[i].getX()+ places[i].getGroupX()+(places[i].getGroupWidth()-places[i].getGroupWidth()*child.getWidth()/child.getHeight())*0.5f,places[i].getY() + places[i].getContentY(), places[i].getGroupWidth()*child.getWidth()/child.getHeight(), places[i].getGroupWidth());
                    }
                }
                // The place goes after the card in stage order, then bringToFront lifts the
                // controls.
                app.topStage.addActor(child);
                places[i].setZIndex(child.getZIndex()+1);
                bringToFront();
                child.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(deckGroup.getX() + root.getX(), deckGroup.getY() + root.getY(), moveDuration),Actions.scaleTo(root.getWidth() / child.getWidth(), root.getHeight() / child.getHeight(), moveDuration), Actions.rotateTo(root.getRotation(), moveDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                    }
                }), Actions.removeActor()));
            }
        }
    };

    /**
     * Handles restore: rebuilds a running hand from a snapshot by feeding its parts to the other
     * handlers. The chip and hand arrays and the table and mode objects must all be present, since
     * they are read without checks. actionHandler runs last and leaves busy false.
     */
    public MessageHandler stateHandler = new MessageHandler() {
        @Override
        public void handle(String event, JSONObject msg) {
            // Keeps dealCards silent during the replay.
            gameStarted = true;
            JSONArray bets = msg.optJSONArray("chip");
            for (int i = 0; i < bets.length(); i++){
                // A delay of 0 makes the bet stacks appear without animation.
                applyBetUpdate(bets.optJSONObject(i), 0);
            }
            JSONArray hands = msg.optJSONArray("hand");
            for (int i = 0; i < hands.length(); i++){
                dealCards(hands.optJSONObject(i), 0);
            }
            if (msg.has("bank"))potHandler.handle("bank", msg.optJSONObject("bank"));
            if (!msg.isNull("d"))onDealerMove.handle("d", msg.optJSONObject("d"));
            cardsHandler.handle("table",msg.optJSONObject("table"));
            actionHandler.handle("mode",msg.optJSONObject("mode"));
            gameStarted = false;
        }
    };

    /**
     * Sizes and places the five table-card slots and any cards on them. Landscape uses a tenth of
     * the screen width per unit and portrait a fifth. Slots are 1.2 units wide, and slot i starts
     * at the centre plus (i-2.6) units, so with unit 100 and group width 500, slot 2 spans 190 to
     * 310, centred at 250.
     */
    void layoutSlots(float width, float height) {
        if (app.getDialogs().isLandscape()) {
            float unit = app.getAppController().getScreenWidth() / 10f;
            float factor = app.getAppController().getRegion("slot").getRegionHeight() *unit / app.getAppController().getRegion("slot").getRegionWidth();
            slotGroup.setSize(5 * unit, factor);
            for (int i = 0; i < 5; i++) {
                Actor actor = slotGroup.findActor("slot" + i);
                ((Image) actor).setSize(1.2f*unit, factor*1.2f);
                actor.setOrigin(Align.center);
                actor.setPosition(slotGroup.getWidth() * 0.5f + (i - 2 - 0.6f) * unit, 0);
                if (slotGroup.findActor("card" + i) != null) {
                    CardActor card = (CardActor) slotGroup.findActor("card" + i);
                    // A card on a slot is scaled to the slot's size and moved to its corner.
                    card.addAction(Actions.scaleTo(actor.getWidth() / card.getWidth(), actor.getHeight() / card.getHeight()));
                    card.setPosition(actor.getX(), actor.getY());
                }
            }
            // Landscape centres the row vertically, and horizontally in the space beside the
            // betting panel, to its right in action-button mode.
            if (bettingPanel.isActionButtonMode()) {
                slotGroup.setPosition(bettingPanel.getRight() + (width - bettingPanel.getWidth() - slotGroup.getWidth()) * 0.5f, (height - slotGroup.getHeight()) * 0.5f);
            } else {
                slotGroup.setPosition((width - bettingPanel.getWidth() - slotGroup.getWidth()) * 0.5f, (height - slotGroup.getHeight()) * 0.5f);
            }
        } else {
            float unit = app.getAppController().getScreenWidth() / 5f;
            float factor = app.getAppController().getRegion("slot").getRegionHeight() *unit / app.getAppController().getRegion("slot").getRegionWidth();
            slotGroup.setSize(5 * unit, factor);
            for (int i = 0; i < 5; i++) {
                Actor actor = slotGroup.findActor("slot" + i);
                ((Image) actor).setSize(1.2f*unit, factor*1.2f);
                actor.setOrigin(Align.center);
                actor.setPosition(slotGroup.getWidth() * 0.5f + (i - 2 - 0.6f) * unit, 0);
                if (slotGroup.findActor("card" + i) != null) {
                    CardActor card = (CardActor) slotGroup.findActor("card" + i);
                    card.addAction(Actions.scaleTo(actor.getWidth() / card.getWidth(), actor.getHeight() / card.getHeight()));
                    card.setPosition(actor.getX(), actor.getY());
                }
            }
            // Portrait puts the row at the left edge, centred vertically in the space above the
            // betting panel.
            slotGroup.setPosition( 0, bettingPanel.getTop()+(height - bettingPanel.getHeight() - slotGroup.getHeight()) * 0.5f);
        }
    }

    /**
     * Five-seat rotation: positions 0, 2, 3, 6 and 7 form a cycle, and each step moves every seat
     * one place along it, staggered by stepDelay. Positions 2 and 3 need one and two steps to
     * reach 0; from the other side, 7 and 6 need one and two steps the opposite way. After
     * shift*stepDelay the stacking order and dealer marker are restored, and busy is held for that
     * time.
     */
    void rotateSeats(int index) {
        int i = findSeatIndex(index);
        int shift;
        if (i < 5){
            shift = switch (i) {case 2 -> 1; case 3 -> 2; default -> 0;};
            for (int k = 0; k < shift; k++){
                GamePlace tmp = places[0];
                places[0] = places[2];
                places[2] = places[3];
                places[3] = places[6];
                places[6] = places[7];
                places[7] = tmp;
                // Every place animates to its new index and gets a new click listener, because
                // each listener is bound to an index.
                for (int j = 0; j < 9; j++){
                    if (app.getDialogs().isLandscape()) {
                        places[j].animateSeat(j, wideX[j], wideY[j], stepDelay, k * stepDelay, cardOffset);
                    } else {
                        places[j].animateSeat(j, compactX[j], compactY[j], stepDelay, k * stepDelay, cardOffset);
                    }
                    places[j].content.clearListeners();
                    places[j].content.addListener(createSeatListener(j));
                }
            }
        } else {
            shift = switch (i) {case 7 -> 1; case 6 -> 2; default -> 0;};
            for (int k = 0; k < shift; k++){
                GamePlace tmp = places[0];
                places[0] = places[7];
                places[7] = places[6];
                places[6] = places[3];
                places[3] = places[2];
                places[2] = tmp;
                for (int j = 0; j < 9; j++){
                    if (app.getDialogs().isLandscape()) {
                        places[j].animateSeat(j, wideX[j], wideY[j], stepDelay, k * stepDelay, cardOffset);
                    } else {
                        places[j].animateSeat(j, compactX[j], compactY[j], stepDelay, k * stepDelay, cardOffset);
                    }
                    places[j].content.clearListeners();
                    places[j].content.addListener(createSeatListener(j));
                }
            }
        }
        app.topStage.addAction(Actions.delay(shift*stepDelay, Actions.run(new Runnable() {
            @Override
            public void run() {
                // Place 8 gets z-index 6, rising to 14 for place 0, and the betting panel 15, so
                // lower positions draw above higher ones.
                int n = 6;
                for (int i = 8; i > -1; i--){
                    places[i].setZIndex(n);
                    n++;
                }
                bettingPanel.setZIndex(n);
                // The marker is reattached to whichever place holds it, at that place's avatar.
                int lastHighlight = -1;
                for (int j = 0; j < 9; j++){
                    if (places[j].highlighted) {
                        lastHighlight = j;
                    }
                }
                if (lastHighlight != -1) {
                    highlight.setBounds(places[lastHighlight].getGroupX() + places[lastHighlight].avatar.getX() - places[lastHighlight].avatar.getWidth() * 0.2f, places[lastHighlight].getContentY() - places[lastHighlight].avatar.getHeight() * 0.2f, places[lastHighlight].avatar.getWidth() * 0.4f, places[lastHighlight].avatar.getHeight() * 0.4f);
                    places[lastHighlight].addActor(highlight);
                }
            }
        })));
        timer.clear();
        // Positions 0, 1 and 4 need no step, so the hold is 0 and busy is released on the timer's
        // next run.
        timer.scheduleTask(refreshTask,shift*stepDelay);
    }

    /**
     * Nine-seat rotation: shifts the whole array left i times for positions below 5, and right 9-i
     * times otherwise, so the place at i ends at 0 in at most four steps. Example: i 7 gives two
     * right shifts, moving it from 7 to 8 to 0.
     */
    void shiftSeats(int index){
        int i = findSeatIndex(index);
        if (i < 5){
            for (int j = 0; j < i; j++){
                    GamePlace tmp = places[0];
                    for (int k = 0; k < 8; k++) {
                        places[k] = places[k + 1];
                        if (app.getDialogs().isLandscape()) {
                            places[k].animateSeat(k, wideX[k], wideY[k], stepDelay, j * stepDelay,cardOffset);
                        } else {
                            places[k].animateSeat(k, compactX[k], compactY[k], stepDelay, j * stepDelay,cardOffset);
                        }
                        places[k].content.clearListeners();
                        places[k].content.addListener(createSeatListener(k));
                    }
                    places[8] = tmp;
                    if (app.getDialogs().isLandscape()) {
                        places[8].animateSeat(8, wideX[8], wideY[8], stepDelay, j * stepDelay,cardOffset);
                    } else {
                        places[8].animateSeat(8, compactX[8], compactY[8], stepDelay, j * stepDelay,cardOffset);
                    }
                    places[8].content.clearListeners();
                    places[8].content.addListener(createSeatListener(8));
                }
            } else {
                // i now counts right shifts and also sets the wait below.
                i = 9 - i;
                for (int j = 0; j < i; j++) {
                    GamePlace tmp = places[8];
                    for (int k = 8; k > 0; k--) {
                        places[k] = places[k - 1];
                        if (app.getDialogs().isLandscape()) {
                            places[k].animateSeat(k, wideX[k], wideY[k], stepDelay, j * stepDelay,cardOffset);
                        } else {
                            places[k].animateSeat(k, compactX[k], compactY[k], stepDelay, j * stepDelay,cardOffset);
                        }
                        places[k].content.clearListeners();
                        places[k].content.addListener(createSeatListener(k));
                    }
                    places[0] = tmp;
                    if (app.getDialogs().isLandscape()) {
                        places[0].animateSeat(0, wideX[0], wideY[0], stepDelay, j * stepDelay,cardOffset);
                    } else {
                        places[0].animateSeat(0, compactX[0], compactY[0], stepDelay, j * stepDelay,cardOffset);
                    }
                    places[0].content.clearListeners();
                    places[0].content.addListener(createSeatListener(0));
                }
            }
        app.topStage.addAction(Actions.delay(i*stepDelay, Actions.run(new Runnable() {
            @Override
            public void run() {
                int n = 6;
                for (int i = 8; i > -1; i--){
                    places[i].setZIndex(n);
                    n++;
                }
                bettingPanel.setZIndex(n);
                int lastHighlight = -1;
                for (int j = 0; j < 9; j++){
                    if (places[j].highlighted) {
                        lastHighlight = j;
                    }
                }
                if (lastHighlight != -1) {
                    highlight.setBounds(places[lastHighlight].getGroupX() + places[lastHighlight].avatar.getX() - places[lastHighlight].avatar.getWidth() * 0.2f, places[lastHighlight].getContentY() - places[lastHighlight].avatar.getHeight() * 0.2f, places[lastHighlight].avatar.getWidth() * 0.4f, places[lastHighlight].avatar.getHeight() * 0.4f);
                    places[lastHighlight].addActor(highlight);
                }
            }
        })));
        timer.clear();
        timer.scheduleTask(refreshTask,i*stepDelay);
    }

    /**
     * Rotates the seat views by as many steps as the position of the given seat
     * requires, forward for the lower positions and backward for the upper ones.
     */
    void rotateSeats2(int seatNum)
    {
        // Steps per position: 2, 3 and 4 need 1, 2 and 3 forward steps; 5, 6 and 7 need 3, 2 and 1
        // backward steps; 0 and 1 need none.
        int index = findSeatIndex(seatNum);
        int shiftCount = 0;
        if (index==0)
            shiftCount = 0;
        else if (index==1)
            shiftCount = 0;
        else if (index==2)
            shiftCount = 1;
        else if (index==3)
            shiftCount = 2;
        else if (index==4)
            shiftCount = 3;
        else if (index==5)
            shiftCount = 3;
        else if (index==6)
            shiftCount = 2;
        else if (index==7)
            shiftCount = 1;

        if (index<5)
        {
            for (int j=0;j<shiftCount;j++)
            {
                // Positions 1 and 8 stay; the others shift one step towards 0, which wraps to 7
                GamePlace temp = places[0];
                places[0] = places[2];
                places[2] = places[3];
                places[3] = places[4];
                places[4] = places[5];
                places[5] = places[6];
                places[6] = places[7];
                places[7] = temp;

                for (int i=0;i<9;i++)
                {
                    if (app.getDialogs().isLandscape())
                        places[i].animateSeat(i, wideX[i], wideY[i], stepDelay, j*stepDelay, cardOffset);
                    else
                        places[i].animateSeat(i, compactX[i], compactY[i], stepDelay, j*stepDelay, cardOffset);
                    places[i].content.clearListeners();
                    places[i].content.addListener(createSeatListener(i));
                }
            }
        }
        else
        {
            for (int j=0;j<shiftCount;j++)
            {
                // Positions 1 and 8 stay; the others shift one step towards 7, 0 wraps to 2
                GamePlace temp = places[0];
                places[0] = places[7];
                places[7] = places[6];
                places[6] = places[5];
                places[5] = places[4];
                places[4] = places[3];
                places[3] = places[2];
                places[2] = temp;

                for (int i=0;i<9;i++)
                {
                    if (app.getDialogs().isLandscape())
                        places[i].animateSeat(i, wideX[i], wideY[i], stepDelay, j*stepDelay, cardOffset);
                    else
                        places[i].animateSeat(i, compactX[i], compactY[i], stepDelay, j*stepDelay, cardOffset);
                    places[i].content.clearListeners();
                    places[i].content.addListener(createSeatListener(i));
                }
            }
        }
        final int count = shiftCount;

        app.topStage.addAction(Actions.delay(stepDelay*shiftCount, Actions.run(new Runnable() {
            @Override
            public void run() {
                int index = 6;
                for (int i=8;i>-1;i--)
                {
                    places[i].setZIndex(index);
                    index++;
                }
                bettingPanel.setZIndex(index);
                int seat = -1;
                for (int i=0;i<9;i++)
                {
                    if (places[i].highlighted)
                        seat = i;
                }
                if (seat!=-1)
                {
                    highlight.setBounds(places[seat].getGroupX()+places[seat].avatar.getX()-places[seat].avatar.getWidth()*0.2f, places[seat].getContentY()-places[seat].avatar.getHeight()*0.2f, places[seat].avatar.getWidth()*0.4f, places[seat].avatar.getHeight()*0.4f);
                    places[seat].addActor(highlight);
                }
            }
        })));

        timer.clear();
        // Busy is held for all the steps.
        timer.scheduleTask(refreshTask, count*stepDelay);
    }

    /**
     * Hides the overlay unless the connection's serverTimeAhead flag is set.
     */
    void hideMenu()
    {
        if (!app.getConnection().serverTimeAhead)
            app.fadeOverlay(false, true);
    }

    // Dealing cards
    void dealCards(JSONObject json, float fadeRate)
    {
        // Replaces a seat's hand in one go, without the flight from the deck. All old card actors
        // of the seat are removed, then each code in cards is built at its final spot and faded in
        // over fadeRate seconds. json needs p and cards, and any throwable is rethrown unchecked.
        try
        {
            int index = findSeatIndex(json.optInt("p"));
            JSONArray cards = json.optJSONArray("cards");
            // Remove the previous face-down cards
            for (int i=0;i<places[index].observerChips.length();i++)
                ((CardActor)places[index].observerChips.opt(i)).remove();
            places[index].observerChips = null;
            places[index].observerChips = new JSONArray();
            // Remove the previous cards numbered 100 and above
            for (int i=0;i<places[index].raisedChips.length();i++)
                ((CardActor)places[index].raisedChips.opt(""+places[index].raisedOrder.optInt(i))).remove();
            places[index].raisedChips = null;
            places[index].raisedChips = new JSONObject();
            places[index].raisedOrder = null;
            places[index].raisedOrder = new JSONArray();
            // Remove the previous cards numbered below 100
            for (int i=0;i<places[index].foldedChips.length();i++)
                ((CardActor)places[index].foldedChips.opt(""+places[index].foldedOrder.optInt(i))).remove();
            places[index].foldedChips = null;
            places[index].foldedChips = new JSONObject();
            places[index].foldedOrder = null;
            places[index].foldedOrder = new JSONArray();

            // A non-empty hand sets animationsOff. The deal sound plays once, only outside a
            // restore and only when fading.
            if (cards.length()>0)
            {
                animationsOff = true;
                if (app.getSoundPlayer().soundEnabled && !gameStarted && fadeRate!=0)
                    app.getSoundPlayer().dealSounds.get(1+random.nextInt(3)).play();
            }
            for (int i=0;i<cards.length();i++)
            {
                int card = cards.optInt(i);
                if (card<0)  // Place hidden back card
                {
                    CardActor copy = new CardActor(gameState.shirtRegion, card);
                    // Height equals the seat's group width; width keeps the aspect ratio.
                    copy.setSize( places[index].getGroupWidth()*copy.getWidth()/copy.getHeight(), places[index].getGroupWidth());
                    // Hung from its top centre at 70% of its height above the content line, as
                    // onDealOrder does with face-down cards.
                    copy.setPosition((places[index].getGroupX() + 0.5f*places[index].getWidth()), (places[index].getContentY() + 0.70f*copy.getHeight()), Align.top);
                    copy.setOrigin(Align.top);
                    copy.addAction(Actions.alpha(0));
                    places[index].addActor(copy);
                    copy.addAction(Actions.alpha(1, fadeRate));
                    copy.setZIndex(0);
                    places[index].observerChips.put(copy);
                    // The whole fan is spread again: n cards at -7(n-1)+14k degrees.
                    for (int k=0;k<places[index].observerChips.length();k++)
                        ((CardActor) places[index].observerChips.opt(k)).setRotation( -7*(places[index].observerChips.length()-1)+14*k );
                }
                else
                {
                    String regionName = getShirtName(card);

                    CardActor copy = new CardActor(app.getAppController().getRegion(regionName), card);
                    // Sized from places[0]'s group width.
                    copy.setSize( places[0].getGroupWidth()*copy.getWidth()/copy.getHeight(), places[0].getGroupWidth());

                    int insertCount = 0;
                    if (card<100)
                    {
                        places[index].foldedChips.put(""+card, copy);
                        insertCount = places[index].insertIntoFolded(card);
                    }
                    else
                    {
                        places[index].raisedChips.put(""+card, copy);
                        insertCount = places[index].insertIntoRaised(card);
                    }

                    // Overlapped row start: centred on the group, then cardOffset widths per
                    // position before this card.
                    float startX = ((places[index].getGroupWidth()-((1+cardOffset*(places[index].raisedChips.length()-1))*copy.getWidth()))*0.5f+
                            places[index].getStakeX()+
                            cardOffset*copy.getWidth()*insertCount);
                    float startY = places[index].getChipY(gameState.gameType, card>=100, json.optInt("p")==gameState.position);

                    // The local seat's cards sit side by side at full width under the content line
                    // instead.
                    if (json.optInt("p")==gameState.position)
                    {
                        startX = places[0].getWidth()*0.5f-places[0].foldedChips.length()*0.5f*copy.getWidth()+insertCount*copy.getWidth();
                        startY = places[0].getContentY()-copy.getHeight();
                    }

                    copy.setPosition(startX, startY);
                    copy.addAction(Actions.alpha(0));
                    places[index].addActor(copy);
                    copy.addAction(Actions.alpha(1, fadeRate));

                    float factor = 1;
                    float max = places[index].raisedChips.length();
                    if (places[index].foldedChips.length()>max)
                        max = places[index].foldedChips.length();
                    // Same shrink table as onDealOrder: 3 gives 0.82, 4 gives 0.65, 5 gives 0.58.
                    if (max==3)
                        factor = 0.82f;
                    else if (max==4)
                        factor = 0.65f;
                    else if (max==5)
                        factor = 0.58f;
                    else
                        factor = 1;

                    // The card's height equals the group width, so this matches onDealOrder's
                    // groupWidth*innerScale.
                    places[index].updateLayout(factor*copy.getHeight());

                    // Every raised card is rescaled, stacked by row order and placed in the
                    // centred overlapped row.
                    for (int i2=0;i2<places[index].raisedChips.length();i2++)
                    {
                        CardActor copy4 = (CardActor)places[index].raisedChips.opt(""+places[index].raisedOrder.optInt(i2));
                        copy4.setScale(factor);
                        copy4.setZIndex(i2);
                        copy4.setPosition(
                                ((places[index].getGroupWidth()-((1+cardOffset*(places[index].raisedChips.length()-1))*copy4.getWidth()*copy4.getScaleX()))*0.5f+
                                        places[index].getStakeX()+
                                        cardOffset*copy.getWidth()*copy4.getScaleX()*i2), places[index].getChipY(gameState.gameType,true,json.optInt("p")==gameState.position));
                    }
                    // Lay out the row of cards below 100
                    if (json.optInt("p")!=gameState.position)
                    {
                        for (int i2=0;i2<places[index].foldedChips.length();i2++)
                        {
                            CardActor copy3 = (CardActor)places[index].foldedChips.opt(""+places[index].foldedOrder.optInt(i2));
                            copy3.setScale(factor);
                            copy3.setZIndex(i2);
                            copy3.setPosition(
                                    ((places[index].getGroupWidth()-((1+cardOffset*(places[index].foldedChips.length()-1))*copy3.getWidth()*copy3.getScaleX()))*0.5f+
                                            places[index].getStakeX()+
                                            cardOffset*copy.getWidth()*copy3.getScaleX()*i2), places[index].getChipY(gameState.gameType,false,false));
                        }
                    }
                    else
                    {
                        // The local folded row is laid side by side, and these cards keep scale 1.
                        for (int i2=0;i2<places[0].foldedChips.length();i2++)
                        {
                            CardActor copy3 = (CardActor)places[0].foldedChips.opt(""+places[0].foldedOrder.optInt(i2));
                            copy3.setPosition((places[0].getWidth()*0.5f-places[0].foldedChips.length()*0.5f*copy.getWidth()+i2*copy.getWidth()), places[0].getContentY()-copy.getHeight());
                        }
                    }
                }
            }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Seat positions for the compact (portrait) and wide (landscape) layouts
    void computeLayout()
    {
        // Height allowance of a seat; with cardSize 100 it is 223.
        float heightYou = 2.23f*cardSize;

        // In action-button mode the landscape seats start one button height in.
        float sideStart = 0;
        if (bettingPanel.isActionButtonMode())
            sideStart = bettingPanel.getButtonHeight();

        bottomOffset = 0.25f*bettingPanel.getButtonHeight();

        compactX = new float[9];
        compactY = new float[9];
        wideX = new float[9];
        wideY = new float[9];
        // Portrait x: position 0 is centred, 2 and 3 sit at the left edge, 6 and 7 at the right
        // edge, and 1, 4, 5 and 8 halfway between position 0 and those edges.
        compactX[0] = (app.getAppController().getPortraitWidth()-cardSize)*0.5f;
        compactX[2] = 0;
        compactX[1] = compactX[0]+0.5f*(compactX[2]-compactX[0]);
        compactX[3] = 0;
        compactX[4] = compactX[0]+0.5f*(compactX[3]-compactX[0]);
        compactX[6] = app.getAppController().getPortraitWidth()-cardSize-0;
        compactX[5] = compactX[0]+0.5f*(compactX[6]-compactX[0]);
        compactX[7] = app.getAppController().getPortraitWidth()-cardSize-0;
        compactX[8] = compactX[0]+0.5f*(compactX[7]-compactX[0]);

        // Landscape x uses the portrait height as the width, less the betting button height.
        wideX[0] = (app.getAppController().getPortraitHeight()-bettingPanel.getButtonHeight()-cardSize)*0.5f+sideStart;
        wideX[2] = sideStart+0;
        wideX[1] = wideX[2] + 0.5f*(wideX[0]-wideX[2]);
        wideX[3] = sideStart+0;
        wideX[4] = wideX[2] + 0.5f*(wideX[0]-wideX[2]);
        wideX[6] = app.getAppController().getPortraitHeight()-(bettingPanel.getButtonHeight()-sideStart)-cardSize-0;
        wideX[5] = wideX[0]+0.5f*(wideX[6]-wideX[0]);
        wideX[7] = app.getAppController().getPortraitHeight()-(bettingPanel.getButtonHeight()-sideStart)-cardSize-0;
        wideX[8] = wideX[0]+0.5f*(wideX[7]-wideX[0]);
        // Portrait y: bottom positions 0, 1 and 2 rise by 0.1*heightYou per step from above the
        // panel, with 8 and 7 mirroring 1 and 2. Top positions 3 to 6 hang from the screen top,
        // the outer ones 0.15*heightYou lower. With heightYou 223, position 1 is 22.3 above
        // position 0.
        compactY[0] = bettingPanel.getButtonHeight()+bottomOffset+0.08f*heightYou;
        compactY[1] = compactY[0]+0.1f*heightYou;
        compactY[2] = compactY[0]+0.20f*heightYou;
        compactY[3] = app.getAppController().getPortraitHeight()- 1.30f*heightYou-0.08f*heightYou;
        compactY[4] = app.getAppController().getPortraitHeight()- 1.15f*heightYou-0.08f*heightYou;
        compactY[5] = app.getAppController().getPortraitHeight()- 1.15f*heightYou-0.08f*heightYou;
        compactY[6] = app.getAppController().getPortraitHeight()- 1.30f*heightYou-0.08f*heightYou ;
        compactY[7] = compactY[0]+0.20f*heightYou;
        compactY[8] = compactY[0]+0.10f*heightYou;

        // Landscape y mirrors this, with the portrait width as the height and no panel below.
        wideY[0] = bottomOffset+0.08f*heightYou;
        wideY[1] = wideY[0]+0.1f*heightYou;
        wideY[2] = wideY[0]+0.20f*heightYou;
        wideY[3] = app.getAppController().getPortraitWidth()- 1.30f*heightYou-0.08f*heightYou;
        wideY[4] = app.getAppController().getPortraitWidth()- 1.15f*heightYou-0.08f*heightYou;
        wideY[5] = app.getAppController().getPortraitWidth()- 1.15f*heightYou-0.08f*heightYou;
        wideY[6] = app.getAppController().getPortraitWidth()- 1.30f*heightYou-0.08f*heightYou ;
        wideY[7] = wideY[0]+0.20f*heightYou;
        wideY[8] = wideY[0]+0.10f*heightYou;

        // On screens with a top inset, the four top positions move down by the inset.
        if (app.getDialogs().hasTopInset())
        {
            compactY[3] = compactY[3] - app.getDialogs().getTopInset();
            compactY[4] = compactY[4] - app.getDialogs().getTopInset();
            compactY[5] = compactY[5] - app.getDialogs().getTopInset();
            compactY[6] = compactY[6] - app.getDialogs().getTopInset();
            wideY[3] = wideY[3] - app.getDialogs().getTopInset();
            wideY[4] = wideY[4] - app.getDialogs().getTopInset();
            wideY[5] = wideY[5] - app.getDialogs().getTopInset();
            wideY[6] = wideY[6] - app.getDialogs().getTopInset();
        }
    }

    /**
     * Shows the overlay unless the connection's serverTimeAhead flag is set.
     */
    void showMenu()
    {
        if (!app.getConnection().serverTimeAhead)
            app.fadeOverlay(true, true);
    }

    /**
     * Clears every place's player; does nothing before the places exist.
     */
    public void resetPlaces()
    {
        if (places!=null)
        for (int i=0;i<9;i++)
            places[i].clearPlayer();
    }

    /**
     * Chooses a deck back from the seated players' shirts and animates the change, following the
     * steps listed below.
     */
    void showRandomShirt()
    {
        // - find places with the highest shirt level
        // - if tie, pick one of them at random
        // - its shirt moves to the deck and becomes the card back

        try
        {
            // map collects place index to shirt id for places at the highest shirtLevel. max
            // starts at 0, so places at level 0 count when none is higher. Example: levels 0, 3,
            // 3, 1 leave places 1 and 2.
            JSONObject map = new JSONObject();

            int max = 0;
            for (int i=0;i<9;i++)
            {
                if (places[i].shirtLevel>max)
                {
                    max = places[i].shirtLevel;
                    map = new JSONObject();
                    String name = places[i].shirtId;
                    map.put(""+i, name);
                }
                else if (places[i].shirtLevel==max)
                {
                    String name = places[i].shirtId;
                    map.put(""+i, name);
                }
            }

            try
            {
                int index;
                // A random key of map, so any tied place may be picked.
                if (map.length()>0)
                    index = map.names().optInt(random.nextInt(map.length()));
                else
                    index = -1;
                if (index!=-1)
                {
                    String shirtId = map.optString(""+index);
                    String shirt = "shirt@0_5x";
                    // Nothing changes if the shirt is already the deck back, or if the chosen
                    // place is empty.
                    if (defaultCardBack.equals(shirtId))
                        return;
                    if (places[index].placeType==GamePlace.PLACE_TYPE.EMPTY)
                        return;
                    // Small-texture devices use the half-size file.
                    if (app.getAppController().isSmallTextures())
                        shirt = "shirt@0_5x";
                    else
                        shirt = "shirt";
                    // Updated before the animation, so a call during the flight sees the new id
                    // and returns early.
                    defaultCardBack = shirtId;
                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+defaultCardBack+"/icon.png"), true);
                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    final Image shirtPreview = new Image(texture);
                    // The preview starts centred on the place at 80% of its width, in deckGroup
                    // coordinates, then flies over 0.5 s to the deck's top image.
                    shirtPreview.setSize(places[index].getWidth()*0.8f, places[index].getWidth()*0.8f);
                    shirtPreview.setPosition(
                            (places[index].getX()+(places[index].getWidth()-shirtPreview.getWidth())*0.5f-deckGroup.getX()),
                            (places[index].getY()+(places[index].getHeight()-shirtPreview.getHeight())*0.5f-deckGroup.getY()));
                    deckGroup.addActor(shirtPreview);

                    final String prefix = shirt;
                    shirtPreview.addAction(Actions.sequence(
                            Actions.moveTo((this.shirtPreview.getWidth()-shirtPreview.getWidth())*0.5f, 0, 0.5f),
                            Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // On arrival the full texture replaces the three deck images and
                            // gameState.shirtRegion, which later face-down cards use.
                            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+defaultCardBack+"/"+prefix+".png"), true);
                            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            TableScreen.this.shirtPreview.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            handImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            bottomCard.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));

                            gameState.shirtRegion = new TextureRegion(texture);
                        }
                    }), Actions.removeActor()
                    ));
                }
            }
            catch (Exception e) { }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Casts to the caller's inferred unchecked type, so a checked throwable can be thrown without
     * a throws clause. The return type only lets callers write throw sneakyThrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Five-seat layout: positions 0, 2, 3, 6 and 7 get seats 0 to 4 and become visible. The other
     * positions get -1, so findSeatIndex never returns them, and they stay hidden from hideSeats.
     */
    void showFewSeats()
    {
        places[0].myIndex = 0;
        places[1].myIndex = -1;
        places[2].myIndex = 1;
        places[3].myIndex = 2;
        places[4].myIndex = -1;
        places[5].myIndex = -1;
        places[6].myIndex = 3;
        places[7].myIndex = 4;
        places[8].myIndex = -1;

        // Labels show the seat number plus one.
        places[0].indexLabel.setText(""+(places[0].myIndex+1));
        places[2].indexLabel.setText(""+(places[2].myIndex+1));
        places[3].indexLabel.setText(""+(places[3].myIndex+1));
        places[6].indexLabel.setText(""+(places[6].myIndex+1));
        places[7].indexLabel.setText(""+(places[7].myIndex+1));

        places[0].setVisible(true);
        places[2].setVisible(true);
        places[3].setVisible(true);
        places[6].setVisible(true);
        places[7].setVisible(true);
    }

    /**
     * Seven-seat layout: positions 0 and 2 to 7 get seats 0 to 6; positions 1 and 8 get -1 and
     * stay hidden.
     */
    void showManySeats()
    {
        places[0].myIndex = 0;
        places[1].myIndex = -1;
        places[2].myIndex = 1;
        places[3].myIndex = 2;
        places[4].myIndex = 3;
        places[5].myIndex = 4;
        places[6].myIndex = 5;
        places[7].myIndex = 6;
        places[8].myIndex = -1;
        places[0].indexLabel.setText(""+(places[0].myIndex+1));
        places[2].indexLabel.setText(""+(places[2].myIndex+1));
        places[3].indexLabel.setText(""+(places[3].myIndex+1));
        places[4].indexLabel.setText(""+(places[4].myIndex+1));
        places[5].indexLabel.setText(""+(places[5].myIndex+1));
        places[6].indexLabel.setText(""+(places[6].myIndex+1));
        places[7].indexLabel.setText(""+(places[7].myIndex+1));

        places[0].setVisible(true);
        places[2].setVisible(true);
        places[3].setVisible(true);
        places[4].setVisible(true);
        places[5].setVisible(true);
        places[6].setVisible(true);
        places[7].setVisible(true);
    }

    /**
     * Flips the betting panel's mode and recomputes every layout for the current screen size.
     */
    public void toggleLayout()
    {
        bettingPanel.setActionButtonMode(!bettingPanel.isActionButtonMode());
        computeLayout();
        resize((int)app.getAppController().getScreenWidth(), (int)app.getAppController().getScreenHeight());
    }

    /**
     * Looks up the region of every table and seat card again from its code, so a change to the
     * isColorsOn preference shows at once. Negative codes map to shirt_standard.
     */
    public void reloadCardTextures()
    {
        for (int i=0;i<5;i++)
        {
            if (slotGroup.findActor("card"+i)!=null)
            {
                CardActor copy = ((CardActor) slotGroup.findActor("card" + i));
                copy.setRegion(app.getAppController().getRegion(getShirtName(copy.index)));
            }
        }
        for (int i=0;i<9;i++)
        {
            for (int j=0;j<places[i].observerChips.length();j++)
            {
                CardActor copy = ((CardActor) places[i].observerChips.opt(j));
                copy.setRegion(app.getAppController().getRegion(getShirtName(copy.index)));
            }
            for (int j=0;j<places[i].raisedChips.length();j++)
            {
                CardActor copy = ((CardActor) places[i].raisedChips.opt(""+places[i].raisedOrder.optInt(j)));
                copy.setRegion(app.getAppController().getRegion(getShirtName(copy.index)));
            }
            for (int j=0;j<places[i].foldedChips.length();j++)
            {
                CardActor copy = ((CardActor) places[i].foldedChips.opt(""+places[i].foldedOrder.optInt(j)));
                copy.setRegion(app.getAppController().getRegion(getShirtName(copy.index)));
            }
        }
    }

	/**
	 * Swaps each of the 25 picker cells to the image from the connection's smile folder. Cells are
	 * found by the names buildSmilePopup gave them, so it must run after that. A file that fails
	 * to load leaves the atlas image.
	 */
	public void loadSmileys() {
		String lang = app.getConnection().smile;
		for (int row = 0; row < 5; row++)
			for (int col = 0; col < 5; col++) {
				int id = row * 5 + col;

				id = mapSeatIndex(id);

				Image smilyPan = rootGroup.findActor("smilie_" + id + "_");
				String smileSrc = "smile_" + id;
				if (id < 10) smileSrc = "smile_0" + id;
				try {
					Texture smileTxt = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + lang + "/"
							+ smileSrc + ".png"), true);
					smileTxt.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
					smilyPan.setDrawable(new TextureRegionDrawable(new TextureRegion(smileTxt)));
				} catch (Exception e) {
				}
			}
	}

	public void updateInfoLabels() {
		if (places != null)
			for (int i = 0; i < 9; i++) places[i].updateInfoLabel();
	}

	/**
	 * Shows the joined table's settings: the type and limit icons with their toasts, the fast
	 * icon, the buy-in and blinds labels, and the lock overlay.
	 */
	void refreshParams() {
		// gameType and limits are used as ordinals into GAME_TYPE and GAME_LIMITS, so values out of
		// range throw here.
		sideChip.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_type_" + OptionsController.GAME_TYPE.values()[gameState.gameType].ordinal() + "_")));
		sideChip.addCaptureListener(new InputListener() {
			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				String name = OptionsController.GAME_TYPE.values()[gameState.gameType].name();
				// The toast shows the enum name in title case, so HOLDEM becomes Holdem.
				app.getDialogs().showToast(name.substring(0, 1) + name.substring(1).toLowerCase(), false);
				return true;
			}
		});
		limitsIcon.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_param_limits_" + OptionsController.GAME_LIMITS.values()[gameState.limits].ordinal() + "_")));
		limitsIcon.addCaptureListener(new InputListener() {
			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				String name = OptionsController.GAME_LIMITS.values()[gameState.limits].name();
				app.getDialogs().showToast(name.substring(0, 1) + name.substring(1).toLowerCase(), false);
				return true;
			}
		});
		fastIcon.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_params_fast_" + gameState.fast)));
		if (gameState.fast == false) fastIcon.setVisible(false);
		// Buy-in range is bet times the options' minimum and maximum; bet 10 with 20 and 200 shows
		// 200 - 2000 in coin format.
		buyInLabel.setText(app.formatCoins(gameState.bet * app.getAppController().getOptions().getMin()) + " - " + app.formatCoins(gameState.bet * app.getAppController().getOptions().getMax()));
		// Blinds: LIMIT tables show bet / 2*bet, and other non-STUD tables bet/2 / bet, so bet 100
		// shows 100 / 200 or 50 / 100. Non-LIMIT STUD tables hide the label.
		if (gameState.limits == OptionsController.GAME_LIMITS.LIMIT.ordinal()) blindsLabel
				.setText(app.formatCoins(gameState.bet) + " / " + app.formatCoins(gameState.bet * 2L));
		else if (gameState.gameType != OptionsController.GAME_TYPE.STUD.ordinal())
		 blindsLabel.setText(app.formatCoins(gameState.bet / 2L) + " / " + app.formatCoins(gameState.bet));
		else blindsLabel.setVisible(false);

		buyInLabel.setTouchable(Touchable.enabled);
		buyInLabel.addCaptureListener(new InputListener() {
			@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				app.getDialogs().showToast("Buy-In", false);
				return true;
			}
		});
		// The deck and parameter row become visible once the settings are known.
		deckGroup.setVisible(true);
		if (gameState.hasPassword) {
			lockLabel.setText(gameState.password);
			lockOverlay.setVisible(true);
		}
	}

	/**
	 * Adds one FRIEND row to an open invite popup, unless a row named with that user id already
	 * exists. It needs friendsTable and friendsPanel, which showInviteOverlay builds. The row
	 * matches populateFriends: shadow, avatar, name and invite button.
	 */
	public void addFriend(JSONObject data) {
		if (data != null && friendsTable != null && friendsPanel != null)
			if (data.optString("kind").equals("FRIEND")) {
				int uid = data.optJSONObject("user").optInt("id");
				Array<Actor> children = friendsTable.getChildren();
				boolean find = false;
				for (int i = 0; i < children.size; i++)
					if (children.get(i).getName().equals("" + uid)) find = true;
				if (find == false) {
					Group friendGroup = new Group();
					friendGroup.setSize(friendsPanel.getWidth() * 0.86f, friendsPanel.getHeight() * 0.15f);
					// Avatar
					Image shadow = new Image(app.getAppController().getUiAtlas().findRegion("ava_88x88_with_shadow"));
					shadow.setSize(friendGroup.getHeight() * 0.85f, friendGroup.getHeight() * 0.85f);
					shadow.setPosition(friendGroup.getHeight() * 0.07f, friendGroup.getHeight() * 0.08f);
					friendGroup.addActor(shadow);
					Image ava = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
					ava.setSize(friendGroup.getHeight() * 0.7f, friendGroup.getHeight() * 0.7f);
					// Centres the avatar in the shadow at 0.07h + (0.85h-0.7h)/2; h 100 puts it at
					// 14.5, 15.5.
					ava.setPosition(friendGroup.getHeight() * 0.07f + (friendGroup.getHeight() * 0.85f - friendGroup.getHeight() * 0.7f) / 2f, friendGroup
							.getHeight() * 0.08f
							+ (friendGroup.getHeight() * 0.85f - friendGroup.getHeight() * 0.7f)
							/ 2f);
					friendGroup.addActor(ava);
					String imageId = data.optJSONObject("user").optString("avatar");
					ava.setName(imageId);
					// A cached avatar is used at once; a non-empty id that is not cached starts a
					// download into the image.
					if (app.getAvatarCache().contains(imageId, true))
						ava.setDrawable(app.getAvatarCache().get(imageId, true).getDrawable());
					if (!imageId.isEmpty() && !app.getAvatarCache().contains(imageId, true))
						new AvatarLoader(ava, true, false).load(imageId);
					// Label
					Label username = new Label(data.optJSONObject("user").optString("name"), app.getAppController().getWhiteLabelAlt());
					username.setFontScale(app.getSkin().scale * 0.2f);
					username.setHeight(friendGroup.getHeight() * 0.65f);
					username.setPosition(ava.getRight() + friendGroup.getHeight() * 0.07f, friendGroup.getHeight() * 0.05f);
					friendGroup.addActor(username);
					// Button
					TextureRegionDrawable gameButtonAddRed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_add_red"));
					TextureRegionDrawable pressed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_add_red_press"));
					final Image addButton = new Image(gameButtonAddRed);
					addButton.setSize(friendGroup.getHeight() * 0.8f, friendGroup.getHeight() * 0.8f);
					addButton.setPosition(friendGroup.getWidth() - addButton.getWidth() * 1.1f, friendGroup.getHeight() * 0.1f);
					friendGroup.addActor(addButton);
					final Group finalFriendGroup = friendGroup;
					// The pressed image shows while the row is touched.
					friendGroup.addCaptureListener(new InputListener() {
						@Override public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(pressed);
							return true;
						}
						@Override public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(gameButtonAddRed);
						}
					});
					final int userId = uid;
					// A click marks the button checked, disables the row so only one invite is
					// sent, and sends invite_to_game with the user id.
					friendGroup.addListener(new ClickListener() {
						public void clicked(InputEvent event, float x, float y) {
							TextureRegionDrawable gameButtonRedCheck = new TextureRegionDrawable(app.getAppController().getUiAtlas()
									.findRegion("game_button_red_check"));
							addButton.setDrawable(gameButtonRedCheck);
							finalFriendGroup.setTouchable(Touchable.disabled);
							try {
								JSONObject data = new JSONObject();
								data.put("user_id", userId);
								app.getConnection().send("invite_to_game", data);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					friendGroup.setName("" + uid);
					friendsTable.add(friendGroup);
					friendsTable.row();
				}
			}
	}

	// JSON errors from dealtCards.put are rethrown unchecked
	@SneakyThrows
	public void dealCard(JSONObject data) {
		// Deals one table card with code card into slot. With no from key it starts at the deck;
		// with from it starts at that seat. The actor is stored in dealtCards under its code and
		// named card plus the slot.
		int slot = data.optInt("slot");
		int value = data.optInt("card");
		String cardName = getShirtName(value);
		if (data.has("from") == false) {
			CardActor card;
			// Negative codes use the current deck back.
			if (value >= 0) card = new CardActor(app.getAppController().getRegion(cardName), value);
			else card = new CardActor(gameState.shirtRegion, value);
			float w = app.getAppController().getScreenWidth() * 0.8f / 5f;
			float h = w * card.getHeight() / card.getWidth();
			Group deck = deckGroup.findActor("deck");
			card.setRotation(deck.getRotation());
			card.setBounds(deckGroup.getX() + deck.getX(), deckGroup.getY() + deck.getY(), w, h);
			app.topStage.addActor(card);
			bringToFront();
			dealtCards.put("" + value, card);
			// Slots 0 to 4: the card flies to its slot over animDuration and becomes a child of
			// slotGroup, then the slots are laid out again and busy is cleared.
			if (slot < 5) {
				Image slotPan = slotGroup.findActor("slot" + slot);
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								// The sound index is 1 to 3. Index 0 of dealToDeckSounds is never picked
								// here.
								if (app.getSoundPlayer().soundEnabled) app.getSoundPlayer().dealToDeckSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
			} else {
				// Slots from 5 on: the card lands on slot 4's spot, and cards 1 to slot-1 spread
				// across the row at num*(groupWidth-slotWidth)/slot. With slot 6, group 500 and
				// slot width 120, card 1 goes to 63.3 and card 5 to 316.7.
				Image slotPan = slotGroup.findActor("slot" + (4));
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								if (app.getSoundPlayer().soundEnabled) app.getSoundPlayer().dealToDeckSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
				for (int num = 1; num < slot; num++)
					if (slotGroup.findActor("card" + num) != null) {
						final CardActor finalSlotCard = slotGroup.findActor("card" + num);
						final int finalNum = num;
						finalSlotCard.addAction(
								sequence(moveTo(num * (slotGroup.getWidth() - slotPan.getWidth()) / slot, finalSlotCard.getY(), animDuration), run(new Runnable() {
									@Override public void run() {
										finalSlotCard.setPosition((finalNum) * (slotGroup.getWidth() - slotPan.getWidth()) / slot,
												finalSlotCard.getY());
										layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
									}
								})));
					}
			}
		} else {
			// From a seat: a face card already in its raised row is reused, otherwise a new one is
			// made over the seat. A back card is always new, and the seat's last face-down card is
			// removed.
			int place = findSeatIndex(data.optInt("from"));
			CardActor card;
			if (value >= 0) {
				int num = places[place].indexInRaised(value);
				if (num != -1) card = (CardActor) places[place].raisedChips.opt("" + places[place].raisedOrder.optInt(num));
				else {
					card = new CardActor(app.getAppController().getRegion(cardName), value);
					card.setBounds(places[place].getGroupX() + (places[place].getGroupWidth() - places[place].getGroupWidth()
							* card.getWidth() / card.getHeight())
							* 0.5f, places[place].getContentY(), places[place].getGroupWidth() * card.getWidth() / card.getHeight(), places[place]
							.getGroupWidth());
				}
			} else {
				card = new CardActor(gameState.shirtRegion, value);
				card.setBounds(places[place].getGroupX() + (places[place].getGroupWidth() - places[place].getGroupWidth()
						* card.getWidth() / card.getHeight())
						* 0.5f, places[place].getContentY(), places[place].getGroupWidth() * card.getWidth() / card.getHeight(), places[place]
						.getGroupWidth());
				CardActor chip = (CardActor) places[place].observerChips.opt(places[place].observerChips.length() - 1);
				chip.remove();
				places[place].observerChips = app.removeArrayIndex(places[place].observerChips, places[place].observerChips.length() - 1);
			}

			app.topStage.addActor(card);
			bringToFront();
			dealtCards.put("" + value, card);
			if (slot < 5) {
				Image slotPan = slotGroup.findActor("slot" + slot);
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								if (app.getSoundPlayer().soundEnabled) app.getSoundPlayer().dealToDeckSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
			} else {
				Image slotPan = slotGroup.findActor("slot" + (4));
				card.setName("card" + slot);
				card.addAction(sequence(parallel(moveTo(slotGroup.getX() + slotPan.getX(), slotGroup.getY() + slotPan.getY(), animDuration),
						scaleTo(slotPan.getWidth() / card.getWidth(), slotPan.getHeight() / card.getHeight(), animDuration), rotateTo(0, animDuration)),
						run(new Runnable() {
							@Override public void run() {
								card.setPosition(slotPan.getX(), slotPan.getY());
								slotGroup.addActor(card);
								layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
								if (app.getSoundPlayer().soundEnabled) app.getSoundPlayer().dealToDeckSounds.get(random.nextInt(3) + 1).play();
								busy = false;
							}
						})));
				for (int num = 1; num < slot; num++)
					if (slotGroup.findActor("card" + num) != null) {
						final CardActor finalSlotCard = slotGroup.findActor("card" + num);
						final int finalNum = num;
						finalSlotCard.addAction(
								sequence(moveTo(num * (slotGroup.getWidth() - slotPan.getWidth()) / slot, finalSlotCard.getY(), animDuration), run(new Runnable() {
									@Override public void run() {
										finalSlotCard.setPosition((finalNum) * (slotGroup.getWidth() - slotPan.getWidth()) / slot, finalSlotCard.getY());
										layoutSlots(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
									}
								})));
					}
			}
			// This branch also clears busy as soon as the flight starts.
			busy = false;
		}
	}

	/**
	 * Builds the deck, the parameter row under deckGroup and the lock overlay, sized from
	 * cardSize. gameState's type, limits and fast must already be set, because the icons are
	 * chosen from them.
	 */
	void buildLayout() {
		// Deck
		deckGroup = new Group();
		// Three back images overlap inside a wrapper 5% larger: the top one at the top right, the
		// middle one centred, the bottom one at the origin.
		Group deckWrapper = new Group();
		shirtPreview = new Image(app.getAppController().getRegion("shirt_standard"));
		handImage = new Image(app.getAppController().getRegion("shirt_standard"));
		bottomCard = new Image(app.getAppController().getRegion("shirt_standard"));
		float width = cardSize * 0.9f;
		float height = shirtPreview.getHeight() * width / shirtPreview.getWidth();
		deckWrapper.setSize(width * 1.05f, height * 1.05f);
		shirtPreview.setBounds(deckWrapper.getWidth() - width, deckWrapper.getHeight() - height, width, height);
		handImage.setBounds((deckWrapper.getWidth() - width) * 0.5f, (deckWrapper.getHeight() - height) * 0.5f, width, height);
		bottomCard.setBounds(0, 0, width, height);
		// Rotating -90 degrees about the origin puts the wrapper below its own position; raising
		// it by its width brings it back inside deckGroup.
		deckWrapper.setRotation(-90);
		deckWrapper.addActor(shirtPreview);
		deckWrapper.addActor(handImage);
		deckWrapper.addActor(bottomCard);
		deckWrapper.setPosition(0, deckWrapper.getWidth());
		deckWrapper.setName("deck");
		deckGroup.addActor(deckWrapper);
		String resolution = "shirt";
		if (app.getAppController().isSmallTextures()) resolution = "shirt@0_5x";
		String shirt = "shirt_classic";
		// With alwaysShowShirt the player's own shirt from the connection is used, otherwise
		// shirt_classic. A failed load keeps the atlas images.
		if (alwaysShowShirt) shirt = app.getConnection().shirt;
		try {
			Texture shirtTxt = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + shirt + "/"
					+ resolution + ".png"), true);
			shirtTxt.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
			shirtPreview.setDrawable(new TextureRegionDrawable(new TextureRegion(shirtTxt)));
			handImage.setDrawable(new TextureRegionDrawable(new TextureRegion(shirtTxt)));
			bottomCard.setDrawable(new TextureRegionDrawable(new TextureRegion(shirtTxt)));
			gameState.shirtRegion = new TextureRegion(shirtTxt);
		} catch (Exception e) {
		}
		// Table parameters under the deck
		float h = deckWrapper.getHeight();
		bonusAnchor = new Group();
		// The parameter row starts at the deck's top edge (y equals the wrapper width). It is one
		// third of the rotated deck tall and twice its width wide, shifted two thirds of that
		// width to the left.
		bonusAnchor.setBounds(-h * 0.6666666667f, deckWrapper.getWidth(), h * 2f, deckWrapper.getHeight() / 3f);

		animDelay = bonusAnchor.getHeight();
		sideChip = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_type_" + OptionsController.GAME_TYPE.values()[gameState.gameType].ordinal() + "_"));
		sideChip.setBounds(0, 0, h / 3f, bonusAnchor.getHeight());
		bonusAnchor.addActor(sideChip);
		limitsIcon = new Image(app.getAppController().getUiAtlas().findRegion("icon_param_limits_" + OptionsController.GAME_LIMITS.values()[gameState.limits].ordinal() + "_"));
		limitsIcon.setBounds(sideChip.getRight(), 0, h / 3f, bonusAnchor.getHeight());
		bonusAnchor.addActor(limitsIcon);
		buyInLabel = new ScaledLabel("20 - 200", app.getAppController().getWhiteLabelAlt(), 0.16f, Touchable.disabled, h, bonusAnchor.getHeight() * 0.7f, 1, limitsIcon.getRight(), bonusAnchor.getHeight()
				* 0.3f);
		bonusAnchor.addActor(buyInLabel);
		blindsLabel = new ScaledLabel("0.50 / 1", app.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, h, bonusAnchor.getHeight() * 0.3f, 1, limitsIcon.getRight(), 0);
		bonusAnchor.addActor(blindsLabel);
		fastIcon = new Image(app.getAppController().getUiAtlas().findRegion("icon_params_fast_" + gameState.fast));
		fastIcon.setBounds(buyInLabel.getRight(), 0, h / 3f, bonusAnchor.getHeight());
		bonusAnchor.addActor(fastIcon);
		deckGroup.addActor(bonusAnchor);
		// deckGroup is as wide as the rotated deck and as tall as the deck plus the row.
		deckGroup.setSize(deckWrapper.getHeight(), bonusAnchor.getHeight() + deckWrapper.getWidth());
		// Landscape centres it in the space beside the betting panel and portrait across the
		// screen; both put it at the top.
		if (app.getDialogs().isLandscape())
			if (bettingPanel.isActionButtonMode()) deckGroup.setPosition(bettingPanel.getRight()
					+ (app.getAppController().getScreenWidth() - bettingPanel.getWidth() - deckGroup.getWidth()) * 0.5f, app.getAppController().getScreenHeight() - deckGroup.getHeight());
			else deckGroup.setPosition((app.getAppController().getScreenWidth() - bettingPanel.getWidth() - deckGroup.getWidth()) * 0.5f, app.getAppController().getScreenHeight() - deckGroup.getHeight());
		else deckGroup.setPosition((app.getAppController().getScreenWidth() - deckGroup.getWidth()) * 0.5f, app.getAppController().getScreenHeight() - deckGroup.getHeight());
		// Hidden until refreshParams shows it after joining.
		deckGroup.setVisible(false);
		app.topStage.addActor(deckGroup);

		lockOverlay = new Group();
		// The lock overlay sits right of the deck, level with the parameter row.
		lockOverlay.setBounds(deckGroup.getRight() + sideChip.getWidth(), deckGroup.getY() + bonusAnchor.getY(), h, bonusAnchor.getHeight());
		Image lockTxt = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_lock"));
		lockTxt.setSize(lockOverlay.getWidth() / 3f, lockOverlay.getHeight());
		lockOverlay.addActor(lockTxt);
		lockLabel = new ScaledLabel("1234", app.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, lockOverlay.getWidth() - lockTxt.getMinWidth(), lockOverlay.getHeight(), 8, lockTxt.getRight(), 0);
		lockOverlay.addActor(lockLabel);
		lockOverlay.setVisible(false);
		app.topStage.addActor(lockOverlay);

	}

	/**
	 * Builds the nine GamePlace seats. Uses the wide or compact coordinate
	 * arrays depending on getDialogs().isLandscape(), attaches a seat
	 * listener to each place and finally adds the betting panel on top.
	 */
	void createPlaces() {
		// computeLayout fills the coordinate arrays read below.
		computeLayout();
		// Height allowance per seat, the same 2.23*cardSize as in computeLayout.
		float betBoxSpace = 2.23f * cardSize;
		places = new GamePlace[9];
		// Seats are added to the stage from the last one down to the first.
		if(app.getDialogs().isLandscape()) {
			for(int i = 8; i > -1; i--) {
				places[i] = new GamePlace(gameState, i, wideX[i], wideY[i], cardSize, betBoxSpace);
				app.topStage.addActor(places[i]);
			}
		} else {
			for(int i = 8; i > -1; i--) {
				places[i] = new GamePlace(gameState, i, compactX[i], compactY[i], cardSize, betBoxSpace);
				app.topStage.addActor(places[i]);
			}
		}
		for(int i=0; i<9; i++){
			// Listeners are bound to positions and replaced whenever the array is reordered.
			places[i].content.addListener(createSeatListener(i));
		}
		// Adding the panel again moves it to the end of the stage order, above the seats.
		app.topStage.addActor(bettingPanel);
	}

	@Override
	public void hide() {
		// Connection handlers and the stage are torn down unless the
		// points shop is active.
		if (!app.pointsShopScreen.menuDisabled) {
			resetGameState();
		}
		// The overlay is hidden in both cases.
		hideMenu();
	}

	/**
	 * Builds the smiley-picker popup (a 5×5 grid of smile images). The
	 * popup starts invisible (rootGroup.setVisible(false)).
	 */
	void buildSmilePopup() {
		// rootGroup spans the entire stage to act as a "tap-outside-to-close"
		// backdrop for the popup. Any tap that lands on rootGroup but outside
		// the inner infoGroup hides rootGroup.
		rootGroup = new Group();
		rootGroup.setSize(this.app.getAppController().getScreenWidth(), this.app.getAppController().getScreenHeight());
		// infoGroup is the popup body, placed above the action panel. It
		// serves as the bounds reference for hit-testing in the rootGroup
		// click listener (see end of this method).
		infoGroup = new Group();
		// Popup background: 90% of the base size wide, height proportional
		// to the texture's aspect ratio.
		Image widthActor = new Image(this.app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
		widthActor.setSize(this.app.getAppController().getPortraitWidth() * 0.9f, this.app.getAppController().getPortraitWidth() * 0.9f * widthActor.getHeight() / widthActor.getWidth());
		// If the popup is too tall, scale it down uniformly.
		float scale = 1f;
		// Example: a popup 900 tall against a cap of 800 gets scale 0.89.
		if (widthActor.getHeight() > this.app.getAppController().getPortraitWidth() * 0.98f - this.bettingPanel.getButtonHeight() * 0.5f) {
			scale = (this.app.getAppController().getPortraitWidth() * 0.98f - this.bettingPanel.getButtonHeight() * 0.5f) / widthActor.getHeight();
		}
		widthActor.setSize(widthActor.getWidth() * scale, widthActor.getHeight() * scale);
		// Center horizontally; place just above the action panel.
		widthActor.setPosition((this.app.getAppController().getScreenWidth() - widthActor.getWidth()) * 0.5f, bettingPanel.getButtonHeight());
		infoGroup.setBounds(widthActor.getX(), widthActor.getY(), widthActor.getWidth(), widthActor.getHeight());
		widthActor.setPosition(0, 0);
		infoGroup.addActor(widthActor);
		// Template smile image used to read width/height ratio for cell sizing.
		Image w = new Image(this.app.getAppController().getGameAtlas().findRegion("smilie_0_"));
		// Cell width = 90% of the popup width divided by 5. Cell height
		// preserves the smile texture's aspect ratio.
		float spacingX = (widthActor.getWidth() * 0.9f) / 5f;
		float spacingY = spacingX * w.getHeight() / w.getWidth();
		// 5% of popup width left margin, 6% of popup height bottom margin.
		float paddingX = widthActor.getWidth() * 0.05f;
		float paddingY = widthActor.getHeight() * 0.06f;
		// Build the 25 smile cells row-by-row, top to bottom. mapSeatIndex(i)
		// returns the smile id for the cell with the given index.
		for(int i=0; i<5; i++){
			for(int j=0; j<5; j++){
				// Cell (i, j) shows smile mapSeatIndex(i*5+j), so the top row holds ids 16 to 20.
				final int smileIndex = mapSeatIndex(i*5+j);
				Image smilie = new Image(this.app.getAppController().getGameAtlas().findRegion("smilie_" + smileIndex + "_"));
				smilie.setName("smilie_" + smileIndex + "_");
				smilie.setBounds(j*spacingX+paddingX, (4-i)*spacingY+paddingY, spacingX, spacingY);
				this.infoGroup.addActor(smilie);
				smilie.addListener(new InputListener(){
					@Override
					public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
						if(app.getSoundPlayer().soundEnabled){
							app.getSoundPlayer().clickSound.play();}
						// Send "smile" with the chosen id.
						JSONObject smileInfo = new JSONObject();
						try {
							smileInfo.put("id", smileIndex);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						app.getConnection().send("smile", smileInfo);

						// The picker closes after each pick.
						rootGroup.setVisible(false);
						return true;
					};
				});
			}
		}
		// Cancel button — "round_button_cancel" region with a press-state
		// drawable (red circle). The InputListener swaps the drawables; the
		// ClickListener closes the popup.
		Drawable cancel = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
		Drawable cancel2 = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("red circle"));
		Image cancelB = new Image(cancel);
		// Button is sized to ~8% of the popup's width; placed at top-left
		// with small insets.
		cancelB.setSize(infoGroup.getWidth()*0.08169935f, infoGroup.getWidth()*0.08196721f);
		cancelB.setPosition(infoGroup.getWidth()*0.07540984f, infoGroup.getHeight()-infoGroup.getHeight()*0.042075735f-cancelB.getHeight());
		// Swap drawables on press/release for visual feedback.
		cancelB.addListener(new InputListener(){
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				cancelB.setDrawable(cancel2);
				return true;};
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					cancelB.setDrawable(cancel);};});
		cancelB.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(app.getSoundPlayer().soundEnabled){
					app.getSoundPlayer().clickSound.play();}
				rootGroup.setVisible(false);
			}
		});
		this.infoGroup.addActor(cancelB);
		// Tap-outside-to-close: compares the raw pointer position (y flipped
		// against the stage height) with infoGroup's bounds and closes the
		// popup if the tap landed outside.
		rootGroup.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if ((Gdx.input.getX() >= infoGroup.getX() && Gdx.input.getX() <= infoGroup.getRight()) &&
						(app.getAppController().getScreenHeight()-Gdx.input.getY() >= infoGroup.getY() && app.getAppController().getScreenHeight()-Gdx.input.getY() <= infoGroup.getTop())) {
				} else {
					rootGroup.setVisible(false);
				}
			}

		});
		// Start hidden.
		rootGroup.setVisible(false);
		rootGroup.addActor(infoGroup);
		this.app.topStage.addActor(rootGroup);
	}

	/**
	 * Builds the hidden row of five "slot" images shown in the middle of
	 * the table. Each slot is 1.2× the cell size and the row is centred
	 * on the group's middle.
	 */
	void buildSlots() {
		// Width of one slot cell and its height from the "slot" region's
		// aspect ratio.
		float slotWidth = this.app.getAppController().getPortraitWidth()/5f;
		// The row is sized for portrait whatever the orientation; layoutSlots later resizes it for
		// the current screen.
		float slotHeight = slotWidth*this.app.getAppController().getRegion("slot").getRegionHeight()/this.app.getAppController().getRegion("slot").getRegionWidth();
		this.slotGroup = new Group();
		slotGroup.setSize(this.app.getAppController().getPortraitWidth(),slotHeight);
		
		// In landscape the row is centred in the space beside the action
		// panel; otherwise it is centred in the space above it.
		if(app.getDialogs().isLandscape()) {
			if(bettingPanel.isActionButtonMode()) {
				slotGroup.setPosition(bettingPanel.getRight()+(app.getAppController().getScreenWidth()-bettingPanel.getWidth()-slotGroup.getWidth())*0.5f, (this.app.getAppController().getScreenHeight()-slotGroup.getHeight())*0.5f);
			} else {
				slotGroup.setPosition((app.getAppController().getScreenWidth()-bettingPanel.getWidth()-slotGroup.getWidth())*0.5f, (this.app.getAppController().getScreenHeight()-slotGroup.getHeight())*0.5f);
			}
		} else {
			slotGroup.setPosition(0, bettingPanel.getTop()+(app.getAppController().getScreenHeight()-bettingPanel.getHeight()-slotGroup.getHeight())*0.5f);
		}
		
		// Five slots, one slotWidth apart, anchored at y=0 in the group.
		for(int i = 0; i <5;i++) {
			Image sl = new Image(this.app.getAppController().getRegion("slot"));
			sl.setName("slot"+i);
			sl.setSize(slotWidth*1.2f, slotHeight*1.2f);
			sl.setOrigin(Align.center);
			// Same placement as layoutSlots: slot i at the centre plus (i-2.6) slot widths.
			sl.setPosition(slotGroup.getWidth()*0.5f+(i-2-0.6f)*slotWidth, 0);
			slotGroup.addActor(sl);
		}
		slotGroup.setVisible(false);
		this.app.topStage.addActor(slotGroup);
	}

	/**
	 * Clears the friends table and rebuilds it via populateFriends().
	 *
	 * @param userId    not used; the table is always rebuilt from scratch.
	 */
	public void refreshFriends(long userId){
		if(friendsTable != null){
			friendsTable.clear();}
		populateFriends();
	}

	/**
	 * Rebuilds the friends panel rows from the cached user map, keeping
	 * only users of type FRIEND. Does nothing when the friends table or
	 * panel is not initialised.
	 *
	 * Each row holds a drop-shadow, the avatar, a score badge, optional
	 * frame overlays, the user's name and a trailing "+" button; clicking
	 * the row sends "invite_to_game" to the server.
	 */
	public void populateFriends() {
		if(friendsTable != null && friendsPanel != null){
			friendsTable.clear();
			// Rows come from the friends screen's players map in its iteration order.
			for(Long id: app.friendsScreen.players.keySet()){
				UserInfo friend = app.friendsScreen.players.get(id);
				if(friend.userType.equals(RSTUserGroup.USER_TYPE.FRIEND)){
					// Row container, 86% of panel width, 15% height.
					Group friendInfo = new Group();
					friendInfo.setSize((friendsPanel.getWidth()*0.86f), (friendsPanel.getHeight()*0.15f));

					// Drop shadow behind the avatar
					Image shadow = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_88x88_with_shadow"));
					shadow.setSize(friendInfo.getHeight()*0.85f, friendInfo.getHeight()*0.85f);
					shadow.setPosition(friendInfo.getHeight()*0.07f, friendInfo.getHeight()*0.08f);
					friendInfo.addActor(shadow);
					// Avatar image — uses the cached avatar if there is one,
					// otherwise the default rounded one.
					Image avatar = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
					if(app.getAvatarCache().contains(friend.avatar, true)){
						avatar.setDrawable(app.getAvatarCache().get(friend.avatar, true).getDrawable());}
					avatar.setSize(friendInfo.getHeight()*0.7f, friendInfo.getHeight()*0.7f);
					// 0.07h + 0.075h centres the 0.7h avatar in the 0.85h shadow.
					avatar.setPosition(friendInfo.getHeight()*0.07f+friendInfo.getHeight()*0.075f, friendInfo.getHeight()*0.08f+friendInfo.getHeight()*0.075f);
					avatar.setName(friend.name);
					friendInfo.addActor(avatar);
					// Asynchronous avatar download when it is not cached yet.
					if(!friend.avatar.isEmpty() && !(app.getAvatarCache().contains(friend.avatar, true))){
						AvatarLoader loader = new AvatarLoader(avatar, true, false);
						loader.load(friend.avatar);
					}
					// Score badge at the top-right of the avatar.
					Actor badge = app.createBadge(friend.score, avatar);
					badge.setBounds(avatar.getRight()-app.badgeWidthRatio*avatar.getWidth(), avatar.getTop()-app.badgeHeightRatio*avatar.getHeight(), app.badgeWidthRatio*avatar.getWidth(), app.badgeHeightRatio*avatar.getHeight());
					friendInfo.addActor(badge);
					// Optional frame overlay around the avatar; a missing
					// file is ignored.
					try {
						Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+friend.frame+"/frame.png"), true);
						t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
						Actor frame = new Image(t4);
						frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
						frame.setTouchable(Touchable.disabled);
						friendInfo.addActor(frame);
					} catch(Exception e) {}
					// Optional achievement frame overlay.
					try {
						Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+friend.achieve+"/frame.png"), true);
						t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
						Actor frame = new Image(t4);
						frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
						frame.setTouchable(Touchable.disabled);
						friendInfo.addActor(frame);
					} catch(Exception e) {}
					// Name label to the right of the avatar (height 65% of
					// the row).
					Label name = new Label(friend.name, this.app.getAppController().getWhiteLabelAlt());
					name.setFontScale(app.getSkin().scale*0.2f);
					name.setHeight(friendInfo.getHeight()*0.65f);
					name.setPosition(avatar.getRight()+friendInfo.getHeight()*0.07f, friendInfo.getHeight()*0.05f);

					friendInfo.addActor(name);
					// Trailing "invite to game" button that turns into a
					// check mark after the click.
					Drawable cancel = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("game_button_add_red"));
					Drawable cancel2 = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("game_button_add_red_press"));
					Image addButton = new Image(cancel);
					addButton.setSize(friendInfo.getHeight()*0.8f, friendInfo.getHeight()*0.8f);
					addButton.setPosition(friendInfo.getWidth()-addButton.getWidth()*1.1f, friendInfo.getHeight()*0.1f);
					friendInfo.addActor(addButton);
					// Capture listener (runs before the children's listeners)
					// swaps the drawable for the press visual.
					friendInfo.addCaptureListener(new InputListener() {
						@Override
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(cancel2);
							return true;
						}
						@Override
						public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
							addButton.setDrawable(cancel);
						}
					});
					friendInfo.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							if(app.getSoundPlayer().soundEnabled){
								app.getSoundPlayer().clickSound.play();}
							addButton.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_red_check")));
							// The row is disabled after one click, so each friend gets one invite
							// per build.
							friendInfo.setTouchable(Touchable.disabled);
							// Send the invite request.
							try {
								JSONObject inviteToGame = new JSONObject();
								inviteToGame.put("user_id", friend.id);
								app.getConnection().send("invite_to_game", inviteToGame);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// Row is named after the friend id.
					friendInfo.setName(""+friend.id);

					friendsTable.add(friendInfo);
					friendsTable.row();
				}
			}
		}
	}

	/**
	 * Rebuilds the observers panel rows from a server payload.
	 *
	 * @param jo    payload with an "obs" JSONArray of { id, name,
	 *              avatar, score, frame, achieve } entries.
	 *
	 * Does nothing when the observer table/panel are not initialised.
	 *
	 * Each row has the same drop-shadow + avatar + badge + frames + name
	 * layout as populateFriends(), without the trailing "+" button. The
	 * avatar InputListener opens the user-info window (own profile,
	 * friend or other user) and sends "get_user_info" to the server.
	 */
	public void populateObservers(JSONObject jo){
		if(observerTable != null && alertContent != null){
			observerTable.clear();
			JSONArray observers = jo.optJSONArray("obs");
			for(int q=0; q<observers.length(); q++){
				JSONObject observer = observers.optJSONObject(q);

				// Row container, 86% of the observers panel width.
				Group observersInfo = new Group();
				observersInfo.setSize((alertContent.getWidth()*0.86f), (alertContent.getHeight()*0.15f));

				// Drop shadow behind avatar — same recipe as
				// populateFriends().
				Image shadow = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_88x88_with_shadow"));
				shadow.setSize(observersInfo.getHeight()*0.85f, observersInfo.getHeight()*0.85f);
				shadow.setPosition(observersInfo.getHeight()*0.07f, observersInfo.getHeight()*0.08f);
				observersInfo.addActor(shadow);
				// Avatar with async download from the observer's avatar URL.
				Image avatar = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
				if(app.getAvatarCache().contains(observer.optString("avatar"), true)){
					avatar.setDrawable(app.getAvatarCache().get(observer.optString("avatar"), true).getDrawable());}
				avatar.setSize(observersInfo.getHeight()*0.7f, observersInfo.getHeight()*0.7f);
				avatar.setPosition(observersInfo.getHeight()*0.07f+observersInfo.getHeight()*0.075f, observersInfo.getHeight()*0.08f+observersInfo.getHeight()*0.075f);
				avatar.setName(observer.optString("name"));
				observersInfo.addActor(avatar);
				if(!observer.optString("avatar").isEmpty() && !(app.getAvatarCache().contains(observer.optString("avatar"), true))){
					AvatarLoader loader = new AvatarLoader(avatar, true, false);
					loader.load(observer.optString("avatar"));
				}
				// Score badge at the top-right of the avatar.
				Actor badge = app.createBadge(observer.optLong("score"), avatar);
				badge.setBounds(avatar.getRight()-app.badgeWidthRatio*avatar.getWidth(), avatar.getTop()-app.badgeHeightRatio*avatar.getHeight(), app.badgeWidthRatio*avatar.getWidth(), app.badgeHeightRatio*avatar.getHeight());
				observersInfo.addActor(badge);
				// Optional frame overlay — same pattern as in
				// populateFriends().
				try {
					Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+observer.optString("frame")+"/frame.png"), true);
					t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
					Actor frame = new Image(t4);
					frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
					frame.setTouchable(Touchable.disabled);
					observersInfo.addActor(frame);
				} catch(Exception e) {}
				// Optional achievement frame overlay.
				try {
					Texture t4 = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+observer.optString("achieve")+"/frame.png"), true);
					t4.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
					Actor frame = new Image(t4);
					frame.setBounds(shadow.getX(), shadow.getY(), shadow.getWidth(), shadow.getHeight());
					frame.setTouchable(Touchable.disabled);
					observersInfo.addActor(frame);
				} catch(Exception e) {}
				// Name label to the right of the avatar — same visual
				// treatment as the friends row.
				Label name = new Label(observer.optString("name"), this.app.getAppController().getWhiteLabelAlt());
				name.setFontScale(app.getSkin().scale*0.2f);
				name.setHeight(observersInfo.getHeight()*0.65f);
				name.setPosition(avatar.getRight()+observersInfo.getHeight()*0.07f, observersInfo.getHeight()*0.05f);

				observersInfo.addActor(name);
				// Avatar tap → user-info window, plus a "get_user_info"
				// request to the server.
				avatar.addListener(new InputListener(){
					@Override
					public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
						// Tapping one's own avatar hides the profile actions, a friend's shows
						// only the report option, and anyone else's shows the stranger options.
						if(observer.optLong("id") == app.getConnection().userId){
							app.getAppController().getProfileDialog().hideActions();
						} else if(app.isFriend(observer.optLong("id"))){
							app.getAppController().getProfileDialog().showReportOnly(observer.optLong("id"), observer.optString("name"));
						} else {
							app.getAppController().getProfileDialog().showStrangerOptions(observer.optLong("id"), observer.optString("name"));
						}
						app.topStage.addActor(app.getAppController().getProfileDialog());
						JSONObject inviteToGame = new JSONObject();
						try {
							inviteToGame.put("id", observer.optLong("id"));
							app.getConnection().send("get_user_info", inviteToGame);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return true;
					};
				});

				observerTable.add(observersInfo);
				observerTable.row();
			}
		}
	}

	/**
	 * Maps a card-back index to its atlas region name (e.g. "c01", "c11").
	 * Indices from 100 on are reduced by 100; one-digit numbers get a
	 * leading zero. With the "isColorsOn" setting off, indices with
	 * i % 4 == 0 or 1 get the "c2_" prefix. Negative indices map to
	 * "shirt_standard".
	 *
	 * @param i    the card-back index.
	 * @return     the atlas region name.
	 */
	String getShirtName(int i) {
		String shirtName = "";
		if (i >= 0) {
			shirtName = "" + i;
			if (i >= 100) {
				shirtName = "" + (i - 100);
			}
			// Examples: 7 gives c07, 23 gives c23, 105 gives c05, 112 gives c12.
			if (i < 10 || (i >= 100 && (i - 100) < 10)) {
				shirtName = "c0" + shirtName;
			} else {
				shirtName = "c" + shirtName;
			}
			if (!app.getAppController().getPreferences().getBoolean("isColorsOn", true)) {
				// The test uses the full code, so 104 (104 % 4 = 0) becomes c2_c04, while 7 (7 % 4
				// = 3) stays c07.
				if (i % 4 == 0 || i % 4 == 1) {
					shirtName = "c2_" + shirtName;
				}
			}
		} else {
			shirtName = "shirt_standard";
		}
		return shirtName;
	}

	/**
	 * Undoes show: each handler the table registered with the connection is set to null, both
	 * timers are cleared, and the stage is cleared and dropped. With app.topStage null, the next
	 * show builds the whole table again.
	 */
	public void resetGameState() {
		// Remove the table's connection handlers, stop the timers and drop
		// the stage.
		app.getConnection().setQueueHandler("game", null);
		app.getConnection().setQueueHandler("player_pos", null);
		app.getConnection().setQueueHandler("p", null);
		app.getConnection().setQueueHandler("obs", null);
		app.getConnection().setQueueHandler("d", null);
		app.getConnection().setQueueHandler("mode", null);
		app.getConnection().setQueueHandler("table", null);
		app.getConnection().setQueueHandler("bank", null);
		app.getConnection().setQueueHandler("hand", null);
		app.getConnection().setQueueHandler("rs", null);
		app.getConnection().setQueueHandler("game_reset", null);
		app.getConnection().setQueueHandler("order", null);
		app.getConnection().setQueueHandler("dorder", null);
		app.getConnection().setQueueHandler("chip", null);
		app.getConnection().setQueueHandler("bchip", null);
		app.getConnection().setQueueHandler("deal", null);
		app.getConnection().setQueueHandler("t", null);
		app.getConnection().setQueueHandler("clh", null);
		app.getConnection().setQueueHandler("clc", null);
		app.getConnection().setQueueHandler("win", null);
		app.getConnection().setQueueHandler("combo", null);
		app.getConnection().setQueueHandler("buyin_show", null);
		app.getConnection().setQueueHandler("buyin_hide", null);
		// "smile" is registered as a shared handler, so it is cleared with setGdxHandler rather
		// than setQueueHandler; any handler added for the table should also be cleared here.
		app.getConnection().setGdxHandler("smile", null);
		app.getConnection().setQueueHandler("rcd", null);
		app.getConnection().setQueueHandler("p_off", null);
		app.getConnection().setQueueHandler("p_on", null);
		app.getConnection().setGdxHandler("obs_list", null);
		timer.clear();
		// actionTimer is assigned only in show(), so it must be set before resetGameState()
		// runs or this line throws.
		actionTimer.clear();
		app.topStage.clear();
		app.topStage = null;
		// The dialogs leave game mode and refresh.
		app.getDialogs().setInGame(false);
		app.getDialogs().update();
	}

	/**
	 * Clears the screen, advances the top stage by the smoothed frame
	 * delta and draws it.
	 *
	 * @param delta seconds since the last frame; used directly only while
	 *              the windowed mean is still 0, afterwards it is just
	 *              added to the mean.
	 */
	@Override
	public void render(float delta) {
		try{
			Gdx.gl.glClearColor(0 / 255.0f, 0 / 255.0f, 0 / 255.0f, 0);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			
			// WindowedMean reports 0 until it holds five values, so the first frames step by the
			// raw delta and later ones by the mean of the last five. Errors are printed, so one
			// bad frame does not end the loop.
			app.topStage.act(frameTimeMean.getMean() == 0 ? delta: frameTimeMean.getMean());
			frameTimeMean.addValue(delta);
			app.topStage.draw();
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

    @Override
    public void resize(int width, int height) {
        // Lays everything out for the new size. Order matters: the betting panel first, then the
        // slots that depend on it, then the pot label and deck controls that depend on the slots,
        // and finally the seats and their card rows.
        try {
            app.topStage.getViewport().update(width, height, true);
            background.setPosition((width - background.getWidth()) * 0.5f, (height - background.getHeight()) * 0.5f);
            bettingPanel.resize(width, height);
            layoutSlots(width, height);
            potLabel.setPosition(slotGroup.getX() + (slotGroup.getWidth() - potLabel.getWidth()) * 0.5f, slotGroup.getTop() + app.getAppController().getScreenHeight() * 0.03f);

            layoutControls(width, height);
            if (dealerButton != null)
                dealerButton.setPosition(deckGroup.getX(), slotGroup.getTop() + app.getAppController().getScreenHeight() * 0.06f);
            // Menu and observer icons go to the top right, or left of the betting panel in
            // landscape when not in action-button mode.
            menuButton.setPosition(width - menuButton.getWidth(), height - menuButton.getHeight());
            chipImage.setPosition(width - chipImage.getWidth() - menuButton.getWidth(), menuButton.getY());
            if (app.getDialogs().isLandscape() && !bettingPanel.isActionButtonMode()) {
                menuButton.setX(bettingPanel.getX() - menuButton.getWidth());
                chipImage.setX(bettingPanel.getX() - chipImage.getWidth() - menuButton.getWidth());
            }

            chipLabel.setPosition(chipImage.getX(), chipImage.getY() - chipImage.getHeight());
            // Both badges end at the parameter row's left edge.
            bonus50Group.setPosition(deckGroup.getX() + bonusAnchor.getX() - bonus50Group.getWidth(), deckGroup.getY() + bonusAnchor.getY());
            actionGroup.setPosition(deckGroup.getX() + bonusAnchor.getX() - actionGroup.getWidth(), deckGroup.getY() + bonusAnchor.getY());

            // Seat coordinates are recomputed because they depend on the panel size and mode.
            computeLayout();
            layoutSeats();
            // The labels sit just below the slot row.
            errorLabel.setPosition((width - app.getAppController().getScreenWidth()) * 0.5f + 3, slotGroup.getY() - captionLabel.getHeight() - 3);

            captionLabel.setPosition((width - app.getAppController().getScreenWidth()) * 0.5f, slotGroup.getY() - captionLabel.getHeight());

            flashLabel.setPosition((width - app.getAppController().getScreenWidth()) * 0.5f, slotGroup.getY() - flashLabel.getHeight());

            // Open popups follow the screen size and stay centred.
            if (inviteOverlay != null) {
                inviteOverlay.setSize(width, height);
                friendsPanel.setPosition((width - friendsPanel.getWidth()) * 0.5f, (height - friendsPanel.getHeight()) * 0.5f);
            }
            if (alertGroup != null) {
                alertGroup.setSize(width, height);
                alertContent.setPosition((width - alertContent.getWidth()) * 0.5f, (height - alertContent.getHeight()) * 0.5f);
            }
            // Every seat's card rows are placed again at their current scale.
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < places[i].raisedChips.length(); j++) {
                    CardActor chip = (CardActor) places[i].raisedChips.opt("" + places[i].raisedOrder.optInt(j));
                    chip.setZIndex(j);
                    chip.setPosition(
                            places[i].getStakeX() + chip.getWidth() * 0.5f * chip.getScaleX() * j +
                                    (places[i].getGroupWidth() - (1 + cardOffset * (places[i].raisedChips.length() - 1)) * chip.getWidth() * chip.getScaleX()) * 0.5f,
                            places[i].getChipY(gameState.gameType, true, places[i].myIndex == gameState.position)
                    );
                }
                // Another seat's folded row overlaps; the local seat's is side by side under
                // places[0].
                if (places[i].myIndex != gameState.position)
                    for (int j = 0; j < places[i].foldedChips.length(); j++) {
                        CardActor chip = (CardActor) places[i].foldedChips.opt("" + places[i].foldedOrder.optInt(j));
                        chip.setZIndex(j);
                        chip.setPosition(
                                places[i].getStakeX() + chip.getWidth() * 0.5f * chip.getScaleX() * j + (places[i].getGroupWidth() - (1 + cardOffset * (places[i].foldedChips.length() - 1)) * chip.getWidth() * chip.getScaleX()) * 0.5f,
                                places[i].getChipY(gameState.gameType, false, false)
                        );
                    }
                else {
                    for (int j = 0; j < places[0].foldedChips.length(); j++) {
                        CardActor chip = (CardActor) places[0].foldedChips.opt("" + places[0].foldedOrder.optInt(j));
                        chip.setPosition(
                                places[0].getWidth() * 0.5f - places[0].foldedChips.length() * 0.5f * chip.getWidth() * chip.getScaleX() + j * chip.getWidth() * chip.getScaleX(),
                                places[0].getContentY() - chip.getHeight() * chip.getScaleY()
                        );
                    }
                }
            }
            // The kept copies follow places[0].
            for (int i = 0; i < cardsTop.length(); i++) {
                Image chip = (Image) cardsTop.get(i);
                chip.setPosition(
                        places[0].getX() + places[0].getStakeX() + chip.getWidth() * 0.5f * chip.getScaleX() * i + (places[0].getGroupWidth() - (1 + cardOffset * (cardsTop.length() - 1)) * chip.getWidth() * chip.getScaleX()) * 0.5f,
                        places[0].getY() + places[0].getChipY(gameState.gameType, true, true)
                );
            }
            for (int i = 0; i < cardsBottom.length(); i++) {
                Image chip = (Image) cardsBottom.get(i);
                chip.setPosition(
                        places[0].getX() + places[0].getWidth() * 0.5f - cardsBottom.length() * 0.5f * chip.getWidth() * chip.getScaleX() + i * chip.getWidth() * chip.getScaleX(),
                        places[0].getY() + places[0].getContentY() - chip.getHeight() * chip.getScaleY()
                );
            }
            if (buyInOverlay != null) {
                buyInOverlay.layout(width, height);
            }
            if (rootGroup != null && infoGroup != null) {
                layoutSmiles(width, height);
            }

            // Tap to sit spans 60% of the width.
            chipBankB.setWidth(width * 0.6f);
            if (app.getDialogs().isLandscape()) {
                if (bettingPanel.isActionButtonMode()) {
                    actionButton.setPosition(width - actionButton.getWidth(), 0);
                    chipBankB.setX(bettingPanel.getButtonHeight() + (width - bettingPanel.getButtonHeight() - chipBankB.getWidth()) * 0.5f);
                } else {
                    actionButton.setPosition(0, 0);
                    chipBankB.setX((width - bettingPanel.getButtonHeight() - chipBankB.getWidth()) * 0.5f);

                }
            } else {
                if (bettingPanel.isActionButtonMode()) {
                    actionButton.setPosition(width - actionButton.getWidth(), bettingPanel.getTop());
                } else {
                    actionButton.setPosition(0, bettingPanel.getTop());
                }

                chipBankB.setX(width * 0.2f);
            }
            actionPanel.relayout(width, height);
            chipBankB.setY(actionButton.getY());
            if (app.getDialogs().isLandscape()) {
                if (bettingPanel.isActionButtonMode())
                    callButton.setPosition(bettingPanel.getButtonHeight(), 0);
                else
                    callButton.setPosition(width - bettingPanel.getButtonHeight() - callButton.getWidth(), 0);
            } else {
                if (bettingPanel.isActionButtonMode())
                    callButton.setPosition(0, bettingPanel.getTop());
                else
                    callButton.setPosition(width - callButton.getWidth(), bettingPanel.getTop());
            }
            logPanel.resize(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cards under "k" and "c" get their highlight, all other cards are reset.
    // Raised cards are keyed with an offset of 100.
    void applyUpdate(JSONObject data) {
        // k and c hold card codes, and raised-row cards are found under code + 100. Example: k [5]
        // makes the raised card 105 or the folded card 5 glow at any seat, along with table card
        // 5.
        JSONArray remove = new JSONArray();
        JSONArray change = new JSONArray();
        if (data.has("k")) {
            remove = data.optJSONArray("k");

            for (int i = 0; i < remove.length(); i++) {
                for (int j = 0; j < 9; j++) {
                    if (places[j].indexInRaised(remove.optInt(i) + 100) != -1) {
                        ((CardActor) places[j].raisedChips.opt("" + (remove.optInt(i) + 100))).showGlow();
                    } else if (places[j].indexInFolded(remove.optInt(i)) != -1) {
                        ((CardActor) places[j].foldedChips.opt("" + remove.optInt(i))).showGlow();
                    }
                }
                if (dealtCards.has("" + remove.optInt(i))) {
                    ((CardActor) dealtCards.opt("" + remove.optInt(i))).showGlow();
                }
            }
        }
        if (data.has("c")) {
            change = data.optJSONArray("c");
            for (int i = 0; i < change.length(); i++) {
                for (int j = 0; j < 9; j++) {
                    if (places[j].indexInRaised(change.optInt(i) + 100) != -1) {
                        ((CardActor) places[j].raisedChips.opt("" + (change.optInt(i) + 100))).showKey();
                    } else if (places[j].indexInFolded(change.optInt(i)) != -1) {
                        ((CardActor) places[j].foldedChips.opt("" + change.optInt(i))).showKey();
                    }
                }
                if (dealtCards.has("" + change.optInt(i))) {
                    ((CardActor) dealtCards.opt("" + change.optInt(i))).showKey();
                }
            }
        }
        // Every seat card and table card in neither list is hidden.
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < places[i].raisedOrder.length(); j++) {
                int raisedValue = places[i].raisedOrder.optInt(j);
                boolean notInRemove = true;
                for (int k = 0; k < remove.length(); k++) {
                    if (remove.optInt(k) + 100 == raisedValue) {
                        notInRemove = false;
                    }
                }
                for (int k = 0; k < change.length(); k++) {
                    if (change.optInt(k) + 100 == raisedValue) {
                        notInRemove = false;
                    }
                }
                if (notInRemove) {
                    ((CardActor) places[i].raisedChips.opt("" + raisedValue)).hide();
                }
            }
            for (int j = 0; j < places[i].foldedOrder.length(); j++) {
                int foldedValue = places[i].foldedOrder.optInt(j);
                boolean notInRemove = true;
                for (int k = 0; k < remove.length(); k++) {
                    if (remove.optInt(k) == foldedValue) {
                        notInRemove = false;
                    }
                }
                for (int k = 0; k < change.length(); k++) {
                    if (change.optInt(k) == foldedValue) {
                        notInRemove = false;
                    }
                }
                if (notInRemove)
                    ((CardActor) places[i].foldedChips.opt("" + foldedValue)).hide();
            }
        }
        if (dealtCards.names() != null)
            for (int j = 0; j < dealtCards.names().length(); j++) {
                int dealtValue = dealtCards.names().optInt(j);
                boolean notInRemove = true;
                for (int k = 0; k < remove.length(); k++) {
                    if (remove.optInt(k) == dealtValue) {
                        notInRemove = false;
                    }
                }
                for (int k = 0; k < change.length(); k++) {
                    if (change.optInt(k) == dealtValue) {
                        notInRemove = false;
                    }
                }
                if (notInRemove) {
                    ((CardActor) dealtCards.opt("" + dealtValue)).hide();
                }
            }
    }

    // Chip update: animates it, then frees the command queue after endScale seconds.
    MessageHandler chipUpdateHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            busy = true;
            // Handles chip and bchip; the bet stacks animate after endScale seconds.
            applyBetUpdate(params, endScale);
            timer.clear();
            timer.scheduleTask(refreshTask, endScale);
        }
    },

    dealHandler = new DealCallback(this),

    // Single table card: logs it and shows it.
    cardHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            busy = true;
            // Handles t: one table card given by slot and card; dealCard's landing releases busy.
            int card = params.optInt("card");
            JSONArray array = new JSONArray();
            array.put(card);
            logPanel.addEntry("Table", -1, "", array, null);
            dealCard(params);
        }
    };

    // Highlights the best combination if the player enabled it in the settings.
    MessageHandler comboHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            busy = true;
            // Handles combo under the highlightCombo preference, which is on by default.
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
            // Handles p_on.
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
            // Handles p_off.
            int i = findSeatIndex(params.optInt("p"));
            places[i].setDisconnectVisible(true);
            busy = false;
        }
    };

    public MessageHandler observerListHandler = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject params) {
            busy = true;
            // Handles obs_list; rows are built only while the observers popup exists.
            populateObservers(params);
            busy = false;
        }
    };

    @Override
    public void show() {
        // Builds the table the first time (app.topStage null). Every call re-adds the shared
        // background, the gesture listeners and input. Exceptions are printed, so a failed step
        // leaves a partly built table.
        try {
            Gdx.graphics.setContinuousRendering(false);
            Gdx.graphics.requestRendering();

            app.getDialogs().setInGame(true);
            app.getDialogs().setTableVisible(true);
            random = new Random();
            alwaysShowShirt = app.getAppController().getPreferences().getBoolean("Always my shirt", false);


            // A stage kept by hide, when resetGameState was skipped, is reused as it is.
            if (app.topStage == null) {
                dealing = true;
                timer.clear();

                // Messages left in the inbox from before are dropped.
                app.getConnection().inbox.clear();

                refreshTask = new Timer.Task() {
                    @Override
                    public void run() {
                        Gdx.graphics.requestRendering();
                        busy = false;
                    }
                };

                // Back or Escape: while dealing it leaves at once. Otherwise it needs a second
                // press within 2 s, which surrenders when connected and asks whether to leave when
                // disconnected.
                app.topStage = new Stage(new ScreenViewport()) {
                    // Back key: leaves the table at once, or asks for a second press before surrendering.
                    @Override
                    public boolean keyDown(int keyCode) {
                        if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                            app.exitApp();
                            app.serverName = app.getNetworkClient().currentServerName;
                            if (dealing) {
                                JSONObject object = new JSONObject();
                                // A game id (above -1) takes priority over the table id;
                                // only the table branch resets tableId afterwards.
                                if (gameState.gameId > -1) {
                                    try {
                                        object.put("id", gameState.gameId);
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
                                // Leaving clears the saved game and seat and returns to the game
                                // list.
                                app.getAppController().getPreferences().putLong("currentGame", -1);
                                app.getAppController().getPreferences().putInteger("currentPosition", -1);
                                app.getAppController().getPreferences().flush();
                                app.getDialogs().setInGame(false);
                                app.getDialogs().onLeftTable();

                                app.setScreen(app.gameListScreen);
                            } else {
                                // Second press within 2000 ms of the previous one.
                                if (lastTick + 2000 > System.currentTimeMillis()) {

                                    if (app.getConnection().connectionStatus != JsonIpServerConnector.CONNECTION_STATUS.DISCONNECTED) {
                                        app.getConnection().sendCommand("surrender");
                                    } else {
                                        // Disconnected: on confirm the saved game is cleared and
                                        // the list shown, posted to run on the render thread.
                                        app.getDialogs().showConfirm(new ConfirmCallback() {
                                            @Override
                                            public void onConfirm() {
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
                                // Every press outside dealing starts the 2 s window again.
                                lastTick = System.currentTimeMillis();
                            }
                        }
                        return super.keyDown(keyCode);
                    }
                };

                gameState = new ShirtConfig();

                // gameType and limits hold the ordinals of the game type and limit; the panel built
                // next reads this state.
                gameState.gameType = OptionsController.GAME_TYPE.HOLDEM.ordinal();
                gameState.limits = OptionsController.GAME_LIMITS.LIMIT.ordinal();
                gameState.fast = false;
                try {
                    // The panel comes first, because slots, labels and seats are sized from it.
                    bettingPanel = new BettingPanel(gameState);
                    bettingPanel.setVisible(false);
                    buildSlots();


                    potLabel = new ScaledLabel(app.getLocalizer().translate("Pot") + ": 0", app.getAppController().getWhiteLabelAlt(), 0.15f, Touchable.disabled,
                            app.getAppController().getScreenWidth() * 0.4f, app.getAppController().getScreenHeight() * 0.02f, Align.center,
                            (app.getAppController().getScreenWidth() - app.getAppController().getScreenWidth() * 0.4f) * 0.5f, slotGroup.getTop() + app.getAppController().getScreenHeight() * 0.03f);
                    potLabel.setVisible(false);
                    app.topStage.addActor(potLabel);

                    // cardSize is the smaller of 85% of a fifth of the width and 90% of a ninth of
                    // the height above the buttons. At 1080 by 1920 with a button height of 200,
                    // that is min(183.6, 172) = 172.
                    cardSize = (app.getAppController().getScreenWidth() - 2 * delay) / 5.0f * 0.85f;

                    if (cardSize > (app.getAppController().getScreenHeight() - bettingPanel.getButtonHeight() - 2 * delay) * 0.9f / 9)
                        cardSize = (app.getAppController().getScreenHeight() - bettingPanel.getButtonHeight() - 2 * delay) * 0.9f / 9;
                    // buildLayout needs cardSize, scale needs deckGroup, and createPlaces needs
                    // both. The seats stay hidden until onGameJoin picks a layout.
                    buildLayout();
                    scale = deckGroup.getWidth() * 0.8f;
                    createPlaces();
                    hideSeats();
                    errorLabel = new ScaledLabel("error", app.getAppController().getBlackLabel(), 0.3f, Touchable.disabled,
                            app.getAppController().getScreenWidth(), app.getAppController().getScreenWidth() * 0.2f, Align.center,
                            3, slotGroup.getY() - app.getAppController().getScreenWidth() * 0.2f - 3);
                    errorLabel.setWrap(true);
                    errorLabel.setTouchable(Touchable.disabled);
                    errorLabel.setVisible(false);
                    app.topStage.addActor(errorLabel);

                    captionLabel = new ScaledLabel("error", app.getAppController().getWhiteLabel(), 0.3f, Touchable.disabled,
                            app.getAppController().getScreenWidth(), app.getAppController().getScreenWidth() * 0.2f, Align.center, 0,
                            slotGroup.getY() - app.getAppController().getScreenWidth() * 0.2f);
                    captionLabel.setWrap(true);
                    captionLabel.setTouchable(Touchable.disabled);
                    captionLabel.setVisible(false);
                    app.topStage.addActor(captionLabel);
                    flashLabel = new ScaledLabel(app.getLocalizer().translate("Your turn"), app.getAppController().getYellowLabel(), 0.3f, Touchable.disabled,
                            app.getAppController().getScreenWidth(), app.getAppController().getScreenWidth() * 0.2f, Align.center, 0,
                            slotGroup.getY() - app.getAppController().getScreenWidth() * 0.2f);
                    flashLabel.setWrap(true);
                    flashLabel.setVisible(false);
                    app.topStage.addActor(flashLabel);

                    // The dealer marker starts hidden on places[0].
                    highlight = new Image(app.getAppController().getGameAtlas().findRegion("dealer"));
                    highlight.setBounds(
                            places[0].getGroupX() + places[0].avatar.getX() - places[0].avatar.getWidth() * 0.2f,
                            places[0].getContentY() - places[0].avatar.getHeight() * 0.2f,
                            places[0].avatar.getWidth() * 0.4f,
                            places[0].avatar.getHeight() * 0.4f
                    );
                    highlight.setVisible(false);
                    places[0].addActor(highlight);

                    actionPanel = new RulesPanel();

                    // Opens actionPanel.
                    actionButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_help_1_")), new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_help_2_")));
                    actionButton.setBounds(0,
                            bettingPanel.getTop(),
                            bettingPanel.getButtonHeight() * 0.7f * actionButton.getWidth() / actionButton.getHeight(),
                            bettingPanel.getButtonHeight() * 0.7f
                    );
                    actionButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            actionPanel.animateIn();
                        }
                    });
                    actionButton.setVisible(false);
                    app.topStage.addActor(actionButton);
                    actionButton.setZIndex(2);

                    actionPanel.relayout(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
                    app.topStage.addActor(actionPanel);

                    chipBankB = new ScaledLabel(app.getLocalizer().translate("Tap to sit"), app.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled,
                            app.getAppController().getScreenWidth() * 0.6f, 0,
                            Align.center,
                            app.getAppController().getScreenWidth() * 0.2f, actionButton.getY());
                    chipBankB.setWrap(true);
                    chipBankB.setVisible(false);
                    app.topStage.addActor(chipBankB);
                    logPanel = new LogPanel();

                    // Opens the log panel.
                    callButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_log_1_")), new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_log_2_")));
                    callButton.setBounds(app.getAppController().getScreenWidth() - bettingPanel.getButtonHeight() * 0.7f * callButton.getWidth() / callButton.getHeight(),
                            bettingPanel.getTop(),
                            bettingPanel.getButtonHeight() * 0.7f * callButton.getWidth() / callButton.getHeight(),
                            bettingPanel.getButtonHeight() * 0.7f
                    );
                    callButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            logPanel.slideIn();
                        }
                    });
                    callButton.setVisible(false);
                    app.topStage.addActor(callButton);
                    callButton.setZIndex(2);

                    actionPanel.relayout(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
                    app.topStage.addActor(logPanel);
                    // In action-button mode the two buttons swap sides and both panels follow.
                    if (bettingPanel.isActionButtonMode()) {
                        callButton.setPosition(0, bettingPanel.getTop());
                        actionButton.setPosition(app.getAppController().getScreenWidth() - actionButton.getWidth(), bettingPanel.getTop());
                        actionPanel.toggleSide();
                        logPanel.toggleSide();
                    }

                    // Opens the invite popup through app.gameScreen.
                    menuButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_invite_1_")), new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_invite_2_")));
                    menuButton.setBounds(app.getAppController().getScreenWidth() - bettingPanel.getButtonHeight() * 0.7f * menuButton.getWidth() / menuButton.getHeight(),
                            app.getAppController().getScreenHeight() - bettingPanel.getButtonHeight() * 0.7f,
                            bettingPanel.getButtonHeight() * 0.7f * menuButton.getWidth() / menuButton.getHeight(),
                            bettingPanel.getButtonHeight() * 0.7f
                    );
                    menuButton.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            app.gameScreen.showInviteOverlay();
                        }
                    });
                    menuButton.setVisible(false);
                    app.topStage.addActor(menuButton);
                    callButton.setZIndex(2);
                    // Observer icon sized from the parameter row height. Touching it or its count
                    // sends get_obs and opens the observers popup.
                    chipImage = new Image(app.getAppController().getUiAtlas().findRegion("observer"));
                    chipImage.setBounds(
                            app.getAppController().getScreenWidth() - animDelay * chipImage.getWidth() / chipImage.getHeight() - menuButton.getWidth(), menuButton.getY(),
                            animDelay * 0.8f * chipImage.getWidth() / chipImage.getHeight(), animDelay * 0.8f);
                    if (!bettingPanel.isActionButtonMode()) {
                        chipImage.setX(bettingPanel.getX() - menuButton.getWidth() - chipImage.getWidth());
                    }
                    chipImage.setVisible(false);
                    chipImage.addListener(new InputListener() {
                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            app.getConnection().sendCommand("get_obs");
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            showObserverOverlay();
                            return true;
                        }
                    });

                    app.topStage.addActor(chipImage);
                    chipLabel = new ScaledLabel("0", app.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled,
                            chipImage.getWidth(), 0, Align.center,
                            chipImage.getX(), chipImage.getY() - chipImage.getHeight());
                    chipLabel.setPosition(chipImage.getX(), chipImage.getY() - chipImage.getHeight());
                    chipLabel.setVisible(false);
                    chipLabel.addListener(new InputListener() {
                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                            app.getConnection().sendCommand("get_obs");
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            showObserverOverlay();
                            return true;
                        }
                    });
                    app.topStage.addActor(chipLabel);
                    // The +50% badge: a star with a label, right-aligned to the parameter row's
                    // left edge.
                    bonus50Group = new Group();
                    Image star = new Image(app.getAppController().getGameAtlas().findRegion("star"));
                    star.setSize(bonusAnchor.getHeight(), bonusAnchor.getHeight());
                    bonus50Group.setSize(chipImage.getWidth() + app.getAppController().getScreenWidth() * 0.3f, star.getHeight());
                    bonus50Group.setPosition(deckGroup.getX() +
                            bonusAnchor.getX() - bonus50Group.getWidth(),
                            deckGroup.getY() + bonusAnchor.getY());
                    star.setPosition(bonus50Group.getWidth() - star.getWidth()  * 1.1f, 0);
                    bonus50Group.addActor(star);

                    ScaledLabel bonus50Label = new ScaledLabel("+50%", app.getAppController().getWhiteLabelAlt(), 0.15f, Touchable.disabled,
                            app.getAppController().getScreenWidth() * 0.3f, star.getHeight(), Align.right,
                            star.getX() - app.getAppController().getScreenWidth() * 0.3f, star.getY());
                    bonus50Group.addActor(bonus50Label);
                    bonus50Group.setVisible(false);
                    app.topStage.addActor(bonus50Group);
                    // The +100% badge, built the same way.
                    actionGroup = new Group();
                    star = new Image(app.getAppController().getGameAtlas().findRegion("star"));
                    star.setSize(bonusAnchor.getHeight(), bonusAnchor.getHeight());
                    actionGroup.setSize(chipImage.getWidth() + app.getAppController().getScreenWidth() * 0.3f, star.getHeight());
                    actionGroup.setPosition(deckGroup.getX() +
                            bonusAnchor.getX() - actionGroup.getWidth(),
                            deckGroup.getY() + bonusAnchor.getY());
                    star.setPosition(actionGroup.getWidth() - star.getWidth() * 1.1f, 0);
                    actionGroup.addActor(star);

                    bonus50Label = new ScaledLabel("+100%", app.getAppController().getWhiteLabelAlt(), 0.15f, Touchable.disabled,
                            app.getAppController().getScreenWidth() * 0.3f, star.getHeight(), Align.right,
                            star.getX() - app.getAppController().getScreenWidth() * 0.3f, star.getY());
                    actionGroup.addActor(bonus50Label);
                    actionGroup.setVisible(false);
                    app.topStage.addActor(actionGroup);
                    // Added again to move the panel above the new controls.
                    app.topStage.addActor(bettingPanel);

                    cardsTop = new JSONArray();
                    cardsBottom = new JSONArray();
                    // loadSmileys needs the picker cells, so it runs after buildSmilePopup.
                    buildSmilePopup();
                    loadSmileys();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                app.topStage.addActor(app.layoutListener);
                background = new Image(app.getAppController().getGameAtlas().findRegion("progress"));
                background.setBounds(
                        (app.getAppController().getScreenWidth() - app.getAppController().getScreenWidth() * 0.1f) * 0.5f,
                        (app.getAppController().getScreenHeight() - app.getAppController().getScreenWidth() * 0.1f) * 0.5f,
                        + app.getAppController().getScreenWidth() * 0.1f,
                        + app.getAppController().getScreenWidth() * 0.1f);

                app.topStage.addActor(background);
                background.setOrigin(background.getWidth() * 0.5f, background.getHeight() * 0.5f);
                // 1200 turns over 1200 seconds, one turn per second, until onGameJoin removes it.
                background.addAction(Actions.rotateTo(360 * 1200, 1200));
                // Each server command gets its handler, and actionTimer looks them up by name.
                // smile and obs_list are registered with setGdxHandler instead.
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
                app.getConnection().setGdxHandler("smile", onSmile);
                app.getConnection().setQueueHandler("rcd", cardsDealtHandler);
                app.getConnection().setQueueHandler("p_off", onPlaceTurn);
                app.getConnection().setQueueHandler("p_on", foldHandler);
                app.getConnection().setGdxHandler("obs_list", observerListHandler);
                app.getConnection().setQueueHandler("restore", stateHandler);
                busy = false;
                actionTimer = new Timer();

                // Runs queued server commands one at a time while no animation holds the queue.
                actionTimer.scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        // The timer starts after 1 s and runs every 0.1 s, handling at most one
                        // message per tick and only while busy is false.
                        if (!app.getConnection().inbox.isEmpty() && !busy && app.topStage != null) {
                            JSONObject object = app.getConnection().inbox.poll();
                            String cmd = object.optString("cmd");
                            currentCommand = cmd;
                            JSONObject params = object.optJSONObject("params");
                            lastState = params;
                            try
                            {
                                // An unknown command is logged as UNKNOWN_CMD and skipped.
                                if (app.getConnection().getQueueHandlers().get(cmd) != null) {
                                    app.getConnection().getQueueHandlers().get(cmd).handle(cmd, params);
                                } else {
                                    LinkedHashMap<String, String> info = new LinkedHashMap<>();
                                    info.put("cmd", cmd);
                                    info.put("parms", params.toString());
                                    app.getDialogs().logEvent("UNKNOWN_CMD", info);
                                }
                            } catch (Exception e){
                                // A failing handler is logged together with gameState and the seat
                                // data of all nine places, and busy is cleared so the queue keeps
                                // moving.
                                e.printStackTrace();
                                LinkedHashMap<String, String> info = new LinkedHashMap<>();
                                info.put("cmd", cmd);
                                try {
                                    if (gameState != null) {
                                        info.put("game params", gameState.gameId + " " + gameState.seatCount + " " + gameState.position);
                                    } else {
                                        info.put("game params", "gameController null");
                                    }
                                } catch (Exception ignored) {}
                                try {
                                    if (places != null) {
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
                                info.put("parms", String.valueOf(params));
                                info.put("error", e.getMessage());
                                app.getDialogs().logEvent("ERROR_IN_CMD", info);

                                busy = false;
                            }

                            // The layout listener is put back on top after each message.
                            if (app.layoutListener != null) {
                                app.layoutListener.setZIndex(1000);
                            }
                        }

                    }
                }, 1, 0.1f);
            }
            // The shared background is re-added on every show at z-index 0 and 1, beneath the
            // table.
            app.topStage.addActor(app.getAppController().getBackground());
            app.getAppController().getBackground().setZIndex(0);
            app.topStage.addActor(app.getAppController().getBackgroundOverlay());
            app.getAppController().getBackgroundOverlay().setZIndex(1);
            if (bonus50Group.isVisible()) {
                showMenu();
            }
            // A wide horizontal fling swaps the side panels.
            app.topStage.addListener(new ActorGestureListener() {
                float downX = 0;

                @Override
                public void fling(InputEvent event, float velocityX, float velocityY, int button) {
                    try {
                        // A fling counts when horizontal speed dominates, the finger travelled
                        // more than 60% of the screen width (648 px on a 1080 px screen), and no
                        // buy-in dialog is up.
                        if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(event.getStageX() - downX) > app.getAppController().getScreenWidth() * 0.6f && !actionLocked) {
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
            // A double tap anywhere triggers the check action.
            app.topStage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (getTapCount() == 2 && bettingPanel != null) {
                        bettingPanel.triggerCheck();
                    }
                }
            });

            Gdx.input.setInputProcessor(app.topStage);
            Gdx.input.setCatchKey(Input.Keys.BACK, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies one seat's bet: p is the seat, c its total bet this round and b its stack. The
     * seat's chip stack is created, or grown by the difference, and then the stack label, call
     * amount and pot label are updated. delay postpones the chip animation.
     */
    void applyBetUpdate(JSONObject msg, float delay) {
        int betIndex = findSeatIndex(msg.optInt("p"));
        if (msg.optLong("c") > 0) {
            float posX = places[betIndex].getContentY() + places[betIndex].getGroupWidth() * 1.1f;
            float posY = -places[betIndex].getGroupWidth() * 0.5f;
            // Positions 3 to 6, the top row in computeLayout, use a different stack placement.
            if ((betIndex > 2) && (betIndex < 7)) {
                posX = places[betIndex].getContentY() - scale;
                posY = places[betIndex].getGroupWidth() * 0.5f + scale;
            }

            if (app.getSoundPlayer().soundEnabled) {
                app.getSoundPlayer().callRaiseSounds.get(random.nextInt(3) + 1).play();
            }

            // A seat that already has chips only gets the difference added, so "c" must be
            // cumulative. For example, roundBet 200 and c 500 adds a stack worth 300. A smaller
            // "c" would give a negative difference.
            if (places[betIndex].roundBet > 0) {
                places[betIndex].dealerButton.addChips(app.splitChips(msg.optLong("c") - places[betIndex].roundBet),
                        msg.optLong("c") - places[betIndex].roundBet, places[betIndex].getGroupWidth() * 0.5f - scale * 0.3f * 0.5f, posY, delay);
            } else {
                places[betIndex].dealerButton = new ChipStack(places[betIndex].getWidth(), scale,
                        msg.optLong("c"), places[betIndex].getGroupWidth() * 0.5f - scale * 0.3f * 0.5f, posY, delay);
                places[betIndex].dealerButton.setPosition(0, posX);
                places[betIndex].addActor(places[betIndex].dealerButton);
            }
            places[betIndex].roundBet = msg.optLong("c");
        }
        // Stack and label are updated even when c is 0.
        places[betIndex].stack = msg.optLong("b");
        places[betIndex].stackLabel.setText(app.formatCoins(msg.optLong("b")));
        places[betIndex].stackLabel.setVisible(true);
        // Update panel
        if (gameState.position != -1) {
            // Same call-amount rule as actionHandler.
            int myIndex2 = findSeatIndex(gameState.position);

            long max1 = places[myIndex2].roundBet, max2 = max1;
            for (int i = 0; i < 9; i++) {
                if (places[i].myIndex != gameState.position) {
                    if (places[i].roundBet > max2) max2 = places[i].roundBet;
                }
            }
            if (max2 > max1) {
                if ((max2 > bettingPanel.currentBet) && (places[myIndex2].stack + max1 != bettingPanel.currentBet)) {
                    if (bettingPanel.callButton.isChecked()) {
                        bettingPanel.callButton.setChecked(false);
                    }
                    // If the top bet exceeds what we have plus our total, the call is capped at
                    // currentBet + roundBet; otherwise the call matches max2. For example, max1
                    // 100, stake 300, max2 250 gives a call of 250.
                    if (max2 > max1 + places[myIndex2].stack) {
                        bettingPanel.callButton.setSecondaryText(app.formatCoins(places[myIndex2].stack + places[myIndex2].roundBet));
                        bettingPanel.currentBet = places[myIndex2].stack + places[myIndex2].roundBet;
                    } else {
                        bettingPanel.callButton.setSecondaryText(app.formatCoins(max2));
                        bettingPanel.currentBet = max2;
                    }
                }
            } else {
                if (max2 == max1) {
                    bettingPanel.callButton.setSecondaryText("");
                    bettingPanel.currentBet = 0;
                }
            }

            if (!msg.has("" + gameState.position)) {
                bettingPanel.updateButtons(gameState.actionOptions);
            }
        }
        // Pot label: every round bet plus the pot stack.
        long totalBets = 0;
        for (int ij = 0; ij < 9; ij++) {
            totalBets += places[ij].roundBet;
        }
        if (dealerButton != null) {
            totalBets += dealerButton.total;
        }
        if (totalBets > 0) {
            potLabel.setText(app.getLocalizer().translate("Pot") + ": " + app.formatCoins(totalBets));
            potLabel.setVisible(true);
        } else {
            potLabel.setVisible(false);
        }

    }

    /**
     * Opens the friend invite popup, built once and shown again afterwards. The first time, if the
     * user is authorised, the friend list is requested from the server; otherwise rows are built
     * from the cached players.
     */
    public void showInviteOverlay() {
        if (inviteOverlay != null) {
            inviteOverlay.setVisible(true);
            return;
        }
        inviteOverlay = new Group();
        inviteOverlay.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        friendsPanel = new Group();
        inviteOverlay.setName("inviteGroup");
        // Create blank background for popups
        Image screen = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
        screen.setSize(app.getAppController().getPortraitWidth() * 0.9f, app.getAppController().getPortraitWidth() * 0.9f * screen.getHeight() / screen.getWidth());
        float ks = 1;
        // Height is capped at 98% of the portrait width minus half a button height, scaling both
        // sides.
        if (screen.getHeight() > app.getAppController().getPortraitWidth() * 0.98f - bettingPanel.getButtonHeight() * 0.5f) {
            ks = (app.getAppController().getPortraitWidth() * 0.98f - bettingPanel.getButtonHeight() * 0.5f) / screen.getHeight();
        }
        screen.setSize(screen.getWidth() * ks, screen.getHeight() * ks);
        screen.setPosition((app.getAppController().getScreenWidth() - screen.getWidth()) * 0.5f, (app.getAppController().getScreenHeight() - screen.getHeight()) * 0.5f);
        friendsPanel.setBounds(screen.getX(), screen.getY(), screen.getWidth(), screen.getHeight());
        screen.setPosition(0, 0);
        friendsPanel.addActor(screen);
        // Create close button
        Drawable cancel = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        Drawable red = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
        final Image closeButton = new Image(cancel);
        closeButton.setSize(friendsPanel.getWidth() * 0.08169935f, friendsPanel.getWidth() * 0.08196721f);
        closeButton.setPosition(friendsPanel.getWidth() * 0.07540984f, friendsPanel.getHeight() - friendsPanel.getHeight() * 0.042075735f - closeButton.getHeight());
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
                    app.getSoundPlayer().clickSound.play();
                }
                inviteOverlay.setVisible(false);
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
        inviteOverlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // A tap outside the panel closes it; the screen y is flipped to compare with stage
                // coordinates.
                if ((Gdx.input.getX() < friendsPanel.getX()) || (Gdx.input.getX() > friendsPanel.getRight())
                        || (app.getAppController().getScreenHeight() - Gdx.input.getY() < friendsPanel.getY()) || (app.getAppController().getScreenHeight() - Gdx.input.getY() > friendsPanel.getTop())) {
                    inviteOverlay.setVisible(false);
                }
            }
        });
        inviteOverlay.addActor(friendsPanel);
        app.topStage.addActor(inviteOverlay);
        // The list is requested only once and only for an authorised user; friendsScreen remembers
        // the request.
        if ((!app.friendsScreen.friendListRequested)
                && (app.getConnection().userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED))) {
            app.getConnection().sendCommand("friend_list");
            app.friendsScreen.friendListRequested = true;
        } else {
            populateFriends();
        }
    }

    /**
     * Opens the observers popup; its rows arrive through obs_list. Closing clears the rows, so
     * each opening shows only the latest list.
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
        Image screen = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
        screen.setSize(app.getAppController().getPortraitWidth() * 0.9f, app.getAppController().getPortraitWidth() * 0.9f * screen.getHeight() / screen.getWidth());
        float ks = 1;
        if (screen.getHeight() > app.getAppController().getPortraitWidth() * 0.98f - bettingPanel.getButtonHeight() * 0.5f) {
            ks = (app.getAppController().getPortraitWidth() * 0.98f - bettingPanel.getButtonHeight() * 0.5f) / screen.getHeight();
        }
        screen.setSize(screen.getWidth() * ks, screen.getHeight() * ks);
        screen.setPosition((app.getAppController().getScreenWidth() - screen.getWidth()) * 0.5f, (app.getAppController().getScreenHeight() - screen.getHeight()) * 0.5f);
        alertContent.setBounds(screen.getX(), screen.getY(), screen.getWidth(), screen.getHeight());
        screen.setPosition(0, 0);
        alertContent.addActor(screen);
        // Create close button
        Drawable cancel = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        Drawable red = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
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
                    app.getSoundPlayer().clickSound.play();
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
     * Moves controls and popups to the end of topStage's order. A z-index beyond the child count
     * puts an actor last, so each call lands above the one before and the notice banner ends
     * topmost.
     */
    public void bringToFront() {
        menuButton.setZIndex(1000);

        chipImage.setZIndex(1000);
        chipLabel.setZIndex(1000);

        if (actionPanel != null) actionPanel.setZIndex(1000);
        if (logPanel != null) logPanel.setZIndex(1000);

        if (inviteOverlay != null) inviteOverlay.setZIndex(1000);
        if (alertGroup != null) alertGroup.setZIndex(1000);

        if (rootGroup != null) rootGroup.setZIndex(1000);

        if (bettingPanel != null) {
            bettingPanel.setZIndex(1000);
            if (bettingPanel.raisePanel != null) {
                bettingPanel.raisePanel.setZIndex(1000);
            }
        }


        if (buyInOverlay != null) {
            buyInOverlay.setZIndex(1000);
        }


        if (app.getAppController().getProfileDialog().isVisible())
            app.getAppController().getProfileDialog().setZIndex(1000);

        if (app.layoutListener != null) app.layoutListener.setZIndex(1000);

        if (app.noticeBanner != null) app.noticeBanner.setZIndex(1000);

    }

    /**
     * Places the deck at the top, centred in the space beside the betting panel in landscape or
     * across the screen in portrait. The lock overlay goes a third of the deck width to its right.
     */
    void layoutControls(float sw, float sh) {
        if (app.getDialogs().isLandscape()) {
            if (bettingPanel.isActionButtonMode()) {
                deckGroup.setPosition(bettingPanel.getRight() +
                                (sw - bettingPanel.getWidth() - deckGroup.getWidth()) * 0.5f,
                        sh - deckGroup.getHeight());
            } else {
                deckGroup.setPosition((sw - bettingPanel.getWidth() - deckGroup.getWidth()) * 0.5f, sh - deckGroup.getHeight());
            }
        } else {
            // Всегда по центру
            deckGroup.setPosition((sw - deckGroup.getWidth()) * 0.5f, sh - deckGroup.getHeight());
        }
        lockOverlay.setPosition(deckGroup.getRight() + deckGroup.getWidth() / 3.0f, deckGroup.getY() + bonusAnchor.getY());
    }

    /**
     * Moves the places to the current orientation's coordinates without animation.
     */
    void layoutSeats() {
        if (app.getDialogs().isLandscape()) {
            for (int i = 0; i < 9; i++) {
                places[i].setPosition(wideX[i], wideY[i]);
            }
        } else {
            for (int i = 0; i < 9; i++) {
                places[i].setPosition(compactX[i], compactY[i]);
            }
        }
    }

    /**
     * The popup sits above the betting buttons, and is centred vertically when the screen is wider
     * than tall.
     */
    void layoutSmiles(float sw, float sh) {
        rootGroup.setSize(sw, sh);
        infoGroup.setPosition((sw - infoGroup.getWidth()) * 0.5f, bettingPanel.getButtonHeight());
        if (sw > sh) {
            infoGroup.setY((sh - infoGroup.getHeight()) * 0.5f);
        }
    }

    /**
     * Shows all nine places, for the nine-seat layout.
     */
    void showSeats() {
        for (int i = 0; i < 9; i++) {
            places[i].setVisible(true);
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * Click handler for the place at layout position i; only taps inside the avatar count. An
     * empty place while observing sends player_sit with the place's seat number. Another player's
     * place opens the profile and requests get_user_info, and the local place opens the smile
     * picker if smiles are enabled. The index is captured, so the listener is replaced whenever
     * places is reordered.
     */
    ClickListener createSeatListener(final int i) {
        return new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if ((x >= places[i].avatar.getX()) && (x <= places[i].avatar.getRight())
                        && (y >= places[i].avatar.getY()) && (y <= places[i].avatar.getTop())) {
                    if (places[i].placeType.equals(GamePlace.PLACE_TYPE.EMPTY)) {
                        // Empty place: ask the server to sit here
                        if (gameState.position == -1) {
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().clickSound.play();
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
                            app.getSoundPlayer().clickSound.play();
                        }
                        app.getAppController().getProfileDialog().showStrangerOptions(places[i].userData.optLong("id"), places[i].userData.optString("name"));
                        app.topStage.addActor(app.getAppController().getProfileDialog());
                        JSONObject msg = new JSONObject();
                        try {
                            msg.put("id", places[i].userData.optLong("id"));
                            app.getConnection().send("get_user_info", msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (places[i].placeType.equals(GamePlace.PLACE_TYPE.MY)) {
                        if (app.getAppController().getPreferences().getBoolean("Show smiles", true)) {
                            if (app.getSoundPlayer().soundEnabled) {
                                app.getSoundPlayer().clickSound.play();
                            }
                            rootGroup.setVisible(true);
                        }
                    }
                }
            }
        };
    }

    /**
     * Maps picker cells 0 to 24 to smile ids. Cells 0 to 4 give 16 to 20, last-column cells 9, 14,
     * 19 and 24 give 21 to 24, and the remaining cells give 0 to 15 in reading order (cell 5 is 0,
     * cell 23 is 15). Any other value gives 0.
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
     * Layout position of the place whose myIndex equals playerId, or -1. Callers index places with
     * the result, so the seat must belong to the current layout.
     */
    public int findSeatIndex(int playerId) {
        for (int i = 0; i < 9; i++) if (places[i].myIndex == playerId) return i;
        return -1;
    }

    @Override
    public void pause() {

    }

    /**
     * Hides every place until a layout is chosen.
     */
    void hideSeats() {
        for (int i = 0; i < 9; i++) {
            places[i].setVisible(false);
        }
    }

    @Override
    public void resume() {

    }
}

// On a deal, moves every seat's bet into the pot stack and then refreshes the pot label.
class DealCallback implements MessageHandler {
    /**
     * The screen whose fields the callbacks read and write directly.
     */
    final TableScreen screen;

    @Override
    public void handle(String cmd, JSONObject params) {
        // Handles deal: the round's bets move into the pot. The betting buttons are deactivated,
        // the call cleared and a pot stack made if none exists. Each seat with a bet has its chips
        // absorbed after i*0.1*fadeDuration2 seconds, which is 0.05 s per position at 0.5.
        screen.busy = true;
        screen.bettingPanel.callButton.setSecondaryText("");
        screen.bettingPanel.currentBet = 0;
        screen.bettingPanel.foldButton.setActive(false);
        screen.bettingPanel.checkButton.setActive(false);
        screen.bettingPanel.callButton.setActive(false);
        screen.bettingPanel.raiseButton.setActive(false);
        if (screen.dealerButton == null) {
            screen.dealerButton = new ChipStack(screen.deckGroup.getWidth(), screen.deckGroup.getWidth() * 0.8f, 0, screen.deckGroup.getX(), screen.deckGroup.getY() - screen.deckGroup.getWidth() * 0.8f, 0);
            screen.dealerButton.setPosition(screen.deckGroup.getX(), screen.slotGroup.getTop() + screen.app.getAppController().getScreenHeight() * 0.06f);
            screen.app.topStage.addActor(screen.dealerButton);
            screen.bringToFront();
        }
        long total = 0;
        boolean first = true;

        // Nine seats are scanned; a seat with roundBet above zero still has a bet on the table.
        for (int i = 0; i < 9; i++) {
            if (screen.places[i].roundBet > 0) {
                // the chip sound is played only once per deal
                if (first) {
                    if (screen.app.getSoundPlayer().soundEnabled)
                        screen.app.getSoundPlayer().spendCoinSounds.get(screen.random.nextInt(3) + 1).play();
                    first = false;
                }
                total += screen.places[i].roundBet;
                screen.dealerButton.addAction(Actions.delay(i * 0.1f * screen.fadeDuration2, Actions.run(new AnimateSeatBet(i))));
            }
        }

        // The log gets the bets plus what the pot already held.
        screen.logPanel.addEntry("Deal", total + screen.dealerButton.total, "", null, null);

        // With bets, the pot label refreshes after 1.5*fadeDuration2 and busy is held for
        // 2*fadeDuration2; without bets, busy is released at once.
        if (total > 0) {
            screen.app.topStage.addAction(Actions.delay(1.5f * screen.fadeDuration2, Actions.run(new UpdatePotLabel())));
            screen.timer.clear();
            screen.timer.scheduleTask(screen.refreshTask, screen.fadeDuration2 * 2);
        } else
            screen.busy = false;

    }

    DealCallback(TableScreen tableScreen) {
        this.screen = tableScreen;
    }

    class AnimateSeatBet implements Runnable {

        final int seat;

        @Override
        public void run() {
            // Chips fly from the seat's stack into the pot over half of fadeDuration2, and the
            // emptied stack is removed after the same time.
            screen.dealerButton.absorb(screen.places[seat].dealerButton, screen.places[seat].getX(), screen.places[seat].getY(), screen.fadeDuration2 * 0.5f);
            screen.places[seat].dealerButton.addAction(Actions.delay(screen.fadeDuration2 * 0.5f, Actions.run(new ClearSeatAction())));
            // Zeroing roundBet keeps this seat's bet from being counted again by a later pot
            // total.
            screen.places[seat].roundBet = 0;
        }

        AnimateSeatBet(int s) {
            this.seat = s;
        }

        class ClearSeatAction implements Runnable {
            @Override
            public void run() {
                // The emptied stack leaves the stage and the seat's reference is cleared.
                screen.places[seat].dealerButton.remove();
                if (screen.places[seat].dealerButton != null) {
                    screen.places[seat].dealerButton = null;
                }
            }

        }

    }

    class UpdatePotLabel implements Runnable {

        @Override
        public void run() {
            // The pot is refreshed before the total is summed.
            screen.dealerButton.refresh();
            long pot = 0;
            for (int i = 0; i < 9; i++)
                pot += screen.places[i].roundBet;
            if (screen.dealerButton != null) {
                pot += screen.dealerButton.total;
            }
            if (pot > 0) {
                screen.potLabel.setText(screen.app.getLocalizer().translate("Pot") + ": " + screen.app.formatCoins(pot));
                screen.potLabel.setVisible(true);
            } else {
                screen.potLabel.setVisible(false);
            }
        }

    }

}
