/*
 * Builds a captcha row as a Group that is buttonHeight tall. A label fills the upper half, and the
 * lower half, of height h = 0.5 × buttonHeight, holds a text field over a left, center and right
 * background, the captcha image and a reload button. Typed text is copied to the app controller on
 * each key and restored on construction, so a rebuilt widget keeps it. Reload asks the connection
 * for a new captcha, clears the text in both places and refocuses the field.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import com.pelmelin.MainGame;

public class CaptchaWidget extends Group {
    MainGame app;
    public TextField captchaField;
    public Image captchaImage;
    Button reloadButton;
    Image leftImage, rightImage, centerImage;
    ScaledLabel label;
    boolean hasLeftImage;
    public CaptchaWidget(boolean hasLeftImage, float width, float buttonHeight, float x, float y, TextField.TextFieldStyle style) {
        app = (MainGame) Gdx.app.getApplicationListener();
        this.hasLeftImage = hasLeftImage;
        setBounds(x, y, width, buttonHeight);

        // The label sits at y = 0.5 × buttonHeight with half the height, which puts it in the
        // upper half.
        label = new ScaledLabel(app.getLocalizer().translate("Input code"), app.getAppController().getWhiteLabelAlt(), 0.4f, Touchable.disabled, width, 0.5f * buttonHeight, Align.center, 0, 0.5f * buttonHeight);
        addActor(label);

        reloadButton = new Button(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_reload")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_reload_press")));
        // This makes a square button of side 0.5 × buttonHeight at the bottom right. With width
        // 400 and buttonHeight 80, it is 40 wide at x = 360.
        reloadButton.setBounds(width - 0.5f * buttonHeight, 0, 0.5f * buttonHeight, 0.5f * buttonHeight);
        reloadButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                app.getConnection().sendCommand("get_captcha");
                captchaField.setText("");
                app.getAppController().setCaptchaText( "");
                app.overlayStage.setKeyboardFocus(captchaField);
                captchaField.getOnscreenKeyboard().show(true);
            }
        });
        addActor(reloadButton);

        captchaImage = new Image(app.getAppController().getBackgroundDrawable());
        // The image is two button widths wide and starts 3.1 widths from the right edge. In the
        // example it spans 276 to 356, leaving a 4-unit gap before the button.
        captchaImage.setBounds(width - 3.1f * reloadButton.getWidth(), 0, 2f * reloadButton.getWidth(), reloadButton.getHeight());
        addActor(captchaImage);

        float h = reloadButton.getHeight();
        rightImage = new Image(app.getAppController().getUiAtlas().findRegion("right"));
        centerImage = new Image(app.getAppController().getUiAtlas().findRegion("center"));
        leftImage = new Image(app.getAppController().getUiAtlas().findRegion("left"));
        // Left and right are scaled to height h with their aspect ratio kept.
        rightImage.setSize(rightImage.getWidth() * h / rightImage.getHeight(), h);
        leftImage.setSize(leftImage.getWidth() * h / leftImage.getHeight(), h);
        leftImage.setHeight(h);
        centerImage.setHeight(h);
        // This keeps the background's right end at 0.95 × width − 3h. With width 400, h 40, a
        // right piece 10 wide and no left piece, the center is 380 − 120 − 10 = 250 wide and the
        // row ends at 260, before the captcha image.
        if(hasLeftImage)centerImage.setWidth(0.95f * getWidth() - 3f * h - rightImage.getWidth() - leftImage.getWidth());else centerImage.setWidth(0.95f * getWidth() - 3f * h - rightImage.getWidth());

        if(hasLeftImage) {
            addActor(leftImage);
            centerImage.setX(leftImage.getWidth());
        }
        addActor(centerImage);
        rightImage.setX(centerImage.getRight());
        addActor(rightImage);

        captchaField = new TextField("", style);
        captchaField.setMaxLength(10);
        if(!app.getAppController().getCaptchaText().equals("")) {
            captchaField.setText(app.getAppController().getCaptchaText());
        }
        captchaField.setWidth(centerImage.getWidth());
        captchaField.setHeight(h);
        // The field lies exactly over the center piece, so text appears inside the background.
        captchaField.setPosition(centerImage.getX(), 0);
        // The name lets other code find this field with findActor.
        captchaField.setName("tfCaptcha");
        captchaField.setTextFieldListener(new TextField.TextFieldListener() {
            @Override
            public void keyTyped(TextField textField, char c) {
                app.getAppController().setCaptchaText(captchaField.getText());
            }
        });
        // As a capture listener, it sees a touch before the field's own listeners do.
        captchaField.addCaptureListener(new InputListener()
        {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
            {
                Gdx.graphics.setContinuousRendering(true);
                // This casts without a null check, so an overlay stage lacking an actor of that
                // name fails here.
                TextField nameField = (TextField)app.overlayStage.getRoot().findActor("textFieldToEnterName");
                // nameState records 0 when the name field is empty and 1 otherwise.
                if (nameField.getText().equals(""))
                    app.captchaScreen.nameState = 0;
                else
                    app.captchaScreen.nameState = 1;

                return true;
            }
        });
        addActor(captchaField);
    }

    public void positionCentered(float screenWidth, float screenHeight){
        float y;
        // On tablets the widget's top is placed at (screenHeight + 0.95 × portraitWidth) / 2. With
        // 1000 and 600 that is 785. Elsewhere its bottom is placed at 80% of the screen height.
        if(app.getDialogs().isTablet()) {
            y = (screenHeight + 0.95f * app.getAppController().getPortraitWidth()) * 0.5f - getHeight();
        } else {
            y = screenHeight * 0.8f;
        }
        setPosition((screenWidth - getWidth()) * 0.5f, y);
    }
}
