/*
 * Builds the status tab. It reads the organisation from the stored credentials and asks
 * StatusViewModel for product status the first time the screen opens. The returned incidents are
 * then turned into one display row per tracked product. getIncidentProductIDS groups opened
 * incidents by product ID, and StatusScreen walks those IDs in sorted order, colouring each row by
 * the product's severity. getExcludedProductIDS returns the remaining tracked IDs, and each of
 * them becomes a fixed "Available" row. A spinner shows between the fetch request and the list's
 * arrival, and a subscribe section at the bottom opens a web view.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.Activities.WebviewActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.composeUI.HeaderView
import com.adobe.ultimatesuccess.composeUI.ProductStatusItem
import com.adobe.ultimatesuccess.model.AdobeProductsStatusModel
import com.adobe.ultimatesuccess.model.Incident
import com.adobe.ultimatesuccess.model.ProductStatusDispalyItemModel
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.viewmodel.StatusViewModel

/**
 * Renders the header, the title, the status rows and the subscribe section. The rows exist only
 * once the view model's LiveData holds a list; until then only the title and the subscribe section
 * appear below the header. The row list is rebuilt from scratch each time this content composes,
 * so it always reflects the latest value the view model has posted.
 */
@Composable
fun StatusScreen(navController: NavHostController) {
    // The Context is used both to read SharedPreferences here and to read them again inside the
    // effect below.
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the fetched
    // list outlives recompositions of this screen and can still be present when the screen
    // composes again under the same owner.
    val model: StatusViewModel = viewModel()
    // observeAsState starts as null until the LiveData emits. That null is what both the fetch
    // check in the effect and the absence of rows depend on.
    val adobeProductStatusList by model.adobeProductsStatusList.observeAsState()
    // The spinner flag lives only in composition memory. It is set before the request and cleared
    // only when a non-null list is seen while building the rows.
    var isLoading by remember { mutableStateOf(false) }

    // The same "credentials" preferences file holds the organisation string read here and the
    // analytics flag read in the effect and in SubscribeViewSection.
    val loginDetailsPrefs: SharedPreferences =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // Because the default is a non-null "", getString yields "" when owner_org has never been
    // written, so the assertion passes in that case too.
    val ownerOrg = loginDetailsPrefs.getString("owner_org", "")!!
    // This value is recomputed on every recomposition, but only the copy captured when the effect
    // first runs is sent with the fetch.
    val organizationID = getOrganiztionIDFromString(ownerOrg)

    // Keyed on Unit, the effect runs once each time StatusScreen enters composition and is not
    // restarted by recompositions. Leaving the tab and coming back runs it again.
    LaunchedEffect(Unit) {
        val sharedPreferences =
            context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
        // Analytics is opt-in: with no stored enableAnalytics value, the flag is false and no
        // screen state is sent.
        val isEnabled = sharedPreferences.getBoolean("enableAnalytics", false)
        if (isEnabled) {
            // trackState records a screen view, whereas the subscribe button below records an
            // action with trackAction. Both use the same "Status Screen" name.
            MobileCore.trackState("Status Screen", mapOf("screenName" to "Status Screen"))
        }

        // The request is only made when the view model has no list yet. Returning to the tab while
        // the same view model still holds data skips both the fetch and the spinner.
        if (adobeProductStatusList == null) {
            // The flag is set before the call so that the spinner is in place while the request is
            // outstanding. It goes false again only in the let block further down, once a list is
            // observed.
            isLoading = true
            // The second argument is passed as a fixed string together with the organisation ID.
            // What the call does with them lives in StatusViewModel.
            model.getProductStatusAccessToken(organizationID, "IMS")

        }
    }
    // The header sits outside the LazyColumn, so only the title, the rows and the subscribe
    // section scroll under it.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top, // Align items at the top
        horizontalAlignment = Alignment.Start
    ) {
        // The NavHostController is passed straight through to the header; this screen itself does
        // not navigate.
        HeaderView(navController)

        // LazyColumn with stretching towards the bottom
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {

            // The title is its own lazy item and is present even before any status data arrives.
            item {
                AdobeStatusLogo()
            }

            // This block only contributes items once the list is non-null. Writing isLoading =
            // false from inside it is what hides the spinner after a fetch completes.
            adobeProductStatusList?.let { productsStatusList ->
                isLoading = false
                // The list is built in two passes: first the rows for products with an opened
                // incident, then the "Available" rows for every other tracked product. Because the
                // incident rows come first, products with problems appear above healthy ones.
                val productsList = ArrayList<ProductStatusDispalyItemModel>()
                // The map has one entry per tracked product ID that has an opened incident, and
                // each entry holds the first such incident. It is empty when the status model has
                // no incidents.
                val productIDSDictionary = getIncidentProductIDS(productsStatusList)
                if (productIDSDictionary.isNotEmpty()) {
                    // The keys are strings, but all 24 tracked IDs have six digits, so
                    // lexicographic order equals numeric order. For example, "503468" sorts before
                    // "503470".
                    val sortedKeys = productIDSDictionary.keys.sorted()
                    sortedKeys.forEach { key ->
                        val incidents = productIDSDictionary[key]
                        // A key can map to an incident that lists several products. Only the
                        // product whose id equals the key produces a row here, so each incident
                        // contributes rows only for the product it was grouped under.
                        incidents?.forEach { incident ->
                            incident.products.forEach { product ->
                                val productName = product.name
                                val productStatus = product.status
                                val productSeverity = product.severity
                                val productId = product.id
                                val incidentId = incident.id
                                val startedOn = product.startedOn
                                // endedOn is optional on the product and becomes an empty string
                                // here, while startedOn is passed through unchanged.
                                val endedOn = product.endedOn ?: ""
                                // This matching is what discards the other products of a shared
                                // incident. An incident covering two tracked IDs appears under
                                // both keys, and each pass picks out only its own product.
                                if (product.id == key) {
                                    // A closed product is shown as "Available" with the same
                                    // colour string as the healthy rows, and all its history
                                    // fields stay blank. No history entry is needed for this case.
                                    if (productStatus == "Closed") {
                                        productsList.add(
                                            ProductStatusDispalyItemModel(
                                                incidentId = incidentId,
                                                productId = productId,
                                                productSeverity = "Available",
                                                productStatus = productStatus,
                                                productName = productName,
                                                startedOn = startedOn,
                                                endedOn = endedOn,
                                                historyStatus = "",
                                                historyMessage = "",
                                                title = "",
                                                messageTime = "",
                                                severity = "",
                                                customerImpact = "",
                                                affectedRegions = "",
                                                severityColor =  "#118e5d"
                                            )

                                        )
                                    } else {
                                        // The four severity checks are independent ifs rather than
                                        // else-ifs, but productSeverity holds a single value, so
                                        // at most one of them adds a row. A severity other than
                                        // these four adds no row for that product.
                                        if (productSeverity == "Major") {
                                            // Only the first history entry is shown. If the
                                            // history list is empty, firstOrNull gives null and
                                            // the product gets no row at all.
                                            val history = product.history.firstOrNull()
                                            history?.let {
                                                val historyStatus = it.status
                                                val historyMessage = it.message
                                                val title = it.title
                                                val messageTime = it.messageTime
                                                val severity = it.severity
                                                val customerImpact = it.customerImpact
                                                // The service regions are flattened into one display
                                                // string. For example, regions ["a", "b"] become "a,
                                                // b", and an empty list becomes "".
                                                val affectedRegions = it.locationImpact.serviceRegions.joinToString(", ")
                                                productsList.add(
                                                    ProductStatusDispalyItemModel(
                                                        incidentId = incidentId,
                                                        productId = productId,
                                                        productSeverity = productSeverity,
                                                        productStatus = productStatus,
                                                        productName = productName,
                                                        startedOn = startedOn,
                                                        endedOn = endedOn,
                                                        historyStatus = historyStatus,
                                                        historyMessage = historyMessage,
                                                        title = title,
                                                        messageTime = messageTime,
                                                        severity = severity,
                                                        customerImpact = customerImpact,
                                                        affectedRegions = affectedRegions,
                                                        severityColor = "#ea3829"
                                                    )
                                                ) }
                                        }

                                        // The Minor branch builds the same fields as Major from
                                        // the first history entry, differing only in the colour
                                        // string.
                                        if (productSeverity == "Minor") {
                                            val history = product.history.firstOrNull()
                                            history?.let {
                                                val historyStatus = it.status
                                                val historyMessage = it.message
                                                val title = it.title
                                                val messageTime = it.messageTime
                                                val severity = it.severity
                                                val customerImpact = it.customerImpact
                                                val affectedRegions = it.locationImpact.serviceRegions.joinToString(", ")
                                                productsList.add(ProductStatusDispalyItemModel(
                                                    incidentId = incidentId,
                                                    productId = productId,
                                                    productSeverity = productSeverity,
                                                    productStatus = productStatus,
                                                    productName = productName,
                                                    startedOn = startedOn,
                                                    endedOn = endedOn,
                                                    historyStatus = historyStatus,
                                                    historyMessage = historyMessage,
                                                    title = title,
                                                    messageTime = messageTime,
                                                    severity = severity,
                                                    customerImpact = customerImpact,
                                                    affectedRegions = affectedRegions,
                                                    severityColor =  "#f68523"
                                                ))
                                            }

                                        }

                                        // Trivial uses the same colour string as Minor, so the two
                                        // render alike and can only be told apart by their
                                        // severity text.
                                        if (productSeverity == "Trivial") {
                                            val history = product.history.firstOrNull()
                                            history?.let {
                                                val historyStatus = it.status
                                                val historyMessage = it.message
                                                val title = it.title
                                                val messageTime = it.messageTime
                                                val severity = it.severity
                                                val customerImpact = it.customerImpact
                                                val affectedRegions = it.locationImpact.serviceRegions.joinToString(", ")
                                                productsList.add( ProductStatusDispalyItemModel(
                                                    incidentId = incidentId,
                                                    productId = productId,
                                                    productSeverity = productSeverity,
                                                    productStatus = productStatus,
                                                    productName = productName,
                                                    startedOn = startedOn,
                                                    endedOn = endedOn,
                                                    historyStatus = historyStatus,
                                                    historyMessage = historyMessage,
                                                    title = title,
                                                    messageTime = messageTime,
                                                    severity = severity,
                                                    customerImpact = customerImpact,
                                                    affectedRegions = affectedRegions,
                                                    severityColor =  "#f68523"
                                                )) }
                                        }

                                        // Potential is the only branch that safe-calls
                                        // serviceRegions, so a null region list yields "" here
                                        // instead of being dereferenced.
                                        if (productSeverity == "Potential") {
                                            val history = product.history.firstOrNull()
                                            history?.let {
                                                val historyStatus = it.status
                                                val historyMessage = it.message
                                                val title = it.title
                                                val messageTime = it.messageTime
                                                val severity = it.severity
                                                val customerImpact = it.customerImpact
                                                // The "?: """ fallback covers a null region list. An
                                                // empty list already joins to "" without it.
                                                val affectedRegions = it.locationImpact.serviceRegions?.joinToString(", ") ?: ""
                                                productsList.add( ProductStatusDispalyItemModel(
                                                    incidentId = incidentId,
                                                    productId = productId,
                                                    productSeverity = productSeverity,
                                                    productStatus = productStatus,
                                                    productName = productName,
                                                    startedOn = startedOn,
                                                    endedOn = endedOn,
                                                    historyStatus = historyStatus,
                                                    historyMessage = historyMessage,
                                                    title = title,
                                                    messageTime = messageTime,
                                                    severity = severity,
                                                    customerImpact = customerImpact,
                                                    affectedRegions = affectedRegions,
                                                    severityColor =  "#999999"
                                                )) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // These are the tracked IDs with no opened incident, in the fixed order of
                // getExcludedProductIDS's list rather than the order of the checks below. Both
                // helpers scan the same incidents over the same 24 IDs, so an ID lands either here
                // or among the keys above, never both. For example, if only "503470" is opened,
                // this list holds the other 23 IDs, starting with "503468".
                val excludedIDS = getExcludedProductIDS(productsStatusList)
                // Every one of the 24 tracked IDs has exactly one matching check below, so each
                // excluded ID adds exactly one row. Each row carries the product name written
                // here, the "Available" severity, the healthy colour string, and blank incident,
                // product and history fields. An ID outside the checks would add nothing.
                excludedIDS.forEach { key ->
                    if (key == "503468") {
                        // These rows have an empty productId and incidentId, unlike the incident
                        // rows above, which carry the real IDs.
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Advertising",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )

                        )
                    }
                    if (key == "503467") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Analytics",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503486") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Audience Manager",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503475") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Campaign",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503473") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Commerce",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503474") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Connect",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor  =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503470") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Experience Manager",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503489"){
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Experience Manager as a Cloud Service",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503488") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Journey Optimizer",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503491") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Marketo Engage",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503478") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Primetime",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503476") {
                        productsList.add( ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Target",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503490") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Adobe Workfront",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503484") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Cross-Cloud Capabilities",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503485") {
                        productsList.add( ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Customer Journey Analytics",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503464") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Experience Cloud Home",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503480") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Intelligent Services",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "533248") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Real Time CDP",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503466") {
                        productsList.add( ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Admin Console",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor  =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503479") {
                        productsList.add( ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Experience League",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503462") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Data Foundation",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503463") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Data Science Workspace",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503481") {
                        productsList.add(ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Platform Core Services",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                    if (key == "503482") {
                        productsList.add( ProductStatusDispalyItemModel(
                            incidentId = "",
                            productId = "",
                            productSeverity = "Available",
                            productStatus = "",
                            productName = "Query Service",
                            startedOn = "",
                            endedOn = "",
                            historyStatus = "",
                            historyMessage = "",
                            title = "",
                            messageTime = "",
                            severity = "",
                            customerImpact = "",
                            affectedRegions = "",
                            severityColor =  "#118e5d"
                        )
                        )
                    }
                }
                // All rows go into a single lazy item, so they are composed together as one Column
                // rather than one lazy entry per product.
                item {  StatusProductItems(productsList) }
            }

            // The subscribe section is outside the let block, so it shows whether or not status
            // data has arrived.
            item {
                SubscribeViewSection()
            }
        }

    }
    // The spinner is emitted after the Column at the same level, not inside it. Its placement
    // relative to the list therefore depends on the layout that hosts StatusScreen.
    if (isLoading) {
        LoadingIndicator()
    }
}
/** The screen's title above the product rows. */
@Composable
fun AdobeStatusLogo() {
    // The title's horizontal padding matches the 16dp used for the product rows below it.
    Text(
        text = stringResource(R.string.status_title_txt),
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 10.dp),
        color = colorResource(R.color.black),
        fontSize = 28.sp,
        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
    )
}

