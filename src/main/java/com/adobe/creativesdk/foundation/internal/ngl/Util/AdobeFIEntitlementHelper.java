/*
 * Decides entitlements from an NGL profile result by looking up fulfillable items by key inside
 * the profile's accessible items, skipping any item whose status is not ACTIVE. getFulfillableItem
 * returns the first match and ignores the enabled flag, while getFulfillableItemList collects
 * every match that is enabled. The storage check adds up the charging-model caps of the list's
 * items. The core-services check only needs a match to exist. The Lightroom check needs an enabled
 * item with a positive cap, but applies that result only when the shared identity service reports
 * the enterprise flag as the string "true".
 */
package com.adobe.creativesdk.foundation.internal.ngl.Util;

import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.AccessibleItem;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.FulfillableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Only static methods; the constructor throws, so even a reflective call cannot create an
 * instance.
 */
public class AdobeFIEntitlementHelper {
    private AdobeFIEntitlementHelper () {
        throw new IllegalStateException("Utility class");
    }

    /**
     * The order of accessible items decides the result: the first ACTIVE item whose map holds the
     * key wins, even if that item is disabled. Returns null when nothing matches; profileResult
     * itself must not be null.
     */
    public static FulfillableItem getFulfillableItem (String key , AdobeNGLProfileResult profileResult ) {
        List<AccessibleItem> accessibleItems = profileResult.getAccessibleItems ();
        // A profile with no accessible items is treated as having no entitlement, not as an error.
        if ( accessibleItems == null ) return null;
        for (AccessibleItem ai: accessibleItems ) {
            // Inactive items are skipped even when their map holds the key.
            if ( ai.getStatus () == AccessibleItem.Status.ACTIVE ) {
                Map<String, FulfillableItem> fulfillableItemsMap = ai.getFulfillableItems ();
                if ( fulfillableItemsMap != null ) {
                    FulfillableItem fulfillableItem = fulfillableItemsMap.get ( key );
                    if ( fulfillableItem != null ) return fulfillableItem;
                }
            }
        }
        return null;
    }

    /**
     * Never returns null, only an empty list. It holds one entry for each active item that maps
     * the key to an enabled item, so the same key can appear several times.
     */
    public static
    List<FulfillableItem> getFulfillableItemList (String key , AdobeNGLProfileResult profileResult ) {
        List<FulfillableItem> fulfillableItemList = new ArrayList<> ();
        List<AccessibleItem> accessibleItems = profileResult.getAccessibleItems ();
        if ( accessibleItems == null ) return fulfillableItemList;
        for (AccessibleItem ai: accessibleItems ) {
            if ( ai.getStatus () == AccessibleItem.Status.ACTIVE ) {
                Map<String, FulfillableItem> fulfillableItemsMap = ai.getFulfillableItems ();
                if ( fulfillableItemsMap != null ) {
                    FulfillableItem fulfillableItem = fulfillableItemsMap.get ( key );
                    if ( fulfillableItem != null && fulfillableItem.isEnabled ()) {
                        fulfillableItemList.add(fulfillableItem);
                    }
                }
            }
        }
        return fulfillableItemList;
    }

    public static boolean isEntitledToCCStorageService(AdobeNGLProfileResult profileResult) {
        long allowedStorageSize = 0;
        // Example: two enabled cc_storage items with caps 0 and 5 give a sum of 5, so the result
        // is true. Items without a charging model add nothing, and a list that is empty or has
        // only zero caps gives false.
        List<FulfillableItem> fulfillableItemList = getFulfillableItemList("cc_storage",profileResult);
        for ( FulfillableItem f: fulfillableItemList ) {
            if(f.getChargingModel()!=null){
                allowedStorageSize += f.getChargingModel().getCap();
            }
        }
        return allowedStorageSize > 0;
    }

    public static boolean isEntitledToCoreServicesCC ( AdobeNGLProfileResult profileResult) {
        // Only the presence of an item matters here; because getFulfillableItem ignores isEnabled,
        // a disabled item still counts.
        FulfillableItem fulfillableItem = getFulfillableItem("core_services_cc",profileResult);
        return fulfillableItem != null;
    }

    /**
     * Checks if the user is entitled to Lightroom Service
     * Based on AdobeNGLProfileResult it checks if the FulfillableItem 'oz_storage'
     * is enabled and allowed size is greater than 0 but only in case of
     * an enterprise user, for other users always true
     * @param profileResult the NGLProfile response
     * @return whether the user is entitled to Lightroom Service or not
     */
    public static boolean isEntitledToLightroomService(AdobeNGLProfileResult profileResult) {
        boolean isLrEntitled = false;
        FulfillableItem fulfillableItem = getFulfillableItem("oz_storage",profileResult);
        // This check runs for every user, but its result is used only on the enterprise path
        // below.
        if(fulfillableItem!=null && fulfillableItem.isEnabled() && fulfillableItem.getChargingModel()!=null
                && fulfillableItem.getChargingModel().getCap()>0){
            isLrEntitled=true;
        }
        // The constant comes first in the equals call, so a null enterprise flag counts as
        // non-enterprise and the method returns true.
        if(("true").equals(AdobeAuthIdentityManagementService.getSharedInstance().getIsEnterPrise())) {
            return isLrEntitled;
        }
        return true;
    }
}
