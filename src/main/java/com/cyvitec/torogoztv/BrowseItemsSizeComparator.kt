/*
 * Wraps another comparator and breaks its ties by group size, so larger categories lead within an
 * equal rank.
 */
package com.cyvitec.torogoztv

// Desempate por número de canales de cada categoría: más canales, más arriba.
// Solo se aplica cuando el comparador anterior empata.
class BrowseItemsSizeComparator(
    private val previous: Comparator<Map.Entry<String, List<Channel>>>
) : Comparator<Map.Entry<String, List<Channel>>> {
    override fun compare(a: Map.Entry<String, List<Channel>>, b: Map.Entry<String, List<Channel>>): Int {
        val byPrevious = previous.compare(a, b)
        if (byPrevious != 0) return byPrevious
        // The swapped operands make this descending: for sizes 5 and 2, 2.compareTo(5) is -1, so
        // the 5-channel group sorts first.
        return b.value.size.compareTo(a.value.size)
    }
}
