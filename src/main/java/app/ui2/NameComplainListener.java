/*
 * Click handler that asks for confirmation, using the plain userName string in the prompt.
 * Confirming passes control to NameComplaintCallback, which reports userId and detaches the owning
 * ProfileDialog.
 */
package app.ui2;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class NameComplainListener extends ClickListener {
    final ProfileDialog owner;
    final long userId;
    final String userName;

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // The callback receives this listener so that it can reach owner and userId after the user
        // answers.
        owner.game.getDialogs().showConfirm(new NameComplaintCallback(this),
                owner.game.getLocalizer().format("Confirm complain", userName),
                owner.game.getLocalizer().translate("Yes"),
                owner.game.getLocalizer().translate("No"),
                true);
    }

    NameComplainListener(ProfileDialog owner, long userId, String userName) {
        this.owner = owner;
        this.userId = userId;
        this.userName = userName;
    }
}
