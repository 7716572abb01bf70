/*
 * Starts a game with a new player, Alice, before each test, and drives the Private tab against
 * tables that other players open over their own sockets: the list holds only passworded tables, a
 * right password seats Alice as an observer, a wrong one sends her back to the lobby, and a table
 * leaves the list when its creator's connection closes.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;

import app.ui2.PasswordKeypad;
import app.ui2.TableSeatRow;

/** The private games list from the bottom bar's "Private" tab, and its password keypad. */
@RunWith(RobolectricTestRunner.class)
public class PrivateGamesTest {
    GameRun run;
    MainGame game;

    @Before
    public void start() throws Exception {
        run = new GameRun();
        assertTrue(run.newPlayer("Alice"));
        game = run.game();
    }

    @After
    public void stop() {
        run.stop();
    }

    /** Presses the keypad's keys, as a finger would. */
    static void keys(GameRun run, String... keys) {
        for (String k : keys) {
            Label key = null;
            // Only the first visible label with this text that sits inside a PasswordKeypad
            // counts, so the same digit shown elsewhere, such as in a row's "0/9", is never
            // pressed.
            for (Label l : run.visible(Label.class)) if (l.getText().toString().equals(k) && key == null && l.firstAscendant(PasswordKeypad.class) != null) key = l;
            if (key == null) throw new AssertionError("no key " + k + " in " + run.texts());
            run.press(key);
        }
    }

    @Test
    public void aPrivateGameOpensWithItsPassword() throws Exception {
        Peer carol = new Peer(run.server, "Carol");
        long carols = carol.create(20, 2, 2, 2, true, "1234");
        // Bob's table has no password, so it must stay out of the private list below.
        new Peer(run.server, "Bob").create(100, 1, 1, 1, false, null);
        run.tap("Private");
        assertTrue(run.until(() -> LobbyTest.rows(run).equals(Arrays.asList(carols)), 100));
        assertTrue(run.texts().containsAll(Arrays.asList("Carol", "4 - 20", "Blinds 0.10 / 0.20", "0/9")));

        run.press(run.visible(TableSeatRow.class).get(0));
        assertTrue(run.texts().contains("Input password"));
        // Four digits with no OK open the table here, while the two-digit wrong entry below needs
        // OK.
        keys(run, "1", "2", "3", "4");
        assertTrue(run.until(() -> run.screen().equals("TableScreen") && run.texts().contains("Tap to sit"), 200));
        assertEquals(carols, game.gameScreen.tableId);
        while (carol.await("obs").getInt("c") != 2) ;
    }

    /** A wrong password is refused and leads back to the open list; a game that closes leaves the private list. */
    @Test
    public void aWrongPasswordIsRefusedAndClosedGamesLeaveTheList() throws Exception {
        Peer carol = new Peer(run.server, "Carol"), dave = new Peer(run.server, "Dave");
        long carols = carol.create(20, 2, 2, 2, true, "1234");
        long daves = dave.create(50, 1, 1, 1, false, "5678");
        run.tap("Private");
        assertTrue(run.until(() -> LobbyTest.rows(run).equals(Arrays.asList(carols, daves)), 100));

        run.press(run.visible(TableSeatRow.class).get(0));
        // The refusal is shown on the table screen first; the game then goes back to the lobby on
        // its own.
        keys(run, "9", "9", "OK");
        assertTrue(run.until(() -> run.screen().equals("TableScreen") && run.texts().contains("The password is incorrect"), 200));
        assertTrue(run.until(() -> run.screen().equals("LobbyScreen"), 400));

        run.tap("Private");
        assertTrue(run.until(() -> LobbyTest.rows(run).equals(Arrays.asList(carols, daves)), 100));
        // Closing a creator's socket is enough for the server to drop that table from the list,
        // with no leave message sent.
        dave.close();
        assertTrue(run.until(() -> LobbyTest.rows(run).equals(Arrays.asList(carols)), 100));
        carol.close();
        assertTrue(run.until(() -> LobbyTest.rows(run).equals(Collections.emptyList()), 100));
    }
}
