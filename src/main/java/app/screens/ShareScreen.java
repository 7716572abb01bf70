/*
 * Builds a libGDX screen that shows a header and a list of eight share rows on a new overlay
 * stage. show() creates the stage, sends input to it, and adds the game's background, background
 * overlay, bottom bar and layout listener around the header and list groups. Each row forwards a
 * click to a method on the game's dialogs object, and it swaps its arrow image between a normal
 * and a pressed drawable while a touch is held. resize() moves the header in place and rebuilds
 * the whole list, and hide() clears and disposes the stage, so show() must run before render,
 * resize or resume touch overlayStage.
 */
package app.screens;

import app.ui2.ScaledLabel;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.MainGame;

public class ShareScreen implements Screen {

	/**
	 * Header actors are kept as fields so layoutHeader can reach them again on resize, while the
	 * list rows stay local because resize rebuilds them completely.
	 */
	Group header;
	Image topPanel;
	Image avatar;
	Image delimiter;

	ScaledLabel titleLabel;

	Group shareList;

	/**
	 * Taken from the application listener, so the constructor needs Gdx.app to be set and its
	 * listener to be a MainGame, or the cast throws ClassCastException.
	 */
	MainGame game;

	public ShareScreen() {
		game = (MainGame) Gdx.app.getApplicationListener();
	}

	/**
	 * Creates the header group across the top of the screen, two bottom-bar heights tall, and
	 * sizes every child from that height. It adds to game.overlayStage, so it must run after
	 * show() has created the stage.
	 */
	void buildHeader() {
		header = new Group();
		// Example: screen height 1920 and bar height 150 give a header at y 1620, 300 high and the
		// full screen wide.
		header.setBounds(0, game.getAppController().getScreenHeight() - game.getAppController().getBottomBar().getHeight() * 2, game.getAppController().getScreenWidth(), game.getAppController().getBottomBar().getHeight() * 2);
		topPanel = new Image(game.getAppController().getUiAtlas().findRegion("top_panel"));
		topPanel.setBounds(0, 0, header.getWidth(), header.getHeight());
		header.addActor(topPanel);
		avatar = new Image(game.getAppController().getUiAtlas().findRegion("category_sharing"));
		// The avatar is a square with sides 179/250 of the header height, raised by 14/302 of it.
		// With a 300 header the side is 214.8 and y is about 13.9.
		avatar.setBounds(0, 14f * header.getHeight() / 302f, 179f * header.getHeight() / 250f, 179f * header.getHeight() / 250f);
		avatar.setName("avatarImage");
		header.addActor(avatar);

		delimiter = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		// The Image still has its region's natural height here, so the line is half as thick as
		// the atlas art, and it sits right on the avatar's top edge.
		delimiter.setBounds(0, avatar.getY() + avatar.getHeight(), game.getAppController().getScreenWidth(),  delimiter.getHeight() * 0.5f);
		delimiter.setColor(Color.GRAY);
		header.addActor(delimiter);

		// The title fills the strip from the avatar's top edge to the header top and is centred
		// across the full width. With the numbers above its height is 300 - 228.7 = 71.3.
		titleLabel = new ScaledLabel(game.getLocalizer().translate("Share"), game.getAppController().getWhiteLabel(), 0.2f, Touchable.disabled, game.getAppController().getScreenWidth(), header.getHeight() - delimiter.getY(), Align.center, 0, avatar.getY() + avatar.getHeight());
		titleLabel.setName("titleLabel");
		header.addActor(titleLabel);

		// The subtitle starts at the avatar's right edge and takes the header width left over. It
		// is half the avatar's height and sits at half the avatar's height inside the header.
		ScaledLabel sharesLabel = new ScaledLabel(game.getLocalizer().translate("Share with friends"), game.getAppController().getWhiteLabel(), 0.2f, Touchable.disabled, header.getWidth() - avatar.getWidth(), avatar.getHeight() * 0.5f, Align.left, avatar.getRight(), avatar.getHeight() * 0.5f);
		header.addActor(sharesLabel);

		// The stage draws actors in the order they are added. show() adds the background and
		// overlay first, so the header is drawn above them.
		game.overlayStage.addActor(header);
	}

