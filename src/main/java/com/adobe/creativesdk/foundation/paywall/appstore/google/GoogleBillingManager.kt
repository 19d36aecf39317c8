/*
 * Connects the paywall's BillingManager contract to Google Play Billing. It builds a BillingClient
 * whose purchase updates come back to this object, holds requests in a queue until the client
 * connects, and uses the converter to turn Play results into app-store-neutral objects. Purchase,
 * product-detail and country-code queries go through executeServiceRequest, and most of their
 * callbacks switch to the main dispatcher before calling listeners. The purchase and change-plan
 * flows store the chosen ProductDetails in productDetailsToBePurchased, so onPurchasesUpdated can
 * pair the returned purchases with that product. When automation testing is flagged, several entry
 * points return canned test-case data instead of calling Play.
 */
package com.adobe.creativesdk.foundation.paywall.appstore.google

import android.app.Activity

import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level
import com.adobe.creativesdk.foundation.paywall.AdobePayWallHelper
import com.adobe.creativesdk.foundation.paywall.PayWallController
import com.adobe.creativesdk.foundation.paywall.PaywallConfig
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreCountryCodeListener
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreObjectConverter
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetails
import com.adobe.creativesdk.foundation.paywall.appstore.AppStoreProductDetailsResponseListener
import com.adobe.creativesdk.foundation.paywall.appstore.AppStorePurchase
import com.adobe.creativesdk.foundation.paywall.appstore.AppStorePurchaseHistoryResponseListener
import com.adobe.creativesdk.foundation.paywall.appstore.BillingManager
import com.adobe.creativesdk.foundation.paywall.appstore.PurchaseInfo
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreBillingResult
import com.adobe.creativesdk.foundation.paywall.appstore.errors.AppStoreError
import com.adobe.creativesdk.foundation.paywall.listeners.AdobePayWallStateListener.PayWallStateProgress
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams

import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 *
 */
