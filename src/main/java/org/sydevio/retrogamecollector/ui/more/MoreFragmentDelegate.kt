/*
 * Declares no methods; MoreFragment only holds a nullable reference to it.
 */
package org.sydevio.retrogamecollector.ui.more

interface MoreFragmentDelegate {
}
