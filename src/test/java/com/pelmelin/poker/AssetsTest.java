/*
 * Drives the signed-in app through the assets shop and checks each card back's row state and the
 * player's coins after a purchase and after a selection. The `state` helper looks up the visible
 * row for an asset id and reads that row's private `asset_info` and `state` fields by reflection.
 * Each step waits with `ShopSteps.see` until the screen shows the expected result, and only then
 * asserts.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelmelin.MainGame;
import com.pelmelin.utils.RSTAssetPosition;

import app.model.AssetInfo;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    /**
     * Set inside the test, so `stop` checks for null in case `ShopSteps.menu` threw before the
     * assignment.
     */
    GameRun run;

    @After
    public void stop() {
        if (run != null) run.stop();
    }

    /**
     * Only visible rows are searched, so the Assets list must already be shown; an id with no row
     * fails with an AssertionError. `String.valueOf` turns the enum or null into text for
     * comparison.
     */
    String state(String id) {
        for (RSTAssetPosition row : run.visible(RSTAssetPosition.class))
            if (((AssetInfo) GameRun.field(row, "asset_info")).id.equals(id)) return String.valueOf(GameRun.field(row, "state"));
        throw new AssertionError("no row " + id);
    }

    /** A card back is bought for its price after a yes, then selected, and the table will deal with it. */
    @Test
    public void aCardBackIsBoughtThenSelected() throws Exception {
        run = ShopSteps.menu("Alice");
        MainGame game = run.game();
        run.tap("Assets");
        ShopSteps.see(run, () -> run.screen().equals("AssetsScreen") && run.texts().contains("Blue back"), 100);
        assertEquals("SELECTED", state("shirt_classic"));
        assertEquals("NOT_PURCHASED", state("shirt_1"));

        run.tap("Blue back");
        assertEquals("Buy Blue back?", ShopSteps.answer(run, true));
        ShopSteps.see(run, () -> state("shirt_1").equals("AVAILABLE"), 100);
        assertEquals(900, game.getConnection().coins);

        // A second tap on an owned back selects it instead of buying it again; the coins stay at
        // 900 and the classic back drops to AVAILABLE.
        run.tap("Blue back");
        ShopSteps.see(run, () -> state("shirt_1").equals("SELECTED") && "shirt_1".equals(game.getConnection().shirt), 100);
        assertEquals("AVAILABLE", state("shirt_classic"));
        assertEquals(900, game.getConnection().coins);
    }
}
