package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ui2.ConfirmCallback;
import com.pelmelin.MainGame;
import app.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a friends or users list: avatar with frames, badges and status, plus per-type action
 * icons whose visibility is driven by setUserType. The user type must be set before any touch
 * arrives, because every listener dereferences userType.
 */
public class RSTUserGroup extends Group {
    USER_TYPE userType;
    MainGame game = (MainGame) Gdx.app.getApplicationListener();
    UserInfo user;
    Image pressHighlight;
    Image background;
    Group avatarGroup;
    Image avatarFrame;
    Image progressSpinner;
    Image avatar;
    Image pwLightIcon;
    Group levelBadge;
    Image crownIcon;
    Image frameTop;
    Image frameBottom;
    Label nameLabel;
    Label inviteLabel;
    Label requestLabel;
    Image addIcon;
    Image requestIcon;
    Image friendIcon;
    Image deleteIcon;
    /**
     * Both the long-press handler and the delete icon set this; the row's own click listener then
     * consumes it by skipping one click and resetting it to false.
     */
    boolean longPressed = false; //set by a long press or a delete tap so that the click which follows is ignored
    public enum USER_TYPE{FRIEND, REQUEST, INVITE, NOT_FRIEND} //only friend user type can delete

    Group newMessageGroup;

    Label statusLabel;

    Group answerGroup;