	/**
	 * Builds eight equal rows, each with an icon, a translated label, an arrow image and
	 * listeners. Every size comes from the width and height passed in, because resize calls this
	 * again with the new window size.
	 */
	void buildShareList(float screenWidth, float screenHeight) {
		shareList = new Group();

		// The list's height is the screen height minus the top panel's Y, and its bottom edge is
		// at the bottom bar's Y, both taken from the app controller.
		float contentHeight = (screenHeight - game.getAppController().getTopPanelY());
		float shareContentY = game.getAppController().getBottomBarY();
		shareList.setBounds(0, shareContentY, screenWidth, contentHeight);

		// Example: a contentHeight of 1600 gives rows 200 high.
		float rowHeight = contentHeight / 8f;

		Group row0 = new Group();
		Group row1 = new Group();
		Group row2 = new Group();
		Group row3 = new Group();
		Group row4 = new Group();
		Group row5 = new Group();
		Group row6 = new Group();
		Group row7 = new Group();

		// In scene2d y grows upward, so row0 is at the top of the list and row7 sits at y 0 at the
		// bottom.
		row0.setBounds(0, 7f * rowHeight, screenWidth, rowHeight);
		row1.setBounds(0, 6f * rowHeight, screenWidth, rowHeight);
		row2.setBounds(0, 5f * rowHeight, screenWidth, rowHeight);
		row3.setBounds(0, 4f * rowHeight, screenWidth, rowHeight);
		row4.setBounds(0, 3f * rowHeight, screenWidth, rowHeight);
		row5.setBounds(0, 2f * rowHeight, screenWidth, rowHeight);
		row6.setBounds(0, rowHeight, screenWidth, rowHeight);
		row7.setBounds(0, 0, screenWidth, rowHeight);

		Image vkImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_vk"));
		Image okImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_ok"));
		Image facebookImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_facebook"));
		Image twitterImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_twitter"));
		Image whatsappImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_whatsapp"));
		Image viberImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_viber"));
		Image telegramImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_telegram"));
		Image reviewImage = new Image(game.getAppController().getUiAtlas().findRegion("icon_review"));

		// Each icon is a square with sides 8% of contentHeight, placed 5% of contentHeight from
		// the left and centred in its row. With 1600 that is a side of 128, x 80 and y (200 - 128)
		// / 2 = 36.
		vkImage.setBounds(contentHeight * 0.05f, (row0.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);
		okImage.setBounds(contentHeight * 0.05f, (row1.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);
		facebookImage.setBounds(contentHeight * 0.05f, (row2.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);
		twitterImage.setBounds(contentHeight * 0.05f, (row3.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);
		whatsappImage.setBounds(contentHeight * 0.05f, (row4.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);
		viberImage.setBounds(contentHeight * 0.05f, (row5.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);
		telegramImage.setBounds(contentHeight * 0.05f, (row6.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);
		reviewImage.setBounds(contentHeight * 0.05f, (row7.getHeight() - contentHeight * 0.08f) * 0.5f, contentHeight * 0.08f, contentHeight * 0.08f);

		row0.addActor(vkImage);
		row1.addActor(okImage);
		row2.addActor(facebookImage);
		row3.addActor(twitterImage);
		row4.addActor(whatsappImage);
		row5.addActor(viberImage);
		row6.addActor(telegramImage);
		row7.addActor(reviewImage);

		// Each label box is 20% of contentHeight tall and starts one 5% gap after its icon. Its y
		// centres that box on the row, so with rowHeight 200 the box is 320 tall and starts at y
		// -60.
		ScaledLabel vkTitleLabel = new ScaledLabel(game.getLocalizer().translate("VKontakte"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - vkImage.getWidth() * 2, contentHeight * 0.2f, Align.left, vkImage.getRight() + contentHeight * 0.05f, (row0.getHeight() - contentHeight * 0.2f) * 0.5f);
		ScaledLabel okTitleLabel = new ScaledLabel(game.getLocalizer().translate("Odnoklassniki"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - okImage.getWidth() * 2, contentHeight * 0.2f, Align.left, okImage.getRight() + contentHeight * 0.05f, (row1.getHeight() - contentHeight * 0.2f) * 0.5f);
		ScaledLabel facebookTitleLabel = new ScaledLabel(game.getLocalizer().translate("Facebook"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - facebookImage.getWidth() * 2, contentHeight * 0.2f, Align.left, facebookImage.getRight() + contentHeight * 0.05f, (row2.getHeight() - contentHeight * 0.2f) * 0.5f);
		ScaledLabel twitterTitleLabel = new ScaledLabel(game.getLocalizer().translate("Twitter"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - twitterImage.getWidth() * 2, contentHeight * 0.2f, Align.left, twitterImage.getRight() + contentHeight * 0.05f, (row3.getHeight() - contentHeight * 0.2f) * 0.5f);
		ScaledLabel whatsappTitleLabel = new ScaledLabel(game.getLocalizer().translate("WhatsApp"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - whatsappImage.getWidth() * 2, contentHeight * 0.2f, Align.left, whatsappImage.getRight() + contentHeight * 0.05f, (row4.getHeight() - contentHeight * 0.2f) * 0.5f);
		ScaledLabel viberTitleLabel = new ScaledLabel(game.getLocalizer().translate("Viber"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - viberImage.getWidth() * 2, contentHeight * 0.2f, Align.left, viberImage.getRight() + contentHeight * 0.05f, (row5.getHeight() - contentHeight * 0.2f) * 0.5f);
		ScaledLabel telegramTitleLabel = new ScaledLabel(game.getLocalizer().translate("Telegram"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - viberImage.getWidth() * 2, contentHeight * 0.2f, Align.left, viberImage.getRight() + contentHeight * 0.05f, (row5.getHeight() - contentHeight * 0.2f) * 0.5f);
		ScaledLabel reviewTitleLabel = new ScaledLabel(game.getLocalizer().translate("Review"), game.getAppController().getWhiteLabelAlt(), game.getAppController().getBadgeScale(), Touchable.disabled, screenWidth - reviewImage.getWidth() * 2, contentHeight * 0.2f, Align.left, reviewImage.getRight() + contentHeight * 0.05f, (row7.getHeight() - contentHeight * 0.2f) * 0.5f);

		row0.addActor(vkTitleLabel);
		row1.addActor(okTitleLabel);
		row2.addActor(facebookTitleLabel);
		row3.addActor(twitterTitleLabel);
		row4.addActor(whatsappTitleLabel);
		row5.addActor(viberTitleLabel);
		row6.addActor(telegramTitleLabel);
		row7.addActor(reviewTitleLabel);

		// The eight arrows share these two drawable objects. setDrawable only changes which one an
		// image points to, so pressing one row never changes the look of the other rows.
		final TextureRegionDrawable nextDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next"));
		final TextureRegionDrawable nextPressedDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next_press"));

		final Image nextButton0 = new Image(nextDrawable);
		final Image nextButton1 = new Image(nextDrawable);
		final Image nextButton2 = new Image(nextDrawable);
		final Image nextButton3 = new Image(nextDrawable);
		final Image nextButton4 = new Image(nextDrawable);
		final Image nextButton5 = new Image(nextDrawable);
		final Image nextButton6 = new Image(nextDrawable);
		final Image nextButton7 = new Image(nextDrawable);

		// Each arrow is a square whose side is the panel padding, with its right edge half a side
		// in from the screen edge. Example: padding 100 gives x = screenWidth - 150.
		nextButton0.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton0.setPosition(screenWidth - nextButton0.getWidth() * 1.5f, (row0.getHeight() - nextButton0.getHeight()) * 0.5f);
		nextButton1.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton1.setPosition(screenWidth - nextButton1.getWidth() * 1.5f, (row1.getHeight() - nextButton1.getHeight()) * 0.5f);
		nextButton2.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton2.setPosition(screenWidth - nextButton2.getWidth() * 1.5f, (row2.getHeight() - nextButton2.getHeight()) * 0.5f);
		nextButton3.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton3.setPosition(screenWidth - nextButton3.getWidth() * 1.5f, (row3.getHeight() - nextButton3.getHeight()) * 0.5f);
		nextButton4.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton4.setPosition(screenWidth - nextButton4.getWidth() * 1.5f, (row4.getHeight() - nextButton4.getHeight()) * 0.5f);
		nextButton5.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton5.setPosition(screenWidth - nextButton5.getWidth() * 1.5f, (row5.getHeight() - nextButton5.getHeight()) * 0.5f);
		nextButton6.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton6.setPosition(screenWidth - nextButton5.getWidth() * 1.5f, (row5.getHeight() - nextButton5.getHeight()) * 0.5f);
		nextButton7.setSize(game.getAppController().getPanelPadding(), game.getAppController().getPanelPadding());
		nextButton7.setPosition(screenWidth - nextButton7.getWidth() * 1.5f, (row7.getHeight() - nextButton7.getHeight()) * 0.5f);
		
		row0.addActor(nextButton0);
		row1.addActor(nextButton1);
		row2.addActor(nextButton2);
		row3.addActor(nextButton3);
		row4.addActor(nextButton4);
		row5.addActor(nextButton5);
		row6.addActor(nextButton6);
		row7.addActor(nextButton7);
		
		// A delimiter has no position set, so it stays at the row's local origin and draws along
		// the row's bottom edge. row7 gets none, so there is no line under the last row.
		Image delimiter0 = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter0.setWidth(screenWidth);
		row0.addActor(delimiter0);
		Image delimiter1 = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter1.setWidth(screenWidth);
		row1.addActor(delimiter1);
		Image delimiter2 = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter2.setWidth(screenWidth);
		row2.addActor(delimiter2);
		Image delimiter3 = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter3.setWidth(screenWidth);
		row3.addActor(delimiter3);
		Image delimiter4 = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter4.setWidth(screenWidth);
		row4.addActor(delimiter4);
		Image delimiter5 = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter5.setWidth(screenWidth);
		row5.addActor(delimiter5);
		Image delimiter6 = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter6.setWidth(screenWidth);
		row6.addActor(delimiter6);
		
		
		// The labels are Touchable.disabled, so a touch on the text falls through to the row
		// group. The row also reports hits anywhere inside its own bounds. ClickListener calls
		// clicked only when the touch is released over the row.
		row0.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.getDialogs().shareVk();
			}
		});

		row1.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.getDialogs().shareOk();
			}
		});

		row2.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.getDialogs().shareFacebook();
			}
		});

		row3.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.getDialogs().shareTwitter();
			}
		});

		row4.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.getDialogs().shareWhatsApp();
			}
		});

