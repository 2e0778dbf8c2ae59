package org.cyberix.softwlc.pcrf.vertx.shaper

import io.reactivex.Maybe
import io.vertx.core.AsyncResult
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import java.util.TreeMap
import org.apache.commons.lang3.StringUtils
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.ems.EsrMode
import org.cyberix.softwlc.pcrf.common.ems.IpPack
import org.cyberix.softwlc.pcrf.common.ems.TreeObj
import org.cyberix.softwlc.pcrf.common.utils.SqlTools
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2

class ShaperCommandVerticle : RadiusVerticleVersion2(), IShaperCommon {

    companion object {}

    private lateinit var logger: Logger
    private lateinit var pcrfMysqlClient: JDBCClient

    private fun onSsidChangedError(ssidName: String, ssidDomain: String, error: Throwable) {
        logger.error("Error while search domains with SSID '${ssidName}@${ssidDomain}'", error)
    }

    private fun completePromise(promise: Promise<Void>, result: AsyncResult<*>) {
        // The eviction result is ignored, so the promise completes even when eviction failed.
        promise.complete()
    }

    private fun evictAndComplete(apDomain: String, promise: Promise<Void>) {
        publishShaperEvict(apDomain).future().onComplete { completePromise(promise, it) }
    }

    private fun onObjectsRetrieved(promise: Promise<Void>, apDomain: String, weps: TreeMap<String, String>,
                                   conn: SQLConnection, set: ResultSet) {
        processObjectResults(set, promise, apDomain, weps, conn)
    }

    private fun onObjectsQueryError(apDomain: String, promise: Promise<Void>, error: Throwable) {
        logger.error("Error while search objects of node domain $apDomain", error)
        // This failure still reaches onObjectsQueryDone through onComplete, so the connection is
        // closed on this path too.
        promise.fail(error)
    }

    private fun onConnectionClosed(result: AsyncResult<*>?) {
        logger.debug("Connection closed ${result?.succeeded()}")
    }

    private fun onObjectsQueryDone(weps: TreeMap<String, String>, apDomain: String, conn: SQLConnection,
                                   result: AsyncResult<*>) {
        if (weps.isNotEmpty()) {
            logger.debug("Wireless AP map: $weps")
            // weps is a TreeMap keyed by tunnel IP, so each IP appears once and the list is sorted
            // by IP.
            sendCoaDataTunnelCreate(weps.entries.map { (key, value) -> IpPack(key, value) }.toList())
        } else logger.debug("No Wireless AP found for domain shaper '$apDomain'")
        // Closing happens after the tunnel data is sent, so the connection is held until then.
        SqlTools.closeRx(conn, logger) { onConnectionClosed(it) }
    }

    private fun queryObjectsForDomain(apDomain: String, weps: TreeMap<String, String>,
                                      conn: SQLConnection) {
        // apDomain is bound as a parameter, not spliced into the SQL text.
        val nodeParam = JsonArray().add(apDomain)
        logger.debug(
                "Query object list '" + """
            select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid in
                      (select pid from CYBERIX_OBJ_PROP where ename='Domain' and evalue=?)
        """
                    + "' with params $nodeParam")
        val promise = Promise.promise<Void>()
        // Helpers read result columns by position: 0 id, 1 etype, 2 ename, 3 TunnelIpAddr value, 4
        // EsrMode value. Reordering this select list breaks every one of them.
        conn.rxQueryWithParams(
                """
            select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid in
                      (select pid from CYBERIX_OBJ_PROP where ename='Domain' and evalue=?)
        """,
                             nodeParam).subscribe({ set ->
                                                      onObjectsRetrieved(promise, apDomain, weps,
                                                                         conn, set)
                                                  },
                                                  { error ->
                                                      onObjectsQueryError(apDomain, promise, error)
                                                  })
        // onComplete runs on both success and failure. The connection is always closed, and
        // whatever weps holds by then is still sent.
        promise.future().onComplete { onObjectsQueryDone(weps, apDomain, conn, it) }
    }

    private fun onShaperInitError(apDomain: String, error: Throwable) {
        logger.error("Can't init MySQL connection to process shaper changed $apDomain", error)
    }

    private fun matchesWepType(array: JsonArray): Boolean {
        val string: String = array.getString(1)
        // The anchors require the whole etype to be one of the three names. For example, "WEP2"
        // does not match.
        return "^(WEP|WOP|GenericAp)$".toRegex().matches(string)
    }

    private fun hasTunnelIp(array: JsonArray): Boolean {
        // Column 3 comes from a left join and is null when the object has no TunnelIpAddr.
        // isNotBlank rejects null, empty and whitespace.
        return StringUtils.isNotBlank(array.getString(3))
    }

    private fun putWepDomain(weps: TreeMap<String, String>, parentDomain: String, array: JsonArray) {
        // Key is the tunnel IP and value is the domain. A repeated IP keeps the domain of the last
        // row put.
        weps.put(array.getString(3), parentDomain)
    }

    private fun matchesWepTypeAlt(array: JsonArray): Boolean {
        val string: String = array.getString(1)
        return "^(WEP|WOP|GenericAp)$".toRegex().matches(string)
    }

    private fun hasTunnelIpAlt(array: JsonArray): Boolean {
        return StringUtils.isNotBlank(array.getString(3))
    }

