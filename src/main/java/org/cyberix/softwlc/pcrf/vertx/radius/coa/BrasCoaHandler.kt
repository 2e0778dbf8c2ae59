package org.cyberix.softwlc.pcrf.vertx.radius.coa

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.Vertx
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import java.net.InetAddress
import java.time.LocalDateTime
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.appendStatus
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.tinyradius.attribute.RadiusAttribute
import org.tinyradius.attribute.StringAttribute
import org.tinyradius.attribute.VendorSpecificAttribute
import org.tinyradius.dictionary.AttributeType
import org.tinyradius.dictionary.DefaultDictionary
import org.tinyradius.dictionary.WritableDictionary
import org.tinyradius.packet.CoaRequest
import org.tinyradius.packet.RadiusPacket
import org.tinyradius.util.RadiusClient

/**
 * Sends one CoA command to one NAS: a RADIUS packet of packetType (CoA-Request or
 * Disconnect-Request) with Acct-Session-Id from session, the handler's fields, a Cisco-AVPair
 * naming the command, each avpair of the request and Calling-Station-Id from callingstationid,
 * where the request has them. A field without a standard attribute goes as a Cisco-AVPair
 * "field=value"; a JSON array gives one attribute per item.
 */
abstract class BrasCoaHandler(
    private val vertx: Vertx,
    private val packetType: Int,
    private val coaCmd: CoaCmd,
    private vararg val fields: String
) {
    private lateinit var replyPromise: Promise<JsonObject>
    private lateinit var request: JsonObject
    private lateinit var nasAddress: InetAddress
    private var port = 0
    private lateinit var secret: String
    private var timeoutS = 0
    private var attempts = 0

    @Suppress("UNUSED_PARAMETER")
    fun setParams(replyPromise: Promise<JsonObject>, request: JsonObject, nasAddress: InetAddress, port: Int,
                  secret: String, timeoutS: Int, attempts: Int, nas: NasValue) {
        this.replyPromise = replyPromise
        this.request = request
        this.nasAddress = nasAddress
        this.port = port
        this.secret = secret
        this.timeoutS = timeoutS
        this.attempts = attempts
    }

    /**
     * Sends the request off the event loop. An ACK completes the reply promise with the result, a
     * NAK or a timeout fails it with the reason; h always gets the result, whose args are the
     * attributes of the NAS's answer as "Name=value".
     */
    fun handle(h: Handler<AsyncResult<JsonObject>>) {
        vertx.executeBlocking(this::send, false).onComplete { r ->
            val answer = r.result()
            val args = (answer?.attributes ?: emptyList<Any>()).flatMap { (it as? VendorSpecificAttribute)?.subAttributes ?: listOf(it) }
                .map { it as RadiusAttribute }.map { "${it.attributeTypeObject?.name ?: it.attributeType}=${it.attributeValue}" }
            val result = JsonObject().put(JsonMsgLabel.complete_date.name, LocalDateTime.now().toString())
                .put(JsonMsgLabel.args.name, JsonArray(args))
            if (answer?.packetType == packetType + 1) {
                replyPromise.complete(appendStatus(result, PcrfErrorCode.success))
            } else {
                appendStatus(result, PcrfErrorCode.coaRequestFailed, coaCmd.name,
                    answer?.let { "${it.packetTypeName} ${args.joinToString(" ")}" } ?: r.cause().toString())
                replyPromise.fail(result.getString(JsonMsgLabel.message.name))
            }
            h.handle(Future.succeededFuture(result))
        }
    }

    private fun send(): RadiusPacket {
        val packet = CoaRequest(packetType)
        for (field in listOf(JsonMsgLabel.session.name) + fields + JsonMsgLabel.callingstationid.name) {
            values(field).forEach { packet.addAttribute(STANDARD[field]?.let { type -> StringAttribute(type, it) } ?: avPair("$field=$it")) }
        }
        packet.addAttribute(avPair(coaCmd.cmd))
        values(JsonMsgLabel.avpair.name).forEach { packet.addAttribute(avPair(it)) }
        val client = RadiusClient(nasAddress.hostAddress, secret)
        try {
            client.socketTimeout = timeoutS * 1000
            client.retryCount = attempts
            return client.communicate(packet, port)
        } finally {
            client.close()
        }
    }

    private fun values(field: String): List<String> = when (val value = request.getValue(field)) {
        null -> emptyList()
        is JsonArray -> value.map { it.toString() }
        else -> listOf(value.toString())
    }

    private fun avPair(text: String) =
        VendorSpecificAttribute(CISCO).apply { addSubAttribute(StringAttribute(1, text).apply { vendorId = CISCO }) }

    companion object {
        private const val CISCO = 9

        /** Request fields that have a standard RADIUS attribute */
        private val STANDARD = mapOf(JsonMsgLabel.session.name to 44, JsonMsgLabel.callingstationid.name to 31,
            JsonMsgLabel.filter_id.name to 11)

        init {
            // So that answers read Cisco-AVPair by name
            (DefaultDictionary.getDefaultDictionary() as WritableDictionary).run {
                addVendor(CISCO, "Cisco")
                addAttributeType(AttributeType(CISCO, 1, "Cisco-AVPair", StringAttribute::class.java))
            }
        }
    }
}
