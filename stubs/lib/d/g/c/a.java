// Stand-in for an unidentified (obfuscated) statistics library that the app starts at launch:
// a(deviceId, version) registers the device and app version, b() starts it. It only keeps and
// logs them; nothing is sent.
package d.g.c;

import android.util.Log;

public class a {
    private static String deviceId;
    private static String version;
    private static boolean started;

    public static void a(String deviceId, String version) {
        a.deviceId = deviceId;
        a.version = version;
    }

    public static void b() {
        started = true;
        Log.d("stats", "started: device " + deviceId + ", version " + version);
    }
}
