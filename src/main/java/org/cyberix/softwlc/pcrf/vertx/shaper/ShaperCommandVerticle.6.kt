package org.cyberix.softwlc.pcrf.vertx.shaper

import io.reactivex.Observable
import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.ext.sql.SQLConnection
import java.util.Objects
import java.util.TreeMap
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.cisco.CiscoAvPairPrefix
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.ems.SsidObj
import org.cyberix.softwlc.pcrf.common.ems.TreeObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.EmsTreeStorageToolsVersion2
import org.cyberix.softwlc.pcrf.common.utils.SqlTools
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2

class ShaperCommandVerticle : RadiusVerticleVersion2(), IShaperCommon {
    private lateinit var logger: Logger

    companion object

    private fun coordinateFuturesAll(
        futures: ArrayList<Future<TreeMap<Int, TreeObj>>>,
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

        // Domains are processed concurrently through merge, so ESR packs from different shaping
        // domains can arrive interleaved and in any order.
        Observable.merge(list
            .map { shapingDomain ->
                logger.debug("Update gre-location for tunnels at shaper '$shapingDomain'")

                val loadShaperPromise = loadShaper(shapingDomain)
                SingleHelper.toSingle<JsonObject> { loadShaperPromise.onComplete(it) }
                    .flatMapObservable {
                        updateShaperTunnels(treeWeps, shapingDomain, conn, it)
                    }
            })
            .flatMap {
                // update domain at AP
                updateDomainAps(conn, it)
            }
            .flatMap {
                logger.debug("Process ESR pack ${it}")
                val esr = it.esr
                val domainPack = it.domainPack

                if (esr.isShaperUpdatable) {
                    logger.debug("Send CoA ${CoaCmd.domainUpdate.cmd} to ${esr}")

                    sendCoaDomainUpdate(domainPack.shapingDomain, esr)
                        .future()
                        .onComplete({
                            logger.debug("Success CoA ${CoaCmd.domainUpdate.cmd} to ${esr}, continue if bras (${esr.isBras})")

                            // A response without a code field is treated as success.
                            val responseStatusCode = it.getInteger(
                                JsonMsgLabel.code.name,
                                PcrfErrorCode.success.code
                            )

                            // The per-AP location CoAs are sent only when the ESR accepts location
                            // updates and the domain-update CoA returned a valid status.
                            if (esr.isLocationUpdatable) {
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
                // Emits 1 per ESR pack whether or not the CoA was sent or succeeded, because the
                // CoA result is handled asynchronously. The final total therefore counts packs,
                // not successful CoAs.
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
                        // Gives "vlan:<id>;<gre-location>". The same string is built for every
                        // BRAS of the SSID.
                        vlanGre.append("vlan:${CiscoAvPairPrefix.id.getMsg(s.vlan)}")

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
                                val brases = esrs.filter { esr -> esr.isBras }
                                logger.debug("BRAS found for ${obj.treeObjDomain}: ${brases}")

                                // An SSID whose domain has no BRAS emits nothing here, so its
                                // avpair does not appear in the AP pack.
                                Observable.merge(brases
                                    .map { bras ->
                                        // create gre-location at bras
                                        val autoCreateGreLocationPromise = autoCreateGreLocation(
                                            s.ssid, s.domain,
                                            greLocation, obj.treeObjDomain,
                                            s.portal, s.vrf,
                                            bras
                                        )
                                        SingleHelper.toSingle<String> { autoCreateGreLocationPromise.onComplete(it) }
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
                // Unwraps the single collected set, so each tree yields exactly one ApPack.
                it.toObservable()
            }
            .map {
                // and create pack for AP
                ApPack(
                    obj, it as HashSet<String>
                )
            }
    }

}
