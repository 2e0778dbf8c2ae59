/*
 * Counts CoA command handling in a Micrometer registry: pcrf.coa.command is tagged by state, and
 * pcrf.coa.type by command name and state.
 */
package org.cyberix.softwlc.pcrf.vertx.metrics

import io.micrometer.core.instrument.MeterRegistry
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd

/** Counters of the CoA commands: by outcome, and by CoA command */
class CoAMetrics(private val registry: MeterRegistry) {
    /**
     * registry.counter returns the existing counter for the same name and tags, so each call adds
     * one to a shared count.
     */
    private fun command(state: String) = registry.counter("pcrf.coa.command", "state", state).increment()

    private fun type(cmd: CoaCmd, state: String) =
        registry.counter("pcrf.coa.type", "cmd", cmd.name, "state", state).increment()

    fun commandReceived() = command("received")
    fun commandAccepted() = command("accepted")
    fun commandError() = command("error")
    fun commandUnsupported() = command("unsupported")
    fun typeAccepted(cmd: CoaCmd) = type(cmd, "accepted")
    fun typeError(cmd: CoaCmd) = type(cmd, "error")
}
