/*
 * Query and edit helpers over a list of GameQuantity entries. The has checks report whether any
 * matching entry has a positive value, the quantity functions read counts, and setQuantity,
 * removeNonDefaults and isComplex edit or inspect a list in which the Default region is the plain
 * case.
 */
@file:JvmName("GameQuantityKt")

package org.sydevio.retrogamecollector.model

import org.sydevio.retrogamecollector.model.GameQuantity.Item
import org.sydevio.retrogamecollector.model.GameQuantity.Item.Box
import org.sydevio.retrogamecollector.model.GameQuantity.Item.Game
import org.sydevio.retrogamecollector.model.GameQuantity.Item.Manual

fun hasGame(quantities: List<GameQuantity>): Boolean {
    return quantities.filter { it.item == Game && it.value > 0 }.isNotEmpty()
}

fun hasGame(quantities: List<GameQuantity>, region: GameRegion): Boolean {
    return quantities.filter { it.item == Game && it.value > 0 && it.region == region }.isNotEmpty()
}

fun hasManual(quantities: List<GameQuantity>): Boolean {
    return quantities.filter { it.item == Manual && it.value > 0 }.isNotEmpty()
}

fun hasBox(quantities: List<GameQuantity>): Boolean {
    return quantities.filter { it.item == Box && it.value > 0 }.isNotEmpty()
}

fun has(quantities: List<GameQuantity>, region: GameRegion, item: Item): Boolean {
    return quantities.filter { it.item == item && it.region == region && it.value > 0 }.isNotEmpty()
}

fun has(quantities: List<GameQuantity>, region: GameRegion): Boolean {
    return quantities.filter { it.region == region && it.value > 0 }.isNotEmpty()
}

fun has(quantities: List<GameQuantity>, item: Item): Boolean {
    return quantities.filter { it.item == item && it.value > 0 }.isNotEmpty()
}

/**
 * Takes only the first matching entry, so duplicates are not summed, and none found gives 0.
 */
fun quantity(quantities: List<GameQuantity>, region: GameRegion, item: Item): Int {
    return quantities.firstOrNull { it.item == item && it.region == region }?.value ?: 0
}

/**
 * Sums across all regions; for example, Game entries of 1 in PAL and 2 in NTSC give 3.
 */
fun List<GameQuantity>.quantity(item: Item): Int {
    return filter { it.item == item }.sumBy { it.value }
}

fun MutableList<GameQuantity>.setQuantity(region: GameRegion, item: Item, newQuantity: Int) {
    removeAll { it.region == region && it.item == item }
    // A count of zero or less drops the pair, except in Default, which keeps an entry even at 0.
    // The new entry has mediaId 0 whatever the removed one had.
    if (newQuantity > 0 || region == GameRegion.Default) {
        add(GameQuantity(region, item, newQuantity))
    }
}

fun MutableList<GameQuantity>.removeNonDefaults() {
    removeAll { it.region != GameRegion.Default }
}

fun List<GameQuantity>.isComplex(): Boolean {
    return filter { it.region != GameRegion.Default || it.value > 1 }.isNotEmpty()
}
