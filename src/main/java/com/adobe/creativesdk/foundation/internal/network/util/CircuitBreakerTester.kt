/*
 * Gives read access to the per-service circuit breakers held by the process-wide provider
 * singleton, keyed by service name.
 */
package com.adobe.creativesdk.foundation.internal.network.util

import org.apache.commons.lang3.concurrent.EventCountCircuitBreaker

class CircuitBreakerTester {
    private val provider = NetworkCircuitBreakerProvider.Companion.getInstance()

    fun getAvailableCircuitBreakers(): Map<String, EventCountCircuitBreaker> {
        return provider.circuitBreakers
    }
    fun setCircuitBreakerState(service: String, open: Boolean) {
        // does nothing
    }
}
