/*
 * Turns Base64 text into a UTF-8 string; malformed Base64 makes Base64.decode throw
 * IllegalArgumentException.
 */
package com.client.app.util

import android.util.Base64

object ZMCommUtil {

    /** Decodes Base64 [text] (surrounding blanks ignored) to UTF-8 text. */
    @JvmStatic
    fun mdDecryptIcon(text: String): String = String(Base64.decode(text.trim(), Base64.DEFAULT), Charsets.UTF_8)
}
