/*
 * Tracks whether the device has a connected network in one process-wide flag, which is refreshed
 * on every connectivity broadcast.
 */
package com.pritario.app.helper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

/**
 * Keeps the connectivity state; PmsApplication sets it at start and registers this receiver for
 * CONNECTIVITY_ACTION.
 */
class NetworkReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Queries the ConnectivityManager again instead of reading the broadcast's extras.
        isConnected = isOnline(context)
    }

    companion object {
        var isConnected: Boolean = false

        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network this is null, and the comparison with true turns that into
            // false.
            return cm.activeNetworkInfo?.isConnected == true
        }
    }
}
