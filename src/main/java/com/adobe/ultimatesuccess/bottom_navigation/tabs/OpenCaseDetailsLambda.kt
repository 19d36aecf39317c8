/*
 * Click callback that starts CaseDetailsActivity for the current case number, passed as the caseId
 * extra.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.adobe.ultimatesuccess.Activities.CaseDetailsActivity

internal class OpenCaseDetailsLambda(private val context: Context, private val caseNumber: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        val intent = Intent(context, CaseDetailsActivity::class.java).apply {
            // The state is read at click time, so edits made through CaseNumberChangeLambda are
            // picked up.
            putExtra("caseId", caseNumber.value)
        }
        context.startActivity(intent)
    }
}
