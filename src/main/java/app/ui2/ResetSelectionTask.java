/*
 * Posted by IdComplaintCallback. It renames the avatar "default", sets openedUserId to -1 and then
 * detaches the dialog, matching the dialog's own close steps.
 */
package app.ui2;

class ResetSelectionTask implements Runnable {
    final IdComplaintCallback callback;

    @Override
    public void run() {
        callback.listener.owner.avatarImage.setName("default");
        callback.listener.owner.openedUserId = -1L;
        callback.listener.owner.remove();
    }

    ResetSelectionTask(IdComplaintCallback callback) {
        this.callback = callback;
    }
}
