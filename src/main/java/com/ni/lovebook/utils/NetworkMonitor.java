/*
 * Wraps connectivity checks: a static online test, plus a broadcast receiver that re-checks the
 * live state on each connectivity change and calls the registered listener. register and
 * unregister both act on the context given at construction.
 */
package com.ni.lovebook.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online, and reports connectivity changes to a listener.
 */
public class NetworkMonitor {
    private final Context mContext;
    private INetworkListener mListener;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after unregister, or while no listener is set, are ignored.
            if (mListener == null) {
                return;
            }
            if (checkNetworkAvailable()) {
                mListener.onAvailable();
            } else {
                mListener.onDisconnect();
            }
        }
    };

    public NetworkMonitor(Context context) {
        mContext = context;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean checkNetworkAvailable() {
        return isNetworkConnected(mContext);
    }

    public void register(INetworkListener listener) {
        mListener = listener;
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregister() {
        // The guard stops a second unregister from calling unregisterReceiver again, which would
        // throw for a receiver that is no longer registered.
        if (mListener != null) {
            mListener = null;
            mContext.unregisterReceiver(mReceiver);
        }
    }

    public interface INetworkListener {
        void onAvailable();

        void onDisconnect();
    }
}
