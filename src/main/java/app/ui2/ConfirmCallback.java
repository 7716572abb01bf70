package app.ui2;

/**
 * Answer of a two-button confirm dialog.
 */
public interface ConfirmCallback {

    /**
     * Called when the user confirms; no value is passed back.
     */
    void onConfirm();

    void onCancel();
}
