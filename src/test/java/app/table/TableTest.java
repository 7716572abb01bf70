package app.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;
import com.pelmelin.poker.GameRun;
import com.pelmelin.poker.utils.GamePlace;

import app.log.CardActor;

/** The card table: Alice is the app, Bob a second client on a raw socket of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TableTest {
    static final String[] COMBOS = {"", "Highest card", "One pair", "Two pairs", "Three of a kind", "Straight", "Flush",
            "Full house", "Four of a kind", "Straight Flush", "Royal Flush"};
    GameRun run;
    Player bob;
    TableScreen table;

    @After
    public void stop() throws Exception {
        if (bob != null) bob.socket.close();
        if (run != null) run.stop();
    }

    /** A second player speaking the JSON-lines protocol; keeps every seat's last stack from "chip". */
    static final class Player {
        final Socket socket;
        final Writer out;
        final LinkedBlockingQueue<String> in = new LinkedBlockingQueue<>();
        final Map<Integer, Long> stacks = new ConcurrentHashMap<>();

        Player(GameRun run, String name) throws Exception {
            socket = new Socket(InetAddress.getLoopbackAddress(), run.server.getPort());
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            Thread t = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String ln; (ln = r.readLine()) != null; ) {
                        if (ln.startsWith("chip{")) {
                            JSONObject c = new JSONObject(ln.substring(4));
                            stacks.put(c.getInt("p"), c.getLong("b"));
                        }
                        if (!ln.isEmpty()) in.add(ln);
                    }
                } catch (Exception ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
            send("c", new JSONObject().put("pl", "android").put("l", "en"));
            await("confirmed");
            send("google_auth", new JSONObject().put("id_token", "id-" + name));
            await("google_need_registration");
            send("get_captcha", new JSONObject());
            String url = await("captcha").getString("url");
            String key = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
            send("google_register", new JSONObject().put("name", name).put("id_token", "id-" + name).put("gavatar", false)
                    .put("captcha", run.server.captcha(key)));
            send("auth", new JSONObject().put("token", await("users_by_tokens").getJSONObject("users").keys().next()));
            await("authorized");
        }

        void send(String cmd, JSONObject p) throws Exception {
            out.write(cmd + p + "\n");
            out.flush();
        }

        /** The parameters of the next message with this name; the ones before it are dropped. */
        JSONObject await(String cmd) throws Exception {
            long end = System.currentTimeMillis() + 60000;
            for (String ln; (ln = in.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                int i = ln.indexOf('{');
                if ((i < 0 ? ln : ln.substring(0, i)).equals(cmd)) return i < 0 ? new JSONObject() : new JSONObject(ln.substring(i));
            }
            throw new AssertionError("no " + cmd);
        }

        /** Waits until the server shows this action code for the seat (2: its turn). */
        void awaitMode(int seat, int code) throws Exception {
            for (int i = 0; await("mode").optInt("" + seat, -1) != code; i++) if (i > 30) throw new AssertionError("no mode " + code);
        }

        /** Takes the seat at the table of the lobby's first game and buys in. */
        void sitDown(int seat, long chips) throws Exception {
            send("lookup_start", new JSONObject());
            send("join", new JSONObject().put("id", await("gl").getJSONArray("g").getJSONObject(0).getLong("id")));
            await("game");
            send("player_sit", new JSONObject().put("id", seat));
            await("buyin_show");
            send("buyin", new JSONObject().put("chips", chips));
            await("player_pos");
        }
    }

    void menu(String name) {
        assertTrue(run.newPlayer(name));
        MainGame game = run.game();
        assertTrue(run.until(() -> game.getConnection().points > 0, 300));
        run.frames(5); // the rest of the sign-in's messages (the games to rejoin: none)
    }

    /** Alice creates a table from the menu (limit hold'em unless another limit is named) and takes the first seat. */
    void aliceSits(String limit) throws Exception {
        run = new GameRun();
        menu("Alice");
        run.tap("Create game");
        assertTrue(run.until(() -> run.screen().equals("CreateGameScreen") && run.texts().contains("Create"), 100));
        if (limit != null) run.tap(limit);
        run.tap("Create");
        assertTrue(run.screen() + run.texts(), run.until(() -> run.texts().contains("Tap to sit"), 300));
        table = run.game().gameScreen;
        run.tap(place(0).avatar);
        assertTrue(run.until(() -> run.texts().contains("Select the size of the stack"), 200));
        run.tap("OK");
        assertTrue(run.until(() -> place(0).placeType == GamePlace.PLACE_TYPE.MY && idle(), 300));
    }

    GamePlace place(int seat) {
        for (GamePlace p : table.places) if (p.myIndex == seat) return p;
        throw new AssertionError("no seat " + seat);
    }

    boolean idle() {
        return run.game().getConnection().inbox.isEmpty() && !table.busy;
    }

    /** Waits for Alice's turn as the server gives it and her table shows it, with the button wanted. */
    void aliceTurn(Actor button) throws Exception {
        bob.awaitMode(0, 2);
        assertTrue(run.until(() -> idle() && table.bettingPanel.foldButton.isVisible() && button.isVisible(), 600));
    }

    /** Touches a button as a finger would, failing when something else lies on top of it. */
    void press(Actor a) {
        Vector2 v = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
        Actor hit = a.getStage().hit(v.x, v.y, true);
        assertTrue("covered by " + hit, hit != null && hit.isDescendantOf(a));
        run.tap(a);
    }

    String coins(long chips) {
        return run.game().formatCoins(chips);
    }

    /** Joining: a new table, the buy-in at the default stack, and a second player seen sitting down. */
    @Test
    public void aPlayerCreatesATableSitsDownAndBuysIn() throws Exception {
        aliceSits(null);
        // the buy-in offers three times the least stack: 3 x 20 big blinds of 1
        assertEquals(coins(6000), place(0).stackLabel.getText().toString());
        assertTrue(run.until(() -> run.game().getConnection().points == 100000 - 6000, 100));

        Texture emptySeatTimer = (Texture) GameRun.field(GameRun.field(place(3), "greenTimer"), "texture");
        bob = new Player(run, "Bob");
        bob.sitDown(3, 2000);
        assertTrue(run.until(() -> run.texts().contains("Bob") && place(3).placeType == GamePlace.PLACE_TYPE.PLAYER, 300));
        assertTrue(run.until(() -> idle() && place(3).stackLabel.getText().toString().equals(coins(2000)), 100));
        // the seat's timers were made anew for Bob, and the texture of the old one was freed
        assertEquals(0, emptySeatTimer.getTextureObjectHandle());
    }

    /** A limit hand: blinds, raise, call, check, bet, call, check to the showdown, and the pot moved to the winner. */
    @Test
    public void twoPlayersPlayAHandToTheShowdown() throws Exception {
        aliceSits(null);
        bob = new Player(run, "Bob");
        bob.sitDown(3, 2000);

        // the first dealer is Alice: small blind 0.50, Bob big blind 1; she may call 1 or raise to 2
        aliceTurn(table.bettingPanel.callButton);
        assertTrue(run.texts().toString(), run.texts().contains("Pot: " + coins(150)));
        assertEquals(coins(5950), place(0).stackLabel.getText().toString());
        assertEquals(coins(1900), place(3).stackLabel.getText().toString());
        press(table.bettingPanel.raiseButton);
        bob.awaitMode(3, 2);
        bob.send("ca", new JSONObject());
        // flop: Bob checks, Alice checks
        bob.awaitMode(3, 2);
        bob.send("ch", new JSONObject());
        aliceTurn(table.bettingPanel.checkButton);
        assertTrue(run.texts().toString(), run.texts().contains("Pot: " + coins(400)));
        press(table.bettingPanel.checkButton);
        // turn: Bob bets 2, Alice calls
        bob.awaitMode(3, 2);
        bob.send("r", new JSONObject());
        aliceTurn(table.bettingPanel.callButton);
        press(table.bettingPanel.callButton);
        // river: both check, then the cards are shown
        bob.awaitMode(3, 2);
        bob.send("ch", new JSONObject());
        aliceTurn(table.bettingPanel.checkButton);
        press(table.bettingPanel.checkButton);

        JSONArray w = bob.await("win").getJSONArray("w");
        long[] won = new long[9];
        for (int i = 0; i < w.length(); i++) won[w.getJSONObject(i).getInt("p")] = w.getJSONObject(i).getLong("c");
        assertEquals(800, won[0] + won[3]);
        String combo = COMBOS[w.getJSONObject(0).getInt("t")];
        assertTrue(run.until(() -> run.texts().contains(combo) && place(0).stackLabel.getText().toString().equals(coins(5600 + won[0]))
                && place(3).stackLabel.getText().toString().equals(coins(1600 + won[3])), 600));
        // the winning combination's cards wear the key overlay above their faces
        int keyed = 0;
        for (CardActor card : run.visible(CardActor.class)) {
            Actor key = (Actor) GameRun.field(card, "keyImage");
            if (key.isVisible()) {
                keyed++;
                assertTrue(card.getChildren().indexOf(key, true) > card.getChildren().indexOf((Actor) GameRun.field(card, "base"), true));
            }
        }
        assertTrue(keyed > 0);
        press(table.callButton);
        assertTrue(run.until(() -> run.texts().contains("Win "), 100));
    }

    /** Folding hands the blinds to the other player. */
    @Test
    public void aFoldGivesThePotToTheOtherPlayer() throws Exception {
        aliceSits(null);
        bob = new Player(run, "Bob");
        bob.sitDown(3, 2000);

        aliceTurn(table.bettingPanel.foldButton);
        press(table.bettingPanel.foldButton);
        JSONArray w = bob.await("win").getJSONArray("w");
        assertEquals(1, w.length());
        assertEquals(3, w.getJSONObject(0).getInt("p"));
        assertEquals(150, w.getJSONObject(0).getLong("c"));
        assertTrue(run.until(() -> place(3).stackLabel.getText().toString().equals(coins(2050))
                && place(0).stackLabel.getText().toString().equals(coins(5950)), 600));
    }

    /** A first win gives "First win": its reward flies over the table, and once selected its frame shows on the top panel. */
    @Test
    public void aFirstWinShowsItsRewardAndItsFrame() throws Exception {
        aliceSits(null);
        bob = new Player(run, "Bob");
        bob.sitDown(3, 2000);
        aliceTurn(table.bettingPanel.raiseButton);
        press(table.bettingPanel.raiseButton);
        bob.awaitMode(3, 2);
        bob.send("f", new JSONObject());
        assertEquals(0, bob.await("win").getJSONArray("w").getJSONObject(0).getInt("p"));
        assertTrue(run.until(() -> {
            Group reward = run.game().topStage.getRoot().findActor("achievements");
            if (reward != null) for (Actor a : reward.getChildren()) if (a instanceof Label && ((Label) a).getText().toString().equals("First win")) return true;
            return false;
        }, 300));

        for (int i = 0; i < 3 && !run.screen().equals("LobbyScreen"); i++) {
            run.game().topStage.keyDown(Input.Keys.BACK);
            run.until(() -> run.screen().equals("LobbyScreen"), 100);
        }
        run.tap("Profile");
        assertTrue(run.until(() -> run.screen().equals("MainMenuScreen") && run.texts().contains("Achievements"), 100));
        run.frames(30);
        run.tap("Achievements");
        assertTrue(run.screen() + run.texts(), run.until(() -> run.screen().equals("AchievementsScreen") && run.texts().contains("First win"), 100));
        run.tap("First win");
        assertTrue(run.until(() -> "achieve_2".equals(run.game().getConnection().achieve), 100));
        Image frame = (Image) GameRun.field(run.game().getAppController().getTopPanel(), "secondaryFrame");
        assertTrue(frame != null && frame.isVisible() && frame.hasParent());
    }

    /** Before a deal, back twice stands the player up and gives the stack back as points; back once more leaves. */
    @Test
    public void aPlayerStandsUpAndLeavesTheTable() throws Exception {
        aliceSits(null);
        run.game().topStage.keyDown(Input.Keys.BACK);
        run.frames(2);
        assertEquals("TableScreen", run.screen());
        run.game().topStage.keyDown(Input.Keys.BACK);
        assertTrue(run.until(() -> idle() && place(0).placeType == GamePlace.PLACE_TYPE.EMPTY && run.texts().contains("Tap to sit")
                && run.game().getConnection().points == 100000, 300));

        run.game().topStage.keyDown(Input.Keys.BACK);
        assertTrue(run.until(() -> run.screen().equals("LobbyScreen"), 100));
        assertNull(run.game().topStage);
    }

    /** Back in the middle of a hand leaves the table at once: the hand is folded and the rest of the stack kept. */
    @Test
    public void leavingDuringAHandFoldsIt() throws Exception {
        aliceSits(null);
        bob = new Player(run, "Bob");
        bob.sitDown(3, 2000);
        aliceTurn(table.bettingPanel.foldButton);

        run.game().topStage.keyDown(Input.Keys.BACK);
        assertTrue(run.until(() -> run.screen().equals("LobbyScreen"), 100));
        JSONObject gone = bob.await("p");
        assertEquals(0, gone.getInt("p"));
        assertTrue(gone.isNull("user"));
        assertEquals(150, bob.await("win").getJSONArray("w").getJSONObject(0).getLong("c"));
        // 99950 points back; the balance keeps whole units of 100
        assertTrue(run.until(() -> run.game().getConnection().points == 99900, 100));
    }

    /** Smileys: Alice picks one from her seat and Bob sees it; Bob's shows on his seat at Alice's table. */
    @Test
    public void smileysShowOnTheSeatsOfWhoeverSendsThem() throws Exception {
        aliceSits(null);
        bob = new Player(run, "Bob");
        bob.sitDown(3, 2000);

        run.tap(place(0).avatar);
        assertTrue(run.until(() -> table.rootGroup.isVisible(), 50));
        Actor smile = table.infoGroup.findActor("smilie_16_");
        assertNotNull(smile);
        run.tap(smile);
        JSONObject got = bob.await("smile");
        assertEquals(0, got.getInt("p"));
        assertEquals(16, got.getInt("id"));
        assertTrue(run.until(() -> !table.rootGroup.isVisible() && place(0).findActor("smile0") != null, 300));

        bob.send("smile", new JSONObject().put("id", 5));
        assertTrue(run.until(() -> place(3).findActor("smile3") != null, 300));
    }

    /**
     * No limit: the raise panel offers the raises the server allows; facing an all-in larger than her stack, the call
     * offered is her whole stack, and the part of the bet no one could call goes back to the bettor.
     */
    @Test
    public void aNoLimitAllInIsCalledUpToTheStackAndTheRestGoesBack() throws Exception {
        aliceSits("No limit");
        bob = new Player(run, "Bob");
        bob.sitDown(3, 10000);

        aliceTurn(table.bettingPanel.raiseButton);
        press(table.bettingPanel.raiseButton);
        // after calling, the pot would be 2: a pot raise goes to 3, all-in to her 60
        assertTrue(run.until(() -> run.texts().containsAll(Arrays.asList("1/2", coins(200), "Pot", coins(300), "All-in", coins(6000)))
                && table.bettingPanel.raisePanel.getActions().isEmpty(), 100));
        run.tap("Pot");
        bob.awaitMode(0, 6);
        bob.awaitMode(3, 2);
        bob.send("r", new JSONObject().put("c", 10000));
        aliceTurn(table.bettingPanel.callButton);
        assertTrue(run.until(() -> run.visible(Label.class).stream().anyMatch(l -> l.isDescendantOf(table.bettingPanel.callButton)
                && l.getText().toString().equals(coins(6000))), 100));
        press(table.bettingPanel.callButton);
        bob.awaitMode(0, 7);

        JSONArray w = bob.await("win").getJSONArray("w");
        long[] won = new long[9];
        for (int i = 0; i < w.length(); i++) won[w.getJSONObject(i).getInt("p")] = w.getJSONObject(i).getLong("c");
        assertEquals(16000, won[0] + won[3]);
        assertTrue(won[3] >= 4000);
        assertTrue(run.until(() -> place(0).stackLabel.getText().toString().equals(coins(won[0]))
                && place(3).stackLabel.getText().toString().equals(coins(won[3])), 600));
    }
}
