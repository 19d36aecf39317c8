package com.adobe.creativesdk.foundation.internal.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the UMEViewModel that the sign-in sheet's activity and fragment share.
 */
internal class UMEViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return UMEViewModel() as T
    }
}
