/*
 * Draws a thin bar across the top of the screen holding a rotating spinner and a localized
 * connecting message, centred together. It starts hidden. showSpinner starts or restarts an
 * endless rotation and shows the bar, hide hides it and ends the rotation, and refreshText
 * re-translates the message and re-centres it.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;

public class ReconnectOverlay extends Group {
    MainGame app;
    Image background;
    Label message;
    Image spinner;
    Group content;

    public ReconnectOverlay() {
        app = (MainGame) Gdx.app.getApplicationListener();
        // The bar is 6.2% of the screen height tall and anchored to the top edge.
        setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() * 0.062f);
        setPosition(0, app.getAppController().getScreenHeight() - getHeight());

        background = new Image(app.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
        background.setBounds(0, 0, getWidth(), getHeight());
        addActor(background);

        message =  new Label(app.getLocalizer().translate("Connection to the server..."), app.getAppController().getWhiteLabelAlt());
        message.setTouchable(Touchable.disabled);
        message.setFontScale(app.getSkin().scale * 0.17f);
        message.setSize(message.getMinWidth(), getHeight());

        spinner = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        spinner.setSize(getHeight() * 0.9f, getHeight() * 0.9f);
        spinner.setY(getHeight() * 0.05f);

        content = new Group();
        // The content width is the spinner width plus the message's minimum width. A 119-high bar
        // gives a 107 spinner, so a 300-wide message makes content 407 wide.
        content.setSize(spinner.getWidth() + message.getMinWidth(), getHeight());
        content.addActor(spinner);
        message.setX(spinner.getRight());
        content.addActor(message);
        content.setX((getWidth() - content.getWidth()) * 0.5f);
        addActor(content);
        // resize runs before hide, so the overlay starts correctly placed but invisible.
        resize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        hide();
    }

    public void resize(float newWidth, float newHeight) {
        setWidth(newWidth);
        background.setWidth(newWidth);
        content.setX((getWidth() - content.getWidth()) * 0.5f);
        setPosition(0, newHeight - getHeight());
    }

    @Override
    public void act(float delta) {
        try {
            super.act(delta);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSpinner() {
        try {
            // A centred origin makes the rotation turn around the image's middle.
            spinner.setOrigin(Align.center);
            if (spinner.hasActions()) {
                (spinner.getActions().first()).restart();
            } else {
                // The spinner turns 360 degrees each second, with no end.
                spinner.addAction(Actions.forever(Actions.rotateBy(360, 1f)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        setVisible(true);
    }

    public void refreshText() {
        message.setText(app.getLocalizer().translate("Connection to the server..."));
        content.setWidth(spinner.getWidth() + message.getMinWidth());
        content.setX((getWidth() - content.getWidth()) * 0.5f);
        addActor(content);
    }

    public void hide() {
        setVisible(false);
        try {
            // The first action is the RepeatAction made by Actions.forever. finish makes it
            // complete on its next act, when the actor drops it, and showSpinner then adds a new
            // one.
            if (spinner.hasActions()) {
                ((RepeatAction) spinner.getActions().first()).finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
