/*
 * Builds one chat row for a message the user sent, right-aligned, as a nine-patch bubble holding
 * text, a downloaded picture, an asset icon or a collectible, according to the message's "kind"
 * field. The constructor reads the JSON fields msg, kind, dtc, id and payload and lays the row
 * out. For images it either reads a cached .cim file on the render thread and calls showImage, or
 * sends a "get_img" request while a spinner turns. Deletion runs through a confirm dialog that
 * sends "delete_msg" with the id kept in the bubble group's name. showImage, resize and dispose
 * share the contentImage, overlay, overlayVisible, longPressed and textures state.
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
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui2.ConfirmCallback;
import com.pelmelin.MainGame;

/**
 * Each instance is one row of the chat list, with the width of the screen; its height is the
 * bubble's height plus one and a half date-label heights, so the date sits above the bubble.
 */
public class RSTChatMyMessage extends Group {

    /**
     * Kept in the type field; the layout below branches on the message's "kind" string, not on
     * this value.
     */
    public enum MESSAGE_TYPE {
        TEXT,
        IMAGE
    }

    /**
     * Read when the field is initialised, so a cell can only be built once the application is
     * running with a MainGame as its listener; otherwise the cast throws.
     */
    MainGame game = (MainGame) Gdx.app.getApplicationListener();

    MESSAGE_TYPE type;

    /**
     * Every field is read with opt* calls, so a missing key gives "" or 0 instead of throwing.
     */
    JSONObject message;

    Label text;
    Image bubble;
    /**
     * The nine-patch's natural size before resizing; the image kind uses 1.5 times this as the
     * placeholder size until the picture arrives.
     */
    float bubbleWidth, bubbleHeight;

    Label dateLabel;

    Group bubbleGroup;
    Image iconImage;

    /**
     * The spinner exists only for the image kind and stays null otherwise, which is why showImage
     * checks it.
     */
    public Image progressImage;
    Image contentImage;

    /**
     * The full-screen view of the picture; it is added to game.overlayStage, not to this row.
     */
    Group overlay;
    Image overlayBackground;
    /**
     * True while the full-screen view is open; resize rebuilds the view for the new size, and
     * dispose keeps the textures alive, only while this is set.
     */
    boolean overlayVisible;
    /**
     * Set by a long press on the picture and cleared by the click that follows it.
     */
    boolean longPressed;
    // the textures this cell loaded; freed by dispose when the chat drops the cell
    List<Texture> textures = new ArrayList<>();

