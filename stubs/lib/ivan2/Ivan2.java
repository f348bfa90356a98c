// Stand-in for the native VPN engine library ivan2 (a gomobile binding, static API). It keeps the
// config, answers authRequest from it (no server is asked) and reports the states that
// startProxy/stopProxy reach through the registered StateListener; no packets are moved.
package ivan2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Ivan2 {
    private static final String TAG = "Ivan2";

    private static Config config;
    private static SocketProtector protector;
    private static StateListener stateListener;
    private static long tunFd = -1;
    private static boolean authorised;
    private static boolean running;
    private static int assigned;

    public static long getVersionCode() {
        return 1;
    }

    public static synchronized void initProxy() {
        running = false;
        authorised = false;
        tunFd = -1;
    }

    public static synchronized void setConfig(Config c) {
        config = c;
        // A new config needs a new auth.
        authorised = false;
    }

    public static synchronized void protectConnections(SocketProtector p) {
        protector = p;
    }

    public static synchronized void setStateListener(StateListener l) {
        stateListener = l;
    }

    /**
     * Code 1 when the server address, username or password is missing; else code 0 with the
     * server's IP (the host part of the address) and a tunnel IP assigned to this client.
     */
    public static synchronized RspMsg authRequest() {
        if (config == null || isEmpty(config.getServerAddr())) {
            return new RspMsg(1, "server address missing", "");
        }
        if (isEmpty(config.getUsername()) || isEmpty(config.getPassword())) {
            return new RspMsg(1, "username or password missing", "");
        }
        String addr = config.getServerAddr();
        int colon = addr.indexOf(':');
        String serverIp = colon < 0 ? addr : addr.substring(0, colon);
        String userIp = "172.27.0." + (2 + assigned++ % 250);
        try {
            String data = new JSONObject().put("server_ip", serverIp).put("user_ip", userIp).toString();
            authorised = true;
            log("auth ok: " + data);
            return new RspMsg(0, "ok", data);
        } catch (JSONException e) {
            return new RspMsg(1, e.getMessage(), "");
        }
    }

    public static synchronized void setTunF(long fd) throws Exception {
        if (fd < 0) {
            throw new Exception("invalid tun fd " + fd);
        }
        tunFd = fd;
    }

    public static synchronized void startProxy() throws Exception {
        if (tunFd < 0) {
            throw new Exception("no tun device set");
        }
        if (!authorised) {
            throw new Exception("not authorised");
        }
        running = true;
        log("connected");
        report(2, 0, "connected");
    }

    /**
     * The tun fd and the auth end with the connection; a new start needs both again.
     */
    public static synchronized void stopProxy() {
        tunFd = -1;
        authorised = false;
        if (running) {
            running = false;
            log("disconnected");
            report(4, 0, "disconnected");
        }
    }

    private static void report(long state, long code, String msg) {
        if (stateListener != null) {
            stateListener.updateConnect(state, code, msg);
        }
    }

    private static void log(String msg) {
        if (config != null && config.getDebug()) {
            Log.d(TAG, msg);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
