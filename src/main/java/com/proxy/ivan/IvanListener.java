/*
 * The single callback through which the proxy reports each state change.
 */
package com.proxy.ivan;

public interface IvanListener {

    /**
     * State 0 disconnected (or failed), 1 connecting, 2 connected, 3 disconnecting, 4 stopped.
     */
    void proxyState(int state, IvanError error);
}
