/*
 * Draws an outlined composite button with a label and an icon inside the button, then lays an
 * invisible Button on top to catch touches. A press grays the label and icon and shows the button
 * pressed; a release restores white and the normal look.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import app.ui2.ScaledLabel;
import com.pelmelin.MainGame;

public class IconTextButton extends Group {
    /**
     * Set before the constructor body runs, so the application listener must be a MainGame or the
     * cast fails.
     */
    MainGame game = (MainGame)Gdx.app.getApplicationListener();
    public ScaledLabel caption;

    public IconTextButton (float iconTextButtonWidth, float iconTextButtonHeight, TextureRegion textureRegion,String label){
        setSize(iconTextButtonWidth, iconTextButtonHeight);
        final RSTCompositeButton button = new RSTCompositeButton(getWidth(),iconTextButtonHeight,0,0, RSTCompositeButton.BUTTON_TYPE.WITH_OUTLINE,game.getAppController().getUiAtlas());
        addActor(button);

        caption = new ScaledLabel(label,game.getAppController().getWhiteLabelAlt(),3.0f * iconTextButtonHeight /game.getAppController().getPanelPadding(), Touchable.disabled,button.getWidth(),button.getHeight(),1,0,0);
        addActor(caption);

        final Image icon = new Image(textureRegion);
        // The icon is half the button height, keeps the region's aspect ratio and sits at 85% of
        // the width, centered vertically; a 200x40 button and a 64x32 region give a 40x20 icon at
        // (170, 10).
        icon.setBounds(button.getWidth()*0.85f,button.getHeight() * 0.25f, button.getHeight() * 0.5f * icon.getWidth() / icon.getHeight(), button.getHeight() * 0.5f);
        button.addActor(icon);

        Button touchArea = new Button(new Button.ButtonStyle(null,null,null));
        // Added last, so scene2d hit testing reaches it before the other children; it is shifted
        // right by 5% of the group width.
        touchArea.setBounds(iconTextButtonWidth*0.05f,0,button.getWidth(),button.getHeight());
        touchArea.addCaptureListener(new InputListener() {
            // Returning true makes this listener also receive the matching touchUp.
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int buttonIndex) {
                button.showPressed();
                caption.setColor(Color.GRAY);
                icon.setColor(Color.GRAY);
                return true;
            }
            public void touchUp (InputEvent event, float x, float y, int pointer, int buttonIndex) {
                button.showNormal();
                caption.setColor(Color.WHITE);
                icon.setColor(Color.WHITE);
            }
        });
        addActor(touchArea);
    }

}
