/*
 * Declares Retrofit suspend endpoints for chat folders, pins, message edits and deletions, saved
 * messages, and friend and group lists. Every method except markReadBoth takes the Authorization
 * value as an explicit header argument. Each of those methods returns the ApiResult envelope
 * itself, so callers unwrap it (for example with required()) instead of checking the HTTP status.
 * The configured converter serializes the untyped bodies, and reads page through cursor query
 * parameters with default limits that vary by endpoint.
 */
package com.telbenex.im.core.network

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ChatFeatureApi {
    @GET("chat-folders")
    suspend fun folders(@Header("Authorization") auth: String): ApiResult<JsonObject>

    @POST("chat-folders")
    suspend fun createFolder(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    @PUT("chat-folders/{id}")
    suspend fun updateFolder(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: Any
    ): ApiResult<JsonObject>

    /**
     * Sends the folder version as a query parameter next to the path id, and reads the reply data
     * as a String, as orderFolders also does.
     */
    @DELETE("chat-folders/{id}")
    suspend fun deleteFolder(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Query("version") version: Long
    ): ApiResult<String>

    @POST("chat-folders/read-known")
    suspend fun readKnown(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    @POST("chat-folders/{id}/read")
    suspend fun readFolder(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: Any
    ): ApiResult<JsonObject>

    @PUT("chat-folders/order")
    suspend fun orderFolders(@Header("Authorization") auth: String, @Body body: Any): ApiResult<String>

    @POST("chat-folders/{id}/mute")
    suspend fun muteFolder(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: Any
    ): ApiResult<JsonObject>

    /**
     * A conversation's pins are keyed by convId together with a type string, and pinDetail adds
     * pinId to fetch a single pin.
     */
    @GET("conversation/pins")
    suspend fun pins(
        @Header("Authorization") auth: String,
        @Query("convId") convId: Long,
        @Query("type") type: String
    ): ApiResult<JsonObject>

    @GET("conversation/pins/detail")
    suspend fun pinDetail(
        @Header("Authorization") auth: String,
        @Query("convId") convId: Long,
        @Query("type") type: String,
        @Query("pinId") pinId: Long
    ): ApiResult<JsonObject>

    /**
     * Pin and unpin are both POST calls, and removal uses its own remove path instead of an HTTP
     * DELETE.
     */
    @POST("conversation/pins")
    suspend fun pin(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    @POST("conversation/pins/remove")
    suspend fun unpin(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    /**
     * Returns changes after a cursor, and limit defaults to 200 when the caller leaves it out, the
     * same as in deletions.
     */
    @GET("conversation/messages/changes")
    suspend fun edits(
        @Header("Authorization") auth: String,
        @Query("after") after: Long,
        @Query("limit") limit: Int = 200
    ): ApiResult<JsonObject>

    @GET("conversation/messages/deletions")
    suspend fun deletions(
        @Header("Authorization") auth: String,
        @Query("after") after: Long,
        @Query("limit") limit: Int = 200
    ): ApiResult<JsonObject>

    @POST("conversation/messages/edit")
    suspend fun edit(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    @POST("conversation/messages/delete")
    suspend fun delete(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    @POST("conversation/messages/clear")
    suspend fun clear(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    @GET("saved-messages/summary")
    suspend fun savedSummary(@Header("Authorization") auth: String): ApiResult<JsonObject>

    @GET("saved-messages/sources")
    suspend fun sources(
        @Header("Authorization") auth: String,
        @Query("keyword") keyword: String = ""
    ): ApiResult<JsonObject>

    /**
     * The Kotlin names differ from the wire names: source is sent as sourceConvId and before as
     * beforeId. Retrofit leaves out a query parameter whose value is null, so by default neither
     * filter is sent and a page asks for 50 items of category all.
     */
    @GET("saved-messages/messages")
    suspend fun saved(
        @Header("Authorization") auth: String,
        @Query("keyword") keyword: String = "",
        @Query("category") category: String = "all",
        @Query("sourceConvId") source: Long? = null,
        @Query("beforeId") before: Long? = null,
        @Query("limit") limit: Int = 50
    ): ApiResult<JsonObject>

    /**
     * Saved-message change feed whose default limit is 100, half that of the conversation feeds.
     */
    @GET("saved-messages/changes")
    suspend fun savedChanges(
        @Header("Authorization") auth: String,
        @Query("after") after: Long,
        @Query("limit") limit: Int = 100
    ): ApiResult<JsonObject>

    /**
     * Here the cursor is sent as afterId, and no limit is sent.
     */
    @GET("saved-messages/deleted")
    suspend fun savedDeleted(
        @Header("Authorization") auth: String,
        @Query("afterId") after: Long
    ): ApiResult<JsonObject>

    /**
     * These two return a bare JsonElement, so the payload may be an array or an object and callers
     * must check its shape.
     */
    @GET("friend/list")
    suspend fun sourceFriends(@Header("Authorization") auth: String): ApiResult<JsonElement>

    @GET("group/list")
    suspend fun sourceGroups(@Header("Authorization") auth: String): ApiResult<JsonElement>

    @POST("saved-messages/delete")
    suspend fun deleteSaved(@Header("Authorization") auth: String, @Body body: Any): ApiResult<JsonObject>

    /**
     * Replays a pending read mark: the server records the reader's read position and tells the
     * peer. The Authorization header comes from the client's interceptor, and the Response is kept
     * so the caller can tell a transport failure from a rejected body.
     */
    @POST("conversation/read")
    suspend fun markReadBoth(
        @Query("convId") convId: Long,
        @Body body: MarkReadReq
    ): Response<ApiResult<JsonObject>>
}
