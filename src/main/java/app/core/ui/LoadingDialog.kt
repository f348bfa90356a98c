package app.core.ui

import android.app.Dialog
import android.content.Context
import com.obneria.tomvpn.R

/** 主题固定为 BaseDialog，themeResId 不生效。 */
open class LoadingDialog @JvmOverloads constructor(
    context: Context,
    themeResId: Int = R.style.BaseDialog
) : Dialog(context, R.style.BaseDialog)
