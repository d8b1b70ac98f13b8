// Stand-in for the form library com.seldato.kformmaster (not served): shows a list of form elements
// in a RecyclerView, one row per element, and tells the listener about each change the user makes.
package com.seldato.kformmaster.helper

import android.app.AlertDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.seldato.kformmaster.databinding.FormElementBinding
import com.seldato.kformmaster.databinding.FormElementButtonBinding
import com.seldato.kformmaster.databinding.FormElementHeaderBinding
import com.seldato.kformmaster.databinding.FormElementSegmentedBinding
import com.seldato.kformmaster.databinding.FormElementSliderBinding
import com.seldato.kformmaster.databinding.FormElementSwitchBinding
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import com.seldato.kformmaster.model.FormHeader
import com.seldato.kformmaster.model.FormNumberEditTextElement
import com.seldato.kformmaster.model.FormPickerDropDownElement
import com.seldato.kformmaster.model.FormSegmentedElement
import com.seldato.kformmaster.model.FormSingleLineEditTextElement
import com.seldato.kformmaster.model.FormSliderElement
import com.seldato.kformmaster.model.FormSwitchElement
import com.seldato.kformmaster.widget.RadioButtonCenter

/**
 * Takes over formRecyclerView (a new helper on the same view replaces the old form). Without a
 * listener the form only shows. Rows are recycled (the app never asks for cacheForm).
 */
