/*
 * Stand-in for the analytics SDK's MobileCore (com.adobe.marketing.mobile), which no registry here
 * serves. It keeps what it is sent, in memory and in the log, and sends nothing anywhere.
 */
package com.adobe.marketing.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MobileCore {
    private static final String TAG = "MobileCore";

    /** One call received: its kind (state, action, lifecycleStart, lifecyclePause, privacy), name and data. */
    public static final class Call {
        public final String kind;
        public final String name;
        public final Map<String, String> data;

        Call(String kind, String name, Map<String, String> data) {
            this.kind = kind;
            this.name = name;
            this.data = data == null ? Collections.emptyMap() : new HashMap<>(data);
        }

        @Override
        public String toString() {
            return kind + " " + name + " " + data;
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static MobilePrivacyStatus privacyStatus = MobilePrivacyStatus.UNKNOWN;

    private MobileCore() {
    }

    private static synchronized void keep(String kind, String name, Map<String, String> data) {
        Call call = new Call(kind, name, data);
        calls.add(call);
        Log.i(TAG, call.toString());
    }

    public static void trackState(String state, Map<String, String> contextData) {
        keep("state", state, contextData);
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        keep("action", action, contextData);
    }

    public static void setPrivacyStatus(MobilePrivacyStatus status) {
        privacyStatus = status;
        keep("privacy", String.valueOf(status), null);
    }

    public static MobilePrivacyStatus getPrivacyStatus() {
        return privacyStatus;
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        keep("lifecycleStart", "", additionalContextData);
    }

    public static void lifecyclePause() {
        keep("lifecyclePause", "", null);
    }

    /** What the stand-in has been sent so far. */
    public static synchronized List<Call> getCalls() {
        return new ArrayList<>(calls);
    }
}
