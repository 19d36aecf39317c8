/*
 * Implements the account authenticator for one hard-coded account type and serves only callers
 * whose signing certificate matches this app, identified by the callerUid entry in the options
 * bundle. addAccount requires a user name and token, replaces the first existing account when its
 * name differs, stores the token as the account password and initializes the shared device-token
 * key. getAuthToken either removes the account on request or returns the stored password together
 * with that shared key and this app's UID. Removal is allowed only through a one-shot flag that
 * removeAdobeIDAccount raises just before it asks AccountManager to remove the account, which in
 * turn makes the framework call getAccountRemovalAllowed.
 */
package com.adobe.creativesdk.foundation.internal.auth.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.adobe.creativesdk.foundation.auth.R;
import com.adobe.creativesdk.foundation.internal.auth.AdobeCSDKAuthSharedDeviceTokenAESKeyMgr;
import com.adobe.creativesdk.foundation.internal.utils.AdobeCipherException;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

public class AdobeCSDKAdobeIDAuthenticatorCC extends AbstractAccountAuthenticator {

    /**
     * Option keys shared with callers: the two add-account inputs, the removal request flag, and
     * the result keys for the shared key and this app's UID.
     */
    public static final String ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_USERNAME = "adbAuth_adobeId";
    public static final String ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_AUTHTOKEN = "adbAuth_authtoken";
    public static final String ADOBEID_AUTHENTICATOR_REMOVE_ACCOUNT_EXPLICITLY_REQUEST = "adbAuth_removeaccount";
    public static final String ADOBEID_AUTHENTICATOR_ADDACCOUNT_DUETO_SIGNUP_REQUEST = "adbAuth_addaccount_signup_force";
    public static final String ADOBEID_AUTHENTICATOR_DEVICE_TOKEN_SHARED_AES_KEY = "adbAuth_device_token_aes_key";
    public static final String ADOBEID_AUTHENTICATOR_UID = "adbAuth_authenticator_uid";

    private static final String ADOBEID_AUTHENTICATOR_AUTH_TOKEN = "adbIdauthtoken_key";

    private final Context mContext;

    /**
     * Bound to the main looper so toasts can be posted from the binder threads that call the
     * authenticator.
     */
    private Handler handler;

    /**
     * Raised by removeAdobeIDAccount and consumed by the next getAccountRemovalAllowed, so
     * removals started outside this class are refused.
     */
    private boolean _shouldAllowAccountRemovalInNextCall = false;

    public AdobeCSDKAdobeIDAuthenticatorCC(Context context) {
        super(context);
        mContext = context;
        handler = new Handler(Looper.getMainLooper());
    }

    private boolean doesCallerUidSignatureMatchWithThisAuthenticator(int callerUID) {
        PackageManager pkgManager = mContext.getPackageManager();
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        // SIGNATURE_MATCH requires both UIDs to be signed alike; any other result, including an
        // unknown UID, counts as a mismatch.
        int sigMatchResult = pkgManager.checkSignatures(appInfo.uid, callerUID);
        return (sigMatchResult == PackageManager.SIGNATURE_MATCH);
    }

    private boolean checkCallerPermission(Bundle options) {
        if (options != null) {
            // A value of -1 means the bundle carried no caller UID, and the request is then
            // rejected.
            int callerUID = options.getInt("callerUid", -1);
            if (callerUID != -1)
                return doesCallerUidSignatureMatchWithThisAuthenticator(callerUID);
        }
        // if can't get caller UID then we can't be sure of caller's authenticity
        return false;
    }

    private void initializeDeviceTokenSharedAESKey() throws AdobeCipherException {
        // initialize the shared AES key for device tokens
        AdobeCSDKAuthSharedDeviceTokenAESKeyMgr.getInstance().initializeDeviceTokenAES(mContext);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        LogText("in addAccount : Trying adding account ");
        Bundle result = new Bundle();

        // checkCallerPermission already fails on null options, so both token inputs are checked
        // only for a permitted caller.
        if(!checkCallerPermission(options) || options == null ||
                !options.containsKey(ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_USERNAME) ||
                !options.containsKey(ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_AUTHTOKEN)) {
            LogText("in addAccount : Permission Denied Or Bad Request - FAIL ");
            // A rejected request returns a canceled error code and also shows a long toast to the
            // user.
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
            showToast(mContext.getResources().getString(R.string.adobe_csdk_account_operation_not_supported));
            return result;
        }


        String userName = options.getString(ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_USERNAME);
        String authToken = options.getString(ADOBEID_AUTHENTICATOR_ADD_ACCOUNT_AUTHTOKEN);
        Account account = new Account(userName, accountType);
        
        AccountManager am = AccountManager.get(mContext);

        //
        // remove an existing account that has a different name
        //
        boolean bNeedToAddAccount = true;
        // Only the first account of this type is examined; further accounts, if any, are left
        // untouched.
        Account[] accounts = am.getAccountsByType("com.adobe.creativesdk.foundation.auth.adobeID.CC");
        if(accounts != null && accounts.length>0){
            LogText("in addAccount : more than one account - remove the existing one");
            // Names compare ignoring case, so an existing "Name" and a new "name" reuse the
            // existing account and skip adding.
            if(userName.equalsIgnoreCase(accounts[0].name)) {
                LogText("in addAccount : existing one same as the new one - so just udpate");
                account = accounts[0];
                bNeedToAddAccount = false;
            }
            else {
                // A differently named account is removed through the flagged path so the framework
                // permits the removal.
                removeAdobeIDAccount(accounts[0]);
            }
        }

        if(bNeedToAddAccount) {
            LogText("in addAccount : everything Ok . adding account to Account Manager " + userName);
            boolean adobeIdAdded = am.addAccountExplicitly(account, null, null);
            LogText("in addAccount : Adding Account Manager  returned " + Boolean.toString(adobeIdAdded));
        }
        // The token is written even when the existing account was reused, replacing its previous
        // password.
        storeAuthTokenInPreference(account, authToken);
        // The apps that read this account's token get the shared device-token key with it.
        try {
            // A key failure is only logged; the account and token stay stored and the result
            // bundle is still returned.
            initializeDeviceTokenSharedAESKey();
        } catch (AdobeCipherException e) {
            AdobeLogger.log(Level.ERROR, e.getClass().getSimpleName(), e.getMessage(), e);
        }
        result.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);

