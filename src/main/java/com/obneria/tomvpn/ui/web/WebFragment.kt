/*
 * The page loads whichever way round setup happens. If args arrive after the view exists, the
 * setter loads it; if the view is created later, onViewCreated loads it. Setting args again
 * reloads the page.
 */
package com.obneria.tomvpn.ui.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.obneria.tomvpn.R

/**
 * Shows the page named by the "url" of [args] in its view, a WebView (a layout fragment's root
 * view takes the fragment's id, so it is not looked up by id); links open inside it.
 */
class WebFragment : Fragment() {

    /** Set by WebActivity after the layout has created this fragment; loads its "url" then. */
    var args: Bundle? = null
        set(value) {
            field = value
            loadUrl()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as WebView).webViewClient = WebViewClient()
        loadUrl(view)
    }

    private fun loadUrl(root: View? = view) {
        // Nothing loads without args or a "url" entry, or before the view exists, when root is
        // null.
        val url = args?.getString("url") ?: return
        (root as? WebView)?.loadUrl(url)
    }
}
