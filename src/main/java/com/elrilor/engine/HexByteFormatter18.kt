package com.elrilor.engine

/**
 * Always two lowercase hex digits per byte, zero-padded; -128 gives "80".
 */
internal object HexByteFormatter18 : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
