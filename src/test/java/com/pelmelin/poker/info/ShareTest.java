/*
 * Checks sharing from the menu and from the share screen that the server opens, plus the review
 * link. Intents are read as Robolectric records them on the activity. The VK app is made
 * "installed" by registering a resolve entry for its send intent with the shadow package manager,
 * while Viber is left unregistered so its missing-app toast can be checked. started lets the tap's
 * work run and then returns the newest started intent, emptying the queue so later reads see only
 * new intents.
 */
package com.pelmelin.poker.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.badlogic.gdx.Input;
import com.pelmelin.MainGame;
import com.pelmelin.poker.GameRun;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /**
     * Share in the menu offers the site to any app; the share screen the server opens sends it to an
     * installed app, says when an app is missing, and leads to the store page for a review.
     */
    @Test
    public void thePlayerSharesTheGame() throws Exception {
        run = new GameRun();
        MainGame game = Menu.newPlayer(run, "share-player", "Alice");
        // The site is the server list's index URL for English, which every shared text must end
        // with.
        String site = game.getNetworkClient().servers.getIndexUrl("en");

        Menu.open(run, "Share");
        // The menu's Share opens a chooser, so the send intent is its EXTRA_INTENT extra.
        Intent offer = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, offer.getAction());
        assertTrue(offer.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + site));

        // The server asks the client to open its share screen.
        run.server.showScreen("share");
        assertTrue(run.until(() -> run.screen().equals("ShareScreen"), 100));
        ResolveInfo vk = new ResolveInfo();
        vk.activityInfo = new ActivityInfo();
        vk.activityInfo.packageName = "com.vkontakte.android";
        vk.activityInfo.name = "com.vkontakte.android.SendActivity";
        // This registers a match for a plain-text ACTION_SEND to the VK package, which makes the
        // app count as installed.
        shadowOf(run.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.vkontakte.android"), vk);
        Menu.open(run, "VKontakte");
        Intent sent = started();
        assertEquals("com.vkontakte.android", sent.getPackage());
        // The VK share adds "?ref=vk" after the site.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(site + "?ref=vk"));

        Menu.open(run, "Viber");
        // Viber has no registered match, so a toast is shown instead of an intent.
        assertEquals("The app is not installed", ShadowToast.getTextOfLatestToast());
        Menu.open(run, "Review");
        assertEquals("market://details?id=com.pelmelin.poker", started().getDataString());

        run.stages().get(0).keyDown(Input.Keys.BACK);
        run.frames(5);
        assertEquals("MainMenuScreen", run.screen());
    }

    Intent started() {
        // The frames let the tap start its activity before the queue is read.
        run.frames(3);
        Intent last = shadowOf(run.activity).getNextStartedActivity(); // the latest comes first
        while (shadowOf(run.activity).getNextStartedActivity() != null) ;
        return last;
    }
}
