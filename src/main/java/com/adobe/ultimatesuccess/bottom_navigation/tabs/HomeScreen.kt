/*
 * Builds the Compose home tab and the helpers it draws. HomeScreen reads the "credentials" shared
 * preferences, starts the team-member and product-status fetches once through ContactViewModel and
 * StatusViewModel, and rebuilds a LazyColumn of sections each time their LiveData post a value. A
 * non-empty selectedVideoUrl replaces the whole tab with a full-screen player until its close
 * callback clears the URL. getfinalProductsList turns the status model into display rows. The org,
 * card, contact and button sections read the same preferences for the analytics flag, and the org
 * switch link clears them and restarts MainActivity.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.Activities.ExperienceLeagueActivity
import com.adobe.ultimatesuccess.MainActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.navigation.NavItem
import com.adobe.ultimatesuccess.composeUI.FeedbackActivity
import com.adobe.ultimatesuccess.composeUI.FullScreenExoPlayer
import com.adobe.ultimatesuccess.composeUI.HeaderView
import com.adobe.ultimatesuccess.model.AdobeMembersModel
import com.adobe.ultimatesuccess.model.AdobeProductsStatusModel
import com.adobe.ultimatesuccess.model.Incident
import com.adobe.ultimatesuccess.model.ProductStatusDispalyItemModel
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.viewmodel.ContactViewModel
import com.adobe.ultimatesuccess.viewmodel.HomeViewModel
import com.adobe.ultimatesuccess.viewmodel.StatusViewModel
import kotlin.jvm.internal.Ref

// Org whose account team is asked for outside production (Home and Contact)
const val MEMBERS_API_TEST_ORG_ID = "1358406C534BC94D0A490D4D"

/**
 * Draws the home tab from two view models: the passed ContactViewModel supplies the account team
 * and its loading flag, and a StatusViewModel taken from the composition supplies product status
 * and its own loading flag. Each observeAsState below turns a LiveData into Compose state, so a
 * value posted by either fetch recomposes this function and rebuilds every list item from the
 * current data.
 */
