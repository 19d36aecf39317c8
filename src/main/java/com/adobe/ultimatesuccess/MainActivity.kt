/*
 * Shows the login screen: a looping bundled video fills the screen, and a logo, title, sign-in
 * button and help link sit on top of it, laid out in one of two ways chosen by orientation.
 * buildExoPlayer and buildPlayerView make the video, and Login keeps one player for as long as it
 * is composed and releases it when it leaves. Sign-in is started through the auth manager with
 * request code 1001, and its result returns to MainActivity.onActivityResult, which accepts only
 * that code. The "credentials" preferences are shared state: Login reads the analytics flag from
 * them, and goOnSignedIn writes the profile into them before it moves on.
 */
package com.adobe.ultimatesuccess

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.adobe.creativesdk.foundation.adobeinternal.auth.AdobeUXAuthManagerRestricted
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity
import com.adobe.marketing.mobile.MobileCore
import com.adobe.ultimatesuccess.Activities.AccessRestrictedActivity
import com.adobe.ultimatesuccess.composeUI.LoginErrorView

/**
 * Makes a player for one URI that starts on its own once prepared, because playWhenReady is set
 * before prepare(), so no separate play() call is needed; the caller owns the player and has to
 * release it.
 */
internal fun buildExoPlayer(context: Context, uri: Uri): ExoPlayer {
    return ExoPlayer.Builder(context).build().apply {
        setMediaItem(MediaItem.fromUri(uri))
        // With a single item, REPEAT_MODE_ALL restarts that item each time it ends, so the
        // background video never stops.
        repeatMode = Player.REPEAT_MODE_ALL
        playWhenReady = true
        prepare()
    }
}

/**
 * Puts the given player in a view that fills its parent and has no playback controls, so the video
 * plays as a plain backdrop.
 */
internal fun buildPlayerView(context: Context, exoPlayer: ExoPlayer): PlayerView {
    return PlayerView(context).apply {
        player = exoPlayer
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        useController = false
        // RESIZE_MODE_FILL stretches the video to the view's bounds whatever its aspect ratio, so
        // no bars show in either orientation.
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
    }
}

/**
 * Emits the video view and then a column as siblings; MainActivity wraps Login in a Box, which
 * stacks the column over the video.
 */
