/*
 * Stand-in for the analytics SDK's MobilePrivacyStatus (com.adobe.marketing.mobile), which no
 * registry here serves: only the constants the app uses.
 */
package com.adobe.marketing.mobile;

public enum MobilePrivacyStatus {
    OPT_IN,
    OPT_OUT,
    UNKNOWN
}
