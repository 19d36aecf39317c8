package com.adobe.creativesdk.foundation.internal.network.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import okhttp3.internal.toImmutableMap

import org.apache.commons.lang3.concurrent.EventCountCircuitBreaker

/**
 * Manages a map of EventCountCircuitBreakers per service (by microservice name).
 *
 * Each EventCountCircuitBreaker records and tracks service failures, storing that information to inform the app
 * about general service availability. The breaker can exist in two states: a closed state and an open state.
 * If the failure threshold is exceeded for that service, the breaker will transition from the closed state to
 * the open state — requests for that circuit breaker will instantly fail for the duration of its time window.
 * After the circuit breaker’s time window elapses, it can transition back to the closed state and resets
 * its state and request count.
 *
 * this class is thread safe
 */
class NetworkCircuitBreakerProvider private constructor() {
    /**
     * There is one breaker per service name. Entries are never removed, so the map grows with each
     * distinct service.
     */
    private val circuitBreakerMap: ConcurrentHashMap<String, EventCountCircuitBreaker> =
        ConcurrentHashMap<String, EventCountCircuitBreaker>()
    internal val circuitBreakers: Map<String, EventCountCircuitBreaker>
        get() {
            // Callers get a copy, not a view of the live map, so they cannot add or remove
            // breakers through it.
            return circuitBreakerMap.toImmutableMap()
        }

    companion object {
        /**
         * This is volatile so the unsynchronized first read in getInstance sees a provider fully
         * built by another thread.
         */
        @Volatile private var instance: NetworkCircuitBreakerProvider? = null

        fun getInstance() =
            instance ?: synchronized(this) {
                instance ?: NetworkCircuitBreakerProvider().also { instance = it }
            }
    }

    /**
     * Returns the mapped Circuit Breaker for that service or creates one if doesn't already exist.
     * Finer-grain sync for this method so other services' circuit breaker are readable
     *
     * @param service: Service name that identifies the circuit breaker
     * @return: Mapped EventCountCircuitBreaker
     */
    fun getCircuitBreakerFor(service: String): EventCountCircuitBreaker {
        var circuitBreaker: EventCountCircuitBreaker? = circuitBreakerMap[service]
        if (circuitBreaker == null) {
            // The lock is taken only on a miss, so lookups for existing services stay lock-free.
            // The re-check inside stops two threads from each creating a breaker for the same
            // service.
            synchronized(this) {
                circuitBreaker = circuitBreakerMap[service]
                if (circuitBreaker == null) {
                    // The breaker opens when more than 5 events are counted within one minute.
                    // Once open, it closes after a one-minute interval with at most 5 events.
                    circuitBreaker = EventCountCircuitBreaker(
                        5, // opening threshold
                        1, TimeUnit.MINUTES,
                        5, 1,
                        TimeUnit.MINUTES // closing threshold and interval
                    )
                    circuitBreakerMap[service] = circuitBreaker!!
                }
            }
        }

        // This is non-null here, either read from the map or created and stored above.
        return circuitBreaker!!
    }
}
