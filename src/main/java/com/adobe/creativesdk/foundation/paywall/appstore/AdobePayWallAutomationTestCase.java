/*
 * Supplies canned billing and licensing data, plus a chosen workflow, so that paywall code paths
 * can be driven in automated tests without a live store. A caller picks a WorkFlowToBeTested value
 * and whether purchase history should be non-empty, and choosing RESTORE also turns purchase
 * history on. Most getters then branch on AdobeCSDKFoundation.getAppStoreName(). They return
 * Google Play Billing objects for ANDROID and Samsung IAP value objects for SAMSUNG and
 * SAMSUNG_FORCED_DEBUG, all built from JSON constants held here. The dummy purchase records are
 * the shared state: setPurchaseHistoryToBeNonEmpty creates or clears them, and the token, sku,
 * JSON, signature, list and restore-param getters fall back to fixed defaults while they are null.
 */
package com.adobe.creativesdk.foundation.paywall.appstore;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKFeatureManager;
import com.adobe.creativesdk.foundation.internal.utils.Util;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to trigger certain code paths while automated testing.
 * Provides the mock data and the state under which the workflows can be triggered either accepting purchase information or getting it from ngl
 */
public class AdobePayWallAutomationTestCase {

    /**
     * Workflows to be tested, change its values to trigger that workflow via automation
     */
    public enum WorkFlowToBeTested {
        /**
         * Initial value of testWorkflowToBeReturnedByNGL, held until setWorkflowToBeReturnedByNGL
         * is called with another constant.
         */
        NULL,
        START_PURCHASE_FOR_PAID_APPS,
        /**
         * Selecting this through setWorkflowToBeReturnedByNGL also calls
         * setPurchaseHistoryToBeNonEmpty(true), so a purchase token exists for
         * getRestoreParamsForNGL.
         */
        RESTORE,
        /**
         * Matched by getChangeIdParamsForNGL, whose params carry the ADOBE_ID_CHANGE_FLOW marker.
         */
        CHANGE_ID
    }

    /**
     * Enum value, not a null reference; in this class it is only written by
     * setWorkflowToBeReturnedByNGL and read by getTestWorkflowToBeReturnedByNGL.
     */
    private WorkFlowToBeTested testWorkflowToBeReturnedByNGL = WorkFlowToBeTested.NULL;

    /**
     * Flag to determine if the purchases lists should be non empty
     */
    private  boolean purchaseHistoryToBeNonEmpty;

