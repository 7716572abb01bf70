/*
 * Runs on the render thread: it builds a TableScreen, gives it the invite's game id, shows it, and
 * only then sends the "join" request. The id comes from the callback's invite; the sent body is
 * the separate request.
 */
package com.pelmelin;

import app.table.TableScreen;

import org.json.JSONObject;

class JoinRunnable implements Runnable{
    final JoinCallback joinCallback;
    final JSONObject invite;

    public void run() {
        joinCallback.inviteHandler.mainGame.gameScreen = new TableScreen();
        joinCallback.inviteHandler.mainGame.gameScreen.tableId = joinCallback.invite.optLong("game_id");
        joinCallback.inviteHandler.mainGame.showScreen(joinCallback.inviteHandler.mainGame.gameScreen);
        joinCallback.inviteHandler.mainGame.connection.send("join", invite);
    }

    JoinRunnable(JoinCallback callback, JSONObject request) {
        joinCallback = callback;
        invite = request;
    }
}
