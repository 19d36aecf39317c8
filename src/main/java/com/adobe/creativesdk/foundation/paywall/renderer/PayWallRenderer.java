/*
 * Writes one debug log line for each pay wall step it is told about, through a single shared
 * instance; no method returns a value or keeps state.
 */
package com.adobe.creativesdk.foundation.paywall.renderer;

import android.content.Context;

import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.util.List;

/**
 * Shows each step of a pay wall workflow as it happens, for following a flow while developing;
 * the steps go to the log.
 */
public class PayWallRenderer {
    private static final String TAG = "PayWallRenderer";
    /**
     * Created when the class loads, so getInstance needs no locking and always returns this one
     * object.
     */
    private static final PayWallRenderer instance = new PayWallRenderer();

    private PayWallRenderer() {
    }

    public static PayWallRenderer getInstance() {
        return instance;
    }

    public void demoNGLWorkFlowResult(String workFlowName, Context context) {
        AdobeLogger.log(Level.DEBUG, TAG, "NGL workflow received : " + workFlowName);
    }

    /**
     * profileAvailable is printed as true or false after the workflow name.
     */
    public void demoNGLWorkFlowReportedResult(String workFlowName, boolean profileAvailable, Context context) {
        AdobeLogger.log(Level.DEBUG, TAG, "NGL workflow " + workFlowName + " reported, profile available : " + profileAvailable);
    }

    public void demoAppStorePaymentResult(String workFlowName, String purchaseJson, Context context) {
        AdobeLogger.log(Level.DEBUG, TAG, "App store payment done in " + workFlowName + " : " + purchaseJson);
    }

    public void demoAISClaimReceiptResult(String workFlowName, boolean claimed, Context context) {
        AdobeLogger.log(Level.DEBUG, TAG, "AIS claim in " + workFlowName + " : " + claimed);
    }

    /**
     * Only the number of tokens is logged, never the tokens; purchaseTokens must not be null,
     * since size() is called on it.
     */
    public void demoFetchPurchaseHistoryFromAppStore(String workFlowName, List<String> purchaseTokens, Context context) {
        AdobeLogger.log(Level.DEBUG, TAG, "App store purchase history in " + workFlowName + " : " + purchaseTokens.size() + " purchase(s)");
    }
}
