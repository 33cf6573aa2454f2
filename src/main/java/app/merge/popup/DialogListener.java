/*
 * Two-outcome listener for a dialog: confirm or cancel.
 */
package app.merge.popup;

public interface DialogListener {
    void onConfirm();

    void onCancel();
}
