package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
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
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.pelmelin.net.PokerServerConnector;

import standin.GameServerStandIn;
import standin.ServerListStandIn;

/** Push messages become notifications, and a notification tapped opens the game where it points. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Shared with stop(), so whatever a test started is torn down even when an assertion fails;
     * fields a test never set stay null and are skipped.
     */
    GameRun run;
    GameServerStandIn server;
    ServerListStandIn pages;
    final List<Peer> peers = new ArrayList<>();
    long bob;
    Map<String, String> push;

    @After
    public void stop() throws Exception {
        // Peers and the game go first, then the servers they were talking to.
        for (Peer p : peers) p.close();
        if (run != null) run.stop();
        if (server != null) server.stop();
        if (pages != null) pages.stop();
    }

    /** Bob registers with his device's push token, then leaves; Alice stays on. */
    Peer aliceAndBobAway(GameServerStandIn server) throws Exception {
        Peer b = new Peer(server, "Bob");
        // The token is registered while Bob is still online; later messages for him reach this
        // token as pushes, collected under his id.
        b.send("token", new JSONObject().put("uid", "fcm-bob").put("platform", "poker.android.all"));
        bob = b.id;
        // Half-closing the socket lets the server see Bob leave; the loop then waits up to 100 ×
        // 20 ms = 2 s for him to go offline, so the next message is pushed rather than delivered
        // on his socket.
        b.socket.shutdownOutput();
        for (int i = 0; i < 100 && server.online(bob); i++) Thread.sleep(20);
        b.close();
        Peer alice = new Peer(server, "Alice");
        peers.add(alice);
        return alice;
    }

    /** The first push sent to Bob's device, once the server has sent it. */
    Map<String, String> pushToBob(GameServerStandIn server) throws InterruptedException {
        List<Map<String, String>> l = server.takePushes(bob);
        // Polls up to 100 × 50 ms = 5 s; if nothing came, l.get(0) throws and the test fails
        // there.
        for (int i = 0; i < 100 && l.isEmpty(); i++, Thread.sleep(50)) l = server.takePushes(bob);
        return l.get(0);
    }

    /** With the game closed, Alice's message reaches Bob's device as a notification; Alice stays on. */
    Peer messageToBobAway() throws Exception {
        // as in a fresh process, no connection is left open by an earlier test's game in this JVM (the receiver holds the connector)
        PokerServerConnector.getInstance().closeSelector();
        Thread.sleep(400);
        server = new GameServerStandIn(0);
        server.start();
        pages = new ServerListStandIn(server);
        pages.start();
        Peer alice = aliceAndBobAway(server);
        alice.send("send_user_msg", new JSONObject().put("to", bob).put("msg", "Hi Bob"));
        push = pushToBob(server);
        // Message notifications are posted under id 11013, friend requests under 11012 and
        // invitations under 11011, as the tests below read them back.
        receive(push, 11013);
        return alice;
    }

    /** The game's last server, as the game saves it when it connects. */
    void gamePlayedOn(GameServerStandIn server) {
        // A reply is sent only once these keys are saved; without them it fails with "Error, try
        // again later". commit() writes before returning, so the next reply already sees the
        // server.
        RuntimeEnvironment.getApplication().getSharedPreferences("PELMELIN_GAME101", 0).edit()
                .putString("lastHost", "127.0.0.1").putInt("lastPort", server.getPort()).commit();
    }

    /** Alice receives Bob's reply; the reply's connection has closed. */
    void aliceGetsReply(Peer alice, String text) throws Exception {
        JSONObject m = alice.await("user_msg", "\"from\":" + bob);
        assertEquals(text, m.getString("msg"));
        assertEquals(alice.id, m.getLong("to"));
        // The reply's connection should close by itself, so the test waits up to 40 × 50 ms = 2 s
        // for that.
        for (int i = 0; i < 40 && PokerServerConnector.getInstance().isOpen(); i++) Thread.sleep(50);
        assertFalse(PokerServerConnector.getInstance().isOpen());
    }

    /** Bob signs in on the device; the game reaches the screen showing the text. */
    void signInAndReach(String screen, String text) {
        assertTrue(run.until(() -> run.signIn("Bob"), 400));
        // A null text means reaching the screen is enough.
        boolean reached = run.until(() -> run.screen().equals(screen) && (text == null || run.texts().contains(text)), 300);
        assertTrue(run.screen() + " " + run.texts(), reached);
    }

    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push reaches the device's listener; the notification it posts under the id. */
    static Notification receive(Map<String, String> push, int id) {
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        // Null when nothing was posted under that id.
        return shadowOf(notifications()).getNotification(id);
    }

    /** Taps the notification: the activity it opens starts the game; the intent that starts it. */
    static Intent tap(Notification n, Class<? extends Activity> opens) {
        // The intent wrapped by the notification's PendingIntent, not yet delivered.
        Intent sent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(opens.getName(), sent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(opens, sent).create().get();
        // The opened activity only forwards and must finish at once.
        assertTrue(a.isFinishing());
        Intent start = shadowOf(a).getNextStartedActivityForResult().intent;
        // The plain started-activity queue is emptied too.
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
        // The server is set up inside the run, and the game then starts with the intent this
        // returns, as if launched from the notification.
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

    /** An invitation to a private table for a player who is away comes as a push; its notification opens the game at that table, let in by its password. */
    @Test
    public void anInviteNotificationOpensTheTable() throws Exception {
        // One-element arrays, because the lambda can only capture effectively final locals but
        // must hand these values out.
        long[] table = new long[1];
        Peer[] alice = new Peer[1];
        run = new GameRun(server -> {
            alice[0] = aliceAndBobAway(server);
            // The password makes the table private, so Bob can reach it only through the
            // invitation.
            table[0] = alice[0].create(10, 1, 1, 1, false, "1234");
            alice[0].send("invite_to_game", new JSONObject().put("user_id", bob));
            Notification n = receive(pushToBob(server), 11011);
            assertShows(n, "Invitation to a game", "Alice invites you to a table");
            return tap(n, InviteToGameActivity.class);
        });
        signInAndReach("TableScreen", null);
        assertEquals(table[0], run.game().gameScreen.tableId);
        alice[0].await("obs", "\"c\":2");
    }

    /** The device's push token reaches the server: one given before sign-in once signed in, a new one at once. */
    @Test
    public void thePushTokenReachesTheServer() throws Exception {
        run = new GameRun();
        FcmListenerService fcm = Robolectric.setupService(FcmListenerService.class);
        // Given before anyone is signed in, so the token must be held and sent once Bob signs in.
        fcm.onNewToken("fcm-1");
        assertTrue(run.newPlayer("Bob"));
        long id = run.game().getConnection().userId;
        assertTrue(run.until(() -> "fcm-1".equals(run.server.pushToken(id)), 100));
        fcm.onNewToken("fcm-2");
        assertTrue(run.until(() -> "fcm-2".equals(run.server.pushToken(id)), 100));
        // The newest token also replaces the saved one.
        assertEquals("fcm-2", run.game().getAppController().getPreferences().getString("fcmToken"));
    }

    /** A reply typed in the message's notification goes to the game's last server on its own short connection, back to the sender; with no server saved yet it fails. */
    @Test
    public void aReplyTypedInTheNotificationReachesTheSender() throws Exception {
        Peer alice = messageToBobAway();
        Notification.Action reply = shadowOf(notifications()).getNotification(11013).actions[0];
        assertEquals("Reply", reply.title.toString());
        assertEquals("Type a message", reply.getRemoteInputs()[0].getLabel().toString());
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Hi Alice");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);

        // First send, with no server saved yet: the notification's text becomes the error.
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        // Runs the work the reply queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error, try again later", shadowOf(notifications()).getNotification(11013).extras.getString(Notification.EXTRA_TEXT));

        gamePlayedOn(server);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sent", shadowOf(notifications()).getNotification(11013).extras.getString(Notification.EXTRA_TEXT));
        aliceGetsReply(alice, "Hi Alice");
        // Moves the clock on 1 s; by then the "Sent" notification has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(notifications()).getNotification(11013));
    }

    /** Before Android 7 the reply opens ReplyActivity: the text typed and sent there goes back to the sender, and the notification goes. */
    @Test
    public void aReplySentFromTheReplyScreenReachesTheSender() throws Exception {
        Peer alice = messageToBobAway();
        gamePlayedOn(server);
        ReplyActivity a = Robolectric.buildActivity(ReplyActivity.class,
                ReplyActivity.buildReplyIntent(RuntimeEnvironment.getApplication(), 11013, push.get("code"))).setup().get();
        ((EditText) a.findViewById(R.id.edit_reply)).setText(" Hi Alice ");
        a.findViewById(R.id.button_send).performClick();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(notifications()).getNotification(11013));
        aliceGetsReply(alice, "Hi Alice");
    }

    /** A notification scheduled for later is posted when its alarm goes off. */
    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmGoesOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Notification later = new NotificationCompat.Builder(app, "NOTIFICATION_CHANNEL_ID_03").setSmallIcon(R.drawable.icon_notification)
                .setContentTitle("Free chips").build();
        Intent publish = new Intent(app, NotificationPublisher.class).putExtra(NotificationPublisher.notificationIdExtra, 7)
                .putExtra(NotificationPublisher.notificationExtra, later);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Set an hour ahead so it never fires on its own during the test. A PendingIntent must
        // state its mutability on recent Android versions.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000, PendingIntent.getBroadcast(app, 0, publish, PendingIntent.FLAG_IMMUTABLE));
        assertNull(shadowOf(notifications()).getNotification(7));

        // Fires the alarm by sending its operation directly.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Free chips", shadowOf(notifications()).getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }
}
