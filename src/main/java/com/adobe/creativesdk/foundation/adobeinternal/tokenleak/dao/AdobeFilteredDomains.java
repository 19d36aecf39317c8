package com.adobe.creativesdk.foundation.adobeinternal.tokenleak.dao;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

/**
 * The token-leak policy as last loaded: the hosts that get the token, the hosts that never do,
 * the client ids the policy ignores, the host patterns that also get it, and the refresh interval
 * in seconds.
 */
public class AdobeFilteredDomains {
    public final ConcurrentHashMap<String, Boolean> includedHosts;
    public final ConcurrentHashMap<String, Boolean> excludedHosts;
    public final ConcurrentHashMap<String, Boolean> ignoredApps;
    public final String lastModified;
    public final boolean enableFiltering;
    public final long refreshInterval;
    public final CopyOnWriteArraySet<Pattern> includedWildcardHosts;

    public AdobeFilteredDomains(ConcurrentHashMap<String, Boolean> includedHosts,
                                ConcurrentHashMap<String, Boolean> excludedHosts,
                                ConcurrentHashMap<String, Boolean> ignoredApps,
                                String lastModified, boolean enableFiltering, long refreshInterval,
                                CopyOnWriteArraySet<Pattern> includedWildcardHosts) {
        this.includedHosts = includedHosts;
        this.excludedHosts = excludedHosts;
        this.ignoredApps = ignoredApps;
        this.lastModified = lastModified;
        this.enableFiltering = enableFiltering;
        this.refreshInterval = refreshInterval;
        this.includedWildcardHosts = includedWildcardHosts;
    }
}
