/*
 * Builds a WebView in code as the whole screen, loads the URL extra into it and shows that URL as
 * the title.
 */
package com.wellaren.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the page at the URL extra inside the app. */
public class WebBrowserActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // Keeps links the page follows inside this WebView instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("URL");
        setTitle(url);
        webView.loadUrl(url);
    }
}
