/*
 * Models one subscription in the commerce profile, tying its id, owner, status, end time, grace
 * period and flags to nested trial, app store, contract and offer details. Gson fills every field,
 * nested classes included, from snake_case keys. getSubscriptionJSONObject serializes the full
 * nested tree back in one pass via the shared Gson. Getters return stored references directly, so
 * lists and nested objects are null whenever their keys are absent.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription {

    public enum SubscriptionStatus {ACTIVE, EXPIRED, CLOSED}

    @SerializedName("id")
    private String id;

    @SerializedName("owner_id")
    private String ownerId;

    /**
     * Both longs are returned as read and default to 0 when missing; nothing in this class
     * combines them.
     */
    @SerializedName("end_timestamp")
    private long endTimestamp;

    @SerializedName("grace_period")
    private long gracePeriod;

    @SerializedName("in_redemption_period")
    private boolean inRedemptionPeriod;

    /**
     * Any status outside ACTIVE, EXPIRED and CLOSED is read as null.
     */
    @SerializedName("status")
    private SubscriptionStatus status;

    @SerializedName("change_plan_in_progress")
    private boolean changePlanInProgress;

    @SerializedName("trial_details")
    private TrialDetails trialDetails;

    @SerializedName("app_store_details")
    private AppStoreDetails appStoreDetails;

    /**
     * Lists because a subscription may carry several contracts and offers; element order follows
     * the JSON arrays.
     */
    @SerializedName("contract_details")
    private List<ContractDetails> contractDetails;

    @SerializedName("offer_details")
    private List<OfferDetails> offerDetails;

    public SubscriptionStatus getStatus() {
        return status;
    }

    public String getId()
    {
        return id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public long getGracePeriod() {
        return gracePeriod;
    }

    public TrialDetails getTrialDetails() {
        return trialDetails;
    }

    public AppStoreDetails getAppStoreDetails() {
        return appStoreDetails;
    }

    public List<ContractDetails> getContractDetails() {
        return contractDetails;
    }

    public List<OfferDetails> getOfferDetails() {
        return offerDetails;
    }

    public boolean isInRedemptionPeriod() {
        return inRedemptionPeriod;
    }

    public boolean isChangePlanInProgress() {
        return changePlanInProgress;
    }

    /**
     * Includes nested trial, app store, contract and offer objects in the serialized output.
     */
    public JSONObject getSubscriptionJSONObject() throws JSONException
    {
        String productArrangement = NGLProfileHelper.getSharedInstance().getGson().toJson(this);

        return new JSONObject(productArrangement);
    }
}
