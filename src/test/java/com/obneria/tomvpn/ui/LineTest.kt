/*
 * Tests the line list, its signal icons and how line fetching reports back, against the stub
 * server and, for failures, a local HTTP server. rows walks the view tree for tv_line_name views
 * and takes their parents as the rows. icons maps each row's image to the drawable resource it was
 * created from. allPinged expects each of the stub server's four lines to have a positive ping.
 */
package com.obneria.tomvpn.ui

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import app.account.AppSettings
import app.account.LineManager
import app.constant.EventBus
import com.obneria.tomvpn.AppTest
import com.obneria.tomvpn.R
import com.obneria.tomvpn.R.drawable as D
import com.obneria.tomvpn.bean.LineBean
import com.obneria.tomvpn.bean.LineCountryBean
import com.obneria.tomvpn.ui.home.MainActivity
import com.obneria.tomvpn.ui.line.LineActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.Host
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

class LineTest : AppTest() {
    /**
     * The walk is depth-first, so rows come in screen order; only tv_line_name views count, and
     * each one's parent is its row.
     */
    private fun rows(v: View): List<View> = if (v.id == R.id.tv_line_name) listOf(v.parent as View)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { rows(g.getChildAt(it)) } } ?: listOf()
    private fun icons(id: Int, a: LineActivity = launch()) = rows(a.window.decorView).map { shadowOf(it.findViewById<ImageView>(id).drawable).createdFromResId }
    private fun allPinged() = LineManager.lines.flatMap { it.line }.count { it.ping > 0 } == 4
    private fun MainActivity.line() = findViewById<TextView>(R.id.tv_home_line_name).text.toString()

    /** Home opens the lines; the tapped one shows on home and after a restart. */
    @Test
    fun chooseLine() {
        LineManager.fetchLines()
        idleUntil { allPinged() }
        val main = launch<MainActivity>()
        tap(main.findViewById(R.id.rl_home_line))
        val list = launch<LineActivity>(nextStarted()!!.also { assertEquals(LineActivity::class.java.name, it.component!!.className) })
        // Countries and their lines appear in order: country-1 has two lines and the other
        // countries one each, four lines in all.
        assertTrue(Host.screen(list).endsWith("country-1\ncountry-1-1\ncountry-1-2\ncountry-2\ncountry-2-1\ncountry-3\ncountry-3-1"))
        assertEquals(List(4) { D.ic_line_unselected }, icons(R.id.iv_line_select, list))
        assertEquals(List(4) { D.icon_line_signal_strong_four }, icons(R.id.iv_line_strong, list))
        // Row 1 is country-1's second line, whose IP is 127.0.0.3.
        tap(rows(list.window.decorView)[1])
        assertEquals("127.0.0.3", LineManager.currentLine!!.ip)
        assertTrue(list.isFinishing)
        // Home shows the country name of the chosen line.
        assertEquals("country-1", main.line())
        idleUntil { main.findViewById<ImageView>(R.id.iv_home_connect_img).drawable != null }
        // A new MainActivity reads the stored choice, so the line survives a restart.
        assertEquals("country-1", launch<MainActivity>().line())
        assertEquals(listOf(D.ic_line_unselected, D.ic_line_selected, D.ic_line_unselected, D.ic_line_unselected), icons(R.id.iv_line_select))
    }

    /** Under 60 shows one bar, 80-89 three. */
    @Test
    fun signalBars() {
        // A ping of 59 gives one bar and a ping of 85 gives three bars.
        LineManager.lines = listOf(LineCountryBean(listOf(59L, 85).map { LineBean(ping = it) }))
        assertEquals(listOf(D.icon_line_signal_strong_one, D.icon_line_signal_strong_three), icons(R.id.iv_line_strong))
    }

    /** Ping-done comes once, after all results. */
    @Test
    fun pingDoneOnceAfterLastLine() {
        val fired = mutableListOf<Boolean>()
        var atPost = false
        // The delegate runs disk work at once. On every post to the main thread it records whether
        // all lines were pinged, and the observer stores that flag.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(r: Runnable) = r.run()
            // The flag is read before posting, so it shows the state when the event was sent, not
            // when it ran.
            override fun postToMainThread(r: Runnable) { val s = allPinged(); Handler(Looper.getMainLooper()).post { atPost = s; r.run() } }
            override fun isMainThread() = Looper.getMainLooper().isCurrentThread
        })
        try {
            // Observes event "5", with MainActivity as the lifecycle owner.
            EventBus.getInstance().with<Int>("5").observe(launch<MainActivity>()) { fired.add(atPost) }
            LineManager.fetchLines()
            idleUntil { fired.isNotEmpty() && allPinged() }
        } finally {
            // Resetting the delegate keeps the custom executor out of later tests.
            ArchTaskExecutor.getInstance().setDelegate(null)
        }
        // Exactly one event is expected, and its flag is true: it was sent once, after the last
        // ping.
        assertEquals(listOf(true), fired)
    }

    /** A failed line request is tried again after a pause, not at once. */
    @Test
    fun failedLinesRetriedAfterPause() {
        val tries = AtomicInteger()
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request counts as a try and gets a 500 with no body.
        failing.createContext("/") { tries.incrementAndGet(); it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            AppSettings.config = "http://127.0.0.1:${failing.address.port}/"
            LineManager.fetchLines()
            idleUntil { tries.get() == 1 }
            // Half a second of real time passes without a second request, which shows the retry is
            // not immediate.
            val end = System.currentTimeMillis() + 500
            idleUntil { System.currentTimeMillis() > end }
            assertEquals(1, tries.get())
            // Idling the looper for five seconds lets the delayed retry run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            idleUntil { tries.get() == 2 }
        } finally {
            failing.stop(0)
        }
    }
}
