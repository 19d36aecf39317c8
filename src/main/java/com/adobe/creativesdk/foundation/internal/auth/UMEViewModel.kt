/*
 * Holds the UME screen's display state as LiveData: night mode, whether it can be closed,
 * transparent background, passkey support and visibility. Each value has a private mutable holder
 * exposed read-only and changes only through its setter. The init block seeds all five, so
 * observers get a value as soon as they attach.
 */
package com.adobe.creativesdk.foundation.internal.auth

import android.content.res.Configuration
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UMEViewModel : ViewModel() {

    private  val _nightMode : MutableLiveData<Int> = MutableLiveData()
    val nightMode: LiveData<Int>
        get() = _nightMode

    fun setNightMode(newData: Int) {
        // LiveData value assignment must run on the main thread, so call this setter from there.
        _nightMode.value = newData
    }

    private val _umeScreenCloseable : MutableLiveData<Boolean> = MutableLiveData()
    val umeScreenCloseable: LiveData<Boolean>
        get() = _umeScreenCloseable

    fun setUmeScreenCloseable(newData: Boolean) {
        _umeScreenCloseable.value = newData
    }

    private val _umeBackgroundTransparent : MutableLiveData<Boolean> = MutableLiveData()
    val umeBackgroundTransparent: LiveData<Boolean>
        get() = _umeBackgroundTransparent

    fun setUmeBackgroundTransparent(newData: Boolean) {
        _umeBackgroundTransparent.value = newData
    }

    private val _passkeysSupported : MutableLiveData<Boolean> = MutableLiveData()
    val passkeysSupported: LiveData<Boolean>
        get() = _passkeysSupported


    fun setPasskeysSupported(newData: Boolean) {
        _passkeysSupported.value = newData
    }

    private val _umeScreenVisible : MutableLiveData<Boolean> = MutableLiveData()
    val umeScreenVisible: LiveData<Boolean>
        get() = _umeScreenVisible


    fun setUmeScreenVisible(newData: Boolean) {
        _umeScreenVisible.value = newData
    }

    /**
     * Must stay below the property declarations, since Kotlin runs initializers in textual order
     * and the holders would still be null here otherwise.
     */
    init {
        _nightMode.value = Configuration.UI_MODE_NIGHT_NO
        _umeScreenCloseable.value = true
        _umeBackgroundTransparent.value = false
        _passkeysSupported.value = true
        _umeScreenVisible.value = false
    }
}
