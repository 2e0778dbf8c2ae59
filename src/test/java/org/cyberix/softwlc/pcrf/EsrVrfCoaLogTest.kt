/*
 * Integration tests on bras.coa.executor.verticle and its .local address. They cover the ESR list
 * built from EMS tree rows, VRF lookup, error codes, getCoaLog filtering, child rows and paging,
 * and the expiry cleanup. Each test inserts rows under its own markers and deletes them at the
 * end: tree ids 905000–905009, addresses 10.255.6.* and 10.255.7.*, and node_id evt-node.
 */
package org.cyberix.softwlc.pcrf

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import java.time.LocalDateTime
import org.cyberix.softwlc.pcrf.Pcrf.eventually
import org.cyberix.softwlc.pcrf.Pcrf.sql
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The ESR list, the VRF queries, the CoA log query and its cleanup */
class EsrVrfCoaLogTest {
    private val bras = "bras.coa.executor.verticle"
    private val local = "bras.coa.executor.verticle.local"
    private val pcrf = "sql.pcrf"
    private val ems = "sql.ems"

    private fun cmd(command: String, vararg kv: Pair<String, Any?>) = JsonObject(mapOf("command" to command, *kv))

    /**
     * Keeps only this test's ESRs and sorts them by IP so the lists compare in a fixed order.
     */
    private fun esrs() = Pcrf.request(local, cmd("getEsrList")).getJsonArray("data")
        .map { it as JsonObject }.filter { it.getString("ip").startsWith("10.255.6.") }.sortedBy { it.getString("ip") }

    private fun coalog(q: JsonObject) = Pcrf.request(bras, q.put("command", "getCoaLog"))

    private fun ids(reply: JsonObject) = reply.getJsonArray("data").map { (it as JsonObject).getLong("_id") }.toSet()

    /**
     * queued and complete dates are equal. MAX(id) picks the new row only while no other insert
     * for that nas_ip runs at the same time.
     */
    private fun insertCoalog(nasIp: String, sub: String, queued: String): Long {
        sql(pcrf, "INSERT INTO coalog (command, subCommand, coa_type, nas_ip, node_id, code, apps_id, queued_date, complete_date)" +
            " VALUES ('sendBrasCoa', ?, 'PERSONAL', ?, 'evt-node', 0, 'evt-app', ?, ?)", sub, nasIp, queued, queued)
        return sql(pcrf, "SELECT MAX(id) FROM coalog WHERE nas_ip=?", nasIp)[0][0] as Long
    }

    private fun deleteEsrs() {
        sql(ems, "DELETE FROM CYBERIX_OBJ_PROP WHERE pid BETWEEN 905000 AND 905009")
        sql(ems, "DELETE FROM CYBERIX_MAIN_TREE WHERE id BETWEEN 905000 AND 905009")
    }

