/*
 * Builds a WebView in code as the whole content and loads the url extra into it.
 */
package com.velnetec.buwanshouji.mvvm.view

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velnetec.buwanshouji.mvvm.view.base.BaseActivity

/** Shows the page named by the "url" extra. */
class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // A plain WebViewClient keeps followed links loading inside this view instead of handing
        // them to another app.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
