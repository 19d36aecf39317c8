/*
 * Stand-in for the Spectrum toast library (com.adobe.spectrum.spectrumtoast), which no registry
 * here serves: a toast shown as a plain view on the activity (the message, an optional action
 * button and a close button), added to the given parent and removed when dismissed or when its
 * time is up. Only the members the SDK calls.
 */
package com.adobe.spectrum.spectrumtoast;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpectrumToast {
    private final View parentView;
    private final LinearLayout toastView;
    private final Button actionButton;
    private ToastListener listener;

    public SpectrumToast(View parentView, Activity activity, String message) {
        this.parentView = parentView;
        toastView = new LinearLayout(activity);
        toastView.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(activity);
        text.setText(message);
        toastView.addView(text);
        actionButton = new Button(activity);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onActionButtonClicked();
            }
        });
        toastView.addView(actionButton);
        Button close = new Button(activity);
        close.setText("\u2715");
        close.setContentDescription("Close");
        close.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClose();
            }
        });
        toastView.addView(close);
    }

    public void setType(SpectrumToastType type) {
        toastView.setTag(type);
    }

    public void setActionButtonText(String text) {
        actionButton.setText(text);
    }

    /** false shows the action button, true hides it. */
    public void dismissActionButton(boolean dismiss) {
        actionButton.setVisibility(dismiss ? View.GONE : View.VISIBLE);
    }

    public View getToastView() {
        return toastView;
    }

    public void setToastListener(ToastListener listener) {
        this.listener = listener;
    }

    /** Adds the toast to the parent and removes it after durationMillis. */
    public void show(int durationMillis) {
        ViewGroup parent = parentView instanceof ViewGroup ? (ViewGroup) parentView
                : (ViewGroup) parentView.getRootView().findViewById(android.R.id.content);
        parent.addView(toastView);
        new Handler(Looper.getMainLooper()).postDelayed(this::dismiss, durationMillis);
    }

    public void dismiss() {
        if (toastView.getParent() instanceof ViewGroup) {
            ((ViewGroup) toastView.getParent()).removeView(toastView);
        }
    }
}
