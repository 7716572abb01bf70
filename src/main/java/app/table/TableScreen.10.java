package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.MainGame;
import com.pelmelin.poker.utils.GamePlace;

import app.log.BettingPanel;
import app.log.CardActor;
import app.log.ChipStack;
import app.log.DimOverlay;
import app.log.LogPanel;
import app.log.RulesPanel;
import app.model.ShirtConfig;
import app.ui2.ScaledLabel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for a table with nine seats; places must hold at least nine entries, because resize and
 * applyUpdate index 0..8 without a bounds check.
 */
public class TableScreen implements Screen {
    private static long lastTime;
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    String currentCommand = "";
    public GamePlace[] places;
    JSONObject lastState = null;
    public LogPanel logPanel;
    public Button actionButton, callButton, menuButton;
    public RulesPanel actionPanel;
    public ScaledLabel captionLabel, bettingPanel;
    ScaledLabel potLabel;
    public BettingPanel actionPanel2;
    Group actionGroup, bonus50Group, slotGroup, deckGroup, chatPanel, alertGroup, alertContent, friendsPanel;
    float cardWidthRatio = 0.5f, animDuration = 0.4f;
    float duration = 3f;
    public float cardOffset = 0.45f;
    ShirtConfig gameState;
    Image background, chipImage;
    DimOverlay chatBar;
    Group infoGroup;
    ScaledLabel chipLabel, chipBankB, flashLabel;
    ChipStack dealerButton;
    JSONObject dealtCards = new JSONObject();
    JSONArray cardsTop = new JSONArray(), cardsBottom = new JSONArray();
    public Group rootGroup;
    Group bonusAnchor;
    boolean gameStarted = false;
    float delay;

