/*
 * Renders LineManager.lines as a nested list: each country row holds its own list of lines. Before
 * each render the check flags are written straight onto the shared line objects, so anything else
 * that reads LineManager sees the same marks. A ping-done event runs the render again. Choosing a
 * line stores it, sets it on the EVENT_SETTING channel and closes the screen.
 */
package com.obneria.tomvpn.ui.line

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.LineManager
import app.constant.EventBus
import app.constant.EventCodes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseTitleActivity
import com.obneria.tomvpn.bean.LineBean
import com.obneria.tomvpn.bean.LineCountryBean

/**
 * Line selection: one row per country, each listing its lines. A tap stores the line as the
 * current one, posts it on the line-chosen channel and closes.
 */
class LineActivity : BaseTitleActivity() {

    private val countryAdapter = CountryAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_line)
        setTitleViewText(getString(R.string.line_title))
        findViewById<RecyclerView>(R.id.rv_line).apply {
            layoutManager = LinearLayoutManager(this@LineActivity)
            adapter = countryAdapter
        }
        showLines()
        // The pings land on the same line objects; refresh once they are done.
        EventBus.getInstance().with<Int>(EventCodes.EVENT_PING_DONE).observe(this, Observer {
            showLines()
        })
    }

    /** Marks the current line checked and shows LineManager.lines. */
    private fun showLines() {
        val current = LineManager.currentLine
        for (country in LineManager.lines) {
            for (line in country.line) {
                // Lines are matched on ip, port and country rather than by reference, so a stored
                // copy with equal fields still shows as checked. With no current line, every flag
                // is cleared.
                line.check = current != null && line.ip == current.ip &&
                    line.srvPort == current.srvPort && line.countryId == current.countryId
            }
        }
        // setList replaces the whole list, so every country row is bound again with the fresh
        // flags.
        countryAdapter.setList(LineManager.lines)
    }

    private fun chooseLine(line: LineBean) {
        LineManager.currentLine = line
        // Active observers get the line at once; an observer that subscribes later never sees it.
        EventBus.getInstance().with<LineBean>(EventCodes.EVENT_SETTING).value = line
        finish()
    }

    private inner class CountryAdapter :
        BaseQuickAdapter<LineCountryBean, BaseViewHolder>(R.layout.item_list_line) {

        override fun convert(holder: BaseViewHolder, item: LineCountryBean) {
            // The country label comes from the countryId of the first line; a country with no
            // lines gets an empty label.
            holder.setText(R.id.tv_line_country, item.line.firstOrNull()?.countryId ?: "")
            holder.getView<RecyclerView>(R.id.rv_line_child).apply {
                layoutManager = LinearLayoutManager(context)
                adapter = LineChildAdapter().apply {
                    setList(item.line)
                    // position indexes item.line, the same list that was given to setList, so the
                    // tapped row maps to its own line.
                    setOnItemClickListener { _, _, position -> chooseLine(item.line[position]) }
                }
            }
        }
    }
}
