/*
 * Shows the terms-of-service page for the current language in a native web view, over a stage that
 * holds only the shared background. show() builds a fresh stage, stores it in game.overlayStage
 * and makes it the input processor. render() and resize() use that stage, so they rely on show()
 * having run first. hide() closes the web view and disposes the stage. The back or escape key
 * calls game.exitApp(), closes the web view and switches to the captcha screen.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;

public class StageScreen implements Screen {

    /**
     * Read once from the application listener when the screen is constructed, so Gdx.app must
     * already be set up.
     */
    MainGame game = (MainGame)Gdx.app.getApplicationListener();

    @Override
    public void show() {
        // A new stage is built on every show because hide() disposes the previous one.
        game.overlayStage = new Stage(new ScreenViewport()){
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.exitApp();
                    game.getDialogs().hideWebView();
                    game.setScreen(game.captchaScreen);
                }
                // The key still goes through the stage's normal handling, so the result reports
                // whether a stage actor consumed it.
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        // Without catching BACK, the platform's default back action would run and keyDown would
        // never see the key.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        game.overlayStage.addActor(game.getAppController().getBackground());

        // The web view's height comes from the app controller's screen height.
        game.getDialogs().showWebView(game.getNetworkClient().servers.getTosUrl(game.getLocalizer().getLanguage()), (int)(game.getAppController().getScreenHeight()),0);

    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL30.GL_COLOR_BUFFER_BIT);
        game.overlayStage.act(Gdx.graphics.getDeltaTime());
        game.overlayStage.draw();

    }

    @Override
    public void resize(int width, int height) {
        // Passing true recentres the camera so stage coordinates match the new window size.
        game.overlayStage.getViewport().update(width, height, true);
        game.getDialogs().hideWebView();

        // Height goes before width here, the same height-first order used by showWebView in
        // show().
        game.getDialogs().resizeWebView(height,width,0);
        Gdx.graphics.requestRendering();

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {
        game.getDialogs().hideWebView();
        // The stage is disposed here; the next show() builds a new one.
        game.overlayStage.dispose();
    }

    @Override
    public void dispose(){

    }

}
