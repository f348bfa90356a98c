/*
 * Each call raises the shared counter under the class lock, so concurrent errors get distinct
 * numbers in the log.
 */
package proxy.vpn;

/**
 * Counts proxy failures (state 0) for the log.
 */
public class Diagnostics {

    private static int errorCount;

    public static synchronized void onProxyError() {
        errorCount++;
        DebugLog.logError("proxy error #" + errorCount);
    }
}
