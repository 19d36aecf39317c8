/*
 * Stand-in for the Spectrum toast library (com.adobe.spectrum.spectrumtoast), which no registry
 * here serves: the listener for the toast's close and action buttons.
 */
package com.adobe.spectrum.spectrumtoast;

public interface ToastListener {
    void onClose();

    void onActionButtonClicked();
}