    /**
     * rd and rdPressed are the delete icon's normal and pressed drawables.
     */
    public RSTChatMyMessage(MESSAGE_TYPE type, JSONObject message, TextureRegionDrawable rd, TextureRegionDrawable rdPressed) {
        this.type = type;
        this.message = message;

        text = new Label(message.optString("msg"), game.getAppController().getBlackAltLabel());
        text.setFontScale(game.getSkin().scale*0.19f);
        text.setTouchable(Touchable.disabled);
        // A "present" message keeps its text but uses the ochre style.
        if(message.optString("kind").equals("present")) {
            text.setStyle(game.getAppController().getOchreLabel());
        }
        // Long text is capped at 85% of the screen and wraps; short text keeps its one-line width.
        // For example, on a 1000-wide screen a 900 min width becomes 850, while a 300 pref width
        // stays 300.
        if(text.getMinWidth()>game.getAppController().getScreenWidth()*0.85f){
            text.setWidth(game.getAppController().getScreenWidth()*0.85f);
        } else {
            text.setWidth(text.getPrefWidth());
        }
        text.setWrap(true);
        text.setAlignment(Align.bottomLeft);

        bubble = new Image(game.getAppController().getUiAtlas().createPatch("message_my"));
        bubbleWidth = bubble.getWidth();
        bubbleHeight = bubble.getHeight();
        // The bubble adds 7 plus 1.6% of the screen width to the text width, and 1.3% of the
        // screen width to its wrapped height. On a 1000-wide screen, text 200 wide and 40 high
        // gives a bubble of 223 by 53.
        bubble.setSize(text.getWidth()+7+game.getAppController().getScreenWidth()*0.016f, text.getMinHeight()+game.getAppController().getScreenWidth()*0.013f);
        // An image message discards the text-based size for a placeholder 1.5 times the patch
        // size; showImage replaces it later.
        if(message.optString("kind").equals("image")) {
            bubble.setWidth(bubbleWidth*1.5f);
            bubble.setHeight(bubbleHeight*1.5f);
        }

        // The label spans the whole screen and is bottom-right aligned, so the date lines up with
        // the right-aligned bubble.
        dateLabel = new Label(game.formatDateTime(message.optString("dtc")), game.getAppController().getGrayLabel());
        dateLabel.setFontScale(game.getSkin().scale*0.12f);
        dateLabel.setTouchable(Touchable.disabled);
        dateLabel.setWidth(game.getAppController().getScreenWidth());
        dateLabel.setAlignment(Align.bottomRight);

        bubbleGroup = new Group();
        bubbleGroup.setHeight(bubble.getHeight());
        bubbleGroup.setWidth(bubble.getWidth());
        // The group's origin is moved so its right edge meets the screen edge; resize and the
        // later branches repeat this whenever the width changes.
        bubbleGroup.setPosition(game.getAppController().getScreenWidth() - bubbleGroup.getWidth(), 0);
        // the group's name carries the message id used for deletion
        bubbleGroup.setName(message.optLong("id") + "");

        // The text is inset from the bubble's corner by 0.8% of the screen width on both axes.
        text.setPosition(game.getAppController().getScreenWidth()*0.008f, game.getAppController().getScreenWidth()*0.008f);
        bubbleGroup.addActor(bubble);
        bubbleGroup.addActor(text);

        iconImage = new Image(rd);
        iconImage.setSize(game.getAppController().getPortraitWidth()*0.032f, game.getAppController().getPortraitWidth()*0.032f);
        // The bubble sits at (0,0) in the group, so this centres the delete icon on the bubble's
        // top-left corner.
        iconImage.setPosition(bubble.getX()-iconImage.getWidth()*0.5f,
                bubble.getTop()-iconImage.getHeight()*0.5f);
        // A capture listener, so the icon reacts before its children would; returning true from
        // touchDown makes touchUp arrive and restore the normal drawable.
        iconImage.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                iconImage.setDrawable(rdPressed);

                try {
                    game.getDialogs().showConfirm(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject cr = new JSONObject();
                            try {
                                // The id was written with optLong, but it is parsed as an int: an
                                // id outside int range throws NumberFormatException, which is
                                // printed, and nothing is sent; a message without an id sends 0.
                                cr.put("msg_id", Integer.parseInt(bubbleGroup.getName()));
                                game.getConnection().send("delete_msg", cr);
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
                } catch (Exception ex) {

                }
                // True is returned even when showing the dialog threw, because that exception is
                // swallowed above.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                iconImage.setDrawable(rd);
            }
        });
        bubbleGroup.addActor(iconImage);

