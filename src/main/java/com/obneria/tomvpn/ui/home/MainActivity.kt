/*
 * Hosts the home screen inside a drawer layout and connects it to app-wide events and network
 * calls. On creation it makes the drawer scrim transparent, toggles the drawer on each start
 * event, shifts the home fragment's view while the drawer slides, and requests an update check
 * whose result opens a dialog. Each resume while logged in reloads the profile into UserSession
 * and then posts NO_ACTION on the page event.
 */
package com.obneria.tomvpn.ui.home

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import app.account.UserSession
import app.config.dialog.UpdateDialog
import app.constant.EventBus
import app.constant.EventCodes
import app.core.ui.showToast
import app.net.ApiServices
import app.net.observer.LoadingObserver
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.bean.UpdateInfoBeanBean
import com.obneria.tomvpn.bean.UserInfoBean
import com.blankj.utilcode.util.StringUtils
import io.reactivex.disposables.Disposable

class MainActivity : BaseActivity() {

    /**
     * Looked up by tag on first use, so a fragment tagged "home" must be attached before the
     * drawer first slides; if none is found, the non-null cast throws.
     */
    private val homeFragment by lazy {
        supportFragmentManager.findFragmentByTag("home") as HomeFragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initViews()
        initEvent()
        checkVersion()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first event of a press reaches exit(); repeats from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            exit()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the profile is fetched again each time the user returns to this
        // screen.
        if (UserSession.isLoggedIn) {
            getUserInfo()
        }
    }

    private fun checkVersion() {
        ApiServices.requestData(ApiServices.systemService.checkUpdate(), object : LoadingObserver<UpdateInfoBeanBean>() {
            override fun onRequestStart(d: Disposable) {
                addDisposable(d)
            }

            override fun onResult(resultBean: UpdateInfoBeanBean) {
                val updateDialog = UpdateDialog(this@MainActivity)
                updateDialog.setUpdateInfo(resultBean)
                updateDialog.setCallback { }
                updateDialog.show()
            }

            override fun onError(e: Throwable) {

            }
        })
    }

    /**
     * Time of the last back press that showed the tip; starts at 0.
     */
    private var mExitTime: Long = 0
    /**
     * Two presses within 2000 ms exit. A press at 10000 ms shows the tip and stores 10000. A
     * second press at 11500 ms (gap 1500) finishes, while one at 12500 ms (gap 2500) shows the tip
     * again and restarts the window.
     */
    private fun exit() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) { //System.currentTimeMillis()无论何时调用，肯定大于2000
            val tipsExitOut = StringUtils.getString(R.string.tips_exit_out)
            showToast(tipsExitOut)
            mExitTime = System.currentTimeMillis()
        } else {
            finish()
            System.exit(0)
        }
    }

    private fun getUserInfo() {
        ApiServices.requestData(ApiServices.accountService.getUserInfo(), object : LoadingObserver<UserInfoBean>() {
            override fun onRequestStart(d: Disposable) {
                addDisposable(d)
            }

            override fun onResult(resultBean: UserInfoBean) {
                UserSession.userInfo = resultBean
                UserSession.decryptedCache = resultBean.rd
                // Done last, after both session fields have been written.
                EventBus.getInstance().with<Int>(EventCodes.EVENT_PAGE).value = EventCodes.NO_ACTION
            }

        })
    }

    private fun initEvent() {
        // Observation is tied to this activity's lifecycle, and every EVENT_START value toggles
        // the start drawer whatever the value is.
        EventBus.getInstance().with<Int>(EventCodes.EVENT_START, Int::class.java).observe(this, Observer {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        })
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)
                // Move the home content along with the sliding drawer
                val navView = homeFragment.requireView()
                if (isRtl()) {
                    // Example: with a 300 px drawer at slideOffset 0.5 the content moves to x =
                    // 150, or to -150 when isRtl() is true.
                    navView.x = -drawerView.width * slideOffset
                } else {
                    navView.x = drawerView.width * slideOffset
                }
            }
        })
    }

    private fun initViews() {
        // Alpha 0 makes the scrim fully transparent, so the content is not dimmed while the drawer
        // is open.
        findViewById<DrawerLayout>(R.id.drawer_layout).setScrimColor(0x00FFFFFF)
    }

}
