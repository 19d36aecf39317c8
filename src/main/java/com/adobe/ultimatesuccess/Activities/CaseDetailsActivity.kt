/*
 * Hosts the screens for one case in a Compose navigation graph that starts at the "cases" route.
 * The case id comes from the launching intent's extras and is passed to every destination. The
 * main screen reports the case's email ids back through getAllEmailLists, which stores them in
 * listEmailIds so the add-watchers screen can read them when it is composed.
 */
package com.adobe.ultimatesuccess.Activities

import android.content.SharedPreferences
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.adobe.ultimatesuccess.composeUI.AddWatchers
import com.adobe.ultimatesuccess.composeUI.CaseDetailsMain
import com.adobe.ultimatesuccess.composeUI.CaseReOpen
import com.adobe.ultimatesuccess.composeUI.CloseCase
import com.adobe.ultimatesuccess.composeUI.EscalateToManagement

class CaseDetailsActivity : ComponentActivity() {
    /**
     * Starts empty in onCreate and changes only through getAllEmailLists. It is a plain field, not
     * Compose state, so AddWatchers gets whatever array it held when that route was composed.
     */
    lateinit var listEmailIds: Array<String>
    lateinit var mpref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = intent.extras
        mpref = getSharedPreferences("credentials", MODE_PRIVATE)
        // The !! throws if the intent carries no extras at all. A missing "caseId" gives null
        // instead, and only the "cases" route rejects that with its own !!.
        val caseId = bundle!!.getString("caseId")
        listEmailIds = arrayOf<String>()
        enableEdgeToEdge()

        setContent {
            val navController = rememberNavController()

            NavHost(navController = navController, startDestination = "cases") {
                composable("cases") {
                    // The function reference lets the main screen push its email list into the
                    // activity before it navigates to "addWatchers".
                    CaseDetailsMain(
                        navHostController = navController,
                        caseId = caseId!!,
                        ::getAllEmailLists
                    )
                }
                composable("addWatchers") {
                    AddWatchers(
                        caseId = caseId,listEmailFromCaseDetails = listEmailIds
                    )
                }
                composable("escalate") {
                    EscalateToManagement(caseId)
                }
                composable("closeCase") {
                    CloseCase(caseId)
                }
                composable("reopen") {
                    CaseReOpen(caseId)
                }
            }


        }


    }


    private fun getAllEmailLists(listEmail: Array<String>){
        this.listEmailIds = listEmail
    }


    
}
