/*
 * A full-screen version of the consent prompt that reuses AgreementDialog.linkText for the linked
 * text. Agree stores the consent and moves on to MainActivity. Disagree only closes the screen and
 * stores nothing.
 */
package com.obneria.tomvpn.ui.start

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.widget.TextView
import app.account.AppSettings
import app.core.ui.click
import app.lib.core.ui.dialog.AgreementDialog
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.ui.home.MainActivity

/**
 * Privacy consent, shown by the launcher until the user agrees.
 */
class PrivacyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        findViewById<TextView>(R.id.tv_privacy_content).apply {
            // The spans' onClick fires only with a link movement method on the same view.
            movementMethod = LinkMovementMethod.getInstance()
            text = AgreementDialog.linkText(this@PrivacyActivity)
        }
        findViewById<TextView>(R.id.tv_privacy_agree).click {
            // Stored before leaving, so the next launch sees the consent.
            AppSettings.agreePrivacy = true
            startActivity(Intent(this, MainActivity::class.java))
            // Finished so that back from the main screen does not return here.
            finish()
        }
        findViewById<TextView>(R.id.tv_privacy_disagree).click {
            // agreePrivacy keeps its earlier value.
            finish()
        }
    }
}
