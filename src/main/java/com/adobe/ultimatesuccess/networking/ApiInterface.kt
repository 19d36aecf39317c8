/*
 * Declares a Retrofit endpoint that fetches the members of an organization by its id, as a suspend
 * function.
 */
package com.adobe.ultimatesuccess.networking

import com.adobe.ultimatesuccess.model.AdobeMembersModel
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiInterface {
    @GET("GetExlSupportLaunchContactsDataTask")
    suspend fun getAdobeMembers(@Query("OrgID") organizationID:String): List<AdobeMembersModel>
}
