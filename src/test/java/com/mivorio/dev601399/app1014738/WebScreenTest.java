/*
 * The web screen is built once per test and its WebViewClient and WebChromeClient are called
 * directly, as the WebView would call them. Results are read through Robolectric's shadows: the
 * last loaded URL, the next started activity, the latest toast or dialog, and the count of back
 * calls. No page is rendered; only the screen's answers to each callback are checked.
 */
package com.mivorio.dev601399.app1014738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The web screen's jobs, each run as the WebView calls the screen's clients. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest
{
    /**
     * The asset page the screen loads at start, and also when asked for the navigation page
     * "/index.html".
     */
    private static final String PAGE = "file:///android_asset/Website766633/index.html";

    private Website766633 screen;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void setUp()
    {
        screen = Robolectric.buildActivity(Website766633.class).setup().get();
        webView = screen.webView;
        shadowWebView = shadowOf(webView);
        // The client is read after setup, because the screen installs it while it is created.
        client = shadowWebView.getWebViewClient();
    }

    /** The link handed to the client; returns the activity it started. */
    private Intent open(String url)
    {
        // True means the screen handles the link itself instead of letting the WebView load it;
        // getNextStartedActivity then gives the intent it started, or null if none.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void loadsItsPageOrTheNavigationPage()
    {
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        Website766633 page = Robolectric.buildActivity(Website766633.class, new Intent()
                .putExtra("com.mivorio.dev601399.app1014738.NAVIGATION_PAGE", "/index.html")).setup().get();
        assertEquals(PAGE, shadowOf(page.webView).getLastLoadedUrl());
        // A screen built with a navigation page still gets a positive sessionId.
        assertTrue(page.sessionId > 0);
    }

    @Test
    public void linksOfOtherAppsStartTheirIntents() throws Exception
    {
        ComponentName links = new ComponentName("com.example.links", "com.example.links.Open");
        ShadowPackageManager packages = shadowOf(screen.getPackageManager());
        // An app that takes ACTION_VIEW for the mivorio scheme is registered, so the custom link
        // resolves to an activity.
        packages.addActivityIfNotPresent(links);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mivorio");
        packages.addIntentFilterForActivity(links, filter);
        assertEquals("mivorio://settings", open("mivorio://settings").getDataString());
        // A tel link becomes ACTION_DIAL, and its scheme-specific part comes back decoded, each
        // %20 as a space: "+1 555 0100".
        Intent dial = open("tel:+1%20555%200100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+1 555 0100", dial.getData().getSchemeSpecificPart());
        // sms links open with ACTION_VIEW, while smsto links use ACTION_SENDTO.
        assertEquals(Intent.ACTION_VIEW, open("sms:5550100").getAction());
        assertEquals(Intent.ACTION_SENDTO, open("smsto:5550100").getAction());
        assertEquals("mailto:info@example.com", open("mailto:info@example.com").getDataString());
        assertEquals("geo:0,0?q=Main", open("geo:0,0?q=Main").getDataString());
        assertEquals("market://details?id=x", open("market://details?id=x").getDataString());
        assertEquals("vnd.youtube:abc", open("vnd.youtube:abc").getDataString());
        // Ordinary https links are left for the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
    }

    @Test
    public void aToastSaysWhenNoAppTakesTheLink()
    {
        // With activity checks on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, which sends the screen down its toast path.
        shadowOf(screen.getApplication()).checkActivities(true);
        open("tel:5550100");
        assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        open("mivorio://settings");
        // The custom link's failure message is formatted with "settings".
        assertEquals(screen.getString(R.string.failed_to_open_url, "settings"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPageIsReplacedAndRetryLoadsItAgain()
    {
        String url = "https://example.com/news";
        client.onPageStarted(webView, url, null);
        // An error on the page that just started replaces it with about:blank.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", url);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's positive button retries, loading the failed URL again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(url, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPageWhileItsItemAnimates()
    {
        String url = "https://example.com/a";
        client.onPageStarted(webView, url, null);
        // The refresh item's action view is expanded while a page loads and collapsed when it
        // finishes.
        assertTrue(screen.refreshItem.isActionViewExpanded());
        client.onPageFinished(webView, url);
        assertFalse(screen.refreshItem.isActionViewExpanded());

        // Loading b directly does not go through the client, so refresh reloads a, the page the
        // client last saw start.
        webView.loadUrl("https://example.com/b");
        screen.onOptionsItemSelected(screen.refreshItem);
        assertEquals(url, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughThePageHistory()
    {
        shadowWebView.pushEntryToHistory("https://example.com/a");
        shadowWebView.pushEntryToHistory("https://example.com/b");
        // With two history entries, Back is consumed and calls goBack once.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowWebView.getGoBackInvocations());

        // After the renderer is gone the view is dropped, and Back leaves the page.
        client.onRenderProcessGone(webView, null);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The count stays at 1: once the renderer is gone, Back no longer calls goBack.
        assertEquals(1, shadowWebView.getGoBackInvocations());
    }

    @Test
    public void geolocationIsAnsweredByTheScreensFlagThenByThePermissions() throws Exception
    {
        final List<Boolean> answers = new ArrayList<Boolean>();
        // The callback records each allow answer in the order the prompts are answered.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);

        // The flag is private, so it is set by reflection.
        java.lang.reflect.Field flag = Website766633.class.getDeclaredField("geolocationEnabled");
        flag.setAccessible(true);
        flag.set(screen, true);
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);
        // Request code 1 with result 0, PERMISSION_GRANTED, for fine location.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com", callback);

        // The first prompt is refused while the flag is off; the prompt after the grant result and
        // the one after granting the permissions both allow.
        assertEquals("[false, true, true]", answers.toString());
    }

    @Test
    public void aDownloadIsOfferedToAnotherApp()
    {
        // The download's URL and type go to another app as an ACTION_VIEW intent carrying the mime
        // type audio/mpeg.
        shadowWebView.getDownloadListener().onDownloadStart("https://example.com/a.mp3", "agent", "", "audio/mpeg", 10);
        Intent offer = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, offer.getAction());
        assertEquals("audio/mpeg", offer.getType());
    }
}
