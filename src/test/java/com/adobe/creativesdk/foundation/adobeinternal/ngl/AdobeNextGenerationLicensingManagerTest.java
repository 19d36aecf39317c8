/*
 * Requests the licence profile through the shared manager from the local licensing service. The
 * tests check what the request carried, the errors callers get, and how the session cache decides
 * whether to serve a stored profile. setUp signs in, clears the session and manager singletons by
 * reflection so they are rebuilt for this test, restarts the session service, and empties the
 * server's record of received requests. ask passes result and error callbacks that append to two
 * lists on the main looper. profile builds the payload the session caches, and cache stores it in
 * the common cache under the test user's GUID, the profile key and the ngl namespace.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import static com.adobe.creativesdk.foundation.paywall.PaywallTestSupport.await;
import static com.adobe.creativesdk.foundation.paywall.PaywallTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCache;
import com.adobe.creativesdk.foundation.internal.cache.AdobeCommonCacheOptions;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingErrorCode;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingSession;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;
import com.adobe.creativesdk.foundation.paywall.PaywallTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import localserver.LicensingService;

/** The licence profile against the local licensing server, which always refuses. */
@RunWith(AndroidJUnit4.class)
public class AdobeNextGenerationLicensingManagerTest {
    /**
     * GUID the cached profiles are stored under. The cache test only works because the session
     * looks up the signed-in user's profile by this id.
     */
    private static final String USER = "1A2B3C4D5E6F7A8B9C0D1E2F@AdobeID";
    private final List<AdobeNGLProfileResult> results = new ArrayList<>();
    private final List<AdobeCSDKException> errors = new ArrayList<>();
    private Context context;
    private AdobeNextGenerationLicensingManager manager;

