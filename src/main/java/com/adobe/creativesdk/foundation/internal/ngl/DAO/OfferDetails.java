/*
 * Describes the offer behind a subscription: its id, customer segment, buying program, sales
 * channel, market segments, contract term, commitment and product arrangement. Enums limit each
 * categorical field to known constants, which Gson fills from the JSON by exact name. The product
 * arrangement nests the fulfillable items the offer grants, and getOfferDetailsJSONObject
 * serializes the whole nested tree back through the shared Gson.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferDetails
{
    /**
     * Gson matches these by exact, case-sensitive name, so "TWO_YEARS" maps to TWO_YEARS but
     * "two_years" becomes null.
     */
    public enum Commitment
    {
        MONTH, YEAR, TWO_YEARS, THREE_YEARS, PERPETUAL, NONE
    }

    public enum ContractTerm
    {
        ANNUAL, MONTHLY, TWO_YEARS, THREE_YEARS, NONE
    }

    public enum SalesChannel
    {
        DIRECT, INDIRECT
    }

    public enum BuyingProgram
    {
        ENTERPRISE_PRODUCT, ETLA, RETAIL, VIP, VIPMP, FREE
    }

    public enum CustomerSegment
    {
        INDIVIDUAL, TEAM, ENTERPRISE
    }

    public enum MarketSegment
    {
        COM, EDU, GOV
    }

    @SerializedName("offer_id")
    private String offerId;

    @SerializedName("customer_segment")
    private CustomerSegment customerSegment;

    @SerializedName("buying_program")
    private BuyingProgram buyingProgram;

    @SerializedName("sales_channel")
    private SalesChannel salesChannel;

    /**
     * Kept as a list because one offer may span several segments, for example ["COM","EDU"]. An
     * unrecognised entry becomes a null element rather than being dropped.
     */
    @SerializedName("market_segments")
    private List<MarketSegment> marketSegments;

    @SerializedName("term")
    private ContractTerm term;

    @SerializedName("commitment")
    private Commitment commitment;

    /**
     * Nested object that carries its own fulfillable-item map; it is null when the offer JSON has
     * no "product_arrangement".
     */
    @SerializedName("product_arrangement")
    private ProductArrangement productArrangement;

    public String getOfferId() {
        return offerId;
    }

    public CustomerSegment getCustomerSegment() {
        return customerSegment;
    }

    public BuyingProgram getBuyingProgram() {
        return buyingProgram;
    }

    public SalesChannel getSalesChannel() {
        return salesChannel;
    }

    public List<MarketSegment> getMarketSegments() {
        return marketSegments;
    }

    public ContractTerm getTerm() {
        return term;
    }

    public Commitment getCommitment() {
        return commitment;
    }

    public ProductArrangement getProductArrangement() { return productArrangement; }

    /**
     * Serializes this offer with its nested product arrangement and fulfillable items in one pass.
     */
    public JSONObject getOfferDetailsJSONObject() throws JSONException
    {
        String offerDetails = NGLProfileHelper.getSharedInstance().getGson().toJson(this);

        return new JSONObject(offerDetails);
    }
}
