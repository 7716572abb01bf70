/*
 * Shows a full-screen popup: a content group holding a background image, an optional shirt picture
 * loaded by name, and a close button. The outer group covers the whole screen, so its own click
 * listener can close the popup on any tap outside the content. The close button closes it from
 * inside. Both paths call remove(), and resize() recentres the content for a new screen size.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import com.pelmelin.MainGame;

public class AchievementPopup extends Group {

	Image closeButton;
	Image smilie;

	Drawable cancelDrawable;
	Drawable pressedDrawable;

	Group content;
	Image shirtImage;

	public AchievementPopup(float x, float y, float width, float height, String shirt) {
		MainGame app = (MainGame) Gdx.app.getApplicationListener();

		// Covering the whole screen lets taps outside the content reach this group's click
		// listener.
		setBounds(
				0,
				0,
				app.getAppController().getScreenWidth(),
				app.getAppController().getScreenHeight()
		);


		smilie = new Image(
				app.getAppController().getUiAtlas().findRegion("overlay_smilie")
		);

		content = new Group();
		smilie.setSize(width, height);
		content.setBounds(
				x,
				y,
				smilie.getWidth(),
				smilie.getHeight()
		);
		content.addActor(smilie);

		// If loading the mipmapped texture throws, for example when no file exists for this shirt
		// name, the exception is dropped and the popup shows without a shirt.
		try {
			Texture shiTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + shirt + "/shirt@0_5x.png"), true);
			shiTexture.setFilter(
					Texture.TextureFilter.MipMap,
					Texture.TextureFilter.Linear
			);
			shirtImage = new Image(shiTexture);
			// Scales the shirt to 60% of the background height, keeps its aspect ratio and centres
			// it. Example: a 300x200 background and a 100x150 texture give height 120, width 80
			// and position (110, 40).
			shirtImage.setBounds(
					(smilie.getWidth() - (smilie.getHeight() * 0.6f * shirtImage.getWidth()) / shirtImage.getHeight()) * 0.5f,
					(smilie.getHeight() - smilie.getHeight() * 0.6f) * 0.5f,
					(smilie.getHeight() * 0.6f * shirtImage.getWidth()) / shirtImage.getHeight(),
					smilie.getHeight() * 0.6f
			);

			// The first moveTo has no duration, so the shirt jumps at once to the right-hand
			// offset. It then slides back over 0.1 seconds to the centred position read here.
			shirtImage.addAction(
					Actions.sequence(
							Actions.moveTo(
									content.getRight() - shirtImage.getWidth(),
									shirtImage.getY()
							),
							Actions.moveTo(
									shirtImage.getX(),
									shirtImage.getY(),
									0.1f
							)
					)
			);
			content.addActor(shirtImage);
		} catch (Exception e) {}

		cancelDrawable = new TextureRegionDrawable(
				app.getAppController().getUiAtlas().findRegion("round_button_cancel")
		);

		pressedDrawable = new TextureRegionDrawable(
				app.getAppController().getUiAtlas().findRegion("red circle")
		);

		closeButton = new Image(cancelDrawable);
		// Both sides come from the content width, so the button stays nearly square whatever the
		// content height.
		closeButton.setSize(content.getWidth() * 0.08169935f,
							content.getWidth() * 0.08196721f);
		closeButton.setPosition(
				content.getWidth() * 0.07540984f,
				content.getHeight() - content.getHeight() * 0.042075735f - closeButton.getHeight()
		);

		closeButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				closeButton.setDrawable(pressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				closeButton.setDrawable(cancelDrawable);
			}
		});
		closeButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (app.getSoundPlayer().soundEnabled) {
					app.getSoundPlayer().clickSound.play();
				}
				// ClickListener has no remove(), so this removes the whole popup from its parent.
				remove();
			}
		});

		content.addActor(closeButton);

		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Gdx.input counts y from the top, so y is flipped against the screen height. The
				// bounds check assumes this group sits at the origin, as set in the constructor.
				float xPos = Gdx.input.getX();
				float yPos = app.getAppController().getScreenHeight() - Gdx.input.getY();
				if(xPos < content.getX() ||
						xPos > content.getRight() ||
						yPos < content.getY() ||
						yPos > content.getTop()) {
					remove();
				}
			}
		});

		addActor(content);
	}

	public void resize(float width, float height) {
		// Centres the content in the new size, replacing the x and y given to the constructor.
		setSize(width, height);
		content.setPosition(
				(width - content.getWidth()) * 0.5f,
				(height - content.getHeight()) * 0.5f
		);
	}
}
