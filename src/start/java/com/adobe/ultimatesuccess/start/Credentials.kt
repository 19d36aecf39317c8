/*
 * For the start and the tests: writes the "credentials" preferences as the app's sign-in writes
 * them, for a user of the local server (stubs/data/users.json) with an access token the running
 * server issued.
 */
package com.adobe.ultimatesuccess.start

import android.content.Context
import localserver.Accounts

object Credentials {
    fun signIn(context: Context, email: String) {
        val user = Accounts.byEmail(email) ?: throw IllegalArgumentException("no user $email")
        fun field(name: String) = user.get(name).asString
        context.getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
            .putString("accessToken", Accounts.issueToken(user))
            .putBoolean("isLoggedIn", true)
            .putString("first_name", field("firstName"))
            .putString("last_name", field("lastName"))
            .putString("owner_org", field("ownerOrg"))
            .putString("adobeId", field("userId"))
            .putString("email", field("email"))
            .putString("country_code", field("countryCode"))
            .putString("language", field("language"))
            .putString("userId", field("userId"))
            .commit()
    }
}