    private fun putTreeObj(tree: TreeMap<String, TreeObj>, shapingDomain: String, treeObjDomain: String,
                           array: JsonArray) {
        tree.put(array.getString(3), TreeObj(array.getString(3), array.getInteger(0), shapingDomain,
                                             treeObjDomain))
    }

    private fun isEsrType(array: JsonArray): Boolean {
        return "ESR".equals(array.getString(1))
    }

    private fun hasTunnelIpClient(array: JsonArray): Boolean {
        return StringUtils.isNotBlank(array.getString(3))
    }

    private fun isClientMode(array: JsonArray): Boolean {
        // Column 4 is null when EsrMode is absent, and null never equals the enum name.
        return array.getString(4 /* ESR MODE */) == EsrMode.Client.name
    }

    private fun putWepDomainClient(weps: TreeMap<String, String>, parentDomain: String, array: JsonArray) {
        weps.put(array.getString(3), parentDomain)
    }

    private fun isEsrTypeAlt(array: JsonArray): Boolean {
        return "ESR".equals(array.getString(1))
    }

    private fun hasTunnelIpClientAlt(array: JsonArray): Boolean {
        return StringUtils.isNotBlank(array.getString(3))
    }

    private fun isClientModeAlt(array: JsonArray): Boolean {
        return array.getString(4 /* ESR MODE */) == EsrMode.Client.name
    }

    private fun putTreeObjClient(tree: TreeMap<String, TreeObj>, shapingDomain: String, treeObjDomain: String,
                                 array: JsonArray) {
        // The !! makes a null id throw here instead of being passed into TreeObj.
        tree.put(array.getString(3), TreeObj(array.getString(3), array.getInteger(0)!!, shapingDomain,
                                             treeObjDomain))
    }

    private fun isNodeType(array: JsonArray): Boolean {
        return array.getString(1 /* ETYPE */) == "NODE"
    }

    private fun onNodeObjectsRetrieved(parentDomain: String, weps: TreeMap<String, String>,
                                       conn: SQLConnection, promise: Promise<Void>, set: ResultSet) {
        processObjectResults(set, promise, parentDomain, weps, conn)
    }

    private fun onNodeObjectsError(node: Int?, promise: Promise<Void>, error: Throwable) {
        logger.error("Error while search objects of node id $node", error)
        // Completing instead of failing keeps one node's query error from failing the caller. The
        // error is only logged.
        promise.complete()
    }

    /**
     * EXISTS yields 1 or 0, and the fallback row supplies 0.
     */
    private fun firstInteger(array: JsonArray): Int? {
        return array.getInteger(0)
    }

    // A domain with its own shaper profile is updated directly; otherwise the node's children are searched
    private fun onShaperCheck(node: Int?, conn: SQLConnection, domain: String, promise: Promise<Void>,
                              parentDomain: String, weps: TreeMap<String, String>, count: Int?) {
        // A null count is treated like a found profile. Only an explicit 0 leads to searching the
        // node's children.
        if (count == null || count != 0) {
            logger.debug(
                    "Domain $domain has shaper profile. Send data-tunnel update for them!")
            // Only this domain is updated. Its children are not queried on this path.
            updateRelatedShapers(listOf(domain))
            promise.complete()
        } else {
            val objParam = JsonArray().add(node)
            logger.debug(
                    "Query object list '" + """select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?""" + "' with params $objParam")
            conn.rxQueryWithParams(
                    """select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?""",
                                   objParam).subscribe({ set ->
                                                           onNodeObjectsRetrieved(parentDomain, weps,
                                                                                  conn, promise, set)
                                                       },
                                                       { error ->
                                                           onNodeObjectsError(node, promise, error)
                                                       })
        }
    }

    private fun onShaperCheckError(domain: String, promise: Promise<Void>, error: Throwable) {
        logger.error("Error while check shaper profile exists for domain $domain", error)
        // A failed shaper check is logged and the promise is completed, so the caller carries on.
        promise.complete()
    }

    private fun onDomainResolved(
            name: String,
            node: Int?,
            conn: SQLConnection,
            promise: Promise<Void>,
            parentDomain: String,
            weps: TreeMap<String, String>,
            domain: String?
                                ) {
        logger.debug("Domain of '$name' (id=$node) is '$domain'")
        // A node without its own domain skips the shaper-profile check, and its direct children
        // are queried at once.
        if (domain == null) {
            val objParam = JsonArray().add(node)
            logger.debug(
                    "Query object list '" + """select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?""" + "' with params $objParam")
            conn.rxQueryWithParams(
                    """select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a
                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'
                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?""",
                                   objParam).subscribe({ set ->
                                                           onNodeObjectsRetrieved(parentDomain, weps,
                                                                                  conn, promise, set)
                                                       },
                                                       { error ->
                                                           onNodeObjectsError(node, promise, error)
                                                       })
        } else {
            val sqlParams = JsonArray().add(domain)
            // This check uses the pooled client rather than conn, so it runs on a separate
            // connection.
            pcrfMysqlClient.rxQuerySingleWithParams(
                    """SELECT EXISTS(SELECT id FROM shapers WHERE ap_domain = ?)""", sqlParams
                                                   ).switchIfEmpty(Maybe.just(JsonArray().add(0))).map {
                firstInteger(it)
            }.subscribeOn(RxHelper.blockingScheduler(vertx)).observeOn(RxHelper.blockingScheduler(vertx)).subscribe(
                    { onShaperCheck(node, conn, domain, promise, parentDomain, weps, it) },
                    { onShaperCheckError(domain, promise, it) })
        }
    }

}
