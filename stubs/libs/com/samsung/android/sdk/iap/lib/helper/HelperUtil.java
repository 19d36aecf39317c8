/*
 * Stand-in for Samsung In-App Purchase 6.x (com.samsung.android.sdk.iap.lib), a vendor library no
 * registry here serves: the store-app check. Only the members the SDK calls. See GalaxyStore for what it answers.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public final class HelperUtil {
    private HelperUtil() {
    }

    /** 0 when the Galaxy Store is present and usable, as the stand-in store always is. */
    public static int checkAppsPackage(Context context) {
        return 0;
    }
}
