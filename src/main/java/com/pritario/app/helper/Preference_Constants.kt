/*
 * Keys for the AppPreferences string store; each value is the stored key name, so changing one
 * orphans any data saved under the old name.
 */
package com.pritario.app.helper

object Preference_Constants {
    const val PREF_KEY_USER_ID = "user_id"
    const val PREF_KEY_CLIENT_ID = "client_id"
    const val PREF_KEY_USER_IMAGE = "user_image"
    const val PREF_KEY_USER_NAME = "user_name"
    const val PREF_KEY_USER_FIRST_NAME = "user_first_name"
    const val PREF_KEY_ADDPROJECT = "add_project"
    const val PREF_KEY_USER_UPLOADEDPATH = "user_uploaded_path"
}
