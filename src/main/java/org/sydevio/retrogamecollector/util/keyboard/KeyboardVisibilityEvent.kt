package org.sydevio.retrogamecollector.util.keyboard

/**
 * File-private ratio; for example, 0.15 of a 2000 px height is 300 px.
 */
private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15
