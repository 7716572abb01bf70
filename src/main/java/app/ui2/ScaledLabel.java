/*
 * Label subclass that sets a font scale relative to the skin, touchability, an optional size,
 * alignment and position in one constructor call.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.MainGame;

public class ScaledLabel extends Label {
    public ScaledLabel(CharSequence text, LabelStyle style, float baseScale, Touchable touchable,
                       float width, float height, int alignFlags, float x, float y) {
        super(text, style);
        MainGame app = (MainGame) Gdx.app.getApplicationListener();
        float dim = app.getSkin().scale;
        // The font scale is baseScale times skin.scale for the skin's textFont and times
        // boldFontScale otherwise. A base of 0.13 with scale 2 gives 0.26.
        if (style.font.equals(app.getSkin().textFont)) {
            dim = app.getSkin().scale;
        } else {
            dim = app.getSkin().boldFontScale;
        }
        setFontScale(baseScale * dim);
        setTouchable(touchable);
        // A width or height of zero or less leaves that dimension as Label set it.
        if (height > 0) {
            setHeight(height);
        }
        if (width > 0) {
            setWidth(width);
        }
        setAlignment(alignFlags);
        setPosition(x, y);
    }
}
