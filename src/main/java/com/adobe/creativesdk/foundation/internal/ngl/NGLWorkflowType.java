package com.adobe.creativesdk.foundation.internal.ngl;

/**
 * Kind of an NGL workflow: a banner (a purchase the user asks for) or an app-store workflow that
 * NGL asks the app to carry out.
 */
public enum NGLWorkflowType {
    BANNER_WORKFLOW,
    APP_STORE_WORKFLOW
}