/** One ProductStatusItem row per product, in the list's order. */
@Composable
fun StatusProductItems(productsList: List<ProductStatusDispalyItemModel>) {
    // The horizontal padding lines the rows up with the 16dp inset of the title.
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        // Each row receives the whole list alongside its own item. Rows keep the list's order:
        // incident rows in sorted-ID order first, then the "Available" rows.
        productsList.forEach { ProductStatusItem(it, productsList) }
    }
}

/** A spinner centred over the screen. */
@Composable
fun LoadingIndicator() {
    // fillMaxSize with centre alignment places the spinner in the middle of whatever space the
    // host gives this Box.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // With no progress argument, the indicator spins indefinitely until isLoading turns false
        // and the Box leaves composition.
        CircularProgressIndicator()
    }
}

/**
 * The rows above name the display model's fields by what they hold; this maps them, in order,
 * onto the model's own fields.
 */
private fun ProductStatusDispalyItemModel(
    incidentId: String, productId: String, productSeverity: String, productStatus: String,
    productName: String, startedOn: String, endedOn: String, historyStatus: String,
    historyMessage: String, title: String, messageTime: String, severity: String,
    customerImpact: String, affectedRegions: String, severityColor: String
) = com.adobe.ultimatesuccess.model.ProductStatusDispalyItemModel(
    incidentId, productId, productSeverity, productStatus, productName, startedOn, endedOn,
    historyStatus, historyMessage, title, messageTime, severity, customerImpact, affectedRegions,
    severityColor
)

