/*
 * Checks how the gateway reacts to particular store answers, set beforehand through the store
 * control classes: acknowledged and unacknowledged purchases, subscriptions and one-time products,
 * failing purchase queries, a failing connection and Samsung's pass-through value. Each test
 * builds a StoreTestSupport, which points the SDK at one store, rebuilds the process-wide gateway
 * and collects its callbacks into lists. The test then calls setUp before driving payments, and
 * idles the main looper after each gateway call before reading the lists.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import static com.adobe.creativesdk.foundation.paywall.appstore.StoreTestSupport.MONTHLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreError;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreException;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreControl;
import com.samsung.android.sdk.iap.lib.helper.GalaxyStoreControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.List;

/** The gateway's rules, on the Google store unless said otherwise. Paid stores here are test-only. */
@RunWith(AndroidJUnit4.class)
public class AppStoreGatewayRulesTest {
    /**
     * A fresh activity for each test, since JUnit builds a new instance per test method; it is
     * only the screen the payment flows launch from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        // One test swaps the shared holder's context for a wrapper with changed resources; putting
        // the real application context back keeps that wrapper from reaching later tests.
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(ApplicationProvider.getApplicationContext());
    }

    /**
     * Takes the oldest error off the list, so the next check sees the one after it; an empty list
     * throws IndexOutOfBoundsException and an error of another type throws ClassCastException.
     */
    private AppStoreException error(List<?> errors) {
        return (AppStoreException) errors.remove(0);
    }

    @Test
    public void onlyAnUnacknowledgedPurchaseIsNew() throws Exception {
        StoreTestSupport s = new StoreTestSupport(PayWallController.AppStoreName.ANDROID).start();
        s.setUp();
        // A paid purchase that the store reports as already acknowledged is not added to the
        // purchase list and raises AppStoreProductAlreadyAcknowledged instead; with
        // acknowledgement off, the yearly purchase is delivered once.
        PlayStoreControl.setPaid(true);
        PlayStoreControl.setAcknowledged(true);
        s.gateway.makePaymentFor(activity, s.details(MONTHLY).get(0));
        StoreTestSupport.idle();
        assertTrue(s.purchases.isEmpty());
        assertEquals(AppStoreError.AppStoreProductAlreadyAcknowledged, error(s.purchaseErrors).getErrorCode());

        PlayStoreControl.setAcknowledged(false);
        s.gateway.makePaymentFor(activity, s.details("com.adobe.ultimatesuccess.premium.yearly").get(0));
        StoreTestSupport.idle();
        assertEquals(1, s.purchases.size());
    }

    @Test
    public void onlySubscriptionsBecomeReceipts() throws Exception {
        // The app asks for consumable purchases too (its include_consumable_products_purchase_history).
        final Context app = ApplicationProvider.getApplicationContext();
        final Resources base = app.getResources();
        // Returns true for the consumable-history flag and defers every other boolean to the real
        // resources, so only that one setting changes.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.include_consumable_products_purchase_history || super.getBoolean(id);
            }
        };
        StoreTestSupport.useStore(PayWallController.AppStoreName.ANDROID);
        // getApplicationContext returns the wrapper itself, so code that asks the held context for
        // its application context still gets the overridden resources.
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        // The steps of start() are done by hand here, so the wrapped context is already held when
        // the gateway is rebuilt.
        StoreTestSupport s = new StoreTestSupport(PayWallController.AppStoreName.ANDROID);
        StoreTestSupport.resetGateway();
        s.gateway = AppStoreGateway.getInstance(java.util.EnumSet.of(s.store), s.purchases::add, s.purchaseErrors::add);
        String subscription = PlayStoreControl.own(MONTHLY, BillingClient.ProductType.SUBS);
        PlayStoreControl.own("com.adobe.ultimatesuccess.premium.weekly", BillingClient.ProductType.INAPP);

        // Both owned items count as purchases, two in total, yet only the subscription's token
        // appears among the receipts.
        AppStoreSetUpResult result = s.setUp();
        assertEquals(List.of(subscription), result.getReceipts());
        assertEquals(2, s.gateway.getPurchaseInfoList(java.util.EnumSet.of(s.store)).size());
    }

    @Test
    public void aFailingPurchasesQueryIsRetriedThreeTimes() throws Exception {
        StoreTestSupport s = new StoreTestSupport(PayWallController.AppStoreName.ANDROID).start();
        // With four failed queries, setUp reports failure after exactly four attempts, the first
        // plus three retries; after reset, three failures leave the fourth attempt to succeed.
        PlayStoreControl.failPurchaseQueries(4);
        assertFalse(s.setUp().isSuccess());
        assertEquals(4, PlayStoreControl.purchaseQueries());
        assertEquals(AppStoreError.AppStoreServiceUnavailable, error(s.setUpErrors).getErrorCode());

        PlayStoreControl.reset();
        PlayStoreControl.failPurchaseQueries(3);
        assertTrue(s.setUp().isSuccess());
    }

    @Test
    public void aStoreThatFailsSetUpFailsTheGateway() throws Exception {
        StoreTestSupport s = new StoreTestSupport(PayWallController.AppStoreName.ANDROID).start();
        PlayStoreControl.failSetup(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        // A connection that fails to set up never calls the result callback, so setUp returns null
        // and the error list holds the only report.
        assertNull(s.setUp());
        assertEquals(AppStoreError.AppStoreBillingUnavailable, error(s.setUpErrors).getErrorCode());
    }

    @Test
    public void samsungHandlesOnlyAPurchaseCarryingItsPassThroughValue() throws Exception {
        StoreTestSupport s = new StoreTestSupport(PayWallController.AppStoreName.SAMSUNG).start();
        s.setUp();
        AppStoreProductDetails monthly = s.details(MONTHLY).get(0);
        // A paid purchase whose pass-through value differs is dropped with neither a purchase nor
        // an error; with null returned, the same product comes through as a purchase.
        GalaxyStoreControl.setPaid(true);
        GalaxyStoreControl.returnPassThrough("SOMETHING_ELSE");
        s.gateway.makePaymentFor(activity, monthly);
        StoreTestSupport.idle();
        assertTrue(s.purchases.isEmpty());
        assertTrue(s.purchaseErrors.isEmpty());

        GalaxyStoreControl.returnPassThrough(null);
        s.gateway.makePaymentFor(activity, monthly);
        StoreTestSupport.idle();
        assertEquals(MONTHLY, s.purchases.get(0).getProductId());
    }
}
