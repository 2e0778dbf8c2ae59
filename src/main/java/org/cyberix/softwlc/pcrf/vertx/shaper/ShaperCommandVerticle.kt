/*
 * Reacts to shaper and SSID commands from the event bus: start registers a cluster-wide consumer
 * on shaper.verticle.json and a local one on shaper.verticle.local, and each message is dispatched
 * on its command field. Shaper change, insert and delete broadcast a shaperEvict message tagged
 * with this instance's senderId, run evictShaper, then either refresh dependent shaper rows
 * through updateEncodedXml or reply with the eviction outcome. SSID changes evict entries of the
 * Hazelcast map mysqlSsid and refresh the shapers linked to that SSID. Further helpers walk the
 * ems object tree on one connection per run and send CoA requests to bras.coa.executor.verticle.
 */
package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.map.IMap
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.Json
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import java.util.ArrayList
import java.util.HashSet
import java.util.Objects
import java.util.StringTokenizer
import java.util.TreeMap
import java.util.TreeSet
import java.util.function.BiConsumer
import org.apache.commons.lang3.StringUtils
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfCommand.sendBrasCoa
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.RandomTools
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd.dataTunnelCreate
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd.domainUpdate
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.ems.EsrMode
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.ems.IpPack
import org.cyberix.softwlc.pcrf.common.ems.SsidObj
import org.cyberix.softwlc.pcrf.common.ems.TreeObj
import org.cyberix.softwlc.pcrf.common.ems.TunnelPack
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.ap_domain
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.ap_ip
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.average_down
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.average_up
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.avpair
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.coa_type
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.command
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.nas_ip
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.peak_down
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.peak_up
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.subCommand
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.EmsTreeStorageToolsVersion2
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.common.utils.SqlTools
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.tools.JsonCollector
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2
import org.intellij.lang.annotations.Language

/**
 * Methods used here but not defined in this class, such as evictShaper, loadShaper,
 * updateEncodedXml and fillAttributes, resolve either to RadiusVerticleVersion2 or to the
 * shaperCommon object that the by-clause forwards IShaperCommon calls to, so their behaviour
 * depends on the object passed in.
 */
