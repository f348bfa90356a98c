/*
 * Binds each line entry to a list row: a name label, a selected or unselected marker taken from
 * check, and a signal icon picked from ping.
 */
package com.obneria.tomvpn.ui.line

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.obneria.tomvpn.R
import com.obneria.tomvpn.bean.LineBean

class LineChildAdapter : BaseQuickAdapter<LineBean, BaseViewHolder>(R.layout.item_list_line_child) {

    override fun convert(helper: BaseViewHolder, item: LineBean) {
        // The suffix is the row position plus one, so the third row shows its countryId followed
        // by "-3".
        helper.setText(R.id.tv_line_name, item.countryId + "-" + (helper.adapterPosition + 1))
        if (item.check) {
            helper.setImageResource(R.id.iv_line_select, R.drawable.ic_line_selected)
        } else {
            helper.setImageResource(R.id.iv_line_select, R.drawable.ic_line_unselected)
        }
        /**
         * 信号强度：0-60弱，60-80中等，80-90强，90-100很强
         */
        val ping = item.ping
        // Example: ping 95 gets four bars, 85 three and 70 two; values below 60 or above 100 fall
        // through to the one-bar icon.
        if (90 <= ping && 100 >= ping) {
            helper.setImageResource(R.id.iv_line_strong, R.drawable.icon_line_signal_strong_four)
        } else if (80 <= ping && 89 >= ping) {
            helper.setImageResource(R.id.iv_line_strong, R.drawable.icon_line_signal_strong_three)
        } else if (60 <= ping && 79 >= ping) {
            helper.setImageResource(R.id.iv_line_strong, R.drawable.icon_line_signal_strong_two)
        } else {
            helper.setImageResource(R.id.iv_line_strong, R.drawable.icon_line_signal_strong_one)
        }
    }

}
