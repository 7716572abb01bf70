/*
 * Shows a full-screen dialog where the user edits a player's text tag and its color. The
 * constructor dims the screen and pins a panel to its top. The panel holds a title, a text field
 * prefilled from the user status cache, a color switcher, and Cancel and OK labels. A tap below
 * the panel or on Cancel closes the dialog without saving, and Cancel also resets the profile
 * dialog to the cached tag. OK writes the tag to the cache, refreshes whichever screen is showing
 * and sends a "save_note" message. Every close path removes the group, clears the profile dialog's
 * profilePanel and hides the on-screen keyboard.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Диалог добавления тега игроку
 */
@SuppressWarnings("WeakerAccess")
public class NoteDialog extends Group {
    /**
     * Ссылка на основной класс
     */
    MainGame app;
    /**
     * Фон заднего интерфейса
     */
    Image background;
    /**
     * Узел-панель окна
     */
    Group panel;
    /**
     * Фон панели
     */
    Image panelBackground;
    /**
     * Надпись вверху окна
     */
    ScaledLabel titleLabel;
    /**
     * Фон поля ввода
     */
    Image messageBar;
    /**
     * Поле ввода
     */
    TextField textField;
    /**
     * Переключатель цветов тега
     */
    RSTColorSwitcher colorSwitcher;
    /**
     * Кнопка Cancel
     */
    ScaledLabel cancelButton;
    /**
     * Кнопка OK
     */
    ScaledLabel okButton;

