package org.cyberix.softwlc.pcrf.vertx.shaper

import io.reactivex.Observable
import io.vertx.core.AsyncResult
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.eventbus.Message
import io.vertx.reactivex.ext.sql.SQLConnection
import org.apache.logging.log4j.Logger
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import org.cyberix.softwlc.pcrf.common.ems.IpPack
import org.cyberix.softwlc.pcrf.common.ems.TreeObj
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode
import org.cyberix.softwlc.pcrf.common.utils.SqlTools
import org.cyberix.softwlc.pcrf.tools.JsonCollector
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.RadiusVerticleVersion2

class ShaperCommandVerticle : RadiusVerticleVersion2(), IShaperCommon {

    companion object

    private lateinit var logger: Logger

    /**
     * Рассылаем CoA по пакетам IP, по завершении закрываем соединение с БД
     */
    private fun runCoaTunnelCreate(wepPacks: List<IpPack>, conn: SQLConnection) {
        // The connection is closed on both the success and the error branch, so every path through
        // this chain must end in subscribe. The packs are processed concurrently, and the count
        // sums all of them whatever order they finish in.
        Observable.fromIterable(wepPacks)
                .flatMap {
                    coaIpPackStep(conn, it)
                }
                .flatMap {
                    coaTunnelPackStep(it)
                }
                .collect(this::coaCountInitial, this::coaCountMerge)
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
        // A null error or a null message is logged as "UNKNOWN" rather than failing.
        logger.error(PcrfErrorCode.mysqlStorageError.getMsg(null, "cyberix_ems", error?.message
                ?: "UNKNOWN"), error)
    }

    /**
     * Replies success whatever the eviction outcome; the outcome only reaches the debug log.
     */
    private fun onShaperEvicted(message: Message<*>, result: AsyncResult<*>) {
        logger.debug("Shapers evicted, success: ${result.succeeded()}")
        PcrfJsonTools.replyRxOk(message, PcrfErrorCode.success)
    }

    /**
     * Unlike the non-local variant, the reply also carries the eviction result under "evicted"; a
     * failed result puts null there.
     */
    private fun onShaperEvictedLocal(message: Message<*>, result: AsyncResult<*>) {
        logger.debug("Shapers evicted, success: ${result.succeeded()}")
        val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.success)
        reply.put(JsonMsgLabel.evicted.name, result.result())
        message.reply(reply)
    }

    /**
     * An empty source object means the shaper was not found.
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

                // The SSID list is optional; when the source has none, the data object has no
                // ssid_shaper_list key at all.
                src.getJsonObject(JsonMsgLabel.ssid_shaper_list.name)?.let {
                    // для одинакового результата, будем сортировать данные по имени SSID
                    it.fieldNames().stream()
                            .sorted()
                            .map { key ->
                                it.getJsonObject(key).let { ssid ->
                                    JsonObject().apply {
                                        // The SSID name is the map key in the source, so it is
                                        // copied into each entry of the output array.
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

                // The status fields and the data sit side by side in one reply object.
                PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.success)
                        .put(JsonMsgLabel.data.name, statusObj)
            }
        }
    }

    private fun replyShaperGet(message: Message<*>, reply: JsonObject) {
        message.reply(reply)
    }

    private fun onShaperGetError(name: String, message: Message<*>, error: Throwable) {
        logger.error(PcrfErrorCode.errorWhileGetShaper.getMsg(null, name), error)
        val reply = PcrfJsonTools.appendStatus(JsonObject(), PcrfErrorCode.errorWhileGetShaper, name)
        message.reply(reply)
    }

    private data class DomainPack(
            /* непосредственное имя шейпинг домена */
            val shapingDomain: String,

            /* точки доступа шейпинг домена */
            val aps: List<ApPack>
    )

    /**
     * Точка доступа и её набор av-pair
     */
    private data class ApPack(
            val ap: TreeObj,
            val avpair: Set<String>)

    /**
     * Binds one ESR to the shaping domain it serves.
     */
    private data class EsrPack(
            val esr: EsrObj,
            val domainPack: DomainPack
    )
}
