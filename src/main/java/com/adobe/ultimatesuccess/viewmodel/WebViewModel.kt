/*
 * Requests a jump token for a given access token and exposes the reply as LiveData. Each call
 * enqueues a new request and writes into the same jumpToken object, so the reply that completes
 * last replaces any earlier one.
 */
package com.adobe.ultimatesuccess.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.adobe.ultimatesuccess.model.JumpToken
import com.adobe.ultimatesuccess.networking.NetworkService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebViewModel : ViewModel() {
    var jumpToken = MutableLiveData<JumpToken>()
    /**
     * get Jumptoken data as a live data
     */
    fun fetchJumpToken(accessToken: String): LiveData<JumpToken> {
        val call = NetworkService.getIMSJumpToken(accessToken).getJumpToken("SunbreakWebUI1")

        call.enqueue(object : Callback<JumpToken> {
            override fun onResponse(call: Call<JumpToken>, response: Response<JumpToken>) {
                // A non-2xx reply produces a null body, so observers receive null.
                jumpToken.value = response.body()
            }

            // A failure reaches observers as null, like a non-2xx reply.
            override fun onFailure(call: Call<JumpToken>, t: Throwable) {
                jumpToken.value = null
            }
        })
        // Returned at once; observers get the token only after the request completes.
        return jumpToken
    }
}
