/*
 * Hosts a WebView that shows either a bundled asset page or a URL from a string resource, and
 * sends links it should not load itself to other apps. PageClient.handleUrl decides for each
 * navigation whether the WebView loads it or an external intent handles it, and it records the
 * outcome in lastUrl. onPageStarted records the main page in currentUrl, which the error dialog's
 * Retry and the refresh menu item reload. ChromeClient stores a pending geolocation callback and
 * origin when a runtime permission request is needed, and onRequestPermissionsResult (request code
 * 1) answers that callback and clears it. onPause and onResume forward to the WebView, toggle
 * cookie syncing and flip the resumed flag that gates the error dialog.
 */
package com.mivorio.dev842139.app995173;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68958 extends MivorioActivity {
	/**
	 * Grants extra offline storage quota and answers the page's geolocation prompts, either at
	 * once or after the runtime permission flow.
	 */
	final class ChromeClient extends WebChromeClient {
		private ChromeClient() {
		}

		/**
		 * The new quota ignores currentQuota and totalQuota and depends only on the estimate: an
		 * estimated size of 5,000,000 bytes yields a quota of 10,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// This is used to increase the default quota for the offline web storage.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * The third callback argument is always false, so a grant or denial is not retained by the
		 * WebView and the page can prompt again later.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68958.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook68958.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					// The callback and origin are kept in activity fields because the answer
					// arrives later, from the dialog or from onRequestPermissionsResult.
					geoCallback = callback;
					geoOrigin = origin;
                    // A rationale dialog is shown only when the system reports that either
                    // permission should be explained first. Both paths request the permissions
                    // with code 1, which is the case handled in onRequestPermissionsResult.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68958.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Facebook68958.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String locationPermissionRequest = Facebook68958.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Yes button clicked
                                        ActivityCompat.requestPermissions(Facebook68958.this, locationPermissions, 1);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        // No button clicked
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        // Dismissing the dialog without pressing a button counts as a denial, so
                        // the page still gets an answer.
                        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68958.this);
                        builder.setMessage(locationPermissionRequest)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelHandler)
                                .create().show();
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(Facebook68958.this, locationPermissions, 1);
                    }

				}
			} else {
				// With geolocation turned off, every prompt is denied immediately and nothing is
				// stored for later.
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Routes each navigation through handleUrl, tracks the last handled URL, replaces failed
	 * main-page loads with a retry dialog, and drives the refresh spinner.
	 */
	final class PageClient extends WebViewClient {
		/**
		 * Holds the URL most recently loaded or handed to another app. When the WebView lands on
		 * about:blank, handleUrl uses it to send the user back there.
		 */
		String lastUrl = "";

		/**
		 * Acts only when the failing URL is the current main page, so a failed subresource leaves
		 * the page alone. Loading about:blank replaces the WebView's error page, and
		 * onPageFinished then clears history for that blank page.
		 */
		private void handleError(final WebView view, String failedUrl) {
			if (currentUrl != null && currentUrl.equals(failedUrl)) {
				view.loadUrl("about:blank");
				// Ensure the page is active before attempting to show our error message.
				// This helps ensure if our error UI appears it's visible and helps to avoid
				// an exception caused by this being called while the page is stopping
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68958.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");

					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
								// Retry reloads currentUrl, which still points at the failed page
								// because onPageStarted never stores about:blank.
								case Dialog.BUTTON_POSITIVE:
									// Retry button clicked
									if (currentUrl != null) view.loadUrl(currentUrl);
									break;

								case Dialog.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
							}
						}
					};

					builder.setPositiveButton("Retry", dialogClickListener);
					builder.setNegativeButton("Cancel", dialogClickListener);
					builder.create().show();
				}
			}
		}

		/**
		 * Returning true means the WebView must not load the URI itself, because it was handled or
		 * handed off. False lets the WebView load it. Checks run in a fixed order: intent URIs,
		 * then the fixed schemes, then the generic external branch, then the asset root, then
		 * about:blank, and finally plain loading.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriHelper.isIntentUri(uri)) {
				// This is an Intent URI
				if (!IntentHelper.launchIntentUri(Facebook68958.this, uri)) {
					// Intent failed to launch
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				// Recording the intent URI lets a later about:blank navigation fall back to
				// lastUrl instead of an older page.
				lastUrl = uri.toString();
				return true;
			}

			if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in, so the user still
				// confirms the call.
				launchIntent(Intent.ACTION_DIAL, UriIntentFactory.format(UriHelper.toTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}

			// sms and smsto reach this branch only while intentSchemesEnabled is false. Otherwise
			// they fall through to the generic external handling below.
			if (!intentSchemesEnabled && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
				openExternalUri(UriIntentFactory.format(uri, 5432), scheme);
				return true;
			}

			if ("mailto".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriIntentFactory.format(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				launchIntent(
						Intent.ACTION_VIEW,
						UriIntentFactory.format(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				launchIntent(
						Intent.ACTION_VIEW,
						UriIntentFactory.format(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				launchIntent(
						Intent.ACTION_VIEW,
						UriIntentFactory.format(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// In this mode http(s) URIs stay in the WebView and returns false. Every other URI
			// that reaches this point is converted and opened externally, and the method returns
			// true even when opening fails.
			if (intentSchemesEnabled) {
				String launchUrl = null;
				Uri launchUri = null;
				try {
					if (UriHelper.isHttpUri(uri)) {
						// Let the WebView open it natively
						lastUrl = url;
						return false;
					}

					// Convert the uri to one that can be opened externally
					launchUri = UriIntentFactory.toBrowserUri(uri);
					launchUrl = launchUri.toString();

					try {
						IntentHelper.openUrl(view.getContext(), launchUrl);
					} catch (ActivityNotFoundException e) {
						// No activity could be located to open the uri
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = launchUrl;
					return true;
				} catch (Exception ignore) {
					// The uri could not be converted or opened; report the failure below
				}

				// Any exception from conversion or opening lands here. The toast names the
				// original URI, unless conversion succeeded, in which case it names the converted
				// one and records it in lastUrl.
				if (UriHelper.isHttpUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatUrl(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else if (launchUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
					lastUrl = launchUrl;
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = url;
				return true;
			}

			// The asset root loads in the WebView without changing lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}

			// Reaching about:blank, for example by going back past an error page, sends the user
			// to lastUrl instead. If lastUrl has one of the external schemes, it is dispatched
			// again through handleUrl so that, say, a tel: link reopens the dialer rather than
			// failing in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				Uri backUri = Uri.parse(lastUrl);
				String backScheme = backUri.getScheme();
				boolean backUrlIsExternalUri = ("mivorio".equals(backScheme)) ||
						("tel".equals(backScheme)) ||
						("mailto".equals(backScheme)) ||
						("geo".equals(backScheme)) ||
						("market".equals(backScheme)) ||
						("vnd.youtube".equals(backScheme)) ||
                        ("sms".equals(backScheme) || "smsto".equals(backScheme));

				if (backUrlIsExternalUri) {
					handleUrl(view, backUri);
					return true;
				}

				view.loadUrl(lastUrl);
				return true;
			}

			lastUrl = url;
			return false;
		}

		/**
		 * lastUrl is set before the launch attempt, so the about:blank fallback returns to this
		 * link even if no app opened it. Any exception counts as a failure, and a string id of 0
		 * suppresses the toast.
		 */
		private boolean launchIntent(String action, Uri uri, int failureToastMessageStringId) {
			lastUrl = uri.toString();

			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception ignore) {
				if (failureToastMessageStringId != 0) {
					Toast.makeText(getApplicationContext(), failureToastMessageStringId, Toast.LENGTH_SHORT).show();
				}
			}

			return false;
		}

		/**
		 * Same pattern as launchIntent, except that IntentHelper builds the intent from the scheme
		 * and the failure toast is fixed.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();

			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);

				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		private PageClient() {
			super();
		}

		@Override
		public void onLoadResource(WebView view, String urlStr) {
		}

		/**
		 * Removing the action view swaps the progress layout that updateRefreshItem set back to
		 * the plain refresh icon. Clearing history on about:blank makes canGoBack false, so Back
		 * leaves the activity instead of returning to the failed page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) refreshItem.setActionView(null);
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		/**
		 * currentUrl skips about:blank so that Retry and refresh always target the real page, not
		 * the placeholder that handleError loads.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}

			pageLoading = true;
			updateRefreshItem();
		}

		/**
		 * Legacy error callback used by older platform versions. Both overloads funnel into
		 * handleError.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			handleError(view, request.getUrl().toString());
		}

		/**
		 * Returning true tells the system the app has handled the renderer loss, so the app
		 * process is not killed. The dead WebView cannot be reused, and the other methods here
		 * check webView for null before touching it.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The WebView rendering process crashed but our app did not.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			// we handled the exception
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based and string-based overrides both delegate to handleUrl, so URL
			// routing lives in one place.
			return handleUrl(view, request.getUrl());
		}

		/**
		 * A null or empty URL is blocked by returning true and is still recorded as lastUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && !url.equals(""))
				return handleUrl(view, Uri.parse(url));

			lastUrl = url;
			return true;
		}
	}

	/**
	 * Requested together under request code 1 by both the rationale dialog and the direct request
	 * path.
	 */
	private static String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/**
	 * Resolved through AppIdProvider in onCreate only while it still holds the -1 sentinel.
	 */
	int appId = -1;
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private int pendingCode = -1;
    MenuItem refreshItem;
	/**
	 * True between onResume and onPause. handleError shows its dialog only while this is true and
	 * the activity is not finishing.
	 */
	private boolean resumed;
    /**
     * Chooses between per-scheme intent launching and the generic external-URI branch in
     * handleUrl.
     */
    private boolean intentSchemesEnabled = false;
    /**
     * Lets onCreateOptionsMenu show the spinner when the menu is created after a page has already
     * started loading.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

	WebView webView;
    /**
     * Drives five zoom and viewport settings together in onCreate. The on-screen zoom buttons are
     * hidden regardless of its value.
     */
    private boolean zoomEnabled = true;

	private String currentUrl;

	/**
	 * Calls a public no-argument WebView method by name through reflection. It does nothing while
	 * webView is null, and a missing method or a failed call is ignored.
	 */
	private void invokeWebViewMethod(String methodName) {
		Method method = null;
		try {
			if (webView != null) {
				method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

    /**
     * Replaces the refresh icon with a progress layout. onPageFinished undoes this by clearing the
     * action view.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) refreshItem.setActionView(R.layout.refresh_progress);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook68958_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The chrome and page clients are attached before any URL loads, so even the first navigation
	 * passes through handleUrl and onPageStarted.
	 */
	@Override
	@SuppressLint({"SetJavaScriptEnabled", "SetupJavaScriptInterface", "JavascriptInterface", "AddJavascriptInterface"})
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (appId == -1) appId = AppIdProvider.getAppId(this);

		setToolbarTitle(R.string.Facebook68958_activity_title);

		// The CookieSyncManager instance must exist before onPageFinished, onResume or onPause
		// call getInstance on it.
		CookieSyncManager.createInstance(this);
		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());
		if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());

	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
	    // Mixed-content mode and third-party cookies are configured only on API 21 and above.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads open through an ACTION_VIEW intent carrying the reported MIME type. If no app
		// accepts it, the raw URL goes to IntentHelper.openUrl.
		webView.setDownloadListener(new DownloadListener() {
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
		    }
		});

		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev842139.app995173.NAVIGATION_PAGE");
		}

		if (navigationPage != null && !navigationPage.equals("")) {
			navigationPage = "file:///android_asset/Facebook68958" + navigationPage;
			webView.loadUrl(navigationPage);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Facebook68958_webview_content));
			}
		}

		findViewById(R.id.contentAdLayout);
		int adViewId = AdConstants.Content.viewId;
		AdManager.setEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

        // Saves the refresh item for later spinner updates. The pageLoading check covers a page
        // that started loading before the menu existed.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) updateRefreshItem();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adViewId = AdConstants.Content.viewId;
		AdManager.setEnabled(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (webView != null) webView.destroy();
	}

	/**
	 * Back walks the WebView history first and reaches the activity only when there is no history
	 * or the WebView is gone.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }

	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Refresh prefers currentUrl over reload because after an error the WebView shows
        // about:blank, and reloading that would not bring the page back.
        case R.id.refresh:
			if (webView != null) {
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				}
				else {
					webView.reload();
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

    /**
     * Results arrive as an empty array when the request is cancelled, which leaves allGranted
     * false and denies the page. Otherwise every entry must be granted: results of [GRANTED,
     * DENIED] answer false.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		boolean allGranted = false;
		switch (requestCode) {
			case 1:
				// With no stored callback, the result does not belong to a geolocation prompt and
				// is passed to the superclass.
				if(geoCallback == null|| geoOrigin == null) {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					return;
				}

				if (grantResults.length > 0) {

					allGranted = true;
					for (int i = 0; i < grantResults.length; i++) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							allGranted = false;
							break;
						}
					}
				}
				// The fields are cleared after answering, so the callback is invoked only once per
				// stored prompt.
				geoCallback.invoke(geoOrigin, allGranted, false);
				geoCallback = null;
				geoOrigin = null;
				return;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();

		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	/**
	 * WebView history is written into the bundle that onCreate restores when no navigation-page
	 * extra is present.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (webView != null) webView.saveState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Supplies webview_main as the content layout through the superclass's no-argument hook.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
}
