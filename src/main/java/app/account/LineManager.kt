package app.account

import com.client.app.constant.AppEventBus
import app.constant.EventCodes
import app.core.PrefsStore
import app.net.ApiServices
import app.net.observer.LoadingObserver
import com.obneria.tomvpn.bean.LineBean
import com.obneria.tomvpn.bean.LineCountryBean
import com.ping.util.PingRunner
import d.a.a.c.i0
import ping.Result

object LineManager : PrefsStore() {

    var lines: List<LineCountryBean> = emptyList()
    var currentLine: LineBean?
        get() = readValue("currentLine")
        set(value) {
            // null is never stored
            if (value != null) {
                writeValue(value, "currentLine")
            }
        }

    fun fetchLines(showLoading: Boolean = false) {
        val request = ApiServices.getServerService().lines
        ApiServices.requestData(request, object : LoadingObserver<List<LineCountryBean>>(showLoading) {
            override fun onRequestStart(d: e.a.u0.c) {}

            override fun onResult(resultBean: List<LineCountryBean>) {
                if (resultBean.isNotEmpty()) {
                    pingAll(resultBean)
                }
            }

            override fun onError(e: Throwable) {
                i0.o(e.toString())
                // retry without the loading indicator
                fetchLines()
            }
        })
    }

    // stores the ping on the first line with this ip
    private fun setLinePing(ip: String, ping: Long) {
        for (country in lines) {
            for (line in country.line) {
                if (line.ip == ip) {
                    line.ping = ping
                    return
                }
            }
        }
    }

    private fun pingAll(list: List<LineCountryBean>) {
        lines = list
        val ips = StringBuilder()
        for (country in list) {
            for (line in country.line) {
                ips.append(",").append(line.ip)
            }
        }
        ips.deleteCharAt(0)
        var finishedCount = 0
        val callback = Result { ip, ping ->
            synchronized(finishedCount) {
                finishedCount++
                if (finishedCount == list.size) {
                    AppEventBus.get().channel(EventCodes.EVENT_PING_DONE).post(0)
                }
            }
            setLinePing(ip, ping)
        }
        PingRunner.ping(ips.toString(), callback)
    }

}
