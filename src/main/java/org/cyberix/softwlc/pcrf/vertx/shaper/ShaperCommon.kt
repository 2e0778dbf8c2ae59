/*
 * Implements IShaperCommon on the shared pcrf MySQL client. loadShaper answers from the in-process
 * map or runs queryShaper, and stores only non-empty results. evictShaper removes a domain and its
 * subdomains from that map. updateEncodedXml re-queries each domain, renders XML with encodeXml,
 * attrs and escape, and writes it back. The VLANs in that XML come from the Hazelcast map.
 * fillAttributes and autoCreateGreLocation answer at once with succeeded futures.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.Hazelcast
import io.reactivex.Observable
import io.reactivex.Single
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.core.Vertx
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue

/**
 * The shaper storage over cyberix_pcrf: shapers loaded here are cached in this process until
 * evicted; encoded_xml is rebuilt from the rates and the VLANs of the SSIDs (mysqlSsid map).
 */
class ShaperCommon(private val vertx: Vertx, config: JsonObject) : IShaperCommon {
    private val logger = LogManager.getLogger(ShaperCommon::class.java)
    private val pcrfMysqlClient = MySqlClientFactoryVersion2
            .createShared(vertx, config.getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
    /**
     * Resolved on first use from the first Hazelcast instance running in this JVM; if none is
     * running, the iterator's next() throws.
     */
    private val mysqlSsidMap by lazy {
        Hazelcast.getAllHazelcastInstances().iterator().next().getMap<SsidKey, SsidValue>("mysqlSsid")
    }
    /**
     * Keyed by ap_domain. Empty results are never stored, so a domain without a shaper row is
     * queried again on every loadShaper.
     */
    private val shapers = ConcurrentHashMap<String, JsonObject>()

    override var shaperLogLevel: String? = null
    override var shaperSwitchName: String? = null

    override fun loadShaper(name: String): Future<JsonObject> {
        // A cache hit completes without touching the database.
        shapers[name]?.let { return Future.succeededFuture(it) }
        val promise = Promise.promise<JsonObject>()
        queryShaper(name).doOnSuccess { if (!it.isEmpty) shapers[name] = it }
                .subscribe(SingleHelper.toObserver(promise))
        return promise.future()
    }

    /**
     * Matches the domain itself or keys ending in "." plus the domain. For "a.b", "a.b" and
     * "x.a.b" are removed but "xa.b" is kept. The count covers only keys whose remove found an
     * entry.
     */
    override fun evictShaper(apDomain: String): Future<Long> =
        Future.succeededFuture(shapers.keys.filter { it == apDomain || it.endsWith(".$apDomain") }
                .count { shapers.remove(it) != null }.toLong())

    override fun updateEncodedXml(domains: TreeSet<String>, ssidChanged: Boolean) {
        // Evicts before the queries start. Without ssidChanged, cached shapers stay as they were
        // even though encoded_xml is rewritten.
        if (ssidChanged) shapers.keys.removeAll(domains)
        // Runs in the background: the method returns before any row is written, and any failure is
        // only logged. flatMapSingle runs the queries concurrently, so updates need not follow the
        // TreeSet order.
        Observable.fromIterable(domains)
                .flatMapSingle { queryShaper(it) }
                .filter { !it.isEmpty }
                // the SSID map reads through from MariaDB: off the event loop
                .observeOn(RxHelper.blockingScheduler(vertx))
                .map { JsonArray().add(encodeXml(it)).add(it.getString(JsonMsgLabel.ap_domain.name)) }
                .flatMapSingle { pcrfMysqlClient.rxUpdateWithParams(UPDATE_ENCODED_XML, it) }
                .subscribe({}, { logger.error("Error while updating encoded_xml of $domains", it) })
    }

    /**
     * Keeps top-level entries that are not JsonObjects, so ssid_shaper_list is dropped. For
     * example, {ap_domain:"d", average_up:10, ssid_shaper_list:{...}} gives ["ap_domain=d",
     * "average_up=10"]; a null value prints as "null".
     */
    override fun fillAttributes(shaper: JsonObject, x: Int): Future<JsonArray> =
        Future.succeededFuture(JsonArray(shaper.filter { it.value !is JsonObject }.map { "${it.key}=${it.value}" }))

    override fun autoCreateGreLocation(ssidName: String, ssidDomain: String, greLocation: String, apDomain: String,
                                       portal: String?, vrf: String, bras: EsrObj): Future<String> =
        Future.succeededFuture(greLocation)

    /** The shaper row with its SSIDs under ssid_shaper_list, or an empty object */
    private fun queryShaper(apDomain: String): Single<JsonObject> =
        pcrfMysqlClient.rxQueryWithParams(LOAD_SHAPER, JsonArray().add(apDomain)).map { rs ->
            val rows = rs.results
            // No shapers row for the domain gives an empty object, which loadShaper and
            // updateEncodedXml both skip.
            if (rows.isEmpty()) return@map JsonObject()
            val ssids = JsonObject()
            // The LEFT JOIN yields one row with a null ssid_name for a shaper without SSIDs; the
            // filter leaves that shaper with an empty SSID object. A repeated SSID name keeps its
            // last row.
            rows.filter { it.getValue(5) != null }.forEach { row ->
                ssids.put(row.getString(5), rates(JsonObject().put(JsonMsgLabel.ssid_domain.name, row.getValue(6)), row, 7))
            }
            // The shaper's own columns repeat on every joined row, so the first row is enough.
            rates(JsonObject().put(JsonMsgLabel.ap_domain.name, rows[0].getValue(0)), rows[0], 1)
                    .put(JsonMsgLabel.ssid_shaper_list.name, ssids)
        }

    /**
     * Copies row[from..from+3] in RATES order: from=1 gives the shaper rates and from=7 the SSID
     * rates.
     */
    private fun rates(obj: JsonObject, row: JsonArray, from: Int) =
        obj.apply { RATES.forEachIndexed { i, rate -> put(rate, row.getValue(from + i)) } }

    private fun encodeXml(shaper: JsonObject): String {
        val apDomain = shaper.getString(JsonMsgLabel.ap_domain.name)
        val ssids = shaper.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)
        // SSIDs are sorted by name, so the same data always yields the same XML. The result looks
        // like <shaper ap_domain="d" average_up="10"><ssid name="s" domain="d.s"
        // vlans="…"/></shaper>. vlans is omitted when the map has no entry for (name, ssidDomain,
        // apDomain).
        return "<shaper" + attrs(shaper, "ap_domain" to apDomain) + ">" +
                ssids.fieldNames().sorted().joinToString("") { name ->
                    val ssid = ssids.getJsonObject(name)
                    val ssidDomain = ssid.getString(JsonMsgLabel.ssid_domain.name)
                    "<ssid" + attrs(ssid, "name" to name, "domain" to ssidDomain,
                            "vlans" to mysqlSsidMap[SsidKey(name, ssidDomain, apDomain)]?.vlans) + "/>"
                } + "</shaper>"
    }

