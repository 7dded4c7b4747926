/*
 * Returns an external-cache File named by a fixed prefix plus payload.
 */
package com.pritario.app.test

import android.content.Context

import java.io.File

object ImageUtils {

    private var BASE_IMAGE_NAME = "PMSCl"

    fun getTemporalFile(context: Context, payload: String): File {
        return File(context.externalCacheDir, BASE_IMAGE_NAME + payload)
    }
}
