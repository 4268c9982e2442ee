package vendor.dialogs.simple.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import vendor.dialogs.simple.ui.listener.NegativeButtonListener;
import vendor.dialogs.simple.ui.listener.NeutralButtonListener;
import vendor.dialogs.simple.ui.listener.PositiveButtonListener;

/**
 * Stand-in for the dialog library's alert dialog fragment (not served here): shows an AlertDialog
 * with the builder's title, message and buttons, and tells the host activity, when it is a
 * listener of the clicked button, the dialog's request code. Its texts live in the arguments, so
 * the dialog comes back after the activity is recreated.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String TAG = "alert_dialog_fragment";

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int requestCode = args.getInt("request_code");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(args.getCharSequence("title"))
                .setMessage(args.getCharSequence("message"));
        if (args.containsKey("positive")) {
            builder.setPositiveButton(args.getCharSequence("positive"), (DialogInterface dialog, int which) -> {
                if (getActivity() instanceof PositiveButtonListener) {
                    ((PositiveButtonListener) getActivity()).onPositiveButtonClicked(requestCode);
                }
            });
        }
        if (args.containsKey("negative")) {
            builder.setNegativeButton(args.getCharSequence("negative"), (DialogInterface dialog, int which) -> {
                if (getActivity() instanceof NegativeButtonListener) {
                    ((NegativeButtonListener) getActivity()).onNegativeButtonClicked(requestCode);
                }
            });
        }
        if (args.containsKey("neutral")) {
            builder.setNeutralButton(args.getCharSequence("neutral"), (DialogInterface dialog, int which) -> {
                if (getActivity() instanceof NeutralButtonListener) {
                    ((NeutralButtonListener) getActivity()).onNeutralButtonClicked(requestCode);
                }
            });
        }
        return builder.create();
    }

    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private final Bundle args = new Bundle();

        Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            // a dialog shown without a request code reports -1
            args.putInt("request_code", -1);
        }

        public Builder setTitle(int titleResId) {
            return setTitle(context.getString(titleResId));
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence("title", title);
            return this;
        }

        public Builder setMessage(int messageResId) {
            return setMessage(context.getString(messageResId));
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence("message", message);
            return this;
        }

        public Builder setPositiveButtonText(int textResId) {
            args.putCharSequence("positive", context.getString(textResId));
            return this;
        }

        public Builder setNegativeButtonText(int textResId) {
            args.putCharSequence("negative", context.getString(textResId));
            return this;
        }

        public Builder setNeutralButtonText(int textResId) {
            args.putCharSequence("neutral", context.getString(textResId));
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            args.putInt("request_code", requestCode);
            return this;
        }

        public DialogFragment show() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, TAG);
            return fragment;
        }
    }
}
