/*
 * Receives a numeric connection state together with an IvanError that gives its code and message.
 */
package proxy.vpn;

import com.proxy.ivan.IvanError;

public interface StateCallback {

    public abstract void onStateChanged(int state, IvanError error);

}
