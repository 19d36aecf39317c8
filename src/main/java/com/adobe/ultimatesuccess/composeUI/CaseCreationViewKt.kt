/*
 * Builds the Compose form for opening a support case against one product entitlement and sends it
 * through CaseCreationViewModel. CaseCreationView keeps every field value, selection id,
 * open/closed dropdown flag and error message as remembered state. It starts a product-details
 * load for known product codes and draws the form from small private building blocks: label, text
 * field, inline dropdown, removable row and button. Typing or choosing a value clears that field's
 * error. Submit checks every field and writes the errors; only when all checks pass does it send a
 * request with or without product metadata, depending on whether product details arrived. A
 * non-empty case id posted by the view model then brings up the success alert.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.CaseCreationRequestModel
import com.adobe.ultimatesuccess.model.CaseCreationWithoutMetaDataModel
import com.adobe.ultimatesuccess.model.Entitlement
import com.adobe.ultimatesuccess.model.ProductMetaData
import com.adobe.ultimatesuccess.utils.Constant
import com.adobe.ultimatesuccess.viewmodel.CaseCreationViewModel

/**
 * Reads the flag that decides whether the success alert is composed after the form in
 * CaseCreationView.
 */
private fun readShowSuccessAlert(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing true here makes the next recomposition of CaseCreationView compose the success alert.
 * The only caller is the effect keyed on the created case id.
 */
private fun writeShowSuccessAlert(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Draws the screen heading. When Constant.getProductBasedOnCode finds a name for the entitlement's
 * product code, it also draws a "Product: <name>" line. A null lookup drops only that line, so an
 * unknown code still gets the heading and the 30 dp gap before the form.
 */
@Composable
fun CaseTopView(productEntitlements: Entitlement) {
    Text(
        stringResource(id = R.string.case_title_txt), color = colorResource(id = R.color.black), fontSize = 28.sp, fontFamily = FontFamily(
            Font(R.font.adobe_clean_bold)))
    // Nullable lookup result; the let below is the only place it is used, so null simply skips the
    // product line.
    val productCode = Constant.getProductBasedOnCode(productEntitlements.productCode)
    productCode?.let {
        Text(text = "Product: ${it}", color = colorResource(id = R.color.black), fontSize = 18.sp, fontFamily = FontFamily(
            Font(R.font.adobe_clean_regular)
        )
        )
    }
    Spacer(modifier = Modifier.height(30.dp))
}

/**
 * Shows one red error line under a form field. A null or empty message renders nothing, so
 * CaseCreationView hides an error by writing "" into its state, while the call itself stays in
 * place.
 */
@Composable
fun ValidationErrorMessage(errorMessage: String?){
    if (!errorMessage.isNullOrEmpty()) {
        Row(
            modifier = Modifier
                .padding(horizontal = 5.dp, vertical = 5.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ){
            Text(text = errorMessage, fontFamily = FontFamily(Font(R.font.adobe_clean_regular)), fontSize = 16.sp, color = colorResource(
                R.color.color_red_error
            )
            )
        }
    }
}

/**
 * Empty input is rejected before the pattern runs. Anything else must match Patterns.EMAIL_ADDRESS
 * as a whole, because matches() is used rather than find(), so extra text around an address makes
 * it fail. The same check serves the contact email on submit and each watcher address.
 */
private fun isValidEmail(email: String): Boolean =
    if (TextUtils.isEmpty(email)) false else Patterns.EMAIL_ADDRESS.matcher(email).matches()

/**
 * Each write helper assigns one MutableState<String>. Called from event lambdas, it changes the
 * state, and Compose recomposes every reader of that state, such as the field showing the value or
 * the ValidationErrorMessage showing the error.
 */
private fun writeServerBuildError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePriorityCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeConsoleBuildError(state: MutableState<String>, value: String) {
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

private fun writePriority(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeImpactCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeTimezone(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProductVersionError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeWatcherError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePriorityError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePhoneError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writePhone(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeWatcherEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeDescriptionError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProjectError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeTitleError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeImpactError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeInstanceUrlError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCaseCreationField246(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeImpact(state: MutableState<String>, value: String) {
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

private fun writeProductOfferingError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeDescription(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeEmailError(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeInstanceUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeTimezoneCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeEnvironmentError(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Priority labels in order of their code: a pick stores its index plus one, so "P1 - Critical"
 * sends 1 and "P4 - Minor" sends 4. Reordering this list changes the codes sent with a case.
 */
private val casePriorities = listOf("P1 - Critical", "P2 - Urgent", "P3 - Important", "P4 - Minor")
/**
 * Same index-plus-one rule as the priorities: "High" sends 1, "Medium" 2 and "Low" 3.
 */
private val caseImpacts = listOf("High", "Medium", "Low")
/**
 * Pairs of (code sent with the case, label shown in the dropdown). A pick stores the label for
 * display and the code as a string, which Submit turns back into an Int with toInt(). Index 2, the
 * GMT entry, is the form's default.
 */
private val caseTimezones = listOf(
    4 to "(GMT-08:00) Pacific Time",
    35 to "(GMT-05:00) Eastern Time",
    85 to "(GMT) Greenwich Mean Time",
    110 to "(GMT+01:00) Central European Time",
    190 to "(GMT+05:30) India Standard Time",
    235 to "(GMT+09:00) Tokyo"
)
/**
 * Twenty-four hourly labels, "00:00" to "23:00", zero-padded by %02d (9 becomes "09:00"). Both the
 * start and end working-hour dropdowns use this list, and their defaults "09:00" and "17:00" are
 * values from it.
 */
private val caseWorkingHours = (0..23).map { String.format("%02d:00", it) }

/**
 * Step 2 of a new case: the form for the chosen entitlement. Products with a metadata catalogue
 * also get their product details dropdowns; submit creates the case, uploads the chosen
 * attachments and then shows the success dialog with the new case id.
 */
@Composable
fun CaseCreationView(productEntitlements: Entitlement, navController: NavHostController) {
    val context = LocalContext.current
    // Session values come from the private "credentials" preferences. The stored email prefills
    // the contact field, and the token, org and id are read again both for the details load and on
    // submit.
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // viewModel() scopes the model to the current ViewModelStoreOwner, so it and its attachment
    // list outlive recomposition. The LiveData below are observed as Compose state, so the screen
    // redraws whenever the model posts a value.
    val model: CaseCreationViewModel = viewModel()
    val productDetails = model.supportProductDetails.observeAsState()
    val isLoading = model.isLoading.observeAsState()
    val createdCaseId = model.caseCreationDetails.observeAsState()
    // Starts as an empty array until the model posts its list, so the attachment rows loop draws
    // nothing at first.
    val imageUriList = model.imageUriList.observeAsState(arrayOf<Uri>())
    // Field state uses remember, not rememberSaveable, so values survive recomposition but are
    // rebuilt with their defaults if the composition is recreated.
    val showSuccessAlert = remember { mutableStateOf(false) }

    val title = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // Prefilled from the stored "email" entry, or "" when there is none. It is still checked with
    // isValidEmail on submit like any typed value.
    val email = remember { mutableStateOf(sharedPreferences.getString("email", "")!!) }
    val phone = remember { mutableStateOf("") }
    val instanceUrl = remember { mutableStateOf("") }
    val watcherEmail = remember { mutableStateOf("") }
    val watchers = remember { mutableStateOf(listOf<String>()) }
    // Each choice keeps a display label and a separate code. Validation and the request use the
    // code; the label is only what the dropdown shows.
    val priority = remember { mutableStateOf("") }
    val priorityCode = remember { mutableStateOf("") }
    val impact = remember { mutableStateOf("") }
    val impactCode = remember { mutableStateOf("") }
    // Defaults to the GMT entry, so timezoneCode always holds a code from caseTimezones. That is
    // why the timezone needs no validation and its toInt() on submit always gets a number.
    val timezone = remember { mutableStateOf(caseTimezones[2].second) }
    val timezoneCode = remember { mutableStateOf(caseTimezones[2].first.toString()) }
    val selectedStartTime = remember { mutableStateOf("09:00") }
    val selectedEndTime = remember { mutableStateOf("17:00") }

    // For each product-details dropdown, the label is shown and the id goes into ProductMetaData.
    // An id stays "" for any list the catalogue leaves empty, because no item of that list can be
    // picked.
    val selectedProductOffering = remember { mutableStateOf("") }
    val selectedProductOfferingId = remember { mutableStateOf("") }
    val selectedProductVersion = remember { mutableStateOf("") }
    val selectedProductVersionId = remember { mutableStateOf("") }
    val selectedEnvironment = remember { mutableStateOf("") }
    val selectedEnvironmentId = remember { mutableStateOf("") }
    val selectedProject = remember { mutableStateOf("") }
    val selectedProjectId = remember { mutableStateOf("") }
    val selectedServerBuild = remember { mutableStateOf("") }
    val selectedServerBuildId = remember { mutableStateOf("") }
    val selectedConsoleBuild = remember { mutableStateOf("") }
    val selectedConsoleBuildId = remember { mutableStateOf("") }

    // One open/closed flag per dropdown. CaseFormDropdown toggles it on a tap of its header, and
    // each item handler sets it back to false after a pick.
    val priorityExpanded = remember { mutableStateOf(false) }
    val impactExpanded = remember { mutableStateOf(false) }
    val timezoneExpanded = remember { mutableStateOf(false) }
    val startTimeExpanded = remember { mutableStateOf(false) }
    val endTimeExpanded = remember { mutableStateOf(false) }
    val productOfferingExpanded = remember { mutableStateOf(false) }
    val productVersionExpanded = remember { mutableStateOf(false) }
    val environmentExpanded = remember { mutableStateOf(false) }
    val projectExpanded = remember { mutableStateOf(false) }
    val serverBuildExpanded = remember { mutableStateOf(false) }
    val consoleBuildExpanded = remember { mutableStateOf(false) }

    // An empty string means no error; ValidationErrorMessage draws nothing for it. Submit fills
    // these and field edits clear them.
    val titleError = remember { mutableStateOf("") }
    val descriptionError = remember { mutableStateOf("") }
    val priorityError = remember { mutableStateOf("") }
    val impactError = remember { mutableStateOf("") }
    val emailError = remember { mutableStateOf("") }
    val phoneError = remember { mutableStateOf("") }
    val instanceUrlError = remember { mutableStateOf("") }
    val watcherError = remember { mutableStateOf("") }
    val productOfferingError = remember { mutableStateOf("") }
    val productVersionError = remember { mutableStateOf("") }
    val environmentError = remember { mutableStateOf("") }
    val projectError = remember { mutableStateOf("") }
    val serverBuildError = remember { mutableStateOf("") }
    val consoleBuildError = remember { mutableStateOf("") }

    // GetMultipleContents returns a possibly empty list of content URIs. Each URI is handed to the
    // model one at a time, so picking three files adds three entries and cancelling adds none.
    val attachmentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        for (uri in uris) {
            model.updateImageUriList(uri)
        }
    }

    // The product details catalogue is named after the product code; products without one have
    // no details dropdowns.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, not on each
        // recomposition. A code missing from the when starts no load, and then the details
        // sections appear only if the model's details state already holds a value.
        val token = sharedPreferences.getString("accessToken", "")!!
        val orgId = sharedPreferences.getString("owner_org", "")!!
        val adobeId = sharedPreferences.getString("adobeId", "")!!
        when (productEntitlements.productCode) {
            "dx_aem_ams_support" -> model.getAemAmsSupportProductData(token, orgId, adobeId)
            "dx_aem_onprem" -> model.getAemOnPremSupportProductData(token, orgId, adobeId)
            "dx_scene_7_support" -> model.getScene7SupportProductData(token, orgId, adobeId)
            "dx_campaign_support" -> model.getCampaignSupportProductData(token, orgId, adobeId)
            "dx_campaign_onprem" -> model.getCampaignOnPremSupportProductData(token, orgId, adobeId)
            "dx_brand_portal_support" -> model.getBrandPortalSupportProductData(token, orgId, adobeId)
        }
    }
    // Keyed on the case id, so it reruns whenever the model posts a new id. Null or "" means no
    // case yet and leaves the alert hidden.
    LaunchedEffect(createdCaseId.value) {
        if (!createdCaseId.value.isNullOrEmpty()) {
            writeShowSuccessAlert(showSuccessAlert, true)
        }
    }

    // Read on each recomposition. The details sections and the Submit lambda both use this
    // snapshot, so while it is null the form neither shows nor requires any product details, and
    // Submit takes the no-metadata request.
    val metaData = productDetails.value
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.products_bg_color))
            .verticalScroll(rememberScrollState())
    ) {
        CaseCreationHeaderView(navController)
        Column(modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp)) {
            CaseTopView(productEntitlements)

            // Every text field handler stores the new text and clears that field's error, so a
            // message shown after Submit disappears as soon as the user edits that field.
            CaseFormLabel("Case Title")
            CaseFormTextField(title.value, "Enter a title") {
                writeTitle(title, it)
                writeTitleError(titleError, "")
            }
            ValidationErrorMessage(titleError.value)

            CaseFormLabel(stringResource(id = R.string.case_description_txt))
            CaseFormTextField(description.value, "Describe the issue", singleLine = false) {
                writeDescription(description, it)
                writeDescriptionError(descriptionError, "")
            }
            ValidationErrorMessage(descriptionError.value)

            CaseFormLabel(stringResource(id = R.string.priority_txt))
            // Item i stores its label and code i+1, clears the priority error and closes the list.
            // For example, index 1, "P2 - Urgent", stores "2".
            CaseFormDropdown(priority.value, priorityExpanded, { contentDescription = "Select a Priority from dropdown list" }) {
                casePriorities.forEachIndexed { index, item ->
                    CaseFormDropdownItem(item, {
                        writePriority(priority, item)
                        writePriorityCode(priorityCode, (index + 1).toString())
                        writePriorityError(priorityError, "")
                        priorityExpanded.value = false
                    })
                }
            }
            ValidationErrorMessage(priorityError.value)

            CaseFormLabel(stringResource(id = R.string.business_imp_txt))
            // Same pattern as priority: "Medium" at index 1 stores impact code "2".
            CaseFormDropdown(impact.value, impactExpanded, { contentDescription = "Select a Business Impact from dropdown list" }) {
                caseImpacts.forEachIndexed { index, item ->
                    CaseFormDropdownItem(item, {
                        writeImpact(impact, item)
                        writeImpactCode(impactCode, (index + 1).toString())
                        writeImpactError(impactError, "")
                        impactExpanded.value = false
                    })
                }
            }
            ValidationErrorMessage(impactError.value)

            // Each details section is drawn only when its list is non-empty, and Submit requires a
            // pick only for those same lists. The two conditions must change together, or a hidden
            // field could block submission.
            if (metaData != null) {
                if (metaData.component.isNotEmpty()) {
                    CaseFormLabel(stringResource(id = R.string.product_offering_txt))
                    CaseFormDropdown(selectedProductOffering.value, productOfferingExpanded, { ProductOfferingDescription(this) }) {
                        for (item in metaData.component) {
                            // The action built here from the item and the section's label, id and
                            // open states runs first on a tap; the section's error is cleared
                            // right after it.
                            val select = ProductOfferingSelectAction(item, selectedProductOffering, selectedProductOfferingId, productOfferingExpanded)
                            CaseFormDropdownRow({ select(); writeProductOfferingError(productOfferingError, "") }) { ProductOfferingTextLambda(item)() }
                        }
                    }
                    ValidationErrorMessage(productOfferingError.value)
                }
                if (metaData.version.isNotEmpty()) {
                    CaseFormLabel(stringResource(id = R.string.product_ver_txt))
                    CaseFormDropdown(selectedProductVersion.value, productVersionExpanded, ProductVersionDropdownDescription) {
                        for (item in metaData.version) {
                            val select = ProductVersionItemClick(item, selectedProductVersion, selectedProductVersionId, productVersionExpanded)
                            CaseFormDropdownRow({ select(); writeProductVersionError(productVersionError, "") }) { ProductVersionItemContent(item)() }
                        }
                    }
                    ValidationErrorMessage(productVersionError.value)
                }
                if (metaData.environment.isNotEmpty()) {
                    CaseFormLabel(stringResource(id = R.string.environment_txt))
                    CaseFormDropdown(selectedEnvironment.value, environmentExpanded, EnvironmentDropdownDescription) {
                        for (item in metaData.environment) {
                            val select = EnvironmentItemClick(item, selectedEnvironment, selectedEnvironmentId, environmentExpanded)
                            CaseFormDropdownRow({ select(); writeEnvironmentError(environmentError, "") }) { EnvironmentItemContent(item)() }
                        }
                    }
                    ValidationErrorMessage(environmentError.value)
                }
                if (metaData.project.isNotEmpty()) {
                    CaseFormLabel(stringResource(id = R.string.project_txt))
                    CaseFormDropdown(selectedProject.value, projectExpanded, ProjectDropdownDescription) {
                        for (item in metaData.project) {
                            val select = ProjectItemClick(item, selectedProject, selectedProjectId, projectExpanded)
                            CaseFormDropdownRow({ select(); writeProjectError(projectError, "") }) { ProjectItemContent(item)() }
                        }
                    }
                    ValidationErrorMessage(projectError.value)
                }
                if (metaData.serverBuild.isNotEmpty()) {
                    CaseFormLabel(stringResource(id = R.string.server_build_txt))
                    CaseFormDropdown(selectedServerBuild.value, serverBuildExpanded, ServerBuildDropdownDescription) {
                        for (item in metaData.serverBuild) {
                            val select = ServerBuildItemClick(item, selectedServerBuild, selectedServerBuildId, serverBuildExpanded)
                            CaseFormDropdownRow({ select(); writeServerBuildError(serverBuildError, "") }) { ServerBuildItemContent(item)() }
                        }
                    }
                    ValidationErrorMessage(serverBuildError.value)
                }
                if (metaData.consoleBuild.isNotEmpty()) {
                    CaseFormLabel(stringResource(id = R.string.console_build_txt))
                    CaseFormDropdown(selectedConsoleBuild.value, consoleBuildExpanded, ConsoleBuildDropdownDescription) {
                        for (item in metaData.consoleBuild) {
                            val select = ConsoleBuildSelectAction(item, selectedConsoleBuild, selectedConsoleBuildId, consoleBuildExpanded)
                            CaseFormDropdownRow({ select(); writeConsoleBuildError(consoleBuildError, "") }) { ConsoleBuildTextLambda(item)() }
                        }
                    }
                    ValidationErrorMessage(consoleBuildError.value)
                }
                // instanceUrl in the catalogue is a flag, not a list. When it is false the field
                // is hidden and its value stays "", and that empty value still goes into the
                // metadata request.
                if (metaData.instanceUrl) {
                    CaseFormLabel(stringResource(id = R.string.instance_url_txt))
                    CaseFormTextField(instanceUrl.value, "https://") {
                        writeInstanceUrl(instanceUrl, it)
                        writeInstanceUrlError(instanceUrlError, "")
                    }
                    ValidationErrorMessage(instanceUrlError.value)
                }
            }

            // The contact email and phone are always required; a blank phone or an email failing
            // isValidEmail blocks submit.
            CaseFormLabel(stringResource(id = R.string.contact_case_txt))
            CaseFormTextField(email.value, stringResource(id = R.string.email_txt)) {
                writeEmail(email, it)
                writeEmailError(emailError, "")
            }
            ValidationErrorMessage(emailError.value)
            CaseFormLabel(stringResource(id = R.string.phone_number_txt))
            CaseFormTextField(phone.value, "Enter phone number") {
                writePhone(phone, it)
                writePhoneError(phoneError, "")
            }
            ValidationErrorMessage(phoneError.value)

            // Start, end and timezone share one label. Start and end accept any value of
            // caseWorkingHours, and no error state exists for them because each always has a
            // default.
            CaseFormLabel(stringResource(id = R.string.working_hours_txt))
            CaseFormDropdown(selectedStartTime.value, startTimeExpanded, StartTimeDescription) {
                for (item in caseWorkingHours) {
                    CaseFormDropdownRow(StartTimeSelected(item, selectedStartTime, startTimeExpanded)) { StartTimeLabel(item)() }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            CaseFormDropdown(selectedEndTime.value, endTimeExpanded, EndTimeDescription) {
                for (item in caseWorkingHours) {
                    CaseFormDropdownRow(EndTimeSelected(item, selectedEndTime, endTimeExpanded)) { EndTimeLabel(item)() }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            CaseFormDropdown(timezone.value, timezoneExpanded, { contentDescription = "Select a Time Zone from dropdown list" }) {
                for ((code, name) in caseTimezones) {
                    CaseFormDropdownItem(name, {
                        // Stores the label for display and the numeric code as a string, e.g. the
                        // Tokyo entry stores "235".
                        writeTimezone(timezone, name)
                        writeTimezoneCode(timezoneCode, code.toString())
                        timezoneExpanded.value = false
                    })
                }
            }

            CaseFormLabel(stringResource(id = R.string.watcher_boxt_txt))
            Text(
                text = stringResource(id = R.string.watcher_content_txt),
                color = colorResource(id = R.color.text_color),
                fontSize = 14.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )
            // The order of checks decides the message. With 10 watchers, any entry, even an
            // invalid one, gets "Limit Reached". A duplicate is reported before validity. Only a
            // valid new address is appended, and the input is then emptied. Example: an empty
            // input with 2 watchers is not in the list, fails isValidEmail and gets "Invalid
            // Email".
            val addWatcher = {
                if (watchers.value.size >= 10) {
                    writeWatcherError(watcherError, "Limit Reached")
                } else if (watchers.value.contains(watcherEmail.value)) {
                    writeWatcherError(watcherError, "Duplicate Email")
                } else if (isValidEmail(watcherEmail.value)) {
                    watchers.value = watchers.value + watcherEmail.value
                    writeWatcherEmail(watcherEmail, "")
                } else {
                    writeWatcherError(watcherError, "Invalid Email")
                }
            }
            Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(modifier = Modifier.weight(1f)) {
                    // Pressing Done on the keyboard runs the same addWatcher as the Add button;
                    // typing clears the watcher error.
                    CaseFormTextField(
                        watcherEmail.value, "Enter email address",
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { addWatcher() })
                    ) {
                        writeWatcherEmail(watcherEmail, it)
                        writeWatcherError(watcherError, "")
                    }
                }
                CaseFormButton("Add", outlined = true, modifier = Modifier.padding(start = 12.dp), onClick = addWatcher)
            }
            ValidationErrorMessage(watcherError.value)
            // Each row removes its watcher by value. addWatcher keeps the list free of duplicates,
            // so exactly one entry goes.
            for (watcher in watchers.value) {
                CaseFormRemovableRow(watcher, "Remove watcher") { watchers.value = watchers.value - watcher }
            }

            Row(modifier = Modifier.padding(top = 20.dp)) {
                CaseFormButton("Add Attachment", outlined = true) { attachmentPicker.launch("*/*") }
            }
            for (uri in imageUriList.value) {
                // Each row is labelled with the URI's last path segment, or the whole URI when it
                // has none. Removal is handed to the model through RemoveImageAction.
                CaseFormRemovableRow(uri.lastPathSegment ?: uri.toString(), "Remove attachment", RemoveImageAction(model, uri))
            }

            // isLoading is nullable observed state; only an explicit true shows the spinner, so
            // null or false hide it.
            if (isLoading.value == true) {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 20.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator()
                }
            }
            CaseFormButton("Submit", modifier = Modifier.padding(top = 24.dp).fillMaxWidth()) {
                // Every check runs with no early exit, so all failing fields show their messages
                // at once. isValid only records whether any check failed.
                var isValid = true
                if (title.value.isBlank()) {
                    writeTitleError(titleError, "Please enter a case title"); isValid = false
                }
                if (description.value.isBlank()) {
                    writeDescriptionError(descriptionError, "Please enter a description"); isValid = false
                }
                // priorityCode and impactCode stay "" until a choice is made. The toInt() calls
                // below are therefore reached only with "1" to "4" and "1" to "3".
                if (priorityCode.value.isEmpty()) {
                    writePriorityError(priorityError, "Please select a priority"); isValid = false
                }
                if (impactCode.value.isEmpty()) {
                    writeImpactError(impactError, "Please select a business impact"); isValid = false
                }
                if (!isValidEmail(email.value)) {
                    writeEmailError(emailError, "Please enter a valid email address"); isValid = false
                }
                if (phone.value.isBlank()) {
                    writePhoneError(phoneError, "Please enter a phone number"); isValid = false
                }
                // These checks mirror the drawing conditions above: a pick is demanded only for
                // lists the catalogue filled, and the instance URL only when its flag is set.
                if (metaData != null) {
                    if (metaData.component.isNotEmpty() && selectedProductOfferingId.value.isEmpty()) {
                        writeProductOfferingError(productOfferingError, "Please select a product offering"); isValid = false
                    }
                    if (metaData.version.isNotEmpty() && selectedProductVersionId.value.isEmpty()) {
                        writeProductVersionError(productVersionError, "Please select a product version"); isValid = false
                    }
                    if (metaData.environment.isNotEmpty() && selectedEnvironmentId.value.isEmpty()) {
                        writeEnvironmentError(environmentError, "Please select an environment"); isValid = false
                    }
                    if (metaData.project.isNotEmpty() && selectedProjectId.value.isEmpty()) {
                        writeProjectError(projectError, "Please select a project"); isValid = false
                    }
                    if (metaData.serverBuild.isNotEmpty() && selectedServerBuildId.value.isEmpty()) {
                        writeServerBuildError(serverBuildError, "Please select a server build"); isValid = false
                    }
                    if (metaData.consoleBuild.isNotEmpty() && selectedConsoleBuildId.value.isEmpty()) {
                        writeConsoleBuildError(consoleBuildError, "Please select a console build"); isValid = false
                    }
                    if (metaData.instanceUrl && instanceUrl.value.isBlank()) {
                        writeInstanceUrlError(instanceUrlError, "Please enter the instance URL"); isValid = false
                    }
                }
                if (isValid) {
                    // The analytics action is sent only when the stored "enableAnalytics" flag is
                    // true; a missing entry counts as false.
                    if (sharedPreferences.getBoolean("enableAnalytics", false)) {
                        MobileCore.trackAction("Create Case", hashMapOf("screenName" to "Case Creation Page"))
                    }
                    val token = sharedPreferences.getString("accessToken", "")!!
                    val orgId = sharedPreferences.getString("owner_org", "")!!
                    val adobeId = sharedPreferences.getString("adobeId", "")!!
                    val language = sharedPreferences.getString("language", "")!!
                    // The loader is switched on before the request so the spinner shows while the
                    // model works. This screen never sets it back to false.
                    model.updateLoaderState(true)
                    if (metaData != null) {
                        // With details, the request also carries the instance URL and a
                        // ProductMetaData of the selected ids, passed in the order console build,
                        // environment, offering, version, server build, project.
                        model.getCaseCreationProductMetaData(
                            context, token, CaseCreationRequestModel(
                                title.value, adobeId, orgId, description.value, priorityCode.value.toInt(), language,
                                productEntitlements.productCode, CASE_CHANNEL_MOBILE, CASE_TYPE_SUPPORT, impactCode.value.toInt(),
                                email.value, watchers.value.toTypedArray(), instanceUrl.value, phone.value, timezoneCode.value.toInt(),
                                selectedStartTime.value, selectedEndTime.value, productEntitlements.licenseId,
                                ProductMetaData(
                                    selectedConsoleBuildId.value, selectedEnvironmentId.value, selectedProductOfferingId.value,
                                    selectedProductVersionId.value, selectedServerBuildId.value, selectedProjectId.value
                                )
                            )
                        )
                    } else {
                        // Without details, the request has no instance URL and no metadata. The
                        // other arguments are the same values in the same order as above.
                        model.getCaseCreationWithoutProductMetaData(
                            context, token, CaseCreationWithoutMetaDataModel(
                                title.value, adobeId, orgId, description.value, priorityCode.value.toInt(), language,
                                productEntitlements.productCode, CASE_CHANNEL_MOBILE, CASE_TYPE_SUPPORT, impactCode.value.toInt(),
                                email.value, watchers.value.toTypedArray(), phone.value, timezoneCode.value.toInt(),
                                selectedStartTime.value, selectedEndTime.value, productEntitlements.licenseId
                            )
                        )
                    }
                }
            }
        }
    }
    // Composed after the scrolling column while the flag is true. The !! is reached only after the
    // effect above saw a non-empty id.
    if (readShowSuccessAlert(showSuccessAlert)) {
        ShowSuccessAlertMessge(navController, createdCaseId.value!!)
    }
}

/** Channel and type codes the app files its cases under. */
private const val CASE_CHANNEL_MOBILE = 3
private const val CASE_TYPE_SUPPORT = 1

/**
 * Bold 16 sp heading above each field, with 20 dp of space above it to keep sections apart.
 */
@Composable
private fun CaseFormLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
        color = colorResource(id = R.color.black),
        fontSize = 16.sp,
        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
    )
}

/**
 * White TextField with a 1 dp light-gray rounded border. The indicator colours are transparent, so
 * the border is the only outline. Multi-line fields get at least 4 lines and single-line ones 1.
 * keyboardOptions and keyboardActions pass straight through, which is how the watcher field hooks
 * its Done key.
 */
@Composable
private fun CaseFormTextField(
    value: String,
    placeholder: String,
    singleLine: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onValueChange: (String) -> Unit
) {
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().border(1.dp, colorResource(id = R.color.light_gray), RoundedCornerShape(5.dp)),
        placeholder = { Text(text = placeholder) },
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 4,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.White,
            unfocusedContainerColor = Color.White,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

/** A field that opens its choices below itself; a choice closes it again. */
@Composable
private fun CaseFormDropdown(
    selected: String,
    expanded: MutableState<Boolean>,
    description: SemanticsPropertyReceiver.() -> Unit,
    items: @Composable () -> Unit
) {
    // Tapping the header row toggles the caller's flag. semantics applies the caller's lambda, so
    // each dropdown sets its own content description.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(5.dp))
            .border(1.dp, colorResource(id = R.color.light_gray), RoundedCornerShape(5.dp))
            .clickable { expanded.value = !expanded.value }
            .semantics(properties = description)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An empty selection shows the placeholder "Select".
        Text(
            text = selected.ifEmpty { "Select" },
            color = Color.Black,
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
        )
        // The chevron is rotated 90 degrees and has no content description, since the row's
        // semantics already describe the control.
        Image(
            painter = painterResource(id = R.drawable.cheveron),
            contentDescription = null,
            modifier = Modifier.width(15.dp).height(15.dp).rotate(90f)
        )
    }
    // The items are laid out inline in a column below the header rather than in a popup, so
    // opening a list pushes the rest of the form down.
    if (expanded.value) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .border(1.dp, colorResource(id = R.color.light_gray), RoundedCornerShape(5.dp))
        ) {
            items()
        }
    }
}

/**
 * One tappable full-width row. Padding comes after clickable, so the whole padded area responds to
 * taps.
 */
@Composable
private fun CaseFormDropdownRow(onClick: () -> Unit, content: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp)) {
        content()
    }
}

/**
 * Text row used for the priority, impact and timezone lists.
 */
@Composable
private fun CaseFormDropdownItem(text: String, onClick: () -> Unit) {
    CaseFormDropdownRow(onClick) {
        Text(
            text = text,
            color = colorResource(id = R.color.text_color),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
        )
    }
}

@Composable
private fun CaseFormRemovableRow(text: String, removeDescription: String, onRemove: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text, fontSize = 16.sp, fontFamily = FontFamily(Font(R.font.adobe_clean_regular)))
        Text(
            text = "X",
            modifier = Modifier.clickable(onClick = onRemove).semantics { contentDescription = "$removeDescription $text" }.padding(8.dp),
            fontSize = 16.sp
        )
    }
}

/**
 * Clipping with a 500 dp radius gives a pill shape at any button size, because the corner radius
 * is clamped to half the smaller side. clip comes before clickable, so the ripple stays inside the
 * shape. outlined draws a black border with dark text; otherwise the button has a blue fill with
 * white text.
 */
@Composable
private fun CaseFormButton(text: String, modifier: Modifier = Modifier, outlined: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(500.dp))
            .then(
                if (outlined) Modifier.border(1.dp, Color.Black, RoundedCornerShape(500.dp))
                else Modifier.background(colorResource(id = R.color.switch_blue), RoundedCornerShape(500.dp))
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = text,
            color = if (outlined) colorResource(id = R.color.color_light_black) else Color.White,
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )
    }
}
