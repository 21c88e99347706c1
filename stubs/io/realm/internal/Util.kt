// Stand-in for Realm's io.realm.internal.Util (see ../Realm.kt): tells whether the app runs on an emulator.
package io.realm.internal

import android.os.Build

object Util {
    @JvmStatic
    fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk")
}
