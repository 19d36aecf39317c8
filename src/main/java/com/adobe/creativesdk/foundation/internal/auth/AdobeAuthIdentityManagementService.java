/*
 * Talks to the identity service over OkHttp and keeps the resulting session in AdobeAuthKeychain,
 * which each getter reads back on every call. A sign-in takes getSignInURL, then
 * exchangeCodeForSession with the code the redirect carries. That method trades the code for
 * tokens and fetches the profile with the new access token; only then does it write the tokens, ID
 * and profile and add the shared account. refreshAccessToken blocks the calling thread, while the
 * other requests run on OkHttp threads and post their callbacks to the main thread. Token, profile
 * and account answers all pass through readJson, which turns an error status into an
 * AdobeAuthException.
 */
package com.adobe.creativesdk.foundation.internal.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.AdobeDeviceInfoProvider;
import com.adobe.creativesdk.foundation.IAdobeGenericCompletionCallback;
import com.adobe.creativesdk.foundation.IAdobeGenericErrorCallback;
import com.adobe.creativesdk.foundation.auth.AdobeAuthErrorCode;
import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeClientScope;
import com.adobe.creativesdk.foundation.internal.auth.authenticator.AdobeCSDKAdobeIDAuthenticatorCC;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The identity service (IMS) client: builds the sign-in page URL, exchanges the code of the
 * sign-in redirect for tokens, fetches the profile, keeps the session in AdobeAuthKeychain,
 * refreshes the access token and signs out. The service is found under the SDK's server address.
 */
public class AdobeAuthIdentityManagementService {
    private static final String TAG = "AdobeAuthIMS";
    /**
     * Every endpoint path below starts with this value. getIMSBaseUrl appends it to the server
     * URL, and that result is the prefix AdobeAuthErrorHandler.isIMSUrl tests.
     */
    static final String IMS_PATH = "/ims";
    private static final String AUTHORIZE_PATH = IMS_PATH + "/authorize/v1";
    private static final String TOKEN_PATH = IMS_PATH + "/token/v1";
    private static final String PROFILE_PATH = IMS_PATH + "/profile/v1";
    private static final String LOGOUT_PATH = IMS_PATH + "/logout/v1";
    /**
     * The scopes are sent as one comma-separated scope parameter of the sign-in page request.
     */
    private static final String SCOPE = "AdobeID,openid," + AdobeClientScope.PROFILE + "," + AdobeClientScope.EMAIL + "," + AdobeClientScope.OWNER_ORG;
    private static final AdobeAuthIdentityManagementService sharedInstance = new AdobeAuthIdentityManagementService();

