/*
 * Builds a resizable toggle button with an optional icon from atlas pieces. It makes two layers of
 * the same size: uncheckedGroup from the "_1_" regions, visible, and checkedGroup from the "_2_"
 * regions, hidden. The position type picks the pieces. LEFT uses a left cap and a middle, RIGHT
 * uses a middle and a right cap, FULL uses both caps around a middle, and CENTER uses a middle
 * alone. Caps keep their aspect ratio at the button height and the middle fills the remaining
 * width. check and uncheck swap the icon between its two drawables before handing on to the base
 * class.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

/**
 * Класс кнопки с иконкой, которая может растягиваться вне зависимости от контента
 */
@SuppressWarnings("WeakerAccess")
public class StretchingIconButton extends RSTStretchingButton {
    /**
     * Изображение иконки
     */
    Image iconImage = null;
    /**
     * Изображения для состояния выключено и включено, соответственно
     */
    TextureRegionDrawable pressedDrawable, releasedDrawable;

    /**
     * Конструктор кнопки
     * @param x координата Х
     * @param y координата Y
     * @param width ширина
     * @param height высота
     * @param text надпись на кнопке
     * @param pressedDrawable изображение для иконки (когда кнопка выключена); если null, иконки нет
     * @param releasedDrawable изображение для иконки (когда кнопка включена)
     * @param type тип кнопки: LEFT, CENTER, RIGHT либо FULL
     */
    public StretchingIconButton(float x, float y, float width, float height, String text, TextureRegionDrawable pressedDrawable, TextureRegionDrawable releasedDrawable, POSITION_TYPE type) {
        // The running application listener is cast to MainGame to reach the atlas and label style.
        app = (MainGame) Gdx.app.getApplicationListener();
        setBounds(x, y, width, height);
        // homeX and homeY keep the constructor position in the base-class fields.
        homeX = x;
        homeY = y;
        this.pressedDrawable = pressedDrawable;
        this.releasedDrawable = releasedDrawable;
        uncheckedGroup = new Group();
        uncheckedGroup.setSize(width, height);
        uncheckedGroup.setVisible(true);
        checkedGroup = new Group();
        checkedGroup.setSize(width, height);
        checkedGroup.setVisible(false);
        Actor actor1, actor2, actor3, actor4, actor5;
        switch (type) {
            case LEFT:
                actor1 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_l"));
                // A new Image takes its region's size, so the cap width becomes height times
                // region width over region height. For example, a 30x90 region on a 60-tall button
                // gives a 20-wide cap.
                actor1.setSize(uncheckedGroup.getHeight() * actor1.getWidth() / actor1.getHeight(),
                    uncheckedGroup.getHeight());
                uncheckedGroup.addActor(actor1);
                actor2 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_l"));
                actor2.setSize(checkedGroup.getHeight() * actor2.getWidth() / actor2.getHeight(),
                    checkedGroup.getHeight());
                checkedGroup.addActor(actor2);
                actor3 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_m"));
                // The middle fills whatever the left cap leaves and starts at the cap's right
                // edge.
                actor3.setSize(uncheckedGroup.getWidth() - actor1.getWidth(), uncheckedGroup.getHeight());
                actor3.setX(actor1.getRight());
                uncheckedGroup.addActor(actor3);
                actor4 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_m"));
                actor4.setSize(checkedGroup.getWidth() - actor2.getWidth(), checkedGroup.getHeight());
                actor4.setX(actor2.getRight());
                checkedGroup.addActor(actor4);
                break;
            case CENTER:
                actor1 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_m"));
                // CENTER has no caps, so one middle piece covers the whole layer in each state.
                actor1.setSize(uncheckedGroup.getWidth(), uncheckedGroup.getHeight());
                uncheckedGroup.addActor(actor1);
                actor2 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_m"));
                actor2.setSize(checkedGroup.getWidth(), checkedGroup.getHeight());
                checkedGroup.addActor(actor2);
                break;
            case RIGHT:
                actor1 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_r"));
                actor1.setSize(uncheckedGroup.getHeight() * actor1.getWidth() / actor1.getHeight(),
                    uncheckedGroup.getHeight());
                // The right cap is pushed to the right edge. Its middle keeps x 0 and ends where
                // the cap begins.
                actor1.setX(uncheckedGroup.getWidth() - actor1.getWidth());
                uncheckedGroup.addActor(actor1);
                actor2 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_r"));
                actor2.setSize(checkedGroup.getHeight() * actor2.getWidth() / actor2.getHeight(),
                    checkedGroup.getHeight());
                // The x is computed from uncheckedGroup's width, which equals checkedGroup's
                // because both groups get the same size.
                actor2.setX(uncheckedGroup.getWidth() - actor2.getWidth());
                checkedGroup.addActor(actor2);
                actor3 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_m"));
                actor3.setSize(uncheckedGroup.getWidth() - actor1.getWidth(), uncheckedGroup.getHeight());
                uncheckedGroup.addActor(actor3);
                actor4 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_m"));
                actor4.setSize(checkedGroup.getWidth() - actor2.getWidth(), checkedGroup.getHeight());
                checkedGroup.addActor(actor4);
                break;
            case FULL:
                actor1 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_l"));
                actor1.setSize(uncheckedGroup.getHeight() * actor1.getWidth() / actor1.getHeight(),
                    uncheckedGroup.getHeight());
                uncheckedGroup.addActor(actor1);
                actor2 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_l"));
                actor2.setSize(checkedGroup.getHeight() * actor2.getWidth() / actor2.getHeight(),
                    checkedGroup.getHeight());
                checkedGroup.addActor(actor2);
                actor3 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_r"));
                actor3.setSize(uncheckedGroup.getHeight() * actor3.getWidth() / actor3.getHeight(),
                    uncheckedGroup.getHeight());
                actor3.setX(uncheckedGroup.getWidth() - actor3.getWidth());
                uncheckedGroup.addActor(actor3);
                actor4 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_r"));
                actor4.setSize(checkedGroup.getHeight() * actor4.getWidth() / actor4.getHeight(),
                    checkedGroup.getHeight());
                actor4.setX(uncheckedGroup.getWidth() - actor4.getWidth());
                checkedGroup.addActor(actor4);
                actor5 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_m"));
                // With both caps the middle is the width minus the two cap widths. For example,
                // 300 - 20 - 20 = 260, starting at x 20.
                actor5.setSize(uncheckedGroup.getWidth() - actor1.getWidth() - actor3.getWidth(), uncheckedGroup.getHeight());
                actor5.setX(actor1.getRight());
                uncheckedGroup.addActor(actor5);
                // actor1 is reused here for the checked layer's middle. The unchecked left cap is
                // already added, so reassigning the variable does not affect it.
                actor1 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_m"));
                actor1.setSize(checkedGroup.getWidth() - actor2.getWidth() - actor4.getWidth(), checkedGroup.getHeight());
                actor1.setX(actor2.getRight());
                checkedGroup.addActor(actor1);
                break;
        }
        // checkedGroup is added second, so it draws over uncheckedGroup whenever it is visible.
        addActor(uncheckedGroup);
        addActor(checkedGroup);
        if (pressedDrawable != null) {
            iconImage = new Image(pressedDrawable);
            // The icon is a square 0.6 of the height, 23 px from the right edge and vertically
            // centered. With width 300 and height 60 it is 36x36 at x 241, y 12.
            iconImage.setBounds(width - 23 - height * 0.6f, height * 0.2f, height * 0.6f, height * 0.6f);
            addActor(iconImage);
        }
        // The label runs from 23 + 0.4h and is width - 46 - h wide. With 300x60 that is x 47 and
        // width 194, ending at 241 where the icon begins.
        button = new ScaledLabel(text, app.getAppController().getWhiteLabelAlt(), 0.22f, Touchable.disabled, width - 46
            - height, height * 0.4f, Align.center, 23 + height * 0.4f, height * 0.3f);
        addActor(button);
        checkmark = new Image(app.getAppController().getUiAtlas().findRegion("btn_game_call"));
        // The checkmark sits at x 23 and is 0.4h square, so it ends where the label starts (23 +
        // 24 = 47 when the height is 60). It starts hidden.
        checkmark.setBounds(23, height*0.3f, height*0.4f, height*0.4f);
        checkmark.setVisible(false);
        addActor(checkmark);
        // Без надписи иконка ставится по центру
        if (text.isEmpty() && iconImage != null)
            iconImage.setX((width - iconImage.getWidth()) * 0.5f);
        checked = false;
    }

        @Override
        public void check() {
            // The test reads checked before the base call runs. The icon switches to
            // releasedDrawable only when the button was unchecked at the time of the call.
            if (!checked && iconImage != null) {
                iconImage.setDrawable(releasedDrawable);
            }
            super.check();
        }

        @Override
        public void uncheck() {
            // The icon returns to pressedDrawable only when the button was checked at the time of
            // the call.
            if (checked && iconImage != null) {
                iconImage.setDrawable(pressedDrawable);
            }
            super.uncheck();
        }

    @Override
    public void showChecked() {
        // Only forwards to the base class. The icon drawable is left as it is.
        super.showChecked();
    }

    @Override
    public void showUnchecked() {
        super.showUnchecked();
    }

    /**
     * Задать цвет иконки
     * @param color цвет (см. класс Color)
     */
    @Override
    public void setColor(Color color) {
        // Only the icon is tinted. The background pieces, label and checkmark keep their colors.
        iconImage.setColor(color);
    }

}
