/*
 * Events a caller receives: a binder with its rebind flag, a disconnect, and a death.
 */
package com.zenvira.serviceconnect.interfaces;

import android.os.IBinder;

public interface ServiceConnectCallback {
    void onServiceConnected(IBinder service, boolean isRebind);

    void onServiceDisconnected();

    void onServiceDied();
}
