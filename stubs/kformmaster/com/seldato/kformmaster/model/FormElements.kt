// Stand-in for the form library com.seldato.kformmaster (not served): the form elements that
// FormBuildHelper shows, each with the properties and the Java-style setters the app calls.
package com.seldato.kformmaster.model

/** One row of a form. The tag identifies it to the listener; the value is what the row shows and edits. */
open class BaseFormElement<T>(var tag: Int = -1) {
    /** Set by the FormBuildHelper showing this element, so a new title reaches the screen. */
    internal var redraw: (() -> Unit)? = null

    var title: String? = null
        set(value) {
            field = value
            redraw?.invoke()
        }

    var value: T? = null

    fun setTitle(title: String?): BaseFormElement<T> = apply { this.title = title }

    fun setValue(value: T?): BaseFormElement<T> = apply { this.value = value }
}

/** A section title. */
class FormHeader : BaseFormElement<String>()

/** An on/off switch: its value is onValue while on, offValue while off. */
class FormSwitchElement<T>(tag: Int = -1) : BaseFormElement<T>(tag) {
    var onValue: T? = null
    var offValue: T? = null

    fun setOnValue(onValue: T?): FormSwitchElement<T> = apply { this.onValue = onValue }

    fun setOffValue(offValue: T?): FormSwitchElement<T> = apply { this.offValue = offValue }

    internal fun switchTo(on: Boolean) {
        value = if (on) onValue else offValue
    }
}

/** A button labelled with its value; a tap is reported as a change. */
class FormButtonElement(tag: Int = -1) : BaseFormElement<String>(tag) {
    var backgroundColor: Int? = null
    var valueTextColor: Int? = null
}

/** One segment per option (shown by toString()); the value is the selected option. */
class FormSegmentedElement<T>(tag: Int = -1) : BaseFormElement<T>(tag) {
    var options: List<T> = emptyList()
    var tintColor: Int? = null

    fun setOptions(options: List<T>): FormSegmentedElement<T> = apply { this.options = options }

    fun setTintColor(tintColor: Int): FormSegmentedElement<T> = apply { this.tintColor = tintColor }

    internal fun select(index: Int) {
        value = options[index]
    }
}

/** A slider from min to max in the given number of steps. */
class FormSliderElement(tag: Int = -1) : BaseFormElement<Int>(tag) {
    var min = 0
    var max = 100
    var steps = 100
}

/** A field that opens a list of the options (shown by toString()) to pick the value from. */
class FormPickerDropDownElement<T>(tag: Int = -1) : BaseFormElement<T>(tag) {
    var dialogTitle: String? = null
    var options: List<T> = emptyList()

    fun setOptions(options: List<T>): FormPickerDropDownElement<T> = apply { this.options = options }

    internal fun select(index: Int) {
        value = options[index]
    }
}

/** A one-line text field. */
class FormSingleLineEditTextElement(tag: Int = -1) : BaseFormElement<String>(tag)

/** A text field for a number, kept as the typed text. */
class FormNumberEditTextElement(tag: Int = -1) : BaseFormElement<String>(tag)
