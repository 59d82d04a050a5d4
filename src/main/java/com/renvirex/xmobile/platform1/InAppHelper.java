/*
 * Binds to the Play Store's billing service when constructed and keeps the bound interface in
 * mService while connected. Callers such as launchPurchaseFlow read mService directly, so it is
 * null before onServiceConnected and again after a disconnect.
 */
package com.renvirex.xmobile.platform1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * Binds to Play's in-app billing service; mService is null until it is connected.
 */
public class InAppHelper implements ServiceConnection {

    IInAppBillingService mService;

    InAppHelper(Context context) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires from Android 5 on.
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IInAppBillingService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }
}
