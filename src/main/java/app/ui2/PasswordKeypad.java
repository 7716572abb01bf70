/*
 * Shows a modal four-digit keypad over the whole screen and turns the digits entered into a
 * password. Each key acts on touchDown. Digits fill four display slots left to right, and
 * backspace clears the last one. OK, or the fourth digit, joins the slot texts into the password
 * field. The result goes to the game-create screen through setPassword. On the server-list screen
 * it goes to the listener built by setJoinTarget, which opens a table screen and sends a join
 * request. Closing without a password (cancel, empty backspace or OK, or a tap outside the panel)
 * calls clearPrivate on the game-create screen.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import org.json.JSONException;
import org.json.JSONObject;

import app.table.TableScreen;
import com.pelmelin.MainGame;

public class PasswordKeypad extends Group {

	MainGame app;
	Group panel;
	float scale = 1f;

	/**
	 * Holds the last submitted digits. The join listener reads it, so it must be set before that
	 * listener runs.
	 */
	String password = "";
	/**
	 * Index of the last filled digit slot, or -1 when none. Key handlers increment it before
	 * writing and reset it after submitting.
	 */
	int digitIndex = -1;
	ScaledLabel[] digits;

	public PasswordKeypad() {

		app = ((MainGame) Gdx.app.getApplicationListener());

		setBounds(
				0,
				0,
				app.getAppController().getScreenWidth(),
				app.getAppController().getScreenHeight()
		);

		panel = new Group();
		Image panelBack = new Image(app.getAppController().getUiAtlas().findRegion("overlay_password"));
		float width = app.getAppController().getScreenWidth() * 0.9f;
		float height = app.getAppController().getScreenHeight() * 0.9f;

		// Portrait: the height is 0.8 of screen width and the width follows the background's
		// aspect ratio.
		if(!app.getDialogs().isLandscape()) {
			height = app.getAppController().getScreenWidth() *0.8f;
			app.getAppController().getScreenHeight();

			width = panelBack.getWidth() * height / panelBack.getHeight();
		}
		else {
			// Landscape: fits the background's aspect ratio inside 90% of the screen. Example: on
			// a 1600x900 screen with 600x400 art, width 1440 would need height 960 > 810, so the
			// height stays 810 and the width becomes 1215.
			if(panelBack.getHeight() * width / panelBack.getWidth() > height) {
				width = panelBack.getWidth() * height / panelBack.getHeight();
			}
			else {
				height = panelBack.getHeight() * width / panelBack.getWidth();
			}
		}

		panel.setBounds(
				(app.getAppController().getScreenWidth() - width) * 0.5f,
				(app.getAppController().getScreenHeight() - height) * 0.5f,
				width,
				height
		);

		panelBack.setBounds(0, 0, panel.getWidth(), panel.getHeight());
		panel.addActor(panelBack);


		Drawable cancelDrawable = new TextureRegionDrawable(
				app.getAppController().getUiAtlas().findRegion("round_button_cancel")
		);

		Drawable pressedDrawable = new TextureRegionDrawable(
				app.getAppController().getUiAtlas().findRegion("red circle")
		);

		Image cancelImage = new Image(cancelDrawable);
		// A square with a side of 0.065 of panel width near the top-left corner, inset 0.068 of
		// panel height from the top.
		cancelImage.setBounds(
				panel.getWidth() * 0.10784314f,
				panel.getHeight() - panel.getHeight() * 0.06776181f - panel.getWidth() * 0.06535948f,
				panel.getWidth() * 0.06535948f,
				panel.getWidth() * 0.06535948f
		);

		cancelImage.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				cancelImage.setDrawable(pressedDrawable);
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				cancelImage.setDrawable(cancelDrawable);
			}
		});
		cancelImage.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clears the slots, index and stored password so the next opening starts empty.
				PasswordKeypad.this.remove();
				for(int i = 0; i < 4; i++) {
					digits[i].setText("");
				}
				digitIndex = -1;
				password = "";
				if(app.getScreen().equals(app.gameCreateScreen)) {
					app.gameCreateScreen.clearPrivate();
				}
			}
		});

		panel.addActor(cancelImage);


		ScaledLabel passwordLabel = new ScaledLabel(
				app.getLocalizer().translate("Input password"),
				app.getAppController().getWhiteLabelAlt(),
				0.26f * scale,
				Touchable.disabled,
				panel.getWidth(),
				1.5f * cancelImage.getHeight(),
				Align.center,
				0,
				cancelImage.getY()
		);
		// Shrinks the title to fit in 60% of the panel width. Example: 900-wide text in a 1215
		// panel is scaled by 729/900 = 0.81.
		if(passwordLabel.getMinWidth() > panel.getWidth() * 0.6f) {
			passwordLabel.setFontScale(passwordLabel.getFontScaleX() * (panel.getWidth() * 0.6f / passwordLabel.getMinWidth()));
		}

		panel.addActor(passwordLabel);

		Drawable drawable = new TextureRegionDrawable(
				app.getAppController().getUiAtlas().findRegion("round_button")
		);
		Drawable pushedDrawable = new TextureRegionDrawable(
				app.getAppController().getUiAtlas().findRegion("round_button_press")
		);

		// Gap between neighbouring keys and between rows.
		float mar = panel.getWidth() * 0.029411765f;
		int digit = 1;

		// keys are sized from the panel width
		for(int i = 1; i > -2; i--) {
			int index = digit++;
			Actor label = createKey(index, drawable, pushedDrawable, width);

			label.setPosition(
					panel.getWidth() / 2 - label.getWidth() * 1.5f - mar,
					panel.getHeight() * 0.55f - label.getHeight() + (label.getHeight() + mar) * i
			);
			panel.addActor(label);

			index = digit++;
			label = createKey(index, drawable, pushedDrawable, width);

			label.setPosition(
					panel.getWidth() / 2 - label.getWidth() / 2,
					panel.getHeight() * 0.55f - label.getHeight() + (label.getHeight() + mar) * i
			);
			panel.addActor(label);

			index = digit++;
			label = createKey(index, drawable, pushedDrawable, width);

			label.setPosition(
					panel.getWidth() / 2 + label.getWidth() / 2 + mar,
					panel.getHeight() * 0.55f - label.getHeight() + (label.getHeight() + mar) * i
			);
			panel.addActor(label);
		}

		// Bottom row at i = -2: OK on the left, 0 in the middle, and backspace drawn with the
		// cancel graphics on the right.
		Actor label = createKey(-1, drawable, pushedDrawable, width);
		label.setPosition(
				panel.getWidth() / 2 - label.getWidth() * 1.5f - mar,
				panel.getHeight() * 0.55f - label.getHeight() + (label.getHeight() + mar) * -2
		);
		panel.addActor(label);

		label = createKey(0, drawable, pushedDrawable, width);
		label.setPosition(
				panel.getWidth() / 2 - label.getWidth() / 2,
				panel.getHeight() * 0.55f - label.getHeight() + (label.getHeight() + mar) * -2
		);
		panel.addActor(label);

		label = createKey(-2, cancelDrawable, pressedDrawable, width);
		label.setPosition(
				panel.getWidth() / 2 + label.getWidth() / 2 + mar,
				panel.getHeight() * 0.55f - label.getHeight() + (label.getHeight() + mar) * -2
		);
		panel.addActor(label);

		Image passwordBack = new Image(app.getAppController().getUiAtlas().findRegion("password_back"));
		// Half the space between the title and a point one key plus one gap above the panel
		// middle. label now holds the backspace key, which is the same size as every key.
		float height2 = (passwordLabel.getY() - (panel.getHeight() / 2 + label.getHeight() + mar)) * 0.5f;
		passwordBack.setSize(
				passwordBack.getWidth() * height2 / passwordBack.getHeight(),
				height2
		);
		// Sits a quarter of its own height above the top of the key grid, which is at 0.55 of
		// panel height plus one key and one gap.
		passwordBack.setPosition(
				panel.getWidth() / 2 - passwordBack.getWidth() / 2,
				panel.getHeight() * 0.55f + label.getHeight() + mar + height2 * 0.25f
		);
		panel.addActor(passwordBack);

		digits = new ScaledLabel[4];

		// Four equal slots, each a quarter of the display width and vertically centred on it. They
		// start as a single space.
		digits[0] = new ScaledLabel(
				" ",
				app.getAppController().getWhiteLabelAlt(),
				0.33f,
				Touchable.disabled,
				passwordBack.getWidth() * 0.25f,
				app.getAppController().getScreenHeight() * 0.05f,
				Align.center,
				passwordBack.getX(),
				passwordBack.getY() + passwordBack.getHeight() / 2 - app.getAppController().getScreenHeight() * 0.05f / 2
		);
		digits[1] = new ScaledLabel(
				" ",
				app.getAppController().getWhiteLabelAlt(),
				0.33f,
				Touchable.disabled,
				passwordBack.getWidth() * 0.25f,
				app.getAppController().getScreenHeight() * 0.05f,
				Align.center,
				passwordBack.getX() + passwordBack.getWidth() * 0.25f,
				passwordBack.getY() + passwordBack.getHeight() / 2 - app.getAppController().getScreenHeight() * 0.05f / 2
		);
		digits[2] = new ScaledLabel(
				" ",
				app.getAppController().getWhiteLabelAlt(),
				0.33f,
				Touchable.disabled,
				passwordBack.getWidth() * 0.25f,
				app.getAppController().getScreenHeight() * 0.05f,
				Align.center,
				passwordBack.getX() + passwordBack.getWidth() * 0.5f,
				passwordBack.getY() + passwordBack.getHeight() / 2 - app.getAppController().getScreenHeight() * 0.05f / 2
		);
		digits[3] = new ScaledLabel(
				" ",
				app.getAppController().getWhiteLabelAlt(),
				0.33f,
				Touchable.disabled,
				passwordBack.getWidth() * 0.25f,
				app.getAppController().getScreenHeight() * 0.05f,
				Align.center,
				passwordBack.getX() + passwordBack.getWidth() * 0.75f,
				passwordBack.getY() + passwordBack.getHeight() / 2 - app.getAppController().getScreenHeight() * 0.05f / 2
		);

		panel.addActor(digits[0]);
		panel.addActor(digits[1]);
		panel.addActor(digits[2]);
		panel.addActor(digits[3]);

		// Touches are flipped to y-up screen coordinates and compared with the panel. This matches
		// the group's coordinates only because the group is kept at the origin. A touch outside
		// the panel closes and resets the keypad like the cancel button.
		addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				float xPos = Gdx.input.getX();
				float yPos = app.getAppController().getScreenHeight() - Gdx.input.getY();
				if(xPos < panel.getX() ||
						xPos > panel.getX() + panel.getWidth() ||
						yPos < panel.getY() ||
						yPos > panel.getY() + panel.getHeight()) {
					remove();
					for(int i = 0; i < 4; i++) {
						digits[i].setText("");
					}
					digitIndex = -1;
					password = "";
					if(app.getScreen().equals(app.gameCreateScreen)) {
						app.gameCreateScreen.clearPrivate();
					}
				}
				return true;
			}
		});


		addActor(panel);
	}

	/**
	 * Builds one key with sides of 0.2386 of the given width. -1 makes the OK key, -2 a blank
	 * backspace key, and any other value a digit key.
	 */
	Group createKey(final int digit, final Drawable drawable, final Drawable pushedDrawable, float scale) {
		final Group key = new Group();
		final Image keyImage = new Image(drawable);
		key.setSize(0.23856209f * scale, 0.23856209f * scale);
		keyImage.setSize(key.getWidth(), key.getHeight());
		key.addActor(keyImage);

		String text;
		if(digit == -1) {
			text = "OK";
		}
		else if(digit == -2) {
			text = "";
		}
		else {
			text = "" + digit;
		}

		// Font scale ties the text to key height relative to 15% of screen height. The label is
		// 35% of the key tall and starts 37.5% up.
		final ScaledLabel label = new ScaledLabel(
				text,
				app.getAppController().getWhiteLabelAlt(),
				keyImage.getHeight() * 0.35f / (app.getAppController().getScreenHeight() * 0.15f),
				Touchable.disabled,
				keyImage.getWidth(),
				keyImage.getHeight() * 0.35f,
				Align.center,
				0,
				keyImage.getHeight() * 0.375f
		);
		key.addActor(label);


		key.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Keys act on press, not release; touchUp only restores the normal look.
				if(app.getSoundPlayer().soundEnabled) {
					app.getSoundPlayer().clickSound.play();
				}
				keyImage.setDrawable(pushedDrawable);
				label.setStyle(app.getAppController().getWhiteLabelAlt());
				if(digit == -1) {
					// OK with at least one digit submits even a short entry. Example: after
					// pressing 7 and 2, digitIndex is 1 and the password is "72". The slots are
					// blanked as they are read.
					if(digitIndex >= 0) {
						String password = "";
						for(int i = 0; i < digitIndex + 1; i++) {
							password = password + digits[i].getText();
							digits[i].setText(" ");
						}
						// Stored before the join listener fires, because that listener reads this
						// field.
						PasswordKeypad.this.password = password;
						if(app.getScreen().equals(app.gameCreateScreen)) {
							app.gameCreateScreen.setPassword(PasswordKeypad.this.password);
						}

						if(app.getScreen().equals(app.serverListScreen)) {
							if(joinListener != null) {
								joinListener.touchDown(event, x, y, pointer, button);
							}
						}
						remove();
						digitIndex = -1;
						return true;
					}
					else {
						remove();
						if(app.getScreen().equals(app.gameCreateScreen)) {
							app.gameCreateScreen.clearPrivate();
						}
					}
				}
				else if(digit == -2) {
					if(digitIndex >= 0) {
						digits[digitIndex].setText(" ");
						digitIndex--;
					}
					else {
						remove();
						if(app.getScreen().equals(app.gameCreateScreen)) {
							app.gameCreateScreen.clearPrivate();
						}
					}
				}
				else {
					// digitIndex >= 2 means three slots are filled, so this digit is the fourth
					// and the entry submits without OK. Example: pressing 1, 2, 3 moves digitIndex
					// from -1 to 2. Pressing 4 makes it 3 and the password "1234".
					if(digitIndex >= 2) {
						digitIndex++;
						digits[digitIndex].setText("" + digit);

						String password = "";
						for(int i = 0; i < digitIndex + 1; i++) {
							password = password + digits[i].getText();
						}
						PasswordKeypad.this.password = password;
						if(app.getScreen().equals(app.gameCreateScreen)) {
							app.gameCreateScreen.setPassword(PasswordKeypad.this.password);
						}

						remove();

						// The join and slot reset are deferred to a later frame, after the keypad
						// has been removed.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								if(app.getScreen().equals(app.serverListScreen)) {
									if(joinListener != null) {
										joinListener.touchDown(event, x, y, pointer, button);
									}
								}
								for(int i = 0; i < 4; i++) {
									digits[i].setText(" ");
								}
								digitIndex = -1;
							}
						});
						return true;
					}
					else {
						digitIndex++;
						digits[digitIndex].setText("" + digit);
					}
				}
				return true;
			}
			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				keyImage.setDrawable(drawable);
				label.setStyle(app.getAppController().getWhiteLabelAlt());
			}
		});

		return key;
	}

	public void resize(float width, float height) {
		// Keeps the overlay at the origin, which the outside-touch check relies on. It recentres
		// the panel without resizing it.
		setBounds(0, 0, width, height);
		panel.setPosition(
				(width - panel.getWidth()) * 0.5f,
				(height - panel.getHeight()) * 0.5f
		);
	}

	InputListener joinListener;

	/**
	 * Must be called before the keypad submits on the server-list screen. Until then joinListener
	 * is null, and a submit there only closes the keypad.
	 */
	public void setJoinTarget(final long tableId) {
		joinListener = new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				// Sends the table id, plus the password only when it is non-empty. Before sending
				// join, it replaces the game screen with a new TableScreen for that id and shows
				// it.
				JSONObject object = new JSONObject();
				try {
					object.put("id", tableId);

					if(!password.isEmpty()) {
						object.put("password", password);
					}

					app.gameScreen = null;
					app.gameScreen = new TableScreen();
					app.gameScreen.tableId = tableId;

					app.showScreen(app.gameScreen);

					app.getConnection().send("join", object);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
		};
	}
}
