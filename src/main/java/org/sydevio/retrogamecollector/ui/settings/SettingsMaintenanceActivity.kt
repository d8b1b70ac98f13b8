/*
 * Shows maintenance actions for one CollectorApp as a column of buttons. The app arrives in the
 * intent under inputCollectorApp; without it the activity finishes at once. onCreate builds the
 * view model and passes it a callback that backs up all apps for diagnostic export. It then turns
 * each identifier into a FormButtonElement numbered by its list position. A button press sends
 * that number to the view model, which shows a warning or runs the action, and sets the result to
 * RESULT_OK.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.seldato.kformmaster.helper.FormBuildHelper
import com.seldato.kformmaster.listener.OnFormElementValueChangedListener
import com.seldato.kformmaster.model.BaseFormElement
import com.seldato.kformmaster.model.FormButtonElement
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.datasource.BackupManager
import org.sydevio.retrogamecollector.datasource.CollectorAppDatasource
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.ui.PGBaseActivity
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.objectFor

class SettingsMaintenanceActivity : PGBaseActivity() {

    private lateinit var formListener: OnFormElementValueChangedListener
    private lateinit var formBuilder: FormBuildHelper

    private lateinit var viewModel: SettingsMaintenanceActivityViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pg_settings_activity)
        setResult(RESULT_CANCELED)

        // A missing extra and one of the wrong type both end here; the return leaves onCreate
        // after finish(), so the lateinit fields below stay unset.
        val collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp ?: run {
            finish()
            return
        }

        // The export runs BackupManager.backup over CollectorAppDatasource.allApps with this
        // activity as context, so the view model never touches backup code.
        viewModel = SettingsMaintenanceActivityViewModel(this, collectorApp, onRequestDiagnosticExport = {
            BackupManager.backup(this, CollectorAppDatasource.allApps, true)
        })

        val navView = findViewById<PGNavigationBarView>(R.id.navigationBarView)

        navView.configure(viewModel.settingViewModel)

        formListener = object : OnFormElementValueChangedListener {
            override fun onValueChanged(formElement: BaseFormElement<*>) {
                // formElements gives each button its list index, which arrives here as tag.
                // didSelect uses it as a position in identifiers, so both lists must keep the same
                // order.
                viewModel.didSelect(formElement.tag)
                // Set on any press, even if the user then declines the warning dialog.
                setResult(RESULT_OK)
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.formView)

        formBuilder = FormBuildHelper(formListener, recyclerView, false)
        formBuilder.addFormElements(formElements())
    }

    private fun formElements(): List<BaseFormElement<*>> {
        return this.viewModel.identifiers.mapIndexed { index, identifier ->
            val buttonElement = FormButtonElement(index)
            buttonElement.value = identifier.title(this)
            buttonElement
        }
    }

    companion object {
        /**
         * Intent extra key under which the caller must put the CollectorApp.
         */
        const val inputCollectorApp = "collectorApp"
    }
}
