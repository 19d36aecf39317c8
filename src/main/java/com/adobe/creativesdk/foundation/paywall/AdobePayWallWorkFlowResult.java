package com.adobe.creativesdk.foundation.paywall;

import com.adobe.creativesdk.foundation.adobeinternal.ngl.AdobeNGLProfileResult;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;

/**
 * A result that carries only a workflow, built by the pay wall itself when NGL is not called.
 */
public class AdobePayWallWorkFlowResult extends AdobeNGLProfileResult {
    AdobePayWallWorkFlowResult(Workflow workflow) {
        super();
        this.workflow = workflow;
    }
}
