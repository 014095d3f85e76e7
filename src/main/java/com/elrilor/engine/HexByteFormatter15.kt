package com.elrilor.engine

/**
 * Formats a byte as two lowercase hex digits; the byte 10 gives "0a".
 */
internal object HexByteFormatter15 : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
