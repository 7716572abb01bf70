package com.pelmelin.poker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;

/** Steps the friends, chat and profile tests share. */
final class Social {
    private Social() {
    }

    /** A new player signs in, names themselves and reaches the menu, authorised. */
    static MainGame menu(GameRun run, String name) {
        assertTrue(run.newPlayer(name));
        return run.game();
    }

    /** The player and the peer become friends: the player asks (as the list's add button does), the peer asks back. */
    static void befriend(MainGame game, Peer peer) throws Exception {
        // Each step waits for the peer's fl_update, so the peer asks back only after the
        // invitation reached it.
        game.getConnection().send("friend_request", new JSONObject().put("id", peer.id));
        peer.await("fl_update", "INVITE");
        peer.send("friend_request", "{\"id\":" + game.getConnection().userId + "}");
        peer.await("fl_update", "FRIEND");
    }

    /** A widget the screen keeps in a field of its own (an icon with no text to tap). */
    static Actor part(Object owner, String name) {
        return (Actor) GameRun.field(owner, name);
    }

    /** The actor named so on the current screen (rows are named by user id, message cells "cell" + id). */
    static Actor named(MainGame game, Object name) {
        // Actor names are strings, so ids go through String.valueOf; null when nothing on the
        // overlay stage has that name.
        return game.overlayStage.getRoot().findActor(String.valueOf(name));
    }

    /** Answers the open confirmation: its message, after pressing the first (yes) button. */
    static String confirm(GameRun run) {
        // Does not wait for a dialog: one must already be open, or d is null and this throws.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Read before the click, which closes the dialog.
        String message = String.valueOf(shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.frames(2);
        return message;
    }
}
