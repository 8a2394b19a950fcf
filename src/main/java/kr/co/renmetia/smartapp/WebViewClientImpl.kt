package kr.co.renmetia.smartapp

import android.webkit.WebViewClient

// WebViewClient's own behaviour keeps the pages inside the WebView
class WebViewClientImpl : WebViewClient()
