/*
 * Builds one row that shows an asset (smile, collection smile, shirt or frame) with an icon, a
 * name, a description, and a price or choose button on the right. The constructor picks a mode
 * from from_user_id. If it differs from the connected user's id, the row offers the asset as a
 * gift or, for collection smiles, opens the collection; otherwise it shows the player's own buy,
 * choose or chosen status. That status is kept in the state field, derived from bit masks in the
 * connection's assets and assetsSelected data, and the touch listeners read it at tap time. Taps
 * send server messages but do not change the row; refreshState recomputes the status later, and
 * layoutWidth moves the right-hand controls when the width changes.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;
import com.pelmelin.uicontrollers.AssetsController;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import app.model.AssetInfo;
import app.ui2.AchievementPopup;
import app.ui2.ConfirmCallback;
import app.ui2.ScaledLabel;
import app.ui2.SmileyPicker;
import app.ui2.SmileyPicker2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link Group} that represents position for visualizing asset (like shirt, frame, etc) info
 */
public class RSTAssetPosition extends Group {
    MainGame game;
    AssetInfo asset_info;
    AssetsController.ASSET_TYPE asset_type;
    /**
     * Full-row background, shown only while a touch that began right of the icon is held.
     */
    Image highlight;
    public Image delimiter;
    Image icon;
    Image progress;
    Image shop_button;
    ScaledLabel count_label;
    Image coin_icon;
    Label price_label;
    ScaledLabel name_label;
    ScaledLabel description_label;
    /**
     * Current status of the row. The constructor sets it after attaching the icon listener, which
     * reads it only when tapped; refreshState and setState change it later.
     */
    ASSET_STATE state;
    /**
     * Choose-button drawables for own-assets mode: av_dr marks an owned asset, and sel_dr marks
     * the chosen one and also serves as the pressed look. Both are created only in that mode.
     */
    Drawable av_dr;
    Drawable sel_dr;

