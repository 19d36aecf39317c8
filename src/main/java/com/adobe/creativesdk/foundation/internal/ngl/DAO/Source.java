/*
 * Identifies where an accessible item comes from: a type plus id, parent id and owner id strings.
 * It converts back to a JSONObject with a freshly built default Gson instead of the shared helper.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class Source {

    /**
     * An unrecognised type string is read as null, not as OTHER; OTHER results only when the JSON
     * literally says "OTHER".
     */
    public enum Type {LICENSE, ACQUIRED_OFFER, CONFIGURED_LICENSE, PURCHASED_ENTITLEMENT, TEMPORARY_ENTITLEMENT, OUTAGE_TEMPORARY_ENTITLEMENT, FREE_ENTITLEMENT, OTHER};

    @SerializedName("type")
    private Type type;

    @SerializedName("id")
    private String id;

    @SerializedName("parent_id")
    private String parentID;

    @SerializedName("owner_id")
    private String ownerID;


    public Type getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getParentID() {
        return parentID;
    }

    public String getOwnerID() { return ownerID; }

    /**
     * A GsonBuilder with no options gives default settings, so null ids are left out of the
     * produced JSON.
     */
    public JSONObject getSourceJSONObject() throws JSONException
    {
        String source = new GsonBuilder().create().toJson(this);

        return new JSONObject(source);
    }
}
