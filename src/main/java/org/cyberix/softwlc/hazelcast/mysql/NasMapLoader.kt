package org.cyberix.softwlc.hazelcast.mysql

import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.utils.JdbcMapLoader
import java.sql.ResultSet

/** Reads the mysqlNas map (NAS IP -> NasValue) through from the nas table */
class NasMapLoader(db: JsonObject) : JdbcMapLoader<String, NasValue>(
    db, "SELECT secret, use_vrf FROM nas WHERE ip=?", "SELECT ip FROM nas") {

    override fun params(key: String) = listOf(key)

    override fun value(key: String, rs: ResultSet) = NasValue(rs.getString(1), rs.getBoolean(2))

    override fun key(rs: ResultSet): String = rs.getString(1)
}
