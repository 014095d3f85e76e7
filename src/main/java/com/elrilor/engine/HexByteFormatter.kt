package com.elrilor.engine

/**
 * Two lowercase hex digits per byte, zero-padded; negative bytes print unsigned. The byte 0 gives
 * "00", 10 gives "0a", 127 gives "7f", -1 gives "ff", -16 gives "f0" and -128 gives "80".
 */
internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
