/*
 * Shows the details of one product status incident. StatusDetailsActivity reads a serialized
 * ProductStatusDispalyItemModel from its launching intent and hands it to StatusDetailsView.
 * StatusDetailsView stacks a fixed back bar over a scrolling column that holds a title block, an
 * issue card and a solution card. Each composable only reads fields of that one model instance,
 * and none of them hold state of their own. The one way forward from the screen is the subscribe
 * button on a non-closed issue, which opens WebviewActivity with a URL built from
 * Config.STATUS_SUBSCRIPTION, the event id and the product id.
 */
package com.adobe.ultimatesuccess.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adobe.ultimatesuccess.R
import com.adobe.ultimatesuccess.bottom_navigation.tabs.SubscribeText
import com.adobe.ultimatesuccess.bottom_navigation.tabs.hexStringToColor
import com.adobe.ultimatesuccess.model.ProductStatusDispalyItemModel
import com.adobe.ultimatesuccess.ui.theme.UltimateSuccessTheme
import com.adobe.ultimatesuccess.utils.Config

/**
 * Hosts the Compose screen; it takes all of its data from the intent extra "STATUS_DETAILS", so
 * any caller starting this activity must put a ProductStatusDispalyItemModel under that key.
 */
class StatusDetailsActivity : ComponentActivity() {

    /**
     * Nullable and declared as a var because it is only assigned inside the setContent lambda,
     * after the activity object already exists.
     */
    var statusDisplayData: ProductStatusDispalyItemModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            UltimateSuccessTheme {
                Surface(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // This read runs inside composition, so it is repeated whenever the Surface
                    // content recomposes; if the extra is missing or holds another type, the
                    // non-null cast throws and the activity fails to open.
                    statusDisplayData =
                        intent.getSerializableExtra("STATUS_DETAILS") as ProductStatusDispalyItemModel
                    // The field was just set by a non-null cast, so the !! here cannot hit null.
                    StatusDetailsView(statusDisplayData!!)
                }
            }
        }
    }

}

/**
 * Builds the whole page from one model; the three sections below it only read the model and pass
 * nothing back.
 */
@Composable
fun StatusDetailsView(statusDisplayData: ProductStatusDispalyItemModel) {
    // Resolves to null when the composition's context is not an Activity, for example in a
    // preview; the back button then does nothing instead of crashing.
    val activity = LocalContext.current as? Activity
    // The back bar sits outside the scrolling column, so it stays pinned at the top while the
    // sections below it scroll.
    Column(modifier = Modifier
        .background(color = colorResource(R.color.products_bg_color))
        .fillMaxHeight()){
        BackBtnView(activity)
        // verticalScroll comes before padding, so the 26dp sides and 30dp bottom are inside the
        // scrollable content and scroll with it rather than framing the viewport.
        Column(modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(start = 26.dp, end = 26.dp, bottom = 30.dp)
            .fillMaxSize()) {
            Spacer(modifier = Modifier.height(10.dp))
            // The sections run in a fixed order of title, issue card, then solution card,
            // separated by 30dp and 20dp gaps.
            StatusTitleView(statusDisplayData)
            Spacer(modifier = Modifier.height(30.dp))
            IssueDetailsView(statusDisplayData)
            Spacer(modifier = Modifier.height(20.dp))
            SolutionStatusView(statusDisplayData)
        }
    }
}

/**
 * A plain 68dp bar holding only a back arrow, indented 25dp from the left edge.
 */
@Composable
fun BackBtnView(activity: Activity?) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
        .background(color = colorResource(R.color.products_bg_color))
        .fillMaxWidth()
        .height(68.dp)
        .padding(horizontal = 0.dp, vertical = 0.dp))  {
        Spacer(modifier = Modifier.width(25.dp))
        Icon(
            painter = painterResource(id = R.drawable.back_arrow),
            contentDescription = "Go back",
            modifier = Modifier.clickable {
                // Finishing the activity returns the user to whichever screen launched it; with a
                // null activity the tap is ignored.
                activity?.finish()
            },
            tint = Color.Black
        )
    }
}

/**
 * Heading block: a colored status dot next to the product name, with the severity text below.
 */
