/*
 * Orders category entries by the order that catInfo gives for each key, without looking at the
 * channels.
 */
package com.cyvitec.torogoztv

// Orden ascendente por catInfo(categoría).order.
class BrowseItemsOrderComparator : Comparator<Map.Entry<String, List<Channel>>> {
    override fun compare(a: Map.Entry<String, List<Channel>>, b: Map.Entry<String, List<Channel>>): Int =
        compareValues(catInfo(a.key).order, catInfo(b.key).order)
}
