/*
 * Maps each byte to two lowercase hex digits, masking it first so that -1 gives "ff".
 */
package com.cyvitec.torogoztv

// Hex de un byte con dos dígitos.
object Sha256ByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b.toInt() and 0xFF)
}
