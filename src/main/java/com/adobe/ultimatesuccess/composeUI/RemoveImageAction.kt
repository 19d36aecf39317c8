/*
 * Callback bound to one image URI that asks the case creation view model to remove it.
 */
package com.adobe.ultimatesuccess.composeUI

import android.net.Uri
import com.adobe.ultimatesuccess.viewmodel.CaseCreationViewModel

internal class RemoveImageAction(
    private val casesCreationModel: CaseCreationViewModel,
    private val item: Uri
) : () -> Unit {
    override fun invoke() {
        casesCreationModel.removeImageUri(item)
    }
}
