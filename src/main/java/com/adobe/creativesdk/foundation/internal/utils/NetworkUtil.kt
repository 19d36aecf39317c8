/*
 * Looks up a local IP address for the device. The public method reads the application context from
 * a shared holder, asks the connectivity service for the active network's link addresses and
 * returns the first one the IPv4 check accepts. A private path works from the legacy active
 * network info: an unmetered connection is read as Wi-Fi through the Wi-Fi manager's integer
 * address, and a metered mobile one falls back to scanning the network interfaces. Caught lookup
 * failures are logged and end in null.
 */
package com.adobe.creativesdk.foundation.internal.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder
import com.adobe.creativesdk.foundation.internal.net.AdobeNetworkInetAddressUtils
import com.adobe.creativesdk.foundation.internal.utils.logging.AdobeLogger
import com.adobe.creativesdk.foundation.internal.utils.logging.Level

import java.math.BigInteger
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale

import kotlin.jvm.JvmStatic

object NetworkUtil {
    private const val CLASS_NAME = "NetworkUtil"

    /**
     * Function gets the IPv4 address of the active network
     * @return Returns the IPv4 address of the active network, or null if none is found
     */
    @JvmStatic
    fun getIpAddressFromNetwork(): String? {
        // Without an application context there is no system service to ask, so the method falls
        // through to null.
        val context: Context? =
            AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().getApplicationContext()

        if (context != null) {
            val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
            try {
                val network = cm?.activeNetwork
                if (network != null) {
                    val linkProperties = cm.getLinkProperties(network)
                    // Link addresses can mix IPv4 and IPv6 entries; the first one the IPv4 check
                    // accepts is returned, and if none passes the result is null.
                    val linkAddress = linkProperties?.linkAddresses?.firstOrNull {
                        AdobeNetworkInetAddressUtils.isIPv4Address(it.address.hostAddress)
                    }
                    return linkAddress?.address?.hostAddress
                } else {
                    AdobeLogger.log(Level.INFO, CLASS_NAME, "No internet connection")
                }
            } catch (e: RuntimeException) {
                // Runtime exceptions from the connectivity calls are logged, and the method then
                // returns null.
                AdobeLogger.log(Level.ERROR, CLASS_NAME, "Error while reading ip address", e)
            }
        }
        return null // return null if context is null, no active network is found or reading failed
    }

    private fun getIpAddressFromNetworkInfo(context: Context, connectivityManager: ConnectivityManager?): String? {
        val activeNetworkInfo = connectivityManager?.activeNetworkInfo
        if (activeNetworkInfo == null) {
            Log.d("WIFI_IP", "No Internet Connection")
        } else if (activeNetworkInfo.isConnected) {
            // An unmetered active network is taken to be Wi-Fi; a metered one yields an address
            // only when its type is mobile.
            val isNetworkMetered = connectivityManager.isActiveNetworkMetered
            if (!isNetworkMetered) {
                // WiFi connected
                val wm: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                var ip = wm.connectionInfo?.ipAddress
                // The bytes are reversed on little-endian hardware, so the highest byte of the
                // value comes first when it is turned into a byte array below.
                ip = if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) Integer.reverseBytes(
                    ip!!
                ) else ip
                // BigInteger.toByteArray gives big-endian bytes, and InetAddress.getByAddress
                // throws UnknownHostException for an array of illegal length, which is caught
                // below.
                val ipByteArray = BigInteger.valueOf(ip!!.toLong()).toByteArray()
                var ipAddressString: String? = null
                try {
                    ipAddressString = InetAddress.getByAddress(ipByteArray).hostAddress
                } catch (e: UnknownHostException) {
                    AdobeLogger.log(Level.ERROR, Util::class.java.name, "Error during getIpAddressAnalytic operation", e)
                }

                return ipAddressString
            } else {
                // Mobile network
                if (activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    return getIpAddressForMobileNetworkType(true)
                }
            }
        }
        return null
    }

    /**
     * Walks each interface and each of its addresses in enumeration order and returns the first
     * non-loopback address of the requested family.
     */
    private fun getIpAddressForMobileNetworkType(isIPv4: Boolean): String? {
        var interfaces: List<NetworkInterface>? = null
        try {
            // Either caught exception leaves interfaces null, and the method then returns null
            // without scanning.
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        } catch (ex: NullPointerException) {
            AdobeLogger.log(Level.ERROR, Util::class.java.name, "Error during getIpAddressAnalyticUtil operation", ex)
        } catch (ex: SocketException) {
            AdobeLogger.log(Level.ERROR, Util::class.java.name, "Error during getIpAddressAnalyticUtil operation", ex)
        }
        if (interfaces == null) {
            return null
        }
        for (intf in interfaces) {

            val addrs: List<InetAddress> = Collections.list(intf.inetAddresses)
            for (addr in addrs) {
                if (!addr.isLoopbackAddress) {
                    // Uppercasing puts IPv6 hex digits in a single case; IPv4 text has no letters
                    // and is unchanged.
                    val sAddr = addr.hostAddress?.uppercase(Locale.getDefault())
                    val isIPv4Addr = AdobeNetworkInetAddressUtils.isIPv4Address(sAddr)
                    if (isIPv4) {
                        if (isIPv4Addr) {
                            return sAddr
                        }
                    } else {
                        if (!isIPv4Addr) {
                            // Example: 'FE80::1%WLAN0' is returned as 'FE80::1', and an address
                            // without '%' is returned whole.
                            val delim: Int? = sAddr?.indexOf('%') // drop ip6 zone suffix
                            if (delim != null) {
                                return when {
                                    delim < 0 -> sAddr
                                    else -> sAddr.substring(0, delim)
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }
}
