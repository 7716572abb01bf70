/*
 * Handles the answer for RefreshComplainListener. Yes sends a "complaint" message with the user
 * id, records the id in defaultAvatarIds and calls gameScreen.resetPlaces() before posting the
 * removal. No does nothing.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;

import org.json.JSONException;
import org.json.JSONObject;

class RefreshingComplaintCallback implements ConfirmCallback {
    final RefreshComplainListener listener;

    @Override
    public void onConfirm() {
        JSONObject message = new JSONObject();
        try {
            message.put("id", listener.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.owner.game.getConnection().send("complaint", message);
        listener.owner.game.defaultAvatarIds.add(listener.userId);
        // resetPlaces runs right away, on the confirming thread, while removing the dialog waits
        // for the render thread.
        listener.owner.game.gameScreen.resetPlaces();
        Gdx.app.postRunnable(new RemoveSelfRefreshTask(this));
    }

    @Override
    public void onCancel() {
    }

    RefreshingComplaintCallback(RefreshComplainListener listener) {
        this.listener = listener;
    }
}