@Composable
fun StatusTitleView(statusDisplayData: ProductStatusDispalyItemModel) {
    Column {
        Row (verticalAlignment = Alignment.Top) {
            // A 9dp circle filled with the model's color string after conversion by
            // hexStringToColor; the 9dp top padding moves it down next to the first line of the
            // 22sp name, since the row aligns to the top.
            Box(modifier = Modifier
                .padding(top = 9.dp)
                .size(9.dp)
                .background(color = hexStringToColor(statusDisplayData.color),
                    shape = CircleShape))
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = statusDisplayData.productName,
                fontSize = 22.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Severity is shown as a separate line under the name, in regular weight.
        Text(
            text = statusDisplayData.severity,
            fontSize = 16.sp,
            fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
        )
    }
}

/**
 * The main incident card, which lists the product, issue id, status, cloud, regions and
 * timestamps, plus a subscribe action when the issue is still open.
 */
@Composable
fun IssueDetailsView(statusDisplayData: ProductStatusDispalyItemModel) {
    // Captured during composition because the button's onClick lambda is not composable and cannot
    // read LocalContext itself.
    val context = LocalContext.current
    Column {
        // The outer box is painted in the status color and the inner white row is inset by 10dp at
        // the top and 1dp on the other sides. The color therefore shows as a 10dp band across the
        // top and a 1dp outline around the card.
        Box(modifier = Modifier.background(color = hexStringToColor(statusDisplayData.color),
            shape = RoundedCornerShape(4.dp))) {
            // fillMaxSize followed by wrapContentHeight keeps the full width, but lets the card
            // take only as much height as its content needs.
            Row (modifier =  Modifier.fillMaxSize()
                .wrapContentHeight()
                .padding(start = 1.dp, top = 10.dp, end = 1.dp, bottom = 1.dp)
                .background(color = Color.White,
                    shape = RoundedCornerShape(4.dp)),
                verticalAlignment = Alignment.Top
            ){
                Column(modifier = Modifier
                    .padding(start = 25.dp, top = 17.dp, end = 25.dp)){
                    // The indicator icon is tinted with the same status color as the top band and
                    // the title dot, so all three match for a given issue.
                    Icon(imageVector = ImageVector.vectorResource(id = R.drawable.minor_issue_indicator),
                        contentDescription = "Issue Indicator",
                        tint = hexStringToColor(statusDisplayData.color))
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = statusDisplayData.productName,
                        fontSize = 22.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                    Spacer(modifier = Modifier.height(5.dp))
                    Row (verticalAlignment = Alignment.Top) {
                        Text(
                            text = "Issue:",
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        // eventId is shown here as the issue number and is also the first id in
                        // the subscription URL built below.
                        Text( text = statusDisplayData.eventId,
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                        )
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Row (verticalAlignment = Alignment.Top) {
                        Text( text = "Status:",
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(text = statusDisplayData.status,
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                        )
                    }
                    Spacer(modifier = Modifier.height(25.dp))
                    HorizontalDivider(thickness = 1.dp, color = Color.LightGray)
                    Spacer(modifier = Modifier.height(25.dp))
                    // Only this Cloud row is centered inside a full-width column; the other label
                    // rows stay left-aligned.
                    Column (modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Row (verticalAlignment = Alignment.Top) {
                            Text(
                                text = "Cloud:",
                                color = Color.Black,
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                            )
                            Spacer(modifier = Modifier.width(5.dp))
                            // The cloud name is a fixed string and does not come from the model.
                            Text(
                                text = "Experience Cloud",
                                color = Color.Black,
                                fontSize = 16.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Row (verticalAlignment = Alignment.Top) {
                        Text(
                            text = "Regions:",
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        // regions is shown as one string exactly as it arrives in the model.
                        Text(
                            text = statusDisplayData.regions,
                            color = Color.Black,
                            fontSize = 16.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                        )
                    }
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(
                        text = "Started On",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                    // The three timestamp fields are shown as stored, with no formatting applied
                    // here.
                    Text(
                        text = statusDisplayData.productStartedOn,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                    )
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(
                        text = "End On",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                    Text(
                        text = statusDisplayData.productEndOn,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                    )
                    Spacer(modifier = Modifier.height(7.dp))
                    Text(
                        text = "Updated On",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                    )
                    // historyMessageTime is used as the card's Updated On value and also as the
                    // timestamp in the solution card.
                    Text(
                        text = statusDisplayData.historyMessageTime,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                    )
                    // Exact, case-sensitive match: only a status of exactly "Closed" hides the
                    // subscribe block, so a value such as "closed" still shows it.
                    if(statusDisplayData.status != "Closed") {
                        Spacer(modifier = Modifier.height(20.dp))
                        Column(modifier = Modifier.fillMaxSize()
                            .padding(bottom = 10.dp),
                            horizontalAlignment = Alignment.CenterHorizontally)
                        {
                            Text(
                                text = "Follow update of this case via email",
                                color = Color.Black,
                                fontSize = 14.sp,
                                fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            // Only the container color is overridden to white; the other button
                            // colors keep the Material3 defaults.
                            val pressColor =  ButtonDefaults.buttonColors(
                                containerColor = colorResource(R.color.white),
                            )
                            // On tap, the URL is Config.STATUS_SUBSCRIPTION followed by eventId,
                            // "/", produtId and "/". For example, eventId "E1" and produtId "P9"
                            // give a URL ending in "E1/P9/". It is passed to WebviewActivity under
                            // the extra key "REDIRECTION_URL". RoundedCornerShape(50) rounds each
                            // corner by 50 percent of the smaller side, which gives a pill shape.
                            Button(
                                onClick = {
                                    var url = Config.STATUS_SUBSCRIPTION + statusDisplayData.eventId + "/" + statusDisplayData.produtId + "/"
                                    val intent =  Intent(context, WebviewActivity::class.java)
                                    intent.putExtra(("REDIRECTION_URL"), url)
                                    context.startActivity(intent)
                                },
                                modifier = Modifier.fillMaxWidth(),
                                colors = pressColor,
                                border = BorderStroke(1.dp, Color.Black),
                                shape = RoundedCornerShape(50)) { SubscribeText() }
                        }
                    }
                }
            }
        }
    }
}
/**
 * Shows the latest history entry: a centered "solution status" heading between two rules, then a
 * white card with the product, the time and three impact rows.
 */
@Composable
fun SolutionStatusView(statusDisplayData: ProductStatusDispalyItemModel) {
    Column {
        // The weights 3, 4 and 3 split the row width in a 30/40/30 ratio, so on a 300dp row each
        // line is 90dp and the label gets 120dp. The line length depends on the row width, not on
        // the text length.
        Row(modifier = Modifier.fillMaxWidth()
            .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A 1dp-high Spacer with a background acts as a horizontal rule; the rule on the other
            // side of the label uses the same setup.
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .weight(3f)
                .height(1.dp)
                .background(colorResource(R.color.light_gray)))
            // The text is centered inside its 40 percent slot, so a longer localized string wraps
            // within that slot rather than pushing the rules aside.
            Text(
                text = stringResource(R.string.solution_status_txt),
                modifier = Modifier
                    .weight(4f)
                    .fillMaxWidth(),
                color = colorResource(R.color.solution_status_color),
                fontSize = 15.sp,
                fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .weight(3f)
                .height(1.dp)
                .background(colorResource(R.color.light_gray)))
        }
        Spacer(modifier = Modifier.height(10.dp))
        // Unlike the issue card, this card has no colored band or outline, only a white rounded
        // background.
        Box(modifier = Modifier.wrapContentHeight()
            .fillMaxWidth()
            .background(color = Color.White,
                shape = RoundedCornerShape(4.dp))) {
            Column(modifier = Modifier.padding(start = 25.dp, top = 20.dp, end = 25.dp, bottom = 20.dp)) {
                Text(
                    text = statusDisplayData.productName,
                    fontSize = 20.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_bold))
                )
                Spacer(modifier = Modifier.height(5.dp))
                // The same timestamp as the issue card's Updated On row, repeated here as the
                // card's subtitle.
                Text(
                    text = statusDisplayData.historyMessageTime,
                    fontSize = 16.sp,
                    fontFamily = FontFamily(Font(R.font.adobe_clean_regular))
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    // The three impact rows read historySeverity, historyCustomerImpact and
                    // historyMessage in that order, each shown as a bold label followed by the
                    // regular-weight value.
                    Text(
                        text = "Impact:",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = statusDisplayData.historySeverity,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = "Impact Scope:",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    Text(
                        text = statusDisplayData.historyCustomerImpact,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = "Impact Update:",
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_bold)),
                    )
                    Spacer(modifier = Modifier.width(5.dp))
                    // historyMessage may be long; it wraps inside the row next to its label, and
                    // the outer scroll column takes up any extra height.
                    Text(
                        text = statusDisplayData.historyMessage,
                        color = Color.Black,
                        fontSize = 16.sp,
                        fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                    )
                }
            }
        }
    }
}
