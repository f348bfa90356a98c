/*
 * Screen that hosts the WebFragment declared in its layout under the tag web, setting its title
 * from the title extra and handing the fragment all intent extras.
 */
package com.obneria.tomvpn.ui.web

import android.os.Bundle
import com.obneria.tomvpn.R
import com.obneria.tomvpn.base.ui.BaseTitleActivity

class WebActivity : BaseTitleActivity() {

    lateinit var webFragment: WebFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // Requires a title extra; the !! throws NullPointerException when it is absent.
        setTitleViewText(intent.getStringExtra("title")!!)
        webFragment = supportFragmentManager.findFragmentByTag("web") as WebFragment
        webFragment.args = intent.extras
    }
}
