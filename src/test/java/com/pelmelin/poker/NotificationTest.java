package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import standin.GameServerStandIn;

/** Push messages become notifications, and a notification tapped opens the game where it points. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    GameRun run;
    final List<Peer> peers = new ArrayList<>();
    long bob;

    @After
    public void stop() throws Exception {
        for (Peer p : peers) p.s.close();
        if (run != null) run.stop();
    }

    /** Another player on a plain socket, speaking the game server's lines. */
    static final class Peer {
        final Socket s;
        final BufferedReader in;
        final Writer out;
        final long id;

        Peer(GameServerStandIn server, String name) throws Exception {
            s = new Socket("127.0.0.1", server.getPort());
            s.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            send("c", new JSONObject());
            send("get_captcha", null);
            JSONObject reg = new JSONObject().put("name", name).put("id_token", name.toLowerCase());
            String url = read("captcha").optString("url", null);
            if (url != null) reg.put("captcha", server.captcha(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'))));
            send("google_register", reg);
            id = read("authorized").getLong("id");
        }

        void send(String cmd, JSONObject p) throws Exception {
            out.write(cmd + (p == null ? "" : p) + "\n");
            out.flush();
        }

        JSONObject read(String cmd) throws Exception {
            for (String ln; (ln = in.readLine()) != null; ) if (ln.startsWith(cmd + "{")) return new JSONObject(ln.substring(cmd.length()));
            throw new AssertionError("no " + cmd);
        }
    }

    /** Bob registers with his device's push token, then leaves; Alice stays on. */
    Peer aliceAndBobAway(GameServerStandIn server) throws Exception {
        Peer b = new Peer(server, "Bob");
        b.send("token", new JSONObject().put("uid", "fcm-bob").put("platform", "poker.android.all"));
        bob = b.id;
        b.s.shutdownOutput();
        while (b.in.readLine() != null) ;
        b.s.close();
        Peer alice = new Peer(server, "Alice");
        peers.add(alice);
        return alice;
    }

    /** The first push sent to Bob's device, once the server has sent it. */
    static Map<String, String> pushToBob(GameServerStandIn server) throws InterruptedException {
        for (int i = 0; i < 100 && server.pushes("fcm-bob").isEmpty(); i++) Thread.sleep(50);
        return server.pushes("fcm-bob").get(0);
    }

    /** Bob signs in on the device; the game reaches the screen showing the text. */
    void signInAndReach(String screen, String text) {
        assertTrue(run.until(() -> run.signIn("bob"), 400));
        boolean reached = run.until(() -> run.screen().equals(screen) && (text == null || run.texts().contains(text)), 300);
        assertTrue(run.screen() + " " + run.texts(), reached);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push reaches the device's listener; the notification it posts under the id. */
    static Notification receive(Map<String, String> push, int id) {
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        return shadowOf(notifications()).getNotification(id);
    }

    /** Taps the notification: the activity it opens starts the game; the intent that starts it. */
    static Intent tap(Notification n, Class<? extends Activity> opens) {
        Intent sent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(opens.getName(), sent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(opens, sent).create().get();
        assertTrue(a.isFinishing());
        Intent start = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        return start;
    }

    static void assertShows(Notification n, String title, String text) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
    }

    /** A message to a player who is away comes as a push; its notification opens the game at the chat with the sender. */
    @Test
    public void aMessageNotificationOpensTheChatWithTheSender() throws Exception {
        run = new GameRun(server -> {
            aliceAndBobAway(server).send("send_user_msg", new JSONObject().put("to", bob).put("msg", "Hi Bob"));
            Notification n = receive(pushToBob(server), 11013);
            assertShows(n, "New message", "Hi Bob");
            return tap(n, MessageActivity.class);
        });
        signInAndReach("ChatScreen", "Hi Bob");
        assertEquals("Alice", run.game().chatScreen.friend.name);
    }

    /** A friend request to a player who is away comes as a push; its notification opens the game at the friends, the request among them. */
    @Test
    public void aFriendRequestNotificationOpensTheFriends() throws Exception {
        run = new GameRun(server -> {
            aliceAndBobAway(server).send("friend_request", new JSONObject().put("id", bob));
            Notification n = receive(pushToBob(server), 11012);
            assertShows(n, "Friend request", "Alice wants to be your friend");
            return tap(n, FriendRequestActivity.class);
        });
        signInAndReach("FriendsScreen", "Alice");
    }

    /** An invitation to a table for a player who is away comes as a push; its notification opens the game at that table. */
    @Test
    public void anInviteNotificationOpensTheTable() throws Exception {
        long[] table = new long[1];
        run = new GameRun(server -> {
            Peer alice = aliceAndBobAway(server);
            alice.send("create", new JSONObject().put("bet", 10).put("table", 1).put("limits", 1).put("type", 1).put("fast", false));
            table[0] = alice.read("game").getLong("id");
            alice.send("invite_to_game", new JSONObject().put("user_id", bob));
            Notification n = receive(pushToBob(server), 11011);
            assertShows(n, "Invitation to a game", "Alice invites you to a table");
            return tap(n, InviteToGameActivity.class);
        });
        signInAndReach("TableScreen", null);
        assertEquals(table[0], run.game().gameScreen.tableId);
    }
}
