/*
 * Tests the VPN SDK as the app uses it: the VpnProxyManager from IvanVpn, the bound service's
 * proxy and its VpnTunnel, all under Robolectric shadows. record installs a listener that logs
 * every state and error code pair. The assertions read the states as 0 failed, 1 connecting, 2
 * connected, 3 disconnecting and 4 disconnected; a reconnect reports 4 and then 2. Helpers set the
 * prepare result, which stands for VPN consent, and the active network, which NetworkUtils sees
 * through the connectivity broadcast.
 */
package com.obneria.tomvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import app.account.LineManager
import app.account.UserSession
import com.blankj.utilcode.util.Utils
import com.obneria.tomvpn.bean.LineBean
import com.obneria.tomvpn.ui.account.LoginActivity
import com.obneria.tomvpn.ui.home.MainActivity
import com.obneria.tomvpn.ui.line.LineActivity
import com.proxy.ivan.IvanActivity
import com.proxy.ivan.IvanListener
import com.proxy.ivan.IvanVpn
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import proxy.vpn.AppHelper
import proxy.vpn.VpnProxyManager
import proxy.vpn.VpnTunnel
import stub.Host
import stub.ShadowVpnBuilder
import java.time.Duration

class VpnTest : AppTest() {
    /**
     * These are getters, so every access picks up the instance and service of the current test's
     * host.
     */
    private val mgr get() = IvanVpn.getInstance() as VpnProxyManager
    private val proxy get() = Host.service.proxyService
    private val states = mutableListOf<Pair<Int, Int>>()
    private val seen = mutableListOf<String>()
    private val email = "user@example.com"
    private val line = LineBean(ip = "127.0.0.2", countryId = "country-1", srvPort = "tcp:80,ivan2_vpn_udp:4443")