/**
 * Shows an image, a heading, a description and a subscribe button. A click records an analytics
 * action when enabled, then starts WebviewActivity with the URL from
 * Config.STATUS_PROACTIVE_NOTIFICATION under the "REDIRECTION_URL" extra.
 */
@Composable
fun SubscribeViewSection() {
    // Access shared preferences
    val context = LocalContext.current
    // The preferences object is obtained at composition, but the flag is read inside onClick. A
    // change to enableAnalytics is therefore seen on the next click without recomposing.
    val loginDetailsPrefs: SharedPreferences =
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // Layout Logic
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Image View
        Image(
            painter = painterResource(id = R.mipmap.feedback_image_notification_settings),
            contentDescription = "Subscribe your products",
            modifier = Modifier
                .wrapContentSize()
                .wrapContentHeight()
                .wrapContentWidth()
        )

        // The fixed gaps of 18dp, 18dp and 20dp set the vertical rhythm between the image, the
        // heading, the description and the button.
        Spacer(modifier = Modifier.height(18.dp))

        // Welcome Label
        Text(
            text = stringResource(R.string.stay_loop_txt),
            color = colorResource(R.color.black),
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
        )

        Spacer(modifier = Modifier.height(18.dp))

        // Subheading Label
        Text(
            text = stringResource(R.string.subscribe_content_txt),
            color = colorResource(R.color.black),
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Subscribe Button
        Button(
            onClick = {
                val isEnabled = loginDetailsPrefs.getBoolean("enableAnalytics", false)
                if (isEnabled) {
                    // trackAction records the click under the same state name used when the screen
                    // opened, with a screenName value naming the subscribe flow.
                    MobileCore.trackAction(
                        "Status Screen",
                        mapOf("screenName" to "Subscribe individual Status")
                    )
                }
                val statusURL = Config.STATUS_PROACTIVE_NOTIFICATION
                val intent = Intent(context, WebviewActivity::class.java)
                intent.putExtra("REDIRECTION_URL", statusURL)
                context.startActivity(intent)
            },
            modifier = Modifier
                .height(43.dp)
                .wrapContentWidth(),
            shape = RoundedCornerShape(50),
            border = BorderStroke(1.dp, Color.Black), // Add border here
            colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.white))
        ) {
            // W700 is passed alongside the bold font file, so the weight request matches the face
            // that is already bold.
            Text(
                text = stringResource(R.string.subscribe_txt),
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                fontWeight = FontWeight.W700,
                color = colorResource(R.color.black),
                fontSize = 14.sp
            )
        }

        // A 130dp gap follows the button, and it is the last element of the scrolling list.
        Spacer(modifier = Modifier.height(130.dp))
    }
}

