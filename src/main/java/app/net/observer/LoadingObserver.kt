/*
 * Shows an optional loading dialog from subscription until the first item, an error or completion,
 * and hands the Disposable and each item to subclass hooks.
 */
package app.net.observer

import app.account.UserSession
import app.net.ApiException
import app.ui.loading.LoadingDialogManager
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * 带可选加载对话框的 RxJava Observer 基类
 */
abstract class LoadingObserver<T>(private val showLoading: Boolean = false) : Observer<T> {

    private var loadingDialog: LoadingDialogManager? = null

    override fun onSubscribe(d: Disposable) {
        if (showLoading) {
            loadingDialog = LoadingDialogManager.create()
            loadingDialog?.build(false)?.show()
        }
        onRequestStart(d)
    }

    override fun onNext(t: T) {
        if (showLoading) {
            // On success the dialog is cancelled here and again in onComplete.
            loadingDialog?.cancel()
        }
        onResult(t)
    }

    override fun onError(e: Throwable) {
        when (e) {
            is ApiException -> {
                // Code 2000 first triggers the session's login-failure handling, and the normal
                // error hook still runs after it.
                if (e.code == 2000) {
                    UserSession.handleLoginFailure()
                }
                handleApiError(e)
            }
            else -> {
                // Non-API errors are only logged, with no toast and no hook call.
                LogUtils.e(e.toString())
                e.printStackTrace()
            }
        }
        // Errors call onComplete directly to close the dialog, so an override that skips super
        // leaves the dialog showing.
        onComplete()
    }

    override fun onComplete() {
        if (showLoading) {
            loadingDialog?.cancel()
        }
    }

    /** 默认错误提示（子类可覆盖进行定制处理） */
    open fun handleApiError(e: ApiException) {
        ToastUtils.showShort(e.detail)
    }

    /** 请求开始回调，可用于持有 Disposable */
    abstract fun onRequestStart(d: Disposable)

    /** 成功返回回调 */
    abstract fun onResult(t: T)
}
