/*
 * Carries the app store purchase details of a subscription, filled by Gson from snake_case keys.
 * Unlike most sibling classes, it converts back to a JSONObject with a new default Gson rather
 * than the shared helper's instance.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStoreDetails
{
    @SerializedName("product_id")
    private String productId;

    @SerializedName("source_ais_app_id")
    private String sourceAisAppId;

    @SerializedName("store_id")
    private StoreId storeId;

    public String getProductId()
    {
        return productId;
    }

    public String getSourceAisAppId()
    {
        return sourceAisAppId;
    }

    public StoreId getStoreId()
    {
        return storeId;
    }

    /**
     * A default Gson omits null fields, so an item with no product id yields JSON with no
     * "product_id" key at all.
     */
    public JSONObject getAppStoreDetailsJSONObject() throws JSONException
    {
        Gson gson = new Gson();
        String appStoreDetails = gson.toJson(this);

        return new JSONObject(appStoreDetails);
    }

    public enum StoreId
    {
        MAS, MSFT, SAMSUNG, IOS, ANDROID
    }
}
