/*
 * Builds one row of a leaderboard as a scene2d Group: a highlight shown only for the signed-in
 * user, a background, a square avatar block (loading spinner, avatar, streak badge, rank badge,
 * crown, border and up to two frame images) and labels for name, status title, score and points.
 * The constructor does all the layout from the row height, and the later calls only adjust it:
 * updateStreakBadge and updateTitle restyle parts after data changes, resize refits the horizontal
 * layout, and dispose frees the frame textures this row loaded. Avatars that are not yet cached
 * are registered in the leaders screen's shared map so that screen can set their drawables later.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.ArrayList;
import java.util.List;

import app.ui2.ProfileDialog;
import app.model.LeaderboardEntry;

import com.pelmelin.MainGame;

import org.json.JSONException;
import org.json.JSONObject;

public class RSTLeaderboardPosition extends Group {
    public enum LEADERBOARD_TYPE {
        POINTS_WIN,
        SCORE,
        NONE
    }

    /**
     * The application listener is cast when the row is created, so rows can only be built while a
     * MainGame is the running listener.
     */
    MainGame app = (MainGame) Gdx.app.getApplicationListener();

    LeaderboardEntry entry;
    Image currentUserHighlight;
    public Image background;
    Group avatarContainer;
    Image avatarBorder;
    Image progressSpinner;
    Image avatar;
    Image streakBadge;
    Group rankBadge;
    Image crownIcon;
    Image primaryFrame;
    Image secondaryFrame;
    // the frame textures this row loaded; freed by dispose when the list drops the row
    List<Texture> frameTextures = new ArrayList<>();
    Label nameLabel;
    Label titleLabel;
    Label idLabel;
    /**
     * Holds the caller's rankBadgeGroup so resize can move it to the new right edge.
     */
    Group extraGroup;
    Label pointsLabel;

    public RSTLeaderboardPosition(float width, float height, final LEADERBOARD_TYPE type, final LeaderboardEntry item, TextureRegionDrawable background_backer, TextureRegionDrawable avatarBorderDrawable, Group rankBadgeGroup) {
        this.entry = item;

        // The avatar block, labels and badges are all sized as fractions of this height. With
        // height 100 the avatar container is an 85 x 85 square at (7, 8), and the border inside it
        // is inset about 7.4 on each side, leaving a square about 70.1 wide.
        setSize(width, height);

        currentUserHighlight = new Image(app.getAppController().getBackgroundDrawable());
        currentUserHighlight.setSize(getWidth(), height);
        // The highlight is added first so it sits under the background. It stays shown only when
        // the entry's userId matches the connection's userId.
        if (entry.userId != app.getConnection().userId) {
            currentUserHighlight.setVisible(false);
        }
        addActor(currentUserHighlight);

        background = new Image(background_backer);
        background.setWidth(getWidth());
        addActor(background);

        avatarContainer = new Group();
        avatarContainer.setBounds(getHeight() * 0.07f, (getHeight() * 0.08f), getHeight() * 0.85f, getHeight() * 0.85f);

        avatarBorder = new Image(avatarBorderDrawable);
        avatarBorder.setBounds(avatarContainer.getWidth() * 0.0875f, avatarContainer.getHeight() * 0.0875f, avatarContainer.getWidth() * 0.825f, avatarContainer.getHeight() * 0.825f);

        progressSpinner = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        progressSpinner.setBounds(avatarBorder.getX() + avatarBorder.getWidth() * 0.35f, avatarBorder.getY() + avatarBorder.getHeight() * 0.35f, avatarBorder.getWidth() * 0.3f, avatarBorder.getHeight() * 0.3f);
        avatarContainer.addActor(progressSpinner);
        progressSpinner.setOrigin(progressSpinner.getWidth() * 0.5f, progressSpinner.getHeight() * 0.5f);
        // 432000 degrees over 1200 seconds is 360 degrees a second, so the spinner makes one full
        // turn per second for twenty minutes. It is added before the avatar, so a loaded avatar
        // covers it.
        progressSpinner.addAction(Actions.rotateTo(432000, 1200));

        // There are three cases. A cached frame reuses its drawable, an empty or literal "null"
        // avatar key gets the default rounded image, and any other key gets an empty Image that is
        // queued for later.
        if (app.getFrameCache().contains(item.avatar, true)) {
            avatar = new Image(app.getFrameCache().get(item.avatar, true).getDrawable());
        } else if (item.avatar.isEmpty() || item.avatar.equals("null")) {
            avatar = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        } else {
            // The drawable is filled in once the avatar has been loaded
            avatar = new Image();

            // Rows that share an avatar key share one list, created on first use, so a single load
            // can fill every Image that is waiting for it.
            List<Image> avatar_list = app.leadersScreen.avatarImages.get(item.avatar);

            if (avatar_list == null) {
                avatar_list = new ArrayList<Image>();
                app.leadersScreen.avatarImages.put(item.avatar, avatar_list);
            }

            avatar_list.add(avatar);
        }
        avatar.setBounds(avatarBorder.getX(), avatarBorder.getY(), avatarBorder.getWidth(), avatarBorder.getHeight());

        streakBadge = new Image(app.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        streakBadge.setSize(avatar.getWidth() * 0.8f, avatar.getWidth() * 0.8f);
        // The badge stays hidden until updateStreakBadge picks a region. It is added before the
        // avatar, so the avatar draws over it.
        streakBadge.setPosition(avatar.getRight() - streakBadge.getWidth() * 0.64453125f, avatar.getTop() - streakBadge.getHeight() * 0.64453125f);
        streakBadge.setVisible(false);
        avatarContainer.addActor(streakBadge);
        updateStreakBadge(item.streak);

        avatarContainer.addActor(avatar);

        // The badge comes from app.createBadge for the entry's score and is shifted left and down
        // by a fifth of its own width.
        rankBadge = app.createBadge(item.score, avatar);
        rankBadge.setPosition(rankBadge.getX() - rankBadge.getWidth() * 0.2f, rankBadge.getY() - rankBadge.getWidth() * 0.2f);
        avatarContainer.addActor(rankBadge);

        crownIcon = new Image(app.getAppController().getUiAtlas().findRegion("crown_small"));
        crownIcon.setBounds(rankBadge.getX(), avatarBorder.getTop(), rankBadge.getWidth(), rankBadge.getWidth());
        crownIcon.setVisible(false);
        // Actors added later draw on top, so the crown, then the border, then the frames all cover
        // the avatar.
        if (app.isAfterServerTime(item.crownTime)) {
            crownIcon.setVisible(true);
        }

        avatarContainer.addActor(crownIcon);

        avatarContainer.addActor(avatarBorder);

        // Each frame is loaded from a folder named by item.frame or item.secondFrame, and a failed
        // load skips only that frame. The texture is recorded right after creation so dispose
        // frees it even if a later step in the same block throws.
        try {
            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + item.frame + "/frame.png"), true);
            frameTextures.add(texture);
            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            primaryFrame = new Image(texture);
            primaryFrame.setBounds(0, 0, avatarContainer.getWidth(), avatarContainer.getHeight());
            avatarContainer.addActor(primaryFrame);
        } catch (Exception ignored) {
        }
        try {
            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + item.secondFrame + "/frame.png"), true);
            frameTextures.add(texture);
            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            secondaryFrame = new Image(texture);
            secondaryFrame.setBounds(0, 0, avatarContainer.getWidth(), avatarContainer.getHeight());
            avatarContainer.addActor(secondaryFrame);
        } catch (Exception ignored) {
        }

        // A capture listener on the container sees touches before its children do, and returning
        // true claims the touch. Each touch opens the profile dialog on the overlay stage with
        // stranger options and asks the server for get_user_info on this entry's userId.
        avatarContainer.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                    ProfileDialog profileDialog = app.getAppController().getProfileDialog();
                    profileDialog.showStrangerOptions(item.userId, item.name);
                    app.overlayStage.addActor(app.getAppController().getProfileDialog());
                JSONObject outJSON = new JSONObject();
                try {
                    outJSON.put("id", entry.userId);
                    app.getConnection().send("get_user_info", outJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        addActor(avatarContainer);

        nameLabel = new Label(item.name, app.getAppController().getWhiteLabelAlt());
        nameLabel.setFontScale(0.2f * app.getSkin().scale);
        nameLabel.setHeight(getHeight() * 0.45f);
        // The name fills the space right of the avatar, less a gap of 0.07 × height. If its
        // natural width is too large, the scale is cut in proportion to aim at 90% of the space: a
        // width of 200 and a min width of 250 multiply the scale by 0.72.
        nameLabel.setWidth(width - avatarContainer.getRight() - getHeight() * 0.07f);
        if (nameLabel.getMinWidth() > nameLabel.getWidth()) {
            nameLabel.setFontScale(nameLabel.getFontScaleX() * nameLabel.getWidth() * 0.9f / nameLabel.getMinWidth());
        }
        nameLabel.setPosition(avatarContainer.getRight() + getHeight() * 0.07f, getHeight() * 0.2f);
        addActor(nameLabel);

        // The tag colour picks a label style, and any value outside the seven named colours falls
        // back to the white style. updateTitle repeats this same mapping.
        String statusColor = app.getUserStatusCache().getTagColor(item.userId);

        Label.LabelStyle titleStyle;

        if (statusColor.equals("ORANGE")) {
            titleStyle = app.getAppController().getOrangeLabel();
        } else if (statusColor.equals("YELLOW")) {
            titleStyle = app.getAppController().getYellowLabel();
        } else if (statusColor.equals("GREEN")) {
            titleStyle = app.getAppController().getGreenLabel();
        } else if (statusColor.equals("BLUE")) {
            titleStyle = app.getAppController().getBlueLabel();
        } else if (statusColor.equals("PURPLE")) {
            titleStyle = app.getAppController().getPurpleLabel();
        } else if (statusColor.equals("BROWN")) {
            titleStyle = app.getAppController().getBrownLabel();
        } else if (statusColor.equals("BLACK")) {
            titleStyle = app.getAppController().getBlackLabel();
        } else {
            titleStyle = app.getAppController().getWhiteLabelAlt();
        }

        titleLabel = new Label(app.getUserStatusCache().getTagText(item.userId), titleStyle);
        titleLabel.setFontScale(0.1f * app.getSkin().scale);
        titleLabel.setHeight(getHeight() * 0.16f);
        titleLabel.setWidth(width - avatarContainer.getRight() - getHeight() * 0.07f);
        if (titleLabel.getMinWidth() > titleLabel.getWidth()) {
            titleLabel.setFontScale(titleLabel.getFontScaleX() * titleLabel.getWidth() * 0.9f / titleLabel.getMinWidth());
        }
        titleLabel.setPosition(avatarContainer.getRight() + getHeight() * 0.07f, getHeight() * 0.04f);
        addActor(titleLabel);

        // idLabel shows the score with thousands formatting and keeps its natural width, so it is
        // not shrunk to fit the way the name is.
        idLabel = new Label(app.formatThousands(Long.toString(item.score)), app.getAppController().getWhiteLabelAlt());
        idLabel.setFontScale(0.18f * app.getSkin().scale);
        idLabel.setHeight(getHeight() * 0.2f);
        idLabel.setWidth(idLabel.getMinWidth());
        idLabel.setPosition(avatarContainer.getRight() + getHeight() * 0.07f, getHeight() * (0.65f));
        addActor(idLabel);

        extraGroup = rankBadgeGroup;
        rankBadgeGroup.setPosition(getWidth() - rankBadgeGroup.getWidth() * 1.5f, getHeight() * 0.45f);
        addActor(rankBadgeGroup);

        // For POINTS_WIN the points are divided by 100 with integer division before formatting, so
        // 12345 shows as the formatted 123.
        pointsLabel = new Label(app.formatThousands(Long.toString(item.points)), app.getAppController().getWhiteLabelAlt());
        if (type == LEADERBOARD_TYPE.POINTS_WIN) {
            pointsLabel.setText(app.formatThousands(Long.toString(item.points / 100)));
        }
        pointsLabel.setTouchable(Touchable.disabled);
        pointsLabel.setFontScale(0.2f * app.getSkin().scale);
        pointsLabel.setHeight(getHeight() * 0.5f);
        // Right-aligns the points just left of the badge group, so their right edge lands at width
        // − 1.8 × group width.
        pointsLabel.setPosition(getWidth() - rankBadgeGroup.getWidth() * 1.8f - pointsLabel.getMinWidth(), getHeight() * 0.4f);
        addActor(pointsLabel);

        // Negative points hide both the points label and the badge group.
        if (item.points < 0) {
            pointsLabel.setVisible(false);
            rankBadgeGroup.setVisible(false);
        }

    }

    /**
     * Streak tiers work as follows: below 7 hides the badge, while 7–13, 14–20, 21–27 and 28 or
     * more pick the pw_light_7_, _14_, _21_ and _28_ regions. A streak of 15, for example, shows
     * pw_light_14_.
     */
    public void updateStreakBadge(int streak) {
        if (streak < 7) {
            streakBadge.setVisible(false);
        } else {
            if (streak < 14) {
                streakBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_7_")));
            } else if (streak < 21) {
                streakBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_14_")));
            } else if (streak < 28) {
                streakBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_21_")));
            } else {
                streakBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_28_")));
            }
            streakBadge.setVisible(true);
        }
    }

    /**
     * Unlike the constructor, this hides the title label when the tag text is empty rather than
     * showing an empty label; a non-empty text shows it again.
     */
    public void updateTitle() {
        String statusColor = app.getUserStatusCache().getTagColor(entry.userId);

        Label.LabelStyle titleStyle;

        if (statusColor.equals("ORANGE")) {
            titleStyle = app.getAppController().getOrangeLabel();
        } else if (statusColor.equals("YELLOW")) {
            titleStyle = app.getAppController().getYellowLabel();
        } else if (statusColor.equals("GREEN")) {
            titleStyle = app.getAppController().getGreenLabel();
        } else if (statusColor.equals("BLUE")) {
            titleStyle = app.getAppController().getBlueLabel();
        } else if (statusColor.equals("PURPLE")) {
            titleStyle = app.getAppController().getPurpleLabel();
        } else if (statusColor.equals("BROWN")) {
            titleStyle = app.getAppController().getBrownLabel();
        } else if (statusColor.equals("BLACK")) {
            titleStyle = app.getAppController().getBlackLabel();
        } else {
            titleStyle = app.getAppController().getWhiteLabelAlt();
        }

        titleLabel.setStyle(titleStyle);

        String titleText = app.getUserStatusCache().getTagText(entry.userId);

        if (!titleText.isEmpty()) {
            titleLabel.setText(titleText);
            titleLabel.setVisible(true);
        } else {
            titleLabel.setVisible(false);
        }
    }

    /**
     * Only the horizontal layout is updated. The badge group and points are re-anchored to the new
     * right edge, and both labels restart from their base font scale before refitting, so repeated
     * resizes do not compound the shrink.
     */
    public void resize(float width) {
        setWidth(width);

        background.setWidth(width);

        extraGroup.setX(width - extraGroup.getWidth() * 1.5f);
        pointsLabel.setX(width - extraGroup.getWidth() * 1.8f - pointsLabel.getMinWidth());
        nameLabel.setFontScale(0.2f * app.getSkin().scale);
        nameLabel.setWidth(width - avatarContainer.getRight() - getHeight() * 0.07f);
        if (nameLabel.getMinWidth() > nameLabel.getWidth()) {
            nameLabel.setFontScale(nameLabel.getFontScaleX() * nameLabel.getWidth() * 0.9f / nameLabel.getMinWidth());
        }

        titleLabel.setFontScale(0.1f * app.getSkin().scale);
        titleLabel.setWidth(width - avatarContainer.getRight() - getHeight() * 0.07f);
        if (titleLabel.getMinWidth() > titleLabel.getWidth()) {
            titleLabel.setFontScale(titleLabel.getFontScaleX() * titleLabel.getWidth() * 0.9f / titleLabel.getMinWidth());
        }
    }

    /**
     * Frees every texture in frameTextures. The frame Images still hold them, so the row must not
     * be drawn afterwards.
     */
    public void dispose() {
        for (Texture texture : frameTextures) {
            texture.dispose();
        }
    }

    /**
     * Returns entry.place, by which the rows are ordered.
     */
    public long getUserId() {
        return entry.place;
    }

}
