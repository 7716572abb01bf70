/*
 * Builds the strip above the leaderboard list: a top-bar image with a divider above it, a centred
 * row of three tabs (rating, wins, hall) and a season checkbox at the left. The tabs and checkbox
 * hold no list data of their own. Each click reads and writes flags on app.leadersScreen, then
 * either refills that screen from its cached entries or sends an lb_ or s_lb_ request through
 * app.getConnection(). The s_ variant is chosen whenever seasonMode is on. The initial tab
 * highlight and checkbox state come from leadersScreen.leaderboardType and seasonMode, so both
 * must be set before construction.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Group placed at (0, yPos) in its parent; every child coordinate below is local to this panel.
 */
public class LeaderboardPanel2 extends Group {
    MainGame app;
    Image topBar;
    Group tabBar; // 3 кнопки с вкладками (очки/победы и т.д.)
    Image divider;

    /**
     * The season toggle is added straight to the panel, not to tabBar, so re-centring tabBar on
     * resize never moves it.
     */
    Group seasonBox;

    public LeaderboardPanel2 (float width, float height, float yPos) {
        // The running application listener is cast to MainGame; the atlas, label styles,
        // localizer, connection and leaderboard screen are all reached through it.
        app = (MainGame) Gdx.app.getApplicationListener();

        setBounds(0, yPos, width, height);

        topBar = new Image(app.getAppController().getUiAtlas().findRegion("leaderboard_top_bar"));
        topBar.setSize(width, height);
        addActor(topBar);

        divider = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        // The divider sits at y = height, just above the top bar, at half its region's natural
        // height and tinted gray.
        divider.setBounds(0, height, width, divider.getHeight() * 0.5f);
        divider.setColor(Color.GRAY);
        addActor(divider);

        tabBar = new Group();
        // tabBar is 80% of the portrait width and centred horizontally. With panel width and
        // portrait width both 1000, it is 800 wide at x = 100, so each of its three tabs is about
        // 266.7 wide.
        tabBar.setBounds((width - app.getAppController().getPortraitWidth() * 0.8f) * 0.5f, 0, app.getAppController().getPortraitWidth() * 0.8f, height);
        addActor(tabBar);

        Group wonBut = new Group();
        // Each tab slot is a third of tabBar wide and 80% of its height, inset 10% from the
        // bottom; the wins tab takes the middle third.
        wonBut.setSize(tabBar.getWidth() / 3, tabBar.getHeight() * 0.8f);
        wonBut.setPosition(tabBar.getWidth() / 3, tabBar.getHeight() * 0.1f);
        // The label fills the bottom 20% strip of the slot. The yellow style marks the selected
        // tab and the white style an unselected one.
        ScaledLabel wonLabel = new ScaledLabel(app.getLocalizer().translate("Wons"), app.getAppController().getYellowLabel(),
                0.13f, Touchable.disabled, wonBut.getWidth(), wonBut.getHeight() * 0.2f,
                Align.center, 0, 0);
        wonBut.addActor(wonLabel);
        Drawable pressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_win_press"));
        Drawable normalDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_win"));
        // The wins tab starts pressed with a yellow label and the rating tab unpressed with a
        // white one; the block further down swaps both when needed.
        Image wonImageBg = new Image(pressDrawable);
        // The background is scaled to the slot height, keeping its aspect ratio, and then centred.
        // An 80-high slot and a 160×120 region give scale 0.667 and a 106.7×80 image.
        float scale = wonBut.getHeight() / wonImageBg.getHeight();
        wonImageBg.setSize(wonImageBg.getWidth() * scale, wonBut.getHeight());
        wonImageBg.setPosition((wonBut.getWidth() - wonImageBg.getWidth()) * 0.5f, 0);
        wonBut.addActor(wonImageBg);
        tabBar.addActor(wonBut);

        Group ratingBut = new Group ();
        ratingBut.setSize(tabBar.getWidth() / 3, tabBar.getHeight() * 0.8f);
        // The rating tab takes the left third of tabBar, at x = 0.
        ratingBut.setPosition(0, tabBar.getHeight() * 0.1f);
        ScaledLabel ratingLabel = new ScaledLabel(app.getLocalizer().translate("Rating"), app.getAppController().getWhiteLabelAlt(),
                0.13f, Touchable.disabled, ratingBut.getWidth(), ratingBut.getHeight() * 0.2f,
                Align.center, 0, 0);
        ratingBut.addActor(ratingLabel);
        Drawable pressDrawable2 = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_rating_press"));
        Drawable normalDrawable2 = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_leaderboard_rating"));
        Image ratingImageBg = new Image(normalDrawable2);
        float scale2 = ratingBut.getHeight() / ratingImageBg.getHeight();
        ratingImageBg.setSize(ratingImageBg.getWidth() * scale2, ratingBut.getHeight());
        ratingImageBg.setPosition((ratingBut.getWidth() - ratingImageBg.getWidth()) * 0.5f, 0);
        ratingBut.addActor(ratingImageBg);

        // Any stored type other than points_win, score included, makes the rating tab show as
        // selected.
        if (!app.leadersScreen.leaderboardType.equals("points_win")) {
            wonImageBg.setDrawable(normalDrawable);
            ratingImageBg.setDrawable(pressDrawable2);
            wonLabel.setStyle(app.getAppController().getWhiteLabelAlt());
            ratingLabel.setStyle(app.getAppController().getYellowLabel());
        }

        tabBar.addActor(ratingBut);

        wonBut.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                // The visual selection switches at once, whichever request branch follows.
                wonImageBg.setDrawable(pressDrawable);
                wonLabel.setStyle(app.getAppController().getYellowLabel());
                ratingImageBg.setDrawable(normalDrawable2);
                ratingLabel.setStyle(app.getAppController().getWhiteLabelAlt());
                // Both place markers are reset to -1 on every tab click, before the list is
                // refilled or re-requested.
                app.leadersScreen.lastPlace = -1;
                app.leadersScreen.firstPlace = -1;
                // leaderboardType still holds the previously active tab here, because it is
                // overwritten only at the end. Clicking the wins tab while it is already active
                // therefore requests the user's own position list, leaves top mode and resets the
                // top and sort buttons to white.
                if (app.leadersScreen.leaderboardType.equals("points_win")) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("type", "points_win");
                        object.put("user_id", app.getConnection().userId);
                        if (app.leadersScreen.seasonMode) {
                            app.getConnection().send("s_lb_get_by_user", object);
                        } else {
                            app.getConnection().send("lb_get_by_user", object);
                        }
                        app.leadersScreen.pointsWinActive = false;
                        app.leadersScreen.userMode = false;
                        app.leadersScreen.topButton.setStyle(app.getAppController().getWhiteLabelAlt());
                        app.leadersScreen.sortButton.setStyle(app.getAppController().getWhiteLabelAlt());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // pointsEnabled is set to the value seasonMode has at this click.
                    if (app.leadersScreen.seasonMode) {
                        app.leadersScreen.pointsEnabled = true;
                    } else {
                        app.leadersScreen.pointsEnabled = false;
                    }
                    // The cached pointsEntries are reused without a network request only when they
                    // exist and the stored flags agree with the current seasonMode and userMode.
                    if (app.leadersScreen.pointsEntries != null && app.leadersScreen.seasonMode == app.leadersScreen.scoreEnabled &&
                            app.leadersScreen.userMode == app.leadersScreen.pointsWinActive) {
                        app.leadersScreen.populateList(app.leadersScreen.pointsEntries, "points_win", "", true);
                    } else {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("type", "points_win");
                            // In top mode the list is emptied, pending frame loads are cancelled,
                            // the scroll returns to the top and the loading label shows until the
                            // reply arrives. pointsWinActive becomes true here and false in
                            // by-user mode; the cache check compares it with userMode.
                            if (app.leadersScreen.userMode) {
                                app.leadersScreen.lastPlace = -1;
                                app.leadersScreen.firstPlace = -1;
                                if (app.leadersScreen.seasonMode) {
                                    app.getConnection().send("s_lb_get_top", object);
                                } else {
                                    app.getConnection().send("lb_get_top", object);
                                }
                                app.leadersScreen.listTable.clear();
                                app.getFrameLoader().cancel();
                                app.leadersScreen.scrollPane.setScrollY(0);
                                app.leadersScreen.loadingLabel.setVisible(true);
                                app.leadersScreen.pointsWinActive = true;
                            } else {
                                // Outside top mode the request is keyed by the connection's
                                // userId, and the current list stays on screen until the reply.
                                object.put("user_id", app.getConnection().userId);
                                if (app.leadersScreen.seasonMode) {
                                    app.getConnection().send("s_lb_get_by_user", object);
                                } else {
                                    app.getConnection().send("lb_get_by_user", object);
                                }
                                app.leadersScreen.pointsWinActive = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // This is set last so that the equality test above compares against the tab that
                // was active before this click.
                app.leadersScreen.leaderboardType = "points_win";
            }
        });

