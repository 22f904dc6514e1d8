/*
 * Declares the server's REST endpoints for Retrofit, which Backend turns into a working client
 * with shared headers and error mapping. Methods taking a Callback run asynchronously and report
 * success or failure to it. Methods returning a value block the calling thread and surface
 * failures as the exception that Backend's error handler produces. @Field parameters travel as a
 * form-encoded body, @Path values fill the URL template and @Query values are appended as query
 * parameters.
 */
package com.elvetec.happywe.backend;

import com.elvetec.happywe.backend.models.ApiAvatar;
import com.elvetec.happywe.backend.models.ApiConnection;
import com.elvetec.happywe.backend.models.ApiConnectionsResponse;
import com.elvetec.happywe.backend.models.ApiEmailAddress;
import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.backend.models.ApiInvite;
import com.elvetec.happywe.backend.models.ApiInviteList;
import com.elvetec.happywe.backend.models.ApiLikedResponse;
import com.elvetec.happywe.backend.models.ApiOkResponse;
import com.elvetec.happywe.backend.models.ApiPosiTip;
import com.elvetec.happywe.backend.models.ApiRegisterDeviceResponse;
import com.elvetec.happywe.backend.models.ApiReminder;
import com.elvetec.happywe.backend.models.ApiScore;
import com.elvetec.happywe.backend.models.ApiUser;
import com.elvetec.happywe.exception.ApiErrorException;
import com.elvetec.happywe.models.ApiQuote;
import com.google.gson.JsonParseException;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

public interface Api {
    @GET("/user")
    void user(Callback<ApiUser> callback);

    @GET("/connections")
    void getConnections(Callback<ApiConnectionsResponse> callback);

    @GET("/connections/user")
    void getAllConnectedUsers(Callback<List<ApiUser>> callback);

    @PUT("/connections/user/{id}")
    @FormUrlEncoded
    void putConnectionGroups(@Path("id") int id, @Field("group_ids") String groupIds,
                             Callback<ApiConnection[]> callback);

    @DELETE("/connections/{id}")
    void deleteConnection(@Path("id") int id, Callback<ApiOkResponse> callback);

    @GET("/invites")
    void getInvites(Callback<ApiInviteList> callback);

    @POST("/invite_user")
    @FormUrlEncoded
    void postInvite(@Field("invite[group_id]") int groupId, Callback<ApiInvite> callback);

    @POST("/register_device")
    @FormUrlEncoded
    void registerDevice(@Field("registration_token") String token,
                        @Field("platform") String platform,
                        Callback<ApiRegisterDeviceResponse> callback);

    @POST("/add_user_to_my_one_good_thing")
    @FormUrlEncoded
    void addUserToMyOGTGroup(@Field("user_id") int userId,
                             Callback<ApiOkResponse> callback);

    @FormUrlEncoded
    @POST("/team/join")
    ApiOkResponse joinTeam(@Field("code") String code) throws ApiErrorException;

    @POST("/like")
    ApiLikedResponse like(@Query("update_id") int updateId, @Body Object body)
            throws ApiErrorException;

    @DELETE("/updates/{updateId}/reactions/{reactionId}")
    void deleteReaction(@Path("updateId") int updateId,
                        @Path("reactionId") int reactionId,
                        Callback<ApiOkResponse> callback);

    @DELETE("/updates/{updateId}")
    void deleteUpdate(@Path("updateId") int updateId, Callback<ApiOkResponse> callback);

    @PUT("/user/email_address/{emailAddress}")
    ApiEmailAddress putEmailAddress(@Path("emailAddress") String emailAddress)
            throws ApiErrorException;

    @DELETE("/user/email_address/{emailAddress}")
    ApiOkResponse deleteEmailAddress(@Path("emailAddress") String emailAddress)
            throws ApiErrorException;

    @GET("/happy_score")
    void getHappyScore(Callback<ApiScore> callback);

    @GET("/groups")
    ApiGroup[] getGroups() throws ApiErrorException;

    @PUT("/groups/{id}")
    @FormUrlEncoded
    ApiGroup putGroup(@Path("id") int id, @Field("name") String name)
            throws ApiErrorException, JsonParseException;

    @PUT("/groups/sort_order")
    @FormUrlEncoded
    ApiGroup[] putGroupOrder(@Field("order") String order)
            throws ApiErrorException;

    @FormUrlEncoded
    @POST("/groups")
    ApiGroup postGroup(@Field("name") String name)
            throws ApiErrorException;

    @DELETE("/groups/{id}")
    ApiGroup deleteGroup(@Path("id") int id)
            throws ApiErrorException;

    @DELETE("/invites/{inviteId}")
    void deleteInvite(@Path("inviteId") int inviteId,
                      Callback<ApiOkResponse> callback);

    @GET("/reminders")
    ApiReminder[] getReminders() throws ApiErrorException;

    @DELETE("/reminders/{reminderId}")
    ApiOkResponse deleteReminder(@Path("reminderId") int reminderId)
            throws ApiErrorException;

    @FormUrlEncoded
    @POST("/reminders")
    ApiReminder postReminder(@Field("hour") int hour, @Field("minute") int minute,
                             @Field("timezone") String timezone,
                             @Field("days[monday]") int activeMonday,
                             @Field("days[tuesday]") int activeTuesday,
                             @Field("days[wednesday]") int activeWednesday,
                             @Field("days[thursday]") int activeThursday,
                             @Field("days[friday]") int activeFriday,
                             @Field("days[saturday]") int activeSaturday,
                             @Field("days[sunday]") int activeSunday)
            throws ApiErrorException;

    @FormUrlEncoded
    @PUT("/reminders/{reminderId}")
    ApiReminder updateReminder(@Path("reminderId") int reminderId,
                               @Field("hour") int hour, @Field("minute") int minute,
                               @Field("timezone") String timezone,
                               @Field("days[monday]") int activeMonday,
                               @Field("days[tuesday]") int activeTuesday,
                               @Field("days[wednesday]") int activeWednesday,
                               @Field("days[thursday]") int activeThursday,
                               @Field("days[friday]") int activeFriday,
                               @Field("days[saturday]") int activeSaturday,
                               @Field("days[sunday]") int activeSunday)
            throws ApiErrorException;

    @GET("/timeline/trainer")
    void getPosiTips(Callback<List<ApiPosiTip>> callback);

    @GET("/timeline/quotes")
    void getQuotes(@Query("page") int page, Callback<List<ApiQuote>> callback);

    @Multipart
    @POST("/user/avatar")
    void uploadAvatar(@Part("image") TypedFile imageFile, Callback<ApiAvatar> callback);

}
