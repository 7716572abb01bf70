/*
 * Shows a full-screen promo notice built from a JSON object: a localized title, a message picked
 * from data.text by language, a pin code with a copy action and a link action. Everything is laid
 * out inside a square panel centred on screen. resize re-centres the panel and its content without
 * changing their size.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;

import org.json.JSONObject;

public class PromoDialog extends Group {
    MainGame app;
    Image panel;
    Group content;
    ScaledLabel title;
    ScaledLabel text;
    ScaledLabel pin;
    ScaledLabel copyButton;
    ScaledLabel updateButton;

    public PromoDialog (JSONObject data) {
        app = (MainGame) Gdx.app.getApplicationListener();
        // The group covers the whole screen, with the panel centred inside it.
        setBounds(0, 0, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        panel = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        // The panel is a square with sides 90% of the portrait width.
        panel.setSize(app.getAppController().getPortraitWidth() * 0.9f, app.getAppController().getPortraitWidth() * 0.9f);
        panel.setPosition((app.getAppController().getScreenWidth() - panel.getWidth()) * 0.5f, (app.getAppController().getScreenHeight() - panel.getHeight()) * 0.5f);
        addActor(panel);

        content = new Group();
        // content is inset by 5% of the panel width at left and bottom and spans 90% of it,
        // leaving a 5% margin on every side. A 900-wide panel gives 810 of content with 45
        // margins.
        content.setBounds(panel.getX() + panel.getWidth() * 0.05f, panel.getY() + panel.getWidth() * 0.05f, panel.getWidth() * 0.9f, panel.getWidth() * 0.9f);
        addActor(content);
        title = new ScaledLabel(app.getLocalizer().translate("Attention"), app.getAppController().getWhiteLabelAlt(), 0.2f, Touchable.disabled,
                content.getWidth(), content.getHeight() * 0.1f, Align.center, 0, content.getHeight() * 0.88f);
        content.addActor(title);

        // data must carry a text object. The entry keyed by the current language code is used,
        // otherwise the en entry.
        JSONObject text_ = data.optJSONObject("text");
        String translation;
        if (text_.has(app.getLocalizer().getLanguage())) {
            translation = text_.optString(app.getLocalizer().getLanguage());
        } else {
            translation = text_.optString("en");
        }
        text = new ScaledLabel(translation, app.getAppController().getWhiteLabelAlt(), 0.14f,
                Touchable.disabled, content.getWidth(), content.getHeight() * 0.3f, Align.center, 0, content.getHeight() * 0.55f);
        text.setWrap(true);
        content.addActor(text);

        // pinCode is final so that the copy listener can capture it.
        final String pinCode = data.optString("pin");
        pin = new ScaledLabel(pinCode, app.getAppController().getWhiteLabelAlt(), 0.25f, Touchable.disabled,
                content.getWidth(), content.getHeight() * 0.1f, Align.center, 0, content.getHeight() * 0.4f);
        content.addActor(pin);

        Group copyGroup = new Group();
        copyGroup.setBounds(0, content.getHeight() * 0.23f, content.getWidth(), content.getHeight() * 0.1f);
        content.addActor(copyGroup);
        copyButton = new ScaledLabel(app.getLocalizer().translate("Copy code"), app.getAppController().getYellowLabel(), 0.14f,
                Touchable.disabled, copyGroup.getWidth(), copyGroup.getHeight(), Align.center, 0, 0);
        copyGroup.addActor(copyButton);
        // The capture listener acts on touchDown, so copying happens on press, and returning true
        // claims the touch. The label is touch-disabled, so presses land on the group itself.
        copyGroup.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getDialogs().copyToClipboard(pinCode);
                app.getDialogs().showToast(app.getLocalizer().translate("Code copied"), false);
                return true;
            }
        });

        // url is read once here and opened through dialogs.openUrl when the update row is pressed.
        final String url = data.optString("url");
        Group updateGroup = new Group();
        updateGroup.setBounds(0, content.getHeight() * 0.05f, content.getWidth(), content.getHeight() * 0.15f);
        content.addActor(updateGroup);

        updateButton = new ScaledLabel(app.getLocalizer().translate("New version"), app.getAppController().getYellowLabel(), 0.2f,
                Touchable.disabled, updateGroup.getWidth(), updateGroup.getHeight(), Align.center, 0, 0);
        updateGroup.addActor(updateButton);
        updateGroup.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                app.getDialogs().openUrl(url);
                return true;
            }
        });

    }

    /**
     * The panel and content keep their size; only their positions are recomputed from the new
     * screen size.
     */
    public void resize(float newWidth, float newHeight) {
        setBounds(0, 0, newWidth, newHeight);
        panel.setPosition((newWidth - panel.getWidth()) * 0.5f, (newHeight - panel.getHeight()) * 0.5f);
        content.setPosition(panel.getX() + panel.getWidth() * 0.05f, panel.getY() + panel.getWidth() * 0.05f);
    }
}
