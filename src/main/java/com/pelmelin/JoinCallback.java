/*
 * Handles the player's answer to a game invite. On accept, the game id and an optional password
 * from the invite are copied into a fresh JSON object. That object is either sent at once through
 * a JoinRunnable or stored in MainGame so the join can follow a reconnect. Declining does nothing.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;

import app.ui2.ConfirmCallback;

import org.json.JSONException;
import org.json.JSONObject;

class JoinCallback implements ConfirmCallback {

        final GameInviteHandler inviteHandler;

        final JSONObject invite;

        @Override
        public void onConfirm() {
            // Same server: join directly; otherwise remember the game and reconnect
            if(inviteHandler.mainGame.networkClient.currentServerName.equals(invite.optString("server"))) {
                JSONObject request = new JSONObject();
                try {
                    // optLong yields 0 when "game_id" is missing or not numeric, so the request
                    // then carries id 0.
                    request.put("id", invite.optLong("game_id"));
                    if(invite.has("password")){
                        request.put("password", invite.optString("password"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saved as "currentGame" and flushed before the join is posted, so the id is
                // already in storage when the table screen opens.
                inviteHandler.mainGame.appController.getPreferences().putLong("currentGame", invite.optLong("game_id"));
                inviteHandler.mainGame.appController.getPreferences().flush();
                // postRunnable runs the screen change and the join message on the render thread at
                // the next frame, not on the network thread that delivered the invite.
                Gdx.app.postRunnable(new JoinRunnable(JoinCallback.this, request));
            }
            else{
                // pendingAction 3 and gameJson tell MainGame which game to join after the
                // connection to the invite's server is made.
                inviteHandler.mainGame.pendingAction = 3;
                inviteHandler.mainGame.gameJson = new JSONObject();
                try {
                    inviteHandler.mainGame.gameJson.put("game_id", invite.optLong("game_id"));
                    if(invite.has("password")){
                        inviteHandler.mainGame.gameJson.put("password", invite.optString("password"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The old connection's selector is closed only when a connection exists, and then
                // the client connects to the invite's server.
                if(inviteHandler.mainGame.connection != null){
                    inviteHandler.mainGame.connection.closeSelector();
                }
                inviteHandler.mainGame.networkClient.connectToServer(invite.optString("server"), true);
            }
        }

        @Override
        public void onCancel() {

        }

    JoinCallback(GameInviteHandler gameInviteHandler, JSONObject invite) {
        inviteHandler = gameInviteHandler;
        this.invite = invite;
    }
}
