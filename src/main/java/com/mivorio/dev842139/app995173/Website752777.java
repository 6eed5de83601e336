/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, restored
 * state, or a default URL from resources, after onCreate configures JavaScript, storage, cookies
 * and zoom. PageWebViewClient decides for each navigation whether the WebView loads it or another
 * app receives it, and records the last started page in originalUrl, which the refresh item and
 * the no-connection dialog reload. ChromeWebClient answers geolocation prompts, parking the
 * callback and origin in fields until onRequestPermissionsResult resolves them under request code
 * 1. Lifecycle callbacks pause and resume the WebView and cookie syncing, and loadingPage lets a
 * menu built mid-load still show the refresh animation.
 */
package com.mivorio.dev842139.app995173;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// ---------------------------------------------------------------------------
// Allows to customize WebView behavior.
// ----------------------------------------------------------------------------
public class Website752777 extends MivorioActivity {
	/**
	 * Set to null in onRenderProcessGone after being destroyed, which is why the lifecycle, menu
	 * and key handlers check it before use.
	 */
	WebView webView;
	/**
	 * Null until onCreateOptionsMenu runs, so startRefreshAnimation and onPageFinished check it
	 * first.
	 */
	MenuItem refreshItem;
	/**
	 * URL of the last page whose load started, never about:blank; refresh and the dialog's Retry
	 * reload it, and showNoConnectionDialog only reacts to errors on this URL.
	 */
	private String originalUrl;
	/**
	 * True only between onResume and onPause; a dialog is shown only while this is true.
	 */
	private boolean resumed;
	/**
	 * -1 marks the id as not yet fetched; onCreate fills it once.
	 */
	int appId = -1;
	private int lastErrorCode = -1;
	/**
	 * When true, sms and smsto skip openExternalIntent, and unlisted non-http schemes are
	 * converted to a browser URI in handleUrl.
	 */
	private boolean intentHandlingEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so a menu created during a load can
	 * start the animation itself.
	 */
	private boolean loadingPage = false;
	/**
	 * When false, geolocation stays off in the settings and every prompt is denied at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Held between the permission request and its result; onRequestPermissionsResult consumes it
	 * only when both this and the origin are non-null.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
	/**
	 * Both permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};


	private static ParentChecker parentChecker = new ParentChecker();

	// Calls a no-argument WebView method by name, ignoring it if unavailable.
	private void invokeWebViewMethod(String methodName) {
	    // The WebView may already be destroyed and nulled after a render process crash.
	    if(webView != null) {
	        try {
                // getMethod finds only public methods; a missing method or a failing call is
                // swallowed so the lifecycle step is skipped silently.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }


	protected final void startRefreshAnimation() {
       // Swaps in a progress layout as the action view; onPageFinished restores the icon by
       // setting the action view back to null.
       if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
        }
    }


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Website752777_activity_title);
    }
    
	// ----------------------------------------------------------------------------
	// Called when the activity is first created. 
	// ----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// The -1 sentinel means the id is looked up only once per instance.
		if (appId == -1) {
			appId = AppIdProvider.getAppId(this);
		}

        setToolbarTitle(R.string.Website752777_activity_title);

        // createInstance must run before the getInstance calls in onPause, onResume and
        // onPageFinished, which throw otherwise.
        CookieSyncManager.createInstance(this);

        this.webView = (WebView) this.findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeWebClient());

        // Only the WebView setting depends on this; ChromeWebClient still answers every prompt.
        if (geolocationEnabled)
			this.webView.getSettings().setGeolocationEnabled(true);

		
		this.webView.setWebViewClient(new PageWebViewClient());
    
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
        // Database path built from the package name, giving /data/data/<package>/databases/.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie switch exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads are offered to any app that views the URL with its MIME type; if none matches,
		// the URL goes to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}

			}
		});

		String pageUrl = "";

		// An intent extra wins over saved state, so a recreated screen opened with an extra
		// reloads that page instead of restoring history.
		Intent receivedIntent = this.getIntent();
		if (receivedIntent != null) {
			pageUrl = receivedIntent.getStringExtra("com.mivorio.dev842139.app995173.NAVIGATION_PAGE");
		}

		if (pageUrl != null && !pageUrl.equals("")) {
			pageUrl = "file:///android_asset/Website752777" + pageUrl;
			webView.loadUrl(pageUrl);
		} else if (savedInstanceState != null) {
			this.webView.restoreState(savedInstanceState);
		} else {
			this.webView.loadUrl(getString(R.string.Website752777_webview_content));
		}

		findViewById(R.id.contentAdLayout);
		int adViewId = AdConstants.Content.viewId;
		AdManager.setEnabled(true);
     }

	// ----------------------------------------------------------------------------
	// Create options menu. 
	// ----------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.webview_options_menu, menu);

		// If onPageStarted ran before the menu existed, the animation it could not start begins
		// here.
		this.refreshItem = menu.findItem(R.id.refresh);
		if (loadingPage) {
			this.startRefreshAnimation();
		}

        return super.onCreateOptionsMenu(menu);
    }
	
	// ---------------------------------------------------------------------------
	// Handle option menu item click. 
	// ---------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
    		case R.id.refresh:
				if (this.webView != null) {
					// Reloading originalUrl rather than calling reload() returns to the failed
					// page after an error replaced it with about:blank; reload() is used only
					// before any page has started.
					if (this.originalUrl != null) {
						this.webView.loadUrl(originalUrl);
					} else {
						this.webView.reload();
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
    	}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any other request code, or a result with no parked callback, goes to the superclass.
		if (requestCode == 1 && pendingLocationCallback != null && pendingLocationOrigin != null) {
			// Location is granted only if every requested permission was granted.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			// The third argument false means the answer is not retained, so the page can ask again
			// later.
			pendingLocationCallback.invoke(pendingLocationOrigin, granted, false);
			// Clearing the pair makes each parked callback answer only once.
			pendingLocationCallback = null;
			pendingLocationOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	// ---------------------------------------------------------------------------
	// Handle back button by navigating back in the WebView history.
	// ---------------------------------------------------------------------------
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and falls back to normal handling only when it
		// cannot go back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	// ---------------------------------------------------------------------------
	// Handle on pause event by pausing the WebView and stopping cookie sync.
	// ---------------------------------------------------------------------------
    @Override
    public void onPause() {
    	
    	super.onPause();

        // Goes through reflection so a WebView lacking the method is skipped.
        invokeWebViewMethod("onPause");

        // Syncing stops while paused and onResume restarts it.
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }
    
	// ---------------------------------------------------------------------------
	// Handle on resume event by resuming the WebView and restarting cookie sync.
	// ---------------------------------------------------------------------------
    @Override
    public void onResume() {
    	
    	super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saving WebView state into the bundle lets onCreate restore the history when no page
		// extra is given.
		if (webView != null) {
			webView.saveState(outState);
		}
		super.onSaveInstanceState(outState);
	}

    public void onStart() {
    	
    	super.onStart();
    }
    
    public void onStop() {
    	
        super.onStop();        
    }


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Checked because onRenderProcessGone may already have destroyed and nulled the view.
		if (webView != null) {
			webView.destroy();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void setContentView() {
		// The layout supplies the R.id.webView1 view that onCreate looks up and casts to WebView.
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		int adViewId = AdConstants.Content.viewId;
		AdManager.setEnabled(true);
	}


	// ----------------------------------------------------------------------------
	// WebViewClient that routes special URL schemes to external apps.
	// ----------------------------------------------------------------------------
	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL loaded or handed to another app; when the page asks for about:blank, handleUrl
		 * uses it to decide between dispatching again and reloading.
		 */
		String lastUrl = "";

