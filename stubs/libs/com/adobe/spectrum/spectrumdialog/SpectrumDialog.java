/*
 * Stand-in for the Spectrum widgets' dialog (com.adobe.spectrum), which no registry here serves:
 * a DialogFragment showing a platform AlertDialog with the title, content, custom view and the
 * two buttons it is given. As in Spectrum, a button click calls its listener and does not close
 * the dialog by itself.
 */
package com.adobe.spectrum.spectrumdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

public class SpectrumDialog extends DialogFragment {
    private String title;
    private String content;
    private int type;
    private View customView;
    private String primaryButtonText;
    private String secondaryButtonText;
    private View.OnClickListener primaryButtonClickListener;
    private View.OnClickListener secondaryButtonClickListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /** The dialog's style resource. */
    public void setType(int type) {
        this.type = type;
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    public void setPrimaryButtonText(String text) {
        primaryButtonText = text;
    }

    public void setSecondaryButtonText(String text) {
        secondaryButtonText = text;
    }

    public void setPrimaryButtonClickListener(View.OnClickListener listener) {
        primaryButtonClickListener = listener;
    }

    public void setSecondaryButtonClickListener(View.OnClickListener listener) {
        secondaryButtonClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), type)
                .setTitle(title)
                .setMessage(content)
                .setView(customView);
        if (primaryButtonText != null) {
            builder.setPositiveButton(primaryButtonText, null);
        }
        if (secondaryButtonText != null) {
            builder.setNegativeButton(secondaryButtonText, null);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        if (primaryButtonClickListener != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(primaryButtonClickListener);
        }
        if (secondaryButtonClickListener != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(secondaryButtonClickListener);
        }
    }
}
