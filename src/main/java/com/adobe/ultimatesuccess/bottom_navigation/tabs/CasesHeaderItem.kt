/*
 * Renders the header of the cases list from state the caller owns: the search text in caseNumber,
 * the open flag in expanded, and the shown list, index and first-composition flag used on
 * selection. Each event is handed to a named lambda class built with the same MutableState
 * objects, so any write it makes recomposes the caller's list as well as this header. The label of
 * the selector comes from the view model, not from caseTypes.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.Cases
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel
import kotlin.jvm.internal.Ref

/**
 * First item of the cases list: the heading, the case number search and the Open/Closed selector,
 * each wired to its lambda class.
 */
@Composable
internal fun CasesHeaderItem(
    expanded: MutableState<Boolean>,
    caseNumber: MutableState<String>,
    focusManager: FocusManager,
    context: Context,
    casesViewModel: CasesViewModel,
    caseTypes: List<String>,
    displayedItems: MutableState<List<Cases>>,
    currentIndex: MutableState<Int>,
    isFirstComposition: MutableState<Boolean>
) {
    // CaseTypeSelectedLambda receives the view model through this box rather than directly; a new
    // box holding the current casesViewModel is made on every recomposition.
    val viewModelRef = Ref.ObjectRef<CasesViewModel>().apply { element = casesViewModel }
    Column(modifier = Modifier.padding(horizontal = 26.dp).fillMaxWidth()) {
        Text(
            text = "All your cases, in one place.",
            modifier = Modifier.padding(top = 16.dp).semantics(properties = SemanticsDescriptionLambda),
            color = Color.Black,
            fontSize = 24.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )
        // The field shows caseNumber.value only, so typed text appears only once onValueChange
        // writes it back into caseNumber. Both the search icon and the keyboard's Search action
        // run OpenCaseDetailsLambda with the same context and state. onSearch wraps that call in a
        // lambda, while onNext takes FocusNextLambda as it is.
        TextField(
            value = caseNumber.value,
            onValueChange = CaseNumberChangeLambda(caseNumber),
            modifier = Modifier.padding(top = 16.dp).fillMaxWidth().onKeyEvent(FocusTabLambda(focusManager)),
            placeholder = { Text(text = "Search by case number") },
            trailingIcon = {
                Icon(
                    painter = painterResource(id = R.drawable.search),
                    contentDescription = "Search",
                    modifier = Modifier.clickable(onClick = OpenCaseDetailsLambda(context, caseNumber))
                )
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { OpenCaseDetailsLambda(context, caseNumber)() }, onNext = FocusNextLambda(focusManager)),
            colors = TextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White)
        )
        // clickable comes after border and before the inner padding, so the whole bordered box,
        // padding included, opens or closes the menu. With padding placed before clickable, only
        // the text area inside would react.
        Row(
            modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .border(1.dp, colorResource(id = R.color.light_gray), RoundedCornerShape(5.dp))
                .clickable(onClick = ExpandMenuLambda(expanded))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the view model's selectedCaseType, so the label changes only when the view
            // model's value changes, not when the menu opens.
            Text(
                text = casesViewModel.selectedCaseType,
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )
            Image(
                painter = painterResource(id = R.drawable.cheveron),
                contentDescription = "Select case status",
                modifier = Modifier.width(15.dp).height(15.dp).rotate(90f)
            )
        }
        // The options are composed only while expanded.value is true. They sit in the Column under
        // the selector and push the content below them down, rather than floating as a popup.
        if (expanded.value) {
            Column(modifier = Modifier.fillMaxWidth().border(1.dp, colorResource(id = R.color.light_gray), RoundedCornerShape(5.dp))) {
                // One clickable row per entry, in the order of caseTypes. Each row passes its own
                // entry and the shared states to CaseTypeSelectedLambda. An empty caseTypes leaves
                // only the border of the box.
                for (caseType in caseTypes) {
                    Text(
                        text = caseType,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = CaseTypeSelectedLambda(viewModelRef, caseType, displayedItems, currentIndex, expanded, isFirstComposition))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                    )
                }
            }
        }
    }
}
