/*
 * Downloads an image asynchronously with libGDX's HTTP client and shows it on the arrow icon of
 * the current list screen. loadImage sends a GET, and this object receives the reply. A 2xx body
 * is decoded on the render thread into app.backgroundDrawable. That drawable is then set on the
 * arrow icon of whichever of the game list, server list or game create screens is showing,
 * together with a click that opens the player list for the current sessions. Failed or cancelled
 * requests change nothing.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.MainGame;

public class BackgroundLoader implements Net.HttpResponseListener {

	public Pixmap pixmap;
	public Net.HttpRequest request;
	public MainGame app;

	public BackgroundLoader(MainGame app) {
		this.app = app;

	}

	/**
	 * Each call replaces the request field, and the reply arrives later in handleHttpResponse.
	 */
	public void loadImage(String link) {

		request = new Net.HttpRequest(Net.HttpMethods.GET);
		request.setUrl(link);
		request.setContent(null);

		// Make it asynchronous
		Gdx.net.sendHttpRequest(request, this);

	}

	@Override
	public void handleHttpResponse(Net.HttpResponse httpResponse) {
		// An error status keeps the previous image, the same as a failed request.
		int statusCode = httpResponse.getStatus().getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			return;
		}
		final byte[] bytes = httpResponse.getResult();

		// Creating a Pixmap and Texture needs the GL context, so that work runs on the render
		// thread through postRunnable; the bytes are read first, here on the response thread.
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				pixmap = new Pixmap(bytes, 0, bytes.length);
				app.backgroundDrawable = new TextureRegionDrawable(
						new TextureRegion(new Texture(pixmap)));
				// On any other screen the drawable is only stored in app.backgroundDrawable.
				if (app.getScreen().equals(app.gameListScreen)) {
					app.gameListScreen.openedGamesLabel.arrowIcon
							.setDrawable(app.backgroundDrawable);
					app.gameListScreen.openedGamesLabel.arrowIcon.setVisible(true);
					// Old listeners are cleared first so that repeated loads leave a single click
					// handler.
					app.gameListScreen.openedGamesLabel.arrowIcon.clearListeners();
					app.gameListScreen.openedGamesLabel.arrowIcon
							.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event,
										float x, float y) {
									app.getDialogs()
											.updatePlayerList(
													app.getNetworkClient().servers.sessions,
													app.gameListScreen.openedGamesLabel.arrowIcon);
								}
							});
				} else if (app.getScreen().equals(app.serverListScreen)) {
					app.serverListScreen.privatePanel.arrowIcon
							.setDrawable(app.backgroundDrawable);
					app.serverListScreen.privatePanel.arrowIcon.setVisible(true);
					app.serverListScreen.privatePanel.arrowIcon.clearListeners();
					app.serverListScreen.privatePanel.arrowIcon
							.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event,
										float x, float y) {
									app.getDialogs()
											.updatePlayerList(
													app.getNetworkClient().servers.sessions,
													app.serverListScreen.privatePanel.arrowIcon);
								}
							});
				} else if (app.getScreen().equals(app.gameCreateScreen)) {
					app.gameCreateScreen.createButton.arrowIcon
							.setDrawable(app.backgroundDrawable);
					app.gameCreateScreen.createButton.arrowIcon.setVisible(true);
					app.gameCreateScreen.createButton.arrowIcon.clearListeners();
					app.gameCreateScreen.createButton.arrowIcon
							.addListener(new ClickListener() {
								@Override
								public void clicked(InputEvent event,
										float x, float y) {
									app.getDialogs()
											.updatePlayerList(
													app.getNetworkClient().servers.sessions,
													app.gameCreateScreen.createButton.arrowIcon);
								}
							});
				}
			}

		});
	}

	/**
	 * A failure or cancellation leaves the previous drawable in place.
	 */
	@Override
	public void failed(Throwable t) {

	}

	@Override
	public void cancelled() {

	}
}
