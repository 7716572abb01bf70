/*
 * Builds one of three equal button cells in a strip, with a touch highlight, an icon scaled to
 * half the strip height and one or two translated labels beneath it. The index picks the cell:
 * side by side in portrait, stacked from the top in landscape. The highlight shows while a press
 * is held and stays after release only while the checked flag is set, so setChecked and the touch
 * listener share that flag. resize repeats the constructor's placement for new dimensions and
 * keeps the current icon size.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

public class CheckButton extends Group {

    ScaledLabel primaryLabel, secondaryLabel;
    Image background, icon;
    MainGame app;
    /**
     * Strip thickness and full strip length; each button takes a third of size, and setExpanded
     * and resize reuse both values.
     */
    float height, size;
    /**
     * Changed only through setChecked; touches never toggle it, they only decide whether the
     * highlight stays after release.
     */
    boolean checked;
    int index;
    /**
     * Highlight images for each orientation, made once so resize can swap between them.
     */
    TextureRegionDrawable pressedHorizDrawable, pressedVertDrawable;

    public CheckButton(float width, float height, int i, String iconPath, String primText,
                       String secondaryText, boolean twoLine) {
        this.app = (MainGame) Gdx.app.getApplicationListener();
        this.size = width;
        this.height = height;
        this.index = i;
        pressedHorizDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas()
                .findRegion("btn_game_pressed_bg_horiz"));
        pressedVertDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas()
                .findRegion("btn_game_pressed_bg_vert"));
        if (app.getDialogs().isLandscape()) {
            // Landscape swaps the axes: the button is height wide and a third of width tall, with
            // index 0 on top; for width 300, index 0 gets y 200 and index 2 gets y 0.
            setBounds(0.0f, (1-(float)(i+1)/3f)*width, height, width / 3);
            background = new Image(pressedVertDrawable);
        } else {
            setBounds((float) i * width / 3, 0.0f, width / 3, height);
            background = new Image(pressedHorizDrawable);
        }
        background.setBounds(0.0f, 0.0f, this.getWidth(), this.getHeight());
        this.addActor(background);
        // Hidden until pressed or checked; added first so it draws behind the icon and labels.
        background.setVisible(false);
        this.addCaptureListener(new InputListener() {
                                    @Override
                                    public boolean touchDown(InputEvent event, float x, float y,
                                                             int pointer, int button) {
                                        background.setVisible(true);
                                        // Returning true claims the touch, which is what makes
                                        // touchUp arrive at this listener.
                                        return true;
                                    }

                                    @Override
                                    public void touchUp(InputEvent event, float x, float y,
                                                        int pointer, int button) {
                                        if (!isChecked()) {
                                            background.setVisible(false);
                                        }
                                    }
                                });
        icon = new Image(app.getAppController().getGameAtlas().findRegion(iconPath));
        // The icon is scaled to half the height parameter, keeping its aspect ratio, and centred
        // horizontally; in portrait, where the button is h tall, its bottom lands at
        // 0.5*(0.6h-0.5h)+0.4h = 0.45h, so it spans 0.45h to 0.95h.
        icon.setBounds(0.5f * (this.getWidth() - icon.getWidth() * 0.5f * height
                / icon.getHeight()), 0.5f * (this.getHeight()*0.6f - 0.5f * height)
                + 0.4f*height, icon.getWidth() * 0.5f * height / icon.getHeight(), 0.5f * height);
        this.addActor(icon);
        // A single label fills 0.18h under the icon, from 0.15h to 0.33h in portrait, and is as
        // wide as the scaled icon.
        primaryLabel = new ScaledLabel(app.getLocalizer().translate(primText),
                app.getAppController().getGrayLabel(), 0.11f, Touchable.disabled,
                icon.getWidth(), 0.18f*height, Align.center, icon.getX(),
                icon.getY()-height*0.3f);
        this.addActor(primaryLabel);
        if (twoLine) {
            this.secondaryLabel = new ScaledLabel(app.getLocalizer().translate(secondaryText),
                    app.getAppController().getGrayLabel(), 0.11f, Touchable.disabled,
                    icon.getWidth(), 0.09f*height, Align.center, icon.getX(),
                    icon.getY()-height*0.3f);
            this.addActor(secondaryLabel);
            // With two lines the band is split: the secondary text keeps the lower 0.09h starting
            // at 0.15h, and the primary moves up to start at 0.3h with the same height.
            primaryLabel.setHeight(0.09f*height);
            primaryLabel.setY(icon.getY()-height*0.15f);
        }
    }

    /**
     * Only the portrait layout changes: expanded mirrors the slot order, so with size 300 index 0
     * moves from x 0 to x 200 and index 2 from x 200 to x 0; in landscape the call does nothing.
     */
    public void setExpanded(boolean b) {
        if (!app.getDialogs().isLandscape()) {
            if (b) {
                setBounds((1 - (float) (this.index + 1) / 3f) * size, 0.0f, size / 3, height);
            } else {
                setBounds((float) index * size / 3, 0.0f, size / 3, height);
            }
        }
    }

    public void resize(float width, float height) {
        this.height = height;
        this.size = width;
        if (app.getDialogs().isLandscape()) {
            setBounds(0.0f, (1-(float)(index+1)/3f)*width, height, width / 3);
            background.setDrawable(pressedVertDrawable);
        } else {
            setBounds((float)index*width/3, 0.0f, width / 3, height);
            background.setDrawable(pressedHorizDrawable);
        }
        background.setBounds(0.0f, 0.0f, this.getWidth(), this.getHeight());
        // The icon keeps its current size and is only re-centred for the new bounds; the labels
        // keep their heights and follow the icon.
        icon.setBounds(0.5f*(getWidth()-icon.getWidth()),0.5f*(getHeight()*0.6f-icon.getHeight())+
                0.4f*height, icon.getWidth(), icon.getHeight());
        if (secondaryLabel != null) {
            primaryLabel.setBounds(icon.getX(), icon.getY()-0.15f*height,
                    icon.getWidth(), primaryLabel.getHeight());
            secondaryLabel.setBounds(icon.getX(), icon.getY()-0.3f*height,
                    icon.getWidth(), secondaryLabel.getHeight());
        } else {
            primaryLabel.setBounds(icon.getX(), icon.getY()-0.3f*height,
                    icon.getWidth(), primaryLabel.getHeight());
        }
    }

    public void setActive(boolean active) {
        if (active) {
            // An alpha action with no duration applies on the next act; disabling touch also keeps
            // the highlight listener from firing.
            this.addAction(Actions.alpha(1.0f));
            this.setTouchable(Touchable.enabled);
        } else {
            this.addAction(Actions.alpha(0.5f));
            this.setTouchable(Touchable.disabled);
        }
    }

    public void setChecked(boolean b) {
        this.checked = b;
        background.setVisible(b);
    }

    public void setSecondaryText(String text) {
        if (secondaryLabel != null) {
            // Does nothing on single-line buttons; otherwise the text switches to the darker grey
            // style and is shown untranslated.
            secondaryLabel.setStyle(app.getAppController().getDarkGrayLabel());
            secondaryLabel.setText(text);
        }
    }

    public void removeSecondaryLabel() {
        secondaryLabel.remove();
        secondaryLabel = null;
        // Restores the single-line label band that the constructor uses when no second line is
        // requested.
        primaryLabel.setHeight(0.18f*height);
        primaryLabel.setY(icon.getY()-height*0.3f);
    }

    public void setIconAndText(Drawable drawable, String text) {
        // The text is shown as given, without the localizer translation the constructor applies.
        icon.setDrawable(drawable);
        primaryLabel.setText(text);
    }

    public boolean isChecked() {
        return checked;
    }
}
