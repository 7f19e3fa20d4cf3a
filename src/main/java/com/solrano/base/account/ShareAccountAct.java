/*
 * Runs a web sign-in in a WebView for one of four account types picked by the KEY_WHICH_ACCOUNT
 * extra, and watches page loads for a URL starting with AIM_URL_BEGIN. onCreate checks the extra
 * first; without it the activity finishes before any view is built. Otherwise initView, initData
 * and initAction run in that order, each using fields the previous one set. When the watched URL
 * arrives, its account and pwd query values go to a LoginTask: success returns the user with
 * RESULT_OK, and failure shows the WebView again. mIsLogining stops a second matching page from
 * starting another task.
 */
package com.solrano.base.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ZoomControls;

import com.talnotor.soft.R;
import com.solrano.base.account.bll.BllLogin;
import com.solrano.base.account.task.LoginTask;
import com.solrano.base.task.BaseTask;
import com.solrano.base.ui.BaseActivity;

public class ShareAccountAct extends BaseActivity {
	/**
	 * Instance fields initialise in textual order, so params must stay above the FROM_ constants
	 * that append it.
	 */
	private String params = "from=client&vs=1";
	private final String AIM_URL_BEGIN = "https://www.app.example/waplogin/client.aspx";

	private final String FROM_SINA = "https://www.app.example/waplogin/sina/authorize.aspx?"
			+ params;
	private final String FROM_TENCET = "https://www.app.example/waplogin/qweibo/authorize.aspx?"
			+ params;
	private final String FROM_QQ = "https://www.app.example/waplogin/qq/authorize.aspx?"
			+ params;
	private final String FROM_RENREN = "https://www.app.example/waplogin/renren/authorize.aspx?"
			+ params;

	/**
	 * Its int value, 0 to 3, picks the start URL in onClick.
	 */
	public static String KEY_WHICH_ACCOUNT = "KEY_WHICH_ACCOUNT";

	private ZoomControls mZoomView;
	private ProgressBar mProgressBar;
	private WebView mWebView;

	private int mWhich;
	private boolean mIsLogining = false;

