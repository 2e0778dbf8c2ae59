/*
 * Finds the Domain property of an EMS tree node, climbing to its ancestors when inherit is set,
 * and lists the loaded ESRs of a domain. The domain lookup runs one query per tree level and
 * recurses on the row's parent id, and getDomainRx wraps that handler form in a promise.
 */
package org.cyberix.softwlc.pcrf.common.utils

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.reactivex.ext.sql.SQLConnection
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.pools.ems.EmsTreeStorage

object EmsTreeStorageToolsVersion2 {
    private const val NODE_DOMAIN = "SELECT p.evalue, t.pid FROM CYBERIX_MAIN_TREE AS t" +
        " LEFT JOIN CYBERIX_OBJ_PROP AS p ON p.pid=t.id AND p.ename='Domain' WHERE t.id=?"

    /**
     * The Domain property of the node or, with inherit, of its nearest ancestor that has one; null
     * when there is none.
     */
    fun getDomainReactiveX(id: Int, inherit: Boolean, conn: SQLConnection, handler: Handler<AsyncResult<String>>) {
        conn.rxQueryWithParams(NODE_DOMAIN, JsonArray().add(id)).subscribe({ res ->
            val row = res.results.firstOrNull()
            val pid = row?.getInteger(1)
            // A node without a row gives a null pid, so the climb stops with null; a node whose
            // own Domain is set stops the climb even when inherit is true.
            if (row?.getString(0) == null && inherit && pid != null) {
                getDomainReactiveX(pid, true, conn, handler)
            } else {
                handler.handle(Future.succeededFuture(row?.getString(0)))
            }
        }, { handler.handle(Future.failedFuture(it)) })
    }

    fun getDomainRx(nodeId: Int, inherit: Boolean, conn: SQLConnection, promise: Promise<String?>) {
        getDomainReactiveX(nodeId, inherit, conn) { if (it.succeeded()) promise.complete(it.result()) else promise.fail(it.cause()) }
    }

    /** The loaded ESRs of the domain */
    fun rxGetEsrForDomain(domain: String, visited: HashSet<String>, conn: SQLConnection, promise: Promise<List<EsrObj>>) {
        // Reads the ESRs last loaded into EmsTreeStorage and compares domains exactly, so a domain
        // set on no ESR gives an empty list.
        promise.complete(EmsTreeStorage.getInstance().getEsrsValues().filter { it.domain == domain })
    }
}
