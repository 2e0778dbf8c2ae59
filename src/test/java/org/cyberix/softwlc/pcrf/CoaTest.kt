/*
 * Integration tests that send sendBrasCoa over the event bus to bras.coa.executor.verticle. The
 * nas and vrf rows route each request to a StubNas bound on 127.0.77.1. Assertions cover the
 * reply, the attributes the stub received, the service sets it keeps per session, and the coalog
 * rows read through getCoaLog or SQL. The tests share the stub's state: serviceCommands uses
 * coa-s1 in the order activate, deactivate, disconnect, while coa-s3 must survive the wrong-secret
 * request.
 */
package org.cyberix.softwlc.pcrf

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.cyberix.softwlc.pcrf.Pcrf.eventually
import org.cyberix.softwlc.pcrf.Pcrf.sql
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.stubs.nas.StubNas
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** sendBrasCoa: the CoA commands reach a stand-in NAS over RADIUS and are logged */
class CoaTest {
    companion object {
        private const val NAS = "127.0.77.1"
        private const val BRAS = "bras.coa.executor.verticle"
        private const val PCRF = "sql.pcrf"
        /**
         * Listens on an ephemeral port with the secret of vrf coatest. A session outside its three
         * names, such as coa-none below, is answered with a NAK.
         */
        private val stub = StubNas(InetSocketAddress(NAS, 0), "coa-secret", listOf("coa-s1", "coa-s2", "coa-s3"))

        @JvmStatic
        @BeforeAll
        fun rows() {
            // Clears leftovers of an interrupted run before inserting.
            clean()
            // Binds and at once closes a socket to obtain a port nobody listens on; vrf
            // coatest-dead points there to force a timeout.
            val deadPort = DatagramSocket(InetSocketAddress(NAS, 0)).use { it.localPort }
            // The nas secret is not the one used: vrf coatest-bad with secret 'wrong' makes
            // requests fail, so the secret comes from the vrf row.
            sql(PCRF, "INSERT INTO nas (ip, secret, use_vrf) VALUES (?, 'unused', TRUE)", NAS)
            // Three VRFs: coatest reaches the stub correctly, coatest-bad uses the wrong secret,
            // and coatest-dead points at the dead port.
            sql(PCRF, "INSERT INTO vrf (name, secret, port) VALUES ('coatest', 'coa-secret', ?), ('coatest-bad', 'wrong', ?)," +
                " ('coatest-dead', 'coa-secret', ?)", stub.port, stub.port, deadPort)
        }

        @JvmStatic
        @AfterAll
        fun clean() {
            sql(PCRF, "DELETE FROM nas WHERE ip LIKE '127.0.77.%'")
            sql(PCRF, "DELETE FROM vrf WHERE name LIKE 'coatest%'")
            sql(PCRF, "DELETE FROM coalog WHERE nas_ip LIKE '127.0.77.%'")
            // Also runs after a failed ESR test, whose own dropEsr call at its end would be
            // skipped.
            dropEsr()
        }

        private fun dropEsr() {
            // Properties go first because they are found through their tree row.
            sql("sql.ems", "DELETE p FROM CYBERIX_OBJ_PROP p JOIN CYBERIX_MAIN_TREE t ON t.id=p.pid WHERE t.ename='coa-esr'")
            sql("sql.ems", "DELETE FROM CYBERIX_MAIN_TREE WHERE ename='coa-esr'")
        }
    }

    /**
     * Later pairs in mapOf replace earlier keys, so kv overrides the defaults: passing "vrf" to
     * "coatest-dead" sends to the dead port instead of coatest.
     */
    private fun coa(sub: String, vararg kv: Pair<String, Any?>) = JsonObject(mapOf("command" to "sendBrasCoa",
        "subCommand" to sub, "coa_type" to "PERSONAL", "nas_ip" to NAS, "vrf" to "coatest", *kv))

    /** The last request the stand-in answered, as tinyradius prints it */
    private fun sent() = stub.requests.last().toString()

    /** The CoA log rows of the session through getCoaLog, one per subcommand */
    private fun log(session: String) = Pcrf.request(BRAS, JsonObject().put("command", "getCoaLog").put("nas_ip", NAS))
        .getJsonArray("data").map { it as JsonObject }.filter { it.getString("session") == session }
        .associateBy { it.getString("subCommand") }

    /** code and message of the coalog row of the session, once completed */
    private fun logged(session: String) = eventually {
        // Waits until the row has a complete_date, then returns [code, message] of the first row
        // for the session.
        assertTrue(sql(PCRF, "SELECT code FROM coalog WHERE session=? AND complete_date IS NOT NULL", session).isNotEmpty())
    }.let { sql(PCRF, "SELECT code, message FROM coalog WHERE session=?", session)[0] }

