/*
 * Checks that a game named by the server list appears in the "More games" menu, that opening it
 * records the list as seen in the preferences, and that tapping the game starts a store view for
 * its package. ServerListStandIn.GAMES is static and shared by every test in the JVM. It is filled
 * before the GameRun starts, so the list is served from the beginning, and it is emptied after
 * each test.
 */
package com.pelmelin.poker.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import com.badlogic.gdx.Input;
import com.pelmelin.MainGame;
import com.pelmelin.poker.GameRun;

import standin.ServerListStandIn;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesTest {
    GameRun run;

    @After
    public void stop() {
        // GAMES outlives the test, so clearing it keeps "Card duel" out of later tests.
        ServerListStandIn.GAMES.clear();
        if (run != null) run.stop();
    }

    /** The server list names another game: the menu offers it, marks the list seen, and a tap leads to its store page. */
    @Test
    public void thePlayerFindsAnotherGame() throws Exception {
        // Each entry is a shown name followed by the package id the store link is built from.
        ServerListStandIn.GAMES.add(new String[] {"Card duel", "org.example.duel"});
        run = new GameRun();
        MainGame game = Menu.newPlayer(run, "games-player", "Alice");
        // -1 is the default, so the key is still absent before the screen is opened.
        assertEquals(-1, game.getAppController().getPreferences().getLong("shuffle_android_games", -1));

        Menu.open(run, "More games");
        assertEquals("MoreGamesScreen", run.screen());
        assertEquals(1, game.getAppController().getPreferences().getLong("shuffle_android_games", -1));
        Menu.open(run, "Card duel");
        Intent store = shadowOf(run.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address ends in the package id given in GAMES.
        assertEquals("https://play.google.com/store/apps/details?id=org.example.duel", store.getDataString());

        // The back key goes to the first stage, which returns from the screen to the menu.
        run.stages().get(0).keyDown(Input.Keys.BACK);
        run.frames(5);
        assertEquals("MainMenuScreen", run.screen());
    }
}
