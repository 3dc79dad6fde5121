// Stand-in for the privacy-sentry library's hook class (not served). The login screen calls o()
// when the agreement box is ticked; here it does nothing.
package com.yl.lib.sentry.hook.a.a

object f {
    @JvmStatic
    fun o() {}
}
