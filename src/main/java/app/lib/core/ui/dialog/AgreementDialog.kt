/*
 * A modal consent dialog whose text carries two tappable links. linkText is shared with
 * PrivacyActivity. It builds the intro, the user-agreement link, the joining word, the privacy
 * link and the ending, in that order. Each link opens WebActivity with a title and a url.
 */
package app.lib.core.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import com.obneria.tomvpn.ui.web.WebActivity

/**
 * Asks the user to accept the user agreement and the privacy policy (shown when init answers
 * 1000). Agree stores the consent; disagree also closes [owner] when it is an activity.
 */
class AgreementDialog(private val owner: Context) : Dialog(owner, R.style.BaseDialog) {

    init {
        setContentView(R.layout.dialog_agreement)
        // The dialog is not cancelable, so neither back nor a tap outside can close it; the user
        // has to pick a button.
        setCancelable(false)
        findViewById<TextView>(R.id.tv_agreement_text).apply {
            // The spans' onClick fires only with a link movement method on the same view.
            movementMethod = LinkMovementMethod.getInstance()
            text = linkText(owner)
        }
        findViewById<TextView>(R.id.tv_agreement_agree).click {
            // The consent flag is stored before the dialog closes; nothing else runs on agree.
            AppSettings.agreePrivacy = true
            dismiss()
        }
        findViewById<TextView>(R.id.tv_agreement_disagree).click {
            // The dialog is dismissed before the activity finishes, so its window is not left on a
            // finishing activity. An owner that is not an activity only loses the dialog.
            dismiss()
            (owner as? Activity)?.finish()
        }
    }

    companion object {
        /** The agreement text, whose two links open the user agreement and the privacy policy. */
        fun linkText(context: Context): CharSequence {
            val text = SpannableStringBuilder(context.getString(R.string.agreement_text))
            // The url is passed as a lambda, so ServerUrls is read when the link is tapped rather
            // than when the text is built.
            appendLink(context, text, context.getString(R.string.agreement_user)) { ServerUrls.userAgreementUrl }
            text.append(context.getString(R.string.agreement_and))
            appendLink(context, text, context.getString(R.string.agreement_privacy)) { ServerUrls.privacyUrl }
            return text.append(context.getString(R.string.agreement_end))
        }

        /** Appends [title] as a link that opens the page at [url] in WebActivity. */
        private fun appendLink(context: Context, text: SpannableStringBuilder, title: String, url: () -> String) {
            // Example: if the text is 12 characters long, start is 12. Appending a 5-character
            // title gives a span from 12 to 17. The exclusive flags keep text appended right after
            // it, such as the joining word, out of the link.
            val start = text.length
            text.append(title)
            text.setSpan(object : ClickSpan() {
                override fun onClick(widget: View) {
                    context.startActivity(
                        Intent(context, WebActivity::class.java)
                            .putExtra("title", title)
                            .putExtra("url", url())
                    )
                }
            }, start, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}
