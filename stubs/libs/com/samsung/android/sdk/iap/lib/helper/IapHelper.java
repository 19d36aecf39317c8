/*
 * Stand-in for Samsung In-App Purchase 6.x (com.samsung.android.sdk.iap.lib), a vendor library no
 * registry here serves: the IAP helper. Only the members the SDK calls. It answers from
 * GalaxyStore on the main thread: nothing owned, and a payment ends without payment.
 */
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class IapHelper {
    private static IapHelper instance;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
    }

    /** productType "subscription", "item" or "all". */
    public boolean getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> out = new ArrayList<>();
        for (String json : GalaxyStore.owned) {
            OwnedProductVo vo = new OwnedProductVo(json);
            if ("all".equals(productType) || productType.equals(vo.getType())) {
                out.add(vo);
            }
        }
        GalaxyStore.post(() -> listener.onGetOwnedProducts(GalaxyStore.error(0, ""), out));
        return true;
    }

    /** itemIds is a comma-separated list. */
    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> out = new ArrayList<>();
        try {
            for (String id : itemIds.split(",")) {
                JSONObject product = GalaxyStore.product(id.trim());
                if (product != null) {
                    out.add(new ProductVo(product.toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GalaxyStore.post(() -> listener.onGetProducts(GalaxyStore.error(0, ""), out));
    }

    /**
     * Shows the store's payment sheet. Unpaid, the person leaves it without paying and the
     * listener hears error 1 (payment cancelled); paid (test code only), it hears the purchase.
     */
    public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        if (!GalaxyStore.paid) {
            GalaxyStore.post(() -> listener.onPayment(GalaxyStore.error(1, "Payment canceled"), null));
            return true;
        }
        try {
            PurchaseVo purchase = new PurchaseVo(GalaxyStore.pay(itemId, passThroughParam));
            GalaxyStore.post(() -> listener.onPayment(GalaxyStore.error(0, ""), purchase));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    public void dispose() {
    }
}
