/*
 * PLACEHOLDER until branch `pages` lands: the Status tab and its two helpers are in StatusScreen.kt,
 * which compiles there. The helpers here do what StatusScreen.kt's do, so Home's status summary
 * works meanwhile. Delete this file when merging `pages`.
 */
package com.adobe.ultimatesuccess.bottom_navigation.tabs

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.adobe.ultimatesuccess.model.AdobeProductsStatusModel
import com.adobe.ultimatesuccess.model.Incident

@Composable
fun StatusScreen(navController: NavHostController) {
}

private val statusProductIds = listOf(
    "503470", "503468", "503475", "503467", "503486", "503476", "503473",
    "503474", "503489", "503488", "503491", "503478", "503490", "503484", "503485",
    "503464", "503480", "533248", "503466", "503479", "503482", "503481", "503463", "503462"
)

fun getIncidentProductIDS(productsStatusList: AdobeProductsStatusModel): Map<String, List<Incident>> {
    val dic = mutableMapOf<String, List<Incident>>()
    productsStatusList.incidents?.forEach { incident ->
        incident.products.forEach { product ->
            if (product.status == "Opened" && product.id in statusProductIds && product.id !in dic) {
                dic[product.id] = listOf(incident)
            }
        }
    }
    return dic
}

fun getExcludedProductIDS(productsStatusList: AdobeProductsStatusModel): List<String> =
    statusProductIds - getIncidentProductIDS(productsStatusList).keys