    @Before
    public void setUp() throws Exception {
        context = PaywallTestSupport.start();
        signIn("jane@example.com");
        // The session keeps the preferences of the application it was made in: make it anew.
        Field session = AdobeNextGenerationLicensingSession.class.getDeclaredField("sharedSession");
        session.setAccessible(true);
        session.set(null, null);
        Field shared = AdobeNextGenerationLicensingManager.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null);
        // The service is restarted on the fresh session and the server record is cleared, so each
        // test counts only its own requests.
        AdobeNextGenerationLicensingSession.getSharedSession().tearDownService();
        AdobeNextGenerationLicensingSession.getSharedSession().setUpService();
        LicensingService.received.clear();
        manager = AdobeNextGenerationLicensingManager.getSharedNextGenerationLicensingManager();
    }

    private void ask(String appId, boolean forceRefresh) throws InterruptedException {
        manager.getNGLProfileStatus(appId, null, forceRefresh, results::add, errors::add, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void theRequestReachesTheServerAndItsRefusalReachesTheCaller() throws Exception {
        // With forceRefresh set, the request goes to the server. Its refusal surfaces as an error
        // with no result.
        ask(AdobeCSDKFoundation.getNglAppId(), true);
        await(() -> !errors.isEmpty());

        assertTrue(results.isEmpty());
        assertEquals(AdobeNextGenerationLicensingErrorCode.ErrorFromNGLServer,
                ((AdobeNextGenerationLicensingException) errors.get(0)).getErrorCode());
        // The recorded body and the dunamisContext field are parsed back to check the app id,
        // runtime mode, device details and platform that the session sent.
        JSONObject body = new JSONObject(LicensingService.received.get(0).body.toString());
        assertEquals("UltimateSuccess1", body.getJSONObject("appDetails").getString("nglAppId"));
        assertEquals("NAMED_USER_ONLINE", body.getJSONObject("appDetails").getString("nglLibRuntimeMode"));
        assertEquals("ANDROID", body.getJSONObject("deviceDetails").getString("osName"));
        assertTrue(body.getJSONObject("deviceDetails").has("currentDate"));
        assertEquals("ANDROID", new JSONObject(LicensingService.received.get(0).dunamisContext).getString("context.params.source.platform"));
    }

    @Test
    public void noUserOrNoAppIdGetTheSessionsOwnErrors() throws Exception {
        // A null app id and a signed-out user are each rejected with the session's own error, in
        // call order, and the empty received list shows that neither reached the server.
        ask(null, true);
        PaywallTestSupport.signOut();
        ask(AdobeCSDKFoundation.getNglAppId(), true);
        await(() -> errors.size() == 2);
        assertEquals(AdobeNextGenerationLicensingErrorCode.AdobeNGLErrorRequiredDataMissing, ((AdobeNextGenerationLicensingException) errors.get(0)).getErrorCode());
        assertEquals(AdobeNextGenerationLicensingErrorCode.UserNotAuthenticated, ((AdobeNextGenerationLicensingException) errors.get(1)).getErrorCode());
        assertTrue(LicensingService.received.isEmpty());
    }

    /** A profile as the session caches it (asnp payload), with its refresh interval and expiry. */
    private JSONObject profile(String status, long refreshInterval, long validUpTo) throws Exception {
        // Times are in milliseconds, so 3_600_000 is one hour from the cache time. The first cache
        // case passes 0 for validUpTo and relies on the refresh interval alone.
        JSONObject payload = new JSONObject().put("id", "asnp-1").put("profileStatus", status)
                .put("controlProfile", new JSONObject().put("validUptoTimestamp", validUpTo)
                        .put("cacheRefreshControl", new JSONObject().put("nglLibRefreshInterval", refreshInterval)));
        return new JSONObject().put("asnp", new JSONObject().put("payload", payload));
    }

    /**
     * Stored in memory only, under the GUID, key and namespace the session reads. The entry gets a
     * cache time, which an entry placed only in the preferences lacks.
     */
    private void cache(JSONObject profile) {
        AdobeCommonCache.getSharedInstance().addObject(profile.toString(), USER, "profile",
                EnumSet.of(AdobeCommonCacheOptions.AdobeCommonCacheKeepInMemoryCache), "com.adobe.cc.ngl");
    }

    @Test
    public void theCacheServesAProfileOnlyByItsRules() throws Exception {
        AdobeNextGenerationLicensingSession session = AdobeNextGenerationLicensingSession.getSharedSession();
        // Taken once; the expiry times below are set relative to it.
        long now = System.currentTimeMillis();

        // Valid: inside its refresh interval.
        cache(profile("PROFILE_UNAVAILABLE", 3_600_000, 0));
        assertTrue(session.getUserProfileFromCache() != null);

        // Past its refresh interval but before expiry: served from the cache, and the refresh is
        // still asked for; its refusal follows.
        cache(profile("PROFILE_AVAILABLE", 0, now + 3_600_000));
        // The short sleep lets the zero refresh interval elapse before the profile is requested
        // without forcing a refresh.
        Thread.sleep(5);
        ask(AdobeCSDKFoundation.getNglAppId(), false);
        // Waiting for both lists makes sure the background refresh has finished before the
        // received count is read.
        await(() -> !results.isEmpty() && !errors.isEmpty());
        assertEquals(1, results.size());
        assertEquals("asnp-1", results.get(0).getProfileJSONObject().getJSONObject("asnp").getJSONObject("payload").getString("id"));
        assertEquals(1, LicensingService.received.size());

        // Past its expiry: not served, and dropped.
        cache(profile("PROFILE_AVAILABLE", 3_600_000, now - 1));
        assertNull(session.getUserProfileFromCache());
        // A null timestamp for the GUID shows the entry was removed from the cache itself, not
        // only skipped on read.
        assertNull(AdobeCommonCache.getSharedInstance().getTimestampForGUID(USER, "profile", "com.adobe.cc.ngl"));

        // Only in the preferences: it has no cache time, so it is not served.
        context.getSharedPreferences("com.adobe.cc.ngl", Context.MODE_PRIVATE).edit()
                .putString("profile", profile("PROFILE_UNAVAILABLE", 3_600_000, 0).toString()).commit();
        assertNull(session.getUserProfileFromCache());
        // The stale preferences entry is removed, not just left unused.
        assertFalse(context.getSharedPreferences("com.adobe.cc.ngl", Context.MODE_PRIVATE).contains("profile"));
    }

    @Test
    public void profileStatusesMapToTheirValues() throws Exception {
        // Each known profileStatus string maps to its enum constant, compared by identity, and an
        // unrecognised string gives null.
        assertSame(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusAvailable,
                NGLProfileHelper.getProfileStatusFromProfileJson(profile("PROFILE_AVAILABLE", 0, 0)));
        assertSame(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusExpired,
                NGLProfileHelper.getProfileStatusFromProfileJson(profile("PROFILE_EXPIRED", 0, 0)));
        assertSame(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusUnavailable,
                NGLProfileHelper.getProfileStatusFromProfileJson(profile("PROFILE_UNAVAILABLE", 0, 0)));
        assertSame(AdobeNextGenerationLicensingManager.ProfileStatus.AdobeNextGenerationProfileStatusDenied,
                NGLProfileHelper.getProfileStatusFromProfileJson(profile("PROFILE_DENIED", 0, 0)));
        assertNull(NGLProfileHelper.getProfileStatusFromProfileJson(profile("SOMETHING_ELSE", 0, 0)));
    }
}
