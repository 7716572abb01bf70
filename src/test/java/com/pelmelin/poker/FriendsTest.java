/*
 * Tests the friends list against other clients that connect straight to the server: incoming
 * requests, accepting, declining, removing, and searching by name. Each test signs Alice in
 * through `Social.menu`. The peers then send raw JSON friend messages that carry Alice's user id,
 * and the test reads the replies the app sends back to them ("fl_update", "fl_delete"). On Alice's
 * side, the test waits on visible texts and on `friendsScreen.players`, keyed by peer id. Peers
 * are closed before the run stops, and each is null-checked because only some tests create them.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.Input;
import com.pelmelin.MainGame;
import com.pelmelin.utils.RSTUserGroup;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    GameRun run;
    Peer bob, carol;

    @After
    public void stop() throws Exception {
        if (bob != null) bob.close();
        if (carol != null) carol.close();
        if (run != null) run.stop();
    }

    /** Bob asks Alice to be friends; she accepts in her list, both see the friendship, then she removes him. */
    @Test
    public void aRequestIsAcceptedAndTheFriendRemoved() throws Exception {
        run = new GameRun();
        MainGame game = Social.menu(run, "Alice");
        bob = new Peer(run.server, "Bob");
        // The request body is plain JSON text naming Alice's user id as the friend being asked.
        bob.send("friend_request", "{\"id\":" + game.getConnection().userId + "}");
        run.tap("Friends");
        assertTrue(run.until(() -> run.texts().contains("Friend request"), 100));
        assertTrue(run.texts().containsAll(List.of("Bob", "Yes", "No", "Never")));

        run.tap("Yes");
        // The second argument to `await` picks the `fl_update` whose text contains
        // `"kind":"FRIEND"`, skipping any other update Bob receives first.
        assertEquals(game.getConnection().userId, bob.await("fl_update", "\"kind\":\"FRIEND\"").getJSONObject("user").getLong("id"));
        assertTrue(run.until(() -> !run.texts().contains("Friend request"), 100));
        assertEquals(RSTUserGroup.USER_TYPE.FRIEND, game.friendsScreen.players.get(bob.id).userType);
        assertTrue(run.texts().contains("Bob"));
        // The invite button stays hidden while the list holds at least one person.
        assertFalse(Social.part(game.friendsScreen, "inviteButton").isVisible());

        // The delete icon has no text, so it is found as a private part of Bob's row.
        run.tap(Social.part(Social.named(game, bob.id), "deleteIcon"));
        assertEquals("Remove Bob from friends?", Social.confirm(run));
        assertEquals(game.getConnection().userId, bob.await("fl_delete").getLong("id"));
        // The row disappears only after the server's reply is handled, so the check waits frames
        // instead of asserting at once.
        assertTrue(run.until(() -> Social.named(game, bob.id) == null, 100));
        assertTrue(run.texts().contains("Invite friends"));
    }

    /** Declining one asker after another: each time the list empties it offers to invite friends again. */
    @Test
    public void theEmptiedListOffersInvitesAgain() throws Exception {
        run = new GameRun();
        MainGame game = Social.menu(run, "Alice");
        run.tap("Friends");
        assertTrue(run.until(() -> run.texts().contains("Invite friends"), 100));
        for (String name : new String[] {"Bob", "Carol"}) {
            Peer asker = new Peer(run.server, name);
            asker.send("friend_request", "{\"id\":" + game.getConnection().userId + "}");
            // Both conditions must hold at once: the asker's name is shown and the empty-list
            // invite is gone, which proves the list has rebuilt around the request.
            assertTrue(run.until(() -> run.texts().contains(name) && !run.texts().contains("Invite friends"), 100));
            // Extra frames let the new row settle before its "No" button is tapped.
            run.frames(2);
            run.tap("No");
            // Declining is sent to the asker as an `fl_delete` carrying Alice's id.
            assertEquals(game.getConnection().userId, asker.await("fl_delete").getLong("id"));
            assertTrue(name, run.until(() -> run.texts().contains("Invite friends"), 100));
            assertFalse(run.texts().contains(name));
            // Each asker is closed inside the loop, because `stop` knows only about `bob` and
            // `carol`.
            asker.close();
        }
    }

    /** Alice finds Carol by part of her name and asks her; Carol declines, and Alice may ask again. */
    @Test
    public void aUserFoundByNameIsAskedAndDeclines() throws Exception {
        run = new GameRun();
        MainGame game = Social.menu(run, "Alice");
        carol = new Peer(run.server, "Carol");
        bob = new Peer(run.server, "Bob");
        run.tap("Friends");
        assertTrue(run.until(() -> run.screen().equals("FriendsScreen"), 100));
        run.tap(Social.part(game.friendsScreen, "searchButton"));
        assertTrue(run.until(() -> run.screen().equals("FriendSearchScreen"), 50));
        // Keys go to `overlayStage`, where the search field receives typed text; ENTER submits the
        // search.
        for (char c : "car".toCharArray()) game.overlayStage.keyTyped(c);
        game.overlayStage.keyDown(Input.Keys.ENTER);
        assertTrue(run.until(() -> run.texts().contains("Carol"), 100));
        // "car" matches only part of Carol's name, so Bob is filtered out.
        assertFalse(run.texts().contains("Bob"));

        run.tap(Social.named(game, carol.id));
        // Tapping a found user sends an invite, which reaches Carol as an `fl_update` of kind
        // INVITE.
        assertEquals("INVITE", carol.await("fl_update").getString("kind"));
        assertTrue(run.until(() -> run.texts().contains("Request sent"), 100));

        carol.send("friend_decline", "{\"id\":" + game.getConnection().userId + "}");
        assertTrue(run.until(() -> !run.texts().contains("Request sent"), 100));
        assertEquals(RSTUserGroup.USER_TYPE.NOT_FRIEND, game.friendsScreen.players.get(carol.id).userType);
        // BACK leaves the search screen. Carol is not a friend, so the rebuilt list has no row for
        // her and offers invites again.
        game.overlayStage.keyDown(Input.Keys.BACK);
        assertTrue(run.until(() -> run.screen().equals("FriendsScreen"), 50));
        run.frames(5);
        assertNull(Social.named(game, carol.id));
        assertTrue(run.texts().contains("Invite friends"));
    }
}
