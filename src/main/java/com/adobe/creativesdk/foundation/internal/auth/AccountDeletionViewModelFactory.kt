package com.adobe.creativesdk.foundation.internal.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Makes the AccountDeletionViewModel that the account deletion activity and fragment share.
 */
internal class AccountDeletionViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AccountDeletionViewModel() as T
    }
}
