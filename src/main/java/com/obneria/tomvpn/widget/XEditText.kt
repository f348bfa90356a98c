/*
 * getTrimmedString drops leading and trailing whitespace only, so " a b " comes back as "a b". The
 * style defaults to the platform EditText style.
 */
package com.obneria.tomvpn.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that hands back its text trimmed.
 */
open class XEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    fun getTrimmedString(): String = text.toString().trim()
}
