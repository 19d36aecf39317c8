package com.adobe.creativesdk.foundation.paywall.errors;

/**
 * What went wrong in a pay wall flow; the code of a PayWallException.
 */
public enum PayWallError {
    NetworkOffline,
    ErrorFromClientApp,
    ErrorFromNGL,
    ErrorFromAppStore,
    ErrorFromAIS,
    RestoreNotApplicableToBeCalledByClientApp,
    InvalidProductId,
    PurchaseTokenMismatchFromNGLAndAppStore,
    PurchaseInfoIsNull,
    MandatoryPurchaseCancelled,
    UnableToRestorePurchase,
    ItemAlreadyOwned,
    UserNotAuthenticated,
    ProductListEmpty,
    UnknownError
}
