package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import com.hazelcast.map.IMap
import io.reactivex.Observable
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.util.TreeSet
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.RandomTools
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2
import org.intellij.lang.annotations.Language

class ShaperCommandVerticle(shaperCommon : IShaperCommon)
    : RadiusVerticleVersion2(), IShaperCommon by shaperCommon {

    private lateinit var logger: Logger
    private lateinit var sqlEms: JDBCClient
    private lateinit var pcrfMysqlClient: JDBCClient
    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>
    private lateinit var coaDeliveryOptions: DeliveryOptions
    private lateinit var senderId: String

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(ShaperCommandVerticle::class.java)

        // Uses the first Hazelcast instance already running in this JVM. start throws if none has
        // been created yet.
        val hazelcast: HazelcastInstance = Hazelcast.getAllHazelcastInstances().iterator().next()
        mysqlSsidMap = hazelcast.getMap("mysqlSsid")
        pcrfMysqlClient = MySqlClientFactoryVersion2
                .createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        sqlEms = MySqlClientFactoryVersion2
                .createShared(vertx, config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT), "sql.ems")
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())
        senderId = RandomTools.createRandomText(10)

        val serviceCommandPromise : Promise<Void> = Promise.promise()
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
        // Registered with localConsumer, so only senders in this Vert.x instance reach it, unlike
        // the "shaper.verticle.json" address.
        vertx.eventBus().localConsumer<JsonObject>("shaper.verticle.local") { message -> processLocalMessageJson(message) }
                .rxCompletionHandler()
                .subscribe(
                        { localServiceCommandPromise.complete() },
                        { err ->
                            println("Error: $err")
                            localServiceCommandPromise.fail(err)
                        }
                )

        // Deployment succeeds only after both consumers are registered. The first registration
        // failure becomes the start failure.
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

        val commandStr = request.getString(JsonMsgLabel.command.name)
        // A missing or unknown command falls into the else branch. The message then fails with
        // unexpectedCommand, and the reply carries the command and this address.
        when (commandStr) {
            PcrfCommand.ssidChanged.name -> msgSsidChanged(message)
            PcrfCommand.shaperChanged.name -> shaperChanged(message)
            PcrfCommand.shaperInserted.name -> shaperInserted(message)
            PcrfCommand.shaperDeleted.name -> shaperDeleted(message)
            PcrfCommand.shaperEvict.name -> shaperEvictPublish(message)
            else -> {
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "shaper.verticle.json")
                logger.error(reply.encodePrettily())
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    private fun shaperChanged(message: Message<JsonObject>) {
        val request = message.body()

        val apDomain = request.getString(JsonMsgLabel.ap_domain.name)
        // Without ap_domain nothing is evicted, and the sender gets mandatoryParamNotFound naming
        // the missing field.
        if (apDomain == null) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.ap_domain.name)
            return
        }
        val subCmd = request.getString(JsonMsgLabel.subCommand.name)

        // The publish is not awaited. Only the result of the local evictShaper decides the reply
        // below.
        publishShaperEvict(apDomain)
        evictShaper(apDomain).onComplete { event ->
            when (subCmd) {
                // With this subcommand the answer is the published success message, and it is sent
                // even when eviction failed. Related shapers are refreshed only after a successful
                // eviction. Any other subCommand, including none, gets a reply carrying the
                // eviction outcome.
                PcrfConst.SUBCOMMAND_UPDATE_RELATED_SHAPERS -> {
                    if (event.succeeded()) {
                        updateRelatedShapers(listOf(apDomain))
                    }
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst::SHAPER_CHANGED_SUCCESS.name, message, logger,
                            JsonObject().put(PcrfConst.AP_DOMAIN_TAG, apDomain))
                }
                else -> {
                    if (event.succeeded()) PcrfJsonTools.replyRxSuccess(message)
                    else PcrfJsonTools.replyRxFail(PcrfErrorCode.shaperResultError, message, null, logger, apDomain)
                }
            }
        }
    }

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
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst::SHAPER_INSERTED_SUCCESS.name, message, logger,
                            JsonObject().put(PcrfConst.AP_DOMAIN_TAG, apDomain))
                }
                else -> {
                    if (event.succeeded()) PcrfJsonTools.replyRxSuccess(message)
                    else PcrfJsonTools.replyRxFail(PcrfErrorCode.shaperResultError, message, null, logger, apDomain)
                }
            }
        }

    }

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
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst::SHAPER_DELETED_SUCCESS.name, message, logger,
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

        searchRelatedShapers(listOf(apDomain)).onComplete { event ->
            if (event.succeeded()) {
                // The search is rooted at the deleted domain. updateRelatedShapers then searches
                // again from each domain found, so every shaper found at or below the deleted one
                // gets its encoded_xml rebuilt.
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
     * Merges the per-domain results of searchRelatedShapers into one sorted set. Null results are
     * skipped, and a domain found by several searches appears once: results {a.b, x.a.b} and
     * {x.a.b} give {a.b, x.a.b}.
     */
    private fun getTreeSetFromCompositeFuture(event: CompositeFuture) : TreeSet<String> {
        val result = TreeSet<String>()

        // Here result() yields the composite itself, so the index runs over its component futures.
        for(i in 0 until event.result().size()) {
            if(event.result().resultAt<Any>(i) != null) {
                val str = event.result().resultAt<TreeSet<String>>(i)
                logger.debug("Future $i complete; return: $str")
                result.addAll(str)
            }
        }
        return result
    }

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

    private fun searchRelatedShapers(changedList : Collection<String>) : CompositeFuture {
        // Далее в алгоритме в промисы будут добавлены шейперы, которые зависят от этого
        val futureList = ArrayList<Future<TreeSet<String>>>()

        for (apDomain in changedList) {
            val promise : Promise<TreeSet<String>> = Promise.promise()
            futureList.add(promise.future())
            // Выбираем все одноуровневые шейперы и все шейперы из сабдоменов
            val regexParams = JsonArray()
                    .add(apDomain)
                    .add("%.$apDomain")

            // The query and the mapping of its rows run on Vert.x blocking workers. A null result
            // set is ignored, and rows with a null first column are dropped.
            pcrfMysqlClient.rxQueryWithParams(LOAD_RELATED_SHAPERS_DOMAINS, regexParams)
                    .subscribeOn(RxHelper.blockingScheduler(vertx))
                    .observeOn(RxHelper.blockingScheduler(vertx))
                    .flatMapObservable { rs ->
                        Observable.fromArray(rs)
                                .map { it.results }
                    }.filter { it != null }
                    .flatMap { resultSet ->
                        Observable.fromIterable(resultSet)
                    }.map { it.getString(0) }
                    .filter { it != null }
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
        // The composite fails as soon as one search fails. It succeeds at once with no results
        // when changedList is empty.
        return Future.all(futureList)
    }

    /**
     * ssid_name and ssid_domain are mandatory and are checked in that order. The failure message
     * is the label of the first missing one, and msgSsidChanged passes it on in its reply.
     * ap_domain is optional and stays null when absent. The returned future is already completed.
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

    private fun msgSsidChanged(message: Message<JsonObject>) {
        validateSsidChange(message.body()).onComplete(
                { triple ->
                    ssidChanged(triple)
                    // The success message is published as soon as ssidChanged returns, before its
                    // database search and encoded_xml update have finished.
                    PcrfJsonTools.rxPublishMessage(vertx, PcrfConst::SSID_CHANGED_SUCCESS.name, message, logger,
                            JsonObject().put(JsonMsgLabel.ssid_name.name, triple.first)
                                    .put(JsonMsgLabel.ssid_domain.name, triple.second))
                },
                { err ->
                    val request = message.body()
                    val system = request.getString(JsonMsgLabel.producerSystem.name)
                    val ssidName = request.getString(JsonMsgLabel.ssid_name.name)
                    val ssidDomain = request.getString(JsonMsgLabel.ssid_domain.name)
                    // The reply echoes the producer system, the SSID fields as received, and the
                    // label of the missing field.
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, system, ssidName,
                            ssidDomain, err.message)
                })
    }

    private fun ssidChanged(triple : Triple<String, String, String?>) {
        val ssidName = triple.first
        val ssidDomain = triple.second
        val apDomain = triple.third

        // With an AP domain only that one cache key is evicted. Without it, every cached entry for
        // this SSID name and domain is evicted, which means reading all entries of the map.
        if (apDomain != null) {
            mysqlSsidMap.evict(SsidKey(ssidName, ssidDomain, apDomain))
        } else {
            val entryUpdateSet = mysqlSsidMap.entries.filter { e -> e.key.domain == ssidDomain && e.key.ssid == ssidName }
            for (e in entryUpdateSet) {
                mysqlSsidMap.evict(e.key)
            }
        }

        val evictionFutures = ArrayList<Future<*>>()
        val sqlQueryParams = JsonArray()
                .add(ssidName)
                .add(ssidDomain)

        var sqlQuery = LOAD_SHAPERS_BY_SSID

        // The filter is appended after the two SSID placeholders, so apDomain must be the third
        // parameter.
        if (apDomain != null) {
            sqlQueryParams.add(apDomain)
            sqlQuery += LOAD_SHAPERS_AP_DOMAIN_FILTER
        }

        // Rows without an ap_domain value are skipped.
        pcrfMysqlClient.rxQueryWithParams(sqlQuery, sqlQueryParams)
                .toObservable()
                .map { rs ->
                    rs.rows
                }.filter { it != null }
                .subscribeOn(RxHelper.blockingScheduler(vertx))
                .observeOn(RxHelper.blockingScheduler(vertx))
                .flatMap { rows ->
                    Observable.fromIterable(rows)
                }.map { jsonObject ->
                    jsonObject.getString("ap_domain")
                }.filter { it != null }
                .toList()
                // Построение списка доменов всех шейперов,
                // которые зависят от того, SSID которого был изменён
                .map { apDomains ->
                    val result = TreeSet<String>()
                    var prev: String? = null
                    for (currentValue in apDomains) {
                        if (currentValue != prev) {
                            result.add(currentValue)
                        }
                        prev = currentValue
                    }
                    // A sorted set without duplicate domains is passed on. An empty set still
                    // reaches updateEncodedXml, unlike in updateRelatedShapers.
                    result
                }.subscribe({ result ->
                    updateEncodedXml(result, true)
                },
                {err ->
                    logger.error("Error while searching shapers related to changed ssid '$ssidName' in '$ssidDomain'", err)
                    err.printStackTrace()
                })
    }

    companion object {
        @Language("SQL")
        private const val OBJ_AT_DOM = "\n            select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid in\n                      (select pid from CYBERIX_OBJ_PROP where ename='Domain' and evalue=?)\n        "
        private const val WIRELESS_DEV = "^(WEP|WOP|GenericAp)$"
        private const val NODE = "NODE"
        private const val ESR = "ESR"
        @Language("SQL")
        private const val OBJ_AT_NOD = "select a.id, a.etype, a.ename, b.evalue, m.evalue from CYBERIX_MAIN_TREE as a\n                     left join CYBERIX_OBJ_PROP as b on a.id=b.pid and b.ename='TunnelIpAddr'\n                     left join CYBERIX_OBJ_PROP as m on a.id=m.pid and m.ename='EsrMode' where a.pid=?"
        private const val LOAD_RELATED_SHAPERS_DOMAINS = "SELECT ap_domain FROM shapers WHERE (ap_domain = ? OR ap_domain LIKE ?)"
        private const val LOAD_SHAPERS_BY_SSID = "SELECT s.ap_domain FROM shapers s JOIN ssid_shapers ss ON s.id=ss.shaper_id WHERE ss.ssid_name=? AND ss.ssid_domain=?"
        private const val LOAD_SHAPERS_AP_DOMAIN_FILTER = " AND s.ap_domain=?"
        private const val CHECK_SHAPER_EXISTS_BY_DOMAIN = "SELECT EXISTS(SELECT id FROM shapers WHERE ap_domain = ?)"
    }
}
