/*
 * Builds one row of an achievement list as a scene2d group. The row holds an icon loaded from the
 * achievement's folder, a name, a description and a choice button. The button's look and the row's
 * opacity follow the player's achievement bitmasks on the connection. The constructor sizes every
 * child from a row height of one tenth of the screen. It then derives the state the same way
 * updateState does, so updateState can run again after those bitmasks change. Tapping the icon
 * fills and shows the shared profile dialog with the current player's data. Tapping to the right
 * of the icon on an available row sends an achieve_select message.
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
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui2.ScaledLabel;

import com.pelmelin.MainGame;
import app.model.AchieveData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSTAchievePosition extends Group {

    /**
     * Taken from the running application listener in the constructor; the cast fails if that
     * listener is not a MainGame.
     */
    MainGame game;

    AchieveData achieve;

    /**
     * Full-size background added before the other children so it draws behind them; shown only
     * while a touch right of the icon is held.
     */
    Image highlight;

    public Image delimiter, icon, progress, choiceButton;

    ScaledLabel nameLabel, descriptionLabel;

    Drawable normalDrawable, pressedDrawable;

    // Frame textures most recently placed in the profile dialog by any row.
    private static Texture frameTextureA, frameTextureB;

    ACHIEVE_STATE state;

    /**
     * NOT_AVAILABLE hides the choice button and dims the row to half alpha, AVAILABLE shows the
     * button with the normal drawable, and SELECTED shows it pressed.
     */
    enum ACHIEVE_STATE {
        NOT_AVAILABLE,
        AVAILABLE,
        SELECTED
    }

    public RSTAchievePosition(AchieveData achieve, long index) {
        game = (MainGame) Gdx.app.getApplicationListener();
        this.achieve = achieve;
        // The row spans the full screen width and is one tenth of the screen height; a
        // 1000-pixel-tall screen gives a 100-pixel row, and every child below is sized from that
        // height.
        setSize(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() * 0.1f);

        highlight = new Image(game.getAppController().getBackgroundDrawable());
        highlight.setSize(getWidth(), getHeight());
        highlight.setVisible(false);
        addActor(highlight);

        delimiter = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        delimiter.setWidth(getWidth());
        addActor(delimiter);

        icon = new Image(game.getAppController().getGameAtlas().findRegion("win_pts_100_small"));
        // With a 100-pixel row the icon is a 90-pixel square inset 5 pixels from the bottom-left,
        // so it sits vertically centred.
        icon.setBounds(getHeight() * 0.05f, getHeight() * 0.05f, getHeight() * 0.9f, getHeight() * 0.9f);
        icon.setVisible(false);
        try {
            // The true argument requests mipmaps, which the MipMap minification filter set next
            // relies on. Any failure, such as no icon file for this id, is swallowed and the icon
            // stays hidden, which later leaves the spinner visible.
            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + achieve.id + "/icon.png"), true);
            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            TextureRegion region = new TextureRegion(texture);
            icon.setDrawable(new TextureRegionDrawable(region));
            icon.setVisible(true);
        } catch (Exception e) {
        }
        // A capture listener, so it runs in the capture phase before the row's own listeners
        // handle the touch.
        icon.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                game.getAppController().getProfileDialog().hideActions();
                game.getAppController().getProfileDialog().progressImage.setVisible(false);
                game.getAppController().getProfileDialog().setUserName(game.getConnection().userName);
                game.getAppController().getProfileDialog().setAvatar(game.getAppController().getFrameImage());
                // The badge is built for the current user's id around the dialog's own avatar
                // image.
                game.getAppController().getProfileDialog().setAvatarSlot(game.createBadge(game.getConnection().userId, game.getAppController().getProfileDialog().avatarImage));

                try {
                    // Frame A comes from the achievement stored on the connection, frame B from
                    // this row's achievement. Each new texture disposes and replaces the one held
                    // in the shared static field, so one texture per slot stays loaded across all
                    // rows. If loading fails, the slot keeps its previous drawable and visibility.
                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + game.getConnection().achieve + "/frame.png"), true);
                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    TextureRegion region = new TextureRegion(texture);
                    game.getAppController().getProfileDialog().highlightAvatarA.setDrawable(new TextureRegionDrawable(region));
                    game.getAppController().getProfileDialog().highlightAvatarA.setVisible(true);
                    if (frameTextureA != null) frameTextureA.dispose();
                    frameTextureA = texture;
                } catch (Exception ignore) {
                }
                try {
                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + achieve.id + "/frame.png"), true);
                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    TextureRegion region = new TextureRegion(texture);
                    game.getAppController().getProfileDialog().highlightAvatarB.setDrawable(new TextureRegionDrawable(region));
                    game.getAppController().getProfileDialog().highlightAvatarB.setVisible(true);
                    if (frameTextureB != null) frameTextureB.dispose();
                    frameTextureB = texture;
                } catch (Exception ignore) {
                }

                // Season totals come first, then all-time totals, each in wins, win points, score
                // order.
                game.getAppController().getProfileDialog().setStats(
                        game.getConnection().winsSeason, game.getConnection().pointsWinSeason, game.getConnection().scoreSeason,
                        game.getConnection().wins, game.getConnection().pointsWin, game.getConnection().score);

                // Gathers ids of owned entries from the smile, shirt and frame lists into one
                // array, skipping entry 0 of each list. An entry is owned when every bit of its
                // mask is set in the assets value at its index: mask 6 with value 7 gives 6 & 7 =
                // 6, owned, while value 5 gives 4, not owned.
                JSONArray smiles = new JSONArray();
                // An exception anywhere, such as a missing entry object, abandons the remaining
                // lists but keeps the ids already added.
                try {
                    if (game.getAssetsController().data.has("smile")) {
                        JSONArray smile = game.getAssetsController().data.optJSONArray("smile");
                        if (smile.length() > 0) {
                            for (int i = 1; i < smile.length(); i++) {
                                if ((smile.optJSONObject(i).optInt("mask") & game.getConnection().assets.optInt(smile.optJSONObject(i).optInt("index")))
                                        == smile.optJSONObject(i).optInt("mask")) {
                                    smiles.put(smile.optJSONObject(i).optString("id"));
                                }
                            }
                        }
                    }
                    if (game.getAssetsController().data.has("shirt")) {
                        JSONArray shirt = game.getAssetsController().data.optJSONArray("shirt");
                        if (shirt.length() > 0) {
                            for (int i = 1; i < shirt.length(); i++) {
                                if ((shirt.optJSONObject(i).optInt("mask") & game.getConnection().assets.optInt(shirt.optJSONObject(i).optInt("index")))
                                        == shirt.optJSONObject(i).optInt("mask")) {
                                    smiles.put(shirt.optJSONObject(i).optString("id"));
                                }
                            }
                        }
                    }
                    if (game.getAssetsController().data.has("frame")) {
                        JSONArray frame = game.getAssetsController().data.optJSONArray("frame");
                        if (frame.length() > 0) {
                            for (int i = 1; i < frame.length(); i++) {
                                if ((frame.optJSONObject(i).optInt("mask") & game.getConnection().assets.optInt(frame.optJSONObject(i).optInt("index")))
                                        == frame.optJSONObject(i).optInt("mask")) {
                                    smiles.put(frame.optJSONObject(i).optString("id"));
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {
                }

                // Applies the same mask test to the achievementsJson items against the
                // connection's achievements values, giving the ids of earned achievements.
                JSONArray items = new JSONArray();
                try {
                    if (game.achievementsJson.has("items")) {
                        JSONArray smile = game.achievementsJson.optJSONArray("items");
                        if (smile.length() > 0) {
                            for (int i = 1; i < smile.length(); i++) {
                                if ((smile.optJSONObject(i).optInt("mask") & game.getConnection().achievements.optInt(smile.optJSONObject(i).optInt("index")))
                                        == smile.optJSONObject(i).optInt("mask")) {
                                    items.put(smile.optJSONObject(i).optString("id"));
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {
                }

                game.getAppController().getProfileDialog().populateAchievements(items, smiles, null);

                // Both strings are parsed with this zone-less pattern. The crown shows only when
                // serverTimeString is strictly later than serverTime. A parse failure logs the
                // trace and leaves the crown as it was.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date date1 = sdf.parse(game.getConnection().serverTimeString);
                    Date date2 = sdf.parse(game.getConnection().serverTime);
                    if (date1.after(date2))
                        game.getAppController().getProfileDialog().crownImage.setVisible(true);
                    else game.getAppController().getProfileDialog().crownImage.setVisible(false);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Adding the dialog to the overlay stage is what makes it appear; returning true
                // claims the touch.
                game.overlayStage.addActor(game.getAppController().getProfileDialog());
                return true;
            }
        });
        addActor(icon);

        progress = new Image(game.getAppController().getGameAtlas().findRegion("progress"));
        // The spinner is centred on the icon at 30% of its size: a 90-pixel icon gives a 27-pixel
        // spinner offset 31.5 pixels, leaving 31.5 on each side.
        progress.setBounds(icon.getX() + icon.getWidth() * 0.35f, icon.getY() + icon.getHeight() * 0.35f,
                icon.getWidth() * 0.3f, icon.getHeight() * 0.3f);
        addActor(progress);
        // The origin is set at the centre so the rotation spins in place instead of around the
        // corner.
        progress.setOrigin(progress.getWidth() * 0.5f, progress.getHeight() * 0.5f);
        // Turns 432000 degrees over 1200 seconds, which is one full turn per second for twenty
        // minutes.
        progress.addAction(Actions.rotateTo(360 * 1200, 1200));
        // The spinner stays visible only when the icon texture failed to load.
        if (icon.isVisible()) {
            progress.setVisible(false);
        }

        progress.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // The toast appears only while the spinner shows, but the touch is claimed either
                // way.
                if (progress.isVisible())
                    game.getDialogs().showToast(game.getLocalizer().translate("Update Poker"), false);
                return true;
            }
        });

        choiceButton = new Image(game.getAppController().getUiAtlas().findRegion("button_choise"));
        // A square 40% of the row height, centred vertically, with its right edge 20% of the
        // height in from the row's right edge.
        choiceButton.setBounds(getWidth() - getHeight() * 0.6f,
                getHeight() * 0.3f, getHeight() * 0.4f, getHeight() * 0.4f);
        addActor(choiceButton);

        // The name fills the gap between the icon and the choice button across the upper 60% of
        // the row.
        nameLabel = new ScaledLabel(achieve.name, game.getAppController().getWhiteLabel(), game.getAppController().getBadgeScale(), Touchable.disabled,
                choiceButton.getX() - icon.getRight(), getHeight() * 0.6f, Align.bottomLeft, icon.getRight(), getHeight() * 0.4f);
        // Wide text shrinks by width over minimum width: 300-pixel text in a 200-pixel label
        // scales by 2/3. If that drops the minimum height below 14, the scale is raised so the
        // height is back at 14, and ellipsis cuts the overflow.
        if (nameLabel.getMinWidth() > nameLabel.getWidth()) {
            nameLabel.setFontScale(nameLabel.getFontScaleX() * (nameLabel.getWidth() / nameLabel.getMinWidth()));
            if (nameLabel.getMinHeight() < 14) {
                nameLabel.setFontScale(nameLabel.getFontScaleX() * (14 / nameLabel.getMinHeight()));
                nameLabel.setEllipsis(true);
            }
        }
        addActor(nameLabel);

        // The description takes the lower 30% of the row and wraps within the width left after the
        // icon and the button width.
        descriptionLabel = new ScaledLabel(achieve.description, game.getAppController().getWhiteLabelAlt(), 0.09f, Touchable.disabled,
                getWidth() - choiceButton.getWidth() - icon.getRight(), getHeight() * 0.3f, Align.topLeft, icon.getRight(), 0);
        descriptionLabel.setWrap(true);
        addActor(descriptionLabel);

        normalDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_choise"));
        pressedDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_choise_press"));

        choiceButton.setVisible(false);
        state = ACHIEVE_STATE.NOT_AVAILABLE;
        // Alpha actions have no duration, so they finish on the next act in the order queued, and
        // the last one added here sets the row's alpha.
        addAction(Actions.alpha(0.5f));
        // Earned when every bit of the mask is set in the achievements value under this key; a
        // missing key reads as 0, which passes only for a zero mask.
        if ((achieve.mask & game.getConnection().achievements.optInt(achieve.key)) == achieve.mask) {
            choiceButton.setDrawable(normalDrawable);
            choiceButton.setVisible(true);
            state = ACHIEVE_STATE.AVAILABLE;
            addAction(Actions.alpha(1.0f));
        }
        // Runs after the earned test, so a selected achievement overrides AVAILABLE with the
        // pressed look and SELECTED state.
        if ((achieve.mask & game.getConnection().achievementsSelected.optInt(achieve.key)) == achieve.mask) {
            choiceButton.setDrawable(pressedDrawable);
            choiceButton.setVisible(true);
            state = ACHIEVE_STATE.SELECTED;
            addAction(Actions.alpha(1.0f));
        }

        // The highlight and pressed look appear only for touches right of the icon, so icon taps
        // open the profile without lighting the row. Release always hides the highlight and
        // restores the normal drawable only for AVAILABLE rows, so SELECTED rows stay pressed.
        addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (x > icon.getRight()) {
                    highlight.setVisible(true);
                    if (state.equals(ACHIEVE_STATE.AVAILABLE))
                        choiceButton.setDrawable(pressedDrawable);
                }
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                highlight.setVisible(false);
                if (state.equals(ACHIEVE_STATE.AVAILABLE))
                    choiceButton.setDrawable(normalDrawable);
            }
        });

        // Only available rows tapped right of the icon send achieve_select with this id. The row's
        // state does not change here; it changes only when updateState reads the connection again.
        // A JSON error is just logged.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (x > icon.getRight() && state.equals(ACHIEVE_STATE.AVAILABLE)) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("id", achieve.id);
                        game.getConnection().send("achieve_select", json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Re-derives button visibility, drawable, state and alpha from the connection's current
     * bitmasks, the same steps the constructor ends with; call it after those values change.
     */
    public void updateState() {
        choiceButton.setVisible(false);
        state = ACHIEVE_STATE.NOT_AVAILABLE;
        addAction(Actions.alpha(0.5f));
        if ((achieve.mask & game.getConnection().achievements.optInt(achieve.key)) == achieve.mask) {
            choiceButton.setDrawable(normalDrawable);
            choiceButton.setVisible(true);
            state = ACHIEVE_STATE.AVAILABLE;
            addAction(Actions.alpha(1.0f));
        }
        if ((achieve.mask & game.getConnection().achievementsSelected.optInt(achieve.key)) == achieve.mask) {
            choiceButton.setDrawable(pressedDrawable);
            choiceButton.setVisible(true);
            state = ACHIEVE_STATE.SELECTED;
            addAction(Actions.alpha(1.0f));
        }
    }
}