    /** The given attributes and the rates of obj, those without a value left out */
    private fun attrs(obj: JsonObject, vararg first: Pair<String, Any?>) =
        (first.toList() + RATES.map { it to obj.getValue(it) }).filter { it.second != null }
                .joinToString("") { (name, value) -> " $name=\"${escape(value.toString())}\"" }

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     */
    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        private val RATES = listOf(JsonMsgLabel.average_up, JsonMsgLabel.average_down, JsonMsgLabel.peak_up,
                JsonMsgLabel.peak_down).map { it.name }
        // The column order fixes the indexes used by queryShaper: 0 is ap_domain, 1–4 the shaper
        // rates, 5 ssid_name, 6 ssid_domain and 7–10 the SSID rates.
        private const val LOAD_SHAPER = "SELECT s.ap_domain, s.average_up, s.average_down, s.peak_up, s.peak_down, " +
                "ss.ssid_name, ss.ssid_domain, ss.average_up, ss.average_down, ss.peak_up, ss.peak_down " +
                "FROM shapers s LEFT JOIN ssid_shapers ss ON s.id=ss.shaper_id WHERE s.ap_domain=?"
        private const val UPDATE_ENCODED_XML = "UPDATE shapers SET encoded_xml=? WHERE ap_domain=?"
    }
}
