/*
 * Retrofit declarations of the backend, all suspend and all returning the ApiResponse envelope
 * whose code decides success. They cover VIP prices and orders, phone and social login, user info,
 * lock-time rankings, rooms, the daily word and lock backgrounds. A failed HTTP call throws
 * instead of returning an envelope.
 */
package com.velnetec.buwanshouji.mvvm.model.net.api

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The app's backend (stubs/server.py stands in for it). The header "token" is added by ApiClient.
 */
interface Api {
    /**
     * Data typed Any is left as whatever Gson builds from the JSON, not a model class.
     */
    @POST("user/syncOnline")
    suspend fun syncOnline(): ApiResponse<Any>

    @GET("order/query")
    suspend fun queryOrder(): ApiResponse<Any>

    @GET("vip/money")
    suspend fun getMoney(): ApiResponse<VIPMoney>

    @GET("vip/buyHistory")
    suspend fun getBuyHistory(): ApiResponse<MutableList<BuyHistory>>

    /**
     * FormUrlEncoded is required for Field parameters; each call sends a form body.
     */
    @FormUrlEncoded
    @POST("order/alipay")
    suspend fun makeAlipayOrder(
        @Field("amount") amount: Int, @Field("name") name: String,
        @Field("phone") phone: String, @Field("address") address: String
    ): ApiResponse<AlipayOrder>

    /**
     * Same four fields as the Alipay order; the answer carries the parameters WxOrder holds.
     */
    @FormUrlEncoded
    @POST("order/wx")
    suspend fun makeWXOrder(
        @Field("amount") amount: Int, @Field("name") name: String,
        @Field("phone") phone: String, @Field("address") address: String
    ): ApiResponse<WxOrder>

    /**
     * The force-unlock orders send only type and amount.
     */
    @FormUrlEncoded
    @POST("order/alipayForceUnlock")
    suspend fun makeAlipayOrderForceUnlock(@Field("type") type: Int, @Field("amount") amount: Int): ApiResponse<AlipayOrder>

    @FormUrlEncoded
    @POST("order/wxForceUnlock")
    suspend fun makeWXOrderForceUnlock(@Field("type") type: Int, @Field("amount") amount: Int): ApiResponse<WxOrder>

    @FormUrlEncoded
    @POST("launch/read")
    suspend fun readLaunchDialogMsg(@Field("id") id: Long): ApiResponse<Any>

    @FormUrlEncoded
    @POST("user/getVerifyCode")
    suspend fun getVerifyCode(@Field("type") type: Int, @Field("phone") phone: String): ApiResponse<Any>

    /**
     * verifyCode and socialAccountLogin both answer with LoginResponse.
     */
    @FormUrlEncoded
    @POST("user/verifyCode")
    suspend fun verifyCode(@Field("phone") phone: String, @Field("code") code: String): ApiResponse<LoginResponse>

    @FormUrlEncoded
    @POST("user/socialLogin")
    suspend fun socialAccountLogin(
        @Field("type") type: Int, @Field("uid") uid: String, @Field("username") username: String,
        @Field("avatar") avatar: String, @Field("gender") gender: String
    ): ApiResponse<LoginResponse>

    @GET("user/info")
    suspend fun getUserInfo(): ApiResponse<UserInfo>

    /**
     * day goes into the query string, e.g. offTime/myTrend?day=1.
     */
    @GET("offTime/myTrend")
    suspend fun getMyTrend(@Query("day") day: Int): ApiResponse<MyTrend>

    @GET("offTime/todayTop")
    suspend fun getTodayTopList(): ApiResponse<List<OffTimeDetail>>

    @GET("offTime/todayTrend")
    suspend fun getTodayTrendList(): ApiResponse<List<OffTimeDetail>>

    @GET("offTime/yesterdayTop")
    suspend fun getYesterdayTopList(): ApiResponse<List<OffTimeDetail>>

    @GET("offTime/lockLength")
    suspend fun getLockLength(): ApiResponse<List<Int>>

    /**
     * lastRoomId and lastLevelCount match AllRoom's roomId and levelCount fields.
     */
    @GET("room/all")
    suspend fun getAllRooms(
        @Query("type") type: Int, @Query("lastRoomId") lastRoomId: Long,
        @Query("lastLevelCount") lastLevelCount: Long
    ): ApiResponse<List<AllRoom>>

    @GET("room/joined")
    suspend fun getMyJoinedRooms(): ApiResponse<List<MyJoinedRoom>>

    @GET("word/today")
    suspend fun getWellKnowWord(): ApiResponse<WellKnowWord>

    @FormUrlEncoded
    @POST("word/like")
    suspend fun likeWord(@Field("id") id: Int): ApiResponse<Any>

    @FormUrlEncoded
    @POST("word/share")
    suspend fun shareWord(@Field("id") id: Int): ApiResponse<Any>

    @FormUrlEncoded
    @POST("lock/checkForceUnlockPwd")
    suspend fun checkForceUnlockPwd(@Field("pwd") pwd: String): ApiResponse<ForceUnlockPwd>

    /**
     * lastId matches LockBg.id and style matches LockBg.style; count is the number of backgrounds
     * asked for.
     */
    @GET("lock/bgs")
    suspend fun getLockBgs(
        @Query("style") style: Int, @Query("lastId") lastId: Long, @Query("count") count: Int
    ): ApiResponse<List<LockBg>>
}
