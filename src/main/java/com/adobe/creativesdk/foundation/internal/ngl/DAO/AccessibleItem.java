/*
 * Holds one accessible item that Gson reads from profile JSON, using the keys named in the
 * SerializedName annotations. It can also turn itself back into an org.json JSONObject. Its
 * source, status and fulfillable-item map have no setters, so they keep whatever Gson filled in.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessibleItem {

    /**
     * Gson matches these constants by exact name, and it reads any other status string as null.
     */
    public enum Status {
        ACTIVE, INACTIVE
    }
    @SerializedName("source")
    private Source source;

    @SerializedName("status")
    private Status status;

    @SerializedName("fulfillable_items")
    private Map<String, FulfillableItem> fulfillableItems;

    public Status getStatus() {
        return status;
    }

    public Source getSource() {
        return source;
    }

    public Map<String, FulfillableItem> getFulfillableItems() {
        return fulfillableItems;
    }

    /**
     * Serializes through the shared helper's Gson, so output keys follow the annotations
     * (fulfillableItems becomes "fulfillable_items"), then reparses that text into a JSONObject.
     */
    public JSONObject getAccessibleItemJSONObject() throws JSONException {
        String accessibleItem = NGLProfileHelper.getSharedInstance().getGson().toJson(this);


        return new JSONObject(accessibleItem);
    }
}