@Composable
fun HomeScreen(navHostController: NavHostController, viewModel: ContactViewModel) {
    val statusVM = viewModel<StatusViewModel>()
    val adobeMembers = viewModel.adobeMembersList.observeAsState()
    val adobeMembersLoader = viewModel.isLoading.observeAsState()
    val adobeProdutsList = statusVM.adobeProductsStatusList.observeAsState()
    val loader = statusVM.isLoading.observeAsState()

    val context = LocalContext.current
    // The same "credentials" file is read by OrgSwitchView, CardListView and the button sections,
    // and OrgSwitchView blanks it on sign-out.
    val sharedPreference =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // With the empty-string default, getString returns "" for a missing key, so the !! does not
    // throw then and ownerOrg becomes "". A stored "ORG1@domain" gives "ORG1".
    val ownerOrg = getOrganiztionIDFromString(sharedPreference.getString("owner_org", "")!!)

    // Nothing in this file sets this to false, so it stays true unless changed here, and the
    // inner-circle section below is composed only when it is false.
    val disableInnerCircle = remember { mutableStateOf(true) }

    // Define a state to track the selected video URL
    val selectedVideoUrl = remember { mutableStateOf<String?>("") }


    // Keyed on Unit, so this runs once each time HomeScreen enters the composition, not on every
    // recomposition. The null checks skip a fetch when the view model already holds data, so
    // coming back to the tab reuses the loaded members and statuses. Each loader flag is set
    // before its fetch so the matching spinner appears at once. Outside production, the member
    // fetch asks for MEMBERS_API_TEST_ORG_ID instead of the signed-in org.
    LaunchedEffect(key1 = Unit) {
        if (adobeMembers.value == null) {
            viewModel.updateLoaderState(true)
            viewModel.fetchAdobeMembers(
                Config.SNAP_API_ACCESS_TOKEN,
                if (Config.IS_PRODUCTION) ownerOrg else MEMBERS_API_TEST_ORG_ID
            )
        }

        if (adobeProdutsList.value == null) {
            statusVM.updateLoaderState(true)
            // The status request takes the bare org ID and the fixed "IMS" argument; its result
            // arrives later through adobeProductsStatusList.
            statusVM.getProductStatusAccessToken(ownerOrg, "IMS")
        }
    }

    // Show the full-screen video player when a video is selected
    if (!selectedVideoUrl.value.isNullOrEmpty()) {
        // onClose sets the URL to null, and isNullOrEmpty treats null the same as the initial "",
        // so the regular content comes back after the player closes.
        FullScreenExoPlayer(selectedVideoUrl.value!!, onClose = {
            selectedVideoUrl.value = null
        })
    } else {
        // Show the regular content when no video is playing
        Column(modifier = Modifier.fillMaxSize()) {
            // The header sits outside the LazyColumn, so it stays fixed while the sections below
            // it scroll.
            HeaderView(navHostController)

            LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // A missing or null first name falls back to "", so the greeting still
                        // renders.
                        ProfileNameView(sharedPreference.getString("first_name", "") ?: "")

                        Spacer(modifier = Modifier.height(16.dp))

                        OrgSwitchView()

                        Spacer(modifier = Modifier.height(16.dp))

                        CardListView(navHostController, viewModel)

                        // This spinner follows only the member fetch. The product fetch has its
                        // own spinner further down.
                        if (adobeMembersLoader.value == true) {
                            CircularProgressIndicator()
                        }
                    }
                }

                item {
                    // The section receives the state holder itself, so a thumbnail tap can write
                    // the URL that the check above reads.
                    OnboardingVideosSection(selectedVideoUrl)
                }

                // The team list is rebuilt on every recomposition while members are loaded. A role
                // is kept only when both its name and its email are non-null, not the literal text
                // "NULL" and not empty. For example, tam = "Jo Li" with tamEmail = "NULL" adds
                // nothing. Each member can add at most two entries, the TAM entry first and then
                // the SSM entry.
                if (adobeMembers.value != null) {
                    // Technical account managers and support service managers with their titles
                    val teamMembersList = ArrayList<AdobeTeamMembersListModel>()
                    for (member in adobeMembers.value!!) {
                        if (member.tam != null && member.tam != "NULL" && member.tam!!.isNotEmpty() && member.tamEmail != null && member.tamEmail != "NULL" && member.tamEmail!!.isNotEmpty()) {
                            teamMembersList.add(
                                AdobeTeamMembersListModel(
                                    member.tam!!,
                                    getInitials(member.tam!!),
                                    "TECHNICAL ACCOUNT MANAGER",
                                    "",
                                    member.tamEmail!!,
                                    "#29c5c1"
                                )
                            )
                        }

                        if (member.ssm != null && member.ssm != "NULL" && member.ssm!!.isNotEmpty() && member.ssmEmail != null && member.ssmEmail != "NULL" && member.ssmEmail!!.isNotEmpty()) {
                            teamMembersList.add(
                                AdobeTeamMembersListModel(
                                    member.ssm!!,
                                    getInitials(member.ssm!!),
                                    "SUPPORT SERVICE MANAGER",
                                    "",
                                    member.ssmEmail!!,
                                    "#0265DC"
                                )
                            )
                        }
                    }

                    // When members loaded but no role passed the filter, this item is an empty
                    // padded column with no subheading.
                    item {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            if (teamMembersList.isNotEmpty()) {
                                SubheadingText(stringResource(R.string.my_ultimate_team_txt), HomeScreenSubheadingSemantics)
                            }
                            for (teamMember in teamMembersList) {
                                // Destructuring takes the first and third constructor values, name
                                // and title. The initials, email and color are not used in this
                                // section.
                                val (name, _, title) = teamMember
                                Text(
                                    text = title,
                                    color = Color.Black,
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                                )
                                Text(
                                    text = name,
                                    color = Color.Black,
                                    fontSize = 18.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        }
                    }
                }

                // Composed even when members are still null; in that case only the heading is
                // shown, because ContactMyUltimateSuccessTeamSection skips the avatar row.
                item {
                    ContactMyUltimateSuccessTeamSection(adobeMembers.value)
                }

                item {
                    AllMembersBtn(navHostController, viewModel)
                }

                // The documentation section and the optional inner-circle card share one list
                // item.
                item {
                    ExperienceLeagueSection()

                    if (!disableInnerCircle.value) {
                        CircleEventSection(navHostController)
                    }
                }

                // Spinner for the product-status fetch, driven by StatusViewModel's isLoading.
                item {
                    if (loader.value == true) {
                        CircularProgressIndicator()
                    }
                }

                // The display rows are recomputed on each recomposition from the current status
                // model. Each row shows the product name over its availability text, which is
                // "Available" for closed or excluded products and the severity word for open
                // incidents.
                if (adobeProdutsList.value != null) {
                    val productsList: List<ProductStatusDispalyItemModel> =
                        getfinalProductsList(adobeProdutsList.value!!)
                    item {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            SubheadingText(stringResource(R.string.experience_products_title_txt), HomeScreenExperienceSemantics)
                            for (product in productsList) {
                                // The third component is the availability text and the fifth is
                                // the product name. The other components are ignored in this list.
                                val (_, _, availability, _, productName) = product
                                Text(
                                    text = productName,
                                    color = Color.Black,
                                    fontSize = 16.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                                )
                                Text(
                                    text = availability,
                                    color = Color.Black,
                                    fontSize = 14.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                            }
                        }
                    }
                }

                item {
                    // The feedback prompt is always the last item in the list.
                    FeedbackBottomSection()
                }
            }
        }
    }
}


