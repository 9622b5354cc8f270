/*
 * Runs both web page activities through the same checks: which asset URL they load at start,
 * refresh and Back, recovery from a failed load, and how their WebViewClient routes tel, mailto,
 * in-app and map links. Every test builds its activity through start and reaches the WebView
 * through web. In-app links and the navigation extra meet: a mivorio link's host names the page
 * class, and its path arrives on the started Intent under PAGE_EXTRA.
 */
package com.mivorio.dev626263.app689520;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The two web pages, each through the same jobs, and the drawer that reaches them. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Both pages are expected to behave alike, so each loop below repeats its checks for each
     * class.
     */
    private static final Class<?>[] PAGES = {Custompage921652.class, Facebook62996.class};
    private static final String PAGE_EXTRA = "com.mivorio.dev626263.app689520.NAVIGATION_PAGE";

    /**
     * A null intent starts the page without extras. Draining the main looper after setup lets
     * posted work, such as the first load, finish before anything is asserted.
     */
    private static MivorioActivity start(final Class<?> page, final Intent intent) {
        final MivorioActivity activity = (MivorioActivity) Robolectric.buildActivity(page.asSubclass(MivorioActivity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ShadowWebView web(final MivorioActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    @Test
    public void drawerOpensEveryPage() {
        final MivorioActivity page = start(Custompage921652.class, null);
        assertEquals("About", page.getSupportActionBar().getTitle().toString());
        final ListView drawer = (ListView) page.findViewById(R.id.drawer_list);
        // The drawer lists one entry per class name in this array, and its last label is
        // "Facebook".
        final String[] pages = page.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(pages.length, drawer.getAdapter().getCount());
        assertEquals("Facebook", drawer.getAdapter().getItem(pages.length - 1));
        for (int i = 0; i < pages.length; i++) {
            shadowOf(drawer).performItemClick(i);
            final Intent next = shadowOf(page).getNextStartedActivity();
            // getNextStartedActivity consumes each Intent it returns. Clicking the page that is
            // already open starts nothing, so the expected class name is null for Custompage921652
            // and pages[i] for every other entry.
            assertEquals(pages[i].equals(Custompage921652.class.getName()) ? null : pages[i], next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void startPageAndNavigationPageExtra() {
        assertEquals("file:///android_asset/Custompage921652/index.html", web(start(Custompage921652.class, null)).getLastLoadedUrl());
        for (final Class<?> page : PAGES) {
            // Each page's assets sit in a folder named after the class's simple name.
            final String folder = "file:///android_asset/" + page.getSimpleName();
            final MivorioActivity opened = start(page, new Intent().putExtra(PAGE_EXTRA, "/index.html"));
            assertEquals(folder + "/index.html", web(opened).getLastLoadedUrl());
            // A path that climbs out of the page's folder is refused, and the page falls back to
            // its own webview_content string instead.
            final MivorioActivity refused = start(page, new Intent().putExtra(PAGE_EXTRA, "/../../secret.html"));
            assertEquals(refused.getString(page == Custompage921652.class ? R.string.Custompage921652_webview_content : R.string.Facebook62996_webview_content),
                    web(refused).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshBackAndFailedLoadRetry() {
        for (final Class<?> page : PAGES) {
            final MivorioActivity activity = start(page, null);
            final WebView webView = (WebView) activity.findViewById(R.id.webView1);
            final WebViewClient client = shadowOf(webView).getWebViewClient();
            // The test calls the client's callbacks itself around the load, so the state of the
            // refresh item can be checked at each step.
            webView.loadUrl("file:///android_asset/Custompage921652/second.html");
            client.onPageStarted(webView, "file:///android_asset/Custompage921652/second.html", null);
            // While a page is loading, the refresh item carries an action view, and that view is
            // removed once the page finishes.
            assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
            client.onPageFinished(webView, "file:///android_asset/Custompage921652/second.html");
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView());
            // With about:blank now loaded, Refresh still loads second.html. It reloads the page
            // the client last saw, not whatever the WebView currently shows.
            webView.loadUrl("about:blank");
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertEquals("file:///android_asset/Custompage921652/second.html", shadowOf(webView).getLastLoadedUrl());

            // Two history entries let the WebView go back, so Back is consumed (true) by a single
            // goBack.
            shadowOf(webView).pushEntryToHistory("file:///android_asset/Custompage921652/index.html");
            shadowOf(webView).pushEntryToHistory("file:///android_asset/Custompage921652/second.html");
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowOf(webView).getGoBackInvocations());

            // A failed load blanks the WebView and shows a dialog. Its positive button retries the
            // failed URL, and the looper is drained so the retry runs before the check.
            client.onReceivedError(webView, -2, "", "file:///android_asset/Custompage921652/second.html");
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            final Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("file:///android_asset/Custompage921652/second.html", shadowOf(webView).getLastLoadedUrl());

            // Once the renderer is gone, Back is the activity's.
            client.onRenderProcessGone(webView, null);
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
    }

    @Test
    public void linksGoToAppsOrShowAToast() {
        for (final Class<?> page : PAGES) {
            final MivorioActivity activity = start(page, null);
            final WebView webView = (WebView) activity.findViewById(R.id.webView1);
            final WebViewClient client = shadowOf(webView).getWebViewClient();
            // tel links open the dialer, and the spaces are dropped from the number, so "+1 555
            // 0100" becomes "+15550100".
            assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1 555 0100"));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, next.getAction());
            assertEquals("tel:+15550100", next.getData().toString());
            assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
            assertEquals("mailto:info@example.com", shadowOf(activity).getNextStartedActivity().getData().toString());

            // The host picks the page class to start, and "/index.html" travels as the navigation
            // extra.
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Custompage921652/index.html"));
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(Custompage921652.class.getName(), next.getComponent().getClassName());
            assertEquals("/index.html", next.getStringExtra(PAGE_EXTRA));
            // An unknown page still returns true, consuming the link, and shows failed_to_open_url
            // filled in with the link.
            assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchPage"));
            assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());

            // When activity checking is on, a start with no matching handler fails, so the geo
            // link ends in a toast. Checking is switched off again so the next page in the loop
            // starts from the same state.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Mivorio"));
            assertEquals(activity.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }
}
