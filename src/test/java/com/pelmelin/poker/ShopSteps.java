package com.pelmelin.poker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.pelmelin.MainGame;

/** Steps the shop tests share: a new player at the menu, answering dialogs, and a second player on a plain connection. */
final class ShopSteps {
    private ShopSteps() {
    }

    /** Starts the game and brings a new player named name to the main menu, as StartTest does. */
    static GameRun menu(String name) throws Exception {
        GameRun run = new GameRun();
        assertTrue(run.newPlayer(name));
        run.frames(10);
        return run;
    }

    /** Runs frames until the condition holds, else fails naming the screen and its texts. */
    static void see(GameRun run, BooleanSupplier condition, int frames) {
        // The message carries the screen name and its visible texts, so a failed wait shows where
        // the game stopped.
        assertTrue(run.screen() + " " + run.texts(), run.until(condition, frames));
    }

    /**
     * Throws ClassCastException if the field does not hold an Actor; used for controls with no
     * text to tap by.
     */
    static void tapField(GameRun run, Object o, String name) {
        run.tap((Actor) GameRun.field(o, name));
    }

    /** The text of the dialog showing now, or null. */
    static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog stays the latest after it closes, so without isShowing a dismissed
        // dialog would still count as open.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    /** Waits for a dialog and presses its first button ("Yes" or "OK"); returns its text. */
    static String answer(GameRun run, boolean yes) {
        // Gives the dialog up to 200 frames to appear.
        assertTrue("no dialog", run.until(() -> dialog() != null, 200));
        // The text is read before the click because the click closes the dialog, and dialog() then
        // returns null.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String text = dialog();
        // With yes false the negative button is pressed, not the first one.
        d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Two frames let the game act on the answer before the caller looks.
        run.frames(2);
        return text;
    }

    /** A second player on a plain connection to the stand-in server. */
    static final class Peer {
        final Socket socket;
        final Writer out;
        /**
         * The reader thread appends while the test thread scans, so the list must allow both at
         * once.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();
        long id;

        Peer(GameRun run, String name) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), run.server.getPort());
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            Thread t = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    // Empty lines are dropped; the loop ends when the server closes the stream.
                    for (String l; (l = in.readLine()) != null; ) if (!l.isEmpty()) lines.add(l);
                } catch (Exception e) {
                    // closed
                }
            });
            // Daemon, so a reader blocked on a socket never closed cannot keep the JVM alive after
            // the tests.
            t.setDaemon(true);
            t.start();
            // Order matters: language first, then registration, then auth with the token from the
            // first key of the users_by_tokens reply's "users" object.
            send("c", "{\"l\":\"en\"}");
            send("google_register", "{\"name\":\"" + name + "\",\"id_token\":\"peer-" + name + "\"}");
            send("auth", "{\"token\":\"" + await("users_by_tokens").getJSONObject("users").keys().next() + "\"}");
            id = await("authorized").getLong("id");
        }

        void send(String cmd, String json) throws Exception {
            // One message per line: the command name followed directly by its JSON, e.g.
            // auth{"token":"..."}.
            out.write(cmd + json + "\n");
            out.flush();
        }

        /** The last message of that name, waiting up to 5 s for one. */
        JSONObject await(String name) throws Exception {
            // 500 tries × 10 ms sleep = about 5 s.
            for (int i = 0; i < 500; i++) {
                // Scans newest first so the latest message wins; matching name + "{" keeps "auth"
                // from matching "authorized{...}".
                for (int k = lines.size() - 1; k >= 0; k--)
                    if (lines.get(k).startsWith(name + "{")) return new JSONObject(lines.get(k).substring(name.length()));
                Thread.sleep(10);
            }
            throw new AssertionError("no " + name + " in " + lines);
        }

        /** The last value the server gave this player's profile field k. */
        String field(String k) throws Exception {
            for (int k2 = lines.size() - 1; k2 >= 0; k2--) {
                String l = lines.get(k2);
                // "uu" is two characters, so substring(2) starts at the JSON.
                if (l.startsWith("uu{") && new JSONObject(l.substring(2)).optString("k").equals(k))
                    return new JSONObject(l.substring(2)).optString("v");
            }
            // Null when the server has sent no update for k yet.
            return null;
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
