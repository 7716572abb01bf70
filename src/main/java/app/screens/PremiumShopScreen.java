/*
 * Shows premium-subscription offers as a vertical list of rows, each with a day count, a crown
 * icon and a coin price, and sends a buy_prem command with the chosen offer's id. show builds a
 * fresh overlay stage holding the shared background, bottom bar and top panel. It then fills the
 * list from the price array cached on the connection or, when none is cached yet, requests it with
 * get_prem_price and fills the list when the prem_price reply arrives. populateItems and the click
 * handlers all read that cached array, so its order and length decide the rows, and hide clears
 * and disposes the stage that show created.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;

import app.net.MessageHandler;

import app.ui2.ConfirmCallback;
import app.ui2.OptionRow;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * نمایش پنل خرید پلن‌های پرمیوم.
 */
public class PremiumShopScreen implements Screen {

    MainGame game;
    TextureRegionDrawable coinIcon;
    TextureRegionDrawable crownIcon;
    TextureRegionDrawable shopButtonIcon;
    TextureRegionDrawable delimiterIcon;
    Label loadingLabel;

    ScrollPane scrollPane;
    Table itemTable;

    /**
     * Reply handler for prem_price: it caches the reply's ids array on the connection, where later
     * shows and the click handlers read it, then builds the rows.
     */
    MessageHandler responseListener = new MessageHandler() {
        @Override
        public void handle(String cmd, JSONObject message) {
            game.getConnection().premiumPrices = message.optJSONArray("ids");
            populateItems();
        }
    };

