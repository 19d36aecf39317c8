/*
 * Stand-in for the Spectrum widgets' action button (com.adobe.spectrum), which no registry here
 * serves: a plain Button, so setText, setTextColor and setTypeface are the platform's.
 */
package com.adobe.spectrum.spectrumactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SpectrumActionButton extends Button {
    public SpectrumActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
