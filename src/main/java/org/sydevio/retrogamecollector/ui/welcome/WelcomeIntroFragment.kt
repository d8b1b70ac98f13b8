/*
 * Shows one intro page of the welcome flow, filling an icon, title, subtitle and background from a
 * WelcomeIntroFragmentViewModel. The owner must call configure before the fragment resumes, and
 * each onResume then redraws the whole view from that model.
 */
package org.sydevio.retrogamecollector.ui.welcome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.joanzapata.iconify.widget.IconTextView
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator

class WelcomeIntroFragment : Fragment() {

    /**
     * Only configure sets this, and the fragment saves it nowhere, so a recreated instance starts
     * with null.
     */
    private var viewModel: WelcomeIntroFragmentViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_welcome_intro, container, false)
        return rootView
    }

    override fun onResume() {
        super.onResume()

        updateView()
    }

    fun configure(viewModel: WelcomeIntroFragmentViewModel) {
        this.viewModel = viewModel
    }

    private fun updateView() {
        // Without a model the views are left untouched, and control goes to
        // ActivityCoordinator.appRestart instead.
        val viewModel = this.viewModel ?: run {
            ActivityCoordinator.appRestart(context!!)
            return
        }

        requireView().findViewById<IconTextView>(R.id.iconImageView).text = viewModel.icon()
        requireView().findViewById<TextView>(R.id.titleLabel).text = viewModel.title()
        requireView().findViewById<TextView>(R.id.subtitleLabel).text = viewModel.subTitle()

        requireView().findViewById<ConstraintLayout>(R.id.mainContainer).setBackgroundResource(viewModel.backgroundResource())

        // Pages whose model reports hasBackground, such as OnlineInfo, get the
        // transparentBelizeHole tint behind both labels, while Welcome keeps them transparent.
        val backgroundColor = resources.getColor(if (viewModel.hasBackground()) R.color.transparentBelizeHole else R.color.transparent)
        requireView().findViewById<TextView>(R.id.titleLabel).setBackgroundColor(backgroundColor)
        requireView().findViewById<TextView>(R.id.subtitleLabel).setBackgroundColor(backgroundColor)
    }

}
