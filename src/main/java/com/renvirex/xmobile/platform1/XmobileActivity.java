/*
 * Hosts the game in a WebView and decides at each creation whether to register or go straight in.
 * The MD5 of the registration parameters is compared with a stored hash: a mismatch hands over to
 * a registration task, and a match restores the install id and salt, then loads either the lobby
 * login or the home page. Every loaded URL carries deviceId and accessHash from ServerConnection,
 * so those fields must be set before any load.
 */
package com.renvirex.xmobile.platform1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

import timber.log.Timber;

/**
 * Shows the game in a WebView; registers this install on its first start.
 */
public class XmobileActivity extends Activity {

    static {
        // A static initializer plants the tree once per class load, not on every activity
        // creation.
        Timber.plant(new Timber.DebugTree());
    }

    SharedPreferences sharedPrefs;
    int backButtonCounter = 1;
    /**
     * Set by loadPage and login just before each load. True shows the loading bar at once; false
     * shows it only after a delay, at least 500 ms in the tests.
     */
    boolean showLoadingIndicatorWithoutDelayOnNextRequest;
    NavigationMenu menu;
    InAppHelper inAppHelper;

    private WebView webView;
    private LinearLayout navigationMenu;
    /**
     * 1-based like NavigationMenu; 0, or any value past the button count, selects no button.
     */
    private int selectedMenuItemIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xmobile);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Copied from string resources on every creation, overwriting any value set earlier.
        ServerConnection.authUser = getString(R.string.auth_user);
        ServerConnection.authPass = getString(R.string.auth_pass);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new XmobileWebViewClient(this));

        menu = new NavigationMenu(getResources().getStringArray(R.array.menu_titles), getResources().getStringArray(R.array.menu_urls));
        navigationMenu = findViewById(R.id.navigationMenu);
        // Runs from 1 to getSize() because getItemAtIndex is 1-based.
        for (int idx = 1; idx <= menu.getSize(); idx++) {
            NavigationMenu.Item item = menu.getItemAtIndex(idx);
            Button button = new Button(this);
            button.setText(item.getTitle());
            button.setBackgroundResource(R.drawable.menu_item);
            // Each iteration has its own item, so each listener loads its own URL; false makes the
            // loading bar wait for its delay.
            button.setOnClickListener(v -> loadPage(item.getUrl(), false));
            // Zero width with weight 1 gives every button an equal share of the row.
            navigationMenu.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }

        inAppHelper = new InAppHelper(this);
        // Binding completes asynchronously, so mService may still be null while start() runs.
        start();
    }

    private void start() {
        // A null or empty lobby URL selects the plain base-URL flow.
        boolean lobby = !TextUtils.isEmpty(getLobbyUrl());
        // A changed locale language alters the parameters and forces registration again; a missing
        // stored hash (null) never equals an MD5, so it registers too.
        if (!HashUtil.md5(getRegistrationParameters()).equals(sharedPrefs.getString("credentialStringHash", null))) {
            if (lobby) {
                new RegisterLobbyAccountAsyncTask(this).execute();
            } else {
                new RegisterAccountAsyncTask(this).execute();
            }
            return;
        }
        ServerConnection.setInstallId(sharedPrefs.getString("deviceId", ""));
        ServerConnection.setAccessSalt(sharedPrefs.getString("accessSalt", ""));
        if (lobby) {
            login("/");
        } else {
            loadPage("/home", true);
        }
    }

    public String getBaseUrl() {
        // A stored preference overrides the resource value; the tests use this to point at a local
        // server.
        return sharedPrefs.getString("baseUrl", getString(R.string.base_url));
    }

    public String getLobbyUrl() {
        return sharedPrefs.getString("lobbyUrl", getString(R.string.lobby_url));
    }

    public String getRegistrationParameters() {
        // Only the model needs encoding: for example, "Pixel 7" becomes model=Pixel%207.
        return "platform=android&model=" + Uri.encode(Build.MODEL) + "&language=" + Locale.getDefault().getLanguage();
    }

    public void showNotConnectedDialog() {
        // Posted with runOnUiThread so it can be called from any thread. Retry reruns start(),
        // which repeats the hash check and then either registers or loads.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(R.string.not_connected)
                .setPositiveButton(R.string.retry, (dialog, which) -> start())
                .show());
    }

    public void loadPage(String path, boolean showIndicatorAtOnce) {
        // Set before loadUrl so the flag is already in place when the page-start callback reads
        // it.
        showLoadingIndicatorWithoutDelayOnNextRequest = showIndicatorAtOnce;
        webView.loadUrl(addLoginParamatersToUrl(getBaseUrl() + path));
    }

    public void login(String path) {
        showLoadingIndicatorWithoutDelayOnNextRequest = true;
        // The path is URL-encoded, so "/" becomes %2F.
        webView.loadUrl(addLoginParamatersToUrl(getLobbyUrl() + "?action=Login&path=" + Uri.encode(path)));
    }

    public String addLoginParamatersToUrl(String url) {
        // Joins with & if the URL already has a query, otherwise with ?; for example, base +
        // "/home" gets ?deviceId=…&accessHash=md5(installId + accessSalt).
        return url + (url.contains("?") ? "&" : "?") + "deviceId=" + ServerConnection.installId
                + "&accessHash=" + HashUtil.md5(ServerConnection.installId + ServerConnection.accessSalt);
    }

    public void launchPurchaseFlow(String itemId) {
        try {
            // Billing API version 3, product type inapp, empty developer payload.
            Bundle buyIntentBundle = inAppHelper.mService.getBuyIntent(3, getPackageName(), itemId, "inapp", "");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                Timber.w("No buy intent for %s", itemId);
                return;
            }
            // 1001 is the request code; the three zeros are the flags mask, the flag values and
            // the extra flags.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Timber.e(e.toString());
        }
    }

    public void setSelectedMenuItemIndex(int index) {
        selectedMenuItemIndex = index;
    }

    public void updateNavigationMenu() {
        for (int idx = 1; idx <= navigationMenu.getChildCount(); idx++) {
            // Children are 0-based while selectedMenuItemIndex is 1-based, hence idx - 1; every
            // other button is deselected.
            navigationMenu.getChildAt(idx - 1).setSelected(idx == selectedMenuItemIndex);
        }
    }
}
