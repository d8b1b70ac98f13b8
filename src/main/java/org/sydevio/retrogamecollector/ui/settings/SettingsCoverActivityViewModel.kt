/*
 * Builds the cover-setting rows for one collector app and turns a row selection into either a
 * preference write or a confirmation dialog. The init block fixes the rows once: a switch for
 * PAL-before-NTSC cover order, plus a high-resolution covers button only when the app has no
 * custom console type. didSelect looks up the row by index and dispatches on its identifier, so
 * callers must use the order of elements.
 */
package org.sydevio.retrogamecollector.ui.settings

import android.content.Context
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.coordinator.Preferences
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.util.PGDialog

class SettingsCoverActivityViewModel(val context: Context, val collectorApp: CollectorApp) {

    enum class Identifier {PALBeforeNTSC, RequestHiResCovers}
    /**
     * Each row carries an Identifier, so didSelect acts on what the row is and not on its
     * position.
     */
    sealed class FormElement(val title: String, val identifier: SettingsCoverActivityViewModel.Identifier) {
        class SwitchModel(title: String, var isOn: Boolean, identifier: SettingsCoverActivityViewModel.Identifier) : FormElement(title, identifier)
        class ButtonModel(title: String, identifier: SettingsCoverActivityViewModel.Identifier) : FormElement(title, identifier)
    }

    val settingViewModel = SettingViewModel(settingType = SettingViewModel.Type.Cover,
        context = context, collectorApp = collectorApp)

    /**
     * Holds one or two rows, and index 0 is always the PAL switch.
     */
    var elements: List<SettingsCoverActivityViewModel.FormElement>

    init {
        val list = mutableListOf<SettingsCoverActivityViewModel.FormElement>(FormElement.SwitchModel(
            title = context.getString(R.string.showPalBeforeNTSC),
            isOn = Preferences.palBeforeNtscCovers(),
            identifier = SettingsCoverActivityViewModel.Identifier.PALBeforeNTSC)
        )
        // high resolution covers are only offered for the built-in consoles
        if (collectorApp.customConsoleType == null) {
            list.add(FormElement.ButtonModel(context.getString(R.string.downloadHighResCovers), SettingsCoverActivityViewModel.Identifier.RequestHiResCovers))
        }
        elements = list
    }

    /**
     * value is only used for the PAL switch. For the button it is ignored and the caller gets a
     * dialog to show. An index outside elements throws.
     */
    fun didSelect(index: Int, value: Boolean): PGDialog? {
        return when (elements[index].identifier) {
            Identifier.PALBeforeNTSC -> {
                Preferences.setPalBeforeNtscCovers(value)
                null
            }
            Identifier.RequestHiResCovers -> {
                highResCoverRequestDialog(context, collectorApp)
            }
        }
    }

    companion object {
        /**
         * The closure sets both the hi-res request flag and the redownload flag for this app, then
         * opens the overview.
         */
        fun highResCoverRequestDialog(context: Context, collectorApp: CollectorApp): PGDialog {
            return PGDialog.yesno(context, context.getString(R.string.downloadHighResCovers),
                context.getString(R.string.highresCoverDownloadRequest), false) {
                Preferences.setRequestedHiResCovers(true, collectorApp)
                Preferences.setRedownloadCovers(true, collectorApp)
                ActivityCoordinator.openOverview(context)
            }
        }
    }

}
