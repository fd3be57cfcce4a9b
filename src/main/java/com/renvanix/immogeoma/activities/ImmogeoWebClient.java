package com.renvanix.immogeoma.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps lead pages inside their WebView and, once a page has loaded, hands its HTML to the page's
 * HTMLOUT interface (processHTML), where the screen registered one.
 */
public class ImmogeoWebClient extends WebViewClient {

	private final Activity _activity;
	private final boolean _showProgress;
	private final boolean _finishOnError;

	/**
	 * @param showProgress
	 *            Whether the screen's progress dialog shows while a page loads.
	 * @param finishOnError
	 *            Whether the screen closes when a page cannot be loaded.
	 */
	public ImmogeoWebClient(Activity activity, boolean showProgress, boolean finishOnError) {
		_activity = activity;
		_showProgress = showProgress;
		_finishOnError = finishOnError;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (_showProgress && _activity instanceof BaseActivity) {
			((BaseActivity) _activity).showProgressDialog();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (_showProgress && _activity instanceof BaseActivity) {
			((BaseActivity) _activity).hideProgressDialog(true);
		}
		view.loadUrl("javascript:if(window.HTMLOUT){window.HTMLOUT.processHTML("
				+ "'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');}");
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (_finishOnError) {
			_activity.finish();
		}
	}
}
