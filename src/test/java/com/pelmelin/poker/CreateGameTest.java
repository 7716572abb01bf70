/*
 * Opens the create-game screen as a signed-in player and checks that the chosen rules reach the
 * server, using Bob, a second client connected straight to the server, as the observer. Before
 * each test, Bob starts a lookup and waits for its "gl" reply, then Alice switches to the Create
 * game tab. Bob then reads the "g" message that Alice's new game produces and checks its fields
 * against what was picked on screen. The second test moves the bet slider by a real touch drag,
 * declines the shop dialog, and makes the game private with a keypad password.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.pelmelin.MainGame;

/** Creating a game from the bottom bar's "Create game" tab. */
@RunWith(RobolectricTestRunner.class)
public class CreateGameTest {
    GameRun run;
    MainGame game;
    /**
     * Bob never sits in a game himself; he only reads what the server sends him and sends joins.
     */
    Peer bob;

    @Before
    public void start() throws Exception {
        run = new GameRun();
        assertTrue(run.newPlayer("Alice"));
        game = run.game();
        // the bet list has come (the stand-in's most buy-in is 100 bets; the connector outlives a run, so its list may be an earlier one's)
        assertTrue(run.until(() -> game.getAppController().getOptions().getMax() == 100, 100));
        bob = new Peer(run.server, "Bob");
        // The lookup asks for both `pr` values, false and true, so private games are reported to
        // Bob as well as public ones.
        bob.send("lookup_start", new JSONObject().put("pr", new JSONArray().put(false).put(true)));
        bob.await("gl");
        run.tap("Create game");
        // The screen changes only after posted work and a render pass have run, so a few frames go
        // by before the check.
        run.frames(3);
        assertEquals("CreateGameScreen", run.screen());
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void aNewGameOpensItsTableWithTheChosenRules() throws Exception {
        run.tap("Omaha");
        run.tap("Pot");
        // Index 1 is the second button of each option group, as found by `LobbyTest.button`.
        run.tap(LobbyTest.button(run, "Speed", 1));
        run.tap(LobbyTest.button(run, "Table", 1));
        // These labels are computed from the current bet and the chosen speed and table; with a
        // bet of 100 the range reads "20 - 100".
        assertTrue(run.texts().containsAll(Arrays.asList("20 - 100", "Blinds", "0.50/1")));
        run.tap("Create");
        assertTrue(run.until(() -> run.screen().equals("TableScreen") && run.texts().contains("Tap to sit"), 200));
        JSONObject g = bob.await("g");
        assertEquals("Alice", g.getString("name"));
        assertEquals(100, g.getLong("bet"));
        assertEquals(2, g.getInt("t"));
        assertEquals(2, g.getInt("l"));
        assertEquals(9, g.getInt("p"));
        assertTrue(g.getBoolean("fast"));
        assertEquals(false, g.getBoolean("pr"));
    }

    /** The keypad's password makes the game private; a bet whose least buy-in passes the player's credits offers the shop instead. */
    @Test
    public void aPasswordMakesTheGamePrivateAndTheBuyInMustBeCovered() throws Exception {
        // The slider knob has no text to tap, so it is read from the screen's private field.
        Actor knob = (Actor) GameRun.field(game.gameCreateScreen, "sliderKnob");
        // A drag of a full screen width to the right pins the knob at its top end, giving a bet of
        // 10000 and a range of "2K - 10K".
        run.drag(knob, game.getAppController().getScreenWidth());
        assertEquals(10000, game.getAppController().getOptions().getBet());
        assertTrue(run.texts().contains("2K - 10K"));
        run.tap("Create");
        run.frames(3);
        // The shop offer is an Android dialog rather than a libGDX actor, so it is read through
        // Robolectric's shadow.
        AlertDialog shop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getLocalizer().translate("Not enough credits. Go to shop?"), shadowOf(shop).getMessage().toString());
        // Declining the offer leaves the player on the create screen without creating anything.
        shop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("CreateGameScreen", run.screen());

        // Dragging a full width back to the left pins the knob at the lowest bet, 10, whose buy-in
        // the player can cover.
        run.drag(knob, -game.getAppController().getScreenWidth());
        assertEquals(10, game.getAppController().getOptions().getBet());
        run.tap("Private game");
        PrivateGamesTest.keys(run, "5", "6", "7", "8");
        run.frames(2);
        assertTrue(run.texts().contains("Password: 5678"));
        run.tap("Create");
        assertTrue(run.until(() -> run.screen().equals("TableScreen"), 200));
        JSONObject g = bob.await("g");
        assertTrue(g.getBoolean("pr"));
        bob.send("join", new JSONObject().put("id", g.getLong("id")));
        // A join without the password is refused; the same join carrying "5678" gets the game back
        // with the same id.
        assertEquals("password_mismatch", bob.await("err").getString("code"));
        bob.send("join", new JSONObject().put("id", g.getLong("id")).put("password", "5678"));
        assertEquals(g.getLong("id"), bob.await("game").getLong("id"));
    }
}