/**
 * A bordered card whose "view all" text opens a fixed web page through an ACTION_VIEW intent,
 * which the system hands to an app that can handle the link. The context comes from the
 * composition, so the activity is started from the hosting screen.
 */
@Composable
fun CircleEventSection(navHostController: NavHostController) {
    val context = LocalContext.current
    Box(modifier = Modifier
        .fillMaxWidth()
        .border(border = BorderStroke(0.5.dp, Color.Gray), shape = MaterialTheme.shapes.small)
        .background(colorResource(id = R.color.products_bg_color))
        .padding(horizontal = 16.dp, vertical = 24.dp)
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = ImageVector.vectorResource(id = R.drawable.calendar_icon),
                    contentDescription = "Click to go to Inner Circle events",
                    tint = colorResource(id = R.color.color_red_error)
                )

                Spacer(modifier = Modifier.width(8.dp))

                Text(
                    text = stringResource(id = R.string.circle_events_txt),
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = stringResource(id = R.string.events_content_txt),
                modifier = Modifier.fillMaxWidth(),
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = stringResource(id = R.string.view_all_events_txt),
                modifier = Modifier.semantics {
                    // The semantics description gives screen readers a fixed label instead of the
                    // localized link text.
                    contentDescription = "View All Events"
                }.clickable {
                    val intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://experienceleague.adobe.com/home?support-tab=ultimate-success-inner-circle#support"))
                    context.startActivity(intent)
                },
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                textDecoration = TextDecoration.Underline
            )
        }
    }
}


/**
 * Builds the product-status rows in two passes. First, for each product-ID key of
 * getIncidentProductIDS in sorted order, it walks that key's incidents and every product inside
 * each incident, keeping only the five IDs listed below. A closed product gives an "Available"
 * row, and an open one with severity Major, Minor, Trivial or Potential gives a row built from its
 * first history entry. Second, each ID from getExcludedProductIDS that equals one of the same five
 * IDs appends a plain "Available" row with a fixed product name. Duplicates are not removed: an
 * incident reached under two keys emits its products twice.
 */
