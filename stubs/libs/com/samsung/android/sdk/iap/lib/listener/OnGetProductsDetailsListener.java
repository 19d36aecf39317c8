/*
 * Stand-in for Samsung In-App Purchase 6.x (com.samsung.android.sdk.iap.lib), a vendor library no
 * registry here serves: the product-details listener. Only the members the SDK calls. See GalaxyStore for what it answers.
 */
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public interface OnGetProductsDetailsListener {
    void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList);
}
