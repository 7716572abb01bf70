package com.pelmelin.poker.info;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.poker.GameRun;

/** Reaching the main menu as a new player, and touching a labelled button as a finger would. */
final class Menu {
    private Menu() {
    }

    static MainGame newPlayer(GameRun run, String idToken, String name) {
        assertTrue(run.until(() -> run.signIn(idToken), 400));
        MainGame game = run.game();
        assertTrue(run.until(() -> run.screen().equals("StartScreen")
                && game.captchaScreen.captchaInputGroup.captchaImage.getName() != null, 300));
        run.type(game.captchaScreen.nameField, name);
        String url = game.captchaScreen.captchaInputGroup.captchaImage.getName();
        run.type(game.captchaScreen.captchaInputGroup.captchaField, run.server.captcha(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'))));
        run.tap("Continue");
        assertTrue(run.until(() -> run.screen().equals("MainMenuScreen") && run.texts().contains(name) 
                && game.getConnection().userStatus == JsonIpServerConnector.USER_STATUS.AUTORIZED, 300));
        run.frames(5);
        return game;
    }

    /** Taps the button that holds the visible label with this text. */
    static void open(GameRun run, String text) {
        run.tap(label(run, text).getParent());
        run.frames(3);
    }

    static Label label(GameRun run, String text) {
        for (Label l : run.visible(Label.class)) if (l.getText().toString().equals(text)) return l;
        throw new AssertionError("no visible \"" + text + "\" in " + run.texts());
    }
}