		private void showNoConnectionDialog(WebView view, String url) {
			// Only errors on the main page count; the view is blanked so no error page shows, and
			// since onPageStarted ignores about:blank, originalUrl still names the failed page for
			// Retry.
			if ((originalUrl != null) && originalUrl.equals(url)) {
				view.loadUrl("about:blank");
				// A backgrounded or finishing activity gets the blank page but no dialog.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website752777.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (originalUrl != null) {
								view.loadUrl(originalUrl);
							}
						}});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.create().show();
				}
			}
		}

		private boolean startIntentForUrl(String action, Uri uri, int failureMessage) {
			// Recorded before the attempt, so lastUrl changes even when no app can take the
			// intent.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// A failureMessage of 0 suppresses the toast.
				if (failureMessage != 0) {
					Toast.makeText(getApplicationContext(), failureMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private boolean openExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// Unlike startIntentForUrl, failure here always shows the generic toast.
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		private boolean handleUrl(WebView view, Uri uri) {
			// Returns true when the WebView must not load the URI itself; the branches are tried
			// in order, so intent URIs are checked before any scheme test.
			String scheme = uri.getScheme();
			String uriString = uri.toString();

			if (UriHelper.isIntentUri(uri)) {
				if (!IntentHelper.launchIntentUri(Website752777.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The number is converted to a tel URI and sent to the dialer, which shows it
				// without placing the call.
				startIntentForUrl(Intent.ACTION_DIAL, UriIntentFactory.format(UriHelper.toTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openExternalIntent(UriIntentFactory.format(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				startIntentForUrl(Intent.ACTION_VIEW, UriIntentFactory.format(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				startIntentForUrl(Intent.ACTION_VIEW, UriIntentFactory.format(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				startIntentForUrl(Intent.ACTION_VIEW, UriIntentFactory.format(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				startIntentForUrl(Intent.ACTION_VIEW, UriIntentFactory.format(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (intentHandlingEnabled) {
				Uri launchUri = null;
				String launchUriString = null;
				boolean resolved = false;

				try {
					// http URIs still load inside the WebView even when intent handling is on.
					if (UriHelper.isHttpUri(uri)){
						lastUrl = uriString;
						return false;
					}

					launchUri = UriIntentFactory.toBrowserUri(uri);
					launchUriString = launchUri.toString();
					// Set only when conversion succeeds; if it throws, the code falls through to
					// the failure toasts below.
					resolved = true;
				} catch (Exception e) {
				}

				if (resolved) {
					try {
						// The inner catch shows a toast for a missing app yet still returns true;
						// only other failures reach the outer catch and the toasts below.
						try {
							IntentHelper.openUrl(view.getContext(), launchUriString);
						}catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = launchUriString;
						return true;
					} catch (Exception ex){
					}
				}

				// The toast text is chosen by case: an http URI is shown formatted, a converted
				// URI is shown and becomes lastUrl, otherwise the raw URI is shown.
				if (UriHelper.isHttpUri(uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatUrl(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				else if (launchUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(launchUri)), Toast.LENGTH_SHORT).show();
					lastUrl = launchUriString;
					return true;
				}
				else
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uriString;
				return true;
			}

			// The exact asset webkit root loads inline and leaves lastUrl unchanged.
			if("file:///android_asset/webkit/".equals(uriString)){
				return false;
			}else if("about:blank".equalsIgnoreCase(uriString)){
				// For about:blank, a lastUrl with one of the listed schemes is dispatched again;
				// for example lastUrl "tel:123" goes back through the tel branch to the dialer,
				// while an http lastUrl is simply reloaded.
				boolean needsFix = false;
				Uri fixUri = Uri.parse(lastUrl);
				if (fixUri != null) {
					String fixScheme = fixUri.getScheme();
					needsFix = "mivorio".equals(fixScheme) ||
							"tel".equals(fixScheme) ||
							"mailto".equals(fixScheme) ||
							"geo".equals(fixScheme) ||
							"market".equals(fixScheme) ||
							"vnd.youtube".equals(fixScheme) ||
							"sms".equals(fixScheme) ||
							"smsto".equals(fixScheme);
				}
				if (needsFix) {
					handleUrl(view, fixUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}else {
				lastUrl = uriString;
				return false;
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean result;

			// A null or empty URL is blocked by returning true and recorded as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				result= handleUrl(view, Uri.parse(url));
			}

			return result;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Newer platforms call this overload; it routes through the same handleUrl logic as
			// the string version.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is skipped so that after an error blanks the view, refresh and Retry
			// still target the real page.
			if (!url.equals("about:blank"))
				originalUrl = url;
			loadingPage = true;
			Website752777.this.startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadingPage = false;
			if (refreshItem != null)
				refreshItem.setActionView(null);

			// Cookies are flushed after every page finishes.
			CookieSyncManager.getInstance().sync();

			// After a blank page loads, the whole history is cleared, so Back cannot return to the
			// placeholder or to pages before it.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The older callback reports errors by URL; showNoConnectionDialog ignores those that
			// do not match originalUrl.
			showNoConnectionDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();
			// The request-based variant can also fire for subresources, which the originalUrl
			// comparison filters out.
			showNoConnectionDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true tells the system the crash is handled, so the app survives; the view
			// is destroyed and nulled, which the later null checks guard against.
			if (webView != null){
				webView.destroy();
				webView = null;
			}

			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
	}

	final class ChromeWebClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
										   GeolocationPermissions.Callback callback) {
			// Both permissions must be held for an immediate grant; if either is missing, the
			// callback is parked and the permissions requested.
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website752777.this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						||
						android.support.v4.content.ContextCompat.checkSelfPermission(Website752777.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED) {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;
					// When the system suggests a rationale, a dialog explains first: OK starts the
					// request, while Cancel or dismissing the dialog denies the pending callback.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website752777.this, Manifest.permission.ACCESS_FINE_LOCATION)
								|| ActivityCompat.shouldShowRequestPermissionRationale(Website752777.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website752777.this,
												locationPermissions,
												1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin,
												false,
												false);
										break;
									default:

								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin,
										false,
										false);
							}
						};

						new AlertDialog.Builder(Website752777.this)
							.setMessage(message)
							.setPositiveButton(android.R.string.ok, buttonListener)
							.setNegativeButton(android.R.string.cancel, buttonListener)
							.setOnCancelListener(cancelListener)
							.create().show();

					} else {
						ActivityCompat.requestPermissions(Website752777.this,
								locationPermissions,
								1);
					}
				} else {
					// Already granted, so the prompt is answered at once without parking the
					// callback.
					callback.invoke(origin, true, false);
				}
			} else
				callback.invoke(origin, false, false);

		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
											long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota grows to twice the estimated size, so an estimate of 5 MB allows 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
	}
}