    @Override
    public void resize(int width, int height) {
        // Any exception, for example a null field because resize ran before the screen was built,
        // is printed and ends the layout early; whatever was positioned up to that point stays
        // moved.
        try {
            app.topStage.getViewport().update(width, height, true);
            background.setPosition((width - background.getWidth()) * 0.5f, (height - background.getHeight()) * 0.5f);
            actionPanel2.resize(width, height);
            // layoutSlots must run before potLabel and dealerButton are placed, since both read
            // the slot group's top edge.
            layoutSlots(width, height);
            potLabel.setPosition(slotGroup.getX() + (slotGroup.getWidth() - potLabel.getWidth()) * 0.5f, slotGroup.getTop() + app.getAppController().getContentHeight() * 0.03f);

            layoutControls(width, height);
            if (dealerButton != null)
                dealerButton.setPosition(deckGroup.getX(), slotGroup.getTop() + app.getAppController().getContentHeight() * 0.06f);
            menuButton.setPosition(width - menuButton.getWidth(), height - menuButton.getHeight());
            chipImage.setPosition(width - chipImage.getWidth() - menuButton.getWidth(), menuButton.getY());
            // In landscape with the betting panel showing, the menu and chip image shift left so
            // they sit beside the panel, not under it.
            if (app.getDialogs().isLandscape() && !actionPanel2.isActionButtonMode()) {
                menuButton.setX(actionPanel2.getX() - menuButton.getWidth());
                chipImage.setX(actionPanel2.getX() - chipImage.getWidth() - menuButton.getWidth());
            }

            chipLabel.setPosition(chipImage.getX(), chipImage.getY() - chipImage.getHeight());
            bonus50Group.setPosition(deckGroup.getX() + bonusAnchor.getX() - bonus50Group.getWidth(), deckGroup.getY() + bonusAnchor.getY());
            actionGroup.setPosition(deckGroup.getX() + bonusAnchor.getX() - actionGroup.getWidth(), deckGroup.getY() + bonusAnchor.getY());

            // computeLayout and layoutSeats run after deckGroup and slotGroup are placed and
            // before the caption, betting and flash labels, which hang just below slotGroup.
            computeLayout();
            layoutSeats();
            bettingPanel.setPosition((width - app.getAppController().getContentWidth()) * 0.5f + 3, slotGroup.getY() - captionLabel.getHeight() - 3);

            captionLabel.setPosition((width - app.getAppController().getContentWidth()) * 0.5f, slotGroup.getY() - captionLabel.getHeight());

            flashLabel.setPosition((width - app.getAppController().getContentWidth()) * 0.5f, slotGroup.getY() - flashLabel.getHeight());

            if (chatPanel != null) {
                chatPanel.setSize(width, height);
                friendsPanel.setPosition((width - friendsPanel.getWidth()) * 0.5f, (height - friendsPanel.getHeight()) * 0.5f);
            }
            if (alertGroup != null) {
                alertGroup.setSize(width, height);
                alertContent.setPosition((width - alertContent.getWidth()) * 0.5f, (height - alertContent.getHeight()) * 0.5f);
            }
            // Each seat's raised chips are spread at half a chip width per step and centred on the
            // group, where the overlapped width is taken as (1 + cardOffset * (n - 1)) chip
            // widths. For example, 3 chips, 40 wide at scale 1, with cardOffset 0.45 give 40 * 1.9
            // = 76 for the centring term.
            for (int i = 0; i < 9; i++) {
                for (int j = 0; j < places[i].raisedChips.length(); j++) {
                    CardActor chip = (CardActor) places[i].raisedChips.opt("" + places[i].raisedOrder.optInt(j));
                    // The z-index follows raisedOrder, so later chips draw over earlier ones.
                    chip.setZIndex(j);
                    chip.setPosition(
                            places[i].getStakeX() + chip.getWidth() * 0.5f * chip.getScaleX() * j +
                                    (places[i].getGroupWidth() - (1 + cardOffset * (places[i].raisedChips.length() - 1)) * chip.getWidth() * chip.getScaleX()) * 0.5f,
                            places[i].getChipY(gameState.scaleX, true, places[i].myIndex == gameState.selectedIndex)
                    );
                }
                // Only another player's seat stacks folded chips with overlap; the selected
                // player's seat lays them out in a non-overlapping row under its content.
                if (places[i].myIndex != gameState.selectedIndex)
                    for (int j = 0; j < places[i].foldedChips.length(); j++) {
                        CardActor chip = (CardActor) places[i].foldedChips.opt("" + places[i].foldedOrder.optInt(j));
                        chip.setZIndex(j);
                        chip.setPosition(
                                places[i].getStakeX() + chip.getWidth() * 0.5f * chip.getScaleX() * j + (places[i].getGroupWidth() - (1 + cardOffset * (places[i].foldedChips.length() - 1)) * chip.getWidth() * chip.getScaleX()) * 0.5f,
                                places[i].getChipY(gameState.scaleX, false, false)
                        );
                    }
                else {
                    // This branch always positions places[0]'s folded chips, whichever seat i
                    // matched the selected index.
                    for (int j = 0; j < places[0].foldedChips.length(); j++) {
                        CardActor chip = (CardActor) places[0].foldedChips.opt("" + places[0].foldedOrder.optInt(j));
                        chip.setPosition(
                                places[0].getWidth() * 0.5f - places[0].foldedChips.length() * 0.5f * chip.getWidth() * chip.getScaleX() + j * chip.getWidth() * chip.getScaleX(),
                                places[0].getContentY() - chip.getHeight() * chip.getScaleY()
                        );
                    }
                }
            }
            // cardsTop and cardsBottom are actors positioned in stage coordinates, so places[0]'s
            // own X and Y are added to the seat-local offsets.
            for (int i = 0; i < cardsTop.length(); i++) {
                Image chip = (Image) cardsTop.get(i);
                chip.setPosition(
                        places[0].getX() + places[0].getStakeX() + chip.getWidth() * 0.5f * chip.getScaleX() * i + (places[0].getGroupWidth() - (1 + cardOffset * (cardsTop.length() - 1)) * chip.getWidth() * chip.getScaleX()) * 0.5f,
                        places[0].getY() + places[0].getChipY(gameState.scaleX, true, true)
                );
            }
            for (int i = 0; i < cardsBottom.length(); i++) {
                Image chip = (Image) cardsBottom.get(i);
                chip.setPosition(
                        places[0].getX() + places[0].getWidth() * 0.5f - cardsBottom.length() * 0.5f * chip.getWidth() * chip.getScaleX() + i * chip.getWidth() * chip.getScaleX(),
                        places[0].getY() + places[0].getContentY() - chip.getHeight() * chip.getScaleY()
                );
            }
            if (chatBar != null) {
                chatBar.resize(width, height);
            }
            if (rootGroup != null && infoGroup != null) {
                layoutSmiles(width, height);
            }

            // The chip bank label takes 60% of the width; in landscape it is centred in the space
            // beside the button column on whichever side actionButtonMode leaves free.
            chipBankB.setWidth(width * 0.6f);
            if (app.getDialogs().isLandscape()) {
                if (actionPanel2.isActionButtonMode()) {
                    actionButton.setPosition(width - actionButton.getWidth(), 0);
                    chipBankB.setX(actionPanel2.getButtonHeight() + (width - actionPanel2.getButtonHeight() - chipBankB.getWidth()) * 0.5f);
                } else {
                    actionButton.setPosition(0, 0);
                    chipBankB.setX((width - actionPanel2.getButtonHeight() - chipBankB.getWidth()) * 0.5f);

                }
            } else {
                if (actionPanel2.isActionButtonMode()) {
                    actionButton.setPosition(width - actionButton.getWidth(), actionPanel2.getTop());
                } else {
                    actionButton.setPosition(0, actionPanel2.getTop());
                }

                chipBankB.setX(width * 0.2f);
            }
            // The rules panel relayouts before chipBankB takes its Y from actionButton, and
            // actionButton has already been moved above.
            actionPanel.relayout(width, height);
            chipBankB.setY(actionButton.getY());
            // callButton sits on the opposite side from actionButton: in landscape it is placed at
            // the bottom edge, in portrait on top of the betting panel.
            if (app.getDialogs().isLandscape()) {
                if (actionPanel2.isActionButtonMode())
                    callButton.setPosition(actionPanel2.getButtonHeight(), 0);
                else
                    callButton.setPosition(width - actionPanel2.getButtonHeight() - callButton.getWidth(), 0);
            } else {
                if (actionPanel2.isActionButtonMode())
                    callButton.setPosition(0, actionPanel2.getTop());
                else
                    callButton.setPosition(width - callButton.getWidth(), actionPanel2.getTop());
            }
            logPanel.resize(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cards under "k" and "c" get their highlight, all other cards are reset.
    // Raised cards are keyed with an offset of 100.
    void applyUpdate(JSONObject data) {
        // When a key is absent the empty arrays stand in, so every card on the table has its
        // highlight cleared.
        JSONArray remove = new JSONArray();
        JSONArray change = new JSONArray();
        if (data.has("k")) {
            remove = data.optJSONArray("k");

            for (int i = 0; i < remove.length(); i++) {
                for (int j = 0; j < 9; j++) {
                    // For a given id, a raised match wins over a folded match within the same
                    // seat; every seat is checked, so the same id can be highlighted at more than
                    // one seat.
                    if (places[j].indexInRaised(remove.optInt(i) + 100) != -1) {
                        ((CardActor) places[j].raisedChips.opt("" + (remove.optInt(i) + 100))).highlightPrimary();
                    } else if (places[j].indexInFolded(remove.optInt(i)) != -1) {
                        ((CardActor) places[j].foldedChips.opt("" + remove.optInt(i))).highlightPrimary();
                    }
                }
                if (dealtCards.has("" + remove.optInt(i))) {
                    ((CardActor) dealtCards.opt("" + remove.optInt(i))).highlightPrimary();
                }
            }
        }
        // "c" is applied after "k", so an id listed in both ends up with the secondary highlight.
        if (data.has("c")) {
            change = data.optJSONArray("c");
            for (int i = 0; i < change.length(); i++) {
                for (int j = 0; j < 9; j++) {
                    if (places[j].indexInRaised(change.optInt(i) + 100) != -1) {
                        ((CardActor) places[j].raisedChips.opt("" + (change.optInt(i) + 100))).highlightSecondary();
                    } else if (places[j].indexInFolded(change.optInt(i)) != -1) {
                        ((CardActor) places[j].foldedChips.opt("" + change.optInt(i))).highlightSecondary();
                    }
                }
                if (dealtCards.has("" + change.optInt(i))) {
                    ((CardActor) dealtCards.opt("" + change.optInt(i))).highlightSecondary();
                }
            }
        }
        // Highlights are reset for any card whose id is in neither list. Raised ids are compared
        // after adding 100 to the incoming id, and folded and dealt ids are compared directly.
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
                    ((CardActor) places[i].raisedChips.opt("" + raisedValue)).clearHighlight();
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
                    ((CardActor) places[i].foldedChips.opt("" + foldedValue)).clearHighlight();
            }
        }
        // names() returns null for an empty JSONObject, so the guard is needed when no cards have
        // been dealt.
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
                    ((CardActor) dealtCards.opt("" + dealtValue)).clearHighlight();
                }
            }
    }
}
