/*
 * Opens the news, rules and terms pages, which the game shows in an Android WebView over its own
 * screens. Content is checked by fetching the URL the WebView last loaded from the page host, not
 * from the view itself. webView searches the activity's view tree and keeps the last match, so
 * page returns an empty string until a visible web view exists. Each test returns with the back
 * key and expects the web view hidden again.
 */
package com.pelmelin.poker.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.badlogic.gdx.Input;
import com.pelmelin.MainGame;
import com.pelmelin.poker.GameRun;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /** The news page shows the host's news and marks them read; the rules page shows the rules and offers mail to support. */
    @Test
    public void thePlayerReadsTheNewsAndTheRules() throws Exception {
        run = new GameRun();
        MainGame game = Menu.newPlayer(run, "pages-player", "Alice");
        // The server flags unread news shortly after sign-in, so the test waits for the flag
        // before opening the page.
        assertTrue(run.until(() -> game.getConnection().hasNews, 100));

        Menu.open(run, "News");
        assertEquals("NewsAndRulesScreen", run.screen());
        assertTrue(run.until(() -> page().contains("<h1>News</h1>"), 100));
        // Opening the news page clears the flag.
        assertTrue(run.until(() -> !game.getConnection().hasNews, 100));
        back();
        assertEquals("MainMenuScreen", run.screen());
        // The web view stays in the view tree after back, so it is checked for being hidden rather
        // than for being gone.
        assertFalse(webView().getVisibility() == View.VISIBLE);

        Menu.open(run, "Rules");
        assertTrue(run.until(() -> page().contains("<h1>Rules</h1>"), 100));
        while (shadowOf(run.activity).getNextStartedActivity() != null) ;
        run.tap(Menu.label(run, "email address"));
        run.frames(3);
        // The tap starts a chooser, and the send intent itself is carried in its EXTRA_INTENT
        // extra.
        Intent mail = shadowOf(run.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail text carries the player's id after "RID: ".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("RID: " + game.getConnection().userId));
        back();
        assertEquals("MainMenuScreen", run.screen());
    }

    /** Before naming themselves a new player opens the terms of use, and goes back to the form. */
    @Test
    public void aNewPlayerReadsTheTerms() throws Exception {
        run = new GameRun();
        assertTrue(run.until(() -> run.signIn("terms-player"), 400));
        assertTrue(run.until(() -> run.screen().equals("StartScreen") && run.texts().contains("Input code"), 300));
        run.tap(Menu.label(run, "license agreement"));
        run.frames(3);
        // The terms open while the sign-in form is still up, and the screen reported is
        // StageScreen.
        assertEquals("StageScreen", run.screen());
        assertTrue(run.until(() -> page().contains("<h1>Terms of use</h1>"), 100));
        back();
        assertEquals("StartScreen", run.screen());
        assertFalse(webView().getVisibility() == View.VISIBLE);
    }

    void back() {
        run.stages().get(0).keyDown(Input.Keys.BACK);
        run.frames(5);
    }

    /** The page the visible web view loaded, as the page host serves it. */
    String page() {
        WebView view = webView();
        // Returning "" instead of failing lets until keep polling while the page is not yet shown.
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        // The URL is read from the shadow and downloaded again, so the page's source text is
        // compared.
        try (InputStream in = new URL(shadowOf(view).getLastLoadedUrl()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A failed download ends the test as an assertion failure.
            throw new AssertionError(e);
        }
    }

    /** The web view added last to the activity's views. */
    WebView webView() {
        return find(run.activity.getWindow().getDecorView());
    }

    static WebView find(View v) {
        // The search is depth first and a later match replaces an earlier one. With two web views
        // under the decor view, the one visited last is returned, and null is returned when there
        // is none.
        WebView found = v instanceof WebView ? (WebView) v : null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) found = w;
            }
        return found;
    }
}
