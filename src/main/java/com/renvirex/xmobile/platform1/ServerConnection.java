/*
 * Static state shared across the app: the activity sets the auth credentials from resources and
 * the install id and salt from preferences, then reads them when building URLs.
 */
package com.renvirex.xmobile.platform1;

/**
 * This install's ids and the game server's HTTP auth credentials.
 */
public class ServerConnection {

    static String installId;
    static String accessSalt;
    static String authUser;
    static String authPass;

    public static void setInstallId(String installId) {
        ServerConnection.installId = installId;
    }

    public static void setAccessSalt(String accessSalt) {
        ServerConnection.accessSalt = accessSalt;
    }

    public static String getAuthUser() {
        return authUser;
    }

    public static String getAuthPass() {
        return authPass;
    }

    /**
     * True only for a non-null, non-empty user; the password is not checked.
     */
    public static boolean authNeeded() {
        return authUser != null && !authUser.isEmpty();
    }
}
