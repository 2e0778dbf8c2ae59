package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.CompositeFuture
import io.vertx.core.Future

object GenericCompositeFuture {
    /** Completes when every future has completed; fails when one of them failed */
    fun join(futures: List<Future<io.vertx.core.json.JsonObject>>): CompositeFuture = Future.join(futures)
}
