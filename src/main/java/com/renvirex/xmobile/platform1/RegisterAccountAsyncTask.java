/*
 * Registers the device with the game server off the UI thread and stores the identifiers the
 * server sends back. doInBackground builds a GET URL from the activity's base URL and registration
 * parameters and fetches the response body as a string. onPostExecute runs on the UI thread: it
 * splits that body into an install id and an access salt, saves both to shared preferences and to
 * ServerConnection, opens the home page, and stores an MD5 of the registration parameters. A
 * failure in either step shows the not-connected dialog.
 */
package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class RegisterAccountAsyncTask extends AsyncTask <Void, Void, String> {

    /**
     * Held weakly so a task still running does not keep the activity alive; both callbacks read it
     * through get().
     */
    private WeakReference<XmobileActivity> contextReference;

    RegisterAccountAsyncTask(XmobileActivity context) {
        contextReference = new WeakReference(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays empty when the request throws, and that empty string is what onPostExecute
        // receives.
        String registerResponse = "";
        XmobileActivity context = contextReference.get();
        String urlString = context.getBaseUrl() + "/player/register?" + context.getRegistrationParameters();
        try {
            registerResponse = HttpRequestHelper.getStringfromURL(urlString);
        } catch (IOException e) {
            Timber.e(e.toString());
            context.showNotConnectedDialog();
        }
        return registerResponse;
    }

    @Override
    protected void onPostExecute(String s) {
        XmobileActivity context = contextReference.get();
        try {
            // Expects a body of the form 'installId|accessSalt'. A body without '|', including the
            // empty one, splits into a single element, so ids[1] throws into the catch below.
            String[] ids = s.split("\\|");
            // save device ID and access salt string to preferences
            context.sharedPrefs.edit().putString("deviceId", ids[0]).apply();
            // Each value is written twice: to preferences, which persist it, and into
            // ServerConnection's static state.
            ServerConnection.setInstallId(ids[0]);
            context.sharedPrefs.edit().putString("accessSalt", ids[1]).apply();
            ServerConnection.setAccessSalt(ids[1]);
            context.loadPage("/home", true);
            // save login string hash
            context.sharedPrefs.edit().putString("credentialStringHash", HashUtil.md5(context.getRegistrationParameters())).apply();
        }
        catch (Exception e)
        {
            // Catches any exception, such as a missing second part, and shows the dialog instead
            // of letting the callback crash.
            Timber.e(e.getLocalizedMessage());
            context.showNotConnectedDialog();
        }
    }
}
