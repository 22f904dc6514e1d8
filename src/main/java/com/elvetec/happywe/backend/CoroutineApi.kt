/*
 * Declares the backend's HTTP endpoints as suspend functions, which Retrofit turns into requests
 * through the instance that CoroutineBackend.getInstance builds. Every call on that instance goes
 * through one OkHttp interceptor that adds the session token (when set), platform, app version and
 * language headers. Responses are decoded by the Gson converter into the model types named in each
 * return type. A non-2xx status surfaces as an HttpException and a transport failure as an
 * IOException; CoroutineBackend.execute turns these into ApiErrorException where it can.
 */
package com.elvetec.happywe.backend

import com.elvetec.happywe.backend.models.ApiAvatar
import com.elvetec.happywe.backend.models.ApiConnection
import com.elvetec.happywe.backend.models.ApiConnectionsResponse
import com.elvetec.happywe.backend.models.ApiEmailAddress
import com.elvetec.happywe.backend.models.ApiGroup
import com.elvetec.happywe.backend.models.ApiHistory
import com.elvetec.happywe.backend.models.ApiInvite
import com.elvetec.happywe.backend.models.ApiInviteList
import com.elvetec.happywe.backend.models.ApiLikedResponse
import com.elvetec.happywe.backend.models.ApiOkResponse
import com.elvetec.happywe.backend.models.ApiPosiTip
import com.elvetec.happywe.backend.models.ApiReaction
import com.elvetec.happywe.backend.models.ApiRegisterDeviceResponse
import com.elvetec.happywe.backend.models.ApiScore
import com.elvetec.happywe.backend.models.ApiTimeline
import com.elvetec.happywe.backend.models.ApiUser
import com.elvetec.happywe.models.ApiQuote

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Coroutine-based Retrofit interface for the Happywe backend API.
 *
 * Calls are usually wrapped in [CoroutineBackend.execute].
 */
interface CoroutineApi {

    /**
     * Each path starts with "/", so Retrofit resolves it against the host of the base URL and
     * drops any path segment that the base URL carries.
     */
    @GET("/user")
    suspend fun user(): ApiUser

    @Multipart
    @POST("/user/avatar")
    suspend fun uploadAvatar(@Part image: MultipartBody.Part): ApiAvatar

    /**
     * The start and end values are sent unchanged as query parameters, so both must use the same
     * units that the server expects.
     */
    @GET("/history")
    suspend fun getHistory(
        @Query("start") start: Long,
        @Query("end") end: Long
    ): ApiHistory

    @GET("/happy_score")
    suspend fun getHappyScore(): ApiScore

    @GET("/groups")
    suspend fun getGroups(): Array<ApiGroup>

    @FormUrlEncoded
    @POST("/groups")
    suspend fun postGroup(@Field("name") name: String): ApiGroup

    @FormUrlEncoded
    @PUT("/groups/{id}")
    suspend fun putGroup(
        @Path("id") id: Int,
        @Field("name") name: String
    ): ApiGroup

    @DELETE("/groups/{id}")
    suspend fun deleteGroup(
        @Path("id") id: Int
    ): ApiGroup

    /**
     * The order is sent as one string field, so the caller must serialise the group ids in the
     * format the server expects.
     */
    @FormUrlEncoded
    @PUT("/groups/sort_order")
    suspend fun putGroupOrder(@Field("order") order: String): Array<ApiGroup>

    @GET("/connections")
    suspend fun getConnections(): ApiConnectionsResponse

    @GET("/connections/user")
    suspend fun getAllConnectedUsers(): List<ApiUser>

    /**
     * Several group ids travel in one string field, so the caller builds that joined string.
     */
    @FormUrlEncoded
    @PUT("/connections/user/{id}")
    suspend fun putConnectionGroups(
        @Path("id") id: Int,
        @Field("group_ids") groupIds: String
    ): Array<ApiConnection>

    @DELETE("/connections/{id}")
    suspend fun deleteConnection(@Path("id") id: Int): ApiOkResponse

    /**
     * Each map entry becomes its own query parameter, and an empty map sends none.
     */
    @GET("/timeline")
    suspend fun getTimeline(
        @QueryMap parameters: Map<String, String>
    ): ApiTimeline

    @GET("/timeline/all")
    suspend fun getGlobalTimeline(
        @QueryMap parameters: Map<String, String>
    ): ApiTimeline

    @GET("/timeline/trainer")
    suspend fun getPosiTips(): List<ApiPosiTip>

    @GET("/timeline/quotes")
    suspend fun getQuotes(@Query("page") page: Int): List<ApiQuote>

    /**
     * The address fills a path segment, which Retrofit URL-encodes by default because encoded is
     * not set.
     */
    @PUT("/user/email_address/{emailAddress}")
    suspend fun putEmailAddress(
        @Path("emailAddress") emailAddress: String
    ): ApiEmailAddress

    @DELETE("/user/email_address/{emailAddress}")
    suspend fun deleteEmailAddress(
        @Path("emailAddress") emailAddress: String
    ): ApiOkResponse

    @DELETE("/updates/{updateId}")
    suspend fun deleteUpdate(
        @Path("updateId") updateId: Int
    ): ApiOkResponse

    @GET("/invites")
    suspend fun getInvites(): ApiInviteList

    /**
     * The bracketed key sends a nested form parameter named invite[group_id].
     */
    @FormUrlEncoded
    @POST("/invite_user")
    suspend fun postInvite(
        @Field("invite[group_id]") groupId: Int
    ): ApiInvite

    @DELETE("/invites/{inviteId}")
    suspend fun deleteInvite(
        @Path("inviteId") inviteId: Int
    ): ApiOkResponse

    @FormUrlEncoded
    @POST("/team/join")
    suspend fun joinTeam(@Field("code") code: String): ApiOkResponse

    @FormUrlEncoded
    @POST("/register_device")
    suspend fun registerDevice(
        @Field("registration_token") token: String,
        @Field("platform") platform: String
    ): ApiRegisterDeviceResponse

    @FormUrlEncoded
    @POST("/react")
    suspend fun react(
        @Field("update_id") updateId: Int,
        @Field("message") message: String
    ): ApiReaction


    @DELETE("/updates/{updateId}/reactions/{reactionId}")
    suspend fun deleteReaction(
        @Path("updateId") updateId: Int,
        @Path("reactionId") reactionId: Int
    ): ApiOkResponse

    /**
     * This call mixes a query parameter with a request body, and the Gson converter serialises the
     * map into a JSON object.
     */
    @POST("/like")
    suspend fun like(
        @Query("update_id") updateId: Int,
        @Body body: Map<String, String>
    ): ApiLikedResponse

    @FormUrlEncoded
    @POST("/add_user_to_my_one_good_thing")
    suspend fun addUserToMyOGTGroup(
        @Field("user_id") userId: Int
    ): ApiOkResponse

}
