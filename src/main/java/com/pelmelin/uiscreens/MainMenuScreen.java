/*
 * Builds and runs a main menu screen with libGDX scene2d: each time it is shown it creates a new
 * overlay stage and puts the shared background, bottom bar and top panel on it, then a vertically
 * scrolling list of menu rows. The constructor turns screen dimensions into bar heights, panel
 * offsets, padding and a badge scale, and stores them in the app controller; createMenuButton and
 * buildMenu read them back later. Each row is a Group from createMenuButton, sometimes with a
 * badge or counter added. Clicking a row switches the game's screen or opens a dialog. resize
 * rebuilds the list, and hide clears and disposes the stage.
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.PokerBottomBar;

import app.ui2.ScaledLabel;
import app.ui2.TopPanel;

public class MainMenuScreen implements Screen {

    /**
     * Taken from the running application listener in the constructor and used for every screen
     * switch, service lookup and shared actor.
     */
    MainGame game;
    ScrollPane scrollPane;
    Table contentTable;

    /**
     * Loaded in show before buildMenu and passed to every row: the arrow in its normal and pressed
     * state, and the row background.
     */
    TextureRegionDrawable nextDrawable, nextPressedDrawable, delimiterDrawable;
    Image newsBadge;
    public ScaledLabel achievementsLabel, assetsLabel;
    Image mailBadge;
    Image moreGamesBadge;

    /**
     * Only computes metrics and stores them in the app controller; no actors are put on a stage
     * until show. Bar height is 100/907 of screen width, or 120/907 of screen height on tablets.
     * With a 1080-wide phone this gives about 119, and the top panel is created twice that tall.
     */
    public MainMenuScreen() {
        game = (MainGame) Gdx.app.getApplicationListener();

        float bottomBarHeight = game.getAppController().getScreenWidth() * 100 / 907;

        if (game.getDialogs().isTablet()) {
            bottomBarHeight = game.getAppController().getScreenHeight() * 120 / 907;
        }

        game.getAppController().setBottomBar(new PokerBottomBar(
                game.getAppController().getScreenWidth(), bottomBarHeight));
        game.getAppController().setTopPanel(new TopPanel(game.getAppController().getScreenWidth(),
                bottomBarHeight * 2));

        // The bottom bar offset is 98/112 of the bar's height, so a 119-high bar gives 104.125;
        // the top panel offset adds 288/302 of the panel's height to that.
        game.getAppController().setBottomBarY(game.getAppController().getBottomBar().getHeight() *
                98 / 112);
        game.getAppController().setTopPanelY(game.getAppController().getBottomBar().getHeight() *
                98 / 112 + game.getAppController().getTopPanel().getHeight() * 288 / 302);
        // Padding and badge scale both come from screen width minus the top panel offset, so they
        // shrink as the panels take up more space.
        game.getAppController().setPanelPadding((game.getAppController().getScreenWidth() -
                game.getAppController().getTopPanelY()) * 6 / 115);
        game.getAppController().setBadgeScale((game.getAppController().getScreenWidth() -
                        game.getAppController().getTopPanelY()) / 7 * 0.35f /
                (game.getAppController().getScreenWidth() * 0.12f));
    }

    /**
     * Stacks a background image, icon, label and arrow in one Group of the given size and attaches
     * the caller's click listener, so a click anywhere in the row fires it. With width 1080 and
     * bar height 100, the icon sits at x 50 with size 100, the arrow at x 930, and the label spans
     * x 200 to 930.
     */
    public Group createMenuButton(float width, float height, String text, String icon, TextureRegionDrawable request,
                                TextureRegionDrawable requestPressed, TextureRegionDrawable buttonBackground,
                                boolean buttonEnable, ClickListener listener) {
        Group mainGroup = new Group();
        mainGroup.setSize(width, height);

        final Image button = new Image(buttonBackground);
        button.setWidth(width);
        mainGroup.addActor(button);
        // Only the background is hidden; the icon, label, arrow and listeners stay active.
        if (!buttonEnable) button.setVisible(false);

        Image menuIcon = new Image(game.getAppController().getUiAtlas().findRegion(icon));
        // The icon's y begins above the background image's own height, then centres the icon in
        // what remains of the row height.
        menuIcon.setBounds(game.getAppController().getBarHeight() * 0.5f,
                button.getHeight() + (height - game.getAppController().getBarHeight()) * 0.5f,
                game.getAppController().getBarHeight(), game.getAppController().getBarHeight());
        mainGroup.addActor(menuIcon);

        final Image arrow = new Image(request);
        arrow.setBounds(width - menuIcon.getWidth() * 1.5f, menuIcon.getY(),
                menuIcon.getWidth(), menuIcon.getHeight());
        mainGroup.addActor(arrow);

        mainGroup.addActor(new ScaledLabel(text, game.getAppController().getWhiteLabelAlt(), (game.getAppController().getBadgeScale()),
                Touchable.disabled,
                width - (menuIcon.getRight() + menuIcon.getWidth() * 0.5f) - arrow.getWidth() * 1.5f,
                menuIcon.getHeight(), Align.left,
                menuIcon.getRight() + menuIcon.getWidth() * 0.5f, menuIcon.getY()));

        mainGroup.addListener(listener);

        // Swaps the arrow image while the button is held down
        mainGroup.addListener(new InputListener() {

            // Returning true gives this listener touch focus, so the matching touchUp reaches it
            // and restores the normal arrow; without it the pressed arrow would stay.
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer,
                                     int button) {
                arrow.setDrawable(requestPressed);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                arrow.setDrawable(request);
            }

        });

        return mainGroup;
    }

    /**
     * Creates a new table and scroll pane each call and adds the pane to the current overlay
     * stage. The pane starts at the bottom bar offset and is as tall as the height minus the top
     * panel offset. Scrolling is vertical only.
     */
    public void buildMenu(float width, float height) {
        contentTable = new Table();
        scrollPane = new ScrollPane(contentTable);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, game.getAppController().getBottomBarY(),
                width, height - game.getAppController().getTopPanelY());
        contentTable.setSize(width, height - game.getAppController().getTopPanelY());
        contentTable.top();

        // Eight rows fill the visible area exactly; when servers are enabled a ninth "More games"
        // row is added, so each row takes one ninth instead.
        float menuButtonHeight = scrollPane.getHeight() / 8;

        if (game.getNetworkClient().servers.isEnabled()) {
            menuButtonHeight = scrollPane.getHeight() / 9;
        }

        Group menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("News"),
                "icon_news", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.newsScreen.setType(NewsAndRulesScreen.TYPE.NEWS);
                        game.setScreen(game.newsScreen);
                    }
                });
        newsBadge = new Image(game.getAppController().getUiAtlas().findRegion("main_new"));
        // Width keeps the region's aspect ratio scaled to the full row height, while the drawn
        // height is 90% of the row, starting 5% up. The badge ends 1.5 bar heights from the right
        // edge, next to the arrow.
        newsBadge.setBounds(width - game.getAppController().getBarHeight() * 1.5f -
                        newsBadge.getWidth() * menuButton.getHeight() / newsBadge.getHeight(),
                menuButton.getHeight() * 0.05f,
                newsBadge.getWidth() * menuButton.getHeight() / newsBadge.getHeight(),
                menuButton.getHeight() * 0.9f);
        // Reflects the connection flag at build time only; setNewsBadgeVisible changes it
        // afterwards.
        newsBadge.setVisible(game.getConnection().hasNews);
        menuButton.addActor(newsBadge);
        menuButton.setName("newsButton");
        contentTable.add(menuButton).top();

        contentTable.row();
        menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("Friends"),
                "icon_friends", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.friendsScreen);
                    }
                });

        mailBadge = new Image(game.getAppController().getUiAtlas().findRegion("main_mail"));
        // The mail badge size comes from screen metrics, not row height, and is reduced by a
        // factor of 0.8 when the layout is wider than tall.
        float capHeight = (game.getAppController().getScreenWidth() -
                game.getAppController().getTopPanelY()) * 0.15f;

        if (width > height) capHeight *= 0.8f;

        mailBadge.setSize(mailBadge.getWidth() * capHeight / mailBadge.getHeight(), capHeight);
        // Only 70% of the badge's width lies inside the row; the rest extends past the right edge.
        // Vertically it is centred.
        mailBadge.setPosition(width - mailBadge.getWidth() * 0.7f,
                (menuButton.getHeight() - mailBadge.getHeight()) * 0.5f);
        mailBadge.setVisible(game.getConnection().hasNewMessages);
        menuButton.addActor(mailBadge);
        menuButton.setName("friendsButton");
        contentTable.add(menuButton).top();

        contentTable.row();
        menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("Assets"),
                "icon_assets", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.assetsScreen);
                    }
                });
        menuButton.setName("assetsButton");
        // Right-aligned in a box that ends 2.5 bar heights from the right edge, so with width 1080
        // and bar height 100 the text ends at x 830, before the arrow at 930.
        assetsLabel = new ScaledLabel(game.getConnection().assetCount + " ", game.getAppController().getWhiteLabelAlt(),
                0.26f, Touchable.disabled, width - game.getAppController().getBarHeight() * 2.5f,
                menuButton.getHeight(), Align.right, 0, 0);
        // A zero or negative asset count hides the counter rather than showing "0".
        if (game.getConnection().assetCount <= 0) assetsLabel.setVisible(false);
        menuButton.addActor(assetsLabel);
        contentTable.add(menuButton).top();

        contentTable.row();
        menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("Leaderboard"),
                "icon_leaderboards", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.leadersScreen);
                    }
                });
        contentTable.add(menuButton).top();

        contentTable.row();
        menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("Achievements"),
                "icon_achivments", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.achievementsScreen);
                    }
                });
        // Shown as count/total, for example "3/20", and unlike the asset counter it is never
        // hidden.
        achievementsLabel = new ScaledLabel(game.getConnection().achievementCount + "/" +
                game.getConnection().achievementTotal, game.getAppController().getWhiteLabelAlt(),
                0.26f, Touchable.disabled, width - game.getAppController().getBarHeight() * 2.5f,
                menuButton.getHeight(), Align.right, 0, 0);
        menuButton.addActor(achievementsLabel);
        contentTable.add(menuButton);

        contentTable.row();
        menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("Settings"),
                "icon_settings", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.setScreen(game.optionsScreen);
                    }
                });
        contentTable.add(menuButton).top();

        contentTable.row();
        menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("Share"),
                "icon_sharing", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.getDialogs().showShare();
                    }
                });
        contentTable.add(menuButton).top();

        contentTable.row();
        menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("Rules"),
                "icon_rules", nextDrawable, nextPressedDrawable, delimiterDrawable, true, new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.newsScreen.setType(NewsAndRulesScreen.TYPE.RULES);
                        game.setScreen(game.newsScreen);
                    }
                });
        contentTable.add(menuButton).top();

        contentTable.row();
        if (game.getNetworkClient().servers.isEnabled()) {
            // This row is built with its background hidden.
            menuButton = createMenuButton(width, menuButtonHeight, game.getLocalizer().translate("More games"),
                    "icon_games", nextDrawable, nextPressedDrawable, delimiterDrawable, false,
                    new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            game.setScreen(game.moreGamesScreen);
                            // Storing the current shuffle value and flushing at once makes the
                            // badge below hidden on the next build, until the network client
                            // reports a different value.
                            game.getAppController().getPreferences().putLong("shuffle_android_games",
                                    game.getNetworkClient().gameShuffle).flush();
                        }
                    });
            moreGamesBadge = new Image(game.getAppController().getUiAtlas().findRegion("main_new"));
            moreGamesBadge.setBounds(width - game.getAppController().getBarHeight() * 1.5f -
                            moreGamesBadge.getWidth() * menuButton.getHeight()
                                    / moreGamesBadge.getHeight(),
                    menuButton.getHeight() * 0.05f,
                    moreGamesBadge.getWidth() * menuButton.getHeight() / moreGamesBadge.getHeight(),
                    menuButton.getHeight() * 0.9f);
            // The badge stays until the current shuffle value has been stored as seen
            moreGamesBadge.setVisible(
                    game.getNetworkClient().gameShuffle !=
                            game.getAppController().getPreferences().getLong("shuffle_android_games", -1));
            menuButton.addActor(moreGamesBadge);
            contentTable.add(menuButton).top();
            contentTable.row();
        }

        // Added after the background and bars that show put on the stage, so the list draws on top
        // of them.
        game.overlayStage.addActor(scrollPane);
    }

    /**
     * Requires an earlier buildMenu, because it detaches the existing pane and table before
     * building new ones. Badge and label fields then point to the new actors.
     */
    public void rebuildMenu(float width, float height) {
        scrollPane.remove();
        contentTable.remove();
        buildMenu(width, height);
    }

    @Override
    public void hide() {
        // Disposes the stage, so show must create a new one before this screen can render again.
        contentTable.clear();
        scrollPane.clear();
        game.overlayStage.clear();
        game.overlayStage.dispose();
    }

    @Override
    public void render(float deltaTime) {
        // Clears to fully transparent black each frame. Because show turns off continuous
        // rendering, this runs only when rendering is requested or input arrives.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.overlayStage.act(Gdx.graphics.getDeltaTime());
        game.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Centres the camera on the new size, resizes the shared bars, relayouts the top panel at
        // twice the bar height, then rebuilds the whole menu for the new dimensions.
        game.overlayStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        game.getAppController().getTopPanel().relayout(width, game.getAppController().getBottomBar().getHeight() * 2, height);

        rebuildMenu(width, height);
    }

    @Override
    public void resume() {
        // Removing and re-adding puts both background actors at the end of the stage; setZIndex
        // then moves them back to the bottom so they draw under the bars and list.
        game.getAppController().getBackground().remove();
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.getAppController().getBackgroundOverlay().remove();
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackground().setZIndex(0);
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void show() {
        // Each show creates a new stage, replacing the one hide disposed. Back and Escape call
        // exitApp and then goBack, and the key is still passed on to normal stage handling.
        game.enterScreen = this;
        game.pushScreen(this);
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.exitApp();
                    game.goBack(MainMenuScreen.this);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        // Catching the back key delivers it to the stage's keyDown instead of letting the platform
        // handle it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // Order of adding sets draw order: background, overlay, bottom bar, top panel, then the
        // menu and the layout listener on top.
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());

        game.getAppController().getBottomBar().selectTab(PokerBottomBar.Tab.MENU);
        game.overlayStage.addActor(game.getAppController().getBottomBar());

        game.getAppController().getTopPanel().showActiveSubscription();
        game.overlayStage.addActor(game.getAppController().getTopPanel());

        // The drawables must exist before buildMenu, since every row's background and arrow images
        // are created from them.
        delimiterDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        nextDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next"));
        nextPressedDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next_press"));

        buildMenu(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());

        game.overlayStage.addActor(game.layoutListener);
        Gdx.graphics.requestRendering();
    }

    /**
     * Affects the badge from the most recent buildMenu, so the menu must have been built at least
     * once.
     */
    public void setMailBadgeVisible(boolean set) {
        mailBadge.setVisible(set);
    }

    public void setNewsBadgeVisible(boolean set) {
        newsBadge.setVisible(set);
    }

    @Override
    public void pause() {

    }


    @Override
    public void dispose() {

    }

}
