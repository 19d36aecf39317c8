/*
 * Shows one support case: it loads the case for the given caseId and renders a header, status,
 * title and description, then a two-tab pager with case updates and case details. Credentials come
 * from the "credentials" shared preferences, and both the first fetch and any later fetch or note
 * post go through CasesViewModel. Its LiveData is observed as Compose state, so each new value
 * recomposes the screen. The back arrow and the system back button both restart
 * BottomNavigationActivity with a refresh flag, then finish the current activity.
 */
package com.adobe.ultimatesuccess.composeUI

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.Activities.ProfileActivity
import com.adobe.ultimatesuccess.BottomNavigationActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.model.CustomerNote
import com.adobe.ultimatesuccess.model.CustomerNoteRequestModel
import com.adobe.ultimatesuccess.utils.Constant
import com.adobe.ultimatesuccess.viewmodel.CasesViewModel

@Composable
fun CaseDetailsMain(
    navHostController: NavHostController,
    caseId: String,
    getAllEmailLists : (Array<String>) -> Unit
) {
    // The hosting context is used to read shared preferences, to start activities, and to finish
    // the host when leaving the screen.
    var context = LocalContext.current

    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // CasesViewModel survives recompositions and is shared by the fetch, the note post and the
    // refresh callbacks below.
    val model: CasesViewModel = viewModel()

    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // observeAsState turns each LiveData into Compose State whose value is null until the LiveData
    // emits, so every check below compares with == true or uses safe calls.
    val caseDetails = model.caseDetails.observeAsState()
    val isLoading = model.isLoading.observeAsState()
    val noDataFound = model.noCaseDetailsFound.observeAsState()

    // Keyed on Unit, this effect runs once when the screen enters composition and not again on
    // recomposition, so tracking and the initial fetch happen a single time per visit.
    LaunchedEffect(Unit) {
        // Prints the analytics opt-in flag to standard output; a missing key reads as false.
        println(sharedPreferences.getBoolean("enableAnalytics", false))
        // The screen state is sent to the Adobe Mobile SDK only when the user has opted in; the
        // context map carries just the screen name.
        if (sharedPreferences.getBoolean("enableAnalytics", false)){
            val data = HashMap<String, String>()
            data["screenName"] = "Case Details Page"
            MobileCore.trackState("Case Details", data)
        }
        // The loader is switched on before the fetch so the spinner branch is shown while the
        // request runs; this screen never switches it off, so it stays on until the view model
        // changes isLoading.
        model.updateLoaderState(true)
        // Expects accessToken, owner_org and adobeId to be stored already; getString returns null
        // for an absent key and the !! then throws.
        model.getCaseDetails(
            sharedPreferences.getString("accessToken", null)!!,
            sharedPreferences.getString("owner_org", null)!!,
            sharedPreferences.getString("adobeId", null)!!,
            caseId
        )
    }

    // Tab index 0 is "Case Updates" and index 1 is "Case Details"; the pager's page count lambda
    // reads this list, so it has 2 pages matching the tabs.
    val tabItems = listOf(TabItem(title = "Case Updates"), TabItem(title = "Case Details"))
    var selectedIndexItem by remember {
        // Holds the selected tab index across recompositions; it starts at 0, so the updates tab
        // opens first.
        mutableStateOf(0)
    }
    val pagerState = rememberPagerState(pageCount = {tabItems.size})

    // Keep the selected tab and the pager page in sync
    LaunchedEffect(selectedIndexItem) {
        // Example: tapping tab 1 sets selectedIndexItem to 1, which relaunches this effect and
        // animates the pager to page 1.
        pagerState.animateScrollToPage(selectedIndexItem)
    }
    LaunchedEffect(pagerState.currentPage ) {
        // Example: swiping to page 0 sets selectedIndexItem to 0; the effect above then animates
        // to page 0, where the pager already is, and assigning the same value back triggers no
        // further change, so the two effects do not loop.
        selectedIndexItem = pagerState.currentPage

    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
    ) {

        // Loading takes priority over everything else: while isLoading is true only the centered
        // spinner is shown, whatever noCaseDetailsFound says.
        if (isLoading.value == true) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),

                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                CircularProgressIndicator()
            }
        } else {

            // When loading is done and the view model reports no details, CaseErrorScreen replaces
            // the whole content and receives the nav controller.
            if (noDataFound.value == true) {
                CaseErrorScreen(navHostController)
            } else {
                // Box stacks its children in order, so the 210dp gradient image is drawn first and
                // the header column is drawn over it.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart

                ) {
                    Image(
                        painter = painterResource(id = R.drawable.gradient),
                        contentDescription = "Case details header image",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(210.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Spacer(modifier = Modifier.height(20.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 25.dp, vertical = 18.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.back_arrow),
                                contentDescription = "Go back",
                                modifier = Modifier.clickable {
                                    // NEW_TASK with CLEAR_TASK clears the existing task before
                                    // BottomNavigationActivity starts, and the caseRefresh extra
                                    // is set to true for that activity to read; the cast assumes
                                    // the host is a ComponentActivity and throws otherwise.
                                    val intent =
                                        Intent(context, BottomNavigationActivity::class.java)
                                    intent.putExtra("caseRefresh", true)
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    context.startActivity(intent)

                                    (context as ComponentActivity).finish()
                                },
                                colorFilter = ColorFilter.tint(Color.Black)
                            )
                            Image(
                                painterResource(com.adobe.ultimatesuccess.R.mipmap.adobe_logo_white),
                                "Header Logo",
                                modifier = Modifier
                                    .height(15.dp)
                            )
                            // Circular avatar button: a 42dp square with a large corner radius,
                            // filled with a fixed purple, that opens ProfileActivity when tapped.
                            Row(
                                modifier = Modifier
                                    .background(
                                        Color(
                                            red = 115,
                                            green = 38,
                                            blue = 211
                                        ), RoundedCornerShape(100f)
                                    )
                                    .width(42.dp)
                                    .height(42.dp)
                                    .clickable {
                                        context.startActivity(
                                            Intent(
                                                context,
                                                ProfileActivity::class.java
                                            )
                                        )
                                    },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                // Initials are the first character of first_name and last_name;
                                // absent keys fall back to "N" and "A", so a user with neither
                                // name stored sees "NA". A stored empty string has no character at
                                // index 0, and indexing it throws.
                                Text(
                                    text = "${
                                        sharedPreferences.getString(
                                            "first_name",
                                            "N"
                                        )!!.toCharArray()[0]
                                    }" + "${
                                        sharedPreferences.getString(
                                            "last_name",
                                            "A"
                                        )!!.toCharArray()[0]
                                    }",
                                    color = Color.White,
                                    fontSize = 18.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))

                                )
                            }
                        }

                        Column(
                            modifier = Modifier.padding(horizontal = 25.dp, vertical = 36.dp)
                        ) {
                            // Header fields read the nullable caseDetails with safe calls, so they
                            // render before the details arrive; the last-modified value is passed
                            // through Constant.convertToLocalData only when it is non-null.
                            Text(
                                text = "Case # ${caseDetails.value?.caseId}",
                                color = Color.White,
                                fontSize = 23.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))

                            )
                            Text(
                                text = "Last Updated: ${
                                    caseDetails.value?.lastModified?.let {
                                        Constant.convertToLocalData(
                                            it
                                        )
                                    }
                                }",
                                modifier = Modifier.padding(top = 9.dp),
                                color = Color.White,
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                            )
                        }
                        // Only this block of status, title and description scrolls vertically; the
                        // tab row and pager below sit outside the scroll container.
                        Column(
                            modifier = Modifier
                                .padding(horizontal = 26.dp)
                                .verticalScroll(rememberScrollState())
                        ) {
                            Row(
                                modifier = Modifier.padding(top = 16.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A 16dp rounded dot acts as the status indicator: green only when
                                // status equals 0, red for any other value, including null before
                                // the details load.
                                Row(
                                    modifier = Modifier
                                        .width(16.dp)
                                        .height(16.dp)
                                        .background(
                                            if (caseDetails.value?.status == 0) {
                                                colorResource(R.color.color_green)

                                            } else {
                                                colorResource(R.color.color_red_error)
                                            }, RoundedCornerShape(8.dp)
                                        ),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.Start
                                ) {

                                }
                                Text(
                                    text = "${caseDetails.value?.statusText}",
                                    modifier = Modifier.padding(start = 8.dp),
                                    color = colorResource(id = R.color.color_light_black),
                                    fontSize = 17.sp,
                                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                                )
                            }
                            Text(
                                text = "${caseDetails.value?.title}",
                                modifier = Modifier.padding(top = 16.dp),
                                fontSize = 28.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                            )
                            Text(
                                text = "${caseDetails.value?.description}",
                                modifier = Modifier.padding(top = 8.dp),
                                color = colorResource(id = R.color.text_color),
                                fontSize = 20.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                            )
                        }
                        // selectedTabIndex drives the indicator position, and each Tab's onClick
                        // writes the index, which the effect above turns into a pager scroll.
                        TabRow(selectedTabIndex = selectedIndexItem, modifier = Modifier.padding(top = 20.dp)) {
                            tabItems.forEachIndexed { index, item ->
                                Tab(selected = selectedIndexItem == index, onClick = {
                                         selectedIndexItem = index
                                },
                                text = {
                                    Text(text = item.title)
                                })
                            }

                        }
                        HorizontalPager(
                            state = pagerState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight()){ it ->
                            Row (modifier = Modifier.fillMaxHeight(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top){
                                // Inside the pager, `it` is the page index: page 0 shows updates
                                // and every other page, here only page 1, shows details.
                                if(it==0){

                                    // CaseUpdates needs a non-null details object, so page 0 stays
                                    // empty until the details load, whereas CaseDetails on page 1
                                    // receives the nullable value directly.
                                    if (caseDetails.value != null) {
                                        CaseUpdates(
                                            caseDetails.value!!,{
                                                // In this callback `it` is the value passed by
                                                // CaseUpdates, not the page index; it is wrapped in
                                                // CustomerNote and sent together with owner_org,
                                                // adobeId, the caseId and two fixed strings.
                                                val customerNoteModel = CustomerNote(it)
                                                val customerNoteRequestModel = CustomerNoteRequestModel(
                                                    sharedPreferences.getString("owner_org", null)!!,
                                                    sharedPreferences.getString("adobeId", null)!!,
                                                    caseId,
                                                    "incident",
                                                    customerNoteModel,
                                                    "IMS"
                                                )
                                                // The note is posted with the stored access token,
                                                // and the same !! preconditions on the stored
                                                // credentials apply.
                                                model.updateCustomerNote(
                                                    sharedPreferences.getString("accessToken", null)!!,
                                                    customerNoteRequestModel
                                                )

                                            }
                                        )
                                    }

                                }else{
                                    CaseDetails(navHostController = navHostController, caseDetails.value,getAllEmailLists,
                                        {
                                            // Refresh callback handed to CaseDetails: it calls
                                            // getCaseDetails again with the same credentials and
                                            // caseId, but unlike the first load it does not call
                                            // updateLoaderState(true) first, so this screen does
                                            // not show its spinner for the refetch.
                                            model.getCaseDetails(
                                                sharedPreferences.getString("accessToken", null)!!,
                                                sharedPreferences.getString("owner_org", null)!!,
                                                sharedPreferences.getString("adobeId", null)!!,
                                                caseId
                                            )
                                        })

                                }

                            }
                        }

                    }
                }
            }
        }
    }
    // Intercepts the system back press while this screen is in composition and repeats the
    // back-arrow logic exactly, so both exits clear the task, restart BottomNavigationActivity
    // with caseRefresh set, and finish the host; a change to one exit should be made to both.
    BackHandler {
        val intent =
            Intent(context, BottomNavigationActivity::class.java)
        intent.putExtra("caseRefresh", true)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)

        (context as ComponentActivity).finish()
    }

}