    /**
     * Mock AIS product details
     */
    private static final String testAISProductDetailsForAndroid =  "{\"app_id\":\"com.adobe.creativesdk.sample\",\"offer_groups\":[{\"offer_group_id\":\"com.adobe.sampleApp.offerGroup1\",\"offer_group_name\":\"sample app offer group 1\",\"group_store_ref\":null,\"products\":[{\"product_id\":\"adobe.csdk.sample.app.subscription.weekly\",\"level\":null,\"free_trial_consumed\":false,\"intro_offer_consumed\":false,\"product_active\":true,\"purchase_info\":{\"subscription_status\":\"Expired\",\"purchase_date\":\"2020-09-30T21:00:31.859+0000\",\"expiry_date\":\"2020-09-30T21:10:27.744+0000\"},\"product_store_ref\":null}]}]}";
    /**
     * Returned by getAISProductDetails for the two Samsung stores; compared with the Android text
     * it differs in product id and has subscription_status Active rather than Expired.
     */
    private static final String testAISProductDetailsForSamsung =  "{\"app_id\":\"com.adobe.creativesdk.sample\",\"offer_groups\":[{\"offer_group_id\":\"com.adobe.sampleApp.offerGroup1\",\"offer_group_name\":\"sample app offer group 1\",\"group_store_ref\":null,\"products\":[{\"product_id\":\"com.adobe.creativesdk.sample.weekly.free.samsung\",\"level\":null,\"free_trial_consumed\":false,\"intro_offer_consumed\":false,\"product_active\":true,\"purchase_info\":{\"subscription_status\":\"Active\",\"purchase_date\":\"2020-09-30T19:47:30.000+0000\",\"expiry_date\":\"2020-09-30T21:07:30.000+0000\"},\"product_store_ref\":null}]}]}";
    /**
     * Mock data for the workflow Restore
     */
    private static final String testPurchaseJSONForAndroid = "{\"orderId\":\"GPA.3378-0289-3874-42775\",\"packageName\":\"com.adobe.creativesdk.sample\",\"productId\":\"adobe.csdk.sample.app.subscription.weekly\",\"purchaseTime\":1605617479486,\"purchaseState\":0,\"purchaseToken\":\"oaeamknkbnndipgigaodeagg.AO-J1Owi-meORJrlz5yfHt0XaK0--8_U--c4ct8P3QqOOboJRgIxnm9l6uOou6w0dNduQqhWYBgyJGad9wr9Cvlw7UkriSJYPupws0XJE1C50fIuEsbODZU\",\"autoRenewing\":true,\"acknowledged\":false}";
    /**
     * Passed alongside testPurchaseJSONForAndroid when the PurchaseHistoryRecord is built, and
     * handed on again to each Purchase made in getPurchasesListForAndroid.
     */
    private static final String testPurchaseSignatureForAndroid = "CDhXSOaucI6UO2TEWl4bSj7qV0ZwCwX9WJ2yW7aAHo8OKjEt5IqbTWdqeCx0OFab9PBocoEkKP6dlR4a1ZaCNyqDYQw4eOC4+BPffR8LgPxdvyhFVh6P4BOozZq3/GyumyWJ70FMKVvc7k3WHMnCL6UwuGCjGKD0SzHsV7v5x0HPFRBjE3nVbuXcgiOVRf7aY41GETCIvzTspGCGIski1+Y421VE5gUfXxbIbFLpxTBg2FOKWlpCXVyrZWUwBd/ZjXTaZJ+ywutWWdhZVXBkclLlkDZbVr1UrLYhNUqFbLl7pq86RFsQu3/MoNYH1OsF0e8UyXb2ZaoUNDQVkc/X1Q==";
    /**
     * Parsed into an OwnedProductVo by setPurchaseHistoryToBeNonEmpty; its mItemId and mPurchaseId
     * supply getSku and getPurchaseToken for the Samsung stores.
     */
    private static final String testPurchaseJSONForSamsung = "{\"mItemId\":\"com.adobe.creativesdk.sample.weekly.free.samsung\",\"mItemName\":\"Weekly FREE Samsung\",\"mItemDesc\":\"Weeky FREE Samsung\",\"mItemPrice\":76,\"mItemPriceString\":\"Rs.76\",\"mType\":\"subscription\",\"mConsumableYN\":\"N\",\"mCurrencyUnit\":\"Rs.\",\"mCurrencyCode\":\"INR\",\"mPaymentId\":\"TPMTID20201130IN43589026\",\"mPurchaseId\":\"78607c408259dfdaf31f23df82b469a73b147ba1d913daea2e254e83a6c49b71\",\"mPassThroughParam\":\"VEVNUF9QQVNTX1RIUk9VR0g=\",\"mPurchaseDate\":\"2020.11.30 18:30:48\",\"mSubscriptionEndDate\":\"2020.12.07 18:30:48\"}";

    /**
     * Mock data used throughout
     */
    private static final String testPackageName = "com.adobe.creativesdk.sample";
    /**
     * Picked by getTestProductIds and getTestProductForPurchase only when the store is ANDROID;
     * every other store gets the Samsung id below.
     */
    private static final String testProductForPurchaseForAndroid = "adobe.csdk.sample.app.subscription.weekly";
    private static final String testProductForPurchaseForSamsung = "com.adobe.creativesdk.sample.weekly.free.samsung";


    /**
     * Null until setPurchaseHistoryToBeNonEmpty(true) parses the mock JSON; while null, the
     * ANDROID branches of the getters return their fixed defaults.
     */
    private PurchaseHistoryRecord dummyPurchaseHistoryRecordAndroid;
    /**
     * Samsung counterpart of the Android record, with the same lifecycle; while null the Samsung
     * branches return their defaults.
     */
    private OwnedProductVo dummyPurchaseHistoryRecordForSamsung;
    /**
     * Filled lazily by getTestProductIds and never reset afterwards.
     */
    private List<String> testProductIds;


