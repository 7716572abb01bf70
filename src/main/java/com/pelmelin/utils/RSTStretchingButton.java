/*
 * A toggle button Group with a checked look, an unchecked look, a checkmark and a label whose
 * style follows the state. check and uncheck change both the look and the checked flag, while
 * showChecked and showUnchecked change only the look and leave the flag and checkmark as they
 * were. shake jiggles the button sideways and then returns it to homeX.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

import app.ui2.ScaledLabel;

import com.pelmelin.MainGame;

public class RSTStretchingButton extends Group {
    MainGame app;

    NinePatchDrawable normalDrawable;
    NinePatchDrawable checkedDrawable;
    Group uncheckedGroup;
    Group checkedGroup;
    Image checkmark;
    ScaledLabel button;
    float homeX;
    float homeY;

    boolean checked = false;

    public enum POSITION_TYPE {
        LEFT,
        CENTER,
        RIGHT,
        FULL
    }

    /**
     * Does nothing if the button is already checked, so repeated calls are harmless.
     */
    public void check() {
        if (!checked) {
            checkedGroup.setVisible(true);
            uncheckedGroup.setVisible(false);
            checkmark.setVisible(true);
            button.setStyle(app.getAppController().getYellowLabel());
            checked = true;
        }
    }

    public void shake() {
        // getX() is read while the sequence is built, before the queued move to home runs, so the
        // offsets are relative to the current x. A width of 200 gives steps of +20, −20, +10 and
        // −10 at 0.05 s each, and then the final run sets x back to homeX.
        addAction(Actions.moveTo(homeX, homeY));
        addAction(Actions.sequence(Actions.moveTo(getX() + getWidth() * 0.1f, getY(), 0.05f), Actions.moveTo(getX() - getWidth() * 0.1f, getY(), 0.05f), Actions.moveTo(getX() + getWidth() * 0.05f, getY(), 0.05f), Actions.moveTo(getX() - getWidth() * 0.05f, getY(), 0.05f), Actions.moveTo(getX(), getY()), Actions.run(new Runnable() {
            @Override
            public void run() {
                setX(homeX);
            }
        })));
    }

    /**
     * Only the visuals change here, so isChecked still reports the old flag.
     */
    public void showChecked() {
        checkedGroup.setVisible(true);
        uncheckedGroup.setVisible(false);
        button.setStyle(app.getAppController().getYellowLabel());
    }

    public void showUnchecked() {
        checkedGroup.setVisible(false);
        uncheckedGroup.setVisible(true);
        button.setStyle(app.getAppController().getWhiteLabelAlt());
    }

    public void uncheck() {
        if (checked) {
            checkedGroup.setVisible(false);
            uncheckedGroup.setVisible(true);
            button.setStyle(app.getAppController().getWhiteLabelAlt());
            checkmark.setVisible(false);
            checked = false;
        }
    }

    public boolean isChecked() {
        return checked;
    }
}
