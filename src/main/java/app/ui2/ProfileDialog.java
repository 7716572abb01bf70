/*
 * Builds a full-screen overlay that shows one user's profile card: avatar with streak badge, crown
 * and rank slot, name, two columns of stats, a tag, an achievements list and two action labels
 * along the bottom. The constructor creates and lays out every actor once, with sizes taken as
 * fractions of the panel. The show and hide methods first clear the card and rebind the two bottom
 * labels for a friend, stranger or report-only view. setStats, setAvatar, setUserName, setStreak,
 * setTag and populateAchievements then fill in the data. The close paths reset openedUserId to -1
 * and rename the avatar "default" before remove().
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.MainGame;
import com.pelmelin.utils.NoteDialog;
import app.model.UserInfo;

/**
 * Children are stacked in the order they are added, so the draw order of the constructor's
 * addActor calls decides which actor overlaps which.
 */
public class ProfileDialog extends Group {
    public Image progressImage;
    MainGame game;
    Group panel;
    ScrollPane scrollPane;
    Image overlayImage;
    Button cancelButton;
    public Image avatarImage;
    /** Badge over the avatar's top-right corner; its texture follows the count passed to setStreak. */
    public Image streakIcon;
    /**
     * Together with highlightAvatarB, a square-ish frame that the constructor centres on the
     * avatar and hides. Nothing in this class makes it visible again except the public field.
     */
    public Image highlightAvatarA;
    public Image highlightAvatarB;
    Label nameLabel;
    public Image crownImage;
    /**
     * Replaced wholesale by setAvatarSlot and detached by resetAvatar, so callers must not keep a
     * reference to an old slot.
     */
    public Group rankSlot;
    Image gobletIcon;
    /**
     * Rebuilt through game.createChipStack every time the card is reset or stats arrive. Each
     * rebuild passes the width of the previous stack.
     */
    Group levelBadge;
    Image starIcon;
    Label gobletValue;
    Label badgeValue;
    Label starValue;
    Label totalGobletValue;
    Label totalBadgeValue;
    Label totalStarValue;
    Label totalLabel;
    Group tagGroup;
    public ScaledLabel tagLabel;
    Label seasonLabel;
    /**
     * Sits on the right half of the bottom row. Its text and click listener are rebound by each
     * show method, for example to "Chat" for friends.
     */
    Label complainLabel;
    /**
     * Sits on the left half of the bottom row. Depending on the view it carries the complain
     * action, a friend request, or nothing.
     */
    public Label toFriendsLabel;
    Table scrollContent;
    Table leftTable;
    Table rightTable;
    /**
     * Set to -1 by the close paths. setTag compares it with the connection's own userId to hide
     * the tag on the user's own card.
     */
    public long openedUserId;
    /**
     * Created on the first click of the tag area. While it is non-null, the outside-click test and
     * resize take it into account.
     */
    public NoteDialog profilePanel;
    SmileyPicker smilePanel;
    /**
     * Owns every Texture that populateAchievements creates. They are disposed at the start of the
     * next call so reloading does not leak GPU memory.
     */
    private final Array<Texture> loadedTextures = new Array<Texture>();