class GoogleBillingManager(
    billingUpdateListener: BillingManager.BillingUpdatesListener,
    appStoreName: PayWallController.AppStoreName,
    private val appStoreObjectConverter: AppStoreObjectConverter<ProductDetails, Purchase>
) :
    BillingManager(billingUpdateListener),
    PurchasesUpdatedListener {
    /**
     * Created by buildBillingClient and set back to null by destroy. Many call sites dereference
     * it with !!, so it must be built before any request runs.
     */
    private var billingClient: BillingClient? = null
    /**
     * Set when a purchase or change-plan flow starts, and read later in onPurchasesUpdated for the
     * product id and for building PurchaseInfo. It is never cleared, so it keeps the last flow's
     * product.
     */
    private var productDetailsToBePurchased: ProductDetails? = null
    /**
     * Holds requests that wait for the connection to finish. Callers add to it on their own
     * thread, and it is drained on the main dispatcher, which is why it is a concurrent queue. It
     * is emptied whether setup succeeds, fails or disconnects.
     */
    private val runnables = ConcurrentLinkedQueue<Runnable>()

    /**
     * These inherited identity fields are fixed for the Play Store, whatever store name the caller
     * passes.
     */
    init {
        this.appStoreName = appStoreName
        appStoreNameForAis = "ANDROID"
        nglSource = "ANDROID_APP_STORE"
    }

    companion object {
        /**
         * This counts retries after the first attempt, so one query can reach Play up to four
         * times.
         */
        private const val PLAYSTORE_MAX_RETRIES = 3
    }

    /**
     * Called when purchases are updated as part of launchBillingFlow/ Parent api for changing
     * plans. In case of purchase-success case, it handles the purchase and broadcasts it through
     * listeners. In case of error case, it broadcasts it too.
     *
     * @see BillingClient.launchBillingFlow
     * @see BillingFlowParams.SubscriptionUpdateParams
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchaseList: List<Purchase>?) {
        // Pairs with the START timestamp logged when a flow is launched, so the two times measure
        // how long the billing flow took.
        AdobeLogger.log(
            Level.DEBUG,
            TAG,
            "PayWall Google's launchBillingFlow END Time: " + System.currentTimeMillis()
        )

        // Falls back to "unknown" when no flow has stored a product, for example when an update
        // arrives that this manager did not start.
        val productId = productDetailsToBePurchased?.productId ?: "unknown"
        val payWallStateProgress: PayWallStateProgress =
            when (val responseCode: Int = billingResult.responseCode) {
                // On success the method returns here, so the state-listener notification at the
                // end of this method runs only for cancel and error results.
                BillingClient.BillingResponseCode.OK -> {
                    // handlePurchase reports each new purchase's success to the state listener.
                    handlePurchaseSuccess(purchaseList)
                    return
                }

                // A user cancel is reported as onCancelled, not as an error.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    billingUpdateListener.onPurchaseCancelled()
                    PayWallStateProgress.onCancelled
                }

                else -> {
                    // Every other code, including transient ones, is reported once as a purchase
                    // error; update results are never retried.
                    billingUpdateListener.onPurchaseError(responseCode, productId)
                    PayWallStateProgress.onError
                }
            }
        // Sends the current payWallState, the chosen progress and the raw response code. No old
        // product id is passed because this path does not tell purchase from change-plan.
        notifyPayWallStateListener(
            payWallState, payWallStateProgress, null,
            productId, null, billingResult.responseCode
        )
    }

    /**
     * During automation this returns false even when no client exists, so callers act as if a
     * client is present. Otherwise it is true only when billingClient is null.
     */
    override fun isBillingClientNull(): Boolean {
        return !AdobePayWallHelper.getInstance().isAutomationTestingInProgress && billingClient == null
    }

    /**
     * Queries the subscription purchases and updates the purchase list with them. When consumable
     * products purchase history is enabled, in-app purchases are queried and added as well.
     *
     * @param onQueryPurchaseCompleteCallback
     * @see AppStorePurchase
     */
    override fun updatePurchaseHistory(onQueryPurchaseCompleteCallback: IAdobeGenericCompletionCallback<Boolean>) {
        // The automation branch converts the test case's purchases as SUBS, finishes synchronously
        // with true, and never touches the client.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress) {
            val payWallAutomationTestCase = AdobePayWallHelper.getInstance().payWallAutomationTestCase
            updatePurchaseList(
                appStoreObjectConverter.toAppStorePurchaseList(
                    payWallAutomationTestCase.purchasesListForAndroid,
                    BillingClient.ProductType.SUBS
                )
            )
            onQueryPurchaseCompleteCallback.onCompletion(true)
            return
        }
        // This query is not wrapped in executeServiceRequest, so the client must already be built
        // and connected when it is called.
        val billingClient = billingClient!!
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(
                BillingClient.ProductType.SUBS
            ).build()
        ) { billingResult: BillingResult, purchaseList: List<Purchase> ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The list is mutable so that in-app purchases can be appended to it before the
                // list is published.
                val appStorePurchases: MutableList<AppStorePurchase> = appStoreObjectConverter.toAppStorePurchaseList(
                    purchaseList,
                    BillingClient.ProductType.SUBS
                ).toMutableList()
                // A resource flag decides whether one-time (INAPP) purchases are merged into the
                // history.
                if (context.resources.getBoolean(R.bool.include_consumable_products_purchase_history)) {
                    executeServiceRequest(
                        Runnable {
                            // The field is read again inside the runnable, because
                            // buildBillingClient may have replaced the client by the time the
                            // runnable runs.
                            val billingClient = this@GoogleBillingManager.billingClient!!
                            billingClient.queryPurchasesAsync(
                                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                            ) { billingResultInAppPurchases: BillingResult, inAppPurchaseList: List<Purchase> ->
                                if (billingResultInAppPurchases.responseCode == BillingClient.BillingResponseCode.OK) {
                                    val inAppPurchases: List<AppStorePurchase> = appStoreObjectConverter.toAppStorePurchaseList(
                                        inAppPurchaseList,
                                        BillingClient.ProductType.INAPP
                                    )
                                    appStorePurchases.addAll(inAppPurchases)
                                }
                                // Both the list update and the callback run on the main
                                // dispatcher, so listeners always see the updated list when
                                // completion fires.
                                CoroutineScope(Dispatchers.Main).launch {
                                    updatePurchaseList(appStorePurchases)
                                    onQueryPurchaseCompleteCallback.onCompletion(true)
                                }
                            }
                        })
                } else {
                    CoroutineScope(Dispatchers.Main).launch {
                        updatePurchaseList(appStorePurchases)
                        onQueryPurchaseCompleteCallback.onCompletion(true)
                    }
                }
            } else {
                // If the subscription query fails, the purchase list is left untouched, a
                // billing-client error is reported, and completion reports false.
                CoroutineScope(Dispatchers.Main).launch {
                    billingUpdateListener.onBillingClientError(billingResult.responseCode)
                    onQueryPurchaseCompleteCallback.onCompletion(false)
                }
            }
        }
    }

    override fun buildBillingClient() {
        // No real client is created under automation; isBillingClientNull covers its absence.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress) {
            return
        }
        // A new client is built only when there is no connection or no client. Registering this
        // object as listener sends every purchase result to onPurchasesUpdated, and the Play
        // library requires enablePendingPurchases for pending transactions.
        if (!isServiceConnected || isBillingClientNull()) {
            billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build()
        }
    }

    /**
     * Parent api overriden here to cache runnables depending on connection status
     */
    override fun startConnection(executeOnSuccess: Runnable): Boolean {
        // If the parent returns true, it has handled the request itself, so nothing is queued
        // here.
        if (super.startConnection(executeOnSuccess)) {
            return true
        }
        // Every deferred request is queued first, so calls that arrive while a connection is in
        // progress pile up and run together once setup finishes.
        runnables.add(executeOnSuccess)
        // Only the first caller starts the connection; later callers only add to the queue.
        if (!connectionInProgress) {
            connectionInProgress = true
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The setup callback may not arrive on the main thread. Switching to Main
                    // makes the queued requests run there and keeps flag updates in order.
                    CoroutineScope(Dispatchers.Main).launch {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            isServiceConnected = true
                            // The queue is drained first in, first out. poll returns null only if
                            // another thread emptied the queue, hence the safe call.
                            while (!runnables.isEmpty()) {
                                val runnable = runnables.poll()
                                runnable?.run()
                            }
                        } else {
                            // On a failed setup, queued requests are discarded without running,
                            // and only a billing-client error is reported.
                            billingUpdateListener.onBillingClientError(billingResult.responseCode)
                        }
                        // Resetting the flag allows a later call to start a new connection. After
                        // a success the queue is already empty, so the clear only matters after a
                        // failure.
                        connectionInProgress = false
                        runnables.clear()
                    }
                }

                // Marking the service as disconnected lets buildBillingClient make a new client.
                // Pending requests are dropped rather than replayed.
                override fun onBillingServiceDisconnected() {
                    isServiceConnected = false
                    connectionInProgress = false
                    runnables.clear()
                }
            })
        }
        // Returning false tells the parent that the request was deferred until the connection
        // completes.
        return false
    }

    /**
     * This api fetches currently subscribed purchases of the current logged-in user
     *
     * @param purchaseHistoryResponseListener
     */
    override fun queryPurchases(purchaseHistoryResponseListener: AppStorePurchaseHistoryResponseListener) {
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress) {
            // Automation answers with a mock history and returns immediately.
            mockAutomationCallbacks(purchaseHistoryResponseListener)
            return
        }
        // The public entry point starts with the full retry budget.
        queryPurchases(purchaseHistoryResponseListener, PLAYSTORE_MAX_RETRIES)
    }

    /**
     * Queries subscription purchases, retrying on retryable response codes while retries are left.
     * When consumable products purchase history is enabled, in-app purchases are added as well.
     */
    private fun queryPurchases(
        purchaseHistoryResponseListener: AppStorePurchaseHistoryResponseListener,
        maxRetries: Int
    ) {
        // A retryable code with retries left runs the whole request again, including
        // executeServiceRequest, with no delay between attempts. Example: starting at 3, the
        // attempts carry 3, 2, 1 and 0, and at 0 the result is delivered whatever its code.
        executeServiceRequest(
            Runnable {
                billingClient!!.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(
                        BillingClient.ProductType.SUBS
                    ).build()
                ) { billingResult: BillingResult, purchaseList: List<Purchase> ->
                    if (maxRetries > 0 && isRetryableBillingResultCode(billingResult.responseCode)) {
                        queryPurchases(purchaseHistoryResponseListener, maxRetries - 1)
                    } else {
                        // After the last attempt, or on a non-retryable code, the list Play
                        // returned is converted and delivered even if the code is an error.
                        val appStorePurchases = appStoreObjectConverter.toAppStorePurchaseList(
                            purchaseList,
                            BillingClient.ProductType.SUBS
                        )
                        // When the in-app history is merged, the listener receives the INAPP
                        // query's response code instead of the subscription query's.
                        if (context.resources.getBoolean(R.bool.include_consumable_products_purchase_history)) {
                            handleConsumableProductsPurchaseHistory(
                                appStorePurchases,
                                purchaseHistoryResponseListener
                            )
                        } else {
                            // The listener is called on the main dispatcher together with the
                            // subscription result's code and debug message.
                            CoroutineScope(Dispatchers.Main).launch {
                                purchaseHistoryResponseListener
                                    .onPurchaseHistoryResponse(
                                        AppStoreBillingResult(
                                            billingResult.responseCode,
                                            billingResult.debugMessage
                                        ), appStorePurchases
                                    )
                            }
                        }
                    }
                }
            })
    }

    /**
     * Fetches the product details for the productIds mentioned in productIdsList
     *
     * @param productIdsList
     * @param listener
     * @see ProductDetails
     */
    override fun queryProductDetailsAsync(
        productIdsList: List<String>?,
        listener: AppStoreProductDetailsResponseListener
    ) {
        // Automation returns the test case's product details synchronously and ignores the
        // requested ids.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress) {
            listener.onAppStoreProductDetailsResponse(
                AppStoreBillingResult(
                    BillingClient.BillingResponseCode.OK,
                    "ok"
                ),
                AdobePayWallHelper.getInstance().payWallAutomationTestCase
                    .appStoreProductDetailsList
            )
            return
        }
        queryProductDetailsAsync(productIdsList, listener, PLAYSTORE_MAX_RETRIES)
    }

    /**
     * Works like queryPurchases: a retryable code with retries left runs the whole request again,
     * and the budget drops by one each time.
     */
    private fun queryProductDetailsAsync(
        productIdsList: List<String>?,
        listener: AppStoreProductDetailsResponseListener,
        maxRetries: Int
    ) {
        executeServiceRequest(
            Runnable {
                when {
                    // Every id is requested as a subscription product, one Product entry per id,
                    // all sent in one query.
                    !productIdsList.isNullOrEmpty() -> {
                        val products: MutableList<Product> = ArrayList()
                        for (productId in productIdsList) {
                            val product: Product = Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                            products.add(product)
                        }
                        val queryProductDetailsParams: QueryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder().setProductList(products).build()
                        billingClient!!.queryProductDetailsAsync(
                            queryProductDetailsParams
                        ) { billingResult: BillingResult, productDetailsList: List<ProductDetails> ->
                            if (maxRetries > 0 && isRetryableBillingResultCode(billingResult.responseCode)
                            ) {
                                // The retry reuses the same id list and listener with one fewer
                                // retry left.
                                queryProductDetailsAsync(productIdsList, listener, maxRetries - 1)
                            } else {
                                // The converted details and Play's result are delivered on the
                                // main dispatcher.
                                CoroutineScope(Dispatchers.Main).launch {
                                    listener.onAppStoreProductDetailsResponse(
                                        AppStoreBillingResult(
                                            billingResult.responseCode,
                                            billingResult.debugMessage
                                        ), appStoreObjectConverter.toAppStoreProductDetailsList(
                                            productDetailsList
                                        )
                                    )
                                }
                            }
                        }
                    }

                    else -> {
                        // A null or empty id list never reaches Play. It reports OK with an empty
                        // list, directly on the thread that runs the runnable rather than on the
                        // main dispatcher.
                        listener.onAppStoreProductDetailsResponse(
                            AppStoreBillingResult(
                                BillingClient.BillingResponseCode.OK,
                                "ok"
                            ), emptyList<AppStoreProductDetails<ProductDetails>>()
                        )
                    }
                }
            })
    }

    /**
     * Launches purchase flow and caches productDetails which will be used to handle consequent purchase.
     *
     * @param payWallActivity
     * @param appStoreDetails
     */
    override fun <T> initiatePurchaseFlow(
        payWallActivity: Activity,
        appStoreDetails: AppStoreProductDetails<T>
    ) {
        // T is erased at run time, so this checks the wrapped object itself. A wrapper holding a
        // non-Play object or null is reported as AppStoreItemUnavailable before any other step.
        if (appStoreDetails.appStoreSpecificObject !is ProductDetails) {
            billingUpdateListener.onPurchaseError(
                AppStoreError.AppStoreItemUnavailable.code,
                appStoreDetails.productId
            )
            return
        }
        // Under automation, the manager is torn down and the history is marked non-empty, so a
        // later mockAutomationCallbacks returns a purchase. A successful update carrying the test
        // purchases is then simulated.
        if (AdobePayWallHelper.getInstance().isAutomationTestingInProgress) {
            val payWallAutomationTestCase = AdobePayWallHelper.getInstance().payWallAutomationTestCase
            destroy()
            payWallAutomationTestCase.isPurchaseHistoryToBeNonEmpty = true
            productDetailsToBePurchased = appStoreDetails.appStoreSpecificObject as ProductDetails
            val billingResult = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .setDebugMessage("ok")
                .build()
            onPurchasesUpdated(billingResult, payWallAutomationTestCase.purchasesListForAndroid)
            return
        }
        // The parent's hook runs before the request is queued.
        super.initiatePurchaseFlow()
        executeServiceRequest(Runnable {
            // Play needs an offer token to buy a subscription offer. A missing token is reported
            // as AppStoreUnknown, and no flow is launched.
            val offerToken: String? = appStoreDetails.offerToken
            if (appStoreDetails.appStoreSpecificObject != null && offerToken != null) {
                // The product is stored before launching so that onPurchasesUpdated can pair the
                // result with it.
                productDetailsToBePurchased = appStoreDetails.appStoreSpecificObject as ProductDetails

                //Build Billing Params
                val listOfProductDetailsParam = listOf(
                    ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetailsToBePurchased!!)
                        .setOfferToken(offerToken)
                        .build()
                )
                // The personalized-offer flag comes from the paywall configuration for the current
                // context.
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOfProductDetailsParam)
                    .setIsOfferPersonalized(PaywallConfig.isOfferPersonalized(context))
                    .build()

                // Launch Billing flow
                AdobeLogger.log(
                    Level.DEBUG, TAG,
                    "PayWall Google's launchBillingFlow START Time: " +
                            System.currentTimeMillis()
                )
                // onStart is reported before the flow is shown, with the same response code OK
                // that a successful launch would use.
                notifyPayWallStateListener(
                    payWallState, PayWallStateProgress.onStart, null,
                    productDetailsToBePurchased!!.productId, null, BillingClient.BillingResponseCode.OK
                )
                // Play Billing expects launchBillingFlow to be called on the UI thread, so the
                // launch switches to Main.
                CoroutineScope(Dispatchers.Main).launch {
                    billingClient!!.launchBillingFlow(payWallActivity, billingFlowParams)
                }
            } else {
                billingUpdateListener.onPurchaseError(
                    AppStoreError.AppStoreUnknown.code,
                    appStoreDetails.productId
                )
            }
        })
    }

    /**
     * Implemented to offer Change plan flow
     *
     * @param payWallActivity
     * @param oldProductId
     * @param newProductDetails
     * @param replacementMode subscription replacement mode used for the plan change
     * @see com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
     */
    override fun <T> initiateChangePlanFlow(
        payWallActivity: Activity,
        oldProductId: String,
        newProductDetails: AppStoreProductDetails<T>,
        replacementMode: Int
    ) {
        // Unlike initiatePurchaseFlow, the parent hook runs here before the type check, so it runs
        // even when the check then rejects the product.
        super.initiateChangePlanFlow()
        if (newProductDetails.appStoreSpecificObject !is ProductDetails) {
            billingUpdateListener.onPurchaseError(
                AppStoreError.AppStoreItemUnavailable.code,
                newProductDetails.productId
            )
            return
        }
        executeServiceRequest(
            Runnable {
                // A plan change needs the old subscription's purchase token, looked up by product
                // id. If either this token or the new offer token is missing, ITEM_NOT_OWNED is
                // reported for the old product.
                val purchaseToken: String? = getPurchaseTokenForProduct(oldProductId)
                val offerToken: String? = newProductDetails.offerToken
                if (purchaseToken == null || offerToken == null) {
                    billingUpdateListener.onPurchaseError(
                        BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
                        oldProductId
                    )
                } else if (newProductDetails.appStoreSpecificObject != null) {
                    // The old token and the caller's replacement mode are passed unchanged into
                    // SubscriptionUpdateParams, so Play decides how the old plan ends.
                    val newProductDetailsForPurchase = newProductDetails.appStoreSpecificObject as ProductDetails

                    //Build Billing Params
                    val changePlanBillingParams =
                        BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(
                                listOf(
                                    ProductDetailsParams.newBuilder()
                                        .setProductDetails(newProductDetailsForPurchase)
                                        .setOfferToken(offerToken)
                                        .build()
                                )
                            )
                            .setSubscriptionUpdateParams(
                                BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldPurchaseToken(purchaseToken)
                                    .setSubscriptionReplacementMode(replacementMode)
                                    .build()
                            )
                            .build()

                    // Launch Billing flow
                    AdobeLogger.log(
                        Level.DEBUG, TAG,
                        "PayWall Google's launchBillingFlow START Time: " +
                                System.currentTimeMillis()
                    )
                    // oldProductId is passed along so that listeners can tell a plan change from a
                    // new purchase.
                    notifyPayWallStateListener(
                        payWallState, PayWallStateProgress.onStart, oldProductId,
                        newProductDetailsForPurchase.productId, null, BillingClient.BillingResponseCode.OK
                    )
                    // This launch also runs on Main, as Play Billing expects for
                    // launchBillingFlow.
                    CoroutineScope(Dispatchers.Main).launch {
                        billingClient!!.launchBillingFlow(payWallActivity, changePlanBillingParams)
                        // Here the product is stored only after the launch call, inside the
                        // coroutine, whereas the purchase flow stores it before launching.
                        productDetailsToBePurchased = newProductDetailsForPurchase
                    }
                }
            })
    }

    /**
     * This query has no automation branch, so it always goes through the real client.
     */
    override fun queryCountryCode(listener: AppStoreCountryCodeListener) {
        executeServiceRequest(
            Runnable {
                // The billing config may be null when the call fails. The listener then receives a
                // null country code along with the failing result.
                billingClient!!.getBillingConfigAsync(
                    GetBillingConfigParams.newBuilder().build()
                ) { billingResult, billingConfig ->
                    val appStoreBillingResult = AppStoreBillingResult(
                        billingResult.responseCode,
                        billingResult.debugMessage
                    )
                    CoroutineScope(Dispatchers.Main).launch {
                        listener.onAppStoreCountryCodeResponse(
                            appStoreBillingResult,
                            billingConfig?.countryCode
                        )
                    }
                }
            })
    }

    /**
     * If the parent returns true, nothing more happens. Otherwise the connection is ended and the
     * client is released only when the client is ready; a client that exists but is not ready is
     * kept.
     */
    override fun destroy(): Boolean {
        if (super.destroy()) {
            return true
        }
        if (!isBillingClientNull() && billingClient!!.isReady) {
            billingClient!!.endConnection()
            billingClient = null
        }
        return false
    }

    /**
     * Builds a mock history synchronously: one unacknowledged purchase from the test case's fields
     * after a simulated purchase, otherwise an empty list. The result is always OK.
     */
    private fun mockAutomationCallbacks(purchaseHistoryResponseListener: AppStorePurchaseHistoryResponseListener) {
        val appStorePurchases: MutableList<AppStorePurchase> = ArrayList()
        val payWallAutomationTestCase = AdobePayWallHelper.getInstance().payWallAutomationTestCase
        if (payWallAutomationTestCase.isPurchaseHistoryToBeNonEmpty) {
            val appStorePurchase = AppStorePurchase.AppStorePurchaseBuilder.getInstance(
                payWallAutomationTestCase.originalJson, payWallAutomationTestCase.purchaseToken,
                payWallAutomationTestCase.sku
            )
                .withSignature(payWallAutomationTestCase.signature)
                .withAcknowledge(false)
                .build()
            appStorePurchases.add(appStorePurchase)
        }
        purchaseHistoryResponseListener.onPurchaseHistoryResponse(
            AppStoreBillingResult(
                BillingClient.BillingResponseCode.OK,
                "ok"
            ), appStorePurchases
        )
    }

    /**
     * Appends the in-app purchases to the caller's subscription list and delivers the merged list.
     * The result code reported is the INAPP query's, and the list is delivered even when that
     * query fails.
     */
    private fun handleConsumableProductsPurchaseHistory(
        appStorePurchases: MutableList<AppStorePurchase>,
        purchaseHistoryResponseListener: AppStorePurchaseHistoryResponseListener
    ) {
        executeServiceRequest(
            Runnable {
                billingClient!!.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(
                        BillingClient.ProductType.INAPP
                    ).build()
                ) { billingResult: BillingResult, purchaseList: List<Purchase> ->
                    val inAppPurchases: List<AppStorePurchase> = appStoreObjectConverter.toAppStorePurchaseList(
                        purchaseList, BillingClient.ProductType.INAPP
                    )
                    appStorePurchases.addAll(inAppPurchases)
                    CoroutineScope(Dispatchers.Main).launch {
                        purchaseHistoryResponseListener.onPurchaseHistoryResponse(
                            AppStoreBillingResult(
                                billingResult.responseCode,
                                billingResult.debugMessage
                            ), appStorePurchases
                        )
                    }
                }
            })
    }

    /**
     * A null list does nothing. Each purchase is converted as SUBS and paired with the same stored
     * product. Example: two purchases and a stored product lead to two handlePurchase calls with
     * identical product details. With no stored product, the purchases are skipped silently.
     */
    private fun handlePurchaseSuccess(purchaseList: List<Purchase>?) {
        purchaseList?.let { listOfPurchases ->
            for (purchase in listOfPurchases) {
                productDetailsToBePurchased?.let { nonNullProductDetails ->
                    handlePurchase(
                        PurchaseInfo(
                            appStoreObjectConverter.toAppStorePurchase(
                                purchase,
                                BillingClient.ProductType.SUBS
                            ),
                            appStoreObjectConverter.toAppStoreProductDetails(nonNullProductDetails)
                        )
                    )
                }
            }
        }
    }

    /**
     * Only these transient service and network codes trigger a retry. Codes such as USER_CANCELED
     * or ITEM_UNAVAILABLE are delivered on the first attempt.
     */
    private fun isRetryableBillingResultCode(responseCode: Int) =
        responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.ERROR
                || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || responseCode == BillingClient.BillingResponseCode.NETWORK_ERROR
                || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
}
