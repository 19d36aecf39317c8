package com.adobe.ultimatesuccess.composeUI

import android.text.TextUtils
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.Entitlement
import com.adobe.ultimatesuccess.utils.Constant

/**
 * Reading state.value inside a composable subscribes that composable, so a later write through
 * writeShowSuccessAlert makes it recompose.
 */
private fun readShowSuccessAlert(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing here schedules recomposition of every composable that read this state. It does not
 * redraw anything synchronously.
 */
private fun writeShowSuccessAlert(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
fun CaseTopView(productEntitlements: Entitlement) {
    Text(
        stringResource(id = R.string.case_title_txt), color = colorResource(id = R.color.black), fontSize = 28.sp, fontFamily = FontFamily(
            Font(R.font.adobe_clean_bold)))
    val productCode = Constant.getProductBasedOnCode(productEntitlements.productCode)
    // The product line is drawn only when the lookup finds a name. For an unrecognised code the
    // line is skipped, but the title and the spacer below still render.
    productCode?.let {
        Text(text = "Product: ${it}", color = colorResource(id = R.color.black), fontSize = 18.sp, fontFamily = FontFamily(
            Font(R.font.adobe_clean_regular)
        )
        )
    }
    // This 30dp gap is added on every call, whether or not the product line appears.
    Spacer(modifier = Modifier.height(30.dp))
}

@Composable
fun ValidationErrorMessage(errorMessage: String?){
    // Null and empty are treated alike. In both cases no Row is emitted, so the 5dp padding takes
    // no space while there is no error.
    if (!errorMessage.isNullOrEmpty()) {
        Row(
            modifier = Modifier
                .padding(horizontal = 5.dp, vertical = 5.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ){
            // errorMessage is smart-cast to a non-null String here because the check above
            // excluded null.
            Text(text = errorMessage, fontFamily = FontFamily(Font(R.font.adobe_clean_regular)), fontSize = 16.sp, color = colorResource(
                R.color.color_red_error
            )
            )
        }
    }
}

/**
 * Returns false for an empty string before the pattern runs. matches() must cover the whole input,
 * so leading or trailing spaces fail the check.
 */
private fun isValidEmail(email: String): Boolean =
    if (TextUtils.isEmpty(email)) false else Patterns.EMAIL_ADDRESS.matcher(email).matches()

/**
 * Each writer replaces the whole string rather than appending. A caller forwarding text-field
 * input must pass the full current text.
 */
private fun writeCaseCreationField177(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField194(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField174(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField236(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField249(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField299(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField259(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField203(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField185(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField197(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField191(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField161(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField136(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField86(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField36(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField111(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField52(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField61(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField80(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField182(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField77(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField102(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField127(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField246(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField27(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField188(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField130(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField209(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField256(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField155(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField33(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField105(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField55(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField200(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField152(state: MutableState<String>, value: String) {
    state.value = value
}
