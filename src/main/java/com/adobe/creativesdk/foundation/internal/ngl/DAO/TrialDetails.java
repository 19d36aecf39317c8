/*
 * Holds only whether the subscription is in a trial period; this reads as false when the key is
 * missing.
 */
package com.adobe.creativesdk.foundation.internal.ngl.DAO;

import com.google.gson.annotations.SerializedName;

public class TrialDetails
{
    @SerializedName("in_trial_period")
    private boolean inTrialPeriod;

    public boolean getInTrialPeriod()
    {
        return inTrialPeriod;
    }
}
