// Stand-in for the app's Google Play Billing manager (the billing library is not served here): the store offers no products and nothing is paid.
package billing;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.pelmelin.MainGame;
import com.pelmelin.net.PokerServerConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
    private String pendingProductId;

    public PurchaseManager(Activity activity) {
    }

    /** The store knows none of the ids, so the shop gets an empty product list. */
    public void setPurchaseIds(JSONArray ids) {
        Gdx.app.postRunnable(() -> ((MainGame) Gdx.app.getApplicationListener()).coinsShopScreen.showProducts(new JSONArray()));
    }

    /** Starts the purchase of a product; the billing flow ends unpaid. */
    public void processPayload(String productId) {
        pendingProductId = productId;
    }

    /** Test hook only: reports the pending purchase as paid to the server, which answers verify_purchase_success. */
    static void reportPurchase(PurchaseManager manager, String orderId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("product_id", manager.pendingProductId);
        json.put("order_id", orderId);
        PokerServerConnector.getInstance().send("verify_purchase", json);
    }

    /** The server accepted the order: the purchase is consumed. */
    public void verifyOrder(String orderId) {
        pendingProductId = null;
    }

    public void dispose() {
        pendingProductId = null;
    }
}
