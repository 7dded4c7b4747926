/*
 * Opens a chooser for any image and later turns the returned content Uri into a Bitmap, returning
 * null when the pick was cancelled or came back without a Uri.
 */
package com.pritario.app.test

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.fragment.app.Fragment

/**
 * Gallery pick: the chooser result comes back to the fragment with request code PICK_IMAGE_ID.
 */
object ImagePicker {

    const val PICK_IMAGE_ID = 234

    fun pickImage(fragment: Fragment, title: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        fragment.startActivityForResult(Intent.createChooser(intent, title), PICK_IMAGE_ID)
    }

    fun getImageFromResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Bitmap? {
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) return null
        // The stream is closed after decoding; a null stream or data that cannot be decoded yields
        // null.
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }
}
