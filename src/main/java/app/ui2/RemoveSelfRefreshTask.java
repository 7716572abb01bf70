/*
 * Posted by RefreshingComplaintCallback. It runs on the render thread and detaches the owning
 * ProfileDialog.
 */
package app.ui2;

class RemoveSelfRefreshTask implements Runnable {
    final RefreshingComplaintCallback callback;

    @Override
    public void run() {
        callback.listener.owner.remove();
    }

    RemoveSelfRefreshTask(RefreshingComplaintCallback callback) {
        this.callback = callback;
    }
}
