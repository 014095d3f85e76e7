package com.elrilor.engine

/**
 * One byte becomes two lowercase hex digits; the byte 127 gives "7f".
 */
internal object HexByteFormatter19 : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
