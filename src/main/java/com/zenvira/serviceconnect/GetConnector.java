/*
 * Looks up a system service by name through ServiceManager and polls until it appears. getIBinder
 * makes one immediate lookup; if it returns null, reConnect posts mRunnable, which repeats the
 * lookup every reconnect delay until it gets a binder. On success both paths report to the
 * callback and link to death, and a linkToDeath failure is treated as a death. binderDied marks
 * the next connect as a rebind and starts polling again. The ServiceConnection methods are empty
 * because no bindService call is made.
 */
package com.zenvira.serviceconnect;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.zenvira.serviceconnect.interfaces.ServiceConnectCallback;

class GetConnector extends BaseConnector {
    private static final String TAG = "GetConnector";

    private String mServiceName;

    GetConnector(ServiceConnectCallback callback, String serviceName) {
        super(callback);
        mServiceName = serviceName;
        // Without a callback no runnable exists, and getIBinder then does a single lookup with no
        // retry or death link.
        if (mCallback != null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    mIBinder = ServiceManager.getService(mServiceName);
                    if (mIBinder != null) {
                        mCallback.onServiceConnected(mIBinder, mIsRebind);
                        if (mHandler != null) {
                            // Drops any copy of this runnable still queued, so polling stops once
                            // a binder is found.
                            mHandler.removeCallbacks(mRunnable);
                        }
                        try {
                            mIBinder.linkToDeath(GetConnector.this, 0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // A failed link means the service already died, so the death path runs
                            // and polling restarts.
                            binderDied();
                        }
                    } else {
                        reConnect();
                    }
                }
            };
        }
    }

    String getServiceName() {
        return mServiceName;
    }

    @Override
    public void reConnect() {
        Log.i(TAG, "reConnect mServiceName = " + mServiceName);
        if (mHandler != null) {
            // Removing before posting keeps at most one poll queued, even when reConnect is
            // reached from both getIBinder and binderDied.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, mReconnectDelay);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy mServiceName = " + mServiceName);
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        if (mIBinder != null) {
            try {
                mIBinder.unlinkToDeath(this, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mIBinder = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    @Override
    public void binderDied() {
        Log.i(TAG, "binderDied mServiceName = " + mServiceName);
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

    IBinder getIBinder() {
        Log.i(TAG, "getIBinder mServiceName = " + mServiceName);
        mIBinder = ServiceManager.getService(mServiceName);
        if (mCallback != null) {
            if (mIBinder != null) {
                mCallback.onServiceConnected(mIBinder, mIsRebind);
                try {
                    mIBinder.linkToDeath(this, 0);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    binderDied();
                }
            } else {
                // Polling starts here; the caller gets null now and the binder later through the
                // callback.
                reConnect();
            }
        }
        return mIBinder;
    }
}
