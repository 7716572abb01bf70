/*
 * Builds a resizable toggle button with a small image at each end. The two layers, uncheckedGroup
 * from the "_1_" regions and checkedGroup from the "_2_" regions, are assembled from caps and a
 * middle by position type, as in the icon button. The constructor also stores nine-patch drawables
 * for the normal and checked looks in base-class fields. Both end images start with
 * pressedDrawable, and check and uncheck swap them together before calling the base class. The
 * label fills the gap between the end images, and a hidden checkmark is placed just left of where
 * the centered text begins.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

/**
 * Класс переключающей кнопки, которая может растягиваться вне зависимости от контента
 */
public class StretchingToggleButton extends RSTStretchingButton {
    /**
     * Изображения по краям кнопки
     */
    Image startImage, endImage;
    /**
     * Изображения, используемые, когда кнопка выключена и включена, соответственно
     */
    TextureRegionDrawable pressedDrawable, releasedDrawable;

    /**
     * Конструктор кнопки
     * @param x координата Х
     * @param y координата У
     * @param width ширина
     * @param height высота
     * @param text надпись на кнопке
     * @param pressedDrawable изображение для боковых кнопок (когда кнопка выключена)
     * @param releasedDrawable изображение для боковых кнопок (когда кнопка включена)
     * @param type тип кнопки: LEFT, CENTER, RIGHT либо FULL
     */
    public StretchingToggleButton(float x, float y, float width, float height, String text, TextureRegionDrawable pressedDrawable, TextureRegionDrawable releasedDrawable, POSITION_TYPE type) {
        // The running application listener is cast to MainGame to reach the atlas and label style.
        app = (MainGame) Gdx.app.getApplicationListener();
        setBounds(x, y, width, height);
        homeX = x;
        homeY = y;
        this.pressedDrawable = pressedDrawable;
        this.releasedDrawable = releasedDrawable;
        // Both nine-patches come from the UI atlas and go into the base-class fields
        // normalDrawable and checkedDrawable. This constructor does not add them to any actor.
        normalDrawable = new NinePatchDrawable(app.getAppController().getUiAtlas().createPatch("btn_stretch_up"));
        checkedDrawable = new NinePatchDrawable(app.getAppController().getUiAtlas().createPatch("btn_stretch_down"));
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
                // region width over region height, keeping its aspect ratio at the button height.
                actor1.setSize(uncheckedGroup.getHeight() * actor1.getWidth() / actor1.getHeight(),
                    uncheckedGroup.getHeight());
                uncheckedGroup.addActor(actor1);
                actor2 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_l"));
                actor2.setSize(checkedGroup.getHeight() * actor2.getWidth() / actor2.getHeight(),
                    checkedGroup.getHeight());
                checkedGroup.addActor(actor2);
                actor3 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_1_m"));
                // The middle fills the width the left cap leaves and starts at the cap's right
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
                // CENTER uses one middle piece that covers the whole layer in each state.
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
                // The right cap is aligned to the right edge, and its middle stays at x 0 filling
                // the rest.
                actor1.setX(uncheckedGroup.getWidth() - actor1.getWidth());
                uncheckedGroup.addActor(actor1);
                actor2 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_r"));
                actor2.setSize(checkedGroup.getHeight() * actor2.getWidth() / actor2.getHeight(),
                    checkedGroup.getHeight());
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
                // The middle is the width minus both caps. For example, 300 - 20 - 20 = 260,
                // placed at x 20.
                actor5.setSize(uncheckedGroup.getWidth() - actor1.getWidth() - actor3.getWidth(), uncheckedGroup.getHeight());
                actor5.setX(actor1.getRight());
                uncheckedGroup.addActor(actor5);
                // actor1 is reassigned for the checked middle. The unchecked left cap it held is
                // already in its group.
                actor1 = new Image(app.getAppController().getUiAtlas().findRegion("btn_stretch_2_m"));
                actor1.setSize(checkedGroup.getWidth() - actor2.getWidth() - actor4.getWidth(), checkedGroup.getHeight());
                actor1.setX(actor2.getRight());
                checkedGroup.addActor(actor1);
                break;
        }
        // checkedGroup is added after uncheckedGroup, so it draws on top when visible.
        addActor(uncheckedGroup);
        addActor(checkedGroup);
        startImage = new Image(pressedDrawable);
        // Each end image is a square 0.6 of the height, 23 px in from its edge and vertically
        // centered. With width 300 and height 60 the left one is 36x36 at x 23.
        startImage.setBounds(23, height*0.2f, height * 0.6f, height * 0.6f);
        addActor(startImage);
        endImage = new Image(pressedDrawable);
        // The end image mirrors the start one from the right. With the same numbers it sits at 300
        // - 23 - 36 = 241.
        endImage.setBounds(width - 23 - startImage.getWidth(), startImage.getY(), startImage.getWidth(),
            startImage.getHeight());
        addActor(endImage);
        // The label spans the gap between the end images: width - 46 - 2 × icon width, starting at
        // the start image's right edge. With 300x60 that is 182 wide from x 59.
        button = new ScaledLabel(text, app.getAppController().getWhiteLabelAlt(), 0.22f, Touchable.disabled, width - 46
            - startImage.getWidth() * 2, height * 0.4f, Align.center, startImage.getRight(), height * 0.3f);
        addActor(button);
        checkmark = new Image(app.getAppController().getUiAtlas().findRegion("btn_game_call"));
        // The centered text begins at label x + (label width - min width) / 2, and the checkmark
        // ends 0.08h before that. For example, with a min width of 100 the text starts at 100 and
        // the 24-wide checkmark sits at 71.2.
        checkmark.setBounds(button.getX() + (button.getWidth() - button.getMinWidth()) * 0.5f - height * 0.48000002f,
            height*0.3f, height*0.4f, height*0.4f);
        checkmark.setVisible(false);
        addActor(checkmark);
        checked = false;
    }

    @Override
    public void check() {
        // Both end images switch together, and only when the button was unchecked at the time of
        // the call, since checked is read before the base call.
        if (!checked && startImage != null && endImage != null) {
            startImage.setDrawable(releasedDrawable);
            endImage.setDrawable(releasedDrawable);
        }
        super.check();
    }

    @Override
    public void uncheck() {
        // Both end images return to pressedDrawable only when checked was true at the time of the
        // call, then the base class handles the rest.
        if (checked && startImage != null && endImage != null) {
            startImage.setDrawable(pressedDrawable);
            endImage.setDrawable(pressedDrawable);
        }
        super.uncheck();
    }
}
