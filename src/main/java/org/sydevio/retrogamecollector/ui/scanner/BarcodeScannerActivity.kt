/*
 * Runs a back-camera preview with barcode analysis and passes each accepted code to a view model
 * that owns the scanned list. The view model reports back through callbacks for readiness, list
 * changes, messages and closing. A detection is accepted only after the analyzer reports the same
 * value twice in a row, the value differs from lastBarcode, and scanAllowed is true. An accepted
 * detection triggers didScan and a vibration, then blocks scanning for one second. Deleting an
 * entry clears both barcode caches so that the same code can be scanned again.
 */
package org.sydevio.retrogamecollector.ui.scanner

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executors
import org.sydevio.retrogamecollector.R
import org.sydevio.retrogamecollector.coordinator.ActivityCoordinator
import org.sydevio.retrogamecollector.model.CollectorApp
import org.sydevio.retrogamecollector.model.Game
import org.sydevio.retrogamecollector.ui.components.EmptyStateView
import org.sydevio.retrogamecollector.ui.components.PGNavigationBarView
import org.sydevio.retrogamecollector.util.PGDialog
import org.sydevio.retrogamecollector.util.PGTogglePopup
import org.sydevio.retrogamecollector.util.objectFor

class BarcodeScannerActivity : AppCompatActivity(), BarcodeScannerRecyclerAdapterDelegate {

    companion object {
        const val inputCollectorApp = "collectorApp"
    }

