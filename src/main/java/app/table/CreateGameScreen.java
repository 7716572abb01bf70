/*
 * Builds the libGDX screen where a player picks the settings for a new poker table (game type,
 * limit type, table size, speed, privacy and bet) and then asks the server to create it. show
 * makes a fresh overlay Stage, adds the shared background and bar actors, then calls layout.
 * layout builds the option groups, makes sure the connection holds a bet list, builds the bet
 * slider and places its knob. Every handler writes its choice straight into the shared options
 * object, so the Create button sends whatever those handlers left there. hide disposes the stage,
 * so show must run again before reuse.
 */
package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.poker.controllers.OptionsController;
import com.pelmelin.utils.RSTStretchingButton;
import com.pelmelin.utils.StretchingIconButton;
import com.pelmelin.utils.StretchingToggleButton;

import app.ui2.ConfirmCallback;
import app.ui2.ListItem;
import app.ui2.PasswordKeypad;
import app.ui2.ScaledLabel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every actor of this screen lives on game.overlayStage, which show replaces each time. The fields
 * keep the pieces that listeners, resize, clearPrivate and setPassword still need after the build
 * methods return.
 */
public class CreateGameScreen implements Screen {
    /**
     * Set in the constructor from the running application listener, so this screen can only be
     * built while the MainGame instance is the active listener.
     */
    MainGame game;

    /**
     * Header item created in show. layout and buildSliderPanel read its height and Y, so it must
     * exist before layout runs.
     */
    public ListItem createButton;
    /**
     * Created once per show and added to the stage each time the private toggle is switched on.
     */
    PasswordKeypad popup;
    /**
     * Vertical space for the form, set by layout. In landscape it is 90% of what is left below the
     * header and above the bottom bar; in portrait it is all of it.
     */
    float contentHeight;
    /**
     * Holds the option groups and is rebuilt on every layout. resize removes the old one first so
     * copies do not stack on the stage.
     */
    Group contentGroup;
    /**
     * 80% of contentHeight. The option groups sit in horizontal bands given as fractions of this
     * height.
     */
    float contentGroupHeight;
    float contentWidth;
    /**
     * Set to 0.21 in show before layout builds any label that uses it.
     */
    float labelScale;
    /**
     * Both drawables are built in buildPrivateAndCreate. clearPrivate compares the checkbox
     * image's current drawable with checkDrawable to tell whether the box is ticked.
     */
    Drawable checkDrawable;
    Drawable checkboxDrawable;
    /**
     * Shows "Private game" or, for a private game, the password line. setPassword and clearPrivate
     * rewrite it.
     */
    ScaledLabel privateLabel;
    /**
     * The knob X for each entry of the connection's betValues, in the same order.
     * updateSliderPositions fills it, and valueForPosition reads it back to turn a knob position
     * into a bet.
     */
    JSONArray sliderValues;
    /**
     * Leftmost and rightmost knob X inside summaryGroup. Both are inset from the line ends and
     * shifted left by half the knob width so the knob's centre lands on the inset point.
     */
    int sliderMinX;
    int sliderMaxX;
    /**
     * Panel below the header holding the buy-in labels, chip stack and slider. It is added to the
     * stage directly, not to contentGroup, so resize removes it separately.
     */
    Group summaryGroup;
    ScaledLabel buyInLabel;
    ScaledLabel summaryLabel;
    ScaledLabel captionLabel;
    ScaledLabel valueLabel;
    /**
     * Chip stack for the current buy-in, the bet times min. It is replaced, not resized, whenever
     * the bet changes.
     */
    Group betBar;
    Image sliderLine;
    Image sliderKnob;
    NinePatchDrawable btnUpLeft;
    NinePatchDrawable btnDownLeft;
    NinePatchDrawable btnUpCenter;
    NinePatchDrawable btnDownCenter;
    NinePatchDrawable btnUpRight;
    NinePatchDrawable btnDownRight;
    String password = "";

    /**
     * Slider positions divide by sliderSteps - 1, so the floor of 2 keeps that divisor at least 1.
     */
    int sliderSteps = 2; //min - one step

    /**
     * Only fetches the game instance. No actors are built until show.
     */
    public CreateGameScreen() {
        game = ((MainGame) (Gdx.app.getApplicationListener()));
    }

