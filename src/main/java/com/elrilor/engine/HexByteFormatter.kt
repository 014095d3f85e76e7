package com.elrilor.engine

/**
 * Two lowercase hex digits per byte; negative bytes print unsigned, so -1 gives "ff".
 */
internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence = "%02x".format(b)
}
