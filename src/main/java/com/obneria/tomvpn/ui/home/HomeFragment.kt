/*
 * Drives the home screen's connect button from the proxy states that IvanVpn reports. A tap with a
 * chosen line either asks the account service whether use is allowed and then starts the proxy at
 * the line's ip and UDP port, or it stops the proxy; with no line chosen it opens LineActivity.
 * The SDK listener stores each state in proxyState and redraws the status text, button and wave
 * colour. The pulse animation reads the same field to know when to stop. Line choices arrive
 * through EventBus and update the shown name and flag.
 */
package com.obneria.tomvpn.ui.home

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.obneria.tomvpn.R
import com.obneria.tomvpn.bean.LineBean
import com.obneria.tomvpn.ui.line.LineActivity
import com.obneria.tomvpn.widget.WaveView
import com.proxy.ivan.IvanError
import com.proxy.ivan.IvanListener
import com.proxy.ivan.IvanVpn
import app.constant.EventBus
import app.constant.EventCodes
import app.account.LineManager
import app.account.UserSession
import app.net.ApiServices
import app.net.observer.LoadingObserver
import app.core.ui.BaseFragment
import app.core.ui.clickWithCheckLogin
import app.core.ui.loadImg
import app.core.ui.click
import app.ui.util.ClickGuard
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ColorUtils
import io.reactivex.disposables.Disposable

class HomeFragment : BaseFragment() {

