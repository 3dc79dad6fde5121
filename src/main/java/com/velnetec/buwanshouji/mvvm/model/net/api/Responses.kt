/*
 * Gson models of the backend's JSON; Gson maps keys to the property names as written, so a renamed
 * property stops receiving its value. ApiResponse wraps every answer and the other classes are its
 * data types.
 */
package com.velnetec.buwanshouji.mvvm.model.net.api

/** Every answer of the backend: code 200 is success. */
data class ApiResponse<T>(val code: Int, val msg: String, val data: T?)

/** status: 0 loaded, 1 nothing more, 2 failed. */
data class NetworkState<T>(val status: Int, val data: T?)

/**
 * The answer of verifyCode and socialAccountLogin.
 */
data class LoginResponse(
    val userId: Int, val username: String, val token: String, val vipState: Int, val vipEndTime: Long,
    val avatar: String, val unlockPwd: String, val type: Int
)

data class RefreshStateResponse(val state: Int)

data class UserInfo(
    val userId: Int, val username: String, val avatar: String, val vipState: Int, val vipEndTime: Long,
    val hasJoinedDays: Int
)

/**
 * The answer of word/today.
 */
data class WellKnowWord(
    val wellKnowWordRepositoryId: Int, val isStar: Boolean, val star: Int, val share: Int,
    val hasJoinedDays: Int, val onlineNumber: Int, val word: String, val author: String, val imgUrl: String
)

/**
 * The data of vip/money: a list of prices, all plain integers.
 */
data class VIPMoney(val list: List<VIPPrice>)

data class VIPPrice(val id: Int, val name: String, val originalPrice: Int, val currentPrice: Int)

/**
 * One entry of vip/buyHistory.
 */
data class BuyHistory(val orderId: String, val name: String, val amount: Int, val payTime: Long, val type: Int)

/**
 * The single string the Alipay order endpoints return.
 */
data class AlipayOrder(val order: String)

/**
 * Every field, timeStamp included, is a string.
 */
data class WxOrder(
    val appId: String, val partnerId: String, val prepayId: String, val packageValue: String,
    val nonceStr: String, val timeStamp: String, val sign: String
)

/**
 * The answer of lock/checkForceUnlockPwd.
 */
data class ForceUnlockPwd(val pwd: String)

/**
 * A background from lock/bgs; its id is what getLockBgs takes as lastId.
 */
data class LockBg(val id: Long, val url: String, val style: Int)

/** The user's rank by locked minutes on a day (1 = most). */
data class MyTrend(val trend: Int)

/** A user's locked minutes on a day, for the top lists and today's trend. */
data class OffTimeDetail(val userId: Int, val username: String, val avatar: String, val minutes: Int)

/**
 * An entry of room/all; roomId and levelCount are what getAllRooms takes as lastRoomId and
 * lastLevelCount.
 */
data class AllRoom(val roomId: Long, val name: String, val type: Int, val levelCount: Long, val memberCount: Int)

/**
 * An entry of room/joined.
 */
data class MyJoinedRoom(val roomId: Long, val name: String, val memberCount: Int)