    /**
     * Creates or clears the dummy purchase records, so that the purchases lists become non empty or empty
     */
    public void setPurchaseHistoryToBeNonEmpty(boolean purchaseHistoryToBeNonEmpty) {
        // The flag is stored before parsing, so if a constructor below throws, the flag stays true
        // while a record may still be null; the list getters check both for that reason.
        this.purchaseHistoryToBeNonEmpty = purchaseHistoryToBeNonEmpty;
        if (purchaseHistoryToBeNonEmpty) {
            try {
                // The Android record is built first, so a JSONException here skips creating the
                // Samsung record as well; the exception is only printed.
                dummyPurchaseHistoryRecordAndroid = new PurchaseHistoryRecord(testPurchaseJSONForAndroid, testPurchaseSignatureForAndroid);
                dummyPurchaseHistoryRecordForSamsung = new OwnedProductVo(testPurchaseJSONForSamsung);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Clearing both records makes every store-specific getter fall back to its default
            // value again.
            dummyPurchaseHistoryRecordForSamsung = null;
            dummyPurchaseHistoryRecordAndroid = null;
        }
    }

    public boolean isPurchaseHistoryToBeNonEmpty() {
        return purchaseHistoryToBeNonEmpty;
    }

    /**
     * JSON of the dummy purchase record for the current store, or "{}" if there is none
     */
    public String getOriginalJson() {
        // Stays "{}" when the current store has no record, and for any store the switch does not
        // list, since there is no default branch.
        String originalJSON = "{}";
        switch (AdobeCSDKFoundation.getAppStoreName()) {
            case ANDROID:
                if (dummyPurchaseHistoryRecordAndroid != null) {
                    originalJSON = dummyPurchaseHistoryRecordAndroid.getOriginalJson();
                }
                break;
            case SAMSUNG_FORCED_DEBUG:
            case SAMSUNG:
                if (dummyPurchaseHistoryRecordForSamsung != null) {
                    originalJSON = dummyPurchaseHistoryRecordForSamsung.getJsonString();
                }
                break;
        }
        return originalJSON;
    }

    /**
     * Purchase token of the dummy purchase record for the current store
     */
    public String getPurchaseToken() {
        // Default token used when the current store has no record; ANDROID reads the Play purchase
        // token, while the Samsung stores use the purchase id as their token.
        String dummy_purchase_token = "dummy_purchase_token";
        switch (AdobeCSDKFoundation.getAppStoreName()) {
            case ANDROID:
                if (dummyPurchaseHistoryRecordAndroid != null) {
                    dummy_purchase_token = dummyPurchaseHistoryRecordAndroid.getPurchaseToken();
                }
                break;
            case SAMSUNG_FORCED_DEBUG:
            case SAMSUNG:
                if (dummyPurchaseHistoryRecordForSamsung != null) {
                    dummy_purchase_token = dummyPurchaseHistoryRecordForSamsung.getPurchaseId();
                }
                break;
        }
        return dummy_purchase_token;
    }

    /**
     * Sku of the dummy purchase record for the current store
     */
    public String getSku() {
        // The starting value equals the Android product id, so ANDROID without a record and any
        // unlisted store return it; the Samsung branch replaces it in both of its cases.
        String sku = "adobe.csdk.sample.app.subscription.weekly";
        switch (AdobeCSDKFoundation.getAppStoreName()) {
            case ANDROID:
                if (dummyPurchaseHistoryRecordAndroid != null) {
                    // Takes the first id from the record; the mock JSON carries a single
                    // productId, so the list has one entry.
                    sku = dummyPurchaseHistoryRecordAndroid.getSkus().get(0);
                }
                break;
            case SAMSUNG_FORCED_DEBUG:
            case SAMSUNG:
                if (dummyPurchaseHistoryRecordForSamsung != null) {
                    sku = dummyPurchaseHistoryRecordForSamsung.getItemId();
                }else {
                    sku = "com.adobe.creativesdk.sample.weekly.free.samsung";
                }
                break;
        }
        return sku;
    }

    /**
     * Signature of the dummy Google Play purchase record
     */
    public String getSignature() {
        // Unlike the other getters this ignores the current store and reads only the Android
        // record, so on a Samsung store it still returns the Play signature whenever that record
        // exists.
        String signature = "dummy_signature";
        if (dummyPurchaseHistoryRecordAndroid != null) {
            signature = dummyPurchaseHistoryRecordAndroid.getSignature();
        }
        return signature;
    }

    /**
     * Google Play purchases, non empty only when a dummy purchase record is set
     */
    public List<Purchase> getPurchasesListForAndroid() {
        // A new Purchase is built from the record's JSON and signature on each call; a
        // JSONException from that constructor is printed and the method returns an empty list.
        try {
            // Both checks matter: the flag can be true while the record is null after a failed
            // parse, and the record alone does not decide.
            if (purchaseHistoryToBeNonEmpty && dummyPurchaseHistoryRecordAndroid != null) {
                    return Collections.singletonList(new Purchase(dummyPurchaseHistoryRecordAndroid.getOriginalJson(), dummyPurchaseHistoryRecordAndroid.getSignature()));
            }
            } catch (JSONException e) {
                e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public List<PurchaseVo> getPurchasesListForSamsung() {
        if (purchaseHistoryToBeNonEmpty && dummyPurchaseHistoryRecordForSamsung != null) {
            // PurchaseVo is fed the JSON string of the owned-product record, so both objects
            // expose the same mock fields; the list is empty unless flag and record are both set.
            return Collections.singletonList(new PurchaseVo(dummyPurchaseHistoryRecordForSamsung.getJsonString()));
        }
        return Collections.emptyList();
    }

    /**
     * Mock product details for the current store
     */
    public List<AppStoreProductDetails> getAppStoreProductDetailsList() {
        // Any exception from the builders, JSON parsing or reflection below ends in the catch, and
        // the method then returns an empty list rather than failing.
        try {
            switch (AdobeCSDKFoundation.getAppStoreName()) {
                case ANDROID:
                    // Boolean.TRUE.equals treats a null feature value as disabled; when enabled,
                    // the ProductDetails path is used, otherwise the older SkuDetails path.
                    if (Boolean.TRUE.equals(AdobeCSDKFeatureManager.isFeatureEnabled(AdobeCSDKFeatureManager.Feature.GOOGLE_BILLING_LIBRARY_UPGRADE).getValue())) {
                        return getMockProductDetailsList();
                    } else {
                        return getMockSkuDetailsList();
                    }
                case SAMSUNG_FORCED_DEBUG:
                case SAMSUNG:
                    // Samsung product details are parsed from the inline literal, giving item
                    // price 76, currency code INR, a weekly subscription period and a free trial
                    // period of "7".
                    ProductVo mInAppProductObj = new ProductVo("{\"mItemId\": " +
                            "\"com.adobe.creativesdk.sample.weekly.free.samsung\"," +
                            "\"mItemName\": " +
                            "\"Weekly FREE Samsung\"," +
                            "\"mItemPrice\": 76," +
                            "\"mItemPriceString\": " +
                            "\"Rs.76\"," +
                            "\"mCurrencyUnit\": " +
                            "\"Rs.\"," +
                            "\"mCurrencyCode\": " +
                            "\"INR\"," +
                            "\"mItemDesc\":\"Weeky FREE Samsung\"" +
                            "," +
                            "\"mItemImageUrl\": " +
                            "\"\"," +
                            "\"mItemDownloadUrl\": " +
                            "\"\"," +
                            "\"mReserved1\": " +
                            "\"\"," +
                            "\"mReserved2\": " +
                            "\"\"," +
                            "\"mType\": " +
                            "\"subscription\"," +
                            "\"mConsumableYN\": " +
                            "\"N\"," +
                            "\"mFreeTrialPeriod\": " +
                            "\"7\"," +
                            "\"mSubscriptionDurationUnit\": " +
                            "\"WEEK\"," +
                            "\"mSubscriptionDurationMultiplier\": " +
                            "\"1\"," +
                            "\"mTieredSubscriptionYN\": " +
                            "\"Y\"," +
                            "\"mTieredPrice\": " +
                            "\"21.00\"," +
                            "\"mTieredPriceString\": " +
                            "\"Rs.21\"," +
                            "\"mTieredSubscriptionCount\": " +
                            "\"1\"," +
                            "\"mTieredSubscriptionDurationMultiplier\": " +
                            "\"1\"," +
                            "\"mTieredSubscriptionDurationUnit\": " +
                            "\"Week\"," +
                            "\"mShowStartDate\": 1606729713782," +
                            "\"mShowEndDate\": 1606729713782" +
                            "}\"");
                    // The period argument joins multiplier and unit, so "1" and "WEEK" give
                    // "1WEEK"; arguments follow the builder's order of source object, id, name,
                    // description, type, price, price string, currency code, period, image url and
                    // free trial period.
                    return Collections.singletonList(
                            AppStoreProductDetails.AppStoreProductDetailsBuilder.getInstance(mInAppProductObj, mInAppProductObj.getItemId()
                                    , mInAppProductObj.getItemName()
                                    , mInAppProductObj.getItemDesc()
                                    , mInAppProductObj.getType()
                                    , mInAppProductObj.getItemPrice()
                                    , mInAppProductObj.getItemPriceString()
                                    , mInAppProductObj.getCurrencyCode()
                                    , mInAppProductObj.getSubscriptionDurationMultiplier().concat(mInAppProductObj.getSubscriptionDurationUnit())
                                    , mInAppProductObj.getItemImageUrl()
                                    , mInAppProductObj.getFreeTrialPeriod()
                            ).withPriceCurrencySymbol(mInAppProductObj.getCurrencyUnit())
                                    .withItemDownloadUrl(mInAppProductObj.getItemDownloadUrl())
                                    .build()
                    );
            }
        }catch (Exception e) {
            // Parse or build failures are only printed; control then reaches the empty-list return
            // below.
            e.printStackTrace();
        }
        // Reached after an exception, and for any store the switch does not list.
        return Collections.emptyList();
    }

    /**
     * Test product ids for the current store
     */
    public List<String> getTestProductIds() {
        // The store name is read only on the first call; later calls return the cached one-element
        // list even if the store changes afterwards.
        if (testProductIds == null) {
            testProductIds = Collections.singletonList(AdobeCSDKFoundation.getAppStoreName() == PayWallController.AppStoreName.ANDROID
                                                           ? testProductForPurchaseForAndroid
                                                           : testProductForPurchaseForSamsung);
        }
        return testProductIds;
    }

    /**
     * Product tested during purchaseWorkFlow
     */
    public String getTestProductForPurchase() {
        // Recomputed on every call, unlike getTestProductIds, so it follows the current store each
        // time.
        return AdobeCSDKFoundation.getAppStoreName() == PayWallController.AppStoreName.ANDROID
               ? testProductForPurchaseForAndroid
               : testProductForPurchaseForSamsung;
    }

    public String getAISProductDetails() {
        // Starts with the same text as testAISProductDetailsForAndroid, which ANDROID and any
        // unlisted store receive unchanged.
        String productDetails ="{\"app_id\":\"com.adobe.creativesdk.sample\",\"offer_groups\":[{\"offer_group_id\":\"com.adobe.sampleApp.offerGroup1\",\"offer_group_name\":\"sample app offer group 1\",\"group_store_ref\":null,\"products\":[{\"product_id\":\"adobe.csdk.sample.app.subscription.weekly\",\"level\":null,\"free_trial_consumed\":false,\"intro_offer_consumed\":false,\"product_active\":true,\"purchase_info\":{\"subscription_status\":\"Expired\",\"purchase_date\":\"2020-09-30T21:00:31.859+0000\",\"expiry_date\":\"2020-09-30T21:10:27.744+0000\"},\"product_store_ref\":null}]}]}";
               switch (AdobeCSDKFoundation.getAppStoreName()) {
            case SAMSUNG_FORCED_DEBUG:
            case SAMSUNG:
                // Last case in the switch, so leaving out break has no effect.
                productDetails = testAISProductDetailsForSamsung;
          }
        return productDetails;
    }


    /**
     * Several values inside, such as legacyProfile, relationshipProfile and userProfile, are JSON
     * encoded again as escaped strings, so a reader must parse them a second time after reading
     * this object.
     */
    private static final String testTemporaryLicence =  "{\"x-request-id\":\"G8foMVPBAbA5YaweCHeyfd8eAYbyfIN3\",\"workflow\":null,\"mobileProfileSpecVersion\":\"1.0\",\"mobileProfile\":{\"legacyProfile\":\"{\\\"licenseId\\\":\\\"TEMP_LICENSE_STG\\\",\\\"licenseType\\\":3,\\\"licenseVersion\\\":\\\"1.0\\\",\\\"effectiveEndTimestamp\\\":1605620561918,\\\"graceTime\\\":0,\\\"licensedFeatures\\\":[],\\\"enigmaData\\\":{\\\"productId\\\":598,\\\"serialKey\\\":\\\"719594172484074650698776\\\",\\\"clearSerialKey\\\":\\\"90970938077827684226\\\",\\\"locale\\\":\\\"ALL\\\",\\\"associatedLocales\\\":\\\"ALL\\\",\\\"platform\\\":0,\\\"isk\\\":5984006,\\\"customerId\\\":0,\\\"deliveryMethod\\\":3,\\\"pc\\\":true,\\\"rb\\\":true}}\",\"relationshipProfile\":\"[{\\\"profileGenerationTimestamp\\\":1605618762039,\\\"licenseId\\\":\\\"TEMP_LICENSE_STG\\\",\\\"licenseExpiryTimestamp\\\":1605620561918,\\\"appEntitlementStatus\\\":\\\"SUBSCRIPTION\\\",\\\"activationType\\\":\\\"NAMED_USER\\\",\\\"billingStatus\\\":\\\"NORMAL\\\",\\\"usedForLegacyProfile\\\":true,\\\"licenseExpiryWarningControl\\\":{\\\"warningStartTimestamp\\\":1605015761918,\\\"warningInterval\\\":0}}]\",\"previousProfileId\":\"ecf5cf5a-67bd-4394-9b09-7b310410daa8\",\"appLicenseMode\":\"PAID\",\"appProfile\":\"{}\",\"profileStatus\":\"PROFILE_AVAILABLE\",\"additionalLegacyProfiles\":\"{}\",\"id\":\"792e25fe-802b-44be-9421-e5ece1b66d00\",\"serverId\":\"lcs-mobile-cops-stage\",\"controlProfile\":{\"cacheRefreshControl\":{\"appRefreshInterval\":85320000}},\"userProfile\":\"{\\\"userId\\\":\\\"0000000000000000000000AA@AdobeID\\\",\\\"firstName\\\":\\\"Android\\\",\\\"lastName\\\":\\\"Developer\\\",\\\"email\\\":\\\"tester@mail.example\\\",\\\"countryCode\\\":\\\"IN\\\",\\\"displayName\\\":\\\"Android%20Developer\\\",\\\"accountType\\\":\\\"type1\\\"}\"}}";
    public JSONObject getNGLTemporaryLicence() throws JSONException {
        // The string is parsed on each call, so each caller gets its own object.
        return Util.JSONObjectWithData(testTemporaryLicence);
    }

    /**
     * With no dummy record the token falls back to its default, giving [{"subscription_id" :
     * "dummy_purchase_token"}]; with the Android record set it carries that record's purchase
     * token.
     */
    private String getDummyPurchaseTokenListToSetInWorkFlow() {
       return "[{\"subscription_id\" : \"" + getPurchaseToken() + "\"}]";
    }

    public WorkFlowToBeTested getTestWorkflowToBeReturnedByNGL() {
        return testWorkflowToBeReturnedByNGL;
    }

    public void setWorkflowToBeReturnedByNGL(WorkFlowToBeTested workflowToBeReturnedByNGL) {
        this.testWorkflowToBeReturnedByNGL = workflowToBeReturnedByNGL;
        // Only RESTORE changes purchase history; picking another workflow later leaves the dummy
        // records as they were.
        if (workflowToBeReturnedByNGL == WorkFlowToBeTested.RESTORE) {
            setPurchaseHistoryToBeNonEmpty(true);
        }
    }

    /**
     * Canned response whose workflow object has id start_purchase and type APP_STORE_WORKFLOW;
     * returned by getBannerWorkFlowResponse.
     */
    private static final String bannerWorkFlowResponse = "{\"x-request-id\":\"LR1aeRxkaxu5kThAA3Mg9jZVeaUFHF84\",\"workflow\":{\"instanceId\":\"18dba263-460f-4f00-9772-50e78593bea5\",\"id\":\"start_purchase\",\"onAbort\":\"CONTINUE\",\"type\":\"APP_STORE_WORKFLOW\",\"version\":\"1\"},\"mobileProfileSpecVersion\":\"1.0\",\"mobileProfile\":{\"legacyProfile\":\"{\\\"licenseId\\\":\\\"863DF3E9EF4C2C24331B\\\",\\\"licenseType\\\":3,\\\"licenseVersion\\\":\\\"1.0\\\",\\\"effectiveEndTimestamp\\\":1635490799000,\\\"graceTime\\\":432000000,\\\"licensedFeatures\\\":[],\\\"enigmaData\\\":{\\\"productId\\\":768,\\\"serialKey\\\":\\\"963700413730708871132005\\\",\\\"clearSerialKey\\\":\\\"17684879155481951611\\\",\\\"locale\\\":\\\"ALL\\\",\\\"associatedLocales\\\":\\\"ALL\\\",\\\"platform\\\":0,\\\"isk\\\":7684009,\\\"customerId\\\":0,\\\"deliveryMethod\\\":3,\\\"pc\\\":true,\\\"rb\\\":false}}\",\"relationshipProfile\":\"[{\\\"profileGenerationTimestamp\\\":1606397892440,\\\"licenseId\\\":\\\"863DF3E9EF4C2C24331B\\\",\\\"licenseExpiryTimestamp\\\":1635922799000,\\\"appEntitlementStatus\\\":\\\"EXPIRED\\\",\\\"activationType\\\":\\\"NAMED_USER\\\",\\\"billingStatus\\\":\\\"NORMAL\\\",\\\"usedForLegacyProfile\\\":true,\\\"licenseExpiryWarningControl\\\":{\\\"warningStartTimestamp\\\":1635317999000,\\\"warningInterval\\\":0}}]\",\"previousProfileId\":null,\"appLicenseMode\":\"FREEMIUM\",\"appProfile\":\"{}\",\"profileStatus\":\"PROFILE_EXPIRED\",\"additionalLegacyProfiles\":\"{}\",\"id\":\"2d181729-2246-4ff5-9c1c-ae24e677930b\",\"serverId\":\"lcs-mobile-cops-stage\",\"controlProfile\":{\"cacheRefreshControl\":{\"appRefreshInterval\":87120000}},\"userProfile\":\"{\\\"userId\\\":\\\"0000000000000000000000AA@AdobeID\\\",\\\"firstName\\\":\\\"Android\\\",\\\"lastName\\\":\\\"Developer\\\",\\\"email\\\":\\\"tester@mail.example\\\",\\\"countryCode\\\":\\\"IN\\\",\\\"displayName\\\":\\\"Android%20Developer\\\",\\\"accountType\\\":\\\"type1\\\"}\"}}";

    public JSONObject getBannerWorkFlowResponse() throws JSONException {
        // A new JSONObject per call, so changes a caller makes do not leak into later calls.
        return new JSONObject(bannerWorkFlowResponse);
    }

    public String getRestoreParamsForNGL() {
        // Embeds the one-element array from getDummyPurchaseTokenListToSetInWorkFlow as
        // workflow_params, so the token matches the current store's dummy record.
        String restoreParams =  "{" +
                        "\"workflow_detected\" : \"RESTORE_WORKFLOW\"," +
                        "                        \"workflow_params\" : " + getDummyPurchaseTokenListToSetInWorkFlow() +
                        "                    }";
        return restoreParams;
    }

    public String getChangeIdParamsForNGL() {
        // Fixed text that depends on neither the dummy records nor the current store.
        return "{" +
                "  \"workflow_detected\" : \"ADOBE_ID_CHANGE_FLOW\"," +
                "  \"workflow_params\" : [" +
                "    {" +
                "      \"subscription_id\" : \"837264492423423\"," +
                "      \"masked_email\" : \"t****r**@mail.example\"" +
                "    }" +
                "  ]" +
                "}";
    }

    /**
     * Only the identity fields come from ProductDetails; price, currency, period and intro values
     * are fixed. The price argument is 330.0 * 1000000 = 330000000.0, whereas
     * getMockSkuDetailsList passes micros / 1000000.0 = 330.0.
     */
    private List<AppStoreProductDetails> getMockProductDetailsList() throws Exception {
        ProductDetails mockProductDetails = getMockProductDetails();
        return Collections.singletonList(
                AppStoreProductDetails.AppStoreProductDetailsBuilder.getInstance(mockProductDetails, mockProductDetails.getProductId()
                        , mockProductDetails.getTitle()
                        , mockProductDetails.getDescription()
                        , mockProductDetails.getProductType()
                        , (double) (330.0 * 1000000)
                        , "₹330.00"
                        , "INR"
                        , "P1M"
                        , "", ""
                ).withIntroductoryPriceString("₹10.00")
                        .withIntroductoryPriceAmount((double) (10.0))
                        .withIntroductoryPriceCycles("2")
                        .withIntroductoryPricePeriod("2W")
                        .build());
    }

    /**
     * Prices are turned from micros into units: 330000000 / 1000000.0 = 330.0 and the intro price
     * 170000000 / 1000000.0 = 170.0, while the intro cycle count 1 becomes the string "1".
     */
    private List<AppStoreProductDetails> getMockSkuDetailsList() throws Exception {
        SkuDetails mockSkuDetails = getMockSkuDetails();
        return Collections.singletonList(
                AppStoreProductDetails.AppStoreProductDetailsBuilder.getInstance(mockSkuDetails, mockSkuDetails.getSku()
                        , mockSkuDetails.getTitle()
                        , mockSkuDetails.getDescription()
                        , mockSkuDetails.getType()
                        , (double) (mockSkuDetails.getPriceAmountMicros() / (1000000.0))
                        , mockSkuDetails.getPrice()
                        , mockSkuDetails.getPriceCurrencyCode()
                        , mockSkuDetails.getSubscriptionPeriod()
                        , mockSkuDetails.getIconUrl()
                        , mockSkuDetails.getFreeTrialPeriod()
                ).withIntroductoryPriceString(mockSkuDetails.getIntroductoryPrice())
                        .withIntroductoryPriceAmount((double) (mockSkuDetails.getIntroductoryPriceAmountMicros() / 1000000.0))
                        .withIntroductoryPriceCycles(String.valueOf(mockSkuDetails.getIntroductoryPriceCycles()))
                        .withIntroductoryPricePeriod(mockSkuDetails.getIntroductoryPricePeriod())
                        .build());
    }

    /**
     * Any exception from the reflective lookup or the constructor propagates to
     * getAppStoreProductDetailsList, which prints it and returns an empty list.
     */
    private ProductDetails getMockProductDetails() throws Exception {
        String mockStringRepresentationOfProductDetails = "{" +
                "  \"productId\": \"adobe.csdk.sample.app.subscription.weekly\"," +
                "  \"type\": \"subs\"," +
                "  \"title\": \"Monthly Product for Tester (Creative SDK Sample App)\"," +
                "  \"name\": \"Monthly Product for Tester\"," +
                "  \"description\": \"Use it\"," +
                "  \"localizedIn\": [" +
                "    \"en-GB\"" +
                "  ]," +
                "  \"skuDetailsToken\": \"AEuhp4JJJAhYQNQZNTXQKUrh6mVgcabukxMFT8BfmbHmW7Ot_5z8rixI9akT2lWELMye\"," +
                "  \"subscriptionOfferDetails\": [" +
                "    {" +
                "      \"offerIdToken\": \"AdogOgG0sptA3dP7SlZvNACSAOpOYuYBQGM1xtwwAIi3R3FRGaYrWfQPpWKySu8IqBNKX48/3w==\"," +
                "      \"basePlanId\": \"p1m\"," +
                "      \"pricingPhases\": [" +
                "        {" +
                "          \"priceAmountMicros\": 330000000," +
                "          \"priceCurrencyCode\": \"INR\"," +
                "          \"formattedPrice\": \"₹330.00\"," +
                "          \"billingPeriod\": \"P1M\"," +
                "          \"recurrenceMode\": 1" +
                "        }" +
                "      ]," +
                "      \"offerTags\": []" +
                "    }" +
                "  ]" +
                "}";

        // ProductDetails has no public constructor, so it is created through reflection
        Constructor<ProductDetails> productDetailsConstructor = ProductDetails.class.getDeclaredConstructor(String.class);
        // Without this call newInstance would throw IllegalAccessException on the non-public
        // constructor.
        productDetailsConstructor.setAccessible(true);

        // A parse failure inside the constructor arrives wrapped in InvocationTargetException and
        // is caught by the caller's catch of Exception.
        return productDetailsConstructor.newInstance(mockStringRepresentationOfProductDetails);
    }

    /**
     * Gives the values that getMockSkuDetailsList converts, with subscription period P1W, free
     * trial P3D and one intro cycle at 170000000 micros.
     */
    private SkuDetails getMockSkuDetails() throws Exception {
        String mockStringRepresentationOfSkuDetails =  "{" +
                "  \"skuDetailsToken\": \"AEuhp4LDwjsdcBEHctJ-5376dBDnZp3rjDRRFIx4zZcJHjWGeql0edZwQFmCp0vI-htl\"," +
                "  \"productId\": adobe.csdk.sample.app.subscription.weekly," +
                "  \"type\": \"subs\"," +
                "  \"price\": \"₹330.00\"," +
                "  \"price_amount_micros\": 330000000," +
                "  \"price_currency_code\": \"INR\"," +
                "  \"subscriptionPeriod\": \"P1W\"," +
                "  \"freeTrialPeriod\": \"P3D\"," +
                "  \"introductoryPriceAmountMicros\": 170000000," +
                "  \"introductoryPricePeriod\": \"P1W\"," +
                "  \"introductoryPrice\": \"₹170.00\"," +
                "  \"introductoryPriceCycles\": 1," +
                "  \"title\": \"Week Subscription (Creative SDK Sample App)\"," +
                "  \"description\": \"Use CSDK just for a week.\"" +
                "}";

        // The SkuDetails constructor parses the JSON and throws JSONException on failure, which
        // reaches the catch in getAppStoreProductDetailsList.
        return new SkuDetails(mockStringRepresentationOfSkuDetails);
    }
}
