/*
 * Models one fulfillable item: an enabled flag, a charging model and two free-form JSON blocks for
 * processing instructions and feature sets. The free-form blocks are kept as Gson JsonObject
 * trees. Each getter call converts them to a new org.json JSONObject through the shared Gson, so
 * callers never share one mutable result.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class FulfillableItem
{
    private final static String TAG = FulfillableItem.class.getSimpleName();

    @SerializedName("enabled")
    private boolean enabled;

    /**
     * Stored as an untyped Gson tree, so every key present under "processing_instructions" is kept
     * without a matching Java field.
     */
    @SerializedName("processing_instructions")
    private JsonObject processingInstructions;

    @SerializedName("feature_sets")
    private JsonObject featureSets;

    @SerializedName("charging_model")
    private ChargingModel chargingModel;

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Writes the tree to text and reparses it. If featureSets is null, Gson writes "null", the
     * JSONObject constructor throws, and the method logs at debug level and returns null instead
     * of propagating.
     */
    public JSONObject getFeatureSets()
    {
        try
        {
            return new JSONObject(NGLProfileHelper.getSharedInstance().getGson().toJson(featureSets));
        }
        catch (JSONException e)
        {
            AdobeLogger.log(Level.DEBUG, TAG, e.getMessage(), e);
        }
        return null;
    }

    public ChargingModel getChargingModel()
    {
        return chargingModel;
    }

    /**
     * Uses the same conversion and null-on-failure path as getFeatureSets, applied to
     * processingInstructions.
     */
    public JSONObject getProcessingInstructions()
    {
        try
        {
            return new JSONObject(NGLProfileHelper.getSharedInstance().getGson().toJson(processingInstructions));
        }
        catch (JSONException e)
        {
            AdobeLogger.log(Level.DEBUG, TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Unlike the two block getters above, this lets JSONException reach the caller.
     */
    public JSONObject getFulfillableItemJSONObject() throws JSONException
    {
        String fulfillableItem = NGLProfileHelper.getSharedInstance().getGson().toJson(this);

        return new JSONObject(fulfillableItem);
    }
}
