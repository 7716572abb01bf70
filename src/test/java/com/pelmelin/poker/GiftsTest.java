/*
 * Checks the three gift paths that open from a chat with a friend: an asset, coins confirmed by a
 * pushed pin, and the collection screen. Before each test, Alice and Bob each send a friend
 * request for the other, and setup waits until Bob's lines show a FRIEND update. Alice then opens
 * Bob's chat from the Friends list. Push messages are drained from the server with `waitPushes`
 * and handed to `FcmListenerService` by hand, just as a device would receive them.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmelin.MainGame;

@RunWith(RobolectricTestRunner.class)
public class GiftsTest {
    GameRun run;
    MainGame game;
    ShopSteps.Peer bob;

    @Before
    public void chatWithBob() throws Exception {
        run = ShopSteps.menu("Alice");
        game = run.game();
        bob = new ShopSteps.Peer(run, "Bob");
        bob.send("friend_request", "{\"id\":" + game.getConnection().userId + "}");
        game.getConnection().send("friend_request", new JSONObject().put("id", bob.id));
        // Both sides asked, so the friendship is settled once Bob receives an update of kind
        // FRIEND; opening the list before that could leave Bob's row missing.
        ShopSteps.see(run, () -> bob.lines.stream().anyMatch(l -> l.contains("\"kind\":\"FRIEND\"")), 100);
        run.tap("Friends");
        ShopSteps.see(run, () -> run.screen().equals("FriendsScreen") && run.texts().contains("Bob"), 100);
        run.tap("Bob");
        ShopSteps.see(run, () -> run.screen().equals("ChatScreen"), 100);
        // A few more frames let the chat screen finish building before its gift buttons are tapped
        // by field name.
        run.frames(10);
    }

    @After
    public void stop() throws Exception {
        if (bob != null) bob.close();
        if (run != null) run.stop();
    }

    /** From the chat, an asset Bob lacks is sent for its price; the chat shows again and Bob owns it. */
    @Test
    public void anAssetIsGiftedFromTheChat() throws Exception {
        ShopSteps.tapField(run, game.chatScreen, "giftAssetButton");
        ShopSteps.see(run, () -> run.screen().equals("GiftScreen") && run.texts().contains("Violet frame"), 100);
        run.tap("Violet frame");
        assertEquals("Send a gift Violet frame?", ShopSteps.answer(run, true));
        ShopSteps.see(run, () -> run.screen().equals("ChatScreen"), 100);
        // The balance falls to 800, so the gift's price is taken from the sender. Bob gets a
        // `give_asset` for `frame_1`, and his assets field then reads "[1,1,1]".
        assertEquals(800, game.getConnection().coins);
        assertEquals("frame_1", bob.await("give_asset").getString("id"));
        assertEquals("[1,1,1]", bob.field("assets"));
    }

    /** Coins go to Bob once the pin pushed to the sender's device comes back; a wrong pin moves nothing, nor does more than the balance. */
    @Test
    public void coinsAreSentWithThePushedPin() throws Exception {
        ShopSteps.tapField(run, game.chatScreen, "giftButton");
        ShopSteps.see(run, () -> run.screen().equals("GiftScreen2") && run.texts().contains("Your balance"), 100);
        // Each `\b` is typed as a backspace that removes one character before the digits 50 are
        // typed.
        run.type((TextField) GameRun.field(game.balanceScreen, "betField"), "\b\b50");
        run.tap(game.balanceScreen.giftSendArea);
        List<Map<String, String>> pushes = waitPushes();
        assertEquals("present_pin", pushes.get(0).get("type"));

        // A pin of "0" does not match the one that was pushed, so no coins move and the balance
        // stays at 1000.
        new com.pelmelin.poker.FcmListenerService().onMessageReceived(new RemoteMessage(Map.of("type", "present_pin", "pin", "0")));
        run.frames(30);
        assertEquals(1000, game.getConnection().coins);

        // Replaying the pushed message itself supplies the right pin. The sender drops to 950
        // (1000 - 50) and Bob rises to 1050.
        new com.pelmelin.poker.FcmListenerService().onMessageReceived(new RemoteMessage(pushes.get(0)));
        assertEquals("Gift was sended", ShopSteps.answer(run, true));
        ShopSteps.see(run, () -> game.getConnection().coins == 950, 100);
        assertEquals("1050", bob.field("coins"));

        // 5000 is more than the 950 left, so the app refuses before any pin is pushed; the empty
        // push list shows that no request went out.
        run.type((TextField) GameRun.field(game.balanceScreen, "betField"), "\b\b5000");
        run.tap(game.balanceScreen.giftSendArea);
        assertEquals("Not enough coins", ShopSteps.answer(run, false));
        assertTrue(run.server.takePushes(game.getConnection().userId).isEmpty());
        assertEquals(950, game.getConnection().coins);
    }

    /** The collection gift screen opens from the chat and lists the player's collections (none yet). */
    @Test
    public void theCollectionGiftScreenOpens() throws Exception {
        ShopSteps.tapField(run, game.chatScreen, "giftCollectionButton");
        ShopSteps.see(run, () -> run.screen().equals("GiftCollectionScreen") && !game.rewardScreen.loadingLabel.isVisible(), 100);
        assertFalse(run.texts().contains("Loading"));
    }

    /**
     * Polls the server's pushes for Alice's user id, running one frame between tries, for up to
     * 100 frames. It fails if none ever arrives.
     */
    List<Map<String, String>> waitPushes() {
        for (int i = 0; i < 100; i++) {
            List<Map<String, String>> l = run.server.takePushes(game.getConnection().userId);
            if (!l.isEmpty()) return l;
            run.frame();
        }
        throw new AssertionError("no push");
    }
}
