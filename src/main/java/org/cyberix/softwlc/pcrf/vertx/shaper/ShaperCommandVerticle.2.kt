package org.cyberix.softwlc.pcrf.vertx.shaper

import com.hazelcast.map.IMap
import io.reactivex.Observable
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.Json
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.ext.jdbc.JDBCClient
import io.vertx.reactivex.ext.sql.SQLConnection
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.PcrfConst
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.ems.SsidObj
import org.cyberix.softwlc.pcrf.common.ems.TreeObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidKey
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2
import java.util.ArrayList
import java.util.StringTokenizer
import java.util.TreeMap
import java.util.TreeSet
import java.util.function.BiConsumer

class ShaperCommandVerticle : RadiusVerticleVersion2(), IShaperCommon {

    override var shaperLogLevel: String? = null

    override var shaperSwitchName: String? = null

    /**
     * lateinit: must be assigned before any method here runs. Earlier access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logger: Logger

    private var SEND_COA_INTERVAL: Int = 0

    private lateinit var sqlEms: JDBCClient

    private lateinit var mysqlSsidMap: IMap<SsidKey, SsidValue>

    private fun evictShaperAndPublish(apDomain: String): Future<Any> {
        val promise = Promise.promise<Any>()
        evictShaper(apDomain)
            .onComplete {
                if (it.succeeded()) {
                    val evicts = it.result()
                    logger.debug("AP '${apDomain}' shaper evicted (${evicts} items)")
                }
                logger.debug("Publish shaper_updated ${apDomain}")
                vertx.eventBus().publish(JsonMsgLabel.shaper_updated.name, apDomain)
                promise.complete(apDomain)
            }
        return promise.future()
    }

    /**
     * TreeSet without a comparator sorts and drops duplicates. Elements must be Comparable, or
     * insertion throws ClassCastException.
     */
    private fun <T> Iterable<T>.toTreeSet(): TreeSet<T> =
        toCollection(TreeSet())

    private fun processShaperInserted(apDomain: String) {
        val weps = TreeMap<String, String>()
        sqlEms.rxGetConnection()
            .subscribe(
                { conn ->
                    processShaperInsertByAp(conn, apDomain)
                        .onComplete {
                            // Eviction and publication run after the insert processing completes,
                            // whether it succeeded or failed. They also run when no connection
                            // could be obtained.
                            evictShaperAndPublish(apDomain)
                        }

                },
                {
                    logger.error("", it)
                    evictShaperAndPublish(apDomain)
                }
            )
    }

