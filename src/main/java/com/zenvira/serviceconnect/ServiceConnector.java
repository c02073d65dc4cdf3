/*
 * Registers connectors and owns the one background thread on which all their retries run.
 * bindService and getServiceByName create the HandlerThread lazily, inject context, delay and
 * handler into the connector, start it, and keep it in mConnects; unbindService and destroy tear
 * connectors down. All public methods are synchronized on the instance. After destroy, the next
 * bind or lookup creates a new thread.
 */
package com.zenvira.serviceconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zenvira.serviceconnect.interfaces.ServiceConnectCallback;

import java.util.HashSet;
import java.util.Set;

public class ServiceConnector {

    private static final String TAG = "ServiceConnector";

    private static final int DEFAULT_RECONNECT_DELAY = 2000;
    Set<IServiceConnect> mConnects = new HashSet<>();
    private final int mReconnectDelay;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Context mContext;

    public ServiceConnector(Context context) {
        this(context, DEFAULT_RECONNECT_DELAY);
    }

    public ServiceConnector(Context context, int reconnectDelay) {
        mContext = context;
        // Delays under 500 ms fall back to the default; for example 300 gives 2000, while 500 is
        // kept.
        if (reconnectDelay < 500) {
            mReconnectDelay = DEFAULT_RECONNECT_DELAY;
        } else {
            mReconnectDelay = reconnectDelay;
        }
    }

    public synchronized void bindService(Intent serviceIntent, BindConnector connection) {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("zh_service_connector");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        // setParam must precede bind, because bind calls bindService on the context and schedules
        // on the handler.
        connection.setParam(mContext, mReconnectDelay, mHandler);
        connection.bind(serviceIntent, false);
        mConnects.add(connection);
    }

    public synchronized IBinder getServiceByName(String serviceName, ServiceConnectCallback callback) {
        if (TextUtils.isEmpty(serviceName)) {
            Log.w(TAG, "getServiceByName but serviceName is empty");
            return null;
        } else {
            Log.i(TAG, "getServiceByName serviceName = " + serviceName);
        }
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("zh_service_connector");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }
        GetConnector getConnector = new GetConnector(callback, serviceName);
        getConnector.setParam(mContext, mReconnectDelay, mHandler);

        // At most one lookup connector per name: an older one for the same name is torn down and
        // removed before the new one is added, and break stops iterating right after removing from
        // the set.
        for (IServiceConnect connect : mConnects) {
            if (connect instanceof GetConnector && serviceName.equals(((GetConnector) connect).getServiceName())) {
                connect.onDestroy();
                mConnects.remove(connect);
                break;
            }
        }

        mConnects.add(getConnector);
        // May return null while polling continues in the background.
        return getConnector.getIBinder();
    }

    public synchronized void unbindService(BindConnector connection) {
        // onDestroy cancels a pending retry before unbinding, so it cannot bind again.
        connection.onDestroy();
        mConnects.remove(connection);
    }

    public synchronized void destroy() {
        for (IServiceConnect connection : mConnects) {
            connection.onDestroy();
        }

        mConnects.clear();
        if (mHandlerThread != null) {
            // Clears any queued retries before quitting the looper.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
            try {
                mHandlerThread.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mHandlerThread = null;
        }
    }
}
