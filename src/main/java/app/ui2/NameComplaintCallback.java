/*
 * Handles the answer for NameComplainListener. Yes sends a "complaint" message with the user id,
 * adds the id to defaultAvatarIds and posts the dialog's removal. No does nothing.
 */
package app.ui2;

import com.badlogic.gdx.Gdx;

import org.json.JSONException;
import org.json.JSONObject;

class NameComplaintCallback implements ConfirmCallback {
    final NameComplainListener listener;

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
        // Unlike IdComplaintCallback, this posted task only detaches the dialog and leaves
        // openedUserId and the avatar name as they were.
        Gdx.app.postRunnable(new RemoveSelfTask(this));
    }

    @Override
    public void onCancel() {
    }

    NameComplaintCallback(NameComplainListener listener) {
        this.listener = listener;
    }
}