/**
 * Returns a map from each tracked product ID to the first incident, in input order, that lists
 * that product with status "Opened". For example, if incidents A and B both open "503470", the
 * result is {"503470": [A]}. A null or empty incident list returns an empty map, and products that
 * are not tracked or not opened are ignored.
 */
fun getIncidentProductIDS(productsStatusList: AdobeProductsStatusModel): Map<String, List<Incident>> {
    // Ordered dictionary
    var incidentDic: MutableMap<String, MutableList<Incident>> = mutableMapOf()
    val productIds = mutableListOf<String>()
    val dic = mutableMapOf<String, MutableList<Incident>>()
    val loggedProductIds = mutableSetOf<String>() // To track logged product IDs

    var productIDS = mutableListOf(
        "503470", "503468", "503475", "503467", "503486", "503476", "503473",
        "503474", "503489", "503488", "503491", "503478", "503490", "503484", "503485",
        "503464", "503480", "533248", "503466", "503479", "503482", "503481", "503463", "503462"
    )
    // allResults is used only for membership. It holds the same 24 IDs as productIDS in a
    // different order, and any product ID outside it is skipped.
    val allResults = listOf(
        "503468", "503467", "503486", "503475", "503473", "503474", "503470",
        "503489", "503488", "503491", "503478", "503476", "503490", "503484", "503485",
        "503464", "503480", "533248", "503466", "503479", "503482", "503481", "503463", "503462"
    )
    // A null incidents field skips the whole block and leaves the result empty.
    productsStatusList.incidents?.let { incidents ->
        if (incidents.isNotEmpty()){

        incidents.forEach { incident ->
            incident.products.forEach { product ->
                if (product.status == "Opened") {
                    // A product with a null id becomes "". That string is not in allResults, so
                    // the product is skipped.
                    val productId = product.id ?: ""
                    // The loggedProductIds check means each ID is recorded at most once. Later
                    // opened incidents for the same product never reach the map, which is why each
                    // list holds a single incident.
                    if (allResults.contains(productId) && !loggedProductIds.contains(productId)) {
                        // Because of the logged check, an ID reaching this point has no entry yet,
                        // so a fresh list is always created before the add.
                        if (dic[productId] == null) {
                            dic[productId] = mutableListOf()
                        }
                        // println writes to standard output, which Android routes to logcat. It
                        // fires once per newly recorded ID.
                        println("productId: $productId") // Log only when a new productId is added
                        dic[productId]?.add(incident)
                        // Marking the ID here makes the second clause of the check above reject
                        // every later incident for this product.
                        loggedProductIds.add(productId) // Mark productId as logged
                    }
                }

            }
        }
        // Remove processed productIds from the list that needs to be available
        productIDS.removeAll { excludedProductId -> loggedProductIds.contains(excludedProductId) }
        // The whole grouped map is printed once after the scan completes.
        println(dic)
        // The mutable map is returned through the read-only Map type, so callers see it as
        // read-only.
        incidentDic = dic
        }
    }
    return incidentDic
}
/**
 * Returns the tracked IDs that have no opened incident, in the fixed order of productIDS. It
 * repeats the scan of getIncidentProductIDS, so for the same input its result and that function's
 * keys together make up all 24 tracked IDs with no overlap. With no incidents, all 24 are
 * returned.
 */
