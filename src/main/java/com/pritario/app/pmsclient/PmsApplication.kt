/*
 * Prepares process-wide state at startup: preferences come first so that any later read finds the
 * store ready, then the connectivity flag is seeded, then a receiver is registered that keeps the
 * flag current for the life of the process.
 */
package com.pritario.app.pmsclient

import android.app.Application
import android.content.IntentFilter
import android.net.ConnectivityManager

import com.pritario.app.helper.AppPreferences
import com.pritario.app.helper.NetworkReceiver

class PmsApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppPreferences.init(this)
        NetworkReceiver.isConnected = NetworkReceiver.isOnline(this)
        registerReceiver(NetworkReceiver(), IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
