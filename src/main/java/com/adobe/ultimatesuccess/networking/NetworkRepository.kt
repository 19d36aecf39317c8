/*
 * Declares Retrofit endpoints for organizations, support cases, product metadata, attachments,
 * customer notes, IMS tokens and status events. Retrofit builds the implementation from the
 * annotations. Each method returns a Call that the caller must execute or enqueue, so the caller
 * picks the thread. A Call runs only once, so repeating a request needs a new call or clone().
 * Paths that start with a slash resolve from the host root of the base URL, while paths without
 * one are appended to the base URL's own path.
 */
package com.adobe.ultimatesuccess.networking

import com.adobe.ultimatesuccess.model.AdobeMembersModel
import com.adobe.ultimatesuccess.model.AdobeProductsStatusModel
import com.adobe.ultimatesuccess.model.CaseCreationRequestModel
import com.adobe.ultimatesuccess.model.CaseCreationResponseModel
import com.adobe.ultimatesuccess.model.CaseCreationWithoutMetaDataModel
import com.adobe.ultimatesuccess.model.CaseDetails
import com.adobe.ultimatesuccess.model.CaseEscalationModel
import com.adobe.ultimatesuccess.model.CaseEscalationRequestModel
import com.adobe.ultimatesuccess.model.Cases
import com.adobe.ultimatesuccess.model.CommonModel
import com.adobe.ultimatesuccess.model.CustomerNoteRequestModel
import com.adobe.ultimatesuccess.model.CustomerNoteResponseModel
import com.adobe.ultimatesuccess.model.CustomerNotesModel
import com.adobe.ultimatesuccess.model.JumpToken
import com.adobe.ultimatesuccess.model.Organizations
import com.adobe.ultimatesuccess.model.ProductMetaDataModel
import com.adobe.ultimatesuccess.model.StatusProductAccessToken
import com.adobe.ultimatesuccess.model.SupportEntitlementsResponse
import com.adobe.ultimatesuccess.model.UploadAttachmentResponse
import com.adobe.ultimatesuccess.model.Watchers
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

interface NetworkRepository {
    @GET("/jil-api/v2/organizations/")
    fun getOrganizations(): Call<Array<Organizations>>

    /**
     * Same path and query as the suspend function in ApiInterface, but it returns a Call instead
     * of suspending.
     */
    @GET("GetExlSupportLaunchContactsDataTask")
    fun getAdobeMembers(@Query("OrgID") organizationID:String): Call<List<AdobeMembersModel>>

    /**
     * The leading slash resolves from the host root, while getCaseDetails below has none and is
     * appended to the base URL's path.
     */
    @GET("/casemgt/c14e/cases/v1")
    fun getAllCases(
        @Query("orgId") orgId: String,
        @Query("contactRengaId") contactRengaId: String,
        @Query("orgSource") orgSource: String
    ): Call<List<Cases>>

    /**
     * Takes the same query keys as getAllCases plus caseId, and decodes a single CaseDetails
     * instead of a list.
     */
    @GET("casemgt/c14e/case/v1")
    fun getCaseDetails(
        @Query("orgId") orgId: String,
        @Query("contactRengaId") contactRengaId: String,
        @Query("caseId") caseId: String,
        @Query("orgSource") orgSource: String
    ): Call<CaseDetails>

    /**
     * The three jump-token methods post to this path with no body and differ only in which target_
     * query parameters they send.
     */
    @POST("/ims/jumptoken/v1")
    fun getJumpToken(
        @Query("target_client_id") clientId: String,
    ): Call<JumpToken>

    /**
     * Adds the redirect URI, scope and response type to the client id.
     */
    @POST("/ims/jumptoken/v1")
    fun getSubscribeTokenUrl(
        @Query("target_client_id") clientId: String,
        @Query("target_redirect_uri") targetRedirectURI: String,
        @Query("target_scope") targetScope: String,
        @Query("target_response_type") targeResponseType: String
    ): Call<JumpToken>


    /**
     * Sends a response type and a redirect URI but no scope, unlike getSubscribeTokenUrl.
     */
    @POST("/ims/jumptoken/v1")
    fun getExperienceLeagueJumpToken(
        @Query("target_client_id") clientId: String,
        @Query("target_response_type") responseType: String,
        @Query("target_redirect_uri") targetUri: String
    ): Call<JumpToken>

    /**
     * The six product-metadata calls take the same three queries and differ only in the product
     * segment of the path, and each decodes into ProductMetaDataModel.
     */
    @GET("metadata/c14e/product/dx_aem_ams_support/v1")
    fun getAemAmsSupportProductDetails(
        @Query("orgId") orgId: String,
        @Query("orgSource") orgSource: String,
        @Query("contactRengaId") contactRengaId: String
    ): Call<ProductMetaDataModel>

