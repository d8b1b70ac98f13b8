/*
 * Declares a one-method contract for starting a Flutter session.
 */
package org.sydevio.retrogamecollector.datasource

interface FlutterStandaloneCommunicatorProtocol {
    fun startFlutterSession();
}
