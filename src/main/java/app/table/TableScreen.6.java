package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;
import com.pelmelin.poker.utils.GamePlace;
import app.log.BettingPanel;
import app.log.CardActor;
import app.log.ChipStack;
import app.model.ShirtConfig;
import app.ui2.ScaledLabel;
import app.net.MessageHandler;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for one table. Message handlers set busy while they apply server updates; seat arrays are
 * reordered in place, so index 0 is always the seat currently drawn at layout position 0.
 */
public class TableScreen implements Screen {
    private static long sequence = 0;
    public long tableId = -1;
    JSONObject lastState = null;
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    public float scale;
    float animDuration = 0.4f;
    float cardDelay = 0.2f;
    float moveDuration = 0.5f;
    float fadeDuration = 0.5f;
    float idleDelay = 3;
    float stepDelay = 0.15f;
    float bigScale = 0.5f;
    public float cardOffset = 0.45f;
    public GamePlace[] places;
    ShirtConfig gameState;
    Timer.Task refreshTask;
    float[] compactX;
    float[] compactY;
    float[] wideX;
    float[] wideY;
    Timer timer = new Timer();
    boolean cardsRevealed = false;
    boolean busy;
    Random random;
    Table table;
    Image backgroundImage;
    public Group rootGroup;
    Group deckGroup;
    public BettingPanel actionPanel2;
    Group infoGroup;
    Group chipsGroup;
    Group overlayGroup;
    public Button actionButton;
    public MessageHandler cardsDealtHandler = new MessageHandler() {
        @Override
        public void handle(String event, JSONObject msg) {
            busy = true;
            int i = findSeatIndex(msg.optInt("p"));
            JSONArray cards = msg.optJSONArray("cards");
            Group root = (Group) deckGroup.findActor("deck");
            // Cards count as revealed only when the selected seat receives at least one card; an
            // empty list leaves the flag as it was.
            if (places[i].myIndex == gameState.selectedIndex && cards.length() > 0){
                cardsRevealed = true;
            }
            // With no cards no animation runs, so busy must be cleared here; otherwise the last
            // card's removal action clears it.
            if (cards.length() == 0){
                busy = false;
            } else {
                if (app.getSoundPlayer().enabled) {
                    app.getSoundPlayer().sounds.get(random.nextInt(3) + 1).play();
                }
                places[i].pwLabel.setText("" + cards.length());
                places[i].pwLabel.setVisible(true);
            }
            // Codes of 100 and above go through the raised collection, negative codes take an
            // observer chip, and the rest go through the folded collection. Each branch reuses an
            // existing actor when one is found.
            for (int j = 0; j < cards.length(); j++) {
                int seq = cards.optInt(j);
                String shirt = getShirtName(seq);
                Actor child;
                if (seq >= 100){
                    int idx = places[i].indexInRaised(seq);
                    if (idx != -1){
                        child = (CardActor) places[i].raisedChips.opt(""+places[i].raisedOrder.optInt(idx));
                        // The actor is about to be moved to topStage, so its parent offset is
                        // folded into its position first; without this it would jump by the
                        // parent's origin.
                        if (child.hasParent())child.setPosition(child.getParent().getX() + child.getX(), child.getParent().getY() + child.getY());
                        // The keyed map and the order array must shrink together, because the
                        // order array supplies the map keys by position.
                        places[i].raisedChips = app.withoutKey(places[i].raisedChips, ""+places[i].raisedOrder.optInt(idx));
                        places[i].raisedOrder = app.removeArrayIndex(places[i].raisedOrder, idx);
                        // Only seat 0 lays its remaining chips out in a centred row. For example,
                        // with 3 chips of scaled width w, chip m sits at width/2 - 1.5w + m*w.
                        if (i == 0) for (int m = 0; m < places[0].raisedChips.length(); m++) {
                            final CardActor chip = (CardActor) places[0].raisedChips.opt("" + places[0].raisedOrder.optInt(m));
                            final int slot = m;
                            chip.addAction(Actions.sequence(Actions.sequence(Actions.moveTo(places[0].getWidth()*0.5f - places[0].raisedChips.length()*0.5f*chip.getScaleX()*chip.getWidth() + m*chip.getScaleX()*chip.getWidth(),places[0].getContentY() - chip.getScaleY()*chip.getHeight(), moveDuration), Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Sets the final position again after the move, so the row
                                    // stays exact even if another action changed it meanwhile.
                                    chip.setPosition(places[0].getWidth()*0.5f - places[0].raisedChips.length()*0.5f*chip.getScaleX()*chip.getWidth() + slot*chip.getScaleX()*chip.getWidth(),places[0].getContentY() - chip.getScaleY()*chip.getHeight());
                                }
                            }))));
                        }
                    } else {
                        child = new CardActor(app.getAppController().findRegion(shirt),seq);
                        // A new card is sized to the group width as its height, keeping the
                        // region's aspect ratio, and is centred horizontally in the seat group.
                        child.setBounds(places[i].getX()+ places[i].getGroupX()+(places[i].getGroupWidth()-places[i].getGroupWidth()*child.getWidth()/child.getHeight())*0.5f,places[i].getY() + places[i].getContentY(), places[i].getGroupWidth()*child.getWidth()/child.getHeight(), places[i].getGroupWidth());
                    }
                } else if (seq < 0){
                    final CardActor chip = new CardActor(gameState.shirtRegion,seq);
                    chip.setBounds(places[i].getX() + places[i].getGroupX()+(places[i].getGroupWidth()-places[i].getGroupWidth()*chip.getWidth()/chip.getHeight())*0.5f,places[i].getY() + places[i].getContentY(), places[i].getGroupWidth()*chip.getWidth()/chip.getHeight(), places[i].getGroupWidth());
                    // Takes the last observer chip; this expects at least one to exist, and opt on
                    // an empty array would hand remove() a null.
                    final CardActor old = (CardActor) places[i].observerChips.opt(places[i].observerChips.length() - 1);
                    old.remove();
                    places[i].observerChips = app.removeArrayIndex(places[i].observerChips,places[i].observerChips.length()-1);
                    for (int m = 0; m < places[i].observerChips.length(); m++){
                        CardActor chip1 = (CardActor) places[i].observerChips.opt(m);
                        // Re-fans the remaining chips 14 degrees apart around zero. For example, 3
                        // chips get -14, 0 and 14 degrees.
                        chip1.addAction(Actions.rotateTo(m*14+(places[i].observerChips.length()-1)*-7,0.1f));
                    }
                    child = chip;
                } else {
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
                        child = new CardActor(app.getAppController().findRegion(shirt),seq);
                        child.setBounds(places[i].getX()+ places[i].getGroupX()+(places[i].getGroupWidth()-places[i].getGroupWidth()*child.getWidth()/child.getHeight())*0.5f,places[i].getY() + places[i].getContentY(), places[i].getGroupWidth()*child.getWidth()/child.getHeight(), places[i].getGroupWidth());
                    }
                }
                app.topStage.addActor(child);
                // The seat is raised above the newly added actor, then bringToFront reorders the
                // overlay layers.
                places[i].setZIndex(child.getZIndex()+1);
                bringToFront();
                // The card flies to the deck actor, scales and rotates to match it, clears busy,
                // and then removes itself from the stage. With several cards, busy clears when the
                // first animation ends.
                child.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(deckGroup.getX() + root.getX(), deckGroup.getY() + root.getY(), moveDuration),Actions.scaleTo(root.getWidth() / child.getWidth(), root.getHeight() / child.getHeight(), moveDuration), Actions.rotateTo(root.getRotation(), moveDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                    }
                }), Actions.removeActor()));
            }
        }
    };
    Group slotGroup;
    ScaledLabel chipLabel;
    ScaledLabel statusLabel;
    public MessageHandler foldHandler = new MessageHandler() {
        @Override
        public void handle(String event, JSONObject msg) {
            busy = true;
            int i = findSeatIndex(msg.optInt("p"));
            places[i].setDisconnectVisible(false);
            busy = false;
        }
    };
    public MessageHandler onPlaceTurn = new MessageHandler() {
        @Override
        public void handle(String event, JSONObject msg) {
            busy = true;
            int i = findSeatIndex(msg.optInt("p"));
            places[i].setDisconnectVisible(true);
            busy = false;
        }
    };
    public MessageHandler observerListHandler = new MessageHandler() {
        @Override
        public void handle(String event, JSONObject msg) {
            busy = true;
            populateObservers(msg);
            busy = false;
        }
    };
    ChipStack dealerButton;
    float animDelay;
    Timer actionTimer;
    Image highlight;
    boolean gameStarted = false;
    public MessageHandler stateHandler = new MessageHandler() {
        @Override
        public void handle(String event, JSONObject msg) {
            // gameStarted stays true only while the full snapshot is replayed through the normal
            // handlers, so they can tell a restore from a live event.
            gameStarted = true;
            JSONArray bets = msg.optJSONArray("chip");
            for (int i = 0; i < bets.length(); i++){
                // The 0 argument is passed to every bet and hand replayed from a snapshot.
                applyBetUpdate(bets.optJSONObject(i), 0);
            }
            JSONArray hands = msg.optJSONArray("hand");
            for (int i = 0; i < hands.length(); i++){
                dealCards(hands.optJSONObject(i), 0);
            }
            if (msg.has("bank"))potHandler.handle("bank", msg.optJSONObject("bank"));
            if (!msg.isNull("d"))onDealerMove.handle("d", msg.optJSONObject("d"));
            // table and mode are forwarded unconditionally, even when absent; bank and d are
            // forwarded only when present.
            cardsHandler.handle("table",msg.optJSONObject("table"));
            actionHandler.handle("mode",msg.optJSONObject("mode"));
            gameStarted = false;
        }
    };

    void layoutSlots(float width, float height) {
        // Both layouts place five slots in a row centred on the group. Slot i has its left edge at
        // centre + (i - 2.6)*unit and is 1.2 units wide, so slot 2 is centred. Wide mode uses a
        // unit a tenth of the base unit, compact mode a fifth.
        if (app.getDialogs().isWide()) {
            float unit = app.getAppController().getBaseUnit() / 10f;
            // factor is the slot height for a slot one unit wide, derived from the region's aspect
            // ratio.
            float factor = app.getAppController().findRegion("slot").getRegionHeight() *unit / app.getAppController().findRegion("slot").getRegionWidth();
            slotGroup.setSize(5 * unit, factor);
            for (int i = 0; i < 5; i++) {
                Actor actor = slotGroup.findActor("slot" + i);
                ((Image) actor).setSize(1.2f*unit, factor*1.2f);
                actor.setOrigin(Align.center);
                actor.setPosition(slotGroup.getWidth() * 0.5f + (i - 2 - 0.6f) * unit, 0);
                if (slotGroup.findActor("card" + i) != null) {
                    CardActor card = (CardActor) slotGroup.findActor("card" + i);
                    // A card already in a slot is rescaled to the slot's new size and snapped to
                    // its position.
                    card.addAction(Actions.scaleTo(actor.getWidth() / card.getWidth(), actor.getHeight() / card.getHeight()));
                    card.setPosition(actor.getX(), actor.getY());
                }
            }
            // In wide mode the slots are centred in the space beside the action panel. When the
            // panel is in button mode that space starts at the panel's right edge.
            if (actionPanel2.isActionButtonMode()) {
                slotGroup.setPosition(actionPanel2.getRight() + (width - actionPanel2.getWidth() - slotGroup.getWidth()) * 0.5f, (height - slotGroup.getHeight()) * 0.5f);
            } else {
                slotGroup.setPosition((width - actionPanel2.getWidth() - slotGroup.getWidth()) * 0.5f, (height - slotGroup.getHeight()) * 0.5f);
            }
        } else {
            float unit = app.getAppController().getBaseUnit() / 5f;
            float factor = app.getAppController().findRegion("slot").getRegionHeight() *unit / app.getAppController().findRegion("slot").getRegionWidth();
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
            // In compact mode the slots are centred vertically in the space above the action
            // panel.
            slotGroup.setPosition( 0, actionPanel2.getTop()+(height - actionPanel2.getHeight() - slotGroup.getHeight()) * 0.5f);
        }
    }

    /**
     * Rotates the seats along the cycle 0-2-3-6-7 only, one step per iteration, until the given
     * player sits at position 0. Seats 1, 4, 5 and 8 keep their places.
     */
    void rotateSeats(int index) {
        int i = findSeatIndex(index);
        int shift;
        if (i < 5){
            // At array position 2 the player needs one step back and at 3 two steps; other
            // positions below 5 do not move.
            shift = switch (i) {case 2 -> 1; case 3 -> 2; default -> 0;};
            for (int k = 0; k < shift; k++){
                GamePlace tmp = places[0];
                places[0] = places[2];
                places[2] = places[3];
                places[3] = places[6];
                places[6] = places[7];
                places[7] = tmp;
                // All nine seats are re-animated and get new listeners after each step, because
                // listeners are created for a layout index, not for a player. Each step starts
                // stepDelay later than the previous one.
                for (int j = 0; j < 9; j++){
                    if (app.getDialogs().isWide()) {
                        places[j].animateSeat(j, wideX[j], wideY[j], stepDelay, k * stepDelay, cardOffset);
                    } else {
                        places[j].animateSeat(j, compactX[j], compactY[j], stepDelay, k * stepDelay, cardOffset);
                    }
                    places[j].content.clearListeners();
                    places[j].content.addListener(createSeatListener(j));
                }
            }
        } else {
            // Mirror of the case above: 7 needs one forward step and 6 needs two.
            shift = switch (i) {case 7 -> 1; case 6 -> 2; default -> 0;};
            for (int k = 0; k < shift; k++){
                GamePlace tmp = places[0];
                places[0] = places[7];
                places[7] = places[6];
                places[6] = places[3];
                places[3] = places[2];
                places[2] = tmp;
                for (int j = 0; j < 9; j++){
                    if (app.getDialogs().isWide()) {
                        places[j].animateSeat(j, wideX[j], wideY[j], stepDelay, k * stepDelay, cardOffset);
                    } else {
                        places[j].animateSeat(j, compactX[j], compactY[j], stepDelay, k * stepDelay, cardOffset);
                    }
                    places[j].content.clearListeners();
                    places[j].content.addListener(createSeatListener(j));
                }
            }
        }
        // Z-order and highlight are fixed once every step has finished. Position 8 gets z 6 and
        // position 0 gets z 14, so lower positions draw on top, and the action panel goes above
        // them all.
        app.topStage.addAction(Actions.delay(shift*stepDelay, Actions.run(new Runnable() {
            @Override
            public void run() {
                int n = 6;
                for (int i = 8; i > -1; i--){
                    places[i].setZIndex(n);
                    n++;
                }
                actionPanel2.setZIndex(n);
                // If several seats are flagged, the highlight goes to the last one.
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
        // Any pending refresh is dropped so that only one refresh runs, after the rotation ends.
        timer.clear();
        timer.scheduleTask(refreshTask,shift*stepDelay);
    }

    /**
     * Rotates all nine seats as a ring. A target in the first half shifts left i times; otherwise
     * it shifts right 9 - i times, taking the shorter way round. For example, position 7 takes 2
     * right shifts.
     */
    void shiftSeats(int index){
        int i = findSeatIndex(index);
        if (i < 5){
            for (int j = 0; j < i; j++){
                    GamePlace tmp = places[0];
                    for (int k = 0; k < 8; k++) {
                        places[k] = places[k + 1];
                        if (app.getDialogs().isWide()) {
                            places[k].animateSeat(k, wideX[k], wideY[k], stepDelay, j * stepDelay,cardOffset);
                        } else {
                            places[k].animateSeat(k, compactX[k], compactY[k], stepDelay, j * stepDelay,cardOffset);
                        }
                        places[k].content.clearListeners();
                        places[k].content.addListener(createSeatListener(k));
                    }
                    places[8] = tmp;
                    if (app.getDialogs().isWide()) {
                        places[8].animateSeat(8, wideX[8], wideY[8], stepDelay, j * stepDelay,cardOffset);
                    } else {
                        places[8].animateSeat(8, compactX[8], compactY[8], stepDelay, j * stepDelay,cardOffset);
                    }
                    places[8].content.clearListeners();
                    places[8].content.addListener(createSeatListener(8));
                }
            } else {
                // i is reused as the step count, so the delays below match the number of shifts.
                i = 9 - i;
                for (int j = 0; j < i; j++) {
                    GamePlace tmp = places[8];
                    for (int k = 8; k > 0; k--) {
                        places[k] = places[k - 1];
                        if (app.getDialogs().isWide()) {
                            places[k].animateSeat(k, wideX[k], wideY[k], stepDelay, j * stepDelay,cardOffset);
                        } else {
                            places[k].animateSeat(k, compactX[k], compactY[k], stepDelay, j * stepDelay,cardOffset);
                        }
                        places[k].content.clearListeners();
                        places[k].content.addListener(createSeatListener(k));
                    }
                    places[0] = tmp;
                    if (app.getDialogs().isWide()) {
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
                actionPanel2.setZIndex(n);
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
}
