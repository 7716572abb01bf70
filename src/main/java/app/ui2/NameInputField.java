/*
 * Draws a single-line name entry bar: a stretched centre image with a cap on its right, a text
 * field laid over them, and, when editing the player's own name, a title label above. For the own
 * name the text is mirrored into the game's name helper on each keystroke; otherwise it is copied
 * into the text member. The integer state records whether the keyboard should be shown (2 or 3) or
 * dismissed (0 or 1), and whether the field is empty (0 or 2) or not (1 or 3). This lets layout
 * reopen or close the keyboard after a size change. Keyboard handling switches continuous
 * rendering on, and dismissKeyboard turns it back off.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.MainGame;

public class NameInputField extends Group {
    boolean focusPending = false;
    int state = 0;
    String text = "";
    boolean ownName = false;
    public TextField textField;
    MainGame game;
    Stage stage;
    Image right, center;

    public NameInputField(String text, float x, float y, final Stage stage, final boolean ownName, boolean focus){
        game = (MainGame)Gdx.app.getApplicationListener();
        this.stage = stage;
        this.ownName = ownName;
        this.text = text;
        float barHeight = game.getAppController().getScreenHeight() * 0.065f;
        // Bar height is 6.5% of screen height in landscape, otherwise 10% of screen width. For
        // example, a 1280x720 landscape screen gives 46.8.
        if(!game.getDialogs().isLandscape()) barHeight = game.getAppController().getScreenWidth() * .1f;
        float barWidth = game.getAppController().getScreenWidth();
        // The own-name bar is twice as tall, to hold the title, and sits 2.1 bar heights below y.
        // The plain bar is one bar high and sits 1.3 bar heights below y.
        if(ownName)
            setBounds(x, y - barHeight * 2.1f, barWidth, barHeight * 2f);
            else
            setBounds(x, y - barHeight * 1.3f, barWidth, barHeight);

        // Placed at y = barHeight, the upper half of the own-name bar, and hidden when not editing
        // the own name.
        ScaledLabel label = new ScaledLabel(text, game.getAppController().getWhiteLabel(), 0.5f * barHeight / game.getAppController().getScreenHeight(), Touchable.disabled, barWidth, barHeight, Align.center, 0, barHeight);
        label.setName("inputNameTitle");
        label.setVisible(ownName);
        addActor(label);

        right = new Image(game.getAppController().getUiAtlas().findRegion("right"));
        center = new Image(game.getAppController().getUiAtlas().findRegion("center"));
        right.setSize(right.getWidth() * (barHeight / right.getHeight()), barHeight);
        // Centre plus right cap span 95% of the bar width. The cap's width keeps its region's
        // aspect ratio at bar height.
        center.setSize((barWidth * .95f) - right.getWidth(), barHeight);
        center.setName("textFieldBackground");
        right.setName("textFieldBackgroundRight");
        addActor(center);
        right.setX(center.getRight());
        addActor(right);

        TextField.TextFieldStyle style = new TextField.TextFieldStyle(game.getSkin().textFont, Color.WHITE, null, null, null);
        textField = new TextField("", style);
        textField.setMaxLength(64);
        if(ownName) {
            // An empty stored name shows the translated placeholder instead of text, so the field
            // itself stays empty.
            if (game.getNameHelper().getText().equals("")) {
                textField.setMessageText(game.getLocalizer().translate("Your name"));
            } else {
                textField.setText(game.getLocalizer().translate(game.getNameHelper().getText()));
            }
        } else
            textField.setText(text);
        textField.setWidth(center.getWidth());
        // Indented by 2% of the bar width and vertically centred on the background using the
        // field's minimum height.
        textField.setPosition(barWidth * .02f, (center.getHeight() * .5f) - textField.getMinHeight() * .5f);
        style.cursor = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("cursor"));
        textField.setAlignment(Align.left | Align.bottom);
        textField.setName("textFieldToEnterName");
        textField.setTextFieldListener(new TextField.TextFieldListener() {
                @Override
                public void keyTyped(TextField textField, char c) {
                    // Keeps the backing text in step with every keystroke, then marks the keyboard
                    // as wanted. Enter or Return closes it, which resets state to 0 or 1.
                    if(ownName)
                        game.getNameHelper().setText(NameInputField.this.textField.getText());
                    else
                        NameInputField.this.text = NameInputField.this.textField.getText();
                    if (NameInputField.this.textField.getText().equals(""))
                        state = 2;
                    else
                        state = 3;
                    if (c == '\n' || c == '\r') {
                        dismissKeyboard();
                    }
                }
            });
        textField.addCaptureListener(new InputListener() {
                                         @Override
                                         public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                             // Half a second after a tap, continuous rendering is
                                             // switched on while the keyboard is in use.
                                             Timer.schedule(new Timer.Task() {
                                                 @Override
                                                 public void run() {
                                                     focusPending = true;
                                                     Gdx.graphics.setContinuousRendering(true);
                                                 }
                                             }, 0.5f);
                                             if (NameInputField.this.textField.getText().equals("")) {
                                                 state = 2;
                                             } else {
                                                 state = 3;
                                             }
                                             // The inherited InputListener touchDown returns
                                             // false, so this capture listener does not take the
                                             // touch and the text field's own handling still runs.
                                             return super.touchDown(event, x, y, pointer, button);
                                         }
                                     });
        // With focus requested, only state is set here; the keyboard itself appears when layout
        // calls focus.
        if (focus) {
            if(this.text.equals("")) state = 2;
            else
                state = 3;
        }

        addActor(textField);
    }

    /**
     * Gives the field keyboard focus, opens the on-screen keyboard and puts the cursor after the
     * stored text. For the own name that length comes from the name helper, otherwise from the
     * text member.
     */
    public void focus(){
        stage.setKeyboardFocus(textField);
        textField.getOnscreenKeyboard().show(true);
        if(ownName)
            textField.setCursorPosition(game.getNameHelper().getText().length());
        else
            textField.setCursorPosition(text.length());
        focusPending = false;
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                focusPending = true;
                Gdx.graphics.setContinuousRendering(true);
            }
        }, 0.5f);
    }

    /**
     * Reapplies width and vertical offset, resizes the background pieces and the field, then
     * reopens or closes the keyboard to match state, so a resize keeps the current editing mode.
     */
    public void layout(float y, float width, float height){
        setWidth(width);
        if(ownName)
            setY(y - getHeight() * 2.1f);
        else
            setY(y - getHeight() * 1.3f);
        center.setWidth((width * .95f) - right.getWidth());
        right.setX(center.getRight());
        textField.setWidth(center.getWidth());
        if (state == 0 || state == 1) {
            dismissKeyboard();
        }
        if (state == 2 || state == 3) {
            focus();
        }
    }

    public void dismissKeyboard() {
        textField.getOnscreenKeyboard().show(false);
        stage.setKeyboardFocus(null);
        focusPending = false;
        // Continuous rendering is stopped and one more frame requested, so the screen redraws once
        // without the keyboard.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        if(textField.getText().equals("")) state = 0;
        else
            state = 1;
    }

    public String getText(){
        return textField.getText();
    }

    public void setText(String text){
        textField.setText(text);
    }
}
