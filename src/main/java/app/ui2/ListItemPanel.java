/*
 * Builds one tappable row for an application entry: a full-width strip one tenth of the screen
 * tall, with an icon on the left, a text label, and a next arrow on the right. The icon is handed
 * to an AvatarLoader under the entry's name, while a spinning progress image sits over its centre.
 * A capture listener shows a press overlay and swaps the arrow to its pressed image for the length
 * of a touch, and a click opens the screen for the entry's id. resize lays the row out again for a
 * new width.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.MainGame;
import app.net.AppInfo;

public class ListItemPanel extends Group {
    MainGame app = (MainGame) Gdx.app.getApplicationListener();
    public ListItemPanel (AppInfo application) {
        this.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight() * 0.1f);

        owner = application;

        // The overlay covers the whole row and is shown only while a touch is held.
        pressOverlay = new Image(app.getAppController().getBackgroundDrawable());
        pressOverlay.setSize(this.getWidth(), this.getHeight());
        pressOverlay.setVisible(false);


        this.addActor(pressOverlay);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        delimiter.setWidth(this.getWidth());
        this.addActor(delimiter);

        winIcon = new Image(app.getAppController().getGameAtlas().findRegion("win_pts_100_small"));
        // The icon is a square 90% of the row height, with a 5% margin.
        winIcon.setBounds(this.getHeight() * 0.05f, this.getHeight() * 0.05f, this.getHeight() * 0.9f, this.getHeight() * 0.9f);
        winIcon.setVisible(false);
        this.addActor(winIcon);

        // The loader receives the icon image, which starts hidden; the icon is named after the
        // entry before loading.
        AvatarLoader avatarLoader = new AvatarLoader(winIcon, false, false);
        winIcon.setName(application.getName());
        avatarLoader.load(application.getName());

        progressIcon = new Image(app.getAppController().getGameAtlas().findRegion("progress"));
        progressIcon.setBounds(winIcon.getX() + winIcon.getWidth() * 0.35f, winIcon.getY() + winIcon.getHeight() * 0.35f, winIcon.getWidth() * 0.3f, winIcon.getHeight() * 0.3f);
        this.addActor(progressIcon);
        progressIcon.setOrigin(progressIcon.getWidth() * 0.5f, progressIcon.getHeight() * 0.5f);
        // Rotates 360 × 1200 degrees over 1200 seconds, which is one turn per second for twenty
        // minutes.
        progressIcon.addAction(Actions.rotateTo(360.0f * 1200.0f, 1200));
        // Hides the spinner only if the icon is already visible at this point.
        if (winIcon.isVisible()) {
            progressIcon.setVisible(false);
        }
        // The icon is drawn above the spinner, so once shown it covers it.
        winIcon.setZIndex(progressIcon.getZIndex() + 1);

        nextButton = new Image(app.getAppController().getUiAtlas().findRegion("button_next"));
        // The arrow is a square 40% of the row height, centred vertically, with its left edge 0.6
        // × height from the right. That equals 1.5 × its own width, which matches resize.
        nextButton.setBounds(this.getWidth() - this.getHeight()*0.6f, this.getHeight()*0.3f, this.getHeight()*0.4f, this.getHeight()*0.4f);
        this.addActor(nextButton);

        // The label fills the space between the icon and the arrow, starting 20% of an icon width
        // past the icon, in the current language.
        buttonLabel = new ScaledLabel(application.formatLabel(app.getLocalizer().getLanguage()),
                app.getAppController().getWhiteLabelAlt(),0.22f, Touchable.disabled,nextButton.getX()- winIcon.getRight(),this.getHeight(), Align.left,winIcon.getRight()+winIcon.getWidth()*0.2f,0);
        this.addActor(buttonLabel);
        nextDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next"));
        nextPressedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next_press"));

        // A capture listener runs before any child's listeners, so the press feedback appears
        // wherever in the row the touch lands; returning true keeps touchUp coming to it.
        this.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                pressOverlay.setVisible(true);
                nextButton.setDrawable(nextPressedDrawable);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                pressOverlay.setVisible(false);
                nextButton.setDrawable(nextDrawable);
            }
        });

        this.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                app.getDialogs().openScreen(application.getId());
            }
        });
    }

    /**
     * Lays the row out for a new width; heights and the icon stay as built.
     */
    public void resize (float width){
        this.setWidth(width);
        pressOverlay.setWidth(width);
        delimiter.setWidth(width);
        nextButton.setX(width - nextButton.getWidth() * 1.5f);
        buttonLabel.setWidth(nextButton.getX()- winIcon.getRight());
    }
    Image winIcon;
    Image nextButton;
    Image progressIcon;
    public Image delimiter;
    Drawable nextDrawable;
    Drawable nextPressedDrawable;
    ScaledLabel buttonLabel;
    Image pressOverlay;

    AppInfo owner;
}
