/*
 * Global switch for error logging: logError writes under one fixed tag only while the static
 * enabled flag is true.
 */
package proxy.vpn;

import android.util.Log;

public final class DebugLog {
    public static boolean enabled= true;

    /**
     * Changes the flag for every caller in the process, because the flag is static.
     */
    public static void setEnabled(boolean e){
        enabled=e;
    }

    public static void logError(String err){
        if(enabled){
            Log.e("IVAN_LOG", err);
        }
    }
}
