/*
 * Tracks the type of the active connection and passes each type change to the registered
 * listeners. init stores the application context, records the current type as lastType and
 * registers the static receiver for connectivity broadcasts. Each broadcast recomputes the type
 * through activeInfo and getNetworkType, and listeners are notified only when the type differs
 * from lastType. Before init, context is null, so every query reports no network. The listener
 * list is copy-on-write, so a listener can add or remove itself during a notification without
 * breaking the loop.
 */
package com.proxy.ivan.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity and tells the listeners when the network type changes.
 */
public class NetworkUtils {

    public interface NetworkChangeListener {
        void onNetworkDisconnected();

        void onNetworkChanged(NetworkType type);
    }

    public enum NetworkType {
        NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET, NETWORK_OTHER, NETWORK_NO
    }

    private static final CopyOnWriteArrayList<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private static Context context;
    private static NetworkType lastType;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            NetworkType type = getNetworkType();
            // The broadcast also comes when the type stays the same (e.g. the VPN itself coming
            // up); only a change is passed on, so listeners that restart the tunnel don't loop.
            if (type == lastType) {
                return;
            }
            lastType = type;
            for (NetworkChangeListener l : listeners) {
                // A loss of network gets both callbacks, onNetworkDisconnected first and then
                // onNetworkChanged with NETWORK_NO; any other type gets only the second.
                if (type == NetworkType.NETWORK_NO) {
                    l.onNetworkDisconnected();
                }
                l.onNetworkChanged(type);
            }
        }
    };

    /**
     * A second init (with a new context) moves the receiver to that context.
     */
    public static synchronized void init(Context ctx) {
        if (context != null) {
            try {
                // Unregistering from the old context keeps the single static receiver from staying
                // registered in two contexts at once.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // not registered there
            }
        }
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // The current type is read before registering, so a broadcast that reports the unchanged
        // type right after registration is dropped rather than passed on as a change.
        lastType = getNetworkType();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static NetworkInfo activeInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = activeInfo();
        return info != null && info.isConnected();
    }

    private static NetworkType getNetworkType() {
        NetworkInfo info = activeInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NO;
        }
        // Only wifi, mobile and ethernet get their own values; any other connected type, such as a
        // VPN or bluetooth link, becomes NETWORK_OTHER.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.NETWORK_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            default:
                return NetworkType.NETWORK_OTHER;
        }
    }

    public static void addListener(NetworkChangeListener l) {
        // addIfAbsent keeps one entry per listener, so adding the same listener twice still gives
        // one callback per change.
        listeners.addIfAbsent(l);
    }

    public static void removeListener(NetworkChangeListener l) {
        listeners.remove(l);
    }
}
