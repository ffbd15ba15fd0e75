/*
 * Sorts category groups so that SV groups come first, judging each group only by the first channel
 * in its list.
 */
package com.cyvitec.torogoztv

// Orden descendente por isSV del primer canal de cada grupo: los grupos SV van primero.
class BrowseItemsSvComparator : Comparator<Map.Entry<String, List<Channel>>> {
    override fun compare(a: Map.Entry<String, List<Channel>>, b: Map.Entry<String, List<Channel>>): Int {
        // Calling first() throws on an empty list, so every group must hold at least one channel.
        return b.value.first().isSV.compareTo(a.value.first().isSV)
    }
}
