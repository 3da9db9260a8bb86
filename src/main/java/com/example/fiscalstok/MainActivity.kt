package com.example.fiscalstok

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** Mostra o web app da loja; a página imprime através do PrintBridge. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links abrem dentro do WebView.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(PrintBridge(this, webView), "PrintBridge")
        webView.loadUrl(AppSettingsStore(this).load().baseUrl)
    }
}
