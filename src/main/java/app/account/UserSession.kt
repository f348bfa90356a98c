/*
 * Keeps the user's credentials, login state, session token and profile in PrefsStore, and runs the
 * login request. doLogin saves the account and password first, so login can replay them later,
 * then sends the request through ApiServices with a LoginCallback tied to the calling activity. On
 * success the login flag and session are stored and the activity is replaced by MainActivity. On
 * failure the stored prefs are cleared and MainActivity is opened on top. Both paths post
 * EVENT_LOGIN.
 */
package app.account

import android.content.Intent
import android.os.Bundle
import app.constant.EventBus
import app.constant.EventCodes
import app.core.PrefsStore
import app.net.ApiServices
import app.net.observer.LoadingObserver
import com.client.app.util.ZMCommUtil
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.bean.LoginBean
import com.obneria.tomvpn.bean.UserInfoBean
import com.obneria.tomvpn.ui.home.MainActivity
import io.reactivex.disposables.Disposable

object UserSession : PrefsStore() {
    /**
     * Assigning a value stores the result of ZMCommUtil.mdDecryptIcon on it, not the value itself,
     * so reading returns the processed form.
     */
    var decryptedCache: String = ""
        set(value) {
            field = ZMCommUtil.mdDecryptIcon(value)
        }
    var emailAccount: String
        get() = readSetting("emailAccount")
        set(value) = writeSetting(value, "emailAccount")
    var password: String
        get() = readSetting("password")
        set(value) = writeSetting(value, "password")
    var isLoggedIn: Boolean
        get() = readValueOrDefault("islogin", false)
        set(value) = writeValue(value, "islogin")
    var session: String
        get() = readValue("session")
        set(value) = writeValue(value, "session")
    var userInfo: UserInfoBean
        get() = readValue("UserInfoBean")
        set(value) = writeValue(value, "UserInfoBean")

    fun handleLoginFailure() {
        // Runs before the event is posted, so listeners reacting to EVENT_LOGIN find the prefs
        // already cleared.
        clearPrefs()
        EventBus.getInstance().with<Int>(EventCodes.EVENT_LOGIN).postValue(EventCodes.NO_ACTION)
    }

    fun login(baseActivity: BaseActivity, showLoading: Boolean = true) {
        // Replays the credentials saved by the last doLogin call.
        doLogin(baseActivity, emailAccount, password, showLoading)
    }

    fun doLogin(baseActivity: BaseActivity, account: String, pwd: String, showLoading: Boolean = true) {
        emailAccount = account
        password = pwd
        val request = ApiServices.accountService.login(account, pwd)
        ApiServices.requestData(
            request,
            LoginCallback(baseActivity, showLoading, showLoading)
        )
    }

    private class LoginCallback(
        private val activity: BaseActivity,
        private val keepLoading: Boolean,
        showLoading: Boolean
    ) : LoadingObserver<LoginBean>(showLoading) {
        override fun onRequestStart(d: Disposable) {
            activity.addDisposable(d)
        }

        override fun onResult(resultBean: LoginBean) {
            EventBus.getInstance().with<Int>(EventCodes.EVENT_LOGIN).postValue(EventCodes.NO_ACTION)
            isLoggedIn = true
            session = resultBean.session
            val bundle = Bundle()
            activity.startActivity(Intent(activity, MainActivity::class.java).putExtras(bundle))
            activity.overridePendingTransition(0, 0)
            // Finishing removes the login screen so back does not return to it; the error path
            // below leaves it in place.
            activity.finish()
        }

        // the main screen is opened even when the login fails
        override fun onError(e: Throwable) {
            handleLoginFailure()
            super.onError(e)
            val bundle = Bundle()
            activity.startActivity(Intent(activity, MainActivity::class.java).putExtras(bundle))
            activity.overridePendingTransition(0, 0)
        }
    }
}
