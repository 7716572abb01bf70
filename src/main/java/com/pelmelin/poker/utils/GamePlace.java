/*
 * Draws one seat at a poker table as a scene2d group and keeps track of where that seat's chips
 * and cards go. The constructor builds an inner content group holding the frame, avatar, labels,
 * badges, glow and bubble images, then calls reset() so the seat starts empty. setPlayer fills the
 * seat from a JSON object, and showAction reacts to integer state codes by starting a turn timer
 * or popping up an action bubble. updateLayout derives the Y values that getChipY returns,
 * getStakeX gives the X side, and animateSeat moves the seat and realigns the raised, folded and
 * observer cards with it. Seats 3 to 6 lift their content by 30% of the seat height and put
 * landscape chips below it; the other seats keep content at the bottom and put those chips above
 * it.
 */
package com.pelmelin.poker.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;
import com.pelmelin.RadialTimer;
import com.pelmelin.poker.controllers.OptionsController;

import app.log.CardActor;
import app.log.ChipStack;

import app.model.ShirtConfig;

import app.ui2.AvatarLoader;
import app.ui2.ScaledLabel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePlace extends Group {
    /**
     * Inner group that holds every seat visual except infoLabel and the message labels;
     * animateSeat slides it inside the seat, and getContentY and updateLayout measure from its
     * position.
     */
    public Group content;

    public boolean hasDealer;
    public JSONObject userData;
    public long playerId;

    /**
     * Last code passed to showAction. It starts at -1, which matches no case, so the first real
     * code always counts as a change.
     */
    public int lastState;

    /**
     * Seconds the action bubble takes to grow from 0.3 scale to full size in showAction.
     */
    float scaleDuration = 0.2f;

    public enum PLACE_TYPE {EMPTY, MY, PLAYER}
    public PLACE_TYPE placeType;

    /**
     * X values that getStakeX picks from. The constructor sets baseX to 0, rightX to the content's
     * right edge and leftX to minus the seat width, so chips sit beside the seat on one side or
     * the other.
     */
    public float baseX, leftX, rightX;
    /**
     * Coins shown in stackLabel. reset sets it to -1, and updateBet subtracts bets from it.
     */
    public long stack;
    /**
     * Bet already placed this round; updateBet uses it to subtract only the increase.
     */
    public long roundBet;
    public ChipStack dealerButton;

    public Image emptyFrame, avatar, disconnectIcon;
    Image observerSlot, turnFrame, glowImage, glowImage2, nameFrame, nameFrameTop, crownIcon;
    Image pwBadge;
    Image frameImage, achieveImage;
    private Texture frameTexture, achieveTexture;
    public ScaledLabel indexLabel, stackLabel, infoLabel, pwLabel;
    ScaledLabel nameLabel;
    RadialTimer greenTimer;
    RadialTimer blueTimer;
    Image actionIcon, bubbleImage;
    Group bubbleGroup, scoreBadge;

    /**
     * seatIndex is replaced by animateSeat, while myIndex keeps the constructor's index and is
     * compared with table.position to choose the player branch of getChipY.
     */
    public int seatIndex;
    public int myIndex;

    public boolean highlighted = false;

    MainGame app = (MainGame) Gdx.app.getApplicationListener();

    /**
     * Chip Y values in seat coordinates. updateLayout computes all of them and getChipY returns
     * one of them, depending on orientation, game type and seat.
     */
    public float raisedChipY;
    public float foldedChipY;
    public float raisedBaseY;
    public float foldedBaseY;
    public float observerRaisedY;
    public float observerChipY;
    public float streetChipY;
    public float observerRaisedStakeY;
    public float observerFoldedStakeY;
    /**
     * observerChips holds CardActors in a plain array. raisedChips and foldedChips map the decimal
     * string of an id to its CardActor, and raisedOrder and foldedOrder list those ids in the
     * order kept by insertIntoRaised and insertIntoFolded.
     */
    public JSONArray observerChips;
    public JSONObject raisedChips, foldedChips;
    public JSONArray raisedOrder, foldedOrder;

    ShirtConfig table;
    AvatarLoader avatarLoader;

    ScaledLabel messageLabel;

    /**
     * Defaults that reset restores; setPlayer overwrites them only when the player info contains a
     * "shirt" object.
     */
    public String shirtId;
    public int shirtLevel;

    public GamePlace(ShirtConfig table, int index, float x, float y, float width, float height) {
        this.table = table;
        this.seatIndex = index;
        this.myIndex = index;

        // -1 marks "no player yet" for both fields; updateInfoLabel checks playerId against -1.
        lastState = -1;
        playerId = -1;

        observerChips = new JSONArray();
        raisedChips = new JSONObject();
        foldedChips = new JSONObject();
        raisedOrder = new JSONArray();
        foldedOrder = new JSONArray();
        userData = new JSONObject();

        shirtId = "shirt_classic";
        shirtLevel = -1;

        setBounds(x, y, width, height);

        content = new Group();
        // Seats 3 to 6 lift the content by 30% of the height. For example, a seat 100 high gets
        // content at y 30 with height 70, leaving the lower strip free for chips.
        if (index > 2 && index < 7) {
            content.setBounds(0, height*0.3f, width, height*0.7f);
        } else {
            content.setBounds(0, 0, width, height*0.7f);
        }

        emptyFrame = new Image(app.getAppController().getUiAtlas().findRegion("expected_player"));
        // The frame is a square whose side is the content width, with its bottom at half that
        // width. getContentY, updateLayout and the observer card placement all measure from this
        // y.
        emptyFrame.setBounds(0, content.getWidth()*0.5f, content.getWidth(), content.getWidth());
        content.addActor(emptyFrame);

        observerSlot = new Image(app.getAppController().getUiAtlas().findRegion("slot_observer"));
        // The observer slot is 55% of the frame and centred on it. A 100-wide frame at (0, 50)
        // gives a 55-wide slot at (22.5, 72.5).
        observerSlot.setSize(emptyFrame.getWidth()*.55f, emptyFrame.getHeight()*.55f);
        observerSlot.setPosition(emptyFrame.getX()+(emptyFrame.getWidth()-observerSlot.getWidth())*.5f, emptyFrame.getY()+(emptyFrame.getHeight()-observerSlot.getHeight())*.5f);
        content.addActor(observerSlot);

        glowImage = new Image(app.getAppController().getGameAtlas().findRegion("glow"));
        glowImage2 = new Image(app.getAppController().getGameAtlas().findRegion("glow"));
        // Each glow is a square 2.2 seat widths wide, reaching 0.6 widths left of the frame and
        // below its bottom. fadeOut(0) keeps both invisible until startGlow fades them in.
        glowImage.setBounds(-0.6f*width, emptyFrame.getY()-0.6f*width, 2.2f*width, 2.2f*width);
        glowImage2.setBounds(-0.6f*width, emptyFrame.getY()-0.6f*width, 2.2f*width, 2.2f*width);
        glowImage.addAction(Actions.fadeOut(0));
        glowImage2.addAction(Actions.fadeOut(0));
        content.addActor(glowImage);
        content.addActor(glowImage2);

        // The seat number is shown 1-based under the frame, so index 0 reads "1".
        indexLabel = new ScaledLabel("" + (index+1), app.getAppController().getWhiteLabel(), 0.3f, Touchable.disabled, emptyFrame.getWidth(), emptyFrame.getHeight()*0.3f, Align.center, emptyFrame.getX(), emptyFrame.getY() - emptyFrame.getHeight()*0.3f);
        content.addActor(indexLabel);

        // The turn frame uses the same texture as the green timer; the timers take it in start and
        // stop.
        turnFrame = new Image(new Texture("data/general_textures/ava_green_frame.png"));
        turnFrame.setBounds(0, emptyFrame.getY(), width, width);
        content.addActor(turnFrame);

        greenTimer = new RadialTimer(new Texture("data/general_textures/ava_green_frame.png"), "grtim");
        blueTimer = new RadialTimer(new Texture("data/general_textures/ava_blue_frame.png"), "bltim");
        avatar = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        avatar.setBounds(emptyFrame.getX()+emptyFrame.getWidth()*.1f, emptyFrame.getY()+emptyFrame.getHeight()*.1f, emptyFrame.getWidth()*0.8f, emptyFrame.getHeight()*0.8f);

        // The badge is added before the avatar so the avatar draws over it. setPwLevel picks the
        // drawable and decides visibility.
        pwBadge = new Image(app.getAppController().getGameAtlas().findRegion("pw_light_7_"));
        pwBadge.setSize(width*0.8f, width*0.8f);
        pwBadge.setPosition(avatar.getRight()-pwBadge.getWidth()*0.64453125f, avatar.getTop()-pwBadge.getHeight()*0.64453125f);
        pwBadge.setVisible(false);
        content.addActor(pwBadge);

        content.addActor(avatar);

        nameFrame = new Image(app.getAppController().getUiAtlas().findRegion("ava_place_for_name"));
        nameFrame.setBounds(avatar.getX(), avatar.getY()-avatar.getHeight()*0.2f, avatar.getWidth(), avatar.getHeight());
        content.addActor(nameFrame);


        // The name sits in the lower fifth of the name frame, inset by 5% on each side, and is cut
        // with an ellipsis when too long.
        nameLabel = new ScaledLabel("name", app.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, nameFrame.getWidth()*0.9f, nameFrame.getHeight()*0.2f, Align.center, nameFrame.getX()+nameFrame.getWidth()*0.05f, nameFrame.getY());
        nameLabel.setEllipsis(true);
        content.addActor(nameLabel);

        // A second name frame is flipped vertically and placed above the avatar. It carries
        // stackLabel and pwLabel.
        nameFrameTop = new Image(app.getAppController().getUiAtlas().findRegion("ava_place_for_name"));
        nameFrameTop.setScaleY(-1);
        nameFrameTop.setBounds(avatar.getX(), avatar.getTop()+avatar.getHeight()*0.2f, avatar.getWidth(), avatar.getHeight());
        content.addActor(nameFrameTop);


        // The stack label is right-aligned just above the avatar's top edge; reset at the end of
        // the constructor hides it.
        stackLabel = new ScaledLabel(app.formatCoins(123000L), app.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, nameFrameTop.getWidth()*0.9f, nameFrameTop.getHeight()*0.2f, Align.right, nameFrameTop.getX()+nameFrameTop.getWidth()*0.05f, avatar.getTop());
        stackLabel.setEllipsis(true);
        content.addActor(stackLabel);

        pwLabel = new ScaledLabel("0", app.getAppController().getBlueLabel(), 0.1f, Touchable.disabled, nameFrameTop.getWidth()*0.9f, nameFrameTop.getHeight()*0.2f, Align.bottomRight, nameFrameTop.getX()+nameFrameTop.getWidth()*0.05f, avatar.getTop()+avatar.getHeight()*0.2f);
        pwLabel.setVisible(false);
        content.addActor(pwLabel);

        disconnectIcon = new Image(app.getAppController().getGameAtlas().findRegion("disconnect"));
        // The disconnect icon takes the avatar's width, keeps its region's aspect ratio and hangs
        // just below the name frame.
        disconnectIcon.setSize(avatar.getWidth(), avatar.getWidth()*disconnectIcon.getHeight()/disconnectIcon.getWidth());
        disconnectIcon.setPosition(avatar.getX()+disconnectIcon.getWidth()*0.045454545454545f, nameFrame.getY()-disconnectIcon.getHeight());
        disconnectIcon.setVisible(false);
        content.addActor(disconnectIcon);

        crownIcon = new Image(app.getAppController().getGameAtlas().findRegion("crown_small"));
        crownIcon.setBounds(avatar.getX(), avatar.getTop(), avatar.getWidth()*0.25f, avatar.getHeight()*0.25f);
        content.addActor(crownIcon);

        // app.createBadge builds the score badge for the avatar, and setScore replaces it later.
        // It is inset from the avatar's top-right corner by 20% of the badge width.
        scoreBadge = app.createBadge(100L, avatar);
        scoreBadge.setPosition(avatar.getRight()-scoreBadge.getWidth()-scoreBadge.getWidth()*0.2f, avatar.getTop()-scoreBadge.getHeight()-scoreBadge.getWidth()*0.2f);
        content.addActor(scoreBadge);

        // The frame and achievement overlays are 18% larger than the avatar and centred on it,
        // with a 9% margin on each side. They start with the avatar's drawable and stay hidden
        // until setPlayer loads their own textures.
        frameImage = new Image(avatar.getDrawable());
        frameImage.setBounds(avatar.getX()-avatar.getWidth()*0.09f, avatar.getY()-avatar.getHeight()*0.09f, avatar.getWidth()*1.18f, avatar.getHeight()*1.18f);
        frameImage.setVisible(false);
        content.addActor(frameImage);
        achieveImage = new Image(avatar.getDrawable());
        achieveImage.setBounds(avatar.getX()-avatar.getWidth()*0.09f, avatar.getY()-avatar.getHeight()*0.09f, avatar.getWidth()*1.18f, avatar.getHeight()*1.18f);
        achieveImage.setVisible(false);
        content.addActor(achieveImage);

        // Bubble
        bubbleImage = new Image(app.getAppController().getGameAtlas().findRegion("player_bubble"));
        bubbleGroup = new Group();
        // The bubble group is 60% of the avatar width, and its height keeps the bubble region's
        // aspect ratio. Its bottom sits 30% of the avatar width below the avatar top.
        bubbleGroup.setBounds(0, avatar.getTop()-avatar.getWidth()*0.3f, avatar.getWidth()*0.6f, bubbleImage.getHeight()*.6f*avatar.getWidth()/bubbleImage.getWidth());
        bubbleImage.setBounds(0, 0, bubbleGroup.getWidth(), bubbleGroup.getHeight());
        bubbleGroup.addActor(bubbleImage);

        content.addActor(bubbleGroup);

        actionIcon = new Image(app.getAppController().getUiAtlas().findRegion("btn_game_check"));
        // The action icon is 60% of the bubble width, centred across it, with its aspect ratio
        // kept. showAction swaps its drawable for each action.
        actionIcon.setBounds(bubbleImage.getWidth()*0.2f, bubbleImage.getTop()-bubbleImage.getWidth()*0.90000004f*actionIcon.getHeight()/actionIcon.getWidth(), bubbleImage.getWidth()*0.6f, bubbleImage.getWidth()*0.6f*actionIcon.getHeight()/actionIcon.getWidth());
        bubbleGroup.addActor(actionIcon);
        bubbleGroup.setVisible(false);

        addActor(content);

        // infoLabel lives outside content, so moving content does not move it. Seats 3 to 6 put it
        // on top of content; the others leave it at y 0.
        infoLabel = new ScaledLabel("", app.getAppController().getWhiteLabelAlt(), 0.12f, Touchable.disabled, getWidth(), getHeight()*0.1f, Align.center, 0, 0);
        if (seatIndex>2 && seatIndex<7) {
            infoLabel.setPosition(0, content.getTop());
        }
        infoLabel.setEllipsis(true);
        infoLabel.setVisible(false);
        addActor(infoLabel);

        // reset touches nearly every actor built above, so it must run after all of them exist. It
        // leaves the seat in the empty state.
        reset();

        baseX = 0;
        rightX = content.getRight();
        leftX = -getWidth();

        // The first layout uses the content width as the chip height; animateSeat later passes the
        // real scaled height of a card.
        updateLayout(getGroupWidth());

    }

    public void showAction(int code) {
        // Only a changed code runs the full switch. A repeated code falls to the else branch,
        // which restarts a timer for codes 2 and 11 and otherwise does nothing, so the same bubble
        // is never replayed.
        if (code != lastState) {
            lastState = code;
            // Every changed code stops both timers first, so at most one timer runs afterwards.
            if (greenTimer.isRunning()) {
                greenTimer.stop(turnFrame, true);
            }
            if (blueTimer.isRunning()) {
                blueTimer.stop(turnFrame, true);
            }
            // Positive codes undo the half opacity that code 0 applies.
            if (code > 0) {
                content.addAction(Actions.alpha(1));
            }
            // An empty icon name means no bubble is shown. Codes 2, 11, 1, 0 and any unlisted code
            // leave it empty.
            String actionIconName = "";
            switch (code) {
                case 2:
                    hideBubble();
                    greenTimer.setProgress(0);
                    greenTimer.start(turnFrame);

                    break;
                case 11:
                    hideBubble();
                    blueTimer.setProgress(0);
                    blueTimer.start(turnFrame);

                    break;
                case 9: // Ante
                    bubbleImage.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("player_bubble")));
                    actionIconName = "ante";

                    break;
                case 13: // Bet
                    bubbleImage.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("player_bubble")));
                    actionIconName = "bet";

                    break;
                case 4:
                    if (app.getSoundPlayer().soundEnabled) {
                        if (placeType == PLACE_TYPE.MY) {
                            app.getSoundPlayer().checkSound.play();
                        } else {
                            app.getSoundPlayer().checkSound.play(.5f);
                        }
                    }
                    // after the sound, shows the same bubble as case 5
                case 5:
                    bubbleImage.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("player_bubble")));
                    actionIconName = "check";

                    break;
                case 12: // Changed
                    bubbleImage.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("player_bubble")));
                    actionIconName = "changed";

                    break;
                case 1:
                    hideBubble();

                    break;
                case 6: // Raise
                    bubbleImage.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("player_bubble_raise")));
                    actionIconName = "raise";

                    break;
                case 7: // All-in
                    bubbleImage.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("player_bubble_allin")));
                    actionIconName = "allin";

                    break;
                case 3: // Fold
                    bubbleImage.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("player_bubble_fold")));
                    actionIconName = "fold";

                    break;
                case 0:
                    content.addAction(Actions.alpha(.5f));
                    hideBubble();
                    break;
                default:
                    break;
            }
            // The bubble snaps to 0.3 scale, becomes visible, then grows to full size over
            // scaleDuration around its bottom-right corner. A bubble that is already showing
            // restarts this pop-in.
            if (!actionIconName.isEmpty()) {
                actionIcon.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("btn_game_" + actionIconName)));
                bubbleGroup.setOrigin(Align.bottomRight);
                bubbleGroup.addAction(Actions.sequence(Actions.scaleTo(0.3f, 0.3f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        bubbleGroup.setVisible(true);
                    }
                }), Actions.scaleTo(1, 1, scaleDuration)));
            }
        } else {
            // A repeated 2 or 11 restarts the matching timer from zero, so its countdown begins
            // again.
            if (code == 2) {
                hideBubble();
                if (greenTimer.isRunning()) {
                    greenTimer.stop(turnFrame, true);
                }
                greenTimer.setProgress(0);
                greenTimer.start(turnFrame);
            } else if (code == 11) {
                hideBubble();
                if (blueTimer.isRunning()) {
                    blueTimer.stop(turnFrame, true);
                }
                blueTimer.setProgress(0);
                blueTimer.start(turnFrame);
            }
        }
    }

    /**
     * Each call adds a new label above the content, so overlapping messages can stack. After 1 s
     * the label fades out while rising a quarter of its height over 1.5 s, then removes itself;
     * the field refers only to the latest one.
     */
    public void showMessage(String message) {
        messageLabel = new ScaledLabel(message, app.getAppController().getWhiteLabelAlt(), 0.14f, Touchable.disabled, getWidth(), getHeight()*0.2f, Align.center, 0, content.getTop());
        addActor(messageLabel);
        messageLabel.addAction(Actions.sequence(Actions.delay(1), Actions.parallel(Actions.alpha(0, 1.5f), Actions.moveTo(messageLabel.getX(), messageLabel.getY()+messageLabel.getHeight()*.25f, 1.5f)), Actions.removeActor()));
    }

    /**
     * Both glows swing ±10 degrees about their centres in opposite phase. The cast applies before
     * the division, so 15 s gives 15/2+1 = 8 swings of 2 s (16 s) and a fade-in of (7.5+1)*2 = 17
     * s. The parallel step ends with the longer of the two, then a 1 s fade-out follows.
     */
    public void startGlow(float turnMaxDuration) {
        glowImage.setOrigin(Align.center);
        glowImage2.setOrigin(Align.center);
        glowImage.addAction(Actions.sequence(Actions.parallel(
                Actions.fadeIn((turnMaxDuration/2+1.0f)*2.0f),
                Actions.repeat((int) turnMaxDuration/2+1, Actions.sequence(
                        Actions.rotateTo(10, 1),
                        Actions.rotateTo(-10, 1))
                )),
                Actions.fadeOut(1)));
        glowImage2.addAction(Actions.sequence(Actions.parallel(
                Actions.fadeIn((turnMaxDuration/2+1.0f)*2.0f),
                Actions.repeat((int) turnMaxDuration/2+1, Actions.sequence(
                        Actions.rotateTo(-10, 1),
                        Actions.rotateTo(10, 1))
                )),
                Actions.fadeOut(1)));
    }

    /**
     * Linear search that returns the position of idx in foldedOrder, or -1 when it is absent.
     */
    public int indexInFolded(int idx) {
        for (int i=0; i<foldedOrder.length(); i++) {
            if (foldedOrder.optInt(i) == idx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over raisedOrder, returning -1 when idx is absent.
     */
    public int indexInRaised(int idx) {
        for (int i=0; i<raisedOrder.length(); i++) {
            if (raisedOrder.optInt(i) == idx) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In portrait, seats 0 to 4 put chips at the content's right edge and seats 5 and up put them
     * one seat width to the left. In landscape, chips start at x 0.
     */
    public float getStakeX() {

        if (!app.getDialogs().isLandscape()) {
            if (seatIndex < 5) {
                return rightX;
            } else {
                return leftX;
            }
        } else {
            return baseX;
        }
    }

    /**
     * Portrait returns streetChipY for the table's own seat and for every non-stud game. Only stud
     * games for other seats split by bet, folded and seat group. Landscape always splits by bet
     * and seat group, using the values from updateLayout.
     */
    public float getChipY(int gameType, boolean bet, boolean player) {
        if (!app.getDialogs().isLandscape()) {
            if (player || gameType != OptionsController.GAME_TYPE.STUD.ordinal()) {
                return streetChipY;
            }
            if (bet) {
                if (seatIndex > 2 && seatIndex < 7) {
                    return observerRaisedY;
                } else {
                    return observerRaisedStakeY;
                }
            } else {
                if (seatIndex > 2 && seatIndex < 7) {
                    return observerChipY;
                } else {
                    return observerFoldedStakeY;
                }
            }
        } else {
            if (bet) {
                if (seatIndex > 2 && seatIndex < 7) {
                    return raisedChipY;
                } else {
                    return raisedBaseY;
                }
            } else {
                if (seatIndex > 2 && seatIndex < 7) {
                    return foldedChipY;
                } else {
                    return foldedBaseY;
                }
            }
        }
    }

    /**
     * Clears only seats whose playerId is in defaultAvatarIds, restoring the default avatar and
     * blanking the name; other seats are left untouched.
     */
    public void clearPlayer() {
        if (app.defaultAvatarIds.contains(playerId)) {
            avatar.setDrawable(new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded")).getDrawable());
            avatar.setName("noplayer");
            avatar.setVisible(true);
            nameLabel.setText("");
        }
    }

    public void animateSeat(final int index, float x, float y, float moveTime, float delayTime, final float offset) {
        // seatIndex is set at once so that getStakeX, getChipY and the seat-group checks in the
        // delayed runnables use the new seat.
        seatIndex = index;
        addAction(Actions.delay(delayTime, Actions.moveTo(x, y, moveTime)));
        // Seats 3 to 6 slide the content up to 30% of the seat height. The runnable then fixes the
        // final position and realigns infoLabel, the dealer button and the cards.
        if (index > 2 && index < 7) {
            content.addAction(Actions.delay(delayTime, Actions.sequence(Actions.moveTo(0, getHeight()*.3f, moveTime), Actions.run(new Runnable() {
                @Override
                public void run() {
                    content.setPosition(0, getHeight() * .3f);
                    infoLabel.setPosition(0, content.getTop());
                    // In this group the dealer button sits below the content, offset by the game
                    // screen scale.
                    if (dealerButton != null) {
                        dealerButton.setPosition(0, getContentY() - app.gameScreen.scale);
                    }
                    // The scaled height of the first card in order drives updateLayout. With no
                    // raised or folded cards, the previous layout values stay.
                    if (raisedChips.length() > 0) {
                        updateLayout(((CardActor) raisedChips.opt("" + raisedOrder.optInt(0))).getHeight() * ((CardActor) raisedChips.opt("" + raisedOrder.optInt(0))).getScaleY());
                    } else if (foldedChips.length() > 0){
                        updateLayout(((CardActor) foldedChips.opt("" + foldedOrder.optInt(0))).getHeight() * ((CardActor) foldedChips.opt("" + foldedOrder.optInt(0))).getScaleY());
                    }
                    for (int i=0; i<raisedChips.length(); i++) {
                        final CardActor card = (CardActor) raisedChips.opt("" + raisedOrder.optInt(i));
                        // Cards are centred as an overlapping row. With a group width of 100, card
                        // width 40, offset 0.5 and 3 cards, the row spans (1+0.5*2)*40 = 80, so
                        // ownXOffset is 10 and the slots sit at 10, 30 and 50 past the stake X.
                        final float ownXOffset = (getGroupWidth() - (1+offset*(raisedChips.length()-1))*card.getWidth() * card.getScaleX())*0.5f;
                        final int slot = i;
                        // A moveTo without a duration is applied at once; the run step then sets
                        // the same position again.
                        card.addAction(Actions.sequence(Actions.moveTo(ownXOffset + getStakeX() + offset*slot* card.getWidth() * card.getScaleX(), getChipY(table.gameType, true, table.position == myIndex)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                card.setPosition(ownXOffset + getStakeX() + offset*slot* card.getWidth() * card.getScaleX(), getChipY(table.gameType, true, table.position == myIndex));
                            }
                        })));
                    }
                    for (int i=0; i<foldedChips.length(); i++) {
                        final CardActor card = (CardActor) foldedChips.opt("" + foldedOrder.optInt(i));
                        final float ownXOffset = (getGroupWidth() - (1+offset*(foldedChips.length()-1))*card.getWidth() * card.getScaleX())*0.5f;
                        final int slot = i;
                        card.addAction(Actions.sequence(Actions.moveTo(ownXOffset + getStakeX() + offset*slot* card.getWidth() * card.getScaleX(), getChipY(table.gameType, false, table.position == myIndex)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                card.setPosition(ownXOffset + getStakeX() + offset*slot* card.getWidth() * card.getScaleX(), getChipY(table.gameType, false, table.position == myIndex));
                            }
                        })));
                    }
                }
            }))));

            // Observer cards keep their X and are hung so that their top edge is 0.7 card heights
            // above the frame bottom, plus the 30% lift for this seat group.
            for (int i=0; i<observerChips.length(); i++) {

                final CardActor card = (CardActor) observerChips.opt(i);
                card.addAction(Actions.delay(delayTime, Actions.sequence(Actions.moveTo(card.getX(), getHeight()*.3f + emptyFrame.getY() + card.getHeight()*0.7f - card.getHeight()), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.setPosition(card.getX() + card.getWidth()*.5f, getHeight()*.3f + emptyFrame.getY() + card.getHeight()*0.7f, Align.top);
                    }
                }))));
            }
        } else {
            // The other seats drop the content and infoLabel to y 0 and place the dealer button
            // 1.1 group widths above the frame bottom.
            content.addAction(Actions.delay(delayTime, Actions.sequence(Actions.moveTo(0, 0, moveTime), Actions.run(new Runnable() {
                @Override
                public void run() {
                    content.setPosition(0, 0);
                    infoLabel.setPosition(0, 0);
                    if (dealerButton != null) {
                        dealerButton.setPosition(0, getContentY() + getGroupWidth()*1.1f);
                    }
                    if (raisedChips.length() > 0) {
                        updateLayout(((CardActor) raisedChips.opt("" + raisedOrder.optInt(0))).getHeight() * ((CardActor) raisedChips.opt("" + raisedOrder.optInt(0))).getScaleY());
                    } else if (foldedChips.length() > 0){
                        updateLayout(((CardActor) foldedChips.opt("" + foldedOrder.optInt(0))).getHeight() * ((CardActor) foldedChips.opt("" + foldedOrder.optInt(0))).getScaleY());
                    }
                    for (int i=0; i<raisedChips.length(); i++) {
                        final CardActor card = (CardActor) raisedChips.opt("" + raisedOrder.optInt(i));
                        final float ownXOffset = (getGroupWidth() - (1+offset*(raisedChips.length()-1))*card.getWidth() * card.getScaleX())*0.5f;
                        final int slot = i;
                        // In this branch cards first jump to the bare stake X, and the run step
                        // adds the centring offset and the slot spacing.
                        card.addAction(Actions.sequence(Actions.moveTo(getStakeX(), getChipY(table.gameType, true, table.position == myIndex)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                card.setPosition(ownXOffset + getStakeX() + offset*slot* card.getWidth() * card.getScaleX(), getChipY(table.gameType, true, table.position == myIndex));
                            }
                        })));
                    }
                    for (int i=0; i<foldedChips.length(); i++) {
                        final CardActor card = (CardActor) foldedChips.opt("" + foldedOrder.optInt(i));
                        final float ownXOffset = (getGroupWidth() - (1+offset*(foldedChips.length()-1))*card.getWidth() * card.getScaleX())*0.5f;
                        final int slot = i;
                        card.addAction(Actions.sequence(Actions.moveTo(getStakeX(), getChipY(table.gameType, false, table.position == myIndex)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                card.setPosition(ownXOffset + getStakeX() + offset*slot* card.getWidth() * card.getScaleX(), getChipY(table.gameType, false, table.position == myIndex));
                            }
                        })));
                    }
                }
            }))));

            for (int i=0; i<observerChips.length(); i++) {

                final CardActor card = (CardActor) observerChips.opt(i);
                // Same hanging rule as above, without the 30% lift.
                card.addAction(Actions.delay(delayTime, Actions.sequence(Actions.moveTo(card.getX(), emptyFrame.getY() + card.getHeight()*0.7f - card.getHeight()), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.setPosition(card.getX() + card.getWidth()*.5f, emptyFrame.getY() + card.getHeight()*0.7f, Align.top);
                    }
                }))));
            }
        }
    }

    /**
     * Keeps foldedOrder in descending order and returns the slot of id. For [9,5,2] with id 4, the
     * index becomes 2, the 2 is shifted to slot 3 and 4 is written at slot 2, giving [9,5,4,2]. An
     * id already present returns its existing slot unchanged; a JSON error prints the stack trace
     * and returns -1.
     */
    public int insertIntoFolded(int id) {
        int index = 0;
        try {
            for (int i=0; i<foldedOrder.length(); i++) {
                if (foldedOrder.optInt(i) > id) {
                    index = i + 1;
                } else if (foldedOrder.optInt(i) == id) {
                    return i;
                }
            }
            // Entries are copied from the end backwards so nothing is overwritten; writing at the
            // current length appends a new slot.
            for (int i=foldedOrder.length(); i>index; i--) {
                foldedOrder.put(i, foldedOrder.optInt(i - 1));
            }
            foldedOrder.put(index, id);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return index;
    }

    /**
     * Same descending insertion as insertIntoFolded, applied to raisedOrder.
     */
    public int insertIntoRaised(int id) {
        int index = 0;
        try {
            for (int i=0; i<raisedOrder.length(); i++) {
                if (raisedOrder.optInt(i) > id) {
                    index = i + 1;
                } else if (raisedOrder.optInt(i) == id) {
                    return i;
                }
            }
            for (int i=raisedOrder.length(); i>index; i--) {
                raisedOrder.put(i, raisedOrder.optInt(i - 1));
            }
            raisedOrder.put(index, id);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return index;
    }

    public void setObserverVisible(boolean visible) {
        if (visible) {
            observerSlot.setVisible(true);
        } else {
            observerSlot.setVisible(false);
        }
    }

    public void setDisconnectVisible(boolean visible) {
        if (visible) {
            disconnectIcon.setVisible(true);
        } else {
            disconnectIcon.setVisible(false);
        }
    }

    /**
     * Returns the seat to the empty state by clearing player fields, showing the empty frame, slot
     * and seat number, and hiding player visuals. It does not touch roundBet, the chip
     * collections, the timers, the glows or the dealer button.
     */
    public void reset() {
        stack = -1;
        lastState = -1;
        // userData becomes null here, so code that reads it needs setPlayer to have run first.
        userData = null;
        hasDealer = false;

        shirtId = "shirt_classic";
        shirtLevel = -1;

        playerId = -1;

        emptyFrame.setVisible(true);
        observerSlot.setVisible(true);
        indexLabel.setVisible(true);
        turnFrame.setVisible(false);
        avatar.setVisible(false);
        // The avatar's name doubles as the key of the last loaded avatar URL; "noplayer" means
        // none is loaded.
        avatar.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_default_rounded")));
        avatar.setName("noplayer");
        nameFrame.setVisible(false);
        nameFrameTop.setVisible(false);
        nameLabel.setVisible(false);
        stackLabel.setVisible(false);
        crownIcon.setVisible(false);
        scoreBadge.setVisible(false);
        pwBadge.setVisible(false);
        frameImage.setVisible(false);
        achieveImage.setVisible(false);
        disconnectIcon.setVisible(false);
        pwLabel.setVisible(false);

        infoLabel.setVisible(false);
        infoLabel.setText("");
        infoLabel.setStyle(app.getAppController().getWhiteLabelAlt());

        placeType = PLACE_TYPE.EMPTY;

        hideBubble();
    }

    public void setPlayer(JSONObject info, long timeout, PLACE_TYPE type) {
        placeType = type;
        nameFrameTop.setVisible(true);
        // The shirt is read only when present; otherwise the previous values stay.
        if (info.has("shirt")) {
            shirtId = info.optJSONObject("shirt").optString("id");
            shirtLevel = info.optJSONObject("shirt").optInt("lvl");
        }

        // info must contain a "user" object. optJSONObject returns null when it is missing, and
        // the next optLong call would then throw.
        userData = info.optJSONObject("user");
        avatar.setVisible(true);
        playerId = userData.optLong("id");
        // A remote avatar loads only when the "avatar" field is not null and the id is not in
        // defaultAvatarIds. A URL equal to the avatar's current name skips the load.
        if (!userData.isNull("avatar") && !app.defaultAvatarIds.contains(playerId)) {
            String url = userData.optString("avatar");
            if (!url.equals(avatar.getName())) {
                avatar.setName(url);
                avatarLoader = new AvatarLoader(avatar, true, false);
                avatarLoader.load(url);
            } else {
                avatar.setName("noplayer");
                avatar.setVisible(true);
            }
        } else {
            avatar.setDrawable(new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded")).getDrawable());
            avatar.setName("noplayer");
            avatar.setVisible(true);
        }

        // Ids in defaultAvatarIds get a blank name.
        if (app.defaultAvatarIds.contains(playerId)) {
            nameLabel.setText("");
        } else {
            nameLabel.setText(userData.optString("name"));
        }
        nameLabel.setVisible(true);
        nameFrame.setVisible(true);

        updateInfoLabel();

        setScore(userData.optLong("score"));

        setPwLevel(userData.optInt("pw", 0));

        try {
            // The texture path is built from the "frame" value and loaded with mipmaps. A missing
            // file throws and is ignored, so the image and its visibility stay as they were. The
            // old texture is disposed only after the new one is in place.
            Texture fullTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userData.optString("frame") + "/frame.png"), true);
            fullTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            frameImage.setDrawable(new TextureRegionDrawable(new TextureRegion(fullTexture)));
            if (frameTexture != null) {
                frameTexture.dispose();
            }
            frameTexture = fullTexture;
            frameImage.setVisible(true);
        } catch (Exception ignored) {
        }

        try {
            // Same loading rule as the frame, using the "achieve" value and its own texture field.
            Texture fullTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userData.optString("achieve") + "/frame.png"), true);
            fullTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            achieveImage.setDrawable(new TextureRegionDrawable(new TextureRegion(fullTexture)));
            if (achieveTexture != null) {
                achieveTexture.dispose();
            }
            achieveTexture = fullTexture;
            achieveImage.setVisible(true);
        } catch (Exception ignored) {
        }

        // The timers of the seat's last player are replaced, so their textures are freed first.
        greenTimer.dispose();
        blueTimer.dispose();
        greenTimer = new RadialTimer(app, new Texture("data/general_textures/ava_green_frame.png"), timeout, "grtim");
        // timeout is in milliseconds; the total is whole seconds, so 15500 gives 15.
        greenTimer.setTotal(timeout/1000);

        blueTimer = new RadialTimer(app, new Texture("data/general_textures/ava_blue_frame.png"), timeout, "bltim");
        blueTimer.setTotal(timeout/1000);

        // Only this line sets the crown and hasDealer; only reset clears them.
        if (app.isAfterServerTime(userData.optString("dtp"))) {
            crownIcon.setVisible(true);
            hasDealer = true;
        }

        // Empty-seat visuals are hidden last, once the player visuals are set up.
        emptyFrame.setVisible(false);
        observerSlot.setVisible(false);
        indexLabel.setVisible(false);
    }

    /**
     * All values are seat coordinates derived from the content's position. With content at y 30
     * and height 70 and a card height of 10, the results are foldedChipY 20, raisedChipY 10,
     * foldedBaseY 72 and raisedBaseY 81. The observer values sit at mid-frame or one card height
     * below it.
     */
    public void updateLayout(float height) {
        foldedChipY = content.getY() - height;
        raisedChipY = content.getY() - 2*height;
        foldedBaseY = content.getTop() + 0.2f*height;
        raisedBaseY = content.getTop() + 1.1f*height;

        streetChipY = content.getY() + emptyFrame.getY() + (getGroupWidth() - height)*0.5f;

        observerChipY = content.getY() + emptyFrame.getY() + getGroupWidth()*0.5f;
        observerRaisedY = content.getY() + emptyFrame.getY() + getGroupWidth()*0.5f - height;
        observerRaisedStakeY = content.getY() + emptyFrame.getY() + getGroupWidth()*0.5f;
        observerFoldedStakeY = content.getY() + emptyFrame.getY() + getGroupWidth()*0.5f - height;
    }

    /**
     * The first call of a round, with roundBet 0, takes the whole newBet from the stack. Later
     * calls take only what newBet adds to the previous bet.
     */
    public void updateBet(long newBet) {
        if (roundBet == 0) {
            stack -= newBet;
        } else {
            stack -= newBet - roundBet;
        }
        // For example, a stack of 1000 with bets of 20 and then 50 in one round becomes 980 and
        // then 950. roundBet is not cleared here.
        roundBet = newBet;
        stackLabel.setText(app.formatCoins(stack));
    }

    public void setPwLevel(int pwLevel) {
        // Levels below 7 hide the badge. Each band of 7 levels picks a region, and 28 and up use
        // the last one, so level 15 shows pw_light_14_.
        if (pwLevel < 7) {
            pwBadge.setVisible(false);
        } else {
            if (pwLevel < 14) {
                pwBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("pw_light_7_")));
            } else if (pwLevel < 21) {
                pwBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("pw_light_14_")));
            } else if (pwLevel < 28) {
                pwBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("pw_light_21_")));
            } else {
                pwBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getGameAtlas().findRegion("pw_light_28_")));
            }
            pwBadge.setVisible(true);
        }
    }

    public void setScore(long score) {
        // The old badge is removed from content before a new one is built, so the content holds
        // only one badge at a time.
        scoreBadge.remove();
        scoreBadge = app.createBadge(score, avatar);
        scoreBadge.setPosition(avatar.getRight()-scoreBadge.getWidth()-scoreBadge.getWidth()*0.2f, avatar.getTop()-scoreBadge.getHeight()-scoreBadge.getWidth()*0.2f);
        scoreBadge.setZIndex(avatar.getZIndex());
        content.addActor(scoreBadge);
    }

    public void updateInfoLabel() {
        if (playerId != -1) {
            String status = app.getUserStatusCache().getTagColor(playerId);
            // The status tag colour picks a label style; any unlisted colour falls back to the
            // alternate white style.
            Label.LabelStyle textStyle = status.equals("ORANGE") ? app.getAppController().getOrangeLabel() : status.equals("YELLOW") ? app.getAppController().getYellowLabel() : status.equals("GREEN") ? app.getAppController().getGreenLabel() : status.equals("BLUE") ? app.getAppController().getBlueLabel() : status.equals("PURPLE") ? app.getAppController().getPurpleLabel() : status.equals("BROWN") ? app.getAppController().getBrownLabel() : status.equals("BLACK") ? app.getAppController().getBlackLabel() : app.getAppController().getWhiteLabelAlt();
            infoLabel.setStyle(textStyle);
            String message = app.getUserStatusCache().getTagText(playerId);
            // An empty tag text hides the label, and so does an empty seat (playerId -1).
            if (!message.isEmpty()) {
                infoLabel.setText(message);
                infoLabel.setVisible(true);
            } else {
                infoLabel.setVisible(false);
            }
        } else {
            infoLabel.setVisible(false);
        }
    }

    public float getGroupWidth() {
        return content.getWidth();
    }
    public float getGroupX() {
        return content.getX();
    }
    /**
     * Bottom of the avatar frame in seat coordinates; dealer button positions are measured from
     * here.
     */
    public float getContentY() {
        return content.getY()+ emptyFrame.getY();
    }
    /**
     * Only hides the bubble; showAction sets the scale back to 0.3 before the next pop-in.
     */
    public void hideBubble() {bubbleGroup.setVisible(false);}

}