	/**
	 * Left empty because the layout is set in initView, only after the extra has been checked.
	 */
	@Override
	protected void createView() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getPreDataComeWith()) {
			initView();
			initData();
			initAction();
		} else {
			finish();
		}
	}

	protected boolean getPreDataComeWith() {

		// -1 marks a missing extra. Values outside 0 to 3 pass this check, but onClick then loads
		// nothing.
		mWhich = getBundle().getInt(KEY_WHICH_ACCOUNT, -1);

		return -1 != mWhich;
	}

	/**
	 * Never returns null: a missing intent or missing extras give an empty Bundle, so getInt falls
	 * back to its default.
	 */
	protected Bundle getBundle() {

		Intent myIntent = getIntent();

		Bundle bunde = null;
		if (null != myIntent) {
			bunde = myIntent.getExtras();
		}

		if (null == bunde) {
			bunde = new Bundle();
		}

		return bunde;
	}

	/**
	 * The title argument is always null here, and an unmatched value leaves the WebView empty.
	 */
	public void onClick(int which) {
		switch (which) {
		case 0:
			showWebView(null, FROM_SINA);
			break;
		case 1:
			showWebView(null, FROM_TENCET);
			break;
		case 2:
			showWebView(null, FROM_QQ);
			break;
		case 3:
			showWebView(null, FROM_RENREN);
			break;
		default:
			break;
		}

	}

	protected void initView() {
		setContentView(R.layout.act_account_share);

		mZoomView = (ZoomControls) findViewById(R.id.zoomControls);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mWebView = (WebView) findViewById(R.id.webview);
	}

	protected void initData() {
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mZoomView.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// zoomIn reports whether the zoom succeeded, so the zoom-in button turns off once
				// a step fails. Zoom-out is turned back on because a step in can be undone.
				mZoomView.setIsZoomInEnabled(mWebView.zoomIn());
				mZoomView.setIsZoomOutEnabled(true);
			}
		});

		mZoomView.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mZoomView.setIsZoomOutEnabled(mWebView.zoomOut());
				mZoomView.setIsZoomInEnabled(true);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
			}

		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here keeps every link inside this WebView
				// instead of handing it to another app.
				mWebView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, Bitmap favicon) {

				// A blank page closes the screen without setting a result, which LoginAct treats
				// as a cancelled sign-in.
				if (url.equalsIgnoreCase("about:blank")) {
					finish();
				} else if (!mIsLogining && url.startsWith(AIM_URL_BEGIN)) {
					// Set before anything else, so repeated onPageStarted calls for a matching URL
					// cannot start a second task while one is running.
					mIsLogining = true;
					mWebView.clearView();
					mWebView.setVisibility(View.GONE);

					// For example, ".../client.aspx?account=bob&pwd=x1" gives nameStr "bob" and
					// pwdStr "x1".
					String nameStr = getValueInUrl(url, "account");
					String pwdStr = getValueInUrl(url, "pwd");
					if (null != nameStr && null != pwdStr) {
						LoginTask task = new LoginTask(ShareAccountAct.this, nameStr, pwdStr);
						task.setDialog(true, "登陆中...");
						task.setTaskListener(new BaseTask.TaskListener() {

							@Override
							public void onTaskStart(int taskId, boolean isQuery) {
								
							}

							@Override
							public void onTaskEnd(int taskId, boolean isQuery, Message msg) {
								BllLogin bllLogin = (BllLogin) msg.obj;
								if (null != bllLogin && bllLogin.mResult.isSucceed()) {
									Intent intent = new Intent();
									intent.putExtra("user", bllLogin.user);
									setResult(RESULT_OK, intent);
									finish();
								}else {
									// On failure or a null result the flag is cleared and the page
									// is shown again, so another matching redirect can retry.
									mIsLogining = false;
									mWebView.setVisibility(View.VISIBLE);
								}
							}
						});
						task.exec();
					}

				}
			}

		});

	}

	protected void initAction() {
		onClick(mWhich);
	}

	/**
	 * Resets the cache, the view and the progress bar to 0, and syncs cookies before the load
	 * starts.
	 */
	protected void showWebView(String title, String url) {
		mWebView.clearCache(true);
		mWebView.clearView();

		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.VISIBLE);

		mWebView.requestFocus();
		synCookies(this, url);
		mWebView.loadUrl(url);
	}

	/**
	 * Session cookies are removed before each start page loads, so an earlier web session is not
	 * carried into this sign-in.
	 */
	public void synCookies(Context context, String url) {
		CookieSyncManager.createInstance(context);
		final CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		// To remove session cookies, temporary cookies
		manager.removeSessionCookie();
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Returns "" when the URL has no '?' or the '?' is its last character.
	 */
	String getValueInUrl(String url, String key) {
		String result = "";
		int beginIndex = url.indexOf("?");

		if (-1 != beginIndex && beginIndex < url.length() - 1) {
			result = getValueInQuery(url.substring(beginIndex + 1), key);
		}

		return result;
	}

	/**
	 * Finds the first occurrence of key. If "=" does not follow it, the search starts again on the
	 * rest of the query. For example, with query "myaccount2=5&account=bob", the first match
	 * leaves "2=5&account=bob", and the recursive call then finds "=bob" and returns "bob".
	 */
	String getValueInQuery(String query, String key) {
		String result = "";
		if (null != query && null != key && query.length() > 0 && key.length() > 0) {
			int keyInex = query.indexOf(key);

			// The key must be followed by at least two characters, so "pwd=" with key "pwd" fails
			// the check (0 < 4-3-1) and yields "".
			if (-1 != keyInex && keyInex < query.length() - key.length() - 1) {
				String tempStr = query.substring(keyInex + key.length());
				if (tempStr.startsWith("=")) {
					tempStr = tempStr.substring(1);

					// A value stops at the next '&'; only a value that ends the query is trimmed.
					int nextTag = tempStr.indexOf("&");
					if (-1 == nextTag) {
						result = tempStr.trim();
					}else {
						result = tempStr.substring(0, nextTag);
					}

				} else {
					result = getValueInQuery(tempStr, key);
				}
			}
		}
		return result;
	}
}