    @Test
    fun reloadedEsrListHasMasterEsrsWithStationAndTheirDomains() {
        deleteEsrs()
        Pcrf.vertx
        // 905001 is a master BRAS ESR and 905002 a WLC with its own Domain. 905003 is a
        // client-mode ESR, 905004 lacks Station and 905005 lacks IpAddress.
        sql(ems, "INSERT INTO CYBERIX_MAIN_TREE (id, pid, ename, etype) VALUES (905000, NULL, 'evt', 'NODE')," +
            " (905001, 905000, 'evt-bras', 'ESR'), (905002, 905000, 'evt-wlc', 'WLC'), (905003, 905000, 'evt-client', 'ESR')," +
            " (905004, 905000, 'evt-nostation', 'ESR'), (905005, 905000, 'evt-noip', 'ESR')")
        sql(ems, "INSERT INTO CYBERIX_OBJ_PROP (pid, ename, evalue) VALUES (905000, 'Domain', 'evt.root')," +
            " (905001, 'IpAddress', '10.255.6.1'), (905001, 'Station', 's1'), (905001, 'IsBras', 'true'), (905001, 'EsrMode', 'Master')," +
            " (905002, 'IpAddress', '10.255.6.2'), (905002, 'Station', 's2'), (905002, 'Domain', 'evt.root.wlc')," +
            " (905003, 'IpAddress', '10.255.6.3'), (905003, 'Station', 's3'), (905003, 'EsrMode', 'Client')," +
            " (905004, 'IpAddress', '10.255.6.4'), (905005, 'Station', 's5')")
        Pcrf.vertx.eventBus().send(bras, cmd("reloadEsrList"))
        eventually {
            // Only .1 and .2 appear: the client-mode ESR and the ESRs missing Station or IpAddress
            // are left out, while the WLC is kept.
            assertEquals(listOf("10.255.6.1", "10.255.6.2"), esrs().map { it.getString("ip") })
        }
        // .1 has no Domain of its own and shows its parent's evt.root; .2 shows its own.
        assertEquals(listOf("evt.root", "evt.root.wlc"), esrs().map { it.getString("domain") })
        // bras is true only for the row with IsBras 'true'.
        assertEquals(listOf(true, false), esrs().map { it.getBoolean("bras") })
        deleteEsrs()
        Pcrf.vertx.eventBus().send(bras, cmd("reloadEsrList"))
        // After deleting and reloading, none of the prefixed ESRs remain.
        eventually { assertEquals(emptyList<JsonObject>(), esrs()) }
    }

    @Test
    fun vrfIsReadThroughFromItsTable() {
        sql(pcrf, "DELETE FROM vrf WHERE name='evt-vrf'")
        sql(pcrf, "INSERT INTO vrf (name, secret, port) VALUES ('evt-vrf', 'evt-secret', 3899)")
        val vrf = JsonObject().put("vrf", "evt-vrf").put("port", 3899).put("secret", "evt-secret")
        // The reply names the VRF under "vrf", not "name".
        assertEquals(vrf, Pcrf.request(local, cmd("getVrf", "name" to "evt-vrf")).getJsonObject("data"))
        // A VRF that was just read also appears in the LRU list.
        assertTrue(vrf in Pcrf.request(local, cmd("getLruVrfList")).getJsonArray("data"))
        sql(pcrf, "DELETE FROM vrf WHERE name='evt-vrf'")
    }

    @Test
    fun badRequestsAreAnsweredWithTheirErrors() {
        // An unknown name gives a reply code; a missing name gives mandatoryParamNotFound.
        assertEquals(PcrfErrorCode.vrfNotFound.code, Pcrf.request(local, cmd("getVrf", "name" to "evt-none")).getInteger("code"))
        assertEquals(PcrfErrorCode.mandatoryParamNotFound.code, Pcrf.request(local, cmd("getVrf")).getInteger("code"))
        for (address in listOf(bras, local)) {
            assertEquals(PcrfErrorCode.unexpectedCommand.code, Pcrf.failure(address, cmd("evtNoSuch")).failureCode(), address)
        }
        // A null body fails with incompletePacket.
        assertEquals(PcrfErrorCode.incompletePacket.code, Pcrf.failure(bras, null).failureCode())
    }

