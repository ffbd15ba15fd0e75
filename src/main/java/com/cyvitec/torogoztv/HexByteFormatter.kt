/*
 * A function object that turns one byte into two lowercase hex digits, fit for joinToString.
 */
package com.cyvitec.torogoztv

// Hex de un byte con dos dígitos.
object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
