/*
 * Stand-in for the Spectrum toast library (com.adobe.spectrum.spectrumtoast), which no registry
 * here serves: the toast kinds. Only the members the SDK calls.
 */
package com.adobe.spectrum.spectrumtoast;

public enum SpectrumToastType {
    NEGATIVE
}
