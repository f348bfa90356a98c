package app.account

import app.core.DisposableHost
import app.core.PrefsStore
import app.net.ApiServices
import app.net.ServerUrls
import app.net.observer.LoadingObserver
import com.client.app.util.ZMCommUtil
import com.obneria.tomvpn.bean.InitBean
import d.a.a.c.i0
import okhttp3.ResponseBody

object AppSettings : PrefsStore(), DisposableHost {

    private val disposables = e.a.u0.b()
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

    override fun addDisposable(disposable: e.a.u0.c) {
        disposables.c(disposable)
    }

    fun fetchConfigs(callback: () -> Unit) {
        for (url in ServerUrls.baseUrls) {
            fetchConfig(url, callback)
        }
    }

    private fun fetchConfig(baseUrl: String, callback: () -> Unit) {
        val service = ApiServices.getUrlService(baseUrl)
        service.getUrl()
            .subscribeOn(e.a.e1.b.c())
            .observeOn(e.a.s0.d.a.b())
            .subscribe(object : LoadingObserver<ResponseBody>() {
                override fun onRequestStart(d: e.a.u0.c) = addDisposable(d)

                override fun onResult(resultBean: ResponseBody?) {
                    disposeAll()
                    val body = resultBean?.string()
                    if (body != null) {
                        decodeConfig(body)
                    }
                    callback()
                }
            })
    }

    private fun decodeConfig(data: String) {
        i0.l(ZMCommUtil.mdDecryptIcon(data))
        config = ZMCommUtil.mdDecryptIcon(data)
    }

    private fun disposeAll() {
        disposables.e()
    }
}
