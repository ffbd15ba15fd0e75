/*
 * Immutable channel record: stream URL, country and category keys with display text, optional
 * logo.
 */
package com.cyvitec.torogoztv

data class Channel(
    val number: Int,
    val name: String,
    val url: String,
    val countryKey: String,
    val country: String,
    val flag: String,
    val categoryKey: String,
    val category: String,
    val logo: String?,
    val isSV: Boolean
)
