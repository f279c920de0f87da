/*
 * Full-screen WebView with JavaScript on; a plain WebViewClient keeps followed links inside this
 * WebView instead of passing them to another app.
 */
package se.evtetra.app.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import se.evtetra.Constants;
import se.evtetra.app.activity.common.BaseActivity;

/**
 * Shows the page given under the "url" extra.
 */
public class WebActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(Constants.EXTRAS_URL));
	}
}
