package org.cyberix.softwlc.pcrf.vertx.shaper

import io.reactivex.Observable
import io.vertx.core.AsyncResult
import io.vertx.core.CompositeFuture
import io.vertx.core.Future
import io.vertx.core.Promise
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.ResultSet
import io.vertx.reactivex.SingleHelper
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.jdbc.JDBCClient
import java.util.ArrayList
import java.util.TreeSet
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.PcrfCommand
import org.cyberix.softwlc.pcrf.common.ems.IpPack
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2

class ShaperCommandVerticle : RadiusVerticleVersion2(), IShaperCommon {

	private lateinit var logger: Logger
	private lateinit var sqlEms: JDBCClient
	private lateinit var senderId: String

// region packs, related domains send

    /** Sends a data-tunnel create command for the given WEP packs.
     * @param wepPacks List of WEP packs
     */
    private fun sendCoaDataTunnelCreate(wepPacks: List<IpPack>) {
        logger.debug("Send data-tunnel create to: $wepPacks")
        // An empty list returns before a database connection is requested.
        if (wepPacks.isEmpty())
            return
        // The connection is handed to the success callback; nothing in this method closes it.
        sqlEms.rxGetConnection()
                .subscribe(
                        {sendCoaDataTunnelCreateOnConnection(wepPacks, it)},
                        {sendCoaDataTunnelCreateOnError(it)}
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
        val promise = Promise.promise<Unit>()
        JsonObject().apply {
            put(JsonMsgLabel.command.name, PcrfCommand.shaperEvict.name)
            put(JsonMsgLabel.ap_domain.name, apDomain)
            // The sender id lets each receiver, this instance included, recognise its own
            // publication and skip it.
            put(JsonMsgLabel.sender.name, senderId)
        }.also {
            // Publish reaches every consumer of this address, including this instance, and no
            // reply is awaited.
            vertx.eventBus().publish("shaper.verticle.json", it)
        }
        // Completed right after publishing, so it only marks that the publish call returned, not
        // that any remote eviction finished.
        promise.complete()
        return promise
    }

    private fun shaperEvictPublish(message: Message<JsonObject>) {
        // Every path below replies success, so a publisher never sees a failure from this handler.
        message.body().let { request ->
            request.getString(JsonMsgLabel.sender.name).let { sender ->
                // the evict was published by this instance itself
                if (senderId == sender) {
                    logger.debug("Shaper avicted locally, skip message")
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                    return
                }
            }
            request.getString(JsonMsgLabel.ap_domain.name).let { apDomain ->
                if (apDomain == null) {
                    // A missing ap_domain is not an error here: the message is acknowledged and
                    // nothing is evicted.
                    logger.debug("Parameter ap_domain not found, skip message")
                    PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                } else {
                    // The reply is sent after eviction completes, whatever its outcome.
                    evictShaper(apDomain).onComplete { shaperEvict ->
                        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
                        logger.debug("Shaper $apDomain evicted with children, success: ${shaperEvict.succeeded()}")
                    }
                }
            }
        }
    }

    private fun processMessageLocal(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: $request")
        // A missing command gives null and falls to the unexpected-command branch.
        val commandStr = request.getString(JsonMsgLabel.command.name)
        when (commandStr) {
            PcrfCommand.shaperGet.name -> shaperGet(message)
            PcrfCommand.shaperEvictLocal.name -> shaperEvictLocal(message)
            else -> {
                // Unknown commands fail the message with the unexpectedCommand code. The encoded
                // status is the failure text.
                val reply = JsonObject()
                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.unexpectedCommand, commandStr, "shaper.verticle.json")
                logger.error(reply.encodePrettily())
                message.fail(PcrfErrorCode.unexpectedCommand.code, reply.encode())
            }
        }
    }