    @Test
    fun coaLogIsQueriedWithItsChildRowsByEachFilterAndPaged() {
        sql(pcrf, "DELETE FROM coalog WHERE node_id='evt-node'")
        // Microseconds survive storage and come back in ISO form with a "T".
        val a = insertCoalog("10.255.7.1", "evtSubA", "2099-01-01 10:00:00.123456")
        val b = insertCoalog("10.255.7.2", "evtSubB", "2099-01-02 10:00:00")
        // The args are inserted out of order; the reply lists them by arg_number, first then
        // second.
        sql(pcrf, "INSERT INTO coalog_args (coalog_id, arg, arg_number) VALUES (?, 'second', 2), (?, 'first', 1)", a, a)
        sql(pcrf, "INSERT INTO coalog_service_list (coalog_id, service) VALUES (?, 'evt-service')", a)
        sql(pcrf, "INSERT INTO coalog_avpairs (coalog_id, avpair) VALUES (?, 'evt=1')", a)

        val row = coalog(JsonObject().put("_id", a)).getJsonArray("data").getJsonObject(0)
        assertEquals(listOf("10.255.7.1", "evtSubA", "evt-app", "2099-01-01T10:00:00.123456", "2099-01-01T10:00:00.123456"),
            listOf("nas_ip", "subCommand", "apps_id", "queued_date", "complete_date").map { row.getString(it) })
        assertEquals(JsonArray().add("first").add("second"), row.getJsonArray("args"))
        assertEquals(JsonArray().add("evt-service"), row.getJsonArray("service_list"))
        assertEquals(JsonArray().add("evt=1"), row.getJsonArray("avpair"))

        // A queued time of 12:00 on 1 January splits the rows: queued_start (inclusive) keeps only
        // b on 2 January, and queued_finish (exclusive) keeps only a.
        for ((filter, expected) in listOf(
            JsonObject().put("_id", b) to setOf(b),
            JsonObject().put("nas_ip", "10.255.7.2") to setOf(b),
            JsonObject().put("subCommand", "evtSubA") to setOf(a),
            JsonObject().put("node_id", "evt-node") to setOf(a, b),
            JsonObject().put("node_id", "evt-node").put("queued_start", "2099-01-01T12:00:00Z") to setOf(b),
            JsonObject().put("node_id", "evt-node").put("queued_finish", "2099-01-01T12:00:00Z") to setOf(a))) {
            assertEquals(expected, ids(coalog(filter)), filter.encode())
        }
        val page = coalog(JsonObject().put("node_id", "evt-node").put("limit", 1).put("offset", 1))
        // Two evt-node rows give total 2; limit 1 at offset 1 returns one of them.
        assertEquals(listOf(2, 1), listOf(page.getInteger("total"), page.getInteger("amount")))
        val whole = coalog(JsonObject().put("limit", 1).put("offset", 0))
        // Without filters, total counts the whole table, which holds at least these two rows.
        assertTrue(whole.getInteger("total") >= 2 && whole.getInteger("amount") == 1, whole.encode())
        // A failed count gives its connection back to the pool: more failures than the pool holds
        repeat(Pcrf.settings.getJsonObject(pcrf).getInteger("max_pool_size") + 1) {
            // An array _id makes the query fail with mysqlStorageError. Failing one more time than
            // the pool size, then succeeding, shows the failed queries gave their connections
            // back.
            assertEquals(PcrfErrorCode.mysqlStorageError.code, Pcrf.failure(bras, cmd("getCoaLog", "_id" to JsonArray().add(a))).failureCode())
        }
        assertEquals(setOf(a), ids(coalog(JsonObject().put("_id", a))))
        sql(pcrf, "DELETE FROM coalog WHERE node_id='evt-node'")
    }

    @Test
    fun cleanupDeletesExpiredCoaLogRowsWithTheirChildRows() {
        Pcrf.vertx
        sql(pcrf, "DELETE FROM coalog WHERE node_id='evt-node'")
        // old is two days older than fresh, and the service's cleanup is expected to remove it;
        // the test waits for the cleanup to run.
        val old = insertCoalog("10.255.7.3", "evtOld", LocalDateTime.now().minusDays(2).toString())
        val fresh = insertCoalog("10.255.7.3", "evtFresh", LocalDateTime.now().toString())
        sql(pcrf, "INSERT INTO coalog_args (coalog_id, arg, arg_number) VALUES (?, 'old', 1)", old)
        eventually { assertEquals(setOf(fresh), ids(coalog(JsonObject().put("nas_ip", "10.255.7.3")))) }
        // The expired row's coalog_args rows are removed with it.
        assertEquals(0L, sql(pcrf, "SELECT COUNT(*) FROM coalog_args WHERE coalog_id=?", old)[0][0])
        sql(pcrf, "DELETE FROM coalog WHERE id=?", fresh)
    }
}
