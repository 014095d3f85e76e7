/*
 * Function object that returns a storage volume's state string.
 */
package com.elrilor.engine

import android.os.storage.StorageVolume

internal object StorageVolumeState : (StorageVolume) -> CharSequence {
    override fun invoke(volume: StorageVolume): CharSequence = volume.state
}
