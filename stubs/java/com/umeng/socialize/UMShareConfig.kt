// Stand-in for the Umeng share SDK's UMShareConfig (com.umeng.socialize is not served); it only
// holds the setting.
package com.umeng.socialize

class UMShareConfig {
    var needAuthOnGetUserInfo = false
        private set

    fun isNeedAuthOnGetUserInfo(need: Boolean): UMShareConfig {
        needAuthOnGetUserInfo = need
        return this
    }
}