    /**
     * from_user_id selects the mode. When coll is not null, its key count fills count_label and it
     * is passed to the smiley pickers.
     */
    public RSTAssetPosition (AssetInfo asset_info, AssetsController.ASSET_TYPE asset_type, final long from_user_id, final JSONObject coll){
        super();
        // The running application listener is the game instance, and every screen, atlas and the
        // connection below are reached through it.
        game = (MainGame)Gdx.app.getApplicationListener();

        this.asset_info = asset_info;
        this.asset_type = asset_type;

        // The trailing multiply and divide by the portrait width cancel, so the height is 0.1 ×
        // portrait width × 1.7778. With a portrait width of 720 the row is 128 high, and every
        // child below is sized from this height.
        setSize(game.getAppController().getScreenWidth(),
                0.1f * ((MainGame)Gdx.app.getApplicationListener()).getAppController().getPortraitWidth() * 1.77777777778f *((MainGame)Gdx.app.getApplicationListener()).getAppController().getPortraitWidth() / (((MainGame)Gdx.app.getApplicationListener()).getAppController().getPortraitWidth()*1.0f));

        highlight = new Image(game.getAppController().getBackgroundDrawable());
        highlight.setSize(getWidth(), getHeight());
        highlight.setVisible(false);
        addActor(highlight);

        // Stretched to the row width at y 0; layoutWidth widens it again.
        delimiter = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        delimiter.setWidth(getWidth());
        addActor(delimiter);

        // Hidden at first and shown only if the asset's own icon texture loads below. Its square
        // bounds leave 5% of the row height as a margin on each side.
        icon = new Image(game.getAppController().getGameAtlas().findRegion("win_pts_100_small"));
        icon.setBounds(getHeight() * 0.05f, getHeight() * 0.05f, getHeight() * 0.9f, getHeight() * 0.9f);
        icon.setVisible(false);
        try {
            // Loads the icon with mipmaps from a folder named by the asset id. Any exception, such
            // as a missing file, is swallowed and leaves the icon hidden, so the spinner stays in
            // its place.
            Texture icon_tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + asset_info.id + "/icon.png"), true);
            icon_tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            TextureRegionDrawable texture_regiondrawable = new TextureRegionDrawable(new TextureRegion(icon_tex));
            icon.setDrawable(texture_regiondrawable);
            icon.setVisible(true);
        }catch (Exception ex) {

        }
        // A tap on the icon opens a detail view chosen by asset type. Any other type does nothing,
        // and the listener returns true so it claims the touch.
        icon.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (asset_type.equals(AssetsController.ASSET_TYPE.SMILE)){
                    // The picker is 0.9 of the portrait width high, keeps a 256:308
                    // width-to-height ratio and is centred on screen. With a portrait width of 720
                    // it is 648 high and about 538.6 wide.
                    game.assetsScreen.topPanel = new SmileyPicker2((game.getAppController().getScreenWidth() - game.getAppController().getPortraitWidth() * 0.9f * 256f /308f) * 0.5f,
                            (game.getAppController().getScreenHeight() - game.getAppController().getPortraitWidth() * 0.9f) * 0.5f,
                            game.getAppController().getPortraitWidth() * 0.9f * 256f /308f, game.getAppController().getPortraitWidth() * 0.9f, asset_info.id, false);
                    game.overlayStage.addActor(game.assetsScreen.topPanel);
                } else if (asset_type.equals(AssetsController.ASSET_TYPE.COLL_SMILE)){
                    game.assetsScreen.bottomPanel = new SmileyPicker((game.getAppController().getScreenWidth() - game.getAppController().getPortraitWidth() * 0.9f * 256f /308f) * 0.5f,
                            (game.getAppController().getScreenHeight() - game.getAppController().getPortraitWidth() * 0.9f) * 0.5f,
                            game.getAppController().getPortraitWidth() * 0.9f * 256f /308f, game.getAppController().getPortraitWidth() * 0.9f, asset_info.id, coll, state.equals(ASSET_STATE.GIFT_COLLECTION) ? from_user_id:game.getConnection().userId);
                    game.overlayStage.addActor(game.assetsScreen.bottomPanel);
                } else if (asset_type.equals(AssetsController.ASSET_TYPE.SHIRT)) {
                    // Centred like the pickers, but at 0.7 of the portrait width.
                    game.assetsScreen.sidePanel = new AchievementPopup((game.getAppController().getScreenWidth() - game.getAppController().getPortraitWidth() * 0.7f * 256f /308f) * 0.5f,
                            (game.getAppController().getScreenHeight() - game.getAppController().getPortraitWidth() * 0.7f) * 0.5f,
                            game.getAppController().getPortraitWidth() * 0.7f * 256f /308f, game.getAppController().getPortraitWidth() * 0.7f, asset_info.id);
                    game.overlayStage.addActor(game.assetsScreen.sidePanel);
                } else if (asset_type.equals(AssetsController.ASSET_TYPE.FRAME)) {
//                    frame preview
                    game.getAppController().getProfileDialog().hideActions();
                    // For the player's own row, the shared profile dialog is filled locally from
                    // connection data. For another user's row, the dialog is shown and that user's
                    // info is requested from the server instead.
                    if (from_user_id == game.getConnection().userId) {
                        game.getAppController().getProfileDialog().toFriendsLabel.setVisible(false);
                        game.getAppController().getProfileDialog().setUserName(game.getConnection().userName);
                        game.getAppController().getProfileDialog().setAvatar(game.getAppController().getFrameImage());
//          Badge
                        game.getAppController().getProfileDialog().setAvatarSlot(game.createBadge(game.getConnection().points, game.getAppController().getProfileDialog().avatarImage));
//          Frame
                        try {
                            // highlightAvatarA gets the previewed frame and highlightAvatarB gets
                            // the frame currently set on the connection. Either load may fail
                            // silently, which leaves that image as it was.
                            Texture icon_tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + asset_info.id + "/frame.png"), true);
                            icon_tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            TextureRegionDrawable texture_regiondrawable = new TextureRegionDrawable(new TextureRegion(icon_tex));
                            game.getAppController().getProfileDialog().highlightAvatarA.setDrawable(texture_regiondrawable);
                            game.getAppController().getProfileDialog().highlightAvatarA.setVisible(true);
                        }catch (Exception ex){}