fun getExcludedProductIDS(productsStatusList: AdobeProductsStatusModel): List<String> {
    // Ordered dictionary
    val incidentDic = mutableMapOf<String, MutableList<Incident>>()
    val productIds = mutableListOf<String>()
    val dic = mutableMapOf<String, MutableList<Incident>>()
    val loggedProductIds = mutableSetOf<String>() // To track logged product IDs

    // The order of this list is the order in which StatusScreen appends the "Available" rows.
    var productIDS = mutableListOf(
        "503470", "503468", "503475", "503467", "503486", "503476", "503473",
        "503474", "503489", "503488", "503491", "503478", "503490", "503484", "503485",
        "503464", "503480", "533248", "503466", "503479", "503482", "503481", "503463", "503462"
    )
    // As in getIncidentProductIDS, this list decides which product IDs count as tracked. The
    // result's order comes from productIDS, not from here.
    val allResults = listOf(
        "503468", "503467", "503486", "503475", "503473", "503474", "503470",
        "503489", "503488", "503491", "503478", "503476", "503490", "503484", "503485",
        "503464", "503480", "533248", "503466", "503479", "503482", "503481", "503463", "503462"
    )
    // isNullOrEmpty routes both a null incident list and an empty one to the else branch.
    val incidents = productsStatusList.incidents
    if (!incidents.isNullOrEmpty()) {

            incidents.forEach { incident ->
                incident.products.forEach { product ->
                    if (product.status == "Opened") {
                        // A null product id maps to "", which fails the allResults check, so such
                        // products are never recorded as opened.
                        val productId = product.id ?: ""
                        // The first opened incident marks an ID. Further opened incidents for the
                        // same product change nothing, since only membership in loggedProductIds
                        // matters for the removal that follows.
                        if (allResults.contains(productId) && !loggedProductIds.contains(productId)) {
                            if (dic[productId] == null) {
                                dic[productId] = mutableListOf()
                            }
                            println("productId: $productId") // Log only when a new productId is added
                            dic[productId]?.add(incident)
                            // Every ID added here is removed from productIDS by the removeAll just
                            // after the scan.
                            loggedProductIds.add(productId) // Mark productId as logged
                        }
                    }

                }
            }
        // Remove processed productIds from the list that needs to be available
        productIDS.removeAll { excludedProductId -> loggedProductIds.contains(excludedProductId) }
        // The grouped map is printed for inspection. Only productIDS feeds the return value.
        println(dic)
    }
    else {
        // This rebuilds the same 24 IDs in the same order as the initial productIDS, so with no
        // incidents the caller gets every tracked product as "Available".
        productIDS = mutableListOf(
            "503470",
            "503468",
            "503475",
            "503467",
            "503486",
            "503476",
            "503473",
            "503474",
            "503489",
            "503488",
            "503491",
            "503478",
            "503490",
            "503484",
            "503485",
            "503464",
            "503480",
            "533248",
            "503466",
            "503479",
            "503482",
            "503481",
            "503463",
            "503462"
        )

        }


    // The list is either the full tracked list or that list minus every ID with an opened
    // incident, and its order is always preserved.
    return productIDS
}
