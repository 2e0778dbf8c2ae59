/*
 * Tests the shaper verticle through its two event-bus addresses. Each test seeds the shapers,
 * ssid_shapers and ssids tables with SQL, then checks the replies and the encoded_xml column.
 * clean() runs before and after every test, so no test sees rows from another. Caching is checked
 * by changing a row directly in the database and comparing shaperGet answers before and after an
 * eviction message. Rebuilt XML is polled with Pcrf.eventually, since the tests do not assume it
 * has been written by the time the reply arrives.
 */
package org.cyberix.softwlc.pcrf

import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ShaperTest {
    /**
     * Commands that change or evict shapers; here a missing parameter makes the reply itself fail.
     */
    private val json = "shaper.verticle.json"
    /**
     * Reads and local evictions; here a missing parameter comes back as a normal reply with an
     * error code, while an unknown command still fails.
     */
    private val local = "shaper.verticle.local"

    /**
     * Builds a command message whose extra fields are all strings.
     */
    private fun msg(command: String, vararg fields: Pair<String, String>) =
        JsonObject().put("command", command).apply { fields.forEach { put(it.first, it.second) } }

    /** A shaper with rates up, 2, 3, 4 and the SSIDs (of s.shtest) with rates 5..8 */
    private fun shaper(domain: String, up: Int, vararg ssids: String) {
        Pcrf.sql("sql.pcrf", "INSERT INTO shapers (ap_domain, average_up, average_down, peak_up, peak_down) VALUES (?,?,2,3,4)",
            domain, up)
        // INSERT ... SELECT takes the shaper id from its domain, so a domain with no shaper row
        // gets no SSID rows.
        for (ssid in ssids) Pcrf.sql("sql.pcrf", "INSERT INTO ssid_shapers (shaper_id, ssid_name, ssid_domain, average_up, " +
            "average_down, peak_up, peak_down) SELECT id, ?, 's.shtest', 5, 6, 7, 8 FROM shapers WHERE ap_domain=?", ssid, domain)
    }

    /**
     * Upsert, so calling it again with the same name only replaces vlans, as the SSID-change loop
     * does.
     */
    private fun ssid(name: String, vlans: String) =
        Pcrf.sql("sql.pcrf", "INSERT INTO ssids (ssid_name, ssid_domain, vlans) VALUES (?, 's.shtest', ?) " +
            "ON DUPLICATE KEY UPDATE vlans=?", name, vlans, vlans)

    /**
     * Throws if the domain has no row; returns null while the XML is not built.
     */
    private fun xml(domain: String) =
        Pcrf.sql("sql.pcrf", "SELECT encoded_xml FROM shapers WHERE ap_domain=?", domain)[0][0]

    /**
     * The SSID name goes in as written in the XML, so a name with & must be passed as &amp;.
     */
    private fun expectedXml(domain: String, up: Int, ssid: String, vlans: String) =
        "<shaper ap_domain=\"$domain\" average_up=\"$up\" average_down=\"2\" peak_up=\"3\" " +
            "peak_down=\"4\"><ssid name=\"$ssid\" domain=\"s.shtest\" vlans=\"$vlans\" average_up=\"5\" " +
            "average_down=\"6\" peak_up=\"7\" peak_down=\"8\"/></shaper>"

    /**
     * May return a cached value rather than the current row.
     */
    private fun averageUp(domain: String) =
        Pcrf.request(local, msg("shaperGet", "name" to domain)).getJsonObject("data").getInteger("average_up")

    /**
     * Changes the row only; the cache keeps the old value until it is evicted.
     */
    private fun setUp(domain: String, up: Int) =
        Pcrf.sql("sql.pcrf", "UPDATE shapers SET average_up=? WHERE ap_domain=?", up, domain)

    @BeforeEach
    @AfterEach
    fun clean() {
        // LIKE '%.shtest' also matches nested domains such as c.p.shtest.
        Pcrf.sql("sql.pcrf", "DELETE FROM shapers WHERE ap_domain LIKE '%.shtest'")
        Pcrf.sql("sql.pcrf", "DELETE FROM ssids WHERE ssid_domain='s.shtest'")
    }

    @Test
    fun shaperGetIsCachedUntilEvicted() {
        shaper("g.shtest", 1, "b-ssid", "a-ssid")
        val get = Pcrf.request(local, msg("shaperGet", "name" to "g.shtest"))
        assertEquals(PcrfErrorCode.success.code, get.getInteger("code"))
        val data = get.getJsonObject("data")
        assertEquals(listOf("g.shtest", 1, 2, 3, 4),
            listOf("ap_domain", "average_up", "average_down", "peak_up", "peak_down").map { data.getValue(it) })
        val ssids = data.getJsonArray("ssid_shaper_list")
        assertEquals(listOf("a-ssid", "b-ssid"), ssids.map { (it as JsonObject).getString("ssid_name") })
        assertEquals(JsonObject().put("ssid_name", "a-ssid").put("ssid_domain", "s.shtest").put("average_up", 5)
            .put("average_down", 6).put("peak_up", 7).put("peak_down", 8), ssids.getJsonObject(0))
        assertEquals(PcrfErrorCode.shaperNotFound.code,
            Pcrf.request(local, msg("shaperGet", "name" to "none.shtest")).getInteger("code"))

        // each eviction path: the cached value stays until it, the new row is read after it
        val evictions = listOf(
            json to msg("shaperChanged", "ap_domain" to "g.shtest"),
            local to msg("shaperEvictLocal", "name" to "g.shtest"),
            // a peer's eviction of a parent domain evicts the shapers under it
            json to msg("shaperEvict", "ap_domain" to "shtest", "sender" to "another-node"))
        evictions.forEachIndexed { i, (address, evict) ->
            setUp("g.shtest", 10 + i)
            // The cache still holds the value from before this round: 1 from the first get, then
            // 10 and 11. For example, when i=1 the row is 11 but the reply is 10 until the
            // eviction.
            assertEquals(if (i == 0) 1 else 9 + i, averageUp("g.shtest"))
            assertEquals(PcrfErrorCode.success.code, Pcrf.request(address, evict).getInteger("code"))
            assertEquals(10 + i, averageUp("g.shtest"))
        }
    }

    @Test
    fun relatedShapersGetTheirEncodedXml() {
        ssid("rel&ssid", "10,20")
        for (domain in listOf("p.shtest", "c.p.shtest", "cp.shtest", "o.shtest")) shaper(domain, 1, "rel&ssid")
        var up = 1
        for (command in listOf("shaperChanged", "shaperInserted", "shaperDeleted")) {
            up++
            Pcrf.sql("sql.pcrf", "UPDATE shapers SET encoded_xml=NULL, average_up=? WHERE ap_domain LIKE '%.shtest'", up)
            // the shapers left under a deleted domain are rebuilt
            val rebuilt = if (command == "shaperDeleted") listOf("c.p.shtest") else listOf("p.shtest", "c.p.shtest")
            // The row is deleted before the message is sent, so the verticle handles a domain that
            // no longer exists.
            if (command == "shaperDeleted") Pcrf.sql("sql.pcrf", "DELETE FROM shapers WHERE ap_domain='p.shtest'")
            val reply = Pcrf.request(json, msg(command, "ap_domain" to "p.shtest",
                "subCommand" to PcrfConst.SUBCOMMAND_UPDATE_RELATED_SHAPERS))
            assertEquals(PcrfErrorCode.success.code, reply.getInteger("code"), command)
            assertEquals("p.shtest", reply.getJsonObject("data").getString("ap_domain"))
            Pcrf.eventually {
                for (d in rebuilt) assertEquals(expectedXml(d, up, "rel&amp;ssid", "10,20"), xml(d), "$command $d")
            }
            // cp.shtest is not under p.shtest because there is no dot boundary, and o.shtest is
            // unrelated, so both keep the NULL set above.
            assertNull(xml("cp.shtest"), command)
            assertNull(xml("o.shtest"), command)
        }
    }

    @Test
    fun ssidChangeRewritesTheShapersUsingIt() {
        ssid("vl-ssid", "10")
        shaper("v.shtest", 1, "vl-ssid")
        shaper("w.shtest", 1)
        Pcrf.request(json, msg("shaperChanged", "ap_domain" to "v.shtest",
            "subCommand" to PcrfConst.SUBCOMMAND_UPDATE_RELATED_SHAPERS))
        Pcrf.eventually { assertEquals(expectedXml("v.shtest", 1, "vl-ssid", "10"), xml("v.shtest")) }
        // This get caches 1, so the later reads show whether ssidChanged evicted it.
        assertEquals(1, averageUp("v.shtest"))

        // without ap_domain every cached value of the SSID is evicted, with it the one of that domain
        listOf(null, "v.shtest").forEachIndexed { i, apDomain ->
            ssid("vl-ssid", "3$i,40")
            // Round 0 expects vlans 30,40 and average_up 2; round 1 expects 31,40 and 3.
            setUp("v.shtest", 2 + i)
            val change = msg("ssidChanged", "ssid_name" to "vl-ssid", "ssid_domain" to "s.shtest")
            apDomain?.let { change.put("ap_domain", it) }
            val reply = Pcrf.request(json, change)
            assertEquals(PcrfErrorCode.success.code, reply.getInteger("code"))
            assertEquals("vl-ssid", reply.getJsonObject("data").getString("ssid_name"))
            Pcrf.eventually {
                assertEquals(expectedXml("v.shtest", 2 + i, "vl-ssid", "3$i,40"), xml("v.shtest"))
                // the rewritten shaper is evicted from the cache too
                assertEquals(2 + i, averageUp("v.shtest"))
            }
            // w.shtest has no SSID, so its XML is never built.
            assertNull(xml("w.shtest"))
        }
    }

    @Test
    fun missingParametersAndUnknownCommands() {
        val missing = PcrfErrorCode.mandatoryParamNotFound.code
        for (command in listOf("shaperChanged", "shaperInserted", "shaperDeleted"))
            assertEquals(missing, Pcrf.failure(json, msg(command)).failureCode(), command)
        for ((request, label) in listOf(msg("ssidChanged", "ssid_domain" to "s.shtest") to "ssid_name",
                msg("ssidChanged", "ssid_name" to "x") to "ssid_domain")) {
            val failure = Pcrf.failure(json, request)
            assertEquals(missing, failure.failureCode())
            // The failure message is JSON whose message field names the missing parameter last.
            assertTrue(JsonObject(failure.message).getString("message").endsWith(label), failure.message)
        }
        for (command in listOf("shaperGet", "shaperEvictLocal"))
            assertEquals(missing, Pcrf.request(local, msg(command)).getInteger("code"), command)
        assertEquals(PcrfErrorCode.unexpectedCommand.code, Pcrf.failure(local, msg("noSuchCommand")).failureCode())
    }
}