    private fun searchWepDivices(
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
                // Overwrites per row: with several matching devices only the last row's domain is
                // kept for parentDomain.
                weps[parentDomain] = "$wepDomain"
            }
    }

    private fun searchWepDivices(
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
                // Assigns under the same key for every matching row, so only the last matching row
                // survives. In the callers, searchClientEsr runs after this and may replace the
                // entry again.
                tree[shapingDomain] = TreeObj(
                    domain = treeObjDomain,
                    type = it.getInteger(IdxSql.obj_type_id),
                    schema = it.getString(IdxSql.par_attr_schema_id),
                    objId = "$wepId"
                )
            }
    }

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
                // Only the row whose domain equals treeObjDomain exactly is taken. Rows for
                // sub-domains are ignored.
                if (it.getString(IdxSql.domain) == treeObjDomain) {
                    tree[shapingDomain] = TreeObj(
                        domain = it.getString(IdxSql.domain),
                        ip = it.getString(IdxSql.value)
                    )
                }
            }
    }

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
            searchWepDivices(set, weps, parentDomain)

            searchClientEsr(set, weps, parentDomain)

            set.results.stream()
                .filter {
                    ((it.getString(IdxSql.par_attr_schema_id)
                            == "client_esr") && Fun.determineSchemaId(it.getString(IdxSql.domain))
                            .reduce(0) { a, b -> a or b } != 0)

                }
                .forEach {
                    val future = Promise.promise<Void>()
                    futures.add(future.future())

                    val apDomain = it.getString(IdxSql.domain)
                    val domainArray = apDomain.split("/").toMutableList()
                    // Turns the last path element into "/<part after ':'>". For "r/b/x:42",
                    // domainArray becomes ["r","b","/42"]. substringAfter returns the whole
                    // element when there is no ':', so "r/b/c" gives "/c".
                    val parent = domainArray.removeAt(domainArray.size - 1)
                    val parentId = "/${parent.substringAfter(":")}"
                    domainArray.add(parentId)
                    val schemaIdEsrIp = ObjSchema.eval(domainArray).reduce(0) { a, b -> a or b }
                    logger.debug("A0 parentId=$parentId")
                    logger.debug("A1 Schema-id: esr-ip=$schemaIdEsrIp")

                    val esr = it.getString(IdxSql.value)
                    logger.debug("A2 esrHex=$esr, domainArray=${domainArray.joinToString(separator = "/")}")
                    val staff = Fun.calculateIP(conn, apDomain, schemaIdEsrIp, domainArray, 1)
                    logger.debug("Parent domain ${apDomain}: ${weps[parentDomain]}")
                    if (staff.first != "0.0.0.0") {
                        val esrnip = staff.first
                        logger.debug(">>> esrnip=${esrnip}")
                    }

                    future.complete()
                }
        } else {
            logger.debug("No objects found")
        }

        // Every per-row promise is completed synchronously above, and an empty list completes at
        // once. So parentPromise is always completed and never failed.
        Future.all(futures)
            .onComplete {
                parentPromise.complete()
            }
    }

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
            searchWepDivices(set, tree, shapingDomain, treeObjDomain)
            searchClientEsr(set, tree, shapingDomain, treeObjDomain)
            set.results.stream()
                .filter {
                    ((it.getString(IdxSql.par_attr_schema_id)
                            == "client_esr") && Fun.determineSchemaId(it.getString(IdxSql.domain))
                            .reduce(0) { a, b -> a or b } != 0)

                }
                .forEach {
                    val future = Promise.promise<Void>()
                    futures.add(future.future())

                    val apDomain = it.getString(IdxSql.domain)

                    val domainArray = apDomain.split("/")
                    val staff = Fun.calculateIP(conn, apDomain, SchemaId.device_esr, domainArray, 1)

                    val esrnip = staff.first
                    logger.debug(">>> esrnip=$esrnip")

                    val esrObj = EsrObj(
                        nodeId = staff.second.toInt(),
                        ip = esrnip,
                        radius = null
                    )

                    // Replaces whatever searchWepDivices/searchClientEsr stored for shapingDomain,
                    // because it runs after them. The last client_esr row wins.
                    tree[shapingDomain] = TreeObj(esr = esrObj)

                    future.complete()
                }
        } else {
            logger.debug("No objects found")
        }

        Future.all(futures)
            .onComplete {
                parentPromise.complete(tree)
            }
    }

    private fun cleanSubnetsForAp(nodeId: Int): Promise<String> {

        val promise = Promise.promise<String>()
        val command = JsonObject()
        command.put(JsonMsgLabel.command.name, PcrfCommand.cleanSubnetsForAp.name)
        command.put(JsonMsgLabel.ap_id.name, nodeId)

        vertx.eventBus().request<Any>("subnets.verticle", command) {
            if (it.succeeded()) {
                // Completes with the reply body as text, or with null when the body is null. On
                // failure the original cause is replaced by a fixed message.
                promise.complete(it.result().body()?.toString())
            } else {
                promise.fail("Subnets for AP cleaning was processed wrong")
            }
        }

        return promise
    }

    private fun processDomainsForTunnelUpdateLocation(list: Collection<String>) {
        sqlEms.rxGetConnection()
            .subscribe(
                { conn ->
                    val futures = ArrayList<Future<TreeMap<String, TreeObj>>>()

                    Observable.fromIterable(list)
                        .doOnSubscribe {
                            logger.debug("Run processDomainsForTunnelUpdateLocation for ${list}")
                        }
                        .subscribe(
                            { next ->
                                val futureSubscriber = Promise.promise<TreeMap<String, TreeObj>>()
                                futures.add(futureSubscriber.future())

                                if (next.isEmpty()) {
                                    logger.debug("Emty domain -> return")
                                    // An empty domain fails its future, which makes the Future.all
                                    // in coordinateFutures fail early.
                                    futureSubscriber.fail("Incorrect domain name")
                                } else {
                                    logger.debug("processDomain: " + next)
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
                    // If no connection is obtained, only the error is logged and no CoA is sent.
                    logger.error("", it)

                }
            )
    }

    private fun coordinateFutures(
        list: Collection<String>,
        conn: SQLConnection,
        futures: ArrayList<Future<TreeMap<String, TreeObj>>>
        ) {
        Future.all(futures)
            .onComplete {
                logger.debug("Complete ${list}")
                // Future.all fails as soon as one input fails, for example an empty domain.
                // Futures not yet finished then have a null result, and mapNotNull drops them.
                val treeOfTrees = futures.mapNotNull { t -> t.result() }
                treeOfTrees.stream()
                    .filter { t -> t.size > 0 }
                    .forEach {
                        logger.debug("treeOfTrees:${it}")
                        // Each per-domain tree is only ever written under the key shapingDomain,
                        // so it holds at most one entry and lastKey() is that entry. Empty trees
                        // were filtered out above, so lastKey() cannot throw here.
                        val idx = (it as TreeMap<String, TreeObj>).lastKey()
                        val any = CoaCmd.AVPAIR_LIST_MAP[CoaCmd.dataTunnelUpLocation]!!
                        // This local list shadows the list parameter of coordinateFutures.
                        val list = ArrayList<String>()
                        // Needs both esr.ip and ip on the same entry. Any null among them makes
                        // `!!` throw inside onComplete, and then conn.close() below is not
                        // reached.
                        list.addAll(it[idx]!!.esr!!.ip!!.split(".").toTypedArray())
                        list.addAll(it[idx]!!.ip!!.split(".").toTypedArray())
                        val avpair = any.map { a -> "$a=${list[any.indexOf(a)]}" }
                        logger.debug(">> $avpair")
                        sendCoaDataTunnelLocationUpdate(it[idx]!!.esr!!, it[idx]!!, JsonArray(avpair))
                    }
                conn.close()
            }
    }

    /**
     * True unless the code is one of the three listed statuses.
     */
    private fun isValidResponseStatus(code: Int) =
        (code != PcrfErrorCode.dataTunnelBackupStatus.code) and
                (code != PcrfErrorCode.domainRadiusNotConfigured.code) and
                (code != PcrfErrorCode.dataTunnelRadiusNotConfigured.code)

    private fun processShaperDomainAps(
        treeWeps: Map<String, TreeObj>,
        shapingDomain: String,
        ssidArray: List<SsidObj>?,
        conn: SQLConnection
    ): Observable<DomainPack> {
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
        // Emits exactly one DomainPack for shapingDomain, wrapping one pack per WEP/splash AP
        // found below it. The shaping domain's own object is excluded.
        return Observable.fromIterable(objs)
            .map {
                logger.debug("process doamin ${it.domain}")
                val ccsid = it.objId!!.ccsIdByString
                val nodeId = ccsid.nodeIdAsInt
                val srv_vlan_list = ObxSql.selRadiusSsidNetworkProfile(nodeId.toString())

                logger.info("ssidArray=${ssidArray}")
                logger.info("""|${it.domain}
                    |-----------------------------------------------------------------------------------------------------------------------
                    |"$srv_vlan_list"""".trimMargin()
                )

                conn.rxQuery(srv_vlan_list)
                    .map { set ->
                        val edh = ServiceProp(set, nodeId.toString())
                        DomainPack(ssidArray, edh, set)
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
                            // SSID entries without a non-empty ssid_domain are skipped and produce
                            // no lookup.
                            val ssidDomain = ssidListObj.getJsonObject(it).getString(JsonMsgLabel.ssid_domain.name)
                            ssidDomain != null && ssidDomain.isNotEmpty()
                        }
                        .forEach {
                            val keyPromise = Promise.promise<List<SsidObj>>()
                            futures.add(keyPromise.future())

                            val ssidName = it
                            val ssidDomain = ssidListObj.getJsonObject(it).getString(JsonMsgLabel.ssid_domain.name)
                            // ap_domain is read from the ssid_shaper_list object itself, not from
                            // the per-SSID entry, and may be null.
                            val apDomain = ssidListObj.getString(JsonMsgLabel.ap_domain.name)
                            val key = SsidKey(ssidName, ssidDomain, apDomain)

                            mysqlSsidMap
                                .getAsync(key)
                                .whenCompleteAsync(asyncGetSsid(keyPromise, ssidName, ssidDomain, apDomain))
                        }
                    logger.debug("Awaiting for ${futures.size} futures finished")
                    val resFuture: CompositeFuture = Future.all(futures)
                    resFuture.onComplete {
                        if (it.succeeded()) {
                            // Each per-SSID future yields a list of SsidObj, one per VLAN.
                            // Flattening merges them into one list.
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
        // Always completed, never failed: missing, empty or unreadable input gives an empty list.
        return promise
    }

    private fun asyncGetSsid(
        promise: Promise<List<SsidObj>>,
        ssidName: String,
        ssidDomain: String,
        apDomain: String?
        ) = object : BiConsumer<SsidValue?, Throwable?> {
        // Completes the promise in every branch and never fails it. One bad SSID contributes an
        // empty list instead of failing the whole set.
        override fun accept(ssid: SsidValue?, t: Throwable?) {
            if (t == null) {
                logger.debug("SSID value for ${SsidKey(ssidName, ssidDomain, apDomain)} = ${ssid}")
                if (ssid != null) {
                    val vlans: String? = ssid.vlans
                    val portal = ssid.portalName
                    val vrf = ssid.vrf ?: "1"

                    // Parsing relies on VLAN_REG having accepted the string. Any token that is not
                    // an int would make parseInt throw NumberFormatException.
                    if (vlans != null && PcrfConst.VLAN_REG.matcher(vlans).matches()) {
                        val array = ArrayList<SsidObj>()
                        val tokenizer = StringTokenizer(vlans, ",")
                        while (tokenizer.hasMoreElements()) {
                            val vlan = Integer.parseInt(tokenizer.nextToken())
                            // "10,20,30" yields three SsidObj with VLANs 10, 20 and 30 that share
                            // the same portal and vrf. vrf falls back to "1" when unset.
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
                                        // One message is published per ESR row (object type 1 with
                                        // an esr-ip attribute). Every subscriber of the address
                                        // receives it.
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
                                // The connection is closed on both the success and the error path
                                // of the query.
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

    private fun buildCoaDomainUpdateCmd(ip: String, array: JsonArray): JsonObject {
        logger.debug("Attr list: " + array.list)
        val obj = JsonObject()
            .put(JsonMsgLabel.command.name, PcrfCommand.sendBrasCoa.name)
            .put(JsonMsgLabel.subCommand.name, CoaCmd.domainUpdate.name)
            .put(JsonMsgLabel.coa_type.name, CoaType.PERSONAL.name)
            .put(JsonMsgLabel.avpair.name, array)
            .put(JsonMsgLabel.nas_ip.name, ip)

        return obj
    }

    private fun sendCoaDomainUpdate(apDomain: String, esr: EsrObj): Promise<JsonObject> {
        val promise = Promise.promise<JsonObject>()

        logger.debug("Shapers can be changed at $apDomain, $esr")
        // Only loads the shaper for apDomain and completes with it. esr is used for logging only.
        val future = loadShaper(apDomain)
        // Bridges the Vert.x future into an RxJava Single. A load failure fails the returned
        // promise.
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
}
