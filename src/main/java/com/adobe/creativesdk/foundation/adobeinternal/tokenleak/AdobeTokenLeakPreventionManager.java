package com.adobe.creativesdk.foundation.adobeinternal.tokenleak;

import java.net.URL;

/**
 * The network layer's way into token-leak prevention: it asks the shared session, which holds the
 * policy, whether a URL may get the user's token.
 */
public final class AdobeTokenLeakPreventionManager {
    private static final AdobeTokenLeakPreventionManager INSTANCE = new AdobeTokenLeakPreventionManager();

    private AdobeTokenLeakPreventionManager() {
    }

    public static AdobeTokenLeakPreventionManager getInstance() {
        return INSTANCE;
    }

    public boolean shouldAppendToken(URL url) {
        return AdobeTokenLeakPreventionSession.getSharedSession().shouldAppendToken(url);
    }
}
