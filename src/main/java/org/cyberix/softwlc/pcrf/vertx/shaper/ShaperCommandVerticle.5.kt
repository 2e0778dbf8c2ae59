package org.cyberix.softwlc.pcrf.vertx.shaper

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import java.util.TreeMap
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.utils.EmsTreeStorageToolsVersion2
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2

class ShaperCommandVerticle : RadiusVerticleVersion2(), IShaperCommon {

    private lateinit var logger: Logger
    private lateinit var pcrfMysqlClient: JDBCClient

    private fun processObjectResultsLambda75(
        futures: ArrayList<Future<Any?>>,
        conn: SQLConnection,
        parentDomain: String,
        weps: TreeMap<String, TreeObj>,
        array: JsonArray
    ) {
        // Row columns follow the tree query: 0 = id, 1 = etype, 2 = ename, 3 = TunnelIpAddr value,
        // 4 = EsrMode value.
        val node = array.getInteger(0)
        val name = array.getString(2)
        val promise = Promise.promise<Any?>()
        // The future is registered before any async work, so the caller's list has one entry per
        // row even if the lookups fail.
        futures.add(promise.future())
        logger.debug("Check domain of '$name' (id=$node)")
        val promiseDomain = Promise.promise<String?>()
        EmsTreeStorageToolsVersion2.getDomainRx(node, false, conn, promiseDomain)
        val future = promiseDomain.future()
        SingleHelper.toSingle<String?> { future.onComplete(it) }.subscribe({
            processObjectResultsLambda75Lambda73(
                name,
                node,
                conn,
                promise,
                parentDomain,
                weps,
                it
            )
        }) { err: Throwable ->
            logger.error("Error while search domain of node id $node", err)
            // A failed domain lookup completes the promise instead of failing it, so one bad node
            // does not fail the combined futures.
            promise.complete()
        }
    }


    /**
     * The parent always completes, whatever the children's outcome; the AsyncResult is ignored.
     */
    private fun processObjectResultsLambda76(parentPromise: Promise<Any?>, it: AsyncResult<*>) {
        parentPromise.complete()
    }


    private fun processObjectForTunnelUpdateLocationLambda77(array: JsonArray): Boolean {
        // Only rows whose etype column is "NODE" are walked further.
        return array.getString(1) == "NODE"
    }


    private fun processObjectForTunnelUpdateLocationLambda86(
        futures: ArrayList<Future<TreeMap<String, TreeObj>>>,
        conn: SQLConnection,
        shapingDomain: String,
        tree: TreeMap<String, TreeObj>,
        array: JsonArray
    ) {
        val node: Int = array.getInteger(0)
        val name = array.getString(2)
        val promise = Promise.promise<TreeMap<String, TreeObj>>()
        // The future is added first so coordination waits for this node even when it exits early
        // through one of the branches below.
        futures.add(promise.future())
        logger.debug("Check domain of '$name' (id=$node)")
        val getDomainPromise = Promise.promise<String?>()
        EmsTreeStorageToolsVersion2.getDomainRx(node, false, conn, getDomainPromise)
        val future = getDomainPromise.future()
        SingleHelper.toSingle<String?> { future.onComplete(it) }.subscribe({ domain: String? ->
            if (domain != null) {
                logger.debug("Domain of '$name' (id=$node) is '$domain'")
                val sqlParams = JsonArray().add(domain)

                // No result row is treated as 0 (no shaper for this domain), so the node is then
                // walked.
                pcrfMysqlClient.rxQuerySingleWithParams("SELECT EXISTS(SELECT id FROM shapers WHERE ap_domain = ?)", sqlParams)
                    .switchIfEmpty(Maybe.just(JsonArray().add(0)))
                    .map{ it.getInteger(0) }
                    .subscribeOn(RxHelper.blockingScheduler(vertx))
                    .observeOn(RxHelper.blockingScheduler(vertx)).subscribe({ rs: Int? ->
                        // Only domains without their own shaper profile are walked here
                        if(rs == 0) {
                            val objParam = JsonArray().add(node)
                            // This log text repeats the query below; keep the two in sync.
                            logger.debug("Query object list 'select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?' with params $objParam")
                            conn.rxQueryWithParams(
                                "select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n" +
                                        "                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n" +
                                        "                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?",
                                objParam
                            ).subscribe(
                                { set: ResultSet ->
                                    processObjectForTunnelUpdateLocation(
                                        set,
                                        promise,
                                        shapingDomain,
                                        domain,
                                        tree,
                                        conn
                                    )
                                }) { err: Throwable ->
                                logger.error("Error while search objects of node id $node", err)
                                // Each failure or skip path below completes the promise with no
                                // value, so the combined wait still finishes.
                                promise.complete()
                            }
                        } else {
                            // Domains with their own shaper row get their own pass in
                            // processDomainsForTunnelUpdateLocationLambda93.
                            logger.debug("Domain $domain has shaper profile. It will be processed at another loop!")
                            promise.complete()
                        }
                    },{ err ->
                        logger.error("Error while check shaper profile exists for domain $domain", err)
                        promise.complete()
                    })
            } else {
                logger.debug("Domain not assigned to node id $node")
                promise.complete()
            }
        }) { err: Throwable ->
            logger.error("Error while search domain of node id $node", err)
            promise.complete()
        }
    }


