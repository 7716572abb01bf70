/*
 * Buys premium days with coins in the shop opened from a new player's top panel, checking after
 * each buy the coin balance and the server's premium time string, which a refused buy must leave
 * as it was.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelmelin.MainGame;

@RunWith(RobolectricTestRunner.class)
public class PremiumShopTest {
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /** Seven days of premium bought for coins start the top panel's countdown; with too few coins the shop says so and nothing changes. */
    @Test
    public void premiumDaysAreBoughtWithCoins() throws Exception {
        run = ShopSteps.menu("Alice");
        MainGame game = run.game();
        ShopSteps.tapField(run, game.getAppController().getTopPanel(), "premiumButton");
        assertTrue(run.until(() -> run.screen().equals("PremiumShopScreen") && run.texts().contains("30 Days"), 100));
        assertTrue(run.texts().toString(), run.texts().contains("7 Days") && run.texts().contains("300"));

        run.tap("7 Days");
        ShopSteps.answer(run, true);
        // The countdown has started once serverTimeAhead is set and a label reads like "7 d. ...
        // m."; coins must stand at 900 after this first buy.
        ShopSteps.see(run, () -> game.getConnection().coins == 900 && game.getConnection().serverTimeAhead
                && run.texts().stream().anyMatch(t -> t.matches("7 d\\. .*m\\.")), 100);

        // Three 30-day buys with no dialog answered, expecting 600, 300, then 0 coins; each must
        // also change serverTimeString.
        for (long coins = 600; coins >= 0; coins -= 300) {
            String before = game.getConnection().serverTimeString;
            run.tap("30 Days");
            // An effectively final copy, since the lambda cannot capture the loop variable, which
            // keeps changing.
            final long left = coins;
            ShopSteps.see(run, () -> game.getConnection().coins == left && !before.equals(game.getConnection().serverTimeString), 100);
        }
        String until = game.getConnection().serverTimeString;
        run.tap("7 Days");
        // The first answer confirms the buy; the refusal then comes as a second dialog, whose text
        // answer returns.
        ShopSteps.answer(run, true);
        assertEquals("Not enough coins for premium", ShopSteps.answer(run, false));
        assertEquals(0, game.getConnection().coins);
        assertEquals(until, game.getConnection().serverTimeString);
    }
}
