package app.table;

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
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.poker.utils.GamePlace;
import app.log.BettingPanel;
import app.log.CardActor;
import app.log.ChipStack;
import app.log.LogPanel;
import messaging.MessageHandler;
import app.model.ShirtConfig;
import app.ui2.ScaledLabel;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one table; every message handler sets busy to true on entry, and most set it back to
 * false when they finish.
 */
public class TableScreen implements Screen {

    private static long sequenceId;
    public long tableId = -1L;
    public Group rootGroup;
    Group slotGroup, deckGroup, alertGroup, chatPanel, friendsPanel;
    public LogPanel logPanel;
    public BettingPanel bettingControls;

    Group actionGroup;
    Group overlayGroup;
    Group infoGroup;


    ScaledLabel potLabel;
    ScaledLabel bettingLabel;
    public ScaledLabel chipLabel;
    ScaledLabel infoLabel;
    ScaledLabel flashLabel;
    Table friendsTable;
    Timer.Task refreshTask;
    String lastText = "";
    ChipStack dealerButton;
    public GamePlace[] places;

    float animDuration = 0.4f;
    float fadeDuration = 0.5f;
    float idleDelay = 3f;
    float stepDelay = 0.15f;
    float bigScale = 0.5f;
    boolean dealing, animationsOff = false, alwaysShowShirt, cardsRevealed = false;

    public float scale;
    ShirtConfig gameState;
    boolean busy;
    JSONObject dealtCards = new JSONObject();
    JSONArray cardsTop = new JSONArray();
    JSONArray cardsBottom = new JSONArray();

    Image background, highlight;

    Image chipImage;

