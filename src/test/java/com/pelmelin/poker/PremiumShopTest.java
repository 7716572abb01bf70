package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.pelmelin.MainGame;

@RunWith(RobolectricTestRunner.class)
public class PremiumShopTest {
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /** The premium shop shows the server's offers; buying one, with or without the confirmation, is refused and no premium starts. */
    @Test
    public void premiumOffersShowButBuyingIsRefused() throws Exception {
        run = ShopSteps.menu("Alice");
        MainGame game = run.game();
        ShopSteps.tapField(run, game.getAppController().getTopPanel(), "premiumButton");
        assertTrue(run.until(() -> run.screen().equals("PremiumShopScreen") && run.texts().contains("30 Days"), 100));
        assertTrue(run.texts().toString(), run.texts().contains("7 Days") && run.texts().contains("300"));

        run.tap("7 Days");
        ShopSteps.answer(run, true);
        assertTrue(run.until(() -> "Buy prem error".equals(ShadowToast.getTextOfLatestToast()), 100));
        ShadowToast.reset();
        run.tap("30 Days");
        assertTrue(run.until(() -> "Buy prem error".equals(ShadowToast.getTextOfLatestToast()), 100));
        run.frames(10);
        assertFalse(game.getConnection().serverTimeAhead);
        assertEquals(1000, game.getConnection().coins);
    }
}
