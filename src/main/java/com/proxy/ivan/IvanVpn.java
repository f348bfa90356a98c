/*
 * A singleton facade: callers reach the proxy only through getInstance, which creates a
 * VpnProxyManager on first use and returns that same object afterwards. Every method except
 * getVersionCode is abstract. The setters, starting, stopping and the listener therefore all
 * behave as VpnProxyManager defines.
 */
package com.proxy.ivan;

import android.content.Context;

import proxy.vpn.VpnProxyManager;

/**
 * The SDK's entry point; the one instance is a {@link VpnProxyManager}.
 */
public abstract class IvanVpn {

    private static IvanVpn instance;

    /**
     * The class lock stops two first calls on different threads from creating two instances.
     */
    public static synchronized IvanVpn getInstance() {
        if (instance == null) {
            instance = new VpnProxyManager();
        }
        return instance;
    }

    public long getVersionCode() {
        // Read from static Ivan2 code, so the answer does not depend on the instance.
        return ivan2.Ivan2.getVersionCode();
    }

    public abstract void enableProxy();

    /**
     * There are two overloads: host plus credentials, or host alone.
     */
    public abstract void startProxy(String host, String user, String pass);

    public abstract void startProxy(String host);

    public abstract void setProxyListener(IvanListener listener);

    public abstract void stopProxy();

    public abstract void reconnect();

    public abstract String getProxyIP();

    public abstract void init(Context context);

    public abstract void setUsername(String username);

    public abstract void setDeviceType(String deviceType);

    public abstract void setImei(String imei);

    public abstract void setOem(String oem);

    public abstract void setDeviceSn(String deviceSn);

    public abstract void setVipTime(Long vipTime);

    public abstract void setUid(Long uid);

    public abstract void setSessionID(String sessionId);

    public abstract void setPassword(String password);

    public abstract void setLogEnable(Boolean logEnable);

    public abstract void setConnectMode(IvanConnectMode connectMode);

    public abstract void setDNS(String dns);

    public abstract void setAllowedPackages(String allowedPackages);

    public abstract void setDisAllowedPackages(String disallowedPackages);
}
