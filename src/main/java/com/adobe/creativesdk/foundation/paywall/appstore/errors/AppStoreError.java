/*
 * Defines the store-neutral billing error codes used by the pay-wall code, each constant carrying
 * a fixed integer code. Callers turn a constant into a number with getCode, and getError turns a
 * number back into a constant. The custom constants (101 to 105) sit outside the range that the
 * store code uses.
 */
package com.adobe.creativesdk.foundation.paywall.appstore.errors;

public enum AppStoreError {
	AppStoreBillingUnavailable(3),
	AppStoreDeveloperError(5),
	AppStoreError(6),
	AppStoreFeatureNotSupported(-2),
	AppStoreItemAlreadyOwned(7),
	AppStoreItemNotOwned(8),
	AppStoreItemUnavailable(4),
	AppStoreServiceDisconnected(-1),
	AppStoreNetworkError(12),
    AppStoreServiceUnavailable(2),
	AppStoreUserCanceled(1),
	//Custom Added Errors
	AppStoreProductDetailsListEmpty(101),
	AppStoreProductAlreadyAcknowledged(102),
	AppStorePurchaseInfoNull(103),
	AppStoreAccountNotAvailable(104),
	AppStoreUnknown(105);

	private final int code;

	AppStoreError(int code) {
		this.code = code;
	}

	/**
	 * Only the eleven store-side codes map back to their own constants; any other value, including
	 * the custom 101 to 104, returns AppStoreUnknown. For example, getError(9) and getError(102)
	 * both return AppStoreUnknown.
	 */
	public static AppStoreError getError(int code) {
		switch (code) {
			case -2:
				return AppStoreFeatureNotSupported;
			case -1:
				return AppStoreServiceDisconnected;
			case 1:
				return AppStoreUserCanceled;
			case 2:
				return AppStoreServiceUnavailable;
			case 3:
				return AppStoreBillingUnavailable;
			case 4:
				return AppStoreItemUnavailable;
			case 5:
				return AppStoreDeveloperError;
			case 6:
				return AppStoreError;
			case 7:
				return AppStoreItemAlreadyOwned;
			case 8:
				return AppStoreItemNotOwned;
			case 12:
				return AppStoreNetworkError;
			default:
				return AppStoreUnknown;
		}
	}
	public int getCode() {
		return code;
	}

}
