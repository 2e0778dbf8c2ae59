package org.cyberix.softwlc.stubs.nas

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.tinyradius.attribute.IntegerAttribute
import org.tinyradius.attribute.RadiusAttribute
import org.tinyradius.attribute.StringAttribute
import org.tinyradius.attribute.VendorSpecificAttribute
import org.tinyradius.packet.RadiusPacket

/**
 * A stand-in for a NAS (BRAS/ESR), not the device: a RADIUS CoA/Disconnect responder (RFC 5176) on
 * a UDP port with a shared secret and the subscriber sessions given at its start, each with its
 * active services, in memory. A request whose authenticator does not match the secret gets no
 * answer; one naming an unknown Acct-Session-Id is NAKed with Error-Cause 503 (Session Context Not
 * Found). Of the commands (Cisco-AVPair "subscriber:command=..."), disconnect ends the session,
 * activateService and deactivateService add and remove the Cisco-AVPair "service_name=..." of the
 * request, sessionQuery answers with the session's Acct-Session-Id and services; the others are
 * ACKed.
 */
class StubNas(address: InetSocketAddress, private val secret: String, sessions: Collection<String>) : Closeable {
    /** Session id -> its active services */
    val sessions: MutableMap<String, MutableSet<String>> =
        ConcurrentHashMap(sessions.associateWith { ConcurrentHashMap.newKeySet<String>() })

    /** The requests answered, in order */
    val requests = CopyOnWriteArrayList<RadiusPacket>()

    private val socket = DatagramSocket(address)

    val port: Int = socket.localPort

    init {
        thread(isDaemon = true, name = "stub-nas-$port") { while (!socket.isClosed) runCatching { serve() } }
    }

    override fun close() = socket.close()

    private fun serve() {
        val datagram = DatagramPacket(ByteArray(RadiusPacket.MAX_PACKET_LENGTH), RadiusPacket.MAX_PACKET_LENGTH)
        socket.receive(datagram)
        // Request authenticator: MD5 of the packet with 16 zero bytes in its place, then the secret
        val bytes = datagram.data.copyOf(datagram.length)
        val authenticator = bytes.copyOfRange(4, 20)
        bytes.fill(0, 4, 20)
        if (!authenticator.contentEquals(MessageDigest.getInstance("MD5").digest(bytes + secret.toByteArray()))) return
        val request = RadiusPacket.decodeRequestPacket(ByteArrayInputStream(datagram.data, 0, datagram.length), secret)
        val out = ByteArrayOutputStream()
        answer(request).encodeResponsePacket(out, secret, request)
        requests.add(request)
        socket.send(DatagramPacket(out.toByteArray(), out.size(), datagram.socketAddress))
    }

    private fun answer(request: RadiusPacket): RadiusPacket {
        val avPairs = request.getVendorAttributes(CISCO).flatMap { (it as VendorSpecificAttribute).subAttributes }
            .map { String((it as RadiusAttribute).attributeData) }
        fun avPair(name: String) = avPairs.firstOrNull { it.startsWith("$name=") }?.substringAfter('=')
        val id = request.getAttribute(ACCT_SESSION_ID)?.attributeValue
        val services = id?.let { sessions[it] }
        val service = avPair(SERVICE)
        val answer = RadiusPacket(request.packetType + 1, request.packetIdentifier)
        when {
            id == null -> {}
            services == null -> {
                answer.packetType = request.packetType + 2
                answer.addAttribute(IntegerAttribute(101, 503))
            }
            avPair(COMMAND) == "disconnect" -> sessions.remove(id)
            avPair(COMMAND) == "activateService" && service != null -> services.add(service)
            avPair(COMMAND) == "deactivateService" && service != null -> services.remove(service)
            avPair(COMMAND) == "sessionQuery" -> {
                answer.addAttribute(StringAttribute(ACCT_SESSION_ID, id))
                services.forEach {
                    answer.addAttribute(VendorSpecificAttribute(CISCO).apply {
                        addSubAttribute(StringAttribute(1, "$SERVICE=$it").apply { vendorId = CISCO })
                    })
                }
            }
        }
        return answer
    }

    private companion object {
        const val CISCO = 9
        const val ACCT_SESSION_ID = 44
        const val COMMAND = "subscriber:command"
        const val SERVICE = "service_name"
    }
}

/** Starts a stand-in NAS on 127.0.0.1 (or args[3]): args port, secret, sessions as "s1,s2" */
fun main(args: Array<String>) {
    val address = InetSocketAddress(args.getOrElse(3) { "127.0.0.1" }, args[0].toInt())
    StubNas(address, args[1], args.getOrElse(2) { "" }.split(',').filter { it.isNotBlank() })
    println("Stub NAS answers CoA/Disconnect at $address")
    Thread.currentThread().join()
}
