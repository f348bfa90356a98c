/*
 * Extensions that wire views to actions and open activities. The three click helpers all ask
 * ClickGuard first, so they share one tap window per view. Each one calls setOnClickListener, so a
 * later helper on the same view replaces the earlier listener. toActivity skips the guard and
 * starts the activity at once.
 */
package app.core.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.account.UserSession
import app.ui.util.ClickGuard
import com.blankj.utilcode.util.ToastUtils
import com.obneria.tomvpn.base.ui.BaseActivity
import com.obneria.tomvpn.ui.account.LoginActivity

/**
 * View 与 Activity 导航的扩展集合。
 */

/**
 * 点击监听器包装，自动加入防连点检查
 */
inline fun <T : View> T.click(crossinline block: (T) -> Unit) {
    setOnClickListener {
        // ClickGuard.allowClick drops repeated taps on this view before the block runs.
        if (ClickGuard.allowClick(this)) {
            // The listener hands back the view typed as T, so the block needs no cast.
            block(this)
        }
    }
}

/**
 * 点击后启动目标 Activity [T]：追加参数，并执行收尾动作。
 */
inline fun <reified T : BaseActivity> View.clickToActivity(
    params: Bundle = Bundle(),
    crossinline then: () -> Unit = {},
) {
    setOnClickListener {
        if (ClickGuard.allowClick(this)) {
            val intent = Intent(context, T::class.java)
            // Extras are copied from params when the tap happens, so changes made to the Bundle
            // after binding still reach the new activity.
            intent.putExtras(params)
            context.startActivity(intent)
            // then runs right after startActivity, before the new Activity is shown.
            then()
        }
    }
}

/**
 * 点击后先校验登录态：未登录则跳转登录页，已登录则执行 block
 */
inline fun <T : View> T.clickWithCheckLogin(crossinline block: (T) -> Unit) {
    setOnClickListener {
        if (ClickGuard.allowClick(this)) {
            // The login state is read at each tap, not when the listener is set, so a view bound
            // while logged out works once the user has logged in.
            if (UserSession.isLoggedIn) {
                block(this)
            } else {
                // When logged out, the block is skipped entirely and does not run after login.
                context.startActivity(Intent(context, LoginActivity::class.java))
            }
        }
    }
}


/**
 * 携带参数启动目标 [T]。
 */
inline fun <reified T : Context> Context.toActivity(params: Bundle = Bundle()) {
    // Extras come from params, and the default empty Bundle adds none.
    Intent(this, T::class.java)
        .apply { putExtras(params) }
        .also { startActivity(it) }
}

/**
 * This overload applies to BaseActivity receivers and only accepts BaseActivity targets.
 */
inline fun <reified T : BaseActivity> BaseActivity.toActivity(params: Bundle = Bundle()) {
    Intent(this, T::class.java)
        .apply { putExtras(params) }
        .also { startActivity(it) }
}


fun showToast(msg: String) {
    ToastUtils.showShort(msg)
}
