/*
 * Shows a scrollable list of credit packages on the shared overlay stage. Some packages are bought
 * with coins and others are granted for watching a rewarded video. show() builds the stage,
 * background, bars, a loading label and the scroll pane. It then either requests prices, handled
 * by pricesListener, or fills the list from cached pointsPrices. Priced rows ask for confirmation
 * and send buy_points. Video rows send get_validate_rw, and validateListener answers by opening
 * the video or showing how long to wait, measured against server time. loadingLabel, table and
 * scrollPane are created in show(), so resize and populateItems depend on it having run.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.utils.PokerBottomBar;

import app.ui2.ConfirmCallback;
import app.ui2.OptionRow;
import app.net.MessageHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FreeCreditsScreen implements Screen {
    MainGame game;
    ScrollPane scrollPane;
    Table table;
    Label loadingLabel;
    /**
     * Set in show() from the portrait width and scaled by 0.85 when chip stacks are built for each
     * row.
     */
    float itemWidth;
    public boolean exiting = false;
    /**
     * When set before show(), the bottom bar is not added; the back key handler clears it along
     * with exiting.
     */
    public boolean menuDisabled = false;
    TextureRegionDrawable chipIcon, coinIcon, shopIcon, delimiterIcon;
    /**
     * Holds the id of the last video-priced entry populateItems met; that id is what a rewarded
     * video is opened for.
     */
    private String selectedItemId = "";
    public Screen previousScreen;

    /**
     * Requires the application listener to be a MainGame; atlas regions are looked up once here
     * and shared by every row.
     */
    public FreeCreditsScreen() {
        game = ((MainGame) Gdx.app.getApplicationListener());
        previousScreen = game.menuScreen;

        chipIcon = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("icon_chip"));
        coinIcon = new TextureRegionDrawable(game.getAppController().getGameAtlas().findRegion("coin"));
        shopIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_shop"));
        delimiterIcon = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        timer = new Timer();
    }

    /**
     * The pane starts at the bottom bar's Y with height screenHeight minus topPanelY, scrolls only
     * vertically, and the table is aligned to the top so rows stack downward.
     */
    void buildLayout() {
        table = new Table();


        scrollPane = new ScrollPane(table);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, game.getAppController().getBottomBarY(), game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight() - game.getAppController().getTopPanelY());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();

    }

    //MessageHandler listeners
    MessageHandler pricesListener = new MessageHandler() {

        @Override
        public void handle(String messageId, JSONObject data) {
            // Stores the reply on the shared connection so later visits find pointsPrices non-null
            // and populate without asking again.
            game.getConnection().pointsPrices = data.optJSONArray("ids");
            populateItems();
        }
    };

    public Timer timer;
    MessageHandler validateListener = new MessageHandler() {

        @Override
        public void handle(String messageId, JSONObject data) {
            String time = data.optString("time", "");
            // Integer division by 100, the same scale used for displayed quantities: a count of
            // 250 gives 2, and anything under 100 gives 0.
            int count = data.optInt("count") / 100;
            // A missing time, or the literal string "null", together with a zero count means a
            // video may be watched now; anything else shows a wait or limit message.
            if ((time.isEmpty() || time.equals("null")) && count == 0) {
                game.getDialogs().showRewardedVideo(selectedItemId);
            }
            else {
                showRewardTimer(time, count);
            }
        }
    };

    /**
     * timeLeft is in seconds; anything under 60, negatives included, gets the less-than-a-minute
     * text. Example: 7500 gives 2 hours, then (7500 - 7200) / 60 = 5 minutes.
     */
    String formatTimeLeft(long timeLeft) {
        String timeStr = "";
        int timeMinutes;

        long lessMinute = 60;
        if (timeLeft < lessMinute) {
            timeStr += game.getLocalizer().translate("Next free credits less minute");
        }
        else {
            int timeHours = (int) (timeLeft / (60 * 60));
            timeMinutes = (int) ((timeLeft - 60 * 60 * timeHours) / 60);
            timeStr += game.getLocalizer().translate("Next free credits") + timeHours
                    + game.getLocalizer().translate("h") + timeMinutes + game.getLocalizer().translate("m");
        }

        return timeStr;
    }

    /**
     * Hides the loading label, then adds one row per price entry in order. Entries with price
     * above 0 are coin purchases; the rest are video rewards. Labels show quantity divided by 100
     * with thousands separators, while chip stacks get the raw quantity.
     */
    void populateItems() {
        loadingLabel.setVisible(false);
        OptionRow addedRow = null;
        for (int i = 0; i < game.getConnection().pointsPrices.length(); i++) {
            if(game.getConnection().pointsPrices.optJSONObject(i).optLong("price") > 0L) {
                final String str = game.formatThousands(String.valueOf(game.getConnection().pointsPrices.optJSONObject(i).optLong("quantity") / 100));
                OptionRow row = new OptionRow(str,
                        game.createChipStack(game.getConnection().pointsPrices.optJSONObject(i).optLong("quantity"), itemWidth * 0.85f),
                        game.formatThousands(String.valueOf(game.getConnection().pointsPrices.optJSONObject(i).optLong("price"))),
                        coinIcon, shopIcon, delimiterIcon, false);
                addedRow = row;
                table.add(row);
                // The index is captured so onConfirm re-reads the entry from pointsPrices at click
                // time to get its id.
                final int id = i;
                row.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        game.getDialogs().showConfirm(new ConfirmCallback() {

                            @Override
                            public void onConfirm() {
                                try {
                                    JSONObject jo = new JSONObject();
                                    jo.put("id", game.getConnection().pointsPrices.optJSONObject(id).optString("id"));
                                    game.getConnection().send("buy_points", jo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, String.format(game.getLocalizer().translate("Buy credits"), str), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                    }
                });
                table.row();
            }
            else {
                OptionRow row = new OptionRow(game.formatThousands(String.valueOf(game.getConnection().pointsPrices.optJSONObject(i).optLong("quantity") / 100)),
                        game.createChipStack(game.getConnection().pointsPrices.optJSONObject(i).optLong("quantity"), itemWidth * 0.85f),
                        game.getLocalizer().translate("For video"), coinIcon,
                        new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("video_icon")),
                        delimiterIcon, true);
                addedRow = row;
                // Overwritten for each video entry, so with several only the last id is kept.
                selectedItemId = game.getConnection().pointsPrices.optJSONObject(i).optString("id");
                row.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        // Only asks the server whether a video is allowed; the reply is routed to
                        // validateListener, registered in show().
                        game.getConnection().sendCommand("get_validate_rw");
                    }
                });
                table.add(row);
                table.row();
            }
        }
        // addedRow stays null when the list is empty or every entry was skipped, so nothing is
        // hidden.
        if (addedRow != null) {
            addedRow.hideBackground();
        }
    }

    /**
     * Fits the pane between the bottom of the screen and the top panel and resizes each row to the
     * new width; every table child is cast to OptionRow.
     */
    void resizeItems(float width, float height) {

        scrollPane.setSize(width, height - game.getAppController().getTopPanelY());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();

        Array<Actor> arr = table.getChildren();
        arr.ordered = false;
        for (int i = 0; i < arr.size; i++) {
            OptionRow row = (OptionRow) arr.get(i);
            row.resize(width);
        }
    }

    /**
     * With count above 0 and a time, the message joins the count text and the time left; with
     * count above 0 and no time, only the count text. With count 0, validateListener calls here
     * only when time is present, and just the time left is shown.
     */
    void showRewardTimer(String time, int count) {
        if (count > 0) {
            if(!time.isEmpty() && !time.equals("null")) {
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date futureDate = null;
                try {
                    futureDate = formatter.parse(time);
                    Date curDate = null;
                    curDate = formatter.parse(game.getConnection().serverTime);
                    // Both dates are parsed with the same pattern and zone, so the zone cancels
                    // out. Example: 12:30:00 against server time 10:15:00 gives 8100 seconds,
                    // shown as 2h 15m.
                    long timeLeft = (futureDate.getTime() - curDate.getTime()) / 1000;

                    String timeStr = game.getLocalizer().format("To get free", String.valueOf(count)) + formatTimeLeft(timeLeft);
                    game.getDialogs().showMessage(timeStr, null, false, true, "");
                } catch (Exception e) {
                    // an unparsable time shows no message
                }
            }
            else {
                String timeStr = game.getLocalizer().format("To get free", String.valueOf(count));
                game.getDialogs().showMessage(timeStr, null, false, true, "");
            }
        }
        else {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date futureDate = null;
            try {
                futureDate = formatter.parse(time);
                Date curDate = null;
                curDate = formatter.parse(game.getConnection().serverTime);
                long timeLeft = (futureDate.getTime() - curDate.getTime()) / 1000;

                String timeStr = formatTimeLeft(timeLeft);
                game.getDialogs().showMessage(timeStr, null, false, true, "");
            } catch (Exception e) {
                // an unparsable time shows no message
            }
        }
    }

    @Override
    public void hide() {
        // Disposes the stage created in show() and unregisters the price handler, so a late price
        // reply no longer repopulates this screen.
        previousScreen = game.menuScreen;
        game.overlayStage.dispose();
        game.getConnection().setGdxHandler("points_price", null);
    }

    @Override
    public void pause() {

    }

    @Override
    public void render(float delta) {
        // Continuous rendering is turned off in show(), so frames are drawn only when rendering is
        // requested or input arrives.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        game.overlayStage.act(Gdx.graphics.getDeltaTime());
        game.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The true argument recenters the camera so stage coordinates match the new window size.
        game.overlayStage.getViewport().update(width, height, true);

        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        game.getAppController().getTopPanel().relayout(width, game.getAppController().getBottomBar().getHeight() * 2, height);

        // Recenters the loading label using its minimum size, as in show().
        loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f, (height - loadingLabel.getMinHeight()) * 0.5f);

        resizeItems(width, height);
    }

    @Override
    public void resume() {
        // Each actor is removed and re-added so it belongs to the current overlay stage, then
        // placed at z-index 0 and 1 beneath the other actors.
        game.getAppController().getBackground().remove();
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.getAppController().getBackground().setZIndex(0);
        game.getAppController().getBackgroundOverlay().remove();
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void show() {
        // Registers this screen with the game before the stage is built.
        game.enterScreen = this;
        game.pushScreen(this);

        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();

        // A fresh stage is created on every show(), because hide() disposes the previous one.
        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // BACK or key code 111 both leave: exitApp is called, then goBack with this
                // screen, and both flags are reset for the next visit.
                if (keyCode == Input.Keys.BACK || keyCode == 111) {
                    game.exitApp();
                    game.goBack(FreeCreditsScreen.this);
                    exiting = false;
                    menuDisabled = false;
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // On phones the width equals the item height, 12% of portrait width; tablets use 8%. Both
        // are then halved: a portrait width of 1000 gives 60 on a phone and 40 on a tablet.
        float itemHeight = game.getAppController().getPortraitWidth() * 0.12f;
        itemWidth = game.getDialogs().isTablet()? game.getAppController().getPortraitWidth() * 0.08f : itemHeight;
        itemWidth *= 0.5f;


        game.overlayStage.addActor(game.getAppController().getBackground());
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        if (!menuDisabled) {
            game.getAppController().getBottomBar().selectTab(PokerBottomBar.Tab.MENU);
            game.overlayStage.addActor(game.getAppController().getBottomBar());
        }
        game.getAppController().getTopPanel().showActiveSubscription();
        game.getAppController().getTopPanel().showChips();
        game.overlayStage.addActor(game.getAppController().getTopPanel());

        loadingLabel = new Label(game.getLocalizer().translate("Loading"), game.getAppController().getWhiteLabelAlt());
        loadingLabel.setFontScale(game.getSkin().scale * 0.2f);
        loadingLabel.setPosition((game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f, (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
        game.overlayStage.addActor(loadingLabel);
        loadingLabel.setVisible(true);

        buildLayout();
        // The scroll pane is added after the background and bars, so it draws above them.
        game.overlayStage.addActor(scrollPane);

        game.getConnection().setGdxHandler("validate_rw", validateListener);
        // Prices are requested only for authorized users with no cached list; otherwise, with no
        // cache, the loading label stays visible and the list stays empty.
        if(game.getConnection().pointsPrices == null && game.getConnection().userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED)) {
            game.getConnection().setGdxHandler("points_price", pricesListener);
            game.getConnection().sendCommand("get_points_price");
        }
        else if (game.getConnection().pointsPrices != null) {
            populateItems();
        }

        // Added last so it sits above every other actor on the stage.
        game.overlayStage.addActor(game.layoutListener);

    }

    @Override
    public void dispose() {

    }

    public void setExiting() {
        exiting = true;
    }

    public void disableMenu() {
        menuDisabled = true;
    }
}
