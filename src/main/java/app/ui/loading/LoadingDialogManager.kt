/*
 * Each create call gives an independent manager that holds at most one dialog: build shows a new
 * dialog and records it, and cancel closes it and forgets it.
 */
package app.ui.loading

import app.core.ui.LoadingDialog
import com.blankj.utilcode.util.ActivityUtils
import com.obneria.tomvpn.R

/**
 * Shows a progress dialog over the top activity while a request runs.
 */
class LoadingDialogManager private constructor() {

    private var dialog: LoadingDialog? = null

    /** Shows the dialog and returns it; null when no activity is on top. */
    fun build(cancelable: Boolean): LoadingDialog? {
        val activity = ActivityUtils.getTopActivity()
        // No dialog is shown over a missing or finishing activity. The caller gets null, and the
        // recorded dialog is left as it was.
        if (activity == null || activity.isFinishing) {
            return null
        }
        return LoadingDialog(activity).apply {
            setContentView(R.layout.dialog_loading)
            setCancelable(cancelable)
            show()
        }.also { dialog = it }
    }

    /** Closes the dialog; calling it again does nothing. */
    fun cancel() {
        // A dialog that was already closed elsewhere is not cancelled a second time.
        dialog?.takeIf { it.isShowing }?.cancel()
        dialog = null
    }

    companion object {
        @JvmStatic
        fun create(): LoadingDialogManager = LoadingDialogManager()
    }
}
