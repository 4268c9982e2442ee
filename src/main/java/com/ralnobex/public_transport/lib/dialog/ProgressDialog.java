/*
 * Builds a progress dialog fragment whose message, mode, tag and caller data travel in its
 * arguments, so a recreated dialog is rebuilt from them. showProgress creates and attaches it,
 * onCreateDialog turns the arguments into a platform dialog, and onCancel hands the tag and data
 * back to the activity.
 */
package com.ralnobex.public_transport.lib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ralnobex.public_transport.lib.utils.FragmentUtils;

/**
 * A progress dialog kept by the fragment manager, so it survives configuration changes. A cancel
 * by the user is reported to the host activity.
 */
public class ProgressDialog extends DialogFragment {
    public static final String FRAGMENT_TAG = "dialogProgress";

    public interface OnProgressDialogCancel {
        void onProgressDialogCancel(String dialogTag, Bundle data);
    }

    /**
     * Replaces the dialog shown under fragmentTag (current, if given) with a new one.
     */
    public static ProgressDialog showProgress(FragmentManager fragmentManager, ProgressDialog current, String fragmentTag, String dialogTag,
                                              CharSequence message, boolean indeterminate, boolean cancelable, Bundle data) {
        // Everything goes into the arguments rather than fields because the fragment manager
        // restores arguments when it recreates the fragment.
        ProgressDialog dialog = new ProgressDialog();
        Bundle args = new Bundle();
        args.putString("dialogTag", dialogTag);
        args.putCharSequence("message", message);
        args.putBoolean("indeterminate", indeterminate);
        args.putBundle("data", data);
        dialog.setArguments(args);
        // Set on the fragment, not on the dialog, because DialogFragment applies it to each dialog
        // it creates.
        dialog.setCancelable(cancelable);
        return FragmentUtils.attachFragment(fragmentManager, current, dialog, fragmentTag);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(requireActivity());
        dialog.setMessage(requireArguments().getCharSequence("message"));
        dialog.setIndeterminate(requireArguments().getBoolean("indeterminate"));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Activities that do not implement the callback get no report. The tag and data are the
        // ones given to showProgress, so one activity can tell several dialogs apart.
        if (getActivity() instanceof OnProgressDialogCancel)
            ((OnProgressDialogCancel) getActivity()).onProgressDialogCancel(requireArguments().getString("dialogTag"), requireArguments().getBundle("data"));
    }
}