    float cardWidthRatio = 0.5f, animDelay;
    Random random;
    public MessageHandler onPlaceTurn = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {
            busy = true;
            int sitOrder = findSeatIndex(message.optInt("p"));
            places[sitOrder].setDisconnectVisible(true);
            busy = false;
        }
    };
    MainGame app = (MainGame) Gdx.app.getApplicationListener();

    Timer timer = new Timer();

    MessageHandler actionHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {
            busy = true;

            if (gameState.selectedIndex != -1) {
                int myNullableIndex = findSeatIndex(gameState.selectedIndex);
                long lastBet = places[myNullableIndex].lastUpdate;
                long currentHighest = lastBet;
                // Scans all nine places for the highest lastUpdate among the other seats. Example:
                // own 50, others 100 and 40 gives currentHighest 100.
                for (int i = 0; i < 9; i++) {
                    if (places[i].myIndex != gameState.selectedIndex && places[i].lastUpdate > currentHighest) {
                        currentHighest = places[i].lastUpdate;
                    }
                }
                if (currentHighest > lastBet) {
                    if (currentHighest > bettingControls.currentBet
                            && places[myNullableIndex].betAmount + lastBet != bettingControls.currentBet) {
                        if (bettingControls.callButton.isChecked()) {
                            bettingControls.callButton.setToggled(false);
                        }
                        // The call value is capped at what this seat can put in, betAmount +
                        // lastUpdate. Example: lastBet 50, betAmount 30, highest 200 gives a call
                        // of 80, not 200.
                        if (currentHighest > lastBet + places[myNullableIndex].betAmount) {
                            bettingControls.callButton.setValueText(
                                    app.formatCoins(places[myNullableIndex].betAmount +
                                            places[myNullableIndex].lastUpdate));
                            bettingControls.currentBet = places[myNullableIndex].betAmount +
                                    places[myNullableIndex].lastUpdate;
                        } else {
                            bettingControls.callButton.setValueText(app.formatCoins(currentHighest));
                            bettingControls.currentBet = currentHighest;
                        }
                    }
                } else if (currentHighest == lastBet) {
                    bettingControls.callButton.setValueText("");
                    bettingControls.currentBet = 0;
                }
                // Buttons are refreshed here only when the message has no entry for this seat;
                // otherwise the loop below refreshes them from the seat's action code.
                if (!message.has("" + gameState.selectedIndex)) {
                    bettingControls.updateButtons(gameState.hoverIndex);
                }
                if (gameState.scaleX == OptionsController.GAME_TYPE.DRAW.ordinal()) {
                    if (message.has("" + gameState.selectedIndex)) {
                        if (message.optInt("" + gameState.selectedIndex) == 11) {
                            if (gameState.selectedIndex != -1) {
                                // Puts place 0 one above the higher of places 1 and 8, so raised
                                // cards are drawn over the neighbouring seats.
                                places[0].setZIndex((places[1].getZIndex() > places[8].getZIndex() ? places[1].getZIndex() : places[8].getZIndex()) + 1);
                            }
                            for (int i = 0; i < places[myNullableIndex].foldedChips.length(); i++) {
                                CardActor card = (CardActor) places[myNullableIndex].foldedChips.opt("" + places[myNullableIndex].foldedOrder.optInt(i));
                                // Each card is lifted by 20% of its height, and the listener
                                // toggles it up or down by the same amount on every touch.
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
                        } else if (message.optInt("" + gameState.selectedIndex) == 12) {
                            for (int i = 0; i < places[myNullableIndex].foldedChips.length(); i++) {
                                final CardActor card = (CardActor) places[myNullableIndex].foldedChips.opt("" + places[myNullableIndex].foldedOrder.optInt(i));
                                // When cardsRevealed is false, the card is lowered first and its
                                // listeners and actions are cleared only after that move ends.
                                // Clearing at once would cancel the move.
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
                            // Reset so the next round of action code 12 animates the cards down
                            // again.
                            cardsRevealed = false;
                        }
                    }
                }
            } else {
                bettingControls.updateButtons(-1);
            }
            // Message keys are seat numbers 0 to 8, each mapped to a place index through
            // findSeatIndex.
            for (int i = 0; i < 9; i++) {
                if (message.has("" + i)) {
                    int sitOrder = findSeatIndex(i);
                    places[sitOrder].showAction(message.optInt("" + i));
                    if (i == gameState.selectedIndex) {
                        // Any warning still pending from an earlier turn is dropped here, so at
                        // most one warning is queued for this seat.
                        places[sitOrder].emptyFrame.clearActions();

                        if (message.optInt("" + i) != 0) {
                            bettingControls.addAction(alpha(1));
                            bettingControls.setTouchable(Touchable.enabled);
                            gameState.hoverIndex = message.optInt("" + i);
                            bettingControls.updateButtons(gameState.hoverIndex);
                            if (message.optInt("" + i) == 2 || message.optInt("" + i) == 11) {
                                // warn the player shortly before half of the turn time is used up
                                places[sitOrder].emptyFrame.addAction(delay((gameState.endTime / 1000L) * 0.5f - 1, run(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (app.getSoundPlayer().soundEnabled) {
                                            app.getSoundPlayer().turnSound.play();
                                        }
                                        if (app.getSoundPlayer().vibrationEnabled) {
                                            Gdx.input.vibrate(500);
                                        }
                                        flashLabel.setVisible(true);
                                        // Fades over 2 seconds, then hides the label and restores
                                        // alpha 1 so the next warning starts fully visible.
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
                            bettingControls.setTouchable(Touchable.disabled);
                            bettingControls.updateButtons(0);
                        }
                    }
                    // Maps each action code to a log label. Fold, Check and Changed pass -1 as the
                    // amount, and the other codes log the seat's lastUpdate.
                    if (message.optInt("" + i) == 3) {
                        logPanel.addEntry("Fold", -1, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 6) {
                        logPanel.addEntry("Raise", places[sitOrder].lastUpdate, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 7) {
                        logPanel.addEntry("All-in", places[sitOrder].lastUpdate, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 13) {
                        logPanel.addEntry("Bet", places[sitOrder].lastUpdate, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 4) {
                        logPanel.addEntry("Check", -1, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 12) {
                        logPanel.addEntry("Changed", -1, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 5) {
                        logPanel.addEntry("Call", places[sitOrder].lastUpdate, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 9) {
                        logPanel.addEntry("Ante", places[sitOrder].lastUpdate, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 8) {
                        logPanel.addEntry("Blind", places[sitOrder].lastUpdate, places[sitOrder].userData.optString("name"), null, null);
                    } else if (message.optInt("" + i) == 14) {
                        logPanel.addEntry("Bring-in", places[sitOrder].lastUpdate, places[sitOrder].userData.optString("name"), null, null);
                    }
                }
            }
            busy = false;
        }
    };

    MessageHandler cardsHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {
            busy = true;
            if (message.has("slots")) {
                JSONArray slotsArray = message.optJSONArray("slots");

                // Each slot index becomes its own card object. A JSONException on one card is
                // caught, so the remaining slots are still dealt.
                for (int i = 0; i < slotsArray.length(); i++) {
                    JSONObject card = new JSONObject();
                    try {
                        card.put("slot", i);
                        card.put("card", slotsArray.optInt(i));
                        dealCard(card);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // An empty slots array deals nothing and adds no log entry.
                if (slotsArray.length() > 0) {
                    logPanel.addEntry("Table", -1, "", slotsArray, null);
                }
                // Clearing the timer drops any refresh already scheduled, so only one refresh
                // runs, cardWidthRatio seconds from now.
                timer.clear();

                timer.scheduleTask(refreshTask, cardWidthRatio);
            } else {
                busy = false;
            }
        }
    };

    MessageHandler potHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {

            busy = true;
            try {
                // A pot stack is built only for a positive "c". Zero or a missing value leaves
                // dealerButton and the pot label unchanged.
                if (message.optLong("c") > 0) {
                    dealerButton = new ChipStack(
                            deckGroup.getWidth(), deckGroup.getWidth() * 0.8f,
                            message.optLong("c"), 0, 0, 0);
                    dealerButton.setPosition(deckGroup.getX(), slotGroup.getTop() + (app.getAppController().getHeight() * 0.06f));
                    app.topStage.addActor(dealerButton);
                    bringToFront();
                    long totalSum = 0;
                    // The pot shown is every place's lastUpdate plus the stack total. Example:
                    // bets of 20 and 40 with a stack of 100 give a pot of 160.
                    for (int i = 0; i < 9; i++) {

                        totalSum += places[i].lastUpdate;
                    }
                    totalSum += dealerButton.total;

                    // A zero total hides the label instead of showing a pot of 0.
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
    MessageHandler seatTurnHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {

            busy = true;
            // Cards for other seats are dealt with fadeDuration, and this seat's own cards with no
            // fade.
            if (message.optInt("p") != gameState.selectedIndex) {
                dealCards(message, fadeDuration);
            } else {
                dealCards(message, 0);
            }
            timer.clear();

            // Replaces any pending refresh with one fadeDuration seconds from now.
            timer.scheduleTask(refreshTask, fadeDuration);
        }
    };

    MessageHandler limitHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {

            busy = true;
            // Only for the LIMIT game type does the raise button show the minimum amount from the
            // message.
            if (gameState.scaleY == OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
                bettingControls.raiseButton.setValueText(app.formatCoins(message.optLong("min")));
            }
            // Bet mode defaults to false when "bet" is absent.
            bettingControls.setBetMode(message.optBoolean("bet", false));
            bettingControls.showRaisePanel(message);
            busy = false;
        }
    };


    MessageHandler newHandHandler = new MessageHandler() {
        @Override
        public void handle(String roomId, JSONObject message) {
            try {
                busy = true;
                animationsOff = false;
                potLabel.setVisible(false);

                final Group card = (Group) deckGroup.findActor("deck");
                chatPanel = null;
                friendsPanel = null;
                boolean lastBetsWereStored = false;
                // The chip sound plays only if cards or chips remain from the last hand.
                // nextInt(3) + 1 picks sound 1, 2 or 3.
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

                        app.getSoundPlayer().chipSounds.get(random.nextInt(3) + 1).play();
                    }
                }
                for (int i = 0; i < dealtCards.length(); i++) {
                    final CardActor cardActor = (CardActor) dealtCards.opt(dealtCards.names().optString(i));
                    if (cardActor != null) {
                        // Each actor is moved onto topStage at its absolute position, then flies
                        // to the deck, shrinking to the deck size and matching its rotation, and
                        // is removed at the end.
                        cardActor.addAction(sequence(
                                run(new Runnable() {
                                    @Override
                                    public void run() {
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

                // Fresh containers mean later handlers never see last hand's actors. The running
                // actions still hold their own references to those actors.
                dealtCards = null;
                dealtCards = new JSONObject();

                for (int i = 0; i < 9; i++) {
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
                                        // Observer chips use a bottom-left origin and are offset
                                        // by half their width and their full height from the seat.
                                        chipActor.setOrigin(Align.bottomLeft);
                                        chipActor.setPosition(places[sitOrder].getX() + chipActor.getX() - (chipActor.getWidth() * 0.5f), places[sitOrder].getY() + chipActor.getY() - chipActor.getHeight());
                                        app.topStage.addActor(chipActor);
                                        // The seat is drawn one above the flying chip.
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
                    // The same clear-and-replace step as for the dealt cards, so the next hand
                    // starts with empty chip lists.
                    places[i].observerChips = null;
                    places[i].observerChips = new JSONArray();

                    for (int j = 0; j < places[i].raisedChips.length(); j++) {
                        // raisedOrder gives the keys in order, so the chips are taken from
                        // raisedChips in that order.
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
                    // Each seat's marker is removed so the next hand can place a new one.
                    if (places[i].dealerButton != null) places[i].dealerButton.remove();
                }


                for (int i = 0; i < cardsTop.length(); i++) {
                    final Image slotAnim = (Image) cardsTop.get(i);
                    // Slot images fade out over animDuration and are then taken off the stage.
                    slotAnim.addAction(sequence(alpha(0, animDuration), removeActor()));
                }
                cardsTop = new JSONArray();


                for (int i = 0; i < cardsBottom.length(); i++) {
                    final Image slotAnim = (Image) cardsBottom.get(i);
                    slotAnim.addAction(sequence(alpha(0, animDuration), removeActor()));
                }
                cardsBottom = new JSONArray();
                // The pot stack is removed at once, without animation, and the field is cleared so
                // the next hand builds a new one.
                final ChipStack potActor = dealerButton;
                if (potActor != null) {
                    potActor.remove();
                }
                dealerButton = null;
                // All auto-action toggles are reset so no choice carries into the new hand.
                bettingControls.checkFoldButton.setToggled(false);
                bettingControls.checkButton.setToggled(false);
                bettingControls.callButton.setToggled(false);
                bettingControls.callAnyButton.setToggled(false);

                // The shirt changes only after animDuration, when the returning cards and chips
                // have reached the deck.
                card.addAction(delay(animDuration, run(new Runnable() {
                    @Override
                    public void run() {
                        if (!alwaysShowShirt) {
                            showRandomShirt();
                        }
                    }
                })));
                // Replaces any pending refresh with one that runs after the return animation.
                timer.clear();

                timer.scheduleTask(refreshTask, animDuration);
            } catch (Throwable e) {
                // Any throwable, checked or not, is rethrown unchanged.
                throw sneakyThrow(e);
            }
        }

        // rethrows any throwable, checked ones included, without wrapping it
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };
}
