/*
 * Feeds camera frames to the ML Kit barcode scanner and reports each decoded barcode's raw value
 * to the listener. A null raw value is reported as an empty string.
 */
package org.sydevio.retrogamecollector.ui.scanner

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

typealias BarcodeListener = (barcode: String) -> Unit

class BarcodeAnalyzer(private val barcodeListener: BarcodeListener) : ImageAnalysis.Analyzer {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient()

    override fun analyze(imageProxy: ImageProxy) {
        imageProxy.image?.let { image ->
            InputImage.fromMediaImage(image, imageProxy.imageInfo.rotationDegrees).let {
                scanner.process(it)
                        .addOnSuccessListener { barcodeList ->
                            for (barcode in barcodeList) {
                                barcodeListener(barcode.rawValue ?: "")
                            }
                        }
                        .addOnFailureListener {
                        }
                        .addOnCompleteListener {
                            // Closing in the completion listener releases the frame after either
                            // success or failure. CameraX delivers no further frames to the
                            // analyzer until the current one is closed.
                            imageProxy.close()
                        }
            }
        }
    }
}