    private fun processObjectForTunnelUpdateLocationLambda87(
        parentPromise: Promise<TreeMap<String, TreeObj>>,
        tree: TreeMap<String, TreeObj>,
        it: AsyncResult<*>
    ) {
        // Completes with the shared tree whether or not the child lookups succeeded.
        parentPromise.complete(tree)
    }


    private fun cleanSubnetsForApLambda89Lambda88(thisApply: Promise<String>, event: AsyncResult<*>) {
        if (event.succeeded()) {
            // On success the result value is an empty string; on failure the cause is passed on
            // unchanged.
            thisApply.complete("")
        } else {
            thisApply.fail(event.cause())
        }
    }


    private fun processDomainsForTunnelUpdateLocationLambda93Lambda92Lambda90(
        apDomain: String,
        promiseTree: Promise<TreeMap<String, TreeObj>>,
        conn: SQLConnection,
        it: ResultSet
    ) {
        // Each shaper domain gets a fresh tree, so nodes from different domains are never mixed.
        val map: TreeMap<String, TreeObj> =
            TreeMap()
        // The domain is both the shaping domain and the current domain, because the walk starts at
        // nodes that carry it directly.
        processObjectForTunnelUpdateLocation(
            it,
            promiseTree,
            apDomain,
            apDomain,
            map,
            conn
        )
    }


    private fun processDomainsForTunnelUpdateLocationLambda93Lambda92Lambda91(
        apDomain: String,
        promiseTree: Promise<TreeMap<String, TreeObj>>,
        it: Throwable
    ) {
        logger.error("Error while search objects of node domain $apDomain", it)
        // Unlike the per-node paths, this fails the domain's future rather than completing it
        // empty.
        promiseTree.fail(it)
    }


    private fun processDomainsForTunnelUpdateLocationLambda93(
        list: Collection<String>,
        conn: SQLConnection
    ) {
        logger.debug("Shapers that can be changed: $list")
        val futures: ArrayList<Future<TreeMap<String, TreeObj>>> =
            ArrayList()
        // One query and one tree future per domain; an empty list gives an empty futures list.
        list.forEach { apDomain: String ->
            val nodeParam = JsonArray().add(apDomain)
            logger.debug(
                "Query object list '\n" +
                        "            select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n" +
                        "                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n" +
                        "                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid in\n" +
                        "                      (select pid from CYBERIX_OBJ_PROP where ename='Domain' and evalue=?)\n" +
                        "        ' with params " + nodeParam
            )
            val promiseTree =
                Promise.promise<TreeMap<String, TreeObj>>()
            futures.add(promiseTree.future())
            conn.rxQueryWithParams(
                "\n" +
                        "            select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n" +
                        "                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n" +
                        "                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid in\n" +
                        "                      (select pid from CYBERIX_OBJ_PROP where ename='Domain' and evalue=?)\n" +
                        "        ", nodeParam
            ).subscribe(
                { it: ResultSet ->
                    processDomainsForTunnelUpdateLocationLambda93Lambda92Lambda90(
                        apDomain,
                        promiseTree,
                        conn,
                        it
                    )
                },
                { tr: Throwable ->
                    processDomainsForTunnelUpdateLocationLambda93Lambda92Lambda91(
                        apDomain,
                        promiseTree,
                        tr
                    )
                }
            )
        }
        // Called right after the queries are issued, so the futures may still be pending here.
        coordinateFutures(list, conn, futures)
    }


    private fun processDomainsForTunnelUpdateLocationLambda94(it: Throwable) {
        logger.error("Can't init MySQL connection", it)
    }


    private fun coordinateFuturesLambda118Lambda103Lambda102(
        treeWeps: Map<String, TreeObj>,
        shapingDomain: String,
        conn: SQLConnection,
        shaper: JsonObject
    ): ObservableSource<*> {
        // Only the shaper's VLAN data is loaded before its domain's access points are processed.
        val future = fillVlansOnly(shaper).future()
        return SingleHelper.toSingle<List<SsidObj>> { future.onComplete(it) }
            .flatMapObservable { ssidArray: List<SsidObj> ->
                processShaperDomainAps(
                    treeWeps,
                    shapingDomain,
                    ssidArray,
                    conn
                )
            }
    }


    private fun coordinateFuturesLambda118Lambda107(
        conn: SQLConnection,
        pack: DomainPack
    ): ObservableSource<*> {
        val promise = Promise.promise<List<EsrObj>>()
        EmsTreeStorageToolsVersion2.rxGetEsrForDomain(pack.shapingDomain, hashSetOf(), conn, promise)
        val future = promise.future()
        return SingleHelper.toSingle<List<EsrObj>> { future.onComplete(it) }
            .flatMapObservable { esrs: List<EsrObj> ->
                logger.debug("ESR found for ${pack.shapingDomain}: $esrs")
                // Emits one EsrPack per ESR; an empty ESR list emits nothing for this domain.
                Observable.fromIterable(esrs).map { esr: EsrObj -> EsrPack(esr, pack) }
            }
    }


    companion object {
    }
}
