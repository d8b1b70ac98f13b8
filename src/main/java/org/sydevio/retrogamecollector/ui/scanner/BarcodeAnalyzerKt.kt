package org.sydevio.retrogamecollector.ui.scanner