class ShaperCommandVerticle(shaperCommon : IShaperCommon)
    : RadiusVerticleVersion2(), IShaperCommon by shaperCommon {

    /**
     * Assigned first in start() because the handlers registered later in start() log through it.
     */
    private lateinit var logger: Logger
    /**
     * Built from the sql.ems config object, falling back to DbConst.EMS_DB_DEFAULT when that entry
     * is absent; the object-tree queries take a connection from it with rxGetConnection, and each
     * flow that does so has to close that connection itself.
     */
    private lateinit var sqlEms: JDBCClient
    /**
     * Built from sql.pcrf, falling back to DbConst.PCRF_DB_DEFAULT; the shapers and ssid_shapers
     * queries run on the client directly, so no connection has to be closed by hand for them.
     */
    private lateinit var pcrfMysqlClient: JDBCClient
    /**
     * Distributed Hazelcast map named mysqlSsid, seen by every member of the cluster; keys are
     * SsidKey(ssid name, ssid domain, AP domain), and the AP domain part may be null.
     */
    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>
    /**
     * Read from config by PcrfConst.coaDeliveryOptions; only the domainUpdate request in
     * handleShaperResult passes it, while the other CoA and subnet requests use the event bus
     * defaults.
     */
    private lateinit var coaDeliveryOptions: DeliveryOptions
    /**
     * Random ten-character tag fixed for the life of this verticle instance; publishShaperEvict
     * puts it into every shaperEvict broadcast so that shaperEvictPublish can recognise and skip
     * the copy that comes back to this same instance.
     */
    private lateinit var senderId: String

    /**
     * Assigns every lateinit field before registering any consumer, because a handler can run as
     * soon as its registration completes and reading an unassigned lateinit field throws.
     * Deployment succeeds only when both registrations succeed.
     */
    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(ShaperCommandVerticle::class.java)

        // Takes the first Hazelcast instance already running in this JVM; iterator().next() throws
        // NoSuchElementException when none has been started, so a member must exist before this
        // verticle is deployed, and with several members the choice follows the set's iteration
        // order.
        val hazelcast: HazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")
        pcrfMysqlClient = MySqlClientFactoryVersion2
                .createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        sqlEms = MySqlClientFactoryVersion2
                .createShared(vertx, config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT), "sql.ems")
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())
        senderId = RandomTools.createRandomText(10)

        val serviceCommandPromise : Promise<Void> = Promise.promise()
        // consumer registers cluster-wide, so shaperEvict broadcasts from other nodes reach
        // processMessageJson here; rxCompletionHandler signals once the registration has been
        // propagated.
        vertx.eventBus().consumer<JsonObject>("shaper.verticle.json") { message -> processMessageJson(message) }
                .rxCompletionHandler()
                .subscribe(
                        { serviceCommandPromise.complete() },
                        { err ->
                            println("Error: $err")
                            serviceCommandPromise.fail(err)
                        }
                )

        val localServiceCommandPromise : Promise<Void> = Promise.promise()
        // localConsumer is visible only inside this JVM, so shaperGet and shaperEvictLocal cannot
        // be requested from other cluster nodes.
        vertx.eventBus().localConsumer<JsonObject>("shaper.verticle.local") { message -> processMessageLocal(message) }
                .rxCompletionHandler()
                .subscribe(
                        { localServiceCommandPromise.complete() },
                        { err ->
                            println("Error: $err")
                            localServiceCommandPromise.fail(err)
                        }
                )

        // Future.all fails as soon as either registration fails and succeeds only when both have
        // completed, and that outcome alone decides whether the deployment of this verticle
        // succeeds.
        Future.all(serviceCommandPromise.future(), localServiceCommandPromise.future())
                .onComplete { event ->
                    if(event.succeeded()) {
                        startPromise.complete()
                    }
                    else {
                        startPromise.fail(event.cause())
                    }
                }
    }

    /**
     * Обработчик команд между модулями, используется только Json. Синхронный. Если команда не из списка или не распознана,
     * то ошибка. В остальных случаях сообщение передается в соответствующий обработчик
     */
    private fun processMessageJson(message: Message<JsonObject>) {
        val request = message.body()
        println("Message: $request")

        // A missing command gives null, which matches no branch and ends in the unexpectedCommand
        // failure below.
        val commandStr = request.getString(JsonMsgLabel.command.name)
        when (commandStr) {
            PcrfCommand.ssidChanged.name -> msgSsidChanged(message)
            PcrfCommand.shaperChanged.name -> shaperChanged(message)
            PcrfCommand.shaperInserted.name -> shaperInserted(message)
            PcrfCommand.shaperDeleted.name -> shaperDeleted(message)
            // Also receives the shaperEvict messages that publishShaperEvict broadcasts from every
            // instance, this one included; shaperEvictPublish filters out its own by senderId.
            PcrfCommand.shaperEvict.name -> shaperEvictPublish(message)
            else -> {
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "shaper.verticle.json")
                logger.error(reply.encodePrettily())
                // message.fail sends a failure reply carrying the unexpectedCommand code and the
                // encoded status object as its text, so a requester gets a ReplyException rather
                // than a normal reply body.
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    /**
     * Handles shaperChanged: ap_domain is required; the eviction is broadcast to the other
     * instances and run locally, then the subCommand chooses between refreshing dependent shapers
     * plus a success publish, or a plain reply with the eviction outcome.
     */
    private fun shaperChanged(message: Message<JsonObject>) {
        val request = message.body()

        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        if (apDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.ap_domain.name)
            return
        }
        val subCmd = request.getString(JsonMsgLabel.subCommand.name)

        // The broadcast goes out before the local eviction starts and does not wait for it, so
        // other instances evict in parallel with this one.
        publishShaperEvict(apDomain)
        evictShaper(apDomain).onComplete { event ->
            when (subCmd) {
                // With this subCommand the related update runs only after a successful eviction,
                // but the SHAPER_CHANGED_SUCCESS message is sent in either case.
                PcrfConst.SUBCOMMAND_UPDATE_RELATED_SHAPERS -> {
                    if (event.succeeded()) {
                        updateRelatedShapers(listOf(apDomain))
                    }
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst.SHAPER_CHANGED_SUCCESS, message, logger,
                            JsonObject().put(PcrfConst.AP_DOMAIN_TAG, apDomain))
                }
                else -> {
                    // Any other subCommand, null included, turns the eviction result into the
                    // reply: success, or shaperResultError naming the domain.
                    if (event.succeeded()) PcrfJsonTools.replyRxSuccess(message)
                    else PcrfJsonTools.replyRxFail(PcrfErrorCode.shaperResultError, message, null, logger, apDomain)
                }
            }
        }
    }

    /**
     * Same flow as shaperChanged; only the published constant SHAPER_INSERTED_SUCCESS differs.
     */
    private fun shaperInserted(message: Message<JsonObject>) {
        val request = message.body()

        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        if (apDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.ap_domain.name)
            return
        }
        val subCmd = request.getString(JsonMsgLabel.subCommand.name)

        publishShaperEvict(apDomain)
        evictShaper(apDomain).onComplete { event ->
            when (subCmd) {
                PcrfConst.SUBCOMMAND_UPDATE_RELATED_SHAPERS -> {
                    if (event.succeeded()) {
                        updateRelatedShapers(listOf(apDomain))
                    }
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst.SHAPER_INSERTED_SUCCESS, message, logger,
                            JsonObject().put(PcrfConst.AP_DOMAIN_TAG, apDomain))
                }
                else -> {
                    if (event.succeeded()) PcrfJsonTools.replyRxSuccess(message)
                    else PcrfJsonTools.replyRxFail(PcrfErrorCode.shaperResultError, message, null, logger, apDomain)
                }
            }
        }

    }

    /**
     * Same flow as shaperChanged except that the dependent refresh goes through
     * processShaperDeleted and the publish uses SHAPER_DELETED_SUCCESS.
     */
    private fun shaperDeleted(message: Message<JsonObject>) {
        val request = message.body()

        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        if (apDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.ap_domain.name)
            return
        }
        val subCmd = request.getString(JsonMsgLabel.subCommand.name)

        publishShaperEvict(apDomain)
        evictShaper(apDomain).onComplete { event ->
            when (subCmd) {
                PcrfConst.SUBCOMMAND_UPDATE_RELATED_SHAPERS -> {
                    if (event.succeeded()) {
                        processShaperDeleted(apDomain)
                    }
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst.SHAPER_DELETED_SUCCESS, message, logger,
                            JsonObject().put(PcrfConst.AP_DOMAIN_TAG, apDomain))
                }
                else -> {
                    if (event.succeeded()) PcrfJsonTools.replyRxSuccess(message)
                    else PcrfJsonTools.replyRxFail(PcrfErrorCode.shaperResultError, message, null, logger, apDomain)
                }
            }
        }
    }

    /**
     * Находит шейперы зависимые от данного и обновляет для них encoded_xml
     * @param apDomain Удаляемый шейпер
     */
    private fun processShaperDeleted(apDomain: String) {
        logger.debug("processShaperDeleted for $apDomain")

        // Two searches happen: this one finds shaper rows equal to or under the deleted domain,
        // then updateRelatedShapers searches again from each domain found. Example: deleting a.b
        // with rows c.a.b and d.c.a.b yields {c.a.b, d.c.a.b}, and the second search collects the
        // same two again before updateEncodedXml runs.
        searchRelatedShapers(listOf(apDomain)).onComplete { event ->
            if (event.succeeded()) {
                val domains = getTreeSetFromCompositeFuture(event.result())

                // Если в сабдоменах были обнаружены шейперы, то нужно будет обновить encoded_xml у каждого
                if (domains.isNotEmpty()) {
                    updateRelatedShapers(domains)
                }
            } else {
                logger.error("Failed to get related shapers", event.cause())
                event.cause().printStackTrace()
            }
        }
    }

    /**
     * Unions the TreeSet results of all sub-futures into one sorted set, skipping any sub-future
     * whose result is null. Example: results {a.b} and {a.b, c.a.b} give {a.b, c.a.b}.
     */
    private fun getTreeSetFromCompositeFuture(event: CompositeFuture) : TreeSet<String> {
        val result = TreeSet<String>()

        // CompositeFuture.result() returns the composite itself, so size() is the number of
        // sub-futures.
        for(i in 0 until event.result().size()) {
            // resultAt gives null for a failed sub-future or one completed with null, as
            // onDomainRowsFailed does; checking first keeps addAll from receiving null.
            if(event.result().resultAt<Any>(i) != null) {
                val str = event.result().resultAt<TreeSet<String>>(i)
                logger.debug("Future $i complete; return: $str")
                result.addAll(str)
            }
        }
        return result
    }

    /**
     * Finds shaper rows equal to or below each changed domain and hands their union to
     * updateEncodedXml with false as the second argument; failures are only logged, so the caller
     * gets no signal.
     */
    private fun updateRelatedShapers(changedList : Collection<String>) {
        searchRelatedShapers(changedList).onComplete { event ->
            if (event.succeeded()) {

                val domains = getTreeSetFromCompositeFuture(event.result())

                // Если в сабдоменах были обнаружены шейперы, то нужно будет обновить encoded_xml у каждого
                if (domains.isNotEmpty()) {
                    logger.debug("Updating tree shapers after change/insert $changedList")
                    updateEncodedXml(domains, false)
                } else {
                    logger.debug("No tree shapers under $changedList")
                }
            } else {
                logger.error("Failed to get related shapers", event.cause())
                event.cause().printStackTrace()
            }
        }
    }

    /**
     * Starts one query per domain and returns Future.all over them, so the composite fails if any
     * single query fails; an empty input gives a composite with no sub-futures that succeeds at
     * once.
     */
    private fun searchRelatedShapers(changedList : Collection<String>) : CompositeFuture {
        // Далее в алгоритме в промисы будут добавлены шейперы, которые зависят от этого
        val futureList = ArrayList<Future<TreeSet<String>>>()

        for (apDomain in changedList) {
            // The future is added to the list before its query is subscribed, so the returned
            // composite covers every domain even when a query answers synchronously.
            val promise : Promise<TreeSet<String>> = Promise.promise()
            futureList.add(promise.future())
            // Выбираем все одноуровневые шейперы и все шейперы из сабдоменов
            val regexParams = JsonArray()
                    .add(apDomain)
                    .add("%.$apDomain")

            // The two parameters fill LOAD_RELATED_SHAPERS_DOMAINS: for a.b they match the row a.b
            // and any row ending in .a.b, such as c.a.b, but not ba.b; an underscore in the domain
            // also acts as a LIKE single-character wildcard. Both schedulers are the Vert.x
            // blocking scheduler, so mapping and completion run on worker threads, and rows whose
            // first column is null are dropped by listOfNotNull.
            pcrfMysqlClient.rxQueryWithParams(LOAD_RELATED_SHAPERS_DOMAINS, regexParams)
                    .subscribeOn(RxHelper.blockingScheduler(vertx))
                    .observeOn(RxHelper.blockingScheduler(vertx))
                    .flatMapObservable { rs ->
                        Observable.fromArray(rs)
                                .map { it.results }
                    }.filter { it != null }
                    .flatMap { resultSet ->
                        Observable.fromIterable(resultSet)
                    }.flatMapIterable { listOfNotNull(it.getString(0)) }
                    // Получение Promise с результатом - списком доменов связанных шейперов
                    .toList()
                    .subscribe({ results ->
                        promise.complete(TreeSet(results))
                    },
                            { err ->
                                logger.error("Unexpected error", err)
                                promise.fail(err)
                            })
        }

        logger.debug("Return CompositeFuture with ${futureList.size} futures")
        return Future.all(futureList)
    }

    /**
     * Checks ssid_name, then ssid_domain, and fails with the name of the first missing field as
     * the error message; ap_domain is optional and passes on as null. The returned future is
     * always already complete.
     */
    private fun validateSsidChange(request : JsonObject) : Future<Triple<String, String, String?>> {
        val promise : Promise<Triple<String, String, String?>> = Promise.promise()

        val ssidName = request.getString(JsonMsgLabel.ssid_name.name)
        if(ssidName == null) {
            promise.fail(JsonMsgLabel.ssid_name.name)
            return promise.future()
        }

        val ssidDomain = request.getString(JsonMsgLabel.ssid_domain.name)
        if(ssidDomain == null) {
            promise.fail(JsonMsgLabel.ssid_domain.name)
            return promise.future()
        }

        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)

        promise.complete(Triple(ssidName, ssidDomain, apDomain))
        return promise.future()
    }

    /**
     * On valid input ssidChanged is started without waiting for it and SSID_CHANGED_SUCCESS is
     * published at once; on a missing field the failure reply carries the producer system, the
     * given SSID values and the missing field name from the failure message.
     */
    private fun msgSsidChanged(message: Message<JsonObject>) {
        validateSsidChange(message.body()).onComplete(
                { triple ->
                    ssidChanged(triple)
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst.SSID_CHANGED_SUCCESS, message, logger,
                            JsonObject().put(JsonMsgLabel.ssid_name.name, triple.first)
                                    .put(JsonMsgLabel.ssid_domain.name, triple.second))
                },
                { err ->
                    val request = message.body()
                    val system = request.getString(JsonMsgLabel.producerSystem.name)
                    val ssidName = request.getString(JsonMsgLabel.ssid_name.name)
                    val ssidDomain = request.getString(JsonMsgLabel.ssid_domain.name)
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, system, ssidName,
                            ssidDomain, err.message)
                })
    }

    /**
     * With an AP domain only the exact SsidKey is evicted from mysqlSsidMap; without one every key
     * with the same ssid and domain is evicted, whatever its AP domain. Then the shapers linked to
     * the SSID through ssid_shapers are loaded and passed to updateEncodedXml with true as the
     * second argument.
     */
    private fun ssidChanged(triple : Triple<String, String, String?>) {
        val ssidName = triple.first
        val ssidDomain = triple.second
        val apDomain = triple.third

        if (apDomain != null) {
            mysqlSsidMap.evict(SsidKey(ssidName, ssidDomain, apDomain))
        } else {
            // IMap.entries returns the entries of the whole distributed map, so this scan reads
            // every SSID value in the cluster to find the matching keys.
            val entryUpdateSet = mysqlSsidMap.entries.filter { e -> e.key.domain == ssidDomain && e.key.ssid == ssidName }
            for (e in entryUpdateSet) {
                mysqlSsidMap.evict(e.key)
            }
        }

        val evictionFutures = ArrayList<Future<*>>()
        val sqlQueryParams = JsonArray()
                .add(ssidName)
                .add(ssidDomain)

        // The optional AP filter is appended as SQL text with its own placeholder, and its
        // parameter is added after ssid name and domain so that the placeholders line up.
        var sqlQuery = LOAD_SHAPERS_BY_SSID

        if (apDomain != null) {
            sqlQueryParams.add(apDomain)
            sqlQuery += LOAD_SHAPERS_AP_DOMAIN_FILTER
        }

        // Rows whose ap_domain is null are dropped by listOfNotNull; errors anywhere in the chain
        // are only logged.
        pcrfMysqlClient.rxQueryWithParams(sqlQuery, sqlQueryParams)
                .toObservable()
                .map { rs ->
                    rs.rows
                }.filter { it != null }
                .subscribeOn(RxHelper.blockingScheduler(vertx))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .flatMap { rows ->
                    Observable.fromIterable(rows)
                }.flatMapIterable { jsonObject ->
                    listOfNotNull(jsonObject.getString("ap_domain"))
                }
                .toList()
                // Построение списка доменов всех шейперов,
                // которые зависят от того, SSID которого был изменён
                .map { apDomains ->
                    val result = TreeSet<String>()
                    // Skips a value equal to the previous one; the TreeSet also drops duplicates
                    // and sorts, so rows [d2, d1, d1] give {d1, d2}.
                    var prev: String? = null
                    for (currentValue in apDomains) {
                        if (currentValue != prev) {
                            result.add(currentValue)
                        }
                        prev = currentValue
                    }
                    result
                }.subscribe({ result ->
                    updateEncodedXml(result, true)
                },
                {err ->
                    logger.error("Error while searching shapers related to changed ssid '$ssidName' in '$ssidDomain'", err)
                    err.printStackTrace()
                })
    }

    private var SEND_COA_INTERVAL: Int = 0

    /**
     * Runs the eviction and then always publishes shaper_updated with the domain as body and
     * completes with that domain, even when the eviction failed, so the returned future never
     * fails.
     */
    private fun evictShaperAndPublish(apDomain: String): Future<Any> {
        val promise = Promise.promise<Any>()
        evictShaper(apDomain)
            .onComplete {
                if (it.succeeded()) {
                    val evicts = it.result()
                    logger.debug("AP '${apDomain}' shaper evicted (${evicts} items)")
                }
                logger.debug("Publish shaper_updated ${apDomain}")
                // publish reaches every consumer of shaper_updated and expects no reply.
                vertx.eventBus().publish(JsonMsgLabel.shaper_updated.name, apDomain)
                promise.complete(apDomain)
            }
        return promise.future()
    }

    /**
     * Collects into a TreeSet with natural String order, so [b, a, b] becomes [a, b].
     */
    private fun <T> Iterable<T>.toTreeSet(): TreeSet<T> =
        toCollection(TreeSet())

    /**
     * Opens an ems connection, fills weps through queryObjectsForDomain, which also sends
     * data-tunnel creates and closes the connection, and then evicts and publishes; that last step
     * runs after a successful or a failed query and also when no connection could be obtained.
     */
    private fun processShaperInserted(apDomain: String) {
        val weps = TreeMap<String, String>()
        sqlEms.rxGetConnection()
            .subscribe(
                { conn ->
                    queryObjectsForDomain(apDomain, weps, conn)
                        .onComplete {
                            evictShaperAndPublish(apDomain)
                        }

                },
                {
                    logger.error("", it)
                    evictShaperAndPublish(apDomain)
                }
            )
    }

    /**
     * Writes every row with obj_type_id 10 and one of the three SchemaId values under the single
     * key parentDomain, so the last such row decides the value; a null domain becomes the text
     * null through the string template.
     */
    private fun searchWepDevices(
        set: ResultSet,
        weps: TreeMap<String, String>,
        parentDomain: String
        ) {
        set.results.stream()
            .filter {
                it.getInteger(IdxSql.obj_type_id) == 10
            }
            .filter {
                val hn = it.getString(IdxSql.par_attr_schema_id)
                (hn == SchemaId.wireless_splash_ep
                        || hn == SchemaId.wdg_wireless_splash_ep
                        || hn == SchemaId.wep)
            }
            .forEach {
                val wepDomain = it.getString(IdxSql.domain)
                weps[parentDomain] = "$wepDomain"
            }
    }

    /**
     * Same filter as the weps variant, but stores a TreeObj built from the row under
     * shapingDomain; again the last matching row wins.
     */
    private fun searchWepDevices(
        set: ResultSet,
        tree: TreeMap<String, TreeObj>,
        shapingDomain: String,
        treeObjDomain: String
    ) {
        set.results.stream()
            .filter {
                it.getInteger(IdxSql.obj_type_id) == 10
            }
            .filter {
                val hn = it.getString(IdxSql.par_attr_schema_id)
                (hn == SchemaId.wireless_splash_ep
                        || hn == SchemaId.wdg_wireless_splash_ep
                        || hn == SchemaId.wep)
            }
            .forEach {
                val wepId = it.getString(IdxSql.node_id)
                tree[shapingDomain] = TreeObj(
                    domain = treeObjDomain,
                    type = it.getInteger(IdxSql.obj_type_id),
                    schema = it.getString(IdxSql.par_attr_schema_id),
                    objId = "$wepId"
                )
            }
    }

    /**
     * Keeps rows with obj_type_id 1, par_attr_schema_id client_esr and attr_schema_id esr-ip whose
     * domain equals parentDomain and stores their value under parentDomain; as it runs after
     * searchWepDevices, it overwrites a WEP domain already stored there.
     */
    private fun searchClientEsr(
        set: ResultSet,
        weps: TreeMap<String, String>,
        parentDomain: String
        ) {
        set.results.stream()
            .filter {
                it.getInteger(IdxSql.obj_type_id) == 1
            }
            .filter {
                it.getString(IdxSql.par_attr_schema_id) == "client_esr"
            }
            .filter {
                it.getString(IdxSql.attr_schema_id) == "esr-ip"
            }
            .forEach {
                if (it.getString(IdxSql.domain) == parentDomain) {
                    weps[parentDomain] = it.getString(IdxSql.value)
                }
            }
    }

    /**
     * Tree variant: a matching row whose domain equals treeObjDomain replaces the entry for
     * shapingDomain with a TreeObj holding that domain and the row value as ip.
     */
    private fun searchClientEsr(
        set: ResultSet,
        tree: TreeMap<String, TreeObj>,
        shapingDomain: String,
        treeObjDomain: String
    ) {
        set.results.stream()
            .filter {
                it.getInteger(IdxSql.obj_type_id) == 1
            }
            .filter {
                it.getString(IdxSql.par_attr_schema_id) == "client_esr"
            }
            .filter {
                it.getString(IdxSql.attr_schema_id) == "esr-ip"
            }
            .forEach {
                if (it.getString(IdxSql.domain) == treeObjDomain) {
                    tree[shapingDomain] = TreeObj(
                        domain = it.getString(IdxSql.domain),
                        ip = it.getString(IdxSql.value)
                    )
                }
            }
    }

    /**
     * Fills weps from the rows and completes parentPromise once the per-row futures settle; a null
     * result set, a null results list or an empty one completes it without touching weps, and
     * nothing here fails it.
     */
    private fun processObjectResults(
        set: ResultSet?,
        parentPromise: Promise<Void>,
        parentDomain: String,
        weps: TreeMap<String, String>,
        conn: SQLConnection
        ) {
        val futures = ArrayList<Future<*>>()
        if (set != null && set.results != null && set.results.isNotEmpty()) {
            logger.debug("Result list: ${set.results}")
            searchWepDevices(set, weps, parentDomain)

            searchClientEsr(set, weps, parentDomain)

            // A row passes only when par_attr_schema_id is client_esr and the values from
            // Fun.determineSchemaId for its domain OR together to a non-zero number; no values at
            // all reduce to 0 and drop the row.
            set.results.stream()
                .filter {
                    ((it.getString(IdxSql.par_attr_schema_id)
                            == "client_esr") && Fun.determineSchemaId(it.getString(IdxSql.domain))
                            .reduce(0) { a, b -> a or b } != 0)

                }
                .forEach {
                    val promise = Promise.promise<Void>()
                    futures.add(promise.future())

                    val apDomain = it.getString(IdxSql.domain)
                    // Splits the domain on slashes and replaces its last part with a slash plus
                    // the text after the first colon. Example: x/y/node:42 gives [x, y, /42]; a
                    // last part with no colon is kept whole after the slash.
                    val domainArray = apDomain.split("/").toMutableList()
                    val parent = domainArray.removeAt(domainArray.size - 1)
                    val parentId = "/${parent.substringAfter(":")}"
                    domainArray.add(parentId)
                    // The ObjSchema values for the rewritten parts are OR-ed into one number,
                    // which Fun.calculateIP receives as its schema argument.
                    val schemaIdEsrIp = ObjSchema.eval(domainArray).reduce(0) { a, b -> a or b }
                    logger.debug("A0 parentId=$parentId")
                    logger.debug("A1 Schema-id: esr-ip=$schemaIdEsrIp")

                    val esr = it.getString(IdxSql.value)
                    logger.debug("A2 esrHex=$esr, domainArray=${domainArray.joinToString(separator = "/")}")
                    val esrAddress = Fun.calculateIP(conn, apDomain, schemaIdEsrIp, domainArray, 1)
                    logger.debug("Parent domain ${apDomain}: ${weps[parentDomain]}")
                    if (esrAddress.first != "0.0.0.0") {
                        val esrIp = esrAddress.first
                        logger.debug(">>> esrIp=${esrIp}")
                    }

                    // Each per-row promise is completed synchronously inside forEach, so the
                    // Future.all below is already settled when it is built.
                    promise.complete()
                }
        } else {
            logger.debug("No objects found")
        }

        // onComplete runs for success and failure alike; with no qualifying rows the list is empty
        // and Future.all succeeds at once.
        Future.all(futures)
            .onComplete {
                parentPromise.complete()
            }
    }

    /**
     * Tree counterpart of processObjectResults: fills tree for shapingDomain from the rows, then
     * completes parentPromise with that same map once the row futures settle; nothing here fails
     * the promise.
     */
    private fun processObjectForTunnelUpdateLocation(
        set: ResultSet?,
        parentPromise: Promise<TreeMap<String, TreeObj>>,
        shapingDomain: String,
        treeObjDomain: String,
        tree: TreeMap<String, TreeObj>,
        conn: SQLConnection
        ) {
        val futures = ArrayList<Future<*>>()
        if (set != null && set.results != null && set.results.isNotEmpty()) {
            logger.debug("Result list: ${set.results}")
            searchWepDevices(set, tree, shapingDomain, treeObjDomain)
            searchClientEsr(set, tree, shapingDomain, treeObjDomain)
            set.results.stream()
                .filter {
                    ((it.getString(IdxSql.par_attr_schema_id)
                            == "client_esr") && Fun.determineSchemaId(it.getString(IdxSql.domain))
                            .reduce(0) { a, b -> a or b } != 0)

                }
                .forEach {
                    val promise = Promise.promise<Void>()
                    futures.add(promise.future())

                    val apDomain = it.getString(IdxSql.domain)

                    val domainArray = apDomain.split("/")
                    // Unlike processObjectResults, the domain is split without rewriting its last
                    // part and SchemaId.device_esr is passed; the second element of the returned
                    // pair becomes the ESR node id through toInt.
                    val esrAddress = Fun.calculateIP(conn, apDomain, SchemaId.device_esr, domainArray, 1)

                    val esrIp = esrAddress.first
                    logger.debug(">>> esrIp=$esrIp")

                    val esrObj = EsrObj(
                        nodeId = esrAddress.second.toInt(),
                        ip = esrIp,
                        radius = null
                    )

                    // Replaces whatever searchWepDevices/searchClientEsr stored for shapingDomain,
                    // because it runs after them. The last client_esr row wins.
                    tree[shapingDomain] = TreeObj(esr = esrObj)

                    promise.complete()
                }
        } else {
            logger.debug("No objects found")
        }

        Future.all(futures)
            .onComplete {
                parentPromise.complete(tree)
            }
    }

    /**
     * Asks subnets.verticle to run cleanSubnetsForAp for the node id and completes with the reply
     * body as text, or null when the body is null; on failure the original cause is replaced by a
     * fixed message.
     */
    private fun cleanSubnetsForAp(nodeId: Int): Promise<String> {

        val promise = Promise.promise<String>()
        val command = JsonObject()
        command.put(JsonMsgLabel.command.name, PcrfCommand.cleanSubnetsForAp.name)
        command.put(JsonMsgLabel.ap_id.name, nodeId)

        // request uses the default delivery options, so an unanswered request fails after the
        // event bus default timeout.
        vertx.eventBus().request<Any>("subnets.verticle", command) {
            if (it.succeeded()) {
                promise.complete(it.result().body()?.toString())
            } else {
                promise.fail("Subnets for AP cleaning was processed wrong")
            }
        }

        return promise
    }

    /**
     * Opens one ems connection for all domains, starts an object query per domain and, once every
     * domain is submitted, passes the futures to coordinateFutures, which closes the connection;
     * if no connection can be obtained the error is only logged.
     */
    private fun processDomainsForTunnelUpdateLocation(list: Collection<String>) {
        sqlEms.rxGetConnection()
            .subscribe(
                { conn ->
                    val futures = ArrayList<Future<TreeMap<String, TreeObj>>>()

                    // fromIterable emits synchronously during subscribe, so all futures are in the
                    // list before the completion callback calls coordinateFutures; an error thrown
                    // in the per-domain callback goes to the error handler and coordinateFutures
                    // is then not called.
                    Observable.fromIterable(list)
                        .doOnSubscribe {
                            logger.debug("Run processDomainsForTunnelUpdateLocation for ${list}")
                        }
                        .subscribe(
                            { next ->
                                val futureSubscriber = Promise.promise<TreeMap<String, TreeObj>>()
                                futures.add(futureSubscriber.future())

                                // An empty domain name fails its future instead of being queried.
                                if (next.isEmpty()) {
                                    logger.debug("Emty domain -> return")
                                    futureSubscriber.fail("Incorrect domain name")
                                } else {
                                    logger.debug("processDomain: " + next)
                                    // The union reads three kinds of v_objs rows whose domain
                                    // contains the given text anywhere, since instr(domain, ?) is
                                    // non-zero for any substring match; the same value fills all
                                    // three placeholders, and for a.b both x.a.b and a.bc match.
                                    val futureSelectObjects = conn.rxQueryWithParams(
                                        ("select " +
                                                "domain,schema_id, obj_id_value hex," +
                                                " (select p_node_id from gwdCCS.v_nodes where node_id=(select parent_id from gwdCCS.v_objs where obj_id=obj_id_value)) p_node_id " +
                                                " from gwdCCS.v_objs" +
                                                " where instr(domain,?) and schema_id = 335806464"
                                                + " union" +
                                                " select " +
                                                "domain,schema_id, int_value hex, p_node_id" +
                                                " from gwdCCS.v_objs" +
                                                " where instr(domain,?) and par_attr_schema_id like 'client_esr' and" +
                                                " ((select parent_id from toms.objects where objects.id=v_objs.p_node_id and obj_type_id=233)=(select id from toms.objects where obj_type_id=236 and objects.domain=v_objs.domain))" +
                                                " union" +
                                                " select " +
                                                "domain,schema_id, obj_id_value hex, p_node_id" +
                                                " from gwdCCS.v_objs" +
                                                " where instr(domain,?) and par_attr_schema_id like 'radius_client_ep' " +
                                                " order by schema_id"
                                                ).trimIndent(),
                                        JsonArray().add(next).add(next).add(next)
                                    )

                                    futureSelectObjects
                                        .subscribe(
                                            { set: ResultSet? ->
                                                val parentDomain = next
                                                val tree = TreeMap<String, TreeObj>()
                                                processObjectForTunnelUpdateLocation(
                                                    set,
                                                    futureSubscriber,
                                                    parentDomain,
                                                    next,
                                                    tree,
                                                    conn
                                                )
                                            },
                                            {
                                                logger.error("", it)
                                                futureSubscriber.fail(it)
                                            }
                                        )
                                }
                            },
                            { logger.error("Error process obj ${it}") },
                            { coordinateFutures(list, conn, futures) }
                        )
                },
                {
                    logger.error("", it)

                }
            )
    }

    /**
     * Waits for the tree futures, then for each non-empty tree builds the data-tunnel location
     * av-pairs from the ESR address and the object address stored under its greatest key and sends
     * one location update; the connection is closed after the loop.
     */
    private fun coordinateFutures(
        list: Collection<String>,
        conn: SQLConnection,
        futures: ArrayList<Future<TreeMap<String, TreeObj>>>
        ) {
        // Future.all completes as soon as one future fails, and onComplete runs for both outcomes;
        // a future that failed or has not finished yet has a null result and mapNotNull leaves it
        // out.
        Future.all(futures)
            .onComplete {
                logger.debug("Complete ${list}")
                val treeOfTrees = futures.mapNotNull { t -> t.result() }
                treeOfTrees.stream()
                    .filter { t -> t.size > 0 }
                    .forEach {
                        logger.debug("treeOfTrees:${it}")
                        val lastKey = it.lastKey()
                        val avpairNames = CoaCmd.AVPAIR_LIST_MAP[CoaCmd.dataTunnelUpLocation]!!
                        val octets = ArrayList<String>()
                        octets.addAll(it[lastKey]!!.esr!!.ip!!.split(".").toTypedArray())
                        octets.addAll(it[lastKey]!!.ip!!.split(".").toTypedArray())
                        val avpair = avpairNames.map { a -> "$a=${octets[avpairNames.indexOf(a)]}" }
                        logger.debug(">> $avpair")
                        sendCoaDataTunnelLocationUpdate(it[lastKey]!!.esr!!, it[lastKey]!!, JsonArray(avpair))
                    }
                // The shared connection is closed once the composite has settled.
                conn.close()
            }
    }

    /**
     * True unless the code is dataTunnelBackupStatus, domainRadiusNotConfigured or
     * dataTunnelRadiusNotConfigured; any other code, success included, lets coordinateFuturesAll
     * send the location updates.
     */
    private fun isValidResponseStatus(code: Int) =
        (code != PcrfErrorCode.dataTunnelBackupStatus.code) and
                (code != PcrfErrorCode.domainRadiusNotConfigured.code) and
                (code != PcrfErrorCode.dataTunnelRadiusNotConfigured.code)

    /**
     * Picks the tree objects with type 10, one of the three AP schemas and a domain other than
     * shapingDomain, loads each one's radius SSID network profile by node id, and folds the
     * per-object packs into one DomainPack for shapingDomain; exactly one pack is emitted, even
     * when no object passes, unless a profile query fails.
     */
    private fun processShaperDomainAps(
        treeWeps: Map<String, TreeObj>,
        shapingDomain: String,
        ssidArray: List<SsidObj>?,
        conn: SQLConnection
    ): Observable<DomainPack> {
        // t.domain!! is evaluated for every object because `and` and `or` do not short-circuit, so
        // an object without a domain throws even when its type or schema would not match.
        val objs = treeWeps.values
            .stream()
            .filter { t ->
                (t.type == 10) and
                    ((t.schema == SchemaId.wireless_splash_ep) or
                    (t.schema == SchemaId.wep) or
                    (t.schema == SchemaId.wdg_wireless_splash_ep)) and
                    (shapingDomain != t.domain!!)
            }
            .toList()
        return Observable.fromIterable(objs)
            .map {
                logger.debug("process doamin ${it.domain}")
                val ccsid = it.objId!!.ccsIdByString
                val nodeId = ccsid.nodeIdAsInt
                val ssidProfileQuery = ObxSql.selRadiusSsidNetworkProfile(nodeId.toString())

                logger.info("ssidArray=${ssidArray}")
                logger.info("""|${it.domain}
                    |-----------------------------------------------------------------------------------------------------------------------
                    |"$ssidProfileQuery"""".trimMargin()
                )

                // Each query Single becomes an Observable and flatMap merges them, so packs are
                // collected in completion order, not in object order.
                conn.rxQuery(ssidProfileQuery)
                    .map { set ->
                        val serviceProp = ServiceProp(set, nodeId.toString())
                        DomainPack(ssidArray, serviceProp, set)
                    }
                    .toObservable()
            }
            .flatMap { it }
            .collect(
                { ArrayList<DomainPack>() },
                { packs, pack -> packs.add(pack) }
            )
            .flatMapObservable { Observable.just(DomainPack(shapingDomain, it)) }
    }

    /**
     * Builds the SsidObj list for a shaper JSON from its ssid_shaper_list object, whose field
     * names are SSID names and whose values carry ssid_domain; entries with a missing or empty
     * ssid_domain are skipped. The promise always completes, with an empty list for a null or
     * empty shaper, a missing or empty list, or a load error.
     */
    private fun fillVlansOnly(shaper: JsonObject?): Promise<List<SsidObj>> {
        val promise = Promise.promise<List<SsidObj>>()
        if (shaper != null && !shaper.isEmpty) {
            if (shaper.containsKey(JsonMsgLabel.ssid_shaper_list.name)) {
                val ssidListObj = shaper.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)
                if (ssidListObj.fieldNames().size > 0) {
                    val futures = ArrayList<Future<*>>()
                    ssidListObj
                        .fieldNames()
                        .filter {
                            val ssidDomain = ssidListObj.getJsonObject(it).getString(JsonMsgLabel.ssid_domain.name)
                            ssidDomain != null && ssidDomain.isNotEmpty()
                        }
                        .forEach {
                            val keyPromise = Promise.promise<List<SsidObj>>()
                            futures.add(keyPromise.future())

                            val ssidName = it
                            val ssidDomain = ssidListObj.getJsonObject(it).getString(JsonMsgLabel.ssid_domain.name)
                            val apDomain = ssidListObj.getString(JsonMsgLabel.ap_domain.name)
                            val key = SsidKey(ssidName, ssidDomain, apDomain)

                            // getAsync reads the distributed map, and whenCompleteAsync runs the
                            // callback from asyncGetSsid on the CompletionStage default
                            // asynchronous executor instead of the Vert.x context.
                            mysqlSsidMap
                                .getAsync(key)
                                .whenCompleteAsync(asyncGetSsid(keyPromise, ssidName, ssidDomain, apDomain))
                        }
                    logger.debug("Awaiting for ${futures.size} futures finished")
                    // asyncGetSsid never fails its promise, so this normally succeeds; each result
                    // is a list and they are flattened into one. Example: keys yielding two
                    // SsidObj and none give a list of two.
                    Future.all(futures).onComplete {
                        if (it.succeeded()) {
                            val ssids = it.result().list<List<SsidObj>>().flatten()
                            logger.debug("Found ${ssids.size} SSID objects")
                            promise.complete(ssids)
                        } else {
                            logger.error("Unable to load SSID values", it.cause())
                            promise.complete(emptyList())
                        }
                    }
                } else {
                    logger.debug("Empty ssid_shaper_list found. Return empty array")
                    promise.complete(emptyList())
                }
            } else {
                logger.debug("No ssid_shaper_list found. Return empty array")
                promise.complete(emptyList())
            }
        } else {
            promise.complete(emptyList())
        }
        return promise
    }

    /**
     * Returns a callback that completes the given promise with one SsidObj per VLAN in the stored
     * value, or with an empty list when the read failed, the key is absent, or the vlans text is
     * null or does not match PcrfConst.VLAN_REG; a missing vrf becomes 1.
     */
    private fun asyncGetSsid(
        promise: Promise<List<SsidObj>>,
        ssidName: String,
        ssidDomain: String,
        apDomain: String?
        ) = object : BiConsumer<SsidValue?, Throwable?> {
        override fun accept(ssid: SsidValue?, t: Throwable?) {
            if (t == null) {
                logger.debug("SSID value for ${SsidKey(ssidName, ssidDomain, apDomain)} = ${ssid}")
                if (ssid != null) {
                    val vlans: String? = ssid.vlans
                    val portal = ssid.portalName
                    val vrf = ssid.vrf ?: "1"

                    if (vlans != null && PcrfConst.VLAN_REG.matcher(vlans).matches()) {
                        val array = ArrayList<SsidObj>()
                        // The text is split on commas and each token parsed as an Int; vlans 10,20
                        // for SSID guest yield two SsidObj for guest with VLAN 10 and 20, sharing
                        // the same portal and vrf.
                        val tokenizer = StringTokenizer(vlans, ",")
                        while (tokenizer.hasMoreElements()) {
                            val vlan = Integer.parseInt(tokenizer.nextToken())
                            array.add(SsidObj(ssidName, ssidDomain, vlan, portal, vrf))
                        }
                        promise.complete(array)
                    } else {
                        val err = PcrfErrorCode.invalidVlanValue.getMsg(null, vlans, ssidName, ssidDomain)
                        logger.error(err)
                        promise.complete(emptyList())
                    }
                } else {
                    logger.error("SSID value not found")
                    promise.complete(emptyList())
                }
            } else {
                logger.error("Error while load SSID value ", t)
                promise.complete(emptyList())
            }
        }
    }

    /**
     * Loads the controller objects of the domain through DomainQuery on a fresh ems connection and
     * publishes one message on the empty_coa_send_domain address for each row with obj_type_id 1
     * and attr_schema_id esr-ip; the connection is closed after the rows are handled or the query
     * fails.
     */
    private fun sendEmptyCoADomainUpdate(domain: String) {
        logger.debug("Process '$domain'")
        sqlEms.rxGetConnection()
            .subscribe(
                { conn ->
                    DomainQuery()
                        .selControllerObjListForDomain(conn, domain)
                        .subscribe(
                            {
                                it.set.results.stream()
                                    .filter {
                                        it.getInteger(IdxSql.obj_type_id) == 1
                                    }.filter {
                                        it.getString(IdxSql.attr_schema_id) == "esr-ip"
                                    }.forEach {
                                        logger.debug("Found ESR in $domain: ${it}")
                                        // The four-argument DomainPack keeps only the domain, so
                                        // each published body is built from a pack with
                                        // shapingDomain set and no APs; node id, object domain and
                                        // the vrf text are not carried.
                                        vertx.eventBus().publish(
                                            JsonMsgLabel.empty_coa_send_domain.name,
                                            JsonObject(
                                                Json.encode(
                                                    DomainPack(
                                                        domain,
                                                        it.getString(IdxSql.node_id),
                                                        it.getString(IdxSql.domain),
                                                        "1"
                                                    )
                                                )
                                            )
                                        )
                                    }
                                conn.close()
                            },
                            {
                                logger.error("Server error ", it)
                                conn.close()
                            }
                        )
                },
                {
                    logger.error("Unexpected error", it)
                }
            )

    }

    /**
     * Builds a personal domainUpdate CoA request for the given NAS address with the attribute
     * array as avpair.
     */
    private fun buildCoaDomainUpdateCmd(ip: String, array: JsonArray): JsonObject {
        logger.debug("Attr list: " + array.list)
        return JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            .put(JsonMsgLabel.subCommand.name, CoaCmd.domainUpdate.name)
            .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
            .put(JsonMsgLabel.avpair.name, array)
            .put(JsonMsgLabel.nas_ip.name, ip)
    }

    /**
     * Loads the shaper of apDomain and completes with that JSON, or fails with the load error; the
     * ESR only appears in log lines. coordinateFuturesAll reads the code field of this JSON and
     * treats its absence as success.
     */
    private fun sendCoaDomainUpdate(apDomain: String, esr: EsrObj): Promise<JsonObject> {
        val promise = Promise.promise<JsonObject>()

        logger.debug("Shapers can be changed at $apDomain, $esr")
        val future = loadShaper(apDomain)
        SingleHelper.toSingle<JsonObject> { future.onComplete(it) }
            .subscribe(
                { shaper ->
                    logger.debug("Shaper of $apDomain for ESR ${esr.ip}: $shaper")
                    promise.complete(shaper)
                },
                {
                    logger.error("", it)
                    promise.fail(it)
                }
            )
        return promise

    }

    /**
     * Sends one personal dataTunnelUpLocation CoA to bras.coa.executor.verticle with the address
     * of treeObj as ap_ip and the ESR address as nas_ip; the outcome is only logged and the
     * default delivery options apply.
     */
    private fun sendCoaDataTunnelLocationUpdate(
        esr: EsrObj,
        treeObj: TreeObj,
        avpair: JsonArray
    ) {

        logger.debug("Send data-tunnel location update to $treeObj with vlans $avpair")
        val command = JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            .put(JsonMsgLabel.subCommand.name, CoaCmd.dataTunnelUpLocation.name)
            .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
            .put(JsonMsgLabel.ap_ip.name, treeObj.ip)
            .put(JsonMsgLabel.avpair.name, avpair)
            .put(JsonMsgLabel.nas_ip.name, esr.ip)
        logger.debug("Create command to ESR ${esr.ip}: $command")
        vertx.eventBus()
            .request<Any>("bras.coa.executor.verticle", command) {
                if (it.succeeded()) {
                    logger.info("Data-tunnel location update for $esr was sent")
                } else {
                    logger.error("Unable to load action for bras.action.executor", it.cause())
                }
            }
    }

