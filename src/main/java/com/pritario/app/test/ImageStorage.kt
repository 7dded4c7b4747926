/*
 * Saves bitmaps as JPEG files under an "<app_name>Images" folder at the external storage root, and
 * finds them again later. The save methods and getImage build the same folder paths from the
 * `from` value, so a file saved under one key can be found under the matching key. Sent images and
 * thumbnails get a .nomedia marker so the media scanner skips them. Save methods report their
 * result as the string "success" or an empty string, never as an exception.
 */
package com.pritario.app.test

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment

import com.pritario.app.pmsclient.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * context is used only to read the app_name string that starts every folder name.
 */
class ImageStorage(internal var context: Context) {


    /**
     * Returns "success" when the file is written or already exists, and "" when compressing or
     * writing throws.
     */
    fun saveToSdCard(bitmap: Bitmap, from: String, filename: String): String {
        var stored = ""
        val sdcard = Environment.getExternalStorageDirectory()
        var folder = ""
        // "sent" and "profile" get their own subfolders. Any other value, including "thumb", uses
        // the base <app_name>Images folder.
        if (from == "sent") {
            folder = "/" + context.getString(R.string.app_name) + "Images/Sent"
        } else if (from == "profile") {
            folder = "/" + context.getString(R.string.app_name) + "Images/Profile"
        } else {
            folder = "/" + context.getString(R.string.app_name) + "Images"
        }
        val folder_path = File(sdcard.absoluteFile, folder)
        // Only the Sent folder gets a .nomedia marker, so profile and base images stay visible to
        // gallery scanning.
        if (from == "sent") {
            folder_path.mkdirs()
            val fileNoMedia = File(folder_path.absoluteFile, ".nomedia")
            try {
                if (!fileNoMedia.exists()) {
                    fileNoMedia.createNewFile()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else if (from == "profile") {
            folder_path.mkdirs()
        } else {
            // mkdir creates only the last level. That is enough here because the base folder sits
            // directly under the storage root.
            folder_path.mkdir()
        }
        val file = File(folder_path.absoluteFile, filename)
        // An existing file is never overwritten, so saving a new bitmap under a reused filename
        // keeps the old image.
        if (file.exists()) {
            return "success";
        }
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
            }
            stored = "success";
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return stored
    }

    /**
     * Same flow as saveToSdCard, but always into the hidden .thumbnails folder with a .nomedia
     * marker, and at JPEG quality 80 instead of 90.
     */
    fun saveThumbNail(bitmap: Bitmap, filename: String): String {
        var stored = ""
        val folder = "/" + context.getString(R.string.app_name) + "Images/.thumbnails";
        val sdcard = Environment.getExternalStorageDirectory()
        val folder_path = File(sdcard.absoluteFile, folder)
        folder_path.mkdirs()
        val fileNoMedia = File(folder_path.absoluteFile, ".nomedia")
        try {
            if (!fileNoMedia.exists()) {
                fileNoMedia.createNewFile()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val file = File(folder_path.absoluteFile, filename)
        if (file.exists()) {
            return "success";
        }
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
            }
            stored = "success";
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return stored
    }

    /**
     * Builds a path matching the save methods' folders, with "thumb" mapping to .thumbnails. The
     * returned File may not exist. Null comes back only when the storage root is missing or
     * building the path throws.
     */
    fun getImage(from: String, imagename: String): File? {
        var file: File? = null
        try {
            var folder = ""
            val sdcard = Environment.getExternalStorageDirectory()
            val dir = File(sdcard.absolutePath)
            if (!dir.exists()) {
                return null;
            }
            if (from == "sent") {
                folder = "/" + context.getString(R.string.app_name) + "Images/Sent/"
            } else if (from == "profile") {
                folder = "/" + context.getString(R.string.app_name) + "Images/Profile/"
            } else if (from == "thumb") {
                folder = "/" + context.getString(R.string.app_name) + "Images/.thumbnails/"
            } else {
                folder = "/" + context.getString(R.string.app_name) + "Images/"
            }
            file = File(dir.toString() + folder + imagename)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return file
    }

    /**
     * Decodes the whole file, so true means the file exists and holds a readable image, not just
     * that the path exists. Each call costs a full bitmap decode.
     */
    fun checkifImageExists(from: String, imagename: String): Boolean {
        val file = getImage(from, imagename) ?: return false
        val imgPath = file.absolutePath
        return BitmapFactory.decodeFile(imgPath) != null
    }
}
