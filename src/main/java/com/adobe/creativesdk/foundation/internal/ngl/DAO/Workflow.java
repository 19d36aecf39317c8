package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingErrorCode;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException;
import com.adobe.creativesdk.foundation.internal.ngl.NGLWorkflowType;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A workflow NGL sends with a profile ("workflow": instanceId, id, onAbort, type, version and its
 * params), and the response the app gives back to NGL once it has carried the workflow out.
 */
public class Workflow {

    /** Workflow ids; on the wire they are lower case, e.g. "start_purchase". */
    public enum NGLId {
        START_PURCHASE,
        RESTORE_PURCHASE,
        CHANGE_ID,
        /** An id this SDK does not know. */
        UNKNOWN;

        static NGLId fromWire(String id) {
            for (NGLId value : values()) {
                if (value.name().equalsIgnoreCase(id)) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

    private final NGLWorkflowType workflowType;
    private final String instanceId;
    private final NGLId id;
    private final String onAbort;
    private final String version;
    private final String params;
    private JSONObject response;

    public Workflow(NGLWorkflowType workflowType, String instanceId, NGLId id, String onAbort, String version, String params) {
        this.workflowType = workflowType;
        this.instanceId = instanceId;
        this.id = id;
        this.onAbort = onAbort;
        this.version = version;
        this.params = params;
    }

    /**
     * The workflow of an NGL response (its "workflow" object, beside the profile or inside the
     * asnp payload), or null when it has none.
     */
    public static Workflow getWorkflowFromProfileJSON(JSONObject nglResponse) {
        if (nglResponse == null) {
            return null;
        }
        JSONObject json = nglResponse.optJSONObject("workflow");
        if (json == null) {
            try {
                JSONObject profile = NGLProfileHelper.getProfileJSONFromNGLResponseJSON(nglResponse);
                json = profile != null ? profile.optJSONObject("workflow") : null;
            } catch (JSONException e) {
                return null;
            }
        }
        if (json == null) {
            return null;
        }
        NGLWorkflowType type;
        try {
            type = NGLWorkflowType.valueOf(json.optString("type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        Object params = json.opt("params");
        return new Workflow(type, json.optString("instanceId", null), NGLId.fromWire(json.optString("id")),
                json.optString("onAbort", null), json.optString("version", null), params == null ? null : params.toString());
    }

    public NGLWorkflowType getWorkflowType() {
        return workflowType;
    }

    public NGLId getId() {
        return id;
    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * @throws AdobeNextGenerationLicensingException when there is no response to give
     */
    public void setResponse(JSONObject response) throws AdobeNextGenerationLicensingException {
        if (response == null) {
            throw new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.AdobeNGLErrorRequiredDataMissing,
                    "workflow response is null");
        }
        this.response = response;
    }

    /** The workflow as NGL describes it. */
    public JSONObject getWorkflowJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("instanceId", instanceId);
        json.put("id", id == null ? null : id.name().toLowerCase(Locale.US));
        json.put("onAbort", onAbort);
        json.put("type", workflowType.name());
        json.put("version", version);
        return json;
    }

    /** The workflow with the app's response, as the access-profile request sends it back. */
    public JSONObject getWorkflowResultJSONObject() throws JSONException {
        JSONObject json = getWorkflowJSONObject();
        json.put("response", response);
        return json;
    }

    /**
     * The purchase tokens the params name ("workflow_params": [{"subscription_id": ...}]), or
     * null when the params hold none.
     */
    public List<String> getPurchaseTokenListFromParams() {
        if (params == null || params.isEmpty()) {
            return null;
        }
        try {
            JSONArray entries = new JSONObject(params).getJSONArray("workflow_params");
            List<String> tokens = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                tokens.add(entries.getJSONObject(i).getString("subscription_id"));
            }
            return tokens;
        } catch (JSONException e) {
            return null;
        }
    }
}
