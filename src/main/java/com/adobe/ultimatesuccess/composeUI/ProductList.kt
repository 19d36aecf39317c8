/*
 * Renders the product selection step of case creation. ProductList reads the "credentials"
 * preferences, records an analytics state when enabled, and asks ProductViewModel to fetch
 * products once. It observes the view model's listProducts and isLoading LiveData as Compose
 * state, so it redraws when either changes. It shows a spinner while loading; otherwise it shows
 * the first org's entitlements, filtered, deduplicated by product code and sorted by name.
 * ProductListItems draws each row, hands the tapped entitlement to the caller's callback, then
 * navigates to "caseCreation".
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.livedata.observeAsState
import androidx.navigation.NavHostController
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.Entitlement
import com.adobe.ultimatesuccess.model.ProductEntitlements
import com.adobe.ultimatesuccess.model.ProductEntitlementsWithProductName
import com.adobe.ultimatesuccess.utils.Constant
import com.adobe.ultimatesuccess.viewmodel.ProductViewModel
import java.util.HashMap

/**
 * Entry composable for choosing a product; getProductItem receives the entitlement the user taps,
 * and navHostController drives the header and the move to case creation.
 */
@Composable
fun ProductList(
    getProductItem: (productEntitlements: Entitlement) -> Unit,
    navHostController: NavHostController
) {
    val productViewModel: ProductViewModel = viewModel()
    val context = LocalContext.current
    // This one preferences file supplies the analytics flag, the access token and the owner org
    // used by the effect below.
    val sharedPrefrences = context?.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    val listProducts = productViewModel.listProducts.observeAsState()
    val isLoading = productViewModel.isLoading.observeAsState()
    // These are plain locals, not remembered state, so they start empty on every recomposition;
    // the deduplication below applies within a single composition pass.
    var productCodeItem: List<String> = listOf()
    var productEntitlementsList: List<ProductEntitlements> = listOf()
    // Keyed on Unit, so it runs once when ProductList enters composition and not on recomposition;
    // analytics tracking and the fetch therefore happen once per visit.
    LaunchedEffect(key1 = Unit) {
        val isAnalyticsEnabled =
            sharedPrefrences?.getBoolean("enableAnalytics", false) == true
        if (isAnalyticsEnabled) {
            val state = HashMap<String, String>()
            state["screenName"] = "Case Creation Page"
            MobileCore.trackState("Case Creation", state)
        }
        // Sets the loader before starting the fetch, so the spinner branch is taken while products
        // are requested.
        productViewModel.updateLoaderState(true)
        // Passes the stored access token and owner org straight to the view model's fetch.
        productViewModel.getAllProducts(sharedPrefrences?.getString("accessToken", "")!!,sharedPrefrences!!.getString("owner_org","")!! )
    }
    // Full-screen container whose gradient drawable is stretched to fill its bounds, whatever the
    // aspect ratio.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .paint(
                painterResource(id = R.drawable.gradient_background),
                contentScale = ContentScale.FillBounds
            )
    ) {
        Column(
            modifier = Modifier

                .fillMaxWidth()
                .fillMaxHeight()
        ) {
            HeaderView(navHostController = navHostController, false, true)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally

            ) {
                Text(
                    "Steps",
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
                // Two-step progress indicator: a filled circle for step 1, a connector line, and
                // an outlined circle for step 2.
                Row(
                    modifier = Modifier
                        .padding(vertical = 26.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 500dp corner radius is more than half of the 34dp side, so the shape is
                    // drawn as a full circle.
                    Row(
                        modifier = Modifier
                            .width(34.dp)
                            .height(34.dp)
                            .background(Color.Black, RoundedCornerShape(500.dp))
                            .clip(RoundedCornerShape(500.dp))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "1",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                        )
                    }
                    // Padding comes before background, so only the middle 76 - 2 × 15 = 46dp of
                    // the line is painted black.
                    Row(
                        modifier = Modifier
                            .height(1.dp)
                            .width(76.dp)
                            .padding(horizontal = 15.dp)
                            .background(Color.Black),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {

                    }
                    Row(
                        modifier = Modifier
                            .height(34.dp)
                            .width(34.dp)
                            .border(1.2.dp, Color.Black, RoundedCornerShape(500.dp))
                            .clip(RoundedCornerShape(500.dp))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "2",
                            color = Color.Black,
                            fontSize = 18.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                        )
                    }
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 28.dp)
                        .padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.Start
                ) {

                    Text(
                        "Open a Case.",
                        color = Color.Black,
                        fontSize = 22.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                    Text(
                        "Select a product to get started.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                    )
                   // A null value, before any emission, counts as not loading and falls through to
                   // the list branch.
                   if(isLoading.value == true){
                       Row(modifier = Modifier
                           .fillMaxWidth()
                           .fillMaxHeight()
                           .padding(top = 50.dp),
                           horizontalArrangement = Arrangement.Center,
                           verticalAlignment = Alignment.CenterVertically){
                           CircularProgressIndicator()
                       }
                    } else {
                       Column( modifier = Modifier.padding(vertical = 20.dp),horizontalAlignment = Alignment.Start){
                           // Guards against a null result and an empty orgs list; only orgs[0] is
                           // ever read.
                           if(listProducts.value!=null && listProducts.value!!.orgs.size!=0){
                               var productItems: List<ProductEntitlementsWithProductName> = listOf()
                               for(productEntitlements in listProducts.value!!.orgs[0].product_entitlements){
                                   // Keeps an entitlement when its product code contains "dx" or
                                   // is a key of Constant.products; all others are dropped.
                                   if(productEntitlements.entitlement.productCode.contains("dx") || Constant.products.containsKey(productEntitlements.entitlement.productCode)) {
                                       val productCode = productEntitlements.entitlement.productCode
                                       // keep only the first entitlement for each product code
                                       val duplicateProductCodes =
                                           productCodeItem.filter { item -> item == productCode }
                                       // For codes seen in order [a, b, a], the second a finds one
                                       // match and is skipped, so only the first entitlement per
                                       // code is shown.
                                       if (duplicateProductCodes.size <= 0) {
                                           productCodeItem = productCodeItem + productCode
                                           productEntitlementsList =
                                               productEntitlementsList + productEntitlements
                                           val productName = Constant.getProductBasedOnCode(
                                               productCodeItem = productEntitlements.entitlement.productCode
                                           )
                                           // A code with no known name gets an empty string, which
                                           // sorts ahead of every non-empty name.
                                           val productItem = ProductEntitlementsWithProductName(productName?:"",productEntitlements.entitlement)
                                           productItems = productItems+ productItem
                                       }

                                   }
                               }
                               if(productItems.isNotEmpty()){
                                   // Sorts case-insensitively, so "beta" and "Alpha" come out as
                                   // "Alpha", "beta".
                                   val listSorted = productItems.sortedWith { l, r -> l.productName.lowercase().compareTo(r.productName.lowercase()) }
                                   for(product in listSorted) {
                                       // The whole sorted list is passed along so each row can
                                       // announce its position among its siblings.
                                       ProductListItems(product.entitlement, navHostController,getProductItem,listSorted,product)
                                   }
                               }
                           }

                       }
                    }
                }
            }
        }
    }
}
/**
 * Draws one tappable product row. tempName is the full sorted list and producItem is this row's
 * entry, used only to compute the accessibility position.
 */
