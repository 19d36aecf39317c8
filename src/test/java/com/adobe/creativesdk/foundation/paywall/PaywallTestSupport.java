package com.adobe.creativesdk.foundation.paywall;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.adobeinternal.net.AdobeNetworkReachabilityUtil;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthKeychain;
import com.google.gson.JsonObject;

import java.util.function.BooleanSupplier;

import localserver.Accounts;
import localserver.LocalServer;

/** Starts the SDK against the local server and signs a user in as sign-in keeps the session. */
public final class PaywallTestSupport {
    private PaywallTestSupport() {
    }

    public static Context start() throws Exception {
        LocalServer.start();
        Context context = ApplicationProvider.getApplicationContext();
        AdobeCSDKFoundation.initializeCSDKFoundation(context);
        AdobeNetworkReachabilityUtil.destorySharedInstance();
        // The app's merged manifest would start WorkManager (androidx.startup); the token-leak
        // session the requests pass through needs it.
        try {
            WorkManager.initialize(context, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // started by an earlier test
        }
        return context;
    }

    /** Keeps the session sign-in keeps for the user: access token, Adobe ID and profile. */
    public static void signIn(String email) {
        JsonObject user = Accounts.byEmail(email);
        JsonObject profile = new JsonObject();
        profile.addProperty("userId", user.get("userId").getAsString());
        profile.addProperty("email", email);
        profile.addProperty("account_type", user.get("accountType").getAsString());
        AdobeAuthKeychain keychain = AdobeAuthKeychain.getSharedKeychain();
        keychain.updateOrAddKey("AccessToken", Accounts.issueToken(user));
        keychain.updateOrAddKey("AdobeID", user.get("userId").getAsString());
        keychain.updateOrAddKey("UserProfile", profile.toString());
    }

    public static void signOut() {
        AdobeAuthKeychain keychain = AdobeAuthKeychain.getSharedKeychain();
        keychain.updateOrAddKey("AccessToken", null);
        keychain.updateOrAddKey("AdobeID", null);
        keychain.updateOrAddKey("UserProfile", null);
    }

    public static void goOffline() {
        Context context = ApplicationProvider.getApplicationContext();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds (answers come from the network threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
