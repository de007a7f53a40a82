/*
 * Declares the app's HTTP endpoints as a Retrofit service, where each suspend function sends one
 * request and returns the raw Retrofit Response, so callers see the HTTP status as well as the
 * body. Every reply except downloadBackup's is wrapped in ApiResult. Loosely shaped data comes
 * back as a Gson JsonElement for the caller to read field by field, while stable shapes use typed
 * DTOs. Requests carry data in one of three ways: a @Body object passed to the converter, form
 * fields under @FormUrlEncoded, or multipart parts for files. The functions share no state, and
 * the OSS upload calls are linked only by the taskId path segment.
 */
package com.telbenex.im.core.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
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
import retrofit2.http.Url

/**
 * Retrofit builds the implementation at runtime, and the relative paths here resolve against the
 * base URL set where the Retrofit instance is created.
 */
interface TelbenexApi {
    @POST("auth/register") suspend fun register(@Body body: RegisterRequest): Response<ApiResult<String>>
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): Response<ApiResult<LoginResponse>>
    @GET("auth/me") suspend fun me(): Response<ApiResult<UserDto>>
    @POST("auth/delete")
    suspend fun deleteAccount(): Response<ApiResult<String>>

    /**
     * 手机端确认或拒绝电脑端扫码登录，userId 与 accept 走表单字段。
     */
    @FormUrlEncoded
    @POST("scan/confirm")
    suspend fun confirmPcQrLogin(
        @Field("qrId") qrId: String,
        @Field("userId") userId: Long,
        @Field("accept") accept: Int
    ): Response<ApiResult<com.google.gson.JsonElement>>

    /**
     * 通知服务端手机已扫描电脑端登录二维码。
     */
    @FormUrlEncoded
    @POST("scan/scan")
    suspend fun notifyPcQrScanned(
        @Field("qrId") qrId: String,
        @Field("userId") userId: Long
    ): Response<ApiResult<com.google.gson.JsonElement>>

    /**
     * Uses the same qrId as notifyPcQrScanned and confirmPcQrLogin, and the state comes back
     * untyped, so callers read its fields from the JsonElement.
     */
    @GET("scan/status")
    suspend fun pcQrStatus(@Query("qrId") qrId: String): Response<ApiResult<com.google.gson.JsonElement>>

    @GET("moments/feed")
    suspend fun momentsFeed(@Query("cursor") cursor: String?, @Query("size") size: Int): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("moments/cover")
    suspend fun momentCover(): Response<ApiResult<com.google.gson.JsonElement>>
    @PUT("moments/cover")
    suspend fun setMomentCover(@Body body: MomentCoverRequest): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * Uses the same cursor and size paging as momentsFeed, with the author's userId placed in the
     * path.
     */
    @GET("moments/user/{userId}")
    suspend fun userMoments(
        @Path("userId") userId: Long,
        @Query("cursor") cursor: String?,
        @Query("size") size: Int
    ): Response<ApiResult<com.google.gson.JsonElement>>
    @POST("moments")
    suspend fun createMoment(@Body body: MomentCreateRequest): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * Like and unlike share one path and differ only by HTTP method, POST here and DELETE below.
     */
    @POST("moments/{id}/like")
    suspend fun likeMoment(@Path("id") id: Long): Response<ApiResult<com.google.gson.JsonElement>>
    @DELETE("moments/{id}/like")
    suspend fun unlikeMoment(@Path("id") id: Long): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * The moment id goes in the path and the comment content goes in the JSON body.
     */
    @POST("moments/{id}/comment")
    suspend fun commentMoment(
        @Path("id") id: Long,
        @Body body: MomentCommentRequest
    ): Response<ApiResult<com.google.gson.JsonElement>>
    @DELETE("moments/{id}")
    suspend fun deleteMoment(@Path("id") id: Long): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * Pages the same way as momentsFeed, where a null cursor is left out of the query.
     */
    @GET("moments/notify")
    suspend fun momentNotifyList(@Query("cursor") cursor: String?, @Query("size") size: Int): Response<ApiResult<com.google.gson.JsonElement>>
    @POST("moments/notify/readAll")
    suspend fun readAllMomentNotify(): Response<ApiResult<com.google.gson.JsonElement>>

    @POST("upload/direct")
    @Multipart
    suspend fun uploadDirect(
        @Part file: MultipartBody.Part,
        @Part("type") type: RequestBody
    ): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * The map is serialized as a flat JSON object whose keys are set entirely by the caller.
     */
    @POST("links/preview")
    suspend fun linkPreview(@Body body: Map<String, String>): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("backup/latest") suspend fun latestBackup(): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * The backup goes up as a single multipart part built by the caller, the same way as the file
     * part of uploadDirect.
     */
    @Multipart @POST("backup/upload") suspend fun uploadBackup(@Part file: MultipartBody.Part): Response<ApiResult<com.google.gson.JsonElement>>
    @GET suspend fun downloadBackup(@Url url: String): Response<ResponseBody>

    /**
     * Callers that leave out platform send "android", while currentVersion has no default and must
     * always be passed.
     */
    @GET("version/latest")
    suspend fun latestVersion(
        @Query("platform") platform: String = "android",
        @Query("currentVersion") currentVersion: Int
    ): Response<ApiResult<VersionLatestResponse>>

    /**
     * Unlike most moment and social calls, this reply is typed, so a field change on the server
     * surfaces as a parse problem rather than a missing JsonElement member.
     */
    @POST("rtc/token")
    suspend fun rtcToken(@Body body: RtcTokenRequest): Response<ApiResult<RtcTokenResponse>>

    /**
     * The visitor is looked up by conversation id alone.
     */
    @GET("guest-link/visitor-info")
    suspend fun guestVisitorInfo(
        @Query("convId") convId: Long
    ): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * 会话详情，查询参数通过 QueryMap 传入。
     */
    @GET("conversation/info")
    suspend fun conversationInfo(
        @QueryMap params: Map<String, String>
    ): Response<ApiResult<com.google.gson.JsonElement>>

    /**
     * The reply data is a map from a server-chosen string key to one notice each.
     */
    @GET("app/safety-notices")
    suspend fun safetyNotices(): Response<ApiResult<Map<String, SafetyNoticeDto>>>

    /**
     * This is a separate endpoint from safetyNotices, and its whole rule set arrives as one typed
     * snapshot.
     */
    @GET("app/chat-safety/v2/rules")
    suspend fun safetyNoticeSnapshot(): Response<ApiResult<SafetyNoticeSnapshotDto>>
    @GET("app/account-risk")
    suspend fun ownAccountRisk(): Response<ApiResult<AccountRiskDto>>

    /**
     * Starts an OSS upload and returns a grant, and the credentials, complete and abort calls
     * below all address that same upload through the taskId path segment.
     */
    @POST("upload/oss/init")
    suspend fun initOssUpload(@Body body: OssUploadInitRequest): Response<ApiResult<OssUploadGrant>>

    /**
     * Asks again for credentials on an upload task that already exists, identified by taskId.
     */
    @POST("upload/oss/{taskId}/credentials")
    suspend fun refreshOssCredentials(@Path("taskId") taskId: String): Response<ApiResult<OssUploadGrant>>

    @POST("upload/oss/{taskId}/complete")
    suspend fun completeOssUpload(@Path("taskId") taskId: String): Response<ApiResult<OssUploadComplete>>

    /**
     * uploadId is nullable, and when it is null Retrofit leaves it out of the query, so the
     * request names the task by taskId alone.
     */
    @POST("upload/oss/{taskId}/abort")
    suspend fun abortOssUpload(
        @Path("taskId") taskId: String,
        @Query("uploadId") uploadId: String?
    ): Response<ApiResult<com.google.gson.JsonElement>>

    /**
     * The receipt comes back typed, unlike the untyped SMS and password replies that follow.
     */
    @POST("complaint")
    suspend fun submitComplaint(@Body body: ComplaintSubmitRequest): Response<ApiResult<ComplaintReceiptDto>>
    @POST("sms/sendCode")
    suspend fun sendSmsCode(@Body body: SmsCodeRequest): Response<ApiResult<com.google.gson.JsonElement>>
    @POST("user/forgetPassword")
    suspend fun forgetPassword(@Body body: ForgetPasswordRequest): Response<ApiResult<com.google.gson.JsonElement>>

    // 用户模块
    @GET("user/info") suspend fun userInfo(): Response<ApiResult<UserDto>>
    /**
     * Sends the whole profile update as one JSON body, while the nickname and avatar calls below
     * each send a single form field.
     */
    @POST("user/update") suspend fun updateUser(@Body body: UserUpdateRequest): Response<ApiResult<String>>
    /**
     * Both passwords travel as form fields in the request body rather than in the URL.
     */
    @FormUrlEncoded @POST("user/change-password")
    suspend fun changePassword(
        @Field("oldPassword") oldPassword: String,
        @Field("newPassword") newPassword: String
    ): Response<ApiResult<String>>
    @FormUrlEncoded @POST("user/update-nickname") suspend fun updateNickname(@Field("nickname") nickname: String): Response<ApiResult<String>>
    @FormUrlEncoded @POST("user/update-avatar") suspend fun updateAvatar(@Field("avatarUrl") avatarUrl: String): Response<ApiResult<String>>

    // 好友模块
    @GET("friend/list") suspend fun friends(): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("friend/detail") suspend fun friendDetail(@Query("friendId") friendId: Long): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("friend/request/received") suspend fun friendRequests(): Response<ApiResult<com.google.gson.JsonElement>>
    @FormUrlEncoded @POST("friend/request/send") suspend fun sendFriendRequest(@Field("toUserId") toUserId: Long, @Field("content") content: String?): Response<ApiResult<String>>
    @FormUrlEncoded @POST("friend/request/handle") suspend fun handleFriendRequest(@Field("requestId") requestId: Long, @Field("status") status: Int): Response<ApiResult<String>>
    /**
     * A null remark is left out of the form in the same way, and the form then carries only
     * friendId.
     */
    @FormUrlEncoded @POST("friend/remark") suspend fun remarkFriend(@Field("friendId") friendId: Long, @Field("remark") remark: String?): Response<ApiResult<String>>
    @FormUrlEncoded @POST("friend/delete") suspend fun deleteFriend(@Field("friendId") friendId: Long): Response<ApiResult<String>>
    @FormUrlEncoded @POST("friend/block") suspend fun blockFriend(@Field("friendId") friendId: Long): Response<ApiResult<String>>
    @FormUrlEncoded @POST("friend/unblock") suspend fun unblockFriend(@Field("friendId") friendId: Long): Response<ApiResult<String>>
    /**
     * Retrofit URL-encodes keyword as a query parameter.
     */
    @GET("friend/search") suspend fun searchFriends(@Query("keyword") keyword: String): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("friend/block-list") suspend fun blockList(): Response<ApiResult<com.google.gson.JsonElement>>

    // 群组模块
    @GET("group/list") suspend fun groups(): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("group/info") suspend fun groupInfo(@Query("groupId") groupId: Long): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("group/qrcode-token") suspend fun groupQrCodeToken(@Query("groupId") groupId: Long): Response<ApiResult<com.google.gson.JsonElement>>
    @GET("group/members") suspend fun groupMembers(@Query("groupId") groupId: Long): Response<ApiResult<com.google.gson.JsonElement>>
    /**
     * Typed reads of the same group/list and group/members replies, for callers that map rows
     * straight to entities.
     */
    @GET("group/list") suspend fun getGroups(): Response<ApiResult<List<GroupDto>>>
    @GET("group/members") suspend fun getGroupMembers(@Query("groupId") groupId: Long): Response<ApiResult<List<GroupMemberDto>>>
    /**
     * The group settings go in a JSON body, while the reply stays untyped.
     */
    @POST("group/create") suspend fun createGroup(@Body body: GroupCreateRequest): Response<ApiResult<com.google.gson.JsonElement>>
    @POST("group/update") suspend fun updateGroup(@Body body: GroupUpdateRequest): Response<ApiResult<String>>
    @FormUrlEncoded @POST("group/dissolve") suspend fun dissolveGroup(@Field("groupId") groupId: Long): Response<ApiResult<String>>
    @FormUrlEncoded @POST("group/quit") suspend fun quitGroup(@Field("groupId") groupId: Long): Response<ApiResult<String>>
    /**
     * inviteeIds packs several ids into one form string, and its separator is whatever the caller
     * joins with.
     */
    @FormUrlEncoded @POST("group/invite") suspend fun inviteToGroup(@Field("groupId") groupId: Long, @Field("inviteeIds") inviteeIds: String): Response<ApiResult<String>>
    /**
     * memberIds follows the same single-string packing as inviteeIds.
     */
    @FormUrlEncoded @POST("group/kick") suspend fun kickGroupMembers(@Field("groupId") groupId: Long, @Field("memberIds") memberIds: String): Response<ApiResult<String>>
    @FormUrlEncoded @POST("group/transfer") suspend fun transferGroupOwner(@Field("groupId") groupId: Long, @Field("newOwnerId") newOwnerId: Long): Response<ApiResult<String>>
    /**
     * minutes is sent as its decimal text.
     */
    @FormUrlEncoded @POST("group/mute") suspend fun muteGroupMember(@Field("groupId") groupId: Long, @Field("memberId") memberId: Long, @Field("minutes") minutes: Int): Response<ApiResult<String>>
    @FormUrlEncoded @POST("group/unmute") suspend fun unmuteGroupMember(@Field("groupId") groupId: Long, @Field("memberId") memberId: Long): Response<ApiResult<String>>
    /**
     * The Boolean is sent as the text true or false, and the reply returns the resulting mute
     * state as a typed DTO.
     */
    @FormUrlEncoded @POST("group/mute-all") suspend fun setGroupMuteAll(@Field("groupId") groupId: Long, @Field("enabled") enabled: Boolean): Response<ApiResult<GroupMuteStateDto>>
    /**
     * This takes several ids packed into one string, while removeGroupAdmin below takes exactly
     * one memberId.
     */
    @FormUrlEncoded @POST("group/add-admin") suspend fun addGroupAdmin(@Field("groupId") groupId: Long, @Field("memberIds") memberIds: String): Response<ApiResult<String>>
    @FormUrlEncoded @POST("group/remove-admin") suspend fun removeGroupAdmin(@Field("groupId") groupId: Long, @Field("memberId") memberId: Long): Response<ApiResult<String>>

    // Presence 隐私设置
    @GET("presence/settings") suspend fun presenceSettings(): Response<ApiResult<Map<String, Int>>>
    /**
     * Uses the same path as presenceSettings but with POST. The map goes out as a JSON object, and
     * the reply has the same Map<String, Int> shape.
     */
    @POST("presence/settings") suspend fun updatePresenceSettings(@Body body: Map<String, Int>): Response<ApiResult<Map<String, Int>>>
}
