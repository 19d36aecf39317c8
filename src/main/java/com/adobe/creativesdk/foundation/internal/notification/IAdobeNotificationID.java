package com.adobe.creativesdk.foundation.internal.notification;

/**
 * Marks the ids under which notifications are posted and observed.
 */
public interface IAdobeNotificationID {
}
