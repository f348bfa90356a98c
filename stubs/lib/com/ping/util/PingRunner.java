// Stand-in for the native ping library's runner: really tries to reach each ip (InetAddress)
// off the main thread and reports a 0-100 quality per ip through ping.Result.
package com.ping.util;

import java.net.InetAddress;

import ping.Result;

public class PingRunner {
    private static final int TIMEOUT_MS = 1000;

    /**
     * Pings every ip of the comma separated list on its own background thread; each ip gets
     * exactly one result (0 when it can't be reached).
     */
    public static void ping(String ipsCsv, final Result result) {
        for (String s : ipsCsv.split(",")) {
            final String ip = s.trim();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    result.onResult(ip, quality(ip));
                }
            }, "ping-" + ip);
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * 100 minus a point per 10 ms of round trip, 0 when unreachable.
     */
    private static long quality(String ip) {
        if (ip.isEmpty()) {
            return 0;
        }
        try {
            long start = System.nanoTime();
            if (!InetAddress.getByName(ip).isReachable(TIMEOUT_MS)) {
                return 0;
            }
            long elapsedMs = (System.nanoTime() - start) / 1_000_000;
            return Math.max(0, 100 - elapsedMs / 10);
        } catch (Exception e) {
            return 0;
        }
    }
}
