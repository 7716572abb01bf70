/*
 * Shows the news page, the rules page or the premium section of the help page inside a native web
 * view under a header panel. show() makes a fresh overlay stage, adds the shared background
 * actors, builds the header, opens the web view at a URL picked from the type and the server list,
 * and then adds the bottom bar and layout listener. setType must be called before show(), because
 * buildUi and show both branch on the type. hide() closes the web view and disposes the stage, so
 * each show() builds everything again.
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;

import app.ui2.ScaledLabel;

public class NewsAndRulesScreen implements Screen {

    MainGame app;
    Group panel;
    Image topPanel;
    Image categoryImage;
    Image delimiter;
    ScaledLabel titleLabel;

    /**
     * PREMIUM uses the rules image and title but opens the help page at its premium anchor, and
     * Back returns to the premium screen instead of the menu.
     */
    public enum TYPE {NEWS, RULES, PREMIUM}

    TYPE type;

    public NewsAndRulesScreen() {
        app = (MainGame) Gdx.app.getApplicationListener();
    }

    /**
     * The panel is twice the bottom bar's height and sits so that its top edge meets the screen
     * top. For a 1920 px screen and a 100 px bar, its bounds are y 1820 and height 200.
     */
    void buildUi() {
        panel = new Group();
        panel.setBounds(0, app.getAppController().getScreenHeight() - 2 * app.getAppController().getBottomBar().getHeight(),
                app.getAppController().getScreenWidth(), app.getAppController().getBottomBar().getHeight() * 2);

        topPanel = new Image(app.getAppController().getUiAtlas().findRegion("top_panel"));
        topPanel.setBounds(0, 0, panel.getWidth(), panel.getHeight());
        panel.addActor(topPanel);

        float avatarSize = panel.getHeight();
        if (type == TYPE.NEWS) {
            categoryImage = new Image(app.getAppController().getUiAtlas().findRegion("category_news"));
        } else {
            categoryImage = new Image(app.getAppController().getUiAtlas().findRegion("category_rules"));
        }
        // A square whose side is 179/250 of the panel height, raised by 14/302 of it. For a 200 px
        // panel the side is 143.2 and y is about 9.3.
        categoryImage.setBounds(0, avatarSize * 14f/302f, avatarSize * 179f/250f, avatarSize * 179f/250f);
        categoryImage.setName("avatarImage");
        panel.addActor(categoryImage);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        // Sits on top of the category image at half the region's own height. layout() later reuses
        // this halved height.
        delimiter.setBounds(0, categoryImage.getY() + categoryImage.getHeight(), app.getAppController().getScreenWidth(), delimiter.getHeight() * 0.5f);
        delimiter.setColor(Color.GRAY);
        panel.addActor(delimiter);

        if (type == TYPE.NEWS) {
            // Fills the band from the top of the category image to the top of the panel. With the
            // 200 px example, that is 200 - 152.5 = 47.5 px.
            titleLabel = new ScaledLabel(app.getLocalizer().translate("News"), app.getAppController().getWhiteLabel(),
                    0.2f, Touchable.disabled, app.getAppController().getScreenWidth(),
                    panel.getHeight() - delimiter.getY(), Align.center,
                    0, categoryImage.getY() + categoryImage.getHeight());

        } else {
            titleLabel = new ScaledLabel(app.getLocalizer().translate("Rules"), app.getAppController().getWhiteLabel(),
                    0.2f, Touchable.disabled, app.getAppController().getScreenWidth(),
                    panel.getHeight() - delimiter.getY(), Align.center,
                    0, categoryImage.getY() + categoryImage.getHeight());
        }
        titleLabel.setName("titleLabel");
        panel.addActor(titleLabel);

        // Placed right of the category image, starting at half of the image's height.
        ScaledLabel contactLabel = new ScaledLabel(app.getLocalizer().translate("Contact us"), app.getAppController().getWhiteLabel(),
                0.2f, Touchable.disabled, panel.getWidth() - categoryImage.getWidth(),
                categoryImage.getHeight()*0.5f, Align.left,
                categoryImage.getRight(), categoryImage.getHeight()*0.5f);
        panel.addActor(contactLabel);

        // Touchable.enabled lets the click listener below fire; the other labels are disabled. The
        // label starts at 10% of the image height, below the contact label.
        ScaledLabel emailLabel = new ScaledLabel(app.getLocalizer().translate("email address"), app.getAppController().getCyanLabel(),
                0.2f, Touchable.enabled, panel.getWidth() - categoryImage.getWidth(),
                categoryImage.getHeight()*0.5f, Align.left,
                categoryImage.getRight(), categoryImage.getHeight()*0.10f);
        panel.addActor(emailLabel);

        emailLabel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                app.getDialogs().openEmail();
            }
        });

        // Needs app.overlayStage to exist already; show() creates it before calling buildUi.
        app.overlayStage.addActor(panel);
    }

    /**
     * Called from resize() with twice the bar height and the raw window height, which keeps the
     * panel pinned to the top. Only the panel, top panel, delimiter and title width move; the
     * category image and the other labels keep their buildUi positions.
     */
    void layout(float screenWidth, float screenHeight, float screenHeightRaw) {
        panel.setBounds(0, screenHeightRaw - screenHeight, screenWidth, screenHeight);
        topPanel.setBounds(0, 0, screenWidth, screenHeight);
        delimiter.setBounds(0, categoryImage.getY() + categoryImage.getHeight(), screenWidth, delimiter.getHeight());
        titleLabel.setWidth(screenWidth);
    }

    @Override
    public void show() {
        app.enterScreen = this;
        // With continuous rendering off, frames are drawn only on request or input. The explicit
        // request makes sure a first frame is drawn.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        // A new stage is needed on every show() because hide() disposes the previous one.
        app.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int i) {
                // Both Android Back and desktop Escape leave the screen. The event still reaches
                // the stage's own handling through super.keyDown.
                if (i == Input.Keys.BACK || i == Input.Keys.ESCAPE) {
                    app.exitApp();
                    if (type.equals(TYPE.PREMIUM)) {
                        app.setScreen(app.premiumScreen);
                    } else {
                        app.setScreen(app.menuScreen);
                    }
                }
                return super.keyDown(i);
            }
        };
        Gdx.input.setInputProcessor(app.overlayStage);
        // Catching Back sends it to the stage's keyDown instead of letting the system handle it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Actors draw in the order they are added, so the background and its overlay go first to
        // stay behind the panel and bottom bar.
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        buildUi();
        String url = "";
        // Without a server list, the page comes from a fixed base path: Russian gets the ru/
        // folder and every other language gets en/.
        if(app.getNetworkClient().servers != null) {
            if (type == TYPE.NEWS) {
                url = app.getNetworkClient().servers.getNewsUrl(app.getLocalizer().getLanguage());
                // Every branch passes the same geometry: the screen height minus the top panel's
                // Y, cast to int, and a fixed fraction of the panel height.
                app.getDialogs().showWebView(url, (int) (app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY()), panel.getHeight()*0.95364237f);
            } else if (type == TYPE.RULES) {
                url = app.getNetworkClient().servers.getHelpUrl(app.getLocalizer().getLanguage());
                app.getDialogs().showWebView(url, (int) (app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY()), panel.getHeight()*0.95364237f);
            } else {
                url = app.getNetworkClient().servers.getHelpUrl(app.getLocalizer().getLanguage());
                app.getDialogs().showWebView(url+"#premium", (int) (app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY()), panel.getHeight()*0.95364237f);
            }
        } else {
            String loc = "http://static.cardtables.example/poker/public/android/";
            if(app.getLocalizer().getLanguage().equals("ru")){
                loc += "ru/";
            }else{
                loc += "en/";
            }

            if (type == TYPE.NEWS) {
                app.getDialogs().showWebView(loc+"news.html", (int) (app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY()), panel.getHeight()*0.95364237f);
            } else if (type == TYPE.RULES) {
                app.getDialogs().showWebView(loc+"help.html", (int) (app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY()), panel.getHeight()*0.95364237f);
            } else {
                app.getDialogs().showWebView(loc+"help.html#premium", (int) (app.getAppController().getScreenHeight() - app.getAppController().getTopPanelY()), panel.getHeight()*0.95364237f);
            }
        }
        app.overlayStage.addActor(app.getAppController().getBottomBar());
        // The read notice is sent only when the connection reports unread news and this is the
        // news view, so opening rules or premium leaves the flag alone.
        if(app.getConnection().hasNews && type == TYPE.NEWS){
            app.getConnection().sendCommand("news_readed");
        }
        // Added last, so it sits above every other actor on the stage.
        app.overlayStage.addActor(app.layoutListener);
    }

    @Override
    public void render(float delta) {
        //Clear the screen
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        //Update stage
        app.overlayStage.act(Gdx.graphics.getDeltaTime());

        //Draw stage
        app.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true recenters the camera so that stage coordinates match the new window size.
        app.overlayStage.getViewport().update(width, height, true);
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        layout(width, app.getAppController().getBottomBar().getHeight()*2, height);
        // The web view is hidden before being resized to the new height and width.
        app.getDialogs().hideWebView();
        app.getDialogs().resizeWebView((int)(height-app.getAppController().getTopPanelY()), width, panel.getHeight()*0.95364237f);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // The background actors are shared and may have been attached elsewhere while paused. They
        // are moved back here, and z-indexes 0 and 1 keep them under everything else.
        app.getAppController().getBackground().remove();
        app.overlayStage.addActor(app.getAppController().getBackground());
        app.getAppController().getBackground().setZIndex(0);
        app.getAppController().getBackgroundOverlay().remove();
        app.overlayStage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void hide() {
        // Once cleared and disposed, the stage is unusable until show() replaces it.
        app.getDialogs().hideWebView();
        app.overlayStage.clear();
        app.overlayStage.dispose();
    }

    @Override
    public void dispose() {

    }

    /**
     * Must be called before show(), since buildUi and show read the type to choose images, titles
     * and URLs.
     */
    public void setType(TYPE type) {
        this.type = type;
    }
}