//          Selected frame
                        try {
                            Texture icon_tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + game.getConnection().frame + "/frame.png"), true);
                            icon_tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            TextureRegionDrawable texture_regiondrawable = new TextureRegionDrawable(new TextureRegion(icon_tex));
                            game.getAppController().getProfileDialog().highlightAvatarB.setDrawable(texture_regiondrawable);
                            game.getAppController().getProfileDialog().highlightAvatarB.setVisible(true);
                        }catch (Exception ex){}
                        game.getAppController().getProfileDialog().setStats(game.getConnection().winsSeason,
                                game.getConnection().pointsWinSeason,
                                game.getConnection().scoreSeason,
                                game.getConnection().wins,
                                game.getConnection().pointsWin,
                                game.getConnection().score);

                        // Despite its name, this array collects the ids of owned smiles, shirts
                        // and frames in one list, passed as the second argument to
                        // populateAchievements.
                        JSONArray smiles = new JSONArray();
                        // An exception in any of these loops skips the remaining categories but
                        // keeps the ids already collected.
                        try {
                            if (game.getAssetsController().data.has("smile")) {
                                JSONArray iter = game.getAssetsController().data.optJSONArray("smile");
                                if (iter.length() > 0) {
                                    // Each loop starts at index 1, so entry 0 of a catalogue array
                                    // is never listed. An entry counts as owned when all bits of
                                    // its mask are set in the int at its index in
                                    // connection.assets: mask 4 against value 6 gives 4 and is
                                    // owned, against 3 gives 0 and is not. optInt yields 0 for a
                                    // missing index, so only a zero mask matches there.
                                    for (int k = 1; k < iter.length(); k++) {
                                        if ((iter.optJSONObject(k).optInt("mask") & game.getConnection().assets.optInt(iter.optJSONObject(k).optInt("index"))) == iter.optJSONObject(k).optInt("mask")) {
                                            smiles.put(iter.optJSONObject(k).optString("id"));
                                        }
                                    }
                                }
                            }
                            if (game.getAssetsController().data.has("shirt")){
                                JSONArray iter = game.getAssetsController().data.optJSONArray("shirt");
                                if (iter.length() > 0) {
                                    for (int k=1; k < iter.length(); k++) {
                                        if ((iter.optJSONObject(k).optInt("mask") & game.getConnection().assets.optInt(iter.optJSONObject(k).optInt("index")))
                                                == iter.optJSONObject(k).optInt("mask")) {
                                            smiles.put(iter.optJSONObject(k).optString("id"));
                                        }
                                    }
                                }
                            }
                            if (game.getAssetsController().data.has("frame")){
                                JSONArray iter = game.getAssetsController().data.optJSONArray("frame");
                                if (iter.length() > 0) {
                                    for (int k=1; k < iter.length(); k++) {
                                        if ((iter.optJSONObject(k).optInt("mask") & game.getConnection().assets.optInt(iter.optJSONObject(k).optInt("index")))
                                                == iter.optJSONObject(k).optInt("mask")) {
                                            smiles.put(iter.optJSONObject(k).optString("id"));
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex){}

                        // Achievements use the same mask rule against connection.achievements,
                        // again starting from entry 1.
                        JSONArray items = new JSONArray();
                        try {
                            if (game.achievementsJson.has("items")) {
                                JSONArray iter = game.achievementsJson.optJSONArray("items");
                                if (iter.length() > 0) {
                                    for (int k = 1; k < iter.length(); k++) {
                                        if ((iter.optJSONObject(k).optInt("mask") & game.getConnection().achievements.optInt(iter.optJSONObject(k).optInt("index")))
                                                == iter.optJSONObject(k).optInt("mask")) {
                                            items.put(iter.optJSONObject(k).optString("id"));
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex){}

                        game.getAppController().getProfileDialog().populateAchievements(items, smiles, null);

                        // Both time strings are parsed with the same date-time pattern. The crown
                        // shows only when serverTimeString is later than serverTime; a parse error
                        // prints its trace and leaves the crown's visibility unchanged.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            if (df.parse(game.getConnection().serverTimeString).after(df.parse(game.getConnection().serverTime))) {
                                game.getAppController().getProfileDialog().crownImage.setVisible(true);
                            } else {
                                game.getAppController().getProfileDialog().crownImage.setVisible(false);
                            }
                        } catch (ParseException ex){
                            ex.printStackTrace();
                        }

                        // Added only after all fields are set, so the dialog appears already
                        // filled.
                        game.overlayStage.addActor(game.getAppController().getProfileDialog());
                    } else {
                        // giftScreen.title receives the asset id before the request goes out. The
                        // dialog is shown at once, and get_user_info is sent for from_user_id.
                        game.giftScreen.title = asset_info.id;
                        game.overlayStage.addActor(game.getAppController().getProfileDialog());
                        JSONObject data = new JSONObject();
                        try {
                            data.put("id", from_user_id);
                            game.getConnection().send("get_user_info", data);
                        } catch (JSONException e) {e.printStackTrace();}
                    }
                }
                return true;
            }
        });
        addActor(icon);
        // Spinner centred over the icon: an offset of 0.35 and a size of 0.3 of the icon leave
        // 0.35 on the far side.
        progress = new Image(game.getAppController().getGameAtlas().findRegion("progress"));
        progress.setBounds(icon.getX() + icon.getWidth() * 0.35f, icon.getY() + icon.getHeight() * 0.35f, icon.getWidth() * 0.3f, icon.getHeight() * 0.3f);
        addActor(progress);
        progress.setOrigin(progress.getWidth() * 0.5f, progress.getHeight() * 0.5f);
        // 432000 degrees over 1200 seconds is 1200 turns, one turn per second for twenty minutes.
        progress.addAction(Actions.rotateTo(360f * 12 * 100, 1200f));
        // The spinner stays visible only when the icon texture failed to load.
        if (icon.isVisible()) {
            progress.setVisible(false);
        }
        progress.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Tapping the visible spinner shows a localized toast.
                if (progress.isVisible()) {
                    game.getDialogs().showToast(game.getLocalizer().translate("Update Poker"), false);
                }
                return true;
            }
        });
        shop_button = new Image(game.getAppController().getUiAtlas().findRegion("button_shop"));
        // Square button 0.4 of the row height, vertically centred, with its right edge 0.2 of the
        // height from the row's right edge.
        shop_button.setBounds(getWidth() - getHeight() * 0.6f, getHeight() * 0.3f, getHeight() * 0.4f, getHeight() * 0.4f);
        addActor(shop_button);
        // Shows the number of keys in the collection, or empty text when coll is null. It has the
        // same bounds as the shop button, so visibility decides which one shows.
        count_label = new ScaledLabel(coll != null ? "" + coll.keySet().size() : "",
                game.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled,
                getHeight() * 0.4f, getHeight() * 0.4f, Align.center, getWidth() - getHeight() * 0.6f, getHeight() * 0.3f);
        addActor(count_label);

        coin_icon = new Image(game.getAppController().getGameAtlas().findRegion("coin"));
        coin_icon.setBounds(shop_button.getX() - getHeight() * 0.8f, getHeight() * 0.1f, getHeight() * 0.8f, getHeight() * 0.8f);
        addActor(coin_icon);

        // The Label constructor sizes the label to the four-character text, and that width places
        // it left of the coin. Later prices are applied with setText, which does not move it.
        price_label = new Label("0000", game.getAppController().getWhiteLabelAlt());
        price_label.setFontScale(0.8f);
        price_label.setAlignment(Align.right);
        price_label.setPosition(coin_icon.getX() - price_label.getWidth(), (getHeight() - price_label.getHeight()) * 0.5f);
        addActor(price_label);

        // The name fills the space between the icon and the price, in the upper part of the row
        // above 0.6 of its height.
        name_label = new ScaledLabel(asset_info.name, game.getAppController().getWhiteLabel(),
                game.getAppController().getBadgeScale(), Touchable.disabled,
                price_label.getX() - icon.getRight(), getHeight() * 0.4f, Align.left, icon.getRight(), getHeight() * 0.6f);
        // If the name does not fit, the font shrinks by the width ratio; for example, 200
        // available against 300 needed gives ×0.667. If the text then drops below 14 high, it is
        // scaled back up to 14 and ellipsis cuts off the overflow instead.
        if (name_label.getMinWidth() > name_label.getWidth()) {
            name_label.setFontScale(name_label.getFontScaleX() * (name_label.getWidth() / name_label.getMinWidth()));
            if (name_label.getMinHeight() < 14f) {
                name_label.setFontScale(name_label.getFontScaleX() * (14f / name_label.getMinHeight()));
                name_label.setEllipsis(true);
            }
        }
        addActor(name_label);

        // The description gets the width left after the shop button, coin, price text and icon. It
        // wraps inside the lower 60% of the row.
        description_label = new ScaledLabel(asset_info.description, game.getAppController().getWhiteLabelAlt(),
                0.09f, Touchable.disabled,
                getWidth() - shop_button.getWidth() - coin_icon.getWidth() - price_label.getMinWidth() - icon.getRight(), getHeight() * 0.6f, Align.left, icon.getRight(), 0f);
        description_label.setWrap(true);
        addActor(description_label);
        // Gift mode: the row shows an asset for another user, whose id is from_user_id.
        if (from_user_id != game.getConnection().userId){
            // A collection row has no price. It shows the key count, and a tap right of the icon
            // opens the owner's collection in the reward screen's popup slot.
            if (asset_type.equals(AssetsController.ASSET_TYPE.COLL_SMILE)){
                state = ASSET_STATE.GIFT_COLLECTION;
                coin_icon.setVisible(false);
                price_label.setVisible(false);
                count_label.setVisible(true);
                shop_button.setVisible(false);
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (x > icon.getRight()) {
                            game.rewardScreen.resultPopup = new SmileyPicker((game.getAppController().getScreenWidth() - game.getAppController().getPortraitWidth() * 0.9f * 256f /308f) * 0.5f,
                                    (game.getAppController().getScreenHeight() - game.getAppController().getPortraitWidth() * 0.9f) * 0.5f,
                                    game.getAppController().getPortraitWidth() * 0.9f * 256f /308f, game.getAppController().getPortraitWidth() * 0.9f, asset_info.id, coll, from_user_id);
                            game.overlayStage.addActor(game.rewardScreen.resultPopup);
                        }
                    }
                });
            } else {
                // Any other asset is offered as a gift at its price. Confirming sends gift_asset
                // with the recipient and asset id; cancelling does nothing.
                price_label.setText(game.formatThousands("" + asset_info.price));
                state = ASSET_STATE.AVAILABLE_FOR_GIFT;
                // The highlight appears only for touches right of the icon. touchDown returns
                // true, so this capture listener also gets the matching touchUp, which hides the
                // highlight.
                addCaptureListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        if (x > icon.getRight()) {
                            highlight.setVisible(true);
                        }
                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        highlight.setVisible(false);
                    }
                });
                addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        if (x > icon.getRight()) {
                            game.getDialogs().showConfirm(new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("to_id", from_user_id);
                                        data.put("asset_id", asset_info.id);
                                        game.getConnection().send("gift_asset", data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            }, game.getLocalizer().translate("Send a gift") + " " + asset_info.name + "?", game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                        }
                    }
                });
            }
        } else {
            // Own mode: the state is decided in order (price, then ownership, then selection), and
            // each later check overrides the earlier one, so a chosen asset ends as SELECTED.
            if (asset_info.price <= 0) {
                coin_icon.setVisible(false);
                price_label.setVisible(false);
                shop_button.setVisible(false);
                state = ASSET_STATE.NOT_AVAILABLE;
            } else {
                price_label.setText(game.formatThousands("" + asset_info.price));
                count_label.setVisible(false);
                state = ASSET_STATE.NOT_PURCHASED;
            }
            // Both drawables are created before the mask checks, because those checks and the
            // listeners swap them on the shop button.
            av_dr = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_choise"));
            sel_dr = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_choise_press"));
            // Owned when every bit of the asset's mask is set in the int at its index, the same
            // test as in the frame preview.
            if ((asset_info.mask & game.getConnection().assets.optInt(asset_info.index)) == asset_info.mask) {
                coin_icon.setVisible(false);
                price_label.setVisible(false);
                count_label.setVisible(false);
                shop_button.setDrawable(av_dr);
                shop_button.setVisible(true);
                state = ASSET_STATE.AVAILABLE;
            }
            if ((asset_info.mask & game.getConnection().assetsSelected.optInt(asset_info.index)) == asset_info.mask) {
                coin_icon.setVisible(false);
                price_label.setVisible(false);
                count_label.setVisible(false);
                shop_button.setDrawable(sel_dr);
                shop_button.setVisible(true);
                state = ASSET_STATE.SELECTED;
            }
            // While pressed, an AVAILABLE row shows the chosen look and restores the owned look on
            // release. Other states only toggle the highlight.
            addCaptureListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (x > icon.getRight()) {
                        highlight.setVisible(true);
                        if (state.equals(ASSET_STATE.AVAILABLE)) {
                            shop_button.setDrawable(sel_dr);
                        }
                    }
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    highlight.setVisible(false);
                    if (state.equals(ASSET_STATE.AVAILABLE)) {
                        shop_button.setDrawable(av_dr);
                    }
                }
            });
            // AVAILABLE sends asset_select at once; NOT_PURCHASED asks for confirmation before
            // sending buy_asset; taps in SELECTED or NOT_AVAILABLE do nothing. The row shows the
            // outcome only after refreshState runs on new connection data.
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (x > icon.getRight()){
                        if (state.equals(ASSET_STATE.AVAILABLE)){
                            try {
                                JSONObject data = new JSONObject();
                                data.put("id", asset_info.id);
                                game.getConnection().send("asset_select", data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (state.equals(ASSET_STATE.NOT_PURCHASED)){
                            game.getDialogs().showConfirm(new ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                    try {
                                        JSONObject data = new JSONObject();
                                        data.put("id", asset_info.id);
                                        game.getConnection().send("buy_asset", data);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            }, game.getLocalizer().translate("Buy") + " " + asset_info.name + "?", game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Repeats the constructor's ownership and selection mask checks against current connection
     * data, checking selection last so it wins. Gift-collection rows are skipped. It can only move
     * state to AVAILABLE or SELECTED; when neither mask matches, state and visuals stay as they
     * were.
     */
    public void refreshState(){
        if (!state.equals(ASSET_STATE.GIFT_COLLECTION)) {
            if ((asset_info.mask & game.getConnection().assets.optInt(asset_info.index)) == asset_info.mask) {
                coin_icon.setVisible(false);
                price_label.setVisible(false);
                count_label.setVisible(false);
                shop_button.setDrawable(av_dr);
                shop_button.setVisible(true);
                state = ASSET_STATE.AVAILABLE;
            }
            if ((asset_info.mask & game.getConnection().assetsSelected.optInt(asset_info.index)) == asset_info.mask) {
                coin_icon.setVisible(false);
                price_label.setVisible(false);
                count_label.setVisible(false);
                shop_button.setDrawable(sel_dr);
                shop_button.setVisible(true);
                state = ASSET_STATE.SELECTED;
            }
        }
    }

    /**
     * Re-lays the row for a new width, changing only x positions and widths. The shop button sits
     * 1.5 of its width from the right edge (0.6 of the row height), the coin 1.125 of its own
     * width further left (0.9 of the height), and the price against the coin. The labels are then
     * resized from those positions.
     */
    public void layoutWidth(float width) {
        setWidth(width);
        highlight.setWidth(width);
        delimiter.setWidth(width);
        shop_button.setX(width - shop_button.getWidth()*1.5f);
        coin_icon.setX(shop_button.getX() - coin_icon.getWidth()*1.125f);
        price_label.setX(coin_icon.getX() - price_label.getWidth());

        name_label.setWidth(price_label.getX() - icon.getRight());
        // Same shrink rule as the constructor, but applied to the current scale, so each call that
        // still finds the name too wide shrinks it further.
        if (name_label.getMinWidth() > name_label.getWidth()) {
            name_label.setFontScale(name_label.getFontScaleX() * (name_label.getWidth() / name_label.getMinWidth()));
            if (name_label.getMinHeight() < 14f) {
                name_label.setFontScale(name_label.getFontScaleX() * (14f / name_label.getMinHeight()));
                name_label.setEllipsis(true);
            }
        }

        // Like the constructor, this subtracts the price label's minimum width rather than its
        // width.
        description_label.setWidth(width - shop_button.getWidth() - coin_icon.getWidth() - price_label.getMinWidth() - icon.getRight());
    }

    /**
     * NOT_PURCHASED and NOT_AVAILABLE are own-mode rows with a price above zero or at most zero.
     * AVAILABLE means owned and SELECTED means owned and chosen; AVAILABLE_FOR_GIFT and
     * GIFT_COLLECTION are the two gift modes.
     */
    public enum ASSET_STATE {
        NOT_PURCHASED, NOT_AVAILABLE, AVAILABLE, SELECTED, AVAILABLE_FOR_GIFT, GIFT_COLLECTION,
    }

    /**
     * Only assigns the field: the price, count and button visuals are not updated, but the
     * listeners read the new value on their next touch.
     */
    public void setState(ASSET_STATE state){
        this.state = state;
    }

}
