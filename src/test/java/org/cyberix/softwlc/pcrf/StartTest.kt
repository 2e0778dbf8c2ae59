/*
 * Checks that both the shaper verticle's JSON address and the BRAS CoA executor reject an unknown
 * command with a failed reply carrying unexpectedCommand.
 */
package org.cyberix.softwlc.pcrf

import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StartTest {
    @Test
    fun unknownCommandFailsOnBothVerticles() {
        for (address in listOf("shaper.verticle.json", "bras.coa.executor.verticle")) {
            val failure = Pcrf.failure(address, JsonObject().put("command", "noSuchCommand"))
            assertEquals(PcrfErrorCode.unexpectedCommand.code, failure.failureCode(), address)
        }
    }
}
