/*
 * Builds a full-screen-width banner: a message label, a shutter image and a list delimiter stacked
 * in one group, with resize stretching all three to a new width.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;

public class ShutterPanel extends Group {
    public ShutterPanel(String text) {
        MainGame app = (MainGame) Gdx.app.getApplicationListener();
        shutter = new Image(app.getAppController().getUiAtlas().findRegion("shutter"));
        shutter.setWidth(app.getAppController().getScreenWidth());

        messageLabel = new ScaledLabel(text,app.getAppController().getWhiteLabelAlt(),0.3f, Touchable.disabled,app.getAppController().getScreenWidth(),0, Align.center,0,0);
        // The panel height is a quarter of the shutter image's height plus 110% of the label's
        // minimum height.
        this.setSize(app.getAppController().getScreenWidth(),shutter.getHeight()*0.25f+messageLabel.getMinHeight()*1.1f);
        this.addActor(messageLabel);

        // The shutter's top is aligned with the panel top; it is added after the label, so it
        // draws over the label where they overlap.
        shutter.setY(this.getHeight()-shutter.getHeight());
        this.addActor(shutter);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        delimiter.setWidth(app.getAppController().getScreenWidth());
        this.addActor(delimiter);
    }

    public void resize (float width){
        this.setWidth(width);
        shutter.setWidth(width);
        messageLabel.setWidth(width);
        delimiter.setWidth(width);
    }
    
    Image shutter;
    ScaledLabel messageLabel;
    Image delimiter;
}
