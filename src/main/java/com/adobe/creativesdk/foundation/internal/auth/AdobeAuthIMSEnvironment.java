package com.adobe.creativesdk.foundation.internal.auth;

/**
 * The identity service (IMS) environment the SDK signs in against.
 */
public enum AdobeAuthIMSEnvironment {
    AdobeAuthIMSEnvironmentProductionUS,
    AdobeAuthIMSEnvironmentStageUS
}
