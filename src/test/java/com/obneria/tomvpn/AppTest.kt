/*
 * Base class for the Robolectric tests. Before each test it resets the stub server, clears the
 * stored session, settings and line prefs, starts the host app and points the settings at the
 * server. Subclasses drive screens with launch, tap and idleUntil, and read the results through
 * nextStarted and toast. loggedIn creates a real account on the stub server, so later requests
 * carry a session that the server accepts.
 */
package com.obneria.tomvpn

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AppSettings
import app.account.LineManager
import app.account.UserSession
import app.net.ApiServices
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import stub.ApiServer
import stub.Host
import java.time.Duration

/** Runs each test in the host with a new app state and the stub API server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    val server: ApiServer = ApiServer.get()

    @Before
    fun startHost() {
        server.reset()
        listOf(UserSession, AppSettings, LineManager).forEach { it.clearPrefs() }
        LineManager.lines = emptyList()
        Host.start(app)
        AppSettings.config = server.baseUrl()
    }

    fun idleUntil(done: () -> Boolean) = Host.idleUntil(done)

    inline fun <reified T : Activity> launch(intent: Intent = Intent(app, T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    /** A tap as a user makes it: after the tap guard's interval. */
    fun tap(view: View) {
        // Moving the clock one second before each tap keeps repeated taps from being swallowed by
        // a click guard. The looper is idled afterwards so work posted by the click runs before
        // the test checks anything.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The text of the latest toast (blankj draws it in its own view). */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Registers an account on the server and stores its login as the app does. */
    fun loggedIn(email: String = "user@example.com", password: String = "secret1") {
        ApiServices.accountService.register(email, "", password).blockingFirst()
        UserSession.emailAccount = email
        // blockingFirst waits for the login reply, and the !! fails the test if the reply carries
        // no data.
        UserSession.session = ApiServices.accountService.login(email, password).blockingFirst().data!!.session
        UserSession.isLoggedIn = true
    }
}
