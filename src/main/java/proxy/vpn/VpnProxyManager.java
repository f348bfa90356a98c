/*
 * Implements the IvanVpn API on top of the bound proxy service. init must run first: it stores the
 * context, initialises the native proxy, and binds IvanService. It also creates the ProxyConfig
 * that every setter and startProxy dereference; before init, config is null and those calls throw.
 * startProxy stores the credentials and asks VpnService.prepare whether user consent is needed. If
 * it is, IvanActivity is launched, and the permission broadcast later calls connect. Otherwise
 * connect runs at once. connect validates the credentials and hands the config to the binder.
 * Every state report is posted to the IvanListener on the main thread.
 */
package proxy.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.proxy.ivan.IvanActivity;
import com.proxy.ivan.IvanConnectMode;
import com.proxy.ivan.IvanError;
import com.proxy.ivan.IvanListener;
import com.proxy.ivan.IvanService;
import com.proxy.ivan.IvanVpn;
import com.proxy.ivan.core.NetworkUtils;

public class VpnProxyManager extends IvanVpn {

    public ProxyConfig config;

    public IvanListener listener;

    /**
     * Bound to the main Looper, so the listener always runs on the UI thread, even when states
     * come from native or worker threads.
     */
    public Handler handler = new Handler(Looper.getMainLooper());


    public ProxyService.LocalBinder binder;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder stays null until binding completes; until then connect reports a failure,
            // and stopProxy and reconnect skip the service.
            binder = (ProxyService.LocalBinder) iBinder;
            // Registered as soon as binding completes, which is before any binder.start. The
            // backend therefore always receives this forwarding callback.
            binder.registerListener(new StateCallback() {
                @Override
                public void onStateChanged(int state, IvanError error) {
                    notifyState(state, error);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    public BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                // Only a granted prompt leads to connect.
                if (intent.getAction().equals("com.proxy.sosdk.req_vpn_permission")) {
                    // A missing extra reads as 0, which is not RESULT_OK (-1), so it counts as a
                    // refusal and is reported with code 30001.
                    int resultCode = intent.getIntExtra("result_code", 0);
                    if (resultCode == Activity.RESULT_OK) {
                        //开始连接
                        connect();
                    } else {
                        notifyState(0, new IvanError(30001, "vpn功能未开启"));
                    }
                }
            }
        }
    };

    public VpnProxyManager() {
        // Logs the native library's version code as soon as the manager is constructed.
        DebugLog.logError("versionCode: " + ivan2.Ivan2.getVersionCode());
    }

    /**
     * Only launches the consent activity when consent is still needed. It never connects by
     * itself.
     */
    @Override
    public void enableProxy() {
        Activity ctx = AppHelper.getCurrentActivity();
        Intent intent = VpnService.prepare(ctx);
        if (intent != null) {
            IvanActivity.start(ctx);
        }
    }

