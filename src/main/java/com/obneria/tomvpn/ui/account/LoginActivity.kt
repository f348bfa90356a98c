/*
 * Checks the email and the password on the device and hands them to UserSession.doLogin only when
 * both pass. The screen does no networking itself. On a failed attempt it shows one toast, for the
 * first field that fails.
 */
package com.obneria.tomvpn.ui.account

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import app.account.UserSession
import app.core.ui.click
import app.core.ui.showToast
import com.blankj.utilcode.util.RegexUtils
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.widget.XEditText

/**
 * Email login screen: checks the fields like the registration screen, then logs in through
 * UserSession, which opens the main screen on success.
 */
class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        initEvent()
    }

    private fun initEvent() {
        findViewById<RelativeLayout>(R.id.rl_login_back).click {
            finish()
        }
        findViewById<TextView>(R.id.tv_login_next).click {
            login()
        }
        findViewById<TextView>(R.id.tv_login_regist).click {
            // Registration opens on top of this screen, so backing out of it returns here.
            startActivity(Intent(this, RegistEmailActivity::class.java))
        }
    }

    private fun login() {
        // Both values are trimmed, so surrounding spaces are ignored both by the checks and by the
        // login.
        val email = findViewById<XEditText>(R.id.et_login_email).getTrimmedString()
        val password = findViewById<XEditText>(R.id.et_login_password).getTrimmedString()
        if (!RegexUtils.isEmail(email)) {
            showToast(getString(R.string.login_enter_correct_email_address))
            return
        }
        // Same minimum of 6 as registration, which also sends the trimmed password.
        if (password.length < 6) {
            // The check uses the trimmed length, so "  abcde  " counts as five characters and is
            // rejected.
            showToast(getString(R.string.regist_password_check))
            return
        }
        UserSession.doLogin(this, email, password)
    }
}