class FormBuildHelper(
    private val listener: OnFormElementValueChangedListener?,
    private val formRecyclerView: RecyclerView,
    cacheForm: Boolean
) {
    private val elements = mutableListOf<BaseFormElement<*>>()
    private val adapter = FormAdapter()

    init {
        if (formRecyclerView.layoutManager == null) {
            formRecyclerView.layoutManager = LinearLayoutManager(formRecyclerView.context)
        }
        formRecyclerView.adapter = adapter
    }

    fun addFormElements(formElements: List<BaseFormElement<*>>) {
        val start = elements.size
        elements.addAll(formElements)
        formElements.forEach { element -> element.redraw = { redraw(element) } }
        adapter.notifyItemRangeInserted(start, formElements.size)
    }

    private fun redraw(element: BaseFormElement<*>) {
        val position = elements.indexOf(element)
        if (formRecyclerView.isComputingLayout) {
            formRecyclerView.post { adapter.notifyItemChanged(position) }
        } else {
            adapter.notifyItemChanged(position)
        }
    }

    /** A row's views, the element it shows, and how to fill them from an element (filling meanwhile). */
    private class Row(binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        var element: BaseFormElement<*>? = null
        var filling = false
        var fill: (BaseFormElement<*>) -> Unit = {}
    }

    private inner class FormAdapter : RecyclerView.Adapter<Row>() {
        override fun getItemCount() = elements.size

        override fun getItemViewType(position: Int) = when (elements[position]) {
            is FormHeader -> HEADER
            is FormSwitchElement<*> -> SWITCH
            is FormButtonElement -> BUTTON
            is FormSegmentedElement<*> -> SEGMENTED
            is FormSliderElement -> SLIDER
            is FormPickerDropDownElement<*> -> PICKER
            is FormNumberEditTextElement -> NUMBER
            else -> TEXT
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                HEADER -> headerRow(FormElementHeaderBinding.inflate(inflater, parent, false))
                SWITCH -> switchRow(FormElementSwitchBinding.inflate(inflater, parent, false))
                BUTTON -> buttonRow(FormElementButtonBinding.inflate(inflater, parent, false))
                SEGMENTED -> segmentedRow(FormElementSegmentedBinding.inflate(inflater, parent, false))
                SLIDER -> sliderRow(FormElementSliderBinding.inflate(inflater, parent, false))
                PICKER -> pickerRow(FormElementBinding.inflate(inflater, parent, false))
                else -> textRow(FormElementBinding.inflate(inflater, parent, false), viewType == NUMBER)
            }
        }

        override fun onBindViewHolder(row: Row, position: Int) {
            row.element = elements[position]
            row.filling = true
            row.fill(elements[position])
            row.filling = false
        }
    }

    private fun changed(row: Row) {
        if (!row.filling) {
            row.element?.let { listener?.onValueChanged(it) }
        }
    }

    private fun headerRow(b: FormElementHeaderBinding) = Row(b).apply {
        fill = { b.formElementTitle.text = it.title }
    }

    private fun switchRow(b: FormElementSwitchBinding) = Row(b).apply {
        fill = {
            b.formElementTitle.text = it.title
            b.formElementValue.isChecked = it.value == (it as FormSwitchElement<*>).onValue
        }
        b.formElementValue.setOnCheckedChangeListener { _, checked ->
            if (!filling) {
                (element as FormSwitchElement<*>).switchTo(checked)
                changed(this)
            }
        }
    }

    private fun buttonRow(b: FormElementButtonBinding) = Row(b).apply {
        val button = b.formElementValue
        val background = button.background
        val textColors = button.textColors
        fill = {
            val element = it as FormButtonElement
            button.text = element.value
            element.backgroundColor?.let { color -> button.setBackgroundColor(color) } ?: run { button.background = background }
            element.valueTextColor?.let { color -> button.setTextColor(color) } ?: button.setTextColor(textColors)
        }
        button.setOnClickListener { changed(this) }
    }

    private fun segmentedRow(b: FormElementSegmentedBinding) = Row(b).apply {
        val group = b.formElementValue
        fill = {
            val element = it as FormSegmentedElement<*>
            b.formElementTitle.text = element.title
            // The layout's two segments serve the first two options; more are added, extra ones dropped.
            while (group.childCount > element.options.size) group.removeViewAt(group.childCount - 1)
            while (group.childCount < element.options.size) {
                val segment = RadioButtonCenter(group.context).apply { id = View.generateViewId() }
                group.addView(segment, RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            element.options.forEachIndexed { i, option -> (group.getChildAt(i) as RadioButton).text = option.toString() }
            val selected = element.options.indexOf(element.value)
            if (selected >= 0) group.check(group.getChildAt(selected).id) else group.clearCheck()
            element.tintColor?.let { color -> group.setTintColor(color) } ?: group.updateBackground()
        }
        group.setOnCheckedChangeListener { _, checkedId ->
            val index = group.indexOfChild(group.findViewById(checkedId))
            if (!filling && index >= 0) {
                (element as FormSegmentedElement<*>).select(index)
                changed(this)
            }
        }
    }

    private fun sliderRow(b: FormElementSliderBinding) = Row(b).apply {
        fill = {
            val element = it as FormSliderElement
            val value = element.value ?: element.min
            b.formElementTitle.text = element.title
            b.formElementValue.max = element.steps
            b.formElementValue.progress = (value - element.min) * element.steps / (element.max - element.min).coerceAtLeast(1)
            b.formElementProgress.text = value.toString()
        }
        b.formElementValue.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val element = element as? FormSliderElement ?: return
                if (filling) return
                element.value = element.min + progress * (element.max - element.min) / element.steps.coerceAtLeast(1)
                b.formElementProgress.text = element.value.toString()
                changed(this@apply)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun textRow(b: FormElementBinding, number: Boolean) = Row(b).apply {
        val field = b.formElementValue
        fill = {
            b.formElementTitle.text = it.title
            field.setText(it.value?.toString())
        }
        field.inputType = if (number) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT
        field.isSingleLine = true
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (filling) return
                @Suppress("UNCHECKED_CAST")
                (element as BaseFormElement<String>).value = s.toString()
                changed(this@apply)
            }
        })
    }

    private fun pickerRow(b: FormElementBinding) = Row(b).apply {
        val field = b.formElementValue
        fill = {
            b.formElementTitle.text = it.title
            field.setText(it.value?.toString())
        }
        field.inputType = InputType.TYPE_NULL
        field.isFocusable = false
        field.isCursorVisible = false
        field.setOnClickListener {
            val element = element as FormPickerDropDownElement<*>
            AlertDialog.Builder(field.context)
                .setTitle(element.dialogTitle?.takeIf { title -> title.isNotEmpty() } ?: element.title)
                .setItems(element.options.map { option -> option.toString() }.toTypedArray()) { _, index ->
                    element.select(index)
                    field.setText(element.value?.toString())
                    changed(this)
                }
                .show()
        }
    }

    private companion object {
        const val HEADER = 0
        const val SWITCH = 1
        const val BUTTON = 2
        const val SEGMENTED = 3
        const val SLIDER = 4
        const val TEXT = 5
        const val NUMBER = 6
        const val PICKER = 7
    }
}
