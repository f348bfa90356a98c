/*
 * Lets a user register an account with an email address and a password. When the app settings flag
 * emailVerificationSwitch equals "1", the user must also enter a code sent by email. onCreate
 * inflates the layout, then initViews builds the agreement footer and shows or hides the code row,
 * and initEvent wires the buttons and input watchers. Both places read the same flag, so they
 * agree only while that setting holds for the screen's life. Both network calls pass their
 * Disposable to addDisposable. A successful registration stores the credentials in UserSession and
 * then calls UserSession.login.
 */
package com.obneria.tomvpn.ui.account

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.account.AppSettings
import app.account.UserSession
import app.core.ui.click
import app.core.ui.showToast
import app.listener.SimpleTextWatcher
import app.net.ApiServices
import app.net.ServerUrls
import app.net.observer.LoadingObserver
import app.text.span.ClickSpan
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.RegexUtils
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.ui.web.WebActivity
import com.obneria.tomvpn.widget.XEditText
import io.reactivex.disposables.Disposable

/**
 * 邮箱注册页面
 */
class RegistEmailActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_regist_email)
        initViews()
        initEvent()
    }

    private fun initViews() {
        setBottomView()
        findViewById<TextView>(R.id.tv_regist_bottom).visibility = View.VISIBLE
        // Reads the same switch as initEvent. When it is not "1", the code row is GONE, and
        // register still sends the code field's trimmed text.
        findViewById<RelativeLayout>(R.id.rl_email_code).visibility =
            if (AppSettings.initBean.emailVerificationSwitch == "1") View.VISIBLE else View.GONE
    }

    /**
     * Every view is fetched with findViewById, so this must run after setContentView in onCreate.
     */
    private fun initEvent() {
        findViewById<Button>(R.id.bt_email_code).click {
            sendEmailCode()
        }
        findViewById<RelativeLayout>(R.id.rl_login_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_email_next).click {
            register()
        }

        // With verification on, the next button is enabled only when the just-edited field is
        // non-empty, the password has at least 6 characters and the code at least 4. For example,
        // password "abc123" (6) with code "12" (2) keeps it disabled. isSelected is toggled
        // together with isEnabled.
        if (AppSettings.initBean.emailVerificationSwitch == "1") {
            listOf(
                findViewById<XEditText>(R.id.et_email_email),
                findViewById<XEditText>(R.id.et_email_password),
                findViewById<XEditText>(R.id.et_email_code)
            ).forEach {
                it.addTextChangedListener(object : SimpleTextWatcher() {
                    override fun afterTextChanged(s: Editable) {//EditText变化后
                        // s is whichever of the three watched fields just changed, so the
                        // non-empty test applies to that field, while the password and code
                        // lengths are read from their views.
                        if (s.isNotEmpty() && findViewById<XEditText>(R.id.et_email_password).length() >= 6 && findViewById<XEditText>(
                                R.id.et_email_code
                            ).length() >= 4
                        ) {
                            findViewById<TextView>(R.id.tv_email_next).isEnabled = true
                            findViewById<TextView>(R.id.tv_email_next).isSelected = true
                        } else {
                            findViewById<TextView>(R.id.tv_email_next).isEnabled = false
                            findViewById<TextView>(R.id.tv_email_next).isSelected = false
                        }
                    }
                })
            }
        } else {
            listOf(
                findViewById<XEditText>(R.id.et_email_email),
                findViewById<XEditText>(R.id.et_email_password)
            ).forEach {
                it.addTextChangedListener(object : SimpleTextWatcher() {
                    override fun afterTextChanged(s: Editable) {//EditText变化后
                        // Same rule without the code length: a password of length 5 disables the
                        // button, and length 6 enables it.
                        if (s.isNotEmpty() && findViewById<XEditText>(R.id.et_email_password).length() >= 6) {
                            findViewById<TextView>(R.id.tv_email_next).isEnabled = true
                            findViewById<TextView>(R.id.tv_email_next).isSelected = true
                        } else {
                            findViewById<TextView>(R.id.tv_email_next).isEnabled = false
                            findViewById<TextView>(R.id.tv_email_next).isSelected = false
                        }
                    }
                })
            }
        }

    }

    /**
     * Validates locally before calling the server. The trimmed email must pass RegexUtils.isEmail
     * and the trimmed password must be at least 6 characters; otherwise a toast is shown and no
     * request is made.
     */
    private fun register() {
        if (!RegexUtils.isEmail(findViewById<XEditText>(R.id.et_email_email).getTrimmedString())) {
            showToast(getString(R.string.login_enter_correct_email_address))
            return
        }
        if (findViewById<XEditText>(R.id.et_email_password).getTrimmedString().length < 6) {
            showToast(getString(R.string.regist_password_check))
            return
        }

        // The arguments go in the order email, code, password, and each is trimmed at the moment
        // of the call.
        ApiServices.requestData(
            ApiServices.accountService.register(
                findViewById<XEditText>(R.id.et_email_email).getTrimmedString(),
                findViewById<XEditText>(R.id.et_email_code).getTrimmedString(),
                findViewById<XEditText>(R.id.et_email_password).getTrimmedString(),
            ), object : LoadingObserver<Void>(true) {
                override fun onRequestStart(d: Disposable) {
                    addDisposable(d)
                }

                // On success, the trimmed email and password are read again from the fields and
                // saved in UserSession before login is called with this activity.
                override fun onResult(resultBean: Void) {
                    UserSession.emailAccount =
                        findViewById<XEditText>(R.id.et_email_email).getTrimmedString()
                    UserSession.password = findViewById<XEditText>(R.id.et_email_password).getTrimmedString()
                    UserSession.login(this@RegistEmailActivity)
                }
            }
        )
    }

    /**
     * Requests a verification code for the typed address, passing "register" as the second
     * argument. An invalid address returns before any request is made.
     */
    private fun sendEmailCode() {
        if (!RegexUtils.isEmail(findViewById<XEditText>(R.id.et_email_email).getTrimmedString())) {
            showToast(getString(R.string.login_enter_correct_email_address))
            return
        }
        ApiServices.requestData(
            ApiServices.accountService.sendEmailCode(
                findViewById<XEditText>(R.id.et_email_email).getTrimmedString(),
                "register"
            ), object : LoadingObserver<Void>(true) {
                override fun onRequestStart(d: Disposable) {
                    addDisposable(d)
                }

                override fun onResult(resultBean: Void) {
                    showToast(getString(R.string.regist_send_success))
                    // The resend countdown on the code button starts only after the server accepts
                    // the request. It gets a total of 60 * 1000 = 60000 ms, a step of 1000 ms and
                    // the resend label.
                    ServerUrls.startCountdown(
                        findViewById<Button>(R.id.bt_email_code),
                        60 * 1000L,
                        1000L,
                        getString(R.string.regist_resend)
                    )
                }
            }
        )
    }

    /**
     * Builds the footer by joining four strings and styling two ranges by character offset. With
     * part lengths 10, 4, 3 and 6, the agreement range is [10, 14) and the policy range is [17,
     * 23).
     */
    private fun setBottomView() {
        val twoPart = getString(R.string.regist_agree)
        val threePart = getString(R.string.regist_agreement)
        val fourPart = getString(R.string.regist_and)
        val fivePart = getString(R.string.regist_policy)
        val totalText = twoPart + threePart + fourPart + fivePart
        val style = SpannableStringBuilder(totalText)
        // A tap on the agreement range opens WebActivity with the agreement title and
        // ServerUrls.userAgreementUrl as the extras "title" and "url".
        style.setSpan(object : ClickSpan() {
            override fun onClick(widget: View) {
                this@RegistEmailActivity.startActivity(Intent(this@RegistEmailActivity, WebActivity::class.java)
                    .putExtras(Bundle().apply {
                        putString("title", getString(R.string.regist_agreement))
                        putString("url", ServerUrls.userAgreementUrl)
                    }))
            }
        }, twoPart.length, twoPart.length + threePart.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The colour and italic spans cover exactly the click range, so the link looks distinct.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span.
        style.setSpan(
            ForegroundColorSpan(ColorUtils.getColor(R.color.color_4373fb)),
            twoPart.length,
            twoPart.length + threePart.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        style.setSpan(
            StyleSpan(Typeface.ITALIC),
            twoPart.length,
            twoPart.length + threePart.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // The policy range starts after the agreement and connector parts, so reordering or adding
        // parts means recomputing these offsets.
        style.setSpan(object : ClickSpan() {
            override fun onClick(widget: View) {
                this@RegistEmailActivity.startActivity(
                    Intent(
                        this@RegistEmailActivity,
                        WebActivity::class.java
                    )
                        .putExtras(Bundle().apply {
                            putString("title", getString(R.string.regist_policy))
                            putString("url", ServerUrls.privacyUrl)
                        })
                )
            }
        },
            twoPart.length + threePart.length + fourPart.length,
            twoPart.length + threePart.length + fourPart.length + fivePart.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        style.setSpan(
            ForegroundColorSpan(ColorUtils.getColor(R.color.color_4373fb)),
            twoPart.length + threePart.length + fourPart.length,
            twoPart.length + threePart.length + fourPart.length + fivePart.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        style.setSpan(
            StyleSpan(Typeface.ITALIC),
            twoPart.length + threePart.length + fourPart.length,
            twoPart.length + threePart.length + fourPart.length + fivePart.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        findViewById<TextView>(R.id.tv_regist_bottom).apply {
            // LinkMovementMethod sends taps on the text to the clickable spans it holds. Without
            // it the styled ranges are drawn but do not react.
            movementMethod = LinkMovementMethod.getInstance()
        }

        // The text is assigned after the movement method is set, so the spans are live as soon as
        // the footer appears.
        findViewById<TextView>(R.id.tv_regist_bottom).text = style
    }
}