    /**
     * Looks up the four icon regions once, and every row built by populateItems shares these
     * drawables.
     */
    public PremiumShopScreen() {
        game = (MainGame)Gdx.app.getApplicationListener();
        crownIcon = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("crown_big"));
        coinIcon = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("coin"));
        shopButtonIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_shop"));
        delimiterIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
    }

    /**
     * The pane scrolls vertically only and starts at the bottom bar's y. Its height is the screen
     * height minus the top panel's y, and the table takes the pane's size and is top-aligned so
     * the rows stack from the top.
     */
    void buildLayout() {
        itemTable = new Table();

        scrollPane = new ScrollPane(itemTable);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, game.getAppController().getBottomBarY(), game.getAppController().getScreenWidth(),
                game.getAppController().getScreenHeight() - game.getAppController().getTopPanelY());

        itemTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        itemTable.top();
    }

    /**
     * Hides the loading text, then adds one row per price entry. Every entry but the last gets a
     * row that asks for confirmation before buying; the last is built after the loop, buys at once
     * when clicked and has its background hidden.
     */
    void populateItems() {
        loadingLabel.setVisible(false);
        for (int i = 0; i < game.getConnection().premiumPrices.length() - 1; i++) {
            final String price = game.formatThousands(String.valueOf(game.getConnection().premiumPrices.optJSONObject(i).optLong("price")));
            final long daysLng = game.getConnection().premiumPrices.optJSONObject(i).optLong("quantity");
            String quantity = game.formatThousands(String.valueOf(daysLng));
            String title = "";
            // Picks the day word by count: 1 takes Day, 2 to 4 take Day2, and 0 or 5 and more take
            // Days. For a quantity of 3 the title is "3 " followed by the Day2 translation.
            if (daysLng == 1) {
                title = quantity + " " + game.getLocalizer().translate("Day");
            } else if (daysLng > 1 && daysLng < 5) {
                title = quantity + " " + game.getLocalizer().translate("Day2");
            } else {
                title = quantity + " " + game.getLocalizer().translate("Days");
            }
            Group crownGroup = new Group();
            Image crown = new Image(crownIcon);
            // The crown's side is 12% of the portrait width, or 8% on tablets, then scaled by 0.8.
            // With a width of 1000 that gives 96, or 64 on a tablet.
            float crownSize = 0.12f * game.getAppController().getPortraitWidth();
            if (game.getDialogs().isTablet()) {
                crownSize = 0.08f * game.getAppController().getPortraitWidth();
            }
            crown.setSize(crownSize * 0.8f, crownSize * 0.8f);
            crownGroup.setSize(crown.getWidth(), crown.getHeight());
            crownGroup.addActor(crown);
            OptionRow chipRow = new OptionRow(title, crownGroup, price, coinIcon, shopButtonIcon, delimiterIcon, false);
            // title is reassigned above and i changes on each pass, so final copies are needed for
            // the anonymous listeners to capture them.
            final String finalTitle = title;
            final int finalI = i;
            chipRow.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.getDialogs().showConfirm(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            // buy
                            try {
                                JSONObject answer = new JSONObject();
                                // The id is read from premiumPrices by index when the user
                                // confirms, not when the row was built.
                                answer.put("id", game.getConnection().premiumPrices.optJSONObject(finalI).optString("id"));
                                game.getConnection().send("buy_prem",answer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        @Override
                        public void onCancel() {
                        }
                    }, String.format(game.getLocalizer().translate("Buy premium"), finalTitle), game.getLocalizer().translate("Yes"),
                            game.getLocalizer().translate("No"), true);

                }
            });
            itemTable.add(chipRow);
            itemTable.row();
        }
        // The last entry repeats the loop's row building for index length - 1.
        final String price = game.formatThousands(String.valueOf(game.getConnection().premiumPrices.optJSONObject(game.getConnection().premiumPrices.length() - 1).optLong("price")));
        final long daysLng = game.getConnection().premiumPrices.optJSONObject(game.getConnection().premiumPrices.length() - 1).optLong("quantity");
        String quantity = game.formatThousands(String.valueOf(daysLng));
        String title = "";
        if (daysLng == 1) {
            title = quantity + " " + game.getLocalizer().translate("Day");
        } else if (daysLng > 1 && daysLng < 5) {
            title = quantity + " " + game.getLocalizer().translate("Day2");
        } else {
            title = quantity + " " + game.getLocalizer().translate("Days");
        }
        Group crownGroup = new Group();
        Image crown = new Image(crownIcon);
        float crownSize = 0.12f * game.getAppController().getPortraitWidth();
        if (game.getDialogs().isTablet()) {
            crownSize = 0.08f * game.getAppController().getPortraitWidth();
        }
        crown.setSize(crownSize * 0.8f, crownSize * 0.8f);
        crownGroup.setSize(crown.getWidth(), crown.getHeight());
        crownGroup.addActor(crown);
        OptionRow chipRow = new OptionRow(title, crownGroup, price, coinIcon, shopButtonIcon, delimiterIcon, false);
        chipRow.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clicking this row sends buy_prem at once, with no confirm dialog.
                try {
                    JSONObject answer = new JSONObject();
                    answer.put("id", game.getConnection().premiumPrices.optJSONObject(game.getConnection().premiumPrices.length() - 1).optString("id"));
                    game.getConnection().send("buy_prem",answer);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        chipRow.hideBackground();
        itemTable.add(chipRow);
        itemTable.row();
    }

    /**
     * Every child is cast to OptionRow, which holds as long as populateItems is the only code
     * adding to itemTable.
     */
    void resizeLayout(float width, float height) {
        scrollPane.setSize(width, height - game.getAppController().getTopPanelY());
        itemTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        itemTable.top();

        Array<Actor> children = itemTable.getChildren();
        children.ordered = false;
        for (int i = 0; i < children.size; i++) {
            ((OptionRow) children.get(i)).resize(width);
        }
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
        // The top panel is laid out with twice the bottom bar's height, and the loading label is
        // re-centred from its minimum size.
        game.overlayStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        game.getAppController().getTopPanel().relayout(width, 2f * game.getAppController().getBottomBar().getHeight(), height);
        loadingLabel.setPosition(0.5f * (width - loadingLabel.getMinWidth()), 0.5f * (height - loadingLabel.getMinHeight()));
        resizeLayout(width, height);
    }

    @Override
    public void pause() {
    }

    /**
     * The background and its overlay are shared actors. They are taken off whatever holds them and
     * re-added here at z-index 0 and 1 so they stay beneath the list and panels.
     */
    @Override
    public void resume() {
        game.getAppController().getBackground().remove();
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.getAppController().getBackground().setZIndex(0);

        game.getAppController().getBackgroundOverlay().remove();
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void dispose() {
    }

    @Override
    public void show() {
        // The stage is built anew on each show and hide disposes it, so each show and hide pair
        // owns one stage. Rendering runs only on request, and requestRendering asks for the first
        // frame.
        game.enterScreen = this;
        game.pushScreen(this);
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.exitApp();
                    game.goBack(PremiumShopScreen.this);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        // Catching BACK keeps the platform from handling the key itself, so the keyDown override
        // above receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        game.overlayStage.addActor(game.getAppController().getBackground());
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());


        game.overlayStage.addActor(game.getAppController().getBottomBar());

        game.getAppController().getTopPanel().showActiveSubscription();
        game.getAppController().getTopPanel().showPremium();
        game.overlayStage.addActor(game.getAppController().getTopPanel());

        loadingLabel = new Label(game.getLocalizer().translate("Loading"), game.getAppController().getWhiteLabelAlt());
        loadingLabel.setFontScale(0.2f * game.getSkin().scale);
        loadingLabel.setPosition(0.5f * (game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()), 0.5f * (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()));
        game.overlayStage.addActor(loadingLabel);
        loadingLabel.setVisible(true);

        buildLayout();
        game.overlayStage.addActor(scrollPane);

        // With no cached prices, the prem_price handler is registered before get_prem_price is
        // sent; otherwise the rows are built right away from the cache.
        if (game.getConnection().premiumPrices == null) {
            game.getConnection().setGdxHandler("prem_price", responseListener);
            game.getConnection().sendCommand("get_prem_price");
        } else {
            populateItems();
        }

        // Added last, so the layout listener sits above every other actor on the stage.
        game.overlayStage.addActor(game.layoutListener);
    }

    @Override
    public void hide() {
        game.overlayStage.clear();
        game.overlayStage.dispose();
    }
}
