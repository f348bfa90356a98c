package com.obneria.tomvpn.ui.start

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import app.account.AppSettings
import app.core.ui.click
import app.net.ServerUrls
import app.text.span.ClickSpan
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.ui.home.MainActivity
import com.obneria.tomvpn.ui.web.WebActivity

/**
 * Privacy consent, shown by the launcher until the user agrees.
 */
class PrivacyActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        setContentText()
        findViewById<TextView>(R.id.tv_privacy_agree).click {
            AppSettings.agreePrivacy = true
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.tv_privacy_disagree).click {
            finish()
        }
    }

    private fun setContentText() {
        val text = SpannableStringBuilder(getString(R.string.privacy_text))
        appendLink(text, getString(R.string.privacy_agreement), ServerUrls.userAgreementUrl)
        text.append(getString(R.string.privacy_and))
        appendLink(text, getString(R.string.privacy_policy), ServerUrls.privacyUrl)
        text.append(getString(R.string.privacy_end))
        findViewById<TextView>(R.id.tv_privacy_content).apply {
            // The spans' onClick fires only with a link movement method on the same view.
            movementMethod = LinkMovementMethod.getInstance()
            this.text = text
        }
    }

    /** Appends [title] as a link that opens [url] in WebActivity. */
    private fun appendLink(text: SpannableStringBuilder, title: String, url: String) {
        val start = text.length
        text.append(title)
        text.setSpan(object : ClickSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(this@PrivacyActivity, WebActivity::class.java)
                        .putExtra("title", title)
                        .putExtra("url", url)
                )
            }
        }, start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
