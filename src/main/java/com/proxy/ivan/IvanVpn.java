package com.proxy.ivan;

import android.content.Context;

import proxy.vpn.VpnProxyManager;

/**
 * The SDK's entry point; the one instance is a {@link VpnProxyManager}.
 */
public abstract class IvanVpn {

    private static IvanVpn instance;

    public static synchronized IvanVpn getInstance() {
        if (instance == null) {
            instance = new VpnProxyManager();
        }
        return instance;
    }

    public long getVersionCode() {
        return ivan2.Ivan2.getVersionCode();
    }

    public abstract void enableProxy();

    public abstract void startProxy(String host, String user, String pass);

    public abstract void startProxy(String host);

    public abstract void setProxyListener(IvanListener listener);

    public abstract void stopProxy();

    public abstract void reconnect();

    public abstract String getProxyIP();

    public abstract void init(Context context);

    public abstract void setUsername(String s);

    public abstract void setDeviceType(String s);

    public abstract void setImei(String s);

    public abstract void setOem(String s);

    public abstract void setDeviceSn(String s);

    public abstract void setVipTime(Long aLong);

    public abstract void setUid(Long aLong);

    public abstract void setSessionID(String s);

    public abstract void setPassword(String s);

    public abstract void setLogEnable(Boolean aBoolean);

    public abstract void setConnectMode(IvanConnectMode ivanConnectMode);

    public abstract void setDNS(String s);

    public abstract void setAllowedPackages(String s);

    public abstract void setDisAllowedPackages(String s);
}