		row5.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.getDialogs().shareViber();
			}
		});

		row6.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				game.getDialogs().shareTelegram();
			}
		});

		row7.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Unlike the rows above, this row calls openUrl on the dialogs object instead of a
				// share method.
				game.getDialogs().openUrl("");
			}
		});
		
		// This second listener on each row only drives the arrow's pressed look. Returning true
		// from touchDown makes the row receive the matching touchUp, even if the finger moves off
		// the row, so the arrow always goes back to normal.
		row0.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton0.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton0.setDrawable(nextDrawable);
			}
		});
		row1.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton1.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton1.setDrawable(nextDrawable);
			}
		});
		row2.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton2.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton2.setDrawable(nextDrawable);
			}
		});
		row3.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton3.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton3.setDrawable(nextDrawable);
			}
		});
		row4.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton4.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton4.setDrawable(nextDrawable);
			}
		});
		row5.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton5.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton5.setDrawable(nextDrawable);
			}
		});
		row6.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton6.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton6.setDrawable(nextDrawable);
			}
		});
		row7.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				nextButton7.setDrawable(nextPressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				nextButton7.setDrawable(nextDrawable);
			}
		});
		
		// The rows do not overlap, so the order they are added only sets which one is drawn first.
		shareList.addActor(row0);
		shareList.addActor(row1);
		shareList.addActor(row2);
		shareList.addActor(row3);
		shareList.addActor(row4);
		shareList.addActor(row5);
		shareList.addActor(row6);
		shareList.addActor(row7);

		// The stage already holds the bottom bar at this point. After a resize the rebuilt list is
		// added after the layout listener, so it ends up last in draw order.
		game.overlayStage.addActor(shareList);
	}

	/**
	 * Moves the header to the top of the new window and stretches its panel, delimiter and title
	 * to the new width. The avatar and the subtitle keep the positions and sizes they got in
	 * buildHeader.
	 */
	void layoutHeader(float width, float height, float screenHeight){
		header.setBounds(0, screenHeight - height, width, height);
		topPanel.setBounds(0, 0, width, height);
		// Passing the delimiter's current height keeps the halved thickness set in buildHeader
		// across every resize.
		delimiter.setBounds(0, avatar.getY() + avatar.getHeight(), width,  delimiter.getHeight());
		titleLabel.setWidth(width);
	}

	@Override
	public void render(float delta) {
		// Clears to transparent black each frame before the stage draws. The stage then advances
		// its actions by the frame time from Gdx.graphics.
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		game.overlayStage.act(Gdx.graphics.getDeltaTime());
		game.overlayStage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// A ScreenViewport maps one world unit to one pixel, and true centres the camera, so stage
		// coordinates begin at the window's bottom-left corner.
		game.overlayStage.getViewport().update(width, height, true);

		// The bottom bar is stretched to the new width and keeps its current height, which also
		// sets the header height on the next line.
		game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
		layoutHeader(width, game.getAppController().getBottomBar().getHeight() * 2, height);

		// The old list is detached and thrown away because buildShareList fixes every size into
		// its actors. This line needs shareList to exist, which show() ensures.
		shareList.remove();
		shareList = null;
		buildShareList(width, height);
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
		// Each shared background actor is removed and added again, which moves it to the end of
		// the child list. setZIndex then puts the background at 0 and the overlay at 1, so both
		// draw beneath everything else.
		game.getAppController().getBackground().remove();
		game.overlayStage.addActor(game.getAppController().getBackground());
		game.getAppController().getBackground().setZIndex(0);
		game.getAppController().getBackgroundOverlay().remove();
		game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
		game.getAppController().getBackgroundOverlay().setZIndex(1);
	}

	@Override
	public void show() {
		// A new stage is made on every show because hide() disposes the previous one.
		game.enterScreen = this;
		game.overlayStage = new Stage(new ScreenViewport()) {
			@Override
			public boolean keyDown(int keyCode) {
				// The check covers both the Back and Escape key codes. It calls game.exitApp() and
				// then switches to menuScreen, and the key still goes on to the stage's normal
				// keyDown.
				if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
					game.exitApp();
					game.setScreen(game.menuScreen);
				}
				return super.keyDown(keyCode);
			}
		};

		// Routes all input to the new stage so the key handler above and the row listeners receive
		// events.
		Gdx.input.setInputProcessor(game.overlayStage);

		// Catching Back keeps the platform from handling that key itself, so keyDown above gets to
		// see it.
		Gdx.input.setCatchKey(Keys.BACK, true);

		// The order of these adds sets the draw order: background, overlay, header, bottom bar,
		// list, then the layout listener.
		game.overlayStage.addActor(game.getAppController().getBackground());
		game.overlayStage.addActor(game.getAppController().getBackgroundOverlay());
		buildHeader();
		game.overlayStage.addActor(game.getAppController().getBottomBar());
		buildShareList(game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());
		game.overlayStage.addActor(game.layoutListener);
	}

	@Override
	public void hide() {
		// clear() detaches the shared actors, such as the background and the bottom bar, so the
		// next screen's stage can add them again. dispose() then frees this stage's resources.
		game.overlayStage.clear();
		game.overlayStage.dispose();
	}

	/**
	 * Nothing is released here, because the stage is already cleared and disposed in hide().
	 */
	@Override
	public void dispose() {

	}
}
