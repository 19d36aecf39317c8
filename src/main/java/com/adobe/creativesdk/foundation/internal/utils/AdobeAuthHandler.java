/*
 * Creates a Handler on the calling thread's looper and returns it only when that looper is the
 * main looper, otherwise null.
 */
package com.adobe.creativesdk.foundation.internal.utils;

import android.os.Handler;
import android.os.Looper;

public class AdobeAuthHandler {
    public static Handler createHandlerForAuthOps () throws Exception{
       Handler h = new Handler ();
       if ( h.getLooper () != Looper.getMainLooper ()) return null;
       return h;
    }
}
