package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.ui2.ScaledLabel;

import com.pelmelin.MainGame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modal panel for choosing a stack size between minChips and maxChips. OK buys in when the balance
 * covers the choice, and otherwise opens the points shop.
 */
public class DimOverlay extends Group {
    Group cancelButton;
    ScaledLabel cancelLabel;
    Group chipsField;
    Group content;
    MainGame game;
    ScaledLabel hintLabel;
    ScaledLabel infoLabel;
    boolean isBuyIn;
    long maxChips;
    long minChips;
    Group okButton;
    ScaledLabel okLabel;
    Image panelBackground;
    ScaledLabel amountLabel;
    ScaledLabel stackLabel;
    Image sliderHandle;
    Image separatorHoriz;
    Image separatorVert;
    Image sliderTrack;
    long selectedChips;

    /**
     * Stretches over the given screen size and re-centres the panel.
     */
    public void layout(float f, float f2) {
        setBounds(0.0f, 0.0f, f, f2);
        this.content.setPosition((f - this.content.getWidth()) * 0.5f, (f2 - this.content.getHeight()) * 0.5f);
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so it never fails. The return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * Moves the handle with the pointer and maps its position to a chip count.
     */
    class HandleDragListener extends InputListener {
        HandleDragListener() {
        }

        @Override
        public boolean touchDown(InputEvent inputEvent, float f, float f2, int i, int i2) {
            // Returning true claims the touch, so touchDragged events are delivered afterwards.
            return true;
        }

        @Override
        public void touchDragged(InputEvent inputEvent, float f, float f2, int i) {
            // Uses the raw pointer X rather than the event coordinates, and shifts the track
            // bounds into the same space by adding content X. The inner band runs from track left
            // + half a handle to track right − half a handle.
            if (Gdx.input.getX() > (DimOverlay.this.sliderTrack.getX() + DimOverlay.this.content.getX()) + (DimOverlay.this.sliderHandle.getWidth() * 0.5f) && Gdx.input.getX() < (DimOverlay.this.sliderTrack.getRight() + DimOverlay.this.content.getX()) - DimOverlay.this.sliderHandle.getWidth() + (DimOverlay.this.sliderHandle.getWidth() * 0.5f)) {
                DimOverlay.this.sliderHandle.setPosition((Gdx.input.getX() - DimOverlay.this.content.getX()) - DimOverlay.this.sliderTrack.getX(), DimOverlay.this.sliderHandle.getY());
                DimOverlay dimOverlay = DimOverlay.this;
                long j = dimOverlay.minChips;
                // Linear map over the handle's travel (track width − handle width). Example: min
                // 1000, max 5000, travel 400 and pointer 100 px into the band give 1000 + 4000 ×
                // 100 / 400 = 2000. The maths is done in float, so chip counts above about 16.7
                // million lose precision.
                dimOverlay.selectedChips = (long) (((float) j) + ((((float) (dimOverlay.maxChips - j)) * (((Gdx.input.getX() - (DimOverlay.this.sliderHandle.getWidth() * 0.5f)) - DimOverlay.this.content.getX()) - DimOverlay.this.sliderTrack.getX())) / (DimOverlay.this.sliderTrack.getWidth() - DimOverlay.this.sliderHandle.getWidth())));
            } else if (Gdx.input.getX() <= (DimOverlay.this.sliderTrack.getX() + DimOverlay.this.content.getX()) + (DimOverlay.this.sliderHandle.getWidth() * 0.5f)) {
                DimOverlay dimOverlay2 = DimOverlay.this;
                dimOverlay2.sliderHandle.setPosition(dimOverlay2.sliderTrack.getX(), DimOverlay.this.sliderHandle.getY());
                DimOverlay dimOverlay3 = DimOverlay.this;
                dimOverlay3.selectedChips = dimOverlay3.minChips;
            } else {
                DimOverlay dimOverlay4 = DimOverlay.this;
                dimOverlay4.sliderHandle.setPosition(dimOverlay4.sliderTrack.getRight() - DimOverlay.this.sliderHandle.getWidth(), DimOverlay.this.sliderHandle.getY());
                DimOverlay dimOverlay5 = DimOverlay.this;
                dimOverlay5.selectedChips = dimOverlay5.maxChips;
            }
            DimOverlay dimOverlay6 = DimOverlay.this;
            // Rounds down to a multiple of 100, e.g. 2345 becomes 2300.
            dimOverlay6.selectedChips = (dimOverlay6.selectedChips / 100) * 100;
            DimOverlay dimOverlay7 = DimOverlay.this;
            dimOverlay7.amountLabel.setText(dimOverlay7.game.formatCoins(dimOverlay7.selectedChips));
            DimOverlay dimOverlay8 = DimOverlay.this;
            // Compared with the live balance on every drag, so the button flips between OK and Add
            // as the handle crosses it.
            if (dimOverlay8.selectedChips <= dimOverlay8.game.getConnection().points) {
                DimOverlay.this.okLabel.setText(DimOverlay.this.game.getLocalizer().translate("OK"));
                DimOverlay.this.isBuyIn = true;
                return;
            }
            DimOverlay.this.okLabel.setText(DimOverlay.this.game.getLocalizer().translate("Add"));
            DimOverlay.this.isBuyIn = false;
        }
    }

    /**
     * j is the minimum stack and j2 the maximum.
     */
    public DimOverlay(long j, long j2) {
        this.minChips = j;
        this.maxChips = j2;
        // Holds the minimum only until the default is chosen further down. The first OK/Add check
        // uses this value.
        this.selectedChips = j;
        MainGame mainGame = (MainGame) Gdx.app.getApplicationListener();
        this.game = mainGame;
        setBounds(0.0f, 0.0f, mainGame.getAppController().getScreenWidth(), this.game.getAppController().getScreenHeight());
        Group group = new Group();
        this.content = group;
        group.setSize(this.game.getAppController().getPortraitWidth() * 0.8f, this.game.getAppController().getPortraitWidth() * 0.6f);
        this.content.setPosition((this.game.getAppController().getScreenWidth() - this.content.getWidth()) * 0.5f, (this.game.getAppController().getScreenHeight() - this.content.getHeight()) * 0.5f);
        addActor(this.content);
        Image image = new Image(this.game.getAppController().getUiAtlas().createPatch("panel9slice"));
        this.panelBackground = image;
        image.setBounds(0.0f, 0.0f, this.content.getWidth(), this.content.getHeight());
        this.content.addActor(this.panelBackground);
        Image image2 = new Image(this.game.getAppController().getGameAtlas().findRegion("btn_game_separator_horiz"));
        this.separatorHoriz = image2;
        image2.setColor(Color.GRAY);
        this.separatorHoriz.setBounds(32.0f, this.content.getHeight() * 0.3f, this.content.getWidth() - 64.0f, 2.0f);
        this.content.addActor(this.separatorHoriz);
        Image image3 = new Image(this.game.getAppController().getGameAtlas().findRegion("btn_game_separator_vert"));
        this.separatorVert = image3;
        image3.setColor(Color.GRAY);
        this.separatorVert.setBounds((this.content.getWidth() * 0.5f) - 1.0f, 32.0f, 2.0f, (this.content.getHeight() * 0.3f) - 32.0f);
        this.content.addActor(this.separatorVert);
        this.isBuyIn = true;
        Group group2 = new Group();
        this.okButton = group2;
        group2.setBounds(this.content.getWidth() * 0.5f, 32.0f, (this.content.getWidth() * 0.5f) - 32.0f, (this.content.getHeight() * 0.3f) - 32.0f);
        this.okButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent inputEvent, float f, float f2) {
                if (DimOverlay.this.game.getSoundPlayer().soundEnabled) {
                    DimOverlay.this.game.getSoundPlayer().clickSound.play();
                }
                DimOverlay dimOverlay = DimOverlay.this;
                // isBuyIn picks the action: send the buy-in, or leave for the shop to add funds.
                if (dimOverlay.isBuyIn) {
                    try {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("chips", DimOverlay.this.selectedChips);
                        DimOverlay.this.game.getConnection().send("buyin", jSONObject);
                        DimOverlay.this.remove();
                    } catch (JSONException e) {
                        // JSONException is checked. It is rethrown unwrapped because clicked
                        // cannot declare it.
                        throw sneakyThrow(e);
                    }
                } else {
                    // Shop content is refreshed and open dialogs are closed before the screen
                    // switch.
                    dimOverlay.game.pointsShopScreen.disableMenu();
                    DimOverlay.this.game.getDialogs().setInGame(false);
                    DimOverlay.this.game.getDialogs().onLeftTable();
                    DimOverlay.this.game.setScreen(DimOverlay.this.game.pointsShopScreen);
                }
            }
        });
        this.content.addActor(this.okButton);
        this.okLabel = new ScaledLabel(this.game.getLocalizer().translate("OK"), this.game.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, this.okButton.getWidth(), this.okButton.getHeight(), 1, 0.0f, 0.0f);
        if (this.selectedChips > this.game.getConnection().points) {
            this.okLabel.setText(this.game.getLocalizer().translate("Add"));
            this.isBuyIn = false;
        }
        this.okButton.addActor(this.okLabel);
        Group group3 = new Group();
        this.cancelButton = group3;
        group3.setBounds(32.0f, 32.0f, (this.content.getWidth() * 0.5f) - 32.0f, (this.content.getHeight() * 0.3f) - 32.0f);
        this.cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent inputEvent, float f, float f2) {
                if (DimOverlay.this.game.getSoundPlayer().soundEnabled) {
                    DimOverlay.this.game.getSoundPlayer().clickSound.play();
                }
                // Cancel sends surrender and closes the overlay, rather than only dismissing it.
                DimOverlay.this.game.getConnection().sendCommand("surrender");
                DimOverlay.this.remove();
            }
        });
        this.content.addActor(this.cancelButton);
        this.cancelLabel = new ScaledLabel(this.game.getLocalizer().translate("Cancel"), this.game.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, this.cancelButton.getWidth(), this.cancelButton.getHeight(), 1, 0.0f, 0.0f);
        this.cancelButton.addActor(this.cancelLabel);
        this.infoLabel = new ScaledLabel(this.game.getLocalizer().translate("You have") + " ", this.game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, this.content.getWidth() * 0.6f, this.content.getHeight() * 0.1f, 8, this.content.getWidth() * 0.2f, (this.content.getHeight() * 0.85f) - 32.0f);
        this.content.addActor(this.infoLabel);
        // Built from the balance at construction. Later balance changes do not update the chip
        // stack or stackLabel.
        this.chipsField = this.game.createChipStack(this.game.getConnection().points, this.content.getHeight() * 0.085f);
        this.chipsField.setPosition((this.content.getWidth() * 0.8f) - this.chipsField.getWidth(), this.infoLabel.getY());
        this.content.addActor(this.chipsField);
        this.stackLabel = new ScaledLabel(this.game.formatCoins(this.game.getConnection().points), this.game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, (this.content.getWidth() * 0.6f) - (this.chipsField.getWidth() * 1.15f), this.content.getHeight() * 0.1f, 16, this.content.getWidth() * 0.2f, (this.content.getHeight() * 0.85f) - 32.0f);
        this.content.addActor(this.stackLabel);
        this.hintLabel = new ScaledLabel(this.game.getLocalizer().translate("Select the size of the stack"), this.game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, this.content.getWidth() * 0.6f, this.content.getHeight() * 0.15f, 1, this.content.getWidth() * 0.2f, this.infoLabel.getY() - (this.content.getHeight() * 0.12f));
        this.content.addActor(this.hintLabel);
        this.amountLabel = new ScaledLabel(this.game.formatCoins(this.selectedChips), this.game.getAppController().getYellowLabel(), 0.2f, Touchable.disabled, this.content.getWidth(), this.content.getHeight() * 0.15f, 1, 0.0f, (this.content.getHeight() * 0.6f) - 32.0f);
        this.content.addActor(this.amountLabel);
        Image image4 = new Image(this.game.getAppController().getUiAtlas().findRegion("raiser_bar_h"));
        this.sliderTrack = image4;
        image4.setBounds(this.content.getWidth() * 0.1f, this.content.getHeight() * 0.35f, this.content.getWidth() * 0.8f, this.content.getHeight() * 0.25f);
        this.content.addActor(this.sliderTrack);
        Image image5 = new Image(this.game.getAppController().getUiAtlas().findRegion("raiser_handle_h"));
        this.sliderHandle = image5;
        // Square handle whose side equals the track height.
        image5.setBounds(this.sliderTrack.getX(), this.sliderTrack.getY(), this.sliderTrack.getHeight(), this.sliderTrack.getHeight());
        // Default stack is three times the minimum capped at the maximum, or the whole balance if
        // that is smaller
        long j3 = Math.min(3 * j, j2);
        this.selectedChips = j3;
        // The balance replaces the default only when it is at least the minimum. Example: min 1000
        // and balance 2500 give 2500, while balance 500 keeps 3000.
        if (this.game.getConnection().points >= j && this.game.getConnection().points < j3) {
            this.selectedChips = this.game.getConnection().points;
        }
        // Positioned from the unrounded value. Example: min 1000, max 5000, selected 3000, track
        // 400 and handle 40 give 2000 × 360 / 4000 + 20 = 200. If max equals min, the float
        // division gives a non-finite X instead of throwing.
        this.sliderHandle.setX((((float) (this.selectedChips - j)) * (this.sliderTrack.getWidth() - this.sliderHandle.getWidth())) / ((float) (j2 - j)) + (this.sliderHandle.getWidth() * 0.5f));
        long j4 = (this.selectedChips / 100) * 100;
        this.selectedChips = j4;
        this.amountLabel.setText(this.game.formatCoins(j4));
        // Repeated because selectedChips changed after the earlier check.
        if (this.selectedChips <= this.game.getConnection().points) {
            this.okLabel.setText(this.game.getLocalizer().translate("OK"));
            this.isBuyIn = true;
        } else {
            this.okLabel.setText(this.game.getLocalizer().translate("Add"));
            this.isBuyIn = false;
        }
        this.sliderHandle.addCaptureListener(new HandleDragListener());
        this.content.addActor(this.sliderHandle);
    }
}
