package com.renvirex.xmobile.platform1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: launches the app as the tests do and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class XmobileStart extends XmobileActivityTest {

    @Test
    public void run() {
        start();
        System.out.println("loaded: " + loaded());
        System.out.println("device id: " + activity.sharedPrefs.getString("deviceId", null));
        // 1-based, as NavigationMenu expects.
        for (int idx = 1; idx <= activity.menu.getSize(); idx++) {
            System.out.println("menu: " + activity.menu.getItemAtIndex(idx).getTitle() + " " + activity.menu.getItemAtIndex(idx).getUrl());
        }
    }
}
