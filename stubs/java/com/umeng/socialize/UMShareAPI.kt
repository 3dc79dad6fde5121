// Stand-in for the Umeng share SDK's UMShareAPI (com.umeng.socialize is not served). It signs no
// one in by itself: isInstall asks the PackageManager for the platform's app, and getPlatformInfo
// answers onStart, then onComplete only with an account that a test put in testAccounts, else
// onError.
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.umeng.socialize.bean.SHARE_MEDIA

class UMShareAPI private constructor() {
    var shareConfig: UMShareConfig? = null
        private set

    fun isInstall(activity: Activity, media: SHARE_MEDIA): Boolean = try {
        activity.packageManager.getPackageInfo(media.appPackage, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** action 2 is "get the user's profile", as in the SDK. */
    fun getPlatformInfo(activity: Activity, media: SHARE_MEDIA, listener: UMAuthListener) {
        listener.onStart(media)
        val account = testAccounts[media]
        if (account != null) {
            listener.onComplete(media, 2, account)
        } else {
            listener.onError(media, 2, Throwable("stand-in: no $media account to sign in with"))
        }
    }

    fun setShareConfig(config: UMShareConfig) {
        shareConfig = config
    }

    /**
     * This is empty here, while the SDK's onActivityResult passes a platform's sign-in result back
     * to the waiting UMAuthListener.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun release() {}

    companion object {
        private val instance = UMShareAPI()

        /** Accounts (uid, name, iconurl, gender) given by a test's own call; empty otherwise. */
        val testAccounts = mutableMapOf<SHARE_MEDIA, Map<String, String>>()

        fun get(context: Context): UMShareAPI = instance
    }
}
