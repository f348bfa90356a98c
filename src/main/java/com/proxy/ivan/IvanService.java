/*
 * Forwards each lifecycle call one-to-one to a ProxyService built in onCreate. onCreate runs
 * before any bind or start, so the delegate always exists when those calls arrive.
 */
package com.proxy.ivan;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import proxy.vpn.ProxyService;

/**
 * The VpnService declared in the manifest; the work is done by its ProxyService.
 */
public class IvanService extends VpnService {

    public ProxyService proxyService;

    @Override
    public void onCreate() {
        super.onCreate();
        proxyService = new ProxyService(this);
        proxyService.registerCallbacks();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE; the manager binds to get the controller.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            // Returns VpnService's own binder, which the system uses to manage the VPN.
            return super.onBind(intent);
        }
        return proxyService.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return proxyService.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The delegate shuts down first, while the service is still alive.
        proxyService.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        proxyService.onRevoke();
        super.onRevoke();
    }

    /**
     * Gives the delegate a VpnService.Builder tied to this service, which then owns the interface
     * the builder establishes.
     */
    public VpnService.Builder createBuilder() {
        return new Builder();
    }
}
