/*
 * Turns an NGL access profile response into a result object. The package-visible constructor keeps
 * the status and raw JSON, then derives a Workflow and a list of AccessibleItem from that JSON
 * once. The item list and the user type are read through NGLProfileHelper, which pulls the inner
 * profile out of the response before fields are looked up. getUserType instead parses on every
 * call and reports failures as AdobeNextGenerationLicensingException.
 */
package com.adobe.creativesdk.foundation.adobeinternal.ngl;

import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingErrorCode;
import com.adobe.creativesdk.foundation.internal.ngl.AdobeNextGenerationLicensingException;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.AccessibleItem;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.AdobeUserType;
import com.adobe.creativesdk.foundation.internal.ngl.DAO.Workflow;
import com.adobe.creativesdk.foundation.internal.ngl.Util.NGLProfileHelper;
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger;
import com.adobe.creativesdk.foundation.internal.utils.logging.Level;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the NGL access profile. It includes various user, app, product and service level information.
 */
public class AdobeNGLProfileResult {

    private AdobeNextGenerationLicensingManager.ProfileStatus profileStatus;
    private JSONObject profileJSONObject;
    protected Workflow workflow;
    private List<AccessibleItem> accessibleItems;

    private static final String TAG = AdobeNGLProfileResult.class.getSimpleName();

    AdobeNGLProfileResult(AdobeNextGenerationLicensingManager.ProfileStatus profileStatus, JSONObject profileJSONObject)
    {
        this.profileStatus = profileStatus;
        this.profileJSONObject = profileJSONObject;
        workflow = Workflow.getWorkflowFromProfileJSON(profileJSONObject);
        // The field must already be set here, since getAccessibleItemsListFromProfileJSON reads
        // profileJSONObject rather than taking it as an argument.
        accessibleItems = getAccessibleItemsListFromProfileJSON();
    }

    /**
     * Leaves every field null; accessibleItems has no setter, so getAccessibleItems stays null for
     * instances made this way.
     */
    protected AdobeNGLProfileResult() {

    }

    public Workflow getWorkflow() {
        return workflow;
    }

    /**
     * Gets the NGL profile status.
     *
     * @return The profile status.
     */
    public AdobeNextGenerationLicensingManager.ProfileStatus getProfileStatus() {
        return profileStatus;
    }

    public void setProfileStatus(AdobeNextGenerationLicensingManager.ProfileStatus profileStatus) {
        this.profileStatus = profileStatus;
    }

    /**
     * Gets the NGL profile JSONObject.
     *
     * @return The JSONObject.
     */
    public JSONObject getProfileJSONObject() {
        return profileJSONObject;
    }

    /**
     * Replaces only the stored JSON; workflow and accessibleItems keep the values computed from
     * the JSON given to the constructor.
     */
    public void setProfileJSONObject(JSONObject profileJSONObject) {
        this.profileJSONObject = profileJSONObject;
    }

    /**
     * Gets the NGL profile's accessible items.
     *
     * @return The accessible items list.
     */
    public List<AccessibleItem> getAccessibleItems() {
        return accessibleItems;
    }

    void setWorkFlow(Workflow workflow)
    {
        this.workflow = workflow;
    }

    /**
     * Gets the NGL profile's user type.
     *
     * @return The user type.
     * @throws AdobeNextGenerationLicensingException Throws if error occurs while constructing user type.
     */
    public AdobeUserType getUserType() throws AdobeNextGenerationLicensingException {
        try {
            JSONObject profile = NGLProfileHelper.getProfileJSONFromNGLResponseJSON(profileJSONObject);
            // When the helper returns no profile, an empty account type is passed to fromString;
            // when userProfile is missing, getJSONObject throws JSONException, which is caught
            // below.
            AdobeUserType type = AdobeUserType.fromString(profile != null ? profile.getJSONObject("userProfile").optString("accountType") : "");
            // A null from fromString becomes a parsing-failure exception, so callers get either a
            // type or an exception, never null.
            if (type == null) {
                throw new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed, "user type not present in NGL profile");
            }
            return type;
        } catch (JSONException e) {
            throw new AdobeNextGenerationLicensingException(AdobeNextGenerationLicensingErrorCode.ResponseJSONParsingFailed, "Error in parsing NGL profile : " + e.getMessage());
        }
    }

    private List<AccessibleItem> getAccessibleItemsListFromProfileJSON() {
        JSONArray accessibleItems = null;
        try {
            JSONObject profile = NGLProfileHelper.getProfileJSONFromNGLResponseJSON(profileJSONObject);
            if(profile != null) {
                accessibleItems = profile.getJSONObject("appProfile").getJSONArray("accessibleItems");
            }
        }
        catch (JSONException e) {
            AdobeLogger.log(Level.DEBUG, TAG, "getAccessibleItemsListFromProfileJSON(): " + e.getMessage());
        }

        // Parses the array's text with the shared Gson into an ArrayList. A null profile, a
        // missing appProfile or a missing accessibleItems array leaves the array null and yields
        // null; the JSON errors are only logged at debug level above.
        return accessibleItems != null ? NGLProfileHelper.getSharedInstance().getGson().fromJson(accessibleItems.toString(), new TypeToken<ArrayList<AccessibleItem>>() {}.getType()) : null;
    }
}
