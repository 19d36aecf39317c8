/*
 * Records one contract of a subscription: its status, owner, start, end and next renewal
 * timestamps, and whether it can auto-renew. Gson fills the fields from snake_case keys, and
 * getContractDetailsJSONObject writes them back out through the shared Gson.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractDetails
{
    public enum ContractStatus
    {
        ACTIVE, INACTIVE, EXPIRED
    }

    /**
     * The three timestamp longs default to 0 when their keys are missing. No unit or time zone is
     * applied here; the numbers are returned exactly as received.
     */
    @SerializedName("end_timestamp")
    private long endTimestamp;

    @SerializedName("next_renewal_timestamp")
    private long nextRenewalTimestamp;

    /**
     * A status string other than ACTIVE, INACTIVE or EXPIRED is read as null, so callers comparing
     * status must allow for null.
     */
    @SerializedName("status")
    private ContractStatus status;

    @SerializedName("start_timestamp")
    private long startTimestamp;

    @SerializedName("can_auto_renew")
    private boolean canAutoRenew;

    @SerializedName("owner_id")
    private String ownerId;

    public ContractStatus getStatus()
    {
        return status;
    }

    public String getOwnerId() { return ownerId; }

    public long getStartTimestamp()
    {
        return startTimestamp;
    }

    public long getEndTimestamp()
    {
        return endTimestamp;
    }

    /**
     * Returns false both when the JSON says false and when "can_auto_renew" is absent.
     */
    public boolean getCanAutoRenew()
    {
        return canAutoRenew;
    }

    public long getNextRenewalTimestamp()
    {
        return nextRenewalTimestamp;
    }

    public JSONObject getContractDetailsJSONObject() throws JSONException
    {
        String contractDetails = NGLProfileHelper.getSharedInstance().getGson().toJson(this);

        return new JSONObject(contractDetails);
    }
}
