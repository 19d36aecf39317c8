/*
 * Prepares one store for a gateway test and records what the gateway reports. start writes the
 * store name into the SDK config, clears the gateway singleton and both store controls, adds a
 * Samsung account when needed, and builds the gateway with callbacks that append to the public
 * lists. setUp and details each issue one gateway call and idle the main looper, so the
 * asynchronous answer lands before they return.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.internal.ConfigManager;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.android.billingclient.api.PlayStoreControl;
import com.samsung.android.sdk.iap.lib.helper.GalaxyStoreControl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Puts the SDK on a given store with fresh stand-in stores and a fresh gateway. */
public class StoreTestSupport {
    public static final String MONTHLY = "com.adobe.ultimatesuccess.premium.monthly";
    public static final String YEARLY = "com.adobe.ultimatesuccess.premium.yearly";

    public final List<PurchaseInfo> purchases = new ArrayList<>();
    /**
     * Also receives the errors of product detail queries, since details() passes this list as its
     * error callback.
     */
    public final List<AdobeCSDKException> purchaseErrors = new ArrayList<>();
    public final List<AdobeCSDKException> setUpErrors = new ArrayList<>();
    public final PayWallController.AppStoreName store;
    public AppStoreGateway gateway;

    public StoreTestSupport(PayWallController.AppStoreName store) {
        this.store = store;
    }

    /** The app's settings name the store; the SDK reads it from there. */
    public static void useStore(PayWallController.AppStoreName store) {
        Context context = ApplicationProvider.getApplicationContext();
        AdobeCSDKFoundation.initializeCSDKFoundation(context);
        ConfigManager.Companion.getInstance(context).getConfig(context).addProperty("appStoreName", store.name());
    }

    /** A new gateway (it is a process-wide singleton) and stores in their first state. */
    public static void resetGateway() throws Exception {
        // Nulling the private static instance field makes the next getInstance build a new gateway
        // with the new callbacks.
        Field instance = AppStoreGateway.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlayStoreControl.reset();
        GalaxyStoreControl.reset();
    }

    public StoreTestSupport start() throws Exception {
        useStore(store);
        resetGateway();
        if (store == PayWallController.AppStoreName.SAMSUNG) {
            Context context = ApplicationProvider.getApplicationContext();
            // For Samsung runs, an account of the Samsung sign-in type is added to the shadow
            // AccountManager before the gateway is built.
            shadowOf(AccountManager.get(context)).addAccount(new Account("jane@example.com", "com.osp.app.signin"));
        }
        gateway = AppStoreGateway.getInstance(EnumSet.of(store), purchases::add, purchaseErrors::add);
        return this;
    }

    public AppStoreSetUpResult setUp() {
        // A one-element array lets the lambda store the result; it stays null if the callback has
        // not run by the end of idle().
        final AppStoreSetUpResult[] result = new AppStoreSetUpResult[1];
        gateway.setUpBillingClientConnection(EnumSet.of(store), r -> result[0] = r, setUpErrors::add);
        idle();
        return result[0];
    }

    public List<AppStoreProductDetails> details(String... ids) {
        final List<List<AppStoreProductDetails>> out = new ArrayList<>();
        gateway.queryProductDetailsFromProductIds(List.of(ids), out::add, purchaseErrors::add);
        idle();
        // Returns null when no answer arrived, and otherwise only the first answer.
        return out.isEmpty() ? null : out.get(0);
    }

    public static void idle() {
        // Five passes over the main looper, so callbacks that post further work on it also run;
        // work posted after the fifth pass is not waited for.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