fun getfinalProductsList(adobeProductsList: AdobeProductsStatusModel): List<ProductStatusDispalyItemModel> {
    var productServiceList = ArrayList<ProductStatusDispalyItemModel>()
    val productIncidentsMap = getIncidentProductIDS(adobeProductsList)

    // An empty map skips the first pass, so the result then holds only the rows from the second
    // pass.
    if (productIncidentsMap.isNotEmpty()) {
        // toSortedSet orders the string keys lexicographically, for example "503470" before
        // "503486", and that order fixes the order of the incident rows.
        for (productId in productIncidentsMap.keys.toSortedSet()) {
            // The fallback to an empty list yields no rows for a key that maps to nothing.
            var incidentsList: List<Incident> = productIncidentsMap[productId] ?: listOf()

            for (incidentItem in incidentsList) {
                for (incidentProduct in incidentItem.products) {
                    // Every product inside an incident is checked, not only the one matching the
                    // map key, and products outside these five IDs are dropped.
                    if (incidentProduct.id in listOf("503486", "503467", "503470", "503476", "503475")) {
                        var prId = incidentProduct.id
                        var productName = incidentProduct.name
                        var productStatus = incidentProduct.status
                        var productSeverity = incidentProduct.severity
                        var incidentId = incidentItem.id
                        var startOn = incidentProduct.startedOn
                        // A product with no end time gets "" so the row never holds null.
                        var endOn = incidentProduct.endedOn ?: ""

                        // The status match is exact and case-sensitive. A product with status
                        // "Closed" and severity "Major" still becomes an "Available" row with
                        // empty history fields, and its severity is ignored.
                        if (productStatus.equals("Closed")) {
                            productServiceList.add(
                                ProductStatusDispalyItemModel(
                                    incidentId,
                                    prId,
                                    "Available",
                                    productStatus,
                                    productName,
                                    startOn,
                                    endOn,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "#118e5d"
                                )
                            )
                        } else {
                            // Handle the other severity levels and their details
                            if (productSeverity == "Major") {
                                // An open product yields a row only when its severity is one of
                                // the four checked words and its history has at least one entry.
                                // With null or empty history, or any other severity, it produces
                                // no row at all. Only the first history entry is copied into the
                                // row.
                                val historyData = incidentProduct?.history?.firstOrNull()
                                historyData?.let { itemHisData ->
                                    var serviceRegionsData =
                                        itemHisData.locationImpact.serviceRegions.joinToString(", ")
                                    productServiceList.add(
                                        ProductStatusDispalyItemModel(
                                            incidentId,
                                            prId,
                                            productSeverity,
                                            productStatus,
                                            productName,
                                            startOn,
                                            endOn,
                                            itemHisData.status,
                                            itemHisData.message,
                                            itemHisData.title,
                                            itemHisData.messageTime,
                                            itemHisData.severity,
                                            itemHisData.customerImpact,
                                            serviceRegionsData,
                                            "#ea3829"
                                        )
                                    )
                                }
                            }

                            // Same row shape as the Major case, with its own color value.
                            if (productSeverity == "Minor") {
                                val historyData = incidentProduct?.history?.firstOrNull()
                                historyData?.let { itemHisData ->
                                    var serviceRegionsData =
                                        itemHisData.locationImpact.serviceRegions.joinToString(", ")
                                    productServiceList.add(
                                        ProductStatusDispalyItemModel(
                                            incidentId,
                                            prId,
                                            productSeverity,
                                            productStatus,
                                            productName,
                                            startOn,
                                            endOn,
                                            itemHisData.status,
                                            itemHisData.message,
                                            itemHisData.title,
                                            itemHisData.messageTime,
                                            itemHisData.severity,
                                            itemHisData.customerImpact,
                                            serviceRegionsData,
                                            "#f68523"
                                        )
                                    )
                                }
                            }

                            // Same row shape as Minor, and it reuses Minor's color value.
                            if (productSeverity == "Trivial") {
                                val historyData = incidentProduct?.history?.firstOrNull()
                                historyData?.let { itemHisData ->
                                    var serviceRegionsData =
                                        itemHisData.locationImpact.serviceRegions.joinToString(", ")
                                    productServiceList.add(
                                        ProductStatusDispalyItemModel(
                                            incidentId,
                                            prId,
                                            productSeverity,
                                            productStatus,
                                            productName,
                                            startOn,
                                            endOn,
                                            itemHisData.status,
                                            itemHisData.message,
                                            itemHisData.title,
                                            itemHisData.messageTime,
                                            itemHisData.severity,
                                            itemHisData.customerImpact,
                                            serviceRegionsData,
                                            "#f68523"
                                        )
                                    )
                                }
                            }

                            // Unlike the other severities, a missing locationImpact or
                            // serviceRegions here gives "" instead of being dereferenced.
                            if (productSeverity == "Potential") {
                                val historyData = incidentProduct?.history?.firstOrNull()
                                historyData?.let { itemHisData ->
                                    var serviceRegionsData =
                                        itemHisData.locationImpact?.serviceRegions?.joinToString(
                                            ", "
                                        ) ?: ""
                                    productServiceList.add(
                                        ProductStatusDispalyItemModel(
                                            incidentId,
                                            prId,
                                            productSeverity,
                                            productStatus,
                                            productName,
                                            startOn,
                                            endOn,
                                            itemHisData.status,
                                            itemHisData.message,
                                            itemHisData.title,
                                            itemHisData.messageTime,
                                            itemHisData.severity,
                                            itemHisData.customerImpact,
                                            serviceRegionsData,
                                            "#999999"
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // These rows follow all incident rows, in the order getExcludedProductIDS returns them. An ID
    // outside the five checked below adds nothing, and a repeated ID adds its row again. Only the
    // availability text, product name and color are set; every other field is "".
    var excludedProductIds = getExcludedProductIDS(adobeProductsList)
    for (item in excludedProductIds) {
        if (item == "503470") {
            productServiceList.add(
                ProductStatusDispalyItemModel(
                    "",
                    "",
                    "Available",
                    "",
                    "Adobe Experience Manager",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "#118e5d"
                )
            )
        }

        if (item == "503486") {
            productServiceList.add(
                ProductStatusDispalyItemModel(
                    "",
                    "",
                    "Available",
                    "",
                    "Adobe Audience Manager",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "#118e5d"
                )
            )
        }

        if (item == "503467") {
            productServiceList.add(
                ProductStatusDispalyItemModel(
                    "",
                    "",
                    "Available",
                    "",
                    "Adobe Analytics",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "#118e5d"
                )
            )
        }

        if (item == "503475") {
            productServiceList.add(
                ProductStatusDispalyItemModel(
                    "",
                    "",
                    "Available",
                    "",
                    "Adobe Campaign",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "#118e5d"
                )
            )
        }

        if (item == "503476") {
            productServiceList.add(
                ProductStatusDispalyItemModel(
                    "",
                    "",
                    "Available",
                    "",
                    "Adobe Target",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "#118e5d"
                )
            )
        }
    }

    // The list may be empty when neither pass matched any of the five IDs, and the status section
    // then shows only its subheading.
    return productServiceList
}

/**
 * The greeting joins the formatted hello_txt string, a space and profileName, so an empty name
 * still leaves the trailing space.
 */
@Composable
fun ProfileNameView(profileName: String) {
    Column {
        Text(
            text = stringResource(R.string.hello_txt, "First Name") + " " + profileName,
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(id = R.color.black),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )

        Spacer(modifier = Modifier.height(8.dp))

        Text(
            text = stringResource(id = R.string.help_txt),
            modifier = Modifier.fillMaxWidth(),
            color = colorResource(R.color.black),
            fontSize = 20.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
        )
    }
}

/**
 * Shows the first organization returned by HomeViewModel next to a link that signs the user out.
 * It fetches the organization list once with the stored access token. When analytics is enabled,
 * it reports a "Home" state each time a new list arrives.
 */
@Composable
fun OrgSwitchView() {
    val context = LocalContext.current
    var sharedPreference =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    val viewModel = viewModel<HomeViewModel>()

    val orgsList = viewModel.organizations.observeAsState()

    LaunchedEffect(key1 = Unit) {
        // The "" default keeps the !! from throwing when no token is stored; the empty token is
        // then passed to the fetch as is.
        val token = sharedPreference.getString("accessToken", "")!!
        viewModel.getAllOrganizations(token)

    }

    // Keyed on the list value, so this reruns whenever a new list object arrives. A null list is
    // skipped, and an empty list still reports the state, with an empty map.
    LaunchedEffect(key1 = orgsList.value) {
        orgsList.value?.let {
            val analytics = sharedPreference.getBoolean("enableAnalytics", false)
            if (analytics) {
                var orgName = ""
                val mapData = HashMap<String, String>()
                if (orgsList.value != null && orgsList.value!!.size > 0) {
                    // Only the first entry's name is reported, matching the name displayed below.
                    val orgModel = orgsList.value!![0]!!
                    orgName = orgModel.name
                    mapData["myapp.orgName"] = orgName
                }
                MobileCore.trackState("Home", mapData)
            }
        }
    }

    // The 0.55 and 0.45 weights split the row between the org name and the switch link.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clickable {
        }, horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically) {

        // The empty Text in the other branch keeps the weighted slot filled, so the link stays at
        // the right edge while the list loads.
        if (orgsList.value != null && orgsList.value?.size != 0) {
            Text(
                text = orgsList.value!![0]!!.name,
                modifier = Modifier.weight(0.55f),
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
        } else {
            Text(
                text = "",
                modifier = Modifier.weight(0.55f),
                color = Color.Black,
                fontSize = 16.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
        }

        Text(
            text = stringResource(R.string.switch_org_txt),
            modifier = Modifier
                .clickable {
                    // The action is reported before sign-out clears the stored fields.
                    val analytics = sharedPreference.getBoolean("enableAnalytics", false)
                    if (analytics) {
                        val mapData = HashMap<String, String>()
                        mapData["screenName"] = "Sign out to switch Org"
                        MobileCore.trackAction("Home", mapData)
                    }
                    sharedPreference =
                        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
                    // Logs out through the shared auth manager first, then blanks every stored
                    // credential, so the restarted MainActivity finds isLoggedIn false.
                    AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted().logout()
                    val editor = sharedPreference.edit()
                    // The inner apply is the Kotlin scope function and returns the editor. The
                    // outer apply() is the SharedPreferences call that commits the edits in memory
                    // at once and writes them to disk in the background.
                    editor.apply {
                        putString("accessToken", "")
                        putBoolean("isLoggedIn", false)
                        putString("first_name", "")
                        putString("last_name", "")
                        putString("owner_org", "")
                        putString("adobeId", "")
                        putString("email", "")
                        putString("country_code", "")
                        putString("language", "")
                    }.apply()
                    val intent = Intent(context, MainActivity::class.java)
                    // NEW_TASK with CLEAR_TASK drops the existing back stack, so Back cannot
                    // return to this screen. The cast below requires the hosting context to be a
                    // ComponentActivity and throws otherwise.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                    (context as ComponentActivity).finish()
                }
                .weight(0.45f),
            color = colorResource(R.color.black),
            fontSize = 16.sp,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.End,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
        )

    }
}

/**
 * Draws four fixed action cards in a horizontal row; their titles and colors come from resources
 * during composition. The click handling is delegated to CardClickAction with the card index, so
 * the card order in cardBoxList decides which action each index triggers.
 */
@Composable
fun CardListView(navHostController: NavHostController, viewModell: ContactViewModel) {
    val context = LocalContext.current
    val cardBoxList = listOf(
        CardListModel(
            stringResource(R.string.create_case_txt),
            R.drawable.create_ticket_icon_white,
            colorResource(R.color.case_box_color),
            "Click to create a new case"
        ),
        CardListModel(
            stringResource(R.string.goto_cases_txt),
            R.drawable.my_cases_icon_white,
            colorResource(R.color.mycase_box_color),
            "Click to go to my cases"
        ),
        CardListModel(
            stringResource(R.string.home_start_chat_txt),
            R.drawable.chat_icon_white,
            colorResource(R.color.chat_box_color),
            "Click to initiate a chat with support"
        ),
        CardListModel(
            stringResource(R.string.goto_community_txt),
            R.drawable.outside_link_white,
            colorResource(R.color.community_box_color),
            "Click to go to Community"
        )
    )

    val sharedPreference =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // The holder lets CardClickAction receive the same list object that the row displays.
    val cardList = Ref.ObjectRef<List<CardListModel>>()
    cardList.element = cardBoxList

    LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // A tap goes to the card's destination through CardClickAction, which also reports the
        // card's title, so that name follows the device language.
        itemsIndexed(cardBoxList) { index, item ->
            val (title, icon, color, description) = item
            // The background comes before padding, so the color fills the full 140dp square and
            // the whole square is clickable.
            Column(
                modifier = Modifier
                    .size(140.dp)
                    .background(color, RoundedCornerShape(8.dp))
                    .clickable(onClick = CardClickAction(sharedPreference, cardList, index, context, viewModell, navHostController))
                    .padding(16.dp)
            ) {
                Icon(
                    painter = painterResource(id = icon),
                    contentDescription = description,
                    tint = Color.White
                )

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
            }
        }

        // A zero-width trailing item makes spacedBy add one more 16dp gap after the last card.
        item {
            Spacer(modifier = Modifier.width(0.dp))
        }
    }
}

/**
 * Bold full-width heading that applies the caller's semantics block, such as
 * HomeScreenSubheadingSemantics, and adds an 8dp gap below so callers need no spacer of their own.
 */
@Composable
fun SubheadingText(text: String, semantics: (SemanticsPropertyReceiver) -> Unit) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().semantics(properties = semantics),
        color = Color.Black,
        fontSize = 18.sp,
        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
    )
    Spacer(modifier = Modifier.height(8.dp))
}

/**
 * The onboarding videos: a thumbnail tap puts the video's URL into selectedVideoUrl, which makes
 * HomeScreen show it in FullScreenExoPlayer.
 */
@Composable
fun OnboardingVideosSection(selectedVideoUrl: MutableState<String?>) {
    val videoList = Ref.ObjectRef<List<VideoListModel>>()
    // Each video URL is BASE_URL with a relative path appended directly, so BASE_URL must end with
    // its own "/".
    videoList.element = listOf(
        VideoListModel(R.drawable.ultimate_success_onboarding_video_section_1_thumbnail_v2, "Welcome to Ultimate Success", Config.BASE_URL + "videos/onboarding-1.mp4"),
        VideoListModel(R.drawable.ultimate_success_onboarding_video_section_2_thumbnail_v2, "Getting Started", Config.BASE_URL + "videos/onboarding-2.mp4"),
        VideoListModel(R.drawable.ultimate_success_onboarding_video_section_3_thumbnail_v2, "Meet Your Success Team", Config.BASE_URL + "videos/onboarding-3.mp4"),
        VideoListModel(R.drawable.ultimate_success_onboarding_video_section_4_thumbnail_v2, "Working with Support", Config.BASE_URL + "videos/onboarding-4.mp4")
    )
    Column(modifier = Modifier.padding(16.dp)) {
        SubheadingText(stringResource(R.string.welcome_video_section_txt), HomeScreenWelcomeSemantics)
        // HomeScreenVideoRowContent builds the row items from the holder and the shared URL state.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp), content = HomeScreenVideoRowContent(videoList, selectedVideoUrl))
    }
}

/**
 * The heading is always drawn, and the avatar row only once the member list is non-null.
 */
@Composable
fun ContactMyUltimateSuccessTeamSection(list: List<AdobeMembersModel>?) {
    Text(
        text = stringResource(R.string.contact_team_txt),
        modifier = Modifier.fillMaxWidth(),
        color = Color.Black,
        fontSize = 18.sp,
        textAlign = TextAlign.Center,
        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
    )

    if (list != null)
        ContactMyUltimateSuccessTeamsList(list)
}

/**
 * Turns each member into up to five avatar entries, in the fixed role order ae, csm, tam, ssm,
 * tad, each role with its own color value. The same validation as in HomeScreen applies: the name
 * and email must be non-null, not "NULL" and not empty. The avatars are then drawn as overlapping
 * circles showing initials.
 */
@Composable
fun ContactMyUltimateSuccessTeamsList(list: List<AdobeMembersModel>?) {
    Spacer(modifier = Modifier.height(24.dp))
    list?.let {
        var contactList = ArrayList<AdobeTeamMembersListModel>()

        for (item in it) {
            // For example, ae = "Ana Ruiz" with an empty aeEmail adds no entry.
            if (item.ae != null && item.ae != "NULL" && item.ae!!.isNotEmpty() && item.aeEmail != null && item.aeEmail != "NULL" && item.aeEmail!!.isNotEmpty()) {
                contactList.add(
                    AdobeTeamMembersListModel(
                        item.ae!!,
                        getInitials(item.ae!!),
                        "",
                        "",
                        item.aeEmail!!,
                        "#0265DC"
                    )
                )
            }

            if (item.csmName != null && item.csmName != "NULL" && item.csmName!!.isNotEmpty() && item.csmEmail != null && item.csmEmail != "NULL" && item.csmEmail!!.isNotEmpty()) {
                contactList.add(
                    AdobeTeamMembersListModel(
                        item.csmName!!,
                        getInitials(item.csmName!!),
                        "",
                        "",
                        item.csmEmail!!,
                        "#7326D3"
                    )
                )
            }

            if (item.tam != null && item.tam != "NULL" && item.tam!!.isNotEmpty() && item.tamEmail != null && item.tamEmail != "NULL" && item.tamEmail!!.isNotEmpty()) {
                contactList.add(
                    AdobeTeamMembersListModel(
                        item.tam!!,
                        getInitials(item.tam!!),
                        "",
                        "",
                        item.tamEmail!!,
                        "#9D039E"
                    )
                )
            }

            if (item.ssm != null && item.ssm != "NULL" && item.ssm!!.isNotEmpty() && item.ssmEmail != null && item.ssmEmail != "NULL" && item.ssmEmail!!.isNotEmpty()) {
                contactList.add(
                    AdobeTeamMembersListModel(
                        item.ssm!!,
                        getInitials(item.ssm!!),
                        "",
                        "",
                        item.ssmEmail!!,
                        "#C82269"
                    )
                )
            }

            if (item.tad != null && item.tad != "NULL" && item.tad!!.isNotEmpty() && item.tadEmail != null && item.tadEmail != "NULL" && item.tadEmail!!.isNotEmpty()) {
                contactList.add(
                    AdobeTeamMembersListModel(
                        item.tad!!,
                        getInitials(item.tad!!),
                        "",
                        "",
                        item.tadEmail!!,
                        "#0265DC"
                    )
                )
            }
        }

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {

            // At most five members are shown
            val displayItems = if (contactList.size > 5)
                contactList.take(5)
            else
                contactList

            // Negative spacing makes each circle overlap the previous one by 10dp, and the white
            // 2dp border keeps them visually apart. wrapContentWidth with center alignment centers
            // the row in the full-width box.
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy((-10).dp),
                modifier = Modifier
                    .wrapContentWidth()
                    .align(Alignment.Center)
            ) {
                // Only the first five entries from the role order are drawn, so later roles of
                // later members are the ones dropped.
                items(displayItems.size) { index ->
                    val item = displayItems[index]
                    // The second component is the initials and the sixth the color. parseColor
                    // throws IllegalArgumentException for a malformed string, and every color here
                    // comes from a "#RRGGBB" literal.
                    val (_, initials, _, _, _, color) = item
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .background(Color(android.graphics.Color.parseColor(color)), CircleShape)
                            .border(2.dp, Color.White, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = initials,
                            color = Color.White,
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                        )
                    }
                }

            }
        }
    }
}

/**
 * Button that reports a "View Members" action when analytics is on, sets index 1 on the
 * ContactViewModel, and then navigates to the Contact destination.
 */
@Composable
fun AllMembersBtn(navHostController: NavHostController, viewModell: ContactViewModel) {
    val context = LocalContext.current
    val sharedPreference =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Button(
            onClick = {

                val analytics = sharedPreference?.getBoolean("enableAnalytics", false)
                if (analytics!!) {
                    // The flag comes from the same preference that OrgSwitchView and the other
                    // buttons read. getBoolean returns a plain Boolean, so the !! above holds.
                    val mapData = HashMap<String, String>()
                    mapData["screenName"] = "Home Screen"
                    MobileCore.trackAction("View Members", mapData)
                }

                viewModell.updateSelectedIndex(1)
                navHostController.navigate(NavItem.Contact.path) {
                    // popUpTo the graph's start destination clears the screens above it, and
                    // launchSingleTop reuses an existing Contact entry instead of stacking a
                    // second copy.
                    popUpTo(navHostController.graph.startDestinationId)
                    launchSingleTop = true
                }
            },
            shape = RoundedCornerShape(percent = 50),
            border = BorderStroke(1.dp, color = Color.Black),
            colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.white)),
            modifier = Modifier
                .height(43.dp)
                .wrapContentWidth()
        ) {
            Text(text = stringResource(R.string.all_members_txt))
        }
    }
}

/**
 * A documentation prompt whose button reports an "Experience League" action when analytics is on
 * and then opens ExperienceLeagueActivity on top of the current task.
 */
@Composable
fun ExperienceLeagueSection() {
    val context = LocalContext.current
    val sharedPreference =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.looking_documentation_txt),
            color = colorResource(R.color.black),
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )

        Spacer(modifier = Modifier.height(16.dp))

        Button(
            onClick = {
                val analytics = sharedPreference?.getBoolean("enableAnalytics", false)
                if (analytics!!) {
                    val mapData = HashMap<String, String>()
                    mapData["screenName"] = "Home Screen"
                    MobileCore.trackAction("Experience League", mapData)
                }

                context.startActivity(
                    Intent(
                        context,
                        ExperienceLeagueActivity::class.java
                    )
                )
            },
            shape = RoundedCornerShape(percent = 50),
            border = BorderStroke(1.dp, color = Color.Black),
            colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.white)),
            modifier = Modifier
                .height(44.dp)
                .wrapContentWidth()
        ) {
            Text(text = stringResource(R.string.experience_league_txt))
        }
    }
}

