/*
 * Groups the product an offer grants: a code, a name, a license count and a map of fulfillable
 * items keyed by the JSON object's own keys. It converts back to a JSONObject through the shared
 * Gson.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductArrangement
{
    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    /**
     * A primitive int, so a missing "number_of_licenses" reads as 0.
     */
    @SerializedName("number_of_licenses")
    private int numberOfLicenses;

    /**
     * Gson builds this map from the "fulfillable_items" object, one entry per key; the field stays
     * null when that key is absent.
     */
    @SerializedName("fulfillable_items")
    private Map<String, FulfillableItem> fulfillableItems;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfLicenses() { return numberOfLicenses; }

    public Map<String, FulfillableItem> getFulfillableItems() {
        return fulfillableItems;
    }

    /**
     * Serializes the arrangement including every nested FulfillableItem in the map.
     */
    public JSONObject getProductArrangementJSONObject() throws JSONException
    {
        String productArrangement = NGLProfileHelper.getSharedInstance().getGson().toJson(this);

        return new JSONObject(productArrangement);
    }
}
