package org.cyberix.softwlc.hazelcast.radius

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.core.eventbus.Message
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode

/**
 * Status fields of the replies, and the reply helpers that answer or fail a message with them.
 */
object PcrfJsonTools {

    /** Puts code, key and the filled message of the status into the reply and returns it */
    fun appendStatus(reply: JsonObject, code: PcrfErrorCode, vararg args: Any?): JsonObject =
        reply.put(JsonMsgLabel.code.name, code.code)
            .put(JsonMsgLabel.key.name, code.name)
            .put(JsonMsgLabel.message.name, code.getMsg(null, *args))

    fun toJsonObject(code: PcrfErrorCode, vararg args: Any?): JsonObject =
        appendStatus(JsonObject(), code, *args)

    /** Fails the message with the status code; the encoded status is the failure text */
    fun replyRxFail(code: PcrfErrorCode, message: Message<JsonObject>, t: Throwable?, logger: Logger, vararg args: Any?) {
        replyFail(code, message, t, logger, *args)
    }

    /** Logs the status, then fails the message with it when there is one */
    fun replyFail(code: PcrfErrorCode, message: Message<JsonObject>?, t: Throwable?, logger: Logger, vararg args: Any?) {
        val reply = toJsonObject(code, *args)
        logger.error(reply.encodePrettily(), t)
        message?.fail(code.code, reply.encode())
    }

    fun replyRxOk(message: Message<*>, code: PcrfErrorCode, vararg args: Any?) {
        message.reply(toJsonObject(code, *args))
    }

    fun replyRxSuccess(message: Message<JsonObject>) {
        replyRxOk(message, PcrfErrorCode.success)
    }

    /** Publishes the data on the address, then answers the message with success and the data */
    fun rxPublishMessage(vertx: Vertx, address: String, message: Message<JsonObject>, logger: Logger, data: JsonObject) {
        logger.debug("Publish to $address: $data")
        vertx.eventBus().publish(address, data)
        message.reply(toJsonObject(PcrfErrorCode.success).put(JsonMsgLabel.data.name, data))
    }
}
