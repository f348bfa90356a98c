/*
 * Plain mutable holder with public fields and no checks. Unset fields stay null and mtu stays 0.
 * The boxed logEnable, vipTime and uid can be null, so reading them as primitives needs a null
 * check.
 */
package proxy.vpn;

import com.proxy.ivan.IvanConnectMode;

/**
 * The settings of one connection: written by VpnProxyManager, read by ProxyService and VpnTunnel
 * (which also stores the IPs from the auth response).
 */
public class ProxyConfig {
    public String serverAddr;
    public String username;
    public String password;
    public String deviceSn;
    public String oem;
    public String dns;
    public String localIp;
    public String serverIp;
    public String deviceType;
    public String imei;
    public String sessionId;
    /** Comma separated package names. */
    public String allowedPackages;
    public String disallowedPackages;
    public IvanConnectMode connectMode;
    public int mtu;
    public Boolean logEnable;
    public Long vipTime;
    public Long uid;
}
