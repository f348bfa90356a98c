/*
 * Fragment base that collects subscriptions in one CompositeDisposable, disposes them in
 * onDestroy, and keeps the attached Context.
 */
package app.core.ui

import android.content.Context
import app.core.DisposableHost
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * 实现 [DisposableHost] 的 Fragment 基类：收集订阅，并在 onDestroy 时清理。
 */
open class BaseFragment : Fragment(), DisposableHost {

    val disposables = CompositeDisposable()

    lateinit var mContext: Context

    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Returns the context saved in onAttach; before the first attach, reading the lateinit field
     * throws.
     */
    override fun getContext(): Context = mContext

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes the held subscriptions but still accepts later adds.
        disposables.clear()
    }
}
