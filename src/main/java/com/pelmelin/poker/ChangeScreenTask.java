package com.pelmelin.poker;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

/**
 * Shows a message dialog on the UI thread. Its button opens the link when there is one, then
 * quits the app or shows the given screen.
 */
class ChangeScreenTask implements Runnable {
	/**
	 * Never written after construction, so the click handler can read every field.
	 */
	final StartActivity activity;
	final String text;
	final boolean cancelable;
	final Screen screen;
	final boolean exitApp;
	final String link;

	ChangeScreenTask(StartActivity activity, String text, boolean cancelable, Screen screen, boolean exitApp, String link) {
		this.activity = activity;
		this.text = text;
		this.cancelable = cancelable;
		this.screen = screen;
		this.exitApp = exitApp;
		this.link = link;
	}

	@Override
	public void run() {
		new AlertDialog.Builder(activity)
			.setMessage(text)
			.setCancelable(cancelable)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The link opens before the exit or screen change; an empty link opens
					// nothing.
					if (!link.isEmpty()) {
						activity.openUrl(link);
					}
					// Exiting takes precedence over the screen; with neither, the button only
					// closes the dialog.
					if (exitApp) {
						Gdx.app.exit();
					} else if (screen != null) {
						// The click arrives on the Android UI thread, and libGDX screens must be
						// set on the GL thread.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								StartActivity.game.setScreen(screen);
							}
						});
					}
				}
			})
			.show();
	}
}
