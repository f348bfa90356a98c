/*
 * Holds the state behind the proxy service and exposes it through LocalBinder. A caller registers
 * a StateCallback, then calls start with a ProxyConfig. start copies the credentials into the
 * native ivan2 Config, creates a VpnTunnel for the normal VPN mode, and subscribes to network
 * changes. The binder and the network listener share the config, backend and listener fields, so a
 * later restart acts on whichever backend start created. registerCallbacks connects the native
 * library to the Android service. It protects native socket descriptors through the service and
 * forwards native state updates to the registered listener.
 */
package proxy.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.proxy.ivan.IvanConnectMode;
import com.proxy.ivan.IvanError;
import com.proxy.ivan.IvanService;
import com.proxy.ivan.core.NetworkUtils;

import ivan2.Config;
import ivan2.Ivan2;
import ivan2.SocketProtector;
import ivan2.StateListener;

public class ProxyService {
    public static final String TAG = "ProxyService";
    public ProxyConfig config;
    public ProxyBackend backend;

    /**
     * Set through LocalBinder.registerListener. start passes this value to the backend at that
     * moment, so a listener registered later never reaches an existing backend.
     */
    public StateCallback listener;

    public IvanService service;

    public ProxyService(IvanService service) {
        this.service = service;
    }

    public class LocalBinder extends Binder {

        public void restart() {
            if (backend != null) {
                backend.restart();
            }
        }

        public void registerListener(StateCallback lis) {
            listener = lis;
        }

        /**
         * If building or setting the native Config throws, the error is reported and the method
         * returns before a backend is created or the network listener is added.
         */
        public void start(final ProxyConfig cfg) {
            // 启动一条线程
            config = cfg;

            try {
                Config c = new Config();
                c.setServerAddr(config.serverAddr);
                c.setUsername(config.username);
                c.setPassword(config.password);
                c.setDeviceSystem("android");
                c.setDeviceSn(config.deviceSn);
                c.setOem(config.oem);
                c.setDebug(true);
                ivan2.Ivan2.setConfig(c);
            } catch (Exception ex) {
                notifyError(0, -1, ex.getMessage());
                return;
            }


            // Only VPN_NORMAL_MODE gets a backend. Any other mode reports an error, but the
            // network listener below is still added.
            if (config.connectMode == IvanConnectMode.VPN_NORMAL_MODE) {
                backend = new VpnTunnel();
                backend.attach(config, service, listener);
                backend.start2();
            } else {
                notifyError(0, -1, "不支持");
            }
            NetworkUtils.addListener(networkListener);
        }

        /**
         * The network listener is removed only when a backend exists, so stop before any start
         * changes nothing.
         */
        public void stop() {
            if (backend != null) {
                backend.stop();
                NetworkUtils.removeListener(networkListener);
            }
        }
    }

    public LocalBinder vpnController = new LocalBinder();


    public NetworkUtils.NetworkChangeListener networkListener = new NetworkUtils.NetworkChangeListener() {
        @Override
        public void onNetworkDisconnected() {

        }

        @Override
        public void onNetworkChanged(NetworkUtils.NetworkType networkType) {
            DebugLog.logError(networkType.toString());
            // Any network type other than NETWORK_NO triggers a restart, so both regaining
            // connectivity and switching networks rebuild the tunnel.
            if (networkType != NetworkUtils.NetworkType.NETWORK_NO) {
                // 当前的网络连接可用了
                if (backend != null) {
                    backend.restart();
                }
            }
        }
    };


    public IBinder onBind(Intent intent) {
        return vpnController;
    }

    /**
     * Both hooks read the service and listener fields when they fire, not when they are
     * registered.
     */
    public void registerCallbacks() {
        Ivan2.protectConnections(new SocketProtector() {
            @Override
            public void protectSocks(long fd) {
                // VpnService.protect keeps this socket's traffic out of the VPN, so the proxy's
                // own connection does not loop back through the tunnel. The native long descriptor
                // is narrowed to int.
                boolean success = service.protect((int) fd);
                if (success) {
                    Log.e("VpnService", "protect " + fd);
                } else {
                    Log.e("VpnService", "protect fail");
                }
            }
        });


        ivan2.Ivan2.setStateListener(new StateListener() {
            @Override
            public void updateConnect(long state, long code, String msg) {
                if (listener != null) {
                    // The native state and code arrive as long values and are narrowed to int
                    // before reaching the callback.
                    listener.onStateChanged((int) state, new IvanError((int) code, msg));
                }
            }
        });
    }

    public void onDestroy() {
        Log.e(TAG, "onDestroy");
    }

    /**
     * Returns START_REDELIVER_INTENT to whatever Service delegates here, so Android may restart
     * that service and redeliver its last intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_REDELIVER_INTENT;
    }

    public void onRevoke() {
        Log.e(TAG, "onRevoke");
    }

    /**
     * Errors from this class use the caller's state and code. start passes 0 and -1.
     */
    private void notifyError(int state, int code, String msg) {
        if (listener != null) {
            listener.onStateChanged(state, new IvanError(code, msg));
        }
    }
}
