/*
 * Tests the launcher's start-up: fetching the config and init data from the stub server, routing
 * to the privacy or main screen according to the stored consent, and the dialogs shown for init
 * errors. The error code set on the stub server chooses the path: 500 shows a retry alert and 1000
 * shows the agreement dialog. The privacy test follows the policy link into WebActivity and then
 * agrees.
 */
package com.obneria.tomvpn.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.TextView
import app.account.AppSettings
import app.account.LineManager
import app.lib.core.ui.dialog.AgreementDialog
import com.obneria.tomvpn.AppTest
import com.obneria.tomvpn.R
import com.obneria.tomvpn.ui.home.MainActivity
import com.obneria.tomvpn.ui.start.LauncherActivity
import com.obneria.tomvpn.ui.start.PrivacyActivity
import com.obneria.tomvpn.ui.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class LaunchTest : AppTest() {

    @Test
    fun firstStartRoutesToPrivacyWithConfigInitAndPingedLines() {
        server.emailVerificationSwitch = "1"
        // An empty config makes the launcher fetch it, and the test expects the result to equal
        // the stub server's base URL.
        AppSettings.config = ""
        val launcher = launch<LauncherActivity>()
        idleUntil { launcher.isFinishing }
        assertEquals(server.baseUrl(), AppSettings.config)
        assertEquals("1", AppSettings.initBean.emailVerificationSwitch)
        assertEquals(PrivacyActivity::class.java.name, nextStarted()!!.component!!.className)
        // Lines are fetched and pinged after start-up. The test waits for three countries in which
        // every line has a ping of at least 90.
        idleUntil { LineManager.lines.size == 3 && LineManager.lines.all { c -> c.line.all { it.ping >= 90 } } }
    }

    @Test
    fun agreedStartRoutesToMain() {
        AppSettings.agreePrivacy = true
        val launcher = launch<LauncherActivity>()
        idleUntil { launcher.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun initErrorShowsRetryDialogAndRetryRoutes() {
        server.setInitError(500, "server busy")
        val launcher = launch<LauncherActivity>()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("server busy", shadowOf(dialog).message)
        // The error is cleared before the retry, so the second init succeeds and the launcher
        // finishes.
        server.setInitError(0, null)
        // In this alert the negative button is the retry.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { launcher.isFinishing }
        assertEquals(PrivacyActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun agreementCodeShowsAgreementDialogWhoseAgreeStoresConsent() {
        server.setInitError(1000, "agreement changed")
        launch<LauncherActivity>()
        idleUntil { ShadowDialog.getLatestDialog() is AgreementDialog }
        val dialog = ShadowDialog.getLatestDialog()
        // Agreeing must store the consent and close the dialog.
        tap(dialog.findViewById(R.id.tv_agreement_agree))
        assertTrue(AppSettings.agreePrivacy)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun privacyAgreeOpensMainAndLinksOpenPages() {
        val privacy = launch<PrivacyActivity>()
        val text = privacy.findViewById<TextView>(R.id.tv_privacy_content)
        val spans = (text.text as android.text.Spanned).getSpans(0, text.text.length, android.text.style.ClickableSpan::class.java)
        // The second clickable span opens the privacy page, whose URL is the base URL followed by
        // view/privacypolicy.
        spans[1].onClick(text)
        val page = nextStarted()!!
        assertEquals(server.baseUrl() + "view/privacypolicy", page.getStringExtra("url"))
        val web = launch<WebActivity>(page)
        assertEquals(privacy.getString(R.string.agreement_privacy), web.findViewById<TextView>(R.id.tv_title).text)
        // The fragment's view is the WebView, and it must have loaded the same URL the intent
        // carried.
        assertEquals(page.getStringExtra("url"), shadowOf(web.webFragment.requireView() as android.webkit.WebView).lastLoadedUrl)
        tap(privacy.findViewById(R.id.tv_privacy_agree))
        assertTrue(AppSettings.agreePrivacy)
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
