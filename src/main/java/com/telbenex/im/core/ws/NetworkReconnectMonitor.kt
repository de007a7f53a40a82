/*
 * Watches the default network and asks the websocket client to connect when a validated network is
 * first seen or the tracked one is lost. validatedNetwork holds the network that last triggered a
 * connect. Nothing is registered until start is called.
 */
package com.telbenex.im.core.ws

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkReconnectMonitor(
    context: Context,
    private val client: TelbenexWsClient,
) {
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    private var validatedNetwork: Network? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // Capability updates repeat for the same network, so the inequality check limits
            // connect to its first validated report.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                validatedNetwork != network
            ) {
                validatedNetwork = network
                client.connect()
            }
        }

        // Losses of other networks are ignored. Clearing the field lets the network count as new
        // if it returns.
        override fun onLost(network: Network) {
            if (validatedNetwork == network) {
                validatedNetwork = null
                client.connect()
            }
        }
    }

    fun start() {
        // getSystemService may return null, and then no callback is registered.
        manager?.registerDefaultNetworkCallback(callback)
    }
}
