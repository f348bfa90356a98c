/*
 * Loads the server line list and measures a ping for every line. fetchLines requests all lines and
 * retries every five seconds on error. A non-empty result is stored in lines, and every ip is
 * handed to PingRunner as one comma-separated string. Each ping result is written back onto the
 * matching line. Once as many results have come back as there were lines, EVENT_PING_DONE is
 * posted.
 */
package app.account

import android.os.Handler
import android.os.Looper
import app.constant.EventBus
import app.constant.EventCodes
import app.core.PrefsStore
import app.net.ApiServices
import app.net.observer.LoadingObserver
import com.obneria.tomvpn.bean.LineBean
import com.obneria.tomvpn.bean.LineCountryBean
import com.ping.util.PingRunner
import com.blankj.utilcode.util.LogUtils
import io.reactivex.disposables.Disposable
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
        val request = ApiServices.serverService.getAllLines()
        ApiServices.requestData(request, object : LoadingObserver<List<LineCountryBean>>(showLoading) {
            override fun onRequestStart(d: Disposable) {}

            override fun onResult(resultBean: List<LineCountryBean>) {
                if (resultBean.isNotEmpty()) {
                    pingAll(resultBean)
                }
            }

            override fun onError(e: Throwable) {
                LogUtils.e(e.toString())
                // retry after a pause, without the loading indicator
                Handler(Looper.getMainLooper()).postDelayed({ fetchLines() }, 5000)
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
        // lineCount fixes how many ping results must arrive before the done event is posted.
        var lineCount = 0
        for (country in list) {
            for (line in country.line) {
                ips.append(",").append(line.ip)
                lineCount++
            }
        }
        // Drops the leading comma: for ips A and B the builder holds ",A,B" and the string sent is
        // "A,B".
        ips.deleteCharAt(0)
        var finishedCount = 0
        val callback = Result { ip, ping ->
            setLinePing(ip, ping)
            // Results may arrive on other threads, so the counter is guarded by the LineManager
            // object's lock, and the event is posted only when the count reaches lineCount.
            synchronized(this) {
                finishedCount++
                if (finishedCount == lineCount) {
                    EventBus.getInstance().with<Int>(EventCodes.EVENT_PING_DONE).postValue(EventCodes.NO_ACTION)
                }
            }
        }
        PingRunner.ping(ips.toString(), callback)
    }

}
