package com.adobe.ultimatesuccess.Activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.adobe.ultimatesuccess.model.ProductStatusDispalyItemModel
import com.adobe.ultimatesuccess.ui.theme.UltimateSuccessTheme

class StatusDetailsActivity : ComponentActivity() {

    var statusDisplayData: ProductStatusDispalyItemModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This block reads the extra again on every recomposition.
        setContent {
            UltimateSuccessTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The launching intent must carry a ProductStatusDispalyItemModel under
                    // "STATUS_DETAILS". If it is missing or of another type, the cast throws.
                    statusDisplayData =
                        intent.getSerializableExtra("STATUS_DETAILS") as ProductStatusDispalyItemModel
                    StatusDetailsView(statusDisplayData!!)
                }
            }
        }
    }

}
