/*
 * Gives activities a shared title bar. setContentView inflates the base title layout and puts the
 * subclass layout into its ViewStub, while view lookups go through an id-keyed cache created on
 * first use.
 */
package com.obneria.tomvpn.base.ui

import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import com.obneria.tomvpn.R
import com.blankj.utilcode.util.BarUtils

open class BaseTitleActivity : BaseActivity() {
    /**
     * Like setTitleViewText, this only works after setContentView, since the cached lookup needs
     * the inflated layout.
     */
    fun setRightTvText(title: String) {
        val tvRight = findCachedView(R.id.tv_right) as TextView
        tvRight.text = title
    }
    fun setTitleViewText(title: String) {
        val tvTitle = findCachedView(R.id.tv_title) as TextView
        tvTitle.text = title
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(R.layout.activity_base_title)
        val viewStub = findViewById<ViewStub>(R.id.view_stub)
        viewStub.layoutResource = layoutResID
        viewStub.inflate()
        val view = findCachedView(R.id.view_status)
        // Sizes the spacer view to the status bar height so the content starts below the status
        // bar.
        view.layoutParams.height = BarUtils.getStatusBarHeight()
        val ivBack = findCachedView(R.id.iv_back) as ImageView
        ivBack.setOnClickListener { finish() }
    }

    // 按 id 缓存已查找到的 View
    private var cachedViews: HashMap<Int, View>? = null
    override fun clearCachedViews() {
        if (cachedViews != null) cachedViews!!.clear()
    }

    /**
     * Calls findViewById only on a cache miss; later calls with the same id return the stored view
     * until clearCachedViews empties the map.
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
