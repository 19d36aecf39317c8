/*
 * Builds its view in code as one centred TextView and keeps at most one message, either a string
 * or a resource id. Each setter clears the other kind, so showMessage shows whichever was set
 * last.
 */
package com.adobe.creativesdk.foundation.internal.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Shows an error message in place of the SDK's web pages. The message may be set before the view
 * exists; it is shown once it does.
 */
public class AdobeAuthErrorViewFragment extends Fragment {
    private TextView messageView;
    private String message;
    private int messageId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        messageView = new TextView(inflater.getContext());
        messageView.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels with the screen density; a density of 2.0 gives 48 px on each
        // side.
        int padding = (int) (24 * inflater.getContext().getResources().getDisplayMetrics().density);
        messageView.setPadding(padding, padding, padding, padding);
        // Applies any message that was stored before the view was created.
        showMessage();
        return messageView;
    }

    @Override
    public void onDestroyView() {
        // With the reference cleared, later setters only store the value until onCreateView runs
        // again.
        messageView = null;
        super.onDestroyView();
    }

    public void setMessage(String message) {
        this.message = message;
        this.messageId = 0;
        showMessage();
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
        this.message = null;
        showMessage();
    }

    private void showMessage() {
        if (messageView == null) {
            return;
        }
        // A resource id of 0 means no id was set, so the string is shown instead, and a null
        // string clears the text.
        if (messageId != 0) {
            messageView.setText(messageId);
        } else {
            messageView.setText(message);
        }
    }
}
