/*
 * Holds one in-memory SimpleMeterRegistry for the whole process, and get always returns that same
 * instance.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import io.micrometer.core.instrument.simple.SimpleMeterRegistry

/** The meter registry of this process */
object PcrfMeterRegistries {
    private val registry: MeterRegistry = SimpleMeterRegistry()

    fun get(): MeterRegistry = registry
}
