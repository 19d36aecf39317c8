/*
 * Stand-in for the Spectrum widgets' circle loader (com.adobe.spectrum), which no registry here
 * serves: a plain ProgressBar, so setIndeterminate is the platform's.
 */
package com.adobe.spectrum.spectrumcircleloader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpectrumCircleLoader extends ProgressBar {
    public SpectrumCircleLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