// region packs, related domains send

    /** Sends a data-tunnel create command for the given WEP packs.
     * @param wepPacks List of WEP packs
     */
    private fun sendCoaDataTunnelCreate(wepPacks: List<IpPack>) {
        logger.debug("Send data-tunnel create to: $wepPacks")
        // An empty list returns before any connection is taken; otherwise runCoaTunnelCreate
        // receives the connection and closes it.
        if (wepPacks.isEmpty())
            return
        sqlEms.rxGetConnection()
                .subscribe(
                        {runCoaTunnelCreate(wepPacks, it)},
                        {logTunnelCreateError(it)}
                )
    }

    /** Get the GRE tunnel location
     * @param node node id
     * @param vlan vlan id for the tunnel location
     */
    private fun getGRELocation(node: Int, vlan: Int): String =
        "NODE.$node.$vlan"

// endregion

// region handlers

    private fun publishShaperEvict(apDomain: String): Promise<Unit> {
        // Broadcasts shaperEvict with this instance's senderId to every consumer of
        // shaper.verticle.json, this instance included, and returns a promise that is already
        // complete because publish has no reply to wait for.
        val promise = Promise.promise<Unit>()
        JsonObject().apply {
            put(JsonMsgLabel.command.name, PcrfCommand.shaperEvict.name)
            put(JsonMsgLabel.ap_domain.name, apDomain)
            put(JsonMsgLabel.sender.name, senderId)
        }.also {
            vertx.eventBus().publish("shaper.verticle.json", it)
        }
        promise.complete()
        return promise
    }

    /**
     * Evicts the shaper named in a shaperEvict broadcast from another instance and answers success
     * in every case; messages tagged with this instance's own senderId, or lacking ap_domain, are
     * acknowledged without evicting.
     */
    private fun shaperEvictPublish(message: Message<JsonObject>) {
        message.body().let { request ->
            request.getString(JsonMsgLabel.sender.name).let { sender ->
                // the evict was published by this instance itself
                if (senderId == sender) {
                    logger.debug("Shaper avicted locally, skip message")
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                    // return inside the inline let lambda leaves shaperEvictPublish itself, so a
                    // domain already evicted by the sender is not evicted a second time here.
                    return
                }
            }
            request.getString(JsonMsgLabel.ap_domain.name).let { apDomain ->
                if (apDomain == null) {
                    logger.debug("Parameter ap_domain not found, skip message")
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                } else {
                    // The success reply is sent whatever the eviction outcome; the outcome only
                    // reaches the log.
                    evictShaper(apDomain).onComplete { shaperEvict ->
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                        logger.debug("Shaper $apDomain evicted with children, success: ${shaperEvict.succeeded()}")
                    }
                }
            }
        }
    }

    /**
     * Dispatcher for the local address: shaperGet and shaperEvictLocal are the only commands, and
     * anything else, a missing command included, fails with unexpectedCommand.
     */
    private fun processMessageLocal(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: $request")
        val commandStr = request.getString(JsonMsgLabel.command.name)
        when (commandStr) {
            PcrfCommand.shaperGet.name -> shaperGet(message)
            PcrfCommand.shaperEvictLocal.name -> shaperEvictLocal(message)
            else -> {
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "shaper.verticle.json")
                logger.error(reply.encodePrettily())
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    /**
     * Replies with a status object: mandatoryParamNotFound when name is missing, shaperNotFound
     * when loadShaper yields an empty object, success with the shaper data otherwise, and
     * errorWhileGetShaper when loading fails; every outcome is a normal reply, never message.fail.
     */
    private fun shaperGet(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: $request")
        val name = request.getString(JsonMsgLabel.name.name)
        if (name == null) {
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.name.name)
            message.reply(reply)
        } else {
            val future = loadShaper(name)
            SingleHelper.toSingle<JsonObject> { future.onComplete(it) }
                    .map{ shaperGetResult(name, it) }
                    .subscribe(
                            { replyShaperGet(message, it) },
                            { onShaperGetError(name, message, it) }
                    )
        }
    }

    /**
     * Broadcasts the eviction to the cluster and evicts here, then replies success regardless of
     * the eviction result; a missing name gets a mandatoryParamNotFound reply instead.
     */
    private fun shaperEvictLocal(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: $request")
        val name = request.getString(JsonMsgLabel.name.name)
        if (name == null) {
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.name.name)
            message.reply(reply)
        } else {
            publishShaperEvict(name)
            evictShaper(name).onComplete {
                PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
            }
        }
    }

