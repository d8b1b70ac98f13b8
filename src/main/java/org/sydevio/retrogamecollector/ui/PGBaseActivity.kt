/*
 * Base activity that, on creation, lets tablets follow the sensor and locks other devices to
 * portrait.
 */
package org.sydevio.retrogamecollector.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.sydevio.retrogamecollector.util.Utils

open class PGBaseActivity : AppCompatActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		// Runs before super.onCreate, so subclass setup after super already sees the orientation.
		lockPortraitForPhones()
		super.onCreate(savedInstanceState)
	}

	fun lockPortraitForPhones() {
		requestedOrientation = if (Utils.isTablet(this)) {
			ActivityInfo.SCREEN_ORIENTATION_SENSOR
		} else {
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
		}
	}
}
