/*
 * Exercises AdobePayWallHelper's product data, purchase, restore and query calls against the local
 * server, whose licensing endpoint records each request in LicensingService.received. Results come
 * through callbacks that append to answers and errors, and await waits for a condition on them.
 * Calls refused before any request report during the call itself. setUp resets the
 * PayWallController singleton, the stored product id, the helper's callbacks and the recorded
 * requests, then signs a user in. tearDown unregisters listeners and restores nglAppId in the
 * shared config.
 */
package com.adobe.creativesdk.foundation.paywall;

import static com.adobe.creativesdk.foundation.paywall.PaywallTestSupport.await;
import static com.adobe.creativesdk.foundation.paywall.appstore.StoreTestSupport.MONTHLY;
import static com.adobe.creativesdk.foundation.paywall.appstore.StoreTestSupport.YEARLY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.adobe.creativesdk.foundation.internal.ConfigManager;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthKeychain;
import com.adobe.creativesdk.foundation.internal.notification.AdobeInternalNotificationID;
import com.adobe.creativesdk.foundation.internal.notification.AdobeLocalNotificationCenter;
import com.adobe.creativesdk.foundation.internal.notification.AdobeNotification;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails;
import com.adobe.creativesdk.foundation.paywall.appstore.StoreTestSupport;
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreError;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallError;
import com.adobe.creativesdk.foundation.paywall.errors.PayWallException;
import com.adobe.creativesdk.foundation.paywall.listeners.AdobePayWallStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import localserver.LicensingService;

/**
 * The pay wall through AdobePayWallHelper, against the local server (AIS, and a licensing server
 * that always refuses) and the Play store stand-in, which is unpaid.
 */
