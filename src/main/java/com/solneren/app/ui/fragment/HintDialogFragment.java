/*
 * Permission-rationale dialog built from string resource ids. newInstance stores the title,
 * message and request code in the arguments bundle, so they survive the fragment being recreated.
 * onCreateDialog reads them back and builds an AlertDialog that cannot be cancelled. Each button
 * checks that the host activity implements DialogFragmentCallback before reporting the request
 * code, so a host without it gets no call.
 */
package com.solneren.app.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solneren.app.R;

/**
 * Explains why a permission is needed. The host activity implements DialogFragmentCallback and
 * gets the request code back from the positive or negative button.
 */
public class HintDialogFragment extends DialogFragment {
    /**
     * Argument keys shared by newInstance and onCreateDialog.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String REQUEST_CODE = "requestCode";

    /**
     * Create the dialog through this method rather than the constructor, because onCreateDialog
     * reads all three values from the arguments it sets.
     */
    public static HintDialogFragment newInstance(int titleRes, int messageRes, int requestCode) {
        HintDialogFragment fragment = new HintDialogFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE, titleRes);
        args.putInt(MESSAGE, messageRes);
        args.putInt(REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Final so the button listeners can read it.
        final int requestCode = args.getInt(REQUEST_CODE);
        // Only the buttons close it, so the host always hears which one was chosen.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(TITLE))
                .setMessage(args.getInt(MESSAGE))
                .setPositiveButton(R.string.view_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity is read at click time, so the activity hosting the fragment
                        // when the button is pressed gets the call.
                        if (getActivity() instanceof DialogFragmentCallback) {
                            ((DialogFragmentCallback) getActivity()).doPositiveClick(requestCode);
                        }
                    }
                })
                .setNegativeButton(R.string.view_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof DialogFragmentCallback) {
                            ((DialogFragmentCallback) getActivity()).doNegativeClick(requestCode);
                        }
                    }
                })
                .create();
    }

    /**
     * Implemented by host activities. The request code tells which permission request the answer
     * belongs to.
     */
    public interface DialogFragmentCallback {
        void doPositiveClick(int requestCode);

        void doNegativeClick(int requestCode);
    }
}