    private var collectorApp: CollectorApp? = null
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? = null
    /**
     * Single background thread on which the analyzer is registered; it is shared by every frame.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    private val imageAnalysis: ImageAnalysis
    private var viewModel: BarcodeScannerViewModel? = null
    private var adapter: BarcodeScannerRecyclerAdapter? = null
    private var lastBarcode: String? = null
    private var scanAllowed = true
    private var barcodeCache: String? = null

    init {
        imageAnalysis = ImageAnalysis.Builder().build().apply {
            // Example with frames A,A,A,A: the first sets the cache, the second clears it and
            // fires A, the third sets it again, and the fourth matches but is suppressed because
            // lastBarcode is A. With frames A,B,B, only B fires.
            setAnalyzer(cameraExecutor, BarcodeAnalyzer { barcode ->
                if (barcodeCache != barcode) {
                    barcodeCache = barcode
                } else {
                    // Require the same code twice in a row
                    barcodeCache = null
                    // This suppresses repeats until a different code is accepted or a deletion
                    // resets lastBarcode.
                    if (lastBarcode != barcode) {
                        onDetectBarcode(barcode)
                    }
                }
            })
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen cannot work without a collector app, so it closes before inflating the
        // layout; the non-null assertion used when building the view model relies on this check.
        collectorApp = intent.objectFor(inputCollectorApp) as? CollectorApp
        if (collectorApp == null) { finish(); return }

        setContentView(R.layout.activity_barcode_scanner)
        
        // The camera is bound only once the provider future completes, and the listener runs on
        // the main executor.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture?.let { future ->
            future.addListener( {
                bindPreview(future.get())
            }, ContextCompat.getMainExecutor(this))
        }

        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        // enableScanning hides the bar whichever value it receives.
        progressBar.visibility = View.VISIBLE   // Initially show, until scanner is ready

        // The callbacks are, in order: scanner readiness, data changed, message (text, success,
        // sticky) and close.
        viewModel = BarcodeScannerViewModel(this, collectorApp!!, { isScannerReady ->
            enableScanning(isScannerReady)

        }, {
            updateView()

        }, { text, success, sticky ->
            showMessage(text, success, sticky)

        }, {
            finish()    // Close actions result in closing the screen
        })

        // Setup nav bar
        val navigationBar = findViewById<PGNavigationBarView>(R.id.navigationBar)
        viewModel?.let { viewModel ->
            navigationBar.configure(
                viewModel.title,
                null,
                PGNavigationBarView.ButtonAction(getString(R.string.quickAdd), {
                    showSelectionQuickAdd()
                }),
                viewModel.description,
                viewModel.icon,
            )
        }

        // Setup empty state
        val emptyStateView = findViewById<EmptyStateView>(R.id.emptyStateView)
        viewModel?.let { viewModel ->
            emptyStateView.configure(
                viewModel.emptyStateTitle,
                viewModel.emptyStateDescription,
            )
        }

        // The permission is requested, with request code 0, only when it is not yet granted.
        checkPermissions()
        updateView()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setBackgroundColor(resources.getColor(R.color.transparentClouds))
    }

    override fun onBackPressed() {
        // Without a view model, back behaves normally and the let block below is skipped.
        if(viewModel == null) { super.onBackPressed() }

        viewModel?.let { viewModel ->
            if(!viewModel.showCloseWarning()) {
                super.onBackPressed()
            }
            else {
                // Show warning
                viewModel.closeWarning.show()
            }
        }
    }

    private fun showSelectionQuickAdd() {
        viewModel?.let { viewModel ->
            val togglePopupEntries = viewModel.togglePopupEntries()

            // Root view of this activity's window
            val currentReference = window.decorView.rootView
            // The popup is anchored to the window's root view, and the chosen toggles are handed
            // straight to the view model.
            PGTogglePopup.show(currentReference,
                togglePopupEntries,
                getString(R.string.applyToAllScannedGames),
                { toggles ->
                    viewModel.didAddToggles(toggles)
                })
        }
    }

    override fun onDestroy() {
        // The view model is told before the reference is dropped; afterwards every viewModel?.
        // call does nothing.
        viewModel?.willDie()
        viewModel = null

        super.onDestroy()
    }

    private fun enableScanning(isEnabled: Boolean) {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
        // The view model's readiness gates detections through onDetectBarcode.
        scanAllowed = isEnabled
    }

    private fun bindPreview(cameraProvider: ProcessCameraProvider) {
        val preview: Preview = Preview.Builder().build()

        val cameraSelector: CameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()

        preview.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).surfaceProvider)

        // Both the preview and the shared analysis use case follow this activity's lifecycle, so
        // the camera stops and resumes with the screen.
        cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis)
    }

    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
        }
    }

    private fun onDetectBarcode(barcode: String) {
        // A rejected detection leaves lastBarcode unchanged, so the same code may still be
        // accepted later.
        if(!scanAllowed) { return }   // Scanning not allowed, currently!

        lastBarcode = barcode
        viewModel?.didScan(barcode)

        vibrate()
        // Blocking afterwards stops the next repeated pair of frames from firing immediately.
        blockScanning()
    }

    private fun blockScanning() {
        scanAllowed = false

        // Scanning is re-enabled after 1000 ms.
        Handler().postDelayed({
            scanAllowed = true
        }, 1000)
    }

    private fun vibrate() {
        val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // On devices without a vibrator, or below API 29, no feedback is given.
        if (vibrator.hasVibrator() && Build.VERSION.SDK_INT >= 29) {
            vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
        }
    }

    private fun updateView() {
        viewModel?.let { viewModel ->

            // Adapter
            adapter = BarcodeScannerRecyclerAdapter(viewModel, this).apply {
                delegate = this@BarcodeScannerActivity
            }
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            recyclerView.adapter = adapter
            recyclerView.setPadding(0, 0, 0, 0)

            // Empty state
            val emptyStateView = findViewById<EmptyStateView>(R.id.emptyStateView)
            emptyStateView.visibility = if (viewModel.showEmptyState) View.VISIBLE else View.GONE
        }
    }
    override fun didRequestGameDetail(game: Game) {
        collectorApp?.let {
            ActivityCoordinator.openGameDetail(game, it, this)
        }
    }
    override fun didRequestDeletion(barcode: String) {
        // The confirmation dialog has an empty title.
        PGDialog.yesno(this, "", getString(R.string.deleteConfirmation), true, {
            // Make sure to clear the barcode, so that it can be added again
            lastBarcode = null
            barcodeCache = null

            // Deletion
            viewModel?.remove(barcode)

        }).show()
    }

    private fun showMessage(text: String?, success: Boolean, sticky: Boolean) {
        if(text == null) { hideMessage(); return }

        val messageLabel = findViewById<TextView>(R.id.messageLabel)
        // The background colour reflects the success flag.
        messageLabel.setBackgroundColor(getColor(if(success) R.color.positiveDark else R.color.belizeHole))
        messageLabel.text = text
        messageLabel.visibility = View.VISIBLE

        if(!sticky) {
            // A non-sticky message hides after 3000 ms only if the label still shows the same
            // text. For example, if message A is followed by B within 3 s, A's timer finds B and
            // leaves it visible.
            Handler().postDelayed({
                // If it hasn't changed, meanwhile
                if (text == messageLabel.text) {
                    hideMessage()
                }
            }, 3000)
        }
    }
    private fun hideMessage() {
        val messageLabel = findViewById<TextView>(R.id.messageLabel)
        messageLabel.text = null
        // INVISIBLE keeps the label's layout space, so the views around it don't shift.
        messageLabel.visibility = View.INVISIBLE
    }
}
