/*
 * Glide.with(imageView) ties each load to the lifecycle of whatever hosts the view.
 */
package app.ui.util

import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Loads images through Glide.
 */
object ImageLoader {

    fun load(imageView: ImageView, url: String) {
        Glide.with(imageView).load(url).into(imageView)
    }
}
