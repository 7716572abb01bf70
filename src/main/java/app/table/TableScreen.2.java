package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.WindowedMean;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.poker.utils.GamePlace;

import app.log.BettingPanel;
import app.log.ChipStack;
import app.log.DimOverlay;
import app.log.LogPanel;
import app.log.RulesPanel;
import app.model.ShirtConfig;
import app.ui2.ScaledLabel;
import net.MessageHandler;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableScreen implements Screen {

    /**
     * These arrays hold Image actors, not JSON values; the code casts each element back to Image.
     */
    JSONArray cardsTop = new JSONArray();
    JSONArray cardsBottom = new JSONArray();

    /**
     * Marks the seat given by "p" as disconnected.
     */
    public MessageHandler onPlaceTurn = new MessageHandler() {
        @Override
        public void onMessage(String type, JSONObject data) {
            busy = true;
            int i = findSeatIndex(data.optInt("p"));

            places[i].setDisconnectVisible(true);

            busy = false;
        }
    };

    boolean gameStarted = false;

    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    Timer timer = new Timer();
    private static long lastTick;

    ChipStack dealerButton;

    public long tableId = -1;
    public float scale;

    Image highlight;

    public GamePlace[] places;
    public Button actionButton;
    public Button callButton;
    public Button menuButton;
    public RulesPanel actionPanel;
    public LogPanel logPanel;
    public ScaledLabel captionLabel;
    public ScaledLabel bettingPanel;
    ScaledLabel flashLabel;
    Group chatPanel;
    String currentCommand = "";
    Group friendsPanel;
    Table friendsTable;
    ScrollPane friendsPane;
    Group alertGroup;
    Group alertContent;
    Table observerTable;
    JSONObject lastState = null;
    boolean dealing;
    ScrollPane historyScroll;
    ShirtConfig gameState;
    DimOverlay chatBar;
    Image background;
    Group slotGroup;
    boolean alwaysShowShirt;
    public BettingPanel actionPanel2;
    ScaledLabel potLabel;
    Group deckGroup;
    boolean actionLocked;
    float animDelay;
    Image chipImage;
    Image sideChip;
    ScaledLabel chipLabel;
    Image limitsIcon;
    Group bonus50Group;
    Image fastIcon;
    Group actionGroup;
    ScaledLabel buyInLabel;
    public Group rootGroup;
    ScaledLabel blindsLabel;
    Group infoGroup;
    float cardWidthRatio = 0.5f;
    float animDuration = 0.4f;
    float cardDelay = 0.2f;
    float moveDuration = 0.5f;
    float fadeDuration = 0.5f;
    float endScale = 0.4f;
    float idleDelay = 3f;
    float duration = 3f;
    float fadeDuration2 = 0.5f;
    float stepDelay = 0.15f;
    float bigScale = 0.5f;
    public float sizeRatio = 0.45f;
    protected WindowedMean windowedMean = new WindowedMean(5);
    Group lockOverlay;
    ScaledLabel chipBankB;
    Group bonusAnchor;
    Random random;
    ScaledLabel lockLabel;
    float cardSize;
    Image shirtPreview;
    float delay;
    boolean animationsOff = false;
    Image handImage;
    Timer actionTimer;
    Image bottomCard;
    float bottomOffset;
    boolean busy;
    float[] compactX;
    float[] compactY;
    Timer.Task refreshTask;
    float[] wideX;
    float[] wideY;

    MessageHandler onGameJoin = new MessageHandler() {
        @Override
        public void onMessage(String type, JSONObject data) {
            busy = true;
            background.setVisible(false);
            background.clearActions();
            background.remove();
            actionPanel2.setVisible(true);
            actionButton.setVisible(true);
            callButton.setVisible(true);
            menuButton.setVisible(true);
            chipBankB.setVisible(true);
            gameState.selectedIndex = data.optInt("position", -1);

            // Every per-seat loop assumes places holds at least nine seats; a shorter array throws
            // ArrayIndexOutOfBoundsException here.
            for (int i = 0; i < 9; i++) {
                places[i].setObserverVisible(gameState.selectedIndex == -1);
            }
            gameState.startTime = data.optLong("id", -1);
            gameState.endTime = data.optLong("timeout", 0);
            gameState.scaleX = data.optInt("type", 1);
            // The slot group is shown only for HOLDEM and OMAHA, compared by enum ordinal.
            // Reordering GAME_TYPE changes which server codes match.
            if (gameState.scaleX == OptionsController.GAME_TYPE.HOLDEM.ordinal()
                    || gameState.scaleX == OptionsController.GAME_TYPE.OMAHA.ordinal())
                slotGroup.setVisible(true);
            gameState.scaleY = data.optInt("limits", 1);
            // Free raise is enabled for every limit type except LIMIT, again compared by ordinal.
            if (gameState.scaleY != OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
                actionPanel2.raiseButton.enableFreeRaise();
            }
            if (data.has("bet"))
                gameState.duration = data.optLong("bet");
            gameState.enabled = data.optBoolean("fast", false);
            // Fast tables shorten every timing and scale by 0.7; for example, animDuration goes
            // from 0.4 to 0.28 and duration from 3 to 2.1. The fields are multiplied in place, so
            // each join on the same screen scales them again.
            if (gameState.enabled) {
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
            // A table is treated as locked only when the message carries a "password" key;
            // otherwise the unlock button is hidden.
            if (data.has("password")) {
                gameState.selected = true;
                gameState.label = data.optString("password", "");
            } else {
                actionPanel.hideUnlockButton();
            }
            refreshParams();
            gameState.maxCount = data.optInt("players");
            // Five- and seven-player tables use their own seat layouts; any other count, including
            // a missing "players" value, which gives 0, uses the default layout.
            if (gameState.maxCount == 5) {
                showFewSeats();
            } else if (gameState.maxCount == 7) {
                showManySeats();
            } else {
                showSeats();
            }
            // The game id and seat are stored and flushed at once, so they are on disk before the
            // next message arrives.
            app.getAppController().getPreferences().putLong("currentGame", gameState.startTime);
            app.getAppController().getPreferences().putInteger("currentPosition", gameState.selectedIndex);
            app.getAppController().getPreferences().flush();
            busy = false;
        }
    };

    /**
     * Clears the stored password and the lock display together, so the table shows as unlocked.
     */
    MessageHandler onPasswordReset = new MessageHandler() {
        @Override
        public void onMessage(String type, JSONObject data) {
            busy = true;
            gameState.selected = false;
            gameState.label = "";
            lockLabel.setText("");
            lockOverlay.setVisible(false);
            actionPanel.hideUnlockButton();
            busy = false;
        }
    };

    /**
     * A missing "p" gives -1, which puts us back into observer mode on every seat.
     */
    MessageHandler onSeatChanged = new MessageHandler() {
        @Override
        public void onMessage(String type, JSONObject data) {
            busy = true;
            gameState.selectedIndex = data.optInt("p", -1);
            for (int i = 0; i < 9; i++) {
                places[i].setObserverVisible(gameState.selectedIndex == -1);
            }
            app.getAppController().getPreferences().putInteger("currentPosition", gameState.selectedIndex);
            app.getAppController().getPreferences().flush();
            busy = false;
        }
    };

    private String defaultCardBack = "shirt_classic";

    MessageHandler onPlayerUpdate = new MessageHandler() {
        @Override
        public void onMessage(String type, JSONObject data) {
            try {
                busy = true;
                // A message without "p" changes nothing and only releases busy.
                if (!data.isNull("p")) {
                    int i = findSeatIndex(data.optInt("p"));
                    // A non-null "user" means the seat is now taken; null means it was vacated.
                    if (!data.isNull("user")) {
                        if (data.optInt("p") == gameState.selectedIndex) {
                            places[i].setPlayer(data, gameState.endTime, GamePlace.PLACE_TYPE.MY);
                            // A lastState of -1 draws the seat at half opacity. The vacate branch
                            // restores full opacity.
                            if (places[i].lastState == -1) places[i].content.addAction(Actions.alpha(0.5f));
                            if (places[i].hasDealer) {
                                bonus50Group.setVisible(false);
                                actionGroup.setVisible(true);
                            }
                            // Seats are rotated around our own seat with the rotation that matches
                            // the layout chosen on join.
                            if (gameState.maxCount == 5) {
                                rotateSeats(places[i].myIndex);
                            } else if (gameState.maxCount == 7) {
                                rotateSeats2(places[i].myIndex);
                            } else {
                                rotateSeatsDefault(places[i].myIndex);
                            }
                            dealing = false;
                            chipBankB.setVisible(false);
                        } else {
                            places[i].setPlayer(data, gameState.endTime, GamePlace.PLACE_TYPE.PLAYER);
                            if (places[i].lastState == -1) places[i].content.addAction(Actions.alpha(0.5f));
                            if (places[i].hasDealer && !actionGroup.isVisible()) {
                                bonus50Group.setVisible(true);
                                showMenu();
                            }
                            busy = false;
                        }
                        // The shirt change waits stepDelay * 9 seconds, 0.15 * 9 = 1.35 s, which
                        // is one step per seat.
                        if (!animationsOff)
                            deckGroup.addAction(
                                Actions.delay((stepDelay * 9), Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!alwaysShowShirt) showRandomShirt();
                                    }
                                })));
                    } else {
                        // When a seat is vacated, a random shirt is shown only if that seat still
                        // had the default back "shirt_classic".
                        if (!animationsOff&&defaultCardBack.equals(places[i].shirtId)) {
                            deckGroup.addAction(
                                Actions.delay(stepDelay, Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!alwaysShowShirt) showRandomShirt();
                                    }
                                })));
                        }
                        // The menu stays shown while any other seat still has hasDealer. It is
                        // hidden only when the vacated seat was the last one.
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

                        places[i].reset();
                        if (places[i].isDealer) {
                            highlight.setVisible(false);
                            places[i].isDealer = false;
                        }
                        places[i].content.addAction(Actions.alpha(1.0f));
                        // When the seat vacated is our own, our cards fade and are removed, and we
                        // become an observer again (-1), which is persisted. The card arrays are
                        // replaced, not cleared, because the fading images are still referenced by
                        // their running actions.
                        if (data.optInt("p") == gameState.selectedIndex) {
                            if (actionGroup.isVisible()) {
                                actionGroup.setVisible(false);
                                for (int k = 0; k < 9; k++) {
                                    if (places[k].hasDealer) {
                                        bonus50Group.setVisible(true);
                                        showMenu();
                                    }
                                }
                            }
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
                            gameState.selectedIndex = -1;
                            gameState.hoverIndex = -1;
                            app.getAppController().getPreferences().putInteger("currentPosition", gameState.selectedIndex);
                            app.getAppController().getPreferences().flush();
                        }
                        for (int k = 0; k < 9; k++) {
                            // The observer option appears only while we are spectating, and only
                            // on seats that are empty.
                            places[k].setObserverVisible(gameState.selectedIndex == -1 && places[k].placeType == GamePlace.PLACE_TYPE.EMPTY);
                        }
                        busy = false;
                    }
                } else {
                    busy = false;
                }
            } catch (Throwable thrown) {
                // Any failure in the handler propagates as it is, checked exceptions included, so
                // callers see the original type.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any exception unchanged, checked ones included, without declaring it.
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };

    MessageHandler onPotUpdate = new MessageHandler() {
        @Override
        public void onMessage(String type, JSONObject data) {
            busy = true;
            // The pot label sits one chip-height below the chip image.
            chipLabel.setText(data.optInt("c") + "");
            chipLabel.setPosition(chipImage.getX(), chipImage.getY() - chipImage.getHeight());
            // A positive pot pulses the chip to 1.5x and back over 0.2 s in total. clearActions
            // stops a previous pulse from stacking. A pot of zero or less hides both the chip and
            // the label.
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

    MessageHandler onDealerMove = new MessageHandler() {
        @Override
        public void onMessage(String type, JSONObject data) {
            busy = true;
            if (!data.isNull("p")) {
                int i = data.optInt("p");
                int k = findSeatIndex(i);
                int prev = -1;
                for (int j = 0; j < 9; j++) {
                    if (places[j].isDealer) prev = j;
                }
                // With no highlight showing, or no seat marked as dealer, there is no start point
                // to animate from, so the marker is placed straight onto the new seat. Otherwise
                // it slides from the old seat to the new one.
                if (!highlight.isVisible() || prev == -1) {
                    for (int j = 0; j < 9; j++) {
                        places[j].isDealer = false;
                    }
                    places[k].isDealer = true;
                    // The marker is 0.4 of the avatar size. Shifting it by 0.2 of that size
                    // centres it on the marker point; for example, a 100-unit avatar gives a
                    // 40-unit marker offset by 20.
                    highlight.setBounds(
                        places[k].getMarkerX() + places[k].avatar.getX() - places[k].avatar.getWidth() * 0.2f,
                        places[k].getMarkerY() - places[k].avatar.getHeight() * 0.2f,
                        places[k].avatar.getWidth() * 0.4f,
                        places[k].avatar.getHeight() * 0.4f
                    );
                    places[k].addActor(highlight);
                    highlight.setVisible(true);
                } else {
                    for (int j = 0; j < 9; j++) {
                        places[j].isDealer = false;
                    }
                    places[k].isDealer = true;
                    // The start point is in the coordinates of the previous seat's parent (seat
                    // position plus marker offset), because the marker is lifted onto
                    // app.topStage. That keeps it drawn above every seat while it moves.
                    highlight.setPosition(
                        places[prev].getX() + places[prev].getMarkerX() + places[prev].avatar.getX() - highlight.getWidth() * 0.5f,
                        places[prev].getY() + places[prev].getMarkerY() - highlight.getHeight() * 0.5f
                    );
                    app.topStage.addActor(highlight);
                    highlight.addAction(Actions.sequence(
                        Actions.moveTo(
                            places[k].getX() + places[k].getMarkerX() + places[k].avatar.getX() - highlight.getWidth() * 0.5f,
                            places[k].getY() + places[k].getMarkerY() - highlight.getHeight() * 0.5f,
                            bigScale),
                        Actions.run(() -> {
                            // After the move the marker is re-parented to the seat, so its
                            // position switches back to seat-local coordinates without the seat's
                            // own X and Y.
                            highlight.setPosition(
                                places[k].getMarkerX() + places[k].avatar.getX() - highlight.getWidth() * 0.5f,
                                places[k].getMarkerY() - highlight.getHeight() * 0.5f
                            );
                            places[k].addActor(highlight);
                        })
                    ));
                }
                // The log entry uses the seat's "name"; if it is absent, optString gives an empty
                // name.
                logPanel.addEntry("Dealer", -1L, places[k].userData.optString("name"), null, null);
                // clear() drops any refresh still pending, so rapid dealer moves leave only one
                // scheduled refresh. It fires after bigScale seconds, the same time as the slide:
                // 0.5, or 0.35 at fast speed.
                timer.clear();
                timer.scheduleTask(refreshTask, bigScale);
            } else {
                // A move without "p" removes the dealer marker everywhere.
                highlight.setVisible(false);
                for (int j = 0; j < 9; j++) {
                    places[j].isDealer = false;
                }
                busy = false;
            }
        }
    };
}
