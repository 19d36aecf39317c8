/*
 * Keeps one observable on/off flag for each Feature in static LiveData fields, shared by the whole
 * process. enableFeature and disableFeature write a flag with setValue. isFeatureEnabled returns
 * the LiveData object itself, so callers can either observe it or read its current value.
 */
package com.adobe.creativesdk.foundation.internal.utils;

import androidx.lifecycle.MutableLiveData;

public class AdobeCSDKFeatureManager {

    public enum Feature{
        TLP,
        RAPI,
        RAPI_LIB,
        RETAIN_COOKIES,
        GOOGLE_BILLING_LIBRARY_UPGRADE
    }

    /**
     * Starting values: TLP and GOOGLE_BILLING_LIBRARY_UPGRADE begin enabled, and the other three
     * begin disabled.
     */
    private static final MutableLiveData<Boolean> isTLPEnabled = new MutableLiveData<>(true);
    private static final MutableLiveData<Boolean> isRAPIEnabled = new MutableLiveData<>(false);
    private static final MutableLiveData<Boolean> isRAPILIBEnabled = new MutableLiveData<>(false);
    private static final MutableLiveData<Boolean> isRetainCookiesEnabled = new MutableLiveData<>(false);
    private static final MutableLiveData<Boolean> isGoogleBillingLibraryUpgradeEnabled = new MutableLiveData<>(true);

    /**
     * LiveData.setValue must be called on the main thread and notifies active observers. A Feature
     * without a case here is silently ignored.
     */
    public static void enableFeature(Feature feature){
        switch (feature){
            case TLP:
                isTLPEnabled.setValue(true);
                break;
            case RAPI:
                isRAPIEnabled.setValue(true);
                break;
            case RAPI_LIB:
                isRAPILIBEnabled.setValue(true);
                break;
            case RETAIN_COOKIES:
                isRetainCookiesEnabled.setValue(true);
                break;
            case GOOGLE_BILLING_LIBRARY_UPGRADE:
                isGoogleBillingLibraryUpgradeEnabled.setValue(true);
                break;
        }
    }

    public static void disableFeature(Feature feature){
        switch (feature){
            case TLP:
                isTLPEnabled.setValue(false);
                break;
            case RAPI:
                isRAPIEnabled.setValue(false);
                break;
            case RAPI_LIB:
                isRAPILIBEnabled.setValue(false);
                break;
            case RETAIN_COOKIES:
                isRetainCookiesEnabled.setValue(false);
                break;
            case GOOGLE_BILLING_LIBRARY_UPGRADE:
                isGoogleBillingLibraryUpgradeEnabled.setValue(false);
                break;
        }
    }

    /**
     * Returns the shared live object, not a snapshot of its value. A Feature added to the enum
     * without a case here reaches the default branch and throws IllegalArgumentException, while
     * enableFeature and disableFeature would do nothing for it.
     */
    public static MutableLiveData<Boolean> isFeatureEnabled(Feature feature){
        switch (feature){
            case TLP:
                return isTLPEnabled;
            case RAPI:
               return isRAPIEnabled;
            case RAPI_LIB:
                return isRAPILIBEnabled;
            case RETAIN_COOKIES:
                return isRetainCookiesEnabled;
            case GOOGLE_BILLING_LIBRARY_UPGRADE:
                return isGoogleBillingLibraryUpgradeEnabled;
            default:
                throw new IllegalArgumentException("Unknown Feature");
        }
    }
}