@RunWith(AndroidJUnit4.class)
public class AdobePayWallHelperTest {
    private static final String WEEKLY = "com.adobe.ultimatesuccess.premium.weekly";
    /**
     * getInstance gives every test the same helper, so setUp clears its callbacks and tearDown
     * removes its listeners.
     */
    private final AdobePayWallHelper helper = AdobePayWallHelper.getInstance();
    private final List<Object> answers = new ArrayList<>();
    private final List<AdobeCSDKException> errors = new ArrayList<>();
    private Context context;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        context = PaywallTestSupport.start();
        StoreTestSupport.useStore(com.adobe.creativesdk.foundation.paywall.PayWallController.AppStoreName.ANDROID);
        StoreTestSupport.resetGateway();
        // Setting the private static instance to null keeps getInstance from returning the
        // controller an earlier test left behind.
        Field controller = PayWallController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        controller.set(null, null);
        helper.clearCallbacks();
        // The restore test checks that this product id is still null after a refused restore.
        AdobeAuthKeychain.getSharedKeychain().updateOrAddKey("CurrentPurchasedProductId", null);
        PaywallTestSupport.signIn("jane@example.com");
        LicensingService.received.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        helper.unRegisterPayWallStateListener();
        helper.unRegisterNGLTriggeredPayWallListener();
        // One test removes nglAppId from the shared config. Putting it back here keeps licensing
        // on for the tests that follow.
        ConfigManager.Companion.getInstance(context).getConfig(context).addProperty("nglAppId", "UltimateSuccess1");
    }

    /**
     * Returns the i-th collected error as a PayWallError. Any other exception type in that slot
     * fails the test with a ClassCastException.
     */
    private PayWallError error(int i) {
        return ((PayWallException) errors.get(i)).getError();
    }

    /** Product data as AdobePayWallHelper delivers it once both AIS and the store answered. */
    private ProductDetailsOnDemand productData(String... ids) throws InterruptedException {
        List<ProductDetailsOnDemand> delivered = new ArrayList<>();
        helper.requestProductData(List.of(ids), delivered::add, errors::add);
        // A delivery may first come with one source. The wait continues until the latest delivery
        // has two sources, and that latest one is returned.
        await(() -> !delivered.isEmpty() && delivered.get(delivered.size() - 1).getProductDetailsSources().size() == 2);
        return delivered.get(delivered.size() - 1);
    }

    @Test
    public void productDataJoinsTheActiveCatalogueWithTheStorePrices() throws Exception {
        // The unknown id gets no entry. Each known id pairs the catalogue's product id with the
        // store's price: 9.99 for monthly and 99.99 for yearly.
        ProductDetailsOnDemand data = productData(MONTHLY, YEARLY, "com.adobe.ultimatesuccess.unknown");
        AppStoreProductDetails monthly = data.getProductPriceDetails().get(MONTHLY).getAppStoreProductDetails();
        assertEquals(9.99, monthly.getPriceAmount(), 0.001);
        assertEquals(MONTHLY, data.getProductPriceDetails().get(MONTHLY).getProductDetails().getProductID());
        assertEquals(99.99, data.getProductPriceDetails().get(YEARLY).getAppStoreProductDetails().getPriceAmount(), 0.001);
        assertFalse(data.getProductPriceDetails().containsKey("com.adobe.ultimatesuccess.unknown"));
    }

    @Test
    public void aPurchaseAsksTheLicensingServerWhichRefuses() throws Exception {
        // Product data is loaded before paying. errors.clear then drops anything that load
        // reported, so error(0) belongs to the purchase.
        productData(MONTHLY, YEARLY);
        errors.clear();
        helper.makePaymentFor(activity, MONTHLY, true, answers::add, errors::add);
        await(() -> !errors.isEmpty());
        assertEquals(PayWallError.ErrorFromNGL, error(0));
        assertTrue(answers.isEmpty());
        // The refusal comes from the licensing server, which received the purchase as a
        // workflowResult of type BANNER_WORKFLOW. No success was reported.
        assertEquals("BANNER_WORKFLOW", LicensingService.received.get(0).body.getAsJsonObject("workflowResult").get("type").getAsString());

        // Inactive in the catalogue, or unknown: refused before anything is asked.
        helper.makePaymentFor(activity, WEEKLY, true, answers::add, errors::add);
        // No await follows these calls, so both refusals are added to errors during the calls
        // themselves, at indexes 1 and 2.
        helper.makePaymentFor(activity, "com.adobe.ultimatesuccess.unknown", true, answers::add, errors::add);
        assertEquals(PayWallError.InvalidProductId, error(1));
        assertEquals(PayWallError.InvalidProductId, error(2));
    }

    @Test
    public void withoutLicensingThePurchaseReachesTheStoreAndEndsUnpaid() throws Exception {
        // Without nglAppId, the store's unpaid purchase ends as ErrorFromAppStore with
        // AppStoreUserCanceled, and the licensing server receives no request.
        ConfigManager.Companion.getInstance(context).getConfig(context).remove("nglAppId");
        productData(MONTHLY);
        errors.clear();
        helper.makePaymentFor(activity, MONTHLY, true, answers::add, errors::add);
        await(() -> !errors.isEmpty());
        assertEquals(PayWallError.ErrorFromAppStore, error(0));
        assertEquals(AppStoreError.AppStoreUserCanceled, ((PayWallException) errors.get(0)).getErrorCode());
        assertTrue(answers.isEmpty());
        assertTrue(LicensingService.received.isEmpty());
    }

    @Test
    public void aRestoreWithNoStorePurchaseAsksTheLicensingServerWhichRefuses() throws Exception {
        // With no store purchase, the restore sent to the licensing server carries no
        // appStoreParams. It is refused and leaves the stored product id null.
        helper.restorePurchase(answers::add, errors::add);
        await(() -> !errors.isEmpty());
        assertEquals(PayWallError.ErrorFromNGL, error(0));
        assertNull(AdobeAuthKeychain.getSharedKeychain().findKey("CurrentPurchasedProductId"));
        assertFalse(LicensingService.received.get(0).body.has("appStoreParams"));
    }

    @Test
    public void aRestoreNeedsTheLicensingTokensAmongTheStoreTokens() throws Exception {
        // Marks the pay wall as user triggered. The test then takes the controller's private
        // PayWallProcess to drive its restore step directly, with errors routed through
        // setPaymentErrorCallback.
        PayWallController.getInstance().markUserTriggeredPayWall(true);
        Field field = PayWallController.class.getDeclaredField("payWallProcess");
        field.setAccessible(true);
        PayWallProcess process = (PayWallProcess) field.get(PayWallController.getInstance());
        helper.setPaymentErrorCallback(errors::add);

        // Trace: with only token-2 set to be restored, the first restore step reports
        // ErrorFromAIS. After the purchase tokens are set to token-1, a list without token-2, the
        // second step reports the mismatch. Both are reported during the calls, with no await.
        process.setPurchaseTokensToBeRestored(List.of("token-2"));
        process.onRestoreWorkFlowReceived();
        process.setPurchaseTokens(List.of("token-1"));
        process.onRestoreWorkFlowReceived();
        assertEquals(PayWallError.ErrorFromAIS, error(0));
        assertEquals(PayWallError.PurchaseTokenMismatchFromNGLAndAppStore, error(1));
    }

    @Test
    public void theLicensingTriggeredPayWallReportsEachStepAndItsError() throws Exception {
        List<String> steps = new ArrayList<>();
        // Each state callback records its source, state and event as one string, so the expected
        // list checks both the order and the text.
        helper.registerPayWallStateListener(new AdobePayWallStateListener() {
            public void onStart(DataSource s, PayWallState p, PayWallStateParameters x) { steps.add(s + " " + p + " onStart"); }
            public void onSuccess(DataSource s, PayWallState p, PayWallStateParameters x) { steps.add(s + " " + p + " onSuccess"); }
            public void onError(DataSource s, PayWallState p, PayWallStateParameters x) { steps.add(s + " " + p + " onError"); }
            public void onCancelled(DataSource s, PayWallState p, PayWallStateParameters x) { steps.add(s + " " + p + " onCancelled"); }
        });
        // Recording "paywall shown" lets the final list show that this listener never ran when the
        // workflow query failed.
        helper.registerNGLTriggeredPayWallListener(() -> steps.add("paywall shown"));
        List<AdobeNotification> notes = new ArrayList<>();
        Observer observer = (o, note) -> notes.add((AdobeNotification) note);
        // The observer is added before the workflow starts and removed in finally, so the shared
        // default notification center holds no observer for later tests.
        AdobeLocalNotificationCenter.getDefaultNotificationCenter().addObserver(AdobeInternalNotificationID.AdobePayWallDataNotification, observer);
        try {
            // The wait ends on the pay wall data notification, whose info carries an Error entry
            // once the workflow query has failed.
            PayWallController.getInstance().checkAndProcessWorkFlow(answers::add, false);
            await(() -> !notes.isEmpty());
        } finally {
            AdobeLocalNotificationCenter.getDefaultNotificationCenter().removeObserver(AdobeInternalNotificationID.AdobePayWallDataNotification, observer);
        }
        assertEquals(List.of("NGL QueryCommerceNGLWorkflow onStart", "NGL QueryCommerceNGLWorkflow onError"), steps);
        assertNotNull(notes.get(0).getInfo().get("Error"));
        assertTrue(answers.isEmpty());
    }

    @Test
    public void storeOnlyQueriesAnswerFromTheStore() throws Exception {
        helper.getAppStoreProductDetails(List.of(MONTHLY), answers::add, errors::add);
        await(() -> !answers.isEmpty());
        // remove(0) takes the store list out, so the later count of three answers covers only the
        // four calls that follow.
        assertEquals(9.99, ((List<AppStoreProductDetails>) answers.remove(0)).get(0).getPriceAmount(), 0.001);
        helper.requestCountryCode(answers::add, errors::add);
        helper.getActiveInactivePurchaseHistory(answers::add, errors::add);
        helper.requestActiveProductsDetail(answers::add, errors::add);
        helper.forceRefreshUserProfile(answers::add, errors::add);
        // Of the four calls, three answer and one fails. The answers include the country US and an
        // empty list. The failure is a licensing exception with the code ErrorFromNGLServer.
        await(() -> answers.size() == 3 && errors.size() == 1);
        assertTrue(answers.contains("US"));
        assertTrue(answers.contains(List.of()));
        assertEquals("ErrorFromNGLServer", ((com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException) errors.get(0)).getErrorCode().name());
    }

    @Test
    public void signedOutOrOfflineGetTheirErrors() throws Exception {
        // Both errors are reported during the calls, with no await: signed out gives
        // UserNotAuthenticated and offline gives NetworkOffline. The last check allows no further
        // errors and no answers.
        PaywallTestSupport.signOut();
        helper.makePaymentFor(activity, MONTHLY, true, answers::add, errors::add);
        PaywallTestSupport.goOffline();
        helper.requestCountryCode(answers::add, errors::add);
        assertEquals(PayWallError.UserNotAuthenticated, error(0));
        assertEquals(PayWallError.NetworkOffline, error(1));
        assertFalse(errors.size() > 2 || !answers.isEmpty());
    }
}
