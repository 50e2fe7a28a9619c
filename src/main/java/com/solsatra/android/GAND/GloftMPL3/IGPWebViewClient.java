package com.solsatra.android.GAND.GloftMPL3;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the page's links in the web view, opens video links through IGPActivity.openVideoLink,
 * and tells IGPActivity whether Back can go back in the page history.
 */
class IGPWebViewClient extends WebViewClient {
	final IGPActivity activity;

	IGPWebViewClient(IGPActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("vnd.youtube:")) {
			activity.openVideoLink(url);
			return true;
		}
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		IGPActivity.canGoBack = view.canGoBack();
	}
}
