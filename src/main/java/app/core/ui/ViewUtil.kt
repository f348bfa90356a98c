/*
 * Small view helpers: dp values are converted through SizeUtils to whole pixels, and loadImg hands
 * the view and the url to ImageLoader.
 */
package app.core.ui

import android.widget.ImageView
import app.ui.util.ImageLoader
import com.blankj.utilcode.util.SizeUtils

/**
 * 常用 View 工具扩展。
 */

/** 调用为 dp 换算像素。 */
fun dpFloatToPx(dp: Float): Int = SizeUtils.dp2px(dp)

/** dp 为 px */
fun Int.dpToPx(): Int = SizeUtils.dp2px(this.toFloat())

/**
 * The url is passed to ImageLoader unchanged.
 */
fun ImageView.loadImg(url: String) {
    ImageLoader.load(this, url)
}
