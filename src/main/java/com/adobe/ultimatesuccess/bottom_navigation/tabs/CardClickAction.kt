/*
 * Handles a tap on one home-screen card as a no-argument function object. When the
 * "enableAnalytics" preference is on, it first records a "Home" action carrying the card's name.
 * It then compares that name with string resources to pick a destination: case creation, contact
 * details, the Cases route inside the nav graph, or, for any other name, a web view. The list is
 * read through a Ref at tap time, so it sees whatever list the holder currently points to.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.navigation.NavHostController
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.Activities.CaseCreationActivity
import com.adobe.ultimatesuccess.Activities.ContactDetailsActivity
import com.adobe.ultimatesuccess.Activities.WebviewActivity
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.navigation.NavItem
import com.adobe.ultimatesuccess.utils.Config
import com.adobe.ultimatesuccess.viewmodel.ContactViewModel
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class CardClickAction(
    private val sharedPreferences: SharedPreferences,
    private val cardList: Ref.ObjectRef<List<CardListModel>>,
    private val index: Int,
    private val context: Context,
    private val viewModel: ContactViewModel,
    private val navHostController: NavHostController
) : Lambda<Unit>(0),
    Function0<Unit> {
    /**
     * cardList.element[index] is read at call time; an index outside the current list throws
     * before any navigation happens.
     */
    override operator fun invoke() {
        if (sharedPreferences.getBoolean("enableAnalytics", false)) {
            val contextData = mutableMapOf("screenName" to cardList.element[index].cardName)
            MobileCore.trackAction(
                "Home",
                contextData
            )
        }

        // Card names are matched against the same string resources the cards are titled with; any
        // other name falls through to the community web page.
        when (cardList.element[index].cardName) {
            context.getString(R.string.create_case_txt) -> {
                val intent =
                    Intent(
                        context,
                        CaseCreationActivity::class.java
                    )
                context.startActivity(intent)
            }

            context.getString(R.string.home_start_chat_txt) -> {
                if (sharedPreferences.getBoolean("enableAnalytics", false)) {
                    val data = mutableMapOf("screenName" to "Home Screen")
                    // With analytics on, a chat tap records two events: the "Home" action above
                    // and this state.
                    MobileCore.trackState("Start Chart", data)
                }
                context.startActivity(Intent(context, ContactDetailsActivity::class.java))
            }

            context.getString(R.string.goto_cases_txt) -> {
                // The view model's selected index is set to 2 alongside the navigation to the
                // Cases route.
                viewModel.updateSelectedIndex(2)
                navHostController.navigate(NavItem.Cases.path) {
                    // Popping to the start route with saveState, plus launchSingleTop and
                    // restoreState, keeps repeated taps from stacking copies; popUpTo is skipped
                    // when the graph has no start route.
                    navHostController.graph.startDestinationRoute?.let {
                        popUpTo(it) {
                            saveState = true
                        }
                    }
                    launchSingleTop = true
                    restoreState = true
                }
            }

            else -> {
                val url = Config.GOTO_COMMUNITY
                val intent = Intent(context, WebviewActivity::class.java)
                // The web view receives the URL and a community flag as intent extras under these
                // keys.
                intent.putExtra("REDIRECTION_URL", url)
                intent.putExtra("IS_FROM_COMMUNITY", true)
                context.startActivity(intent)
            }
        }
    }
}
