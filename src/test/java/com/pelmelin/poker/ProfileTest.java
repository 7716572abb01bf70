/*
 * Opens player profiles from Alice's friends list and search results, against Bob and Carol
 * connected as Peers: a friend's profile adds a colored tag that the row and the user status cache
 * keep, and opens the chat; a stranger's profile files a complaint, after which the name shows
 * once, and sends a friend request that reaches the stranger.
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
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;
import com.pelmelin.utils.NoteDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    GameRun run;
    Peer bob, carol;

    @After
    public void stop() throws Exception {
        // Either peer may be null when a test failed before creating it or never uses it.
        if (bob != null) bob.close();
        if (carol != null) carol.close();
        if (run != null) run.stop();
    }

    void openProfile(MainGame game, long id) {
        // The avatar in the row that Social.named finds for this id; the wait on openedUserId
        // makes sure the dialog opened for this player, and the two frames that follow come before
        // any texts are read.
        run.tap(Social.part(Social.named(game, id), "avatarGroup"));
        assertTrue(run.until(() -> game.getAppController().getProfileDialog().openedUserId == id, 100));
        run.frames(2);
    }

    /** Alice opens her friend Bob's profile, tags him with a black note that his row then shows, and chats from it. */
    @Test
    public void aFriendsProfileKeepsANoteAndOpensTheChat() throws Exception {
        run = new GameRun();
        MainGame game = Social.menu(run, "Alice");
        bob = new Peer(run.server, "Bob");
        Social.befriend(game, bob);
        run.tap("Friends");
        assertTrue(run.until(() -> run.texts().contains("Bob"), 100));
        run.frames(2);

        openProfile(game, bob.id);
        assertTrue(run.texts().containsAll(List.of("Chat", "Complain", "Add tag", "In season", "Total")));
        assertEquals(2, run.texts().stream().filter("Bob"::equals).count());

        run.tap("Add tag");
        assertTrue(run.texts().contains("Input tag"));
        NoteDialog note = run.visible(NoteDialog.class).get(0);
        // Typed as key events on the overlay stage, as a keyboard would, rather than set on a
        // field.
        for (char c : "poker pal".toCharArray()) game.overlayStage.keyTyped(c);
        run.tap(Social.part(Social.part(note, "colorSwitcher"), "blackGroup"));
        run.tap("OK");
        run.frames(2);
        assertEquals("poker pal", game.getUserStatusCache().getTagText(bob.id));
        assertEquals("BLACK", game.getUserStatusCache().getTagColor(bob.id));
        Label status = (Label) Social.part(Social.named(game, bob.id), "statusLabel");
        assertTrue(status.isVisible());
        assertEquals("poker pal", status.getText().toString());
        assertEquals(game.getAppController().getBlackLabel(), status.getStyle());
        // Reloading the status cache must not lose the tag.
        game.getUserStatusCache().load();
        assertEquals("poker pal", game.getUserStatusCache().getTagText(bob.id));

        openProfile(game, bob.id);
        assertTrue(run.texts().contains("poker pal"));
        // Once a tag exists, the profile shows it in place of the Add tag button.
        assertFalse(run.texts().contains("Add tag"));
        run.tap("Chat");
        assertTrue(run.until(() -> run.screen().equals("ChatScreen"), 50));
        assertEquals(bob.id, game.chatScreen.friend.id);
    }

    /** A stranger's profile (from the search) asks for friendship; a complaint hides the stranger's name from then on. */
    @Test
    public void aStrangerIsAskedAndAComplaintHidesTheirName() throws Exception {
        run = new GameRun();
        MainGame game = Social.menu(run, "Alice");
        carol = new Peer(run.server, "Carol");
        run.tap("Friends");
        assertTrue(run.until(() -> run.screen().equals("FriendsScreen"), 50));
        run.tap(Social.part(game.friendsScreen, "searchButton"));
        for (char c : "Carol".toCharArray()) game.overlayStage.keyTyped(c);
        // ENTER starts the search for the typed name.
        game.overlayStage.keyDown(Input.Keys.ENTER);
        assertTrue(run.until(() -> run.texts().contains("Carol"), 100));
        run.frames(2);

        openProfile(game, carol.id);
        assertEquals(2, run.texts().stream().filter("Carol"::equals).count());
        run.tap("Complain");
        assertEquals("Complain about Carol?", Social.confirm(run));
        // Confirming closes the profile dialog, which then has no stage, and puts Carol among the
        // players drawn with a default avatar.
        assertTrue(run.until(() -> game.getAppController().getProfileDialog().getStage() == null, 50));
        assertTrue(game.defaultAvatarIds.contains(carol.id));

        openProfile(game, carol.id);
        // Once now against twice before the complaint, so the complaint took one showing of the
        // name away.
        assertEquals(1, run.texts().stream().filter("Carol"::equals).count());
        run.tap("Add to friends");
        // The request shows on both sides: Carol gets an INVITE update and Alice sees Request
        // sent, with the dialog closed.
        assertEquals("INVITE", carol.await("fl_update").getString("kind"));
        assertTrue(run.until(() -> run.texts().contains("Request sent"), 100));
        assertNull(game.getAppController().getProfileDialog().getStage());
    }
}
