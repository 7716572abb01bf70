/*
 * Drives a signed-in player's achievements list through the UI. A gift sent to a second connected
 * player earns one achievement. state() reads each visible row's fields by reflection to tell
 * which rows can be selected, and the test then taps both rows and checks which one the connection
 * records.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelmelin.MainGame;
import com.pelmelin.utils.RSTAchievePosition;

import app.model.AchieveData;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    GameRun run;
    ShopSteps.Peer bob;

    @After
    public void stop() throws Exception {
        if (bob != null) bob.close();
        if (run != null) run.stop();
    }

    /**
     * Returns the state of the visible row whose achievement has this name, and fails when no such
     * row is shown.
     */
    String state(String name) {
        for (RSTAchievePosition row : run.visible(RSTAchievePosition.class))
            if (((AchieveData) GameRun.field(row, "achieve")).name.equals(name)) return String.valueOf(GameRun.field(row, "state"));
        throw new AssertionError("no row " + name);
    }

    /** Sending a gift earns an achievement, which the list then offers to select; one not earned cannot be selected. */
    @Test
    public void anEarnedAchievementIsSelected() throws Exception {
        run = ShopSteps.menu("Alice");
        MainGame game = run.game();
        bob = new ShopSteps.Peer(run, "Bob");
        // The gift goes straight over Alice's connection to Bob's id, and it is what makes
        // "Generous" available.
        game.getConnection().send("gift_asset", new JSONObject().put("to_id", bob.id).put("asset_id", "shirt_1"));
        ShopSteps.see(run, () -> run.texts().contains("1/2"), 100);

        run.tap("Achievements");
        ShopSteps.see(run, () -> run.screen().equals("AchievementsScreen") && run.texts().contains("First win"), 100);
        assertEquals("AVAILABLE", state("Generous"));
        assertEquals("NOT_AVAILABLE", state("First win"));

        // First win is tapped while not earned, so it stays NOT_AVAILABLE; only Generous becomes
        // selected, and the connection's achieve becomes "achieve_1".
        run.tap("First win");
        run.tap("Generous");
        ShopSteps.see(run, () -> state("Generous").equals("SELECTED") && "achieve_1".equals(game.getConnection().achieve), 100);
        assertEquals("NOT_AVAILABLE", state("First win"));
        assertTrue(run.texts().contains("1/2"));
    }
}
