/*
 * Reacts to an invite message by showing a confirm dialog with the message's "alert" text and
 * translated Play and Decline buttons; a JoinCallback acts on the choice.
 */
package com.pelmelin;

import app.net.MessageHandler;

import org.json.JSONObject;

class GameInviteHandler implements MessageHandler {
    final MainGame mainGame;
    
    GameInviteHandler(MainGame mainGame) {
        this.mainGame = mainGame;
    }
    
    @Override
    public void handle(String type, JSONObject json) {

        mainGame.getDialogs().showConfirm(
                new JoinCallback(GameInviteHandler.this, json),
                json.optString("alert"),
                mainGame.getLocalizer().translate("Play"),
                mainGame.getLocalizer().translate("Decline"),
                false);
    }
}
