/*
 * Sorts URLs by the channel number their entry in the given map holds, lowest first.
 */
package com.cyvitec.torogoztv

// Orden ascendente por número de canal; las URLs sin canal conocido van al final.
class BlockedChannelNumberComparator(
    private val byUrl: Map<String, Channel>
) : Comparator<String> {
    /**
     * A URL that is missing from the map counts as Int.MAX_VALUE, so two such URLs compare as
     * equal.
     */
    override fun compare(a: String, b: String): Int =
        compareValues(byUrl[a]?.number ?: Int.MAX_VALUE, byUrl[b]?.number ?: Int.MAX_VALUE)
}
