package com.adobe.creativesdk.foundation.internal.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    private Util() {
    }

    public static JSONObject JSONObjectWithData(String data) throws JSONException {
        return new JSONObject(data);
    }
}
