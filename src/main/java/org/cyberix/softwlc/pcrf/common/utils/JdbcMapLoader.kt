package org.cyberix.softwlc.pcrf.common.utils

import com.hazelcast.map.MapLoader
import io.vertx.core.json.JsonObject
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet

/**
 * Reads a Hazelcast map through from a table of the database that db ("url", "user", "password")
 * names: valueSql selects one value by the key's parameters, keysSql (if any) every key to
 * preload.
 */
abstract class JdbcMapLoader<K : Any, V : Any>(
    private val db: JsonObject,
    private val valueSql: String,
    private val keysSql: String? = null
) : MapLoader<K, V> {

    protected abstract fun params(key: K): List<Any?>

    protected abstract fun value(key: K, rs: ResultSet): V

    protected open fun key(rs: ResultSet): K = throw UnsupportedOperationException()

    private fun <T> connect(block: (Connection) -> T): T =
        DriverManager.getConnection(db.getString("url"), db.getString("user"), db.getString("password")).use(block)

    override fun load(key: K): V? = connect { conn ->
        conn.prepareStatement(valueSql).use { st ->
            params(key).forEachIndexed { i, p -> st.setObject(i + 1, p) }
            st.executeQuery().use { rs -> if (rs.next()) value(key, rs) else null }
        }
    }

    override fun loadAll(keys: Collection<K>): Map<K, V> =
        keys.mapNotNull { key -> load(key)?.let { key to it } }.toMap()

    override fun loadAllKeys(): Iterable<K>? = keysSql?.let { sql ->
        connect { conn ->
            conn.createStatement().use { st ->
                st.executeQuery(sql).use { rs -> generateSequence { if (rs.next()) key(rs) else null }.toList() }
            }
        }
    }
}
