/*
 * Shows web content inside an activity and decides, link by link, whether a navigation loads in
 * place or goes to another app. It loads either an asset page named by an intent extra, the saved
 * WebView state, or a configured start URL. WebClient tracks the loading state and the real
 * current page, and sends special schemes to other apps through intents. It also remembers the
 * last routed URL so that a later about:blank can be replayed, and turns failures of the current
 * page into a blank page plus a retry dialog. ChromeClient answers page geolocation prompts; when
 * runtime permission is missing it stores the callback and origin, and onRequestPermissionsResult
 * later answers them. The lifecycle methods pause and resume the WebView and cookie syncing
 * together, and keep the resumed flag that gates the dialogs.
 */
package com.mivorio.dev601399.app1014738;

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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website766633 extends MivorioActivity {
    /**
     * Requested together under request code 1; onRequestPermissionsResult grants the stored prompt
     * only if every result for these is granted.
     */
    private static String[] locationPermissions = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
    };

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
     * for the "material" key.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    /**
     * Assigned in onCreate and set to null by onRenderProcessGone, so later uses check it for null
     * first.
     */
    WebView webView;

    /**
     * -1 means no session yet; onCreate asks SessionManager for one only while it is still -1.
     */
    int sessionId = -1;

    /**
     * Expanded while a page loads and collapsed in onPageFinished; null until onCreateOptionsMenu
     * runs, so every use checks for null.
     */
    MenuItem refreshItem;

    private int pendingId = -1;
    /**
     * Last URL a page load started with, skipping about:blank, so error handling, Retry and the
     * refresh action target the real page rather than the blank placeholder.
     */
    private String currentUrl;

    /**
     * When true, URLs that UriInspector says should not stay in the WebView are opened externally,
     * and sms/smsto links skip their own branch and reach that generic external handling.
     */
    private boolean externalIntents = false;

    /**
     * True between onPageStarted and onPageFinished; lets onCreateOptionsMenu show the indicator
     * if the menu is built while a load is running.
     */
    private boolean loading = false;
    /**
     * While false, every geolocation prompt is denied without asking, and the WebView geolocation
     * setting is left off.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * True between onResume and onPause; the offline dialog is shown only while this is true.
     */
    private boolean resumed;

    /**
     * Handles storage quota growth and page geolocation prompts for the WebView.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Decision order: the flag off denies; both location permissions held grants at once;
            // otherwise the callback is stored and permission is requested, possibly after a
            // rationale dialog.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website766633.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        &&
                        ContextCompat.checkSelfPermission(Website766633.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    // The final false means the decision is not retained, so the page is asked
                    // again on its next request.
                    callback.invoke(origin, true, false);
                } else {
                    // Kept in fields because the answer arrives later through the dialog or
                    // onRequestPermissionsResult; a new prompt overwrites an earlier unanswered
                    // one.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website766633.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website766633.this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 matches the case in
                                        // onRequestPermissionsResult that answers the stored
                                        // callback.
                                        ActivityCompat.requestPermissions(Website766633.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, like dismissing the dialog below, denies without
                                        // asking the system.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }

                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Website766633.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, dialogClickListener);
                        builder.setNegativeButton(android.R.string.cancel, dialogClickListener);
                        // Dismissing with Back or an outside tap must also answer the callback, or
                        // the page's location request would never complete.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        });
                        builder.create().show();
                    } else {
                        // No rationale is needed, so the system permission dialog is requested
                        // directly.
                        ActivityCompat.requestPermissions(Website766633.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks the loading state, shows an offline dialog for failures of the current page, and
     * routes navigations by scheme.
     */
    final class WebClient extends WebViewClient {
        /**
         * Last URL routed through handleUrlOverride or launched as an intent; when the WebView
         * navigates to about:blank, this URL is reloaded or routed again.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag set in onPageStarted and collapses the refresh action view.
            loading = false;
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Persists cookies set during the page load.
            CookieSyncManager.getInstance().sync();
            // The blank page is the error placeholder; clearing the back/forward list once it has
            // loaded keeps onKeyDown from stepping back through the placeholder.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            // Skipping about:blank keeps the real page in currentUrl for showErrorPage and the
            // refresh action.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            // Expands the refresh item as the loading indicator.
            updateRefreshItem();
        }

        @Override
        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();

            Uri uri = request.getUrl();
            // Both onReceivedError overloads end in showErrorPage, passing the failing URL as a
            // string.
            showErrorPage(view, uri.toString());
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
            showErrorPage(view, failingUrl);
        }

        /**
         * Acts only when the failing URL equals currentUrl; failures of other URLs are ignored.
         * Loading about:blank does not change currentUrl, so Retry reloads the original page.
         */
        private void showErrorPage(final WebView view, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                view.loadUrl("about:blank");
                // When the activity is paused or finishing, no dialog is shown, but the blank page
                // still replaces the content.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website766633.this);
                    dialogBuilder.setTitle("No Internet connection");
                    dialogBuilder.setMessage("Please check your connection and try again.");
                    dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (currentUrl != null) {
                                // Reloads the page that failed, since about:blank never overwrote
                                // currentUrl.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.create().show();
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A WebView cannot be reused after its renderer is gone, so it is destroyed and
            // nulled; methods that touch it afterwards check for null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            // Returning true tells the system the loss was handled, so the app process is not
            // killed.
            return true; // The app continues executing.
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Both shouldOverrideUrlLoading overloads share handleUrlOverride; true means the app
            // handled the URL, false lets the WebView load it.
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Null or empty URLs are consumed, so nothing is loaded.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            Uri uri = Uri.parse(url);
            return handleUrlOverride(view, uri);
        }

        /**
         * Checks run in order: app links, tel, sms/smsto (only while externalIntents is false),
         * mailto, geo, market, vnd.youtube, the externalIntents branch, the asset webkit URL,
         * about:blank, then a plain in-WebView load. Each branch that consumes the URL updates
         * lastUrl, directly or through launchIntent.
         */
        private boolean handleUrlOverride(final WebView view, final Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // App links go to IntentUtils; on failure a toast shows the display form of the link,
            // and the navigation is consumed either way.
            if (UriInspector.isAppLink(uri)) {
                if (!IntentUtils.openAppLink(Website766633.this, uri)) {
                    String finalUrl = UriInspector.getDisplayUrl(uri);
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, finalUrl), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;

            } else if ("tel".equals(scheme)) {
                String number = UriInspector.getPhoneNumber(uri);
                // The number is extracted first and rebuilt into a dialer URI; ACTION_DIAL only
                // fills in the number and places no call.
                Uri finalUri = UriConverter.toUri(number, 5432);
                int error = R.string.dialer_not_available;

                launchIntent(Intent.ACTION_DIAL, finalUri, error);
                return true;

            } else if (!externalIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriConverter.rebuild(uri, 5432);
                launchExternalIntent(smsUri, scheme);
                return true;

            } else if ("mailto".equals(scheme)) {
                Uri finalUri = UriConverter.rebuild(uri, 5418);
                int error = R.string.no_email_clients_configured;

                launchIntent(Intent.ACTION_VIEW, finalUri, error);
                return true;

            } else if ("geo".equals(scheme)) {
                Uri finalUri = UriConverter.rebuild(uri, 5418);
                int error = R.string.no_app_found_to_open_map_location;

                launchIntent(Intent.ACTION_VIEW, finalUri, error);
                return true;

            } else if ("market".equals(scheme)) {
                Uri finalUri = UriConverter.rebuild(uri, 5432);
                int error = R.string.no_app_found_to_open_market_link;

                launchIntent(Intent.ACTION_VIEW, finalUri, error);
                return true;

            } else if ("vnd.youtube".equals(scheme)) {
                Uri finalUri = UriConverter.rebuild(uri, 5383);
                int error = R.string.no_app_found_to_open_url;

                launchIntent(Intent.ACTION_VIEW, finalUri, error);
                return true;

            } else if (externalIntents) {
                // Declared outside the try so the catch can tell whether the conversion to an
                // external URI succeeded before the failure.
                Uri finalUri = null;
                String finalUrl = null;
                try {
                    // URIs meant for the WebView load in place and are recorded as the fallback.
                    if (UriInspector.shouldLoadInWebView(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    finalUri = UriConverter.toExternalUri(uri);
                    finalUrl = finalUri.toString();
                    try {
                        IntentUtils.openUrl(view.getContext(), finalUrl);

                    } catch (ActivityNotFoundException ex) {
                        // A missing handler only shows a toast; the navigation is still consumed
                        // and lastUrl still updated.
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = finalUrl;
                    return true;

                } catch (Exception ex) {
                    // Exceptions from the conversion or from opening end up here; the toast names
                    // the converted URI if one exists, otherwise the original.
                    if (UriInspector.shouldLoadInWebView(uri)) {
                        String displayUrl = UriInspector.formatDisplayUrl(UriInspector.getDisplayUrl(uri));
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();

                    } else {
                        if (finalUri != null) {
                            String displayUrl = UriInspector.getDisplayUrl(finalUri);
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                            lastUrl = finalUrl;
                            return true;
                        } else {
                            String displayUrl = UriInspector.getDisplayUrl(uri);
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, displayUrl), Toast.LENGTH_SHORT).show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }

            } else if ("file:///android_asset/webkit/".equals(url)) {
                // This exact asset URL is always loaded by the WebView itself.
                return false;

            } else if ("about:blank".equalsIgnoreCase(url)) {
                // Navigations to about:blank are consumed. Instead, lastUrl is routed again if it
                // has one of the intent schemes below, or reloaded otherwise; for example, after
                // an https page set lastUrl, an about:blank navigation reloads that page.
                boolean swallow = false;
                Uri fallbackUri = Uri.parse(lastUrl);
                if (fallbackUri != null) {
                    String fallbackScheme = fallbackUri.getScheme();
                    if ("mivorio".equals(fallbackScheme) || "tel".equals(fallbackScheme) ||
                            "mailto".equals(fallbackScheme) || "geo".equals(fallbackScheme) ||
                            "market".equals(fallbackScheme) || "vnd.youtube".equals(fallbackScheme) ||
                            "sms".equals(fallbackScheme) || "smsto".equals(fallbackScheme)) {
                        swallow = true;
                    }
                }
                if (swallow) {
                    // Routing again relaunches the intent instead of loading a non-web scheme in
                    // the WebView.
                    handleUrlOverride(view, fallbackUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;

            } else {
                // Everything else loads normally and becomes the fallback for a later about:blank.
                lastUrl = url;
                return false;
            }
        }

        /**
         * Records the data as lastUrl before starting, so even a failed launch updates the
         * fallback; an error message id of 0 suppresses the toast.
         */
        private boolean launchIntent(String action, Uri data, int errorMessage) {
            lastUrl = data.toString();
            try {
                Intent intent = new Intent(action, data);
                startActivity(intent);
                return true;

            } catch (Exception ex) {
                if (errorMessage != 0) {
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntent, but the intent comes from IntentUtils.buildIntent with the scheme
         * passed as type, and a failure always shows the generic toast.
         */
        private boolean launchExternalIntent(Uri data, String type) {
            lastUrl = data.toString();
            try {
                Intent intent = IntentUtils.buildIntent(data, type);
                startActivity(intent);
                return true;

            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    /**
     * Looks up a public WebView method by name that takes no arguments and calls it by reflection;
     * a missing method or a failed call is silently ignored, and nothing happens while webView is
     * null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 with a stored geolocation callback is handled here; every other
        // result goes to the superclass.
        switch (requestCode) {
            case 1: {
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = false;
                    // An empty result counts as denial; otherwise every entry must be granted. For
                    // example, fine granted and coarse denied gives denied.
                    if (grantResults.length > 0) {
                        granted = true;
                        for (int grantResult : grantResults) {
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                                break;
                            }
                        }
                    }
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Cleared after answering, so a later result with no new prompt falls through
                    // to the superclass.
                    geoCallback = null;
                    geoOrigin = null;

                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first, and leaves the activity only when there is
        // none or the WebView is gone.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Expanding the refresh action view signals a load in progress; onPageFinished collapses it.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (sessionId == -1) {
            sessionId = SessionManager.getSessionId(this);
        }

        setToolbarTitle(R.string.Website766633_activity_title);

        // Must be created before onPageFinished, onPause and onResume call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        // Attached before any load, so geolocation and quota callbacks from the first page reach
        // ChromeClient.
        webView.setWebChromeClient(new ChromeClient());

        // Stays off unless geolocationEnabled is set, which matches the prompt handler.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Turn on Javascript storage options
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure content instead of blocking
            // all of it; accepting third-party cookies lets embedded content from other domains
            // keep its cookies.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Make sure plugins are enabled
        if (android.os.Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom settings
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to any app that can view the URL with its MIME type; if none exists,
        // IntentUtils opens the URL instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // Order of precedence: an asset page named by the intent extra, then the saved WebView
        // state, then the configured start URL.
        String navigationPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev601399.app1014738.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("")) {
            navigationPage = "file:///android_asset/" + "Website766633" + navigationPage;
            webView.loadUrl(navigationPage);
        } else {
            if (savedInstanceState != null) {
                // Restores the history and the current page after recreation, but only when no
                // navigation page was passed in.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website766633_webview_content));
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored for the client callbacks, which expand and collapse it around each load.
        refreshItem = menu.findItem(R.id.refresh);

        // A load may already be running when the menu is built, so the indicator is brought up to
        // date here.
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website766633_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as onCreate once the delayed trigger fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Refresh prefers currentUrl, so after an error it loads the real page instead of
                // reloading the blank placeholder.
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

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and stops cookie syncing while the activity is hidden; onResume
        // reverses both.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        // Stops error dialogs from appearing until onResume sets the flag again.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The saved state feeds webView.restoreState in onCreate; nothing is saved once the
        // renderer loss has nulled the WebView.
        if (webView != null) {
            webView.saveState(outState);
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
}
