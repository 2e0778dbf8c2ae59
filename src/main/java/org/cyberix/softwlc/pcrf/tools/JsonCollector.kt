/*
 * A stream Collector that gathers items into a JsonArray; with IDENTITY_FINISH, the array that is
 * being filled is itself the result.
 */
package org.cyberix.softwlc.pcrf.tools

import io.vertx.core.json.JsonArray
import java.util.function.BiConsumer
import java.util.function.BinaryOperator
import java.util.function.Function
import java.util.function.Supplier
import java.util.stream.Collector

/** Collects a stream into a JsonArray, in stream order */
class JsonCollector : Collector<Any?, JsonArray, JsonArray> {
    override fun supplier() = Supplier { JsonArray() }
    override fun accumulator() = BiConsumer<JsonArray, Any?> { array, item -> array.add(item) }
    /**
     * Parallel streams join their partial arrays by appending the right one to the left, which
     * keeps encounter order.
     */
    override fun combiner() = BinaryOperator<JsonArray> { a, b -> a.addAll(b) }
    override fun finisher() = Function.identity<JsonArray>()
    override fun characteristics() = setOf(Collector.Characteristics.IDENTITY_FINISH)
}
