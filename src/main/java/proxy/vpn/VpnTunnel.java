/*
 * Runs one VPN tunnel for the proxy service. Each start2 or restart launches a TunnelThread that
 * authenticates through the native Ivan2 library and stores the returned addresses in the shared
 * config. The thread then builds and establishes the TUN interface, passes its descriptor to the
 * native side, and starts the proxy. Any failure reports state 0 through the callback and ends the
 * thread, closing the interface once it exists. stop halts the native proxy and closes the
 * interface; restart does the same and starts a new thread a second later.
 */
package proxy.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.proxy.ivan.IvanError;
import com.proxy.ivan.IvanService;

import ivan2.Ivan2;
import ivan2.RspMsg;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnTunnel implements ProxyBackend {

    public ProxyConfig config;
    /**
     * Held weakly so the tunnel does not keep the service alive. If it has been collected,
     * configureBuilder throws inside TunnelThread's try, and that is reported as an interface
     * creation failure.
     */
    public WeakReference<IvanService> service;

    public StateCallback callback;

    /**
     * Owned here: closeTun is the only place that closes it, and it always resets the field to
     * null.
     */
    public ParcelFileDescriptor tunFd;

    @Override
    public void attach(ProxyConfig config, IvanService service, StateCallback callback) {
        this.service = new WeakReference<>(service);
        this.callback = callback;
        this.config = config;
    }

    public void notifyState(int state, IvanError error) {
        if (callback != null) {
            callback.onStateChanged(state, error);
        }
    }

    @Override
    public void restart() {
        stop();
        // The Handler binds to the calling thread's Looper, so restart needs a Looper thread, such
        // as the main thread. The new thread starts 1000 ms after the stop.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new TunnelThread().start();
            }
        }, 1000);
    }

    @Override
    public void stop() {
        // A failing native stop is only logged; the interface is still closed.
        try {
            Ivan2.stopProxy();
        } catch (Exception ex) {
            DebugLog.logError(ex.getMessage());
        }
        closeTun();
    }

    private void closeTun() {
        try {
            if (tunFd != null) {
                tunFd.close();
            }
        } catch (IOException e) {
            DebugLog.logError(e.getMessage());
        }
        // Reset even when close throws, so a second stop or closeTun does nothing.
        tunFd = null;
    }

    public class TunnelThread extends Thread {
        @Override
        public void run() {
            RspMsg rspMsg = Ivan2.authRequest();
            Log.e("IvanTunPlugin", "1" + rspMsg.toString());
            // Any non-zero code ends the attempt and passes the server's own code and message to
            // the callback.
            if (rspMsg.getCode() != 0) {
                notifyState(0, new IvanError((int) rspMsg.getCode(), rspMsg.getMsg()));
                return;
            }
            Log.e("IvanTunPlugin", "2" + rspMsg.getData());
            try {
                // optString gives "" for a missing key. addAddress then rejects "" and that
                // failure is reported below. Malformed JSON leaves both addresses as they were.
                JSONObject object = new JSONObject(rspMsg.getData());
                config.localIp = object.optString("user_ip");
                config.serverIp = object.optString("server_ip");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                VpnService.Builder builder = configureBuilder();
                tunFd = builder.establish();
            } catch (Exception e) {
                notifyState(0, new IvanError(-1, "网卡创建失败"));
                return;
            }

            try {
                Ivan2.setTunF(tunFd.getFd());
            } catch (Exception e) {
                // establish gives no descriptor without the user's consent.
                DebugLog.logError(e.getMessage());
                closeTun();
                notifyState(0, new IvanError(-1, "网卡创建失败"));
                return;
            }


            try {
                Log.e("IvanTunPlugin", "开始连接");
                // On success nothing is reported from here; any later state must come from the
                // native state listener.
                Ivan2.startProxy();
                Log.e("IvanTunPlugin", "连接成功");
            } catch (Exception ex) {
                DebugLog.logError(ex.getMessage());
                closeTun();
                notifyState(0, new IvanError(-1, "连接服务器失败"));
            }
        }
    }

    @Override
    public void start2() {
        new TunnelThread().start();
    }


    private VpnService.Builder configureBuilder() {
        VpnService.Builder b = service.get().createBuilder();
        Log.w("tunLocalIP", config.localIp);
        Log.w("tunMtu", config.mtu + "");
        b.setMtu(config.mtu);
        b.addAddress(config.localIp, 16);
        b.addRoute("0.0.0.0", 0);

        // The lists are comma separated package names; an app that is not installed is skipped.
        // Android throws if a builder gets both allowed and disallowed apps; the second catch
        // takes that.
        if (!"".equals(config.allowedPackages) && config.allowedPackages != null) {
            // Below Lollipop, both package lists are ignored and every app uses the tunnel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] packages = config.allowedPackages.split(",");
                List<String> keepApps = Arrays.asList(packages);
                for (String keepApp : keepApps) {
                    try {
                        b.addAllowedApplication(keepApp.trim());
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("IvanTunPlugin", e.getMessage());
                    }
                }
            }
        }

        if (!"".equals(config.disallowedPackages) && config.disallowedPackages != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] packages = config.disallowedPackages.split(",");
                List<String> keepApps = Arrays.asList(packages);
                for (String keepApp : keepApps) {
                    try {
                        // This removes every space, whereas the allowed list is only trimmed. For
                        // example, " com.a , com.b" yields "com.a" and "com.b" either way.
                        b.addDisallowedApplication(keepApp.replaceAll(" ", ""));
                    } catch (Exception e) {
                        Log.e("IvanTunPlugin", e.getMessage());
                    }
                }
            }
        }
        b.addDnsServer(config.dns);
        // The session name comes from AppHelper and labels this VPN in the system UI.
        b.setSession(AppHelper.getSessionName());
        return b;
    }
}
