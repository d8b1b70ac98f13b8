// Stand-in for the form library com.seldato.kformmaster (not served): the listener a form calls.
package com.seldato.kformmaster.listener

import com.seldato.kformmaster.model.BaseFormElement

/** Told by FormBuildHelper each time the user changes an element; the element holds the new value. */
interface OnFormElementValueChangedListener {
    fun onValueChanged(formElement: BaseFormElement<*>)
}
