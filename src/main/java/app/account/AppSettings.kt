/*
 * Holds app-wide settings persisted through PrefsStore, plus a config string fetched from the
 * network. fetchConfigs starts one request per entry in ServerUrls.baseUrls, and each subscription
 * goes into one shared CompositeDisposable. The first response to arrive clears that disposable,
 * which cancels the requests still pending. It then stores the decoded body in config and runs the
 * caller's callback.
 */
package app.account

import app.core.DisposableHost
import app.core.PrefsStore
import app.net.ApiServices
import app.net.ServerUrls
import app.net.observer.LoadingObserver
import com.client.app.util.ZMCommUtil
import com.obneria.tomvpn.bean.InitBean
import com.blankj.utilcode.util.LogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

object AppSettings : PrefsStore(), DisposableHost {

    private val disposables = CompositeDisposable()
    /**
     * Kept in memory only, unlike the persisted properties below, and empty until a response has
     * been decoded.
     */
    var config: String = ""
    var initBean: InitBean
        get() = readValue("InitBean")
        set(initBean) = writeValue(initBean, "InitBean")
    var agreePrivacy: Boolean
        get() = readSetting("agreePrivacy", false)
        set(value) = writeSetting(value, "agreePrivacy")
    var firstIn: Boolean
        get() = readSetting("firstIn", true)
        set(value) = writeSetting(value, "firstIn")

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun fetchConfigs(callback: () -> Unit) {
        for (url in ServerUrls.baseUrls) {
            fetchConfig(url, callback)
        }
    }

    private fun fetchConfig(baseUrl: String, callback: () -> Unit) {
        val service = ApiServices.getUrlService(baseUrl)
        service.getUrl()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : LoadingObserver<ResponseBody>() {
                override fun onRequestStart(d: Disposable) = addDisposable(d)

                override fun onResult(resultBean: ResponseBody) {
                    // Clearing first disposes the other base URLs' subscriptions, so normally only
                    // the earliest response reaches decodeConfig and the callback.
                    disposeAll()
                    val body = resultBean.string()
                    if (body != null) {
                        decodeConfig(body)
                    }
                    // Runs even when the body was null, so the caller must cope with config still
                    // being empty.
                    callback()
                }
            })
    }

    private fun decodeConfig(data: String) {
        LogUtils.d(ZMCommUtil.mdDecryptIcon(data))
        config = ZMCommUtil.mdDecryptIcon(data)
    }

    private fun disposeAll() {
        disposables.clear()
    }
}
