/*
 * Hosts a WebView that loads an asset page named in the launching intent, else a saved state, else
 * a default address from resources, and routes every navigation through PageViewClient.
 * PageViewClient decides per URL whether the WebView loads it or an Intent hands it to another
 * app, keeping the last handled address in lastUrl and the last started page in currentUrl.
 * PageChromeClient answers page location requests, parking the WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult resolves it. Lifecycle
 * methods pause and resume the WebView and cookie syncing and keep the resumed flag that gates the
 * error dialog.
 */
package com.mivorio.dev626263.app689520;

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
import android.support.v4.content.ContextCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

// Activity that shows a website in a WebView.
@SuppressWarnings("JavaReflectionMemberAccess")
public class Facebook62996 extends MivorioActivity {	

	/**
	 * Set in onCreate and set back to null by onRenderProcessGone, so the lifecycle, menu and key
	 * handlers check it for null before use.
	 */
	WebView webView;
	/**
	 * -1 means no slot fetched yet; onCreate asks AdSlots only while it is still -1.
	 */
	int adSlot = -1;
	private int requestCode = -1;
    private boolean openExternally = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to show the
	 * spinner when the menu is built in the middle of a load.
	 */
	private boolean pageLoading = false;
	/**
	 * Null until onCreateOptionsMenu runs, so showLoadingIndicator and onPageFinished skip the
	 * action view until then.
	 */
	MenuItem refreshItem;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Held only while a permission request is outstanding; onRequestPermissionsResult invokes it
	 * with pendingGeoOrigin and then clears both.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Fine and coarse location are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION,
												Manifest.permission.ACCESS_COARSE_LOCATION };
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	// calls a no-argument WebView method by name, ignoring any failure
	private void invokeWebViewMethod(String methodName) {
		if(webView != null) {
			try {

				// getMethod finds only a public method with no parameters; if it is absent or
				// throws, the failure is swallowed and the WebView is left as it was.
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch(NoSuchMethodException e) {
			}
			catch(IllegalAccessException ignored) {
			}
			catch(InvocationTargetException ignored) {
			}
		}
	}
	/**
	 * Last page start that was not about:blank; the retry dialog, the refresh item and the error
	 * check all use it.
	 */
	private String currentUrl;
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook62996_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

 	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	final class PageViewClient extends WebViewClient {
		/**
		 * Last address dispatched or handed to the WebView; when the WebView later asks to open
		 * about:blank, handleUrlOverride replays this value.
		 */
		String lastUrl = "";

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Drops the description and forwards code and URL to the older overload, so both API
			// levels reach the same dialog.
			onReceivedError(view, error.getErrorCode(), "", request.getUrl().toString());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String requestUrl) {
			showNoConnectionDialog(view, requestUrl);
		}

		private void showNoConnectionDialog(final WebView view, String requestUrl) {
			// Only a failure of the page recorded as currentUrl counts; errors for other request
			// URLs are ignored. Loading about:blank hides the error page, and since onPageStarted
			// skips about:blank, currentUrl survives for Retry.
			if (currentUrl != null && currentUrl.equals(requestUrl)) {
				// Stop loading the page.
				view.loadUrl("about:blank");
				// While the activity is paused or finishing no dialog is shown and the page just
				// stays blank.
				if (resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook62996.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int id) {
							if (currentUrl != null) {
								// Reads currentUrl when the button is pressed, not when the dialog
								// was built.
								view.loadUrl(currentUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int id) {
							di.dismiss();
						}
					});
					android.support.v7.app.AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
	
		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null) {
				refreshItem.setActionView(null);
			}
			// Pushes cookies to storage after every finished page.
			CookieSyncManager.getInstance().sync();
			// Clearing history here keeps Back from returning to the blank page loaded after an
			// error.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			showLoadingIndicator();
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		private boolean launchUriIntent(Uri uri, String scheme) {
			boolean handled = false;
			// Recorded before the launch so a later about:blank request can replay this address.
			lastUrl = uri.toString();
			try {
				// Any exception from building or starting the intent counts as not handled and
				// shows the toast.
				Intent intent = LinkHandler.createSmsIntent(uri, scheme);
				startActivity(intent);
				handled = true;
			}
			catch(Exception ignored) {
			}
			if (!handled) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}

		private boolean launchIntentWithFallback(String action, Uri intentUri, int noAppMsgId) {
			boolean handled = false;
			lastUrl = intentUri.toString();
			try {
				Intent intent = new Intent(action, intentUri);
				startActivity(intent);
				handled = true;
			}
			catch(Exception ignored) {
			}
			// A message id of 0 suppresses the toast on failure.
			if (!handled && noAppMsgId != 0) {
				Toast.makeText(getApplicationContext(), noAppMsgId, Toast.LENGTH_SHORT).show();
			}
			return handled;
		}

		/**
		 * Returns true when the URL is consumed here and the WebView must not load it, false to
		 * let the WebView load it. Checks run in a fixed order: UriUtils-flagged URIs, tel, sms
		 * and smsto, mailto, geo, market, vnd.youtube, then the openExternally split.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri) {
			String scheme = uri.getScheme();

			String uriStringLocal = uri.toString();
			// A false result from LinkHandler.handleInternalUri only shows a toast; the URL is
			// consumed either way.
			if(UriUtils.isMivorioUri(uri)) {
				if(!LinkHandler.handleInternalUri(Facebook62996.this, uri)) {
					Toast.makeText(getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)),
						Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// tel links are sanitized and rewritten, then opened with ACTION_DIAL, which shows the
			// dialer rather than placing the call.
			if("tel".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_DIAL,
					UriRewriter.rewrite(UriUtils.sanitizeTelUri(uri), 5432),
					R.string.dialer_not_available);
				return true;
			}

			if(!openExternally) {
				// Only when openExternally is false; otherwise sms and smsto fall through to the
				// external branch below.
				if("smsto".equals(scheme) || "sms".equals(scheme)) {
					launchUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
					return true;
				}
			}

			if("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriRewriter.rewrite(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			}

			if("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriRewriter.rewrite(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			}

			if("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriRewriter.rewrite(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			}
			
			if("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW,
					UriRewriter.rewrite(uri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			}

			// Anything unmatched above goes to the browser here unless
			// UriUtils.shouldLoadInWebView keeps it in the WebView.
			if (openExternally) {
                Uri effectiveUri = null;
                String uriString = null;
                try
                {
                    // Local addresses return false, so the WebView loads them itself instead of
                    // sending them to the browser.
                    if (UriUtils.shouldLoadInWebView(uri))
                    {
                        lastUrl = uriStringLocal;
                        return false;
                    }

                    // If this conversion or the browser call throws anything other than
                    // ActivityNotFoundException, the catch below picks a toast by how far it got.
                    effectiveUri = UriRewriter.toExternalUri(uri);
                    uriString = effectiveUri.toString();
                    try
                    {
                        LinkHandler.openInBrowser(view.getContext(), uriString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = uriString;
                    return true;
                }
                catch (Exception e)
                {
                }
				// effectiveUri non-null means conversion succeeded but opening failed, so the
				// toast shows the converted address and lastUrl records it.
				if (UriUtils.shouldLoadInWebView(uri))
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
				} else if (effectiveUri != null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayString(effectiveUri)),
							Toast.LENGTH_SHORT).show();
                    lastUrl = uriString;
                    return true;
                } else
				{
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}
				lastUrl = uriStringLocal;
				return true;
			}
			else {
				// This asset address is let through without updating lastUrl.
				if ("file:///android_asset/webkit/".equals(uriStringLocal)) {
					return false;
				} else if ("about:blank".equalsIgnoreCase(uriStringLocal)) {
					boolean invalidUrl = false;
					Uri lastLocation;
					lastLocation = Uri.parse(lastUrl);
					if (lastLocation != null) {
						String lastLocationScheme = lastLocation.getScheme();
						if ("mivorio".equals(lastLocationScheme) ||"tel".equals(lastLocationScheme) || "mailto".equals(lastLocationScheme)
								|| "geo".equals(lastLocationScheme)
								|| "market".equals(lastLocationScheme)
								|| "vnd.youtube".equals(lastLocationScheme)
								|| "sms".equals(lastLocationScheme)
								|| "smsto".equals(lastLocationScheme)) {
							invalidUrl = true;
						}
					}

					if (invalidUrl) {
						handleUrlOverride(view, lastLocation);
					}
					else {
						view.loadUrl(lastUrl);
					}

					return true;
				}
				// Any other URL is recorded and loaded by the WebView itself.
				lastUrl = uriStringLocal;
				return false;
			}
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlOverride(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			// A null or empty URL is consumed without loading and stored as lastUrl.
			if(uri == null || uri.equals("")) {
				lastUrl = uri;
				return true;
			}

			return handleUrlOverride(view, Uri.parse(uri));
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Returning true keeps the app process alive after the renderer dies; the destroyed
			// view is dropped so later handlers see null.
			if (webView != null) { 
				webView.destroy();
				webView = null;
			}
			return true;
		}
	}

	final class PageChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2l);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
													   final GeolocationPermissions.Callback callback) {

			// With location disabled every request is denied at once.
			if (geolocationEnabled) {
				if (PackageManager.PERMISSION_GRANTED ==
						ContextCompat.checkSelfPermission(Facebook62996.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
						PackageManager.PERMISSION_GRANTED ==
								ContextCompat.checkSelfPermission(Facebook62996.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// Both permissions granted: allow, with retain false so the WebView asks again
					// next time.
					callback.invoke(origin, true, false);
				}
				else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					// When a rationale is due, OK starts the system request and Cancel or
					// dismissing the dialog denies the page.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook62996.this,
							Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Facebook62996.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook62996.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Facebook62996.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickHandler)
								.setNegativeButton(android.R.string.cancel, clickHandler)
								.setOnCancelListener(cancelHandler)
								.create()
								.show();
					}
					else {
						// No rationale needed, so the system request is made directly.
						ActivityCompat.requestPermissions(Facebook62996.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		this.refreshItem = menu.findItem(R.id.refresh);
		
		// A load may have started before the menu existed, so the spinner is restored here.
		if(pageLoading) {
			showLoadingIndicator();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and leaves the activity only when there is none.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
		    webView.goBack();
		    return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    		case R.id.refresh:
				if (webView != null) {
					// Prefers currentUrl over reload so refreshing after an error loads the real
					// page instead of reloading about:blank.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Swaps the refresh item for a progress view; onPageFinished restores it by clearing the
	 * action view.
	 */
	protected final void showLoadingIndicator() {
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (adSlot == -1) {
			adSlot = AdSlots.getAdSlot(this);
		}
		setToolbarTitle(R.string.Facebook62996_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Allow third party cookies
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// zoomEnabled drives four settings together; on-screen zoom buttons stay hidden while
		// pinch zoom follows the flag.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads are offered to an app that views the MIME type; with none installed
				// the URL goes to the browser.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					LinkHandler.openInBrowser(webView.getContext(),  url);
				}
			}
		});
		// determine page to navigate to
		String page = "";
		Intent intent = getIntent();
		if(intent != null) {
			// The extra may be missing, leaving page null and falling to the later branches.
			page = intent.getStringExtra("com.mivorio.dev626263.app689520.NAVIGATION_PAGE");
		}

		// An intent page wins over saved state, which wins over the default address. The page is
		// appended to the asset prefix with no separator added, so it must carry its own leading
		// slash.
		if(page != null && !page.equals("") && !hasParentSegment(page)) {
			page = "file:///android_asset/Facebook62996" + page;

			webView.loadUrl(page);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Facebook62996_webview_content));
		}
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.Type.BANNER);
	}

	// true if the page path would step out of the asset folder
	private static boolean hasParentSegment(String page) {
		// Decoding first means an encoded "%2e%2e" is caught too; "/a/%2e%2e/b" decodes to
		// "/a/../b", splits on slash or backslash into "", "a", "..", "b", and returns true.
		String path = Uri.decode(page);
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set by onResume and cleared by onPause; the error dialog is shown only while it is true.
	 */
	private boolean resumed;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(webView != null) {
			// Saved so onCreate can restore the WebView when no page extra is given.
			webView.saveState(outState);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Pauses the WebView through reflection, matched by onResume below.
		this.invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		this.invokeWebViewMethod("onResume");
		
		// Restarts the cookie sync that onPause stopped.
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the same banner into the same container as onCreate.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdConfig.Type.BANNER);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Other request codes, or a result with nothing pending, go to the superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			boolean granted = true;
			// An empty result array, as for an interrupted request, counts as denial; otherwise
			// one refused entry denies.
			if (grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (PackageManager.PERMISSION_GRANTED != grantResult) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Cleared so a pending callback is answered only once.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
