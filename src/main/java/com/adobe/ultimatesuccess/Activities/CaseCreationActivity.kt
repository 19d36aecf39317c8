/*
 * Runs a two-route navigation graph: a products list first, then case creation for the entitlement
 * picked there. ProductList gets getProductItem as a callback that stores the chosen Entitlement
 * on the activity. The case creation route draws CaseCreationView only once that value exists.
 * Each route also sets how the window handles the system bars when it is composed.
 */
package com.adobe.ultimatesuccess.Activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.adobe.ultimatesuccess.composeUI.CaseCreationView
import com.adobe.ultimatesuccess.composeUI.ProductList
import com.adobe.ultimatesuccess.model.Entitlement

class CaseCreationActivity : ComponentActivity() {

    /**
     * This is not Compose state, so assigning it does not trigger recomposition; it is read only
     * when the caseCreation route composes.
     */
    lateinit var productEntitlement: Entitlement
    override fun onCreate(savedInstanceState: Bundle?) {
       super.onCreate(savedInstanceState)
          setContent {
              //products list view
              val navController = rememberNavController()
              NavHost(navController = navController,
                  startDestination = "products"){
                  composable(route = "products"){
                      WindowCompat.setDecorFitsSystemWindows(window, true)
                      ProductList(getProductItem = this@CaseCreationActivity::getProductItem,navController)
                  }
                  composable(route = "caseCreation") {
                      this@CaseCreationActivity.enableEdgeToEdge()
                      // Guards the lateinit read: if nothing was selected before navigating, the
                      // route renders empty instead of throwing.
                      if (this@CaseCreationActivity::productEntitlement.isInitialized) {
                      CaseCreationView(
                          productEntitlements = productEntitlement,
                          navController = navController
                      )}
                  }
              }
          }
     }
    private fun getProductItem(productEntitlements: Entitlement){
        productEntitlement = productEntitlements
    }
}