// endregion

// region verticle deploy

    private fun onJsonMessage(message: Message<JsonObject>) {
        processMessageJson(message)
    }

    private fun completeConsumer(promise: Promise<Nothing>) {
        promise.complete()
    }

    private fun failJsonConsumer(promise: Promise<Nothing>, error: Throwable) {
        logger.error("Error while open consumer shaper.verticle.json", error)
        promise.fail(error)
    }

    private fun onLocalMessage(message: Message<JsonObject>) {
    	processMessageLocal(message)
    }

    private fun completeLocalConsumer(promise: Promise<Nothing>) {
        promise.complete()
    }

    private fun failLocalConsumer(promise: Promise<Nothing>, error: Throwable) {
        logger.error("Error while open consumer shaper.verticle.local", error)
        promise.fail(error)
    }

    /**
     * Completes or fails startPromise from the given result; the version text comes from the jar
     * manifest and is null when the package declares none.
     */
    private fun onStarted(startPromise: Promise<Void>, result: AsyncResult<*>) {
        if (result.succeeded()) {
            logger.error("Started. Version: ${this.javaClass.`package`.implementationVersion}")
            startPromise.complete()
        } else {
            startPromise.fail(result.cause())
        }
    }

// endregion

// region trampolines

    private fun onShaperChangedEvicted(apDomain: String?, message: Message<JsonObject>, subCmd: String?, shaperEvict: AsyncResult<Long>) {
        logger.debug("Shaper $apDomain evicted with children, success: ${shaperEvict.succeeded()}")
        // The success reply is sent before the follow-up and does not depend on the eviction
        // outcome.
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        // A subCommand equal to the shaperEvict name stops here; any other value, null included,
        // runs updateRelatedShapers, and a null apDomain then throws at !!.
        if (PcrfCommand.shaperEvict.name == subCmd) {
            // skip update if self shaper evict
        } else
            updateRelatedShapers(listOf(apDomain!!))
    }

    private fun onShaperInsertedEvicted(apDomain: String?, message: Message<JsonObject>, subCmd: String?, shaperEvict: AsyncResult<Long>) {
        logger.debug("Shaper $apDomain evicted with children, success: ${shaperEvict.succeeded()}")
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        // Same rule as the changed variant, but the follow-up is processShaperInserted.
        if (PcrfCommand.shaperEvict.name == subCmd) {
            // skip update if self shaper evict
        } else
            processShaperInserted(apDomain!!)
    }

    /**
     * Same rule as the changed variant, but the follow-up is processShaperDeleted.
     */
    private fun onShaperDeletedEvicted(apDomain: String?, message: Message<JsonObject>, subCmd: String?, shaperEvict: AsyncResult<Long>) {
        logger.debug("Shaper $apDomain evicted with children, success: ${shaperEvict.succeeded()}")
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        if (PcrfCommand.shaperEvict.name == subCmd) {
            // skip update if self shaper evict
        } else
            processShaperDeleted(apDomain!!)
    }

    /**
     * Runs processShaperInserted for every related domain found, then reloads the shaper of
     * apDomain itself: an empty shaper gets the empty domain update, a non-empty one is processed
     * as inserted.
     */
    private fun onDeletedDomainsLoaded(apDomain: String, event: AsyncResult<CompositeFuture>) {
        val list = getTreeSetFromCompositeFuture(event.result())
        list.forEach(::processShaperInserted)

        loadShaper(apDomain)
                .onComplete({ shaperRes ->
                    if (shaperRes.isEmpty())
                        sendEmptyCoADomainUpdate(apDomain)
                    else
                        processShaperInserted(apDomain)
                }, {
                    logger.error("Can't init MySQL connection to process shaper changed $apDomain", it)
                })
    }

    /**
     * Only a non-empty set of related domains starts the tunnel location pass.
     */
    private fun onRelatedDomainsLoaded(event: AsyncResult<CompositeFuture>) {
        logger.debug("CompositeFuture handle success='${event.succeeded()}'")
        val list = getTreeSetFromCompositeFuture(event.result())
        if (list.isNotEmpty())
            processDomainsForTunnelUpdateLocation(list)
        else
            logger.debug("Empty list of changed domains")
    }

    private fun rowsToObservable(it: ResultSet) =
        Observable.just(it.results)

    private fun hasRows(it: List<JsonArray>) =
        it.isNotEmpty()

    private fun rowsToItems(it: List<JsonArray>) =
        Observable.fromIterable(it)

    /**
     * Reads the first column of a row, which is ap_domain in both LOAD_RELATED_SHAPERS_DOMAINS and
     * LOAD_SHAPERS_BY_SSID.
     */
    private fun arrayFirstString(it: JsonArray) =
        it.getString(0)

    private fun isNotBlankDomain(it: String) =
        it.isNotBlank()

    /**
     * Returns a callback that completes the promise with the rows as a sorted set without
     * duplicates.
     */
    private fun onDomainRowsLoaded(promise: Promise<TreeSet<String>>) = { rowSet: List<String> ->
        promise.complete(rowSet.toTreeSet())
    }

    /**
     * On error the promise completes with null instead of failing, so a Future.all over such
     * promises still succeeds and getTreeSetFromCompositeFuture skips the null entry.
     */
    private fun onDomainRowsFailed(apDomain: String, promise: Promise<TreeSet<String>>) = { error: Throwable ->
        logger.error("Error while load domain list for '${apDomain}'", error)
        promise.complete(null)
    }

    /**
     * The success reply goes out before ssidChanged runs, so the requester is not told whether the
     * refresh worked.
     */
    private fun onSsidTripleReceived(message: Message<JsonObject>) = { triple: Triple<String, String, String> ->
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        ssidChanged(triple)
    }

    private fun onSsidFailed(message: Message<JsonObject>) = { error: Throwable ->
        PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, error.message)
    }

    private fun ssidRows(it: ResultSet) =
        it.results

    private fun hasSsidRows(it: List<JsonArray>) =
        it.isNotEmpty()

    private fun ssidRowsToItems(it: List<JsonArray>) =
        Observable.fromIterable(it)

    private fun firstSsidDomain(it: JsonArray) =
        it.getString(0)

    private fun isNotBlankSsidDomain(it: String) =
        it.isNotBlank()

    private fun toDomainSet(it: List<String>) =
        it.toTreeSet()

    // evicts every domain, then updates the related shapers once all evictions are done
    private fun evictSsidDomains(evictionFutures: ArrayList<Future<Any>>) = { domainSet: TreeSet<String> ->
        domainSet.forEach { apDomain ->
            evictionFutures.add(evictShaperAndPublish(apDomain))
        }
        Future.join(evictionFutures)
                .onComplete { updateRelatedShapers(domainSet) }
    }