    /**
     * Replaces the SDK listener. When home is given, each event is also forwarded to it so the
     * home screen keeps updating, and the status text is read right after the forward.
     */
    private fun record(home: IvanListener? = null, status: TextView? = null) = mgr.setProxyListener { s, e ->
        states += s to e.code; home?.proxyState(s, e); status?.let { seen += it.text.toString() }
    }
    private fun main(): MainActivity {
        loggedIn(); LineManager.currentLine = line
        // Waits until the session's decrypted cache equals the server's VPN password for the
        // account, so the test goes on only after home has fetched it.
        return launch<MainActivity>().also { idleUntil { UserSession.decryptedCache == server.vpnPasswordOf(email) } }
    }
    private fun started(c: Class<*>) = idleUntil { nextStarted()?.component?.className == c.name }
    private fun idleFor1s() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * A null type clears the active network; any other value sets a connected network of that
     * type. The broadcast is then sent and the looper idled so the registered connectivity
     * receivers run before this returns.
     */
    private fun net(type: Int?) {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })
        app.sendBroadcast(Intent(CONNECTIVITY_ACTION)); shadowOf(Looper.getMainLooper()).idle()
    }
    private fun connect() {
        // A null prepare result means consent is already granted, so startProxy goes ahead without
        // asking.
        ShadowVpnService.setPrepareResult(null)
        mgr.startProxy("127.0.0.2:4443", "u", "p"); idleUntil { states.lastOrNull()?.first == 2 }
    }

    /**
     * Stops any tunnel still running so that it cannot report states into the next test.
     */
    @After fun stop() { mgr.binder?.stop() }

    /** Start-up initialises the SDK bound to IvanService, its consent receiver and the helpers. */
    @Test fun startupInitialisesSdk() {
        assertSame(proxy.vpnController, mgr.binder)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === mgr.permissionReceiver && it.intentFilter.hasAction("com.proxy.sosdk.req_vpn_permission") })
        assertSame(app, AppHelper.getContext()); assertSame(app, Utils.getApp())
    }

    /** The connect button sends a logged-out user to login and a user with no line to the lines. */
    @Test fun connectRoutesToLoginThenToLines() {
        val conn = launch<MainActivity>().findViewById<android.view.View>(R.id.rl_home_connection)
        tap(conn); started(LoginActivity::class.java)
        loggedIn(); tap(conn); started(LineActivity::class.java)
    }

    /** Home: an unusable account shows the server's message and no tunnel; a usable one connects with the line and the decoded password, a second tap disconnects. */
    @Test fun homeConnectsUsableAccountAndDisconnects() {
        val main = main(); ShadowVpnService.setPrepareResult(null)
        val conn = main.findViewById<android.view.View>(R.id.rl_home_connection)
        val status = main.findViewById<TextView>(R.id.tv_home_status)
        // The first tap happens while the server still treats the account as unusable, so only the
        // server's toast appears and no backend is created.
        tap(conn); idleUntil { toast() == "account not usable" }
        assertEquals(main.getString(R.string.home_no_connected), status.text); assertNull(proxy.backend)
        // Listening starts only now, and the status text is collected once per state.
        record(mgr.listener, status); server.markUsable(email)
        tap(conn); idleUntil { seen.size == 2 }
        assertEquals(listOf(R.string.home_connecting, R.string.home_connected).map(main::getString), seen)
        // The username is the email and the password is the server's VPN password, which shows the
        // decoded value reached the config.
        with(proxy.config) { assertEquals(listOf("127.0.0.2:4443", email, server.vpnPasswordOf(email)), listOf(serverAddr, username, password)) }
        tap(conn); idleUntil { seen.size == 4 }
        assertEquals(listOf(R.string.home_disconnecting, R.string.home_no_connected).map(main::getString), seen.drop(2))
    }

    /** Consent needed: enableProxy and IvanActivity ask; refused reports 30001, granted connects. */
    @Test fun consentPromptRefusedReportsErrorGrantedConnects() {
        val main = main(); server.markUsable(email); record(mgr.listener)
        mgr.enableProxy(); started(IvanActivity::class.java)
        // n is the running total of recorded states: a refusal adds one failure (total 1), and a
        // grant adds connecting and connected (total 3).
        for ((result, n) in listOf(Activity.RESULT_CANCELED to 1, Activity.RESULT_OK to 3)) {
            tap(main.findViewById(R.id.rl_home_connection)); started(IvanActivity::class.java)
            val ivan = launch<IvanActivity>()
            // Granting is modelled by making prepare return null before the OK result is
            // delivered.
            if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
            shadowOf(ivan).receiveResult(shadowOf(ivan).nextStartedActivityForResult.intent, result, null)
            idleUntil { states.size == n }
        }
        assertEquals(listOf(0 to 30001, 1 to 0, 2 to 0), states)
    }

    /** SDK calls: setters reach the tunnel (an app not installed is skipped); start checks network and credentials; reconnect and stop close the interface; IP; revoked consent fails. */
    @Test fun sdkCallsCheckStartReconnectAndStop() {
        record(); ShadowVpnService.setPrepareResult(null)
        // The allowed list keeps its raw text, space included; only the installed package reaches
        // the established builder.
        mgr.setDNS("8.8.8.8"); mgr.setAllowedPackages("not.installed, " + app.packageName); mgr.setDisAllowedPackages("x.y")
        // With no active network the start fails with -1. With wifi, an empty username and then an
        // empty password each fail with 30001.
        net(null); mgr.startProxy("127.0.0.2:4443", "u", "p")
        net(ConnectivityManager.TYPE_WIFI); mgr.startProxy("127.0.0.2:4443", "", "p"); mgr.startProxy("127.0.0.2:4443", "u", "")
        idleUntil { states.size == 3 }
        assertEquals(listOf(0 to -1, 0 to 30001, 0 to 30001), states)
        connect()
        with(proxy.config) { assertEquals(listOf("8.8.8.8", "not.installed, " + app.packageName, "x.y"), listOf(dns, allowedPackages, disallowedPackages)) }
        // allowedApplications is read by reflection from the config of the builder that
        // established the interface; not.installed is absent from it.
        assertEquals(listOf(app.packageName), ReflectionHelpers.getField<Any>(ReflectionHelpers.getField(ShadowVpnBuilder.established, "mConfig"), "allowedApplications"))
        assertTrue(mgr.proxyIP.contains("127.0.0.2"))
        // The first descriptor is kept so the test can check after the stop that the interface was
        // really closed.
        val tunnel = proxy.backend as VpnTunnel; val first = tunnel.tunFd
        // idleFor1s lets a delayed restart run. The reconnect reports 4 and then 2, and the stop
        // adds 3 and 4.
        states.clear(); mgr.reconnect(); idleFor1s(); idleUntil { states.lastOrNull()?.first == 2 }
        mgr.stopProxy(); idleUntil { states.size == 4 }
        assertEquals(listOf(4, 2, 3, 4), states.map { it.first })
        assertFalse(first.fileDescriptor.valid()); assertNull(tunnel.tunFd)
        // A non-null prepare result means consent was revoked, so the reconnect ends in failure
        // with -1.
        ShadowVpnService.setPrepareResult(Intent()); mgr.reconnect(); idleFor1s(); idleUntil { states.size == 5 }
        assertEquals(0 to -1, states.last())
    }

    /** A start before the service is bound fails instead of staying at connecting. */
    @Test fun startBeforeBindReportsFailure() {
        // Clearing binder models a start before the service is bound. The start must report
        // connecting and then failure, not stay at connecting.
        record(); ShadowVpnService.setPrepareResult(null); mgr.binder = null
        mgr.startProxy("127.0.0.2:4443", "u", "p"); idleUntil { states.size == 2 }
        assertEquals(listOf(1 to 0, 0 to -1), states)
    }

    /** A destroyed home screen no longer listens to the SDK. */
    @Test fun destroyedHomeStopsListening() {
        // Destroying home must drop its listener; the stop that follows then finds no listener
        // set.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        mgr.stopProxy(); shadowOf(Looper.getMainLooper()).idle()
        assertNull(mgr.listener)
    }

    /** A network type change restarts a running tunnel, but not once it is stopped. */
    @Test fun networkChangeRestartsTunnelOnlyWhileRunning() {
        // Wifi is made active before connecting, so the later switch to mobile is a real type
        // change.
        record(); net(ConnectivityManager.TYPE_WIFI); connect(); states.clear()
        net(ConnectivityManager.TYPE_MOBILE); idleFor1s(); idleUntil { states.size == 2 }
        assertEquals(listOf(4, 2), states.map { it.first })
        // After the stop, a change back to wifi must not start the tunnel again.
        mgr.stopProxy(); net(ConnectivityManager.TYPE_WIFI); idleFor1s()
        // Joining every live TunnelThread makes any late restart report its states before the
        // final check.
        Thread.getAllStackTraces().keys.filterIsInstance<VpnTunnel.TunnelThread>().forEach { it.join() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(4, 2, 3, 4), states.map { it.first })
    }
}
