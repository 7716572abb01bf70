package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;


@RunWith(RobolectricTestRunner.class)
public class StartTest {
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /** Loading finishes, the server list and the game server answer, and a new player is asked to sign in. */
    @Test
    public void loadingEndsInTheSignInForANewPlayer() throws Exception {
        run = new GameRun();
        assertEquals("SplashScreen", run.screen());
        // A progress of 1 means every queued asset is loaded.
        assertTrue(run.until(() -> run.game().getAssetManager().getProgress() == 1f, 400));
        // No account is picked, so the game must stay on the splash screen.
        assertTrue(run.until(() -> run.signIn(null), 400));
        run.frames(5);
        assertEquals("SplashScreen", run.screen());
    }

    /** A new player signs in, is refused an empty name, then gives a name and the captcha and reaches the menu. */
    @Test
    public void aNewPlayerNamesThemselvesAndReachesTheMenu() throws Exception {
        run = new GameRun();
        assertTrue(run.until(() -> run.signIn("player-1"), 400));
        assertTrue(run.until(() -> run.screen().equals("StartScreen") && run.texts().contains("Input code"), 200));
        MainGame game = run.game();
        // An empty name must be refused: the screen stays StartScreen.
        run.tap("Continue");
        run.frames(5);
        assertEquals("StartScreen", run.screen());

        run.type(game.captchaScreen.nameField, "Alice");
        String url = game.captchaScreen.captchaInputGroup.captchaImage.getName();
        // The key is the image file name between the last '/' and the last '.', e.g. ".../k7.png"
        // gives "k7".
        String key = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
        run.type(game.captchaScreen.captchaInputGroup.captchaField, run.server.captcha(key));
        run.tap("Continue");
        // coins > 0 waits for the profile to arrive, not just for the screen.
        assertTrue(run.until(() -> run.screen().equals("MainMenuScreen") && game.getConnection().coins > 0, 300));
        run.frames(2);
        assertTrue(run.texts().toString(), run.texts().contains("Alice"));
        // Whitespace is stripped because the balance is shown with a group space, as "1 000".
        assertTrue(run.texts().toString(), run.texts().stream().anyMatch(t -> t.replaceAll("\\s", "").equals("1000")));
    }

    /** The server goes away after sign-in: the game sees its connection closed instead of reading the ended stream forever. */
    @Test
    public void aClosedConnectionIsNoticed() throws Exception {
        run = new GameRun();
        assertTrue(run.newPlayer("Alice"));
        // The stop comes after sign-in, so the open connection must notice the end of its stream.
        run.server.stop();
        assertTrue(run.until(() -> !run.game().getConnection().isOpen(), 100));
        assertEquals(JsonIpServerConnector.CONNECTION_STATUS.DISCONNECTED, run.game().getConnection().connectionStatus);
    }
}
