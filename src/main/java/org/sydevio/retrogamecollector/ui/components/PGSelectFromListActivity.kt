/*
 * A screen that shows a list of strings as tappable form rows and returns the position of the
 * tapped row. It reads the title and the item list from the launching intent and builds the view
 * model's elements into the form. The first value change puts the element's tag into the result
 * intent, sets RESULT_OK and finishes the screen. The casts fail if the intent holds other types
 * under those keys.
 */
package org.sydevio.retrogamecollector.ui.components

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.util.addObject
import org.sydevio.retrogamecollector.util.objectFor

class PGSelectFromListActivity : PGBaseActivity() {

    /**
     * Keys shared with callers: the caller supplies the title and item list, and reads the
     * selection back from the result.
     */
    companion object {
        const val intentTitle = "title"
        const val intentItemList = "itemList"
        const val intentSelectedItem = "selectedItem"
    }
    private var formBuilder: FormBuildHelper? = null
    private var formListener: OnFormElementValueChangedListener? = null
    private lateinit var viewModel: PGSelectFromListActivityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pg_settings_activity)

        val title = intent.objectFor(intentTitle) as String
        val itemList = intent.objectFor(intentItemList) as List<String>
        viewModel = PGSelectFromListActivityViewModel( itemList )

        val navigationBarView = findViewById<PGNavigationBarView>(R.id.navigationBarView)
        navigationBarView.configure( title )

        // The listener has to exist before FormBuildHelper is constructed, because it is passed in
        // at construction.
        formListener = object : OnFormElementValueChangedListener {

            override fun onValueChanged(formElement: BaseFormElement<*>) {
                val result = Intent()
                // The tag is the list position assigned by the view model, so the caller receives
                // an Int index, not the string.
                result.addObject(intentSelectedItem, formElement.tag)
                setResult(Activity.RESULT_OK, result)
                finish()
            }
        }
        formBuilder = FormBuildHelper( formListener, findViewById<RecyclerView>(R.id.formView), false)
        formBuilder?.addFormElements( viewModel.formElements )
    }
}
