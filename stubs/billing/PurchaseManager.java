// Stand-in for the app's Google Play Billing manager (the billing library is not served here): the store lists a few coin packs and nothing is paid.
package billing;

import android.app.Activity;

import com.badlogic.gdx.Gdx;
import com.pelmelin.MainGame;
import com.pelmelin.net.PokerServerConnector;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {
    // the store's listing: product id, title, price
    static final String[][] LISTING = {{"coins_100", "100 coins", "$0.99"}, {"coins_550", "550 coins", "$4.99"}, {"coins_1200", "1 200 coins", "$9.99"}};
    private String pendingProductId;

    public PurchaseManager(Activity activity) {
    }

    /** The shop gets the details of the ids that the store lists. */
    @SneakyThrows
    public void setPurchaseIds(JSONArray ids) {
        JSONArray products = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++)
            for (String[] l : LISTING)
                if (l[0].equals(ids.optString(i)))
                    products.put(new JSONObject().put("productId", l[0]).put("title", l[1]).put("price", l[2]).put("price_currency_code", "USD"));
        Gdx.app.postRunnable(() -> ((MainGame) Gdx.app.getApplicationListener()).coinsShopScreen.showProducts(products));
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
