package com.adobe.creativesdk.foundation.internal.utils.logging;

/**
 * Severity of an SDK log line.
 */
public enum Level {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
