/*
 * Handles the answer for IdComplainListener. Yes sends a "complaint" message with the user id,
 * adds the id to the game's defaultAvatarIds and then closes the dialog. No does nothing.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;

import org.json.JSONException;
import org.json.JSONObject;

class IdComplaintCallback implements ConfirmCallback {
    final IdComplainListener listener;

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
        // Posting the close runs it on the render thread before the next frame, after the confirm
        // dialog has finished.
        Gdx.app.postRunnable(new ResetSelectionTask(this));
    }

    @Override
    public void onCancel() {
    }

    IdComplaintCallback(IdComplainListener listener) {
        this.listener = listener;
    }
}