/**
 * Closing feedback prompt: an image, a two-line heading, and a button that reports an action named
 * "Home" when analytics is on and then opens FeedbackActivity.
 */
@Composable
fun FeedbackBottomSection() {
    val context = LocalContext.current
    val sharedPreference =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The wrapContent modifiers draw the image at its intrinsic size, centered by the column.
        Image(
            painter = painterResource(id = R.mipmap.feedback_image_home),
            contentDescription = "Submit your feedback",
            Modifier
                .wrapContentSize()
                .wrapContentHeight()
                .wrapContentWidth()
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.how_ultimate_txt),
            color = colorResource(R.color.black),
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )
        Text(
            text = stringResource(R.string.success_experience),
            color = colorResource(R.color.black),
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )

        Spacer(modifier = Modifier.height(16.dp))

        Button(
            onClick = {
                val analytics = sharedPreference?.getBoolean("enableAnalytics", false)
                if (analytics!!) {
                    val mapData = HashMap<String, String>()
                    mapData["screenName"] = "Home Screen"
                    MobileCore.trackAction("Home", mapData)
                }
                context.startActivity(
                    Intent(
                        context,
                        FeedbackActivity::class.java
                    )
                )
            },
            shape = RoundedCornerShape(percent = 50),
            border = BorderStroke(1.dp, color = Color.Black),
            colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.white)),
            modifier = Modifier
                .height(43.dp)
                .wrapContentWidth()
        ) {
            Text(text = stringResource(R.string.feedback_txt))
        }
    }
}

fun getOrganiztionIDFromString(fullOrgID: String): String {
    if (fullOrgID.isBlank()) return ""

    // Split the string at the "@" character and get the first part
    return fullOrgID.split("@").firstOrNull() ?: ""
}
