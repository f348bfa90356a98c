/*
 * Connection modes for setConnectMode; only the normal VPN mode exists.
 */
package com.proxy.ivan;

public enum IvanConnectMode {
    VPN_NORMAL_MODE
}
