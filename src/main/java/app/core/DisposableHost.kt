/*
 * Lets an owner collect Rx subscriptions to dispose them later.
 */
package app.core

import io.reactivex.disposables.Disposable

/**
 * 可收集 [Disposable] 的宿主接口。
 */
interface DisposableHost {
    fun addDisposable(disposable: Disposable)
}
