/*
 * Drives the registration and login screens against the stub server. regist sets the init switch
 * that decides whether the email code row is shown. rejects checks that a local input check shows
 * a toast without opening a loading dialog. mainWithSession checks that the screen finished,
 * MainActivity was started and a session was stored. Server messages such as a wrong code or a
 * taken email are matched word for word, so they must equal the stub server's texts.
 */
package com.obneria.tomvpn.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AppSettings
import app.account.UserSession
import app.core.ui.LoadingDialog
import com.obneria.tomvpn.AppTest
import com.obneria.tomvpn.R
import com.obneria.tomvpn.bean.InitBean
import com.obneria.tomvpn.ui.account.LoginActivity
import com.obneria.tomvpn.ui.account.RegistEmailActivity
import com.obneria.tomvpn.ui.home.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class AccountTest : AppTest() {
    private val email = "new@example.com"
    private fun Activity.put(id: Int, s: String?) = findViewById<TextView>(id).setText(s)
    private fun Activity.v(id: Int) = findViewById<View>(id)
    private fun regist(switch: String): RegistEmailActivity {
        AppSettings.initBean = InitBean(switch)
        return launch()
    }
    private fun Activity.tapUntil(id: Int, done: () -> Boolean) {
        // Asserting that the view is enabled first catches a button left disabled, which a user
        // could not tap.
        assertTrue(v(id).isEnabled)
        tap(v(id))
        idleUntil(done)
    }
    private fun Activity.rejects(id: Int, msg: Int) {
        tap(v(id))
        assertEquals(getString(msg), toast())
        // No dialog means the check failed locally, before any request opened the loading dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }
    private fun Activity.mainWithSession(e: String) {
        idleUntil { isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(UserSession.isLoggedIn && UserSession.session.isNotEmpty())
        assertEquals(e, UserSession.emailAccount)
    }

    /** Switch on: code sent under the loading dialog, countdown, wrong code refused, right code registers and logs in. */
    @Test
    fun registerWithEmailCode() {
        server.emailVerificationSwitch = "1"
        val a = regist("1")
        assertEquals(View.VISIBLE, a.v(R.id.rl_email_code).visibility)
        a.put(R.id.et_email_email, email)
        val bt = a.findViewById<TextView>(R.id.bt_email_code)
        // The clock is moved here instead of using tap, because tap idles the looper and the
        // dialog has to be checked before the request runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        bt.performClick()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d is LoadingDialog && d.isShowing)
        idleUntil { toast() == a.getString(R.string.regist_send_success) }
        // After success the dialog is closed and the button stays disabled while the countdown
        // runs.
        assertFalse(d.isShowing || bt.isEnabled)
        // The button shows the remaining seconds with an s suffix; for example, 60s gives 60.
        fun secs() = bt.text.removeSuffix("s").toString().toInt()
        val s = secs()
        // The count is 59 or 60, depending on whether a tick already ran while the test idled for
        // the toast.
        assertTrue(s in 59..60)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One idle second lowers the count by exactly one, for example from 60 to 59.
        assertEquals(s - 1, secs())
        a.put(R.id.et_email_password, "secret1")
        a.put(R.id.et_email_code, "abcd")
        a.tapUntil(R.id.tv_email_next) { toast() == "wrong verification code" }
        assertFalse(a.isFinishing || UserSession.isLoggedIn)
        // codeFor returns the code the stub server issued for this email.
        a.put(R.id.et_email_code, server.codeFor(email))
        a.tapUntil(R.id.tv_email_next) { a.isFinishing }
        a.mainWithSession(email)
    }

    /** Switch off: no code row, registration without a code. */
    @Test
    fun registerWithoutCode() {
        val a = regist("0")
        assertEquals(View.GONE, a.v(R.id.rl_email_code).visibility)
        a.put(R.id.et_email_email, email)
        a.put(R.id.et_email_password, "secret1")
        a.tapUntil(R.id.tv_email_next) { a.isFinishing }
        a.mainWithSession(email)
    }

    /** Malformed email or short (trimmed) password: toast, no request; a taken email: the server's message. */
    @Test
    fun registerInputErrors() {
        // The account is registered first so that the final submit runs into a duplicate email.
        loggedIn("taken@example.com")
        val a = regist("1")
        a.put(R.id.et_email_email, "bad@")
        a.rejects(R.id.bt_email_code, R.string.login_enter_correct_email_address)
        a.put(R.id.et_email_code, "1234")
        a.put(R.id.et_email_password, "secret1")
        // A bad email is also caught on submit, even with the code and password filled in.
        a.rejects(R.id.tv_email_next, R.string.login_enter_correct_email_address)
        a.put(R.id.et_email_email, "taken@example.com")
        // The trailing space is trimmed, which leaves five characters; that is too short, while
        // secret1 is accepted.
        a.put(R.id.et_email_password, "12345 ")
        a.rejects(R.id.tv_email_next, R.string.regist_password_check)
        a.put(R.id.et_email_password, "secret1")
        a.tapUntil(R.id.tv_email_next) { toast() == "email already registered" }
        assertFalse(a.isFinishing)
    }

    /** Login: malformed email refused; wrong password clears the prefs and shows the server's message; right one logs in. */
    @Test
    fun login() {
        loggedIn()
        UserSession.isLoggedIn = true
        val l = launch<LoginActivity>()
        l.put(R.id.et_login_email, "user@")
        l.put(R.id.et_login_password, "secret1")
        l.rejects(R.id.tv_login_next, R.string.login_enter_correct_email_address)
        l.put(R.id.et_login_email, "user@example.com")
        l.put(R.id.et_login_password, "wrong12")
        l.tapUntil(R.id.tv_login_next) { toast() == "wrong email or password" }
        // A wrong password logs the user out and closes the loading dialog.
        assertFalse(UserSession.isLoggedIn || ShadowDialog.getLatestDialog().isShowing)
        assertEquals("", UserSession.emailAccount)
        // Takes the pending started intent off the queue, so the later check sees the intent from
        // the successful login.
        nextStarted()
        l.put(R.id.et_login_password, "secret1")
        l.tapUntil(R.id.tv_login_next) { l.isFinishing }
        l.mainWithSession("user@example.com")
    }

    /** A lost session (code 2000 from user info on resume) logs the user out. */
    @Test
    fun lostSessionLogsOut() {
        // An unknown session string makes the server answer with the lost-session code.
        UserSession.session = "bogus"
        UserSession.isLoggedIn = true
        launch<MainActivity>()
        idleUntil { toast() == "please log in again" }
        assertFalse(UserSession.isLoggedIn)
    }
}
