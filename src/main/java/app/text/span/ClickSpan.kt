package app.text.span

import android.text.style.ClickableSpan

/**
 * A clickable text span; subclasses implement onClick. It fires only on a TextView with a link
 * movement method.
 */
abstract class ClickSpan : ClickableSpan()
