package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.json.JsonObject

object GenericCompositeFuture {
    /** Completes when every future has completed; fails when one of them failed */
    fun join(futures: List<Future<JsonObject>>): CompositeFuture = Future.join(futures)
}