@Composable
fun Login(videoUri: Uri, modifier: Modifier = Modifier, authManagerRestricted: AdobeUXAuthManagerRestricted) {
    val context          = LocalContext.current
    // Without remember, every recomposition would build and prepare another player; with it, one
    // player lives as long as Login stays composed.
    val player           = remember {
        buildExoPlayer(context, videoUri)
    }
    // A missing "enableAnalytics" reads as false, so nothing is tracked until that flag has been
    // stored as true.
    val sharedPreferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    // Keyed on Unit, this runs once each time Login enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if(sharedPreferences.getBoolean("enableAnalytics", false)) {
            MobileCore.trackState("Login", null)
        }
    }
    // The factory runs once to create the view, and it reuses the remembered player instead of
    // making a new one.
    AndroidView(
        factory  = { ctx ->
            buildPlayerView(ctx, player)
        },
        modifier = Modifier.fillMaxSize(),
    )
    // Releases the player when Login leaves composition, for example when onActivityResult
    // replaces the content with the error view; a released player can't play again.
    DisposableEffect(Unit) {
        onDispose {
            player.release()
        }
    }

    val configuration = LocalConfiguration.current

    // The two branches differ only in spacing. Landscape uses top padding 50, bottom padding 40
    // and a button height of 50, while portrait uses 170, 130 and 60, so the content fits the
    // shorter screen height in landscape.
    when (configuration.orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> {

                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 50.dp)
                        .padding(start = 25.dp, end = 25.dp)
                ) {
                    Column (
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            painter = painterResource(id = R.mipmap.adobe_logo_white),
                            contentDescription = "Header Logo",
                            tint = colorResource(id = R.color.white)
                        )
                        Spacer(Modifier.height(15.dp))
                        Text(
                            stringResource(R.string.app_name),
                            color = colorResource(id = R.color.white),
                            fontSize = 32.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold,))
                        )
                    }
                    Column (
                        modifier = Modifier
                            .padding(bottom = 40.dp)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The request code 1001 here has to match the one onActivityResult checks,
                        // or the sign-in result is ignored.
                        Button(
                            onClick = {
                                val loginParams =
                                    AdobeAuthSessionLauncher.Builder()
                                        .withContext(context)
                                        .withRequestCode(1001)
                                        .build()
                                authManagerRestricted.login(loginParams)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .padding(start = 15.dp, end = 15.dp),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.white))
                        ) {
                            // At alpha 0 the spinner draws nothing, but it still takes its width
                            // plus padding in the button's row, so the label is pushed over by
                            // that space.
                            CircularProgressIndicator(
                                color = colorResource(id = R.color.white),
                                modifier = Modifier
                                    .alpha(0f)
                                    .padding(start = 5.dp, end = 5.dp),
                                strokeWidth = 4.dp
                            )
                            Text(stringResource(R.string.login_btn_txt), color = colorResource(id = R.color.black))
                        }
                        // The help page opens through ACTION_VIEW; startActivity throws
                        // ActivityNotFoundException if no app on the device handles the intent.
                        Text(stringResource(R.string.login_help_txt),
                            modifier = Modifier.clickable {
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://helpx.adobe.com/in/manage-account/kb/account-password-sign-help.html"))
                                )
                            },
                            color = colorResource(id = R.color.white),
                            fontSize = 17.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                            textDecoration = TextDecoration.Underline)
                    }
                }

        }

        else -> {
            Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 170.dp)
                        .padding(start = 25.dp, end = 25.dp)
                ) {
                    Column (
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(
                            painter = painterResource(id = R.mipmap.adobe_logo_white),
                            contentDescription = "Header Logo",
                            tint = colorResource(id = R.color.white)
                        )
                        Spacer(Modifier.height(15.dp))
                        Text(
                            stringResource(R.string.app_name),
                            color = colorResource(id = R.color.white),
                            fontSize = 32.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_bold,))
                        )
                    }
                    Column (
                        modifier = Modifier
                            .padding(bottom = 130.dp)
                            .fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Bottom),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Unlike the landscape button, this one also records a "Login" action, but
                        // only when the analytics flag is stored as true; sign-in starts either
                        // way.
                        Button(
                            onClick = {
                                if(sharedPreferences.getBoolean("enableAnalytics", false)) {
                                    MobileCore.trackAction("Login", null)
                                }
                                val loginParams =
                                    AdobeAuthSessionLauncher.Builder()
                                        .withContext(context)
                                        .withRequestCode(1001)
                                        .build()
                                authManagerRestricted.login(loginParams)
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(60.dp)
                                .padding(start = 15.dp, end = 15.dp),
                            shape = RoundedCornerShape(50),
                            colors = ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.white))
                        ) {
                            CircularProgressIndicator(
                                color = colorResource(id = R.color.white),
                                modifier = Modifier
                                    .alpha(0f)
                                    .padding(start = 5.dp, end = 5.dp),
                                strokeWidth = 4.dp
                            )
                            Text(stringResource(R.string.login_btn_txt), color = colorResource(id = R.color.black))
                        }
                        // Because padding comes after clickable, it sits inside the clickable
                        // area, so taps land up to 20 dp to each side of the text and 10 dp above
                        // or below it.
                        Text(stringResource(R.string.login_help_txt),
                            modifier = Modifier
                                .clickable {
                                    // The tap is tracked only when analytics is on; the page opens
                                    // either way.
                                    if (sharedPreferences.getBoolean("enableAnalytics", false)) {
                                        val data = HashMap<String, String>()
                                        data.put("screenName", "Login Screen")
                                        MobileCore.trackAction("Get help logging in link", null)
                                    }
                                    context.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://helpx.adobe.com/in/manage-account/kb/account-password-sign-help.html")
                                        )
                                    )
                                }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                            color = colorResource(id = R.color.white),
                            fontSize = 17.sp,
                            fontFamily = FontFamily(Font(R.font.adobe_clean_regular)),
                            textDecoration = TextDecoration.Underline)
                    }
                }
        }
    }
}

