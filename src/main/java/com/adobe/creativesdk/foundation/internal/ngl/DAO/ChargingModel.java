/*
 * Describes how a fulfillable item is charged: a model, a cap with its unit, an overage value and
 * a rollover amount, all populated by Gson.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.google.gson.annotations.SerializedName;

public class ChargingModel
{
    public enum Model
    {
        RECURRING, ON_DEMAND, RECURRING_NO_CAP, RECURRING_CAP
    }

    public enum Overage
    {
        NA, NONE, PER_UNIT, TIERED
    }

    @SerializedName("model")
    private Model model;

    /**
     * The primitive long stays 0 when the JSON has no "cap" key, so an absent cap reads the same
     * as a cap of 0.
     */
    @SerializedName("cap")
    private long cap;

    @SerializedName("unit")
    private String unit;

    /**
     * Kept as a String, so whatever overage text the JSON carries is returned unchanged.
     */
    @SerializedName("overage")
    private String overage;

    @SerializedName("rollover")
    private long rollover;

    public Model getModel() { return model; }

    public long getCap() { return cap; }

    public String getUnit() { return unit; }

    public String getOverage() { return overage; }

    public long getRollover() { return rollover; }

}