    /**
     * sharedInstance is the only instance this class creates, so sign-in, refresh, sign-out and
     * account calls in practice share this client.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Every asynchronous result of this class is posted through this handler, so callers'
     * completion and error callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fixed at production; nothing in this class reassigns it.
     */
    private final AdobeAuthIMSEnvironment environment = AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS;
    private String socialSignInData;

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return sharedInstance;
    }

    public AdobeAuthIMSEnvironment getEnvironment() {
        return environment;
    }

    public String getClientID() {
        return AdobeCSDKFoundation.getClientId();
    }

    public String getRedirectURI() {
        return AdobeCSDKFoundation.getRedirectURI();
    }

    public String getCurrentLocale() {
        return Locale.getDefault().toString();
    }

    /** The body a social-provider sign-in page is posted with. */
    public String getSocialSignInData() {
        return socialSignInData;
    }

    String getIMSBaseUrl() {
        return AdobeCSDKFoundation.getServerUrl() + IMS_PATH;
    }

    /** The device token the identity service issued for this device, or null when it issued none. */
    public String getDeviceToken() {
        return AdobeAuthKeychain.getSharedKeychain().findKey("DeviceToken");
    }

    /** This device's id: the hash of its ANDROID_ID. */
    public String getDeviceID() {
        return AdobeDeviceInfoProvider.INSTANCE.getUniqueDeviceID(
                AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext());
    }

    public String getAccessToken() {
        return AdobeAuthKeychain.getSharedKeychain().findKey(AdobeAuthKeychain.ACCESS_TOKEN);
    }

    /** The profile of the kept session, or null when nobody is signed in. */
    public AdobeAuthUserProfile getUserProfile() {
        // The profile is kept as the raw JSON answer and parsed again on each call, so each call
        // builds a new profile object.
        String json = AdobeAuthKeychain.getSharedKeychain().findKey(AdobeAuthKeychain.USER_PROFILE);
        if (json == null) {
            return null;
        }
        try {
            return parseProfile(new JSONObject(json));
        } catch (JSONException e) {
            AdobeLogger.log(Level.ERROR, TAG, "Kept profile is not readable", e);
            return null;
        }
    }

    public String getAccountType() {
        AdobeAuthUserProfile profile = getUserProfile();
        return profile == null ? null : profile.getAccountType();
    }

    public String getIsEnterPrise() {
        AdobeAuthUserProfile profile = getUserProfile();
        // Gives the text "true" or "false", or null when no readable profile is kept.
        return profile == null ? null : String.valueOf(profile.isEnterprise());
    }

    boolean isSignedIn() {
        // Both values are required, so a kept token whose profile is missing or unreadable counts
        // as signed out.
        return getAccessToken() != null && getUserProfile() != null;
    }

    /** The sign-in page: the authorization request of this client, answered with a code. */
    URL getSignInURL() {
        // appendQueryParameter encodes each value, so the scope's commas and the redirect URI
        // reach the service percent-encoded.
        Uri uri = Uri.parse(AdobeCSDKFoundation.getServerUrl() + AUTHORIZE_PATH).buildUpon()
                .appendQueryParameter("client_id", getClientID())
                .appendQueryParameter("redirect_uri", getRedirectURI())
                .appendQueryParameter("scope", SCOPE)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("locale", getCurrentLocale())
                .build();
        try {
            return new URL(uri.toString());
        } catch (MalformedURLException e) {
            // A server URL that java.net.URL cannot parse is a setup error, so it is raised as an
            // unchecked exception rather than a checked one.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Exchanges the code for tokens, fetches the profile and keeps the session. The callbacks run
     * on the main thread.
     */
    void exchangeCodeForSession(String code, final IAdobeGenericCompletionCallback<AdobeAuthUserProfile> completionCallback,
                                final IAdobeGenericErrorCallback<AdobeAuthException> errorCallback) {
        // This is an authorization_code grant carrying the client secret. The answer must contain
        // access_token and may contain refresh_token.
        FormBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("client_id", getClientID())
                .add("client_secret", AdobeCSDKFoundation.getClientSecret())
                .add("code", code)
                .build();
        Request request = new Request.Builder().url(AdobeCSDKFoundation.getServerUrl() + TOKEN_PATH).post(body).build();
        // enqueue keeps the network off the calling thread; both outcomes reach the caller only
        // through postError or mainHandler.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AdobeLogger.log(Level.ERROR, TAG, "Token request failed", e);
                postError(errorCallback, networkError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response tokenResponse = response) {
                    // A non-2xx answer throws from readJson before anything is kept, so a failed
                    // exchange leaves the keychain as it was.
                    JSONObject tokens = readJson(tokenResponse);
                    String accessToken = tokens.getString("access_token");
                    // The profile is fetched synchronously on this OkHttp thread with the new
                    // token. If that fails, nothing below runs and no token is stored.
                    JSONObject profileJson = fetchProfile(accessToken);
                    AdobeAuthUserProfile profile = parseProfile(profileJson);
                    AdobeAuthKeychain keychain = AdobeAuthKeychain.getSharedKeychain();
                    keychain.updateOrAddKey(AdobeAuthKeychain.ACCESS_TOKEN, accessToken);
                    // optString with a null fallback removes an older refresh token when the
                    // answer carries none, because updateOrAddKey deletes a key whose value is
                    // null.
                    keychain.updateOrAddKey(AdobeAuthKeychain.REFRESH_TOKEN, tokens.optString("refresh_token", null));
                    keychain.updateOrAddKey(AdobeAuthKeychain.ADOBE_ID, profile.getAdobeID());
                    keychain.updateOrAddKey(AdobeAuthKeychain.USER_PROFILE, profileJson.toString());
                    // The shared account is added only after the keychain holds the whole session.
                    addSharedAdobeIdAccount(profile.getAdobeID(), accessToken);
                    AdobeLogger.log(Level.INFO, TAG, "Signed in as " + profile.getAdobeID());
                    mainHandler.post(() -> completionCallback.onCompletion(profile));
                } catch (AdobeAuthException e) {
                    postError(errorCallback, e);
                } catch (IOException e) {
                    postError(errorCallback, networkError(e));
                } catch (JSONException e) {
                    // A missing access_token or a non-JSON body ends here, with the parser's
                    // message as the description.
                    postError(errorCallback, new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR,
                            Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, e.getMessage())));
                }
            }
        });
    }

    /** Gets a new access token with the kept refresh token, on the calling thread. */
    boolean refreshAccessToken() {
        // Without a kept refresh token no request is made and the result is false.
        String refreshToken = AdobeAuthKeychain.getSharedKeychain().findKey(AdobeAuthKeychain.REFRESH_TOKEN);
        if (refreshToken == null) {
            return false;
        }
        FormBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("client_id", getClientID())
                .add("client_secret", AdobeCSDKFoundation.getClientSecret())
                .add("refresh_token", refreshToken)
                .build();
        Request request = new Request.Builder().url(AdobeCSDKFoundation.getServerUrl() + TOKEN_PATH).post(body).build();
        // execute blocks until the answer arrives, so this method must not be called on the main
        // thread.
        try (Response response = client.newCall(request).execute()) {
            JSONObject tokens = readJson(response);
            // Only the access token is replaced. The kept refresh token and profile stay as they
            // were, even when the answer carries a new refresh token.
            AdobeAuthKeychain.getSharedKeychain().updateOrAddKey(AdobeAuthKeychain.ACCESS_TOKEN, tokens.getString("access_token"));
            return true;
        } catch (IOException | JSONException | AdobeAuthException e) {
            AdobeLogger.log(Level.ERROR, TAG, "Access token not refreshed", e);
            return false;
        }
    }

    /** Forgets the kept session and tells the identity service to end it. */
    void signOut() {
        // The token is read before the keys are cleared, because the logout request needs it.
        String accessToken = getAccessToken();
        AdobeAuthKeychain keychain = AdobeAuthKeychain.getSharedKeychain();
        // The local session is cleared first and unconditionally, so the user is signed out
        // locally even if the service is never reached.
        keychain.updateOrAddKey(AdobeAuthKeychain.ACCESS_TOKEN, null);
        keychain.updateOrAddKey(AdobeAuthKeychain.REFRESH_TOKEN, null);
        keychain.updateOrAddKey(AdobeAuthKeychain.ADOBE_ID, null);
        keychain.updateOrAddKey(AdobeAuthKeychain.USER_PROFILE, null);
        // With no kept token there is nothing to revoke, so the shared account and the logout
        // request are both skipped.
        if (accessToken == null) {
            return;
        }
        removeSharedAdobeIdAccount();
        Request request = new Request.Builder().url(AdobeCSDKFoundation.getServerUrl() + LOGOUT_PATH)
                .header("Authorization", "Bearer " + accessToken)
                .post(new FormBody.Builder().add("client_id", getClientID()).build())
                .build();
        // The outcome is only logged or the answer closed; no caller is told either way.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AdobeLogger.log(Level.ERROR, TAG, "Sign-out not sent", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is not read; closing the answer releases its connection.
                response.close();
            }
        });
    }

    /**
     * This is a blocking call, made from the token callback's OkHttp thread. An error answer
     * throws from readJson.
     */
    private JSONObject fetchProfile(String accessToken) throws IOException, JSONException, AdobeAuthException {
        Request request = new Request.Builder().url(AdobeCSDKFoundation.getServerUrl() + PROFILE_PATH)
                .header("Authorization", "Bearer " + accessToken)
                .build();
        try (Response response = client.newCall(request).execute()) {
            return readJson(response);
        }
    }

    /** The JSON body of a successful answer; an error answer becomes its AdobeAuthException. */
    private static JSONObject readJson(Response response) throws IOException, JSONException, AdobeAuthException {
        // The body is read in full before the status check, so an error answer's JSON can feed
        // getAuthExceptionFrom. An answer with no body reads as empty text.
        String text = response.body() == null ? "" : response.body().string();
        if (!response.isSuccessful()) {
            throw AdobeAuthErrorHandler.getAuthExceptionFrom(response.code(), text);
        }
        return new JSONObject(text);
    }

    /**
     * Missing text fields become null through the null fallbacks, and a missing emailVerified
     * reads as false.
     */
    private static AdobeAuthUserProfile parseProfile(JSONObject json) {
        AdobeAuthUserProfileImpl profile = new AdobeAuthUserProfileImpl();
        profile.setAdobeID(json.optString("userId", null));
        profile.setAuthID(json.optString("authId", null));
        profile.setDisplayName(json.optString("displayName", null));
        profile.setFirstName(json.optString("first_name", null));
        profile.setLastName(json.optString("last_name", null));
        profile.setEmail(json.optString("email", null));
        profile.setEmailVerified(json.optBoolean("emailVerified"));
        profile.setCountrycode(json.optString("countryCode", null));
        profile.setAccountType(json.optString("account_type", null));
        // Enterprise means any account_type other than type1, including a profile that has no
        // account_type field.
        profile.setEnterprise(!"type1".equals(json.optString("account_type")));
        profile.setOwnerOrg(json.optString("ownerOrg", null));
        profile.setRoles(json.optJSONArray("roles"));
        List<String> languages = new ArrayList<>();
        JSONArray preferred = json.optJSONArray("preferred_languages");
        // A missing preferred_languages array leaves the list empty rather than null.
        for (int i = 0; preferred != null && i < preferred.length(); i++) {
            languages.add(preferred.optString(i));
        }
        profile.setPreferredLanguages(languages);
        return profile;
    }

    /**
     * The description is the IOException's message, which can be null.
     */
    private static AdobeAuthException networkError(IOException e) {
        return new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_NETWORK_ERROR,
                Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, e.getMessage()));
    }

    /**
     * Every sign-in failure passes through here, so the error callback always runs on the main
     * thread, after the failure is logged.
     */
    private void postError(IAdobeGenericErrorCallback<AdobeAuthException> errorCallback, AdobeAuthException e) {
        AdobeLogger.log(Level.ERROR, TAG, "Sign-in not completed: " + e.getMessage());
        mainHandler.post(() -> errorCallback.onError(e));
    }

    // The shared Adobe ID account (AdobeCSDKAdobeIDAuthenticatorCC) and account deletion.

    private interface AnswerReader<T> {
        /**
         * Turns the parsed answer into the caller's result. A JSONException it throws is reported
         * as an unknown error, and an IOException as a network error.
         */
        T read(JSONObject answer) throws JSONException, IOException;
    }

    /**
     * Sends the request with the access token, off the main thread; what the reader makes of the
     * JSON answer, or the error, goes to the callbacks on the main thread.
     */
    private <T> void callWithAccessToken(Request.Builder request, String accessToken, AnswerReader<T> reader,
                                         IAdobeGenericCompletionCallback<T> completionCallback,
                                         IAdobeGenericErrorCallback<AdobeAuthException> errorCallback) {
        // The Authorization header is added to the caller's builder before the request is built.
        Request signed = request.header("Authorization", "Bearer " + accessToken).build();
        // The work runs on OkHttp's dispatcher pool instead of through enqueue, so both the
        // blocking execute and the reader stay off the main thread.
        client.dispatcher().executorService().execute(() -> {
            AdobeAuthException error;
            // The answer is closed only when this try ends, after the reader has run on the parsed
            // body.
            try (Response response = client.newCall(signed).execute()) {
                T result = reader.read(readJson(response));
                mainHandler.post(() -> completionCallback.onCompletion(result));
                // Returning here skips the failure path below; each catch only sets error.
                return;
            } catch (AdobeAuthException e) {
                error = e;
            } catch (IOException e) {
                error = networkError(e);
            } catch (JSONException e) {
                error = new AdobeAuthException(AdobeAuthErrorCode.ADOBE_AUTH_ERROR_CODE_UNKNOWN_ERROR,
                        Collections.singletonMap(AdobeAuthException.ERROR_DESCRIPTION, e.getMessage()));
            }
            AdobeLogger.log(Level.ERROR, TAG, signed.url().encodedPath() + " failed: " + error.getMessage());
            // Copied into a final local because error is assigned in several branches, and the
            // lambda needs an effectively final value.
            final AdobeAuthException failure = error;
            mainHandler.post(() -> errorCallback.onError(failure));
        });
    }

    private static AccountManager getAccountManager() {
        return AccountManager.get(AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext());
    }

    /** Adds (or updates) the signed-in user's shared account with the access token the apps signed alike sign in with. */
    private static void addSharedAdobeIdAccount(String adobeId, String accessToken) {
        Bundle options = new Bundle();
        options.putString(AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_USERNAME, adobeId);
        options.putString(AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_AUTHTOKEN, accessToken);
        // addAccount reaches the authenticator registered for the shared account type. With a null
        // activity, callback and handler, the returned future is ignored and nothing waits for it.
        getAccountManager().addAccount(AdobeAuthSignInFragment.SHARED_ACCOUNT_TYPE, AdobeAuthSignInFragment.SHARED_TOKEN_TYPE,
                null, options, null, null, null);
    }

    /** Asks the authenticator to remove the shared account, whose token the sign-out revokes. */
    private static void removeSharedAdobeIdAccount() {
        Bundle options = new Bundle();
        // Each shared account is passed to getAuthToken with this flag in its options; what the
        // flag causes is up to the authenticator.
        options.putBoolean(AdobeCSDKAdobeIDAuthenticatorCC.ADOBEID_AUTHENTICATOR_REMOVE_ACCOUNT_EXPLICITLY_REQUEST, true);
        AccountManager accountManager = getAccountManager();
        for (Account account : accountManager.getAccountsByType(AdobeAuthSignInFragment.SHARED_ACCOUNT_TYPE)) {
            accountManager.getAuthToken(account, AdobeAuthSignInFragment.SHARED_TOKEN_TYPE, options, false, null, null);
        }
    }

    /** Keeps a session with the access token another app signed alike shares, once its profile comes. */
    void signInWithSharedAccessToken(String accessToken, IAdobeGenericCompletionCallback<AdobeAuthUserProfile> completionCallback,
                                     IAdobeGenericErrorCallback<AdobeAuthException> errorCallback) {
        // Unlike exchangeCodeForSession, this stores no refresh token and adds no shared account.
        // The token is kept only after its profile request succeeds.
        callWithAccessToken(new Request.Builder().url(AdobeCSDKFoundation.getServerUrl() + PROFILE_PATH), accessToken, profileJson -> {
            AdobeAuthUserProfile profile = parseProfile(profileJson);
            AdobeAuthKeychain keychain = AdobeAuthKeychain.getSharedKeychain();
            // The keys are written on the dispatcher thread inside the reader, before the
            // completion is posted.
            keychain.updateOrAddKey(AdobeAuthKeychain.ACCESS_TOKEN, accessToken);
            keychain.updateOrAddKey(AdobeAuthKeychain.ADOBE_ID, profile.getAdobeID());
            keychain.updateOrAddKey(AdobeAuthKeychain.USER_PROFILE, profileJson.toString());
            return profile;
        }, completionCallback, errorCallback);
    }

    /**
     * Whether the signed-in user may delete the account in the app: every account of the user's
     * account clusters is a personal (type 1) one.
     */
    public void getAccountClusters(IAdobeGenericCompletionCallback<Boolean> completionCallback,
                                   IAdobeGenericErrorCallback<AdobeAuthException> errorCallback) {
        // Uses the kept access token. For example, clusters
        // [{userAccounts:[{type:type1},{type:type2}]}] gives false at the second account, and an
        // empty clusters array gives true.
        callWithAccessToken(new Request.Builder().url(getIMSBaseUrl() + "/account_cluster/v2"), getAccessToken(), answer -> {
            JSONArray clusters = answer.getJSONArray("clusters");
            for (int i = 0; i < clusters.length(); i++) {
                JSONArray accounts = clusters.getJSONObject(i).getJSONArray("userAccounts");
                for (int j = 0; j < accounts.length(); j++) {
                    // getString throws on a missing type field, which reaches the error callback
                    // as an unknown error instead of an answer.
                    if (!"type1".equals(accounts.getJSONObject(j).getString("type"))) {
                        return false;
                    }
                }
            }
            return true;
        }, completionCallback, errorCallback);
    }

    /** A one-time URL that opens the account deletion page signed in; the page ends at the redirect URI. */
    public void getJumpUrlForAccountDeletion(IAdobeGenericCompletionCallback<URL> completionCallback,
                                             IAdobeGenericErrorCallback<AdobeAuthException> errorCallback) {
        FormBody body = new FormBody.Builder()
                .add("client_id", getClientID())
                .add("target_redirect_uri", getRedirectURI())
                .build();
        // The POST names the redirect URI as the target. A jump_url that java.net.URL rejects
        // reaches the error callback as a network error, because MalformedURLException is an
        // IOException.
        callWithAccessToken(new Request.Builder().url(getIMSBaseUrl() + "/jumptoken/v1").post(body), getAccessToken(),
                answer -> new URL(answer.getString("jump_url")), completionCallback, errorCallback);
    }
}
