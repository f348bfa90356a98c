/*
 * Sets up app-wide SDKs when the application starts. onCreate first initializes the utility
 * library and turns its logging off. Then, only in the main process, it configures the IvanVpn
 * SDK, starts Flurry analytics and registers Bugly crash reporting, in that order.
 */
package com.obneria.tomvpn.base

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import com.proxy.ivan.IvanConnectMode
import com.proxy.ivan.IvanVpn
import com.tencent.bugly.Bugly
import com.tencent.bugly.crashreport.CrashReport
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import com.flurry.android.FlurryAgent
import d.g.c.a

class BaseApplication : Application() {
    /**
     * Bugly 初始化
     */
    private fun initBugly(context: Application?, isDebug: Boolean) {
        // The strategy carries the channel, version name and package name (read through AppUtils)
        // so crash reports can be grouped by them; onCreate passes false as isDebug.
        val userStrategy: CrashReport.UserStrategy = CrashReport.UserStrategy(context)
        userStrategy.setAppChannel("googleplay") //应用渠道名称
        userStrategy.setAppVersion(AppUtils.getAppVersionName())
        userStrategy.setAppPackageName(AppUtils.getAppPackageName()) //自己应用的包名
        Bugly.init(context, "YOUR_BUGLY_APP_ID", isDebug, userStrategy)
    }

    private fun initFlurry() {
        FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY")
    }


    private fun initIvan() {
        IvanVpn.getInstance().init(this)
        IvanVpn.getInstance().setOem("default")
        IvanVpn.getInstance().setLogEnable(true) // 开启 VPN SDK 日志
        IvanVpn.getInstance().setConnectMode(IvanConnectMode.VPN_NORMAL_MODE)
        a.a(
            DeviceUtils.getAndroidID(),
            "2.0.2")
        a.b()
    }


    /**
     * Scans the running processes for the one with this pid and compares its name with the package
     * name, since the default process is named after the package; returns false if this pid is not
     * listed.
     */
    private fun isMainProcess(context: Context): Boolean {
        val pid = Process.myPid()
        val am =
            context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (pi in am.runningAppProcesses) {
            if (pi.pid == pid) {
                return context.applicationInfo.packageName == pi.processName
            }
        }
        return false
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before the SDK setup below, because AppUtils and DeviceUtils read the context
        // registered here.
        Utils.init(this)
        LogUtils.getConfig().setLogSwitch(false)
        // 只在主进程中初始化各 SDK
        if (isMainProcess(this)) {
            initIvan()
            initFlurry()
            initBugly(this, false)
        }
    }
}
