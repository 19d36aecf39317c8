/*
 * Holds the account-deletion outcome as LiveData that only this class can change: a workflow
 * status and an optional AdobeAuthException. The activity writes them through the setters, and
 * prepareAndSendResult reads them under the two key constants. The setters assign value directly,
 * so they must be called on the main thread.
 */
package com.adobe.creativesdk.foundation.internal.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.adobe.creativesdk.foundation.auth.AdobeAuthException

internal class AccountDeletionViewModel: ViewModel() {
    companion object {
        /**
         * Keys of the data map posted with the account-deletion notification.
         */
        const val ACCOUNT_DELETION_NOTIFICATION_ERROR_KEY: String = "error"
        const val ACCOUNT_DELETION_NOTIFICATION_STATUS_KEY: String = "status"
    }

    private val _accountDeletionWorkflowStatus = MutableLiveData<AdobeAccountDeletionManager.AccountDeletionStatus>()
    private val _error = MutableLiveData<AdobeAuthException?>()

    val error: LiveData<AdobeAuthException?>
        get() = _error

    fun setError(newData: AdobeAuthException?){
        _error.value = newData
    }

    val accountDeletionWorkflowStatus: LiveData<AdobeAccountDeletionManager.AccountDeletionStatus>
        get() = _accountDeletionWorkflowStatus

    fun setAccountDeletionWorkflowStatus(newData: AdobeAccountDeletionManager.AccountDeletionStatus){
        _accountDeletionWorkflowStatus.value = newData
    }
}
