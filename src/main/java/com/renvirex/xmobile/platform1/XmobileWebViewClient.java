/*
 * Drives the activity's WebView. Store links, external links and item purchases are routed out of
 * the page, and login parameters are added to URLs on the app's own hosts. A progress bar shows
 * while each page loads. After a page finishes, the matching menu item is marked and, on the shop
 * page, store prices are written into the page with JavaScript. onPageStarted and onPageFinished
 * share loadingIndicatorTask and loadingIndicatorTaskRunning, so a new indicator task starts only
 * when none is marked running.
 */
package com.renvirex.xmobile.platform1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class XmobileWebViewClient extends WebViewClient {

    private XmobileActivity context;
    private ProgressBar progressBar;
    private AsyncTask<Integer, Void, Void> loadingIndicatorTask;
    /**
     * Set by onPageStarted and cleared by onPageFinished; while true, later page starts create no
     * new indicator task.
     */
    private boolean loadingIndicatorTaskRunning = false;

    public XmobileWebViewClient(XmobileActivity context) {
        this.context = context;
        progressBar = context.findViewById(R.id.loadingProgress);
    }

    @Override
    public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials from ServerConnection are supplied only when it reports that auth is needed;
        // otherwise this method calls neither proceed nor cancel on the handler.
        if (ServerConnection.authNeeded()) {
            handler.proceed(ServerConnection.getAuthUser(), ServerConnection.getAuthPass());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            if (url.startsWith("market://")) {
                // handle market link
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The store link goes to whichever app handles ACTION_VIEW for it, and the WebView
                // loads nothing.
                context.startActivity(intent);
                return true;

            } else if (url.startsWith("external://")) {
                // redirect urls maked as external to external browser
                // remove scheme from url for redirection
                String redirectUrl = "https://redirector.example?url=" + url.split("://")[1];
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                context.startActivity(intent);
                return true;
            }
            else if (url.contains("payment/buyItem")) {
                // Takes the value of the query's first parameter: '.../payment/buyItem?id=abc'
                // splits on '?' and then '=' to give 'abc'. The URL must contain both '?' and '=',
                // or the indexing throws.
                String[] idarray = url.split("\\?");
                String[] itemid = idarray[1].split("=");
                 String idstring = itemid[1];
                Timber.i("Purchase item: %s",idstring);
                context.launchPurchaseFlow(idstring);
                return true;
            }
            else if (url.contains("payment/buyOffer")) {
                // Offer URLs are consumed and nothing is loaded.
                return true;
            }
            else if (!url.contains("isBackButton")) {
            // reset back button counter
            context.backButtonCounter = 1;
            }

            // Any URL not handled above is loaded here by this WebView. Login parameters are added
            // only on the base or lobby host, and returning true stops the WebView from also
            // loading the unmodified URL.
            view.loadUrl(isAppHostUrl(url) ? context.addLoginParamatersToUrl(url) : url);
        }
        // A null URL is consumed as well, so nothing loads.
        return true;
    }

    /**
     * Hosts are compared case-insensitively. A URL with no host, such as a javascript: or relative
     * URL, counts as foreign.
     */
    private boolean isAppHostUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(Uri.parse(context.getBaseUrl()).getHost())
                || host.equalsIgnoreCase(Uri.parse(context.getLobbyUrl()).getHost());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // clear webview to prevent it from showing the default android site not available screen
        view.clearView();
        // After the view is cleared, the dialog is the only error the user sees.
        context.showNotConnectedDialog();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Normal loads start the indicator with a delay argument of 500. If the activity set
        // showLoadingIndicatorWithoutDelayOnNextRequest, it starts with 0 and the flag is reset,
        // so only one load skips the delay. If a task is already marked running, nothing is
        // started.
        if (!loadingIndicatorTaskRunning && !context.showLoadingIndicatorWithoutDelayOnNextRequest) {
            //start the loading indicator task
            loadingIndicatorTask = new AsyncDisplayProgressDialogAfterGivenDuration(progressBar).execute(500);
            loadingIndicatorTaskRunning = true;

        } else if(!loadingIndicatorTaskRunning) {
            loadingIndicatorTask = new AsyncDisplayProgressDialogAfterGivenDuration(progressBar).execute(0);
            loadingIndicatorTaskRunning = true;
            context.showLoadingIndicatorWithoutDelayOnNextRequest = false;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Cleared first so the next onPageStarted may start a fresh task; cancel(true) stops the
        // pending one and may interrupt it.
        loadingIndicatorTaskRunning = false;

        super.onPageFinished(view, url);

        if (loadingIndicatorTask != null) {
            loadingIndicatorTask.cancel(true);
        }
        //update selected menu item
        if (url != null) {
            //set default which the next loop will override if a menu item matches
            context.setSelectedMenuItemIndex(context.menu.getSize());
            // Indices run from 1 to getSize() inclusive, and the last match wins. For example,
            // with items '/a' and then '/a/b', a page '/a/b' matches both and ends with the later
            // item selected.
            for (int idx = 1; idx <= context.menu.getSize(); idx++) {
                if (url.contains(context.menu.getItemAtIndex(idx).getUrl())) {
                    context.setSelectedMenuItemIndex(idx);
                }
            }
            context.updateNavigationMenu();

            //set prices of gems on shop page to prices from google
            if (url != null && url.contains("/shop") && context.inAppHelper.mService != null) {

                // The page shows a store price only for elements whose id is 'price-' followed by
                // one of these product ids.
                ArrayList<String> itemid_list=new ArrayList<>();
                itemid_list.add("com.evilgrog.vampire.60premium");
                itemid_list.add("com.evilgrog.vampire.140premium");
                itemid_list.add("com.evilgrog.vampire.300premium");
                itemid_list.add("com.evilgrog.vampire.800premium");
                itemid_list.add("com.evilgrog.vampire.1700premium");
                itemid_list.add("com.evilgrog.vampire.60premium_discounted_25");
                itemid_list.add("com.evilgrog.vampire.140premium_discounted_25");
                itemid_list.add("com.evilgrog.vampire.300premium_discounted_25");
                itemid_list.add("com.evilgrog.vampire.800premium_discounted_25");
                itemid_list.add("com.evilgrog.vampire.1700premium_discounted_25");
                itemid_list.add("com.evilgrog.vampire.60premium_first_payer");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", itemid_list);


                Bundle skuDetails =null;
                try {
                    // Calls the billing service binder directly from this callback; a
                    // RemoteException skips the price script entirely.
                    skuDetails = context.inAppHelper.mService.getSkuDetails(3,context.getPackageName(), "inapp", querySkus);

                    String priceRequest = "var node = '';";

                if (skuDetails !=null){
                    ArrayList<String> responseBundleList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (responseBundleList != null) {
                        for (String key : responseBundleList) {
                            JSONObject jObject = new JSONObject(key);
                            // Adds one statement per returned product. For productId P priced
                            // '1,99 €', the script finds element 'price-P' and, if it exists, sets
                            // its text to '1,99 €'.
                            priceRequest += "node = document.getElementById('price-" + jObject.getString("productId") + "'); if(node != null && node != '') { node.textContent = '" + (jObject.getString("price")) + "';};";
                        }
                    }
                }
                    // Runs the built statements inside the current page; if no details came back,
                    // only the initial declaration runs.
                    view.loadUrl("javascript:(function() {" + priceRequest + "})()");
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
