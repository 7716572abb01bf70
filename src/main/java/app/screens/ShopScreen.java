/*
 * Shows coin packages for sale and starts a purchase when a row is tapped. show builds the overlay
 * stage with background, optional bottom bar, top panel and a loading label, then asks the dialogs
 * object to load products. showProducts later hides the label, stores the products and builds the
 * list. Rouble-priced lists get a two-button payment row when setLinks has supplied links;
 * otherwise each product gets a single tappable row. Both builders reuse one ScrollPane and Table,
 * so resize rebuilds whichever layout applies, and hide drops the products and disposes the stage.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;

import app.ui2.ScaledLabel;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopScreen implements Screen {
    MainGame game;
    Label loadingLabel;
    /**
     * Last array handed to showProducts; resize rebuilds from it, and hide sets it to null so no
     * list is rebuilt afterwards.
     */
    JSONArray products;
    /**
     * Payment links set by setLinks; each entry is read for an int quantity and a link string, and
     * only buildPaymentList consults them.
     */
    JSONArray links;
    Table listTable;
    ScrollPane listPane;
    /**
     * Set by markDismissed and markConfirmed, and cleared to false when back or escape leaves the
     * screen.
     */
    public boolean dismissed = false;
    public boolean confirmed = false;
    boolean linksLoaded = false;
    /**
     * True when the first product's price_currency_code is RUB; together with linksLoaded it
     * chooses the payment layout.
     */
    boolean rubCurrency = false;
    /**
     * Read from the application listener at construction and reset to menuScreen in hide.
     */
    public Screen previousScreen = ((MainGame) Gdx.app.getApplicationListener()).menuScreen;

    public ShopScreen() {
        // Casts the running application listener to MainGame, so the screen can only be created
        // once the application has started.
        game = (MainGame) Gdx.app.getApplicationListener();
    }

    @Override
    public void show() {
        game.enterScreen = this;
        // The screen is pushed onto the game's screen stack here and leaves through goBack(this)
        // on back or escape.
        game.pushScreen(this);
        // With continuous rendering off, a frame is drawn only when requested or on input, so the
        // first frame is requested explicitly.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();

        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back and escape leave through goBack and clear both flags, so a later visit
                // starts with dismissed and confirmed false.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.exitApp();
                    game.goBack(ShopScreen.this);
                    dismissed = false;
                    confirmed = false;
                }
                return super.keyDown(keyCode);
            }
        };

        Gdx.input.setInputProcessor(game.overlayStage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        game.overlayStage.addActor(game.getAppController().getBackground());
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());

        // The bottom bar is skipped while the points shop screen has its menu disabled, though
        // resize still resizes it.
        if (!game.pointsShopScreen.menuDisabled) game.overlayStage.addActor(game.getAppController().getBottomBar());

        game.getAppController().getTopPanel().showActiveSubscription();
        game.getAppController().getTopPanel().showCoins();
        game.overlayStage.addActor(game.getAppController().getTopPanel());

        loadingLabel = new Label(game.getLocalizer().translate("Loading"), game.getAppController().getWhiteLabelAlt());
        loadingLabel.setFontScale(game.getSkin().scale * 0.2f);
        loadingLabel.setPosition((game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f, (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
        game.overlayStage.addActor(loadingLabel);

        loadingLabel.setVisible(true);

        // The pane and table are created once per show and reused by both list builders; neither
        // is on the stage until products arrive.
        listTable = new Table();
        listPane = new ScrollPane(listTable);
        listPane.setSmoothScrolling(true);
        listPane.setScrollingDisabled(true, false);

        // Only starts loading; the list is built when showProducts is called, and until then the
        // loading label stays visible.
        game.getDialogs().loadProducts();

        game.overlayStage.addActor(game.layoutListener);
    }

    /**
     * Rebuilds the single-button layout into the shared pane and returns it for the caller to add
     * to the stage. The pane is detached and its table emptied first, so each call starts from no
     * rows. The pane is shortened by topPanelY and sits at bottomBarY.
     */
    private ScrollPane buildPurchaseList(float width, float height, final JSONArray purchases) {
        listPane.remove();
        listTable.clear();
        listPane.setSize(width, height - game.getAppController().getTopPanelY());
        listPane.setPosition(0, game.getAppController().getBottomBarY());
        listTable.setSize(listPane.getWidth(), listPane.getHeight());
        listTable.top();
        // Rows take 12.5% of the screen height, or 8% on tablets: on a 1600 px tall phone a row is
        // 200 px, giving a 100 px shop icon at y 50 and a 160 px coin.
        float cellHeight = game.getAppController().getScreenHeight() * 0.125f;
        if (game.getDialogs().isTablet()) {
            cellHeight = game.getAppController().getScreenHeight() * 0.08f;
        }
        for (int i = 0; i < purchases.length(); i++) {
            final JSONObject product = purchases.optJSONObject(i);
            Group group = new Group();
            group.setSize(width, cellHeight);
            final Image background = new Image(game.getAppController().getBackgroundDrawable());
            background.setSize(width, cellHeight);
            // The highlight image stays hidden until the capture listener below shows it on touch
            // down and hides it on touch up.
            background.setVisible(false);
            group.addActor(background);
            Image icon = new Image(game.getAppController().getUiAtlas().findRegion("button_shop"));
            float iconSize = cellHeight * 0.5f;
            icon.setSize(iconSize, iconSize);
            // The icon sits 1.2 icon widths in from the right edge and is vertically centred,
            // since iconSize * 0.5 equals (cellHeight - iconSize) / 2.
            icon.setPosition(group.getWidth() - iconSize * 1.2f, iconSize * 0.5f);
            group.addActor(icon);

            Image coin = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
            float coinSize = cellHeight * 0.8f;
            coin.setSize(coinSize, coinSize);
            // The coin ends at 40% of screen width, and the coin count label is right-aligned in
            // the width left of it, so the number finishes where the coin starts. With a 1080 px
            // screen and a 160 px coin, the coin spans 272 to 432.
            coin.setPosition((game.getAppController().getScreenWidth()*0.4f) - coinSize, coinSize * 0.125f);
            group.addActor(coin);

            Label forLabel = new Label(game.getLocalizer().translate("For") + " ", game.getAppController().getWhiteLabelAlt());
            forLabel.setFontScale(game.getSkin().scale * 0.2f);
            // The For text starts at the coin's right edge, and the price follows after the For
            // label's min width.
            forLabel.setPosition(coin.getRight(), (group.getHeight() - forLabel.getHeight()) * 0.5f);
            group.addActor(forLabel);

            // The rouble sign in the store price is swapped for a text suffix before display.
            Label price = new Label(product.optString("price").replaceAll("₽", " руб."), game.getAppController().getWhiteLabelAlt());
            price.setFontScale(game.getSkin().scale * 0.2f);
            price.setAlignment(Align.left);
            price.setPosition(coin.getRight() + forLabel.getMinWidth(), (group.getHeight() - price.getHeight()) * 0.5f);
            group.addActor(price);

            // The coin count is taken from the product title by dropping every non-digit, so a
            // title of 1000 Coins gives 1000, then shown through formatThousands. A title with no
            // digits makes parseInt throw, and the digits must fit in an int.
            Label coins = new Label(game.formatThousands(String.valueOf(Integer.parseInt(product.optString("title").replaceAll("[\\D]", "")))), game.getAppController().getWhiteLabelAlt());
            coins.setFontScale(game.getSkin().scale * 0.2f);
            coins.setWidth((game.getAppController().getScreenWidth()*0.4f) - coinSize);
            coins.setPosition(0, (group.getHeight() - coins.getHeight()) * 0.5f);
            coins.setAlignment(Align.right);
            group.addActor(coins);

            Image delimiter = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
            delimiter.setWidth(group.getWidth());
            delimiter.setPosition(0, 0);
            group.addActor(delimiter);
            // No separator is drawn under the last row.
            if (i == purchases.length() - 1) delimiter.setVisible(false);

            // Rows are named by productId, the same id passed to purchase.
            group.setName(product.optString("productId"));
            group.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (game.getSoundPlayer().soundEnabled) game.getSoundPlayer().clickSound.play();
                    game.getDialogs().purchase(product.optString("productId"));
                }
            });
            // The capture listener sees the touch before the click listener, and returning true
            // keeps touch up coming so the highlight is cleared.
            group.addCaptureListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    background.setVisible(true);
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    background.setVisible(false);
                }
            });

            listTable.add(group);
            listTable.row();
        }
        return listPane;
    }

    /**
     * Builds the rouble layout: each row has the google-play-button purchase button at the right
     * and a robo-button to its left that opens the product's payment link. It uses the same shared
     * pane handling as buildPurchaseList. links must be non-null, and both callers check that
     * before calling.
     */
    private ScrollPane buildPaymentList(float width, float height, final JSONArray purchases) {
        listPane.remove();
        listTable.clear();
        listPane.setSize(width, height - game.getAppController().getTopPanelY());
        listPane.setPosition(0, game.getAppController().getBottomBarY());
        listTable.setSize(listPane.getWidth(), listPane.getHeight());
        listTable.top();
        // Rows are 8% of the screen height on every device, since both branches give the same
        // value.
        float cellHeight = game.getAppController().getScreenHeight() * 0.08f;
        if (game.getDialogs().isTablet()) {
            cellHeight = game.getAppController().getScreenHeight() * 0.08f;
        }
        for (int i = 0; i < purchases.length(); i++) {
            final JSONObject product = purchases.optJSONObject(i);
            Group group = new Group();
            group.setSize(width, cellHeight);
            final Image background = new Image(game.getAppController().getBackgroundDrawable());
            background.setSize(width, cellHeight);
            background.setVisible(false);
            group.addActor(background);

            Group googleGroup = new Group();
            // The first button spans 20% of the screen width and ends 2% short of the row's right
            // edge: a width of 1080 gives x = 1058.4 - 216 = 842.4.
            googleGroup.setBounds(width * 0.98f - game.getAppController().getScreenWidth() * 0.2f, 0f, game.getAppController().getScreenWidth() * 0.2f, cellHeight);
            Image buttonBack = new Image(game.getAppController().getUiAtlas().findRegion("button"));
            buttonBack.setSize(googleGroup.getWidth(), cellHeight * 0.6f);
            buttonBack.setY((googleGroup.getHeight() - buttonBack.getHeight()) * 0.5f);
            googleGroup.addActor(buttonBack);
            Image googleButton = new Image(game.getAppController().getUiAtlas().findRegion("google-play-button"));
            // Button art is scaled to 90% of the button back's height with its width kept to the
            // region's aspect ratio, then centred in its group.
            googleButton.setSize(buttonBack.getHeight() * 0.9f * googleButton.getWidth() / googleButton.getHeight(), buttonBack.getHeight() * 0.9f);
            googleButton.setPosition((googleGroup.getWidth() - googleButton.getWidth()) * 0.5f, (googleGroup.getHeight() - googleButton.getHeight()) * 0.5f);
            googleGroup.addActor(googleButton);
            googleGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (game.getSoundPlayer().soundEnabled) game.getSoundPlayer().clickSound.play();
                    game.getDialogs().purchase(product.optString("productId"));
                }
            });
            group.addActor(googleGroup);

            Group roboGroup = new Group();
            // The second button has the same size and sits one button width plus a 2% gap further
            // left; continuing the example, 842.4 - 216 - 21.6 = 604.8.
            roboGroup.setBounds(googleGroup.getX() - googleGroup.getWidth() - width * 0.02f, 0f, googleGroup.getWidth(), googleGroup.getHeight());
            Image buttonBack2 = new Image(game.getAppController().getUiAtlas().findRegion("button"));
            buttonBack2.setSize(buttonBack.getWidth(), buttonBack.getHeight());
            buttonBack2.setY((roboGroup.getHeight() - buttonBack2.getHeight()) * 0.5f);
            roboGroup.addActor(buttonBack2);
            Image roboButton = new Image(game.getAppController().getUiAtlas().findRegion("robo-button"));
            roboButton.setSize(buttonBack2.getHeight() * 0.9f * roboButton.getWidth() / roboButton.getHeight(), buttonBack2.getHeight() * 0.9f);
            roboButton.setPosition((roboGroup.getWidth() - roboButton.getWidth()) * 0.5f, (roboGroup.getHeight() - roboButton.getHeight()) * 0.5f);
            roboGroup.addActor(roboButton);

            // Find the payment link whose quantity matches this product's coin amount
            final int quantity = Integer.parseInt(product.optString("title").replaceAll("[\\D]", ""));
            // Stays empty when no link matches, which sends touches to the error toast; if several
            // links share the quantity, the last one wins.
            String link = "";
            for (int j = 0; j < links.length(); j++) {
                JSONObject item = links.optJSONObject(j);
                if (item.optInt("quantity") == quantity) link = item.optString("link");

            }
            // Effectively final copy, so the anonymous listener can capture it.
            final String finalLink = link;
            roboGroup.addCaptureListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Acts on touch down rather than on click, and returns true to claim the
                    // touch.
                    if (!finalLink.isEmpty()) {
                        if (game.getSoundPlayer().soundEnabled) game.getSoundPlayer().clickSound.play();
                        game.getDialogs().openUrl(finalLink);
                    } else {
                        game.getDialogs().showToast(game.getLocalizer().translate("Error system"), false);
                    }
                    return true;
                }
            });
            group.addActor(roboGroup);

            Image coin = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
            float coinSize = cellHeight * 0.8f;
            coin.setSize(coinSize, coinSize);
            // Here the coin ends at 30% of the screen width, which leaves room for the two buttons
            // on the right.
            coin.setPosition((game.getAppController().getScreenWidth() * 0.3f) - coinSize, coinSize * 0.125f);
            group.addActor(coin);

            ScaledLabel price = new ScaledLabel(product.optString("price").replaceAll("₽", " руб."), game.getAppController().getWhiteLabelAlt(), 0.16f, Touchable.disabled, width * 0.25f, cellHeight, Align.left, coin.getRight(), 0);
            group.addActor(price);

            // The coin count comes from the title digits exactly as in buildPurchaseList, with the
            // same need for at least one digit that fits in an int.
            ScaledLabel coins = new ScaledLabel(game.formatThousands(String.valueOf(Integer.parseInt(product.optString("title").replaceAll("[\\D]", "")))), game.getAppController().getWhiteLabelAlt(), 0.16f, Touchable.disabled, (game.getAppController().getScreenWidth() * 0.3f) - coinSize, cellHeight, Align.right, 0, 0);
            group.addActor(coins);

            Image delimiter = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
            delimiter.setWidth(group.getWidth());
            delimiter.setPosition(0, 0);
            group.addActor(delimiter);
            if (i == purchases.length() - 1) delimiter.setVisible(false);

            // Rows here are named by the product's id field, while the purchase button uses
            // productId.
            group.setName(product.optString("id"));

            listTable.add(group);
            listTable.row();
        }
        return listPane;
    }

    /**
     * Marks links as loaded even for a null array, so showProducts and resize each check links for
     * null separately.
     */
    public void setLinks(JSONArray array) {
        linksLoaded = true;
        links = array;
    }

    @SneakyThrows
    public void showProducts(JSONArray products) {
        loadingLabel.setVisible(false);
        this.products = products;
        // Currency is read from the first product only; an empty list leaves rubCurrency as it was
        // and builds a list with no rows.
        if (products.length() > 0) {
            rubCurrency = "RUB".equals(products.getJSONObject(0).optString("price_currency_code"));
        }
        // Rouble prices with known payment links get the second payment button
        if (linksLoaded && links != null && rubCurrency) {
            game.overlayStage.addActor(buildPaymentList(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight(), products));
        } else {
            game.overlayStage.addActor(buildPurchaseList(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight(), products));
        }
        // Continuous rendering is off, so the new list is drawn only after this request.
        Gdx.graphics.requestRendering();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        game.overlayStage.act(Gdx.graphics.getDeltaTime());
        game.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        game.overlayStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        game.getAppController().getTopPanel().relayout(width, game.getAppController().getBottomBar().getHeight()*2, height);
        loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f, (height - loadingLabel.getMinHeight()) * 0.5f);
        // Rebuilds the layout chosen by the same flags, sized to the new dimensions; with no
        // products yet, or after hide, nothing is built. In the rouble branch a null links array
        // also builds nothing, while showProducts in that case builds the purchase list.
        if (linksLoaded && rubCurrency) {
            if (links != null && products != null) {
                game.overlayStage.addActor(buildPaymentList(width, height, products));
            }
        } else {
            if (products != null)
                game.overlayStage.addActor(buildPurchaseList(width, height, products));
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Re-adds the shared background and its overlay and pins them to z-index 0 and 1, so they
        // stay under everything else on the stage.
        game.getAppController().getBackground().remove();
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.getAppController().getBackground().setZIndex(0);
        game.getAppController().getBackgroundOverlay().remove();
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void hide() {
        // Resets the return target to the menu screen and clears products, so a later resize
        // builds nothing. It then disposes the overlay stage, which show recreates on the next
        // visit.
        previousScreen = game.menuScreen;
        game.getDialogs().update();
        products = null;
        game.overlayStage.clear();
        game.overlayStage.dispose();
    }

    @Override
    public void dispose() {

    }

    public void markDismissed() {
        // Set here and cleared again when back or escape leaves the screen.
        dismissed = true;
    }

    public void markConfirmed() {
        confirmed = true;
    }
}
