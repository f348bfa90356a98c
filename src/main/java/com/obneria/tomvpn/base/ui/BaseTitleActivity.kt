package com.obneria.tomvpn.base.ui

import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import com.obneria.tomvpn.R
import com.blankj.utilcode.util.BarUtils

open class BaseTitleActivity : BaseActivity() {
    fun setRightTvText(title: String) {
        val tv_right = findCachedView(R.id.tv_right) as TextView
        tv_right.text = title
    }
    fun setTitleViewText(title: String) {
        val tv_title = findCachedView(R.id.tv_title) as TextView
        tv_title.text = title
    }

    /**
     * Wraps the given layout in the shared title layout by inflating it into the stub. Call it
     * only once: inflating replaces the stub.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_base_title)
        val view_stub = findViewById<ViewStub>(R.id.view_stub)
        view_stub.layoutResource = layoutResID
        findViewById<ViewStub>(R.id.view_stub).inflate()
        val view = findCachedView(R.id.view_status)
        view.layoutParams.height = BarUtils.getStatusBarHeight()
        val iv_back = findCachedView(R.id.iv_back) as ImageView
        iv_back.setOnClickListener { finish() }
    }

    // 按 id 缓存已查找到的 View
    private var cachedViews: HashMap<Int, View>? = null
    /**
     * Clear after a view tree change so later lookups don't return stale views.
     */
    override fun clearCachedViews() {
        if (cachedViews != null) cachedViews!!.clear()
    }

    /**
     * Looks a view up once and reuses it until the cache is cleared. Throws if no view has this
     * id.
     */
    override fun findCachedView(viewId: Int): View {
        if (cachedViews == null) {
            cachedViews = HashMap()
        }
        var view = cachedViews!![viewId]
        if (view == null) {
            view = findViewById(viewId)
            cachedViews!![viewId] = view
        }
        return view!!
    }
}
