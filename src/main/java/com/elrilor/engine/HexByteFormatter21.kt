package com.elrilor.engine

/**
 * Pads to two lowercase hex digits; the byte 0 gives "00" and -16 gives "f0".
 */
internal object HexByteFormatter21 : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
