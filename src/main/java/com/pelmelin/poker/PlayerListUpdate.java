package com.pelmelin.poker;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.pelmelin.net.ServerConfig;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the servers in a dialog on the UI thread. The chosen one is switched to on the GL thread
 * by the same handler as the server's "change_server" message.
 */
class PlayerListUpdate implements Runnable {
	final StartActivity activity;
	final HashMap<String, ServerConfig> servers;

	PlayerListUpdate(StartActivity activity, HashMap<String, ServerConfig> servers, Actor arrow) {
		this.activity = activity;
		this.servers = servers;
	}

	@Override
	public void run() {
		// The names array follows the key order captured here, so a chosen index maps back to the
		// same server id.
		final String[] ids = servers.keySet().toArray(new String[0]);
		String[] names = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			names[i] = servers.get(ids[i]).getLocalizedName(StartActivity.game.getLocalizer().getLanguage());
		}
		new AlertDialog.Builder(activity)
			.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// The click comes on the UI thread, so the switch is posted to the GL thread;
					// which is final so the posted task can read it.
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							JSONObject json = new JSONObject();
							try {
								json.put("id", ids[which]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Takes the same shape as a server "change_server" message, an object
							// holding only the server id.
							StartActivity.game.serverSelectHandler.handle("change_server", json);
						}
					});
				}
			})
			.show();
	}
}
