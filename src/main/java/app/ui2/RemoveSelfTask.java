/*
 * Posted by NameComplaintCallback. It detaches the owning ProfileDialog and leaves openedUserId
 * unchanged.
 */
package app.ui2;

class RemoveSelfTask implements Runnable {
    final NameComplaintCallback callback;

    @Override
    public void run() {
        callback.listener.owner.remove();
    }

    RemoveSelfTask(NameComplaintCallback callback) {
        this.callback = callback;
    }
}
