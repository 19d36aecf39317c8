/*
 * Requests the commerce profile through the shared profile manager from the local commerce-profile
 * service set up by PaywallTestSupport. The tests sign in as one of two test users whose
 * subscriptions differ. ask starts a request whose result and error callbacks append to two lists
 * on the main looper, waits until either list grows, and returns the newest result only if no
 * error has been recorded. Tests then check status codes, subscriptions and paging on that result,
 * or error codes in the order they arrived.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import static com.adobe.creativesdk.foundation.paywall.PaywallTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.adobe.creativesdk.foundation.internal.ngl.AdobeABPProfileErrorCode;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeABPProfileException;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Subscription;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.PaywallTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The commerce profile from the local commerce-profile service. */
@RunWith(AndroidJUnit4.class)
public class AdobeABPProfileManagerTest {
    private final List<AdobeABPProfileResult> results = new ArrayList<>();
    private final List<AdobeCSDKException> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        PaywallTestSupport.start();
        PaywallTestSupport.signIn("jane@example.com");
    }

    private AdobeABPProfileResult ask(ABPProfileQueryParams params) throws InterruptedException {
        // The combined count taken before the call tells ask when this request, not an earlier
        // one, has answered.
        int before = results.size() + errors.size();
        AdobeABPProfileManager.getSharedABPProfileManager().getABPProfile(results::add, errors::add, params, new Handler(Looper.getMainLooper()));
        await(() -> results.size() + errors.size() > before);
        // Gives null on a timeout or whenever any error has been recorded, including one from an
        // earlier call in the same test.
        return results.size() + errors.size() > before && results.size() > 0 && errors.isEmpty()
                ? results.get(results.size() - 1) : null;
    }

    @Test
    public void theSignedInUsersSubscriptionsComeBack() throws Exception {
        AdobeABPProfileResult result = ask(new ABPProfileQueryParams.QueryParamsBuilder()
                .includeSections(EnumSet.of(ABPProfileQueryParams.IncludeSection.APP_STORE_DETAILS)).build());
        // If the request failed, the first error's description becomes the assertion message.
        assertTrue(errors.isEmpty() ? "" : errors.get(0).getDescription(), errors.isEmpty());
        assertEquals(200, result.getStatusCode());
        List<Subscription> subscriptions = result.getCommerceProfile().getSubscriptions();
        assertEquals(2, subscriptions.size());
        assertEquals("SUB-7001", subscriptions.get(0).getId());
        assertEquals(Subscription.SubscriptionStatus.ACTIVE, subscriptions.get(0).getStatus());
        assertNotNull(subscriptions.get(0).getAppStoreDetails());
        // Only APP_STORE_DETAILS was asked for, so offer details are absent.
        assertNull(subscriptions.get(0).getOfferDetails());
        assertNotNull(result.getPersonalisationProfile());

        // The second user has no subscriptions. A null query is accepted and asks with no
        // parameters.
        PaywallTestSupport.signIn("sam@example.com");
        assertTrue(ask(null).getCommerceProfile().getSubscriptions().isEmpty());
    }

    @Test
    public void theQueryAsksForInactiveSubscriptionsSectionsAndPages() throws Exception {
        ABPProfileQueryParams.QueryParamsBuilder builder = new ABPProfileQueryParams.QueryParamsBuilder()
                .includeInactiveSubscriptions(true).includeDisabledFis(true)
                .includeSections(EnumSet.of(ABPProfileQueryParams.IncludeSection.OFFER_DETAILS,
                        ABPProfileQueryParams.IncludeSection.PRODUCT_ARRANGEMENTS, ABPProfileQueryParams.IncludeSection.FULFILLABLE_ITEMS));
        // A limit of 2 returns a partial page with status 206. The next call asks from after index
        // 1 with the same limit, reaches the end of the list, and gets 200 with SUB-7002 first.
        AdobeABPProfileResult first = ask(builder.withLimit(2).build());
        assertEquals(206, first.getStatusCode());
        assertEquals(2, first.getCommerceProfile().getSubscriptions().size());
        assertEquals(3, first.getCommerceProfile().getSubscriptions().get(0).getOfferDetails().get(0)
                .getProductArrangement().getFulfillableItems().size());

        AdobeABPProfileResult last = ask(builder.withAfterIndex(1).withLimit(2).build());
        assertEquals(200, last.getStatusCode());
        assertEquals("SUB-7002", last.getCommerceProfile().getSubscriptions().get(0).getId());
    }

    @Test
    public void offlineAndSignedOutGetTheirErrors() throws Exception {
        // Errors arrive in request order, signed-out first and offline second, and ask returns
        // null for both.
        PaywallTestSupport.signOut();
        ask(null);
        PaywallTestSupport.goOffline();
        ask(null);
        assertEquals(AdobeABPProfileErrorCode.USER_NOT_AUTHENTICATED, ((AdobeABPProfileException) errors.get(0)).getErrorCode());
        assertEquals(AdobeABPProfileErrorCode.NETWORK_OFFLINE, ((AdobeABPProfileException) errors.get(1)).getErrorCode());
    }
}
