/*
 * Holds the list of base addresses, a countdown helper for a TextView, and page URLs built from
 * NetMgr's base URL. The countdown disables the view, shows the remaining seconds on each tick,
 * and then re-enables the view with the given hint. The page URLs are recomputed on every read, so
 * they follow whatever base URL NetMgr reports at that moment.
 */
package app.net

import android.annotation.SuppressLint
import android.os.CountDownTimer
import android.widget.TextView
import app.account.NetMgr

object ServerUrls {

    var baseUrls: Array<String> = arrayOf(
        "https://mirror1.example/",
        "https://mirror2.example/",
        "https://mirror3.example/",
        "https://mirror4.example/",
    )


    /**
     * 获取验证码文本框计时器
     *
     * @param textView     文本框
     * @param millisInFuture   总的倒计时时间
     * @param countDownInterval 每次减少的时间间隔
     */
    fun startCountdown(
        textView: TextView,
        millisInFuture: Long,
        countDownInterval: Long,
        hint: String
    ) {
        // A disabled view ignores taps until onFinish re-enables it, so taps cannot start another
        // countdown on the same view meanwhile.
        textView.isEnabled = false
        // The same two values are passed twice, once for the timer's own fields and once for the
        // CountDownTimer constructor.
        val countDownTime = CountdownTextTimer(
            textView,
            hint,
            millisInFuture,
            countDownInterval,
            millisInFuture,
            countDownInterval
        )
        //开始执行倒计时
        countDownTime.start()
    }

    private class CountdownTextTimer(
        private val textView: TextView,
        private val hint: String,
        millis: Long, intenal: Long,
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {
        private val millis: Long
        private val interval: Long

        init {
            this.millis = millis
            this.interval = intenal
        }

        @SuppressLint("DefaultLocale")
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so for example 59400 ms left shows as 59s.
            textView.text = String.format("%ds", millisUntilFinished / 1000)
        }

        override fun onFinish() {
            textView.isEnabled = true
            // Restores the caller's hint, replacing the seconds text that onTick wrote.
            textView.text = hint
        }
    }

    val problemUrl: String
        get() = NetMgr.getInstance().getBaseUrl() + "view/problem"

    val privacyUrl: String
        get() = NetMgr.getInstance().getBaseUrl() + "view/privacypolicy"

    val userAgreementUrl: String
        get() = NetMgr.getInstance().getBaseUrl() + "view/useragreement"

    val noticeUrl: String
        get() = NetMgr.getInstance().getBaseUrl() + "view/notice"
}