    public RSTUserGroup(float w, float h, final UserInfo user,
                        final TextureRegionDrawable background,
                        final TextureRegionDrawable addIcon,
                        final TextureRegionDrawable addIconPressed,
                        final TextureRegionDrawable requestIcon,
                        final TextureRegionDrawable requestIconPressed,
                        final TextureRegionDrawable friendIcon,
                        final TextureRegionDrawable friendIconPressed) {
        this.user = user;
        this.setSize(w, h);

        pressHighlight = new Image(game.getAppController().getBackgroundDrawable());
        pressHighlight.setSize(getWidth(), h);
        pressHighlight.setVisible(false);
        addActor(pressHighlight);

        this.background = new Image(background);
        this.background.setWidth(getWidth());
        addActor(this.background);

        // Registered as a capture listener so the highlight and pressed icons react even when a
        // child actor (an icon or label) is what was touched.
        this.addCaptureListener(new InputListener() {
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if(!userType.equals(USER_TYPE.INVITE)) pressHighlight.setVisible(true);
                RSTUserGroup.this.addIcon.setDrawable(addIconPressed);
                RSTUserGroup.this.requestIcon.setDrawable(requestIconPressed);
                // After a long press the friend icon keeps its normal drawable, so a held row does
                // not look like a pending tap on that icon.
                if(!longPressed) RSTUserGroup.this.friendIcon.setDrawable(friendIconPressed);
                return true;
            }
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
                if(!userType.equals(USER_TYPE.INVITE)) pressHighlight.setVisible(false);
                RSTUserGroup.this.addIcon.setDrawable(addIcon);
                RSTUserGroup.this.requestIcon.setDrawable(requestIcon);
                RSTUserGroup.this.friendIcon.setDrawable(friendIcon);
            }
        });

        // A long press on a FRIEND row asks to delete the friend; the flag makes the click
        // released afterwards do nothing instead of opening the chat.
        this.addCaptureListener(new ActorGestureListener(){
            public boolean longPress(Actor actor, float x, float y){
                if(userType.equals(USER_TYPE.FRIEND)){
                    longPressed = true;
                    game.getDialogs().showConfirm(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject data = new JSONObject();
                            try {data.put("id", user.id);
                            } catch (JSONException e) { }
                            game.getConnection().send("friend_delete", data);
                        }
                        @Override
                        public void onCancel() {

                        }
                    }, game.getLocalizer().format("Delete friend?", user.name), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                }
                return true;
            }
        });

        avatarGroup = new Group();
        avatarGroup.setBounds(getHeight() * 0.07f,getHeight() * 0.08f, getHeight() * 0.85f, getHeight() * 0.85f);

        avatarFrame = new Image(game.getAppController().getUiAtlas().findRegion("ava_frame"));
        avatarFrame.setBounds(avatarGroup.getWidth()*0.0875f, avatarGroup.getHeight()*0.0875f,
                avatarGroup.getWidth()*0.825f, avatarGroup.getHeight()*0.825f);

        progressSpinner = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
        progressSpinner.setBounds(avatarFrame.getX() + avatarFrame.getWidth() * 0.35f,
                avatarFrame.getY() + avatarFrame.getHeight() * 0.35f,
                avatarFrame.getWidth() *  0.3f, avatarFrame.getHeight() * 0.3f);
        avatarGroup.addActor(progressSpinner);
        progressSpinner.setZIndex(0);
        addActor(avatarGroup);
        progressSpinner.setOrigin(progressSpinner.getWidth() * 0.5f, progressSpinner.getHeight() * 0.5f);
        // 432000 degrees over 1200 seconds is 360 degrees per second, so the spinner turns once
        // per second for about twenty minutes behind a loading avatar.
        progressSpinner.addAction(Actions.rotateTo(432000.0f, 1200));

        // A cached avatar is used directly; otherwise a blank image is queued on whichever of the
        // two screens is showing and filled in later. On any other screen it stays blank. Empty or
        // "null" URLs fall back to the default picture.
        if(game.getAvatarCache().contains(user.avatar, true)){
            this.avatar = game.getAvatarCache().get(user.avatar, true);
        } else if(!user.avatar.isEmpty() && !user.avatar.equals("null")) {
            this.avatar = new Image();
            if (game.getScreen().equals(game.friendsScreen)) {
                game.friendsScreen.avatarImages.put(user.avatar, this.avatar);
            } else if (game.getScreen().equals(game.profileScreen)) {
                game.profileScreen.pendingAvatars.put(user.avatar, this.avatar);
            }
        } else {
            this.avatar = new Image(game.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        }
        this.avatar.setBounds(avatarFrame.getX(),avatarFrame.getY(),avatarFrame.getWidth(),avatarFrame.getHeight());
        // A tap on the avatar opens the profile dialog instead of the row action; the row click
        // listener skips hits inside avatarGroup for the same reason.
        avatarGroup.addCaptureListener(new InputListener(){

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if(userType == USER_TYPE.FRIEND){
                    game.getAppController().getProfileDialog().showUserOptions(user.id, user);
                    game.overlayStage.addActor(game.getAppController().getProfileDialog());
                } else {
                    game.getAppController().getProfileDialog().showStrangerOptions(user.id, user.name);
                    game.overlayStage.addActor(game.getAppController().getProfileDialog());
                }
                JSONObject data = new JSONObject();
                try {
                    data.put("id", user.id);
                    game.getConnection().send("get_user_info", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        this.pwLightIcon = new Image(game.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        this.pwLightIcon.setSize(avatarGroup.getWidth() * 0.8f, avatarGroup.getWidth() * 0.8f);
        // Anchors the glow relative to the avatar's top-right corner. Avatar bounds were set just
        // above, so this must follow them.
        this.pwLightIcon.setPosition(this.avatar.getRight() - this.pwLightIcon.getWidth() * 0.64453125f, this.avatar.getTop() - this.pwLightIcon.getHeight() * 0.64453125f);
        this.pwLightIcon.setVisible(false);
        avatarGroup.addActor(this.pwLightIcon);

        setPwLight(user.pwDays);

        // Children are drawn in insertion order: spinner, glow, avatar, level badge, crown, frame,
        // then decorative frames, so each layer covers the one before.
        avatarGroup.addActor(this.avatar);

        levelBadge = game.createBadge(user.score, this.avatar);
        levelBadge.setPosition(levelBadge.getX() - levelBadge.getWidth() * 0.2f, levelBadge.getY() - levelBadge.getWidth() * 0.2f);
        // A negative level hides the badge; updateLevel does not repeat this check.
        if(user.score < 0) levelBadge.setVisible(false);
        avatarGroup.addActor(levelBadge);

        crownIcon = new Image(game.getAppController().getUiAtlas().findRegion("crown_small"));
        crownIcon.setBounds(levelBadge.getX(), avatarFrame.getTop(),
                levelBadge.getWidth(), levelBadge.getWidth());
        crownIcon.setVisible(false);
        if(!user.premiumUntil.isEmpty() && game.isAfterServerTime(user.premiumUntil)) crownIcon.setVisible(true);

        avatarGroup.addActor(crownIcon);

        avatarGroup.addActor(avatarFrame);

        // Missing frame assets throw on load and are skipped, so a user without a frame simply
        // shows none.
        try{
            Texture t = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + user.frame + "/frame.png"), true);
            t.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            frameTop = new Image(t);
            frameTop.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
            avatarGroup.addActor(frameTop);
        } catch (Exception e){}
        try{
            Texture t = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + user.achieve + "/frame.png"), true);
            t.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            frameBottom = new Image(t);
            frameBottom.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
            avatarGroup.addActor(frameBottom);
        } catch (Exception e){}

        this.nameLabel = new Label(user.name, game.getAppController().getWhiteLabelAlt());
        this.nameLabel.setFontScale(game.getSkin().scale * 0.22f);
        this.nameLabel.setHeight(getHeight() * 0.65f);
        this.nameLabel.setPosition(this.avatarGroup.getRight() + getHeight() * 0.07f,
                getHeight() * 0.35f);
        addActor(this.nameLabel);

        inviteLabel = new Label(game.getLocalizer().translate("my invite"), game.getAppController().getWhiteLabelAlt());
        inviteLabel.setFontScale(game.getSkin().scale * 0.14f);
        inviteLabel.setHeight(getHeight() * 0.2f);
        inviteLabel.setPosition(avatarGroup.getRight() + getHeight() * 0.07f, getHeight() * 0.1f);
        addActor(inviteLabel);

        requestLabel = new Label(game.getLocalizer().translate("friend request"), game.getAppController().getWhiteLabelAlt());
        requestLabel.setFontScale(game.getSkin().scale * 0.14f);
        requestLabel.setHeight(getHeight() * 0.2f);
        requestLabel.setPosition(avatarGroup.getRight() + getHeight() * 0.07f, getHeight() * 0.1f);
        addActor(requestLabel);

        this.addIcon = new Image(addIcon);
        this.addIcon.setBounds(getWidth() - getHeight() * 0.5f, getHeight() * 0.32f,
                getHeight() * 0.45f, getHeight() * 0.45f);
        this.requestIcon = new Image(requestIcon);
        this.requestIcon.setBounds(getWidth() - getHeight(), getHeight() * 0.32f,
                getHeight() * 0.45f, getHeight() * 0.45f);
        this.friendIcon = new Image(friendIcon);
        this.friendIcon.setBounds(getWidth() - getHeight() * 0.5f, getHeight() * 0.32f,
                getHeight() * 0.45f, getHeight() * 0.45f);
        // Shares the request drawable and position of requestIcon; it appears only for FRIEND
        // rows, where requestIcon is hidden, so the two never overlap on screen.
        this.deleteIcon = new Image(requestIcon);
        this.deleteIcon.setBounds(getWidth() - getHeight(), getHeight() * 0.32f,
                getHeight() * 0.45f, getHeight() * 0.45f);
        this.deleteIcon.addCaptureListener(new InputListener() {
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if(userType.equals(USER_TYPE.FRIEND)){
                    deleteIcon.setDrawable(requestIconPressed);
                    RSTUserGroup.this.friendIcon.setDrawable(friendIcon);
                    // Setting the flag here stops the row's click from opening the chat after this
                    // tap.
                    longPressed = true;
                    RSTUserGroup.this.game.getDialogs().showConfirm(new ConfirmCallback() {
                        @Override public void onConfirm() {
                            JSONObject data = new JSONObject();
                            try {data.put("id", user.id);
                            } catch (JSONException e) { }
                            game.getConnection().send("friend_delete", data);
                        }
                        @Override
                        public void onCancel() {
                        }
                    }, RSTUserGroup.this.game.getLocalizer().format("Delete friend?", user.name),
                            RSTUserGroup.this.game.getLocalizer().translate("Yes"), RSTUserGroup.this.game.getLocalizer().translate("No"),
                            true);
                }
                return true;
            }
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
                deleteIcon.setDrawable(requestIcon);
            }
        });

        newMessageGroup = new Group();
        Image newMessagePlace = new Image(game.getAppController().getUiAtlas().findRegion("newmsg_place"));
        // Height is the row height, width is 1.3 times the height scaled by the texture's aspect
        // ratio; the group is right-aligned to screen width until updateWidth moves it.
        newMessageGroup.setSize(getHeight() * 1.3f * newMessagePlace.getWidth() / newMessagePlace.getHeight(), getHeight());
        newMessageGroup.setPosition(game.getAppController().getScreenWidth() - newMessageGroup.getWidth(), 0);
        newMessagePlace.setSize(newMessageGroup.getWidth(), newMessageGroup.getHeight());
        newMessageGroup.addActor(newMessagePlace);
        Image mailIcon = new Image(game.getAppController().getUiAtlas().findRegion("button_mail_red"));
        mailIcon.setSize(newMessagePlace.getHeight() * 0.5f * mailIcon.getWidth() / mailIcon.getHeight(), newMessagePlace.getHeight() * 0.5f);
        // Centres the mail icon in the region right of 29/96 of the width, nudged up by 5/108 of
        // the height, to fit the texture's layout.
        mailIcon.setPosition(newMessageGroup.getWidth() * 29.0f / 96.0f + (newMessageGroup.getWidth() * 67.0f / 96.0f - mailIcon.getWidth()) * 0.5f,
                newMessageGroup.getHeight() * 5.0f / 108.0f + (newMessageGroup.getHeight() - mailIcon.getHeight()) * 0.5f);
        newMessageGroup.addActor(mailIcon);
        addActor(newMessageGroup);

        Label.LabelStyle style;
        String color = game.getUserStatusCache().getTagColor(user.id);
        if(color.equals("ORANGE")) {
            style = game.getAppController().getOrangeLabel();
        } else if(color.equals("YELLOW")){
            style = game.getAppController().getYellowLabel();
        } else if(color.equals("GREEN")){
            style = game.getAppController().getGreenLabel();
        } else if(color.equals("BLUE")){
            style = game.getAppController().getBlueLabel();
        } else if(color.equals("PURPLE")){
            style = game.getAppController().getPurpleLabel();
        } else if(color.equals("BROWN")){
            style = game.getAppController().getBrownLabel();
        } else if(color.equals("BLACK")){
            style = game.getAppController().getBlackLabel();
        } else {
            style = game.getAppController().getWhiteLabelAlt();
        }
        statusLabel = new Label(game.getUserStatusCache().getTagText(user.id), style);
        statusLabel.setFontScale(game.getSkin().scale * 0.14f);
        statusLabel.setHeight(getHeight() * 0.2f);
        statusLabel.setPosition(avatarGroup.getRight() + getHeight() * 0.07f, getHeight() * 0.1f);
        addActor(statusLabel);

        Image answerPlace = new Image(game.getAppController().getUiAtlas().findRegion("answer_place"));
        answerGroup = new Group();
        // Right-aligned, 80% of row height tall, width kept to the texture's aspect ratio.
        answerGroup.setBounds(getWidth() - getHeight() * 0.8f * answerPlace.getWidth() / answerPlace.getHeight(), getHeight() * 0.1f,
                getHeight() * 0.8f * answerPlace.getWidth() / answerPlace.getHeight(), getHeight() * 0.8f);
        answerPlace.setSize(answerGroup.getWidth(), answerGroup.getHeight());
        answerGroup.addActor(answerPlace);
        Label yesAnswer = new Label(game.getLocalizer().translate("Yes"), game.getAppController().getWhiteLabelAlt());
        yesAnswer.setFontScale(game.getSkin().scale * 0.14f);
        // The Yes, No and Never hit areas split the 361-unit-wide texture at 30, 145 and 220; each
        // label is 90/108 of the height starting 15/108 up.
        yesAnswer.setSize(answerPlace.getWidth() * 125.0f / 361.0f, answerPlace.getHeight() * 90.0f / 108.0f);
        yesAnswer.setPosition(answerPlace.getWidth() * 30.0f / 361.0f, answerPlace.getHeight() * 15.0f / 108.0f);
        yesAnswer.setAlignment(Align.center);
        yesAnswer.addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) {
                JSONObject data = new JSONObject();
                try {data.put("id", user.id);
                } catch (JSONException e) { }
                game.getConnection().send("friend_accept", data);
            }
        });
        answerGroup.addActor(yesAnswer);
        Label noAnswer = new Label(game.getLocalizer().translate("No"), game.getAppController().getWhiteLabelAlt());
        noAnswer.setFontScale(game.getSkin().scale * 0.14f);
        noAnswer.setSize(answerPlace.getWidth() * 83.0f / 361.0f, answerPlace.getHeight() * 90.0f / 108.0f);
        noAnswer.setPosition(answerPlace.getWidth() * 145.0f / 361.0f, answerPlace.getHeight() * 15.0f / 108.0f);
        noAnswer.setAlignment(Align.center);
        noAnswer.addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) {
                JSONObject data = new JSONObject();
                try {data.put("id", user.id);
                } catch (JSONException e) { }
                game.getConnection().send("friend_decline", data);
            }
        });
        answerGroup.addActor(noAnswer);
        Label neverAnswer = new Label(game.getLocalizer().translate("Never"), game.getAppController().getWhiteLabelAlt());
        neverAnswer.setFontScale(game.getSkin().scale * 0.14f);
        neverAnswer.setSize(answerPlace.getWidth() * 154.0f / 361.0f, answerPlace.getHeight() * 90.0f / 108.0f);
        neverAnswer.setPosition(answerPlace.getWidth() * 220.0f / 361.0f, answerPlace.getHeight() * 15.0f / 108.0f);
        neverAnswer.setAlignment(Align.center);
        neverAnswer.addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) {
                JSONObject data = new JSONObject();
                try {data.put("id", user.id);
                } catch (JSONException e) { }
                // The request is built now but sent only if the user confirms ignoring.
                game.getDialogs().showConfirm(new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        game.getConnection().send("friend_ignore", data);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, game.getLocalizer().format("ignore friendship", nameLabel.getText().toString()),
                        game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
            }
        });
        answerGroup.addActor(neverAnswer);
        addActor(answerGroup);

        addActor(this.addIcon);
        addActor(this.requestIcon);
        addActor(this.friendIcon);
        addActor(this.deleteIcon);
        // Called after every icon and label exists, because setUserType toggles all of them.
        this.setUserType(user.userType, user.highlighted);

        addListener(new ClickListener(){
            public void clicked (InputEvent event, float x, float y) {
                if(!longPressed) {
                    // Touches inside the avatar are left to the avatar's own listener.
                    if(x >= avatarGroup.getX() && x <= avatarGroup.getRight() && y >= avatarGroup.getY() && y <= avatarGroup.getTop()){}
                    else {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("id", user.id);
                        switch(userType) {
                            case FRIEND:
                                game.chatScreen.setFriend(user);
                                game.chatScreen.setHasUnread(user.highlighted);
                                if(game.getScreen().equals(game.profileScreen)) {
                                    game.chatScreen.markBackToList();
                                }
                                game.setScreen(game.chatScreen);
                                break;
                            // An incoming request is answered through the Yes/No/Never group, not
                            // a row tap.
                            case INVITE: break;
                            case NOT_FRIEND:
                                game.getConnection().send("friend_request", data);
                                break;
                            case REQUEST:
                                game.getDialogs().showConfirm(new ConfirmCallback() {
                                    @Override public void onConfirm() {
                                        game.getConnection().send("friend_delete", data);
                                    }
                                    @Override
                                    public void onCancel() {
                                    }
                                }, game.getLocalizer().format("cancel friendship", nameLabel.getText().toString()),
                                        game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                                break;
                            default: break;
                        }
                        } catch (JSONException e) { }

                    }
                } else {
                    // Swallows the one click that follows a long press or delete tap.
                    longPressed = false;
                }
            }
        });

        // The actor name holds the user id so the row can be looked up by id.
        setName("" + user.id);
    }

    /**
     * Hides every optional element first, then shows only the ones for the new type, so switching
     * types never leaves stale icons visible.
     */
    public void setUserType(USER_TYPE ut, boolean isNewMessage){
        userType = ut;
        addIcon.setVisible(false);
        requestIcon.setVisible(false);
        friendIcon.setVisible(false);
        deleteIcon.setVisible(false);
        inviteLabel.setVisible(false);
        requestLabel.setVisible(false);
        statusLabel.setVisible(false);
        answerGroup.setVisible(false);
        newMessageGroup.setVisible(false);

        switch(ut) {
            case FRIEND:
                // A pending message replaces the friend and delete icons with the mail marker.
                if(isNewMessage){
                    newMessageGroup.setVisible(true);
                } else {
                    friendIcon.setVisible(true);
                    deleteIcon.setVisible(true);
                }
                if(!statusLabel.getText().equals("")) statusLabel.setVisible(true);
                break;
            case INVITE:
                answerGroup.setVisible(true);
                requestLabel.setVisible(true);
                break;
            case NOT_FRIEND:
                addIcon.setVisible(true);
                break;
            case REQUEST:
                requestIcon.setVisible(true);
                inviteLabel.setVisible(true);
                break;
            default: break;
        }
    }

    /**
     * Chooses the glow tier by whole weeks: 7–13 days, 14–20, 21–27, or 28 and more. Below 7 the
     * glow is hidden.
     */
    public void setPwLight(int days){
        if(days<7) {this.pwLightIcon.setVisible(false); return;}
        else if(days<14) this.pwLightIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_7_")));
        else if(days<21) this.pwLightIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_14_")));
        else if(days<28) this.pwLightIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_21_")));
        else             this.pwLightIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_28_")));
        this.pwLightIcon.setVisible(true);
    }

    /**
     * Rebuilds the badge instead of updating it. The new badge is added last, so it now sits on
     * top of the crown and frames.
     */
    public void updateLevel(long level, String premiumExpirationDate){
        levelBadge.remove();
        levelBadge = game.createBadge(level, avatar);
        levelBadge.setPosition(levelBadge.getX() - levelBadge.getWidth() * 0.2f, levelBadge.getY() - levelBadge.getWidth() * 0.2f);
        avatarGroup.addActor(levelBadge);

        crownIcon.setVisible(false);
        if(!premiumExpirationDate.isEmpty() && game.isAfterServerTime(premiumExpirationDate)){
            crownIcon.setVisible(true);
        }
    }

    public void updateStatus(){
        Label.LabelStyle style;
        String color = game.getUserStatusCache().getTagColor(user.id);
        if(color.equals("ORANGE")) {
            style = game.getAppController().getOrangeLabel();
        } else if(color.equals("YELLOW")){
            style = game.getAppController().getYellowLabel();
        } else if(color.equals("GREEN")){
            style = game.getAppController().getGreenLabel();
        } else if(color.equals("BLUE")){
            style = game.getAppController().getBlueLabel();
        } else if(color.equals("PURPLE")){
            style = game.getAppController().getPurpleLabel();
        } else if(color.equals("BROWN")){
            style = game.getAppController().getBrownLabel();
        } else if(color.equals("BLACK")){
            style = game.getAppController().getBlackLabel();
        } else {
            style = game.getAppController().getWhiteLabelAlt();
        }
        statusLabel.setStyle(style);
        String message = game.getUserStatusCache().getTagText(user.id);
        // The status text is shown only on FRIEND rows; an empty status hides the label but keeps
        // the old text.
        if(!message.isEmpty()) {
            statusLabel.setText(message);
            if(userType.equals(USER_TYPE.FRIEND)) statusLabel.setVisible(true);
        } else {
            statusLabel.setVisible(false);
        }
    }

    /**
     * Re-anchors the right-aligned children to the new width; heights and vertical positions are
     * unchanged.
     */
    public void updateWidth(float w){
        setWidth(w);
        pressHighlight.setWidth(w);
        background.setWidth(w);
        addIcon.setX(getWidth() - getHeight() * 0.5f);
        requestIcon.setX(getWidth() - getHeight());
        friendIcon.setX(getWidth() - getHeight() * 0.5f);
        deleteIcon.setX(getWidth() - getHeight());
        answerGroup.setX(getWidth() - answerGroup.getWidth());
        newMessageGroup.setX(w - newMessageGroup.getWidth());
        // The status label stretches up to the new-message marker so the two never overlap.
        statusLabel.setWidth(newMessageGroup.getX() - statusLabel.getX());
    }

    public void setBackgroundVisible(boolean v){
        background.setVisible(v);
    }

    public void setUserName(String name){
        nameLabel.setText(name);
    }
}
