package com.adobe.creativesdk.foundation.adobeinternal.cloud;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * Where a cloud service is found: its URL, keyed by the service type's name.
 */
public class AdobeCloudEndpoint {
    final AdobeCloudServiceType serviceType;
    private final Map<String, URL> serviceURLs;

    public AdobeCloudEndpoint(AdobeCloudServiceType serviceType, URL serviceURL) {
        this.serviceType = serviceType;
        this.serviceURLs = Collections.singletonMap(serviceType.name(), serviceURL);
    }

    public Map<String, URL> getServiceURLs() {
        return serviceURLs;
    }
}
