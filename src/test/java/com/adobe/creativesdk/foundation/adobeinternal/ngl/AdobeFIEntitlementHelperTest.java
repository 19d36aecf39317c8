/*
 * Checks the entitlement rules on profile results built in memory, with no server involved. item
 * builds one accessible item with a status and a single fulfillable item that carries an enabled
 * flag and a charging cap. result wraps any number of items in the asnp payload shape that
 * AdobeNGLProfileResult reads.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.ext.junit.runners.AndroidJUnit4;

import com.adobe.creativesdk.foundation.internal.ngl.Util.AdobeFIEntitlementHelper;
import com.adobe.creativesdk.foundation.paywall.PaywallTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The entitlement rules read from a profile's accessible items. */
@RunWith(AndroidJUnit4.class)
public class AdobeFIEntitlementHelperTest {

    private static JSONObject item(String status, String key, boolean enabled, long cap) throws Exception {
        return new JSONObject().put("status", status).put("fulfillable_items", new JSONObject().put(key,
                new JSONObject().put("enabled", enabled).put("charging_model", new JSONObject().put("cap", cap))));
    }

    private static AdobeNGLProfileResult result(JSONObject... items) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject i : items) {
            list.put(i);
        }
        JSONObject payload = new JSONObject().put("profileStatus", "PROFILE_UNAVAILABLE")
                .put("appProfile", new JSONObject().put("accessibleItems", list));
        return new AdobeNGLProfileResult(null, new JSONObject().put("asnp", new JSONObject().put("payload", payload)));
    }

    @Test
    public void storageNeedsAPositiveCapAndCoreServicesAnActiveItem() throws Exception {
        // cc_storage needs an item that is enabled and has a cap above zero, and one such item
        // among several is enough. core_services_cc needs only an ACTIVE status, even when the
        // item is disabled.
        assertFalse(AdobeFIEntitlementHelper.isEntitledToCCStorageService(result(item("ACTIVE", "cc_storage", true, 0))));
        assertFalse(AdobeFIEntitlementHelper.isEntitledToCCStorageService(result(item("ACTIVE", "cc_storage", false, 5))));
        assertTrue(AdobeFIEntitlementHelper.isEntitledToCCStorageService(
                result(item("ACTIVE", "cc_storage", true, 0), item("ACTIVE", "cc_storage", true, 2))));
        assertFalse(AdobeFIEntitlementHelper.isEntitledToCoreServicesCC(result(item("INACTIVE", "core_services_cc", true, 0))));
        assertTrue(AdobeFIEntitlementHelper.isEntitledToCoreServicesCC(result(item("ACTIVE", "core_services_cc", false, 0))));
    }

    @Test
    public void lightroomStorageIsCheckedOnlyForEnterpriseUsers() throws Exception {
        // The support server is started so users can be signed in. With a zero cap, which user is
        // signed in decides the oz_storage answer. A positive cap entitles the user who was
        // refused at zero.
        PaywallTestSupport.start();
        AdobeNGLProfileResult none = result(item("ACTIVE", "oz_storage", true, 0));
        PaywallTestSupport.signIn("jane@example.com");
        assertTrue(AdobeFIEntitlementHelper.isEntitledToLightroomService(none));
        PaywallTestSupport.signIn("sam@example.com");
        assertFalse(AdobeFIEntitlementHelper.isEntitledToLightroomService(none));
        assertTrue(AdobeFIEntitlementHelper.isEntitledToLightroomService(result(item("ACTIVE", "oz_storage", true, 10))));
    }
}
