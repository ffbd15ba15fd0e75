/*
 * Formats one byte as two lowercase hex digits, masking it to 0–255 first so that -1 becomes "ff".
 */
package com.cyvitec.torogoztv

object ParentalSaltByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
