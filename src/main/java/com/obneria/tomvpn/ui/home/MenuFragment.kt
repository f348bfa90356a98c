/*
 * The account row text is computed in one place and refreshed on three triggers: onResume, and
 * events on the login and page channels. Tapping the row opens login only while logged out. The
 * help and notice rows open WebActivity with a translated title and a url that is read from
 * ServerUrls at tap time.
 */
package com.obneria.tomvpn.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import app.account.UserSession
import app.constant.EventBus
import app.constant.EventCodes
import app.core.ui.BaseFragment
import app.core.ui.click
import app.net.ServerUrls
import com.obneria.tomvpn.R
import com.obneria.tomvpn.ui.account.LoginActivity
import com.obneria.tomvpn.ui.web.WebActivity

/**
 * The drawer of the main screen: the account (the email once logged in, else a login entry),
 * help and notice pages.
 */
class MenuFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_menu_account).click {
            // Logged in, the row only shows the account.
            if (!UserSession.isLoggedIn) {
                startActivity(Intent(context, LoginActivity::class.java))
            }
        }
        view.findViewById<TextView>(R.id.tv_menu_problem).click {
            openWeb(R.string.menu_problem, ServerUrls.problemUrl)
        }
        view.findViewById<TextView>(R.id.tv_menu_notice).click {
            openWeb(R.string.menu_notice, ServerUrls.noticeUrl)
        }
        // Login state changed ("2") and user info fetched ("4").
        for (code in listOf(EventCodes.EVENT_LOGIN, EventCodes.EVENT_PAGE)) {
            // The observers are bound to the view's lifecycle, so they end with the view, and a
            // recreated view subscribes afresh. The channel then skips any value posted before
            // that. The Int payload is ignored: each event just reads UserSession again.
            EventBus.getInstance().with<Int>(code).observe(viewLifecycleOwner, Observer {
                showAccount()
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers changes made while another screen was in front, such as logging in on
        // LoginActivity.
        showAccount()
    }

    private fun showAccount() {
        // requireView throws when there is no view; both callers run only while the view exists.
        requireView().findViewById<TextView>(R.id.tv_menu_account).text =
            if (UserSession.isLoggedIn) UserSession.emailAccount else getString(R.string.menu_login)
    }

    private fun openWeb(title: Int, url: String) {
        startActivity(
            Intent(context, WebActivity::class.java)
                .putExtra("title", getString(title))
                .putExtra("url", url)
        )
    }
}