/**
 * The launcher: the login screen over its looping video. The sign-in's result (request 1001)
 * comes back here: a kept session is written to the "credentials" preferences that every screen
 * reads, and the app goes on to the tab shell, or, for a user without an organization, to the
 * access-restricted screen. A failed sign-in shows the login error view; a cancelled one leaves
 * the login on screen. When a session is already kept, the login is skipped.
 */
class MainActivity : ComponentActivity() {
    /**
     * This one field is passed to Login and checked again in onActivityResult, so the login the
     * button starts and the later isAuthenticated check go through the same manager.
     */
    private val authManagerRestricted = AdobeUXAuthManagerRestricted.getSharedAuthManagerRestricted()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check comes before setContent, so a kept session never builds the player;
        // goOnSignedIn finishes the activity, and return stops the login screen from being set up.
        if (authManagerRestricted.isAuthenticated()) {
            goOnSignedIn()
            return
        }
        // Builds an android.resource URI from the package name and the raw resource id, which
        // ExoPlayer can read from the app's own resources.
        val videoUri = Uri.parse("android.resource://$packageName/${R.raw.app_bg_dark_15sec_low_qual}")
        setContent {
            Box(modifier = Modifier.fillMaxSize()) {
                Login(videoUri, authManagerRestricted = authManagerRestricted)
            }
        }
    }

    @Deprecated("The sign-in activity is started for a result with a request code")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result with another request code is passed to super and otherwise ignored.
        if (requestCode != 1001) {
            return
        }
        // Success needs both RESULT_OK and a session the manager reports as authenticated;
        // RESULT_OK without a session falls through to the error check.
        if (resultCode == RESULT_OK && authManagerRestricted.isAuthenticated()) {
            goOnSignedIn()
        } else if (data?.getStringExtra(AdobeAuthSignInActivity.ERROR_CODE) != AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_USER_CANCELLED.name) {
            // Replacing the content disposes Login, so its player is released.
            setContent {
                LoginErrorView()
            }
        }
    }

    /**
     * Writes the profile to preferences first and navigates second, so the next screen can read
     * the values as soon as it starts.
     */
    private fun goOnSignedIn() {
        val profile = authManagerRestricted.userProfile
        with(getSharedPreferences("credentials", MODE_PRIVATE).edit()) {
            putString("accessToken", authManagerRestricted.accessToken)
            putBoolean("isLoggedIn", true)
            putString("first_name", profile.firstName)
            putString("last_name", profile.lastName)
            putString("owner_org", profile.ownerOrg)
            putString("adobeId", profile.adobeID)
            putString("email", profile.email)
            putString("country_code", profile.countryCode)
            // Takes the first preferred language, or "" when the list is empty.
            putString("language", profile.preferredLanguages.firstOrNull() ?: "")
            // Stores the same value under both "adobeId" and "userId".
            putString("userId", profile.adobeID)
            // commit writes to disk synchronously before startActivity; its boolean result isn't
            // checked.
            commit()
        }
        // Every screen works on the user's organization (cases, entitlements, team, status); the
        // access-restricted screen says the app is for organizations with access.
        val next = if (profile.ownerOrg.isNullOrEmpty()) {
            Intent(this, AccessRestrictedActivity::class.java)
        } else {
            Intent(this, BottomNavigationActivity::class.java)
        }
        startActivity(next)
        // finish takes this activity off the back stack, so Back from the next screen doesn't
        // bring back the login.
        finish()
    }
}
