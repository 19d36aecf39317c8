/*
 * Stand-in for the Spectrum widgets' text field (com.adobe.spectrum), which no registry here
 * serves: a plain EditText, so getText is the platform's.
 */
package com.adobe.spectrum.spectrumtextfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class SpectrumTextField extends EditText {
    public SpectrumTextField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
