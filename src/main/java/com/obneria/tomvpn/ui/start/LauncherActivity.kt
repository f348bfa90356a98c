/*
 * Startup screen that waits for AppSettings.fetchConfigs and then requests the init config from
 * the system service. On success it stores the reply in AppSettings.initBean, starts fetching
 * lines, opens either the privacy screen or the main screen, and finishes itself. Error code 1000
 * shows an AgreementDialog instead. Other API errors that carry a message show a non-cancelable
 * dialog offering retry or exit.
 */
package com.obneria.tomvpn.ui.start

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import app.account.AppSettings
import app.account.LineManager
import app.net.ApiException
import app.net.ApiServices.getData
import app.net.observer.LoadingObserver
import app.net.ApiServices.systemService
import app.lib.core.ui.dialog.AgreementDialog
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.bean.InitBean
import com.obneria.tomvpn.ui.home.MainActivity
import io.reactivex.disposables.Disposable

class LauncherActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        // getInit runs only from this callback, so the init request is sent only after configs
        // have been fetched.
        AppSettings.fetchConfigs { getInit() }
    }

    private fun getInit() {
        systemService.getInitConfig().getData(object :
            LoadingObserver<InitBean>() {
            override fun handleApiError(e: ApiException) {
                // For this code the launcher only shows the agreement dialog and does not navigate
                // anywhere.
                if (e.code == 1000) {
                    AgreementDialog(this@LauncherActivity).show()
                } else {
                    // Errors whose message is null show nothing here.
                    e.message?.let {
                        showFailDialog("", it)
                    }
                }
            }

            override fun onResult(resultBean: InitBean) {
                AppSettings.initBean = resultBean
                router()
            }

            override fun onRequestStart(d: Disposable) {
                addDisposable(d)
            }
        })
    }

    private fun router() {
        LineManager.fetchLines()
        // agreePrivacy picks the target: false opens PrivacyActivity and true goes straight to
        // MainActivity. Both are started with an empty Bundle of extras.
        if (!AppSettings.agreePrivacy) {
            val data = Bundle()
            startActivity(Intent(this, PrivacyActivity::class.java).putExtras(data))
        } else {
            val data = Bundle()
            startActivity(Intent(this, MainActivity::class.java).putExtras(data))
        }

        // Passing zero for both animations makes the switch instant, and finish removes the
        // launcher, so Back does not return to it.
        overridePendingTransition(0, 0)
        finish()
    }

    private fun showFailDialog(title: String, msg: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // Not cancelable, so Back or an outside tap cannot dismiss the dialog and one of the two
        // buttons must be chosen.
        builder.setCancelable(false)
        builder
            .setTitle(title)
            .setMessage(msg)
            .setNegativeButton(
                getString(R.string.launcher_retry),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Retry repeats only the init request; fetchConfigs is not run again.
                        getInit()
                    }
                })
            .setPositiveButton(
                getString(R.string.launcher_exit_app),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        finish()
                    }
                })
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
