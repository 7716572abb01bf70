/*
 * Drives the game through its coins shop and checks that the balance grows only when the store
 * reports an order, and only once for each order id. The shop is opened from the top panel's add
 * button, and the coins are read from the game connection. report calls PurchaseManager's private
 * static reportPurchase by reflection, in place of a reply from the store.
 */
package com.pelmelin.poker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelmelin.MainGame;

import billing.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    GameRun run;

    @After
    public void stop() {
        // run stays null when the test fails before it is built, so it is only stopped when it
        // exists.
        if (run != null) run.stop();
    }

    static void report(PurchaseManager manager, String orderId) throws Exception {
        // The lookup needs the exact parameter types (PurchaseManager, String); invoke gets a null
        // receiver, which reflection accepts only for a static method.
        Method m = PurchaseManager.class.getDeclaredMethod("reportPurchase", PurchaseManager.class, String.class);
        m.setAccessible(true);
        m.invoke(null, manager, orderId);
    }

    /** The coins shop lists the store's packs; choosing one pays nothing until the store reports the order, which is credited once. */
    @Test
    public void coinsComeOnlyFromAnOrderTheStoreReports() throws Exception {
        run = ShopSteps.menu("Alice");
        MainGame game = run.game();
        ShopSteps.tapField(run, game.getAppController().getTopPanel(), "coinsAddButton");
        // The shop is ready once its pack list shows the "1 200" pack.
        assertTrue(run.until(() -> run.screen().equals("ShopScreen") && run.texts().contains("1 200"), 100));
        assertTrue(run.texts().toString(), run.texts().contains("$4.99"));
        run.tap("550");
        run.frames(30);
        // Choosing the 550 pack alone credits nothing: the new player's 1000 stays.
        assertEquals(1000, game.getConnection().coins);

        report(run.activity.purchaseManager, "order-1");
        // Once order-1 is reported, the balance becomes 1000 + 550 = 1550.
        assertTrue(run.until(() -> game.getConnection().coins == 1550, 100));
        assertTrue(run.texts().toString(), run.texts().contains("1 550"));

        run.tap("100");
        report(run.activity.purchaseManager, "order-1");
        run.frames(30);
        // A second report of the same order-1 leaves 1550, so a repeated order id is not credited
        // again.
        assertEquals(1550, game.getConnection().coins);
    }
}
