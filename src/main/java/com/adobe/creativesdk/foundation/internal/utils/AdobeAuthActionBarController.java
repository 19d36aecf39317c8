package com.adobe.creativesdk.foundation.internal.utils;

import android.graphics.Typeface;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.spectrum.spectrumactionbutton.SpectrumActionButton;

/**
 * Class: AdobeAuthActionBarController
 * <p>
 * The AdobeAuthActionBarController provides helper functions for changing the UI for the Adobe Action Bar
 */

public class AdobeAuthActionBarController {
    /**
     * @param v     - A view containing the Title View of the Adobe Action bar.
     * @param title - The new title for the Adobe Action bar.
     *              <p>
     *              This method is used to set the title for the Adobe Action bar.
     */
    public static void setTitle(View v, String title) {
        // The cast comes before the null check, so a view of another type under this id throws
        // ClassCastException, while a missing one is skipped. A null v throws here, unlike in
        // getTextView and setVisible.
        SpectrumActionButton mTitleTextView = (SpectrumActionButton)v.findViewById(R.id.adobe_csdk_ux_auth_actionbar_title);

        if (mTitleTextView != null)
            mTitleTextView.setText(title);
    }

    public static void setTitleWithColor(View v, String title, int color) {
        SpectrumActionButton mTitleTextView = (SpectrumActionButton)v.findViewById(R.id.adobe_csdk_ux_auth_actionbar_title);
        if (mTitleTextView != null) {
            mTitleTextView.setTextColor(color);
            mTitleTextView.setText(title);
        }
    }

    public static void changeTextColor(View v, int color) {
        SpectrumActionButton mTitleTextView = (SpectrumActionButton)v.findViewById(R.id.adobe_csdk_ux_auth_actionbar_title);
        if (mTitleTextView != null) {
            mTitleTextView.setTextColor(color);
        }
    }

    public static View getTextView(View v) {
        if (v == null)
            return null;

        // Returns the plain View without casting, so it works whatever type holds this id.
        return v.findViewById(R.id.adobe_csdk_ux_auth_actionbar_title);
    }

    public static void setTypeface(View v, Typeface tf) {
        SpectrumActionButton mTitleTextView = (SpectrumActionButton)v.findViewById(R.id.adobe_csdk_ux_auth_actionbar_title);
        // A layout without the title view is skipped, as in the sibling methods.
        if (mTitleTextView != null)
            mTitleTextView.setTypeface(tf);
    }

    /**
     * @param v         - A view containing the Title View of the Adobe Action bar.
     * @param isVisible - a boolean indicating the new visibility of the Adobe Action bar
     *                  <p>
     *                  This method is used to set the visibility for the Adobe Action bar.
     */
    public static void setVisible(View v, boolean isVisible) {
        if (v != null) {
            Toolbar mTopNavToolbar = (Toolbar)v.findViewById(R.id.adobe_csdk_actionbar_toolbar_loki);
            if (mTopNavToolbar != null)
                if (isVisible)
                    mTopNavToolbar.setVisibility(View.VISIBLE);
                else
                    mTopNavToolbar.setVisibility(View.GONE);
        }
    }
}
