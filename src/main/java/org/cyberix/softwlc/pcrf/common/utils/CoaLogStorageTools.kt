package org.cyberix.softwlc.pcrf.common.utils

import io.reactivex.Observable
import io.reactivex.Single
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.ext.sql.UpdateResult
import io.vertx.reactivex.ext.sql.SQLConnection
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel

/**
 * The CoA log: a coalog row per CoA sent, from the request copy, and its child rows. Each insert of
 * child rows emits one item (the count), also when there is nothing to insert.
 */
object CoaLogStorageTools {
    private val COLUMNS = listOf(JsonMsgLabel.command.name, JsonMsgLabel.subCommand.name, JsonMsgLabel.coa_type.name,
        JsonMsgLabel.nas_ip.name, JsonMsgLabel.session.name, JsonMsgLabel.vrf.name, JsonMsgLabel.node_id.name,
        JsonMsgLabel.ap_ip.name, JsonMsgLabel.filter_id.name, JsonMsgLabel.service_name.name, JsonMsgLabel.apps_id.name,
        JsonMsgLabel.queued_date.name, JsonMsgLabel.callingstationid.name)

    /** The generated id is in keys */
    fun insertCoalogTemplate(conn: SQLConnection, coaJson: JsonObject): Single<UpdateResult> =
        conn.rxUpdateWithParams(
            "INSERT INTO coalog (${COLUMNS.joinToString(",")}) VALUES (${COLUMNS.joinToString(",") { "?" }})",
            JsonArray(COLUMNS.map { coaJson.getValue(it)?.toString() }))

    fun insertAvPairs(coaJson: JsonObject, coalogId: Long, conn: SQLConnection): Observable<*> =
        insertAll(conn, "INSERT INTO coalog_avpairs (coalog_id, avpair) VALUES (?, ?)",
            coaJson.getJsonArray(JsonMsgLabel.avpair.name)) { _, value -> JsonArray().add(coalogId).add(value) }

    fun insertCoalogServiceList(coaJson: JsonObject, coalogId: Long, conn: SQLConnection): Observable<*> =
        insertAll(conn, "INSERT INTO coalog_service_list (coalog_id, service) VALUES (?, ?)",
            coaJson.getJsonArray(JsonMsgLabel.service_list.name)) { _, value -> JsonArray().add(coalogId).add(value) }

    /** The args of the CoA result, numbered in their order */
    fun insertCoalogArgs(result: JsonObject, coalogId: Long, conn: SQLConnection): Observable<*> =
        insertAll(conn, "INSERT INTO coalog_args (coalog_id, arg, arg_number) VALUES (?, ?, ?)",
            result.getJsonArray(JsonMsgLabel.args.name)) { i, value -> JsonArray().add(coalogId).add(value).add(i) }

    private fun insertAll(conn: SQLConnection, sql: String, values: JsonArray?, params: (Int, Any?) -> JsonArray): Observable<Long> =
        Observable.fromIterable((values ?: JsonArray()).withIndex())
            .concatMapSingle { (i, value) -> conn.rxUpdateWithParams(sql, params(i, value?.toString())) }
            .count()
            .toObservable()
}
