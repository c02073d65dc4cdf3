/*
 * Shared state for the bind-based and lookup-based connectors, which are both service connections
 * and binder death recipients; setParam must run before they bind or look up.
 */
package com.zenvira.serviceconnect;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.zenvira.serviceconnect.interfaces.ServiceConnectCallback;

abstract class BaseConnector implements IServiceConnect, ServiceConnection, IBinder.DeathRecipient {
    ServiceConnectCallback mCallback;
    IBinder mIBinder;
    /**
     * Set once the binder dies and passed to onServiceConnected on later connects.
     */
    boolean mIsRebind;
    int mReconnectDelay;
    Context mContext;
    Handler mHandler;
    Runnable mRunnable;

    BaseConnector(ServiceConnectCallback callback) {
        mCallback = callback;
    }

    void setParam(Context context, int reconnectDelay, Handler handler) {
        mContext = context;
        mReconnectDelay = reconnectDelay;
        mHandler = handler;
    }
}
