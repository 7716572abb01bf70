/*
 * Draws a card image with two optional overlays, an animated glow and a key highlight, and keeps
 * both sized with the card. The size setters resize all three images together and keep the glow,
 * which is taller by glowScale, centred vertically on the card. showGlow, showKey and hide switch
 * between the overlays and record the active one in the glowing and keyShown flags, so repeating
 * showGlow or showKey does nothing until the state changes. The checked flag is only stored and
 * returned here.
 */
package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.pelmelin.MainGame;

public class CardActor extends Group {
    Image base;
    boolean checked;
    float frameDelay = 0.05f;
    Image glow;
    float glowScale;
    boolean glowing;
    MainGame game = ((MainGame) Gdx.app.getApplicationListener());
    public int index;
    Image keyImage;
    boolean keyShown;
    float rowDelay = 0.4f;

    /**
     * Each scheduled frame gets its own instance, so the frame number is fixed when the action is
     * built rather than when it runs.
     */
    class GlowFrameRunnable implements Runnable {
        final int frame;

        GlowFrameRunnable(int frame) {
            this.frame = frame;
        }

        @Override
        public void run() {
            CardActor.this.glow.setDrawable(new TextureRegionDrawable(CardActor.this.game.getAppController().getRegion("hl_c_" + this.frame)));
        }
    }

    // Schedules two passes over the eight glow frames.
    void playGlowAnimation() {
        // Clearing first drops any frame swaps still pending from an earlier run, so two runs
        // never interleave.
        this.glow.clearActions();
        this.glow.setVisible(true);
        for (int pass = 0; pass < 2; pass++) {
            for (int frame = 0; frame < 8; frame++) {
                // Each frame is added as a separate action, all started at the same moment, so
                // each delay is absolute. With rowDelay 0.4 and frameDelay 0.05, pass 0 shows
                // frames 0 to 7 at 0 to 0.35 s and pass 1 at 0.4 to 0.75 s. Frame 7 stays shown
                // afterwards.
                this.glow.addAction(Actions.delay((((float) pass) * this.rowDelay) + (this.frameDelay * ((float) frame)), Actions.run(new GlowFrameRunnable(frame))));
            }
        }
    }

    public CardActor(TextureRegion textureRegion, int index) {
        this.index = index;
        this.base = new Image(textureRegion);
        this.glow = new Image(this.game.getAppController().getRegion("hl_c_" + 1));
        // This must be computed before setSize below, because the overridden size setters scale
        // the glow by this ratio.
        this.glowScale = this.glow.getHeight() / this.base.getHeight();
        // Moves the taller glow down by half its extra height so it sticks out equally above and
        // below. For example, a glow of 120 over a base of 100 gives glowScale 1.2 and a y of -10.
        this.glow.setY(((this.glowScale - 1.0f) * -0.5f) * this.base.getHeight());
        this.glow.setVisible(false);
        this.keyImage = new Image(this.game.getAppController().getRegion("hl_k"));
        this.keyImage.setVisible(false);
        setSize(this.base.getWidth(), this.base.getHeight());
        // Children added first draw underneath, so the base image covers the glow's centre and
        // the key overlay draws over the base.
        addActor(this.glow);
        addActor(this.base);
        addActor(this.keyImage);
        this.checked = false;
        this.glowing = false;
        this.keyShown = false;
    }

    public void hide() {
        this.glow.setVisible(false);
        this.keyImage.setVisible(false);
        this.glowing = false;
        this.keyShown = false;
    }

    public void showGlow() {
        if (!this.glowing) {
            this.glow.setVisible(true);
            this.keyImage.setVisible(false);
            playGlowAnimation();
            if (this.keyShown) {
                this.keyShown = false;
            }
            this.glowing = true;
        }
    }

    public void showKey() {
        if (!this.keyShown) {
            this.glow.setVisible(false);
            // Clearing the actions stops pending frame swaps from changing the hidden glow.
            this.glow.clearActions();
            this.keyImage.setVisible(true);
            this.glowing = false;
            this.keyShown = true;
        }
    }

    @Override
    public void setBounds(float x, float y, float width, float height) {
        this.glow.setSize(width, this.glowScale * height);
        this.glow.setY(((this.glowScale - 1.0f) * -0.5f) * height);
        this.keyImage.setSize(width, height);
        this.base.setSize(width, height);
        super.setBounds(x, y, width, height);
    }

    @Override
    public void setHeight(float height) {
        this.glow.setHeight(this.glowScale * height);
        this.glow.setY(((this.glowScale - 1.0f) * -0.5f) * height);
        this.keyImage.setHeight(height);
        this.base.setHeight(height);
        super.setHeight(height);
    }

    @Override
    public void setSize(float width, float height) {
        this.glow.setSize(width, this.glowScale * height);
        this.glow.setY(((this.glowScale - 1.0f) * -0.5f) * height);
        this.keyImage.setSize(width, height);
        this.base.setSize(width, height);
        super.setSize(width, height);
    }

    @Override
    public void setWidth(float width) {
        // Width alone leaves the glow's height and vertical offset unchanged.
        this.glow.setWidth(width);
        this.keyImage.setWidth(width);
        this.base.setWidth(width);
        super.setWidth(width);
    }

    public void setRegion(TextureRegion textureRegion) {
        this.base.setDrawable(new TextureRegionDrawable(textureRegion));
    }

    public Drawable getDrawable() {
        return this.base.getDrawable();
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
