/*
 * Drives the app as Alice in a simulated run while Bob, a second client of the same server, sends
 * and receives raw protocol messages, and checks the chat screen against both sides. Each test
 * calls friends() first, so the two are friends before any message. Bob's lines go out through
 * say, and each step then waits, either on Alice's screen with run.until or on Bob's incoming
 * messages with bob.await. stop runs after every test and closes Bob before stopping the run.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.pelmelin.MainGame;
import com.pelmelin.utils.ChatMessageCell;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    GameRun run;
    Peer bob;

    @After
    public void stop() throws Exception {
        // Both guards let cleanup run even when a test failed before setting up Bob or the run.
        if (bob != null) bob.close();
        if (run != null) run.stop();
    }

    /** Alice on the menu and Bob, friends (she asks, he asks back). */
    MainGame friends() throws Exception {
        // Shared setup: a fresh run, Alice signed in to the menu, Bob connected to the same
        // server, then the two befriended.
        run = new GameRun();
        MainGame game = Social.menu(run, "Alice");
        bob = new Peer(run.server, "Bob");
        Social.befriend(game, bob);
        return game;
    }

    void say(Peer from, MainGame to, String text) throws Exception {
        // The message goes out on Bob's connection, addressed to Alice's user id, so it reaches
        // her as an incoming line.
        from.send("send_user_msg", new JSONObject().put("to", to.getConnection().userId).put("msg", text).toString());
    }

    /**
     * Bob, in a frame, writes and sends a picture: the menu's mail badge and his row's mark show it. Alice opens the
     * chat, reads it, answers, gets his next line while there, deletes her answer, and leaving marks it all read and
     * frees the cells' textures.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void aConversationWithAFriend() throws Exception {
        MainGame game = friends();
        // Bob buys and selects frame_1 and the test waits for it to show in a "uu" message, so his
        // cells are drawn with that frame.
        bob.send("buy_asset", "{\"id\":\"frame_1\"}");
        bob.send("asset_select", "{\"id\":\"frame_1\"}");
        bob.await("uu", "frame_1");
        say(bob, game, "Hi Alice");
        // A blank 4x4 ARGB PNG, Base64-encoded, is sent as the picture payload.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        bob.send("img_msg", new JSONObject().put("id", game.getConnection().userId).put("payload", Base64.getEncoder().encodeToString(png.toByteArray())));
        assertTrue(run.until(() -> Social.part(game.menuScreen, "mailBadge").isVisible(), 100));
        run.tap("Friends");
        assertTrue(run.until(() -> Social.named(game, bob.id) != null && Social.part(Social.named(game, bob.id), "newMessageGroup").isVisible(), 100));
        run.frames(2);
        run.tap(Social.named(game, bob.id));
        assertTrue(run.until(() -> run.texts().contains("Hi Alice"), 200));
        assertEquals("ChatScreen", run.screen());
        assertTrue(run.texts().contains("Bob"));
        List<Texture> loaded = new ArrayList<>();
        assertTrue(run.until(() -> run.visible(ChatMessageCell.class).stream().anyMatch(c -> GameRun.field(c, "previewImage") != null), 100));
        // Every texture held by the visible cells is collected now, so that after leaving the chat
        // each can be checked as freed (handle 0).
        for (ChatMessageCell c : run.visible(ChatMessageCell.class)) loaded.addAll((List<Texture>) GameRun.field(c, "textures"));
        assertEquals(3, loaded.size()); // a frame for each of Bob's two cells and the picture

        // The text is typed with a newline before and after it, and the field must still end empty
        // once the message is sent.
        run.type(game.chatScreen.chatBar.messageField, "\nHello Bob\n");
        run.tap(Social.part(game.chatScreen.chatBar, "mailButton"));
        JSONObject mine = bob.await("user_msg", "Hello Bob");
        assertEquals("Hello Bob", mine.getString("msg"));
        assertTrue(run.until(() -> run.texts().contains("Hello Bob"), 100));
        assertEquals("", game.chatScreen.chatBar.messageField.getText());

        say(bob, game, "How are you?");
        assertTrue(run.until(() -> run.texts().contains("How are you?"), 100));

        // Alice's own cell is found by the name "cell" plus the id of her message, taken from the
        // copy Bob received.
        Actor cell = Social.named(game, "cell" + mine.getLong("id"));
        run.tap(Social.part(cell, "iconImage"));
        assertEquals("Delete message?", Social.confirm(run));
        // Deleting reaches Bob as a user_msg with the same id and an empty text.
        assertEquals("", bob.await("user_msg", "\"id\":" + mine.getLong("id")).getString("msg"));
        assertTrue(run.until(() -> !run.texts().contains("Hello Bob"), 100));
        assertTrue(run.texts().contains("Hi Alice"));

        game.overlayStage.keyDown(Input.Keys.BACK);
        // Leaving the chat clears the connection's new-message flag.
        assertTrue(run.until(() -> run.screen().equals("FriendsScreen") && !game.getConnection().hasNewMessages, 100));
        assertTrue(run.until(() -> !Social.part(Social.named(game, bob.id), "newMessageGroup").isVisible(), 100));
        assertTrue(Social.part(Social.named(game, bob.id), "friendIcon").isVisible());
        for (Texture t : loaded) assertEquals(0, t.getTextureObjectHandle());
    }

    /** A long chat opens on its last 30 lines; "Load more" puts the older ones above; clearing empties it. */
    @Test
    public void olderLinesLoadOnRequestAndTheChatClears() throws Exception {
        MainGame game = friends();
        for (int i = 1; i <= 35; i++) say(bob, game, "line " + i);
        // The test waits until Bob receives the last line, so that all 35 lines exist before Alice
        // opens the chat.
        bob.await("user_msg", "line 35");
        run.tap("Friends");
        assertTrue(run.until(() -> Social.named(game, bob.id) != null, 100));
        run.frames(2);
        run.tap(Social.named(game, bob.id));
        assertTrue(run.until(() -> run.texts().contains("line 35") && run.visible(ChatMessageCell.class).size() >= 30, 200));
        assertEquals(30, run.visible(ChatMessageCell.class).size());
        assertFalse(run.texts().contains("line 5"));

        // The scroll is set to the top and applied at once, before the tap on "Load more".
        game.chatScreen.messageScroll.setScrollPercentY(0);
        game.chatScreen.messageScroll.updateVisualScroll();
        run.frames(2);
        run.tap("Load more");
        assertTrue(run.until(() -> run.visible(ChatMessageCell.class).size() == 35, 200));
        // The oldest line comes right after "Load more" in text order, so the five older lines
        // were put above the rest.
        assertEquals("line 1", run.texts().get(run.texts().indexOf("Load more") + 1));

        run.tap(Social.part(game.chatScreen, "clearAllButton"));
        assertEquals("Delete chat?", Social.confirm(run));
        assertTrue(run.until(() -> run.visible(ChatMessageCell.class).isEmpty(), 100));
        // After clearing, "Load more" stays, and Bob's request for the conversation returns no
        // entries.
        assertTrue(run.texts().contains("Load more"));
        bob.send("get_conversation", "{\"id\":" + game.getConnection().userId + "}");
        assertEquals(0, bob.await("conversation").getJSONArray("data").length());
    }
}
