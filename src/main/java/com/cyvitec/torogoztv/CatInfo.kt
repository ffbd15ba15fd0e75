/*
 * Immutable icon, label and sort-order value, with data-class equality and copy.
 */
package com.cyvitec.torogoztv

data class CatInfo(val icon: String, val label: String, val order: Int)