    @Test
    fun serviceCommandsChangeTheSessionAndAreLoggedWithTheAnswer() {
        // Each avpair entry reaches the NAS as its own Cisco-AVPair, next to service_name and
        // subscriber:command.
        val activate = Pcrf.request(BRAS, coa("activateService", "session" to "coa-s1", "service_name" to "gold",
            "callingstationid" to "aa-bb", "avpair" to JsonArray().add("ip:x=1")))
        assertEquals(PcrfErrorCode.success.code, activate.getInteger("code"))
        assertEquals(setOf("gold"), stub.sessions["coa-s1"])
        for (attr in listOf("CoA-Request", "Acct-Session-Id: coa-s1", "Cisco-AVPair: service_name=gold",
            "Cisco-AVPair: subscriber:command=activateService", "Cisco-AVPair: ip:x=1", "Calling-Station-Id: aa-bb")) {
            assertTrue(attr in sent(), sent())
        }
        val query = Pcrf.request(BRAS, coa("sessionQuery", "session" to "coa-s1"))
        // The reply lists the NAS's answer attributes as "Name=value" strings.
        assertEquals(JsonArray().add("Acct-Session-Id=coa-s1").add("Cisco-AVPair=service_name=gold"), query.getJsonArray("args"))
        Pcrf.request(BRAS, coa("deactivateService", "session" to "coa-s1", "service_name" to "gold"))
        assertEquals(emptySet<String>(), stub.sessions["coa-s1"])
        Pcrf.request(BRAS, coa("disconnect", "session" to "coa-s1"))
        assertTrue(sent().startsWith("Disconnect-Request"), sent())
        // After a disconnect the stub no longer knows the session.
        assertTrue("coa-s1" !in stub.sessions)

        // Logging is asynchronous: the test waits for all four rows, one per subcommand.
        eventually { assertEquals(4, log("coa-s1").size) }
        val rows = log("coa-s1")
        val row = rows.getValue("activateService")
        assertEquals(listOf("sendBrasCoa", "PERSONAL", "coatest", "gold", "aa-bb", 0),
            listOf("command", "coa_type", "vrf", "service_name", "callingstationid", "code").map { row.getValue(it) })
        assertEquals(JsonArray().add("ip:x=1"), row.getJsonArray("avpair"))
        // The dates are compared as strings, which orders correctly only while both share one
        // fixed-width format.
        assertTrue(row.getString("queued_date") <= row.getString("complete_date"), row.encode())
        // The args stored in the log match those returned to the caller.
        assertEquals(query.getJsonArray("args"), rows.getValue("sessionQuery").getJsonArray("args"))
    }

    @Test
    fun otherCommandsCarryTheirFieldsToTheNas() {
        // Each request is paired with the attributes the stub must receive; all of them use
        // session coa-s2.
        for ((request, attrs) in listOf(
            coa("servicesReauth", "service_list" to JsonArray().add("s-a").add("s-b")) to
                listOf("Cisco-AVPair: service_list=s-a", "Cisco-AVPair: service_list=s-b"),
            coa("filtersReauth", "filter_id" to "f-1") to listOf("Filter-Id: f-1"),
            coa("appsReauth", "apps_id" to "app-1") to listOf("Cisco-AVPair: apps_id=app-1"),
            coa("dataTunnelCreate", "ap_ip" to "192.0.2.7") to listOf("Cisco-AVPair: ap_ip=192.0.2.7"),
            coa("dataTunnelUpLocation", "ap_ip" to "192.0.2.7", "avpair" to JsonArray().add("esr-ip-1=192.0.2.1")) to
                listOf("Cisco-AVPair: ap_ip=192.0.2.7", "Cisco-AVPair: esr-ip-1=192.0.2.1"),
            coa("domainUpdate", "avpair" to JsonArray().add("domain=d.root")) to listOf("Cisco-AVPair: domain=d.root"),
            coa("accountLoggon") to listOf())) {
            request.put("session", "coa-s2")
            val sub = request.getString("subCommand")
            assertEquals(PcrfErrorCode.success.code, Pcrf.request(BRAS, request).getInteger("code"), sub)
            // Every request also carries the session id and its subcommand name.
            for (attr in attrs + "Acct-Session-Id: coa-s2" + "subscriber:command=$sub") assertTrue(attr in sent(), sent())
        }
        // Seven requests were sent, so seven log rows are expected.
        eventually { assertEquals(7, log("coa-s2").size) }
        val rows = log("coa-s2")
        assertEquals(JsonArray().add("s-a").add("s-b"), rows.getValue("servicesReauth").getJsonArray("service_list"))
        assertEquals(listOf("f-1", "app-1", "192.0.2.7"), listOf(rows.getValue("filtersReauth").getString("filter_id"),
            rows.getValue("appsReauth").getString("apps_id"), rows.getValue("dataTunnelCreate").getString("ap_ip")))
    }

    @Test
    fun badRequestsFailWithTheirErrors() {
        assertEquals(PcrfErrorCode.brasIpNotFound.code, Pcrf.failure(BRAS, coa("disconnect").put("nas_ip", null)).failureCode())
        assertEquals(PcrfErrorCode.nasSecretNotFound.code, Pcrf.failure(BRAS, coa("disconnect", "nas_ip" to "127.0.77.99")).failureCode())
        assertEquals(PcrfErrorCode.unknownCoaCommand.code, Pcrf.failure(BRAS, coa("coaNoSuch")).failureCode())
        // vrfNotFound comes back as a reply code, not as a failure.
        assertEquals(PcrfErrorCode.vrfNotFound.code, Pcrf.request(BRAS, coa("disconnect", "vrf" to "coatest-none")).getInteger("code"))
    }