        // A long press anywhere in the bubble opens the same confirmation; the actor passed in is
        // the group the listener is attached to, so its name is the message id.
        bubbleGroup.addCaptureListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                try {
                    game.getDialogs().showConfirm(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject cr = new JSONObject();
                            try {
                                // The id here comes from the actor's name rather than from
                                // bubbleGroup directly, with the same int parsing and the same
                                // failure handling as the icon path.
                                cr.put("msg_id", Integer.parseInt(actor.getName()));
                                game.getConnection().send("delete_msg", cr);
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
                } catch (Exception ex) {

                }
                return true;
            }
        });

        // This is the text layout's height; the asset, collectible and image paths each set it
        // again after resizing the bubble group.
        this.setHeight(bubbleGroup.getHeight() + dateLabel.getMinHeight()*1.5f);
        this.setWidth(game.getAppController().getScreenWidth());

        addActor(bubbleGroup);

        if(message.optString("kind").equals("image")) {
            // Records which message id waits for this payload in the chat screen's map.
            game.chatScreen.cellIds.put(message.optString("payload"), message.optLong("id"));

            progressImage = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
            // The spinner is a square 70% of the bubble's width, centred vertically and rotated
            // about its centre. rotateTo of 1200 turns over 1200 seconds gives one turn per
            // second.
            progressImage.setSize(bubble.getWidth()*0.7f, bubble.getWidth()*0.7f);
            progressImage.setPosition(bubble.getX(), bubble.getY()+(bubble.getHeight()-bubble.getWidth()*0.7f)*0.5f);
            bubbleGroup.addActor(progressImage);
            progressImage.setOrigin(progressImage.getWidth()*0.5f, progressImage.getHeight()*0.5f);
            progressImage.addAction(Actions.rotateTo(1200*360, 1200));
            // When hasAvatar reports the payload present, the picture is read from a .cim file
            // named after the payload's hash code, inside the payload's cache directory.
            if(game.getDialogs().hasAvatar(message.optString("payload"), false)) {
                // Deferred to the render thread so that creating the Texture in showImage runs
                // with the GL context, after the constructor has finished building the cell.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        File fe = new File(game.getDialogs().getCacheDir(message.optString("payload")));
                        File ff = new File(fe, message.optString("payload").hashCode() + ".cim");
                        Pixmap pmap = PixmapIO.readCIM(new FileHandle(ff));
                        float imageHeight = pmap.getHeight();
                        float imageWidth = pmap.getWidth();
                        // Wide pictures are scaled to 75% of the screen width, keeping the aspect
                        // ratio. On a 1000-wide screen a 1500x1000 picture becomes 750x500;
                        // narrower pictures keep their pixel size.
                        if (imageWidth > game.getAppController().getScreenWidth() * 0.75f) {
                            imageHeight *= game.getAppController().getScreenWidth() * 0.75f / imageWidth;
                            imageWidth = game.getAppController().getScreenWidth() * 0.75f;
                        }
                        showImage(imageWidth, imageHeight, pmap);
                        // The pixmap can be freed here because showImage has already uploaded it
                        // into a Texture.
                        pmap.dispose();
                    }
                });
            } else {
                // Without a cached copy the picture is requested by its payload id, and the
                // spinner keeps turning; this constructor does not call showImage on this path.
                JSONObject cr = new JSONObject();
                try {
                    cr.put("id", message.optString("payload"));
                    game.getConnection().send("get_img", cr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if(message.optString("kind").equals("asset")) {
            // An asset message hides the text and shows a frame 25% of the screen wide holding the
            // icon of the asset named by payload. If any step throws, for example because the file
            // is missing, the catch shows the text again.
            text.setVisible(false);
            try {
                Image iconAsset = new Image(game.getAppController().getUiAtlas().findRegion("present_chat"));
                iconAsset.setSize(game.getAppController().getScreenWidth()*0.25f,
                        game.getAppController().getScreenWidth()*0.25f);
                // Loaded with mipmaps so the MipMap minification filter set below has levels to
                // sample.
                Texture assetTexture = new Texture(Gdx.files.internal(
                        "data/general_textures/achieves_and_assets/"+message.optString("payload")+
                                "/" + "icon.png"), true);
                textures.add(assetTexture);
                assetTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                contentImage = new Image(assetTexture);
                // The icon takes 70.4% of the frame; it is centred horizontally and bottom-aligned
                // with the frame below.
                contentImage.setSize(iconAsset.getWidth()*0.704f, iconAsset.getHeight()*0.704f);
                // The frame is placed at (4,7), so the extra 15 and 12 leave 4 left and 11 right,
                // and 7 below and 5 above.
                bubbleGroup.setHeight(iconAsset.getHeight()+12);
                bubbleGroup.setWidth(iconAsset.getWidth()+15);
                this.setHeight(bubbleGroup.getHeight() + dateLabel.getMinHeight()*1.5f);
                bubble.setSize(bubbleGroup.getWidth(), bubbleGroup.getHeight());
                iconImage.setPosition(bubble.getX()-iconImage.getWidth()*0.5f,
                        bubble.getTop()-iconImage.getHeight()*0.5f);
                iconAsset.setPosition(4, 7);
                bubbleGroup.addActor(iconAsset);
                contentImage.setPosition(iconAsset.getX()+(iconAsset.getWidth()-contentImage.getWidth())*0.5f,
                        iconAsset.getY());
                bubbleGroup.addActor(contentImage);
                bubbleGroup.setPosition(game.getAppController().getScreenWidth()-bubbleGroup.getWidth(), 0);
                dateLabel.setPosition(0, bubbleGroup.getTop()+dateLabel.getMinHeight()*0.2f);
                // The scroll position is read before invalidate and validate, because the relayout
                // can change the scroll range and move the percentage off exactly 1.
                boolean wasAtTheEnd = (game.chatScreen.messageScroll.getScrollPercentY() == 1);
                game.chatScreen.messageTable.invalidate();
                game.chatScreen.messageScroll.validate();
                if(wasAtTheEnd) {
                    game.chatScreen.messageScroll.setScrollPercentY(1);
                }
                game.chatScreen.messageScroll.invalidate();
            } catch (Exception ex) {
                text.setVisible(true);
            }
        } else if(message.optString("kind").equals("coll_item")) {
            // A collectible's payload is a nested JSON string; a parse error lands in the catch,
            // which prints it and shows the text again.
            text.setVisible(false);
            try {
                Image iconAsset = new Image(game.getAppController().getUiAtlas().findRegion("present_chat"));
                iconAsset.setSize(game.getAppController().getScreenWidth()*0.25f,
                        game.getAppController().getScreenWidth()*0.25f);
                JSONObject payload = new JSONObject(message.optString("payload"));
                Group collectibleGroup = new Group();
                collectibleGroup.setSize(iconAsset.getWidth()*0.704f, iconAsset.getHeight()*0.704f);
                // The group name falls back to the first five characters of coll_id. That fallback
                // is evaluated even when "group" is present, so a coll_id shorter than five
                // characters throws and the text is shown instead. Only the "smile" group draws a
                // picture; any other group leaves the frame empty.
                if(payload.optString("group", payload.optString("coll_id").substring(0, 5)).
                        equals("smile")) {
                    // The item number is padded to two digits: group smile with item 7 gives
                    // smile_07.png, and item 12 gives smile_12.png.
                    String fileName = payload.optString("group", payload.optString("coll_id")
                            .substring(0, 5))+
                            ((payload.optInt("item_id")<10)?"_0":"_")+payload.optInt("item_id");
                    fileName += ".png";
                    Texture smileTexture = new Texture(Gdx.files.internal(
                            "data/general_textures/achieves_and_assets/"+payload.optString("coll_id")+
                                    "/" + fileName), true);
                    textures.add(smileTexture);
                    smileTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    Image smile = new Image(smileTexture);
                    // The picture is scaled to the group's height, keeping its aspect ratio; a
                    // wide picture overflows the group and is centred with a negative x.
                    smile.setSize(collectibleGroup.getHeight()*smile.getWidth()/smile.getHeight(),
                            collectibleGroup.getHeight());
                    smile.setPosition((collectibleGroup.getWidth()-smile.getWidth())*0.5f,
                            (collectibleGroup.getHeight()-smile.getHeight())*0.5f);
                    collectibleGroup.addActor(smile);
                }
                bubbleGroup.setHeight(iconAsset.getHeight()+12);
                bubbleGroup.setWidth(iconAsset.getWidth()+15);
                this.setHeight(bubbleGroup.getHeight() + dateLabel.getMinHeight()*1.5f);
                bubble.setSize(bubbleGroup.getWidth(), bubbleGroup.getHeight());
                iconImage.setPosition(bubble.getX()-iconImage.getWidth()*0.5f,
                        bubble.getTop()-iconImage.getHeight()*0.5f);
                iconAsset.setPosition(4, 7);
                bubbleGroup.addActor(iconAsset);
                collectibleGroup.setPosition(iconAsset.getX()+
                                (iconAsset.getWidth()-collectibleGroup.getWidth())*0.5f,
                        iconAsset.getY());
                bubbleGroup.addActor(collectibleGroup);
                bubbleGroup.setPosition(game.getAppController().getScreenWidth()-bubbleGroup.getWidth(), 0);
                dateLabel.setPosition(0, bubbleGroup.getTop()+dateLabel.getMinHeight()*0.2f);
                boolean wasAtTheEnd = (game.chatScreen.messageScroll.getScrollPercentY() == 1);
                game.chatScreen.messageTable.invalidate();
                game.chatScreen.messageScroll.validate();
                if(wasAtTheEnd) {
                    game.chatScreen.messageScroll.setScrollPercentY(1);
                }
                game.chatScreen.messageScroll.invalidate();
            } catch (Exception ex) {
                ex.printStackTrace();
                text.setVisible(true);
            }
        }

        // The date is placed after every branch has settled the bubble group's height, 20% of a
        // label height above its top.
        dateLabel.setPosition(0, bubbleGroup.getTop()+dateLabel.getMinHeight()*0.2f);
        // The date label and the row are named after the message id so the chat screen can find
        // them.
        dateLabel.setName("date"+message.optLong("id"));

        this.setName("cell"+message.optLong("id"));
        addActor(dateLabel);
    }

    /**
     * Re-aligns the row to a new width w. If the full-screen view is open, it is discarded and
     * rebuilt at w by h, because its size and picture fit were fixed when it was created.
     */
    public void resize(float w, float h) {
        bubbleGroup.setPosition(w - bubbleGroup.getWidth(), 0);
        setWidth(w);

        dateLabel.setWidth(w);
        dateLabel.setPosition(0, bubbleGroup.getTop()+dateLabel.getMinHeight()*0.2f);
        if(overlayVisible) {
            overlay.remove();
            overlay = new Group();

            overlay.setSize(w, h);

            overlayBackground = new Image(game.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
            overlayBackground.setSize(overlay.getWidth(), overlay.getHeight());
            overlay.addActor(overlayBackground);

            Image imgCopy = new Image(contentImage.getDrawable());
            float imageHeight = h*0.9f;
            // The picture first takes 90% of h, then shrinks to 90% of w if it is too wide. With w
            // 800, h 600 and a 400x200 drawable: height 540, width 1080 > 720, so it becomes
            // 720x360.
            float imageWidth = imgCopy.getWidth()*(imageHeight/imgCopy.getHeight());

            if(imageWidth>w*0.9f) {
                imageHeight = imageHeight*(w*0.9f/imageWidth);
                imageWidth = w*0.9f;
            }

            // Any click on the view, including on the picture, closes it and clears
            // overlayVisible.
            overlay.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    overlayVisible = false;
                    overlay.remove();
                }
            });

            imgCopy.setSize(imageWidth, imageHeight);
            imgCopy.setPosition((overlay.getWidth()-imageWidth)*0.5f, (overlay.getHeight()-imageHeight)*0.5f);
            overlay.addActor(imgCopy);
            game.overlayStage.addActor(overlay);
        }
    }

    /**
     * Frees the textures the cell loaded. While its full-screen view is open that view still shows
     * the picture, so they are kept.
     */
    public void dispose() {
        if (!overlayVisible) {
            for (Texture texture : textures) {
                texture.dispose();
            }
        }
    }

    /**
     * Swaps the spinner for the picture held by pmap; imageWidth and imageHeight are the bubble's
     * outer size, and the picture is inset by 15 and 12 to fit inside it.
     */
    public void showImage(float imageWidth, float imageHeight, Pixmap pmap) {
        if(progressImage!=null) {
            progressImage.clearActions();
            progressImage.remove();
        }

        Texture t = new Texture(pmap);
        textures.add(t);
        // Linear filtering without mipmaps, unlike the asset icons, because this texture is built
        // from a pixmap without mip levels.
        t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        contentImage = new Image(t);
        contentImage.setHeight(imageHeight-12);
        contentImage.setWidth(imageWidth-15);
        contentImage.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // a click that ends a long press does not open the full-screen view
                if(!longPressed) {
                    // Opens a view the size of the screen, with a dimmed background and a copy of
                    // the picture that shares the same drawable, so this cell's texture must stay
                    // alive while the view is open.
                    overlayVisible = true;
                    overlay = new Group();

                    overlay.setSize(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());

                    overlayBackground = new Image(game.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
                    overlayBackground.setSize(overlay.getWidth(), overlay.getHeight());
                    overlay.addActor(overlayBackground);

                    Image imgCopy = new Image(contentImage.getDrawable());
                    // Fitting works as in resize. On a 1000x2000 screen a 735x488 picture first
                    // gets height 1800 and width about 2711, then is capped at 900 wide and about
                    // 598 high.
                    float imageHeight = game.getAppController().getScreenHeight()*0.9f;
                    float imageWidth = imgCopy.getWidth()*(imageHeight/imgCopy.getHeight());

                    if(imageWidth>game.getAppController().getScreenWidth()*0.9f) {
                        imageHeight = imageHeight*(game.getAppController().getScreenWidth()*0.9f/imageWidth);
                        imageWidth = game.getAppController().getScreenWidth()*0.9f;
                    }

                    overlay.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            overlayVisible = false;
                            overlay.remove();
                        }
                    });

                    imgCopy.setSize(imageWidth, imageHeight);
                    imgCopy.setPosition((overlay.getWidth()-imageWidth)*0.5f, (overlay.getHeight()-imageHeight)*0.5f);
                    overlay.addActor(imgCopy);
                    game.overlayStage.addActor(overlay);
                } else {
                    longPressed = false;
                }
            }
        });
        // A capture listener on the picture, so the flag is set before the click listener sees the
        // release that ends the long press.
        contentImage.addCaptureListener(new ActorGestureListener(){
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                longPressed = true;
                return true;
            }
        });

        this.setHeight(imageHeight+dateLabel.getMinHeight()*1.5f);

        // Unlike the other kinds, the bubble takes the full given size, and the picture at (4,7)
        // sits inside it.
        bubbleGroup.setHeight(imageHeight);
        bubbleGroup.setWidth(imageWidth);

        bubble.setSize(imageWidth, imageHeight);
        iconImage.setPosition(bubble.getX()-iconImage.getWidth()*0.5f,
                bubble.getTop()-iconImage.getHeight()*0.5f);

        contentImage.setPosition(4, 7);
        bubbleGroup.addActor(contentImage);
        // Re-aligned because the width has just changed; the date and row height then follow the
        // new group height.
        bubbleGroup.setPosition(game.getAppController().getScreenWidth()-bubbleGroup.getWidth(), 0);
        dateLabel.setPosition(0, bubbleGroup.getTop()+dateLabel.getMinHeight()*0.2f);
        this.setHeight(bubbleGroup.getHeight() + dateLabel.getMinHeight()*1.5f);

        // keep the chat scrolled to the bottom if it was there before the relayout
        boolean wasAtTheEnd = (game.chatScreen.messageScroll.getScrollPercentY() == 1);
        game.chatScreen.messageTable.invalidate();
        game.chatScreen.messageScroll.validate();
        if(wasAtTheEnd) {
            game.chatScreen.messageScroll.setScrollPercentY(1);
        }
        game.chatScreen.messageScroll.invalidate();
    }
}
