/*
 * Subscriptions handed to addDisposable live until onDestroy, where they are all disposed
 * together. The cached-view pair is a hook that does a plain lookup here.
 */
package com.obneria.tomvpn.base.ui

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.core.DisposableHost
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Activity base: collects subscriptions and disposes them in onDestroy.
 */
open class BaseActivity : AppCompatActivity(), DisposableHost {

    private val disposables = CompositeDisposable()

    /**
     * Subscriptions are kept until onDestroy; a finished request is not removed before then.
     */
    override fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    /** Looks a view up by id; BaseTitleActivity caches the result. */
    open fun findCachedView(id: Int): View = findViewById(id)

    /** Drops cached views; nothing is cached here. */
    open fun clearCachedViews() {}

    /** True when the layout runs right to left. */
    fun isRtl(): Boolean = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes every subscription but keeps the composite open, unlike dispose.
        disposables.clear()
    }
}
