/*
 * Shows the account team read from the ContactViewModel's LiveData and starts a load once if
 * nothing is loaded or loading. Raw member rows are flattened by getTeamMembersList into one entry
 * per named role. The first five entries feed the overlapping avatar row, and the full list feeds
 * the rows below. A spinner item shows between the two while loading. sendEmail hands an address
 * to a mail app.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.composeUI.AdobeMembersListItem
import com.adobe.ultimatesuccess.composeUI.HeaderView
import com.adobe.ultimatesuccess.model.AdobeMembersModel
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.viewmodel.ContactViewModel

/**
 * The Contact tab: the org's account team as avatars (at most five, the fifth a "+N" tile when
 * there are more) and as rows with name, role and email, then Adobe's phone and hours.
 */
@Composable
fun ContactScreen(navHostController: NavHostController, viewModel: ContactViewModel) {
    val context = LocalContext.current
    // The owner_org value is read from here only when a load is started; a missing key gives the
    // default string.
    val sharedPreference = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // observeAsState holds null until the LiveData has a value and recomposes this screen on each
    // change.
    val adobeMembers = viewModel.adobeMembersList.observeAsState()
    val loader = viewModel.isLoading.observeAsState()

    // Home loads the team first; this covers a shell opened on another tab.
    LaunchedEffect(key1 = Unit) {
        // The effect runs once each time this screen enters composition. A null list means not yet
        // loaded, so a non-null but empty list also skips the fetch. The loader flag is set before
        // fetching so that a second screen's check also skips.
        if (adobeMembers.value == null && loader.value != true) {
            val ownerOrg = getOrganiztionIDFromString(sharedPreference.getString("owner_org", "")!!)
            viewModel.updateLoaderState(true)
            // Production builds query the owner's organisation; other builds always use
            // MEMBERS_API_TEST_ORG_ID.
            viewModel.fetchAdobeMembers(Config.SNAP_API_ACCESS_TOKEN, if (Config.IS_PRODUCTION) ownerOrg else MEMBERS_API_TEST_ORG_ID)
        }
    }

    // Before the first load, null becomes an empty list, so the avatar row and the member rows
    // both start empty.
    val contactList = getTeamMembersList(adobeMembers.value ?: listOf())
    // take(5) keeps all entries when there are fewer. For example, 7 entries give 5 here, and 7 >
    // 5 picks the first branch below; exactly 5 entries pick the else branch.
    val displayItems = contactList.take(5)

    Column(modifier = Modifier.fillMaxSize()) {
        HeaderView(navHostController)

        LazyColumn(modifier = Modifier.fillMaxSize().background(colorResource(R.color.products_bg_color))) {
            item {
                Text(
                    text = stringResource(R.string.ultimate_success_team_txt),
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    color = Color.Black,
                    fontSize = 24.sp,
                    textAlign = TextAlign.Center,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
            }

            item {
                Box(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp), contentAlignment = Alignment.Center) {
                    // The negative spacing overlaps each avatar 10dp onto its neighbour.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy((-10).dp)) {
                        items(
                            count = displayItems.size,
                            key = ContactTeamsListKey({ index, _ -> index }, displayItems),
                            contentType = ContactTeamsListItemType(displayItems)
                        ) { index ->
                            // Past five members the fifth circle counts the rest.
                            if (contactList.size > 5) {
                                ContactTeamsListItemContent(displayItems, contactList)(this, index)
                            } else {
                                ContactTeamsListItemContentAlt(displayItems, contactList)(this, index)
                            }
                        }
                    }
                }
            }

            // Added only while loading, between the avatars and the full list.
            if (loader.value == true) {
                item {
                    CircularProgressIndicator(modifier = Modifier.padding(24.dp))
                }
            }

            // Every entry gets a row here, not just the five shown as avatars.
            items(contactList) { member ->
                AdobeMembersListItem(member)
            }

            item {
                Column(modifier = Modifier.padding(24.dp)) {
                    Text(
                        text = stringResource(R.string.contact_adobe_txt),
                        color = Color.Black,
                        fontSize = 20.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                    ContactInfo(stringResource(R.string.phone_number_txt), stringResource(R.string.phone_number_content_txt))
                    ContactInfo(stringResource(R.string.working_hours_txt), stringResource(R.string.working_hours_content_txt))
                }
            }
        }
    }
}

/**
 * The Spacer sits above each title, so each pair is 16dp below the previous one and the first pair
 * is 16dp below the heading.
 */
@Composable
private fun ContactInfo(title: String, content: String) {
    Spacer(modifier = Modifier.height(16.dp))
    Text(
        text = title,
        color = Color.Black,
        fontSize = 16.sp,
        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
    )
    Text(
        text = content,
        color = Color.Black,
        fontSize = 16.sp,
        fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
    )
}

/**
 * Every role of every row that has both a name and an email (not empty, not "NULL"), in the order
 * AE, CSM, TAM, SSM, TAD, with its title and circle colour.
 */
fun getTeamMembersList(list: List<AdobeMembersModel>): List<AdobeTeamMembersListModel> =
    list.flatMap { member ->
        listOf(
            listOf(member.ae, member.aeEmail, "ACCOUNT EXECUTIVE", "#0265DC"),
            listOf(member.csmName, member.csmEmail, "CUSTOMER SUCCESS MANAGER", "#7326D3"),
            listOf(member.tam, member.tamEmail, "TECHNICAL ACCOUNT MANAGER", "#9D039E"),
            listOf(member.ssm, member.ssmEmail, "SUPPORT SERVICE MANAGER", "#C82269"),
            listOf(member.tad, member.tadEmail, "TECHNICAL ACCOUNT DIRECTOR", "#0265DC")
        )
    }.filter { (name, email) ->
        !name.isNullOrEmpty() && name != "NULL" && !email.isNullOrEmpty() && email != "NULL"
    }.map { (name, email, title, color) ->
        AdobeTeamMembersListModel(name, getInitials(name), title, "", email, color)
    }

/**
 * Opens the mail app on a new message to address.
 */
fun sendEmail(context: Context, address: String) {
    // ACTION_SENDTO with a mailto: URI offers only apps that send to an address. If no app can
    // handle it, startActivity throws ActivityNotFoundException, which this function does not
    // catch.
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.data = Uri.parse("mailto:$address")
    context.startActivity(intent)
}
