/*
 * Tells whether a string is a dotted IPv4 address by matching it against one precompiled regular
 * expression; null gets false without matching.
 */
package com.adobe.creativesdk.foundation.internal.net;

import java.util.regex.Pattern;

public final class AdobeNetworkInetAddressUtils {
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)){3}$");

    private AdobeNetworkInetAddressUtils() {
    }

    public static boolean isIPv4Address(String input) {
        return input != null && IPV4_PATTERN.matcher(input).matches();
    }
}
