package org.cyberix.softwlc.pcrf.vertx.shaper

import io.reactivex.Observable
import io.vertx.core.CompositeFuture
import io.vertx.core.Handler
import io.vertx.core.Promise
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.ext.sql.SQLConnection
import java.util.ArrayList
import java.util.HashSet
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.pcrf.common.PcrfCommand.sendBrasCoa
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd.dataTunnelCreate
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd.domainUpdate
import org.cyberix.softwlc.pcrf.common.cisco.CoaType
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.ems.IpPack
import org.cyberix.softwlc.pcrf.common.ems.TunnelPack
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
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2

class ShaperCommandVerticle : RadiusVerticleVersion2(), IShaperCommon {

    /**
     * This must be assigned before any method logs. Reading it unassigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var logger: Logger

    private fun processShaperDomainApsPack(
        shapingDomain: String,
        domainAps: ArrayList<*>
    ): Observable<DomainPack> {
        // domainAps must hold only Strings. The cast is unchecked, so a wrong element type fails
        // only later, when an element is read as a String.
        return Observable.just(DomainPack(shapingDomain, domainAps as List<String>))
    }

    private fun collectVlanResults(verticle: ShaperCommandVerticle, promise: Promise<Any?>, event: io.vertx.core.AsyncResult<CompositeFuture>) {
        var vlanList = ArrayList<Any?>()
        for (i in 0 until event.result().size()) {
            // Failed futures and null results are skipped, and the promise always completes and
            // never fails. For example, results [1, 2], a failure and [5] give [1, 2, 5].
            if (event.result().succeeded(i) && event.result().resultAt<List<Int>>(i) != null) {
                val array = event.result().resultAt<List<Int>>(i)
                logger.debug("Future $i array $array")
                vlanList.addAll(array)
            }
        }
        logger.debug("Return array. $vlanList")
        promise.complete(vlanList)
    }

    private fun loadEsrsForEmptyUpdate(domain: String, verticle: ShaperCommandVerticle, conn: SQLConnection) {
        val esrStorePromise = Promise.promise<List<EsrObj>>()

        EmsTreeStorageToolsVersion2.rxGetEsrForDomain(domain, HashSet(), conn, esrStorePromise)

        // The connection is closed on both branches. It is not used again once the ESR list has
        // loaded.
        esrStorePromise.future().onComplete({ esrList ->
            conn.close()
            logger.debug("ESR found for $domain: $esrList")
            if (esrList != null && esrList.isNotEmpty()) {
                val listOfEsrsToUpdate = esrList.filter { it.isShaperUpdatable() }

                // With every rate at 0, each ESR is sent a zero shaper for the domain.
                val emptyShaperObj = JsonObject()
                    .put(ap_domain.name, domain)
                    .put(average_up.name, 0)
                    .put(average_down.name, 0)
                    .put(peak_up.name, 0)
                    .put(peak_down.name, 0)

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
                                // Each ESR gets its own copy so that setting nas_ip does not
                                // overwrite the value already handed to an earlier request.
                                val tempCoaDomainCommand = coaDomainUpdateCommand.copy()
                                tempCoaDomainCommand.put(nas_ip.name, esr.ip)
                                logger.debug("Send command to bras.coa.executor.verticle: $tempCoaDomainCommand")
                                // Replies are only logged. No result or failure reaches the
                                // caller.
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
                // On this path the error is logged only after the close has completed.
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

    private fun handleShaperResult(verticle: ShaperCommandVerticle, apDomain: String, promise: Promise<Any?>, esr: EsrObj, shaperRes: JsonObject?) {
        // A null or empty shaper completes the promise with no value instead of failing it.
        if (shaperRes != null && !shaperRes.isEmpty) {
            val fillAtrsAsync = verticle.fillAttributes(shaperRes, -1)
            SingleHelper.toSingle<io.vertx.core.json.JsonArray> { fillAtrsAsync.onComplete(it) }.subscribe(
                { attrArray ->
                    if (attrArray != null) {
                        val coaCmd = verticle.buildCoaDomainUpdateCmd(esr.ip, attrArray)
                        logger.debug("Send command to bras.coa.executor.verticle: $coaCmd")

                        // The promise completes with the reply body. A failed request fails the
                        // promise instead.
                        verticle.vertx.eventBus().rxRequest<Any?>("bras.coa.executor.verticle", coaCmd, coaDeliveryOptions).subscribe({
                            promise.complete(it.body())
                        },
                            {
                                logger.error("Error while CoA " + CoaCmd.domainUpdate.cmd, it)
                                promise.fail(it)
                            })
                    } else {
                        logger.error("Empty result while load message attributes. No CoA shaper update will be sended.")
                        // An empty attribute result completes the promise rather than failing it.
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

    private fun logTunnelLocationResult(verticle: ShaperCommandVerticle, r: io.vertx.core.AsyncResult<*>) {
        when {
            r.succeeded() -> logger.debug(r.result())
            else -> logger.error(r.cause())
        }
    }

    private fun lookupEsrsForTunnel(conn: SQLConnection, verticle: ShaperCommandVerticle, pack: IpPack): Observable<*> {
        val esrStorePromise = Promise.promise<List<EsrObj>>()

        EmsTreeStorageToolsVersion2.rxGetEsrForDomain(pack.domain, HashSet(), conn, esrStorePromise)

        val esrStoreFuture = esrStorePromise.future()
        // This bridges the Vert.x future into Rx, so a failed ESR lookup becomes an error on the
        // returned Observable.
        return SingleHelper.toSingle<List<EsrObj>> { esrStoreFuture.onComplete(it) }.flatMapObservable {
            logger.debug("Esr found for AP ${pack.ip} at ${pack.domain}: $it")
            Observable.just(TunnelPack(pack.ip, it))
        }
    }

    private fun sendTunnelCreateCommands(verticle: ShaperCommandVerticle, tunnelPack: TunnelPack): Observable<*> {

        // Only ESRs that pass isDataTunnelCreatable are sent a tunnel-create command.
        val listOfEsrToCoa = tunnelPack.esrs.filter { it.isDataTunnelCreatable() }

        for (esr in listOfEsrToCoa) {
            val coaTunnelCreateCommand = JsonObject()
                .put(command.name, sendBrasCoa.name)
                .put(subCommand.name, dataTunnelCreate.name)
                .put(coa_type.name, CoaType.PERSONAL.name)
                .put(ap_ip.name, tunnelPack.ip)
                .put(nas_ip.name, esr.ip)

            logger.debug("Create command to ESR ${esr.ip}: $coaTunnelCreateCommand")

            // Replies are only logged, and the loop does not wait for them.
            verticle.vertx.eventBus().request<JsonObject>("bras.coa.executor.verticle", coaTunnelCreateCommand, Handler {
                when {
                    it.succeeded() -> logger.debug(it.result())
                    else -> logger.error(it.cause())
                }
            })
        }
        // This counts requests dispatched, not confirmed. For example, 3 ESRs with 2 creatable
        // emit 2, even if both replies fail.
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

    companion object

    /**
     * This must be assigned before handleShaperResult sends a CoA request, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var coaDeliveryOptions: DeliveryOptions
}
