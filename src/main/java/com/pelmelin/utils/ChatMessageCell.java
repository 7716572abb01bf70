/*
 * Builds one chat row for a single message as a scene2d group: an avatar column on the left, a
 * content bubble beside it and a date label above both. The constructor reads the message JSON and
 * the sender, sizes the bubble to the text, and chooses an avatar from the game's avatar cache,
 * polling the cache when the image has not arrived yet. It then replaces the text with a gift
 * picture for "asset" and "coll_item" kinds, or with a spinner for "image". An image message later
 * reaches showImage, either from the local cache through a posted runnable or after the server is
 * asked with "get_img". showImage builds the preview, the full-screen viewer and the download
 * button. The longPressed flag, the overlayOpen flag and the textures list are shared across the
 * listeners, resize and dispose.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RotateToAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.model.UserInfo;
import app.ui2.ConfirmCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageCell extends Group {

    /**
     * Every cell reaches the controller, skin, connection and screens through this reference; the
     * cast fails when the application listener is not a MainGame.
     */
    MainGame game = (MainGame) Gdx.app.getApplicationListener();

    /**
     * Set only for "image" messages and removed again by showImage; null for every other kind.
     */
    public Image progressIcon;

    RSTChatMyMessage.MESSAGE_TYPE messageType;

    JSONObject message;
    UserInfo sender;

    Label dateLabel;

    Label messageLabel;
    Image bubble;

    /**
     * The nine-patch image's own size before it is resized; it is read only to give "image"
     * bubbles a placeholder of 1.5 times this size.
     */
    float bubbleBaseWidth;
    float bubbleBaseHeight;

    Group contentGroup;
    Image deleteIcon;
    Group avatarGroup;

    Image avatarFrame;
    Image avatarImage;
    /**
     * Created only when neither avatar key is cached yet; its task clears the timer once one of
     * them is found.
     */
    Timer avatarTimer;
    Group levelBadge;
    Image crownIcon;

    Image streakIcon;
    Image primaryFrame;
    Image secondaryFrame;

    Image previewImage;
    // the textures this cell loaded; freed by dispose when the chat drops the cell
    List<Texture> textures = new ArrayList<>();
    /**
     * Set by a long press on a preview and consumed by the click that follows the release, so that
     * a long press does not also open the assets screen or the viewer.
     */
    boolean longPressed;

    Group overlayGroup;
    Image overlayImage;
    /**
     * True while the full-screen viewer built in showImage is on the overlay stage; resize
     * rebuilds the viewer at the new size, and dispose keeps the textures loaded while this is
     * set.
     */
    boolean overlayOpen;

    Button downloadButton;

    /**
     * deleteUp and deleteDown are the delete icon's normal and pressed drawables; deleteDown is
     * shown from touch-down until touch-up.
     */
    public ChatMessageCell(RSTChatMyMessage.MESSAGE_TYPE type, JSONObject message, UserInfo sender, TextureRegionDrawable deleteUp, final TextureRegionDrawable deleteDown) {
        this.messageType = type;
        this.message = message;
        this.sender = sender;

        // optString returns an empty string for a missing key, so a message without "msg" gets an
        // empty label rather than failing.
        messageLabel = new Label(message.optString("msg"), game.getAppController().getBlackAltLabel());
        messageLabel.setFontScale(game.getSkin().scale * 0.19f);
        messageLabel.setTouchable(Touchable.disabled);
        if (message.optString("kind").equals("present")) {
            messageLabel.setStyle(game.getAppController().getOchreLabel());
        }
        // Caps the label at 75% of the screen width. With a 1000-wide screen, text whose minimum
        // width is 900 gets width 750 and wraps; shorter text keeps its preferred width.
        if (messageLabel.getMinWidth() > game.getAppController().getScreenWidth() * 0.75f)
            messageLabel.setWidth(game.getAppController().getScreenWidth() * 0.75f);
        else
            messageLabel.setWidth(messageLabel.getPrefWidth());
        messageLabel.setWrap(true);
        messageLabel.setAlignment(Align.bottomLeft);

        bubble = new Image(game.getAppController().getUiAtlas().createPatch("message_white"));
        bubbleBaseWidth = bubble.getWidth();
        bubbleBaseHeight = bubble.getHeight();
        // Pads the bubble around the label. On a 1000-wide screen a 300-wide label gives 300 + 7 +
        // 16 = 323 wide, and its minimum height plus 13 tall.
        bubble.setSize(messageLabel.getWidth() + 7f + game.getAppController().getScreenWidth() * 0.016f,
                messageLabel.getMinHeight() + game.getAppController().getScreenWidth() * 0.013f);
        // Image messages get a fixed placeholder size here; showImage later resizes the bubble to
        // the real picture.
        if (message.optString("kind").equals("image")) {
            bubble.setWidth(bubbleBaseWidth * 1.5f);
            bubble.setHeight(bubbleBaseHeight * 1.5f);
        }
        dateLabel = new Label(game.formatDateTime(message.optString("dtc")), game.getAppController().getGrayLabel());
        dateLabel.setFontScale(game.getSkin().scale * 0.12f);
        dateLabel.setTouchable(Touchable.disabled);
        dateLabel.setWidth(game.getAppController().getScreenWidth());
        dateLabel.setAlignment(Align.bottomLeft);

        avatarGroup = new Group();
        // The avatar area is a square 7.65% of the portrait width. The frame is inset 8.75% on
        // each side with 82.5% size, so 8.75 + 82.5 + 8.75 = 100 and it sits centred.
        avatarGroup.setSize(game.getAppController().getPortraitWidth() * 0.0765f, game.getAppController().getPortraitWidth() * 0.0765f);

        avatarFrame = new Image(game.getAppController().getUiAtlas().findRegion("ava_frame"));
        avatarFrame.setBounds( avatarGroup.getWidth() * 0.0875f, avatarGroup.getHeight() * 0.0875f,
                avatarGroup.getWidth() * 0.825f,
                avatarGroup.getHeight() * 0.825f);

        // A capture listener fires before any child's listeners, so a touch anywhere on the
        // avatar, badge or frames opens the sender's profile dialog and sends "get_user_info".
        // Returning true keeps the touch for this listener.
        avatarGroup.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.getAppController().getProfileDialog().showUserOptions(sender.id, sender);
                game.overlayStage.addActor(game.getAppController().getProfileDialog());
                JSONObject message = new JSONObject();
                try {
                    message.put("id", sender.id);
                    game.getConnection().send("get_user_info", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // The message's own avatar key wins, and the sender's key is used directly only when the
        // message has none. When either key is non-empty and not the text "null" but uncached, an
        // empty image is shown and polled. For example, a message with an uncached key and a
        // sender with a cached one takes the polling branch; the first tick then finds the
        // sender's key.
        if (game.getAvatarCache().contains(message.optString("avatar"), true)) {
            avatarImage = new Image(game.getAvatarCache().get(message.optString("avatar"), true).getDrawable());
        } else if (game.getAvatarCache().contains(sender.avatar, true) && message.optString("avatar").isEmpty()) {
            avatarImage = new Image(game.getAvatarCache().get(sender.avatar, true).getDrawable());
        } else if ((!message.optString("avatar").isEmpty() && !message.optString("avatar").equals("null")) || (!sender.avatar.isEmpty() && !sender.avatar.equals("null"))) {
            avatarImage = new Image();
            // scheduleTask with delay 0 and interval 0.1 repeats every tenth of a second until
            // clear() is called. requestRendering makes the new drawable show even when rendering
            // is not continuous.
            avatarTimer = new Timer();
            avatarTimer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (game.getAvatarCache().contains(message.optString("avatar"), true)) {
                        avatarImage.setDrawable(game.getAvatarCache().get(message.optString("avatar"), true).getDrawable());
                        avatarTimer.clear();
                        Gdx.graphics.requestRendering();
                    }
                    else if (game.getAvatarCache().contains(sender.avatar, true)) {
                        avatarImage.setDrawable(game.getAvatarCache().get(sender.avatar, true).getDrawable());
                        avatarTimer.clear();
                        Gdx.graphics.requestRendering();
                    }
                }
            }, 0, 0.1f);
        } else {
            avatarImage = new Image(game.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        }
        avatarImage.setSize(avatarFrame.getWidth(), avatarFrame.getHeight());

        contentGroup = new Group();
        contentGroup.setHeight(bubble.getHeight());
        contentGroup.setWidth(bubble.getWidth());
        contentGroup.setPosition(game.getAppController().getScreenWidth() - contentGroup.getWidth(), 0);
        // The content group carries the message id as its name; both delete paths parse it back
        // with Integer.parseInt. An id outside int range throws NumberFormatException there, which
        // is printed and no request is sent.
        contentGroup.setName("" + message.optLong("id"));

        messageLabel.setPosition(game.getAppController().getScreenWidth() * 0.008f + 7f, game.getAppController().getScreenWidth() * 0.008f);
        contentGroup.addActor(bubble);
        contentGroup.addActor(messageLabel);
        //Delete button
        deleteIcon = new Image(deleteUp);
        deleteIcon.setSize(game.getAppController().getPortraitWidth() * 0.032f, game.getAppController().getPortraitWidth() * 0.032f);
        // Centres the delete icon on the bubble's top-right corner, half of it outside the bubble.
        // The same placement is repeated wherever the bubble is resized.
        deleteIcon.setPosition(bubble.getRight() - deleteIcon.getWidth() * 0.5f, bubble.getTop() - deleteIcon.getHeight() * 0.5f);
        // Touch-down shows the pressed drawable and opens a confirmation; only Yes sends
        // "delete_msg" with the parsed id. Exceptions from showConfirm are swallowed, so the touch
        // is still consumed.
        deleteIcon.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                deleteIcon.setDrawable(deleteDown);

                try {
                    game.getDialogs().showConfirm(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject message = new JSONObject();
                            try {
                                message.put("msg_id", Integer.parseInt(contentGroup.getName()));
                                game.getConnection().send("delete_msg", message);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, game.getLocalizer().translate("Delete message?"), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                } catch (Exception ignored) {
                }

                return true;
            }

            // touchUp reaches this listener only because touchDown returned true; it restores the
            // normal drawable whether or not the dialog was confirmed.
            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                deleteIcon.setDrawable(deleteUp);
            }
        });

        contentGroup.addActor(deleteIcon);
        // A long press anywhere on the bubble opens the same delete confirmation. The actor
        // argument is the listener's actor, the content group, so its name supplies the id.
        // showImage relies on this being the group's first capture listener.
        contentGroup.addCaptureListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                try {
                    game.getDialogs().showConfirm(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject message = new JSONObject();
                            try {
                                message.put("msg_id", Integer.parseInt(actor.getName()));
                                game.getConnection().send("delete_msg", message);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, game.getLocalizer().translate("Delete message?"), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                } catch (Exception ignored) {
                }

                return true;
            }
        });
        //Align vertical base of the content group
        if (contentGroup.getHeight() > avatarGroup.getHeight()) {
            // The row is the taller of content and avatar plus 1.5 date-label heights, with the
            // date 0.2 heights above that element. Content 80, avatar 60 and date 20 give height
            // 110 and date y 84.
            setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
            dateLabel.setPosition(0, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        } else {
            setHeight(avatarGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
            dateLabel.setPosition(0, avatarGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        }
        setWidth(game.getAppController().getScreenWidth());
        addActor(contentGroup);
        // The date label and the cell get names of the form date<id> and cell<id>, which
        // Group.findActor can look up.
        dateLabel.setName("date" + message.optLong("id"));
        addActor(dateLabel);

        // Puts the avatar's top 0.2 date heights below the date, which is the same level as the
        // top of the taller element. In the example above its y is 84 − 60 − 4 = 20, so its top is
        // 80, level with the content.
        avatarGroup.setPosition(game.getAppController().getPortraitWidth() * 0.0063f, dateLabel.getY() - avatarGroup.getHeight() - dateLabel.getMinHeight() * 0.2f);

        avatarImage.setPosition(avatarFrame.getX(), avatarFrame.getY());

        // The streak icon is added before the avatar image, so it is drawn behind it; children
        // added later (badge, crown, frame, the two texture frames) are drawn on top in that
        // order.
        streakIcon = new Image(game.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        streakIcon.setSize(avatarImage.getWidth() * 0.8f, avatarImage.getWidth() * 0.8f);
        streakIcon.setPosition(avatarImage.getRight() - streakIcon.getWidth() * 0.64453125f, avatarImage.getTop() - streakIcon.getHeight() * 0.64453125f);
        streakIcon.setVisible(false);
        avatarGroup.addActor(streakIcon);

        updateStreakIcon(sender.pwDays);

        avatarGroup.addActor(avatarImage);

        // The level badge sits inside the avatar's top-right corner, offset by 1.2 times its own
        // size, and is hidden when the score is negative.
        levelBadge = game.createBadge(sender.score, avatarImage);
        levelBadge.setPosition((avatarImage.getX() + avatarImage.getWidth()) - (levelBadge.getWidth() * 1.2f), (avatarImage.getY() + avatarImage.getHeight()) - (levelBadge.getHeight() * 1.2f));

        if (sender.score < 0)
            levelBadge.setVisible(false);

        avatarGroup.addActor(levelBadge);

        crownIcon = new Image(game.getAppController().getUiAtlas().findRegion("crown_small"));
        crownIcon.setBounds(levelBadge.getX(), avatarFrame.getTop(), levelBadge.getWidth(), levelBadge.getWidth());
        crownIcon.setVisible(false);
        if (!sender.premiumUntil.isEmpty() && game.isAfterServerTime(sender.premiumUntil)) {
            crownIcon.setVisible(true);
        }

        avatarGroup.addActor(crownIcon);
        avatarGroup.addActor(avatarFrame);

        // The frame texture is mipmapped and loaded from a folder named by sender.frame. A missing
        // file makes the Texture constructor throw, and the throw is swallowed, so primaryFrame
        // stays null and nothing is added to textures.
        try {
            Texture primFrameTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + sender.frame + "/frame.png"), true);
            textures.add(primFrameTexture);
            primFrameTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            primaryFrame = new Image(primFrameTexture);
            primaryFrame.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());

            avatarGroup.addActor(primaryFrame);
        } catch (Exception ignore) {

        }

        // Same as the primary frame, but the folder is named by sender.achieve; both frames cover
        // the whole avatar square.
        try {
            Texture secFrameTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + sender.achieve + "/frame.png"), true);
            textures.add(secFrameTexture);
            secFrameTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            secondaryFrame = new Image(secFrameTexture);
            secondaryFrame.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());

            avatarGroup.addActor(secondaryFrame);
        } catch (Exception ignore) {

        }

        addActor(avatarGroup);

        // Content starts right of the avatar; for tall content it stays at y 0 and the avatar
        // aligns to its top.
        contentGroup.setPosition(avatarGroup.getRight(), 0);
        //Align short content with the top of the avatar
        if (contentGroup.getHeight() <= avatarGroup.getHeight()) {
            // Here the avatar is at y 0 and its top is the row's reference. With avatar height 60,
            // crown height 12 and content 40, the content y is 60 − 12 − 40 = 8, so its top sits
            // one crown height below the avatar's top.
            contentGroup.setY(avatarGroup.getTop() - crownIcon.getHeight() - contentGroup.getHeight());
        }
        addActor(contentGroup);

        // The payload is mapped to this message id in the chat screen's cellIds. The spinner is
        // 70% of the bubble width and turns 360 × 1200 degrees over 1200 seconds, one turn per
        // second, until showImage removes it.
        if (message.optString("kind").equals("image")) {
            game.chatScreen.cellIds.put(message.optString("payload"), message.optLong("id"));
            progressIcon = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
            progressIcon.setSize(bubble.getWidth() * 0.7f, bubble.getWidth() * 0.7f);
            progressIcon.setPosition(bubble.getX() + 11f, bubble.getY() + (bubble.getHeight() - bubble.getWidth() * 0.7f) * 0.5f);
            contentGroup.addActor(progressIcon);
            progressIcon.setOrigin(progressIcon.getWidth() * 0.5f, progressIcon.getHeight() * 0.5f);
            RotateToAction action = Actions.rotateTo(360f * 1200f, 1200f);
            progressIcon.addAction(action);

            // A cached image is read on the render thread in the next frame from
            // <cacheDir>/<payload hashCode>.cim. The temporary texture serves only to read the
            // size and is freed; the pixmap goes on to showImage, which makes its own texture.
            if (game.getDialogs().hasAvatar(message.optString("payload"), false)) {

                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        File dir = new File(game.getDialogs().getCacheDir(message.optString("payload")));
                        File file = new File(dir, String.valueOf(message.optString("payload").hashCode()) + ".cim");
                        Pixmap pixmap = PixmapIO.readCIM(new FileHandle(file));
                        Texture texture = new Texture(pixmap);

                        float textureHeight = texture.getHeight();
                        float textureWidth = texture.getWidth();

                        // Scales wide images down to 75% of the screen width, keeping the aspect
                        // ratio. A 1200×800 image on a 1000-wide screen becomes 750×500.
                        if (textureWidth > game.getAppController().getScreenWidth() * 0.75f) {
                            textureHeight = textureHeight * (game.getAppController().getScreenWidth() * 0.75f / textureWidth);
                            textureWidth = game.getAppController().getScreenWidth() * 0.75f;
                        }
                        texture.dispose();
                        showImage(textureWidth, textureHeight, pixmap, message.optString("payload"));
                    }
                });
            } else {
                // Otherwise the server is asked for the image with the payload as id.
                JSONObject data = new JSONObject();
                try {
                    data.put("id", message.optString("payload"));
                    game.getConnection().send("get_img", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (message.optString("kind").equals("asset")) {
            messageLabel.setVisible(false);
            try {
                Image background = new Image(game.getAppController().getUiAtlas().findRegion("present_chat"));
                background.setSize(game.getAppController().getScreenWidth() * 0.25f, game.getAppController().getScreenWidth() * 0.25f);
                Texture icon = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + message.optString("payload") + "/icon.png"), true);
                textures.add(icon);
                icon.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                previewImage = new Image(icon);
                previewImage.setSize(background.getWidth() * 0.704f, background.getHeight() * 0.704f);
                // Unless a long press just happened, a click opens the assets screen with tabOpen
                // set. When the chat has unread messages it also sends "msg_readed" with the
                // friend's id and clears hasUnread. After a long press the click only clears the
                // flag.
                previewImage.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (!longPressed) {
                            if (game.chatScreen.hasUnread) {
                                JSONObject message = new JSONObject();
                                try {
                                    message.put("id", game.chatScreen.friend.id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                game.assetsScreen.tabOpen = true;
                                game.setScreen(game.assetsScreen);
                                game.getConnection().send("msg_readed", message);
                                game.chatScreen.hasUnread = false;
                            } else {
                                game.assetsScreen.tabOpen = true;
                                game.setScreen(game.assetsScreen);
                            }
                        } else {
                            longPressed = false;
                        }
                    }
                });

                // The long press only sets the flag; the click listener above turns the following
                // click into a no-op.
                previewImage.addCaptureListener(new ActorGestureListener() {
                    @Override
                    public boolean longPress(Actor actor, float x, float y) {
                        longPressed = true;
                        return true;
                    }
                });

                // The content becomes the background plus 15 wide and 11 tall, and the background
                // sits at (12, 6), leaving margins of 3 on the right and 5 on top. The bubble,
                // delete icon, row height, date and avatar are then re-laid to match.
                contentGroup.setHeight(background.getHeight() + 11f);
                contentGroup.setWidth(background.getWidth() + 15f);

                setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
                bubble.setSize(contentGroup.getWidth(), contentGroup.getHeight());
                deleteIcon.setPosition(bubble.getRight() - deleteIcon.getWidth() * 0.5f, bubble.getTop() - deleteIcon.getHeight() * 0.5f);

                background.setPosition(12, 6);
                contentGroup.addActor(background);
                previewImage.setPosition(background.getX() + (background.getWidth() - previewImage.getWidth()) * 0.5f, background.getY());
                contentGroup.addActor(previewImage);

                contentGroup.setPosition(avatarGroup.getRight(), 0);
                dateLabel.setPosition(0, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
                avatarGroup.setPosition(game.getAppController().getPortraitWidth() * 0.0063f, dateLabel.getY() - avatarGroup.getHeight() - dateLabel.getMinHeight() * 0.2f);

                // Only an exact scroll percentage of 1 counts as being at the bottom. The table is
                // invalidated and the scroll pane validated so the new row height is laid out,
                // then the pane is put back at the bottom; a user scrolled higher keeps their
                // position.
                boolean scrollAtBottom = game.chatScreen.messageScroll.getScrollPercentY() == 1f;
                game.chatScreen.messageTable.invalidate();
                game.chatScreen.messageScroll.validate();

                if (scrollAtBottom) {
                    game.chatScreen.messageScroll.setScrollPercentY(1f);
                }

                game.chatScreen.messageScroll.invalidate();
            } catch (Exception e) {
                messageLabel.setVisible(true);
            }

        } else if (message.optString("kind").equals("coll_item")) {
            messageLabel.setVisible(false);

            try {
                Image background = new Image(game.getAppController().getUiAtlas().findRegion("present_chat"));
                background.setSize(game.getAppController().getScreenWidth() * 0.25f, game.getAppController().getScreenWidth() * 0.25f);

                // The payload is itself a JSON string; an unparsable payload throws JSONException
                // and the catch shows the text label instead.
                JSONObject itemObject = new JSONObject(message.optString("payload"));

                Group itemGroup = new Group();
                itemGroup.setSize(background.getWidth() * 0.704f, background.getHeight() * 0.704f);

                // The group comes from "group", falling back to the first five characters of
                // "coll_id". The substring is evaluated even when "group" exists, so a coll_id
                // shorter than five characters throws and the text label is shown. Only the
                // "smile" group draws a picture; other groups leave itemGroup empty but still
                // clickable.
                if (itemObject.optString("group", itemObject.optString("coll_id").substring(0, 5)).equals("smile")) {
                    // Item numbers below 10 get a leading zero: item 3 gives smile_03.png and item
                    // 12 gives smile_12.png, read from the coll_id folder.
                    String file = itemObject.optString("group", itemObject.optString("coll_id").substring(0, 5)) + (itemObject.optInt("item_id") < 10 ? "_0" : "_") + itemObject.optInt("item_id") + ".png";

                    Texture itemTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + itemObject.optString("coll_id") + "/" + file), true);
                    textures.add(itemTexture);
                    itemTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    Image smile = new Image(itemTexture);
                    // The Image starts at the texture's size, so this scales it to the group's
                    // height while keeping the aspect ratio, and the next line centres it.
                    smile.setSize(itemGroup.getHeight() * smile.getWidth() / smile.getHeight(), itemGroup.getHeight());
                    smile.setPosition((itemGroup.getWidth() - smile.getWidth()) * 0.5f, (itemGroup.getHeight() - smile.getHeight()) * 0.5f);
                    itemGroup.addActor(smile);
                }

                // Same click and long-press handling as the "asset" preview, attached to the item
                // group.
                itemGroup.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (!longPressed) {
                            if (game.chatScreen.hasUnread) {
                                JSONObject message = new JSONObject();
                                try {
                                    message.put("id", game.chatScreen.friend.id);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                game.assetsScreen.tabOpen = true;
                                game.setScreen(game.assetsScreen);
                                game.getConnection().send("msg_readed", message);
                                game.chatScreen.hasUnread = false;
                            } else {
                                game.assetsScreen.tabOpen = true;
                                game.setScreen(game.assetsScreen);
                            }
                        } else {
                            longPressed = false;
                        }
                    }
                });

                itemGroup.addCaptureListener(new ActorGestureListener() {
                    @Override
                    public boolean longPress(Actor actor, float x, float y) {
                        longPressed = true;
                        return true;
                    }
                });

                // Same layout as the "asset" branch: the content is the background plus margins,
                // followed by the bubble, delete icon, row height, date, avatar and scroll
                // handling.
                contentGroup.setHeight(background.getHeight() + 11f);
                contentGroup.setWidth(background.getWidth() + 15f);

                setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
                bubble.setSize(contentGroup.getWidth(), contentGroup.getHeight());
                deleteIcon.setPosition(bubble.getRight() - deleteIcon.getWidth() * 0.5f, bubble.getTop() - deleteIcon.getHeight() * 0.5f);

                background.setPosition(12, 6);
                contentGroup.addActor(background);
                itemGroup.setPosition(background.getX() + (background.getWidth() - itemGroup.getWidth()) * 0.5f, background.getY());
                contentGroup.addActor(itemGroup);

                contentGroup.setPosition(avatarGroup.getRight(), 0);
                dateLabel.setPosition(0, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
                avatarGroup.setPosition(game.getAppController().getPortraitWidth() * 0.0063f, dateLabel.getY() - avatarGroup.getHeight() - dateLabel.getMinHeight() * 0.2f);

                boolean scrollAtBottom = game.chatScreen.messageScroll.getScrollPercentY() == 1f;
                game.chatScreen.messageTable.invalidate();
                game.chatScreen.messageScroll.validate();

                if (scrollAtBottom) {
                    game.chatScreen.messageScroll.setScrollPercentY(1f);
                }

                game.chatScreen.messageScroll.invalidate();
            } catch (Exception e) {
                messageLabel.setVisible(true);
            }

        }

        // Named last so the name is set on every path, including the ones where a try block above
        // failed.
        setName("cell" + message.optLong("id"));
    }

    /**
     * Re-lays the row for a new screen size. The avatar is placed from the date label's current y,
     * then the content x, the widths and the date position are updated. While the viewer is open
     * it is removed and rebuilt at width × height.
     */
    public void resize(float width, float height) {
        avatarGroup.setPosition(game.getAppController().getPortraitWidth() * 0.0063f, dateLabel.getY() - avatarGroup.getHeight() - dateLabel.getMinHeight() * 0.2f);
        contentGroup.setX(avatarGroup.getRight());
        setWidth(width);
        dateLabel.setWidth(width);

        if (contentGroup.getHeight() > avatarGroup.getHeight()) {
            dateLabel.setPosition(0, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        } else {
            dateLabel.setPosition(0, avatarGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        }
        // overlayOpen is set only by the preview's click in showImage, so previewImage is non-null
        // whenever this branch runs.
        if (overlayOpen) {
            overlayGroup.remove();

            overlayGroup = new Group();
            overlayGroup.setSize(width, height);

            overlayImage = new Image(game.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
            overlayImage.setSize(overlayGroup.getWidth(), overlayGroup.getHeight());
            overlayGroup.addActor(overlayImage);

            Image fullImage = new Image(previewImage.getDrawable());
            // Fits the picture to 90% of the height, then shrinks it if it is wider than 90% of
            // the width. A 400×200 drawable on 1000×600 first becomes 1080×540, which is over 900,
            // so it ends at 900×450.
            float imageHeight = height * 0.9f;
            float imageWidth = fullImage.getWidth() * (imageHeight / fullImage.getHeight());
            if (imageWidth > width * 0.9f) {
                imageHeight = imageHeight * ((width * 0.9f) / imageWidth);
                imageWidth = width * 0.9f;
            }

            // Any click on the viewer, background or picture, closes it and clears overlayOpen, so
            // dispose may free the textures again.
            overlayGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    overlayOpen = false;
                    overlayGroup.remove();
                }
            });

            fullImage.setSize(imageWidth, imageHeight);
            fullImage.setPosition((overlayGroup.getWidth() - fullImage.getWidth()) * 0.5f, (overlayGroup.getHeight() - fullImage.getHeight()) * 0.5f);
            overlayGroup.addActor(fullImage);

            game.overlayStage.addActor(overlayGroup);
        }
    }

    /**
     * Frees the textures the cell loaded. While its full-screen view is open that view still shows
     * the image, so they are kept.
     */
    public void dispose() {
        if (!overlayOpen) {
            for (Texture texture : textures) {
                texture.dispose();
            }
        }
    }

    /**
     * textureWidth and textureHeight are the content size, already capped at 75% of the screen
     * width. The pixmap is kept by the download button's listener, so it must still be valid
     * whenever that button can be clicked.
     */
    public void showImage(float textureWidth, float textureHeight, final Pixmap pixmap, final String payload) {
        if (progressIcon != null) {
            progressIcon.clearActions();
            progressIcon.remove();
        }
        Texture texture = new Texture(pixmap);
        textures.add(texture);
        // Linear filtering only, because this texture is built from a pixmap without mipmaps.
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        previewImage = new Image(texture);
        // The preview is 15 narrower and 11 shorter than the content and sits at (12, 6), leaving
        // margins of 3 on the right and 5 on top, like the gift layouts.
        previewImage.setHeight(textureHeight - 11f);
        previewImage.setWidth(textureWidth - 15f);
        // A click that does not follow a long press opens a full-screen viewer on the overlay
        // stage with a dimming background. It uses the same 90% fit as resize, computed from the
        // current screen size.
        previewImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!longPressed) {
                    overlayOpen = true;
                    overlayGroup = new Group();
                    overlayGroup.setSize(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());

                    overlayImage = new Image(game.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
                    overlayImage.setSize(overlayGroup.getWidth(), overlayGroup.getHeight());
                    overlayGroup.addActor(overlayImage);

                    Image fullImage = new Image(previewImage.getDrawable());
                    float imageHeight = game.getAppController().getScreenHeight() * 0.9f;
                    float imageWidth = fullImage.getWidth() * (imageHeight / fullImage.getHeight());

                    if (imageWidth > game.getAppController().getScreenWidth() * 0.9f) {
                        imageHeight = imageHeight * ((game.getAppController().getScreenWidth() * 0.9f) / imageWidth);
                        imageWidth = game.getAppController().getScreenWidth() * 0.9f;
                    }

                    overlayGroup.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            overlayOpen = false;
                            overlayGroup.remove();
                        }
                    });

                    fullImage.setSize(imageWidth, imageHeight);
                    fullImage.setPosition((overlayGroup.getWidth() - fullImage.getWidth()) * 0.5f, (overlayGroup.getHeight() - fullImage.getHeight()) * 0.5f);
                    overlayGroup.addActor(fullImage);

                    game.overlayStage.addActor(overlayGroup);
                } else {
                    longPressed = false;
                }
            }
        });

        previewImage.addCaptureListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                // Setting the flag makes the click that arrives on release a no-op before the
                // delete confirmation is shown.
                longPressed = true;
                // Forwards the long press to the content group's first capture listener, so a long
                // press on an image preview opens the same delete confirmation as one on the cell.
                // This relies on that listener being the ActorGestureListener added to the content
                // group; adding another capture listener to that group first would make this cast
                // fail or call the wrong listener.
                return ((ActorGestureListener) contentGroup.getCaptureListeners().first()).longPress(contentGroup, x, y);
            }
        });

        // The row, content and bubble take the picture's size; the delete icon, date and avatar
        // are then re-laid in the same order as in the constructor.
        setHeight(textureHeight + dateLabel.getMinHeight() * 1.5f);
        contentGroup.setHeight(textureHeight);
        contentGroup.setWidth(textureWidth);

        bubble.setSize(textureWidth, textureHeight);
        deleteIcon.setPosition(bubble.getRight() - deleteIcon.getWidth() * 0.5f, bubble.getTop() - deleteIcon.getHeight() * 0.5f);

        previewImage.setPosition(12, 6);
        contentGroup.addActor(previewImage);
        contentGroup.setPosition(avatarGroup.getRight(), 0);
        dateLabel.setPosition(0, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        avatarGroup.setPosition(game.getAppController().getPortraitWidth() * 0.0063f, dateLabel.getY() - avatarGroup.getHeight() - dateLabel.getMinHeight() * 0.2f);

        // The download button is a square 80% of the avatar's width, indented 10% and placed
        // directly below the avatar. A click passes the payload and the retained pixmap to
        // putAvatar.
        downloadButton = new Button(new Button.ButtonStyle(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("download_up")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("download_dw")), null));
        downloadButton.setBounds(avatarGroup.getX() + avatarGroup.getWidth() * 0.1f,
                avatarGroup.getY() - avatarGroup.getWidth() * 0.8f,
                avatarGroup.getWidth() * 0.8f,
                avatarGroup.getWidth() * 0.8f);
        downloadButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.getDialogs().putAvatar(payload, pixmap, false, true);
            }
        });
        addActor(downloadButton);
        setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);

        // Keeps the chat pinned to the bottom when it already was there, since the row just
        // changed height after the picture arrived.
        boolean scrollAtBottom = game.chatScreen.messageScroll.getScrollPercentY() == 1f;
        game.chatScreen.messageTable.invalidate();
        game.chatScreen.messageScroll.validate();

        if (scrollAtBottom) {
            game.chatScreen.messageScroll.setScrollPercentY(1f);
        }

        game.chatScreen.messageScroll.invalidate();
    }

    /**
     * Picks the streak icon by value: below 7 it is hidden, 7–13 uses pw_light_7_, 14–20
     * pw_light_14_, 21–27 pw_light_21_, and 28 or more pw_light_28_. For example, 15 shows
     * pw_light_14_. Each call replaces the drawable, so a new count can be passed at any time.
     */
    public void updateStreakIcon(int value) {
        if (value < 7)
            streakIcon.setVisible(false);
        else {
            if (value < 14) {
                streakIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_7_")));
            } else if (value < 21) {
                streakIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_14_")));
            } else if (value < 28) {
                streakIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_21_")));
            } else {
                streakIcon.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("pw_light_28_")));
            }

            streakIcon.setVisible(true);
        }
    }

}
