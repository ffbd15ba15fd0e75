/*
 * Immutable value for one browse row; isCountry tells its two kinds apart.
 */
package com.cyvitec.torogoztv

data class BrowseItem(val isCountry: Boolean, val key: String, val icon: String, val title: String, val count: Int)
