/*
 * Builds one settings row: a full-width strip with a background, a highlight shown while pressed,
 * a right-edge icon, and a content group that places a caller's control between text labels. All
 * layout is fixed in the constructor from screen size and orientation. resize() only widens the
 * strip parts. When centered is true, the "For" label and icon are left out and the prefix starts
 * at the middle.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import com.pelmelin.MainGame;

public class OptionRow extends Group {

	MainGame app;
	Group rowContent;
	Image highlight;
	Image backImage;
	Image iconImage;
	/**
	 * Screen height cancels out, so this is about 0.213 of screen width; a 1920-wide screen gives
	 * about 409.6.
	 */
	float rowHeight = ((MainGame) Gdx.app.getApplicationListener()).getAppController().getScreenHeight() * 0.12f * (16f / 9f) * ((MainGame) Gdx.app.getApplicationListener()).getAppController().getScreenWidth() / (((MainGame) Gdx.app.getApplicationListener()).getAppController().getScreenHeight() * 1f);

	public OptionRow(String options, Group control, String prefix, TextureRegionDrawable icon, TextureRegionDrawable iconBack, TextureRegionDrawable backImage, boolean centered) {

		app = ((MainGame) Gdx.app.getApplicationListener());

		if(!app.getDialogs().isLandscape()) {
			// Portrait rows use 8% of screen height instead, e.g. 153.6 on a 1920-high screen.
			rowHeight = app.getAppController().getScreenHeight() * 0.08f;
		}

		setSize(
				app.getAppController().getScreenWidth(),
				rowHeight
		);

		highlight = new Image(app.getAppController().getBackgroundDrawable());
		highlight.setSize(getWidth(), rowHeight);
		highlight.setVisible(false);
		addActor(highlight);

		this.backImage = new Image(backImage);
		this.backImage.setWidth(getWidth());
		addActor(this.backImage);

		iconImage = new Image(iconBack);
		// Square at half the row height, a quarter row up so it is vertically centred, with a
		// margin of 0.1 row from the right edge.
		iconImage.setBounds(
				getWidth() - rowHeight * 0.6f,
				rowHeight * 0.25f,
				rowHeight * 0.5f,
				rowHeight * 0.5f
		);
		addActor(iconImage);

		rowContent = new Group();
		rowContent.setSize(app.getAppController().getScreenWidth() * 0.8f, rowHeight);
		// Keeps the content clear of the right-edge icon: 0.8 of the screen width unless that
		// exceeds 0.9 of the space left of the icon.
		if(rowContent.getWidth() > (app.getAppController().getScreenWidth() - iconImage.getWidth()) * 0.9f) {
			rowContent.setWidth((app.getAppController().getScreenWidth() - iconImage.getWidth()) * 0.9f);
		}

		Label label = new Label(app.getLocalizer().translate("For"), app.getAppController().getWhiteLabelAlt());
		label.setFontScale(0.16f * app.getSkin().scale);
		label.setPosition(
				rowContent.getWidth() * 0.5f,
				(rowContent.getHeight() - label.getHeight()) * 0.5f
		);
		// Width is set after the font scale so it matches the scaled text. The prefix label is
		// placed from this label's right edge even when this label is not added.
		label.setWidth(label.getMinWidth());

		if(!centered) {
			rowContent.addActor(label);
		}

		// This local shadows the iconImage field, so resize() moves only the right-edge icon, not
		// this one.
		Image iconImage = new Image(icon);
		iconImage.setBounds(
				rowContent.getWidth() - rowHeight * 0.8f,
				rowHeight * 0.1f,
				rowHeight * 0.8f,
				rowHeight * 0.8f
		);
		if(!centered) {
			rowContent.addActor(iconImage);
		}

		Label label2 = new Label(prefix, app.getAppController().getWhiteLabelAlt());
		label2.setFontScale(0.16f * app.getSkin().scale);
		label2.setAlignment(Align.right);
		label2.setWidth(rowContent.getWidth() * 0.5f - iconImage.getWidth() - label.getWidth());
		label2.setPosition(
				label.getRight(),
				(rowContent.getHeight() - label2.getHeight()) * 0.5f
		);

		rowContent.addActor(label2);


		if(centered) {
			label2.setAlignment(Align.left);
			label2.setX(rowContent.getWidth() * 0.5f);
		}

		control.setPosition(
				rowContent.getWidth() * 0.5f - control.getHeight(),
				(rowHeight - control.getHeight()) * 0.5f
		);
		rowContent.addActor(control);

		Label label3 = new Label(options, app.getAppController().getWhiteLabelAlt());
		label3.setFontScale(0.16f * app.getSkin().scale);
		label3.setWidth(rowContent.getWidth() * 0.5f - rowHeight * 0.8f);
		label3.setPosition(
				0,
				(rowContent.getHeight() - label3.getHeight()) * 0.5f
		);
		label3.setAlignment(Align.right);
		rowContent.addActor(label3);

		addActor(rowContent);

		// The capture listener sees the touch before any child does, so the highlight shows even
		// when the control takes the press. Returning true lets it get the matching touchUp.
		addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				highlight.setVisible(true);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				highlight.setVisible(false);
			}
		});

	}

	public void resize(float width) {
		setWidth(width);
		backImage.setWidth(width);
		highlight.setWidth(width);
		iconImage.setX(getWidth() - rowHeight * 0.6f);
	}

	public void hideBackground() {
		backImage.setVisible(false);
	}
}