        return result;
    }

    private void showToast(final String message)
    {
    	// show the toast on the UI thread, since account updates may come from other threads
    	
    	handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}
    		 
		});
    }
    
    private void removeAdobeIDAccount(Account account) {
        LogText("in getAuthToken : Remove AdobeId account request - removing the account");
        // The flag must be set before removeAccount, since the framework asks
        // getAccountRemovalAllowed during that call.
        _shouldAllowAccountRemovalInNextCall = true;
        try
        {
            removeAuthTokenInPreference(account);
            AccountManager accountManager = AccountManager.get(mContext);
            accountManager.removeAccount(account, null, null);
        }catch(Exception e){
            AdobeLogger.log(Level.ERROR, e.getClass().getSimpleName() ,e.getMessage(), e);
        }
    }

    private String getAuthTokenFromPreference(Account account){
        AccountManager am = AccountManager.get(mContext);
        // The token lives in the account password, so a missing or cleared password reads back as
        // null.
        return am.getPassword(account);
    }
    private void removeAuthTokenInPreference(Account account){
        AccountManager am = AccountManager.get(mContext);
        am.invalidateAuthToken(account.type, null);
        // Clearing the password makes a later getAuthToken for this account return the
        // bad-authentication error.
        am.setPassword(account, null);
    }

    private void storeAuthTokenInPreference(Account account,String authToken){
        AccountManager am = AccountManager.get(mContext);
        am.setPassword(account, authToken);
    }

    private SharedPreferences getSharedPreference(){
        return mContext.getSharedPreferences("adobeIdAuthenticator_data", Context.MODE_PRIVATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        LogText("in getAuthToken : fetch token");

        boolean callerHasValidUID = checkCallerPermission(options);
        // The caller check runs first; the error message names whichever check failed, with the
        // UID check taking precedence.
        if(!callerHasValidUID || !authTokenType.equals("AdobeID access")) {
            String errorMsg = (!callerHasValidUID) ? "caller UID Different" : "invalid authTokenType";
            LogText("in getAuthToken : FAILING due to permission check");

            Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, errorMsg);
            return result;
        }

        Bundle result = new Bundle();
        // A caller signed alike may ask for the account's removal instead of its token.
        if (options.getBoolean(ADOBEID_AUTHENTICATOR_REMOVE_ACCOUNT_EXPLICITLY_REQUEST, false)) {
            removeAdobeIDAccount(account);
            // A removal request returns a true boolean result instead of a token, whether or not
            // the removal itself succeeded.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
            return result;
        }
        String authToken = null;
        LogText("in getAuthToken : Try getting authtoken from preference");
        authToken = getAuthTokenFromPreference(account);
        // Both null and empty passwords count as no token.
        if(!TextUtils.isEmpty(authToken)) {
            LogText("in getAuthToken : seems to have a Valid Token");

            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);

            String deviceTokenSharedAESKey = AdobeCSDKAuthSharedDeviceTokenAESKeyMgr.getInstance().getDeviceTokenSharedAESKey();
            result.putString(ADOBEID_AUTHENTICATOR_DEVICE_TOKEN_SHARED_AES_KEY, deviceTokenSharedAESKey);
            // The UID lets the caller tell which installed app answered the request.
            result.putInt(ADOBEID_AUTHENTICATOR_UID,mContext.getApplicationInfo().uid);
        }
        else{
            LogText("in getAuthToken : auth Token not present in preference");
            // No token yields a bad-authentication code without account name or type.
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
        }


        return result;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The same label is returned for every token type.
        return mContext.getResources().getString(R.string.adobe_csdk_id_authenticator_accesslabel);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        Bundle result = new Bundle();
        // Every feature query is answered with false, whatever features are asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }


    /**
     * Only the removals this class starts itself are allowed; the flag is spent by the call.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, _shouldAllowAccountRemovalInNextCall);
        _shouldAllowAccountRemovalInNextCall = false;
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        return null;
    }

    public static void LogText (String string) {

    }
}
