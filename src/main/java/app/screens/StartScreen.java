/*
 * Runs the first-run setup screen: the player enters a name, can change the avatar, can open the
 * license text, and can fill in a captcha before going on to the menu. show() builds a fresh
 * overlay stage with the background, a CaptchaWidget and a content group made by
 * createContentGroup from the name, avatar and license groups, and hide() clears and disposes that
 * stage. The Continue click trims the name, stores it in the connection and preferences, copies
 * the captcha text, then either registers or defers and switches to the menu screen. Each user
 * action is appended to actionLog and sent as one event when the player quits with Back.
 */
package app.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;
import com.pelmelin.utils.LabelButton;
import com.pelmelin.utils.RSTCompositeButton;

import app.ui2.CaptchaWidget;
import app.ui2.ScaledLabel;

import lombok.SneakyThrows;

import java.util.HashMap;

import org.json.JSONArray;

public class StartScreen implements Screen {

    /**
     * Strips leading and trailing ' ' characters only, one at a time; tabs and other whitespace
     * stay. For example "  Ann " gives "Ann", and "" gives "". A null argument fails at the first
     * length() call.
     */
    public static String trimSpaces(String str) {
        String trimmedString = str;
        if (trimmedString.length() > 0) {
            if (trimmedString.substring(0, 1).equals(" ")) {
                trimmedString = trimmedString.substring(1, trimmedString.length());
                while (trimmedString.length() > 0) {
                    if (trimmedString.substring(0, 1).equals(" ")) {
                        trimmedString = trimmedString.substring(1, trimmedString.length());
                    } else break;
                }
            }
            // Needed because stripping leading spaces can empty the string: "   " becomes "" here,
            // and the trailing pass is skipped.
            if (trimmedString.length() > 0)
                if (trimmedString.substring(trimmedString.length() - 1, trimmedString.length()).equals(" ")) {
                    trimmedString = trimmedString.substring(0, trimmedString.length() - 1);
                    while (trimmedString.length() > 0) {
                        if (trimmedString.substring(trimmedString.length() - 1, trimmedString.length()).equals(" ")) {
                            trimmedString = trimmedString.substring(0, trimmedString.length() - 1);
                        } else break;
                    }
                }
        } else {
            trimmedString = "";
        }
        return trimmedString;
    }

    /**
     * Built in show() before createContentGroup runs; createContentGroup, layoutContent and resize
     * read its height or call it, so they must not run before show().
     */
    public CaptchaWidget captchaInputGroup;
    Group contentGroup;
    Group nameGroup;
    /**
     * Replaced by each createNameInputGroup call; the Continue handler, finishNameEntry and the
     * key listener all act on the current instance.
     */
    public TextField nameField;
    public Image avatarImage;
    /**
     * Cast from the running application listener when the screen is constructed, so it must be
     * created after a MainGame is the listener, or the cast throws ClassCastException.
     */
    MainGame game = (MainGame) Gdx.app.getApplicationListener();
    TextField.TextFieldStyle textFieldStyle;
    /**
     * 0 when finishNameEntry last saw an empty field, 1 otherwise.
     */
    public int nameState = 0;
    /**
     * Filled only in the Back-key handler, with the last action and the whole log, just before the
     * event is sent.
     */
    HashMap<String, String> eventData = new HashMap<>();
    /**
     * Next free index in actionLog; each put uses actionCount++, so entries stay at consecutive
     * indices starting at 0.
     */
    public int actionCount = 0;
    public JSONArray actionLog = new JSONArray();

