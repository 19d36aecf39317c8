/*
 * Pairs a notification identifier with an info map. Both are kept as the references passed to the
 * constructor and returned unchanged, so later changes to the map show through getInfo, and either
 * one may be null.
 */
package com.adobe.creativesdk.foundation.internal.notification;

import java.util.Map;

public class AdobeNotification {
    public static final String Error = "Error";

    public static final String PayWallData = "PayWallData";
    private IAdobeNotificationID _notificationID;
    private Map<String, Object> _info;

    public AdobeNotification(IAdobeNotificationID id, Map<String, Object> info) {
        _notificationID = id;
        _info = info;
    }

    public final IAdobeNotificationID getId() {
        return _notificationID;
    }

    public final Map<String, Object> getInfo() {
        return _info;
    }
}
