package com.adobe.creativesdk.foundation.internal.base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's own screens.
 */
public class AdobeCSDKBaseActivity extends AppCompatActivity {
    /** Shows the screen's action bar with the up (close) button, which comes as android.R.id.home. */
    protected void setToolbarForAuthActivity() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
}
