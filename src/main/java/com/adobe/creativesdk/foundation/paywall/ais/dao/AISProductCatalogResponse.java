package com.adobe.creativesdk.foundation.paywall.ais.dao;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The AIS product catalogue of an app: its offer groups and their products.
 */
public class AISProductCatalogResponse {
    @SerializedName("app_id")
    private String appId;
    @SerializedName("offer_groups")
    private List<OfferGroup> offerGroups;

    /**
     * @throws JsonParseException when the text is not a catalogue
     */
    public static AISProductCatalogResponse parseJSON(String json) throws JsonParseException {
        AISProductCatalogResponse response = new Gson().fromJson(json, AISProductCatalogResponse.class);
        if (response == null) {
            throw new JsonParseException("empty catalogue");
        }
        return response;
    }

    /** The products of every offer group, in order. */
    public List<Product> getProductList() {
        List<Product> products = new ArrayList<>();
        if (offerGroups != null) {
            for (OfferGroup group : offerGroups) {
                if (group.products != null) {
                    products.addAll(group.products);
                }
            }
        }
        return products;
    }

    static class OfferGroup {
        @SerializedName("offer_group_id")
        String offerGroupId;
        @SerializedName("offer_group_name")
        String offerGroupName;
        @SerializedName("group_store_ref")
        String groupStoreRef;
        @SerializedName("products")
        List<Product> products;
    }
}