        // The rating handler follows the wins handler for the score type, using scoreEntries,
        // scoreEnabled and scoreActive in place of their points counterparts.
        ratingBut.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                wonImageBg.setDrawable(normalDrawable);
                wonLabel.setStyle(app.getAppController().getWhiteLabelAlt());
                ratingImageBg.setDrawable(pressDrawable2);
                ratingLabel.setStyle(app.getAppController().getYellowLabel());
                app.leadersScreen.lastPlace = -1;
                app.leadersScreen.firstPlace = -1;
                // Clicking the rating tab while it is already active requests the user's own score
                // position and turns top mode off.
                if (app.leadersScreen.leaderboardType.equals("score")) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("type", "score");
                        object.put("user_id", app.getConnection().userId);
                        if (app.leadersScreen.seasonMode) {
                            app.getConnection().send("s_lb_get_by_user", object);
                        } else {
                            app.getConnection().send("lb_get_by_user", object);
                        }
                        app.leadersScreen.scoreActive = false;
                        app.leadersScreen.userMode = false;
                        app.leadersScreen.topButton.setStyle(app.getAppController().getWhiteLabelAlt());
                        app.leadersScreen.sortButton.setStyle(app.getAppController().getWhiteLabelAlt());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (app.leadersScreen.seasonMode) {
                        app.leadersScreen.scoreEnabled = true;
                    } else {
                        app.leadersScreen.scoreEnabled = false;
                    }
                    // The cached scoreEntries are reused under the same kind of flag agreement as
                    // the wins handler applies; otherwise a fresh request is sent.
                    if (app.leadersScreen.scoreEntries != null && app.leadersScreen.seasonMode == app.leadersScreen.pointsEnabled &&
                            app.leadersScreen.userMode == app.leadersScreen.scoreActive) {
                        app.leadersScreen.populateList(app.leadersScreen.scoreEntries, "score", "", true);
                    } else {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("type", "score");
                            if (app.leadersScreen.userMode) {
                                app.leadersScreen.lastPlace = -1;
                                app.leadersScreen.firstPlace = -1;
                                if (app.leadersScreen.seasonMode) {
                                    app.getConnection().send("s_lb_get_top", object);
                                } else {
                                    app.getConnection().send("lb_get_top", object);
                                }
                                app.leadersScreen.listTable.clear();
                                app.getFrameLoader().cancel();
                                app.leadersScreen.scrollPane.setScrollY(0);
                                app.leadersScreen.loadingLabel.setVisible(true);
                                app.leadersScreen.scoreActive = true;
                            } else {
                                object.put("user_id", app.getConnection().userId);
                                if (app.leadersScreen.seasonMode) {
                                    app.getConnection().send("s_lb_get_by_user", object);
                                } else {
                                    app.getConnection().send("lb_get_by_user", object);
                                }
                                app.leadersScreen.scoreActive = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // As with the wins tab, the type is stored only after the branch has read the old
                // value.
                app.leadersScreen.leaderboardType = "score";
            }
        });

        Group hallButton = new Group();
        hallButton.setSize(tabBar.getWidth() / 3, tabBar.getHeight() * 0.8f);
        // The hall tab takes the right third of tabBar.
        hallButton.setPosition(tabBar.getWidth() * 2 / 3, tabBar.getHeight() * 0.1f);
        ScaledLabel hallLabel = new ScaledLabel(app.getLocalizer().translate("Hall"), app.getAppController().getWhiteLabelAlt(),
                0.13f, Touchable.disabled, hallButton.getWidth(), hallButton.getHeight() * 0.2f,
                Align.center, 0, 0);
        hallButton.addActor(hallLabel);

        // The hall tab has a single background with no pressed state, and the other tab handlers
        // never restyle it.
        Image hallBg = new Image(app.getAppController().getUiAtlas().findRegion("btn_hall"));
        float scaleHall = hallButton.getHeight() / hallBg.getHeight();
        hallBg.setSize(hallBg.getWidth() * scaleHall, hallButton.getHeight());
        hallBg.setPosition((hallButton.getWidth() - hallBg.getWidth()) * 0.5f, 0);
        hallButton.addActor(hallBg);

        hallButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                // The hall tab only switches the app to secondaryScreen and changes no leaderboard
                // flags.
                app.setScreen(app.secondaryScreen);
            }
        });

        tabBar.addActor(hallButton);

        seasonBox = new Group();
        // The box sits 1% of the portrait width from the left edge, is 9% wide and shares the
        // tabs' 10% vertical inset. With panel width equal to portrait width, tabBar begins at 0.1
        // of it, exactly where the box ends.
        seasonBox.setBounds(app.getAppController().getPortraitWidth() * 0.01f, tabBar.getHeight() * 0.1f,
                app.getAppController().getPortraitWidth() * 0.09f, tabBar.getHeight() * 0.8f);

        ScaledLabel seasonLabel = new ScaledLabel(app.getLocalizer().translate("Season"), app.getAppController().getWhiteLabelAlt(),
                0.13f, Touchable.disabled, seasonBox.getWidth(), seasonBox.getHeight() * 0.2f, Align.center,
                0, 0);
        // If the translated word is wider than the box at the 0.13 base scale, the font scale
        // drops to skin.scale × 0.08. It is not reduced any further.
        if (seasonLabel.getMinWidth() > seasonLabel.getWidth()) {
            seasonLabel.setFontScale(app.getSkin().scale * 0.08f);
        }
        // A yellow label with a red tick is the checked look. The block below switches to a white
        // label and a gray empty box when seasonMode is off.
        seasonLabel.setStyle(app.getAppController().getYellowLabel());
        seasonBox.addActor(seasonLabel);

        TextureRegionDrawable checkPress = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_check"));
        TextureRegionDrawable checkNormal = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_checkbox"));
        Image check = new Image(checkPress);
        check.setColor(Color.RED);
        check.setSize(seasonBox.getHeight() * 0.55f, seasonBox.getHeight() * 0.55f);
        // The tick is a square 55% of the box height, centred horizontally above the label strip.
        check.setPosition((seasonBox.getWidth() - check.getWidth()) * 0.5f, seasonBox.getHeight() * 0.32407406f);
        seasonBox.addActor(check);
        if (!app.leadersScreen.seasonMode) {
            seasonLabel.setStyle(app.getAppController().getWhiteLabelAlt());
            check.setDrawable(checkNormal);
            check.setColor(Color.GRAY);
        }

        seasonBox.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled) {
                    app.getSoundPlayer().clickSound.play();
                }
                app.leadersScreen.lastPlace = -1;
                app.leadersScreen.firstPlace = -1;
                // The click flips seasonMode and stores it under the season preference. flush
                // writes the preference to storage immediately.
                if (app.leadersScreen.seasonMode) {
                    seasonLabel.setStyle(app.getAppController().getWhiteLabelAlt());
                    check.setDrawable(checkNormal);
                    check.setColor(Color.GRAY);
                    app.leadersScreen.seasonMode = false;
                    app.getAppController().getPreferences().putBoolean("season", false);
                    app.getAppController().getPreferences().flush();
                } else {
                    seasonLabel.setStyle(app.getAppController().getYellowLabel());
                    check.setDrawable(checkPress);
                    check.setColor(Color.RED);
                    app.leadersScreen.seasonMode = true;
                    app.getAppController().getPreferences().putBoolean("season", true);
                    app.getAppController().getPreferences().flush();
                }
                // After the toggle, the current tab's list is re-requested in the new mode: the
                // top list in userMode, otherwise the by-user list keyed by userId. Cached entries
                // are not consulted here.
                try {
                    JSONObject object = new JSONObject();
                    object.put("type", app.leadersScreen.leaderboardType);
                    if (app.leadersScreen.userMode) {
                        if (app.leadersScreen.seasonMode) {
                            app.getConnection().send("s_lb_get_top", object);
                        } else {
                            app.getConnection().send("lb_get_top", object);
                        }
                    } else {
                        object.put("user_id", app.getConnection().userId);
                        if (app.leadersScreen.seasonMode) {
                            app.getConnection().send("s_lb_get_by_user", object);
                        } else {
                            app.getConnection().send("lb_get_by_user", object);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        addActor(seasonBox);
    }

    /**
     * Only the width and vertical position change; the height, tabBar width and seasonBox stay as
     * they were. tabBar is re-centred, so newWidth 1200 with an 800-wide tabBar puts it at x =
     * 200.
     */
    public void resize(float newWidth, float newHeight, float yPos) {
        setWidth(newWidth);
        setPosition(0, yPos);
        topBar.setWidth(newWidth);
        divider.setWidth(newWidth);
        tabBar.setX((newWidth - tabBar.getWidth()) * 0.5f);
    }
}
