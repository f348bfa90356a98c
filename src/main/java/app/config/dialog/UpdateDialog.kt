/*
 * A dialog that offers an app update. setUpdateInfo fills in the version and the notes, and keeps
 * the info whose download link the update button opens. Call it before showing the dialog, or the
 * button works from the default bean.
 */
package app.config.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import app.core.ui.click
import com.obneria.tomvpn.R
import com.obneria.tomvpn.bean.UpdateInfoBeanBean

/**
 * Offers a new version: shows its name and notes; update opens the download link. The callback
 * runs whenever the dialog closes.
 */
class UpdateDialog(private val owner: Context) : Dialog(owner, R.style.BaseDialog) {

    private var updateInfo = UpdateInfoBeanBean()
    private var callback: () -> Unit = {}

    init {
        setContentView(R.layout.dialog_update)
        // Every way of closing ends in dismiss, whether through the two buttons or a back press,
        // so the callback runs once per close.
        setOnDismissListener { callback() }
        findViewById<TextView>(R.id.tv_update_ok).click {
            try {
                owner.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.downloadUrl)))
            } catch (e: ActivityNotFoundException) {
                // no app can open the link
            }
            // The dialog closes even when no app handled the link, so the callback still runs.
            dismiss()
        }
        findViewById<TextView>(R.id.tv_update_cancel).click {
            dismiss()
        }
    }

    fun setUpdateInfo(info: UpdateInfoBeanBean) {
        updateInfo = info
        findViewById<TextView>(R.id.tv_update_version).text =
            owner.getString(R.string.update_version, info.versionName)
        findViewById<TextView>(R.id.tv_update_content).text = info.content
    }

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }
}