    /**
     * Last state from the listener: 1 shows connecting, 2 connected, 3 disconnecting and 0 idle,
     * while 4 gets the idle look and is stored as 0. The connect tap treats only 0 as a request to
     * connect, and any other value as a request to stop.
     */
    private var proxyState = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * initViews runs before initEvent, and both rely on requireView, which works here because
     * onCreateView has already returned the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        initEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The SDK outlives this view; its listener goes with the view.
        IvanVpn.getInstance().setProxyListener(null)
    }

    /**
     * The wave starts in the idle colour, which comes back on states 0 and 2 and after a failed
     * check. Connecting switches it to a second colour.
     */
    private fun initViews() {
        requireView().findViewById<WaveView>(R.id.wv_home_corrugated).apply {
            setColor(ColorUtils.getColor(R.color.color_168aa6c9))
            setDuration(2000)
            setInitialRadius(0f)
            setMaxRadius(240f)
            setSpeed(2000)
            start()
        }
        // With no line chosen yet, the name and flag keep their layout defaults.
        LineManager.currentLine?.apply {
            requireView().findViewById<TextView>(R.id.tv_home_line_name).text = countryId
            requireView().findViewById<ImageView>(R.id.iv_home_connect_img).loadImg(nationalFlag)
        }
    }

    /**
     * Scans the comma-separated srvPort for the entry tagged ivan2_vpn_udp and returns the text
     * after its first colon. For example, "tcp:80,ivan2_vpn_udp:4000" gives "4000", and a list
     * with no such entry gives "3000".
     */
    private fun getLinePort(lineBean: LineBean): String {
        for (srvPort in lineBean.srvPort.split(',')) {
            if (srvPort.contains("ivan2_vpn_udp")) {
                return srvPort.split(':')[1]
            }
        }
        return "3000"
    }

    /**
     * The observer uses this fragment as its owner, so line choices made in LineActivity update
     * the name and flag shown here.
     */
    private fun initEvent() {
        //选线后更新功能区
        EventBus.getInstance().with(EventCodes.EVENT_SETTING, LineBean::class.java)
            .observe(this, object : Observer<LineBean> {
                override fun onChanged(bean: LineBean) {
                    requireView()
                        .findViewById<TextView>(R.id.tv_home_line_name).text = bean.countryId
                    requireView()
                        .findViewById<ImageView>(R.id.iv_home_connect_img).loadImg(bean.nationalFlag)
                }
            })

        // Every state is stored in proxyState before the switch, so values outside 0 to 4 change
        // nothing on screen but still steer the next tap and the pulse.
        IvanVpn.getInstance().setProxyListener(object : IvanListener {
            override fun proxyState(state: Int, ivanError: IvanError?) {
                proxyState = state
                when (state) {
                    // This matches what checkUsable's onRequestStart shows, so connecting looks
                    // the same whether it was started from this screen or reported by the SDK.
                    1 -> {
                        requireView().findViewById<TextView>(R.id.tv_home_status).apply {
                            text = getString(R.string.home_connecting)
                            isEnabled = false
                        }
                        requireView().findViewById<WaveView>(R.id.wv_home_corrugated)
                            .setColor(ColorUtils.getColor(R.color.color_16f5c35e))
                        requireView().findViewById<ImageView>(R.id.iv_home_btn)
                            .isEnabled = false
                        LogUtils.e("连接中...")
                    }
                    // The button is disabled during teardown, and the wave keeps whatever colour
                    // it had.
                    3 -> {
                        requireView().findViewById<ImageView>(R.id.iv_home_btn)
                            .isEnabled = false
                        requireView().findViewById<TextView>(R.id.tv_home_status).text =
                            getString(R.string.home_disconnecting)
                        LogUtils.e("断开中...")
                    }
                    2 -> {
                        setStatus(false)
                        requireView().findViewById<WaveView>(R.id.wv_home_corrugated)
                            .setColor(ColorUtils.getColor(R.color.color_168aa6c9))
                        LogUtils.e("已连接")
                    }
                    0 -> {
                        requireView().findViewById<ImageView>(R.id.iv_home_btn)
                            .isEnabled = true
                        setStatus(true)
                        requireView().findViewById<WaveView>(R.id.wv_home_corrugated)
                            .setColor(ColorUtils.getColor(R.color.color_168aa6c9))
                        LogUtils.e("已断开", ivanError?.msg)
                    }
                    // State 4 gets the idle look without resetting the wave colour. proxyState is
                    // forced back to 0 so the next tap calls checkUsable rather than stopProxy2.
                    4 -> {
                        setStatus(true)
                        requireView().findViewById<ImageView>(R.id.iv_home_btn)
                            .isEnabled = true
                        proxyState = 0
                    }
                }
            }
        })
        //跳转菜单
        requireView().findViewById<RelativeLayout>(R.id.rl_home_meun).click {
                EventBus.getInstance().with<Int>(EventCodes.EVENT_START).postValue(EventCodes.NO_ACTION)
        }
        //连接或断开
        requireView().findViewById<RelativeLayout>(R.id.rl_home_connection).clickWithCheckLogin{
                // The pulse starts before either branch and keeps running while the state is 1 or
                // 3.
                if (LineManager.currentLine != null) {
                    startAnim()
                    if (proxyState == 0) {
                        checkUsable()
                    } else {
                        stopProxy2()
                    }
                } else {
                    val context = requireContext()
                    context.startActivity(Intent(context, LineActivity::class.java).putExtras(Bundle()))
                }
        }
        //跳转线路
        val lineView: View = requireView().findViewById<LinearLayout>(R.id.rl_home_line)
        // One empty Bundle is built once and shared by every tap on the line row.
        val bundle = Bundle()
        lineView.setOnClickListener {
            // Taps on the line row go through ClickGuard.allowClick on this view before
            // LineActivity opens.
            if (ClickGuard.allowClick(lineView)) {
                lineView.context.startActivity(
                    Intent(
                        lineView.context,
                        LineActivity::class.java
                    ).putExtras(bundle)
                )
            }
        }
    }

    /**
     * onRequestStart shows the connecting look and hands the disposable to addDisposable. Success
     * goes on to startProxy2, and an error restores the idle look. proxyState is not changed here,
     * so it stays 0 until the SDK reports a state.
     */
    private fun checkUsable() {
        ApiServices.requestData(
            ApiServices.accountService.checkUsable(),
            object : LoadingObserver<Void>() {
                override fun onRequestStart(disposable: Disposable) {
                    requireView().findViewById<TextView>(R.id.tv_home_status).apply {
                        text = getString(R.string.home_connecting)
                        isEnabled = false
                    }
                    requireView().findViewById<WaveView>(R.id.wv_home_corrugated)
                        .setColor(ColorUtils.getColor(R.color.color_16f5c35e))
                    requireView().findViewById<ImageView>(R.id.iv_home_btn)
                        .isEnabled = false
                    addDisposable(disposable)
                }

                // The Void body is ignored, because reaching this callback is the only signal
                // used.
                override fun onResult(resultBean: Void) {
                    startProxy2()
                }

                // super.onError runs first so that LoadingObserver's own error handling still
                // happens before the idle look is restored.
                override fun onError(e: Throwable) {
                    super.onError(e)
                    requireView().findViewById<ImageView>(R.id.iv_home_btn)
                        .isEnabled = true
                    setStatus(true)
                    requireView().findViewById<WaveView>(R.id.wv_home_corrugated)
                        .setColor(ColorUtils.getColor(R.color.color_168aa6c9))
                }
            })
    }

    /**
     * The proxy is started with "ip:port", the username and UserSession.decryptedCache. If
     * currentLine is null by now, nothing is started.
     */
    private fun startProxy2() {
        LineManager.currentLine?.apply {
            val port: String = getLinePort(this)
            LogUtils.d(
                "$ip:$port",
                UserSession.userInfo.username
            )
            IvanVpn.getInstance().startProxy(
                "$ip:$port",
                UserSession.userInfo.username,
                UserSession.decryptedCache
            )
        }
    }

    /**
     * Nothing on screen changes here, because the screen follows only the states passed to the
     * listener.
     */
    private fun stopProxy2() {
        IvanVpn.getInstance().stopProxy()
    }

    private fun startAnim() {
        // Each cycle scales the button and its background from 1 up to 1.2 and back to 1 over 2000
        // ms, and it repeats without end until cancelled.
        val anim: ValueAnimator = ObjectAnimator.ofFloat(1f, 1.2f, 1f)
        anim.duration = 2000
        anim.repeatCount = ValueAnimator.INFINITE
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationRepeat(animation: Animator?) {
                super.onAnimationRepeat(animation)
                // The check runs only at cycle boundaries, so at least one full pulse plays and
                // the scale ends near 1 when the state leaves 1 or 3.
                if (proxyState == 1 || proxyState == 3) {
                    return
                } else {
                    animation?.cancel()
                }
            }
        })
        anim.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val currentValue: Float = animation.animatedValue as Float
                requireView().findViewById<ImageView>(R.id.iv_home_btn).apply {
                    scaleX = currentValue
                    scaleY = currentValue
                }
                requireView().findViewById<ImageView>(R.id.iv_home_btn_bg).apply {
                    scaleX = currentValue
                    scaleY = currentValue
                }
            }
        })
        anim.start()
    }

    /**
     * When isStop is true the idle look is shown, and when it is false the connected look is
     * shown. Both branches keep rl_home_connection enabled so the next tap can connect or stop.
     * The selected flags on the button and status text mark the connected look.
     */
    private fun setStatus(isStop: Boolean) {
        if (isStop) {
            requireView().findViewById<RelativeLayout>(R.id.rl_home_connection)
                .isEnabled = true
            requireView().findViewById<ImageView>(R.id.iv_home_btn).isSelected = false
            requireView().findViewById<TextView>(R.id.tv_home_status).apply {
                isEnabled = true
                this.isSelected = false
                text = getString(R.string.home_no_connected)
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_home_connection)
                .isEnabled = true
            requireView().findViewById<TextView>(R.id.tv_home_status).isSelected = true
            requireView().findViewById<ImageView>(R.id.iv_home_btn).isSelected = true
            requireView().findViewById<TextView>(R.id.tv_home_status).text = getString(R.string.home_connected)
        }
    }

}
