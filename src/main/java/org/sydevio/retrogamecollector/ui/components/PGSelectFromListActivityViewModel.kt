/*
 * Turns each string into a button element whose tag is that string's list position.
 */
package org.sydevio.retrogamecollector.ui.components

import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement

class PGSelectFromListActivityViewModel( val listItems: List<String> ) {

    val formElements: List<BaseFormElement<*>>

    init {
        // indexOf returns the first match, so duplicate strings share a tag: ["A", "B", "A"] gives
        // tags 0, 1, 0.
        formElements = listItems.map { FormButtonElement( listItems.indexOf(it) ).setValue(it) }
    }
}
