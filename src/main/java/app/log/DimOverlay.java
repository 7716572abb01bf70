/*
 * Shows a modal panel for choosing how many chips to bring to a table, between minChips and
 * maxChips. The constructor builds the centred panel, picks a default amount and places the slider
 * handle for it; dragging the handle recomputes selectedChips from the pointer position. Each
 * change rounds the amount down to a multiple of 100 and compares it with the player's balance.
 * That comparison decides whether OK sends a buy-in or, labelled Add, opens the points shop.
 * Cancel sends a surrender command and closes the panel.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import app.ui2.ScaledLabel;

import com.pelmelin.MainGame;

import org.json.JSONException;
import org.json.JSONObject;

public class DimOverlay extends Group {
    Group cancelButton;
    ScaledLabel cancelLabel;
    Group chipsField;
    Group content;
    MainGame game;
    ScaledLabel hintLabel;
    ScaledLabel infoLabel;
    /**
     * True when selectedChips fits within the player's balance; the OK label and this flag are set
     * together.
     */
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
     * The constructor centres the panel for the screen size read at that time, so a new size needs
     * this call to cover it and re-centre.
     */
    public void layout(float width, float height) {
        setBounds(0.0f, 0.0f, width, height);
        this.content.setPosition((width - this.content.getWidth()) * 0.5f, (height - this.content.getHeight()) * 0.5f);
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

    class HandleDragListener extends InputListener {
        HandleDragListener() {
        }

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Returning true claims the touch, so this listener goes on to receive touchDragged
            // for the same pointer.
            return true;
        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            // Middle case: the pointer x, read from Gdx.input rather than the event's local x,
            // lies strictly between the track's left edge plus half a handle and its right edge
            // minus half a handle, both offset by the panel's x.
            if (Gdx.input.getX() > (DimOverlay.this.sliderTrack.getX() + DimOverlay.this.content.getX()) + (DimOverlay.this.sliderHandle.getWidth() * 0.5f) && Gdx.input.getX() < (DimOverlay.this.sliderTrack.getRight() + DimOverlay.this.content.getX()) - DimOverlay.this.sliderHandle.getWidth() + (DimOverlay.this.sliderHandle.getWidth() * 0.5f)) {
                DimOverlay.this.sliderHandle.setPosition((Gdx.input.getX() - DimOverlay.this.content.getX()) - DimOverlay.this.sliderTrack.getX(), DimOverlay.this.sliderHandle.getY());
                // Maps the handle centre's offset along the usable track (track width minus handle
                // width) linearly onto min to max. For example, with min 1000, max 10000, track
                // 400, handle 50 and the pointer 200 past the track's left edge: (200 - 25) / 350
                // = 0.5, giving 5500.
                DimOverlay.this.selectedChips = (long) (((float) DimOverlay.this.minChips) + ((((float) (DimOverlay.this.maxChips - DimOverlay.this.minChips)) * (((Gdx.input.getX() - (DimOverlay.this.sliderHandle.getWidth() * 0.5f)) - DimOverlay.this.content.getX()) - DimOverlay.this.sliderTrack.getX())) / (DimOverlay.this.sliderTrack.getWidth() - DimOverlay.this.sliderHandle.getWidth())));
            } else if (Gdx.input.getX() <= (DimOverlay.this.sliderTrack.getX() + DimOverlay.this.content.getX()) + (DimOverlay.this.sliderHandle.getWidth() * 0.5f)) {
                // At or left of the lower bound, the handle snaps to the track's start and the
                // amount to minChips.
                DimOverlay.this.sliderHandle.setPosition(DimOverlay.this.sliderTrack.getX(), DimOverlay.this.sliderHandle.getY());
                DimOverlay.this.selectedChips = DimOverlay.this.minChips;
            } else {
                // Past the upper bound, the handle sits flush with the track's right end and the
                // amount becomes maxChips.
                DimOverlay.this.sliderHandle.setPosition(DimOverlay.this.sliderTrack.getRight() - DimOverlay.this.sliderHandle.getWidth(), DimOverlay.this.sliderHandle.getY());
                DimOverlay.this.selectedChips = DimOverlay.this.maxChips;
            }
            // Integer division rounds down to a multiple of 100, so 5549 becomes 5500. A maxChips
            // that is not a multiple of 100 is rounded down here too.
            DimOverlay.this.selectedChips = (DimOverlay.this.selectedChips / 100) * 100;
            DimOverlay.this.amountLabel.setText(DimOverlay.this.game.formatCoins(DimOverlay.this.selectedChips));
            // The balance is read from the connection on every drag, so the OK/Add choice follows
            // the latest value.
            if (DimOverlay.this.selectedChips <= DimOverlay.this.game.getConnection().points) {
                DimOverlay.this.okLabel.setText(DimOverlay.this.game.getLocalizer().translate("OK"));
                DimOverlay.this.isBuyIn = true;
                return;
            }
            DimOverlay.this.okLabel.setText(DimOverlay.this.game.getLocalizer().translate("Add"));
            DimOverlay.this.isBuyIn = false;
        }
    }

    /**
     * minChips is the minimum stack and maxChips the maximum.
     */
    public DimOverlay(long minChips, long maxChips) {
        this.minChips = minChips;
        this.maxChips = maxChips;
        // This is a provisional value; the default amount replaces it further down.
        this.selectedChips = minChips;
        this.game = (MainGame) Gdx.app.getApplicationListener();
        setBounds(0.0f, 0.0f, this.game.getAppController().getScreenWidth(), this.game.getAppController().getScreenHeight());
        this.content = new Group();
        // The panel size comes from the portrait width, 80% wide by 60% tall. Children below are
        // placed at fractions of it plus fixed 32-unit margins.
        this.content.setSize(this.game.getAppController().getPortraitWidth() * 0.8f, this.game.getAppController().getPortraitWidth() * 0.6f);
        this.content.setPosition((this.game.getAppController().getScreenWidth() - this.content.getWidth()) * 0.5f, (this.game.getAppController().getScreenHeight() - this.content.getHeight()) * 0.5f);
        addActor(this.content);
        this.panelBackground = new Image(this.game.getAppController().getUiAtlas().createPatch("panel9slice"));
        this.panelBackground.setBounds(0.0f, 0.0f, this.content.getWidth(), this.content.getHeight());
        this.content.addActor(this.panelBackground);
        this.separatorHoriz = new Image(this.game.getAppController().getGameAtlas().findRegion("btn_game_separator_horiz"));
        this.separatorHoriz.setColor(Color.GRAY);
        // A horizontal rule at 30% of the panel height separates the button row below from the
        // slider area above.
        this.separatorHoriz.setBounds(32.0f, this.content.getHeight() * 0.3f, this.content.getWidth() - 64.0f, 2.0f);
        this.content.addActor(this.separatorHoriz);
        this.separatorVert = new Image(this.game.getAppController().getGameAtlas().findRegion("btn_game_separator_vert"));
        this.separatorVert.setColor(Color.GRAY);
        this.separatorVert.setBounds((this.content.getWidth() * 0.5f) - 1.0f, 32.0f, 2.0f, (this.content.getHeight() * 0.3f) - 32.0f);
        this.content.addActor(this.separatorVert);
        this.isBuyIn = true;
        this.okButton = new Group();
        this.okButton.setBounds(this.content.getWidth() * 0.5f, 32.0f, (this.content.getWidth() * 0.5f) - 32.0f, (this.content.getHeight() * 0.3f) - 32.0f);
        this.okButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (DimOverlay.this.game.getSoundPlayer().soundEnabled) {
                    DimOverlay.this.game.getSoundPlayer().clickSound.play();
                }
                // isBuyIn holds the last OK/Add decision, which was made together with the label
                // text.
                if (DimOverlay.this.isBuyIn) {
                    try {
                        JSONObject data = new JSONObject();
                        // The request carries the rounded selectedChips. A JSONException skips the
                        // removal below and is rethrown unchanged.
                        data.put("chips", DimOverlay.this.selectedChips);
                        DimOverlay.this.game.getConnection().send("buyin", data);
                        DimOverlay.this.remove();
                    } catch (JSONException e) {
                        throw sneakyThrow(e);
                    }
                } else {
                    // When the balance is too low, this sends nothing and leaves the overlay in
                    // place. It marks the dialogs as no longer in game and switches to the points
                    // shop.
                    DimOverlay.this.game.pointsShopScreen.disableMenu();
                    DimOverlay.this.game.getDialogs().setInGame(false);
                    DimOverlay.this.game.getDialogs().onLeftTable();
                    DimOverlay.this.game.setScreen(DimOverlay.this.game.pointsShopScreen);
                }
            }
        });
        this.content.addActor(this.okButton);
        this.okLabel = new ScaledLabel(this.game.getLocalizer().translate("OK"), this.game.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, this.okButton.getWidth(), this.okButton.getHeight(), Align.center, 0.0f, 0.0f);
        if (this.selectedChips > this.game.getConnection().points) {
            this.okLabel.setText(this.game.getLocalizer().translate("Add"));
            this.isBuyIn = false;
        }
        this.okButton.addActor(this.okLabel);
        this.cancelButton = new Group();
        this.cancelButton.setBounds(32.0f, 32.0f, (this.content.getWidth() * 0.5f) - 32.0f, (this.content.getHeight() * 0.3f) - 32.0f);
        this.cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (DimOverlay.this.game.getSoundPlayer().soundEnabled) {
                    DimOverlay.this.game.getSoundPlayer().clickSound.play();
                }
                // Cancel sends surrender to the server before removing the overlay.
                DimOverlay.this.game.getConnection().sendCommand("surrender");
                DimOverlay.this.remove();
            }
        });
        this.content.addActor(this.cancelButton);
        this.cancelLabel = new ScaledLabel(this.game.getLocalizer().translate("Cancel"), this.game.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled, this.cancelButton.getWidth(), this.cancelButton.getHeight(), Align.center, 0.0f, 0.0f);
        this.cancelButton.addActor(this.cancelLabel);
        this.infoLabel = new ScaledLabel(this.game.getLocalizer().translate("You have") + " ", this.game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, this.content.getWidth() * 0.6f, this.content.getHeight() * 0.1f, Align.left, this.content.getWidth() * 0.2f, (this.content.getHeight() * 0.85f) - 32.0f);
        this.content.addActor(this.infoLabel);
        // Draws the chip graphic for the current balance, right-aligned to 80% of the panel width
        // on the info row.
        this.chipsField = this.game.createChipStack(this.game.getConnection().points, this.content.getHeight() * 0.085f);
        this.chipsField.setPosition((this.content.getWidth() * 0.8f) - this.chipsField.getWidth(), this.infoLabel.getY());
        this.content.addActor(this.chipsField);
        // The balance label ends just left of the chip graphic: its width is the row width minus
        // 1.15 chip widths, and its text is right-aligned.
        this.stackLabel = new ScaledLabel(this.game.formatCoins(this.game.getConnection().points), this.game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, (this.content.getWidth() * 0.6f) - (this.chipsField.getWidth() * 1.15f), this.content.getHeight() * 0.1f, Align.right, this.content.getWidth() * 0.2f, (this.content.getHeight() * 0.85f) - 32.0f);
        this.content.addActor(this.stackLabel);
        this.hintLabel = new ScaledLabel(this.game.getLocalizer().translate("Select the size of the stack"), this.game.getAppController().getWhiteLabelAlt(), 0.18f, Touchable.disabled, this.content.getWidth() * 0.6f, this.content.getHeight() * 0.15f, Align.center, this.content.getWidth() * 0.2f, this.infoLabel.getY() - (this.content.getHeight() * 0.12f));
        this.content.addActor(this.hintLabel);
        this.amountLabel = new ScaledLabel(this.game.formatCoins(this.selectedChips), this.game.getAppController().getYellowLabel(), 0.2f, Touchable.disabled, this.content.getWidth(), this.content.getHeight() * 0.15f, Align.center, 0.0f, (this.content.getHeight() * 0.6f) - 32.0f);
        this.content.addActor(this.amountLabel);
        this.sliderTrack = new Image(this.game.getAppController().getUiAtlas().findRegion("raiser_bar_h"));
        this.sliderTrack.setBounds(this.content.getWidth() * 0.1f, this.content.getHeight() * 0.35f, this.content.getWidth() * 0.8f, this.content.getHeight() * 0.25f);
        this.content.addActor(this.sliderTrack);
        this.sliderHandle = new Image(this.game.getAppController().getUiAtlas().findRegion("raiser_handle_h"));
        // The handle is a square as tall as the track and starts at the track's left end until its
        // x is set below.
        this.sliderHandle.setBounds(this.sliderTrack.getX(), this.sliderTrack.getY(), this.sliderTrack.getHeight(), this.sliderTrack.getHeight());
        // Default stack is three times the minimum capped at the maximum, or the whole balance if
        // that is smaller
        long defaultChips = Math.min(3 * minChips, maxChips);
        this.selectedChips = defaultChips;
        // For example, min 1000, max 10000 and a balance of 2500 give a default of 3000, then the
        // balance 2500, because it is at least min and below 3000. A balance under min keeps 3000.
        if (this.game.getConnection().points >= minChips && this.game.getConnection().points < defaultChips) {
            this.selectedChips = this.game.getConnection().points;
        }
        // Places the handle in proportion to the unrounded amount along the usable track length,
        // plus half a handle width.
        this.sliderHandle.setX((((float) (this.selectedChips - minChips)) * (this.sliderTrack.getWidth() - this.sliderHandle.getWidth())) / ((float) (maxChips - minChips)) + (this.sliderHandle.getWidth() * 0.5f));
        // Rounding happens after the handle is placed, so the handle reflects the exact default
        // while the label and the buy-in use the rounded amount.
        this.selectedChips = (this.selectedChips / 100) * 100;
        this.amountLabel.setText(this.game.formatCoins(this.selectedChips));
        // Repeats the drag listener's OK/Add decision for the default amount, replacing the
        // earlier check made against minChips.
        if (this.selectedChips <= this.game.getConnection().points) {
            this.okLabel.setText(this.game.getLocalizer().translate("OK"));
            this.isBuyIn = true;
        } else {
            this.okLabel.setText(this.game.getLocalizer().translate("Add"));
            this.isBuyIn = false;
        }
        // A capture listener receives the handle's events before the handle's own listeners do.
        this.sliderHandle.addCaptureListener(new HandleDragListener());
        // The handle is added last so it draws above the track and every label.
        this.content.addActor(this.sliderHandle);
    }
}
