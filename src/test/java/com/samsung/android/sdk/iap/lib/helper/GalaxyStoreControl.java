package com.samsung.android.sdk.iap.lib.helper;

/** Test-only switches of the Samsung IAP stand-in's store (GalaxyStore). */
public final class GalaxyStoreControl {
    private GalaxyStoreControl() {
    }

    public static void reset() {
        GalaxyStore.reset();
    }

    public static void setPaid(boolean paid) {
        GalaxyStore.paid = paid;
    }

    /** A paid payment comes back carrying this pass-through value instead of the one sent. */
    public static void returnPassThrough(String value) {
        GalaxyStore.passThroughReturned = value;
    }
}