// endregion

    private fun onSsidChangedError(ssidName: String, ssidDomain: String, error: Throwable) {
        logger.error("Error while search domains with SSID '${ssidName}@${ssidDomain}'", error)
    }

    private fun completePromise(promise: Promise<Void>, result: AsyncResult<*>) {
        promise.complete()
    }

    /**
     * publishShaperEvict returns an already completed promise, so the handler runs at once and
     * promise is completed right after the broadcast.
     */
    private fun evictAndComplete(apDomain: String, promise: Promise<Void>) {
        publishShaperEvict(apDomain).future().onComplete { completePromise(promise, it) }
    }

    private fun onObjectsRetrieved(promise: Promise<Void>, apDomain: String, weps: TreeMap<String, String>,
                                   conn: SQLConnection, set: ResultSet) {
        processObjectResults(set, promise, apDomain, weps, conn)
    }

    private fun onObjectsQueryError(apDomain: String, promise: Promise<Void>, error: Throwable) {
        logger.error("Error while search objects of node domain $apDomain", error)
        // Failing the promise still triggers onObjectsQueryDone, because queryObjectsForDomain
        // attaches it with onComplete.
        promise.fail(error)
    }

    private fun onConnectionClosed(result: AsyncResult<*>?) {
        logger.debug("Connection closed ${result?.succeeded()}")
    }

    /**
     * Runs after the object query settles, successful or not: each weps entry becomes an
     * IpPack(key, value) for data-tunnel creation, then the ems connection is closed through
     * SqlTools.closeRx.
     */
    private fun onObjectsQueryDone(weps: TreeMap<String, String>, apDomain: String, conn: SQLConnection,
                                   result: AsyncResult<*>) {
        if (weps.isNotEmpty()) {
            logger.debug("Wireless AP map: $weps")
            sendCoaDataTunnelCreate(weps.entries.map { (key, value) -> IpPack(key, value) }.toList())
        } else logger.debug("No Wireless AP found for domain shaper '$apDomain'")
        SqlTools.closeRx(conn, logger) { onConnectionClosed(it) }
    }

    /**
     * Queries OBJ_AT_DOM for the domain, fills weps through processObjectResults and returns a
     * future on which onObjectsQueryDone is registered first, so tunnel creation and connection
     * close are started before handlers added later by the caller.
     */
    private fun queryObjectsForDomain(apDomain: String, weps: TreeMap<String, String>,
                                      conn: SQLConnection): Future<Void> {
        val nodeParam = JsonArray().add(apDomain)
        logger.debug("Query object list '$OBJ_AT_DOM' with params $nodeParam")
        val promise = Promise.promise<Void>()
        conn.rxQueryWithParams(
                OBJ_AT_DOM,
                             nodeParam).subscribe({ set ->
                                                      onObjectsRetrieved(promise, apDomain, weps,
                                                                         conn, set)
                                                  },
                                                  { error ->
                                                      onObjectsQueryError(apDomain, promise, error)
                                                  })
        return promise.future().onComplete { onObjectsQueryDone(weps, apDomain, conn, it) }
    }

    private fun onShaperInitError(apDomain: String, error: Throwable) {
        logger.error("Can't init MySQL connection to process shaper changed $apDomain", error)
    }

    /**
     * Column 1 is etype in OBJ_AT_DOM and OBJ_AT_NOD; WIRELESS_DEV is anchored, so WEP, WOP and
     * GenericAp match only as whole values and WEP2 does not.
     */
    private fun matchesWepType(array: JsonArray): Boolean {
        val string: String = array.getString(1)
        return WIRELESS_DEV.toRegex().matches(string)
    }

    /**
     * Column 3 is the TunnelIpAddr value from the left join, null when the object has none; a
     * blank or null value counts as missing.
     */
    private fun hasTunnelIp(array: JsonArray): Boolean {
        return StringUtils.isNotBlank(array.getString(3))
    }

    /**
     * Maps the tunnel address to parentDomain, so two objects with the same address keep only the
     * later one.
     */
    private fun putWepDomain(weps: TreeMap<String, String>, parentDomain: String, array: JsonArray) {
        weps.put(array.getString(3), parentDomain)
    }

    /**
     * Same check as matchesWepType.
     */
    private fun matchesWepTypeAlt(array: JsonArray): Boolean {
        val string: String = array.getString(1)
        return WIRELESS_DEV.toRegex().matches(string)
    }

    private fun hasTunnelIpAlt(array: JsonArray): Boolean {
        return StringUtils.isNotBlank(array.getString(3))
    }

    /**
     * Keys the tree by the tunnel address from column 3 and builds the TreeObj from that address,
     * the id in column 0 and both domains, passed positionally.
     */
    private fun putTreeObj(tree: TreeMap<String, TreeObj>, shapingDomain: String, treeObjDomain: String,
                           array: JsonArray) {
        tree.put(array.getString(3), TreeObj(array.getString(3), array.getInteger(0), shapingDomain,
                                             treeObjDomain))
    }

    /**
     * Exact, case-sensitive comparison of the etype column with ESR.
     */
    private fun isEsrType(array: JsonArray): Boolean {
        return ESR.equals(array.getString(1))
    }

    private fun hasTunnelIpClient(array: JsonArray): Boolean {
        return StringUtils.isNotBlank(array.getString(3))
    }

    /**
     * Column 4 is the EsrMode property; only the exact name of EsrMode.Client counts.
     */
    private fun isClientMode(array: JsonArray): Boolean {
        return array.getString(4 /* ESR MODE */) == EsrMode.Client.name
    }

    private fun putWepDomainClient(weps: TreeMap<String, String>, parentDomain: String, array: JsonArray) {
        weps.put(array.getString(3), parentDomain)
    }

    private fun isEsrTypeAlt(array: JsonArray): Boolean {
        return ESR.equals(array.getString(1))
    }

    private fun hasTunnelIpClientAlt(array: JsonArray): Boolean {
        return StringUtils.isNotBlank(array.getString(3))
    }

    private fun isClientModeAlt(array: JsonArray): Boolean {
        return array.getString(4 /* ESR MODE */) == EsrMode.Client.name
    }

    /**
     * Differs from putTreeObj only in asserting a non-null id with !!, which throws for a row
     * without an id.
     */
    private fun putTreeObjClient(tree: TreeMap<String, TreeObj>, shapingDomain: String, treeObjDomain: String,
                                 array: JsonArray) {
        tree.put(array.getString(3), TreeObj(array.getString(3), array.getInteger(0)!!, shapingDomain,
                                             treeObjDomain))
    }

    /**
     * Exact comparison of the etype column with NODE.
     */
    private fun isNodeType(array: JsonArray): Boolean {
        return array.getString(1 /* ETYPE */) == NODE
    }

    private fun onNodeObjectsRetrieved(parentDomain: String, weps: TreeMap<String, String>,
                                       conn: SQLConnection, promise: Promise<Void>, set: ResultSet) {
        processObjectResults(set, promise, parentDomain, weps, conn)
    }

    private fun onNodeObjectsError(node: Int?, promise: Promise<Void>, error: Throwable) {
        logger.error("Error while search objects of node id $node", error)
        // Completes instead of failing so that one node's query error does not fail a Future.all
        // over its sibling nodes.
        promise.complete()
    }

    private fun firstInteger(array: JsonArray): Int? {
        return array.getInteger(0)
    }

    // A domain with its own shaper profile is updated directly; otherwise the node's children are searched
    private fun onShaperCheck(node: Int?, conn: SQLConnection, domain: String, promise: Promise<Void>,
                              parentDomain: String, weps: TreeMap<String, String>, count: Int?) {
        // A null count is treated like an existing profile. Example: count 1 refreshes the related
        // shapers of the domain; count 0 walks the node's children with OBJ_AT_NOD.
        if (count == null || count != 0) {
            logger.debug(
                    "Domain $domain has shaper profile. Send data-tunnel update for them!")
            updateRelatedShapers(listOf(domain))
            promise.complete()
        } else {
            val objParam = JsonArray().add(node)
            logger.debug("Query object list '$OBJ_AT_NOD' with params $objParam")
            conn.rxQueryWithParams(
                    OBJ_AT_NOD,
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
        // Completes rather than fails, like the other per-node error paths.
        promise.complete()
    }

    /**
     * With no domain the node's children are queried directly; with a domain the shapers table
     * decides, through onShaperCheck, whether to refresh that domain or walk the children.
     */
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
        if (domain == null) {
            val objParam = JsonArray().add(node)
            logger.debug("Query object list '$OBJ_AT_NOD' with params $objParam")
            conn.rxQueryWithParams(
                    OBJ_AT_NOD,
                                   objParam).subscribe({ set ->
                                                           onNodeObjectsRetrieved(parentDomain, weps,
                                                                                  conn, promise, set)
                                                       },
                                                       { error ->
                                                           onNodeObjectsError(node, promise, error)
                                                       })
        } else {
            val sqlParams = JsonArray().add(domain)
            // SELECT EXISTS returns one row holding 0 or 1; switchIfEmpty supplies 0 if no row
            // comes back, and both scheduler calls keep the query and its follow-up off the event
            // loop.
            pcrfMysqlClient.rxQuerySingleWithParams(
                    CHECK_SHAPER_EXISTS_BY_DOMAIN, sqlParams
                                                   ).switchIfEmpty(Maybe.just(JsonArray().add(0))).map {
                firstInteger(it)
            }.subscribeOn(RxHelper.blockingScheduler(vertx)).observeOn(RxHelper.blockingScheduler(vertx)).subscribe(
                    { onShaperCheck(node, conn, domain, promise, parentDomain, weps, it) },
                    { onShaperCheckError(domain, promise, it) })
        }
    }

    /**
     * Registers a promise for the node row in futures before any async work, so a Future.all over
     * the list accounts for it, then resolves the node's domain and continues in onDomainResolved;
     * a lookup error completes the promise rather than failing it.
     */
    private fun processNodeRow(
        futures: ArrayList<Future<*>>,
        conn: SQLConnection,
        parentDomain: String,
        weps: TreeMap<String, String>,
        array: JsonArray
    ) {
        val node = array.getInteger(0)
        val name = array.getString(2)
        val promise = Promise.promise<Void>()
        futures.add(promise.future())
        logger.debug("Check domain of '$name' (id=$node)")
        val promiseDomain = Promise.promise<String?>()
        EmsTreeStorageToolsVersion2.getDomainRx(node, false, conn, promiseDomain)
        val future = promiseDomain.future()
        SingleHelper.toSingle<String?> { future.onComplete(it) }.subscribe({
            onDomainResolved(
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
            promise.complete()
        }
    }

    private fun completeParent(parentPromise: Promise<Any?>, it: AsyncResult<*>) {
        parentPromise.complete()
    }

    private fun isNodeRow(array: JsonArray): Boolean {
        return array.getString(1) == NODE
    }

    /**
     * Tunnel variant of processNodeRow: a node whose domain has no shaper row has its children
     * scanned into tree for shapingDomain; nodes without a domain, nodes with a shaper row and
     * every error just complete the promise with null.
     */
    private fun processTunnelNodeRow(
        futures: ArrayList<Future<TreeMap<String, TreeObj>>>,
        conn: SQLConnection,
        shapingDomain: String,
        tree: TreeMap<String, TreeObj>,
        array: JsonArray
    ) {
        val node: Int = array.getInteger(0)
        val name = array.getString(2)
        val promise = Promise.promise<TreeMap<String, TreeObj>>()
        futures.add(promise.future())
        logger.debug("Check domain of '$name' (id=$node)")
        val getDomainPromise = Promise.promise<String?>()
        EmsTreeStorageToolsVersion2.getDomainRx(node, false, conn, getDomainPromise)
        val future = getDomainPromise.future()
        SingleHelper.toSingle<String?> { future.onComplete(it) }.subscribe({ domain: String? ->
            if (domain != null) {
                logger.debug("Domain of '$name' (id=$node) is '$domain'")
                val sqlParams = JsonArray().add(domain)

                pcrfMysqlClient.rxQuerySingleWithParams(CHECK_SHAPER_EXISTS_BY_DOMAIN, sqlParams)
                    .switchIfEmpty(Maybe.just(JsonArray().add(0)))
                    .map{ it.getInteger(0) }
                    .subscribeOn(RxHelper.blockingScheduler(vertx))
                    .observeOn(RxHelper.blockingScheduler(vertx)).subscribe({ rs: Int? ->
                        // Only domains without their own shaper profile are walked here
                        if(rs == 0) {
                            val objParam = JsonArray().add(node)
                            logger.debug("Query object list '$OBJ_AT_NOD' with params $objParam")
                            conn.rxQueryWithParams(
                                OBJ_AT_NOD,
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
                                promise.complete()
                            }
                        } else {
                            // Domains with their own shaper row get their own pass in
                            // queryDomainTrees.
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

    /**
     * Completes with the tree whatever the result was.
     */
    private fun completeParentWithTree(
        parentPromise: Promise<TreeMap<String, TreeObj>>,
        tree: TreeMap<String, TreeObj>,
        it: AsyncResult<*>
    ) {
        parentPromise.complete(tree)
    }

    /**
     * Turns success into an empty-string result and passes a failure cause through unchanged.
     */
    private fun onSubnetsCleaned(promise: Promise<String>, event: AsyncResult<*>) {
        if (event.succeeded()) {
            promise.complete("")
        } else {
            promise.fail(event.cause())
        }
    }

    /**
     * Uses apDomain as both shaping and object domain and gives each domain its own map, so the
     * trees of different domains do not overwrite each other.
     */
    private fun onDomainTreeRetrieved(
        apDomain: String,
        promiseTree: Promise<TreeMap<String, TreeObj>>,
        conn: SQLConnection,
        it: ResultSet
    ) {
        val map: TreeMap<String, TreeObj> =
            TreeMap()
        processObjectForTunnelUpdateLocation(
            it,
            promiseTree,
            apDomain,
            apDomain,
            map,
            conn
        )
    }

    private fun onDomainTreeError(
        apDomain: String,
        promiseTree: Promise<TreeMap<String, TreeObj>>,
        it: Throwable
    ) {
        logger.error("Error while search objects of node domain $apDomain", it)
        promiseTree.fail(it)
    }

    /**
     * Queries OBJ_AT_DOM for each domain on one connection, collecting one tree future per domain,
     * and passes them to coordinateFutures, which sends the location updates and closes the
     * connection.
     */
    private fun queryDomainTrees(
        list: Collection<String>,
        conn: SQLConnection
    ) {
        logger.debug("Shapers that can be changed: $list")
        val futures: ArrayList<Future<TreeMap<String, TreeObj>>> =
            ArrayList()
        list.forEach { apDomain: String ->
            val nodeParam = JsonArray().add(apDomain)
            logger.debug("Query object list '$OBJ_AT_DOM' with params $nodeParam")
            val promiseTree =
                Promise.promise<TreeMap<String, TreeObj>>()
            futures.add(promiseTree.future())
            conn.rxQueryWithParams(
                OBJ_AT_DOM, nodeParam
            ).subscribe(
                { it: ResultSet ->
                    onDomainTreeRetrieved(
                        apDomain,
                        promiseTree,
                        conn,
                        it
                    )
                },
                { tr: Throwable ->
                    onDomainTreeError(
                        apDomain,
                        promiseTree,
                        tr
                    )
                }
            )
        }
        // Called right after the loop: every future is already in the list because each is added
        // before its query is subscribed, even though none may have finished yet.
        coordinateFutures(list, conn, futures)
    }

    private fun logConnectionError(it: Throwable) {
        logger.error("Can't init MySQL connection", it)
    }

    /**
     * Loads the VLANs for the shaper JSON first and only then builds the domain pack, so
     * processShaperDomainAps receives the final SSID list; fillVlansOnly always completes its
     * promise, so this step continues even when SSID loading failed.
     */
    private fun loadDomainPack(
        treeWeps: Map<String, TreeObj>,
        shapingDomain: String,
        conn: SQLConnection,
        shaper: JsonObject
    ): Observable<DomainPack> {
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

    /**
     * Emits one EsrPack per ESR found for the pack's shaping domain; a domain with no ESR emits
     * nothing.
     */
    private fun loadEsrPacks(
        conn: SQLConnection,
        pack: DomainPack
    ): Observable<EsrPack> {
        val promise = Promise.promise<List<EsrObj>>()
        EmsTreeStorageToolsVersion2.rxGetEsrForDomain(pack.shapingDomain, hashSetOf(), conn, promise)
        val future = promise.future()
        return SingleHelper.toSingle<List<EsrObj>> { future.onComplete(it) }
            .flatMapObservable { esrs: List<EsrObj> ->
                logger.debug("ESR found for ${pack.shapingDomain}: $esrs")
                Observable.fromIterable(esrs).map { esr: EsrObj -> EsrPack(esr, pack) }
            }
    }

    /**
     * Merges all trees into treeWeps, where a key present in several trees keeps the value of the
     * later future, then for each domain loads the shaper, builds its DomainPack and looks up its
     * ESRs. Shaper-updatable ESRs get the domain update, and location-updatable ones then get one
     * location update per AP when the returned code passes isValidResponseStatus. The connection
     * is closed when the stream finishes or fails.
     */
    private fun coordinateFuturesAll(
        futures: ArrayList<Future<TreeMap<String, TreeObj>>>,
        list: Collection<String>,
        conn: SQLConnection,
        result: AsyncResult<CompositeFuture>
    )  {
        // list futures to wep_tree to future
        val treeWeps = futures
            .filter { f -> Objects.nonNull(f.result()) }
            .flatMap { f -> f.result().entries }
            .associate { pair -> pair.key to pair.value }

        logger.debug("Tree objects list: $treeWeps", treeWeps)

        // merge subscribes to the per-domain streams together, so domains are processed
        // concurrently and packs arrive in completion order.
        Observable.merge(list
            .map { shapingDomain ->
                logger.debug("Update gre-location for tunnels at shaper '$shapingDomain'")

                val loadShaperFuture = loadShaper(shapingDomain)
                SingleHelper.toSingle<JsonObject> { loadShaperFuture.onComplete(it) }
                    .flatMapObservable {
                        loadDomainPack(treeWeps, shapingDomain, conn, it)
                    }
            })
            .flatMap {
                // update domain at AP
                loadEsrPacks(conn, it)
            }
            .flatMap {
                logger.debug("Process ESR pack ${it}")
                val esr = it.esr
                val domainPack = it.domainPack

                if (esr.isShaperUpdatable()) {
                    logger.debug("Send CoA ${CoaCmd.domainUpdate.cmd} to ${esr}")

                    sendCoaDomainUpdate(domainPack.shapingDomain, esr)
                        .future()
                        .onComplete({
                            logger.debug("Success CoA ${CoaCmd.domainUpdate.cmd} to ${esr}, continue if bras (${esr.isBras()})")

                            // A reply without a code field counts as success.
                            val responseStatusCode = it.getInteger(
                                JsonMsgLabel.code.name,
                                PcrfErrorCode.success.code
                            )

                            if (esr.isLocationUpdatable()) {
                                if (isValidResponseStatus(responseStatusCode)) {
                                    Observable
                                        .fromIterable(domainPack.aps)
                                        .forEach { ap ->
                                            logger.debug("Send CoA " +
                                                    "${CoaCmd.dataTunnelUpLocation.cmd} to ${esr}: ${ap}")

                                            sendCoaDataTunnelLocationUpdate(
                                                esr, ap.ap, JsonArray(ap.avpair.toList())
                                            )
                                        }
                                }
                            }
                        }, {
                            logger.error("Error while send CoA ${CoaCmd.domainUpdate.cmd} to ${esr}", it)
                        })

                }
                // Emits at once without waiting for the CoA callbacks, so the stream can finish,
                // and the connection be closed, before the CoA replies arrive.
                Observable.just(1)
            }
            .collect({ 0 }, { item, delta -> item + delta })
            .subscribe({
                SqlTools.closeRx(conn, logger) { logger.debug("Total ${it} processed") }
            }, {
                SqlTools.closeRx(conn, logger) { result -> logger.debug("Error processing futures ${it}") }
            })
    }

    private fun shaperDomainMatches(shapingDomain: String, i: TreeObj): Boolean {
        return i.shapingDomain == shapingDomain
    }

    /**
     * Clears the AP node's subnets first, then for each SSID builds a vlan plus GRE-location
     * av-pair and asks every BRAS of the object's domain to auto-create that GRE location; the
     * strings are gathered into one set and emitted as a single ApPack. If clearing fails, nothing
     * is emitted and the error propagates.
     */
    private fun buildApPacksForTree(
        ssidArray: List<SsidObj>,
        conn: SQLConnection,
        obj: TreeObj
    ) : Observable<ApPack> {
        // create holder for GRE+VLAN per tree
        logger.debug("Try to delete subnets for ${obj}, and create for SSID: ${ssidArray}")

        // first remove all subnets
        val cleanSubnetsForApPromise = cleanSubnetsForAp(obj.node)
        val future = cleanSubnetsForApPromise.future()
        return SingleHelper.toSingle<String> { future.onComplete(it) }
            .toObservable()
            .map {
                logger.debug("Subnets removed for ${obj}")

                // create avpair for gre-location
                Observable.merge(ssidArray
                    .map { s ->
                        val vlanGre = StringBuilder()
                        vlanGre.append("vlan:${CiscoAvPairPrefix.id.getMsg(s.vlan)}")

                        // getGRELocation joins node and VLAN: node 7 with VLAN 100 gives
                        // NODE.7.100.
                        val greLocation = getGRELocation(obj.node, s.vlan)
                        vlanGre.append(";${CiscoAvPairPrefix.greLocation.getMsg(greLocation)}")

                        // for autocreate-gre-location get ESRs for domain
                        val promiseEsr = Promise.promise<List<EsrObj>>()
                        EmsTreeStorageToolsVersion2.rxGetEsrForDomain(
                            obj.treeObjDomain, HashSet(),
                            conn, promiseEsr
                        )

                        val esrFuture = promiseEsr.future()
                        SingleHelper.toSingle<List<EsrObj>> { esrFuture.onComplete(it) }
                            .flatMapObservable { esrs ->
                                // filter bras at ESR list
                                val brases = esrs.filter { esr -> esr.isBras() }
                                logger.debug("BRAS found for ${obj.treeObjDomain}: ${brases}")

                                // An SSID whose domain has no BRAS yields an empty merge and adds
                                // no av-pair; each BRAS result is mapped to the same string, which
                                // the HashSet then stores once.
                                Observable.merge(brases
                                    .map { bras ->
                                        // create gre-location at bras
                                        val autoCreateGreLocationFuture = autoCreateGreLocation(
                                            s.ssid, s.domain,
                                            greLocation, obj.treeObjDomain,
                                            s.portal, s.vrf,
                                            bras
                                        )
                                        SingleHelper.toSingle<String> { autoCreateGreLocationFuture.onComplete(it) }
                                            .toObservable()
                                    })
                            }
                            .map {
                                // return avpair for AP
                                vlanGre.toString()
                            }
                    })
                    .collect({ HashSet<String>() }, { t1, t2 -> t1.add(t2) })
            }
            // create domain avpairs for AP
            .flatMap {
                // The collected set is emitted once and wrapped into an ApPack for this tree
                // object.
                it.toObservable()
            }
            .map {
                // and create pack for AP
                ApPack(
                    obj, it
                )
            }
    }

    /**
     * Wraps each domain into an ApPack with no av-pairs through the Collection<String> constructor
     * of DomainPack.
     */
    private fun processShaperDomainApsPack(
        shapingDomain: String,
        domainAps: ArrayList<*>
    ): Observable<DomainPack> {
        return Observable.just(DomainPack(shapingDomain, domainAps as List<String>))
    }

    /**
     * Concatenates the integer lists of the succeeded sub-futures, skipping failed or null ones.
     * Example: [10, 20], a failure and [30] give [10, 20, 30].
     */
    private fun collectVlanResults(verticle: ShaperCommandVerticle, promise: Promise<Any?>, event: AsyncResult<CompositeFuture>) {
        var vlanList = ArrayList<Any?>()
        for (i in 0 until event.result().size()) {
            if (event.result().succeeded(i) && event.result().resultAt<List<Int>>(i) != null) {
                val array = event.result().resultAt<List<Int>>(i)
                logger.debug("Future $i array $array")
                vlanList.addAll(array)
            }
        }
        logger.debug("Return array. $vlanList")
        promise.complete(vlanList)
    }

    /**
     * Looks up the ESRs of the domain, closes the connection as soon as that list arrives, and
     * sends every shaper-updatable ESR a personal domainUpdate whose attributes come from a shaper
     * object with all four rates set to 0.
     */
    private fun loadEsrsForEmptyUpdate(domain: String, verticle: ShaperCommandVerticle, conn: SQLConnection) {
        val esrStorePromise = Promise.promise<List<EsrObj>>()

        EmsTreeStorageToolsVersion2.rxGetEsrForDomain(domain, HashSet(), conn, esrStorePromise)

        esrStorePromise.future().onComplete({ esrList ->
            conn.close()
            logger.debug("ESR found for $domain: $esrList")
            if (esrList != null && esrList.isNotEmpty()) {
                val listOfEsrsToUpdate = esrList.filter { it.isShaperUpdatable() }

                val emptyShaperObj = JsonObject()
                    .put(ap_domain.name, domain)
                    .put(average_up.name, 0)
                    .put(average_down.name, 0)
                    .put(peak_up.name, 0)
                    .put(peak_down.name, 0)

                // fillAttributes receives -1 as its second argument; a null attribute array means
                // no CoA is sent.
                verticle.fillAttributes(emptyShaperObj, -1).onComplete(
                    { fillAttributesRes ->
                        if (fillAttributesRes != null) {
                            val coaDomainUpdateCommand = JsonObject()
                                .put(command.name, sendBrasCoa.name)
                                .put(subCommand.name, domainUpdate.name)
                                .put(coa_type.name, CoaType.PERSONAL.name)
                            logger.debug("Attr list: ${fillAttributesRes.list}")
                            coaDomainUpdateCommand.put(avpair.name, fillAttributesRes)

                            for (esr in listOfEsrsToUpdate) {
                                // Each ESR gets its own copy of the command holding its nas_ip, so
                                // the shared template never carries an address.
                                val tempCoaDomainCommand = coaDomainUpdateCommand.copy()
                                tempCoaDomainCommand.put(nas_ip.name, esr.ip)
                                logger.debug("Send command to bras.coa.executor.verticle: $tempCoaDomainCommand")
                                verticle.vertx.eventBus().request<JsonObject>("bras.coa.executor.verticle", tempCoaDomainCommand) {
                                    when {
                                        it.succeeded() -> logger.debug(it.result())
                                        else -> logger.error(it.cause())
                                    }
                                }
                            }
                        } else {
                            logger.error("Empty result shaper. No CoA shaper update will be sended.")
                        }
                    },
                    { logger.error("Error while load message attributes. No CoA shaper update will be sended.", it) })

            } else {
                logger.info("No ESR found for '$domain' domain. No CoA shaper update will be sended.")
            }
        },
            {
                conn.close {
                    logger.error("Error while getting ESR list $it")
                }

            })
    }

    private fun logEmptyCoADomainUpdateFailure(verticle: ShaperCommandVerticle, it: Throwable?) {
        logger.error(
            PcrfErrorCode.mysqlStorageError.getMsg(
                null,
                "cyberix_ems",
                it?.message ?: "UNKNOWN"
            ), it
        )
    }

    /**
     * For a non-empty shaper builds the attribute array and sends a domainUpdate CoA to the ESR
     * with coaDeliveryOptions, completing the promise with the reply body; an empty shaper or null
     * attributes complete it with null, while attribute or CoA errors fail it.
     */
    private fun handleShaperResult(verticle: ShaperCommandVerticle, apDomain: String, promise: Promise<Any?>, esr: EsrObj, shaperRes: JsonObject?) {
        if (shaperRes != null && !shaperRes.isEmpty) {
            val fillAtrsAsync = verticle.fillAttributes(shaperRes, -1)
            SingleHelper.toSingle<JsonArray> { fillAtrsAsync.onComplete(it) }.subscribe(
                { attrArray ->
                    if (attrArray != null) {
                        val coaCmd = verticle.buildCoaDomainUpdateCmd(esr.ip, attrArray)
                        logger.debug("Send command to bras.coa.executor.verticle: $coaCmd")

                        verticle.vertx.eventBus().rxRequest<Any?>("bras.coa.executor.verticle", coaCmd, coaDeliveryOptions).subscribe({
                            promise.complete(it.body())
                        },
                            {
                                logger.error("Error while CoA " + CoaCmd.domainUpdate.cmd, it)
                                promise.fail(it)
                            })
                    } else {
                        logger.error("Empty result while load message attributes. No CoA shaper update will be sended.")
                        promise.complete()
                    }
                },
                {
                    logger.error("Error while load message attributes. No CoA shaper update will be sended.", it)
                    promise.fail(it)
                })
        } else {
            logger.debug("No shaper found for domain '$apDomain'")
            promise.complete()
        }
    }

    private fun logShaperLoadFailure(verticle: ShaperCommandVerticle, promise: Promise<Any?>, it: Throwable?) {
        logger.error("Error while load shaper content. No CoA shaper update will be sended.", it)
        promise.fail(it)
    }

    private fun logTunnelLocationResult(verticle: ShaperCommandVerticle, r: AsyncResult<*>) {
        when {
            r.succeeded() -> logger.debug(r.result())
            else -> logger.error(r.cause())
        }
    }

    /**
     * Wraps all ESRs of the pack's domain into one TunnelPack with the pack's IP, without
     * filtering; sendTunnelCreateCommands does the filtering.
     */
    private fun lookupEsrsForTunnel(conn: SQLConnection, verticle: ShaperCommandVerticle, pack: IpPack): Observable<TunnelPack> {
        val esrStorePromise = Promise.promise<List<EsrObj>>()

        EmsTreeStorageToolsVersion2.rxGetEsrForDomain(pack.domain, HashSet(), conn, esrStorePromise)

        val esrStoreFuture = esrStorePromise.future()
        return SingleHelper.toSingle<List<EsrObj>> { esrStoreFuture.onComplete(it) }.flatMapObservable {
            logger.debug("Esr found for AP ${pack.ip} at ${pack.domain}: $it")
            Observable.just(TunnelPack(pack.ip, it))
        }
    }

    /**
     * Sends a personal dataTunnelCreate to each ESR for which isDataTunnelCreatable is true and
     * emits how many were addressed, without waiting for replies. Example: three ESRs of which two
     * are creatable send two requests and emit 2.
     */
    private fun sendTunnelCreateCommands(verticle: ShaperCommandVerticle, tunnelPack: TunnelPack): Observable<Int> {

        val listOfEsrToCoa = tunnelPack.esrs.filter { it.isDataTunnelCreatable() }

        for (esr in listOfEsrToCoa) {
            val coaTunnelCreateCommand = JsonObject()
                .put(command.name, sendBrasCoa.name)
                .put(subCommand.name, dataTunnelCreate.name)
                .put(coa_type.name, CoaType.PERSONAL.name)
                .put(ap_ip.name, tunnelPack.ip)
                .put(nas_ip.name, esr.ip)

            logger.debug("Create command to ESR ${esr.ip}: $coaTunnelCreateCommand")

            verticle.vertx.eventBus().request<JsonObject>("bras.coa.executor.verticle", coaTunnelCreateCommand, Handler {
                when {
                    it.succeeded() -> logger.debug(it.result())
                    else -> logger.error(it.cause())
                }
            })
        }
        return Observable.just(listOfEsrToCoa.size)
    }

    private fun zeroTunnelCount(): Int  {
        return 0
    }

    private fun addTunnelCounts(t1: Int, t2: Int) {
        var tunnelsTotal = 0
        tunnelsTotal += t1
        tunnelsTotal += t2
    }

    /**
     * Рассылаем CoA по пакетам IP, по завершении закрываем соединение с БД
     */
    private fun runCoaTunnelCreate(wepPacks: List<IpPack>, conn: SQLConnection) {
        // flatMap runs the ESR lookups for all packs concurrently; the connection is closed
        // through SqlTools.closeRx on both completion and error.
        Observable.fromIterable(wepPacks)
                .flatMap {
                    lookupEsrsForTunnel(conn, this, it)
                }
                .flatMap {
                    sendTunnelCreateCommands(this, it)
                }
                .collect(this::zeroTunnelCount, this::addTunnelCounts)
                .subscribe(
                        { count ->
                            SqlTools.closeRx(conn, logger) {
                                logger.debug("Total $count CoA sent")
                            }
                        },
                        { tr ->
                            SqlTools.closeRx(conn, logger) {
                                logger.debug("Error collect CoA sent", tr)
                            }
                        }
                )
    }

    // логируем ошибку хранилища cyberix_ems
    private fun logTunnelCreateError(error: Throwable?) {
        logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", error?.message
                ?: "UNKNOWN"), error)
    }

    private fun onShaperEvicted(message: Message<*>, result: AsyncResult<*>) {
        logger.debug("Shapers evicted, success: ${result.succeeded()}")
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
    }

    /**
     * Unlike onShaperEvicted, this replies with the eviction result under the evicted field.
     */
    private fun onShaperEvictedLocal(message: Message<*>, result: AsyncResult<*>) {
        logger.debug("Shapers evicted, success: ${result.succeeded()}")
        val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.success)
        reply.put(JsonMsgLabel.evicted.name, result.result())
        message.reply(reply)
    }

    /**
     * Turns a loaded shaper into the shaperGet reply: the top-level rate fields are copied into
     * data, and each ssid_shaper_list entry becomes an object whose ssid_name is its key; a field
     * missing in the source is written as null.
     */
    private fun shaperGetResult(name: String, db: JsonObject): JsonObject {
        // Пустой результат: возвращаем, что шейпер не найден
        return if (db.isEmpty()) {
            PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.shaperNotFound, name)
        } else {
            db.let { src ->
                val statusObj = JsonObject()

                statusObj.put(JsonMsgLabel.ap_domain.name, src.getValue(JsonMsgLabel.ap_domain.name))
                statusObj.put(JsonMsgLabel.average_up.name, src.getValue(JsonMsgLabel.average_up.name))
                statusObj.put(JsonMsgLabel.average_down.name, src.getValue(JsonMsgLabel.average_down.name))
                statusObj.put(JsonMsgLabel.peak_up.name, src.getValue(JsonMsgLabel.peak_up.name))
                statusObj.put(JsonMsgLabel.peak_down.name, src.getValue(JsonMsgLabel.peak_down.name))

                // Without ssid_shaper_list the data object has no such field.
                src.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)?.let {
                    // для одинакового результата, будем сортировать данные по имени SSID
                    it.fieldNames().stream()
                            .sorted()
                            .map { key ->
                                it.getJsonObject(key).let { ssid ->
                                    JsonObject().apply {
                                        put(JsonMsgLabel.ssid_name.name, key)
                                        put(JsonMsgLabel.ssid_domain.name, ssid.getValue(JsonMsgLabel.ssid_domain.name))
                                        put(JsonMsgLabel.average_up.name, ssid.getValue(JsonMsgLabel.average_up.name))
                                        put(JsonMsgLabel.average_down.name, ssid.getValue(JsonMsgLabel.average_down.name))
                                        put(JsonMsgLabel.peak_up.name, ssid.getValue(JsonMsgLabel.peak_up.name))
                                        put(JsonMsgLabel.peak_down.name, ssid.getValue(JsonMsgLabel.peak_down.name))
                                    }
                                }
                            }
                            .collect(JsonCollector())
                            .apply {
                                statusObj.put(JsonMsgLabel.ssid_shaper_list.name, this)
                            }
                }

                // The success status wraps the data object; success here means a shaper was found.
                PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.success)
                        .put(JsonMsgLabel.data.name, statusObj)
            }
        }
    }

    private fun replyShaperGet(message: Message<*>, reply: JsonObject) {
        message.reply(reply)
    }

    /**
     * Load failures are reported as a normal reply carrying errorWhileGetShaper, not through
     * message.fail.
     */
    private fun onShaperGetError(name: String, message: Message<*>, error: Throwable) {
        logger.error(PcrfErrorCode.errorWhileGetShaper.getMsg(null, name), error)
        val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.errorWhileGetShaper, name)
        message.reply(reply)
    }

    /**
     * Data class, so equality and hashCode cover only shapingDomain and aps; every secondary
     * constructor reduces its arguments to those two fields and keeps nothing else.
     */
    private data class DomainPack(
            /* непосредственное имя шейпинг домена */
            val shapingDomain: String,

            /* точки доступа шейпинг домена */
            val aps: List<ApPack>
    ) {
        /** The pack of one AP node: its network profile rows, no APs yet */
        constructor(ssids: List<SsidObj>?, props: ServiceProp, set: ResultSet) : this(props.nodeId, emptyList<ApPack>())

        /** A shaping domain with the APs of the packs found under it */
        constructor(shapingDomain: String, packs: ArrayList<DomainPack>) : this(shapingDomain, packs.flatMap { it.aps })

        /** A domain to send an empty domain update to; node and object domain name its ESR */
        constructor(domain: String, nodeId: String, objDomain: String, vrf: String) : this(domain, emptyList<ApPack>())

        /** A shaping domain and the domains of its APs, with no av-pairs */
        constructor(shapingDomain: String, apDomains: Collection<String>)
                : this(shapingDomain, apDomains.map { ApPack(TreeObj(treeObjDomain = it), emptySet()) })
    }

    /**
     * Точка доступа и её набор av-pair
     */
    private data class ApPack(
            val ap: TreeObj,
            val avpair: Set<String>)

    /**
     * Pairs one ESR with the domain pack it was found for; loadEsrPacks emits one per ESR.
     */
    private data class EsrPack(
            val esr: EsrObj,
            val domainPack: DomainPack
    )

    /**
     * SQL text and etype names shared by the queries and row checks above.
     */
    companion object {
        /**
         * Children of every tree node whose Domain property equals the parameter, with columns id,
         * etype, ename, TunnelIpAddr and EsrMode; the left joins leave the last two null when a
         * property is missing.
         */
        @Language("SQL")
        private const val OBJ_AT_DOM = "\n            select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid in\n                      (select pid from CYBERIX_OBJ_PROP where ename='Domain' and evalue=?)\n        "
        private const val WIRELESS_DEV = "^(WEP|WOP|GenericAp)$"
        private const val NODE = "NODE"
        private const val ESR = "ESR"
        /**
         * Same columns as OBJ_AT_DOM for the direct children of one node id.
         */
        @Language("SQL")
        private const val OBJ_AT_NOD = "select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?"
        private const val LOAD_RELATED_SHAPERS_DOMAINS = "SELECT ap_domain FROM shapers WHERE (ap_domain = ? OR ap_domain LIKE ?)"
        /**
         * Shapers linked to an SSID through ssid_shapers; LOAD_SHAPERS_AP_DOMAIN_FILTER can be
         * appended to narrow the result to one AP domain.
         */
        private const val LOAD_SHAPERS_BY_SSID = "SELECT s.ap_domain FROM shapers s JOIN ssid_shapers ss ON s.id=ss.shaper_id WHERE ss.ssid_name=? AND ss.ssid_domain=?"
        /**
         * Starts with a space so the concatenated query stays valid SQL.
         */
        private const val LOAD_SHAPERS_AP_DOMAIN_FILTER = " AND s.ap_domain=?"
        /**
         * Returns a single row holding 1 when a shaper row for the domain exists and 0 otherwise.
         */
        private const val CHECK_SHAPER_EXISTS_BY_DOMAIN = "SELECT EXISTS(SELECT id FROM shapers WHERE ap_domain = ?)"
    }
}
