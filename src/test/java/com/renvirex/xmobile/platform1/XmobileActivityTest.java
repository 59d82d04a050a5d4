/*
 * Robolectric tests that run the activity against the loopback server from GameServerStandIn and
 * the billing binder from BillingStandIn. They drive the WebView client directly and read back the
 * last URL the shadow WebView loaded. setUp points baseUrl at the server, registers the billing
 * binder for the bind request, and runs AsyncTask work on the calling thread, so results appear
 * only after the main looper idles, which loaded() does. Preferences persist across start() calls
 * within one test, and the two-start tests rely on this.
 */
package com.renvirex.xmobile.platform1;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.renvirex.xmobile.stubs.BillingStandIn;
import com.renvirex.xmobile.stubs.GameServerStandIn;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class XmobileActivityTest {

    /**
     * A new instance per test, with no prices and no buy intent until a test sets them.
     */
    private BillingStandIn billing = new BillingStandIn();
    private GameServerStandIn server;
    private String url;
    XmobileActivity activity;
    private WebView view;
    private XmobileWebViewClient client;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(getApplication());
    }

    @Before
    public void setUp() throws IOException {
        server = new GameServerStandIn();
        url = server.getUrl();
        // apply() updates the in-memory preferences at once, so the activity built afterwards
        // reads this baseUrl.
        prefs().edit().putString("baseUrl", url).apply();
        // InAppHelper's bind request receives this binder, so the activity's mService becomes
        // billing.
        shadowOf(getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), billing);
        // AsyncTasks run at once, their results on the next idle of the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void start() {
        // setup() drives the activity through onCreate to onResume, so its start() has already run
        // when this returns.
        activity = Robolectric.buildActivity(XmobileActivity.class).setup().get();
        view = activity.findViewById(R.id.webView);
        client = (XmobileWebViewClient) shadowOf(view).getWebViewClient();
    }

    String route(String link) {
        // Calls the client as the WebView would for a link; the return value is ignored and only
        // what the activity then loads is checked.
        client.shouldOverrideUrlLoading(view, link);
        return loaded();
    }

    String loaded() {
        // Idling delivers posted AsyncTask results and runOnUiThread work; if nothing new loaded,
        // the previous URL comes back again.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).getLastLoadedUrl();
    }

    private static void awaitVisibility(View bar, int visibility) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, idling the looper so the loading task's UI
        // callbacks can run.
        for (int i = 0; i < 100 && bar.getVisibility() != visibility; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(visibility, bar.getVisibility());
    }

    @Test
    public void firstStartRegistersAndLaterStartsLogIn() {
        start();
        String home = loaded();
        // The deviceId in the URL must equal the one saved by registration.
        assertTrue(home.startsWith(url + "/home?deviceId=" + prefs().getString("deviceId", null) + "&accessHash="));
        start();
        // The second start finds a matching hash and skips registration; a new registration would
        // get fresh random ids, and so a different URL.
        assertEquals(home, loaded());
    }

    @Test
    public void lobbyRegistersAndLogsIn() {
        prefs().edit().putString("lobbyUrl", url + "/lobby").apply();
        start();
        // The lobby URL already holds a query, so the login parameters follow with &.
        assertTrue(loaded().startsWith(url + "/lobby?action=Login&path=%2F&deviceId=" + prefs().getString("deviceId", null)));
    }

    @Test
    public void failedRegistrationShowsNotConnectedDialog() {
        // With /page prefixed, the register path no longer matches the server's exact check, so
        // the server answers with its path instead of two ids, and the test expects the dialog.
        prefs().edit().putString("baseUrl", url + "/page").apply();
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.reset();
        // A stopped server makes the same start fail at the connection instead.
        server.stop();
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void errorDialogRetriesTheStart() {
        start();
        String home = loaded();
        // Moves to another host first, so that the retry visibly reloads home.
        route("https://other.example/");
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the expected dialog's Retry reruns start(), which
        // reloads home.
        client.onReceivedError(view, -2, "unreachable", url);
        loaded();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home, loaded());
    }

    @Test
    public void linksAreRouted() {
        start();
        // A market: link starts an activity instead of loading, so the last URL is still home.
        String home = route("market://details?id=x");
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        route("external://example.org/x");
        assertEquals("https://redirector.example?url=example.org/x", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(home, route(url + "/payment/buyOffer?id=1"));

        // A base-URL link marked isBackButton=1 loads with login parameters and keeps the counter
        // at 5; following an outside link resets it to 1.
        activity.backButtonCounter = 5;
        assertEquals(activity.addLoginParamatersToUrl(url + "/more?isBackButton=1"), route(url + "/more?isBackButton=1"));
        assertEquals(5, activity.backButtonCounter);
        assertEquals("https://other.example/more", route("https://other.example/more"));
        assertEquals(1, activity.backButtonCounter);
    }

    @Test
    public void buyItemStartsOnlyAPaidPurchase() {
        start();
        // With billing giving no buy intent, launchPurchaseFlow returns before starting anything.
        route(url + "/payment/buyItem?id=42");
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        // PendingIntents must declare mutability on Android 12 and later.
        billing.setBuyIntent(PendingIntent.getActivity(activity, 42, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        route(url + "/payment/buyItem?id=42");
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void shopPageGetsBillingPrices() {
        billing.setPrice("com.evilgrog.vampire.300premium", "2,99 EUR");
        start();
        client.onPageFinished(view, url + "/shop");
        // A finished /shop page gets JavaScript that writes each priced product into the element
        // with id price-<productId>; the regex skips the statement between the lookup and the
        // assignment.
        assertTrue(loaded().matches("javascript:\\(function\\(\\) \\{var node = '';node = document.getElementById\\('price-com.evilgrog.vampire.300premium'\\);[^;]*node.textContent = '2,99 EUR';};}\\)\\(\\)"));
    }

    @Test
    public void loadingBarShowsAfterDelayOrAtOnce() throws InterruptedException {
        start();
        // A real thread pool lets the loading task sleep in the background; the inline executor
        // would block the test thread on that sleep.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        View bar = activity.findViewById(R.id.loadingProgress);
        // first the page of the start's loadPage("/home", true), then one with the delay
        for (boolean delayed : new boolean[] {false, true}) {
            long started = System.currentTimeMillis();
            client.onPageStarted(view, url, null);
            awaitVisibility(bar, View.VISIBLE);
            // The first pass expects the bar before 500 ms and the second only after, so the
            // at-once flag must not still apply to the second page start.
            assertEquals(delayed, System.currentTimeMillis() - started >= 500);
            // Finishing the page must cancel the task, whose onCancelled hides the bar.
            client.onPageFinished(view, url);
            awaitVisibility(bar, View.GONE);
        }
    }

    @Test
    public void menuSelectsThePageItemAndOpensPages() {
        start();
        ViewGroup menu = activity.findViewById(R.id.navigationMenu);
        // The query is ignored when matching; child 1, which is menu item 2, is selected for
        // /shop, and child 2 for /ranking.
        client.onPageFinished(view, url + "/shop?tab=1");
        assertTrue(menu.getChildAt(1).isSelected() && !menu.getChildAt(2).isSelected());
        client.onPageFinished(view, url + "/ranking");
        assertTrue(menu.getChildAt(2).isSelected() && !menu.getChildAt(1).isSelected());
        menu.getChildAt(1).performClick();
        // A menu click goes through loadPage, which appends the login parameters.
        assertEquals(activity.addLoginParamatersToUrl(url + "/shop"), loaded());
    }

    @Test
    public void httpAuthAnswersOnlyWithConfiguredCredentials() {
        start();
        StringBuilder answer = new StringBuilder();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String pass) {
                answer.append(user).append(':').append(pass);
            }
        };
        client.onReceivedHttpAuthRequest(view, handler, "127.0.0.1", "game");
        // With the credentials start() copied from resources, the handler gets no answer; once a
        // user is set, proceed receives both values.
        assertEquals("", answer.toString());
        ServerConnection.authUser = "player";
        ServerConnection.authPass = "secret";
        client.onReceivedHttpAuthRequest(view, handler, "127.0.0.1", "game");
        assertEquals("player:secret", answer.toString());
    }
}
