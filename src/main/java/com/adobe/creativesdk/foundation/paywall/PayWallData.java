package com.adobe.creativesdk.foundation.paywall;

import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;

/**
 * What a finished pay wall flow hands the client app: the result of the step that finished it
 * and the NGL mobile profile.
 */
public class PayWallData {
    private final AdobeNGLProfileResult result;
    private final AdobeNGLProfileResult mobileProfile;

    public PayWallData(AdobeNGLProfileResult result, AdobeNGLProfileResult mobileProfile) {
        this.result = result;
        this.mobileProfile = mobileProfile;
    }

    public AdobeNGLProfileResult getResult() {
        return result;
    }

    public AdobeNGLProfileResult getMobileProfile() {
        return mobileProfile;
    }
}
