/*
 * Storage read and write permissions, grouped so they can be requested together as one array.
 */
package com.pritario.app.helper

import android.Manifest

object PermissionUtils {
    val HOMEPAGE_PERMISSION = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
