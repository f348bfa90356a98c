package com.obneria.tomvpn.ui

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat.START
import androidx.drawerlayout.widget.DrawerLayout
import app.account.UserSession
import app.constant.EventBus
import app.net.ServerUrls
import com.obneria.tomvpn.AppTest
import com.obneria.tomvpn.R
import com.obneria.tomvpn.ui.account.LoginActivity
import com.obneria.tomvpn.ui.home.MainActivity
import com.obneria.tomvpn.ui.web.WebActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {
    private fun TextView.s() = text.toString()
    private inline fun <reified T> started() = nextStarted()!!.also { assertEquals(T::class.java.name, it.component!!.className) }

    /** An offered update shows and opens its link; none offered, no dialog. */
    @Test
    fun updateDialog() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            launch<MainActivity>()
            assertNull(ShadowDialog.getLatestDialog())
            val url = "http://127.0.0.1/app.apk"
            server.setUpdate("2.0", "notes", url)
            launch<MainActivity>()
            val d = ShadowDialog.getLatestDialog()
            val texts = listOf(R.id.tv_update_version, R.id.tv_update_content).map { d.findViewById<TextView>(it).s() }
            assertEquals(listOf(app.getString(R.string.update_version, "2.0"), "notes"), texts)
            tap(d.findViewById(R.id.tv_update_ok))
            nextStarted()!!.run { assertEquals(Intent.ACTION_VIEW to url, action to dataString) }
        } finally {
            RxJavaPlugins.reset()
        }
    }

    /** Resume fetches user info; menu shows the email, login when lost, help. */
    @Test
    fun userInfoAndMenu() {
        val e = "user@example.com"
        loggedIn(e)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val row = c.get().findViewById<TextView>(R.id.tv_menu_account)
        idleUntil { UserSession.decryptedCache.isNotEmpty() }
        assertEquals(server.vpnPasswordOf(e), UserSession.decryptedCache)
        assertEquals(e, row.s())
        server.reset()
        c.pause().resume()
        idleUntil { row.s() == app.getString(R.string.menu_login) }
        tap(row)
        started<LoginActivity>()
        tap(c.get().findViewById(R.id.tv_menu_problem))
        assertEquals(ServerUrls.problemUrl, started<WebActivity>().getStringExtra("url"))
    }

    /** Menu toggles the drawer; a quick double tap toggles once. */
    @Test
    fun menuTogglesDrawer() {
        val a = launch<MainActivity>()
        val d = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = a.findViewById<View>(R.id.rl_home_meun)
        var n = 0
        EventBus.getInstance().with<Int>("1").observe(a) { n++ }
        tap(menu)
        idleUntil { d.computeScroll(); d.isDrawerOpen(START) }
        tap(menu)
        menu.performClick()
        idleUntil { d.computeScroll(); !d.isDrawerOpen(START) }
        assertEquals(2, n)
    }

    /** Back shows the exit tip (held key: no more); again within 2 s exits. */
    @Test
    fun backTwiceExits() {
        val a = launch<MainActivity>()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        val old = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException()
            override fun checkPermission(perm: java.security.Permission) {}
        })
        try {
            a.dispatchKeyEvent(back)
            a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(back, 0, 1))
            assertEquals(a.getString(R.string.tips_exit_out), toast())
            assertFalse(a.isFinishing)
            assertThrows(SecurityException::class.java) { a.dispatchKeyEvent(back) }
            assertTrue(a.isFinishing)
        } finally {
            System.setSecurityManager(old)
        }
    }
}
