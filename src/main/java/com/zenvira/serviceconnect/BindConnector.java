/*
 * Binds to a service by Intent and keeps retrying until it connects. bind calls bindService and at
 * once schedules reConnect, which posts a runnable that calls bind again after the delay;
 * onServiceConnected removes that runnable, so retries stop on the first connection. When the
 * binder dies, binderDied marks the connection as a rebind, drops the binder, starts the retry
 * loop and tells the callback. unBind and onDestroy undo this, and mIsStartBind keeps a second
 * outside bind from running while one is in progress.
 */
package com.zenvira.serviceconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zenvira.serviceconnect.interfaces.ServiceConnectCallback;

public class BindConnector extends BaseConnector {
    private static final String TAG = "BindConnection";
    private Intent mServiceIntent;
    /**
     * True between a bind and the matching unBind; only outside calls (isReconnect false) are
     * refused while it is set.
     */
    private boolean mIsStartBind;

    public BindConnector(ServiceConnectCallback callback) {
        super(callback);
    }

    @Override
    public void reConnect() {
        Log.i(TAG, "reConnect");
        // A fresh runnable each time replaces mRunnable, so removeCallbacks in onServiceConnected
        // and onDestroy cancels only the latest scheduled retry.
        mRunnable = new Runnable() {
            @Override
            public void run() {
                bind(mServiceIntent, true);
            }
        };
        if (mHandler != null) {
            mHandler.postDelayed(mRunnable, mReconnectDelay);
        }
    }

    void bind(Intent intent, boolean isReconnect) {
        Log.i(TAG, "bind");
        if (!isReconnect && mIsStartBind) {
            Log.w(TAG, "bind but isStart binding");
            return;
        }
        mIsStartBind = true;
        mServiceIntent = intent;
        mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        // Schedules a retry even when bindService succeeds; the retry is cancelled only once
        // onServiceConnected arrives.
        reConnect();
    }

    void unBind() {
        Log.i(TAG, "unbind");
        if (mIsStartBind) {
            mIsStartBind = false;
        } else {
            Log.w(TAG, "unbind but is not bind");
            return;
        }
        if (mIBinder != null) {
            Log.i(TAG, "unlinkToDeath");
            try {
                mIBinder.unlinkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIBinder = null;
        }
        // Clears the rebind flag so a later fresh bind reports isRebind false.
        mIsRebind = false;
        try {
            mContext.unbindService(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected");
        mIBinder = service;
        if (mIBinder != null) {
            try {
                mIBinder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mCallback != null) {
            mCallback.onServiceConnected(service, mIsRebind);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected");
        if (mCallback != null) {
            mCallback.onServiceDisconnected();
        }
    }

    @Override
    public void binderDied() {
        Log.i(TAG, "binderDied");
        mIsRebind = true;
        if (mIBinder != null) {
            try {
                mIBinder.unlinkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIBinder = null;
        }
        reConnect();
        if (mCallback != null) {
            mCallback.onServiceDied();
        }
    }

    @Override
    public void onDestroy() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mIsStartBind) {
            unBind();
        }
    }
}
