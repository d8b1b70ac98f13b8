/*
 * Maps each intro page identifier to its icon text, title, subtitle, background drawable and
 * label-tint flag, reading strings from resources through the given context.
 */
package org.sydevio.retrogamecollector.ui.welcome

import android.content.Context
import org.sydevio.retrogamecollector.R

class WelcomeIntroFragmentViewModel(
    val context: Context,
    private val identifier: Identifier
) {

    /**
     * Every getter switches exhaustively on this enum, so each of them must handle a new constant
     * before the code compiles.
     */
    enum class Identifier {
        Welcome,
        OnlineInfo
    }

    fun icon(): String =
            when(identifier) {
                Identifier.Welcome -> context.getString(R.string.iconGame)
                Identifier.OnlineInfo -> context.getString(R.string.iconGlobe)
            }

    fun title(): String =
            when(identifier) {
                Identifier.Welcome -> context.getString(R.string.welcomeTitle)
                Identifier.OnlineInfo -> context.getString(R.string.onlineInfoTitle)
            }

    fun subTitle(): String =
            when(identifier) {
                Identifier.Welcome -> context.getString(R.string.welcomeSubtitle)
                Identifier.OnlineInfo -> context.getString(R.string.onlineInfoSubtitle)
            }

    /**
     * Returns a drawable id rather than a Drawable, and the fragment applies it with
     * setBackgroundResource.
     */
    fun backgroundResource(): Int =
            when(identifier) {
                Identifier.Welcome -> R.drawable.welcome_intro
                Identifier.OnlineInfo -> R.drawable.welcome_secondary
            }

    /**
     * True only for OnlineInfo, which makes WelcomeIntroFragment tint its labels.
     */
    fun hasBackground(): Boolean =
            when(identifier) {
                Identifier.Welcome -> false
                Identifier.OnlineInfo -> true
            }

}
