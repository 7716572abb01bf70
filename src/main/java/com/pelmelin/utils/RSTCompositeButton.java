/*
 * Draws a three-piece button from atlas regions: a left cap, a stretched center and a right cap,
 * with the region set chosen by BUTTON_TYPE. A second set of pressed-state regions is loaded up
 * front. showPressed and showNormal swap all three drawables at once without touching sizes or
 * positions. The button holds no listener, so callers must invoke those two methods themselves.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class RSTCompositeButton extends Group {

    Drawable leftDrawable;
    Drawable centerDrawable;
    Drawable rightDrawable;

    Drawable leftPressedDrawable;
    Drawable centerPressedDrawable;
    Drawable rightPressedDrawable;

    Image leftImage;
    Image rightImage;
    Image centerImage;

    /**
     * WITH_OUTLINE, INVITE and OPEN share the big left and center regions and differ only at the
     * right cap. CREATE has its own regions, and WITHOUT_OUTLINE uses the plain "left", "center"
     * and "right" regions.
     */
    public enum BUTTON_TYPE {
        WITH_OUTLINE,
        INVITE,
        OPEN,
        WITHOUT_OUTLINE,
        CREATE
    }

    /**
     * Setting the bounds first matters because the center width below reads getWidth.
     */
    public RSTCompositeButton(float buttonWidth, float buttonHeight, float buttonPosX, float buttonPosY, BUTTON_TYPE buttonType, TextureAtlas atlas){

        setBounds(buttonPosX, buttonPosY, buttonWidth, buttonHeight);

        if (buttonType.equals(BUTTON_TYPE.WITH_OUTLINE) || buttonType.equals(BUTTON_TYPE.INVITE) || buttonType.equals(BUTTON_TYPE.OPEN)) {
            leftDrawable = new TextureRegionDrawable(atlas.findRegion("button_big_left"));
            centerDrawable = new TextureRegionDrawable(atlas.findRegion("button_big_center"));
            if (buttonType.equals(BUTTON_TYPE.INVITE))
                rightDrawable = new TextureRegionDrawable(atlas.findRegion("game_button_invite_right"));
            else if (buttonType.equals(BUTTON_TYPE.OPEN))
                rightDrawable = new TextureRegionDrawable(atlas.findRegion("unlock_private_game_right"));
            else rightDrawable = new TextureRegionDrawable(atlas.findRegion("button_big_right"));
        }
        else if (buttonType.equals(BUTTON_TYPE.CREATE)) {
            leftDrawable = new TextureRegionDrawable(atlas.findRegion("button_create_left"));
            centerDrawable = new TextureRegionDrawable(atlas.findRegion("button_create_middle"));
            rightDrawable = new TextureRegionDrawable(atlas.findRegion("button_create_right"));
        }
        else {
            leftDrawable = new TextureRegionDrawable(atlas.findRegion("left"));
            centerDrawable = new TextureRegionDrawable(atlas.findRegion("center"));
            rightDrawable = new TextureRegionDrawable(atlas.findRegion("right"));
        }

        // These big-press regions are the default; INVITE and OPEN replace only the right cap, and
        // CREATE replaces all three. WITHOUT_OUTLINE therefore presses with the same big-press
        // regions as WITH_OUTLINE.
        leftPressedDrawable = new TextureRegionDrawable(atlas.findRegion("button_big_press_left"));
        centerPressedDrawable = new TextureRegionDrawable(atlas.findRegion("button_big_press_center"));
        if (buttonType.equals(BUTTON_TYPE.INVITE))
            rightPressedDrawable = new TextureRegionDrawable(atlas.findRegion("game_button_invite_press_right"));
        else if (buttonType.equals(BUTTON_TYPE.OPEN))
            rightPressedDrawable = new TextureRegionDrawable(atlas.findRegion("unlock_private_game_press_right"));
        else if (buttonType.equals(BUTTON_TYPE.CREATE)) {
            leftPressedDrawable = new TextureRegionDrawable(atlas.findRegion("button_create_press_left"));
            centerPressedDrawable = new TextureRegionDrawable(atlas.findRegion("button_create_press_middle"));
            rightPressedDrawable = new TextureRegionDrawable(atlas.findRegion("button_create_press_right"));
        }
        else rightPressedDrawable = new TextureRegionDrawable(atlas.findRegion("button_big_press_right"));

        // Each Image starts at its region's natural size, which the scaling below relies on.
        leftImage = new Image(leftDrawable);
        rightImage = new Image(rightDrawable);
        centerImage = new Image(centerDrawable);

        // end caps keep their aspect ratio at the button height; the center stretches between them
        leftImage.setWidth(leftImage.getWidth() * buttonHeight / leftImage.getHeight());
        leftImage.setHeight(buttonHeight);
        leftImage.setPosition(0, 0);

        // The left width is subtracted twice, so the right cap fits flush only when it scales to
        // the same width as the left. For a 300 wide button with 45 px caps, the center is 210 and
        // the right cap spans 255 to 300. A button narrower than two caps yields a negative center
        // width.
        centerImage.setWidth(getWidth() - leftImage.getWidth() * 2);
        centerImage.setHeight(buttonHeight);
        centerImage.setPosition(leftImage.getWidth(), 0);

        rightImage.setWidth(rightImage.getWidth() * buttonHeight / rightImage.getHeight());
        rightImage.setHeight(buttonHeight);
        rightImage.setPosition(leftImage.getWidth() + centerImage.getWidth(), 0);

        addActor(leftImage);
        addActor(centerImage);
        addActor(rightImage);
    }

    /**
     * Pressed regions are drawn inside the bounds computed for the normal regions, so they stretch
     * to those sizes.
     */
    public void showPressed(){
        leftImage.setDrawable(leftPressedDrawable);
        centerImage.setDrawable(centerPressedDrawable);
        rightImage.setDrawable(rightPressedDrawable);
    }

    /**
     * Restores the drawables chosen in the constructor; calling it without a prior showPressed
     * changes nothing visible.
     */
    public void showNormal(){
        leftImage.setDrawable(leftDrawable);
        centerImage.setDrawable(centerDrawable);
        rightImage.setDrawable(rightDrawable);
    }
}
