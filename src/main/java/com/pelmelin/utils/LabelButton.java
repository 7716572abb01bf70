package com.pelmelin.utils;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Align;

/**
 * Класс кнопки с текстовой надписью
 */
@SuppressWarnings("WeakerAccess")
public class LabelButton extends RSTCompositeButton {
    /**
     * Область с надписью кнопки
     */
    public Label label;

    /**
     * Конструктор кнопки
     * @param x координата X
     * @param y координата Y
     * @param width ширина
     * @param height высота
     * @param type тип кнопки
     * @param atlas текстурный атлас кнопки
     * @param label надпись на кнопке; уменьшается, если не помещается в центральную часть кнопки
     */
    public LabelButton(float x, float y, float width, float height, BUTTON_TYPE type, TextureAtlas atlas, Label label) {
        super(x, y, width, height, type, atlas);
        this.label = label;
        // When the label's natural width exceeds 90% of the centre image width, the font is scaled
        // down to fit exactly that 90%. Example: centre width 200, label 240 wide, so the scale is
        // multiplied by 180/240 = 0.75.
        if (this.label.getMinWidth() > centerImage.getWidth() * 0.9f)
            this.label.setFontScale(this.label.getFontScaleX() *
                (centerImage.getWidth() * 0.9f / this.label.getMinWidth()));
        // The label spans the whole centre part and the full button height, so centred alignment
        // puts the text in the middle of the centre image.
        this.label.setSize(centerImage.getWidth(), super.getHeight());
        this.label.setAlignment(Align.center);
        this.label.setX(centerImage.getX());
        // Touches go through the label to the button beneath it.
        this.label.setTouchable(Touchable.disabled);
        addActor(this.label);
    }
}