    @GET("metadata/c14e/product/dx_aem_onprem/v1")
    fun getAemOnPremSupportProductDetails(
        @Query("orgId") orgId: String,
        @Query("orgSource") orgSource: String,
        @Query("contactRengaId") contactRengaId: String
    ): Call<ProductMetaDataModel>

    @GET("metadata/c14e/product/dx_scene_7_support/v1")
    fun getScene7SupportProductDetails(
        @Query("orgId") orgId: String,
        @Query("orgSource") orgSource: String,
        @Query("contactRengaId") contactRengaId: String
    ): Call<ProductMetaDataModel>

    @GET("metadata/c14e/product/dx_campaign_support/v1")
    fun getCampaignSupportProductDetails(
        @Query("orgId") orgId: String,
        @Query("orgSource") orgSource: String,
        @Query("contactRengaId") contactRengaId: String
    ): Call<ProductMetaDataModel>

    @GET("metadata/c14e/product/dx_campaign_onprem/v1")
    fun getCampaignOnPremSupportProductDetails(
        @Query("orgId") orgId: String,
        @Query("orgSource") orgSource: String,
        @Query("contactRengaId") contactRengaId: String
    ): Call<ProductMetaDataModel>

    @GET("metadata/c14e/product/dx_brand_portal_support/v1")
    fun getBrandPortalSupportProductDetails(
        @Query("orgId") orgId: String,
        @Query("orgSource") orgSource: String,
        @Query("contactRengaId") contactRengaId: String
    ): Call<ProductMetaDataModel>

    /**
     * Both case-creation methods post to this path and decode the same response, so the body type
     * the caller picks decides the JSON that is sent.
     */
    @POST("casemgt/c14e/case/v1")
    fun getCaseCreationProductDetails(
        @Body caseCreationData: CaseCreationRequestModel
    ): Call<CaseCreationResponseModel>

    @POST("casemgt/c14e/case/v1")
    fun getCaseCreationWithoutProductDetails(
        @Body caseCreationData : CaseCreationWithoutMetaDataModel
    ): Call<CaseCreationResponseModel>

    @Multipart
    @POST("/attachments/c14e/file/v1")
    fun uploadAttachment(
        @Query(value = "orgId") orgId:String,
        @Query(value = "orgSource") orgSource:String,
        @Query(value = "regarding") regarding:String,
        @Query(value = "id") id:String,
        @Query(value = "contactRengaId") contactRengaId:String,
        @Part file: MultipartBody.Part
    ): Call<UploadAttachmentResponse>


    /**
     * The caseId argument is sent under the key id, alongside regarding and an activityType
     * filter.
     */
    @GET("/casemgt/c14e/activities/v1")
    fun getCustomerNotes(
        @Query("orgId") orgId:String,
        @Query("contactRengaId") contactRengaId:String,
        @Query("regarding") regarding:String,
        @Query("id") caseId:String,
        @Query("activityType") activityType:String,
        @Query("orgSource") orgSource:String
    ):Call<CustomerNotesModel>


    /**
     * Uses PUT on the case path that the creation calls POST to, and decodes the answer as
     * CommonModel.
     */
    @PUT("/casemgt/c14e/case/v1")
    fun addWatchers(
        @Body addWatchers:Watchers
    ):Call<CommonModel>

    @GET("supportplan/supportEntitlements/v1")
    fun getSupportEntitlementsV1(
        @Query("identifier") identifier: String,
        @Query("source") source: String,
    ): Call<SupportEntitlementsResponse>

    @FormUrlEncoded
    @POST("ims/token/v3")
    fun getStatusAccesstoken(
        @Query("client_id") clientID:String,
        @Field("client_secret") clientSecret:String,
        @Field("grant_type") grantType:String,
        @Field("scope") scope:String,
    ):Call<StatusProductAccessToken>

    /**
     * The relative path means the host depends entirely on the base URL of the Retrofit instance
     * that creates this interface.
     */
    @GET("events")
    fun getAdobeProductsStatus(
        @Query("identifier") identifierID:String,
        @Query("source") source:String
    ):Call<AdobeProductsStatusModel>

    /**
     * No query parameters are sent, so every identifier must be inside the request body.
     */
    @POST("/casemgt/c14e/case/action/v1")
    fun escalateCase(
        @Body caseEscalationRequestModel: CaseEscalationRequestModel
    ): Call<CaseEscalationModel>


    /**
     * Posts to the customernote sub-path under the activities path that getCustomerNotes reads.
     */
    @POST("/casemgt/c14e/activities/customernote/v1")
    fun updateCustomerNote(
        @Body customerNoteRequestModel: CustomerNoteRequestModel
    ):Call<CustomerNoteResponseModel>

}
