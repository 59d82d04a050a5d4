/*
 * Registers the device through the lobby endpoint off the UI thread, then stores the identifiers
 * that come back. doInBackground sends the activity's registration parameters to the lobby URL
 * with action=Register and reads the body as a string. onPostExecute splits that body on '|' into
 * an install id and an access salt and saves both to preferences and ServerConnection. It then
 * calls the activity's login with '/' and stores an MD5 of the registration parameters. A failed
 * request or a malformed body shows the not-connected dialog.
 */
package com.renvirex.xmobile.platform1;

import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import timber.log.Timber;

public class RegisterLobbyAccountAsyncTask extends AsyncTask <Void, Void, String> {

    /**
     * Weak so the task never extends the activity's lifetime; both callbacks dereference it with
     * get().
     */
    private WeakReference<XmobileActivity> contextReference;
    RegisterLobbyAccountAsyncTask(XmobileActivity context) {
        contextReference = new WeakReference(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        // Left empty if the request throws, so onPostExecute then works on an empty string.
        String registerResponse = "";
        XmobileActivity context = contextReference.get();
        String urlString = context.getLobbyUrl() + "?action=Register&" + context.getRegistrationParameters();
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
            // For a body 'abc|xyz', ids[0] is 'abc' and ids[1] is 'xyz'; a body without '|' gives
            // one element and ids[1] throws into the catch.
            String[] ids = s.split("\\|");
            // save device ID and access salt string to preferences
            context.sharedPrefs.edit().putString("deviceId", ids[0]).apply();
            ServerConnection.setInstallId(ids[0]);
            context.sharedPrefs.edit().putString("accessSalt", ids[1]).apply();
            ServerConnection.setAccessSalt(ids[1]);
            // Runs only after both ids are stored in ServerConnection, so the login request can
            // use them.
            context.login("/");
            // save login string hash
            context.sharedPrefs.edit().putString("credentialStringHash", HashUtil.md5(context.getRegistrationParameters())).apply();
        }
        catch (Exception e)
        {
            // Any exception, including a short response, ends in the not-connected dialog rather
            // than a crash.
            Timber.e(e.getLocalizedMessage());
            context.showNotConnectedDialog();
        }
    }
}
