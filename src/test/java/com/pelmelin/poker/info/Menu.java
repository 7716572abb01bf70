package com.pelmelin.poker.info;

import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;
import com.pelmelin.poker.GameRun;

/** Reaching the main menu as a new player, and touching a labelled button as a finger would. */
final class Menu {
    private Menu() {
    }

    static MainGame newPlayer(GameRun run, String idToken, String name) {
        assertTrue(run.newPlayer(idToken, name));
        MainGame game = run.game();
        // Five frames let the menu finish settling.
        run.frames(5);
        return game;
    }

    /** Taps the button that holds the visible label with this text. */
    static void open(GameRun run, String text) {
        // The tap goes to the parent because the button, not its label, takes the click.
        run.tap(label(run, text).getParent());
        run.frames(3);
    }

    static Label label(GameRun run, String text) {
        // Exact match on the first visible label; otherwise the error lists what is visible.
        for (Label l : run.visible(Label.class)) if (l.getText().toString().equals(text)) return l;
        throw new AssertionError("no visible \"" + text + "\" in " + run.texts());
    }
}