    /**
     * Конструктор окна
     * @param id id игрока
     */
    public NoteDialog(long id) {
        // The running application listener is cast to MainGame, and every later call reaches the
        // controller, cache, stages and connection through it.
        app = (MainGame) Gdx.app.getApplicationListener();
        setBounds(0, 0, app.getAppController().getScreenWidth(),app.getAppController().getScreenHeight());
        background = new Image(app.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
        background.setBounds(0, 0, getWidth(), getHeight());
        panel = new Group();
        // The panel is 30% of the portrait width tall and sits at the top of the screen, with y =
        // screen height minus panel height. For example, a screen 1920 tall with a portrait width
        // of 1080 gives a panel 324 tall at y 1596.
        panel.setBounds(0, app.getAppController().getScreenHeight() - app.getAppController().getPortraitWidth()
            * 0.3f, app.getAppController().getScreenWidth(), app.getAppController().getPortraitWidth() * 0.3f);
        addActor(panel);
        panelBackground = new Image(app.getAppController().getUiAtlas().createPatch("panel9slice"));
        // The nine-patch reaches 31 px past each side and 53 px past the top and bottom, so it is
        // 62 px wider and 106 px taller than the panel.
        panelBackground.setBounds(-31, -53, panel.getWidth() + 62, panel.getHeight() + 106);
        panel.addActor(panelBackground);
        // Нажатие ниже панели закрывает окно
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // x and y are in this group's space, which covers the screen from 0,0, so y below
                // the panel's y means the tap landed in the dimmed area. Taps on the panel itself
                // fall through this test.
                if (y < panel.getY()) {
                    remove();
                    app.getAppController().getProfileDialog().profilePanel = null;
                    textField.getOnscreenKeyboard().show(false);
                }
            }
        });
        // The title fills the top 15% of the panel, from 85% of its height up.
        titleLabel = new ScaledLabel(app.getLocalizer().translate("Input tag"), app.getAppController().getWhiteLabelAlt(),
            0.16f, Touchable.disabled, panel.getWidth(), panel.getHeight() * 0.15f, Align.center,
            0, panel.getHeight() * 0.85f);
        panel.addActor(titleLabel);
        messageBar = new Image(app.getAppController().getUiAtlas().createPatch("message bar"));
        // The bar leaves a 1% margin on each side and covers 60% to 85% of the panel height.
        messageBar.setBounds(panel.getWidth() * 0.01f, panel.getHeight() * 0.6f, panel.getWidth() * 0.98f,
            panel.getHeight() * 0.25f);
        panel.addActor(messageBar);
        // The field starts with the cached tag text. Its style gives gray text and the atlas
        // cursor, with null for the other two style drawables.
        textField = new TextField(app.getUserStatusCache().getTagText(id), new TextField.TextFieldStyle(app.getSkin().textFont, Color.GRAY, new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("cursor_write_msg")), null,null));
        textField.setMaxLength(100);
        // The field starts 9 px in from the bar's left edge and is 30 px narrower than the bar, so
        // it stops 21 px short of the bar's right edge.
        textField.setSize(messageBar.getWidth() - 30, messageBar.getHeight());
        textField.setPosition(messageBar.getX() + 9, messageBar.getY());
        panel.addActor(textField);
        // The stage that gets keyboard focus depends on the current screen: topStage on the game
        // screen, overlayStage elsewhere. Typed keys reach the field only through the focused
        // stage.
        if (app.getScreen().equals(app.gameScreen))
            app.topStage.setKeyboardFocus(textField);
        else
            app.overlayStage.setKeyboardFocus(textField);
        textField.getOnscreenKeyboard().show(true);
        // The cursor is placed after the last character of the prefilled text.
        textField.setCursorPosition(app.getUserStatusCache().getTagText(id).length());
        colorSwitcher = new RSTColorSwitcher(messageBar.getX(), panel.getHeight() * 0.3f, messageBar.getWidth(), panel.getHeight() * 0.25f);
        // A non-empty cached tag brings back its saved color by name. With no tag text the
        // switcher starts on RED.
        if (!app.getUserStatusCache().getTagText(id).isEmpty())
            colorSwitcher.selectColorByName(app.getUserStatusCache().getTagColor(id));
        else
            colorSwitcher.selectColor(RSTColorSwitcher.TAG_COLOR.RED);
        panel.addActor(colorSwitcher);
        cancelButton = new ScaledLabel(app.getLocalizer().translate("Cancel"), app.getAppController().getWhiteLabelAlt(), 0.2f,
            Touchable.enabled, panel.getWidth()*0.5f, panel.getHeight()*0.15f, Align.center, 0, panel.getHeight()*0.1f);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                // The profile dialog is reset from the cache, so the text and color shown there
                // return to the last saved values.
                app.getAppController().getProfileDialog().setTagColor(app.getUserStatusCache().getTagColor(id));
                app.getAppController().getProfileDialog().setTag(app.getUserStatusCache().getTagText(id));
                remove();
                app.getAppController().getProfileDialog().profilePanel = null;
                textField.getOnscreenKeyboard().show(false);
            }
        });
        panel.addActor(cancelButton);
        // OK takes the right half of the panel and Cancel the left, both at 10% of the panel
        // height.
        okButton = new ScaledLabel(app.getLocalizer().translate("OK"), app.getAppController().getWhiteLabelAlt(), 0.2f,
            Touchable.enabled, panel.getWidth()*0.5f, panel.getHeight()*0.15f, Align.center,
            panel.getWidth()*0.5f, panel.getHeight()*0.1f);
        okButton.addListener(new ClickListener() {
            @SneakyThrows
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundPlayer().soundEnabled)
                    app.getSoundPlayer().clickSound.play();
                // The text is trimmed first, so surrounding spaces are neither cached nor sent. An
                // empty result is still saved.
                String note = textField.getText().trim();
                // The cache keeps the color as its enum name, while the server message below
                // carries its ordinal.
                app.getUserStatusCache().saveTag(id, note, colorSwitcher.getSelectedColor().name());
                app.getAppController().getProfileDialog().setTag(note);
                // The player's row is found by an actor named with the id. It is refreshed only on
                // the friends or profile screen, and only when its class is exactly RSTUserGroup.
                if (app.overlayStage.getRoot().findActor(""+id) != null && (app.getScreen().equals(app.friendsScreen) ||
                        app.getScreen().equals(app.profileScreen))) {
                    if (app.overlayStage.getRoot().findActor("" + id).getClass().equals(RSTUserGroup.class))
                        ((RSTUserGroup) app.overlayStage.getRoot().findActor("" + id)).updateStatus();
                }
                if (app.getScreen().equals(app.gameScreen))
                    app.gameScreen.updateInfoLabels();
                if (app.getScreen().equals(app.leadersScreen))
                    app.leadersScreen.refreshPositions();
                // The payload holds the id, the color ordinal and the trimmed note.
                JSONObject data = new JSONObject();
                data.put("id", id);
                data.put("color", colorSwitcher.getSelectedColor().ordinal());
                data.put("note", note);
                app.getConnection().send("save_note", data);
                remove();
                app.getAppController().getProfileDialog().profilePanel = null;
                textField.getOnscreenKeyboard().show(false);
            }
        });
        panel.addActor(okButton);
    }

    /**
     * Поменять размеры окна
     * @param width ширина
     * @param height высота
     */
    public void layoutContents(float width, float height) {
        // Only widths and positions change on resize. The heights of the panel, title, bar and
        // buttons stay at their constructor values, and the panel is pinned to the top again.
        setBounds(0, 0, width, height);
        background.setBounds(0, 0, getWidth(), getHeight());
        panel.setBounds(0, height - panel.getHeight(), width, panel.getHeight());
        panelBackground.setBounds(-31, -53, panel.getWidth() + 62, panel.getHeight() + 106);
        titleLabel.setBounds(0, panel.getHeight() - titleLabel.getHeight(), panel.getWidth(), titleLabel.getHeight());
        messageBar.setBounds(panel.getWidth() * 0.01f, panel.getHeight() * 0.6f, panel.getWidth() * 0.98f,
            messageBar.getHeight());
        // The switcher gets the new full width and 25% of the kept panel height.
        colorSwitcher.resize(width, panel.getHeight() * 0.25f);
        // Both buttons keep their y and split the new panel width in halves.
        cancelButton.setBounds(0, cancelButton.getY(), panel.getWidth() * 0.5f, cancelButton.getHeight());
        okButton.setBounds(panel.getWidth() * 0.5f, okButton.getY(),
            panel.getWidth() * 0.5f, okButton.getHeight());
    }
}