    /**
     * Builds the bottom band of the content, from 5% to 29% of its height: two clickable license
     * labels that both open the about screen, and a Continue button with an invisible touch target
     * on top.
     */
    public Group createLicenseGroup(float width, float height) {
        Group group = new Group();
        group.setBounds(0, 0.05f * height, width, 0.24f * height);

        // The font scale is 18% of the content height divided by the panel padding, so the text
        // scales with the screen.
        ScaledLabel textInLicense1 = new ScaledLabel(game.getLocalizer().translate("license agreement1"), game.getAppController().getGrayLabel(), 0.18f * height / game.getAppController().getPanelPadding(), Touchable.enabled, group.getWidth() * 0.9f, group.getHeight() * 0.25f, Align.center, group.getWidth() * 0.05f, group.getHeight() * 0.75f);
        textInLicense1.setWrap(true);
        textInLicense1.addListener(new ClickListener() {
            @Override
            @SneakyThrows
            public void clicked(InputEvent event, float x, float y) {
                actionLog.put(actionCount++, "click on license");
                game.setScreen(game.aboutScreen);
            }
        });
        group.addActor(textInLicense1);

        ScaledLabel textInLicense2 = new ScaledLabel(game.getLocalizer().translate("license agreement2"), game.getAppController().getCyanLabel(), 0.18f * height / game.getAppController().getPanelPadding(), Touchable.enabled, group.getWidth() * 0.9f, group.getHeight() * 0.25f, Align.top, group.getWidth() * 0.05f, group.getHeight() * 0.5f);
        textInLicense2.setWrap(true);
        textInLicense2.addListener(new ClickListener() {
            @Override
            @SneakyThrows
            public void clicked(InputEvent event, float x, float y) {
                actionLog.put(actionCount++, "click on license");
                game.setScreen(game.aboutScreen);
            }
        });
        group.addActor(textInLicense2);

        Label label = new Label(game.getLocalizer().translate("Continue"), game.getAppController().getWhiteLabelAlt());
        LabelButton continueButton = new LabelButton(group.getWidth() * 0.9f, group.getHeight() * 0.5f, width * 0.05f, 0f, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE, game.getAppController().getUiAtlas(), label);
        group.addActor(continueButton);

        // Invisible button over the continue button that handles touches
        Button button = new Button(new Button.ButtonStyle(null, null, null));
        // Same bounds as the continue button and added after it, so this empty-style button sits
        // on top and receives the touches.
        button.setBounds(continueButton.getX(), continueButton.getY(), continueButton.getWidth(), continueButton.getHeight());
        // A capture listener sees touchDown and touchUp before other listeners and only changes
        // how the button looks, pressed or normal.
        button.addCaptureListener(new InputListener() {
            @Override
            @SneakyThrows
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int keyCode) {
                actionLog.put(actionCount++,"touchDown continueButton");
                continueButton.showPressed();
                label.setColor(Color.GRAY);
                // Returning true claims the touch, so this listener also gets the matching
                // touchUp.
                return true;
            }

            @Override
            @SneakyThrows
            public void touchUp(InputEvent event, float x, float y, int pointer, int keyCode) {
                actionLog.put(actionCount++,"touchUp continueButton");
                continueButton.showNormal();
                label.setColor(Color.WHITE);
            }
        });
        button.addListener(new ClickListener() {
            @Override
            @SneakyThrows
            public void clicked(InputEvent event, float x, float y) {
                actionLog.put(actionCount++, "click on continueButton");
                // Checks the raw text first, then the trimmed text: an all-space name such as "
                // " passes here but becomes empty after trimSpaces and takes the toast branch
                // below.
                if (!game.getNameHelper().getText().isEmpty()) {
                    String textInNameInput = trimSpaces(game.getNameHelper().getText());
                    // Writes the trimmed name back to the field and puts the cursor at its end.
                    nameField.setText(textInNameInput);
                    nameField.setCursorPosition(textInNameInput.length());
                    if (!textInNameInput.isEmpty()) {
                        actionLog.put(actionCount++,"name ok: "+textInNameInput);
                        game.getConnection().userName = textInNameInput;
                        // Saves under the "name" key, and flush() writes preferences out before
                        // the screen changes.
                        game.getAppController().getPreferences().putString("name", game.getConnection().userName);
                        game.getAppController().getPreferences().flush();
                        if (captchaInputGroup != null) {
                            actionLog.put(actionCount++,"inputCaptchaGroup not null");
                            // Overwrites the connection's captcha with the typed text only when a
                            // captcha value is already set there.
                            if (game.getConnection().captcha != null) {
                                actionLog.put(actionCount++,"write captcha to parameter");
                                game.getConnection().captcha = captchaInputGroup.captchaField.getText();
                            }
                        }
                        // When the profile is not ready, registration is skipped and rulesShown is
                        // set; either way the menu screen opens next.
                        if (game.profileReady) {
                            actionLog.put(actionCount++,"start registration");
                            game.getConnection().registerWithGoogle();
                        } else {
                            actionLog.put(actionCount++, "finish registration later (not signed)");
                            game.rulesShown = true;
                        }
                        actionLog.put(actionCount++,"go to menuScreen");
                        game.setScreen(game.menuScreen);
                    } else {
                        actionLog.put(actionCount++,"textField empty after format text");
                        game.getDialogs().showToast(game.getLocalizer().translate("Input name"), false);
                        // Moves focus to the name field and opens the on-screen keyboard so the
                        // player can type straight away.
                        game.overlayStage.setKeyboardFocus(nameField);
                        nameField.getOnscreenKeyboard().show(true);
                    }
                } else {
                    actionLog.put(actionCount++, "textField for input name is empty");
                    game.getDialogs().showToast(game.getLocalizer().translate("Input name"), false);
                    game.overlayStage.setKeyboardFocus(nameField);
                    nameField.getOnscreenKeyboard().show(true);
                }
            }
        });
        group.addActor(button);
        return group;
    }

    /**
     * Builds the top quarter of the content: a title label, a text-field background made from a
     * stretched center piece and a right cap, and the name TextField.
     */
    public Group createNameInputGroup(String inputNameString, float width, float height) {

        Group group = new Group();
        // Centred horizontally on the screen and placed from 75% to 100% of the given height.
        group.setBounds((game.getAppController().getScreenWidth() - width) * 0.5f, 0.75f * height, width, 0.25f * height);
        group.setName("inputNameGroup");

        ScaledLabel label = new ScaledLabel(inputNameString, game.getAppController().getWhiteLabelAlt(), 0.4f, Touchable.disabled,  width, group.getHeight() * 0.5f, Align.center, 0.0f, group.getHeight() * 0.5f);
        label.setName("inputNameTitle");
        // If the title is wider than its box, the font is shrunk by width / minWidth; for example
        // a box 300 wide and text 600 wide halves the scale. If that drops the text below 14 units
        // high, the scale is raised back to a 14 height and the overflow is shown with an
        // ellipsis.
        if (label.getMinWidth() > label.getWidth()) {
            label.setFontScale(label.getFontScaleX() * (label.getWidth() / label.getMinWidth()));
            if (label.getMinHeight() < 14.0f) {
                label.setFontScale(label.getFontScaleX() * (14.0f / label.getMinHeight()));
                label.setEllipsis(true);
            }
        }
        group.addActor(label);

        Image rightImg = new Image(game.getAppController().getUiAtlas().findRegion("right"));
        Image centerImg = new Image(game.getAppController().getUiAtlas().findRegion("center"));

        // Scales the right cap to 40% of the group height while keeping its aspect ratio.
        rightImg.setSize((rightImg.getWidth() * 0.4f * group.getHeight()) / rightImg.getHeight(), group.getHeight() * 0.4f);
        // The center piece fills 95% of the width minus the cap, so the cap placed at its right
        // edge ends at 95% of the width.
        centerImg.setBounds(0f, group.getHeight() * 0.1f, width * 0.95f - rightImg.getWidth(), group.getHeight() * 0.4f);

        // These names let resizeNameInput find the actors again through findActor.
        centerImg.setName("textFieldBackground");
        rightImg.setName("textFieldBackgroundRight");

        group.addActor(centerImg);

        rightImg.setPosition(centerImg.getWidth(), centerImg.getY());
        group.addActor(rightImg);

        // This local style hides the textFieldStyle field; the cursor drawable is set on it
        // further down.
        TextField.TextFieldStyle textFieldStyle = new TextField.TextFieldStyle(game.getSkin().textFont, Color.WHITE, null, null, null);
        nameField = new TextField("", textFieldStyle);
        nameField.setOnlyFontChars(false);
        // Input is capped at 64 characters.
        nameField.setMaxLength(64);
        // With no stored text the field shows a hint; otherwise it starts with the stored text run
        // through the localizer.
        if (game.getNameHelper().getText().equals("")) {
            nameField.setMessageText(game.getLocalizer().translate("Your name"));
        } else {
            nameField.setText(game.getLocalizer().translate(game.getNameHelper().getText()));
        }

        nameField.setWidth(centerImg.getWidth());
        nameField.setHeight(centerImg.getHeight() * 0.9f);

        nameField.setPosition(0.02f * width, centerImg.getHeight() * 0.15f);

        textFieldStyle.cursor = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor"));
        nameField.setName("textFieldToEnterName");

        // Each key copies the whole field text into the name helper, which the Continue handler
        // reads; Enter or Return ends entry.
        nameField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            @SneakyThrows
            public void keyTyped(TextField textField, char key) {
                actionLog.put(actionCount++, "type key ");
                game.getNameHelper().setText(nameField.getText());
                if (key == '\n' || key == '\r') {
                    finishNameEntry();
                }
            }
        });

        // Only logs the touch and then leaves it to the default InputListener handling.
        nameField.addCaptureListener(new InputListener() {
            @Override
            @SneakyThrows
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                actionLog.put(actionCount++,"touchDown textField for input name");
                return super.touchDown(event, x, y, pointer, button);
            }
        });
        group.addActor(nameField);


        return group;
    }


    /**
     * Builds the middle band of the content, from 31% to 75% of its height: the avatar image and a
     * Change avatar button with a photo icon and an invisible touch target.
     */
    public Group createAvatarGroup(float width, float height) {
        Group group = new Group();
        group.setBounds(0, 0.31f * height, width, 0.44f * height);

        // Shows the loaded avatar texture when there is one, otherwise a placeholder atlas region.
        if (game.getAppController().hasAvatar()) {
            avatarImage = new Image(game.getAppController().getAvatarTexture());
        } else {
            avatarImage = new Image(game.getAppController().getUiAtlas().findRegion("load_ava_place"));
        }
        avatarImage.setName("imageView");
        // A square 30% of the content height on each side, centred horizontally at width / 2.
        avatarImage.setBounds(width * 0.5f - 0.15f * height, group.getHeight() * 0.3f, 0.3f * height, 0.3f * height);

        group.addActor(avatarImage);

        Label loadAvatarLabel = new Label(game.getLocalizer().translate("Change avatar"), game.getAppController().getWhiteLabelAlt());

        LabelButton loadAvatarButton = new LabelButton(group.getWidth() * 0.9f, group.getHeight() * 0.25f, width * 0.05f, 0f, RSTCompositeButton.BUTTON_TYPE.WITH_OUTLINE, game.getAppController().getUiAtlas(), loadAvatarLabel);
        group.addActor(loadAvatarButton);
        Image iconPhoto = new Image(game.getAppController().getUiAtlas().findRegion("icon_photo"));
        // The icon sits at 85% of the button width, half the button height tall, with its aspect
        // ratio kept.
        iconPhoto.setBounds(loadAvatarButton.getWidth() * 0.85f, loadAvatarButton.getHeight() * 0.25f, (iconPhoto.getWidth() * loadAvatarButton.getHeight() * 0.5f) / iconPhoto.getHeight(), loadAvatarButton.getHeight() * 0.5f);
        loadAvatarButton.addActor(iconPhoto);

        // Invisible button over the avatar button that handles touches
        Button button = new Button(new Button.ButtonStyle(null, null, null));
        // Matches the avatar button's size and x offset, sitting on top of it like the continue
        // target.
        button.setBounds(width * 0.05f, 0, loadAvatarButton.getWidth(), loadAvatarButton.getHeight());
        button.addCaptureListener(new InputListener() {
            @Override
            @SneakyThrows
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                actionLog.put(actionCount++, "touchDown loadAvatarButton");
                loadAvatarButton.showPressed();
                Actor buttonLabel = loadAvatarButton.label;
                buttonLabel.setColor(Color.GRAY);
                iconPhoto.setColor(Color.GRAY);
                return true;
            }

            @Override
            @SneakyThrows
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                actionLog.put(actionCount++,"touchUp loadAvatarButton");
                loadAvatarButton.showNormal();
                Actor buttonLabel = loadAvatarButton.label;
                buttonLabel.setColor(Color.WHITE);
                iconPhoto.setColor(Color.WHITE);
            }
        });
        button.addListener(new ClickListener() {
            @Override
            @SneakyThrows
            public void clicked(InputEvent event, float x, float y) {
                actionLog.put(actionCount++,"click on loadAvatarButton");
                // Sets the game's backgroundWait flag, then asks the dialogs to pick a new image
                // for avatarImage.
                game.backgroundWait = true;
                game.getDialogs().pickAvatar(avatarImage, false, 150);
            }
        });
        group.addActor(button);
        return group;
    }

    /**
     * Builds the main content group and adds the name, avatar and license groups in that order. It
     * reads captchaInputGroup's height, so it only works after show() has created the captcha
     * widget.
     */
    Group createContentGroup() {
        Group group = new Group();
        float groupHeight = game.getAppController().getScreenHeight() * 0.8f;
        // On tablets the height follows the screen width instead: 75% of it.
        if (game.getDialogs().isTablet()) groupHeight = game.getAppController().getScreenWidth() * 0.75f;
        // The x term always comes to 0. The y centres the group in the height left after the
        // captcha; for example a 1000-high screen, a 200 captcha and an 800 group give y = 0.
        group.setBounds(
                (game.getAppController().getScreenWidth() - game.getAppController().getScreenWidth()) * 0.5f,
                (game.getAppController().getScreenHeight() - captchaInputGroup.getHeight() - groupHeight) * 0.5f,
                game.getAppController().getScreenWidth(),
                groupHeight);

        nameGroup = createNameInputGroup(game.getLocalizer().translate("Input name"), game.getAppController().getScreenWidth(), groupHeight);
        group.addActor(nameGroup);

        Group avatarGroup = createAvatarGroup(group.getWidth(), groupHeight);
        group.addActor(avatarGroup);

        Group licenseGroup = createLicenseGroup(group.getWidth(), groupHeight);
        group.addActor(licenseGroup);

        return group;
    }

    /**
     * Repeats the width geometry of createNameInputGroup for a new width, finding each actor by
     * name in the overlay stage. It relies on those named actors being on the current stage.
     */
    public void resizeNameInput(float width) {
        game.overlayStage.getRoot().findActor("inputNameGroup").setWidth(width);
        game.overlayStage.getRoot().findActor("inputNameGroup").setX((game.getAppController().getScreenWidth() - width) * 0.5f);
        game.overlayStage.getRoot().findActor("inputNameTitle").setWidth(width);
        game.overlayStage.getRoot().findActor("textFieldBackground").setWidth(width * 0.95f - game.overlayStage.getRoot().findActor("textFieldBackgroundRight").getWidth());
        game.overlayStage.getRoot().findActor("textFieldBackground").setX(0.0f);
        game.overlayStage.getRoot().findActor("textFieldBackgroundRight").setX(game.overlayStage.getRoot().findActor("textFieldBackground").getRight());
        game.overlayStage.getRoot().findActor("textFieldToEnterName").setWidth(game.overlayStage.getRoot().findActor("textFieldBackground").getWidth());
        game.overlayStage.getRoot().findActor("textFieldToEnterName").setX(width * 0.02f);
    }

    /**
     * Re-centres the content below the captcha height for the new size, then resizes the name
     * input to the full width.
     */
    void layoutContent(float width, float height) {
        contentGroup.setPosition((width - contentGroup.getWidth()) * 0.5f, (height - captchaInputGroup.getHeight() - contentGroup.getHeight()) * 0.5f);
        resizeNameInput(width);
    }

    /**
     * Hides the keyboard, clears keyboard focus and requests a frame, then records whether the
     * field is empty in nameState.
     */
    public void finishNameEntry() {
        nameField.getOnscreenKeyboard().show(false);
        game.overlayStage.setKeyboardFocus(null);
        Gdx.graphics.requestRendering();
        if (nameField.getText().equals("")) {
            nameState = 0;

        } else {
            nameState = 1;
        }
    }

    /**
     * Clears and disposes the shared overlay stage; show() creates a new one, so the stage must
     * not be used between hide and the next show.
     */
    @Override
    public void hide() {
        game.logger.info(this + " hide");
        game.overlayStage.clear();
        game.overlayStage.dispose();
    }

    @Override
    @SneakyThrows
    public void pause() {
        game.logger.info(this + " pause");
        actionLog.put(actionCount++,"pause startScreen");
    }

    /**
     * Clears to transparent black, then advances and draws the overlay stage.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.overlayStage.act(Gdx.graphics.getDeltaTime());
        game.overlayStage.draw();
    }

    @Override
    public void dispose() {}

    /**
     * Updates the viewport with camera centring before laying out the captcha and content, so
     * positions use the new size.
     */
    @Override
    @SneakyThrows
    public void resize(int width, int height) {
        game.overlayStage.getViewport().update(width, height, true);
        captchaInputGroup.positionCentered(width, height);
        layoutContent(width, height);
        actionLog.put(actionCount++,"resize startScreen");

    }

    /**
     * Removes the background and adds it back, then setZIndex(0) moves it below every other actor
     * so it is drawn first.
     */
    @Override
    @SneakyThrows
    public void resume() {
        game.logger.info(this + " resume");
        game.getAppController().getBackground().remove();
        game.overlayStage.addActor(game.getAppController().getBackground());
        game.getAppController().getBackground().setZIndex(0);
        actionLog.put(actionCount++,"resume startScreen");
    }

    @Override
    @SneakyThrows
    public void show() {
        game.logger.info(this + " show");
        Gdx.graphics.setContinuousRendering(true);

        // The stage subclass catches the Back key to log the session and quit; every other key
        // goes on to the default Stage handling.
        game.overlayStage = new Stage(new ScreenViewport()) {
            @Override
            @SneakyThrows
            public boolean keyDown(int keyCode) {
                // Back or Escape: report the action log and quit
                if (keyCode == Input.Keys.BACK || keyCode == 111) {
                    game.exitApp();
                    // Records the newest log entry as the last action, or "0 actions" when nothing
                    // was logged.
                    if (actionCount > 0) {
                        eventData.put("last action",actionLog.opt(actionCount - 1).toString());
                    }else {eventData.put("last action","0 actions");}
                    actionLog.put(actionCount++,"exit from startScreen");
                    eventData.put("actions", actionLog.toString());
                    game.getDialogs().logEvent("EXIT_ON_START_SCREEN",eventData);
                    Gdx.app.exit();
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.overlayStage);
        // Catching BACK keeps the platform from handling it itself, so the keyDown handler above
        // receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Added first, so the background is drawn under everything added after it.
        game.overlayStage.addActor(game.getAppController().getBackground());

        textFieldStyle = new TextField.TextFieldStyle(game.getSkin().textFont, Color.WHITE, new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor")), null, null);

        // On phones the captcha is 20% of the screen height, full width, at 80% of the height. On
        // tablets it is 18% of the width high and 90% of the width wide.
        float captchaHeight = game.getAppController().getScreenHeight() * 0.2f;
        if (game.getDialogs().isTablet()) captchaHeight = game.getAppController().getScreenWidth() * 0.18f;
        float captchaWidth = game.getAppController().getScreenWidth();

        float captchaY = game.getAppController().getScreenHeight() * 0.8f;
        if (game.getDialogs().isTablet()) {
            // Places the tablet captcha's top at half of (screen height + 95% of width). For
            // example a 1200 by 1600 screen gives height 216 and y = (1600 + 1140) / 2 - 216 =
            // 1154.
            captchaY = (game.getAppController().getScreenHeight() + game.getAppController().getScreenWidth() * 0.95f) * 0.5f - captchaHeight;
            captchaWidth = game.getAppController().getScreenWidth() * 0.9f;
        }

        captchaInputGroup = new CaptchaWidget(
                game.getDialogs().isTablet(),
                captchaWidth,
                captchaHeight,
                (game.getAppController().getScreenWidth() - captchaWidth) * 0.5f,
                captchaY,
                textFieldStyle);
        game.overlayStage.addActor(captchaInputGroup);


        // Must follow the captcha creation, since createContentGroup reads the captcha height.
        contentGroup = createContentGroup();
        game.overlayStage.addActor(contentGroup);
        // The captcha widget stays hidden unless the connection already holds a captcha value.
        if (game.getConnection().captcha == null) {
            captchaInputGroup.setVisible(false);
        }
        // Added last, so the layout listener is the topmost actor on the stage.
        game.overlayStage.addActor(game.layoutListener);
        actionLog.put(actionCount++,"show startScreen");
    }

}
