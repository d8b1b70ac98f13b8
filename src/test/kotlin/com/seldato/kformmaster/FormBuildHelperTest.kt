/*
 * Builds a form of five element types in a RecyclerView inside a bare activity, then checks each
 * row in turn. The test reads each row's shown value, edits it through its widget, and checks that
 * the value reaches the element and that the change listener saw it. The order of edits matters,
 * because the last assertion compares the whole list of reported changes.
 */
package com.seldato.kformmaster

import android.app.Application
import android.view.View
import android.widget.RadioButton
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.databinding.FormElementBinding
import com.seldato.kformmaster.databinding.FormElementHeaderBinding
import com.seldato.kformmaster.databinding.FormElementSegmentedBinding
import com.seldato.kformmaster.databinding.FormElementSliderBinding
import com.seldato.kformmaster.databinding.FormElementSwitchBinding
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormHeader
import com.seldato.kformmaster.model.FormNumberEditTextElement
import com.seldato.kformmaster.model.FormSegmentedElement
import com.seldato.kformmaster.model.FormSliderElement
import com.seldato.kformmaster.model.FormSwitchElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The form stand-in alone (a bare Application): rows are filled from the elements, changes reach the listener. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FormBuildHelperTest {
    @Test
    fun showsElementsAndReportsChanges() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup runs onCreate; with a bare Application there is no
        // manifest theme, and AppCompat widgets need an AppCompat one.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()
        val list = RecyclerView(activity)
        // The RecyclerView fills the activity, so the row lookups below find rows laid out in it.
        activity.setContentView(list)

        val header = FormHeader().apply { title = "Rarity" }
        // With onValue true and offValue false, a click on the switch should flip the value from
        // false to true.
        val switch = FormSwitchElement<Boolean>(1).apply { onValue = true; offValue = false; setTitle("Only duplicates"); value = false }
        // "Dark" is option index 1 of three, which the checked-button assertion below relies on.
        val segments = FormSegmentedElement<String>().setOptions(listOf("Light", "Dark", "System")).apply { setValue("Dark") }
        // Range 0 to 12 in 12 steps, so each step is 1 and progress maps directly to value.
        val slider = FormSliderElement(3).apply { min = 0; max = 12; steps = 12; value = 4 }
        val number = FormNumberEditTextElement(4).apply { value = "12.5" }
        val changes = mutableListOf<BaseFormElement<*>>()
        val listener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                changes += formElement
            }
        }
        // The element order fixes the adapter positions used below: 0 header, 1 switch, 2
        // segments, 3 slider, 4 number.
        FormBuildHelper(listener, list, false).addFormElements(listOf(header, switch, segments, slider, number))
        // Runs pending main-looper work, then measures and lays out at a fixed 1000 x 8000 px so
        // all five rows are bound; the !! fails the test if the row at i has no holder.
        fun row(i: Int): View {
            shadowOf(activity.mainLooper).idle()
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1000, 8000)
            return list.findViewHolderForAdapterPosition(i)!!.itemView
        }

        val switchRow = FormElementSwitchBinding.bind(row(1))
        assertEquals("Only duplicates", switchRow.formElementTitle.text.toString())
        // A click on the switch widget should write onValue into the element and report the
        // change.
        switchRow.formElementValue.performClick()
        assertEquals(true, switch.value)
        assertSame(switch, changes.last())

        val group = FormElementSegmentedBinding.bind(row(2)).formElementValue
        assertEquals(3, group.childCount)
        // The button at index 1 must start checked, because the value was set to "Dark".
        assertTrue((group.getChildAt(1) as RadioButton).isChecked)
        // A click on the third button should make "System" the element's value.
        group.getChildAt(2).performClick()
        assertEquals("System", segments.value)

        val sliderRow = FormElementSliderBinding.bind(row(3))
        assertEquals("4", sliderRow.formElementProgress.text.toString())
        // Setting progress directly, as a drag would, must carry 7 into the element.
        sliderRow.formElementValue.progress = 7
        assertEquals(7, slider.value)

        val numberField = FormElementBinding.bind(row(4)).formElementValue
        assertEquals("12.5", numberField.text.toString())
        // Typing into the field must reach the element as the string "20".
        numberField.setText("20")
        assertEquals("20", number.value)
        // Exactly one report per edited element, in edit order; the header never reports.
        assertEquals(listOf(switch, segments, slider, number), changes)

        // The title is changed after binding; row(0) idles and lays out again, so the new text
        // must appear.
        header.title = "Rarity (3)"
        assertEquals("Rarity (3)", FormElementHeaderBinding.bind(row(0)).formElementTitle.text.toString())
    }
}
