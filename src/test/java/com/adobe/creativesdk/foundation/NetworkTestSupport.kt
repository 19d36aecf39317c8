package com.adobe.creativesdk.foundation

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Waits up to 5 s, running the main looper's due tasks, until get() has a value. */
fun <T> awaitValue(get: () -> T?): T {
    repeat(200) {
        get()?.let { return it }
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idle()
    }
    throw AssertionError("timed out")
}
