/*
 * Shows a video in a WebView with JavaScript turned on, which the embedded player needs, loading
 * EMBED_URL followed by the "videoId" extra and a slash. The plain WebViewClient keeps any page
 * navigation inside this view rather than handing it to an outside browser.
 */
package com.zenlanix.jongoma.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Plays a post's video, given as "videoId", in the video host's embedded player.
 */
public class VideoActivity extends Activity {

    // the host FullPostAdapter takes the video id from
    public static final String EMBED_URL = "http://zenlanix.com/embed/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(EMBED_URL + getIntent().getStringExtra("videoId") + "/");
    }
}
