/*
 * Robolectric tests that start the Website364394 screen from its launcher entry and then act on
 * its WebView through Robolectric's shadow. They call the WebViewClient for page loads and links,
 * the DownloadListener for downloads, and the WebChromeClient for geolocation prompts. Every test
 * begins with launch, which builds the activity, keeps its WebView and calls Host.settle. handler
 * registers fake apps in the shadow package manager so that a link or download intent either finds
 * a target or misses, and started pops the next activity the app tried to start. setUp turns
 * activity checking on, so an intent that no registered app handles throws; that is how the no-app
 * toast paths are reached.
 */
package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Website364394 started from its launcher entry: its page, history, links handed to apps, downloads, geolocation. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * Base URL of the bundled asset folder; page names are appended to it, so it must keep its
     * trailing slash.
     */
    private static final String PAGE = "file:///android_asset/Website364394/";
    private Website364394 activity;
    private WebView webView;
    /**
     * Counter that gives each registered fake app its own package, so handlers added within one
     * test never replace each other.
     */
    private int apps;

    @Before
    public void setUp() {
        // As on a device, starting an activity that nothing handles throws ActivityNotFoundException.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private void launch(Intent intent) {
        activity = Robolectric.buildActivity(Website364394.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView1);
        Host.settle();
    }

    /** Registers another app that handles the action for the scheme (or, with a type, that mime type). */
    private void handler(String action, String scheme, String type) throws Exception {
        // Both strings use the same number because the post-increment happens only in the class
        // name: with apps at 0 this gives other.app0 and other.app0.Main and leaves apps at 1.
        ComponentName app = new ComponentName("other.app" + apps, "other.app" + apps++ + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents passed to startActivity match only filters that carry CATEGORY_DEFAULT,
        // so without it the fake app would never be chosen.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        // With a type the filter matches only intents that carry a matching mime type, which lets
        // a typed handler and an untyped handler for the same scheme be told apart.
        if (type != null) {
            filter.addDataType(type);
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @SuppressWarnings("deprecation")
    private boolean follow(String url) {
        // Calls the String overload of shouldOverrideUrlLoading; true means the app took the link
        // itself, false means the WebView loads it.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    private Intent started() {
        // Pops the recorded intent, so each started intent is returned once and null comes back
        // when nothing more was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsItsPageRefreshesAndGoesBackThroughHistoryBeforeLeaving() throws Exception {
        launch(Host.launcher(Website364394.class));
        // The launcher entry loads index.html from the assets, and that asset must exist and be
        // non-empty.
        assertEquals(PAGE + "index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(Host.read(activity.getAssets().open("Website364394/index.html")).length > 0);
        assertEquals("Website", activity.getTitle().toString());

        // Refresh reloads; the refresh item spins while the page loads.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // Between onPageStarted and onPageFinished the refresh item's action view is a
        // ProgressBar; once the page finishes it is cleared back to null.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, PAGE + "index.html", null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE + "index.html");
        assertNull(refresh.getActionView());

        // Put in the background, the screen keeps its views' state for a recreation.
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // Activity stores the view hierarchy under this key in onSaveInstanceState, so its
        // presence shows that the superclass save ran.
        assertTrue(saved.containsKey("android:viewHierarchyState"));

        // A page link the WebView loads itself; back returns to the first page, then leaves.
        assertFalse(follow(PAGE + "more.html"));
        // Two history entries give the first back press a page to return to; the later
        // setCanGoBack(false) is what stops a further goBack.
        shadowOf(webView).pushEntryToHistory(PAGE + "index.html");
        shadowOf(webView).pushEntryToHistory(PAGE + "more.html");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        pressBack();
        // With no history left, back does not call goBack again (the count stays 1) and finishes
        // the activity instead.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both the down and the up event are sent so that back handling fires whichever event it
        // acts on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksGoToTheAppsThatHandleThemWithEachOnesMessageWhenNoneDoes() throws Exception {
        launch(Host.launcher(Website364394.class));
        // Each row holds the link, the expected intent action, the expected data string (null
        // meaning the link unchanged) and the toast shown when no app handles it.
        String[][] links = {
                {"tel:+1 555 0100", Intent.ACTION_DIAL, "tel:%2B1%20555%200100", "The dialer is not available"},
                {"sms:+15550100?body=Hello%20Mivorio", Intent.ACTION_SENDTO, "sms:%2B15550100", "No app found to open this link"},
                {"smsto:+15550100", Intent.ACTION_SENDTO, "smsto:%2B15550100", "No app found to open this link"},
                {"mailto:hello@example.com?subject=Hi", Intent.ACTION_VIEW, null, "No email clients are configured"},
                {"geo:52.52,13.405?q=Mivorio", Intent.ACTION_VIEW, null, "No app found to open the map location"},
                {"market://details?id=com.mivorio", Intent.ACTION_VIEW, null, "No app found to open the store link"},
                {"vnd.youtube:M7lc1UVf-VE", Intent.ACTION_VIEW, null, "No app found to open this link"},
        };
        for (String[] link : links) {
            ShadowToast.reset();
            // First pass, with no handlers: the link is still claimed (true), nothing starts and
            // the row's own toast appears.
            assertTrue(link[0], follow(link[0]));
            assertNull(link[0], started());
            assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
        }
        for (String[] link : links) {
            // Handlers accumulate across this loop, and each gets its own package through the
            // counter.
            handler(link[1], Uri.parse(link[0]).getScheme(), null);
            ShadowToast.reset();
            assertTrue(link[0], follow(link[0]));
            Intent intent = started();
            assertEquals(link[0], link[1], intent.getAction());
            // tel and sms data comes percent-encoded and loses the query, so tel:+1 555 0100 must
            // arrive as tel:%2B1%20555%200100.
            assertEquals(link[0], link[2] != null ? link[2] : link[0], intent.getDataString());
            assertNull(link[0], ShadowToast.getTextOfLatestToast());
        }
        // The sms link's body is the message text.
        follow("sms:+15550100?body=Hello%20Mivorio");
        assertEquals("Hello Mivorio", started().getStringExtra("sms_body"));
    }

    @Test
    public void appLinkOpensItsScreenAndItsAssetPage() {
        launch(Host.launcher(Website364394.class));
        // A mivorio link whose host names a screen starts the class of that name in this package.
        assertTrue(follow("mivorio://Podcast14341"));
        assertEquals(activity.getPackageName() + ".Podcast14341", started().getComponent().getClassName());

        // An unknown screen name starts nothing and shows a failure toast that includes the link.
        assertTrue(follow("mivorio://Nowhere"));
        assertNull(started());
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());

        // An app link with a page opens this screen on that asset page (its NAVIGATION_PAGE).
        assertTrue(follow("mivorio://Website364394/more.html"));
        Intent intent = started();
        // The host names the screen and the path, with its leading slash, becomes the page extra.
        assertEquals("/more.html", intent.getStringExtra("com.mivorio.dev468896.app499259.NAVIGATION_PAGE"));
        launch(intent);
        // PAGE ends in a slash and the extra starts with one, yet the loaded URL must have a
        // single slash between them.
        assertEquals(PAGE + "more.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadOpensInAnAppForItsTypeElseExternally() throws Exception {
        launch(Host.launcher(Website364394.class));
        // With only an untyped http handler, the intent carries the URL and no type and is marked
        // NEW_TASK.
        handler(Intent.ACTION_VIEW, "http", null);
        String url = "http://localhost:" + Host.PORT + "/podcast/episode1.mp3";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 1000);
        Intent intent = started();
        assertEquals(url, intent.getDataString());
        assertNull(intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        handler(Intent.ACTION_VIEW, "http", "audio/*");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "audio/mpeg", 1000);
        intent = started();
        assertEquals(url, intent.getDataString());
        assertEquals("audio/mpeg", intent.getType());
    }

    @Test
    public void geolocationIsDeniedAtOnceAsTheScreenSettingsSay() {
        launch(Host.launcher(Website364394.class));
        final List<Object> answers = new ArrayList<>();
        // The screen must answer inside the prompt call itself, with no dialog and no runtime
        // permission request; answers records origin, allow and retain in that order.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:8468",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answers.add(origin + " " + allow + " " + retain);
                    }
                });
        assertEquals("[http://localhost:8468 false false]", answers.toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
