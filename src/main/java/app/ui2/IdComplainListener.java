/*
 * Click handler that opens a yes/no confirmation naming the user from the given UserInfo.
 * Confirming passes control to IdComplaintCallback, which reports userId and closes the owning
 * ProfileDialog.
 */
package app.ui2;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.model.UserInfo;

class IdComplainListener extends ClickListener {
    final ProfileDialog owner;
    final long userId;
    final UserInfo userInfo;

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // The callback receives this listener so that it can reach owner and userId after the user
        // answers.
        owner.game.getDialogs().showConfirm(new IdComplaintCallback(this),
                owner.game.getLocalizer().format("Confirm complain", userInfo.name),
                owner.game.getLocalizer().translate("Yes"),
                owner.game.getLocalizer().translate("No"),
                true);
    }

    IdComplainListener(ProfileDialog owner, long userId, UserInfo userInfo) {
        this.owner = owner;
        this.userId = userId;
        this.userInfo = userInfo;
    }
}
