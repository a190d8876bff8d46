/*
 * Shows one web page in an in-app WebView. The caller passes a Bundle under the extra "passing
 * url", whose "urlToVisit" value is loaded with JavaScript enabled. Links the page opens load in
 * the same view, not in another app.
 */
package com.tallezo.videochat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.callfromsantamessagesvideophone.R;

public class WebView extends AppCompatActivity {
    android.webkit.WebView webView;
    String url;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView=(android.webkit.WebView)findViewById(R.id.webView);
        Intent receivedIntent=getIntent();
        Bundle bundle=receivedIntent.
                getBundleExtra("passing url");
        // The bundle extra must be present. The titleToShow value is read into name.
        url=bundle.getString("urlToVisit");
        String name=bundle.getString("titleToShow");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Turning the wide viewport off makes the page lay out at the device width, not at a
        // desktop width.
        webView.getSettings().setUseWideViewPort(false);
        webView.setWebViewClient(new UrlOverrideClient());

        webView.loadUrl(url);


    }

    /**
     * Returning true after loadUrl keeps every navigation inside this WebView.
     */
    class UrlOverrideClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
