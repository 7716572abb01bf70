package app.log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.pelmelin.MainGame;

/**
 * Card image with an animated glow behind it and a key overlay. Glow and key are never shown at
 * the same time.
 */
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

    class GlowFrameRunnable implements Runnable {
        final int frame;

        GlowFrameRunnable(int i) {
            this.frame = i;
        }

        @Override
        public void run() {
            CardActor cardActor = CardActor.this;
            // Frame regions are named hl_c_0 to hl_c_7.
            cardActor.glow.setDrawable(new TextureRegionDrawable(cardActor.game.getAppController().getRegion("hl_c_" + this.frame)));
        }
    }

    // Schedules two passes over the eight glow frames.
    void playGlowAnimation() {
        // Cleared first so a restart does not interleave with frames still pending.
        this.glow.clearActions();
        this.glow.setVisible(true);
        for (int i = 0; i < 2; i++) {
            for (int i2 = 0; i2 < 8; i2++) {
                // Start time = pass × rowDelay + frame × frameDelay. Pass 1, frame 3 runs at 0.4 +
                // 0.15 = 0.55 s, so there is a pause after pass 0 ends at 0.35 s.
                this.glow.addAction(Actions.delay((((float) i) * this.rowDelay) + (this.frameDelay * ((float) i2)), Actions.run(new GlowFrameRunnable(i2))));
            }
        }
    }

    public CardActor(TextureRegion textureRegion, int i) {
        this.index = i;
        this.base = new Image(textureRegion);
        Image image = new Image(this.game.getAppController().getRegion("hl_c_" + 1));
        this.glow = image;
        float height = image.getHeight() / this.base.getHeight();
        this.glowScale = height;
        // Centres the taller glow vertically on the card. A scale of 1.2 on a base 100 high gives
        // y = −10.
        this.glow.setY(((height - 1.0f) * -0.5f) * this.base.getHeight());
        this.glow.setVisible(false);
        Image image2 = new Image(this.game.getAppController().getRegion("hl_k"));
        this.keyImage = image2;
        image2.setVisible(false);
        setSize(this.base.getWidth(), this.base.getHeight());
        // Children added first draw underneath, so the base image covers the glow's centre.
        addActor(this.glow);
        addActor(this.keyImage);
        addActor(this.base);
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
        // Ignored while already glowing, so repeated calls do not restart the animation.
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
            // Pending frame actions are dropped so they cannot keep swapping the hidden glow's
            // drawable.
            this.glow.clearActions();
            this.keyImage.setVisible(true);
            this.glowing = false;
            this.keyShown = true;
        }
    }

    @Override
    public void setBounds(float f, float f2, float f3, float f4) {
        // Glow height follows glowScale and its Y offset is recomputed, keeping it centred at any
        // size.
        this.glow.setSize(f3, this.glowScale * f4);
        this.glow.setY(((this.glowScale - 1.0f) * -0.5f) * f4);
        this.keyImage.setSize(f3, f4);
        this.base.setSize(f3, f4);
        super.setBounds(f, f2, f3, f4);
    }

    @Override
    public void setHeight(float f) {
        this.glow.setHeight(this.glowScale * f);
        this.glow.setY(((this.glowScale - 1.0f) * -0.5f) * f);
        this.keyImage.setHeight(f);
        this.base.setHeight(f);
        super.setHeight(f);
    }

    @Override
    public void setSize(float f, float f2) {
        this.glow.setSize(f, this.glowScale * f2);
        this.glow.setY(((this.glowScale - 1.0f) * -0.5f) * f2);
        this.keyImage.setSize(f, f2);
        this.base.setSize(f, f2);
        super.setSize(f, f2);
    }

    @Override
    public void setWidth(float f) {
        // Only width changes, so the glow's vertical offset stays valid.
        this.glow.setWidth(f);
        this.keyImage.setWidth(f);
        this.base.setWidth(f);
        super.setWidth(f);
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

    public void setChecked(boolean z) {
        this.checked = z;
    }
}
