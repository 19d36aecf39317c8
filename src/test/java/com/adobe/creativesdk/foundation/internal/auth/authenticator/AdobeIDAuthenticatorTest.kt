/*
 * Tests the shared-account authenticator the app declares, by standing in for the system's account
 * manager service. Before each test the declared service is found through the manifest, its
 * metadata XML is checked for the expected account type, and its binder is wrapped as
 * IAccountAuthenticator so the tests call it directly. call supplies a response stub and returns
 * the bundle it gets back, while options sets the caller's uid under "callerUid". Accounts the
 * authenticator writes land in Robolectric's AccountManager, where the tests read them back. Two
 * shadows change the platform: SigningPackageManager makes FOREIGN_UID signed differently, and
 * RelayingAccountManager, used by one test, routes the SDK's own account requests through the
 * bound authenticator via relayTo.
 */
package com.adobe.creativesdk.foundation.internal.auth.authenticator

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.accounts.AccountManagerFuture
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.webkit.WebView
import com.adobe.creativesdk.foundation.auth.R
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthSignInActivity
import localserver.Accounts
import com.adobe.ultimatesuccess.start.SignInBrowser
import java.util.concurrent.TimeUnit
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccountManager
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

/**
 * The shared Adobe ID account: the test plays Android's account manager service, which binds the
 * authenticator service the manifest declares and relays the callers' requests (with their uid)
 * to it; the accounts land in Robolectric's AccountManager.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [AdobeIDAuthenticatorTest.SigningPackageManager::class])
class AdobeIDAuthenticatorTest {
    /** Robolectric reports every two uids as signed alike; here the app of FOREIGN_UID is signed otherwise. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class SigningPackageManager : ShadowApplicationPackageManager() {
        /**
         * Any pair that includes FOREIGN_UID is a mismatch, and every other pair matches. For
         * example, the app uid and OTHER_ADOBE_APP_UID match, while FOREIGN_UID and the app uid do
         * not.
         */
        @Implementation
        override fun checkSignatures(uid1: Int, uid2: Int): Int =
            if (uid1 == FOREIGN_UID || uid2 == FOREIGN_UID) PackageManager.SIGNATURE_NO_MATCH else PackageManager.SIGNATURE_MATCH
    }

    /** Plays the account manager service for the SDK's own requests: relays them, with the app's uid, to the bound authenticator. */
    @Implements(AccountManager::class)
    class RelayingAccountManager : ShadowAccountManager() {
        /**
         * Runs the request synchronously through the test's call, so the future is already done
         * when it is returned, and cancel never succeeds. Any callback is posted to the main
         * looper and runs only when a test drains it, as waitUntil does. relayTo must be set
         * before the SDK makes a request, or the !! throws.
         */
        private fun relay(callback: AccountManagerCallback<Bundle>?, request: (IAccountAuthenticatorResponse) -> Unit): AccountManagerFuture<Bundle> {
            val result = relayTo!!.call(request)
            val future = object : AccountManagerFuture<Bundle> {
                override fun cancel(interrupt: Boolean) = false
                override fun isCancelled() = false
                override fun isDone() = true
                override fun getResult() = result
                override fun getResult(timeout: Long, unit: TimeUnit?) = result
            }
            callback?.let { Handler(Looper.getMainLooper()).post { it.run(future) } }
            return future
        }

        /**
         * Stamps the app's own uid on the request, so the authenticator sees it as coming from the
         * app itself. Null options start from an empty bundle.
         */
        private fun withUid(options: Bundle?) = (options ?: Bundle()).apply { putInt("callerUid", relayTo!!.app.applicationInfo.uid) }

        /**
         * The activity and handler arguments are ignored, and the request goes straight to the
         * bound authenticator.
         */
        @Implementation
        override fun addAccount(type: String, tokenType: String?, features: Array<String>?, options: Bundle?, activity: Activity?,
                                callback: AccountManagerCallback<Bundle>?, handler: Handler?) =
            relay(callback) { relayTo!!.authenticator.addAccount(it, type, tokenType, features, withUid(options)) }

        /**
         * getAuthToken is relayed the same way. Only these two calls pass through the relay.
         */
        @Implementation
        override fun getAuthToken(account: Account, tokenType: String, options: Bundle?, notifyAuthFailure: Boolean,
                                  callback: AccountManagerCallback<Bundle>?, handler: Handler?) =
            relay(callback) { relayTo!!.authenticator.getAuthToken(it, account, tokenType, withUid(options)) }
    }

    companion object {
        /**
         * Shadows are created by Robolectric, not by the test, so this static field is how the
         * relaying shadow reaches the test's authenticator and app.
         */
        var relayTo: AdobeIDAuthenticatorTest? = null
        /**
         * SigningPackageManager treats this uid as signed differently from every other app.
         */
        const val FOREIGN_UID = 10999
        /**
         * A second app uid that the signing shadow treats as signed the same as this app.
         */
        const val OTHER_ADOBE_APP_UID = 10500
        /**
         * Must equal the accountType in the authenticator's metadata, which setUp asserts.
         */
        const val TYPE = "com.adobe.creativesdk.foundation.auth.adobeID.CC"
        const val TOKEN_TYPE = "AdobeID access"
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val accounts get() = AccountManager.get(app)
    private lateinit var authenticator: IAccountAuthenticator

    @Before
    fun bindTheDeclaredAuthenticator() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        // Resolves the authenticator service that this package declares for the standard
        // authenticator intent, along with its metadata.
        val intent = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.packageName)
        val info = app.packageManager.resolveService(intent, PackageManager.GET_META_DATA)!!.serviceInfo
        val xml = app.resources.getXml(info.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME))
        // Skips ahead to the first start tag, the root element that carries accountType.
        while (xml.next() != XmlPullParser.START_TAG) continue
        assertEquals(TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(info.name) as Class<Service>, intent).create().get()
        authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(intent))
    }

    /**
     * Expects the authenticator to answer within the call itself. If it never calls onResult, the
     * !! throws. onError fails the test at once.
     */
    private fun call(request: (IAccountAuthenticatorResponse) -> Unit): Bundle {
        var result: Bundle? = null
        request(object : IAccountAuthenticatorResponse.Stub() {
            override fun onResult(value: Bundle) { result = value }
            override fun onRequestContinued() {}
            override fun onError(errorCode: Int, errorMessage: String?) { throw AssertionError("$errorCode $errorMessage") }
        })
        return result!!
    }

    private fun options(uid: Int, vararg extras: Pair<String, Any>) = Bundle().apply {
        putInt("callerUid", uid)
        // Booleans are stored as booleans. Every other value must be a String, or the cast throws.
        for ((key, value) in extras) if (value is Boolean) putBoolean(key, value) else putString(key, value as String)
    }

    private fun add(uid: Int, email: String, token: String) = call {
        authenticator.addAccount(it, TYPE, TOKEN_TYPE, null, options(uid,
            AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_USERNAME to email,
            AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_AUTHTOKEN to token))
    }

    private fun token(uid: Int, account: Account, type: String = TOKEN_TYPE, vararg extras: Pair<String, Any>) =
        call { authenticator.getAuthToken(it, account, type, options(uid, *extras)) }

    @Test
    fun anAppAddsItsAccountAndAnotherAppSignedAlikeGetsTheToken() {
        val added = add(app.applicationInfo.uid, "jane@example.com", "at-jane")
        // Adding returns the stored token in its result.
        assertEquals("at-jane", added.getString(AccountManager.KEY_AUTHTOKEN))
        val account = accounts.getAccountsByType(TYPE).single()
        assertEquals("jane@example.com", account.name)

        // An app signed the same way can read the token, and the bundle also names the uid of the
        // app that added the account.
        val shared = token(OTHER_ADOBE_APP_UID, account)
        assertEquals("at-jane", shared.getString(AccountManager.KEY_AUTHTOKEN))
        assertEquals(app.applicationInfo.uid, shared.getInt(AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_UID))
        // The shared bundle also carries a non-empty shared key.
        assertTrue(shared.getString(AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_DEVICE_TOKEN_SHARED_AES_KEY)!!.isNotEmpty())
        assertEquals(app.getString(R.string.adobe_csdk_id_authenticator_accesslabel),
            call { authenticator.getAuthTokenLabel(it, TOKEN_TYPE) }.getString(AccountManager.KEY_AUTH_TOKEN_LABEL))
        // The authenticator reports no features, whatever is asked for.
        assertFalse(call { authenticator.hasFeatures(it, account, arrayOf("any")) }.getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
    }

    @Test
    fun onlyOneAccountOfTheTypeIsKept() {
        add(app.applicationInfo.uid, "jane@example.com", "at-1")
        // The same address in different case updates the one account's token instead of adding a
        // second account.
        add(app.applicationInfo.uid, "JANE@example.com", "at-2")
        assertEquals("at-2", accounts.getPassword(accounts.getAccountsByType(TYPE).single()))
        // A different address replaces the account, so only one account of the type remains.
        add(app.applicationInfo.uid, "sam@example.com", "at-3")
        assertEquals(listOf("sam@example.com"), accounts.getAccountsByType(TYPE).map { it.name })
    }

    @Test
    fun aCallerSignedOtherwiseOrAnUnknownTokenTypeIsRefused() {
        add(app.applicationInfo.uid, "jane@example.com", "at-jane")
        val account = accounts.getAccountsByType(TYPE).single()
        // A differently signed app cannot add an account. The result is cancelled, and a toast
        // appears once the looper runs.
        assertEquals(AccountManager.ERROR_CODE_CANCELED, add(FOREIGN_UID, "eve@example.com", "at-eve").getInt(AccountManager.KEY_ERROR_CODE))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.adobe_csdk_account_operation_not_supported), ShadowToast.getTextOfLatestToast())
        // The same app also gets no token, and the error message names the uid mismatch.
        assertEquals("caller UID Different", token(FOREIGN_UID, account).getString(AccountManager.KEY_ERROR_MESSAGE))
        // Even a caller signed the same way is refused when it asks for a token type other than
        // TOKEN_TYPE.
        val unknownType = token(OTHER_ADOBE_APP_UID, account, "refresh")
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, unknownType.getInt(AccountManager.KEY_ERROR_CODE))
        assertEquals("invalid authTokenType", unknownType.getString(AccountManager.KEY_ERROR_MESSAGE))
        // None of the refused calls changed the stored account.
        assertEquals(listOf("jane@example.com"), accounts.getAccountsByType(TYPE).map { it.name })
    }

    @Test
    fun theAccountIsRemovedOnlyOnItsExplicitRequest() {
        add(app.applicationInfo.uid, "jane@example.com", "at-jane")
        val account = accounts.getAccountsByType(TYPE).single()
        // The usual removal path is refused.
        assertFalse(call { authenticator.getAccountRemovalAllowed(it, account) }.getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        // A token request carrying the explicit-removal flag is what actually removes the account.
        token(OTHER_ADOBE_APP_UID, account, TOKEN_TYPE, AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_REMOVE_ACCOUNT_EXPLICITLY_REQUEST to true)
        assertTrue(accounts.getAccountsByType(TYPE).isEmpty())
    }

    @Test
    fun signInGoesThroughTheSharedAccountAndFallsBackToThePage() {
        LocalServer.start()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        // The account manager hands on the token of the account another app signed alike added.
        val account = Account("1A2B3C4D5E6F7A8B9C0D1E2F@AdobeID", TYPE)
        // The account is placed straight into the shadow, with a valid server token for the test
        // account, as if another app had added it.
        shadowOf(accounts).addAccount(account)
        accounts.setAuthToken(account, TOKEN_TYPE, Accounts.issueToken(Accounts.byEmail("jane@example.com")))
        val shared = Robolectric.buildActivity(AdobeAuthSignInActivity::class.java).setup().get()
        // Sign-in takes the shared token, finishes with OK without showing a page, and fills in
        // the user profile.
        waitUntil { shared.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(shared).resultCode)
        assertEquals("jane@example.com", AdobeAuthManager.sharedAuthManager().userProfile.email)

        // A token the server no longer accepts makes sign-in fall back to the page, and the
        // activity stays open.
        accounts.setAuthToken(account, TOKEN_TYPE, "at-revoked")
        val page = Robolectric.buildActivity(AdobeAuthSignInActivity::class.java).setup().get()
        waitUntil { findWebView(page.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        assertFalse(page.isFinishing)
    }

    @Test
    @Config(shadows = [RelayingAccountManager::class])
    fun aPageSignInAddsTheAccountTheNextSignInUsesAndSignOutRemovesIt() {
        LocalServer.start()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        // relayTo must be set before the activity starts, because the SDK's account calls go
        // through the relaying shadow.
        relayTo = this
        val page = Robolectric.buildActivity(AdobeAuthSignInActivity::class.java).setup().get()
        waitUntil { loadedPage(page) != null }
        // Signs in through the page with the test account's credentials.
        SignInBrowser.signIn(findWebView(page.window.decorView)!!, "jane@example.com", "secret1")
        waitUntil { page.isFinishing }
        val account = accounts.getAccountsByType(TYPE).single()
        // The stored account is named by the user's id rather than the email, and its password is
        // the SDK's access token.
        assertEquals("1A2B3C4D5E6F7A8B9C0D1E2F@AdobeID", account.name)
        assertEquals(AdobeAuthManager.sharedAuthManager().accessToken, accounts.getPassword(account))

        val shared = Robolectric.buildActivity(AdobeAuthSignInActivity::class.java).setup().get()
        waitUntil { shared.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(shared).resultCode)
        // The second sign-in uses that account, so no page is loaded.
        assertNull(loadedPage(shared))

        AdobeAuthManager.sharedAuthManager().logout()
        // Logging out removes the shared account.
        assertTrue(accounts.getAccountsByType(TYPE).isEmpty())
    }

    /**
     * Returns the URL the sign-in page's web view last loaded, or null if there is no web view or
     * nothing has loaded yet.
     */
    private fun loadedPage(activity: Activity) = findWebView(activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl }

    /**
     * Polls up to 100 times, 50 ms apart, draining the main looper between tries, and then fails
     * with "timed out".
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        throw AssertionError("timed out")
    }

    /**
     * A depth-first search that returns the first WebView in the view tree, or null if there is
     * none.
     */
    private fun findWebView(v: android.view.View): WebView? = v as? WebView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }
}