    /**
     * Builds the buy-in summary and the logarithmic bet slider, then adds them to the overlay
     * stage. It needs createButton, contentHeight and the options' bet range, so layout calls it
     * after those are set. Both slider listeners share one update path: clamp the knob, turn its X
     * into a bet with valueForPosition, then rewrite the range label, chip stack and blinds or
     * limits text. valueForPosition depends on sliderValues, which updateSliderPositions fills
     * right after this method returns.
     */
    private void buildSliderPanel() {
        //Summary panel - 20% height
        summaryGroup = new Group();
        // The panel spans the full screen width and takes 20% of contentHeight directly below the
        // bottom edge of createButton.
        summaryGroup.setBounds(0, createButton.getY() - (contentHeight * 0.20f), game.getAppController().getScreenWidth(), contentHeight * 0.20f);
        // The stack is 5% of contentHeight tall. Its right edge is set at 95% of the panel width
        // by subtracting its own width.
        betBar = game.createChipStack(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMin(), contentHeight * 0.05f);
        betBar.setPosition(summaryGroup.getWidth() * 0.95f - betBar.getWidth(), contentHeight * 0.12f);
        summaryGroup.addActor(betBar);
        // The buy-in range runs from bet times min to bet times max. With a bet of 200, min 20 and
        // max 100, it shows the formatted values of 4000 and 20000. The label width leaves room
        // for the chip stack to its right.
        summaryLabel = new ScaledLabel(game.formatCoins(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMin()) + " - " + game.formatCoins(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMax()), game.getAppController().getWhiteLabelAlt(), 0.25f, Touchable.disabled, (summaryGroup.getWidth() * 0.75f) - betBar.getWidth() * 1.05f, contentHeight * 0.06f, 16, summaryGroup.getWidth() * 0.20f, contentHeight * 0.14f);
        summaryGroup.addActor(summaryLabel);

        // Fixed caption at 5% of the panel width, on the same row as the range label.
        buyInLabel = new ScaledLabel(game.getLocalizer().translate("Buy-In"), game.getAppController().getWhiteLabelAlt(), 0.28f, Touchable.disabled, summaryGroup.getWidth() * 0.15f, contentHeight * 0.06f, 8, summaryGroup.getWidth() * 0.05f, contentHeight * 0.14f);
        summaryGroup.addActor(buyInLabel);

        // Second row, smaller and gray. The branch below may retitle or hide it together with
        // valueLabel.
        captionLabel = new ScaledLabel(game.getLocalizer().translate("Blinds"), game.getAppController().getGrayLabel(), 0.14f, Touchable.disabled, summaryGroup.getWidth() * 0.15f, contentHeight * 0.03f, 8, summaryGroup.getWidth() * 0.05f, contentHeight * 0.11f);
        summaryGroup.addActor(captionLabel);
        // The default blinds text is half the bet over the bet, so a bet of 200 reads 100/200.
        valueLabel = new ScaledLabel(game.formatCoins(game.getAppController().getOptions().getBet() / 2) + "/" + game.formatCoins(game.getAppController().getOptions().getBet()), game.getAppController().getGrayLabel(), 0.14f, Touchable.disabled, (summaryGroup.getWidth() * 0.75f) - betBar.getWidth() * 1.05f, contentHeight * 0.03f, 16, summaryGroup.getWidth() * 0.20f, contentHeight * 0.11f);
        summaryGroup.addActor(valueLabel);

        // Same three-way rule as the slider and button handlers: a limit game shows the bet over
        // twice the bet, a stud game that is not a limit game hides the line, and any other game
        // keeps the blinds.
        if (game.getAppController().getOptions().getLimit() == OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
            captionLabel.setText(game.getLocalizer().translate("Limits"));
            valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet()) + "/" + game.formatCoins(game.getAppController().getOptions().getBet() * 2));
        } else if (game.getAppController().getOptions().getGameType() == OptionsController.GAME_TYPE.STUD.ordinal()) {
            captionLabel.setVisible(false);
            valueLabel.setVisible(false);
        }

        // The line starts 5% in and spans 90% of the panel. It is 6% of contentHeight tall, at 3%
        // of contentHeight from the panel's bottom.
        sliderLine = new Image(game.getAppController().getUiAtlas().findRegion("bet_line"));
        sliderLine.setBounds(summaryGroup.getWidth() * 0.05f, contentHeight * 0.03f, summaryGroup.getWidth() * 0.90f, contentHeight * 0.06f);
        // Tapping the line jumps the knob to the touch point. Returning true from touchDown claims
        // the touch for this line.
        sliderLine.addListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                // Uses the raw screen X from Gdx.input rather than the event's local x, and
                // subtracts half the knob width to centre the knob under the finger. This matches
                // summaryGroup coordinates because the panel starts at X 0 and the stage uses a
                // ScreenViewport.
                float newKnobPosition = Gdx.input.getX() - sliderKnob.getWidth()/2;
                // Clamps the knob to the inset ends. When it is pushed fully right it gets exactly
                // sliderMaxX, which valueForPosition maps to the largest bet.
                if (newKnobPosition < sliderMinX) {
                    newKnobPosition = sliderMinX;
                } else if (newKnobPosition > sliderMaxX) {
                    newKnobPosition = sliderMaxX;
                }
                sliderKnob.setX(newKnobPosition);
                // The bet is stored in the shared options first, because every label and the chip
                // stack below read it back from there.
                game.getAppController().getOptions().setBet(valueForPosition(newKnobPosition));
                summaryLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMin()) + " - " + game.formatCoins(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMax()));
                // The old stack is removed and a new one built for the new amount. It is
                // right-aligned again because its width can change with the amount.
                betBar.remove();
                betBar = game.createChipStack(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMin(), contentHeight * 0.05f);
                betBar.setPosition(summaryGroup.getWidth() * 0.95f - betBar.getWidth(), contentHeight * 0.12f);
                summaryGroup.addActor(betBar);
                game.getAppController().getOptions().setBet(game.getAppController().getOptions().getBet());
                // Reapplies the same rule as the initial build for the new bet. The middle branch
                // also restores the "Blinds" caption after a limit game.
                if (game.getAppController().getOptions().getLimit() == OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
                    captionLabel.setText(game.getLocalizer().translate("Limits"));
                    valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet()) + "/" + game.formatCoins(game.getAppController().getOptions().getBet() * 2));
                } else if (game.getAppController().getOptions().getGameType() != OptionsController.GAME_TYPE.STUD.ordinal()) {
                    captionLabel.setText(game.getLocalizer().translate("Blinds"));
                    valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet() / 2) + "/" + game.formatCoins(game.getAppController().getOptions().getBet()));
                } else {
                    captionLabel.setVisible(false);
                    valueLabel.setVisible(false);
                }
                return true;
            }

            // Drag and release do nothing here; the knob's own listener handles dragging.
            @Override
            public void touchDragged (InputEvent event, float x, float y, int pointer) {}

            @Override
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {}

        });
        summaryGroup.addActor(sliderLine);

        // Counts decades on the log scale. For betMin 100 and betMax 100000 the ratio is 1000,
        // log10 gives 3, and adding 1 gives 4; log10 of 100000 is exactly 5, so no step is added.
        // For betMax 50000 the ratio is 500, log10 2.69 floors to 2 for 3 steps, and the fraction
        // in log10 of 50000 adds one more, giving 4.
        sliderSteps = ((int) Math.log10(game.getAppController().getOptions().getBetMax() / game.getAppController().getOptions().getBetMin()) + 1);
        if (Math.log10(game.getAppController().getOptions().getBetMax()) - (int) Math.log10(game.getAppController().getOptions().getBetMax()) > 0) {
            sliderSteps++; //there is difference between numbers, we don't have exact number indices integer positions
        }
        if (sliderSteps < 2) {
            sliderSteps = 2; //min - one step
        }
        sliderKnob = new Image(game.getAppController().getUiAtlas().findRegion("roller_in_square"));
        // The knob is a square, three times the line height on each side.
        sliderKnob.setSize(sliderLine.getHeight() * 3, sliderLine.getHeight() * 3);
        // The same fraction of the line width is taken off each end. updateSliderPositions repeats
        // these exact formulas after layout.
        sliderMinX = (int)(sliderLine.getX() + (sliderLine.getWidth() * 0.02310231f) - sliderKnob.getWidth()/2);
        sliderMaxX = (int)(sliderLine.getX() + sliderLine.getWidth() - (sliderLine.getWidth() * 0.02310231f) - sliderKnob.getWidth()/2);
        // Knob X is linear in log10 of the bet: log10(bet) - log10(betMin) over sliderSteps - 1,
        // scaled onto min..max. With betMin 100, 4 steps and bet 1000, that is (3 - 2) / 3, a
        // third of the way. Y centres the knob on the line using its width, which equals its
        // height.
        sliderKnob.setPosition((float)((sliderMaxX - sliderMinX)*(Math.log10(game.getAppController().getOptions().getBet())-Math.log10(game.getAppController().getOptions().getBetMin()))/(sliderSteps-1) + sliderMinX), sliderLine.getY() + sliderLine.getHeight()/2 - sliderKnob.getWidth()/2);
        // Dragging the knob runs the same update path as a tap on the line.
        sliderKnob.addListener(new InputListener() {
            @Override
            public void touchDragged (InputEvent event, float x, float y, int pointer) {
                float newKnobPosition = Gdx.input.getX() - sliderKnob.getWidth()/2;
                if (newKnobPosition < sliderMinX) {
                    newKnobPosition = sliderMinX;
                } else if (newKnobPosition > sliderMaxX) {
                    newKnobPosition = sliderMaxX;
                }
                sliderKnob.setX(newKnobPosition);
                game.getAppController().getOptions().setBet(valueForPosition(newKnobPosition));
                summaryLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMin()) + " - " + game.formatCoins(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMax()));
                betBar.remove();
                betBar = game.createChipStack(game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMin(), contentHeight * 0.05f);
                betBar.setPosition(summaryGroup.getWidth() * 0.95f - betBar.getWidth(), contentHeight * 0.12f);
                summaryGroup.addActor(betBar);
                game.getAppController().getOptions().setBet(game.getAppController().getOptions().getBet());
                if (game.getAppController().getOptions().getLimit() == OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
                    captionLabel.setText(game.getLocalizer().translate("Limits"));
                    valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet()) + "/" + game.formatCoins(game.getAppController().getOptions().getBet() * 2));
                } else if (game.getAppController().getOptions().getGameType() != OptionsController.GAME_TYPE.STUD.ordinal()) {
                    captionLabel.setText(game.getLocalizer().translate("Blinds"));
                    valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet() / 2) + "/" + game.formatCoins(game.getAppController().getOptions().getBet()));
                } else {
                    captionLabel.setVisible(false);
                    valueLabel.setVisible(false);
                }
            }

            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                return true;
            }

            @Override
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {}

        });
        summaryGroup.addActor(sliderKnob);
        // Added after the option groups, so it is drawn above them.
        game.overlayStage.addActor(summaryGroup);

    }

    /**
     * Builds the bottom row: the private toggle and its label on the left 45%, and the Create
     * button on the right 45%. The toggle reads and writes the options' private flag and password.
     * The Create handler checks the buy-in against the connection's points, then either offers the
     * shop or opens a new TableScreen and sends the create request.
     */
    private Group buildPrivateAndCreate(float w, float h, float x, float y) {
        Group privateCreateGroup = new Group();
        privateCreateGroup.setBounds(x, y, w, h);

        // The drawables go into fields so clearPrivate can tell the ticked state from the drawable
        // the image shows.
        final TextureAtlas.AtlasRegion check = game.getAppController().getUiAtlas().findRegion("button_check");
        checkDrawable = new TextureRegionDrawable(check);
        final TextureAtlas.AtlasRegion checkbox = game.getAppController().getUiAtlas().findRegion("button_checkbox");
        checkboxDrawable = new TextureRegionDrawable(checkbox);
        final Image checkIcon;
        // The initial icon follows the saved private flag.
        if (game.getAppController().getOptions().isPrivate()) {
            checkIcon = new Image(checkDrawable);
        } else {
            checkIcon = new Image(checkboxDrawable);
        }
        // clearPrivate finds this image by this name from the stage root.
        checkIcon.setName("isPrivateCheckBox");
        // 80% of the row height, raised 10% so it is centred vertically.
        checkIcon.setSize(privateCreateGroup.getHeight() * 0.8f, privateCreateGroup.getHeight() * 0.8f);
        checkIcon.setPosition(0, privateCreateGroup.getHeight() * 0.1f);
        privateCreateGroup.addActor(checkIcon);

        // The label fills the left 45% minus the icon and a gap of 20% of the icon width. It wraps
        // so a long password line stays inside.
        privateLabel = new ScaledLabel(game.getLocalizer().translate("Private game"), game.getAppController().getWhiteLabelAlt(), labelScale, Touchable.enabled, privateCreateGroup.getWidth() * 0.45f - checkIcon.getWidth() * 1.2f, h, 8, checkIcon.getX() + (checkIcon.getWidth() * 1.2f), 0f);
        privateLabel.setWrap(true);
        // For a saved private game, shows the password and copies it into the password field.
        if (game.getAppController().getOptions().isPrivate()) {
            privateLabel.setText(game.getLocalizer().translate("Password") + ": " + game.getAppController().getOptions().getPassword());
            password = game.getAppController().getOptions().getPassword();
        }
        privateCreateGroup.addActor(privateLabel);

        // One listener on both the icon and the label, so tapping either toggles privacy. The flag
        // is flipped first. Switching on ticks the box and puts the keypad popup on the stage.
        // Switching off goes through clearPrivate, which resets the flag, password and label and
        // saves, but only while the box shows as ticked.
        final InputListener toggleListener = new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                game.getAppController().getOptions().setPrivate(!game.getAppController().getOptions().isPrivate());
                if (game.getAppController().getOptions().isPrivate()) {
                    checkIcon.setDrawable(checkDrawable);
                    game.overlayStage.addActor(popup);
                } else {
                    clearPrivate();
                }
                return true;
            }
        };
        checkIcon.addListener(toggleListener);
        privateLabel.addListener(toggleListener);

        // Nine-patches for the button's up and down looks, stretched to any size.
        NinePatch upNine = game.getAppController().getUiAtlas().createPatch("btn_stretch_up");
        NinePatchDrawable up = new NinePatchDrawable(upNine);
        NinePatch downNine = game.getAppController().getUiAtlas().createPatch("btn_stretch_down");
        NinePatchDrawable down = new NinePatchDrawable(downNine);
        final Button create = new Button(up, down);
        // Starts at 55% of the row width, leaving a 10% gap after the private label's 45%.
        create.setBounds(privateCreateGroup.getWidth() * 0.55f, 0, privateCreateGroup.getWidth() * 0.45f, privateCreateGroup.getHeight());
        privateCreateGroup.addActor(create);
        // The caption fills the whole button and ignores touches, so presses reach the button
        // underneath.
        final ScaledLabel buttonLabel = new ScaledLabel(game.getLocalizer().translate("Create"), game.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled, create.getWidth(), create.getHeight(), 1, 0, 0);
        create.addActor(buttonLabel);
        // A capture listener sees events before the button's own listeners. It turns the caption
        // yellow on press or hover and back to white on release or when the pointer leaves.
        create.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                super.touchDown(event, x, y, pointer, button);
                buttonLabel.setStyle(game.getAppController().getYellowLabel());
                return true;
            }

            @Override
            public void touchUp (InputEvent event, float x, float y, int pointer, int button) {
                super.touchUp(event, x, y, pointer, button);
                buttonLabel.setStyle(game.getAppController().getWhiteLabelAlt());
            }

            @Override
            public void enter (InputEvent event, float x, float y, int pointer, Actor fromActor) {
                buttonLabel.setStyle(game.getAppController().getYellowLabel());
            }

            @Override
            public void exit (InputEvent event, float x, float y, int pointer, Actor toActor) {
                buttonLabel.setStyle(game.getAppController().getWhiteLabelAlt());
            }

        });
        // ClickListener fires clicked only when the press and the release both land on the button.
        create.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                // The buy-in is the bet times min; with a bet of 500 and min 20 it needs 10000
                // points. If the points are lower, no game is created and a dialog is shown
                // instead.
                if (game.getAppController().getOptions().getBet() * game.getAppController().getOptions().getMin() > game.getConnection().points) {
                    // When both the bet and the points are below retryCount, the message is built
                    // from retryCount and a wait in hours, and confirming opens the points shop as
                    // it is.
                    if (game.getAppController().getOptions().getBet() < game.getConnection().retryCount && game.getConnection().points < game.getConnection().retryCount) {
                        // reconnectDelay is divided by 3600 and truncated, so 9000 gives 2.
                        int timeToWaitHours = (int)(game.getConnection().reconnectDelay/60/60);
                        String message = game.getLocalizer().translate("Not enough credits. You can take1") + game.getConnection().retryCount + game.getLocalizer().translate("Not enough credits. You can take2") + timeToWaitHours + game.getLocalizer().translate("Not enough credits. You can take3") + game.getConnection().retryCount + game.getLocalizer().translate("Not enough credits. You can take4");
                        game.getDialogs().showConfirm(new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                // postRunnable defers the switch to the next frame. setScreen runs
                                // this screen's hide, which clears and disposes its stage, so that
                                // happens outside the dialog callback.
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        game.setScreen(game.pointsShopScreen);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, message, game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                    } else {
                        // Otherwise a plain shop prompt is shown. Confirming calls setExiting on
                        // the shop screen before showing it, unlike the branch above.
                        game.getDialogs().showConfirm(new ConfirmCallback() {
                            @Override
                            public void onConfirm() {
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        game.pointsShopScreen.setExiting();
                                        game.setScreen(game.pointsShopScreen);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                            }
                        }, game.getLocalizer().translate("Not enough credits. Go to shop?"), game.getLocalizer().translate("Yes"), game.getLocalizer().translate("No"), true);
                    }
                } else {
                    try {
                        // A new TableScreen is always created for each game and shown before the
                        // create request is sent, so that it is already in place when the reply
                        // arrives.
                        game.gameScreen = null;
                        game.gameScreen = new TableScreen();
                        game.showScreen(game.gameScreen); //new game
                        if (game.getSoundPlayer().soundEnabled) {
                            game.getSoundPlayer().clickSound.play();
                        }

                        // The request body takes each value from the options as the buttons and
                        // slider left them. Limits, type and table are sent as enum ordinals, and
                        // the password only for a private game.
                        JSONObject gameNew = new JSONObject();
                        gameNew.put("bet", game.getAppController().getOptions().getBet());
                        gameNew.put("table", game.getAppController().getOptions().getTableSize());
                        gameNew.put("limits", game.getAppController().getOptions().getLimit());
                        gameNew.put("type", game.getAppController().getOptions().getGameType());
                        gameNew.put("fast", game.getAppController().getOptions().isFast());
                        if (game.getAppController().getOptions().isPrivate()) {
                            gameNew.put("password", game.getAppController().getOptions().getPassword());
                        }

                        game.getConnection().send("create", gameNew);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
        privateCreateGroup.addActor(create);
        return privateCreateGroup;
    }

    /**
     * Turns a knob X into a bet by scanning consecutive pairs of sliderValues. For an X above
     * point vi and at or below point vi+1 it returns betValues[vi], the lower value of that
     * segment. With points 10, 40 and 80 for bets 100, 200 and 500, X 50 gives 200. It relies on
     * sliderValues and betValues having the same length and order.
     */
    private long valueForPosition(float x) {
        // X at or left of the first point takes the first bet; if no range matches, the current
        // bet is kept.
        long out = game.getAppController().getOptions().getBet();
        // Stops one short of the end because each pass also reads point vi + 1.
        for (int vi = 0; vi < sliderValues.length()-1; vi++) { //last step - 1
            if ((x > sliderValues.optDouble(vi) || vi == 0) && x <= sliderValues.optDouble(vi + 1)) {
                out = game.getConnection().betValues.optLong(vi);
            }
        }
        // Only an X exactly equal to sliderMaxX selects the last bet. The clamp in both listeners
        // produces that value when the knob is pushed fully right.
        if (x == sliderMaxX) {
            out = game.getConnection().betValues.optLong(game.getConnection().betValues.length()-1);
        }
        return out;
    }

    /**
     * Marks the game private, stores and shows the password, and saves the options. It writes to
     * privateLabel, so it only works after buildPrivateAndCreate has run. It does not change the
     * checkbox image or the password field.
     */
    public void setPassword(String p) {
        game.getAppController().getOptions().setPrivate(true);
        game.getAppController().getOptions().setPassword(p);
        privateLabel.setText(game.getLocalizer().translate("Password") + ": " + p);
        game.getAppController().getOptions().save();
    }

    /**
     * Fills the top band of contentGroup, from 58% to 100% of its height, with four full-width
     * toggles stacked from Draw at the bottom to Holdem at the top, and a title above them. They
     * act as a radio group. Touching an unchecked button checks it, unchecks the other three and
     * stores its type ordinal. Touching the checked one only restarts its shake.
     */
    Group buildGameTypeButtons() {
        Group group = new Group();
        group.setBounds(0, contentGroupHeight * 0.58f, contentWidth, contentGroupHeight * 0.42f);

        // Each button is 20% of the band height, with a floor of 52, so four buttons take 80% and
        // the title gets the rest. When the floor applies, the buttons take more than that and the
        // title less.
        float buttonHeight = (group.getHeight() * 0.20f); //20% - 1 button
        if (buttonHeight < 52) {
            buttonHeight = 52;
        }
        float buttonWidth = group.getWidth();
        if (buttonWidth < 52) {
            buttonWidth = 52;
        }

            final StretchingToggleButton holdem = new StretchingToggleButton (0, buttonHeight*3, buttonWidth, buttonHeight, game.getLocalizer().translate("Holdem"), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_1_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_1_2_")), RSTStretchingButton.POSITION_TYPE.FULL);
            group.addActor(holdem);
            final StretchingToggleButton omaha = new StretchingToggleButton (0, buttonHeight*2, buttonWidth, buttonHeight, game.getLocalizer().translate("Omaha"), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_2_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_2_2_")), RSTStretchingButton.POSITION_TYPE.FULL);
            group.addActor(omaha);
            final StretchingToggleButton stud = new StretchingToggleButton (0, buttonHeight, buttonWidth, buttonHeight, game.getLocalizer().translate("Stud"), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_3_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_3_2_")), RSTStretchingButton.POSITION_TYPE.FULL);
            group.addActor(stud);
            final StretchingToggleButton draw = new StretchingToggleButton (0, 0, buttonWidth, buttonHeight, game.getLocalizer().translate("Draw"), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_4_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_type_4_2_")), RSTStretchingButton.POSITION_TYPE.FULL);
            group.addActor(draw);
            // Any saved type other than Draw, Stud or Omaha starts with Holdem checked.
            if (game.getAppController().getOptions().getGameType() == OptionsController.GAME_TYPE.DRAW.ordinal()) {
                draw.check();
            } else if (game.getAppController().getOptions().getGameType() == OptionsController.GAME_TYPE.STUD.ordinal()) {
                stud.check();
            } else if (game.getAppController().getOptions().getGameType() == OptionsController.GAME_TYPE.OMAHA.ordinal()) {
                omaha.check();
            } else {
                holdem.check();
            }
                // Only stud hides the blinds or limits line, so choosing Holdem makes it visible
                // again. Its text is left as the last handler set it.
                holdem.addCaptureListener(new InputListener() {
                    @Override
                    public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                        if (game.getSoundPlayer().soundEnabled) {
                            game.getSoundPlayer().clickSound.play();
                        }
                        if (!holdem.isChecked()) {
                            holdem.check();
                            omaha.uncheck();
                            stud.uncheck();
                            draw.uncheck();
                            game.getAppController().getOptions().setGameType(OptionsController.GAME_TYPE.HOLDEM.ordinal());
                            captionLabel.setVisible(true);
                            valueLabel.setVisible(true);
                        } else {
                            // Clearing actions first stops an earlier shake before a new one
                            // starts.
                            holdem.clearActions();
                            holdem.shake();
                        }
                        return true;
                    }

                });
            // Same radio behaviour as Holdem, also making the blinds or limits line visible again.
            omaha.addCaptureListener(new InputListener() {
                @Override
                public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                    if (game.getSoundPlayer().soundEnabled) {
                        game.getSoundPlayer().clickSound.play();
                    }
                    if (!omaha.isChecked()) {
                        omaha.check();
                        holdem.uncheck();
                        stud.uncheck();
                        draw.uncheck();
                        game.getAppController().getOptions().setGameType(OptionsController.GAME_TYPE.OMAHA.ordinal());
                        captionLabel.setVisible(true);
                        valueLabel.setVisible(true);
                    } else {
                        omaha.clearActions();
                        omaha.shake();
                    }
                    return true;
                }

            });
            // Stud hides the line only when the game is not a limit game, because limit games
            // still show their limits.
            stud.addCaptureListener(new InputListener() {
                @Override
                public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                    if (game.getSoundPlayer().soundEnabled) {
                        game.getSoundPlayer().clickSound.play();
                    }
                    if (!stud.isChecked()) {
                        stud.check();
                        omaha.uncheck();
                        holdem.uncheck();
                        draw.uncheck();
                        game.getAppController().getOptions().setGameType(OptionsController.GAME_TYPE.STUD.ordinal());
                        if (game.getAppController().getOptions().getLimit() != OptionsController.GAME_LIMITS.LIMIT.ordinal()) {
                            captionLabel.setVisible(false);
                            valueLabel.setVisible(false);
                        }
                    } else {
                        stud.clearActions();
                        stud.shake();
                    }
                    return true;
                }

            });
            // Same radio behaviour as Holdem and Omaha, showing the line again.
            draw.addCaptureListener(new InputListener() {
                @Override
                public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                    if (game.getSoundPlayer().soundEnabled) {
                        game.getSoundPlayer().clickSound.play();
                    }
                    if (!draw.isChecked()) {
                        draw.check();
                        omaha.uncheck();
                        holdem.uncheck();
                        stud.uncheck();
                        game.getAppController().getOptions().setGameType(OptionsController.GAME_TYPE.DRAW.ordinal());
                        captionLabel.setVisible(true);
                        valueLabel.setVisible(true);
                    } else {
                        draw.clearActions();
                        draw.shake();
                    }
                    return true;
                }

            });
        // The title takes whatever band height is left above the four buttons.
        group.addActor(new ScaledLabel(game.getLocalizer().translate("Game type"), game.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled, group.getWidth(), group.getHeight() - (buttonHeight*4), 1, 0, buttonHeight*4));
        return group;
    }

    /**
     * Fills the band from 37% to 58% of contentGroup with three side-by-side buttons, each a third
     * of the width with a floor of 52, plus a title above them. They act as a radio group and
     * store the limit ordinal. Each one also rewrites or hides the blinds or limits line so it
     * matches the new limit and game type.
     */
    Group buildLimitButtons() {
        Group group = new Group();
        group.setBounds(0, contentGroupHeight * 0.37f, contentWidth, contentGroupHeight * 0.21f);

        float buttonHeight = (group.getHeight() * 0.5f); //50% - 1 button
        if (buttonHeight < 52) {
            buttonHeight = 52;
        }
        float buttonWidth = (group.getWidth() / 3);
        if (buttonWidth < 52) {
            buttonWidth = 52;
        }

        final StretchingIconButton limitButton = new StretchingIconButton (0, 0, buttonWidth, buttonHeight, game.getLocalizer().translate("Limit"), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_limits_1_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_limits_1_2_")), RSTStretchingButton.POSITION_TYPE.LEFT);
        group.addActor(limitButton);
        final StretchingIconButton potButton = new StretchingIconButton (buttonWidth, 0, buttonWidth, buttonHeight, game.getLocalizer().translate("Pot"), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_limits_2_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_limits_2_2_")), RSTStretchingButton.POSITION_TYPE.CENTER);
        group.addActor(potButton);
        final StretchingIconButton noLimitButton = new StretchingIconButton (buttonWidth*2, 0, buttonWidth, buttonHeight, game.getLocalizer().translate("No limit"), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_limits_3_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_limits_3_2_")), RSTStretchingButton.POSITION_TYPE.RIGHT);
        group.addActor(noLimitButton);
        // A saved NO shows No limit and POT shows Pot. Any other value starts with Limit checked.
        if (game.getAppController().getOptions().getLimit() == OptionsController.GAME_LIMITS.NO.ordinal()) {
            noLimitButton.check();
        } else if (game.getAppController().getOptions().getLimit() == OptionsController.GAME_LIMITS.POT.ordinal()) {
            potButton.check();
        } else {
            limitButton.check();
        }
        limitButton.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                // A limit game shows the limits even for stud, so both labels are shown: a bet of
                // 200 reads 200/400.
                if (!limitButton.isChecked()) {
                    limitButton.check();
                    potButton.uncheck();
                    noLimitButton.uncheck();
                    game.getAppController().getOptions().setLimit(OptionsController.GAME_LIMITS.LIMIT.ordinal());
                    captionLabel.setText(game.getLocalizer().translate("Limits"));
                    valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet()) + "/" + game.formatCoins(game.getAppController().getOptions().getBet() * 2));
                    captionLabel.setVisible(true);
                    valueLabel.setVisible(true);
                } else {
                    limitButton.clearActions();
                    limitButton.shake();
                }
                return true;
            }

        });
        potButton.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                if (!potButton.isChecked()) {
                    potButton.check();
                    limitButton.uncheck();
                    noLimitButton.uncheck();
                    game.getAppController().getOptions().setLimit(OptionsController.GAME_LIMITS.POT.ordinal());
                    // Leaving a limit game brings back the blinds text, or hides the line for
                    // stud.
                    if (game.getAppController().getOptions().getGameType() != OptionsController.GAME_TYPE.STUD.ordinal()) {
                        captionLabel.setText(game.getLocalizer().translate("Blinds"));
                        valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet() / 2) + "/" + game.formatCoins(game.getAppController().getOptions().getBet()));
                    } else {
                        captionLabel.setVisible(false);
                        valueLabel.setVisible(false);
                    }
                } else {
                    potButton.clearActions();
                    potButton.shake();
                }
                return true;
            }

        });
        noLimitButton.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                if (!noLimitButton.isChecked()) {
                    noLimitButton.check();
                    potButton.uncheck();
                    limitButton.uncheck();
                    game.getAppController().getOptions().setLimit(OptionsController.GAME_LIMITS.NO.ordinal());
                    // Same rule as Pot: blinds text unless the game is stud, where the line is
                    // hidden.
                    if (game.getAppController().getOptions().getGameType() != OptionsController.GAME_TYPE.STUD.ordinal()) {
                        captionLabel.setText(game.getLocalizer().translate("Blinds"));
                        valueLabel.setText(game.formatCoins(game.getAppController().getOptions().getBet() / 2) + "/" + game.formatCoins(game.getAppController().getOptions().getBet()));
                    } else {
                        captionLabel.setVisible(false);
                        valueLabel.setVisible(false);
                    }
                } else {
                    noLimitButton.clearActions();
                    noLimitButton.shake();
                }
                return true;
            }

        });
        group.addActor(new ScaledLabel(game.getLocalizer().translate("Limit type"), game.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled, group.getWidth(), group.getHeight() - buttonHeight, 1, 0, buttonHeight));
        return group;
    }

    /**
     * Fills the right half of the band from 16% to 37% of contentGroup with two icon-only buttons
     * that store the fast flag, and a "Speed" title above them.
     */
    Group buildSpeedButtons() {
        Group group = new Group();
        group.setBounds(contentWidth * 0.5f, contentGroupHeight * 0.16f, contentWidth * 0.5f, contentGroupHeight * 0.21f);

        float buttonHeight = (group.getHeight() * 0.5f); //50% - 1 button
        if (buttonHeight < 52) {
            buttonHeight = 52;
        }
        float buttonWidth = (group.getWidth() * 0.5f);
        if (buttonWidth < 52) {
            buttonWidth = 52;
        }

        // Empty caption: these buttons show only their icons.
        final StretchingIconButton fastFalse = new StretchingIconButton (0, 0, buttonWidth, buttonHeight, "", new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_fast_false_up")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_fast_false_down")), RSTStretchingButton.POSITION_TYPE.LEFT);
        group.addActor(fastFalse);
        final StretchingIconButton fastTrue = new StretchingIconButton (buttonWidth, 0, buttonWidth, buttonHeight, "", new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_fast_true_up")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_fast_true_down")), RSTStretchingButton.POSITION_TYPE.RIGHT);
        group.addActor(fastTrue);
        if (game.getAppController().getOptions().isFast()) {
            fastTrue.check();
        } else {
            fastFalse.check();
        }
        // The two buttons act as a pair: choosing one unchecks the other, and touching the checked
        // one only shakes it.
        fastFalse.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                if (!fastFalse.isChecked()) {
                    fastFalse.check();
                    fastTrue.uncheck();
                    game.getAppController().getOptions().setFast(false);
                } else {
                    fastFalse.clearActions();
                    fastFalse.shake();
                }
                return true;
            }

        });
        fastTrue.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                if (!fastTrue.isChecked()) {
                    fastTrue.check();
                    fastFalse.uncheck();
                    game.getAppController().getOptions().setFast(true);
                } else {
                    fastTrue.clearActions();
                    fastTrue.shake();
                }
                return true;
            }

        });
        group.addActor(new ScaledLabel(game.getLocalizer().translate("Speed"), game.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled, group.getWidth(), group.getHeight() - buttonHeight, 1, 0, buttonHeight));
        return group;
    }

    /**
     * Fills the left half of the same band as the speed buttons with two icon-only buttons that
     * store the table size ordinal, and a "Table" title above them.
     */
    Group buildTableSizeButtons() {
        Group group = new Group();
        group.setBounds(0, contentGroupHeight * 0.16f,  contentWidth * 0.5f, contentGroupHeight * 0.21f);

        float buttonHeight = (group.getHeight() * 0.5f); //50% - 1 button
        if (buttonHeight < 52) {
            buttonHeight = 52;
        }
        float buttonWidth = (group.getWidth() * 0.5f);
        if (buttonWidth < 52) {
            buttonWidth = 52;
        }

        final StretchingIconButton smallTable = new StretchingIconButton(0, 0, buttonWidth, buttonHeight, "", new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_table_1_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_table_1_2_")), RSTStretchingButton.POSITION_TYPE.LEFT);
        group.addActor(smallTable);
        final StretchingIconButton largeTable = new StretchingIconButton(buttonWidth, 0, buttonWidth, buttonHeight, "", new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_table_2_1_")), new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("icon_param_table_2_2_")), RSTStretchingButton.POSITION_TYPE.RIGHT);
        group.addActor(largeTable);
        // Any saved size other than SMALL starts with the large table checked.
        if (game.getAppController().getOptions().getTableSize() == OptionsController.GAME_TABLE_SIZE.SMALL.ordinal()) {
            smallTable.check();
        } else {
            largeTable.check();
        }
        smallTable.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                if (!smallTable.isChecked()) {
                    smallTable.check();
                    largeTable.uncheck();
                    game.getAppController().getOptions().setTableSize(OptionsController.GAME_TABLE_SIZE.SMALL.ordinal());
                } else {
                    smallTable.clearActions();
                    smallTable.shake();
                }
                return true;
            }

        });
        largeTable.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                if (game.getSoundPlayer().soundEnabled) {
                    game.getSoundPlayer().clickSound.play();
                }
                if (!largeTable.isChecked()) {
                    largeTable.check();
                    smallTable.uncheck();
                    game.getAppController().getOptions().setTableSize(OptionsController.GAME_TABLE_SIZE.LARGE.ordinal());
                } else {
                    largeTable.clearActions();
                    largeTable.shake();
                }
                return true;
            }

        });
        group.addActor(new ScaledLabel(game.getLocalizer().translate("Table"), game.getAppController().getWhiteLabelAlt(), labelScale, Touchable.disabled, group.getWidth(), group.getHeight() - buttonHeight, 1, 0, buttonHeight));
        return group;
    }

    /**
     * The private and Create row goes at the bottom with 12% of the contentGroup height. It reads
     * the contentGroup bounds, so layout must set them before calling this.
     */
    void addOptionGroups() {
        contentGroup.addActor(buildGameTypeButtons());
        contentGroup.addActor(buildLimitButtons());
        contentGroup.addActor(buildTableSizeButtons());
        contentGroup.addActor(buildSpeedButtons());
        contentGroup.addActor(buildPrivateAndCreate(contentGroup.getWidth(), contentGroup.getHeight() * 0.12f, 0, 0));
    }

    /**
     * Sizes the form from the given width and height, builds contentGroup and its option groups,
     * makes sure the connection has a bet list, then builds the slider panel and places the knob.
     * Both show and resize call it, and resize removes the previous groups first.
     */
    void layout(float width, float height) {
        // Landscape keeps 90% of the space between the header and the bottom bar; portrait, in the
        // branch below, uses all of it.
        contentHeight = (height - createButton.getHeight() - game.getAppController().getBottomBar().getHeight()) * 0.9f;
        if (!game.getDialogs().isLandscape()) {
            contentHeight = height - createButton.getHeight() - game.getAppController().getBottomBar().getHeight();
        }
        // Uses the screen height and the bar's Y rather than its height. It only serves to centre
        // contentGroup vertically.
        float vContentHeight = game.getAppController().getScreenHeight() - createButton.getHeight() - game.getAppController().getBottomBarY();
        contentGroup = new Group();
        contentGroupHeight = contentHeight * 0.8f;
        // The form is 90% of the screen width, or in landscape 90% of the height, so it does not
        // spread across a wide screen.
        contentWidth = width * 0.9f;
        if (width > height) { //landscape
            contentWidth = height * 0.9f;
        }
        // Centred horizontally. Vertically it is centred in the free space and lifted by the
        // bottom bar height; in landscape it is then pinned to the bar's Y.
        contentGroup.setBounds((game.getAppController().getScreenWidth() - contentWidth) * 0.5f, ((vContentHeight - contentHeight) * 0.5f) + game.getAppController().getBottomBar().getHeight(), contentWidth, contentGroupHeight);
        if (game.getDialogs().isLandscape()) {
            contentGroup.setY(game.getAppController().getBottomBarY());
        }
        game.overlayStage.addActor(contentGroup);

        addOptionGroups();

        // With no bet list yet, a request is sent and a default list of 18 values from 100 to
        // 50000000 in 1-2-5 steps is installed, so the slider has positions at once. In this
        // branch betMin and betMax keep their saved values.
        if (game.getConnection().betValues == null) {
            game.getConnection().sendCommand("gb");
            // fall back to default bet values
            sliderValues = new JSONArray();
            game.getConnection().betValues = new JSONArray();
            game.getConnection().betValues.put(100);
            game.getConnection().betValues.put(200);
            game.getConnection().betValues.put(500);
            game.getConnection().betValues.put(1000);
            game.getConnection().betValues.put(2000);
            game.getConnection().betValues.put(5000);
            game.getConnection().betValues.put(10000);
            game.getConnection().betValues.put(20000);
            game.getConnection().betValues.put(50000);
            game.getConnection().betValues.put(100000);
            game.getConnection().betValues.put(200000);
            game.getConnection().betValues.put(500000);
            game.getConnection().betValues.put(1000000);
            game.getConnection().betValues.put(2000000);
            game.getConnection().betValues.put(5000000);
            game.getConnection().betValues.put(10000000);
            game.getConnection().betValues.put(20000000);
            game.getConnection().betValues.put(50000000);
        } else {
            // When a list exists, the slider's bet range runs from its first entry to its last.
            game.getAppController().getOptions().setBetMin(game.getConnection().betValues.optLong(0));
            game.getAppController().getOptions().setBetMax(game.getConnection().betValues.optLong(game.getConnection().betValues.length() - 1));
        }

        // buildSliderPanel creates the line and knob that updateSliderPositions measures, and that
        // call then fills sliderValues for valueForPosition.
        buildSliderPanel();
        updateSliderPositions();
    }

    /**
     * Unticks the private box, clears the flag and password, resets the label and saves, but only
     * while the box shows checkDrawable. The image is looked up by name on the current stage, so
     * buildPrivateAndCreate must already have added it there.
     */
    public void clearPrivate() {
        if (((Image) game.overlayStage.getRoot().findActor("isPrivateCheckBox")).getDrawable().equals(checkDrawable)) {
            ((Image) game.overlayStage.getRoot().findActor("isPrivateCheckBox")).setDrawable(checkboxDrawable);
            game.getAppController().getOptions().setPrivate(false);
            game.getAppController().getOptions().setPassword("");
            privateLabel.setText(game.getLocalizer().translate("Private game"));

            game.getAppController().getOptions().save();
        }
    }

    /**
     * Recomputes the knob bounds, step count and knob position with the same formulas as
     * buildSliderPanel, then stores the X of every bet value in sliderValues. With betMin 100, 4
     * steps, minX 20 and maxX 320, a bet value of 1000 maps to 300 * (3 - 2) / 3 + 20 = 120, and
     * 100000 maps to 320.
     */
    public void updateSliderPositions() {
        sliderMinX = (int)(sliderLine.getX() + (sliderLine.getWidth() * 0.02310231f) - sliderKnob.getWidth()/2);
        sliderMaxX = (int)(sliderLine.getX() + sliderLine.getWidth() - (sliderLine.getWidth() * 0.02310231f) - sliderKnob.getWidth()/2);
        sliderSteps = ((int) Math.log10(game.getAppController().getOptions().getBetMax() / game.getAppController().getOptions().getBetMin()) + 1);
        if (Math.log10(game.getAppController().getOptions().getBetMax()) - (int) Math.log10(game.getAppController().getOptions().getBetMax()) > 0) {
            sliderSteps++; //there is difference between numbers, we don't have exact number indices integer positions
        }
        if (sliderSteps < 2) {
            sliderSteps = 2; //min - one step
        }
        sliderKnob.setPosition((float)((sliderMaxX - sliderMinX)*(Math.log10(game.getAppController().getOptions().getBet())-Math.log10(game.getAppController().getOptions().getBetMin()))/(sliderSteps-1) + sliderMinX), sliderLine.getY() + sliderLine.getHeight()/2 - sliderKnob.getWidth()/2);
        // A z index beyond the child count moves the knob to the end of summaryGroup's children.
        // It is then drawn last and is hit first.
        sliderKnob.setZIndex(100);
        sliderValues = new JSONArray();
        // Every bet value gets a point, so a value above the computed range can land past
        // sliderMaxX. valueForPosition then reaches it only through the exact sliderMaxX case.
        for (int vi = 0; vi < game.getConnection().betValues.length(); vi++) {
            try {
                sliderValues.put((sliderMaxX - sliderMinX)*(Math.log10(game.getConnection().betValues.optDouble(vi))-Math.log10(game.getAppController().getOptions().getBetMin()))/(sliderSteps-1) + sliderMinX);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // show turns continuous rendering off, so the new positions appear only after a render is
        // requested.
        Gdx.graphics.requestRendering();
    }

    /**
     * Clears to transparent black, then advances and draws the overlay stage. With continuous
     * rendering off, this runs on input and on requested renders.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.overlayStage.act(Gdx.graphics.getDeltaTime());
        game.overlayStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true centres the camera, so stage units stay one per screen pixel, as the
        // slider's raw touch X expects.
        game.overlayStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        createButton.resize(width, height);
        // Both layout groups are removed and rebuilt by layout, so all option and slider actors
        // afterwards are new objects built from the saved options.
        contentGroup.remove();
        summaryGroup.remove();
        layout(width, height);
    }

    /**
     * Sets up everything the screen draws, in this order: the stage and input, the shared
     * background and bars, the header, the keypad, then layout and the layout listener. layout
     * needs the header and the keypad, so they come first.
     */
    @Override
    public void show() {
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        // Back or Escape calls exitApp and returns to the menu screen. The key is still passed on
        // to the normal stage handling.
        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.exitApp();
                    game.setScreen(game.menuScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        // Catching Back keeps the platform from handling the key itself, so the stage's keyDown
        // above receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        btnUpLeft = new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("btn_stretch_up_left"));
        btnDownLeft = new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("btn_stretch_down_left"));
        btnUpCenter = new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("btn_stretch_up_center"));
        btnDownCenter = new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("btn_stretch_down_center"));
        btnUpRight = new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("btn_stretch_up_right"));
        btnDownRight = new NinePatchDrawable(game.getAppController().getUiAtlas().createPatch("btn_stretch_down_right"));

        //Top buttonBar
        game.overlayStage.addActor(game.getAppController().getBackground());
        // The background goes on first and its overlay second, so both sit beneath everything
        // added later.
        game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
        //Bottom buttonBar
        game.overlayStage.addActor(game.getAppController().getBottomBar());
        // layout reads the header's height, so the header must be created before layout runs.
        createButton = new ListItem(game.getLocalizer().translate("Create game"));
        labelScale = 0.21f;
        // With connectOnStart set, the header's arrow icon gets a new drawable, loses its existing
        // listeners and instead opens the player list for the server sessions, anchored to the
        // icon.
        if (game.connectOnStart) {
            createButton.arrowIcon.setDrawable(game.backgroundDrawable);
            createButton.arrowIcon.setVisible(true);
            createButton.arrowIcon.clearListeners();
            createButton.arrowIcon.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.getDialogs().updatePlayerList(game.getNetworkClient().servers.getSessions(), createButton.arrowIcon);
                }
            });
        }

        game.overlayStage.addActor(createButton);

        // Built before layout so the private toggle created there can add it to the stage.
        popup = new PasswordKeypad();

        layout(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());

        // Added last, after every actor built by layout.
        game.overlayStage.addActor(game.layoutListener);
    }

    @Override
    public void hide() {
        // The stage is cleared and disposed, so a later show must build a new one before this
        // screen can render again.
        game.overlayStage.clear();
        game.overlayStage.dispose();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // After a resume, the shared background and its overlay are re-added and forced to z index
        // 0 and 1, so they stay behind the form.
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

}