    /**
     * The listener is checked before posting, so with no listener even the Diagnostics call for
     * state 0 is skipped.
     */
    private void notifyState(int state, IvanError error) {
        if (listener != null) {
            if (state == 0) {
                Diagnostics.onProxyError();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener may have been removed since the post.
                    if (listener != null) {
                        listener.proxyState(state, error);
                    }
                }
            });
        }
    }

    /**
     * Checks the address, then the username, then the password, and reports only the first empty
     * or null one. For example, a null username with an empty password yields just the username
     * message, with code 30001.
     */
    private boolean validateCredentials() {
        if (config.serverAddr == null || config.serverAddr.equals("")) {
            notifyState(0, new IvanError(30001, "代理地址不能为空"));
            return false;
        }
        if (config.username == null || config.username.equals("")) {
            notifyState(0, new IvanError(30001, "用户名不能为空"));
            return false;
        }
        if (config.password == null || config.password.equals("")) {
            notifyState(0, new IvanError(30001, "密码不能为空"));
            return false;
        }
        return true;
    }


    /**
     * A failure in initProxy is only logged; binding, config setup and receiver registration still
     * go ahead.
     */
    private void initVpn() {
        DebugLog.logError("VersionCode: " + getVersionCode());
        try {
            ivan2.Ivan2.initProxy();
        } catch (Exception ex) {
            DebugLog.logError(ex.getMessage());
        }

        Intent intent = new Intent(AppHelper.getContext(), IvanService.class);
        // Binding is asynchronous, so the binder is still null right after init.
        AppHelper.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Creates a fresh ProxyConfig, so calling init again discards every value set through the
        // setters.
        initConfig();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.proxy.sosdk.req_vpn_permission");
        AppHelper.getContext().registerReceiver(permissionReceiver, intentFilter);
    }

    /**
     * Defaults used by VpnTunnel: the DNS server, the local address (used with prefix 16), and an
     * MTU of 1390.
     */
    private void initConfig() {
        config = new ProxyConfig();
        config.connectMode = IvanConnectMode.VPN_NORMAL_MODE;
        config.dns = "114.114.114.114";
        config.localIp = "172.27.0.2";
        config.mtu = 1390;
    }

    /**
     * Returns silently before init has stored a context. After validation, state 1 is sent first,
     * so when the binder is still null the listener gets state 1 and then state 0.
     */
    private void connect() {
        if (AppHelper.getContext() == null) {
            return;
        }

        if (!validateCredentials()) {
            return;
        }

        notifyState(1, new IvanError());

        if (binder != null) {
            binder.start(config);
        } else {
            notifyState(0, new IvanError(-1, "服务未连接"));
        }
    }

    /**
     * 请求连接
     *
     * @param host 服务器地址
     * @param user 用户名
     * @param pass 密码
     */
    @Override
    public void startProxy(String host, String user, String pass) {
        // The connectivity check runs before the credentials are stored, so an offline call leaves
        // config unchanged.
        if (!NetworkUtils.isNetworkConnected()) {
            notifyState(0, new IvanError(-1, "网络未连接"));
            return;
        }
        config.serverAddr = host;
        config.username = user;
        config.password = pass;
        // The one-argument overload sets serverAddr again and then checks for VPN consent.
        startProxy(host);
    }

    @Override
    public void setProxyListener(IvanListener listener) {
        this.listener = listener;
    }

    /**
     * When consent is needed, this call only launches IvanActivity. The connection starts later
     * from permissionReceiver and uses config as it stands at that moment.
     */
    @Override
    public void startProxy(String host) {
        config.serverAddr = host;
        Activity ctx = AppHelper.getCurrentActivity();
        Intent intent = VpnService.prepare(ctx);
        if (intent != null) {
            IvanActivity.start(ctx);
        } else {
            connect();
        }
    }

    @Override
    public void stopProxy() {
        if (AppHelper.getContext() == null) {
            return;
        }

        // State 3 is posted before the service is stopped, even when the binder is null.
        notifyState(3, new IvanError());
        if (binder != null) {
            binder.stop();
        }
    }

    /**
     * 重新获取token,并重新连接
     */
    @Override
    public void reconnect() {
        if (AppHelper.getContext() == null) {
            return;
        }
        // The binder restarts the backend. For VpnTunnel this stops the proxy and, one second
        // later, runs a new auth request and rebuilds the tunnel.
        if (binder != null) {
            binder.restart();
        }
    }

    @Override
    public String getProxyIP() {
        // Both values are overwritten from the auth response each time a tunnel thread parses it.
        // Before that, localIp holds the initConfig default.
        return "代理IP:" + config.serverIp + "\n本地IP:" + config.localIp;
    }

    @Override
    public void init(Context context) {
        AppHelper.init(context);
        NetworkUtils.init(context);
        initVpn();
    }

    @Override
    public void setUsername(String username) {
        config.username = username;
    }

    @Override
    public void setDeviceType(String deviceType) {
        config.deviceType = deviceType;
    }

    @Override
    public void setImei(String imei) {
        config.imei = imei;
    }

    @Override
    public void setOem(String oem) {
        config.oem = oem;
    }

    @Override
    public void setDeviceSn(String deviceSn) {
        config.deviceSn = deviceSn;
    }

    @Override
    public void setVipTime(Long vipTime) {
        config.vipTime = vipTime;
    }

    @Override
    public void setUid(Long uid) {
        config.uid = uid;
    }

    @Override
    public void setSessionID(String sessionId) {
        config.sessionId = sessionId;
    }

    @Override
    public void setPassword(String password) {
        config.password = password;
    }

    /**
     * DebugLog.setEnabled takes a primitive boolean, so a null argument throws
     * NullPointerException when it is unboxed.
     */
    @Override
    public void setLogEnable(Boolean logEnable) {
        this.config.logEnable = logEnable;
        DebugLog.setEnabled(logEnable);
    }

    @Override
    public void setConnectMode(IvanConnectMode connectMode) {
        config.connectMode = connectMode;
    }

    @Override
    public void setDNS(String dns) {
        config.dns = dns;
    }

    @Override
    public void setAllowedPackages(String allowedPackages) {
        // A comma-separated list of package names. configureBuilder trims each entry before it
        // uses them.
        config.allowedPackages = allowedPackages;
    }

    @Override
    public void setDisAllowedPackages(String disallowedPackages) {
        config.disallowedPackages = disallowedPackages;
    }
}
