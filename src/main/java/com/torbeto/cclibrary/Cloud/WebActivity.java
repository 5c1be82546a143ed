/*
 * Shows one web page in a WebView, loading the launching intent's data string when present and
 * otherwise the field's default address. Links tapped inside the page stay in the same view.
 */
package com.torbeto.cclibrary.Cloud;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.torbeto.calibreandroid.R;

public class WebActivity extends AppCompatActivity
{
    String url = "https://www.google.com/";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web);

        final WebView myWebView = (WebView) findViewById(R.id.webview);
        myWebView.setWebViewClient(new MyBrowser());
        // A null data string keeps the default, so launching without data still loads a page.
        if (this.getIntent().getDataString() != null)
            url = this.getIntent().getDataString();
        Log.e("Web activity", url);
        myWebView.getSettings().setLoadsImagesAutomatically(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(url);
    }

    private class MyBrowser extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the link here and returning true keeps navigation inside this view instead
            // of handing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
