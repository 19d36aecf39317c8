/*
 * Each public method passes alternating key and value strings to build, which puts them into a new
 * JSONObject. The status value names the outcome, and every response carries a source. The
 * purchase token goes under subscription_id, the key Workflow reads tokens back from.
 */
package com.adobe.creativesdk.foundation.internal.ngl.Util;

import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingErrorCode;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException;
import com.adobe.creativesdk.foundation.internal.ngl.NGLWorkflowType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the workflow JSON the pay wall sends to NGL: the banner workflow a user's purchase
 * starts with, and the responses to NGL's app-store workflows.
 */
public class NGLWorkflowHelper {

    private NGLWorkflowHelper() {
        // Throwing here means the class cannot be instantiated even through reflection.
        throw new IllegalStateException("Utility class");
    }

    public static JSONObject getBannerWorkflow() throws AdobeNextGenerationLicensingException {
        // Holds only a type key whose value is the enum name BANNER_WORKFLOW.
        return build("type", NGLWorkflowType.BANNER_WORKFLOW.name());
    }

    public static JSONObject getPurchaseSuccessResponse(String purchaseToken, String productId, String source)
            throws AdobeNextGenerationLicensingException {
        return build("status", "PURCHASED", "subscription_id", purchaseToken, "product_id", productId, "source", source);
    }

    public static JSONObject getRestoreSuccessResponse(String purchaseToken, String productId, String source)
            throws AdobeNextGenerationLicensingException {
        return build("status", "RESTORED", "subscription_id", purchaseToken, "product_id", productId, "source", source);
    }

    public static JSONObject getPurchaseCancelledResponse(String source) throws AdobeNextGenerationLicensingException {
        return build("status", "PURCHASE_CANCELLED", "source", source);
    }

    public static JSONObject getRestoreCancelledResponse(String source) throws AdobeNextGenerationLicensingException {
        return build("status", "RESTORE_CANCELLED", "source", source);
    }

    public static JSONObject getChangeIDCancelledResponse(String source) throws AdobeNextGenerationLicensingException {
        return build("status", "CHANGE_ID_CANCELLED", "source", source);
    }

    private static JSONObject build(String... keysAndValues) throws AdobeNextGenerationLicensingException {
        try {
            JSONObject json = new JSONObject();
            // Strings are read in pairs, so callers must pass an even count; an odd count indexes
            // past the end and throws an uncaught ArrayIndexOutOfBoundsException. org.json's put
            // with a null value removes the key, so a null source leaves source out.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            // A JSONException from put, such as one for a null key, becomes a licensing exception
            // with RequestJSONCreationFailed.
            throw new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.RequestJSONCreationFailed, e.getMessage());
        }
    }
}
