/*
 * Combines both statistics fragment callbacks so that one object can serve the pager.
 */
package org.sydevio.retrogamecollector.ui.more

interface MorePagerAdapterDelegate: MainStatisticsFragmentDelegate, SecondaryStatisticsFragmentDelegate
