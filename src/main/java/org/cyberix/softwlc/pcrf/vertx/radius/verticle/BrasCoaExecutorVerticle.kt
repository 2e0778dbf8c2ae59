/*
 * Receives JSON commands on two event-bus addresses and sends change-of-authorization requests to
 * network devices, logging each attempt in the coalog MySQL table and answering queries on that
 * log. On start it reads the "bras.coa" settings, binds the Hazelcast NAS and VRF maps, starts
 * loading the ESR list into EmsTreeStorage, schedules periodic log cleanup and registers both
 * consumers. A sendBrasCoa request moves through the device lookup for its coa_type (one NAS,
 * every ESR, or only BRAS devices) and sendBrasCoaResult into insertsInCoaLog. That step resolves
 * the VRF, creates one handler per device and replies once all of them finish, while each
 * handler's own result writes its coalog rows. The "local" address serves the ESR list and VRF
 * entries from the shared storage and maps.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import com.hazelcast.core.Hazelcast
import com.hazelcast.map.IMap
import io.reactivex.Observable
import io.reactivex.Single
import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.ext.sql.UpdateResult
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.core.RxHelper
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.util.StringJoiner
import java.util.concurrent.ConcurrentHashMap
import java.util.function.BiConsumer
import kotlin.jvm.JvmStatic
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.appendStatus
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.replyFail
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.replyRxFail
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.replyRxOk
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools.toJsonObject
import org.cyberix.softwlc.pcrf.common.ConfigTimeUnit
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.CoaLogStorageTools
import org.cyberix.softwlc.pcrf.common.utils.EmsTreeStorageToolsVersion2
import org.cyberix.softwlc.pcrf.common.utils.MySqlClientFactoryVersion2
import org.cyberix.softwlc.pcrf.common.utils.SqlTools
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue
import org.cyberix.softwlc.pcrf.pools.ems.EmsTreeStorage
import org.cyberix.softwlc.pcrf.tools.JsonCollector
import org.cyberix.softwlc.pcrf.vertx.metrics.CoAMetrics
import org.cyberix.softwlc.pcrf.vertx.metrics.PcrfMeterRegistries
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.CoaFilter
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.AccountLoggonHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.AppsReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DataTunnelCreateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DataTunnelUpdateLocationHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DisconnectHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.DomainUpdateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.FiltersReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServiceActivateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServiceDeactivateHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.ServicesReauthHandler
import org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers.SessionQueryHandler
import org.cyberix.softwlc.pcrf.vertx.shaper.GenericCompositeFuture
import org.intellij.lang.annotations.Language

class BrasCoaExecutorVerticle : RadiusVerticleVersion2() {
    /**
     * Assigned first thing in start, so every later method can use it. Any access before start
     * throws, because the property is lateinit.
     */
    private lateinit var logger: Logger

    /**
     * Used as the destination port for every NAS that does not use a VRF, and as the port of the
     * built-in fallback for VRF "1". Read from "remote.coa.port".
     */
    private var remoteCoaPort: Int = 3799

    /**
     * Only used to build the fallback VrfValue for VRF "1". A NAS that does not use a VRF takes
     * its own secret from NasValue.
     */
    private var coaSecret: String = PcrfConst.COA_SECRET_DEFAULT

    /**
     * Passed unchanged to every handler through setParams, together with coaAttempts.
     */
    private var coaTimeoutS: Int = 60

    private var coaAttempts: Int = 3

    /**
     * Retention of coalog rows in minutes, computed in start as period times the unit's minute
     * count. clearCoaLog subtracts it from the current time.
     */
    private var logStorePeriodM: Int = PcrfConst.LOG_STORE_PERIOD_M_DEFAULT

    /**
     * Hazelcast map keyed by NAS IP text. Each lookup yields the NasValue whose secret and
     * isUseVrf flag choose how the CoA is addressed.
     */
    private lateinit var mysqlNasMap: IMap<String, NasValue>

    /**
     * Hazelcast map keyed by VRF name. getVrfValue, getVrf and getLruVrfList read it, and no shown
     * code writes to it.
     */
    private lateinit var vrfMap: IMap<String, VrfValue>

    /**
     * Host string of this node's Hazelcast endpoint. getRequestCopy stamps it into every logged
     * request as node_id, and getCoaLog can filter on that value.
     */
    private var nodeId: String? = null

    private lateinit var emsMysqlClient: JDBCClient

    private lateinit var pcrfMysqlClient: JDBCClient

    private lateinit var coaDeliveryOptions: DeliveryOptions

    /**
     * Returns one row per property of each ESR or WLC tree object, with the object id in column 0.
     * getEsrs relies on that column to group the rows back into one object each.
     */
    @Language("SQL")
    private val ESR_SQL_PROPS = """
        SELECT t.id, t.ename, t.etype, t.esubtype, p.ename, p.evalue
         FROM CYBERIX_MAIN_TREE AS t
            RIGHT JOIN CYBERIX_OBJ_PROP AS p ON t.id=p.pid
           WHERE t.etype='ESR' or t.etype='WLC'
    """

    override fun start(startPromise: Promise<Void>) {
        logger = LogManager.getLogger(BrasCoaExecutorVerticle::class.java)

        // Both clients are created as shared clients under a name, so verticle instances that use
        // the same name work with the same pool.
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf")
        emsMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.ems", DbConst.EMS_DB_DEFAULT), "sql.ems")

        // Seconds between coalog cleanups. The default of 600 stays unless "bras.coa" sets
        // "log.clean.period.s".
        var logCleanPeriod = 600
        coaDeliveryOptions = PcrfConst.coaDeliveryOptions(config())

        // An absent or empty "bras.coa" object leaves every field at the default it was declared
        // with. The !! calls cannot fail here, because each getInteger is given a non-null
        // default.
        config().getJsonObject("bras.coa", PcrfConst.BRAS_COA_DEFAULT)?.takeIf { !it.isEmpty }?.let { rootConfig ->
            remoteCoaPort = rootConfig.getInteger("remote.coa.port", 3799)!!
            coaSecret = rootConfig.getString("coa.secret", PcrfConst.COA_SECRET_DEFAULT)
            coaTimeoutS = rootConfig.getInteger("coa.timeout", 60)!!
            coaAttempts = rootConfig.getInteger("coa.attempts", 3)!!
            logCleanPeriod = rootConfig.getInteger("log.clean.period.s", 600)!!
            // An unknown unit name makes valueOf throw. The catch logs the error and keeps
            // logStorePeriodM at its declared default, so a bad setting never stops start.
            rootConfig.getJsonObject("log.store.period", PcrfConst.LOG_STORE_PERIOD_DEFAULT)?.takeIf { !it.isEmpty }?.let { logStorePeriod ->
                try {
                    val period = logStorePeriod.getInteger("period", 14)!!
                    val unitStr = logStorePeriod.getString("unit", ConfigTimeUnit.D.name)
                    val unit = ConfigTimeUnit.valueOf(unitStr)
                    // For example, period 14 with unit D gives 14 times D's minute count. If the
                    // config has only a unit, the period falls back to 14.
                    logStorePeriodM = period * unit.min
                } catch (ie: Exception) {
                    logger.error("Error while parse coa log store config: $logStorePeriod", ie)
                }
            }
        }
        logger.debug("CoA log store, minute: $logStorePeriodM")

        // Takes the first Hazelcast instance already running in this JVM. If none is running,
        // next() throws and start fails before any consumer is registered.
        val hz = Hazelcast.getAllHazelcastInstances().iterator().next()

        mysqlNasMap = hz.getMap(DbConst.MYSQL_NAS)

        vrfMap = hz.getMap(PcrfDatabase.vrf.name)

        // Starts the load and does not wait for it. Until the query finishes, ESR and BRAS fan-out
        // sees whatever EmsTreeStorage already held.
        loadEsrList()

        val sockAddr = hz.localEndpoint.socketAddress as InetSocketAddress
        nodeId = sockAddr.hostString
        logger.info("Node ID is '$nodeId' calculated from ${sockAddr.address}")

        // The period is in milliseconds, so 600 s becomes 600000 ms. The first cleanup runs only
        // after one full period.
        this.vertx.setPeriodic(logCleanPeriod * 1000L, { this.clearCoaLog() })

        // startPromise is settled only here, so deployment finishes once both consumers are
        // registered.
        initEventBuses(startPromise)
    }

    /**
     * Registers the public and the local address. Each registration gets its own promise, and
     * start succeeds only when both succeed.
     */
    private fun initEventBuses(startPromise: Promise<Void>) {
        val futures = ArrayList<Future<*>>(2)

        val promise1 = Promise.promise<Void>()
        futures.add(promise1.future())
        initEventBus("bras.coa.executor.verticle", promise1, this::processJsonMessage)

        val promise2 = Promise.promise<Void>()
        futures.add(promise2.future())
        initEventBus("bras.coa.executor.verticle.local", promise2, this::processLocal)

        // Future.all fails as soon as either registration fails, and its cause becomes the
        // deployment failure.
        Future.all(futures).onComplete { r ->
           if (r.succeeded()) {
               logger.error("Started. Version: ${this.javaClass.`package`.implementationVersion}")
               startPromise.complete()
           } else {
               startPromise.fail(r.cause())
           }
       }
    }

    /**
     * Completes the promise from the consumer's completionHandler. Registration is asynchronous,
     * so the address only counts as ready when that handler reports success.
     */
    private fun initEventBus(address: String, promise: Promise<Void>, processFun: (Message<JsonObject>) -> Unit) {
        this.vertx.eventBus().consumer<JsonObject>(address) { processFun(it) }.completionHandler { r ->
            if (r.succeeded()) {
                promise.complete()
            } else {
                logger.error("Error while open consumer ${address}", r.cause())
                promise.fail(r.cause())
            }
        }
    }

    /**
     * Process incoming JSON message
     */
    internal fun processJsonMessage(message: Message<JsonObject>) {
        // A missing body gets an incompletePacket failure reply, and the throw then stops this
        // handler so that no dispatch is tried on null.
        message.body() ?: run {
            val reply = JsonObject()
            appendStatus(reply, PcrfErrorCode.incompletePacket, "body", "bras.coa.executor.verticle")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.incompletePacket.code, reply.encode())
            throw Throwable()
        }

        val request = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)

        // Dispatch is by exact, case-sensitive command name. reloadEsrList starts an asynchronous
        // reload and sends no reply. Any other name gets an unexpectedCommand failure.
        if (commandStr == PcrfCommand.sendBrasCoa.name) {
            this.sendBrasCoa(message)
        } else if (commandStr == PcrfCommand.getCoaLog.name) {
            this.processGetCoaLog(message)
        } else if (commandStr == PcrfCommand.reloadEsrList.name) {
            this.loadEsrList()
        } else {
            val reply = JsonObject()
            appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "bras.coa.executor.verticle")
            logger.error(reply.encodePrettily())
            message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
        }
    }

    /**
     * Counts the request, then resolves the target devices first. The sub-command name is checked
     * against CoaCmd only afterwards in sendBrasCoaResult, so an unknown sub-command is rejected
     * only after the NAS lookup.
     */
    private fun sendBrasCoa(message: Message<JsonObject>) {
        metrics.commandReceived()

        val request = message.body()
        val subCommand = request.getString(JsonMsgLabel.subCommand.name)

        getNases(message, initCoaType(request))
            .onComplete { r -> this.sendBrasCoaResult(subCommand, message, r) }
    }

    /**
     * A missing coa_type means PERSONAL. An unknown name, matched case-sensitively (for example
     * "esr"), is logged and also becomes PERSONAL, so the request then needs nas_ip.
     */
    private fun initCoaType(request: JsonObject): CoaType {
        val coaType = request.getString(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
        return try {
            CoaType.valueOf(coaType)
        } catch (ie: IllegalArgumentException) {
            logger.error(ie)
            CoaType.PERSONAL
        }
    }

    /**
     * Returns the device map for the request. For PERSONAL, a failure has already been answered on
     * the bus before the future fails. ESR and BRAS lookups always complete, even when some
     * devices are missing.
     */
    private fun getNases(message: Message<JsonObject>, type: CoaType): Future<ConcurrentHashMap<String, NasValue>> {
        val promise: Promise<ConcurrentHashMap<String, NasValue>> = Promise.promise()
        when (type) {
            CoaType.PERSONAL -> coaTypePersonal(message, promise)
            CoaType.ESR -> coaTypeEsr(promise)
            CoaType.BRAS -> coaTypeBras(promise)
            else -> {
                logger.error("Unknown CoaType $type")
                promise.fail("Unknown command")
            }
        }
        return promise.future()
    }

    /**
     * PERSONAL targets the single NAS named in nas_ip. A missing nas_ip is rejected before the
     * cache is touched.
     */
    private fun coaTypePersonal(message: Message<JsonObject>, promise: Promise<ConcurrentHashMap<String, NasValue>>) {
        // get NAS_IP
        val nasIp = message.body().getString(JsonMsgLabel.nas_ip.name)
        if (nasIp == null) {
            responseReject(message, promise)
            return
        }

        val promiseNasValue: Promise<NasValue> = Promise.promise()
        // The cache lookup completes on a non-event-loop thread. Moving the result into a Vert.x
        // promise lets futureNasHandler continue through the usual Future callbacks.
        mysqlNasMap.getAsync(nasIp).whenCompleteAsync(nasCallback(promiseNasValue))

        promiseNasValue.future().onComplete { r ->
            futureNasHandler(message, r, nasIp, promise)
        }
    }

    /**
     * Fails both the bus message, so the caller gets brasIpNotFound, and the promise, so that
     * sendBrasCoaResult skips the send.
     */
    private fun responseReject(message: Message<JsonObject>, promise: Promise<ConcurrentHashMap<String, NasValue>>) {
        val reply = JsonObject()
        appendStatus(reply, PcrfErrorCode.brasIpNotFound, message.body().getString(JsonMsgLabel.subCommand.name))
        logger.error(reply.encodePrettily())
        metrics.commandError()
        message.fail(PcrfErrorCode.brasIpNotFound.code, reply.encode())
        promise.fail("nasIp is null")
    }

    /**
     * Stores the found NAS value under the device IP and completes the promise
     */
    private inner class NasCallback2(private val promise: Promise<NasValue>, private val nasesOut: ConcurrentHashMap<String, NasValue>, private val esrIp: String): BiConsumer<NasValue?, Throwable?> {
        override fun accept(response: NasValue?, t: Throwable?) {
            if (t == null) {
                if (response != null) {
                    // Callbacks for several devices can finish concurrently, which is why the
                    // shared output map is a ConcurrentHashMap.
                    nasesOut[esrIp] = response
                    promise.complete(response)
                } else {
                    // A device that has no NAS entry fails only its own future. Future.join in the
                    // caller still waits for the rest and leaves that device out of the map.
                    promise.fail("nasValue is null")
                }
            } else {
                promise.fail("Failed to connect to cache")
            }
        }
    }

    /**
     * Single-lookup variant used by the PERSONAL path. It only settles the promise and writes into
     * no map.
     */
    private fun nasCallback(promise: Promise<NasValue>): BiConsumer<NasValue?, Throwable?> {
        return BiConsumer { response, t ->
            if (t == null) {
                if (response != null) {
                    promise.complete(response)
                } else {
                    promise.fail("nasValue is null")
                }
            } else {
                promise.fail("Failed to connect to cache")
            }
        }
    }

    /**
     * Overload for the ESR and BRAS fan-out. It stores each value found under the ESR's IP in the
     * shared map.
     */
    private fun nasCallback(esrIp: String, nasesOut: ConcurrentHashMap<String, NasValue>, promise: Promise<NasValue>): BiConsumer<NasValue?, Throwable?> {
        return NasCallback2(promise, nasesOut, esrIp)
    }

    /**
     * On success the result is a one-entry map keyed by the requested nas_ip. A missing entry or a
     * cache error both give the caller a nasSecretNotFound failure.
     */
    private fun futureNasHandler(message: Message<JsonObject>, it: AsyncResult<NasValue>, nasIp: String, promise: Promise<ConcurrentHashMap<String, NasValue>>) {
        if (it.succeeded()) {
            val nases = ConcurrentHashMap<String, NasValue>()
            nases[nasIp] = it.result()
            promise.complete(nases)
        } else {
            val reply = JsonObject()
            appendStatus(reply, PcrfErrorCode.nasSecretNotFound, nasIp)
            logger.warn(reply.encodePrettily())
            metrics.commandError()
            message.fail(PcrfErrorCode.nasSecretNotFound.code, reply.encode())
            promise.fail("nas Value is null, or error with mysql")
        }
    }

    private fun coaTypeBras(promise: Promise<ConcurrentHashMap<String, NasValue>>) {
        val nases = ConcurrentHashMap<String, NasValue>()
        val futures = ArrayList<Future<*>>()

        // Reads the list most recently loaded into EmsTreeStorage by loadEsrList and keeps only
        // the entries whose isBras is true.
        for (esr in EmsTreeStorage.getInstance().getEsrsValues().filter { it.isBras() }) {
            val promiseNasValue: Promise<NasValue> = Promise.promise()
            futures.add(promiseNasValue.future())
            mysqlNasMap.getAsync(esr.ip).whenCompleteAsync(nasCallback(esr.ip, nases, promiseNasValue))
        }

        // Future.join waits for every lookup, and this handler completes the promise either way.
        // The map then holds every NAS that was found, and ESRs with no NAS entry are left out.
        // An empty ESR list gives an empty map, so the request still proceeds and reports zero of
        // zero.
        Future.join(futures)
            .onComplete { promise.complete(nases) }
    }

    private fun coaTypeEsr(promise: Promise<ConcurrentHashMap<String, NasValue>>) {
        val nases = ConcurrentHashMap<String, NasValue>()
        val futures = ArrayList<Future<*>>()

        // Unlike coaTypeBras, this applies no isBras filter and takes every loaded ESR.
        for (esr in EmsTreeStorage.getInstance().getEsrsValues()) {
            val promiseNasValue: Promise<NasValue> = Promise.promise()
            futures.add(promiseNasValue.future())
            mysqlNasMap.getAsync(esr.ip).whenCompleteAsync(nasCallback(esr.ip, nases, promiseNasValue))
        }

        // Completes once every lookup has finished, just as for the BRAS-only list. The map holds
        // only the lookups that finished with a NAS value.
        Future.join(futures)
            .onComplete { promise.complete(nases) }
    }

    /**
     * Resolves the request's VRF once, then starts one handler per device in the map and hands the
     * collected reply futures to processBrasCoaResponse. Each handler's result is written to
     * coalog on its own.
     */
    private fun insertsInCoaLog(message: Message<JsonObject>, nases: ConcurrentHashMap<String, NasValue>, coaCmd: CoaCmd) {
        logger.debug("size " + nases.size)
        val messageBody = message.body()

        // A request without vrf uses "1", the only name that getVrfValue can serve even when the
        // cache has no entry for it.
        val vrf = messageBody.getString(JsonMsgLabel.vrf.name, "1")

        getVrfValue(vrf).onComplete { r ->
            if (r.succeeded()) {
                // A null result means the cache has no such VRF and its name is not "1". That
                // request gets vrfNotFound, and no handler is created.
                r.result()?.let { vrfValue ->
                    val futuresList = ArrayList<Future<JsonObject>>()
                    for ((key, nas) in nases) {
                        // Counted once per device, so an ESR fan-out to 5 devices records 5
                        // accepted requests of this type.
                        metrics.typeAccepted(coaCmd)
                        // A null handler means initBrasHandler has already sent the failure reply.
                        // The return leaves the whole callback, so processBrasCoaResponse is not
                        // reached and no second reply follows.
                        val handler = initBrasHandler(message, coaCmd) ?: return@onComplete

                        val replyPromise = Promise.promise<JsonObject>()
                        futuresList.add(replyPromise.future())

                        var secret = nas.secret
                        var port: Int = remoteCoaPort
                        // A VRF-using NAS takes its secret and port from the VRF. For VRF "1" with
                        // no cache entry this is coaSecret on remoteCoaPort, so only the secret
                        // differs from the non-VRF case.
                        if (nas.isUseVrf) {
                            secret = vrfValue.secret
                            port = vrfValue.port
                        }

                        // replyPromise goes to the handler here. processBrasCoaResponse waits on
                        // it for this device's reply.
                        handler.setParams(replyPromise, messageBody, InetAddress.getByName(key), port, secret, coaTimeoutS, coaAttempts, nas)

                        // Each device gets its own copy of the request, so concurrent log writes
                        // never share one mutable JsonObject.
                        val reqCopy = getRequestCopy(message, key)

                        handleAndinsertInDB(reqCopy, handler)
                    }

                    processBrasCoaResponse(message, futuresList, coaCmd)
                } ?: run {
                    metrics.typeError(coaCmd)
                    logger.error("Can't find vrf $vrf")
                    replyRxOk(message, PcrfErrorCode.vrfNotFound, vrf)
                }
            } else {
                metrics.typeError(coaCmd)
                logger.error("Error while get vrf '$vrf' from storage")
                replyRxOk(message, PcrfErrorCode.errorWhileGetVrf, vrf)
            }
        }
    }

    /**
     * Four outcomes: a found value, a null success for an unknown VRF other than "1", a value
     * built from config for a missing "1", or a failure when the cache call itself errors.
     */
    private fun getVrfValue(vrf: String): Future<VrfValue> {
        val promise = Promise.promise<VrfValue>()
        vrfMap.getAsync(vrf).whenCompleteAsync({ response, t ->
            if (t == null) {
                if (response != null) {
                    promise.complete(response)
                } else {
                    if (vrf != "1") {
                        promise.complete()
                    } else {
                        promise.complete(VrfValue(coaSecret, remoteCoaPort))
                    }
                }
            } else {
                promise.fail("Error while get VRF from cache $t")
            }
        })

        return promise.future()
    }

    /**
     * Waits for every device's reply. PERSONAL has exactly one, which is forwarded as the reply.
     * Fan-out types get a summary whatever the individual results were.
     */
    private fun processBrasCoaResponse(message: Message<JsonObject>, futuresList: List<Future<JsonObject>>, coaCmd: CoaCmd) {
        val messageBody = message.body()

        GenericCompositeFuture.join(futuresList).onComplete { r ->
            val type = initCoaType(messageBody)
            if (type == CoaType.PERSONAL) {
                if (r.succeeded()) {
                    // PERSONAL always has a one-entry map, so index 0 is its only reply future.
                    message.reply(r.result().resultAt(0))
                } else {
                    val errMsg = r.cause().message
                    logger.error(errMsg)
                    // join fails when that single future fails, and the caller gets its message
                    // with failure code 1.
                    message.fail(1, errMsg)
                }
            } else {
                val allFuturesCount = futuresList.size
                // For example, 3 devices with 2 successful replies give coaProcessed with the
                // counts 2 and 3 plus the command name. An empty device list gives 0 and 0.
                val succeededFuturesCount = futuresList.count { it.succeeded() }

                val reply = appendStatus(JsonObject(), PcrfErrorCode.coaProcessed, succeededFuturesCount, allFuturesCount, coaCmd.name)
                message.reply(reply)
            }
        }
    }

     /**
      * Stamps the request with the local queue time and this node's id. nas_ip is added only when
      * absent, so fan-out requests record each device's IP while a request that already carries
      * nas_ip keeps it in every copy.
      */
     private fun getRequestCopy(message: Message<JsonObject>, key: String): JsonObject {
        val reqCopy = message.body().copy()
        val queuedDateString = LocalDateTime.now().toString()
         reqCopy.put(JsonMsgLabel.queued_date.name, queuedDateString)
         if (!reqCopy.containsKey(JsonMsgLabel.nas_ip.name)) {
             reqCopy.put(JsonMsgLabel.nas_ip.name, key)
         }
         reqCopy.put(JsonMsgLabel.node_id.name, nodeId)
        return reqCopy
    }

    /**
     * The log write happens in the handler's completion callback, so each row already holds the
     * device's result when it is stored.
     */
    private fun handleAndinsertInDB(coaJson: JsonObject, handler: BrasCoaHandler) {
        handler.handle { res -> handleAndinsertInDBResult(coaJson, res) }
    }

    /**
     * Creates a fresh handler for every device, because each one keeps its own target and reply
     * promise. Only DisconnectHandler also receives the event bus. A sub-command without a handler
     * counts as unsupported, gets a failure reply and yields null.
     */
    private fun initBrasHandler(message: Message<JsonObject>, subCommand: CoaCmd): BrasCoaHandler? {
        return when (subCommand) {
            CoaCmd.servicesReauth -> ServicesReauthHandler(this.vertx.delegate)
            CoaCmd.filtersReauth -> FiltersReauthHandler(this.vertx.delegate)
            CoaCmd.appsReauth -> AppsReauthHandler(this.vertx.delegate)
            CoaCmd.dataTunnelCreate -> DataTunnelCreateHandler(this.vertx.delegate)
            CoaCmd.dataTunnelUpLocation -> DataTunnelUpdateLocationHandler(this.vertx.delegate)
            CoaCmd.domainUpdate -> DomainUpdateHandler(this.vertx.delegate)
            CoaCmd.disconnect -> DisconnectHandler(this.vertx.eventBus(), this.vertx.delegate)
            CoaCmd.activateService -> ServiceActivateHandler(this.vertx.delegate)
            CoaCmd.deactivateService -> ServiceDeactivateHandler(this.vertx.delegate)
            CoaCmd.sessionQuery -> SessionQueryHandler(this.vertx.delegate)
            CoaCmd.accountLoggon -> AccountLoggonHandler(this.vertx.delegate)
            else -> {
                metrics.commandUnsupported()
                replyRxFail(PcrfErrorCode.unknownCoaCommand, message, null, logger, subCommand)
                null
            }
        }
    }

    /**
     * Load ESR list from MySQL
     */
    private fun loadEsrList() {
        // Fully asynchronous. A failure to get a connection is only logged, and EmsTreeStorage
        // keeps its previous contents.
        logger.debug("Load ESR list")
        emsMysqlClient.rxGetConnection()
            .subscribe(
                { conn -> queryEsrs(conn) },
                { t -> loadEsrListError(t) }
            )
    }

    /**
     * Loads the filtered ESRs, fetches each one's domain on the same connection and gathers them
     * into one list. Success replaces the stored list and an error keeps the old one. Both paths
     * close the connection.
     */
    private fun queryEsrs(conn: SQLConnection) {
        getEsrs(conn)
            .map { esr -> loadDomainObservable(conn, esr) }
            .flatMap { it }
            .collect({ArrayList<EsrObj>()}, {t1, t2 -> t1.add(t2)})
            .subscribe(
                { esrs -> result (conn, esrs) },
                { t -> queryEsrsError(conn, t) }
            )
    }

    /**
     * Regroups the property rows by the object id in column 0, so each group holds one object's
     * rows and builds one EsrObj. Objects without an IP or station, or failing noneOrMaster, are
     * dropped.
     */
    private fun getEsrs(conn: SQLConnection): Observable<EsrObj> {
        return conn.rxQuery(ESR_SQL_PROPS)
            .flatMapObservable { result -> Observable.fromIterable(result.results) }
            .groupBy { array -> array.getInteger(0) }
            .flatMapSingle { arrays -> arrays.collect({ ArrayList<JsonArray>()}, {t1, t2 -> t1.add(t2)}) }
            .map { list ->  EsrObj.fromSql(list)}
            .filter { it.hasIp() && it.hasStation() && it.noneOrMaster() }
    }

    /**
     * Turns the Vert.x future into an Rx Observable so queryEsrs can merge the domain lookups with
     * flatMap.
     */
    private fun loadDomainObservable(conn: SQLConnection, esr: EsrObj): Observable<EsrObj> {
        val loadDomainFuture = loadDomain(conn, esr)
        return SingleHelper.toSingle<EsrObj> { resultHandler -> loadDomainFuture.onComplete(resultHandler) }
            .toObservable()
    }

    /**
     * This promise always completes with the ESR. A failed or null domain lookup is logged and the
     * ESR is kept without a domain, so one bad entry does not abort the whole reload.
     */
    private fun loadDomain(conn: SQLConnection, esr: EsrObj): Future<EsrObj> {
        val promise: Promise<EsrObj> = Promise.promise()

        EmsTreeStorageToolsVersion2.getDomainReactiveX(esr.id, true, conn) { domRes ->
            if (domRes.succeeded() && domRes.result() != null) {
                logger.debug("ESR " + esr.ip + " has '" + domRes.result() + "' domain")
                esr.setDomain(domRes.result())
                promise.complete(esr)
            } else {
                logger.error("Error while get domain of ESR ID " + esr.id, domRes.cause())
                promise.complete(esr)
            }
        }

        return promise.future()
    }

    /**
     * Closes the connection, then swaps in the complete new list in a single replaceEsr call.
     */
    private fun result(conn: SQLConnection, esr: List<EsrObj>) {
        logger.debug("All futures completed, success='$esr'")
        SqlTools.closeRx(conn, logger)
        EmsTreeStorage.getInstance().replaceEsr(esr)
    }

    /**
     * Returns copy of inner ESR Tree structure to Buses
     * @param message JSON message with command
     */
    private fun getEsrList(message: Message<JsonObject>) {
        // amount is the size of the JSON array exported from the ESR storage, and data is that
        // array itself.
        val reply = JsonObject()
        appendStatus(reply, PcrfErrorCode.success)

        val result: JsonArray = EmsTreeStorage.getInstance().toJson()

        reply.put(JsonMsgLabel.amount.name, result.size())
        reply.put(JsonMsgLabel.data.name, result)

        message.reply(reply)
    }

    /**
     * Requires the "name" field. The reply holds the VRF's port and secret, or vrfNotFound, or
     * errorWhileGetVrf when the cache call fails.
     */
    private fun getVrf(message: Message<JsonObject>) {
        val request = message.body()
        this.logger.debug("Message: $request")
        request.getString(JsonMsgLabel.name.name)?.let { vrf ->
            vrfMap.getAsync(vrf).whenCompleteAsync({ vrfValue: VrfValue?, t: Throwable? ->
                if (t == null) {
                    vrfValue?.let {
                        val reply = JsonObject()
                        appendStatus(reply, PcrfErrorCode.success)
                        val vrfJson = JsonObject()
                        vrfJson.put(JsonMsgLabel.vrf.name, vrf)
                        vrfJson.put(JsonMsgLabel.port.name, vrfValue.port)
                        vrfJson.put(JsonMsgLabel.secret.name, vrfValue.secret)
                        reply.put(JsonMsgLabel.data.name, vrfJson)
                        message.reply(reply)
                    } ?: run {
                        logger.debug("VRF '$vrf' not found")
                        replyRxOk(message, PcrfErrorCode.vrfNotFound, vrf)
                    }
                } else {
                    logger.debug("Error while get VRF '$vrf' from storage" + t.message)
                    replyRxOk(message, PcrfErrorCode.errorWhileGetVrf, vrf)
                }
            })
        } ?: run {
            logger.debug("Mandatory param '${JsonMsgLabel.name.name}' not found in request")
            replyRxOk(message, PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.name.name)
        }
    }

    /**
     * Turns every entry of the VRF map into an object with vrf, port and secret, then replies with
     * all of them in one success message.
     */
    private fun getLruVrfList(message: Message<JsonObject>) {
        val request = message.body()
        this.logger.debug("Message: $request")
        Observable.fromIterable(vrfMap.entries)
            .map { vrf: Map.Entry<String, VrfValue> ->
                val data = JsonObject()
                data.put(JsonMsgLabel.vrf.name, vrf.key)
                data.put(JsonMsgLabel.port.name, vrf.value.port)
                data.put(JsonMsgLabel.secret.name, vrf.value.secret)
                return@map data
            }.collect({JsonArray()}, {t1, t2 -> t1.add(t2)})
            .subscribe(
                {
                    val reply = appendStatus(JsonObject(), PcrfErrorCode.success)
                    reply.put(JsonMsgLabel.data.name, it)
                    message.reply(reply)
                },
                { getLruVrfListError(message, it) }
            )
    }

    /**
     * complete_date must be an ISO local date-time text, because LocalDateTime.parse throws
     * otherwise and the log write then fails. The parameters are added in the same order as the
     * placeholders, with the row id last.
     */
    private fun storeResult(result: JsonObject, coalogId: Long, conn: SQLConnection): Single<UpdateResult> {
        logger.debug("Update objectId $coalogId, result $result")
        val completeDateString = result.getString(JsonMsgLabel.complete_date.name)
        val completeDate = LocalDateTime.parse(completeDateString).toString()

        val key = result.getString(JsonMsgLabel.key.name)
        val message = result.getString(JsonMsgLabel.message.name)
        val code = result.getInteger(JsonMsgLabel.code.name)

        val sqlUpdateParams = JsonArray()
        sqlUpdateParams
            .add(completeDate)
            .add(key)
            .add(message)
            .add(code)
            .add(coalogId)

        return conn.rxUpdateWithParams("UPDATE coalog SET complete_date=?, message_key=?, message=?, code=? WHERE id=?", sqlUpdateParams)
    }

    /**
     * Every non-null request field except command is offered as a filter, but fillQueryObjects
     * ignores names it does not know. For example, {nas_ip, limit} yields " WHERE nas_ip=?" with
     * one parameter, while {limit} alone yields an empty filter, since setEmptyValue drops the "
     * WHERE " prefix.
     */
    private fun processGetCoaLog(message: Message<JsonObject>) {
        val request = message.body()

        val notNullValues = request.map.filter { it.value != null && JsonMsgLabel.command.name != it.key }
        if (notNullValues.isEmpty()) {
            makeReplyWithDB(message)
        } else {
            val filtersJoiner = StringJoiner(" AND ", " WHERE ", "").setEmptyValue("")
            val params = JsonArray()
            for ((key) in notNullValues) {
                fillQueryObjects(request, key, filtersJoiner, params)
            }
            makeReplyWithDB(message, filtersJoiner.toString(), params)
        }
    }

    // Request values are bound as query parameters, only column names are written into the filter
    private fun fillQueryObjects(request: JsonObject, key: String, filtersJoiner: StringJoiner, params: JsonArray): StringJoiner {
        // queued_start and queued_date both set an inclusive lower bound, and queued_finish sets
        // an exclusive upper bound. The text must carry a zone offset to parse, and
        // toLocalDateTime keeps the local part without converting it.
        when (key) {
            CoaFilter.queued_start.name, JsonMsgLabel.queued_date.name -> {
                val localQueuedDate = ZonedDateTime.parse(request.getString(key)).toLocalDateTime()
                filtersJoiner.add(JsonMsgLabel.queued_date.name + " >= TIMESTAMP('" + localQueuedDate + "')")
            }
            CoaFilter.queued_finish.name -> {
                val localFinishDate = ZonedDateTime.parse(request.getString(key)).toLocalDateTime()
                filtersJoiner.add(JsonMsgLabel.queued_date.name + " < TIMESTAMP('" + localFinishDate + "')")
            }
            // _id is bound with its JSON type as given. The text columns below are bound as
            // strings, so a numeric value still matches a text column.
            JsonMsgLabel._id.name -> {
                filtersJoiner.add("id=?")
                params.add(request.getValue(key))
            }
            JsonMsgLabel.nas_ip.name,
            JsonMsgLabel.subCommand.name,
            JsonMsgLabel.node_id.name -> {
                filtersJoiner.add("$key=?")
                params.add(request.getValue(key).toString())
            }
        }
        return filtersJoiner
    }

    @Suppress("DEPRECATION")
    private fun makeReplyWithDB(message: Message<JsonObject>, filters: String = "", params: JsonArray = JsonArray()) {
        // Both values are written into the SELECT text as integers, and the reply echoes them.
        val limit = message.body().getInteger(JsonMsgLabel.limit.name, DbConst.DEF_LIMIT)
        val offset = message.body().getInteger(JsonMsgLabel.offset.name, DbConst.DEF_OFFSET)
        logger.debug("CoA log query with filters $filters, limit $limit and offset $offset")
        val reply = JsonObject()
        pcrfMysqlClient.rxGetConnection()
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .flatMapObservable { conn ->
                countRecords(filters, conn, params)
                    .flatMapObservable { total ->
                        reply.put(JsonMsgLabel.total.name, total)
                        selectCoaLogs(filters, conn, limit, offset, params)
                    }.doAfterTerminate { conn.close() }
            }.toList()
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe(
                { coalog ->
                    appendStatus(reply, PcrfErrorCode.success)
                    reply.put(JsonMsgLabel.limit.name, limit)
                    reply.put(JsonMsgLabel.offset.name, offset)
                    reply.put(JsonMsgLabel.amount.name, coalog.size)
                    reply.put(JsonMsgLabel.data.name, coalog)
                    message.reply(reply)
                },
                { t -> replyRxFail(PcrfErrorCode.mysqlStorageError, message, t, logger, "cyberix_pcrf.coalog",
                    t?.message ?: "UNKNOWN") }
            )
    }

    /**
     * COUNT returns a single row, and column 0 holds the number of matching rows.
     */
    private fun countRecords(filters: String, conn: SQLConnection, params: JsonArray): Single<Long> {
        val countQuery = "SELECT COUNT(id) FROM coalog $filters"
        return conn.rxQuerySingleWithParams(countQuery, params).flatMapSingle { res -> Single.just(res.getLong(0)) }
    }

    /**
     * Only the filter values are bound. Each row then has its args, service_list and avpair arrays
     * attached by further queries on the same connection.
     */
    @Suppress("ConvertToStringTemplate")
    private fun selectCoaLogs(filters: String, conn: SQLConnection, limit: Int, offset: Int, params: JsonArray): Observable<JsonObject> {
        val selectQuery = """
            SELECT id,command,subCommand,coa_type,nas_ip,session,vrf,node_id,code,message_key,message,ap_ip,filter_id,service_name,apps_id,queued_date,complete_date,callingstationid
            FROM coalog $filters
            LIMIT $limit OFFSET $offset
        """.trimIndent()

        return conn.rxQueryWithParams(selectQuery, params)
            .flatMapObservable { res -> selectCoaLogsRows(res) }
            .filter { !it.isEmpty }
            .flatMap { coalog -> selectCoaLogsAttributes(conn, coalog) }
    }

    /**
     * Column indexes must follow the SELECT list in selectCoaLogs. Optional columns that are null
     * are left out of the object instead of being stored as null, and dates are rewritten into
     * LocalDateTime text form.
     */
    private fun selectCoaLogsRows(res: ResultSet): Observable<JsonObject> {
        return if (res.results != null && res.results.isNotEmpty()) {
            val coalogs = res.results.map { array ->
                val coalogId = array.getLong(0)
                val command = array.getString(1)
                val subCommand = array.getString(2)
                val coaType = array.getString(3)
                val nasIp = array.getString(4)
                val session = array.getString(5)
                val vrf = array.getString(6)
                val nodeId = array.getString(7)
                val code = array.getInteger(8)
                val messageKey = array.getString(9)
                val message = array.getString(10)
                val apIP = array.getString(11)
                val filterId = array.getString(12)
                val serviceName = array.getString(13)
                val appsId = array.getString(14)
                val queuedDate = array.getString(15)
                val completeDate = array.getString(16)
                val callingStationId = array.getString(17)

                val obj = JsonObject()
                obj.put(JsonMsgLabel._id.name, coalogId)
                obj.put(JsonMsgLabel.command.name, command)
                obj.put(JsonMsgLabel.subCommand.name, subCommand)
                obj.put(JsonMsgLabel.coa_type.name, coaType)
                obj.put(JsonMsgLabel.nas_ip.name, nasIp)
                obj.put(JsonMsgLabel.session.name, session)
                obj.put(JsonMsgLabel.vrf.name, vrf)
                obj.put(JsonMsgLabel.node_id.name, nodeId)
                obj.put(JsonMsgLabel.code.name, code)
                obj.put(JsonMsgLabel.key.name, messageKey)
                obj.put(JsonMsgLabel.message.name, message)

                queuedDate?.let { obj.put(JsonMsgLabel.queued_date.name, LocalDateTime.parse(queuedDate).toString()) }
                completeDate?.let { obj.put(JsonMsgLabel.complete_date.name, LocalDateTime.parse(completeDate).toString()) }
                apIP?.let { obj.put(JsonMsgLabel.ap_ip.name, apIP) }
                filterId?.let { obj.put(JsonMsgLabel.filter_id.name, filterId) }
                serviceName?.let { obj.put(JsonMsgLabel.service_name.name, serviceName) }
                appsId?.let { obj.put(JsonMsgLabel.apps_id.name, appsId) }
                callingStationId?.let { obj.put(JsonMsgLabel.callingstationid.name, callingStationId) }

                return@map obj
            }
            return Observable.fromIterable(coalogs)
        } else {
            return Observable.fromIterable(emptyList())
        }
    }

    /**
     * Runs the three attribute queries one after another and writes each result into the same row
     * object, which is emitted once at the end.
     */
    private fun selectCoaLogsAttributes(conn: SQLConnection, coalog: JsonObject): Observable<JsonObject> {
        val coalogId = coalog.getLong(JsonMsgLabel._id.name)
        return getCoaLogAdditionalAttributes(coalogId, JsonMsgLabel.args, conn)
            .flatMapObservable { args ->
                coalog.put(JsonMsgLabel.args.name, args)
                return@flatMapObservable getCoaLogAdditionalAttributes(coalogId, JsonMsgLabel.service_list, conn)
                    .flatMapObservable { serviceListArray ->
                        coalog.put(JsonMsgLabel.service_list.name, serviceListArray)
                        return@flatMapObservable getCoaLogAdditionalAttributes(coalogId, JsonMsgLabel.avpair, conn)
                            .flatMapObservable { avPairsArray ->
                                coalog.put(JsonMsgLabel.avpair.name, avPairsArray)
                                return@flatMapObservable Observable.just(coalog)
                            }
                    }
            }
    }

    private fun getCoaLogAdditionalAttributes(
        coalogId: Long,
        attrMessageLabel: JsonMsgLabel,
        conn: SQLConnection
    ): Single<JsonArray> {
        // An unhandled label returns an empty array instead of an error, so the row is still sent
        // without those attributes.
        return when (attrMessageLabel) {
            JsonMsgLabel.avpair -> selectCoaLogAttrs(coalogId, conn, "SELECT avpair FROM coalog_avpairs WHERE coalog_id=?")
            JsonMsgLabel.args -> selectCoaLogAttrs(coalogId, conn, "SELECT arg FROM coalog_args WHERE coalog_id=? ORDER BY arg_number ASC")
            JsonMsgLabel.service_list -> selectCoaLogAttrs(coalogId, conn, "SELECT service FROM coalog_service_list WHERE coalog_id=?")
            else -> {
                logger.error("Unknown type of CoA log attributes: ${attrMessageLabel.name}")
                Single.just(JsonArray())
            }
        }
    }

    /**
     * Gathers column 0 of every result row into one array. When there are no rows the array is
     * empty, so each logged row always carries all three keys.
     */
    private fun selectCoaLogAttrs(coalogId: Long, conn: SQLConnection, query: String): Single<JsonArray> {
        val sqlParams = JsonArray().add(coalogId)
        return conn.rxQueryWithParams(query, sqlParams).flatMap { res ->
            if (res.results != null && res.results.isNotEmpty()) {
                val attrsArray = res.results.stream()
                    .map { result -> result.getString(0) }
                    .collect(JsonCollector())
                Single.just<JsonArray>(attrsArray)
            } else {
                Single.just<JsonArray>(JsonArray())
            }
        }
    }

    /**
     * Removes CoA log records older than the configured store period
     */
    private fun clearCoaLog() {
        // For example, with logStorePeriodM at 20160 this border lies 20160 minutes before now.
        val dateBorder = LocalDateTime.now().minusMinutes(logStorePeriodM.toLong()).toString()
        logger.debug("Run CoA log clean with border: $dateBorder")

        val sqlParams = JsonArray().add(dateBorder).add(dateBorder)

        // A row goes once either date is older than the border. A null complete_date never matches
        // in SQL, so an unfinished row is removed through queued_date alone.
        pcrfMysqlClient
            .rxUpdateWithParams("DELETE FROM coalog WHERE queued_date < ? OR complete_date < ?", sqlParams)
            .ignoreElement()
            .subscribe(
                { logger.debug("Expired coa logs removed") },
                { t -> clearCoaLogError(t) }
            )
    }

    /**
     * Process commands received on the local address
     */
    internal fun processLocal(message: Message<JsonObject>) {
        // Commands on the local address only read the shared storage and maps. Any other command
        // gets unexpectedCommand naming this address.
        val request = message.body()
        val commandStr = request.getString(JsonMsgLabel.command.name)

        when {
            commandStr == PcrfCommand.getEsrList.name -> this.getEsrList(message)
            commandStr == PcrfCommand.getVrf.name -> this.getVrf(message)
            commandStr == PcrfCommand.getLruVrfList.name -> this.getLruVrfList(message)
            else -> {
                val reply = JsonObject()
                appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "bras.coa.executor.verticle.local")
                logger.error(reply.encodePrettily())
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    // --------------------------------
    // Reactive X Callbacks
    // --------------------------------

    private fun sendBrasCoaResult(subCommand: String, message: Message<JsonObject>, it: AsyncResult<*>) {
        // Only success is handled here. A failed PERSONAL lookup has already been answered, and
        // ESR and BRAS lookups never fail.
        if (it.succeeded()) {
            try {
                // valueOf is case-sensitive. An unknown name throws IllegalArgumentException, and
                // the first catch turns it into unknownCoaCommand. Other exceptions raised while
                // setting up the send become coaRequestFailed.
                val coaCmd = CoaCmd.valueOf(subCommand)
                metrics.commandAccepted()
                insertsInCoaLog(message, it.result() as ConcurrentHashMap<String, NasValue>, coaCmd)
            } catch (ie: IllegalArgumentException) {
                val reply = JsonObject()
                appendStatus(reply, PcrfErrorCode.unknownCoaCommand, subCommand)
                logger.error(reply.encodePrettily(), ie)
                metrics.commandUnsupported()
                message.fail(PcrfErrorCode.unknownCoaCommand.code, reply.encode())
            } catch (e: Exception) {
                val reply = JsonObject()
                appendStatus(reply, PcrfErrorCode.coaRequestFailed, null, e.message)
                logger.error(reply.encodePrettily(), e)
                metrics.commandError()
                message.fail(PcrfErrorCode.coaRequestFailed.code, reply.encode())
            }
        }
    }

    /**
     * Logs the error only, because a reload has no caller waiting for a reply.
     */
    private fun loadEsrListError(it: Throwable?) {
        val json: JsonObject = toJsonObject(PcrfErrorCode.mysqlStorageError, "cyberix_ems", it?.message ?: "UNKNOWN")
        logger.error(json.encodePrettily(), it)
    }

    /**
     * Closes the connection here because the failure skips result, which would otherwise close it.
     */
    private fun queryEsrsError(conn: SQLConnection, it: Throwable?) {
        val json: JsonObject = toJsonObject(PcrfErrorCode.esrStorageReloadError,  it?.message ?: "UNKNOWN")
        logger.error(json.encodePrettily(), it)
        SqlTools.closeRx(conn, logger)
    }

    private fun getLruVrfListError(message: Message<JsonObject>, it: Throwable) {
        // Logs only the error's cause. The caller gets an errorWhileGetLruVrfList reply without
        // the details.
        logger.error(PcrfErrorCode.errorWhileGetLruVrfList.original, it.cause)
        replyRxOk(message, PcrfErrorCode.errorWhileGetLruVrfList)
    }

    private fun clearCoaLogError(it: Throwable?) {
        // Passes no message, so the failure is only reported through the logger, since no request
        // is waiting for a cleanup.
        replyFail(PcrfErrorCode.mysqlStorageError, null, it, logger, "cyberix_pcrf.coalog", it?.message ?: "UNKNOWN")
    }

    @Suppress("UNUSED_VARIABLE")
    private fun handleAndinsertInDBResult(coaJson: JsonObject, res: AsyncResult<JsonObject>) {
        // The device reply supplies the args and the final status, while coaJson, the request
        // copy, supplies the template, the AV pairs and the service list.
        val resultObject = res.result()

        // The write order matters. The template row must exist first, since its generated key
        // becomes coalogId for the child rows and the final update. The template, the child rows
        // and the update all use conn, which is closed once the chain terminates. Errors are only
        // logged, and the bus reply does not depend on this write.
        pcrfMysqlClient.rxGetConnection().toObservable()
            .flatMap { conn ->
                CoaLogStorageTools.insertCoalogTemplate(conn, coaJson).toObservable()
                    .observeOn(RxHelper.blockingScheduler(vertx))
                    .flatMap { updateResult ->
                        val coalogId = updateResult.keys.getLong(0)
                        return@flatMap CoaLogStorageTools.insertAvPairs(coaJson, coalogId, conn)
                            .observeOn(RxHelper.blockingScheduler(vertx))
                            .flatMap { up -> CoaLogStorageTools.insertCoalogServiceList(coaJson, coalogId, conn)
                                .observeOn(RxHelper.blockingScheduler(vertx))
                            }
                            .flatMap { up -> CoaLogStorageTools.insertCoalogArgs(resultObject, coalogId, conn)
                                .observeOn(RxHelper.blockingScheduler(vertx))
                            }
                            .flatMap { up -> storeResult(resultObject, coalogId, conn).toObservable()
                                .observeOn(RxHelper.blockingScheduler(vertx))
                            }
                    }
                    .doAfterTerminate { SqlTools.closeRx(conn, logger) }
            }
            .subscribeOn(RxHelper.blockingScheduler(vertx))
            .observeOn(RxHelper.blockingScheduler(vertx))
            .subscribe(
                { logger.debug("Success coalog update") },
                { t ->
                    logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_pcrf.coalog", t.message)) }
            )
    }

    /**
     * The metrics live in the companion object, so every instance of this verticle in the same
     * class loader updates one CoAMetrics.
     */
    companion object {

        @JvmStatic
        val metrics = CoAMetrics(PcrfMeterRegistries.get())
    }
}
