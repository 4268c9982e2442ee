package vendor.dialogs.simple.ui.listener;

/**
 * Part of the stand-in for the dialog library (not served here): told when the neutral button of an
 * AlertDialogFragment is clicked, with the dialog's request code.
 */
public interface NeutralButtonListener {
    void onNeutralButtonClicked(int requestCode);
}
