// Stand-in for the Umeng share SDK's SHARE_MEDIA (com.umeng.socialize is not served): the three
// platforms the login screen signs in with, each with the package of its app.
package com.umeng.socialize.bean

enum class SHARE_MEDIA(val appPackage: String) {
    QQ("com.tencent.mobileqq"),
    WEIXIN("com.tencent.mm"),
    SINA("com.sina.weibo")
}
