package com.adobe.creativesdk.foundation;

import android.content.Context;
import android.content.pm.PackageManager;

import com.adobe.creativesdk.foundation.adobeinternal.tokenleak.AdobeTokenLeakPreventionSession;
import com.adobe.creativesdk.foundation.auth.apprestrictions.AdobeAppRestrictionsUtil;
import com.adobe.creativesdk.foundation.internal.ConfigManager;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.adobe.creativesdk.foundation.paywall.PayWallController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's entry point: the application initializes it once at start. Its settings (client id,
 * client secret, redirect URI and the address of the services) come from the SDK's config file,
 * read by ConfigManager.
 */
public class AdobeCSDKFoundation {
    private static final ExecutorService analyticsExecutorService = Executors.newSingleThreadExecutor();
    private static String configPath;

    private AdobeCSDKFoundation() {
    }

    public static void initializeCSDKFoundation(Context context) {
        AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(context);
        // The sign-in settings of the app's managed configuration, kept current while the app runs.
        AdobeAppRestrictionsUtil.INSTANCE.readAndListenForAppRestrictions(context.getApplicationContext());
        AdobeAppRestrictionsUtil.submitBusinessAuthStateToAnalyticsIfConfigured();
        // Token-leak prevention fetches its policy while the app is in the foreground.
        AdobeTokenLeakPreventionSession.getSharedSession();
    }

    private static Context getContext() {
        return AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext();
    }

    /** A setting of the config file, or null when it is absent. */
    public static String getConfigValue(String key) {
        Context context = getContext();
        JsonObject config = ConfigManager.Companion.getInstance(context).getConfig(context);
        JsonElement value = config == null ? null : config.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    public static ExecutorService getAnalyticsExecutorService() {
        return analyticsExecutorService;
    }

    /** The asset path of the config file; null means csdk_config.json. */
    public static String getConfigPath() {
        return configPath;
    }

    public static String getClientId() {
        return getConfigValue("clientId");
    }

    public static String getClientSecret() {
        return getConfigValue("clientSecret");
    }

    public static String getRedirectURI() {
        return getConfigValue("redirectUri");
    }

    /** Where the services the SDK calls are found. */
    public static String getServerUrl() {
        return getConfigValue("serverUrl");
    }

    /** The SDK's version (setting csdkVersion). */
    public static String getVersion() {
        return getConfigValue("csdkVersion");
    }

    /** The app's id at the licensing service (setting nglAppId); null means the app does not use it. */
    public static String getNglAppId() {
        return getConfigValue("nglAppId");
    }

    /** The app store the app is distributed through (setting appStoreName); UNKNOWN when not set. */
    public static PayWallController.AppStoreName getAppStoreName() {
        String name = getConfigValue("appStoreName");
        try {
            return name == null ? PayWallController.AppStoreName.UNKNOWN : PayWallController.AppStoreName.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PayWallController.AppStoreName.UNKNOWN;
        }
    }

    /** The offer group of the app's pay wall at the app-store integration service (setting paywallOfferGroupId), or null. */
    public static String getPaywallOfferGroupId() {
        return getConfigValue("paywallOfferGroupId");
    }

    public static String getApplicationName() {
        Context context = getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getApplicationVersion() {
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