@Composable
fun ProductListItems(
    productEntitlements: Entitlement,
    navHostController: NavHostController,
    getProductItem: (productEntitlements: Entitlement) -> Unit,
    tempName : List<ProductEntitlementsWithProductName>,
    producItem : ProductEntitlementsWithProductName

) {
    // indexOf returns a 0-based index of the first equal entry, so adding 1 gives a 1-based
    // position; the third of five rows reads "Item 3 of 5".
    val index = tempName.indexOf(producItem)+1
    val listSize = tempName.size
    Column() {
        Box(
            Modifier
                .shadow(15.dp)
                .padding(vertical = 5.dp)
        ) {
            // Modifier order matters here: the white rounded background is drawn at the row's full
            // size. The semantics and click area sit inside the 5dp vertical padding and include
            // the 25dp/24dp inner padding.
            Row(
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .semantics(mergeDescendants = false) {
                        contentDescription = "Item $index of $listSize"
                    }
                    .clickable {
                        // The callback runs before navigate, so the selection is handed over
                        // before the route change starts.
                        getProductItem(productEntitlements)
                        navHostController.navigate("caseCreation")
                    }
                    .padding(
                        horizontal = 25.dp,
                        vertical = 24.dp
                    )
                    .clip(RoundedCornerShape(8.dp)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically

            ) {
                // The name is looked up again from the code here rather than taken from
                // producItem. When it is null, only the Text is skipped and the row shows just the
                // chevron.
                val productName = Constant.getProductBasedOnCode(productEntitlements.productCode)
                if(productName !=null)
                Text(
                    productName,
                    color = Color.Black,
                    fontSize = 18.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
                // The chevron always renders, since the unbraced if above covers only the Text.
                Image(
                    painter = painterResource(id = R.drawable.cheveron),
                    contentDescription = "Select product to open a case",
                    modifier = Modifier.height(16.dp)
                )
            }
        }
    }
}
