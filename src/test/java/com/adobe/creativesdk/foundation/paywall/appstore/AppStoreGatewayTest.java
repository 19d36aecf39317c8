/*
 * Runs the same gateway checks once for each of three billing managers, against a store whose
 * payments are never paid. The parameter is the manager's name. It picks the Samsung store for the
 * Samsung manager and the Android store otherwise, and the Android manager is reached by switching
 * off the billing library upgrade feature before start. Each test sets up the connection first,
 * then queries products, payments, plan changes or the country, and reads the callback lists after
 * idling the main looper.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import static com.adobe.creativesdk.foundation.paywall.appstore.StoreTestSupport.MONTHLY;
import static com.adobe.creativesdk.foundation.paywall.appstore.StoreTestSupport.YEARLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKFeatureManager;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreError;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** Each billing manager driven through AppStoreGateway against its stand-in store, which is unpaid. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AppStoreGatewayTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is passed to the constructor, and the name pattern makes the manager's name the
        // test's display name.
        return List.of(new Object[]{"GoogleBillingManager"}, new Object[]{"AndroidBillingManager"}, new Object[]{"SamsungBillingManager"});
    }

    private final String manager;
    private StoreTestSupport s;

    public AppStoreGatewayTest(String manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // Only the Android manager's run disables the upgrade feature; tearDown enables it after
        // every run so the feature's state does not carry into the next test.
        if (manager.equals("AndroidBillingManager")) {
            AdobeCSDKFeatureManager.disableFeature(AdobeCSDKFeatureManager.Feature.GOOGLE_BILLING_LIBRARY_UPGRADE);
        }
        s = new StoreTestSupport(manager.startsWith("Samsung") ? PayWallController.AppStoreName.SAMSUNG
                : PayWallController.AppStoreName.ANDROID).start();
    }

    @After
    public void tearDown() {
        AdobeCSDKFeatureManager.enableFeature(AdobeCSDKFeatureManager.Feature.GOOGLE_BILLING_LIBRARY_UPGRADE);
    }

    private boolean samsung() {
        return s.store == PayWallController.AppStoreName.SAMSUNG;
    }

    @Test
    public void setUpSucceedsAndFindsNoPurchases() {
        AppStoreSetUpResult result = s.setUp();
        assertTrue(result.isSuccess());
        assertEquals(EnumSet.of(s.store), result.getAppStoreNames());
        assertTrue(result.getReceipts().isEmpty());
        assertTrue(s.gateway.getActiveInactivePurchaseInfoList().isEmpty());
        assertTrue(s.setUpErrors.isEmpty());
    }

    @Test
    public void productDetailsComeWithTheirPrices() {
        s.setUp();
        // An unknown id is left out rather than failing the query, so two details come back;
        // monthly is priced 9.99 and yearly 99.99, both in USD.
        List<AppStoreProductDetails> details = s.details(MONTHLY, YEARLY, "no.such.product");
        assertEquals(2, details.size());
        for (AppStoreProductDetails d : details) {
            assertEquals(d.getProductId().equals(MONTHLY) ? 9.99 : 99.99, d.getPriceAmount(), 0.001);
            assertEquals("USD", d.getPriceCurrencyCode());
        }
        // Only the Google manager is checked to carry the billing library's ProductDetails as its
        // store-specific object.
        if (manager.equals("GoogleBillingManager")) {
            assertTrue(details.get(0).getAppStoreSpecificObject() instanceof com.android.billingclient.api.ProductDetails);
        }
    }

    @Test
    public void purchaseAndPlanChangeEndUnpaidAndStoreQueriesAnswer() {
        s.setUp();
        List<AppStoreProductDetails> details = s.details(MONTHLY, YEARLY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // An unpaid payment ends as AppStoreUserCanceled and adds no purchase.
        s.gateway.makePaymentFor(activity, details.get(0));
        StoreTestSupport.idle();
        assertTrue(s.purchases.isEmpty());
        assertEquals(AppStoreError.AppStoreUserCanceled, ((AppStoreException) s.purchaseErrors.remove(0)).getErrorCode());

        // Changing from the unowned monthly plan fails with AppStoreItemNotOwned on Google, while
        // Samsung reports AppStoreFeatureNotSupported; the country query splits the same way,
        // answering US on Google.
        s.gateway.changePlan(activity, MONTHLY, details.get(1), 1);
        StoreTestSupport.idle();
        assertEquals(samsung() ? AppStoreError.AppStoreFeatureNotSupported : AppStoreError.AppStoreItemNotOwned,
                ((AppStoreException) s.purchaseErrors.remove(0)).getErrorCode());

        List<String> country = new ArrayList<>();
        List<Exception> countryErrors = new ArrayList<>();
        s.gateway.queryCountryCode(country::add, countryErrors::add);
        StoreTestSupport.idle();
        if (samsung()) {
            assertEquals(AppStoreError.AppStoreFeatureNotSupported, ((AppStoreException) countryErrors.get(0)).getErrorCode());
        } else {
            assertEquals(List.of("US"), country);
        }
        assertTrue(s.gateway.getActiveInactivePurchaseInfoList().isEmpty());
        assertTrue(s.purchaseErrors.isEmpty());
    }
}
