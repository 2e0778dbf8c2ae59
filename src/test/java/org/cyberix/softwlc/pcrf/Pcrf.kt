package org.cyberix.softwlc.pcrf

import io.vertx.core.Vertx
import io.vertx.core.eventbus.ReplyException
import io.vertx.core.json.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.cyberix.softwlc.pcrf.vertx.startPcrf

/**
 * The program, started once per test JVM as main starts it, from conf/settings.json in a cluster
 * of its own; requests on its event bus and SQL on its databases.
 */
object Pcrf {
    val settings: JsonObject = JsonObject(Files.readString(Path.of("conf/settings.json"))).apply {
        getJsonObject("cluster").put("name", "pcrf-test-" + UUID.randomUUID())
        getJsonObject("bras.coa").put("coa.timeout", 1).put("coa.attempts", 1)
        getJsonObject("bras.coa").put("log.clean.period.s", 2).put("log.store.period", JsonObject().put("period", 1).put("unit", "M"))
    }

    val vertx: Vertx by lazy {
        val file = Files.createTempFile("pcrf-test", ".json")
        Files.writeString(file, settings.encode())
        file.toFile().deleteOnExit()
        startPcrf(file.toString()).toCompletionStage().toCompletableFuture().get(60, TimeUnit.SECONDS)
    }

    /** The reply to the request; a failed reply throws its ReplyException */
    fun request(address: String, body: JsonObject?): JsonObject = try {
        vertx.eventBus().request<JsonObject>(address, body).toCompletionStage().toCompletableFuture()
            .get(30, TimeUnit.SECONDS).body()
    } catch (e: java.util.concurrent.ExecutionException) {
        throw e.cause!!
    }

    /** The failure of a request that must fail */
    fun failure(address: String, body: JsonObject?): ReplyException = try {
        throw AssertionError("no failure: " + request(address, body))
    } catch (e: ReplyException) {
        e
    }

    /** Runs a statement on cyberix_pcrf ("sql.pcrf") or cyberix_ems ("sql.ems") */
    fun sql(db: String, sql: String, vararg params: Any?): List<List<Any?>> {
        val conf = settings.getJsonObject(db)
        DriverManager.getConnection(conf.getString("url"), conf.getString("user"), conf.getString("password")).use { conn ->
            conn.prepareStatement(sql).use { st ->
                params.forEachIndexed { i, p -> st.setObject(i + 1, p) }
                if (!st.execute()) return emptyList()
                val rs = st.resultSet
                val rows = ArrayList<List<Any?>>()
                while (rs.next()) rows.add((1..rs.metaData.columnCount).map { rs.getObject(it) })
                return rows
            }
        }
    }

    /** Retries the check until it passes or 10 s have gone */
    fun eventually(check: () -> Unit) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                return check()
            } catch (e: AssertionError) {
                if (System.currentTimeMillis() > end) throw e
                Thread.sleep(200)
            }
        }
    }
}