    @Test
    fun aNakATimeoutAndAWrongSecretFailTheRequestAndAreLogged() {
        val nak = Pcrf.failure(BRAS, coa("activateService", "session" to "coa-none", "service_name" to "gold"))
        assertEquals(1, nak.failureCode())
        assertTrue("CoA-NAK Error-Cause=Session-Context-Not-Found" in nak.message!!, nak.message)
        // The log stores coaRequestFailed with the same message the caller got.
        assertEquals(listOf(PcrfErrorCode.coaRequestFailed.code, nak.message), logged("coa-none"))

        val timeout = Pcrf.failure(BRAS, coa("disconnect", "session" to "coa-dead", "vrf" to "coatest-dead"))
        assertTrue("SocketTimeoutException" in timeout.message!!, timeout.message)
        assertEquals(PcrfErrorCode.coaRequestFailed.code, logged("coa-dead")[0])

        // A wrong secret means the stub records no request, so the count stays the same and the
        // session is not disconnected.
        val answered = stub.requests.size
        Pcrf.failure(BRAS, coa("disconnect", "session" to "coa-s3", "vrf" to "coatest-bad"))
        assertEquals(answered, stub.requests.size)
        assertTrue("coa-s3" in stub.sessions)
        assertEquals(PcrfErrorCode.coaRequestFailed.code, logged("coa-s3")[0])
    }

    @Test
    fun esrAndBrasTypesReachTheLoadedEsrs() {
        // Every loaded ESR with a NAS row gets these: only go on if all of them are on this machine
        assumeTrue(sql(PCRF, "SELECT n.ip FROM nas n JOIN cyberix_ems.CYBERIX_OBJ_PROP p ON p.evalue=n.ip" +
            " WHERE p.ename='IpAddress' AND n.ip NOT LIKE '127.%'").isEmpty())
        // More ESRs with a NAS row than the pool has connections, all logged, and one with no NAS row
        val silent = (1..3 * Pcrf.settings.getJsonObject(PCRF).getInteger("max_pool_size")).map { "127.0.77.${100 + it}" }
        for (ip in silent) sql(PCRF, "INSERT INTO nas (ip, secret, use_vrf) VALUES (?, 'unused', TRUE)", ip)
        for (ip in listOf(NAS, "127.0.77.99") + silent) {
            // esubtype temporarily holds the IP so the next insert can find this tree row.
            sql("sql.ems", "INSERT INTO CYBERIX_MAIN_TREE (ename, etype, esubtype) VALUES ('coa-esr', 'ESR', ?)", ip)
            // The UNION gives each ESR three properties: IpAddress, Station and IsBras.
            sql("sql.ems", "INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) SELECT t.id, p.k, p.v FROM CYBERIX_MAIN_TREE t," +
                " (SELECT 'IpAddress' k, ? v UNION SELECT 'Station', 'coa' UNION SELECT 'IsBras', 'true') p WHERE t.esubtype=?", ip, ip)
        }
        // send expects no reply, so the test polls the .local list until NAS appears.
        Pcrf.vertx.eventBus().send(BRAS, JsonObject().put("command", "reloadEsrList"))
        eventually {
            assertTrue(Pcrf.request("$BRAS.local", JsonObject().put("command", "getEsrList")).getJsonArray("data")
                .any { (it as JsonObject).getString("ip") == NAS })
        }
        for (type in listOf("ESR", "BRAS")) {
            // With nas_ip removed, coa_type ESR or BRAS goes to every loaded ESR instead of one
            // NAS.
            val reply = Pcrf.request(BRAS, coa("accountLoggon", "session" to "coa-s2", "coa_type" to type).apply { remove("nas_ip") })
            // Only the stub answers, so the reply reads 1 of silent.size + 1 NAS with
            // coaProcessed.
            assertEquals(PcrfErrorCode.coaProcessed.code, reply.getInteger("code"), reply.encode())
            assertTrue("1 of ${silent.size + 1} NAS" in reply.getString("message"), reply.encode())
            eventually { assertTrue(sql(PCRF, "SELECT id FROM coalog WHERE nas_ip=? AND coa_type=? AND code=0", NAS, type).isNotEmpty()) }
            // Every targeted NAS, silent ones included, must end with a completed row; a stalled
            // pool would keep this count short.
            eventually { assertEquals(listOf<Any?>(silent.size + 1L), sql(PCRF, "SELECT COUNT(*) FROM coalog" +
                " WHERE nas_ip LIKE '127.0.77.%' AND coa_type=? AND complete_date IS NOT NULL", type)[0]) }
        }
        // Removes the ESRs and reloads so later tests do not broadcast to them.
        dropEsr()
        Pcrf.vertx.eventBus().send(BRAS, JsonObject().put("command", "reloadEsrList"))
    }
}
