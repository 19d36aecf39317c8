package com.adobe.creativesdk.foundation.auth;

import android.content.Context;

/**
 * What a caller hands the auth manager to start a sign-in: the context that starts the sign-in
 * activity and the request code under which its result comes back.
 */
public class AdobeAuthSessionLauncher {
    private final Context context;
    private final int requestCode;

    private AdobeAuthSessionLauncher(Builder builder) {
        this.context = builder.context;
        this.requestCode = builder.requestCode;
    }

    public Context getContext() {
        return context;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public static class Builder {
        private Context context;
        private int requestCode;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(this);
        }
    }
}
