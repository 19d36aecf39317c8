/*
 * Collects the outcome of setting up app stores. A result starts from one store's outcome; other
 * stores' names and receipts can be merged in through the add methods, and success can be
 * overwritten.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import com.adobe.creativesdk.foundation.paywall.PayWallController;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Result of setting up one or more app stores: whether it succeeded, which stores took part and
 * the purchase tokens (receipts) found there.
 */
public class AppStoreSetUpResult {
    private boolean success;
    /**
     * An EnumSet, so adding the same store twice keeps one entry.
     */
    private final Set<PayWallController.AppStoreName> appStoreNames = EnumSet.noneOf(PayWallController.AppStoreName.class);
    private List<String> receipts = new ArrayList<>();

    public AppStoreSetUpResult(Boolean success, PayWallController.AppStoreName appStoreName) {
        // A null Boolean counts as failure.
        this.success = Boolean.TRUE.equals(success);
        if (appStoreName != null) {
            appStoreNames.add(appStoreName);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Set<PayWallController.AppStoreName> getAppStoreNames() {
        return appStoreNames;
    }

    public void addAppStoreNames(Set<PayWallController.AppStoreName> names) {
        appStoreNames.addAll(names);
    }

    public List<String> getReceipts() {
        return receipts;
    }

    public void setReceipts(List<String> receipts) {
        // Null becomes an empty list, so the field is never null.
        this.receipts = receipts != null ? receipts : new ArrayList<>();
    }

    public void addReceipts(List<String> receipts) {
        // Appends as is, duplicates included.
        this.receipts.addAll(receipts);
    }
}
