/*
 * Tests the open games list and its filter screen against games that peers create directly on the
 * server. Before each test, the player is signed in and the test waits until the options' bet
 * maximum reaches 100. The `rows` helper reads each listed table's id from its row name. The
 * `button` helper finds an option group by its title label. The tests check both what the list
 * shows and what the app asked the server for, as recorded by `server.lookup`. `CreateGameTest`
 * reuses `button` as well.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.utils.RSTStretchingButton;

import app.ui2.BetSlider;
import app.ui2.TableSeatRow;

/** The open games list from the bottom bar's "Opened" tab, and its filter screen. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {
    GameRun run;
    MainGame game;
    /**
     * Holds the same options object the filter and create screens use, so setting bounds here
     * changes what the list asks for.
     */
    OptionsController options;

    @Before
    public void start() throws Exception {
        run = new GameRun();
        assertTrue(run.newPlayer("Alice"));
        game = run.game();
        options = game.getAppController().getOptions();
        // the bet list has come (the stand-in's most buy-in is 100 bets; the connector outlives a run, so its list may be an earlier one's)
        assertTrue(run.until(() -> game.getAppController().getOptions().getMax() == 100, 100));
    }

    @After
    public void stop() {
        run.stop();
    }

    /** The ids of the listed tables, top to bottom. */
    static List<Long> rows(GameRun run) {
        List<Long> ids = new ArrayList<>();
        for (TableSeatRow r : run.visible(TableSeatRow.class)) ids.add(Long.valueOf(r.getName()));
        return ids;
    }

    /** The i-th button of the option group under this title. */
    static RSTStretchingButton button(GameRun run, String title, int i) {
        for (Label l : run.visible(Label.class)) {
            if (!l.getText().toString().equals(title)) continue;
            List<RSTStretchingButton> buttons = new ArrayList<>();
            for (Actor a : l.getParent().getChildren()) if (a instanceof RSTStretchingButton) buttons.add((RSTStretchingButton) a);
            if (!buttons.isEmpty()) return buttons.get(i);
        }
        throw new AssertionError("no option group " + title);
    }

    @Test
    public void theOpenListFollowsTheServerAndATapOnATableWatchesIt() throws Exception {
        Peer bob = new Peer(run.server, "Bob"), carol = new Peer(run.server, "Carol"), dave = new Peer(run.server, "Dave");
        long bobs = bob.create(100, 1, 1, 1, false, null);
        // Carol's game carries the password "1234". The default filter asks only for `pr` false,
        // so her table never appears in the list.
        carol.create(100, 1, 1, 1, false, "1234");
        run.tap("Opened");
        assertTrue(run.until(() -> rows(run).equals(Arrays.asList(bobs)), 100));
        assertTrue(run.texts().containsAll(Arrays.asList("Bob", "20 - 100", "Limits 1 / 2", "0/5")));

        long daves = dave.create(200, 2, 3, 2, true, null);
        assertTrue(run.until(() -> rows(run).equals(Arrays.asList(bobs, daves)), 100));
        carol.send("join", new JSONObject().put("id", daves));
        // A label reading "2" shows only once Carol's join has updated Dave's row.
        assertTrue(run.until(() -> run.texts().contains("2"), 100));
        // Closing Bob's connection removes his table, leaving only Dave's.
        bob.close();
        assertTrue(run.until(() -> rows(run).equals(Arrays.asList(daves)), 100));

        run.tap(run.visible(TableSeatRow.class).get(0));
        assertTrue(run.until(() -> run.screen().equals("TableScreen") && run.texts().contains("Tap to sit"), 200));
        assertEquals(daves, game.gameScreen.tableId);
        while (dave.await("obs").getInt("c") != 2) ;
    }

    @Test
    public void theFilterScreenChangesWhatTheListAsksFor() throws Exception {
        long holdem = new Peer(run.server, "Bob").create(100, 1, 1, 1, false, null);
        // Carol's game differs from Bob's in every option that the filter below changes, so only
        // Bob's should remain after filtering.
        new Peer(run.server, "Carol").create(100, 2, 2, 2, true, null);
        run.tap("Opened");
        assertTrue(run.until(() -> rows(run).size() == 2, 100));

        run.tap("Filters settings");
        run.frames(3);
        assertEquals("FilterScreen", run.screen());
        run.tap("Omaha");
        run.tap(button(run, "Speed", 1));
        run.tap(button(run, "Table", 1));
        run.tap("Opened");
        assertTrue(run.until(() -> run.screen().equals("LobbyScreen") && rows(run).equals(Arrays.asList(holdem)), 100));
        Map<String, Object> asked = run.server.lookup("Alice");
        // These lists record exactly what the filter choices made the list send to the server.
        assertEquals("[1, 3, 4]", asked.get("type").toString());
        assertEquals("[false]", asked.get("fast").toString());
        assertEquals("[1]", asked.get("table").toString());
        assertEquals("[3, 2, 1]", asked.get("limits").toString());
        assertEquals("[false]", asked.get("pr").toString());
        assertEquals("[false]", asked.get("full").toString());

        // The check icon adds `true` to `full`, so the next lookup asks for both values.
        run.tap((Actor) GameRun.field(game.gameListScreen, "checkIcon"));
        assertTrue(run.until(() -> "[false, true]".equals(String.valueOf(run.server.lookup("Alice").get("full"))), 100));
    }

    /** The buy-in range is asked for and shown rounded down to its leading digit; the slider keeps the top at least ten times the bottom. */
    @Test
    public void theBuyInRangeIsRoundedDownToItsLeadingDigit() throws Exception {
        // 3456 and 78000 are rounded down to their leading digit, giving 3000 and 70000. They are
        // shown as "30 - 700", one hundredth of the values asked for, and Bob's table then falls
        // outside the range.
        options.setBetLeft(3456);
        options.setBetRight(78000);
        new Peer(run.server, "Bob").create(100, 1, 1, 1, false, null);
        long mid = new Peer(run.server, "Carol").create(200, 1, 1, 1, false, null);
        long high = new Peer(run.server, "Dave").create(2000, 1, 1, 1, false, null);
        run.tap("Opened");
        assertTrue(run.until(() -> rows(run).equals(Arrays.asList(mid, high)), 100));
        assertTrue(run.texts().contains("30 - 700"));
        assertEquals(3000L, run.server.lookup("Alice").get("min"));
        assertEquals(70000L, run.server.lookup("Alice").get("max"));

        run.tap("Filters settings");
        run.frames(3);
        BetSlider slider = run.visible(BetSlider.class).get(0);
        // The right-hand knob is the slider's last child.
        Actor right = slider.getChildren().get(slider.getChildren().size - 1);
        // A drag of the full slider width to the left would push the top under the bottom. The
        // slider holds it at ten times the bottom: 3456 × 10 = 34560, which rounds down to 30000
        // and shows as "30 - 300". That drops Dave's table.
        run.drag(right, -slider.getWidth());
        assertEquals(34560, options.getBetRight());
        assertTrue(run.texts().contains("30 - 300"));
        run.tap("Opened");
        assertTrue(run.until(() -> rows(run).equals(Arrays.asList(mid)), 100));
        assertEquals(30000L, run.server.lookup("Alice").get("max"));
    }
}