    public ProfileDialog() {
        // The cast fails with ClassCastException if the running ApplicationListener is not a
        // MainGame.
        game = (MainGame) Gdx.app.getApplicationListener();
        // Covering the whole screen lets clicks outside the card still hit this group, so the
        // outside-click listener below can close it.
        setBounds(0, 0, game.getAppController().getScreenWidth(),
                game.getAppController().getScreenHeight());

        overlayImage = new Image(game.getAppController().getUiAtlas().findRegion("overlay_user"));

        // The height is 95% of the portrait width and the width keeps the region's aspect ratio.
        // For example, a 400×500 region with a portrait width of 1000 gives a height of 950 and a
        // width of 760.
        overlayImage.setSize(game.getAppController().getPortraitWidth() * .95f *
                        (overlayImage.getWidth() / overlayImage.getHeight()),
                game.getAppController().getPortraitWidth() * .95f);
        panel = new Group();
        // Centres the card. resize repeats the same formula with the new screen size.
        panel.setBounds((game.getAppController().getScreenWidth() - overlayImage.getWidth()) * .5f,
                (game.getAppController().getScreenHeight() - overlayImage.getHeight()) * .5f,
                overlayImage.getWidth(), overlayImage.getHeight());
        panel.addActor(overlayImage);
        // x and y are in this group's coordinates, the same space as panel's bounds, so a point
        // outside those bounds is a click off the card. While a NoteDialog exists, only clicks
        // below its bottom edge close the card, so clicks on or above the note are left alone.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (x < panel.getX() || x > panel.getRight() || y < panel.getY() || y > panel.getTop()) {
                    if (profilePanel != null) {
                        if (y < profilePanel.getY()) {
                            avatarImage.setName("default");
                            openedUserId = -1L;
                            remove();
                        }
                    } else {
                        avatarImage.setName("default");
                        openedUserId = -1L;
                        remove();
                    }
                }
            }
        });

        cancelButton = new Button(new TextureRegionDrawable(game.getAppController().getUiAtlas()
                .findRegion("game_button_cancel")),
                new TextureRegionDrawable(game.getAppController().getUiAtlas()
                        .findRegion("game_button_cancel_press")));
        // Both sides scale with the panel, so the button stays square only when the panel's aspect
        // ratio matches the two divisors.
        cancelButton.setSize(panel.getWidth() * 58f / 491f, panel.getHeight() * 58f / 551f);
        cancelButton.setPosition(panel.getWidth() * .072916666666667f,
                panel.getHeight() *.848039215686275f);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The click sound plays only when sound is enabled. The reset and removal below
                // happen either way.
                if (game.getSoundPlayer().soundEnabled) game.getSoundPlayer().clickSound.play();
                avatarImage.setName("default");
                openedUserId = -1L;
                remove();
            }
        });
        panel.addActor(cancelButton);

        progressImage = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
        // A square 80% of the cancel button's width, raised by 15% of that width from the button's
        // bottom edge.
        progressImage.setSize(cancelButton.getWidth() * .8f, cancelButton.getWidth() * .8f);
        progressImage.setPosition(panel.getWidth() * .346232177f,
                cancelButton.getY() + cancelButton.getWidth() * .15f);
        panel.addActor(progressImage);

        avatarImage = new Image(new TextureRegionDrawable(game.getAppController().getUiAtlas()
                .findRegion("ava_default")));
        // avatarImage is added after streakIcon further down, so the avatar draws on top of the
        // badge and the badge shows only around its corner.
        avatarImage.setSize(panel.getWidth() * .313541667f,
                panel.getHeight() * .295098039f);
        avatarImage.setPosition(panel.getWidth() * .132291667f,
                panel.getHeight() * .492156863f);

        // Hidden until setStreak receives a count of 7 or more.
        streakIcon = new Image(game.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        // A square whose side is 80% of the avatar width, so its size follows the avatar and not
        // its region.
        streakIcon.setSize(avatarImage.getWidth() * .8f, avatarImage.getWidth() * .8f);
        // Centered near the avatar's top-right corner.
        streakIcon.setPosition(avatarImage.getRight() - streakIcon.getWidth() * .64453125f,
                avatarImage.getTop() - streakIcon.getHeight() * .64453125f);
        streakIcon.setVisible(false);
        // Added before avatarImage on purpose. Reversing the two addActor calls would draw the
        // badge over the avatar.
        panel.addActor(streakIcon);

        panel.addActor(avatarImage);


        // The frame is 1.212 times the avatar size and is shifted left and down by 8.75% of its
        // own size. For example, on an 800-wide panel the avatar is 250.8 wide and the frame
        // 304.0, and the shift of 26.6 is exactly half the 53.2 difference, so the frame is
        // centred horizontally. The height works out the same way.
        highlightAvatarA = new Image(new TextureRegionDrawable(game.getAppController().getUiAtlas()
                .findRegion("ava_default")));
        highlightAvatarA.setSize(panel.getWidth() * 0.38005054f,
                panel.getHeight() * 0.3576946f);
        highlightAvatarA.setPosition(panel.getWidth() * .132291667f - highlightAvatarA.getWidth() * .0875f,
                panel.getHeight() * .492156863f - highlightAvatarA.getHeight() * .0875f);
        highlightAvatarA.setVisible(false);
        panel.addActor(highlightAvatarA);

        highlightAvatarB = new Image(new TextureRegionDrawable(game.getAppController().getUiAtlas()
                .findRegion("ava_default")));
        highlightAvatarB.setSize(panel.getWidth() * 0.38005054f,
                panel.getHeight() * 0.3576946f);
        highlightAvatarB.setPosition(panel.getWidth() * .132291667f - highlightAvatarB.getWidth() * .0875f,
                panel.getHeight() * .492156863f - highlightAvatarB.getHeight() * .0875f);
        highlightAvatarB.setVisible(false);
        panel.addActor(highlightAvatarB);

        // Placed just above the highlight frame's top edge and 41% of the panel wide. The ellipsis
        // truncates long names rather than overflowing.
        nameLabel = new Label("", game.getAppController().getWhiteLabelAlt());
        nameLabel.setBounds(panel.getWidth() * .08f,
                highlightAvatarA.getTop() + panel.getHeight() * .00196078431372549019f,
                panel.getWidth() * .41f, panel.getHeight() * .058823529411765f);
        nameLabel.setAlignment(Align.center);
        nameLabel.setEllipsis(true);
        nameLabel.setFontScale(game.getSkin().scale * .2f);

        panel.addActor(nameLabel);

        crownImage = new Image(game.getAppController().getUiAtlas().findRegion("crown_small"));
        // A square whose side is 10% of the avatar height, right-aligned to the avatar and resting
        // on its top edge.
        crownImage.setBounds(avatarImage.getRight() - avatarImage.getHeight() * .1f,
                avatarImage.getTop(), avatarImage.getHeight() * .1f, avatarImage.getHeight() * .1f);
        crownImage.setVisible(false);
        panel.addActor(crownImage);

        rankSlot = new Group();
        // Anchored to the avatar's top-right corner, with its size taken from the game-wide badge
        // ratios times the avatar size.
        rankSlot.setBounds(avatarImage.getRight() - game.badgeWidthRatio * avatarImage.getWidth(),
                avatarImage.getTop() - game.badgeHeightRatio * avatarImage.getHeight(),
                game.badgeWidthRatio * avatarImage.getWidth(),
                game.badgeHeightRatio * avatarImage.getHeight());


        panel.addActor(rankSlot);

        // Serves as the row height. The goblet row sits at the base height, the chip stack one
        // coinSize higher and the star row two coinSizes higher.
        float coinSize = panel.getHeight() * .066911764705882f;
        gobletIcon = new Image(game.getAppController().getUiAtlas().findRegion("icon_goblet"));
        gobletIcon.setBounds(panel.getWidth() * .078125f, panel.getHeight() * .176470588235294f, coinSize, coinSize);
        panel.addActor(gobletIcon);

        levelBadge = game.createChipStack(0, coinSize * .8f);
        // The 10% inset of coinSize shifts the stack right inside the icon column.
        levelBadge.setPosition(panel.getWidth() * .078125f + coinSize * .1f,
                panel.getHeight() * .176470588235294f + coinSize);
        panel.addActor(levelBadge);

        starIcon = new Image(game.getAppController().getUiAtlas().findRegion("star"));
        starIcon.setBounds(panel.getWidth() * .078125f, panel.getHeight() * .176470588235294f + 2f * coinSize, coinSize, coinSize);
        panel.addActor(starIcon);

        // The room between the goblet icon's right edge and 50.2% of the panel width is split into
        // two equal columns. For an 800×900 panel, coinSize is 60.2, the icon ends at 122.7, the
        // room is 279 and each column is 139.5. Each label gets 90% of a column, 125.6, and the
        // total column starts at 262.2.
        float valueWidth = panel.getWidth() * .502083333f - gobletIcon.getRight();
        valueWidth *= .5f;
        // "123456" is placeholder text. setStats or the reset methods replace it before the card
        // is shown with data.
        gobletValue = new Label("123456", game.getAppController().getWhiteLabelAlt());
        gobletValue.setBounds(gobletIcon.getRight(), gobletIcon.getY(), valueWidth * .9f, coinSize);
        gobletValue.setAlignment(Align.right);
        gobletValue.setFontScale(game.getSkin().scale * .14f);
        panel.addActor(gobletValue);

        badgeValue = new Label("123456", game.getAppController().getWhiteLabelAlt());
        badgeValue.setBounds(gobletIcon.getRight(), levelBadge.getY(), valueWidth* .9f, coinSize);
        badgeValue.setAlignment(Align.right);
        badgeValue.setFontScale(game.getSkin().scale * .14f);
        panel.addActor(badgeValue);

        starValue = new Label("123456", game.getAppController().getWhiteLabelAlt());
        starValue.setBounds(gobletIcon.getRight(), starIcon.getY(), valueWidth * .9f, coinSize);
        starValue.setAlignment(Align.right);
        starValue.setFontScale(game.getSkin().scale * .14f);
        panel.addActor(starValue);

        seasonLabel = new Label(game.getLocalizer().translate("In season"), game.getAppController().getWhiteLabelAlt());
        // The heading sits on top of the star row, so the season column reads from top to bottom:
        // heading, stars, chips, goblets.
        seasonLabel.setBounds(starIcon.getRight(), starIcon.getTop(), valueWidth * .9f, coinSize);
        seasonLabel.setAlignment(Align.right);
        seasonLabel.setFontScale(game.getSkin().scale * .14f);
        // If the translated heading does not fit at scale 0.14, it drops once to 0.12.
        // refreshLabels applies the same rule after re-translating.
        if (seasonLabel.getMinWidth() > seasonLabel.getWidth()) seasonLabel.setFontScale(game.getSkin().scale * .12f);
        panel.addActor(seasonLabel);

        totalGobletValue = new Label("123456", game.getAppController().getWhiteLabelAlt());
        // Offset by one full column width, so each total value lines up under the "Total" heading.
        totalGobletValue.setBounds(gobletIcon.getRight() + valueWidth, gobletIcon.getY(), valueWidth * .9f, coinSize);
        totalGobletValue.setAlignment(Align.right);
        totalGobletValue.setFontScale(game.getSkin().scale * .14f);
        panel.addActor(totalGobletValue);

        totalBadgeValue = new Label("123456", game.getAppController().getWhiteLabelAlt());
        totalBadgeValue.setBounds(gobletIcon.getRight() + valueWidth, levelBadge.getY(), valueWidth * .9f, coinSize);
        totalBadgeValue.setAlignment(Align.right);
        totalBadgeValue.setFontScale(game.getSkin().scale * .14f);
        panel.addActor(totalBadgeValue);

        totalStarValue = new Label("123456", game.getAppController().getWhiteLabelAlt());
        totalStarValue.setBounds(gobletIcon.getRight() + valueWidth, starIcon.getY(), valueWidth * .9f, coinSize);
        totalStarValue.setAlignment(Align.right);
        totalStarValue.setFontScale(game.getSkin().scale * .14f);
        panel.addActor(totalStarValue);

        totalLabel = new Label(game.getLocalizer().translate("Total"), game.getAppController().getWhiteLabelAlt());
        totalLabel.setBounds(starIcon.getRight() + valueWidth,
                starIcon.getTop(), valueWidth * .9f, coinSize);
        totalLabel.setAlignment(Align.right);
        totalLabel.setFontScale(game.getSkin().scale * .14f);

        panel.addActor(totalLabel);

        tagGroup = new Group();
        // The bounds come from the gap g between the frame's bottom and the totalLabel's top. The
        // group starts g below that top, is 4g tall and is twice the frame's width. For example, g
        // = 20 gives a group that starts 20 below the heading and is 80 tall.
        tagGroup.setBounds(highlightAvatarA.getX() - highlightAvatarA.getWidth() * .5f, totalLabel.getTop()
                - (highlightAvatarA.getY() - totalLabel.getTop()),
                highlightAvatarA.getWidth() * 2f, (highlightAvatarA.getY() - totalLabel.getTop()) * 4f);
        final String ctag = game.getLocalizer().translate("Add tag");
        tagLabel = new ScaledLabel(ctag, game.getAppController().getWhiteLabelAlt(), .14f,
                Touchable.disabled, highlightAvatarA.getWidth(),
                highlightAvatarA.getY() - totalLabel.getTop(), Align.center,
                highlightAvatarA.getWidth() * .5f, highlightAvatarA.getY() - totalLabel.getTop());
        tagLabel.setEllipsis(true);
        tagGroup.addActor(tagLabel);
        // Each click creates a new NoteDialog for the current openedUserId and adds it to this
        // dialog, not to the panel, so it lies above the card and is reachable through
        // profilePanel.
        tagGroup.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                profilePanel = new NoteDialog(openedUserId);
                addActor(profilePanel);
            }
        });
        panel.addActor(tagGroup);



        complainLabel = new Label(game.getLocalizer().translate("Complain"),
                game.getAppController().getWhiteLabelAlt());
        toFriendsLabel = new Label(game.getLocalizer().translate("toFriends"),
                game.getAppController().getWhiteLabelAlt());
        // Starts at a fixed 0.75 scale, independent of the skin scale used by the stat labels.
        complainLabel.setFontScale(0.75f);
        complainLabel.setWidth(panel.getWidth() * .5f);
        // Both bottom labels share this vertical formula, so they sit on the same baseline around
        // 10% of the panel height.
        complainLabel.setPosition(panel.getWidth() * .47f, panel.getHeight() * .10f - complainLabel.getHeight() * .5f
                + complainLabel.getMinHeight() *.2f);
        complainLabel.setAlignment(Align.center);
        panel.addActor(complainLabel);
        toFriendsLabel.setFontScale(0.75f);
        toFriendsLabel.setWidth(panel.getWidth() * .5f);
        toFriendsLabel.setPosition(panel.getWidth() * .03f, panel.getHeight() * .10f - toFriendsLabel.getHeight() * .5f
                + toFriendsLabel.getMinHeight() *.2f);
        toFriendsLabel.setAlignment(Align.center);
        // If either label's text is wider than half the panel, both labels get the scale 0.4 ×
        // panel width ÷ that label's minimum width, so they stay the same size. For example, an
        // 800-wide panel and a 500-wide text give 0.64. The second check runs after the first and
        // can override it.
        if (complainLabel.getMinWidth() > complainLabel.getWidth()) {
            float scale = panel.getWidth() * .4f / complainLabel.getMinWidth();
            complainLabel.setFontScale(scale);
            toFriendsLabel.setFontScale(scale);
        }
        if (toFriendsLabel.getMinWidth() > toFriendsLabel.getWidth()) {
            float scale = panel.getWidth() * .4f / toFriendsLabel.getMinWidth();
            complainLabel.setFontScale(scale);
            toFriendsLabel.setFontScale(scale);
        }
        panel.addActor(toFriendsLabel);

        // These empty instances let the reset methods call scrollPane.clear() before
        // populateAchievements has ever run. The pane is only added to panel by
        // populateAchievements.
        scrollContent = new Table();
        leftTable = new Table();
        rightTable = new Table();
        scrollPane = new ScrollPane(scrollContent);
        addActor(panel);
    }

    public void resize(float width, float height) {
        // Only the position is recomputed. The card keeps the size it got from the portrait width
        // at construction.
        setBounds(0, 0, width, height);
        panel.setPosition((width - overlayImage.getWidth()) * .5f,
                (height - overlayImage.getHeight()) * .5f);
        // The optional child panels lay themselves out only if they have been opened.
        if (smilePanel != null) smilePanel.layoutPanel(width, height);
        if (profilePanel != null) profilePanel.layoutContents(width, height);
    }

    /**
     * Rebuilds the achievements list from scratch. The left column shows one icon per id in
     * achievementIds. The right column shows, first, each achievement that has at least one item,
     * with a count and a click action, then each asset id that has no entry in achievements.
     */
    public void populateAchievements(final JSONArray achievementIds, JSONArray assetIds,
                                     final JSONObject achievements) {
        try {
            // Textures from the previous call are released before new ones are loaded. This is why
            // every new Texture below is added to loadedTextures.
            for (Texture old : loadedTextures) old.dispose();
            loadedTextures.clear();
            // The old tables and pane are detached, and new ones are created, so nothing from the
            // previous user stays in the panel.
            leftTable.remove();
            rightTable.remove();
            scrollContent.remove();
            scrollPane.remove();
            scrollContent = new Table();
            leftTable = new Table();
            rightTable = new Table();
            scrollPane = new ScrollPane(scrollContent);
            scrollPane.setSmoothScrolling(true);
            // Horizontal scrolling is disabled and vertical scrolling is left on, so the two
            // columns scroll together as one list.
            scrollPane.setScrollingDisabled(true, false);


            float scrollWidth = panel.getWidth() * .38333333f;
            // The pane fills the right part of the card, from 52.5% of the panel width and 21.5%
            // of its height upward.
            scrollPane.setBounds(panel.getWidth() * .525f, panel.getHeight() * .214705882352941f,
                    panel.getWidth() * .38333333f, panel.getHeight() * .632352941176471f);
            scrollContent.setSize(scrollPane.getWidth(), scrollPane.getHeight());
            // Each column gets half the scroll width. Icons are 46% of the scroll width with 2%
            // padding on each side, which adds up to exactly 50%.
            leftTable.setSize(scrollWidth * .5f, scrollContent.getHeight());
            rightTable.setSize(scrollWidth * .5f, scrollContent.getHeight());
            // Top alignment keeps short lists at the top of the pane instead of centring them.
            scrollContent.top();

            scrollContent.add(leftTable).top().left();
            for (int i = 0; i < achievementIds.length(); i++) {
                try {
                    // The icon path is built from the id. The true argument generates mipmaps,
                    // which the MipMap minifying filter below needs.
                    Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + achievementIds.optString(i) + "/icon.png"), true);
                    loadedTextures.add(tex);
                    tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    Image img = new Image(tex);
                    leftTable.add(img).size(scrollWidth * .46f).pad(scrollWidth * 0.02f)
                            .right();
                    leftTable.row();
                } catch (Exception e) {
                }
            }

            // If no left icon loaded, an invisible cell half the scroll width wide is added next
            // to the empty table, so the row keeps its width.
            if (leftTable.getChildren().size == 0) {
                Texture fillerTex = new Texture("data/general_textures/white.png");
                loadedTextures.add(fillerTex);
                Image filler = new Image(fillerTex);
                filler.setVisible(false);
                scrollContent.add(filler).size(scrollWidth * .5f);
            }
            scrollContent.add(rightTable).top().right();
            if (achievements != null) {
                JSONArray keys = achievements.names();
                // names() returns null for an empty JSONObject, so the null check lets the loop be
                // skipped in that case.
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    final String key = keys.getString(i);

                    // Only achievement groups whose "items" object has at least one key get an
                    // icon in the right column.
                    if (achievements.optJSONObject(key).optJSONObject("items").keySet().size() > 0) {


                        try {
                            Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + key + "/icon.png"), true);
                            loadedTextures.add(tex);
                            tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);


                            final Image img = new Image(tex);
                            img.setSize(scrollWidth * .46f, scrollWidth * .46f);
                            Group group = new Group();
                            group.setSize(img.getWidth(), img.getHeight());
                            group.addActor(img);
                            // The label shows the number of keys in "items". For example, three
                            // items produce "3".
                            ScaledLabel scaledLabel = new ScaledLabel((achievements.optJSONObject(key).optJSONObject("items").keySet().size()) + "",
                                    new Label.LabelStyle(game.getSkin().textFont, Color.BLACK), .35f,
                                    Touchable.disabled, group.getWidth(), group.getHeight(), Align.center,
                                    0, 0);
                            // This copy uses the black label style and differs in its last two
                            // arguments (3, -3 instead of 0, 0). It is added before the first
                            // label, so it draws beneath it.
                            ScaledLabel scaledLabel2 = new ScaledLabel(scaledLabel.getText(), game.getAppController().getBlackLabel(), .35f,
                                    Touchable.disabled, group.getWidth(), group.getHeight(), Align.center,
                                    3, -3);
                            group.addActor(scaledLabel2);
                            group.addActor(scaledLabel);

                            // The key counts as owned when it matches any entry in assetIds.
                            boolean purchased = false;
                            for (int j = 0; j < assetIds.length(); j++) {
                                if (assetIds.optString(j).equals(key)) purchased = true;
                            }
                            // An owned achievement shows its icon at full opacity without a count.
                            // A missing one shows the count over an icon at half alpha.
                            if (purchased) {
                                scaledLabel.setVisible(false);
                                scaledLabel2.setVisible(false);
                            } else {
                                img.setColor(1, 1, 1, .5f);
                            }
                            group.addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    // Only achievements whose "group" is "smile" react to a click.
                                    // For any other group the listener does nothing.
                                    String group = achievements.optJSONObject(key).optString("group");
                                    if (group.equals("smile")) {
                                        String id = key;
                                        // The picker is 90% of the portrait width tall and 256/308
                                        // of that wide, and is centred on the screen. For example,
                                        // a portrait width of 1000 gives 900 by about 748.
                                        smilePanel = new SmileyPicker((game.getAppController().getScreenWidth()
                                                - game.getAppController().getPortraitWidth() *.9f * 256f/308f) * .5f,
                                                (game.getAppController().getScreenHeight()
                                                        - game.getAppController().getPortraitWidth() * .9f) * .5f,
                                                game.getAppController().getPortraitWidth() *.9f * 256f/308f,
                                                game.getAppController().getPortraitWidth() *.9f,
                                                key, achievements.optJSONObject(id).optJSONObject("items"), game.getConnection().userId);
                                        // The picker is stored in smilePanel and added to this
                                        // dialog, so resize can lay it out and it draws above the
                                        // card.
                                        addActor(smilePanel);
                                    }

                                }
                            });
                            rightTable.add(group).size(scrollWidth * .46f).pad(scrollWidth * 0.02f)
                                    .right();
                            rightTable.row();
                        } catch (Exception e) {
                        }

                    }
                }
            }

            // Asset ids that already appeared as achievement keys are skipped, so no icon is
            // listed twice. The remaining ones show as plain icons without a count or a click
            // action.
            for (int i = 0; i < assetIds.length(); i++) {
                final String key = assetIds.optString(i);
                try {
                    if (!achievements.has(key)) {
                        Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + key + "/icon.png"), true);
                        loadedTextures.add(tex);
                        tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);

                        Image img = new Image(tex);
                        rightTable.add(img).size(scrollWidth * .46f).pad(scrollWidth * 0.02f)
                                .right();
                        rightTable.row();
                    }
                } catch (Exception e) {
                }
            }
            if (rightTable.getChildren().size == 0) {
                Texture fillerTex = new Texture("data/general_textures/white.png");
                loadedTextures.add(fillerTex);
                Image filler = new Image(fillerTex);
                filler.setVisible(false);
                scrollContent.add(filler).size(scrollWidth * .5f);
            }

            // The pane is added to panel last, so it draws above everything built in the
            // constructor.
            panel.addActor(scrollPane);
        } catch (JSONException e) {
            // Writing throw here lets the compiler treat the branch as ending. The helper itself
            // throws, so it never returns.
            throw sneakyThrow(e);
        }
    }

    public void setStats(long gold, long badges, long energy,
                         long totalGold, long totalBadges, long totalEnergy) {

        if (gold >= 1000000) {
            gobletValue.setText(game.formatCoins(gold));
        } else {
            gobletValue.setText(game.formatThousands(gold + ""));
        }

        badgeValue.setText(game.formatCoins(badges));
        if (energy >= 1000000) {
            starValue.setText(game.formatCoins(energy));
        } else {
            starValue.setText(game.formatThousands(energy + ""));
        }

        if (totalGold >= 1000000) {
            totalGobletValue.setText(game.formatCoins(totalGold));
        } else {
            totalGobletValue.setText(game.formatThousands(totalGold + ""));
        }

        totalBadgeValue.setText(game.formatCoins(totalBadges));

        // The old stack is detached first, but its width is still read for the new one, so the
        // stack size carries over from one rebuild to the next.
        levelBadge.remove();
        levelBadge = game.createChipStack(totalBadges, levelBadge.getWidth());
        // The same placement the reset methods use: one coinSize above the goblet row, shifted
        // right by an eighth of the stack's width.
        levelBadge.setPosition(panel.getWidth() * .078125f + levelBadge.getWidth() * .125f,
                panel.getHeight() * .176470588235294f + panel.getHeight() * .066911764705882f);
        panel.addActor(levelBadge);

        if (totalEnergy >= 1000000) {
            totalStarValue.setText(game.formatCoins(totalEnergy));
        } else {
            totalStarValue.setText(game.formatThousands(totalEnergy + ""));
        }
    }

    public void resetAvatar() {
        // The rankSlot field keeps pointing at the detached group, so setAvatarSlot can remove it
        // again without effect.
        rankSlot.remove();
        avatarImage.setDrawable(new TextureRegionDrawable(game.getAppController().getUiAtlas()
                .findRegion("ava_default")));
    }

    /**
     * Resets the card for a friend. The left label gets the "Complain" text and the id-based
     * complaint flow, and the right label gets "Chat". The tag stays hidden.
     */
    public void showUserOptions(long userId, UserInfo userInfo) {
        resetAvatar();
        streakIcon.setVisible(false);
        highlightAvatarA.setVisible(false);
        highlightAvatarB.setVisible(false);
        nameLabel.setText("");
        starValue.setText("");
        badgeValue.setText("");
        gobletValue.setText("");
        totalStarValue.setText("");
        totalBadgeValue.setText("");
        totalGobletValue.setText("");
        scrollPane.clear();
        // Clearing the listeners first stops a label from also firing the action bound for an
        // earlier user.
        complainLabel.clearListeners();
        toFriendsLabel.clearListeners();
        levelBadge.remove();
        levelBadge = game.createChipStack(0L, levelBadge.getWidth());
        levelBadge.setPosition(panel.getWidth() * .078125f + levelBadge.getWidth() * .125f,
                panel.getHeight() * .176470588235294f + panel.getHeight() * .066911764705882f);
        panel.addActor(levelBadge);
        toFriendsLabel.setText(game.getLocalizer().translate("Complain"));
        toFriendsLabel.addListener(new IdComplainListener(this, userId, userInfo));
        complainLabel.setText(game.getLocalizer().translate("Chat"));
        complainLabel.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The friend is set before any screen change. The conversation is requested only
                // when the profile screen is active. If the chat screen is already showing, the
                // dialog closes instead of switching.
                game.chatScreen.setFriend(userInfo);
                if (game.getScreen().equals(game.profileScreen)) {
                    game.chatScreen.requestConversation();
                }
                if (!game.getScreen().equals(game.chatScreen)) {
                    game.setScreen(game.chatScreen);
                } else {
                    avatarImage.setName("default");
                    openedUserId = -1L;
                    remove();
                }
            }
        });
        complainLabel.getFontScaleX();
        if (complainLabel.getMinWidth() > complainLabel.getWidth()) {
            float scale = panel.getWidth() * .4f / complainLabel.getMinWidth();
            complainLabel.setFontScale(scale);
            toFriendsLabel.setFontScale(scale);
        }
        if (toFriendsLabel.getMinWidth() > toFriendsLabel.getWidth()) {
            float scale = panel.getWidth() * .4f / toFriendsLabel.getMinWidth();
            complainLabel.setFontScale(scale);
            toFriendsLabel.setFontScale(scale);
        }
        toFriendsLabel.setVisible(true);
        complainLabel.setVisible(true);
        // setTag may change the tag's text and style here, but the two lines below hide it again,
        // so the tag stays hidden until a later setTag call.
        setTag("");
        tagLabel.setVisible(false);
        tagGroup.setTouchable(Touchable.disabled);
    }

    /**
     * Report-only view: only the right label is shown, with the name-based complaint flow. Only
     * that label's width is checked before the shared rescale.
     */
    public void showReportOnly(long user, String userName) {
        resetAvatar();
        streakIcon.setVisible(false);
        highlightAvatarA.setVisible(false);
        highlightAvatarB.setVisible(false);
        nameLabel.setText("");
        starValue.setText("");
        badgeValue.setText("");
        gobletValue.setText("");
        totalStarValue.setText("");
        totalBadgeValue.setText("");
        totalGobletValue.setText("");
        scrollPane.clear();
        complainLabel.clearListeners();
        toFriendsLabel.clearListeners();
        levelBadge.remove();
        levelBadge = game.createChipStack(0L, levelBadge.getWidth());
        levelBadge.setPosition(panel.getWidth() * .078125f + levelBadge.getWidth() * .125f,
                panel.getHeight() * .176470588235294f + panel.getHeight() * .066911764705882f);
        panel.addActor(levelBadge);
        complainLabel.setText(game.getLocalizer().translate("Complain"));
        complainLabel.addListener(new NameComplainListener(this, user, userName));
        complainLabel.getFontScaleX();
        if (complainLabel.getMinWidth() > complainLabel.getWidth()) {
            float scale = panel.getWidth() * .4f / complainLabel.getMinWidth();
            complainLabel.setFontScale(scale);
            toFriendsLabel.setFontScale(scale);
        }
        toFriendsLabel.setVisible(false);
        complainLabel.setVisible(true);
        setTag("");
        tagLabel.setVisible(false);
        tagGroup.setTouchable(Touchable.disabled);
    }

    /**
     * Clears the card and hides both bottom labels and the tag. It leaves their listeners in
     * place, and they cannot be clicked while hidden.
     */
    public void hideActions() {
        resetAvatar();
        streakIcon.setVisible(false);
        highlightAvatarA.setVisible(false);
        highlightAvatarB.setVisible(false);
        nameLabel.setText("");
        starValue.setText("");
        badgeValue.setText("");
        gobletValue.setText("");
        totalStarValue.setText("");
        totalBadgeValue.setText("");
        totalGobletValue.setText("");
        scrollPane.clear();
        complainLabel.setVisible(false);
        toFriendsLabel.setVisible(false);
        tagLabel.setVisible(false);
        tagGroup.setTouchable(Touchable.disabled);
        levelBadge.remove();
        levelBadge = game.createChipStack(0L, levelBadge.getWidth());
        levelBadge.setPosition(panel.getWidth() * .078125f + levelBadge.getWidth() * .125f,
                panel.getHeight() * .176470588235294f + panel.getHeight() * .066911764705882f);
        panel.addActor(levelBadge);
    }

    public void setTag(String tag) {
        // On the user's own card, where openedUserId equals the connection's userId, the tag is
        // always hidden and cannot be clicked.
        if (this.openedUserId != game.getConnection().userId) {
            if (!tag.isEmpty()) {
                tagLabel.setText(tag);
            } else {
                setTagColor("RED");
                tagLabel.setText(game.getLocalizer().translate("Add tag"));
            }
            tagLabel.setVisible(true);
            tagGroup.setTouchable(Touchable.enabled);
        } else {
            tagLabel.setVisible(false);
            tagGroup.setTouchable(Touchable.disabled);
        }
    }

    public void setTagColor(String color) {
        // The strings are matched exactly and are case-sensitive. Any other value, including the
        // "RED" passed by setTag, gets the white alternate style.
        Label.LabelStyle colorStyle = color.equals("ORANGE") ? game.getAppController().getOrangeLabel() :
                color.equals("YELLOW") ? game.getAppController().getYellowLabel() :
                        color.equals("GREEN") ? game.getAppController().getGreenLabel() :
                                color.equals("BLUE") ? game.getAppController().getBlueLabel() :
                                        color.equals("PURPLE") ? game.getAppController().getPurpleLabel() :
                                                color.equals("BROWN") ? game.getAppController().getBrownLabel() :
                                                        color.equals("BLACK") ? game.getAppController().getBlackLabel() :
                                                                game.getAppController().getWhiteLabelAlt();
        tagLabel.setStyle(colorStyle);
    }

    /**
     * Stranger view: the right label starts the complaint flow that also refreshes the game
     * screen's places. The left label sends a friend request.
     */
    public void showStrangerOptions(long userId, String username) {
        resetAvatar();
        streakIcon.setVisible(false);
        highlightAvatarA.setVisible(false);
        highlightAvatarB.setVisible(false);
        nameLabel.setText("");
        starValue.setText("");
        badgeValue.setText("");
        gobletValue.setText("");
        totalStarValue.setText("");
        totalBadgeValue.setText("");
        totalGobletValue.setText("");
        scrollPane.clear();
        complainLabel.clearListeners();
        toFriendsLabel.clearListeners();
        levelBadge.remove();
        levelBadge = game.createChipStack(0L, levelBadge.getWidth());
        levelBadge.setPosition(panel.getWidth() * .078125f + levelBadge.getWidth() * .125f,
                panel.getHeight() * .176470588235294f + panel.getHeight() * .066911764705882f);
        panel.addActor(levelBadge);
        complainLabel.setText(game.getLocalizer().translate("Complain"));
        complainLabel.addListener(new RefreshComplainListener(this, userId, username));
        toFriendsLabel.setText(game.getLocalizer().translate("toFriends"));
        toFriendsLabel.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                JSONObject message = new JSONObject();
                try {
                    message.put("id", userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After the request is sent, the dialog is only detached. openedUserId and the
                // avatar name keep their values.
                game.getConnection().send("friend_request", message);
                remove();
            }
        });
        complainLabel.getFontScaleX();
        if (complainLabel.getMinWidth() > complainLabel.getWidth()) {
            float scale = panel.getWidth() * .4f / complainLabel.getMinWidth();
            complainLabel.setFontScale(scale);
            toFriendsLabel.setFontScale(scale);
        }
        if (toFriendsLabel.getMinWidth() > toFriendsLabel.getWidth()) {
            float scale = panel.getWidth() * .4f / toFriendsLabel.getMinWidth();
            complainLabel.setFontScale(scale);
            toFriendsLabel.setFontScale(scale);
        }
        toFriendsLabel.setVisible(true);
        complainLabel.setVisible(true);
        setTag("");
        tagLabel.setVisible(false);
        tagGroup.setTouchable(Touchable.disabled);
    }

    /**
     * The caller's group replaces the slot and is added to panel. Its bounds come from the group
     * itself, not from the constructor's corner placement.
     */
    public void setAvatarSlot(Group group) {
        rankSlot.remove();
        rankSlot = group;
        group.setBounds(group.getX(), rankSlot.getY(), rankSlot.getWidth(), rankSlot.getHeight());
        panel.addActor(group);
    }

    public void setStreak(int days) {
        // Below 7 days the badge is only hidden and keeps its last texture. The thresholds step
        // every 7 days: for example, 15 days selects "pw_light_14_" and 30 days selects
        // "pw_light_28_".
        if (days < 7) {
            streakIcon.setVisible(false);
            return;
        }

        if (days < 14) {
            streakIcon.setDrawable(new TextureRegionDrawable(
                    game.getAppController().getUiAtlas().findRegion("pw_light_7_")));
        } else if (days < 21) {
            streakIcon.setDrawable(new TextureRegionDrawable(
                    game.getAppController().getUiAtlas().findRegion("pw_light_14_")));
        } else if (days < 28) {
            streakIcon.setDrawable(new TextureRegionDrawable(
                    game.getAppController().getUiAtlas().findRegion("pw_light_21_")));
        } else {
            streakIcon.setDrawable(new TextureRegionDrawable(
                    game.getAppController().getUiAtlas().findRegion("pw_light_28_")));
        }

        streakIcon.setVisible(true);
    }

    public void refreshLabels() {
        // The two headings are fetched from the localizer again, and the season heading gets the
        // same shrink-to-fit check as in the constructor.
        seasonLabel.setText(game.getLocalizer().translate("In season"));
        seasonLabel.setFontScale(game.getSkin().scale * .14f);
        if (seasonLabel.getMinWidth() > seasonLabel.getWidth()) seasonLabel.setFontScale(game.getSkin().scale * .12f);
        totalLabel.setText(game.getLocalizer().translate("Total"));
    }

    public void setAvatar(Image avatarImage) {
        // Only the drawable is taken, so the given Image itself is not added to this dialog.
        this.avatarImage.setDrawable(avatarImage.getDrawable());
    }

    public void setUserName(String name) {
        nameLabel.setText(name);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as an unchecked type, so the compiler accepts the cast
        // and requires no throws clause.
        throw (T) thrown;
    }

}
