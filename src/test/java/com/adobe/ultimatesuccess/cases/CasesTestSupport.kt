/*
 * Helpers shared by the cases tests: signIn starts the local server and fills the app's
 * credentials prefs from one of its accounts. awaitNode and await poll for up to 10,000 ms, and
 * waitUntil fails the test if the condition is still false by then.
 */
package com.adobe.ultimatesuccess.cases

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import localserver.Accounts
import localserver.LocalServer

/** Starts the local server and writes the "credentials" prefs as sign-in writes them. */
fun signIn(email: String = "jane@example.com"): String {
    LocalServer.start()
    val user = Accounts.byEmail(email)
    val token = Accounts.issueToken(user)
    // commit() writes synchronously, so the screen under test sees every key as soon as it starts.
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
        .putString("accessToken", token)
        .putString("owner_org", user.get("ownerOrg").asString)
        .putString("adobeId", user.get("userId").asString)
        .putString("first_name", user.get("firstName").asString)
        .putString("last_name", user.get("lastName").asString)
        .putString("email", user.get("email").asString)
        .putBoolean("isLoggedIn", true)
        .commit()
    return token
}

/**
 * Organization of the default account, used to compute the expected cases.
 */
const val JANE_ORG = "1358406C534BC94D0A490D4D@AdobeOrg"

/**
 * useUnmergedTree finds text inside rows whose semantics are merged into a single node.
 */
fun ComposeTestRule.awaitNode(matcher: SemanticsMatcher) =
    waitUntil(10_000) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.await(condition: () -> Boolean) = waitUntil(10_000) { condition() }
