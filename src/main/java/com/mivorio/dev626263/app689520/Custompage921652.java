/*
 * Hosts a web page in a WebView and decides where each link it opens should go. onCreate sets up
 * the WebView and picks the first content: an asset page named by an intent extra, then saved
 * WebView state, then a URL from a string resource. ChromeClient handles storage quota and
 * location prompts; a prompt that must wait for a runtime permission is parked in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult or the rationale dialog
 * answers it. PageClient sends app-specific schemes to external intents and other links to the
 * browser or the WebView, and keeps loading, currentUrl and the refresh item's progress view in
 * step. The lifecycle callbacks pause and resume the WebView and start and stop cookie syncing.
 */
package com.mivorio.dev626263.app689520;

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

public class Custompage921652 extends MivorioActivity {
    /**
     * Both location permissions are requested together under request code 1, and
     * onRequestPermissionsResult grants location only when every returned result is granted.
     */
    private static String[] locationPermissions = {
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * One instance is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    /**
     * Holds the last URL whose load started, except about:blank, so refresh and the retry dialog
     * can reload the real page after the WebView has been switched to a blank page.
     */
    private String currentUrl;
    /**
     * The constructor sets this to false, and only onCreate and ChromeClient read it; while it is
     * false, WebView geolocation stays off and every location prompt is denied.
     */
    private boolean geolocationEnabled;
    /**
     * True from onPageStarted until onPageFinished, so that a menu created during a load can show
     * the progress view straight away.
     */
    private boolean loading;
    WebView webView;
    /**
     * While true, ordinary links are checked with UriUtils.shouldLoadInWebView, and sms and smsto
     * links get no special handling.
     */
    private boolean openExternally = true;
    /**
     * Set only while a page's location prompt waits on a runtime permission request.
     * onRequestPermissionsResult clears it after answering.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * True between onResume and onPause; the retry dialog is shown only while it is true.
     */
    private boolean resumed;
    /**
     * Stays null until onCreateOptionsMenu runs, so every use of it checks for null first.
     */
    MenuItem refreshItem;
    private boolean zoomEnabled = true;
    /**
     * A value of -1 means the session id has not been fetched yet, and onCreate fetches it only in
     * that case.
     */
    int sessionId;
    private int requestCode;

    public Custompage921652() {
        super();
        this.sessionId = -1;
        this.loading = false;
        this.requestCode = -1;
        this.geolocationEnabled = false;
    }

    // Returns whether the path of the given asset URL stays within its folder.
    private static boolean isInsideAssetFolder(final String url) {
        // Uri decodes each path segment, so an encoded separator such as %2F shows up here as a
        // '/' and is rejected. For example, ".../Custompage921652/../x" contains the segment ".."
        // and returns false.
        for (final String segment : Uri.parse(url).getPathSegments()) {
            if ("..".equals(segment) || segment.indexOf('/') >= 0 || segment.indexOf('\\') >= 0) {
                return false;
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable.
    private void invokeWebViewMethod(final String methodName) {
        // The null check is needed because onRenderProcessGone destroys the WebView and sets this
        // field to null.
        if (this.webView != null) {
            // The method is looked up by name at run time, and a lookup or call that fails is
            // ignored, so the WebView is simply left as it is.
            try {
                WebView.class.getMethod(methodName).invoke(this.webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            }
        }
    }

    /**
     * Replaces the refresh icon with a progress layout; onPageFinished puts the icon back by
     * clearing the action view.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Custompage921652_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Custompage921652.navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The session id is fetched only once per instance, because the constructor starts it at
        // -1.
        if (sessionId == -1) {
            sessionId = SessionTracker.getSessionId(this);
        }
        this.setToolbarTitle(R.string.Custompage921652_activity_title);
        // The cookie sync instance must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance.
        CookieSyncManager.createInstance(this);
        this.webView = ((WebView)this.findViewById(R.id.webView1));
        this.webView.setWebChromeClient(new ChromeClient());
        // This applies only if the flag is already true when onCreate runs.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored in the app's private databases directory, built from the
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // On Lollipop and later, mixed content is allowed in compatibility mode and third-party
        // cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled controls five settings together, while the on-screen zoom buttons stay
        // hidden in every case.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // A download is handed to any app that can view the URL with its MIME type; if no app can,
        // the URL goes to LinkHandler.openInBrowser.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
                final Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Custompage921652.this.startActivity(intent);
                }
                catch (ActivityNotFoundException ex) {
                    LinkHandler.openInBrowser(webView.getContext(), url);
                }
            }
        });
        String navigationPage = "";
        final Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev626263.app689520.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("") && isInsideAssetFolder("file:///android_asset/Custompage921652" + navigationPage)) {
            this.webView.loadUrl("file:///android_asset/Custompage921652" + navigationPage);
        }
        else if (bundle != null) {
            this.webView.restoreState(bundle);
        }
        else {
            this.webView.loadUrl(this.getString(R.string.Custompage921652_webview_content));
        }
        // onDelayedAdLoad makes this same call again.
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so the page callbacks can switch its progress view on and off.
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu can be created after a page has already started loading, so the progress view
        // is applied here as well.
        if (this.loading) {
            this.updateRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Back moves through WebView history while there is a page to go back to; otherwise the
        // key gets the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, keyEvent);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        if (menuItem.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(menuItem);
        }
        if (this.webView != null) {
            // Loading currentUrl again, instead of calling reload, matters after an error: the
            // WebView then shows about:blank, but currentUrl still holds the page that failed.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            }
            else {
                this.webView.reload();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused through reflection, cookie sync stops, and resumed goes false so
        // that no retry dialog appears while the activity is paused.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 1 with a waiting prompt is handled here; every other result goes to
        // the superclass.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only when there is at least one result and every result is
        // PERMISSION_GRANTED. An empty result array counts as denial.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        // Passing false as the last argument means the WebView does not remember the answer. The
        // two fields are cleared afterwards so that a later result cannot answer an old prompt.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.webView != null) {
            // onCreate restores this state when no navigation page extra is present.
            this.webView.saveState(bundle);
        }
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
    protected void setContentView() {
        // This layout must contain webView1 and contentAdLayout, because onCreate looks both up.
        this.setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is set to twice the estimated size; for example, an estimate of 5 MB
            // grants 10 MB.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: deny when location is off, grant when both permissions are
            // already held, or otherwise wait for a runtime permission request.
            if (!Custompage921652.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            if (ContextCompat.checkSelfPermission(Custompage921652.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage921652.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback and origin are stored before asking, so that the permission result or
            // the dialog buttons can answer this prompt later.
            Custompage921652.this.pendingGeoCallback = callback;
            Custompage921652.this.pendingGeoOrigin = origin;
            // If neither permission needs a rationale, the request is made at once; otherwise a
            // dialog explains the request before it is made.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage921652.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage921652.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                ActivityCompat.requestPermissions(Custompage921652.this, Custompage921652.locationPermissions, 1);
                return;
            }
            final String message = Custompage921652.this.getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int which) {
                    // OK makes the permission request and Cancel denies the prompt; any other
                    // button does nothing.
                    switch (which) {
                        default: {
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat.requestPermissions(Custompage921652.this, Custompage921652.locationPermissions, 1);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Custompage921652.this.pendingGeoCallback.invoke(Custompage921652.this.pendingGeoOrigin, false, false);
                        }
                    }
                }
            };
            // Cancelling the dialog, for example with the back key, denies the prompt just as the
            // Cancel button does.
            new android.support.v7.app.AlertDialog.Builder(Custompage921652.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    Custompage921652.this.pendingGeoCallback.invoke(Custompage921652.this.pendingGeoOrigin, false, false);
                }
            }).create().show();
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Holds the last URL that was handled, attempted or loaded, starting as an empty string,
         * so that a navigation to about:blank can return to it.
         */
        String lastUrl;

        PageClient() {
            super();
            this.lastUrl = "";
        }

        private void showRetryDialog(final WebView webView, final String failingUrl) {
            // Only a failure of the page in currentUrl is acted on; errors for other URLs are
            // ignored. The page is swapped for about:blank, and the dialog appears only while the
            // activity is resumed and not finishing.
            if (Custompage921652.this.currentUrl != null && Custompage921652.this.currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (Custompage921652.this.resumed && !Custompage921652.this.isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage921652.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            // currentUrl still holds the failed page here, because onPageStarted
                            // does not record about:blank.
                            if (Custompage921652.this.currentUrl != null) {
                                webView.loadUrl(Custompage921652.this.currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int which) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        private boolean startSmsIntent(final Uri uri, final String scheme) {
            // lastUrl is recorded before the attempt, so it is updated even if no SMS app is
            // found.
            this.lastUrl = uri.toString();
            try {
                final Intent intent = LinkHandler.createSmsIntent(uri, scheme);
                Custompage921652.this.startActivity(intent);
                return true;
            }
            catch (Exception ex) {
                Toast.makeText(Custompage921652.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself and false when it should. The
         * checks run in order: internal URIs, then tel, sms, mailto, geo, market and vnd.youtube,
         * then the openExternally rules, then about:blank.
         */
        private boolean handleUrl(final WebView webView, final Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // An internal URI is always consumed, and a toast is shown if LinkHandler cannot
            // handle it.
            if (UriUtils.isMivorioUri(uri)) {
                if (!LinkHandler.handleInternalUri(Custompage921652.this, uri)) {
                    Toast.makeText(Custompage921652.this.getApplicationContext(), Custompage921652.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // A tel link opens the dialer with a cleaned-up number; a failure shows the dialer
                // toast.
                this.startExternalIntent("android.intent.action.DIAL", UriRewriter.rewrite(UriUtils.sanitizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            if (!Custompage921652.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.startSmsIntent(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                this.startExternalIntent("android.intent.action.VIEW", UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // When shouldLoadInWebView accepts the URI, it loads in the WebView. Otherwise it is
            // converted and sent to the browser, and it is consumed even if no browser exists.
            if (Custompage921652.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;
                try {
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        this.lastUrl = url;
                        return false;
                    }
                    externalUri = UriRewriter.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        LinkHandler.openInBrowser(webView.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException ex) {
                        Toast.makeText(Custompage921652.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    this.lastUrl = externalUrl;
                    return true;
                }
                catch (Exception ex) {
                    // Falls through to the failure message below.
                }
                // An exception was thrown; the message uses the URI that failed, and if the
                // converted URI already exists, it is shown and remembered instead.
                final String message;
                if (UriUtils.shouldLoadInWebView(uri)) {
                    message = Custompage921652.this.getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayString(uri)));
                }
                else if (externalUri != null) {
                    Toast.makeText(Custompage921652.this.getApplicationContext(), Custompage921652.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = externalUrl;
                    return true;
                }
                else {
                    message = Custompage921652.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
                }
                Toast.makeText(Custompage921652.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                this.lastUrl = url;
                return true;
            }
            // This point is reached only when openExternally is false.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // Go back to the last requested URL, handing it on again if it used an app scheme.
                final Uri previousUri = Uri.parse(this.lastUrl);
                boolean appScheme = false;
                if (previousUri != null) {
                    final String previousScheme = previousUri.getScheme();
                    if ("mivorio".equals(previousScheme) || "tel".equals(previousScheme) || "mailto".equals(previousScheme)
                            || "geo".equals(previousScheme) || "market".equals(previousScheme) || "vnd.youtube".equals(previousScheme)
                            || "sms".equals(previousScheme) || "smsto".equals(previousScheme)) {
                        appScheme = true;
                    }
                }
                // App-scheme URIs go back through handleUrl so they reach their external app again
                // instead of being loaded into the WebView.
                if (appScheme) {
                    this.handleUrl(webView, previousUri);
                }
                else {
                    webView.loadUrl(this.lastUrl);
                }
                return true;
            }
            // Any other URL loads in the WebView and becomes the new lastUrl.
            this.lastUrl = url;
            return false;
        }

        /**
         * A messageId of 0 means a failure shows no toast; the method returns false when
         * startActivity throws.
         */
        private boolean startExternalIntent(final String action, final Uri uri, final int messageId) {
            this.lastUrl = uri.toString();
            try {
                Custompage921652.this.startActivity(new Intent(action, uri));
                return true;
            }
            catch (Exception ex) {
                if (messageId != 0) {
                    Toast.makeText(Custompage921652.this.getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public void onLoadResource(final WebView webView, final String url) {
        }

        @Override
        public void onPageFinished(final WebView webView, final String url) {
            // Loading ends here: the progress view is cleared and cookies are synced. After the
            // blank page that the retry flow loads, history is cleared so that back cannot step
            // through the failed page.
            Custompage921652.this.loading = false;
            if (Custompage921652.this.refreshItem != null) {
                Custompage921652.this.refreshItem.setActionView(null);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                webView.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView webView, final String currentUrl, final Bitmap bitmap) {
            // about:blank is not recorded, so refresh and retry still target the last real page.
            if (!currentUrl.equals("about:blank")) {
                Custompage921652.this.currentUrl = currentUrl;
            }
            Custompage921652.this.loading = true;
            Custompage921652.this.updateRefreshItem();
        }

        @Override
        public void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
            // This older callback reports only the failing URL, which showRetryDialog compares
            // with currentUrl.
            this.showRetryDialog(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
            // This newer callback also fires for subresources; showRetryDialog ignores any URL
            // other than currentUrl.
            this.showRetryDialog(webView, webResourceRequest.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
            // The WebView is destroyed and set to null, and returning true keeps the app running.
            // onKeyDown, onOptionsItemSelected, onSaveInstanceState and invokeWebViewMethod all
            // check for null before using it.
            if (Custompage921652.this.webView != null) {
                Custompage921652.this.webView.destroy();
                Custompage921652.this.webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView webView, final String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
            return this.handleUrl(webView, webResourceRequest.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, final String spec) {
            // A null or empty URL is consumed without loading anything, and lastUrl is set to that
            // value.
            if (spec == null || spec.equals("")) {
                this.lastUrl = spec;
                return true;
            }
            return this.handleUrl(webView, Uri.parse(spec));
        }
    }
}