    private fun shaperGet(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: $request")
        val name = request.getString(JsonMsgLabel.name.name)
        if (name == null) {
            // A missing name is answered with a normal reply carrying the error status, not with
            // message.fail.
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.name.name)
            message.reply(reply)
        } else {
            val future = loadShaper(name)
            SingleHelper.toSingle<JsonObject> { future.onComplete(it) }
                    .map{ shaperGetMap(name, it) }
                    .subscribe(
                            { shaperGetOnReply(message, it) },
                            { shaperGetOnError(name, message, it) }
                    )
        }
    }

    private fun shaperEvictLocal(message: Message<JsonObject>) {
        val request = message.body()
        logger.debug("Message: $request")
        val name = request.getString(JsonMsgLabel.name.name)
        if (name == null) {
            val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.mandatoryParamNotFound, JsonMsgLabel.name.name)
            message.reply(reply)
        } else {
            // Peers are told first, then this instance evicts directly. Its own copy of the
            // published message is then ignored because of the sender check.
            publishShaperEvict(name)
            evictShaper(name).onComplete {
                // Success is replied whether or not the eviction succeeded.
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

    private fun onStarted(startPromise: Promise<Void>, result: AsyncResult<*>) {
        if (result.succeeded()) {
            // implementationVersion is null when the jar manifest does not set it, and the log
            // then shows "null".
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
        // The caller is answered before the follow-up work, so related-shaper updates never delay
        // or change the reply.
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        // apDomain must be non-null unless subCmd is shaperEvict, because the else branch
        // dereferences it with !!.
        if (PcrfCommand.shaperEvict.name == subCmd) {
            // skip update if self shaper evict
        } else
            updateRelatedShapers(listOf(apDomain!!))
    }

    private fun onShaperInsertedEvicted(apDomain: String?, message: Message<JsonObject>, subCmd: String?, shaperEvict: AsyncResult<Long>) {
        logger.debug("Shaper $apDomain evicted with children, success: ${shaperEvict.succeeded()}")
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        if (PcrfCommand.shaperEvict.name == subCmd) {
            // skip update if self shaper evict
        } else
            processShaperInserted(apDomain!!)
    }

    private fun onShaperDeletedEvicted(apDomain: String?, message: Message<JsonObject>, subCmd: String?, shaperEvict: AsyncResult<Long>) {
        logger.debug("Shaper $apDomain evicted with children, success: ${shaperEvict.succeeded()}")
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        if (PcrfCommand.shaperEvict.name == subCmd) {
            // skip update if self shaper evict
        } else
            processShaperDeleted(apDomain!!)
    }

    private fun onDeletedDomainsLoaded(apDomain: String, event: AsyncResult<CompositeFuture>) {
        val list = getTreeSetFromCompositeFuture(event.result())
        // Related domains are reprocessed as inserted before the deleted domain itself is looked
        // at.
        list.forEach(::processShaperInserted)

        // If the shaper no longer loads, an empty domain update is sent. If it still exists, it is
        // handled as inserted.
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

    private fun onRelatedDomainsLoaded(event: AsyncResult<CompositeFuture>) {
        logger.debug("CompositeFuture handle success='${event.succeeded()}'")
        val list = getTreeSetFromCompositeFuture(event.result())
        // An empty set skips the tunnel location update entirely.
        if (list.isNotEmpty())
            processDomainsForTunnelUpdateLocation(list)
        else
            logger.debug("Empty list of changed domains")
    }

    private fun rowsToObservable(it: ResultSet) =
        Observable.just(it.results)

    /**
     * An empty result set yields no items, so the downstream set ends up empty, not failed.
     */
    private fun hasRows(it: List<JsonArray>) =
        it.isNotEmpty()

    private fun rowsToItems(it: List<JsonArray>) =
        Observable.fromIterable(it)

    private fun arrayFirstString(it: JsonArray) =
        it.getString(0)

    private fun isNotBlankDomain(it: String) =
        it.isNotBlank()

    /**
     * The TreeSet drops duplicate domains and orders them, so a domain appearing in several rows
     * is handled once.
     */
    private fun onDomainRowsLoaded(promise: Promise<TreeSet<String>>) = { rowSet: List<String> ->
        promise.complete(rowSet.toTreeSet())
    }

    /**
     * The promise completes with null instead of failing. A CompositeFuture over such promises
     * still succeeds when one query fails.
     */
    private fun onDomainRowsFailed(apDomain: String, promise: Promise<TreeSet<String>>) = { error: Throwable ->
        logger.error("Error while load domain list for '${apDomain}'", error)
        promise.complete(null)
    }

    /**
     * The request is acknowledged before ssidChanged runs, so its work does not hold the reply.
     */
    private fun onSsidTripleReceived(message: Message<JsonObject>) = { triple: Triple<String, String, String> ->
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
        ssidChanged(triple)
    }

    /**
     * Any failure in the chain, not only a missing parameter, is reported as
     * mandatoryParamNotFound.
     */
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

    /**
     * Same dedup and ordering as onDomainRowsLoaded: each SSID domain is evicted at most once.
     */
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
}
