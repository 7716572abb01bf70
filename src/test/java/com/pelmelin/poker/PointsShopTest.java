package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelmelin.MainGame;

@RunWith(RobolectricTestRunner.class)
public class PointsShopTest {
    GameRun run;
    MainGame game;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    void open() throws Exception {
        run = ShopSteps.menu("Alice");
        game = run.game();
        ShopSteps.tapField(run, game.getAppController().getTopPanel(), "creditsAddButton");
        // The shop counts as open once its "600" row shows.
        assertTrue(run.until(() -> run.screen().equals("FreeCreditsScreen") && run.texts().contains("600"), 100));
    }

    /** Points bought with coins after a yes; a pack dearer than the coins held is refused and nothing changes. */
    @Test
    public void pointsAreBoughtWithCoinsAndRefusedWithoutEnough() throws Exception {
        open();
        run.tap("600");
        ShopSteps.answer(run, true);
        // The 600 pack takes points from 100000 to 160000 and coins from 1000 to 950.
        assertTrue(run.until(() -> game.getConnection().points == 160000, 100));
        assertEquals(950, game.getConnection().coins);

        run.tap("40 000");
        ShopSteps.answer(run, true);
        // The first answer confirms the purchase; the second dialog is the refusal.
        assertEquals("Not enough coins for credits", ShopSteps.answer(run, false));
        // Leaves time for any late change to show before the balances are checked.
        run.frames(20);
        assertEquals(950, game.getConnection().coins);
        assertEquals(160000, game.getConnection().points);
    }

    /** The free row tries a rewarded ad; no ad loads, so the free points come at once; a second try, or a plain request, is told to wait. */
    @Test
    public void freePointsOncePerPeriodAfterTheAdPath() throws Exception {
        open();
        run.tap("For video");
        assertTrue(run.until(() -> game.getConnection().points == 105000, 300));
        assertEquals(1000, game.getConnection().coins);

        run.tap("For video");
        String wait = ShopSteps.answer(run, true);
        // Either text passes, since a minute may tick over between the claim and the check.
        assertTrue(wait, wait.matches("Next free credits (3 h 59|4 h 0) m"));
        game.getConnection().send("buy_points", new JSONObject().put("id", "points_free"));
        wait = ShopSteps.answer(run, true);
        assertTrue(wait, wait.matches("Next free credits (3 h 59|4 h 0) m"));
        assertEquals(105000, game.getConnection().points);
    }
}
