/*
 * Kinds of cloud service; AdobeCloudEndpoint keys its one URL by the constant's name().
 */
package com.adobe.creativesdk.foundation.adobeinternal.cloud;

public enum AdobeCloudServiceType {
    AdobeCloudServiceTypeNGL,
    AdobeCloudServiceTypeAIS,
    AdobeCloudServiceTypeABPProfile,
    AdobeCloudServiceTypeTokenLeakPrevention
}
